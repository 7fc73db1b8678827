/*
 * Keeps the running Application in app for code that has no Context, and from onCreate listens for
 * package-added broadcasts, passing each added package's name to MainActivity's package listener.
 */
package apk.installer.apkinstaller

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class App : Application() {
    companion object {
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, since ApkFile reaches the package manager through App.app and a read of the
        // lateinit app before this throws.
        app = this
        // PACKAGE_ADDED no longer reaches receivers declared in the manifest, so it is registered here.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // For data package:com.example.game the name passed on is com.example.game.
                MainActivity.getPackageListener().onPackageInstalled(intent.data!!.schemeSpecificPart)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        else registerReceiver(receiver, filter)
    }
}
