/*
 * Callback for package removal and installation events, keyed by package name; DefaultImpls
 * supplies an installed handler that only checks the name is non-null.
 */
package apk.installer.apkinstaller.c;

import kotlin.jvm.internal.Intrinsics;

public interface PackageCallback {

    void onPackageRemoved(String pkg);

    void onPackageInstalled(String pkg);

    /**
     * Default Implementations
     * @see PackageCallback
     */
    final class DefaultImpls {
        public static void onPackageInstalled(PackageCallback $this, String pkg) {
            Intrinsics.checkParameterIsNotNull(pkg, "pkg");
        }
    }
}
