/*
 * Installs an APK through the system view intent and manages the files around it: extracting
 * archives, deleting single files and whole directory trees. installApk$default fills in the
 * omitted removeAfterInstall flag and delegates to installApk. installApk builds the intent,
 * starts it from the activity held by MainActivity.Companion, and may then clean the XAPK folder
 * with deleteRecursive and deleteFile. unzip writes each archive entry under a target folder and
 * uses isInsideDirectory to skip entries whose canonical path falls outside it. The class keeps no
 * state, and INSTANCE is its only object.
 */
package apk.installer.apkinstaller.e;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import apk.installer.apkinstaller.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {
    public static final FileUtils INSTANCE = new FileUtils();

    private FileUtils() {
    }

    // Bit 2 of the mask means removeAfterInstall was not given and defaults to false.
    public static void installApk$default(FileUtils fileUtils, String apk, boolean removeAfterInstall, int mask, Object marker) {
        if ((mask & 2) != 0) {
            removeAfterInstall = false;
        }

        fileUtils.installApk(apk, removeAfterInstall);
    }

    /**
     * Requires MainActivity.Companion.getActivity() to return a live activity, since it both
     * resolves the FileProvider uri and starts the intent.
     */
    public final void installApk(String apk, boolean removeAfterInstall) {
        Intrinsics.checkParameterIsNotNull(apk, "apk");
        File file = new File(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // that provider is set up to share.
            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.Companion.getActivity(), "apk.installer.apkinstaller.provider", file), "application/vnd.android.package-archive");
            // Without the read grant the installer cannot open the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        MainActivity.Companion.getActivity().startActivity(intent);
        // This runs as soon as startActivity returns, before the install has finished, and touches
        // only fixed names under the XAPK folder.
        if (removeAfterInstall) {
            // Remove the files left over from an extracted XAPK
            INSTANCE.deleteRecursive(MainActivity.Companion.getXapkDir() + "/Android");
            INSTANCE.deleteFile(MainActivity.Companion.getXapkDir() + "/manifest.json");
            INSTANCE.deleteFile(MainActivity.Companion.getXapkDir() + "/icon.png");
        }

    }

    /**
     * Depth-first: each subdirectory is emptied by a recursive call before the final delete
     * removes the directory itself, so the result reflects only that last delete. A missing path
     * skips the listing and returns whatever delete returns for it, which is false.
     */
    public final boolean deleteRecursive(String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            // listFiles gives null when the path is not a listable directory, and the method then
            // returns true at once.
            if (files == null) {
                return true;
            }

            int i = 0;

            for(int length = files.length; i < length; ++i) {
                Intrinsics.checkExpressionValueIsNotNull(files[i], "files[i]");
                if (files[i].isDirectory()) {
                    Intrinsics.checkExpressionValueIsNotNull(files[i], "files[i]");
                    String absolutePath = files[i].getAbsolutePath();
                    Intrinsics.checkExpressionValueIsNotNull(absolutePath, "files[i].absolutePath");
                    this.deleteRecursive(absolutePath);
                } else {
                    files[i].delete();
                }
            }
        }

        return file.delete();
    }

    /**
     * Returns false for an empty archive path or when any exception occurs while opening or
     * extracting, and true once every entry has been visited in archive order.
     */
    public final boolean unzip(String zipFile, String targetPath) {
        Intrinsics.checkParameterIsNotNull(zipFile, "zipFile");
        Intrinsics.checkParameterIsNotNull(targetPath, "targetPath");
        if (zipFile.length() == 0) {
            return false;
        } else {
            try {
                (new File(targetPath)).mkdir();
                System.out.println(targetPath + " created");
                File archive = new File(zipFile);
                ZipFile zFile = new ZipFile(archive);
                Enumeration<? extends ZipEntry> entries = zFile.entries();
                Intrinsics.checkExpressionValueIsNotNull(entries, "zFile.entries()");
                Iterator<? extends ZipEntry> iterator = CollectionsKt.iterator(entries);
                // getCanonicalPath drops the trailing dot, so baseDir stands for targetPath itself
                // in the containment check.
                File baseDir = new File(targetPath, ".");

                while(iterator.hasNext()) {
                    ZipEntry entry = iterator.next();
                    Intrinsics.checkExpressionValueIsNotNull(entry, "entry");
                    String name = entry.getName();
                    File outFile = new File(targetPath, name);
                    // With targetPath /sdcard/xapk, an entry named ../x.apk resolves to
                    // /sdcard/x.apk, which does not start with /sdcard/xapk/, so it is skipped and
                    // extraction goes on with the next entry.
                    if (!isInsideDirectory(baseDir, outFile)) {
                        System.out.println("Skipping entry outside " + targetPath + ": " + name);
                        continue;
                    }
                    // Only the parent is created, so a directory entry such as a/ yields no folder
                    // of its own; the folder appears once a file inside it is written.
                    outFile.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        InputStream entryStream = zFile.getInputStream(entry);
                        BufferedInputStream input = new BufferedInputStream(entryStream);
                        FileOutputStream fileOutput = new FileOutputStream(outFile);
                        BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
                        // copyTo reads in 8 KiB chunks, DEFAULT_BUFFER_SIZE being 8 * 1024, into a
                        // 1024-byte buffered output.
                        ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        output.flush();
                        output.close();
                        input.close();
                    }
                }

                zFile.close();
                return true;
            } catch (Exception e) {
                System.out.println("IOError :" + e);
                return false;
            }
        }
    }

    /**
     * Removes a single file or an empty directory, returning false when nothing was deleted,
     * including for a missing path.
     */
    public final boolean deleteFile(String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        return (new File(path)).delete();
    }

    /**
     * Appending the separator keeps a sibling with a shared prefix out: with base /sdcard/xapk,
     * /sdcard/xapk2/a gives false while /sdcard/xapk/a gives true. getCanonicalPath resolves ..
     * and links and may throw IOException, which unzip catches and reports as false.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
}
