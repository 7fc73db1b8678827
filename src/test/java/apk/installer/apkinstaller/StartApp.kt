/*
 * Copies the -Dstorage folder over Robolectric's storage before launch so that the first scan
 * finds its files, then prints each row as rowText reads it.
 */
package apk.installer.apkinstaller

import android.os.Environment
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
        // Existing files at the same paths are overwritten.
        File(System.getProperty("storage")).copyRecursively(Environment.getExternalStorageDirectory(), true)
        rows(launch()).forEach { println(rowText(it)) }
    }
}
