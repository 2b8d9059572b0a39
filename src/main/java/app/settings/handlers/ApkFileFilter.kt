/*
 * Accepts only files whose final extension is exactly lowercase apk.
 */
package app.settings.handlers

import java.io.File
import java.io.FileFilter

class ApkFileFilter : FileFilter {
    override fun accept(pathname: File?) = pathname!!.name.substringAfterLast('.', "") == "apk"
}
