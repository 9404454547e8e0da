/*
 * Drives QsoLinkService through its lifecycle with a ServiceController. Creation posts an ongoing
 * foreground notification and takes a wake lock and a Wi-Fi lock. A start command notifies the
 * core, and status updates rewrite the notification text. Destruction releases both locks and
 * clears the static instance. The second test only checks that the static start and stop helpers
 * send intents naming the service.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class QsoLinkServiceTest extends AppTestBase {

    private static String statusText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void foregroundServiceHoldsItsLocksAndRepostsItsStatus() {
        // create() runs only onCreate, which must already show the notification and hold the
        // locks; startCommand follows later.
        ServiceController<QsoLinkService> controller = Robolectric.buildService(QsoLinkService.class).create();
        QsoLinkService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("QSOLink Lite", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Statut: Disconnected", statusText(notification));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The Wi-Fi lock is a private field read by reflection; the wake lock is the latest one
        // the shadow power manager saw.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(wakeLock.isHeld() && wifiLock.isHeld());

        controller.startCommand(0, 1);
        assertEquals("[notifyServiceStarted()]", core().toString());

        // The instance call replaces the foreground notification's text with "Statut: " plus the
        // status.
        service.updateConnectionStatus("Connecté", false);
        assertEquals("Statut: Connecté", statusText(shadowOf(service).getLastForegroundNotification()));
        // The static form is read back from NotificationManager under id 3000.
        QsoLinkService.forceStatusUpdate("TX");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Statut: TX", statusText(shadowOf(manager).getNotification(3000)));

        controller.destroy();
        assertFalse(wakeLock.isHeld() || wifiLock.isHeld());
        assertNull(QsoLinkService.getInstance());
        // With no instance left, the static update is expected to return without throwing.
        QsoLinkService.forceStatusUpdate("ignored");
    }

    @Test
    public void startAndStopServiceSendTheirIntents() {
        QsoLinkService.startService(app);
        // Only each intent's component class is checked.
        assertEquals(QsoLinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        QsoLinkService.stopService(app);
        assertEquals(QsoLinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
