/*
 * Checks the two ways a file reaches the install path, an ACTION_VIEW intent at launch and a
 * result from ChooseFile, plus the picker's own listing. It also tests UriPathResolver on file
 * uris, on documents-provider uris and on content uris with or without a _data column. Providers
 * are registered in the shadow package manager so that they resolve.
 */
package apk.installer.apkinstaller

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.DocumentsContract
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import apk.installer.apkinstaller.e.UriPathResolver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A file opened with the app or picked in ChooseFile leads to the install path. */
@RunWith(RobolectricTestRunner::class)
class OpenFileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Waits for a dialog whose positive button reads [button], and presses that button. */
    private fun confirmAt(button: String) {
        // Waiting on the button text tells the dialogs apart, since each may appear only after
        // looper work.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == button }
        confirm()
    }

    /**
     * Waits until the latest toast reads the string of res.
     */
    private fun toasted(res: Int) = waitFor { ShadowToast.getTextOfLatestToast() == app.getString(res) }

    /** Picks [file] through the menu item `choose`, answering as ChooseFile would. */
    private fun pick(file: File) {
        val activity = launch()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.choose))
        // The choose item starts ChooseFile for a result, so the started intent is taken from that
        // queue.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ChooseFile::class.java.name, started.intent.component!!.className)
        val uri = FileProvider.getUriForFile(app, "$PKG.provider", file)
        // Delivered through receiveResult, so MainActivity gets RESULT_OK with the file's provider
        // uri.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun viewApkAsksThenStartsTheInstaller() {
        val apk = makeApk(storage("Download/a.apk"), "com.example.a", "Alpha")
        // Launched as another app would open the file, with a file uri in ACTION_VIEW.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(apk)))
        assertEquals("Install Alpha?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // First the yes of the install question, then the button labelled install on the dialog
        // that follows.
        confirmAt(app.getString(android.R.string.yes))
        confirmAt(app.getString(R.string.install))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a provider uri for the viewed file itself.
        assertEquals(FileProvider.getUriForFile(app, "$PKG.provider", apk), install.data)
    }

    @Test
    fun viewOtherFileToastsUnknownFile() {
        storage("notes.txt").writeText("x")
        launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(storage("notes.txt"))))
        // A viewed file that is neither APK nor XAPK gets the unknown_xapk_file toast, while a
        // picked one gets unknown_error.
        toasted(R.string.unknown_xapk_file)
    }

    @Test
    fun pickedApkOpensTheInstallDialog() {
        pick(makeApk(storage("b.apk"), "com.example.b", "Beta"))
        assertEquals("Install Beta?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun pickedUnknownFileToastsUnknownError() {
        storage("c.txt").writeText("x")
        pick(storage("c.txt"))
        toasted(R.string.unknown_error)
    }

    @Test
    fun chooseFileListsTheStorageFolder() {
        storage("d.apk").writeText("x")
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picker = Robolectric.buildActivity(ChooseFile::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(android.R.id.list)
        // The rows fill in later, so the wait polls until one of them reads d.apk.
        waitFor { (0 until list.childCount).any {
            list.getChildAt(it).findViewById<TextView>(android.R.id.text1)?.text == "d.apk" } }
    }

    /** The path of a document of the documents provider at [authority]. */
    private fun document(authority: String, id: String): String {
        val docs = ComponentName(PKG, authority)
        val pm = shadowOf(app.packageManager)
        // The provider entry gets its authority, and the PROVIDER_INTERFACE filter that follows
        // lets DocumentsContract.isDocumentUri accept uris of it.
        pm.addOrUpdateProvider(pm.addProviderIfNotPresent(docs).apply { this.authority = authority })
        pm.addIntentFilterForProvider(docs, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        return UriPathResolver.INSTANCE.getPath(app, DocumentsContract.buildDocumentUri(authority, id))
    }

    @Test
    fun resolverReadsFileAndDocumentUris() {
        assertEquals("/x/a.apk", UriPathResolver.INSTANCE.getPath(app, Uri.parse("file:///x/a.apk")))
        // On the external storage provider, the id primary:Download/a.apk maps to the storage root
        // plus Download/a.apk, and any other volume id, here 1A2B-3C4D, maps to
        // /storage/1A2B-3C4D/Download/a.apk.
        assertEquals(storage("Download/a.apk").path, document(EXT, "primary:Download/a.apk"))
        assertEquals("/storage/1A2B-3C4D/Download/a.apk", document(EXT, "1A2B-3C4D:Download/a.apk"))
        // A downloads id of the msf: kind yields an empty path.
        assertEquals("", document("com.android.providers.downloads.documents", "msf:12"))
    }

    @Test
    fun resolverReadsDataColumnOrAnswersEmpty() {
        Robolectric.setupContentProvider(Rows::class.java, "rows")
        // A table with a _data column yields its path; one whose only column is name yields empty.
        assertEquals("/x/a.apk", UriPathResolver.INSTANCE.getPath(app, Uri.parse("content://rows/_data")))
        assertEquals("", UriPathResolver.INSTANCE.getPath(app, Uri.parse("content://rows/name")))
    }

    /** A table of one row, /x/a.apk, in a column named by the uri's last segment. */
    class Rows : ContentProvider() {
        override fun onCreate() = true
        /**
         * An in-memory database is made fresh for each query, so the table lives only as long as
         * that cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                SQLiteDatabase.create(null).run {
                    execSQL("create table t (${uri.lastPathSegment})")
                    execSQL("insert into t values ('/x/a.apk')")
                    // The caller's projection and selection go straight to the query, so they must
                    // name the one column that exists.
                    query("t", p, s, a, null, null, o)
                }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private companion object {
        const val PKG = "apk.installer.apkinstaller"
        const val EXT = "com.android.externalstorage.documents"
    }
}
