/*
 * Drives the install path through MainActivity in Robolectric: a long press on a row leads through
 * confirmation dialogs to an install intent, to a space error, or to an XAPK unpacked on a worker
 * thread. It also checks the package-added broadcast, and FileUtils' unzip and deleteRecursive
 * directly. Each test makes its files on storage before launch, which lists them.
 */
package apk.installer.apkinstaller

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import apk.installer.apkinstaller.e.FileUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private fun longPressFirstRow(activity: MainActivity) = rows(activity)[0].performLongClick()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Registers pkg with the shadow package manager so the app takes it as already installed.
     */
    private fun markInstalled(activity: MainActivity, pkg: String) =
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })

    /**
     * Checks the intent the system installer gets: a content uri from the app's file provider
     * whose path ends with the file name, the APK mime type, and read permission granted.
     */
    private fun assertInstallIntent(intent: Intent, apk: String) {
        val uri = intent.data!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", uri.scheme)
        assertEquals("apk.installer.apkinstaller.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("/$apk"))
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun apkRowAfterConfirmStartsTheSystemInstaller() {
        makeApk(storage("Download/app.apk"), "com.example.app", "Example")
        val activity = launch()
        longPressFirstRow(activity)
        assertEquals("Install Example?", confirm())
        assertInstallIntent(shadowOf(activity).nextStartedActivity, "app.apk")
    }

    @Test
    fun installedDialogGoesOnWithInstallAnyway() {
        makeApk(storage("old.apk"), "com.example.old", "Old")
        val activity = launch()
        markInstalled(activity, "com.example.old")
        longPressFirstRow(activity)
        // An installed package first gets a warning dialog; pressing its positive button goes on
        // to the usual install question.
        assertEquals(activity.getString(R.string.package_already_exist), confirm())
        assertEquals("Install Old?", confirm())
    }

    /** With an XAPK: an APK above the device's SDK can't be read at all. */
    @Test
    fun sdkDialogGoesOnWithInstallAnyway() {
        // The manifest has no name, so the app name is the file name; the SDK dialog comes before
        // the installed one.
        zip(storage("new.xapk"), mapOf("manifest.json" to """{"package_name":"com.example.new","min_sdk_version":99}""".toByteArray()))
        val activity = launch()
        markInstalled(activity, "com.example.new")
        longPressFirstRow(activity)
        assertTrue(confirm().endsWith("needs SDK 99 or later."))
        assertEquals(activity.getString(R.string.package_already_exist), confirm())
    }

    @Test
    fun fileOverHalfTheFreeSpaceShowsOnlyTheSpaceError() {
        val big = storage("big.apk")
        // setLength reserves no blocks, so the file equals all the free space, well over half of
        // it, without filling the disk.
        RandomAccessFile(big, "rw").use { it.setLength(big.parentFile.freeSpace) } // sparse
        longPressFirstRow(launch())
        assertTrue(shadowOf(dialog()).message.startsWith("Not enough space"))
        assertEquals(View.GONE, dialog().getButton(BUTTON_POSITIVE).visibility)
    }

    @Test
    fun xapkIsUnpackedObbMovedLeftoversRemovedAndApkInstalled() {
        makeXapk(storage("x/game.xapk"), "com.example.game", "Game")
        val activity = launch()
        val rateMe = RoboMenuItem(R.id.RateMe)
        longPressFirstRow(activity)
        activity.onOptionsItemSelected(rateMe) // locked: nothing starts
        assertNull(shadowOf(activity).nextStartedActivity)
        // The unpacking runs on a worker thread, so the intent comes only after the looper has run
        // a while.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertInstallIntent(shadowOf(activity).nextStartedActivity, "com.example.game.apk")
        assertEquals("obb", storage("Android/obb/com.example.game/main.1.com.example.game.obb").readText())
        val dir = MainActivity.getXapkDir()
        assertTrue(File(dir, "com.example.game.apk").exists())
        // The folder keeps only the APK: the OBB tree, the manifest and the icon are gone.
        for (name in listOf("Android", "manifest.json", "icon.png")) assertFalse(File(dir, name).exists())
        activity.onOptionsItemSelected(rateMe) // unlocked again
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }

    @Test
    fun packageAddedToastsTheAppNameAndRemovesTheXapkFolder() {
        makeXapk(storage("game.xapk"), "com.example.game", "Game")
        launch()
        val dir = File(MainActivity.getXapkDir())
        File(dir, "com.example.game.apk").apply { parentFile.mkdirs(); writeText("x") }
        // Sent as the system would send it, the broadcast reaches the receiver App registered; the
        // folder goes afterwards, hence the wait.
        RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")))
        waitFor { !dir.exists() }
        assertEquals("Game installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unzipSkipsEntriesOutsideItsTarget() {
        // An entry named ../evil.txt would land beside out; unzip must still report success while
        // writing only in/ok.txt.
        val zip = zip(File.createTempFile("evil", ".zip"), mapOf("../evil.txt" to byteArrayOf(1), "in/ok.txt" to byteArrayOf(1)))
        val out = File(zip.path + ".d", "out")
        assertTrue(FileUtils.INSTANCE.unzip(zip.path, out.path))
        assertTrue(File(out, "in/ok.txt").exists())
        assertFalse(File(out.parent, "evil.txt").exists())
    }

    @Test
    fun deleteRecursiveRemovesNestedFolders() {
        // A temp file deleted at once gives a fresh name for the folder.
        val root = File.createTempFile("del", "").apply { delete() }
        File(root, "a/b/c.txt").apply { parentFile.mkdirs(); writeText("c") }
        assertTrue(FileUtils.INSTANCE.deleteRecursive(root.path))
        assertFalse(root.exists())
    }
}
