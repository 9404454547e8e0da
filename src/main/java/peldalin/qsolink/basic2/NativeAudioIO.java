/*
 * Connects Android audio capture and playback to native code: start() decides between Bluetooth
 * communication and normal routing, opens a recorder and a player by trying sources and sample
 * rates in turn, routes them, then starts one capture thread and one playback thread. The capture
 * thread reads 16-bit mono PCM, converts 48000, 44100 and 8000 Hz input to 16000 Hz and passes it
 * to onJavaMicrophoneData. The playback thread pulls frames from onJavaNeedSpeakerData and writes
 * them to the track. Both loops exit when mIsRunning clears or when the shared record/track field
 * no longer holds their handle, which lets stop() then start() swap devices. Mute flags drop data
 * without stopping the loops.
 */
package peldalin.qsolink.basic2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class NativeAudioIO {
    private static final String TAG = "QSOLINK_AUDIO_IO";

    private final Context mContext;
    private final AudioManager mAudioManager;

    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;

    private AcousticEchoCanceler mAec = null;
    private AutomaticGainControl mAgc = null;
    private NoiseSuppressor mNs = null;

    /**
     * Volatile because start() and stop() write it on the caller's thread while both audio loops
     * read it on every iteration.
     */
    private volatile boolean mIsRunning = false;

    /**
     * Defaults match 20 ms of 16-bit mono at 16000 Hz: 16000/50 = 320 samples × 2 bytes = 640.
     * mMicSampleRate is the first rate initAudioRecord tries.
     */
    private int mMicSampleRate = 16000;
    private int mMicFrameBytes = 640;
    /**
     * mSpeakerFrameBytes sizes the buffer that playLoop asks native code to fill; initAudioTrack
     * overwrites both speaker fields with the rate it actually opened.
     */
    private int mSpeakerSampleRate = 16000;
    private int mSpeakerFrameBytes = 640;

    /**
     * Kept so that each newly created recorder session gets the same echo, gain and noise effect
     * state.
     */
    private boolean mHardwareFiltersEnabled = false;

    /**
     * Bluetooth decision taken at the last start(); updateCommunicationRoute compares against it
     * to choose between a full restart and a routing refresh.
     */
    private boolean mLastBtCommunicationState = false;

    // Indicateurs de gestion des drapeaux de coupure matérielle
    private volatile boolean mMutedByPhone = false;
    /**
     * mMutedByPhone silences both directions and keeps routing off Bluetooth; mMutedBySystem only
     * drops speaker frames in playLoop.
     */
    private volatile boolean mMutedBySystem = false;

    private Thread mRecordThread;
    private Thread mPlayThread;

    /**
     * Declared native: recordLoop hands over 16-bit little-endian PCM bytes at 16000 Hz, and
     * playLoop expects the buffer filled and a byte count back, where zero or less means nothing
     * is ready.
     */
    public native void onJavaMicrophoneData(byte[] data, int size);
    public native int onJavaNeedSpeakerData(byte[] buffer, int maxSize);

    /**
     * Only the application context is kept, so the permission check and the audio service are not
     * tied to the caller's lifetime.
     */
    public NativeAudioIO(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    // Points d'entrée appelés par les Runnable des threads audio
    public static void runRecordLoop(NativeAudioIO io, AudioRecord record) {
        // Thread entry points; the handle passed in is the one captured when the thread was
        // created, not a fresh read of the field.
        io.recordLoop(record);
    }

    public static void runPlayLoop(NativeAudioIO io, AudioTrack track) {
        io.playLoop(track);
    }

    /**
     * Applique les effets de filtrage matériel en superposant proprement et sans fuite
     */
    private void applyHardwareDspFilters(int audioSessionId, boolean enable) {
        // Releasing first means a new session or a new enable flag never leaves earlier effect
        // instances attached. Each effect has its own try block, so a failure in one still lets
        // the others be created, and a failed effect's field is left null.
        releaseAudioEffects();

        try {
            if (AcousticEchoCanceler.isAvailable()) {
                mAec = AcousticEchoCanceler.create(audioSessionId);
                if (mAec != null) {
                    // Effects are created even when enable is false and then disabled explicitly,
                    // so the flag decides their state rather than whatever the session starts
                    // with.
                    mAec.setEnabled(enable);
                    Log.i(TAG, "AEC matériel -> État = " + mAec.getEnabled());
                }
            }
        } catch (Throwable t) { mAec = null; }

        try {
            if (AutomaticGainControl.isAvailable()) {
                mAgc = AutomaticGainControl.create(audioSessionId);
                if (mAgc != null) {
                    mAgc.setEnabled(enable);
                    Log.i(TAG, "AGC matériel -> État = " + mAgc.getEnabled());
                }
            }
        } catch (Throwable t) { mAgc = null; }

        try {
            if (NoiseSuppressor.isAvailable()) {
                mNs = NoiseSuppressor.create(audioSessionId);
                if (mNs != null) {
                    mNs.setEnabled(enable);
                    Log.i(TAG, "NS matériel -> État = " + mNs.getEnabled());
                }
            }
        } catch (Throwable t) { mNs = null; }
    }

    /**
     * Each release is guarded on its own so that an exception from one effect does not skip the
     * others. The fields are nulled either way, so a second call does nothing.
     */
    private void releaseAudioEffects() {
        if (mAec != null) {
            try { mAec.release(); } catch (Throwable t) {}
            mAec = null;
        }
        if (mAgc != null) {
            try { mAgc.release(); } catch (Throwable t) {}
            mAgc = null;
        }
        if (mNs != null) {
            try { mNs.release(); } catch (Throwable t) {}
            mNs = null;
        }
    }

    /**
     * True only when no phone mute or call is active, the current route is not car A2DP, car
     * microphone use is on, and a Bluetooth SCO or BLE headset device is listed. API 31+ checks
     * communication devices; older releases check input devices. Any exception counts as false.
     */
    private boolean isBtCommunicationActive() {
        if (mAudioManager == null || mMutedByPhone || MainActivity.m_isPhoneCalling || MainActivity.m_isCurrentRouteCarA2dp || !MainActivity.m_useCarMic) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo d : mAudioManager.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        return true;
                    }
                }
            } else {
                for (AudioDeviceInfo d : mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * On API 31+ this sets the communication device and pins both record and track to it as
     * preferred device. Older releases start SCO and pin only the recorder. When Bluetooth is not
     * wanted or a phone mute is active, it undoes the routing and returns.
     */
    private void applyRoutingToHardware(boolean isBtComm) {
        if (mAudioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Sécurité mutée par un appel GSM
                if (!isBtComm || mMutedByPhone) {
                    mAudioManager.clearCommunicationDevice();
                    // Détachement du périphérique préférentiel
                    try {
                        if (mAudioRecord != null) mAudioRecord.setPreferredDevice(null);
                        if (mAudioTrack != null) mAudioTrack.setPreferredDevice(null);
                    } catch (Exception e) {}
                    return;
                }

                AudioDeviceInfo targetDevice = null;
                // The first SCO or BLE headset found wins; if none is listed, nothing changes and
                // the previous routing stays.
                for (AudioDeviceInfo device : mAudioManager.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        targetDevice = device;
                        break;
                    }
                }
                if (targetDevice != null) {
                    // The success flag returned by setCommunicationDevice is only logged;
                    // preferred devices are set whatever it says.
                    boolean forced = mAudioManager.setCommunicationDevice(targetDevice);

                    // Bien fixer directement l'appareil cible pour forcer l'enregistrement via le BT de la caisse
                    try {
                        if (mAudioRecord != null) mAudioRecord.setPreferredDevice(targetDevice);
                        if (mAudioTrack != null) mAudioTrack.setPreferredDevice(targetDevice);
                    } catch (Exception e) {}

                    Log.i(TAG, "🎙️ Routage BT Comm (API 31+) [" + forced + "] : " + targetDevice.getProductName());
                }
            } else {
                // Sécurité mutée par un appel GSM
                if (!isBtComm || mMutedByPhone) {
                    try {
                        mAudioManager.stopBluetoothSco();
                        mAudioManager.setBluetoothScoOn(false);
                    } catch (Exception e) {}
                    try {
                        if (mAudioRecord != null) mAudioRecord.setPreferredDevice(null);
                    } catch (Exception e) {}
                    return;
                }

                try {
                    mAudioManager.startBluetoothSco();
                    mAudioManager.setBluetoothScoOn(true);
                } catch (Exception e) {}

                try {
                    // Force l'enregistreur micro vers le périphérique d'entrée SCO
                    for (AudioDeviceInfo d : mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            if (mAudioRecord != null) mAudioRecord.setPreferredDevice(d);
                            break;
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Throwable t) {
            Log.w(TAG, "Erreur applyRoutingToHardware: " + t.getMessage());
        }
    }

    /**
     * Used by stop() and by phone muting. It drops only the communication device or SCO link;
     * preferred devices on live record/track objects are left as they are.
     */
    private void releaseBluetoothCommunication() {
        if (mAudioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mAudioManager.clearCommunicationDevice();
            } else {
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
            }
        } catch (Throwable t) {}
    }

    /**
     * Keeps the first AudioRecord that reports STATE_INITIALIZED. The Bluetooth path leads with
     * VOICE_COMMUNICATION and the other path with VOICE_RECOGNITION.
     */
    private boolean initAudioRecord(boolean useBtComm) {
        int[] sourcesToTry;
        if (useBtComm) {
            // Every source is tried with every rate, in order. DEFAULT is the last resort.
            sourcesToTry = new int[] {
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, // Source privilégiée pour le BT
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.DEFAULT
            };
        } else {
            sourcesToTry = new int[] {
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.DEFAULT
            };
        }

        // The configured rate comes first, so a configured 48000 is tried twice. The rate opened
        // is not written back; recordLoop reads it from the handle.
        int[] ratesToTry = new int[] { mMicSampleRate, 48000, 44100, 8000 };

        for (int source : sourcesToTry) {
            for (int testRate : ratesToTry) {
                int minBufSize = -1;
                try {
                    minBufSize = AudioRecord.getMinBufferSize(testRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                } catch (Exception e) {}
                // getMinBufferSize returns a negative error code for unsupported settings, so zero
                // or less skips that rate.
                if (minBufSize <= 0) continue;

                // At least twice the minimum and at least eight 20 ms frames: at 48000 Hz,
                // 48000/50 = 960 samples × 16 = 15360 bytes, which is eight 1920-byte frames.
                int bufferSize = Math.max(minBufSize * 2, (testRate / 50) * 16);
                try {
                    mAudioRecord = new AudioRecord(source, testRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        Log.i(TAG, "🎙️ AudioRecord initialisé : Source=" + source + ", Taux=" + testRate + " Hz");
                        // Effects are attached to each new session here, so a recreated recorder
                        // gets the current filter setting.
                        applyHardwareDspFilters(mAudioRecord.getAudioSessionId(), mHardwareFiltersEnabled);
                        return true;
                    }
                    // A recorder that failed to initialise is released before the next attempt, so
                    // each attempt leaves at most one live recorder.
                    mAudioRecord.release();
                    mAudioRecord = null;
                } catch (Throwable t) {
                    if (mAudioRecord != null) {
                        try { mAudioRecord.release(); } catch (Throwable ignore) {}
                        mAudioRecord = null;
                    }
                }
            }
        }
        Log.e(TAG, "❌ Impossible d'initialiser AudioRecord sur toutes les combinaisons matérielles");
        return false;
    }

    /**
     * Tries each rate with the Builder API: voice-communication/speech attributes for Bluetooth,
     * media/music otherwise. If the Builder throws, the same rate is retried with the stream-type
     * constructor. On success it stores the rate and a 20 ms frame size, e.g. 44100 → 882 samples
     * → 1764 bytes.
     */
    private boolean initAudioTrack(boolean useBtComm) {
        int[] ratesToTry = new int[] { mSpeakerSampleRate, 48000, 44100, 16000 };

        for (int testRate : ratesToTry) {
            int minBufSize = -1;
            try {
                minBufSize = AudioTrack.getMinBufferSize(testRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            } catch (Exception e) {}
            if (minBufSize <= 0) continue;

            int bufferBytes = Math.max(minBufSize * 2, (testRate / 50) * 16);
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(useBtComm ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(useBtComm ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat fmt = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(testRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            try {
                mAudioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(attr)
                        .setAudioFormat(fmt)
                        .setBufferSizeInBytes(bufferBytes)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mSpeakerSampleRate = testRate;
                    // playLoop allocates its buffer from this value, so it must be set before
                    // startPlayThread runs.
                    mSpeakerFrameBytes = (testRate / 50) * 2;
                    Log.i(TAG, "🔊 AudioTrack initialisé (Builder) : Taux=" + testRate + " Hz");
                    return true;
                }
                mAudioTrack.release();
                mAudioTrack = null;
            } catch (Throwable t) {
                // This fallback runs only when building throws. A track that builds but is not
                // initialised is released above, and the loop moves to the next rate.
                try {
                    int streamType = useBtComm ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                    mAudioTrack = new AudioTrack(streamType, testRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
                    if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        mSpeakerSampleRate = testRate;
                        mSpeakerFrameBytes = (testRate / 50) * 2;
                        Log.i(TAG, "🔊 AudioTrack initialisé (Legacy) : Taux=" + testRate + " Hz");
                        return true;
                    }
                } catch (Throwable t2) {}
                if (mAudioTrack != null) {
                    try { mAudioTrack.release(); } catch (Throwable ignore) {}
                    mAudioTrack = null;
                }
            }
        }
        Log.e(TAG, "❌ Impossible d'initialiser AudioTrack sur toutes les fréquences");
        return false;
    }

    /**
     * Stores the flag for future recorders and reapplies it at once if a live recorder exists,
     * which recreates the effect objects.
     */
    public void setHardwareFilters(boolean enable) {
        mHardwareFiltersEnabled = enable;
        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            applyHardwareDspFilters(mAudioRecord.getAudioSessionId(), enable);
        }
    }

    /**
     * Muting drops the Bluetooth link at once. Unmuting calls updateCommunicationRoute, which acts
     * only while running. The flag is set first because isBtCommunicationActive reads it.
     */
    public void muteForPhoneCall(boolean muted) {
        mMutedByPhone = muted;
        if (muted) {
            releaseBluetoothCommunication();
        } else {
            updateCommunicationRoute();
        }
    }

    /**
     * Read only by playLoop; capture keeps running while this is set.
     */
    public void setMutedBySystem(boolean muted) {
        mMutedBySystem = muted;
    }

    private void recordLoop(AudioRecord recordHandle) {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Throwable ignore) {}

        int recordRate = recordHandle.getSampleRate();
        // Reads 20 ms at the recorder rate with a 640-byte minimum: 44100 → 882 samples → 1764
        // bytes, while 8000 → 320 bytes is raised to 640, i.e. 40 ms.
        int bufferSize = Math.max((recordRate / 50) * 2, 640);
        byte[] buffer = new byte[bufferSize];
        try { recordHandle.startRecording(); } catch (Exception e) {
            Log.e(TAG, "Impossible de démarrer AudioRecord : " + e.getMessage());
            return;
        }

        // Identity check: once stop() and start() replace mAudioRecord, an older thread still
        // running sees a different object and exits.
        while (mIsRunning && mAudioRecord == recordHandle) {
            int read = recordHandle.read(buffer, 0, buffer.length);
            if (read > 0) {
                // Data read during a phone mute is discarded, so the recorder keeps being drained.
                if (mMutedByPhone) continue;

                if (recordRate == 16000) {
                    onJavaMicrophoneData(buffer, read);
                } else if (recordRate == 48000 && read >= 6) {
                    // Averages each group of three samples into one, 6 bytes in and 2 out: 1920
                    // bytes → 960 samples → 320 outputs = 640 bytes. Samples left over that do not
                    // fill a group of three are dropped.
                    int pcm16Size = (read / 2) / 3;
                    byte[] down16 = new byte[pcm16Size * 2];
                    for (int i = 0; i < pcm16Size; i++) {
                        int srcIndex = i * 6;
                        // Little-endian: the low byte is masked to unsigned, the high byte keeps
                        // its sign when shifted, and the short cast restores the 16-bit value.
                        short s1 = (short) ((buffer[srcIndex] & 0xFF) | (buffer[srcIndex + 1] << 8));
                        short s2 = (short) ((buffer[srcIndex + 2] & 0xFF) | (buffer[srcIndex + 3] << 8));
                        short s3 = (short) ((buffer[srcIndex + 4] & 0xFF) | (buffer[srcIndex + 5] << 8));
                        // The sum of three shorts fits in an int, and the average stays within
                        // short range, so the two-byte split is exact.
                        int avg = (s1 + s2 + s3) / 3;
                        down16[i * 2] = (byte) (avg & 0xFF);
                        down16[i * 2 + 1] = (byte) ((avg >> 8) & 0xFF);
                    }
                    onJavaMicrophoneData(down16, pcm16Size * 2);

                } else if (recordRate == 44100 && read >= 4) {
                    int pcmTotalIn = read / 2;
                    double ratio = 16000.0 / 44100.0;
                    // E.g. 1764 bytes → 882 samples × 16000/44100 = 320 output samples.
                    int pcmTotalOut = (int) (pcmTotalIn * ratio);
                    byte[] down16 = new byte[pcmTotalOut * 2];
                    for (int i = 0; i < pcmTotalOut; i++) {
                        // Linear interpolation: output i sits at input position i × 2.75625. For i
                        // = 1 that is 2.75625, so index1 = 2, index2 = 3 and fraction = 0.75625.
                        double rawIndex = i * (44100.0 / 16000.0);
                        int index1 = (int) rawIndex;
                        // The clamp keeps the second sample inside the data actually read on the
                        // last output.
                        int index2 = Math.min(index1 + 1, pcmTotalIn - 1);
                        double fraction = rawIndex - index1;

                        short s1 = (short) ((buffer[index1 * 2] & 0xFF) | (buffer[index1 * 2 + 1] << 8));
                        short s2 = (short) ((buffer[index2 * 2] & 0xFF) | (buffer[index2 * 2 + 1] << 8));

                        // The interpolated value lies between s1 and s2, so it fits in 16 bits.
                        int interpolated = (int) (s1 + fraction * (s2 - s1));
                        down16[i * 2] = (byte) (interpolated & 0xFF);
                        down16[i * 2 + 1] = (byte) ((interpolated >> 8) & 0xFF);
                    }
                    onJavaMicrophoneData(down16, down16.length);

                } else if (recordRate == 8000 && read >= 2) {
                    // Each sample is written twice, doubling the count: 640 bytes read (320
                    // samples) become 1280 bytes (640 samples at 16000 Hz).
                    int pcm16Size = read / 2;
                    byte[] down16 = new byte[pcm16Size * 4]; // 8000Hz -> 16000Hz (facteur 4 en octets car les samples * 2)
                    for (int i = 0; i < pcm16Size; i++) {
                        byte lsb = buffer[i * 2];
                        byte msb = buffer[i * 2 + 1];
                        // Remplissage simple par doublement (Zero-Order-Hold)
                        down16[i * 4 + 0] = lsb;
                        down16[i * 4 + 1] = msb;
                        down16[i * 4 + 2] = lsb;
                        down16[i * 4 + 3] = msb;
                    }
                    onJavaMicrophoneData(down16, down16.length);

                } else {
                    // Any other rate, or a read too short for its branch, is passed on unconverted
                    // at the recorder's own rate.
                    onJavaMicrophoneData(buffer, read);
                }
            } else if (read < 0) {
                // A negative read is an error code; the short sleep avoids spinning while the loop
                // condition is checked again.
                try { Thread.sleep(10); } catch (InterruptedException e) {}
            }
        }
        // Only stops its own handle; releasing is left to stop().
        try { if (recordHandle.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recordHandle.stop(); } catch (Throwable ignore) {}
    }

    /**
     * Pulls up to one frame from native code and writes it blocking, so the loop keeps pace with
     * playback. When nothing is ready it sleeps 5 ms. Muted frames are still requested, so the
     * native side keeps draining.
     */
    private void playLoop(AudioTrack trackHandle) {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Throwable ignore) {}
        // Sized once at thread start, so a later setSampleRate takes effect only after a restart.
        byte[] speakerFrame = new byte[mSpeakerFrameBytes];
        while (mIsRunning && mAudioTrack == trackHandle) {
            int readBytes = onJavaNeedSpeakerData(speakerFrame, speakerFrame.length);
            if (readBytes > 0) {
                if (mMutedByPhone || mMutedBySystem) continue;
                try { trackHandle.write(speakerFrame, 0, readBytes, AudioTrack.WRITE_BLOCKING); } catch (Exception e) {}
            } else {
                try { Thread.sleep(5); } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Applies to the next start() only; running objects are unchanged. E.g. 48000 gives a
     * 1920-byte frame. Zero or negative rates are ignored.
     */
    public void setSampleRate(int rate) {
        if (rate <= 0) return;
        mMicSampleRate = rate;
        mMicFrameBytes = (rate / 50) * 2;
        mSpeakerSampleRate = rate;
        mSpeakerFrameBytes = (rate / 50) * 2;
    }

    /**
     * A call while running only refreshes routing. mIsRunning must be true before the threads
     * start, because both loops exit at once otherwise. Any failure goes through stop() to release
     * whatever was opened.
     */
    public synchronized void start() {
        if (mIsRunning) {
            updateCommunicationRoute();
            return;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permission RECORD_AUDIO non accordée");
            return;
        }

        try {
            boolean useBtComm = isBtCommunicationActive();
            mLastBtCommunicationState = useBtComm;

            if (!initAudioRecord(useBtComm)) {
                Log.e(TAG, "Échec de l'initialisation universelle de l'AudioRecord");
                stop();
                return;
            }

            if (!initAudioTrack(useBtComm)) {
                Log.e(TAG, "Échec de l'initialisation universelle de l'AudioTrack");
                stop();
                return;
            }

            // Routing comes after both objects exist, so setPreferredDevice can reach them.
            applyRoutingToHardware(useBtComm);

            mIsRunning = true;
            try {
                mAudioTrack.play();
            } catch (Exception e) {
                Log.e(TAG, "Erreur démarrage AudioTrack: " + e.getMessage());
            }

            startRecordThread();
            startPlayThread();

            Log.i(TAG, "Pipeline Audio universel démarré avec succès (BT Comm: " + useBtComm + ")");
        } catch (Exception e) {
            Log.e(TAG, "Erreur au démarrage de l'Audio IO : " + e.getMessage(), e);
            stop();
        }
    }

    private void startRecordThread() {
        if (mAudioRecord == null) return;
        // Captured in a local so the thread keeps its own handle and can detect when the field is
        // replaced.
        AudioRecord record = mAudioRecord;
        mRecordThread = new Thread(() -> runRecordLoop(this, record), "QSOLink_Mic_Thread");
        mRecordThread.start();
    }

    private void startPlayThread() {
        if (mAudioTrack == null) return;
        AudioTrack track = mAudioTrack;
        mPlayThread = new Thread(() -> runPlayLoop(this, track), "QSOLink_Spk_Thread");
        mPlayThread.start();
    }

    /**
     * Pause, flush and play discard queued unplayed audio but leave the track playing for
     * playLoop.
     */
    public synchronized void flushSpeaker() {
        if (mAudioTrack != null) {
            try {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    mAudioTrack.play();
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Synchronized with start() and stop() so restarts do not interleave. Only a change in
     * Bluetooth state triggers a full restart; the same state just reapplies routing, e.g. to pick
     * up a newly listed headset.
     */
    public synchronized void updateCommunicationRoute() {
        if (!mIsRunning) return;
        boolean currentBtComm = isBtCommunicationActive();
        if (currentBtComm != mLastBtCommunicationState) {
            Log.i(TAG, "Changement de topologie audio détecté -> Réinitialisation complète");
            stop();
            start();
            return;
        }
        applyRoutingToHardware(currentBtComm);
    }

    /**
     * Clears the flag first so both loops exit, then waits up to 350 ms per thread before stopping
     * and releasing the recorder, effects, track and Bluetooth link. An interrupt during a join
     * skips the remaining join, but the release steps still run.
     */
    public synchronized void stop() {
        mIsRunning = false;

        try {
            if (mRecordThread != null) {
                mRecordThread.join(350);
                mRecordThread = null;
            }
            if (mPlayThread != null) {
                mPlayThread.join(350);
                mPlayThread = null;
            }
        } catch (InterruptedException e) {}

        if (mAudioRecord != null) {
            try {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) mAudioRecord.stop();
                mAudioRecord.release();
            } catch (Exception e) {}
            mAudioRecord = null;
        }

        releaseAudioEffects();

        if (mAudioTrack != null) {
            try {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                }
                mAudioTrack.release();
            } catch (Exception e) {}
            mAudioTrack = null;
        }

        releaseBluetoothCommunication();
        Log.i(TAG, "Pipeline Audio arrêté proprement");
    }

    public boolean isRunning() {
        return mIsRunning;
    }
}
