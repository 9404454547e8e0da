/*
 * Runs the whole app under Robolectric from one JUnit test and prints a trace. First, MainActivity
 * is built, resumed and focused with all permissions granted and a paced microphone, and the main
 * looper is advanced six seconds so delayed start-up work runs. The test then prints NativeCore's
 * frame counters. Next, it starts the service the activity requested and prints its foreground
 * notification. Last, it connects an Android Auto test host, pushes car metadata and prints the
 * pane the host received. PERMISSIONS, connectCar, lastCarTemplate and useRealTimeMicrophone are
 * public static, so the test base and tests reuse them.
 */
package peldalin.qsolink.basic2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import androidx.car.app.Screen;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.List;

import peldalin.qsolink.basic2.nativecore.NativeCore;

/**
 * The start: runs the app under Robolectric the way Android does and prints what happens, the
 * native core stand-in's lines among it. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Every permission the app asks for or needs, granted as a user would. */
    public static final String[] PERMISSIONS = {
        "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS",
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
        "android.permission.READ_PHONE_STATE"};

    /** The Android Auto host (app-testing) connected to QsoLinkCarAppService's session, its screen resumed. */
    public static TestCarContext connectCar(Application app) {
        // Test car context backed by the app.
        TestCarContext carContext = TestCarContext.createCarContext(app);
        QsoLinkCarAppService carService = Robolectric.setupService(QsoLinkCarAppService.class);
        // Driving the session to RESUMED runs its lifecycle callbacks as a real host would.
        new SessionController(carService.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);
        new ScreenController(QsoLinkCarScreen.getInstance()).moveToState(Lifecycle.State.RESUMED);
        return carContext;
    }

    /** The template the car host got last. */
    public static PaneTemplate lastCarTemplate(TestCarContext carContext) {
        // Every template the test host received, with the current one last; an empty list throws,
        // and the cast fails if the last is not a PaneTemplate.
        List<Pair<Screen, Template>> templates = carContext.getCarService(TestAppManager.class).getTemplatesReturned();
        return (PaneTemplate) templates.get(templates.size() - 1).second;
    }

    /** A microphone that, like a real one, gives 20 ms of a 500 Hz tone every 20 ms. */
    public static void useRealTimeMicrophone() {
        // The provider runs once per AudioRecord, so each recorder's source uses that recorder's
        // own sample rate.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // One 20 ms block is rate/50 samples of 2 bytes, capped at the caller's buffer; at
                // 16000 Hz that is 320 samples, 640 bytes.
                int bytes = Math.min(sizeInBytes, record.getSampleRate() / 50 * 2);
                for (int i = 0; i + 1 < bytes; i += 2) {
                    // The sample index restarts at 0 on every read, so each block starts at phase
                    // zero; at 16000 Hz a 500 Hz period spans 32 samples, with peak 8000.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 500 * (i / 2) / record.getSampleRate()));
                    // Little-endian 16-bit PCM: low byte first, then high byte.
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // The sleep paces reads like real hardware, so the frame counters follow
                    // elapsed time.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared; the block is still returned.
                    Thread.currentThread().interrupt();
                }
                return bytes;
            }
        });
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its start-up checks pass.
        shadowOf(app).grantPermissions(PERMISSIONS);

        useRealTimeMicrophone();
        System.out.println("== MainActivity: create, resume, window focus");
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // idleFor moves the paused main looper's clock forward, running tasks posted with delays
        // of up to six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        System.out.println("audio loopback: " + NativeCore.microphoneFrames() + " microphone frames in, "
                + NativeCore.speakerFrames() + " speaker frames out");

        System.out.println("== QsoLinkService: started by the activity");
        // Takes the intent of the first service start the app made that has not been consumed yet.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        QsoLinkService service = Robolectric.buildService(QsoLinkService.class, serviceIntent).create().startCommand(0, 1).get();
        // Only set if the service called startForeground; the prints below depend on it.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        System.out.println("== Car screen: QsoLinkCarAppService's session");
        TestCarContext carContext = connectCar(app);
        MainActivity.updateCarMetadata("F4ABC", "TG 20812", "F1XYZ", 2);
        // Runs the work the metadata update posted to the main looper before the last template is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PaneTemplate template = lastCarTemplate(carContext);
        System.out.println("car title: " + template.getTitle());
        for (Object item : template.getPane().getRows()) {
            Row row = (Row) item;
            System.out.println("car row: " + row.getTitle() + " = " + row.getTexts());
        }
    }
}
