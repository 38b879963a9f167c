/*
 * Checks the permission helpers against Robolectric's grant state. The runtime checks follow
 * grants and denials made on the shadow application, and the exact-alarm check follows the shadow
 * AlarmManager. The combined check stays false while notifications, fine location or phone state
 * is missing. By forcing SDK_INT to 30, the last test shows that notifications and exact alarms
 * count as granted below the levels that introduced them, while location and phone state still
 * need grants.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsLibTest {
    /**
     * Robolectric gives each test a fresh application, so no permission is granted at the start;
     * the first assertions rely on that.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void runtimePermissionsFollowTheGrantsFromApi33() {
        assertFalse(PermissionsLib.IsGrantPermisson_PostNotifications(mApp));
        assertFalse(PermissionsLib.IsGrantPermisson_AccessFineLocation(mApp));
        assertFalse(PermissionsLib.IsGrantPermisson_ReadPhoneState(mApp));

        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PermissionsLib.IsGrantPermisson_PostNotifications(mApp));
        assertTrue(PermissionsLib.IsGrantPermisson_AccessFineLocation(mApp));
        // The combined check is evaluated on each call, so it flips to true as soon as the last
        // grant arrives.
        assertFalse(PermissionsLib.CheckAllNecessaryPermissions(mApp));    // phone state still missing

        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(PermissionsLib.CheckAllNecessaryPermissions(mApp));

        // Revoking one permission after all were granted turns the combined result false again.
        shadowOf(mApp).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PermissionsLib.CheckAllNecessaryPermissions(mApp));
    }

    @Test
    public void exactAlarmFollowsAlarmManagerFromApi31() {
        // The shadow flag is static and is set explicitly both ways, so the result does not depend
        // on its default.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(mApp));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(mApp));
    }

    @Test
    public void notificationsAndExactAlarmAreGrantedBelowTheirApiLevels() {
        // only SDK 35 runs on every machine: the code's checks read Build.VERSION.SDK_INT, so it stands for API 30
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every later test in the process, which is why it is
        // restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // Exact alarms are refused on the shadow here, so a true result can only come from the
            // version branch.
            ShadowAlarmManager.setCanScheduleExactAlarms(false);
            assertTrue(PermissionsLib.IsGrantPermisson_PostNotifications(mApp));
            assertTrue(PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(mApp));
            // the location and phone grants still count below API 33
            assertFalse(PermissionsLib.CheckAllNecessaryPermissions(mApp));
            shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            assertTrue(PermissionsLib.CheckAllNecessaryPermissions(mApp));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
