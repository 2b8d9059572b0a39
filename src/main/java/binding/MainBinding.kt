package binding

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * The views of the main layout that the activity keeps.
 */
class MainBinding(
    val root: ConstraintLayout,
    val banners: ViewPager2,
    val cancelButton: Button,
    val conflictsButton: ConstraintLayout,
    val conflictsForm: ConstraintLayout,
    val disclaimer: ConstraintLayout,
    val disclaimerAccept: ConstraintLayout,
    val disclaimerDecline: ConstraintLayout,
    val panelForm: ConstraintLayout,
    val problemButton: Button,
    val problemText: TextView,
    val cancelProblemButton: Button,
    val settingsButton: ImageView,
    val logo: ImageView,
    val loadRequestFrame: LinearLayout,
    val progress: CircularProgressIndicator,
    val feedbackPicker: RealtimeBlurView,
    val feedbackPanel: RealtimeBlurView,
    val appsListView: RecyclerView,
    val loadRequestBtn: ImageView,
    val requestButton: Button,
    val requestForm: ConstraintLayout,
    val versionText: TextView
)
