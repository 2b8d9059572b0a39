package com.rennenix.zee.store.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.s_2
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.banner.AppChecker
import app.banner.BannerScheduler
import base.BaseActivity
import binding.MainBinding
import com.rennenix.zee.store.helpers.NativeHelper
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.progressindicator.CircularProgressIndicator
import coroutine.AppCoroutineScope
import coroutine.AppDispatchers
import coroutine.CoroutineLauncher
import delay.DelayedAction
import app.settings.handlers.AdsConfigCallback
import app.settings.handlers.FetchAppsCoroutine
import app.settings.handlers.MainMenuClickListener
import app.holder.MultiKindHolder
import app.list.AppListAdapter
import app.touch.PressScaleTouchListener
import touch.StartupTask
import app.util.CompatHelper

/**
 * Holds the view binding and the panel state. Startup and app fetching run on the background
 * dispatcher.
 */
class MainActivity : BaseActivity() {

    lateinit var binding: MainBinding
    var isPanelOpen = false
    var autoHider: BannerScheduler? = null
    val bannerManager: BannerScheduler
        get() = autoHider!!
    var ticker: AppListAdapter? = null
    var adHub: MultiKindHolder? = null
    var needsRefresh = false
    var isBusy = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Inflated with no parent and not attached; it becomes the content view only after every
        // required view is found.
        val inflate = layoutInflater.inflate(2131492893, null as ViewGroup?, false)
        // Id of the view checked last; reported when that view is missing.
        var missingId = 2131296349
        // Every lookup is required. missingId is updated before each one, so the first null leaves
        // run with that id set, and the throw below names it. Views that are looked up but not
        // kept must still exist.
        run {
            val viewPager = com.bumptech.glide.e.w(inflate, 2131296349) as ViewPager2? ?: return@run
            missingId = 2131296369
            com.bumptech.glide.e.w(inflate, 2131296369) as LinearLayout? ?: return@run
            missingId = 2131296372
            val cancelButton = com.bumptech.glide.e.w(inflate, 2131296372) as Button? ?: return@run
            missingId = 2131296387
            val conflictsButton = com.bumptech.glide.e.w(inflate, 2131296387) as ConstraintLayout? ?: return@run
            missingId = 2131296388
            val constraintLayout = com.bumptech.glide.e.w(inflate, 2131296388) as ConstraintLayout? ?: return@run
            missingId = 2131296399
            com.bumptech.glide.e.w(inflate, 2131296399) as RecyclerView? ?: return@run
            missingId = 2131296400
            val disclaimer = com.bumptech.glide.e.w(inflate, 2131296400) as ConstraintLayout? ?: return@run
            missingId = 2131296402
            val accept = com.bumptech.glide.e.w(inflate, 2131296402) as ConstraintLayout? ?: return@run
            missingId = 2131296403
            val constraintLayout4 = com.bumptech.glide.e.w(inflate, 2131296403) as ConstraintLayout? ?: return@run
            missingId = 2131296423
            val logoImageView = com.bumptech.glide.e.w(inflate, 2131296423) as ConstraintLayout? ?: return@run
            missingId = 2131296440
            com.bumptech.glide.e.w(inflate, 2131296440) as LinearLayout? ?: return@run
            missingId = 2131296441
            val problemButton = com.bumptech.glide.e.w(inflate, 2131296441) as Button? ?: return@run
            missingId = 2131296442
            val problemButton2 = com.bumptech.glide.e.w(inflate, 2131296442) as TextView? ?: return@run
            missingId = 2131296443
            com.bumptech.glide.e.w(inflate, 2131296443) as TextView? ?: return@run
            missingId = 2131296444
            val cancelProblemButton = com.bumptech.glide.e.w(inflate, 2131296444) as Button? ?: return@run
            missingId = 2131296501
            com.bumptech.glide.e.w(inflate, 2131296501) as TextView? ?: return@run
            missingId = 2131296502
            com.bumptech.glide.e.w(inflate, 2131296502) as TextView? ?: return@run
            missingId = 2131296528
            val progressBar = com.bumptech.glide.e.w(inflate, 2131296528) as ImageView? ?: return@run
            missingId = 2131296529
            val progressBar2 = com.bumptech.glide.e.w(inflate, 2131296529) as ImageView? ?: return@run
            missingId = 2131296544
            val progressBar3 = com.bumptech.glide.e.w(inflate, 2131296544) as LinearLayout? ?: return@run
            missingId = 2131296656
            com.bumptech.glide.e.w(inflate, 2131296656) as TextView? ?: return@run
            missingId = 2131296664
            val progressBar4 = com.bumptech.glide.e.w(inflate, 2131296664) as CircularProgressIndicator? ?: return@run
            missingId = 2131296667
            com.bumptech.glide.e.w(inflate, 2131296667) as LinearLayout? ?: return@run
            missingId = 2131296668
            com.bumptech.glide.e.w(inflate, 2131296668) as LinearLayout? ?: return@run
            missingId = 2131296675
            val progressBar5 = com.bumptech.glide.e.w(inflate, 2131296675) as RealtimeBlurView? ?: return@run
            missingId = 2131296676
            val progressBar6 = com.bumptech.glide.e.w(inflate, 2131296676) as RealtimeBlurView? ?: return@run
            missingId = 2131296688
            val progressBar7 = com.bumptech.glide.e.w(inflate, 2131296688) as RecyclerView? ?: return@run
            missingId = 2131296714
            val progressBar8 = com.bumptech.glide.e.w(inflate, 2131296714) as ImageView? ?: return@run
            missingId = 2131296722
            val progressBar9 = com.bumptech.glide.e.w(inflate, 2131296722) as Button? ?: return@run
            missingId = 2131296723
            com.bumptech.glide.e.w(inflate, 2131296723) as TextView? ?: return@run
            missingId = 2131296724
            com.bumptech.glide.e.w(inflate, 2131296724) as TextView? ?: return@run
            missingId = 2131296725
            val progressBar10 = com.bumptech.glide.e.w(inflate, 2131296725) as ConstraintLayout? ?: return@run
            missingId = 2131296726
            com.bumptech.glide.e.w(inflate, 2131296726) as LinearLayout? ?: return@run
            missingId = 2131296782
            com.bumptech.glide.e.w(inflate, 2131296782) as TextView? ?: return@run
            missingId = 2131296783
            com.bumptech.glide.e.w(inflate, 2131296783) as TextView? ?: return@run
            missingId = 2131296819
            val progressBar11 = com.bumptech.glide.e.w(inflate, 2131296819) as TextView? ?: return@run
            missingId = 2131296827
            com.bumptech.glide.e.w(inflate, 2131296827) as TextView? ?: return@run

            // Assumes the layout's root is a ConstraintLayout; any other root throws
            // ClassCastException.
            val rootLayout = inflate as ConstraintLayout
            // The arguments are positional and must follow MainBinding's constructor order.
            binding = MainBinding(rootLayout, viewPager, cancelButton, conflictsButton, constraintLayout, disclaimer, accept, constraintLayout4, logoImageView, problemButton, problemButton2, cancelProblemButton, progressBar, progressBar2, progressBar3, progressBar4, progressBar5, progressBar6, progressBar7, progressBar8, progressBar9, progressBar10, progressBar11)

            setContentView(rootLayout)
            binding.conflictsButton.setOnClickListener(MainMenuClickListener(this, 1))
            binding.feedbackPicker.setOnClickListener(MainMenuClickListener(this, 2))
            binding.loadRequestBtn.setOnClickListener(MainMenuClickListener(this, 3))
            binding.feedbackPanel.setOnClickListener(MainMenuClickListener(this, 4))
            binding.settingsButton.setOnClickListener(MainMenuClickListener(this, 5))

            adHub = MultiKindHolder(this)

            val starter = s_2(23, this)
            // Startup runs with callback variant 0 here; onResume uses variant 1 for a refresh.
            CoroutineLauncher.launch(AppCoroutineScope.instance, AppDispatchers.background, StartupTask(starter, AdsConfigCallback(this, 0), null), 2)
            // This return skips the throw, so the throw is reached only when a view was missing.
            return
        }
        // getResourceName turns the numeric id into its resource name for the message.
        throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(missingId))
    }

    override fun onBackPressed() {
        // Back first closes an open panel. Only a back press with the panel closed leaves the
        // activity.
        if (isPanelOpen) {
            isPanelOpen = false
            binding.panelForm.visibility = View.INVISIBLE
            shrinkButton(this)
        } else {
            super.onBackPressed()
        }
    }

    override fun onRestart() {
        super.onRestart()
        ticker?.reload()
    }

    override fun onPause() {
        super.onPause()
        // The local copy lets the mutable property be smart-cast after the null check.
        val autoHider = autoHider
        if (autoHider != null) {
            // Only the rotation runnable is removed, so rotation stops while paused. Other
            // callbacks on that handler stay queued.
            autoHider.handler.removeCallbacks(autoHider.rotateRunnable)
        }
    }

    override fun onResume() {
        super.onResume()
        NativeHelper.instance.onResume(this)
        // The queue is processed before the list reloads.
        ticker?.processQueue()
        ticker?.reload()
        // needsRefresh is not cleared here, so startup reruns on every resume while it stays set.
        if (needsRefresh) {
            val starter = s_2(23, this)
            CoroutineLauncher.launch(AppCoroutineScope.instance, AppDispatchers.background, StartupTask(starter, AdsConfigCallback(this, 1), null), 2)
        }
    }

    fun cancel(view: View) {
        binding.conflictsForm.visibility = View.INVISIBLE
        shrinkButton(this)
    }

    companion object {
        const val NO_FLAG = 0

        @JvmStatic
        fun shrinkButton(activity: MainActivity) {
            activity.binding.conflictsButton.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(250)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        @JvmStatic
        fun bounce(context: Context) {
            // Throws ClassCastException for any context other than MainActivity.
            val activity = context as MainActivity
            // Starts from the 0.8 scale that shrinkButton leaves behind, then grows to 1.01 over
            // 150 ms.
            activity.binding.conflictsButton.scaleX = 0.8f
            activity.binding.conflictsButton.scaleY = 0.8f

            activity.binding.conflictsButton.animate()
                .scaleX(1.01f)
                .scaleY(1.01f)
                .setDuration(150)
                .start()

            // The delay matches the 150 ms animation, so the delayed action fires as the bounce
            // ends. Handler() binds to the calling thread's Looper, so bounce needs a thread that
            // has one.
            Handler().postDelayed(DelayedAction(context, 3), 150)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each confirmed result uninstalls the selected package and moves to the next. The bounds
        // check stops at the list size; with 3 packages, indices 0 to 2 are handled and 3 ends it.
        if (requestCode == 6378 && resultCode == Activity.RESULT_OK) {
            val appChecker = AppChecker.instance
            if (appChecker != null && appChecker.selectedPackageNumber < appChecker.faultyPackages.size) {
                appChecker.uninstall(this)
                appChecker.selectedPackageNumber += 1
            }
        }
        if (requestCode == 6379 && resultCode == Activity.RESULT_OK) {
            val appChecker2 = AppChecker.instance
            // An empty package name is skipped, so no blank key is removed.
            if (appChecker2 != null && appChecker2.selectedPackage.isNotEmpty()) {
                getSharedPreferences("adaptVersions", 0).edit().remove(appChecker2.selectedPackage).apply()
            }
        }
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The store URL is reconfigured before the fetch launches, so the fetch sees the new
            // URL.
            CompatHelper.applyServer(this)
            CoroutineLauncher.launch(AppCoroutineScope.instance, AppDispatchers.background, FetchAppsCoroutine(this, null), 2)
        }
    }

    fun cancelSingleConflict(view: View) {
        binding.cancelProblemButton.visibility = View.INVISIBLE
        shrinkButton(this)
    }

    fun disclaimerOK(view: View) {
        binding.disclaimer.visibility = View.GONE
        // The flag is stored in the "app" preferences. disclaimerCancel writes false to the same
        // key and then closes the activity.
        getSharedPreferences("app", 0).edit().putBoolean("disclaimerAccepted", true).apply()
        shrinkButton(this)
    }

    fun disclaimerCancel(view: View) {
        getSharedPreferences("app", 0).edit().putBoolean("disclaimerAccepted", false).apply()
        finish()
    }

    /**
     * Shows the panel's form once its opening animation has run; back hides it again.
     */
    fun showFeedbackPanel() {
        binding.panelForm.visibility = View.VISIBLE
    }

    fun showRequestPanel() {
        binding.versionText.visibility = View.GONE
        binding.requestForm.visibility = View.VISIBLE
        val clickListener = MainMenuClickListener(this, 0)
        // The click listener handles the request. The touch listener added below only adds the
        // press-scale effect.
        binding.requestButton.setOnClickListener(clickListener)
        val requestButton = binding.requestButton
        arrayOf<View>(requestButton).forEach { view ->
            view.setOnTouchListener(PressScaleTouchListener())
        }
    }
}
