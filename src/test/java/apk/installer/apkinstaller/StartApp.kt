package apk.installer.apkinstaller

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start command, not a test: the app's launcher activity in Robolectric, the folder
 * named by -Dstorage standing in for the phone's storage. It grants the storage permission at the
 * prompt and prints each row of the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        File(System.getProperty("storage")).copyRecursively(Environment.getExternalStorageDirectory(), true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter != null && list.childCount == list.adapter!!.itemCount }
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(row.findViewById<TextView>(R.id.fileName).text.toString() + "  " +
                    row.findViewById<TextView>(R.id.fileInfo).text)
        }
    }
}
