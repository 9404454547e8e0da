/*
 * Checks audio routing, push-to-talk routing, the capture-to-playback pipeline and phone-call
 * handling through MainActivity's static API and the NativeAudioIO it holds. Each test starts from
 * a recorder whose sample n holds 3n, and a listener copies every byte played into played. A
 * speaker value therefore tells which microphone sample reached it and how it was resampled. Fake
 * AudioDeviceInfo objects set the shadow AudioManager's output and communication devices.
 * Reflection reads private fields such as nativeAudioIO, mAec, mAudioRecord and mWifiLock.
 */
package peldalin.qsolink.basic2;

import static android.media.AudioDeviceInfo.*;
import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static peldalin.qsolink.basic2.MainActivity.*;
import static peldalin.qsolink.basic2.nativecore.NativeCore.*;

import android.media.*;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.*;
import org.robolectric.shadows.*;

/** Routing (job 6), PTT route (7), pipeline (8), phone calls (9). */
public class AudioTest extends AppTestBase {
    /**
     * Holds bytes from every AudioTrack written during the test until reset.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * A pipeline a test builds itself, apart from the activity's; stopped after each test.
     */
    NativeAudioIO own;

    @Before
    public void rampMicAndSpeakerTap() {
        // Sample n of a recorder is 3n, 20 ms a read; played gets what the speaker plays.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            // n carries on across reads of one recorder, so the ramp is unbroken from read to
            // read.
            int n;
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // 3n stored little-endian as 16 bits; it wraps past 32767 once n exceeds 10922.
                for (int i = 0; i < size; i += 2, n++) {
                    b[off + i] = (byte) (3 * n);
                    b[off + i + 1] = (byte) (3 * n >> 8);
                }
                // Unlike the paced tone, every read fills the whole requested size and still
                // sleeps 20 ms.
                sleep(20);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> played.write(d, 0, d.length));
    }

    @After
    public void stopOwn() {
        if (own != null) own.stop();
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    static AudioDeviceInfo device(int type, String name) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The name goes by reflection into the private mName field of the device's port; the
        // builder here sets only the type.
        setField(getField(d, "mPort"), "mName", name);
        return d;
    }

    static ShadowAudioManager am() {
        return shadowOf(audioManager);
    }

    static NativeAudioIO io() {
        return getStaticField(MainActivity.class, "nativeAudioIO");
    }

    /** The first 320 samples played. */
    short[] speaker() {
        // 640 bytes are 320 samples, 20 ms at 16 kHz.
        waitFor(() -> played.size() >= 640);
        byte[] b = played.toByteArray();
        short[] s = new short[320];
        // Unsigned low byte ORed with the sign-extended high byte rebuilds the signed 16-bit
        // sample.
        for (int i = 0; i < 320; i++) s[i] = (short) (b[2 * i] & 0xFF | b[2 * i + 1] << 8);
        return s;
    }

    // Job 6
    @Test
    public void carKitAddedIsRouted() {
        startApp();
        // Stopping the pipeline and clearing the record lets the asserts below see only what the
        // added device caused.
        io().stop();
        reset();
        am().addOutputDevice(device(TYPE_BLUETOOTH_A2DP, "Peugeot 208"), true);
        idleFor(500);
        assertTrue(m_isBluetoothAudioActive && m_isCurrentRouteCarA2dp && io().isRunning());
        assertEquals("BLUETOOTH", getAndroidAudioRoute());
        assertTrue(core().contains("notifyAudioDeviceChanged()"));
    }

    // Job 6: car mic kept across starts; comms mode on TX off a car kit; route and car names.
    @Test
    public void routingRules() {
        startApp();
        am().setOutputDevices(List.of(device(TYPE_BLUETOOTH_A2DP, "MY CAR")));
        setCarMicEnabled(true);
        assertTrue(m_isBluetoothAudioActive && !m_isCurrentRouteCarA2dp);
        // The activity is destroyed and the flag cleared; createApp must then bring the car-mic
        // choice back on its own.
        controller.pause().stop().destroy();
        m_useCarMic = false;
        createApp();
        assertTrue(m_useCarMic);
        m_isPttActive = true;
        routeAudioNow();
        assertEquals(MODE_IN_COMMUNICATION, audioManager.getMode());
        setCarMicEnabled(false);
        assertEquals(MODE_NORMAL, audioManager.getMode());
        am().setOutputDevices(List.of(device(TYPE_WIRED_HEADSET, "Car")));
        routeAudioNow();
        assertFalse(m_isBluetoothAudioActive || m_isCurrentRouteCarA2dp);
        assertEquals("SPEAKER", getAndroidAudioRoute());
        audioManager.setWiredHeadsetOn(true);
        assertEquals("WIRED", getAndroidAudioRoute());
        // MainActivity's static audioManager is set to null to reach the DEFAULT branch.
        audioManager = null;
        assertEquals("DEFAULT", getAndroidAudioRoute());
        assertTrue(isCarDevice("Ford SYNC"));
        assertFalse(isCarDevice("Jabra") || isCarDevice(null));
    }

    // Job 7
    @Test
    public void pttOnHeadsetTakesAndReturnsAudio() {
        startApp();
        am().setOutputDevices(List.of(device(TYPE_BLUETOOTH_SCO, "Jabra")));
        routeAudioNow();
        // Released first, so the assert below proves PTT took the lock again.
        releaseWifiLock();
        applyPTTRouting(true, true, true);
        idle();
        assertTrue(((WifiManager.WifiLock) getStaticField(MainActivity.class, "mWifiLock")).isHeld());
        AudioFocusRequest focus = am().getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, focus.getFocusGain());
        assertEquals(MODE_IN_COMMUNICATION, audioManager.getMode());
        // Turned on so the release can be seen to turn it off.
        audioManager.setSpeakerphoneOn(true);
        applyPTTRouting(false, true, true);
        idle();
        assertSame(focus, am().getLastAbandonedAudioFocusRequest());
        assertEquals(MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    // Job 7: no focus asked during a call; no comms mode on a car kit.
    @Test
    public void pttOnCarKitOrDuringCall() {
        startApp();
        am().setOutputDevices(List.of(device(TYPE_BLUETOOTH_A2DP, "Toyota")));
        routeAudioNow();
        m_isPhoneCalling = true;
        applyPTTRouting(true, true, true);
        idle();
        assertNull(am().getLastAudioFocusRequest());
        m_isPhoneCalling = false;
        applyPTTRouting(true, true, true);
        idle();
        assertNotNull(am().getLastAudioFocusRequest());
        assertEquals(MODE_NORMAL, audioManager.getMode());
    }

    // Job 8
    @Test
    public void micReachesSpeakerUntilStopped() {
        startApp();
        // At 16 kHz nothing is resampled: speaker sample 319 is microphone sample 319, 3 × 319 =
        // 957.
        assertEquals(3 * 319, speaker()[319]);
        io().stop();
        // An unchanged count 100 ms later shows the microphone is no longer read.
        long frames = microphoneFrames();
        sleep(100);
        assertEquals(frames, microphoneFrames());
    }

    short[] run(int rate) {
        played.reset();
        reset();
        own = new NativeAudioIO(app);
        own.setSampleRate(rate);
        // The per-rate results below differ, so the rate set just before must survive this call
        // with 0.
        own.setSampleRate(0);
        own.start();
        short[] s = speaker();
        own.stop();
        return s;
    }

    // Job 8: no start without permission; 48 kHz: mean of 3; 8 kHz: each sample twice; 44.1 kHz: interpolated.
    @Test
    public void hardwareRatesAreConvertedTo16kHz() {
        // Without RECORD_AUDIO granted, start leaves the pipeline stopped.
        own = new NativeAudioIO(app);
        own.start();
        assertFalse(own.isRunning());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // 48 kHz to 16 kHz: output 319 is the mean of inputs 957, 958 and 959, 3 × 958 = 2874.
        assertEquals(3 * 958, run(48000)[319]);
        // 8 kHz to 16 kHz: each input is played twice, so output 319 is input 159, 477.
        assertEquals(3 * 159, run(8000)[319]);
        // Output 319 maps to input 319 × 44100 / 16000 ≈ 879.24; interpolating gives about 2637.7,
        // checked within 1.
        assertEquals(3 * 319 * 44100 / 16000.0, run(44100)[319], 1);
    }

    // Job 8: the core's filter switch applies now and after a restart; stop releases it.
    @Test
    public void hardwareFiltersFollowTheCore() {
        String aec = AudioEffect.EFFECT_TYPE_AEC.toString();
        // Registers an AEC descriptor so the shadow reports the effect as available.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(aec, aec, AudioEffect.EFFECT_INSERT, "", ""));
        startApp();
        assertFalse(aec().getEnabled());
        setHwFilters(true);
        assertTrue(aec().getEnabled());
        // The rate change restarts the pipeline, and the enabled filter carries over to the new
        // effect.
        setAudioSampleRate(48000);
        assertTrue(aec().getEnabled());
        io().stop();
        // stop releases the effect and clears mAec.
        assertNull(aec());
    }

    static AudioEffect aec() {
        return getField(io(), "mAec");
    }

    // Job 8: a BT voice link, car mic wanted, restarts it on voice communication, and back.
    @Test
    public void btVoiceLinkRestartsPipeline() {
        startApp();
        m_useCarMic = true;
        AudioDeviceInfo sco = device(TYPE_BLUETOOTH_SCO, "");
        // With SCO offered and the car mic wanted, routing restarts recording on
        // VOICE_COMMUNICATION and picks SCO as the communication device.
        am().setAvailableCommunicationDevices(List.of(sco));
        routeAudioNow();
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, record().getAudioSource());
        assertSame(sco, audioManager.getCommunicationDevice());
        // With no communication device, recording returns to VOICE_RECOGNITION and the device is
        // cleared.
        am().setAvailableCommunicationDevices(List.of());
        routeAudioNow();
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, record().getAudioSource());
        assertNull(audioManager.getCommunicationDevice());
    }

    static AudioRecord record() {
        return getField(io(), "mAudioRecord");
    }

    // Job 9
    @Test
    public void phoneCallMutesAudioUntilIdle() {
        startApp();
        // PTT routing is taken first, so the call has audio focus to abandon.
        applyPTTRouting(true, true, false);
        idle();
        // Set by hand, so the assert can show the call returned the mode to normal.
        audioManager.setMode(MODE_IN_COMMUNICATION);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));
        phone.setCallState(1); // ringing
        idle();
        assertTrue(m_isPhoneCalling);
        assertNotNull(am().getLastAbandonedAudioFocusRequest());
        assertEquals(MODE_NORMAL, audioManager.getMode());

        // The core's audio is pulled but not played; the microphone is read but dropped.
        sleep(100);
        long speaker = speakerFrames();
        played.reset();
        // 640 bytes are one 20 ms block of 320 silent samples.
        io().onJavaMicrophoneData(new byte[640], 640);
        long mic = microphoneFrames();
        // The speaker counter still rising shows the core's audio is being pulled.
        waitFor(() -> speakerFrames() > speaker);
        sleep(100);
        assertEquals(mic, microphoneFrames());
        // Microphone count unchanged and nothing played: both directions are muted during the
        // call.
        assertEquals(0, played.size());
        // Cleared so the device-change check below sees only what the call ending caused.
        reset();
        phone.setCallState(0); // idle
        idle();
        assertFalse(m_isPhoneCalling);
        assertTrue(core().contains("notifyAudioDeviceChanged()"));
        // Both directions resume once the call is idle.
        waitFor(() -> microphoneFrames() > 0 && played.size() > 0);
    }
}
