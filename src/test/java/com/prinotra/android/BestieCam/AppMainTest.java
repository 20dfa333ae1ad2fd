/*
 * Checks AppMain's start under Robolectric, with a StubServer run around each test by the
 * AppStart.Server rule. With the runtime permissions granted, the main screen shows its title and
 * camera button, the server logs a launch command and packed resources load. With storage refused,
 * the activity shows a toast and finishes.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.ResMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    @Rule public final AppStart.Server server = new AppStart.Server();

    @Test
    public void startShowsMainMenuWithDataLoadedAndCallsServer() {
        AppMain main = AppStart.launch(AppStart.PERMISSIONS).get();
        // Runs the looper for up to 3000 ms until a server log line starts with cmd=launch; settle
        // returns false if none arrives.
        assertTrue(AppStart.settle(() -> server.s.log.stream().anyMatch(l -> l.startsWith("cmd=launch")), 3000));
        assertEquals("BestieCam", ((TextView) main.findViewById(ViewIds.txtTitle)).getText().toString());
        assertNotNull(main.findViewById(ViewIds.btnCamera));
        assertTrue(ResMgr.isExists("models/segnet.dmx"));
        assertArrayEquals(new String[]{"scene_nature", "scene_xmas", "scene_build", "scene_place"}, DecorMgr.getTabs(8, true));
        assertFalse(main.isFinishing());
    }

    @Test
    public void deniedStorageShowsMessageAndCloses() {
        // No permissions are granted in this test, so setup makes AppMain ask for them; the shadow
        // keeps that last request.
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        // Refuses only the first requested permission; settle then runs the looper so the toast
        // and finish take effect.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        AppStart.settle(() -> false, 200);
        assertEquals(main.getString(R.string.storageDenied), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
