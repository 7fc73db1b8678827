/*
 * Runs one XAPK install: it locks the menu and shows progress on the UI thread, then unpacks on a
 * worker thread. Back on the UI thread it hands packageName.apk from the XAPK folder to
 * FileUtils.installApk, or toasts an error, and unlocks.
 */
package apk.installer.apkinstaller.e

import android.os.Environment
import android.widget.Toast
import apk.installer.apkinstaller.MainActivity
import apk.installer.apkinstaller.R
import apk.installer.apkinstaller.d.ApkFile
import java.io.File

/**
 * Installs an XAPK: off the UI thread it is unpacked into the XAPK folder and its OBB data moved
 * to the storage's Android/obb; the APK inside then goes to the system installer.
 */
class InstallTask(private val file: ApkFile) {
    fun execute() {
        val activity = MainActivity.getActivity()
        MainActivity.setMenuLocked(true)
        activity.showProgress(true, resId = R.string.initlizing)
        Thread {
            val dir = MainActivity.getXapkDir()
            val obb = File(dir, "Android/obb")
            val unpacked = try {
                // True only if unzip succeeds and the OBB folder is either absent or copied over
                // the storage's Android/obb, overwriting files there; any throw counts as failure.
                FileUtils.INSTANCE.unzip(file.file.absolutePath, dir) && (!obb.exists() ||
                        obb.copyRecursively(File(Environment.getExternalStorageDirectory(), "Android/obb"), true))
            } catch (e: Exception) {
                false
            }
            activity.runOnUiThread {
                if (unpacked) {
                    FileUtils.INSTANCE.installApk(File(dir, file.packageName + ".apk").path, true)
                } else {
                    Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                }
                MainActivity.setMenuLocked(false)
                activity.showProgress(false)
            }
        }.start()
    }
}
