/*
 * Shared helpers for the Robolectric tests: making APK, XAPK and zip files on storage, launching
 * MainActivity past its permission prompt, and reading and pressing rows and dialogs. waitFor lets
 * the worker threads and the main looper advance together. Tests rely on launch returning only
 * once the list shows every row.
 */
package apk.installer.apkinstaller

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the main looper until the app's threads have made cond true. */
fun waitFor(cond: () -> Boolean) {
    // 500 tries ten milliseconds apart give the app's threads about five seconds before the
    // assertion fails.
    for (i in 0 until 500) {
        // Work the app posts to the main thread, as with runOnUiThread, runs only when the looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** A file on Robolectric's external storage, the app's storage. */
fun storage(path: String) = File(Environment.getExternalStorageDirectory(), path)

/** MainActivity as the launcher starts it, the storage permission granted at its prompt, once its list is up. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The activity asks for the storage permission; the wait covers a request made after setup.
    waitFor { shadowOf(activity).lastRequestedPermission != null }
    val request = shadowOf(activity).lastRequestedPermission
    // Taking the prompt's started intent keeps it from being returned to tests that ask for the
    // next started activity.
    shadowOf(activity).nextStartedActivity // the prompt
    shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    // Granting in the shadow application and then answering with all PERMISSION_GRANTED mimics the
    // user's yes.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // Ready once every item the adapter reports is laid out as a child.
    waitFor { list.adapter != null && list.childCount == list.adapter!!.itemCount }
    return activity
}

/** The rows of the main screen's list. */
fun rows(activity: MainActivity): List<View> {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // Only rows laid out as children are returned.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** A row as the user reads it: the file's name, then what it is. */
fun rowText(row: View) = row.findViewById<TextView>(R.id.fileName).text.toString() + " " +
        row.findViewById<TextView>(R.id.fileInfo).text

/** The latest dialog's message; its positive button is then pressed and the handler run. */
fun confirm(): String {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    val message = shadowOf(dialog).message.toString()
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idled so the work the handler posts runs before the caller checks.
    shadowOf(Looper.getMainLooper()).idle()
    return message
}

/** An APK made by aapt from a manifest alone. */
fun makeApk(file: File, pkg: String, label: String, minSdk: Int = 19): File {
    // A temp file deleted and remade as a folder gives a unique build folder.
    val dir = File.createTempFile("apk", "").apply { delete(); mkdirs() }
    val manifest = File(dir, "AndroidManifest.xml")
    manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg">
        <uses-sdk android:minSdkVersion="$minSdk"/><application android:label="$label"/></manifest>""")
    file.parentFile.mkdirs()
    // Needs aapt on the PATH and framework-res.apk at that path; a failed build fails check.
    val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", file.path).inheritIO().start()
    check(aapt.waitFor() == 0)
    return file
}

/** A zip archive of the given entries. */
fun zip(file: File, entries: Map<String, ByteArray>): File {
    file.parentFile.mkdirs()
    ZipOutputStream(FileOutputStream(file)).use { zip ->
        for ((name, bytes) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
        }
    }
    return file
}

/** An XAPK as the app reads it: manifest.json, the APK, icon.png and OBB data. */
fun makeXapk(file: File, pkg: String, label: String): File {
    val apk = makeApk(File.createTempFile("inner", ".apk"), pkg, label)
    // min_sdk_version is a string here, which ApkFile's optInt still reads as 21; the entries
    // under Android/obb make up the OBB folder that InstallTask copies.
    return zip(file, mapOf(
            "manifest.json" to """{"package_name":"$pkg","name":"$label","version_name":"2.0","min_sdk_version":"21"}""".toByteArray(),
            "$pkg.apk" to apk.readBytes(),
            "icon.png" to byteArrayOf(1),
            "Android/obb/$pkg/main.1.$pkg.obb" to "obb".toByteArray()))
}
