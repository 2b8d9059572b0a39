package base

import androidx.appcompat.app.AppCompatActivity

typealias BaseActivity = AppCompatActivity
