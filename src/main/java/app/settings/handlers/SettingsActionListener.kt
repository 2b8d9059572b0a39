/*
 * Handles taps on settings screen buttons, with the action fixed by the type given at
 * construction. Type 0 closes the screen, and types 1 to 5 open system settings pages. Types 3 and
 * 4 go through the activity's result launchers so a callback fires on return; the others use plain
 * startActivity. Any other type builds a three-section text report of system, global settings and
 * environment details and opens it in DiagnosticsPreviewActivity.
 */
package app.settings.handlers

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import app.util.DisplayIdHelper
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity
import com.rennenix.zee.store.activity.SettingsActivity
import java.util.Locale

class SettingsActionListener(
    private val activity: SettingsActivity,
    private val type: Int
) : View.OnClickListener {

    override fun onClick(v: View) {

        when (type) {

            0 -> {

                // The result is set before finish so that a caller which launched this screen for
                // a result receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }

            1 -> {

                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }

            2 -> {

                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package name is a literal, not read from the context, so it has to stay
                // equal to the app's package for the page to show this app.
                intent.data = Uri.parse("package:com.rennenix.zee.store")
                activity.startActivity(intent)
            }

            3 -> {

                val intent = Intent(Settings.ACTION_LOCALE_SETTINGS)
                // A launcher is used instead of startActivity so that the activity gets a result
                // callback when the user comes back from the locale page.
                activity.localeSettingsLauncher.launch(intent)
            }

            4 -> {

                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                activity.dateSettingsLauncher.launch(intent)
            }

            5 -> {

                activity.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }

            else -> {

                val diagnosticsInfo = StringBuilder()

                diagnosticsInfo.append("System Information:\n")

                // Each section fills its own StringBuilder inside its own try. A failure keeps the
                // lines already written in that section, adds one error line, and still lets the
                // later sections run.
                val systemInfo = StringBuilder()

                try {
                    Log.d("DiagnosticsHelper", "Collecting Android version")
                    systemInfo.append("Android Version: ${Build.VERSION.RELEASE}\n")

                    Log.d("DiagnosticsHelper", "Collecting available storage")
                    val stat = StatFs(activity.filesDir.path)
                    // Both factors are Long, so the product cannot overflow Int. Dividing by
                    // 1024*1024 truncates to whole MB: 4096 * 262144 = 1073741824 bytes gives 1024
                    // MB.
                    val availableBytes = stat.blockSizeLong * stat.availableBlocksLong
                    systemInfo.append("Available Storage: ${availableBytes / (1024 * 1024)} MB\n")

                    Log.d("DiagnosticsHelper", "Collecting available RAM")
                    val memoryInfo = ActivityManager.MemoryInfo()
                    (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
                    systemInfo.append("Available RAM: ${memoryInfo.availMem / (1024 * 1024)} MB\n")
                } catch (e: Exception) {
                    Log.e("DiagnosticsHelper", "Error collecting system info", e)
                    systemInfo.append("Error collecting system info: ${e.message}\n")
                }

                diagnosticsInfo.append(systemInfo.toString())
                diagnosticsInfo.append("\nGlobal Settings:\n")

                val globalSettings = StringBuilder()

                try {
                    Log.d("DiagnosticsHelper", "Querying global settings")
                    // A null projection asks for all columns, and the loop reads them by position:
                    // column 1 as the name and column 2 as the value. A null cursor leaves the
                    // section with only its heading, and use closes the cursor even if reading
                    // throws.
                    activity.contentResolver.query(
                        Settings.Global.CONTENT_URI,
                        null,
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val key = cursor.getString(1)
                            val value = cursor.getString(2)
                            globalSettings.append("$key = $value\n")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DiagnosticsHelper", "Error querying global settings", e)
                    globalSettings.append("Error querying global settings: ${e.message}\n")
                }

                diagnosticsInfo.append(globalSettings.toString())
                diagnosticsInfo.append("\nEnvironment Information:\n")

                val envInfo = StringBuilder()

                try {
                    Log.d("DiagnosticsHelper", "Collecting user ID")
                    val userId =
                        Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    // A null id is printed as the text null.
                    envInfo.append("User ID: $userId\n")

                    Log.d("DiagnosticsHelper", "Collecting display metrics")
                    val displayMetrics = DisplayMetrics()
                    (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
                    envInfo.append("Display Metrics: ${displayMetrics.widthPixels}x${displayMetrics.heightPixels}\n")

                    Log.d("DiagnosticsHelper", "Collecting system locale")
                    val locale = Locale.getDefault().toString()
                    envInfo.append("System Locale: $locale\n")

                    Log.d("DiagnosticsHelper", "Collecting system theme")
                    val systemTheme =
                        when (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                            Configuration.UI_MODE_NIGHT_YES -> "Night"
                            Configuration.UI_MODE_NIGHT_NO -> "Day"
                            else -> "Undefined"
                        }
                    envInfo.append("System Theme: $systemTheme\n")

                    Log.d("DiagnosticsHelper", "Collecting display ID")
                    val displayId = DisplayIdHelper.currentDisplayId(activity)
                    envInfo.append("Display ID: $displayId\n")

                    // Pixels are divided by density and truncated: 1080 px at density 2.625 gives
                    // 411 dp.
                    val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
                    Log.d("ScreenInfo", "Ширина экрана в dp: $screenWidthDp")
                    envInfo.append("Screen Width in dp: $screenWidthDp\n")

                    val configuration = Configuration(activity.resources.configuration)
                    val smallestWidthDp = configuration.smallestScreenWidthDp
                    envInfo.append("smallestScreenWidthDp: $smallestWidthDp\n")
                } catch (e: Exception) {
                    Log.e("DiagnosticsHelper", "Error collecting environment info", e)
                    envInfo.append("Error collecting environment info: ${e.message}\n")
                }

                diagnosticsInfo.append(envInfo.toString())
                diagnosticsInfo.append("\n")

                val diagnosticsInfoString = diagnosticsInfo.toString()

                val intent = Intent(activity, DiagnosticsPreviewActivity::class.java)
                // The preview screen gets the report only through this extra, as one string.
                intent.putExtra("DIAGNOSTICS_INFO", diagnosticsInfoString)
                activity.startActivity(intent)
            }
        }
    }
}
