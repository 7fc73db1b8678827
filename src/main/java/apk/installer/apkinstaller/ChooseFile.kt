package apk.installer.apkinstaller

import com.nononsenseapps.filepicker.FilePickerActivity

/** The file picker that the menu item `choose` opens; MainActivity reads its result back. */
class ChooseFile : FilePickerActivity()
