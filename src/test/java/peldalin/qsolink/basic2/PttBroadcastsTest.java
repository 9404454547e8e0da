/*
 * Sends vendor PTT broadcasts to the app and checks the key codes the core receives, plus the LED
 * broadcast the app sends back. send() takes an action string or a full Intent and idles after
 * each one. Gaps between sends are set with idleFor, because the Hytera receiver drops an event
 * that comes within 40 ms of the last one it accepted.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static peldalin.qsolink.basic2.KeyEventsTest.keys;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.annotation.Config;
import peldalin.qsolink.basic2.nativecore.NativeCore;

// Instrumented, so the receivers' System.currentTimeMillis() is the fake clock.
@Config(instrumentedPackages = "peldalin.qsolink.basic2")
public class PttBroadcastsTest extends AppTestBase {
    /**
     * Action prefixes; tests append DOWN/UP or down/up/led.
     */
    static final String HYTERA = "com.hytera.intent.action.PTT_", BOXCHIP = "android.intent.action.PTT.";

    private void send(Object intent) {
        app.sendBroadcast(intent instanceof Intent ? (Intent) intent : new Intent((String) intent));
        idle();
    }

    @Test
    public void vendorPttBroadcastsReachTheCore() {
        startApp();
        NativeCore.reset();
        send(HYTERA + "DOWN");
        // The 50 ms gap keeps the Hytera UP outside the drop window.
        idleFor(50);
        send(HYTERA + "UP");
        send("com.zello.ptt.down");
        send("com.zello.ptt.up");
        send("com.motorola.intent.action.PTT_DOWN");
        send("com.motorola.intent.action.PTT_UP");
        // After this gap, the Boxchip up is taken by two receivers, giving (600,1,0) and then
        // (777,1,0).
        idleFor(50);
        send(BOXCHIP + "up");
        Intent shortcut = new Intent("com.hytera.intent.action.SHORTCUT_KEY").putExtra("keycode", 301);
        // Status 0 counts as a press and a missing status as a release; both carry keycode 301 and
        // last value 1.
        send(new Intent(shortcut).putExtra("status", 0));
        send(shortcut); // no status: up
        assertEquals("(600,0,0) (600,1,0) (999,0,0) (999,1,0) (777,0,0) (777,1,0) (600,1,0) (777,1,0) (301,0,1) (301,1,1)", keys());
    }

    @Test
    public void hyteraReceiverDropsEventsWithin40Ms() {
        startApp();
        NativeCore.reset();
        send(HYTERA + "DOWN");
        send(BOXCHIP + "down"); // one press sent twice: only Boxchip's receiver takes the copy
        idleFor(39);
        // This UP comes 39 ms after the accepted DOWN and is dropped. The next DOWN at 40 ms
        // passes, so the window counts from the last accepted event.
        send(HYTERA + "UP"); // dropped
        idleFor(1);
        send(HYTERA + "DOWN");
        assertEquals("(600,0,0) (777,0,0) (600,0,0)", keys());
    }

    @Test
    public void ledBroadcastShowsTxOverRx() {
        startApp();
        // Both flags give red on led 1, only the second gives green on led 2, and neither gives
        // off with 0.
        MainActivity.setHyteraLedStatus(true, true);
        MainActivity.setHyteraLedStatus(false, true);
        MainActivity.setHyteraLedStatus(false, false);
        String leds = "";
        // Collects the color and led number of each Boxchip LED broadcast, in the order sent.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((BOXCHIP + "led").equals(i.getAction())) leds += i.getStringExtra("color") + i.getIntExtra("led", -1) + " ";
        assertEquals("red1 green2 off0 ", leds);
    }
}
