/*
 * The type is fixed from the name first, then init fills packageName, appName, versionName and
 * minSdkVersion once, at construction, from the package manager for an APK or from the zip for an
 * XAPK. FileAdapter and detail only read these fields afterwards.
 */
package apk.installer.apkinstaller.d

import android.text.format.Formatter
import apk.installer.apkinstaller.App
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

/**
 * An .apk or .xapk file on storage. An APK's facts come from its own archive, an XAPK's from the
 * manifest.json inside it; a file that can't be read keeps the defaults.
 */
class ApkFile(val file: File) {
    object CApkFileTypes {
        enum class ApkFileType { APK, XAPK, UNKNOWN }
    }

    companion object {
        /**
         * Lower-cased so a.APK is an APK; only the last suffix counts, so a.apk.txt is UNKNOWN.
         */
        fun typeOf(name: String): CApkFileTypes.ApkFileType {
            val lower = name.lowercase()
            return when {
                lower.endsWith(".apk") -> CApkFileTypes.ApkFileType.APK
                lower.endsWith(".xapk") -> CApkFileTypes.ApkFileType.XAPK
                else -> CApkFileTypes.ApkFileType.UNKNOWN
            }
        }
    }

    val fileName: String = file.name
    val type = typeOf(fileName)
    var packageName = ""
    var appName = fileName
    var versionName = ""
    var minSdkVersion = 0

    init {
        try {
            if (type == CApkFileTypes.ApkFileType.APK) {
                val pm = App.app.packageManager
                // A null answer, for a file that is no readable archive, leaves the defaults.
                val info = pm.getPackageArchiveInfo(file.path, 0)
                val appInfo = info?.applicationInfo
                if (appInfo != null) {
                    packageName = info.packageName
                    versionName = info.versionName ?: ""
                    // The label is read from the archive once the source paths point at it.
                    appInfo.sourceDir = file.path
                    appInfo.publicSourceDir = file.path
                    appName = appInfo.loadLabel(pm).toString()
                    minSdkVersion = appInfo.minSdkVersion
                }
            } else if (type == CApkFileTypes.ApkFileType.XAPK) {
                // A missing manifest.json makes getEntry give null and getInputStream throw, which
                // the catch takes; use closes the zip either way.
                ZipFile(file).use { zip ->
                    val json = JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
                    packageName = json.optString("package_name")
                    appName = json.optString("name", fileName)
                    versionName = json.optString("version_name")
                    // optInt also turns a string such as "21" into 21; a missing key gives 0.
                    minSdkVersion = json.optInt("min_sdk_version")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Computed on each read, so the size is the file's current length, and 0 once the file is
     * gone.
     */
    val detail: String
        get() = "File: ${file.path}\nSize: ${Formatter.formatFileSize(App.app, file.length())}\n" +
                "Package: $packageName\nVersion: $versionName\nMin SDK: $minSdkVersion"
}
