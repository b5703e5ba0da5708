/*
 * Tests the home-screen shortcut. On the first launcher start there must be exactly one pinned
 * shortcut, labelled "Hashmaps" and opening MainActivity. The manifest must also request the
 * legacy launcher permission for installing shortcuts.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.obririo.hashmaps.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class HomeScreenShortcutTest extends AppTestCase {

    @Test
    public void theFirstRunAddsTheHomeScreenShortcut() {
        // Only a launcher start is simulated; the sign-in screen it asks for is never built.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // ShortcutManager must report exactly one pinned shortcut after that single start.
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Hashmaps", pinned.get(0).getShortLabel().toString());
        assertEquals(MainActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    /** Before API 26 the shortcut goes through the launcher's broadcast, which needs this permission. */
    @Test
    public void theAppMayInstallShortcutsOnOlderLaunchers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the app's manifest.
        String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains("com.android.launcher.permission.INSTALL_SHORTCUT"));
    }
}
