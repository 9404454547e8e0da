/*
 * Checks MainActivity start-up. With permissions granted, it keeps the screen on, starts
 * QsoLinkService, holds the static Wi-Fi lock and tells the core it resumed. Without them, it
 * requests them under code 1001 and starts nothing until a granted result arrives. The last two
 * tests apply a 48 px navigation bar inset to the content view on screens of two heights.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

public class StartupTest extends AppTestBase {

    @Test
    public void grantedPermissionsStartTheServices() {
        startApp();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(QsoLinkService.class.getName(), service.getComponent().getClassName());
        WifiManager.WifiLock lock = ReflectionHelpers.getStaticField(MainActivity.class, "mWifiLock");
        assertTrue(lock.isHeld());
        assertTrue(core().contains("notifyActivityResumed()"));
        assertTrue(core().contains("notifyAudioDeviceChanged()"));
    }

    @Test
    public void deniedPermissionsAreRequestedAndStartTheServicesOnceGranted() {
        // createApp leads to a permission request, so this start runs without the permissions
        // held.
        createApp();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        // Only these two are required; the request may list more.
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).containsAll(java.util.List.of("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE")));
        assertNull(shadowOf(app).getNextStartedService());

        // A denied result still starts no service, even after 1000 ms of idling.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idleFor(1000);
        assertNull(shadowOf(app).getNextStartedService());

        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // Captured before granting, so the last assertion can tell that a new telephony callback
        // was registered.
        Object callListener = phone.getLastTelephonyCallback();
        // Granting in the shadow before delivering the result lets checks the activity makes on
        // the result find the permissions held.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idleFor(1000);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNotSame(callListener, phone.getLastTelephonyCallback()); // registered again, now allowed
    }

    /** The content's bottom padding once a 48 px navigation bar inset reaches it. */
    private int bottomPaddingUnderNavigationBar() {
        startApp();
        View content = activity.findViewById(android.R.id.content);
        // Dispatches the insets straight to the content view.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        return content.getPaddingBottom();
    }

    /**
     * At mdpi one px is one dp, so a 900 dp tall screen gets bottom padding equal to the 48 px
     * inset.
     */
    @Test
    @Config(qualifiers = "w400dp-h900dp-mdpi")
    public void tallScreensPadTheContentAboveTheNavigationBar() {
        assertEquals(48, bottomPaddingUnderNavigationBar());
    }

    /**
     * At 700 dp tall the padding differs from the inset, so the padding change depends on a screen
     * height between 700 and 900 dp.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void shortScreensKeepTheirPadding() {
        assertFalse(bottomPaddingUnderNavigationBar() == 48);
    }
}
