/*
 * Checks the main screen in Robolectric: which files the scan lists and how the rows read, the
 * refresh menu item, the detail and delete dialogs, and the rate and back actions. It also checks
 * how ApkFile reads types and XAPK manifests. Files are made on storage before launch, which
 * grants the storage permission and waits for the list.
 */
package apk.installer.apkinstaller

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import apk.installer.apkinstaller.d.ApkFile
import apk.installer.apkinstaller.d.ApkFile.CApkFileTypes.ApkFileType
import com.facebook.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun listsApkAndXapkFilesWithTheBanner() {
        makeApk(storage("Download/notes.apk"), "com.example.notes", "Notes")
        makeXapk(storage("game.xapk"), "com.example.game", "Game")
        storage("readme.txt").writeText("x")
        val activity = launch()
        // Sorted so the check does not rest on the scan's order; readme.txt is neither APK nor
        // XAPK, so it is left out.
        assertEquals(listOf("game.xapk XAPK: Game", "notes.apk APK: Notes"), rows(activity).map { rowText(it) }.sorted())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressLayout).visibility)
        assertTrue(activity.findViewById<LinearLayout>(R.id.banner_container).getChildAt(0) is AdView)
    }

    @Test
    fun refreshFindsAFileAddedLater() {
        makeApk(storage("a.apk"), "com.example.a", "A")
        val activity = launch()
        makeApk(storage("b.apk"), "com.example.b", "B")
        // Refresh starts a new scan on the thread held in scanThread, which is read by reflection
        // and joined, so only the UI-thread update is still pending.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.refresh))
        (MainActivity::class.java.getDeclaredField("scanThread").apply { isAccessible = true }.get(activity) as Thread).join()
        // the scan is done, but the list the adapter reads changes only on the UI thread
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        waitFor { rows(activity).size == 2 }
    }

    @Test
    fun detailShowsThePackage() {
        makeApk(storage("a.apk"), "com.example.a", "A")
        rows(launch())[0].findViewById<View>(R.id.detail).performClick()
        assertEquals("Detail", shadowOf(dialog()).title)
        assertTrue(shadowOf(dialog()).message.contains("Package: com.example.a"))
    }

    @Test
    fun deleteDropsTheRowOnlyWhenTheFileGoes() {
        val a = makeApk(storage("a.apk"), "com.example.a", "A")
        val b = makeApk(storage("b.apk"), "com.example.b", "B")
        val activity = launch()
        b.delete() // a file that is already gone can't be deleted: its row stays
        // A tap opens the delete dialog; the file is already gone, so confirming leaves both rows.
        rows(activity).first { rowText(it).startsWith("b.apk") }.performClick()
        confirm()
        assertEquals(2, rows(activity).size)
        rows(activity).first { rowText(it).startsWith("a.apk") }.performClick()
        confirm()
        // Unlike b's, a's delete succeeds, and its row goes only after the looper has run, hence
        // the wait.
        waitFor { rows(activity).size == 1 }
        assertFalse(a.exists())
    }

    @Test
    fun rateOpensTheMarket() {
        makeApk(storage("a.apk"), "com.example.a", "A")
        val activity = launch()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.RateMe))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The market uri names the app's own package.
        assertEquals("market://details?id=apk.installer.apkinstaller", intent.dataString)
    }

    @Test
    fun backAsksThenFinishes() {
        makeApk(storage("a.apk"), "com.example.a", "A")
        val activity = launch()
        activity.onBackPressed()
        // Back only opens a confirm dialog; finishing follows its positive button.
        assertFalse(activity.isFinishing)
        confirm()
        waitFor { activity.isFinishing }
    }

    @Test
    fun typeComesFromTheFileName() {
        assertEquals(ApkFileType.APK, ApkFile.typeOf("a.APK"))
        assertEquals(ApkFileType.XAPK, ApkFile.typeOf("a.xapk"))
        assertEquals(ApkFileType.UNKNOWN, ApkFile.typeOf("a.apk.txt"))
    }

    @Test
    fun xapkFactsComeFromItsManifest() {
        val xapk = ApkFile(makeXapk(File.createTempFile("game", ".xapk"), "com.example.game", "Game"))
        // min_sdk_version is the string "21" in makeXapk's manifest, yet it reads as the number
        // 21.
        assertEquals(listOf("com.example.game", "Game", "2.0", 21),
                listOf(xapk.packageName, xapk.appName, xapk.versionName, xapk.minSdkVersion))
        val broken = File.createTempFile("broken", ".xapk").apply { writeText("not a zip") }
        // A file that is no zip keeps the default app name, its file name.
        assertEquals(broken.name, ApkFile(broken).appName)
    }
}
