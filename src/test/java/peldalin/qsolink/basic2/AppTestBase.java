/*
 * Gives each test an app reset to known state. Before every test, it clears NativeCore's record,
 * installs the paced microphone, and restores the app's static singletons and flags, since
 * Robolectric keeps class statics between tests. startApp grants every permission and calls
 * createApp. createApp builds, resumes and focuses the activity, then runs the main looper for six
 * seconds. destroyApp tears the activity down after each test. idle and idleFor drive the paused
 * main looper, waitFor polls in real time for work done on other threads, and core returns the
 * calls NativeCore recorded.
 */
package peldalin.qsolink.basic2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import peldalin.qsolink.basic2.nativecore.NativeCore;

/** Starts the app as Android does and reads what the native core stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String[] PERMISSIONS = AppStart.PERMISSIONS;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        // Cleared first, so core() in a test lists only that test's calls.
        NativeCore.reset();
        // JUnit runs this before a subclass's @Before, so a subclass such as AudioTest can replace
        // this source with its own.
        AppStart.useRealTimeMicrophone();
        // The app's statics outlive a test in Robolectric's shared class loader.
        ReflectionHelpers.setStaticField(SppBluetoothManager.class, "instance", null);
        // Nulling instance makes getInstance build a fresh manager with no link, queue or PTT
        // state from an earlier test.
        ReflectionHelpers.setStaticField(BleBluetoothManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mWifiLock", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastMetaHash", "");
        MainActivity.isHardwareBusy = false;
        MainActivity.invertVolTg = false;
        MainActivity.volumeAsPtt = false;
        MainActivity.m_isPhoneCalling = false;
        MainActivity.m_isPttActive = false;
        MainActivity.m_useCarMic = false;
        MainActivity.m_isBluetoothAudioActive = false;
        MainActivity.m_isCurrentRouteCarA2dp = false;
    }

    @After
    public void destroyApp() {
        // controller stays null when a test never started the app.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** MainActivity created, resumed and focused, with every permission it asks for granted. */
    protected MainActivity startApp() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return createApp();
    }

    /** MainActivity created, resumed and focused, idled past the delayed starts. */
    protected MainActivity createApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Six seconds covers the delayed starts the activity posts.
        idleFor(6000);
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Five-second real-time deadline; the failure message lists the core calls, which shows
        // what did arrive.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out; core received " + core());
            // Each turn runs what background threads posted to the main looper, then sleeps 10 ms
            // so those threads can move on.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static List<String> core() {
        return NativeCore.calls();
    }
}
