package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.helper.DeviceIDService;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;

import replacement.ReplacementServer;

public class FirstRunTest extends AppTestCase {

    @Test
    public void firstStartRegistersTheDeviceAndShowsSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent signin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());

        Robolectric.buildService(DeviceIDService.class).create().get().onTokenRefresh();
        waitFor("the device to register", () -> LocalStorage.getUserId() != null);
        assertNotNull(ReplacementServer.user(LocalStorage.getUserId()));
    }
}
