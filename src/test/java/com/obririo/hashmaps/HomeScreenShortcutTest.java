package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.obririo.hashmaps.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class HomeScreenShortcutTest extends AppTestCase {

    @Test
    public void theFirstRunAddsTheHomeScreenShortcut() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Hashmaps", pinned.get(0).getShortLabel().toString());
        assertEquals(MainActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }
}
