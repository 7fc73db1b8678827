package apk.installer.apkinstaller

import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start command, not a test: the app's launcher activity in Robolectric, the folder
 * named by -Dstorage standing in for the phone's storage. The storage permission is granted at
 * the prompt; each row of the main screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        File(System.getProperty("storage")).copyRecursively(Environment.getExternalStorageDirectory(), true)
        val list = launch().findViewById<RecyclerView>(R.id.recyclerView)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(row.findViewById<TextView>(R.id.fileName).text.toString() + "  " +
                    row.findViewById<TextView>(R.id.fileInfo).text)
        }
    }
}
