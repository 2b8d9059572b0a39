/*
 * Finds installed apps whose names are on a fixed list, hashes each one's signing certificates
 * with SHA-256, and records those with a digest outside the accepted keys, so the user can be sent
 * to the system uninstall screen for one of them. findPackages must run before checkPackages,
 * which only walks the names findPackages collected; uninstall then reads faultyPackages at
 * selectedPackageNumber, which callers set. The lists live in one shared instance from getInstance
 * and only grow across calls.
 */
package app.banner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.security.MessageDigest

class AppChecker {
    /**
     * Matching against this list is exact, so any package name not spelled here is ignored.
     */
    private val yandexPackages = listOf(
        "ru.yandex.browser",
        "ru.yandex.yandexmaps",
        "ru.yandex.disk",
        "ru.yandex.mail",
        "ru.yandex.music",
        "ru.yandex.taxi",
        "ru.yandex.launcher",
        "ru.yandex.calendar",
        "ru.yandex.translate",
        "ru.yandex.market",
        "ru.yandex.tvlauncher",
        "ru.yandex.browserlite",
        "ru.yandex.browser.lite",
        "ru.yandex.browser.mobile",
        "ru.yandex.browser.tablet",
        "ru.yandex.browser.turbo",
        "ru.yandex.yandexnavi",
        "ru.kinopoisk",
        "com.yandex.iot",
        "com.yandex.zen",
        "com.yandex.disk",
        "com.yandex.maps",
        "com.yandex.browser",
        "com.yandex.browserlite",
        "com.yandex.browser.lite",
        "ru.yandex.androidkeyboard",
        "ru.yandex.androidkeyboard.lite",
        "com.yandex.launcher"
    )

    val radarPackages = listOf(
        "com.rennenix.zee.store",
        "air.StrelkaHUDFREE",
        "com.mybedy.antiradar"
    )
    /**
     * Filled without duplicates and never cleared, so a later scan keeps names found earlier even
     * if that app was since removed.
     */
    private val installedPackages = ArrayList<String>()

    /**
     * Digests are compared as exact strings with the hex built in checkPackages, so entries must
     * be 64 lowercase hex characters.
     */
    private val companyKeys: List<String> =
        listOf("8c6bd5ec0c81139eb73883b8e5590ce57a93eeb51d1dc3396b008a9b47775cd3")

    val faultyPackages = ArrayList<String>()
    var selectedPackage: String = ""
    var selectedPackageNumber = 0

    fun findPackages(context: Context): Boolean {
        val installedPackagesList = context.packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        for (currentPackage in installedPackagesList) {
            val packageName = currentPackage.packageName
            if (yandexPackages.contains(packageName) && !installedPackages.contains(currentPackage.packageName)) {
                installedPackages.add(packageName)
            }
        }
        return installedPackages.isNotEmpty()
    }

    /**
     * A package is flagged if any one of its signers fails the check. If the lookup for a package
     * throws, for example because it was removed after findPackages ran, the error is printed and
     * the loop goes on.
     */
    fun checkPackages(context: Context): Boolean {
        for (currentPackage in installedPackages) {
            try {
                val receivedPackage = context.packageManager.getPackageInfo(
                    currentPackage,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                for (item in receivedPackage.signingInfo.apkContentsSigners) {
                    val receivedMessageDigest = MessageDigest.getInstance("SHA-256")
                    val buffer = receivedMessageDigest.digest(item.toByteArray())
                    var hexString = ""

                    // %02x on a Byte prints its unsigned value, so -1 becomes ff and a 32-byte
                    // digest always gives 64 characters.
                    for (aBuffer in buffer) {
                        hexString += String.format("%02x", aBuffer)
                    }
                    if (!companyKeys.contains(hexString) && !faultyPackages.contains(currentPackage)) {
                        faultyPackages.add(currentPackage)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return faultyPackages.isNotEmpty()
    }

    fun uninstall(activity: Activity) {
        val packageName = faultyPackages[selectedPackageNumber]
        val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
        // With faultyPackages empty, the indexing above throws.
        uninstallIntent.data = Uri.parse("package:$packageName")
        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // With EXTRA_RETURN_RESULT set, the uninstall outcome comes back to the activity under
        // this request code.
        activity.startActivityForResult(uninstallIntent, 6378)
    }

    companion object {
        @Volatile
        @get:JvmName("instanceOrNull") var instance: AppChecker? = null

        /**
         * The volatile read skips the lock once set, and the second check inside synchronized
         * stops two threads from each creating an instance.
         */
        fun getInstance(): AppChecker {
            return instance ?: synchronized(this) {
                instance ?: AppChecker().also { instance = it }
            }
        }
    }
}
