/*
 * Finds APK and XAPK files on external storage, lists them in a RecyclerView and installs the one
 * the user picks, opens through a share or view intent, or chooses in a file picker. On the first
 * resume a background thread checks storage permission and, once granted, handleIntent deals with
 * any incoming file and then scanApkFiles fills the shared list that the adapter reads, with UI
 * changes posted to the UI thread. Installs pass through installFile, which checks SDK level, free
 * space and existing installs before installApkFile hands XAPK files to InstallTask and APK files
 * to FileUtils. Companion state (activity reference, file list, install task, package callback)
 * outlives any one instance. Many user actions also start an interstitial ad load, and the ad is
 * shown as soon as it arrives.
 */
package apk.installer.apkinstaller

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.os.EnvironmentCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.format.Formatter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.nononsenseapps.filepicker.Utils
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.yesButton
import apk.installer.apkinstaller.adapter.FileAdapter
import apk.installer.apkinstaller.c.PackageCallback
import apk.installer.apkinstaller.d.ApkFile
import apk.installer.apkinstaller.e.InstallTask
import apk.installer.apkinstaller.e.FileUtils
import apk.installer.apkinstaller.e.UriPathResolver
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.util.EnumSet

/**
 * The activity is its own InterstitialAdListener, so loadInterstitialAd can pass this and receive
 * the interstitial callbacks below.
 */
class MainActivity : AppCompatActivity() ,InterstitialAdListener{
        /**
         * Replaced on every loadInterstitialAd call, which destroys the previous instance first;
         * destroyed again in onDestroy.
         */
        private var interstitialAd: InterstitialAd? = null
    private val tag = "ApkInstaller"
    /**
     * Matched in onRequestPermissionsResult to pick out the storage permission request made by
     * checkStoragePermission.
     */
    private val permissionRequestCode = 9527
    /**
     * Matched in onActivityResult to pick out the result of the ChooseFile activity started from
     * the menu.
     */
    private val chooseFileRequestCode = 41671
    private lateinit var adapter: FileAdapter
    /**
     * A non-null value means a scan has been started; onResume starts one only while this is null,
     * so later resumes do not rescan, while startScan and the permission result replace it.
     */
    private var scanThread: Thread? = null
    private var bannerAd: AdView? = null


    companion object {
        /**
         * Assigned first thing in onCreate; getActivity and every path through it (showProgress,
         * scanApkFiles) throws UninitializedPropertyAccessException if used before that.
         */
        lateinit var mActivity: MainActivity

        fun getActivity(): MainActivity {
            return mActivity
        }

        /**
         * Evaluated once when the companion object is first touched, so it keeps the primary
         * storage path seen at that moment.
         */
        private val xapkDirPath = Environment.getExternalStorageDirectory().path + "/XAPK_Installer"
        fun getXapkDir(): String {
            return xapkDirPath
        }

        /**
         * The same list instance is handed to FileAdapter, so clearing or refilling it and then
         * calling notifyDataSetChanged is how the visible rows change.
         */
        private var xapkFiles = ArrayList<ApkFile>()

        /**
         * While true, onOptionsItemSelected skips the refresh, rate and choose actions and only
         * defers to the superclass.
         */
        private var menuLocked = false
        fun setMenuLocked(locked: Boolean) {
            menuLocked = locked
        }

        /**
         * Holds only the most recently started XAPK task; a new install overwrites the reference.
         */
        private var installTask: InstallTask? = null
        private var packageListener = object : PackageCallback {
            override fun onPackageRemoved(pkg: String) {
            }

            // Compares the installed package name against every listed file, so each matching
            // entry shows its own toast; a matching XAPK entry also deletes the whole XAPK working
            // directory. Any exception is printed and dropped so it never leaves the callback.
            override fun onPackageInstalled(pkg: String) {
                try {
                    for (file in xapkFiles) {
                        if (file.packageName == pkg) {
                            Toast.makeText(App.app,
                                    String.format(App.app.getString(R.string.apk_installed), file.appName),
                                    Toast.LENGTH_SHORT).show()
                            if (file.type == ApkFile.CApkFileTypes.ApkFileType.XAPK) {
                                FileUtils.INSTANCE.deleteRecursive(getXapkDir())
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun getPackageListener(): PackageCallback {
            return packageListener
        }
    }

    /**
     * Dispatches on file type: XAPK runs an InstallTask at once, APK first asks for confirmation,
     * and any other type only shows a toast.
     */
    private fun installApkFile(file: ApkFile) {

        if (file.type == ApkFile.CApkFileTypes.ApkFileType.XAPK) {
            installTask = InstallTask(file)
            installTask?.execute()
        } else if (file.type == ApkFile.CApkFileTypes.ApkFileType.APK) {
            alert(
                    String.format(getString(R.string.install_message), file.appName),
                    null
            ) {
                noButton {}
                positiveButton(R.string.install) {
                    // Passes the file path as a string; the install itself is left to FileUtils.
                    FileUtils.INSTANCE.installApk(file.file.toString(), false)
                }
            }
                    .show()
        } else {
            Toast.makeText(this, R.string.unknown_xapk_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs its checks in a fixed order: SDK level, then free space, then whether the package is
     * already installed. Choosing install anyway on the SDK error calls this again with
     * skipSdkCheck true, which skips only the SDK check, so space is still tested. Free space must
     * be strictly more than twice the file size: a 50 MB file needs over 100 MB, and with 80 MB
     * free the error dialog reports 100 MB needed and 80 MB available.
     */
    private fun installFile(file: ApkFile, skipSdkCheck: Boolean) {
        val dialog: AlertBuilder<DialogInterface>
        if (Build.VERSION.SDK_INT < file.minSdkVersion && !skipSdkCheck) {
            dialog = alert(
                    String.format(getString(R.string.sdk_version_error), Build.VERSION.SDK_INT, file.minSdkVersion),
                    getString(R.string.error)
            ) {
                noButton {}
                positiveButton(R.string.install_anyway) {
                    installFile(file, true)
                }
            }
        } else if (Environment.getExternalStorageDirectory().freeSpace > 2 * file.file.length()) {
            if (isPackageInstalled(file.packageName)) {
                dialog = alert(
                        R.string.package_already_exist,
                        null
                ) {
                    noButton {}
                    positiveButton(R.string.install_anyway) {
                        installApkFile(file)
                    }
                }
            } else {
                // No dialog is built on this path, so it returns before the shared show call
                // below, which every other branch reaches with dialog assigned.
                installApkFile(file)
                return
            }
        } else {
            dialog = alert(
                    String.format(getString(R.string.no_enough_space),
                            Formatter.formatFileSize(App.app, 2 * file.file.length()),
                            Formatter.formatFileSize(App.app, Environment.getExternalStorageDirectory().freeSpace)),
                    getString(R.string.error)
            ) {
                noButton {}
            }
        }
        dialog.show()
    }

    /**
     * Walks the tree depth first and adds every file whose name typeOf does not classify as
     * UNKNOWN. If listFiles returns null, the !! throws and the catch ends only that directory's
     * loop, so a directory that cannot be listed adds nothing and the scan of its parent goes on.
     */
    private fun scanDirectory(file: File, list: ArrayList<ApkFile>) {
        try {
            file.listFiles()!!.forEach {
                if (it.isDirectory) {
                    scanDirectory(it, list)
                } else {
                    if (ApkFile.typeOf(it.name) != ApkFile.CApkFileTypes.ApkFileType.UNKNOWN) {
                        list.add(ApkFile(it))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isPackageInstalled(pkg: String): Boolean {
        // Looks through the full installed-package list each time, with no caching.
        return packageManager.getInstalledPackages(0).any { it.packageName == pkg }
    }


    /**
     * Returns true only when both read and write storage permissions are held. With request set it
     * asks for both and still returns false; the outcome arrives later in
     * onRequestPermissionsResult.
     */
    private fun checkStoragePermission(request: Boolean): Boolean {
        return if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            if (request) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                        permissionRequestCode)
            }
            false
        } else {
            true
        }
    }

    /**
     * Returns candidate roots of secondary storage volumes; below KitKat nothing is added and the
     * list comes back empty.
     */
    private fun getExternalStorageRoots(): ArrayList<String> {
        val paths = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (file in getExternalFilesDirs(null)) {
                // Cuts each app-specific directory back to its volume root, e.g.
                // /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234.
                val path = file.path.split("/Android")[0]
                val removable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Environment.isExternalStorageRemovable(file)
                } else {
                    // Before Lollipop a path is kept when its volume reports mounted, since the
                    // per-file removable check is not used on that branch.
                    Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(file)
                }
                if (removable) {
                    paths.add(path)
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // keep only paths ending in a volume id such as 1a2b-3c4d
            paths.removeAll { !Regex(".*[0-9a-f]{4}[-][0-9a-f]{4}").matches(it.toLowerCase()) }
        } else {
            // Before Marshmallow the filter keeps only paths whose lowercase form contains ext or
            // sdcard.
            paths.removeAll { !it.toLowerCase().contains("ext") && !it.toLowerCase().contains("sdcard") }
        }
        return paths
    }

    /**
     * Runs on the scan thread. The block that handles an incoming file is only posted to the UI
     * thread, so scanApkFiles starts right away and the install prompt may appear before the scan
     * ends.
     */
    private fun handleIntent() {
        Log.i(tag, "Init...")
        showProgress(true, getString(R.string.initlizing), 0)
        val action = intent.action
        // The install dialog and the toasts need the UI thread.
        if (action == Intent.ACTION_SEND || action == Intent.ACTION_VIEW) runOnUiThread {
            try {
                val uri: Uri?
                if (intent.action == Intent.ACTION_SEND) {
                    // A share intent carries the file as the EXTRA_STREAM extra, while a view
                    // intent carries it as the data URI.
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                } else {
                    uri = intent.data
                }
                if (uri != null) {
                    // Any failure in turning the URI into an ApkFile lands in the inner catch,
                    // which shows unknown_error and hides the progress overlay.
                    val path = UriPathResolver.INSTANCE.getPath(this, uri)
                    try {
                        val file = ApkFile(File(path))
                        if (file.type != ApkFile.CApkFileTypes.ApkFileType.UNKNOWN) {
                            alert(
                                    String.format(getString(R.string.installing), file.appName),
                                    null
                            ) {
                                noButton { }
                                yesButton {
                                    installFile(file, false)
                                }
                            }
                                    .show()
                        } else {
                            Toast.makeText(this, R.string.unknown_xapk_file, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                        showProgress(false, "", 0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                showProgress(false, "", 0)
            }
        }
        scanApkFiles()
    }

    /**
     * Builds the adapter once, from scanApkFiles, on the UI thread. Tapping a row offers deletion,
     * a long press starts the install checks, and the detail action shows the entry's detail text.
     */
    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FileAdapter(xapkFiles, object : FileAdapter.ItemListener {
            override fun onItemClicked(holder: FileAdapter.ViewHolder, position: Int) {
                this@MainActivity.alert(
                        String.format(getString(R.string.delete_confirm), xapkFiles[position].fileName)
                        , null
                ) {
                    noButton { loadInterstitialAd() }
                    okButton {
                        // The row is removed only if the file was really deleted, so a failed
                        // delete leaves list and screen unchanged; either button also starts an
                        // interstitial load.
                        if (FileUtils.INSTANCE.deleteFile(xapkFiles[position].file.absolutePath)) {
                            xapkFiles.removeAt(position)
                            adapter.notifyDataSetChanged()
                        }
                        loadInterstitialAd()
                    }
                }
                        .show()
            }

            override fun onItemLongClicked(holder: FileAdapter.ViewHolder, position: Int) {
                try {
                    val file = xapkFiles[position]
                    installFile(file, false)
                    loadInterstitialAd()
                } catch (ignored: Exception) {
                    Toast.makeText(this@MainActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                }
            }
        },
                object : FileAdapter.DetailListener {
                    override fun onDetailClicked(position: Int) {
                        this@MainActivity.alert(
                                xapkFiles[position].detail
                                , getString(R.string.detail)
                                , null
                        )
                                .show()
                    }

                })
        recyclerView.adapter = adapter
        // Hides the overlay that handleIntent showed, now that the first list is in place.
        showProgress(false, getString(R.string.loading), 0)
    }

    /**
     * Scans at most two roots: the first secondary volume found, if any, then primary storage.
     * With roots [/storage/ABCD-1234] the scan covers that path and then the primary storage path.
     */
    private fun scanApkFiles() {
        val list = ArrayList<String>()
        try {
            val dirs = getExternalStorageRoots()
            if (dirs.isNotEmpty()) {
                if (dirs[0].isNotEmpty()) {
                    list.add(dirs[0])
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        list.add(Environment.getExternalStorageDirectory().absolutePath)
        val foundFiles = ArrayList<ApkFile>()
        for (item in list) {
            scanDirectory(File(item), foundFiles)
        }
        // An empty scan leaves the previous list and adapter contents as they were. The list is
        // refilled on the UI thread, where the adapter reads it.
        if (foundFiles.isNotEmpty()) runOnUiThread {
            xapkFiles.clear()
            xapkFiles.addAll(foundFiles)
        }
        val activity = getActivity()
        // Both branches are posted after the list refill from this same thread, and the UI thread
        // runs posts in order, so the adapter always sees the refilled list.
        if (!::adapter.isInitialized) {
            activity.runOnUiThread {
                setupRecyclerView()
            }
        } else {
            activity.runOnUiThread {
                adapter.notifyDataSetChanged()
                showProgress(false, getString(R.string.loading), 0)
            }
        }
    }

    /**
     * Drops the previous thread reference and starts a fresh handleIntent run, which means a
     * pending share or view intent is offered again on refresh.
     */
    private fun startScan() {
        if (scanThread != null) {
            scanThread!!.interrupt()
            scanThread = null
        }
        scanThread = Thread(Runnable { handleIntent() })
        scanThread!!.start()
        loadInterstitialAd()
    }

    /**
     * Safe to call from the scan thread because the view changes are posted to the UI thread; a
     * non-zero resId overrides msg, and hiding always clears the text.
     */
    fun showProgress(show: Boolean, msg: String = getString(R.string.loading), resId: Int = 0) {
        getActivity().runOnUiThread {
            loadingBg.visibility = if (show) View.VISIBLE else View.GONE
            progressLayout.visibility = if (show) View.VISIBLE else View.GONE
            progressMsg.text = if (show) (if (resId == 0) msg else getString(resId)) else ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker may return no data; this returns before calling the superclass.
        if (data == null) {
            return
        }
        if (requestCode == chooseFileRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val results = Utils.getSelectedFilesFromResult(data)
                // Only the first selected file is used, and an unreadable or unknown file type
                // gives an unknown_error toast.
                val file = Utils.getFileForUri(results.first())
                val f = if (file != null) ApkFile(file) else null
                if (f != null && f.type != ApkFile.CApkFileTypes.ApkFileType.UNKNOWN) {
                    alert(
                            String.format(getString(R.string.installing), f.appName),
                            null
                    ) {
                        noButton { }
                        okButton {
                            installFile(f, false)
                        }
                    }
                            .show()
                } else {
                    Toast.makeText(this,
                            R.string.unknown_error,
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Every call discards the current interstitial and requests a new one with video caching;
     * since onAdLoaded shows it at once, each call ends in a displayed ad once the load completes.
     */
    private fun loadInterstitialAd() {
        interstitialAd?.destroy()
        interstitialAd = InterstitialAd(this, "INTERSTITIAL_PLACEMENT_ID")

        // Load ads into Interstitial Ads
        if (interstitialAd != null) {
            interstitialAd!!.loadAd(
                interstitialAd!!.buildLoadAdConfig()
                    .withAdListener(this)
                    .withCacheFlags(EnumSet.of(CacheFlag.VIDEO))
                    .build()
            )
        }
    }
    override fun onAdClicked(ad: Ad?) {
    }

    /**
     * Shows the ad the moment it loads, with no check that the activity is still in the
     * foreground.
     */
    override fun onAdLoaded(ad: Ad?) {
        // Interstitial ad is loaded and ready to be displayed. Show the ad!
        interstitialAd!!.show()
    }
    /**
     * Replaces the default back action with a confirmation; the activity finishes only on Yes, and
     * an interstitial load starts either way.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Close APK Installer")
            .setMessage("Are you sure you want to Exit?")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No", null)
            .show()
        loadInterstitialAd()
    }

    /**
     * Sets mActivity before anything else so companion helpers can reach this instance, and
     * initializes the Audience Network SDK before building the banner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mActivity = this

        AudienceNetworkAds.initialize(this)

        // Instantiate an AdView view
        bannerAd = AdView(
            this,
            "BANNER_PLACEMENT_ID",
            com.facebook.ads.AdSize.BANNER_HEIGHT_50
        )

        // Find the Ad Container
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)

        // Add the ad view to your activity layout
        adContainer.addView(bannerAd)

        // Request an ad
        bannerAd!!.loadAd();
        val adListener: AdListener = object : AdListener {
            override fun onError(ad: Ad?, adError: AdError) {
                // Ad error callback
                Toast.makeText(
                    this@MainActivity,
      "Error: " + adError.errorMessage,
                    Toast.LENGTH_LONG
                )
                    .show()
            }

            override fun onAdLoaded(ad: Ad?) {
                // Ad loaded callback
            }

            override fun onAdClicked(ad: Ad?) {
                // Ad clicked callback
            }

            override fun onLoggingImpression(ad: Ad?) {
                // Ad impression logged callback
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Destroys both ad views before the activity goes away so they stop their loads and callbacks.
     */
    override fun onDestroy() {
        if (bannerAd != null) {
            bannerAd!!.destroy()

        }
        if (interstitialAd != null) {
            interstitialAd!!.destroy()

        }
        super.onDestroy();
    }
    override fun onError(ad: Ad?, adError: AdError?) {
    }
    override fun onInterstitialDismissed(ad: Ad?) {
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
    }

    override fun onLoggingImpression(ad: Ad?) {
    }
    /**
     * Handles refresh, rate and choose; unknown ids and a locked menu just fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (menuLocked) {
            return super.onOptionsItemSelected(item)
        }
        when (item.itemId) {

            R.id.refresh -> {
                startScan()
            }
            R.id.RateMe -> {

                // Opens this app's store listing through the market URI scheme.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=apk.installer.apkinstaller")))
            }
            R.id.choose -> {
                val intent = Intent(this, ChooseFile::class.java)
                // The chosen file comes back through onActivityResult with chooseFileRequestCode.
                startActivityForResult(intent, chooseFileRequestCode)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts a scan only if both storage permissions are now granted; after a denial nothing runs,
     * and since scanThread is already set, onResume will not try again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (checkStoragePermission(false)) {
                Log.i(tag, getString(R.string.scanning))
                scanThread = Thread(Runnable {
                    handleIntent()
                })
                scanThread!!.start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Creates the scan thread only on the first resume, or after nothing has set scanThread
        // yet.
        if (scanThread == null) {
            scanThread = Thread(Runnable {
                if (!::adapter.isInitialized) {
                    // Before the list exists, missing permission triggers the request and ends
                    // this run; the scan then restarts from onRequestPermissionsResult.
                    if (!checkStoragePermission(true)) {
                        try {
                            getActivity().runOnUiThread {
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return@Runnable
                    }
                }
                // With the adapter already built, or permission already held, it goes straight to
                // handling the intent and scanning.
                handleIntent()
            })
            scanThread!!.start()
        }
    }
}
