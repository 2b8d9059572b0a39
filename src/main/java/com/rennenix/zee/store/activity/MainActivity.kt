/*
 * The store's main screen. onCreate inflates the layout by hand, checks that every required child
 * view exists, and packs the views it keeps into a MainBinding before any other code touches the
 * UI. It then wires the menu click listeners, creates selfUpdater and starts a background startup
 * task; onResume repeats that task only while needsRefresh is set. The conflicts, disclaimer,
 * request and feedback panels are shown and hidden by switching their visibility, and the back,
 * cancel and accept handlers finish by calling shrinkButton. onActivityResult reacts to three
 * request codes, and the lifecycle methods stop banner rotation and reload the app list.
 */
package com.rennenix.zee.store.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.banner.AppChecker
import app.banner.BannerScheduler
import androidx.appcompat.app.AppCompatActivity
import binding.MainBinding
import binding.ViewBindings
import com.rennenix.zee.store.R
import com.rennenix.zee.store.helpers.NativeHelper
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.progressindicator.CircularProgressIndicator
import coroutine.AppCoroutineScope
import coroutine.AppDispatchers
import delay.DelayedAction
import app.settings.handlers.AdsConfigCallback
import app.settings.handlers.FetchAppsCoroutine
import app.settings.handlers.MainMenuClickListener
import app.holder.MultiKindHolder
import app.list.AppListAdapter
import app.touch.PressScaleTouchListener
import touch.StartupConfigLoader
import touch.StartupTask
import app.util.CompatHelper
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only inside onCreate's lookup block, so any method that reads it, the companion
     * helpers included, throws UninitializedPropertyAccessException if it runs before onCreate has
     * completed.
     */
    lateinit var binding: MainBinding
    /**
     * Decides whether back closes panelForm or leaves the screen; this class only ever resets it
     * to false, in onBackPressed.
     */
    var isPanelOpen = false
    /**
     * Not assigned in this class; onPause checks isInitialized before touching its handler.
     */
    lateinit var bannerManager: BannerScheduler
    /**
     * Every use goes through a safe call, so the reload and queue steps are skipped while it is
     * null.
     */
    var appListAdapter: AppListAdapter? = null
    var selfUpdater: MultiKindHolder? = null
    /**
     * While true, each onResume launches the startup task again, with callback argument 1 instead
     * of the 0 used by onCreate; nothing in this class resets it.
     */
    var needsRefresh = false
    var adsEnabled = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // With a null parent and attachToRoot false, inflate returns the layout's own root view,
        // which is later cast to ConstraintLayout.
        val rootView = layoutInflater.inflate(R.layout.activity_main, null, false)
        // Id of the view checked last; reported when that view is missing.
        var missingId = R.id.banners
        // Each lookup either yields its view or leaves run early, with missingId already naming
        // that view. Only a full pass reaches the return at the end of the block, so leaving run
        // any other way falls through to the throw. For example, if conflictsButton is absent,
        // missingId was set to R.id.conflictsButton just before its lookup, and that is the name
        // the exception reports.
        run {
            val banners = ViewBindings.findChildViewById(rootView, R.id.banners) as ViewPager2? ?: return@run
            missingId = R.id.conflictsActions
            // Some views are looked up only to prove they exist; their results are discarded and
            // never passed to MainBinding.
            ViewBindings.findChildViewById(rootView, R.id.conflictsActions) as LinearLayout? ?: return@run
            missingId = R.id.cancelButton
            val cancelButton = ViewBindings.findChildViewById(rootView, R.id.cancelButton) as Button? ?: return@run
            missingId = R.id.conflictsButton
            val conflictsButton = ViewBindings.findChildViewById(rootView, R.id.conflictsButton) as ConstraintLayout? ?: return@run
            missingId = R.id.conflictsForm
            val conflictsForm = ViewBindings.findChildViewById(rootView, R.id.conflictsForm) as ConstraintLayout? ?: return@run
            missingId = R.id.conflictsList
            ViewBindings.findChildViewById(rootView, R.id.conflictsList) as RecyclerView? ?: return@run
            missingId = R.id.disclaimer
            val disclaimer = ViewBindings.findChildViewById(rootView, R.id.disclaimer) as ConstraintLayout? ?: return@run
            missingId = R.id.disclaimerAccept
            val disclaimerAccept = ViewBindings.findChildViewById(rootView, R.id.disclaimerAccept) as ConstraintLayout? ?: return@run
            missingId = R.id.disclaimerDecline
            val disclaimerDecline = ViewBindings.findChildViewById(rootView, R.id.disclaimerDecline) as ConstraintLayout? ?: return@run
            missingId = R.id.panelForm
            val panelForm = ViewBindings.findChildViewById(rootView, R.id.panelForm) as ConstraintLayout? ?: return@run
            missingId = R.id.problemFrame
            ViewBindings.findChildViewById(rootView, R.id.problemFrame) as LinearLayout? ?: return@run
            missingId = R.id.problemButton
            val problemButton = ViewBindings.findChildViewById(rootView, R.id.problemButton) as Button? ?: return@run
            missingId = R.id.problemText
            val problemText = ViewBindings.findChildViewById(rootView, R.id.problemText) as TextView? ?: return@run
            missingId = R.id.problemTitle
            ViewBindings.findChildViewById(rootView, R.id.problemTitle) as TextView? ?: return@run
            missingId = R.id.cancelProblemButton
            val cancelProblemButton = ViewBindings.findChildViewById(rootView, R.id.cancelProblemButton) as Button? ?: return@run
            missingId = R.id.disclaimerTitle
            ViewBindings.findChildViewById(rootView, R.id.disclaimerTitle) as TextView? ?: return@run
            missingId = R.id.disclaimerText
            ViewBindings.findChildViewById(rootView, R.id.disclaimerText) as TextView? ?: return@run
            missingId = R.id.settingsButton
            val settingsButton = ViewBindings.findChildViewById(rootView, R.id.settingsButton) as ImageView? ?: return@run
            missingId = R.id.logo
            val logo = ViewBindings.findChildViewById(rootView, R.id.logo) as ImageView? ?: return@run
            missingId = R.id.loadRequestFrame
            val loadRequestFrame = ViewBindings.findChildViewById(rootView, R.id.loadRequestFrame) as LinearLayout? ?: return@run
            missingId = R.id.loadRequestText
            ViewBindings.findChildViewById(rootView, R.id.loadRequestText) as TextView? ?: return@run
            missingId = R.id.progress
            val progress = ViewBindings.findChildViewById(rootView, R.id.progress) as CircularProgressIndicator? ?: return@run
            missingId = R.id.menuBar
            ViewBindings.findChildViewById(rootView, R.id.menuBar) as LinearLayout? ?: return@run
            missingId = R.id.menuLabels
            ViewBindings.findChildViewById(rootView, R.id.menuLabels) as LinearLayout? ?: return@run
            missingId = R.id.feedbackPicker
            val feedbackPicker = ViewBindings.findChildViewById(rootView, R.id.feedbackPicker) as RealtimeBlurView? ?: return@run
            missingId = R.id.feedbackPanel
            val feedbackPanel = ViewBindings.findChildViewById(rootView, R.id.feedbackPanel) as RealtimeBlurView? ?: return@run
            missingId = R.id.appsListView
            val appsListView = ViewBindings.findChildViewById(rootView, R.id.appsListView) as RecyclerView? ?: return@run
            missingId = R.id.loadRequestBtn
            val loadRequestBtn = ViewBindings.findChildViewById(rootView, R.id.loadRequestBtn) as ImageView? ?: return@run
            missingId = R.id.requestButton
            val requestButton = ViewBindings.findChildViewById(rootView, R.id.requestButton) as Button? ?: return@run
            missingId = R.id.requestTitle
            ViewBindings.findChildViewById(rootView, R.id.requestTitle) as TextView? ?: return@run
            missingId = R.id.requestText
            ViewBindings.findChildViewById(rootView, R.id.requestText) as TextView? ?: return@run
            missingId = R.id.requestForm
            val requestForm = ViewBindings.findChildViewById(rootView, R.id.requestForm) as ConstraintLayout? ?: return@run
            missingId = R.id.requestFrame
            ViewBindings.findChildViewById(rootView, R.id.requestFrame) as LinearLayout? ?: return@run
            missingId = R.id.pickerTitle
            ViewBindings.findChildViewById(rootView, R.id.pickerTitle) as TextView? ?: return@run
            missingId = R.id.settingsLabel
            ViewBindings.findChildViewById(rootView, R.id.settingsLabel) as TextView? ?: return@run
            missingId = R.id.versionText
            val versionText = ViewBindings.findChildViewById(rootView, R.id.versionText) as TextView? ?: return@run
            missingId = R.id.acceptLabel
            ViewBindings.findChildViewById(rootView, R.id.acceptLabel) as TextView? ?: return@run

            // If the layout root is not a ConstraintLayout, this cast throws ClassCastException
            // instead of going through the missing-view message.
            val rootLayout = rootView as ConstraintLayout
            binding = MainBinding(rootLayout, banners, cancelButton, conflictsButton, conflictsForm, disclaimer, disclaimerAccept, disclaimerDecline, panelForm, problemButton, problemText, cancelProblemButton, settingsButton, logo, loadRequestFrame, progress, feedbackPicker, feedbackPanel, appsListView, loadRequestBtn, requestButton, requestForm, versionText)

            // The binding is assigned before the content view is set and the listeners are
            // attached, so every handler below refers to the views that are actually on screen.
            setContentView(rootLayout)
            // The integer given to MainMenuClickListener selects its action; this block uses 1 to
            // 5, and showRequestPanel uses 0.
            binding.conflictsButton.setOnClickListener(MainMenuClickListener(this, 1))
            binding.feedbackPicker.setOnClickListener(MainMenuClickListener(this, 2))
            binding.loadRequestBtn.setOnClickListener(MainMenuClickListener(this, 3))
            binding.feedbackPanel.setOnClickListener(MainMenuClickListener(this, 4))
            binding.settingsButton.setOnClickListener(MainMenuClickListener(this, 5))

            selfUpdater = MultiKindHolder(this)

            val starter = StartupConfigLoader(this)
            // The startup task runs on AppDispatchers.background; its callback is built with 0
            // here and with 1 in onResume.
            AppCoroutineScope.instance.launch(AppDispatchers.background, block = StartupTask(starter, AdsConfigCallback(this, 0)))
            // Leaves onCreate on success; without this return, a complete setup would still fall
            // through to the throw.
            return
        }
        // getResourceName returns the package-qualified name of the id, so the message identifies
        // the view by name and not by number.
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
    }

    override fun onBackPressed() {
        // An open panel takes priority: back closes it and animates the button instead of leaving
        // the activity.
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
        // A restart is always followed by onResume, which also calls reload, so on this path the
        // adapter reloads twice.
        appListAdapter?.reload()
    }

    override fun onPause() {
        super.onPause()
        if (::bannerManager.isInitialized) {
            // Removing the pending rotateRunnable stops banner rotation while the activity is
            // paused; nothing in onResume posts it again.
            bannerManager.handler.removeCallbacks(bannerManager.rotateRunnable)
        }
    }

    override fun onResume() {
        super.onResume()
        NativeHelper.instance.onResume(this)
        // The queue is processed before the reload that follows it.
        appListAdapter?.processQueue()
        appListAdapter?.reload()
        if (needsRefresh) {
            val starter = StartupConfigLoader(this)
            AppCoroutineScope.instance.launch(AppDispatchers.background, block = StartupTask(starter, AdsConfigCallback(this, 1)))
        }
    }

    /**
     * The View parameter matches the signature Android requires for android:onClick handlers; it
     * is not used here.
     */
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
            val activity = context as MainActivity
            activity.binding.conflictsButton.scaleX = 0.8f
            activity.binding.conflictsButton.scaleY = 0.8f

            activity.binding.conflictsButton.animate()
                .scaleX(1.01f)
                .scaleY(1.01f)
                .setDuration(150)
                .start()

            Handler().postDelayed(DelayedAction(context), 150)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each OK result for 6378 uninstalls the package at the current index and advances that
        // index. The bound check stops at the end of the list: with three faulty packages and an
        // index of 2, this uninstalls one more package and sets the index to 3, and later results
        // change nothing.
        if (requestCode == 6378 && resultCode == Activity.RESULT_OK) {
            val appChecker = AppChecker.instance
            if (appChecker != null && appChecker.selectedPackageNumber < appChecker.faultyPackages.size) {
                appChecker.uninstall(this)
                appChecker.selectedPackageNumber += 1
            }
        }
        if (requestCode == 6379 && resultCode == Activity.RESULT_OK) {
            val appChecker = AppChecker.instance
            // An empty selectedPackage is skipped, so no blank key is removed from the
            // adaptVersions preferences.
            if (appChecker != null && appChecker.selectedPackage.isNotEmpty()) {
                getSharedPreferences("adaptVersions", Context.MODE_PRIVATE).edit().remove(appChecker.selectedPackage).apply()
            }
        }
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The server setting is applied before the app fetch starts in the background.
            CompatHelper.applyServer(this)
            AppCoroutineScope.instance.launch(AppDispatchers.background, block = FetchAppsCoroutine(this))
        }
    }

    fun cancelSingleConflict(view: View) {
        binding.cancelProblemButton.visibility = View.INVISIBLE
        shrinkButton(this)
    }

    fun disclaimerOK(view: View) {
        binding.disclaimer.visibility = View.GONE
        // apply writes asynchronously; the panel is already hidden before the write completes.
        getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("disclaimerAccepted", true).apply()
        shrinkButton(this)
    }

    fun disclaimerCancel(view: View) {
        getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("disclaimerAccepted", false).apply()
        // The refusal is stored first, and then only this activity is closed.
        finish()
    }

    /**
     * Shows the panel's form once its opening animation has run; back hides it again.
     */
    fun showFeedbackPanel() {
        binding.panelForm.visibility = View.VISIBLE
    }

    fun showRequestPanel() {
        // GONE frees the version text's space in the layout while the request form is shown.
        binding.versionText.visibility = View.GONE
        binding.requestForm.visibility = View.VISIBLE
        val clickListener = MainMenuClickListener(this, 0)
        binding.requestButton.setOnClickListener(clickListener)
        val requestButton = binding.requestButton
        // A new touch listener is attached on every call, so each time showRequestPanel runs, it
        // replaces both the click and the touch listener of requestButton.
        arrayOf<View>(requestButton).forEach { view ->
            view.setOnTouchListener(PressScaleTouchListener())
        }
    }
}
