/*
 * Calls canInstallApk and installApk through the activity's channel and checks both their replies
 * and the intents they start. A path must name an existing file inside the app's files, cache or
 * external files folder, and paths that climb with dot-dot, symbolic links that point outside, and
 * folders whose names only start like an app folder are refused. Without install permission, both
 * methods open the unknown-sources settings screen. With it, installApk starts a view intent on a
 * content URI, and when no activity can handle that intent the reply reports the installer as
 * unavailable.
 */
package com.belsarix.vipxxqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** APK install over the VPN channel, through the manifest's FileProvider. */
public class ApkInstallTest extends VpnTestBase {
    /**
     * Writes a one-byte file, creating parent folders first, and returns its path. The tests need
     * the file to exist, not to be a valid package.
     */
    private static String apk(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    @Test
    public void pathsOutsideTheAppFoldersAreRefused() throws Exception {
        File files = activity.getFilesDir();
        // A path of only whitespace is rejected as empty before any file lookup.
        assertEquals(List.of("INVALID_APK_PATH: APK 路径为空"), call("installApk", Map.of("path", " ")));
        // A missing file inside the files folder gets the plain not-found reply.
        assertEquals(List.of("APK_NOT_FOUND: 找不到待安装 APK"), call("installApk", Map.of("path", files + "/none.apk")));
        // x.apk sits one level above the files folder, so it exists but only a dot-dot path
        // reaches it.
        apk(files.getParentFile(), "x.apk");
        String outside = apk(new File(files.getParentFile(), "other"), "o.apk");
        // link.apk lies inside the files folder but points outside it, so its real location shows
        // only once the link is resolved.
        Files.createSymbolicLink(new File(files, "link.apk").toPath(), new File(outside).toPath());
        // The last path is in a sibling folder whose name starts with the files folder's name, so
        // it is refused only if folders are compared as whole path parts.
        for (String path : new String[] {files + "/../x.apk", files + "/link.apk", apk(new File(files + "2"), "a.apk")}) {
            // The path is the assertion message, so a failure names the case that failed.
            assertEquals(path, List.of("APK_NOT_FOUND: 找不到待安装 APK 或路径不在应用目录内"), call("canInstallApk", Map.of("path", path)));
        }
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() throws Exception {
        // Robolectric 4.18.1 keeps this flag from an earlier test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        Map<String, String> args = Map.of("path", apk(activity.getFilesDir(), "a.apk"));
        String required = "INSTALL_PERMISSION_REQUIRED: 请允许 YesGo 安装未知来源应用后重试";
        String[] methods = {"canInstallApk", "installApk"};
        for (String method : methods) {
            // Each refusal also starts the unknown-sources settings screen for this package.
            assertEquals(List.of(required), call(method, args));
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
            assertEquals("package:com.belsarix.vipxxqq", settings.getDataString());
        }
        // With activity checking turned on, both methods still reply with the permission error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String method : methods) {
            assertEquals(List.of(required), call(method, args));
        }
    }

    @Test
    public void withInstallPermissionTheInstallerGetsAContentUri() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Each folder maps to its own root name in the content URI. For example, d/a.apk under the
        // files folder becomes files/d/a.apk.
        File[] dirs = {activity.getFilesDir(), activity.getCacheDir(), activity.getExternalFilesDir(null)};
        String[] roots = {"files", "cache", "external_files"};
        for (int i = 0; i < 3; i++) {
            Map<String, String> args = Map.of("path", apk(dirs[i], "d/a.apk"));
            assertEquals(List.of(true), call("canInstallApk", args));
            assertEquals(List.of(true), call("installApk", args));
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://com.belsarix.vipxxqq.fileprovider/" + roots[i] + "/d/a.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
            // The mask checks that both flags are set and allows other flags as well.
            assertEquals(flags, install.getFlags() & flags);
        }
        // From here a started intent must resolve to an activity, and none handles the install
        // intent. So installApk reports the installer as unavailable and nothing is recorded as
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object reply = call("installApk", Map.of("path", apk(dirs[0], "b.apk"))).get(0);
        assertTrue(reply.toString(), reply.toString().startsWith("INSTALLER_UNAVAILABLE: "));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
