/*
 * Hosts the Qt activity and serves as the Java side of the app for audio routing, push-to-talk
 * input, car media metadata, file import and export, permissions and shutdown. Static fields hold
 * state shared between static entry points and the activity's own callbacks: the activity
 * reference, the AudioManager, the NativeAudioIO and flags such as phone-calling, PTT-active and
 * Bluetooth-audio. Audio device changes, Bluetooth connection broadcasts, the end of a phone call
 * and resume all go through executeGlobalRouting, which posts one routing pass to the UI thread.
 * Key events, media buttons and PTT broadcasts become notifyKeyDetected calls that carry a key
 * code, 0 for down or 1 for up, and a device flag. At startup, onCreate wires the listeners and
 * builds the NativeAudioIO, and the first window focus triggers the permission check that leads to
 * starting the services.
 */
package peldalin.qsolink.basic2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Log tag used by every log call in this class except the raw key trace in dispatchKeyEvent.
     */
    private static final String TAG = "QSOLink_Lite_Core";
    /**
     * Sent by checkAndRequestPermissions and matched in onRequestPermissionsResult.
     * requestBluetoothPermissions uses 101 instead, so its results never reach the service-start
     * branch.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Assigned in onCreate after super.onCreate. The static entry points reach the activity
     * through it, and many of them return early when it is null.
     */
    public static MainActivity instance;
    public static AudioManager audioManager;
    /**
     * Recomputed on each applyGlobalRouting pass from the current output device list. It is
     * volatile so that readers on other threads, through isBluetoothAudioConnected or
     * getAndroidAudioRoute, see the latest pass.
     */
    public static volatile boolean m_isBluetoothAudioActive = false;

    /**
     * True when a Bluetooth output whose product name passes isCarDevice is present and the car
     * microphone preference is off. While it is true, both routing paths keep MODE_NORMAL during
     * transmit.
     */
    public static volatile boolean m_isCurrentRouteCarA2dp = false;

    public static boolean isCurrentRouteCarA2dp() {
        return m_isCurrentRouteCarA2dp;
    }

    /**
     * Cleared by endCarCallMode. No code in this class sets it to true.
     */
    public static volatile boolean m_isCarCallActive = false;
    /**
     * Set and cleared by handlePhoneCallState. While it is true, applyGlobalRouting only forces
     * normal mode, and requestAppAudioFocus returns false without requesting focus.
     */
    public static volatile boolean m_isPhoneCalling = false;
    /**
     * Loaded from the "pref_use_car_mic" preference in onCreate and persisted by setCarMicEnabled.
     * When it is true, a car device no longer counts as a car route, so transmit over it switches
     * to communication mode.
     */
    public static boolean m_useCarMic = false;

    /**
     * One instance per process. onCreate stops any previous instance before it builds a new one,
     * and onDestroy stops it and sets it to null. It is started lazily by the first routing pass.
     */
    private static NativeAudioIO nativeAudioIO;

    /**
     * Set through setPopupsOpenJava. While it is true, onKeyDown and onKeyUp consume every key,
     * and dispatchKeyEvent consumes all keys except back, home, app-switch and menu.
     */
    public static boolean isHardwareBusy = false;

    /**
     * Read in dispatchKeyEvent. When it is set, volume keys from any device go to the native side
     * instead of changing the volume.
     */
    public static boolean invertVolTg = false;
    /**
     * Read in dispatchKeyEvent. When it is set, volume keys from devices judged external are
     * forwarded with device flag 1 and consumed.
     */
    public static boolean volumeAsPtt = false;

    /**
     * The last focus request built by requestAppAudioFocus. It is abandoned before the next
     * request is built and nulled by abandonAppAudioFocus.
     */
    private static AudioFocusRequest mFocusRequest;
    private static boolean mHasAudioFocus = false;
    /**
     * Set at the end of a doStartAppServices run that did not throw. It stops startAppServices
     * from scheduling again and allows onResume to reacquire the Wi-Fi lock and re-route.
     */
    private boolean m_servicesStarted = false;

    private MediaSession mediaSession;
    /**
     * Launcher icon rendered once at 128x128 over black and reused for every metadata update. If
     * no icon resource is found, it stays null and the lookup is tried again on the next update.
     */
    private static Bitmap cachedCarIcon = null;

    /**
     * Created lazily by acquireWifiLock without reference counting, so a single release undoes any
     * number of acquires.
     */
    private static WifiManager.WifiLock mWifiLock = null;

    /**
     * The receiver fields are kept so that onDestroy can unregister exactly what was registered.
     */
    private BroadcastReceiver mHyteraPttReceiver;
    private BroadcastReceiver mZelloPttReceiver;
    private BroadcastReceiver mBoxchipPttReceiver;
    private BroadcastReceiver mMotorolaPttReceiver;

    private BroadcastReceiver mBtConnectionReceiver;
    private android.net.ConnectivityManager.NetworkCallback mNetworkCallback;
    private QsoCallStateListener mCallStateListener;
    private PhoneStateListener mLegacyPhoneListener;

    /**
     * Last state|name|tg|callsign key sent by updateCarMetadata, used to drop repeated identical
     * updates.
     */
    private static String lastMetaHash = "";

    /**
     * Set by executeGlobalRouting before it posts, and cleared in runGlobalRouting's finally.
     * Requests that arrive in between are dropped, not queued.
     */
    private static boolean m_isRoutingInProgress = false;

    /**
     * Makes sure the delayed permission check is scheduled only once for each activity object,
     * however often window focus comes back.
     */
    private boolean mPermissionsRequested = false;

    /**
     * Set true in onPause and false in onResume. This class does not read it otherwise.
     */
    public static volatile boolean m_isAppInBackground = false;

    /**
     * Set by applyPTTRouting before the route change is posted. The next global routing pass uses
     * it to choose communication mode, and onPause keeps audio focus while it is true.
     */
    public static boolean m_isPttActive = false;

    private BroadcastReceiver mHyteraShortcutReceiver;

    /**
     * Runs postCarMetadata directly on the caller's thread and skips the duplicate check that
     * updateCarMetadata applies.
     */
    public static void pushCarMetadata(String nom, String tg, String indicatif, int etat) {
        postCarMetadata(nom, tg, indicatif, etat);
    }

    /**
     * The native declarations are bound through JNI. Java callers below wrap several of them in
     * catch blocks for UnsatisfiedLinkError.
     */
    public static native void notifyAudioActivity(boolean isReceiving);
    /**
     * Callers below pass action 0 for down and 1 for up, and deviceId 1 or 0 according to whether
     * the source counts as external.
     */
    public static native void notifyKeyDetected(int keyCode, int action, int deviceId);

    public static native void configRestored(String jsonContent);

    public static native void notifyPluginImported(boolean success);

    public static native void notifyCustomPhotoSet(String callsign, String uri);

    public static native void notifyNetworkSwitchPending();

    public static native void notifyAudioDeviceChanged();

    public static native void notifyBlePttStatus(boolean connected, String deviceName, String deviceAddress);

    public static native void notifyActivityResumed();
    public static native void notifyActivityPaused();

    /**
     * Starts the automatic BLE scan. initUniversalPttSupport schedules it 2 s after the receivers
     * are registered.
     */
    public static void initPttSupport() {
        BleBluetoothManager.getInstance().autoStartStartupScan();
    }

    /**
     * Registered on the main looper by setupAudioRoutingListener. Any device added or removed
     * schedules a routing pass 500 ms later, and a burst of changes collapses into one pass
     * through the in-progress flag.
     */
    private AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> executeGlobalRouting(), 500);
        }
        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> executeGlobalRouting(), 500);
        }
    };

    /**
     * Refuses to run when there is no activity or AudioManager, or when a pass is already pending.
     * The flag is set before the post, so an add callback and a remove callback firing together
     * produce one runGlobalRouting on the UI thread, not two.
     */
    public static void executeGlobalRouting() {
        if (instance == null || audioManager == null || m_isRoutingInProgress) return;
        m_isRoutingInProgress = true;
        instance.runOnUiThread(() -> runGlobalRouting());
    }

    /**
     * Records the transmit state at once, so a global routing pass that runs later already sees
     * it, and then applies the transmit or receive route on the UI thread. Nothing is posted when
     * there is no activity, but the flag is still updated.
     */
    public static void applyPTTRouting(boolean isTx, boolean keyChanged, boolean isBt) {
        m_isPttActive = isTx;
        Activity act = instance;
        if (act != null) {
            act.runOnUiThread(() -> applyPttAudioRoute(isTx));
        }
    }

    /**
     * Runs a pass synchronously on the caller's thread. Its finally also clears the in-progress
     * flag, even when a posted pass is still waiting.
     */
    public static void routeAudioNow() { runGlobalRouting(); }

    /**
     * The finally block clears the flag even when applyGlobalRouting throws, so one failed pass
     * cannot block every later routing request.
     */
    private static void runGlobalRouting() {
        try {
            applyGlobalRouting();
        } finally {
            m_isRoutingInProgress = false;
        }
    }

    // Communication mode is only used while transmitting over a Bluetooth route that is not a car kit.
    private static void applyGlobalRouting() {
        // During a phone call, audio is handed back by forcing normal mode with the speaker off.
        // The device scan is skipped, so the Bluetooth and car flags keep the values from the
        // previous pass.
        if (m_isPhoneCalling) {
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception e) {}
            return;
        }

        boolean btAudio = false;
        boolean carDockedFound = false;
        boolean hasPlugged = false;

        try {
            // Classifies every output: wired and USB outputs set hasPlugged, and the Bluetooth,
            // BLE and hearing-aid types set btAudio. Only those Bluetooth-class devices are
            // checked by name for a car.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    hasPlugged = true;
                } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                           type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                           type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                           type == AudioDeviceInfo.TYPE_HEARING_AID ||
                           type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                    btAudio = true;

                    CharSequence pName = device.getProductName();
                    // A null product name becomes an empty string, which isCarDevice never
                    // matches, so such a device counts as ordinary Bluetooth.
                    String btName = (pName != null) ? pName.toString() : "";
                    if (isCarDevice(btName)) {
                        carDockedFound = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur scan périphériques: " + e.getMessage());
        }

        // Example: a car-named A2DP output with m_useCarMic false gives btAudio true and car route
        // true. The same device with m_useCarMic true gives car route false, so transmit then uses
        // communication mode.
        m_isBluetoothAudioActive = btAudio;
        m_isCurrentRouteCarA2dp = carDockedFound && !m_useCarMic;

        try {
            // Example traces: PTT active with a Bluetooth headset gives MODE_IN_COMMUNICATION; PTT
            // active over a car route gives MODE_NORMAL; PTT idle gives MODE_NORMAL whatever is
            // connected.
            boolean needsComms = m_isPttActive && btAudio && !m_isCurrentRouteCarA2dp;
            int mode = needsComms ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;

            // setMode is called only when the current mode differs, so a repeated pass with the
            // same state leaves the mode untouched.
            if (audioManager.getMode() != mode) {
                audioManager.setMode(mode);
            }

            if (mode == AudioManager.MODE_IN_COMMUNICATION && !btAudio && !hasPlugged) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur configuration mode audio: " + e.getMessage());
        }

        try {
            // Keeps the hardware volume keys on the music stream, the same stream that the beep in
            // playNativeBeep plays on.
            instance.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {}

        // The first pass after onCreate starts the native audio. Later passes only ask it to
        // re-select its communication route for the new device set.
        if (nativeAudioIO != null) {
            try {
                if (!nativeAudioIO.isRunning()) {
                    nativeAudioIO.start();
                } else {
                    nativeAudioIO.updateCommunicationRoute();
                }
            } catch (Exception e) {
                Log.e(TAG, "Erreur NativeAudioIO: " + e.getMessage());
            }
        }

        try {
            // Tells the native side that the route may have changed. A failing or unbound native
            // call is swallowed, so routing itself still completes.
            notifyAudioDeviceChanged();
        } catch (UnsatisfiedLinkError | Exception e) {}
    }

    public static void startServicesFor(MainActivity activity) { activity.doStartAppServices(); }

    public static void checkPermissions(MainActivity activity) { activity.checkAndRequestPermissions(); }

    /**
     * Entry point shared by both call-state listeners.
     */
    public static void onPhoneCallState(int state) { handlePhoneCallState(state); }

    /**
     * Ringing and off-hook both count as an active call: the flag is set, focus is dropped, the
     * mode goes to normal and the native audio is muted. Idle clears the flag, unmutes, and runs a
     * routing pass that restores communication mode if a transmit is still active. Other states
     * change nothing.
     */
    private static void handlePhoneCallState(int state) {
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.i(TAG, "📞 Appel GSM actif : libération immédiate du son et du Bluetooth");
            m_isPhoneCalling = true;

            abandonAppAudioFocus();
            if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
            if (nativeAudioIO != null) nativeAudioIO.muteForPhoneCall(true);

        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            Log.i(TAG, "📞 Fin d'appel GSM : restauration de l'audio");
            m_isPhoneCalling = false;
            if (nativeAudioIO != null) nativeAudioIO.muteForPhoneCall(false);
            executeGlobalRouting();
        }
    }

    public static boolean isBluetoothAudioConnected() { return m_isBluetoothAudioActive; }

    /**
     * Plays a 150 ms tone at ToneGenerator volume 80 out of 100 on the music stream. The generator
     * is released 200 ms later on the main looper, after the tone has ended. A generator that
     * fails to construct produces no beep and no error.
     */
    public static void playNativeBeep() {
        try {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            new Handler(Looper.getMainLooper()).postDelayed(() -> toneG.release(), 200);
        } catch (Exception e) {}
    }

    /**
     * Persists the choice asynchronously with apply() and re-routes at once, so the car-route flag
     * and the audio mode follow the new setting on the next pass.
     */
    public static void setCarMicEnabled(boolean enabled) {
        m_useCarMic = enabled;
        if (instance != null) {
            instance.getSharedPreferences("QSOLink_BT", MODE_PRIVATE).edit().putBoolean("pref_use_car_mic", m_useCarMic).apply();
        }
        executeGlobalRouting();
    }

    public static void applyPttAudio(boolean activate) { applyPttAudioRoute(activate); }

    /**
     * Sends the same data to the car screen first, with its errors ignored, and then to the
     * MediaSession. etat 1 gives the transmitting title and etat 2 gives the receiving title,
     * which is the callsign when one is present. Any other value gives standby; for example, etat
     * 2 with an empty callsign shows "RECEIVING...".
     */
    private static void postCarMetadata(String nom, String tg, String indicatif, int etat) {
        try {
            QsoLinkCarScreen screen = QsoLinkCarScreen.getInstance();
            if (screen != null) screen.updateData(nom, tg, indicatif, etat);
        } catch (Throwable t) {}

        try {
            if (instance.mediaSession != null) {
                String activeTitle = "▶ STANDBY";
                if (etat == 1) activeTitle = "🔴 TRANSMITTING";
                else if (etat == 2) {
                    if (indicatif != null && !indicatif.isEmpty()) activeTitle = "🔊 " + indicatif;
                    else activeTitle = "🔊 RECEIVING...";
                }

                // Fallback values for the artist and album fields: an empty tg becomes "Unknown
                // TG", and a station name "Relay" becomes "Relay | QSOLink" while an empty one
                // becomes "QSOLink".
                String finalTgStr = (tg == null || tg.isEmpty()) ? "Unknown TG" : tg;
                String safeNomStation = (nom == null || nom.isEmpty()) ? "QSOLink" : nom + " | QSOLink";

                MediaMetadata.Builder build = new MediaMetadata.Builder();
                build.putString(MediaMetadata.METADATA_KEY_TITLE, activeTitle)
                     .putString(MediaMetadata.METADATA_KEY_ARTIST, finalTgStr)
                     .putString(MediaMetadata.METADATA_KEY_ALBUM, safeNomStation);

                try {
                    if (cachedCarIcon == null) {
                        // Looks for the launcher icon among the mipmap resources first and then
                        // among the drawables. A result of 0 from getIdentifier means no resource
                        // was found.
                        int iconId = instance.getResources().getIdentifier("ic_launcher", "mipmap", instance.getPackageName());
                        if (iconId == 0) {
                            iconId = instance.getResources().getIdentifier("ic_launcher", "drawable", instance.getPackageName());
                        }
                        if (iconId != 0) {
                            Drawable drawable = instance.getDrawable(iconId);
                            if (drawable != null) {
                                cachedCarIcon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(cachedCarIcon);

                                canvas.drawColor(Color.BLACK);
                                // Stretches the drawable over the whole 128x128 canvas, so any
                                // transparent parts of the icon show the black fill.
                                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                drawable.draw(canvas);
                            }
                        }
                    }

                    if (cachedCarIcon != null) {
                        build.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cachedCarIcon);
                        build.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, cachedCarIcon);
                    }
                } catch (Exception e) {}

                instance.mediaSession.setMetadata(build.build());

                // The playback state is always reported as playing with these four actions,
                // whatever etat is. It carries a current timestamp, so each update is a fresh
                // state.
                PlaybackState.Builder playBuild = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime());
                instance.mediaSession.setPlaybackState(playBuild.build());

                // Reactivates the session if something deactivated it since setupMediaSession.
                if (!instance.mediaSession.isActive()) {
                    instance.mediaSession.setActive(true);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sends the whole task to the back without finishing the activity, so audio and receivers keep
     * running.
     */
    public static void moveAppToBackground() {
        Activity activity = instance;
        if (activity != null) activity.moveTaskToBack(true);
    }

    public static void wakeUpScreenNow() { wakeScreen(); }

    /**
     * Only when the screen is off, acquires a full wake lock that wakes the display, with a 4 s
     * timeout that releases it automatically. It then restores the system-default brightness, and
     * setScreenBrightness also sets keep-screen-on again.
     */
    private static void wakeScreen() {
        try {
            PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "QSOLink:RX_WakeUp");
                wl.acquire(4000);
            }
            setScreenBrightness(-1.0f);
        } catch (Exception e) {}
    }

    /**
     * Releases any earlier session first, so repeated calls never leave two sessions claiming the
     * media buttons.
     */
    private void setupMediaSession() {
        try {
            if (mediaSession != null) mediaSession.release();
            mediaSession = new MediaSession(this, "QSOLink_Lite");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        int code = event.getKeyCode();
                        // Down maps to 0 and every other action maps to 1. Media next through
                        // fast-forward, headset hook and play/pause are forwarded with device flag
                        // 1 and consumed. Other keys fall through to the default handling.
                        int state = (event.getAction() == KeyEvent.ACTION_DOWN) ? 0 : 1;
                        if ((code >= KeyEvent.KEYCODE_MEDIA_NEXT && code <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) || code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            notifyKeyDetected(code, state, 1);
                            return true;
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        } catch (Exception e) {}
    }

    /**
     * Priority is Bluetooth, then wired, then speaker. The Bluetooth test also accepts the flag
     * from the last routing pass, so a BLE or hearing-aid output reports "BLUETOOTH" as well.
     */
    public static String getAndroidAudioRoute() {
        if (audioManager == null) return "DEFAULT";
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn() || m_isBluetoothAudioActive) return "BLUETOOTH";
        if (audioManager.isWiredHeadsetOn()) return "WIRED";
        return "SPEAKER";
    }

    /**
     * Case-insensitive substring match of the product name against a fixed keyword list. Because
     * it matches substrings, "My Car Kit" matches on "car", and any name that merely contains a
     * short keyword also matches. Null returns false.
     */
    public static boolean isCarDevice(String rawName) {
        if (rawName == null) return false;
        String lowerName = rawName.toLowerCase();
        return lowerName.contains("car") || lowerName.contains("audi") || lowerName.contains("vw") || lowerName.contains("mazda") ||
               lowerName.contains("mg") || lowerName.contains("peugeot") || lowerName.contains("citroen") || lowerName.contains("ford") ||
               lowerName.contains("bmw") || lowerName.contains("renault") || lowerName.contains("seat") || lowerName.contains("skoda") ||
               lowerName.contains("toyota") || lowerName.contains("sync") || lowerName.contains("uconnect") || lowerName.contains("nissan") ||
               lowerName.contains("honda") || lowerName.contains("hyundai") || lowerName.contains("kia") || lowerName.contains("mercedes") ||
               lowerName.contains("volvo");
    }

    /**
     * Clears the car-call flag and asks for a routing pass.
     */
    public static void endCarCallMode() { m_isCarCallActive = false; executeGlobalRouting(); }

    /**
     * Queries the external MediaStore files table for DATA paths ending in ext and joins them with
     * '|', with a separator after every path. For example, two matches give
     * "/a/x.json|/b/y.json|". With no activity, no matches or an error, the result is the empty
     * string or the paths collected so far.
     */
    public static String getPublicFilesJoined(String ext) {
        StringBuilder sb = new StringBuilder();
        if (instance == null) return "";
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            String sel = MediaStore.Files.FileColumns.DATA + " LIKE ?";
            Cursor c = instance.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, sel, new String[]{"%" + ext}, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String p = c.getString(0);
                    if (p != null) { sb.append(p).append("|"); }
                }
                c.close();
            }
        } catch (Exception e) {}
        return sb.toString();
    }

    public static void setHwFilters(boolean filterState) { applyHwFilters(filterState); }

    /**
     * Posts the change to the UI thread, and does so only when native audio exists. setHwFilters
     * applies it on the caller's thread.
     */
    public static void toggleHwFilters(boolean enable) {
        if (nativeAudioIO != null) instance.runOnUiThread(() -> applyHwFilters(enable));
    }

    private static void applyHwFilters(boolean enable) { nativeAudioIO.setHardwareFilters(enable); }

    /**
     * Registers the shortcut receiver and the four PTT broadcast receivers and builds the media
     * session. It then schedules the BLE startup scan at 2 s and a bonded SPP reconnect at 4 s on
     * the main looper.
     */
    public void initUniversalPttSupport() {
        setupHyteraPttReceiver(); setupZelloPttReceiver(); setupBoxchipPttReceiver(); setupMotorolaPttReceiver();
        setupMediaSession();
        setupHyteraBroadcastButtons();
        new Handler(Looper.getMainLooper()).postDelayed(() -> initPttSupport(), 2000);
        new Handler(Looper.getMainLooper()).postDelayed(MainActivity::manualReconnectSpp, 4000);
    }

    private void setupHyteraBroadcastButtons() {
        // From API 34 the exported flag has to be passed explicitly for context-registered
        // receivers. Exported lets broadcasts from other apps reach these receivers.
        IntentFilter filter = new IntentFilter("com.hytera.intent.action.SHORTCUT_KEY");
        mHyteraShortcutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing keycode extra gives 0, and a missing status extra gives 1, so an
                // intent without a status reads as a release.
                int keyCode = intent.getIntExtra("keycode", 0);
                int status = intent.getIntExtra("status", 1); // 0 = Down, 1 = Up
                notifyKeyDetected(keyCode, status, 1);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(mHyteraShortcutReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mHyteraShortcutReceiver, filter);
    }

    /**
     * Also listens to the generic PTT down and up actions, which setupBoxchipPttReceiver registers
     * too. One such broadcast is therefore reported twice, once with key code 600 and once with
     * 777.
     */
    private void setupHyteraPttReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hytera.intent.action.PTT_DOWN");
        filter.addAction("com.hytera.intent.action.PTT_UP");
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("android.intent.action.PTT.up");
        mHyteraPttReceiver = new BroadcastReceiver() {
            private long lastEventTime = 0;
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                long currentTime = System.currentTimeMillis();
                // A 40 ms wall-clock debounce. An event within 40 ms of the previous one is
                // dropped without updating the timestamp, so for example events at 0, 30 and 45 ms
                // report only 0 and 45.
                if (currentTime - lastEventTime < 40) return;
                lastEventTime = currentTime;
                String a = action.toLowerCase();
                // Any action containing "down", in any case, reports a press with state 0.
                // Everything else reports a release with state 1. The device flag is 0.
                notifyKeyDetected(600, (a.contains("down")) ? 0 : 1, 0);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(mHyteraPttReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mHyteraPttReceiver, filter);
    }

    private void setupZelloPttReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zello.ptt.down"); filter.addAction("com.zello.ptt.up");
        mZelloPttReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the exact down action counts as a press. Any other action in the filter
                // reports a release, under key code 999.
                if (action != null) notifyKeyDetected(999, (action.equals("com.zello.ptt.down")) ? 0 : 1, 0);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(mZelloPttReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mZelloPttReceiver, filter);
    }

    private void setupBoxchipPttReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PTT.down"); filter.addAction("android.intent.action.PTT.up");
        mBoxchipPttReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Exact match on the generic down action, reported under key code 777 with device
                // flag 0.
                if (action != null) notifyKeyDetected(777, (action.equals("android.intent.action.PTT.down")) ? 0 : 1, 0);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(mBoxchipPttReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mBoxchipPttReceiver, filter);
    }

    private void setupMotorolaPttReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.intent.action.PTT_DOWN"); filter.addAction("com.motorola.intent.action.PTT_UP");
        mMotorolaPttReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An action ending in "DOWN" is a press. This receiver shares key code 777 with
                // the generic receiver above.
                if (action != null) notifyKeyDetected(777, (action.endsWith("DOWN")) ? 0 : 1, 0);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(mMotorolaPttReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mMotorolaPttReceiver, filter);
    }

    /**
     * Clears both saved Bluetooth addresses before disconnecting SPP and resetting the BLE
     * session, so nothing reconnects to the old device from the stored values.
     */
    public static void resetBluetoothMemory() {
        if (instance == null) return;
        instance.getSharedPreferences("QSOLink_BT", MODE_PRIVATE).edit().remove("last_spp_address").remove("last_ble_address").apply();
        SppBluetoothManager.getInstance().disconnect();
        BleBluetoothManager.getInstance().resetSession();
    }

    public static void saveBleAddress(String address) {
        if (instance != null) instance.getSharedPreferences("QSOLink_BT", MODE_PRIVATE).edit().putString("last_ble_address", address).apply();
    }

    public static void checkConnectedHid() {
        if (instance == null) return;
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (dev != null && !dev.isVirtual()) {
                if (!isInternalHardware(dev)) {
                    return;
                }
            }
        }
    }

    /**
     * Null or virtual devices count as internal, and so does a vendor id of 0 or below. A positive
     * vendor id with a built-in keyword in the name is internal. Otherwise PTT and remote keywords
     * make the device external, and a vendor id under 10 is internal. Example: vendor 4660 named
     * "ptt mic" gives false; vendor 5 named "keys" gives true.
     */
    public static boolean isInternalHardware(InputDevice dev) {
        if (dev == null || dev.isVirtual()) return true;
        int vendorId = dev.getVendorId();
        String name = dev.getName() != null ? dev.getName().toLowerCase() : "";

        if (vendorId > 0) {
            if (name.contains("samsung") || name.contains("sec_") || name.contains("touchscreen") || name.contains("goodix") || name.contains("mtk") || name.contains("gpio")) return true;
        } else {
            return true;
        }

        if (name.contains("ptt") || name.contains("anytone") || name.contains("inrico") || name.contains("b01") || name.contains("remote")) return false;

        if (vendorId < 10) return true;

        return false;
    }

    public static void setHyteraLedStatus(boolean isTx, boolean isRx) {
        if (instance != null) {
            try {
                // Transmit takes precedence over receive. The intent carries a colour name with a
                // numeric led extra: red with 1 for transmit, green with 2 for receive, off with 0
                // otherwise.
                Intent i = new Intent("android.intent.action.PTT.led");
                if (isTx) i.putExtra("color", "red").putExtra("led", 1);
                else if (isRx) i.putExtra("color", "green").putExtra("led", 2);
                else i.putExtra("color", "off").putExtra("led", 0);
                instance.sendBroadcast(i);
            } catch (Exception e) {}
        }
    }

    /**
     * Releases the Wi-Fi lock and audio focus, stops the service and finishes the task, then ends
     * the process 500 ms later. The process exit is scheduled even when no activity exists.
     */
    public static void fullExit() {
        if (instance != null) {
            releaseWifiLock();
            abandonAppAudioFocus();
            QsoLinkService.stopService(instance);
            instance.finishAndRemoveTask();
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> killProcess(), 500);
    }

    public static void onAudioFocusChange(int focusChange) {
        updateAudioFocusState(focusChange);
    }

    /**
     * Permanent and transient loss clear the flag, and a plain gain sets it. Other values, such as
     * loss with ducking, leave it as it is.
     */
    private static void updateAudioFocusState(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mHasAudioFocus = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mHasAudioFocus = true;
        }
    }

    private static void killProcess() { System.exit(0); }

    /**
     * On API 31 and later, registers a TelephonyCallback on the main executor; older releases use
     * PhoneStateListener. Both feed onPhoneCallState. A failure such as a missing phone-state
     * permission is only logged, and onRequestPermissionsResult calls this again once the
     * permission is granted.
     */
    private void setupPhoneStateListener() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    QsoCallStateListener listener = new QsoCallStateListener();
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), listener);
                    mCallStateListener = listener;
                } else {
                    PhoneStateListener legacyListener = new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged(int state, String phoneNumber) {
                            onPhoneCallState(state);
                        }
                    };
                    telephonyManager.listen(legacyListener, PhoneStateListener.LISTEN_CALL_STATE);
                    mLegacyPhoneListener = legacyListener;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur écoute état téléphonie: " + e.getMessage());
        }
    }

    /**
     * A static nested class, so the callback holds no reference to the activity.
     */
    public static class QsoCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            onPhoneCallState(state);
        }
    }

    /**
     * Duration is in milliseconds at the default amplitude. createOneShot rejects a non-positive
     * duration, and that exception is swallowed like any other, so nothing vibrates.
     */
    public static void vibrate(int duration) {
        if (instance == null) return;
        try {
            Vibrator v = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Exception e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set straight after super.onCreate, so the listeners registered below and any routing
        // they trigger can already use it.
        instance = this;

        android.content.SharedPreferences prefs = getSharedPreferences("QSOLink_BT", MODE_PRIVATE);
        // Restores the car microphone choice before any listener can trigger a routing pass that
        // reads it.
        m_useCarMic = prefs.getBoolean("pref_use_car_mic", false);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeightPixels = displayMetrics.heightPixels;
        // Edge-to-edge layout is applied only when the screen is taller than 800 px. The insets
        // listener then pads the bottom by the navigation bar height, so content stays above the
        // bar.
        if (screenHeightPixels > 800) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowCompat.setDecorFitsSystemWindows(window, false);
            else window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) ViewCompat.setOnApplyWindowInsetsListener(rootView, MainActivity::applyWindowInsets);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The field is static, so an earlier activity's audio engine may still exist. Stopping it
        // first means only one engine is ever active.
        if (nativeAudioIO != null) {
            nativeAudioIO.stop();
            nativeAudioIO = null;
        }
        // Built here but not started; the first routing pass starts it.
        nativeAudioIO = new NativeAudioIO(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Registration order: call state, audio devices, Bluetooth connections, then network.
        // Nothing here starts the services; that waits for the permission check.
        setupPhoneStateListener();
        setupAudioRoutingListener();
        setupBluetoothStateListener();

        setupNetworkMonitoring();
    }

    /**
     * Uses the low-latency mode on API 29 and later and the high-performance mode on older
     * releases. The lock is created once and acquired only when not already held, so repeated
     * calls from routing, resume and start are cheap.
     */
    public static void acquireWifiLock() {
        if (instance == null) return;
        try {
            if (mWifiLock == null) {
                WifiManager wm = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    mWifiLock = wm.createWifiLock(mode, "QSOLink:AmbeWifiLock");
                    mWifiLock.setReferenceCounted(false);
                }
            }
            if (mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
                Log.i(TAG, "📶 WifiLock Low-Latency ACQUIS (Protection flux UDP RX/TX)");
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur acquireWifiLock : " + e.getMessage());
        }
    }

    /**
     * A lock that was never created or is not held is left alone, so calling this repeatedly, as
     * fullExit and onDestroy both do, has no effect after the first release.
     */
    public static void releaseWifiLock() {
        try {
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
                Log.i(TAG, "📶 WifiLock RELÂCHÉ");
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur releaseWifiLock : " + e.getMessage());
        }
    }

    /**
     * Watches internet-capable networks. ConnectivityManager calls onAvailable for each matching
     * network, including ones already up at registration, so the native side is notified at
     * startup as well as on each switch.
     */
    private void setupNetworkMonitoring() {
        android.net.ConnectivityManager connectivityManager =
            (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        connectivityManager.registerNetworkCallback(request,
            mNetworkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    notifyNetworkSwitchPending();
                }
        });
    }

    private void setupAudioRoutingListener() {
        if (audioManager != null) {
            audioManager.registerAudioDeviceCallback(mAudioDeviceCallback, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * An adapter that is turning off resets the mode and SCO at once and skips routing. Other
     * adapter state changes are ignored. ACL connect and disconnect schedule a routing pass 100 ms
     * later.
     */
    private void setupBluetoothStateListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBtConnectionReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, final Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        try { if (audioManager != null) { audioManager.setMode(AudioManager.MODE_NORMAL); audioManager.stopBluetoothSco(); audioManager.setBluetoothScoOn(false); } } catch (Exception e) {}
                    }
                    return;
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> executeGlobalRouting(), 100);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(mBtConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mBtConnectionReceiver, filter);
    }

    /**
     * The Wi-Fi lock is taken for both directions. Transmit requests exclusive focus and switches
     * to communication mode only for a non-car Bluetooth route, using the flags from the last
     * routing pass. Receive drops focus, forces normal mode and turns the speaker off. Native
     * audio then re-selects its route, and transmit also flushes the speaker buffer.
     */
    private static void applyPttAudioRoute(boolean activate) {
        acquireWifiLock();

        if (activate) {
            requestAppAudioFocus(true);

            if (audioManager != null) {

                if (m_isBluetoothAudioActive && !m_isCurrentRouteCarA2dp) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
        } else {
            abandonAppAudioFocus();

            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            }
        }

        if (nativeAudioIO != null) {
            nativeAudioIO.updateCommunicationRoute();
            if (activate) nativeAudioIO.flushSpeaker();
        }
    }

    @Override
    public void onDestroy()
    {
        // Teardown releases the Wi-Fi lock and focus and stops native audio before it releases the
        // session and unregisters the listeners. super.onDestroy runs last.
        releaseWifiLock();

        abandonAppAudioFocus();

        if (nativeAudioIO != null) {
            nativeAudioIO.stop();
            nativeAudioIO = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        try {
            // Every unregistration sits in one try block with its error ignored.
            if (mBtConnectionReceiver != null) unregisterReceiver(mBtConnectionReceiver);
            if (mHyteraPttReceiver != null) unregisterReceiver(mHyteraPttReceiver);
            if (mHyteraShortcutReceiver != null) unregisterReceiver(mHyteraShortcutReceiver);
            if (mZelloPttReceiver != null) unregisterReceiver(mZelloPttReceiver);
            if (mBoxchipPttReceiver != null) unregisterReceiver(mBoxchipPttReceiver);
            if (mMotorolaPttReceiver != null) unregisterReceiver(mMotorolaPttReceiver);
            if (audioManager != null) audioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
            if (mNetworkCallback != null) ((android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mCallStateListener != null) telephonyManager.unregisterTelephonyCallback(mCallStateListener);
            if (mLegacyPhoneListener != null) telephonyManager.listen(mLegacyPhoneListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8888 is the configuration restore started by openFilePickerForRestore. The
        // file is read line by line with the default charset, which is UTF-8 on Android, and
        // rejoined with "\n" after every line, so CRLF files arrive as LF with a trailing newline.
        if (requestCode == 8888 && resultCode == RESULT_OK && data != null) {
            try (InputStream is = getContentResolver().openInputStream(data.getData())) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                configRestored(sb.toString());
            } catch (Exception e) {}
        }

        if (requestCode == 8889 && resultCode == RESULT_OK && data != null) {
            // Request code 8889 copies the picked file in 8 KB chunks to codec_plugin.so in the
            // app's private files directory, replacing any earlier copy. It marks the file
            // owner-only readable and executable. Any failure reports false to the native side.
            File pluginFile = new File(getFilesDir(), "codec_plugin.so");
            try (InputStream is = getContentResolver().openInputStream(data.getData());
                 FileOutputStream fos = new FileOutputStream(pluginFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();
                fos.close();
                is.close();

                pluginFile.setExecutable(true, true);
                pluginFile.setReadable(true, true);

                notifyPluginImported(true);
            } catch (Exception e) {
                notifyPluginImported(false);
            }
        }

        // Request code 8890 stores the picked image for the callsign saved by launchImagePicker.
        // It does nothing when that callsign is empty.
        if (requestCode == 8890 && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedImage = data.getData();
                if (selectedImage != null && currentPhotoCallsign != null && !currentPhotoCallsign.isEmpty()) {
                    InputStream is = getContentResolver().openInputStream(selectedImage);

                    File photoDir = new File(getFilesDir(), "photos");
                    if (!photoDir.exists()) {
                        photoDir.mkdirs();
                    }

                    // The file name is the uppercased callsign plus ".jpg", whatever the source
                    // format, so a new pick for the same callsign replaces the old photo.
                    File photoFile = new File(photoDir, currentPhotoCallsign.toUpperCase() + ".jpg");
                    // The already-open stream is listed as a resource, so both streams are closed
                    // even if the copy fails.
                    try (is; FileOutputStream fos = new FileOutputStream(photoFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, read);
                        }
                        fos.flush();
                    }

                    String localUri = "file://" + photoFile.getAbsolutePath();

                    notifyCustomPhotoSet(currentPhotoCallsign, localUri);
                }
            } catch (Exception e) {
            }
            // Cleared after every successful 8890 result, whether the copy worked or not, so a
            // later result cannot reuse the callsign.
            currentPhotoCallsign = "";
        }
    }

    /**
     * Written by launchImagePicker and read when request 8890 returns. It is static, so it
     * outlives an activity that is recreated in between.
     */
    private static String currentPhotoCallsign = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Busy mode consumes the key. Every other path here ends in the default handling, because
        // dispatchKeyEvent has already forwarded the keys it cares about.
        if (isHardwareBusy) return true;
        if (isInternalHardware(event.getDevice())) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyDown(keyCode, event);
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!volumeAsPtt) return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Same rule as onKeyDown for the release half of each key.
        if (isHardwareBusy) return true;
        if (isInternalHardware(event.getDevice())) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyUp(keyCode, event);
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!volumeAsPtt) return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the app as backgrounded before notifying the native side. A missing native binding
        // is ignored.
        m_isAppInBackground = true;

        try {
            notifyActivityPaused();
        } catch (UnsatisfiedLinkError e) {}
        // Focus is kept while a transmission is active, so pausing the activity mid-transmit does
        // not give the audio away.
        if (!m_isPttActive) abandonAppAudioFocus();
    }

    /**
     * A device counts as external if the system reports it as external, or if its name contains a
     * keyword such as headset, bt, keyboard, ptt or remote. A key event with no device returns
     * false.
     */
    private boolean isExternalDevice(KeyEvent event) {
        InputDevice dev = event.getDevice();
        if (dev != null && dev.isExternal()) return true;
        if (dev != null) {
            String name = dev.getName();
            if (name == null) return false;
            String lowName = name.toLowerCase();
            return lowName.contains("h2w") || lowName.contains("headset") || lowName.contains("blue") || lowName.contains("bt") || lowName.contains("keyboard") || lowName.contains("ptt") || lowName.contains("remote") || lowName.contains("shutter");
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every key event is logged before any filtering, including those later consumed in busy
        // mode.
        Log.d("CARAKA_KEY", "Touche détectée -> KeyCode: " + event.getKeyCode() +
            " | Action: " + (event.getAction() == KeyEvent.ACTION_DOWN ? "DOWN" : "UP") +
            " | Repeat: " + event.getRepeatCount());

        int keyCode = event.getKeyCode();
        int action = event.getAction();
        int repeatCount = event.getRepeatCount();
        // Down maps to 0 and both up and multiple actions map to 1.
        int state = (action == KeyEvent.ACTION_DOWN) ? 0 : 1;

        // The screen wakes only on the first down of a press, not on auto-repeats or releases.
        if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) {
            wakeUpScreen();
        }

        // Navigation keys always take the default path, even in busy mode, so the user can always
        // leave the app.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ||
            keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_MENU) {
            return super.dispatchKeyEvent(event);
        }
        if (isHardwareBusy) return true;
        boolean isExternal = isExternalDevice(event);
        // Volume keys follow three rules in order. External with volumeAsPtt forwards with flag 1.
        // Otherwise invertVolTg forwards any source with its own external flag. Otherwise the
        // volume changes normally. The repeat filter sends only the first down and the up, so
        // holding a key produces exactly one 0 then one 1.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volumeAsPtt && isExternal) {
                if (repeatCount == 0 || action == KeyEvent.ACTION_UP) notifyKeyDetected(keyCode, state, 1);
                return true;
            }
            if (invertVolTg) {
                if (repeatCount == 0 || action == KeyEvent.ACTION_UP) notifyKeyDetected(keyCode, state, isExternal ? 1 : 0);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Anytone PTT mics send these two keys.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (repeatCount == 0 || action == KeyEvent.ACTION_UP) notifyKeyDetected(keyCode, state, 1);
            return true;
        }
        // The media-next through fast-forward range and F3 to F6 are forwarded and consumed, with
        // the device flag taken from isExternalDevice.
        if ((keyCode >= KeyEvent.KEYCODE_MEDIA_NEXT && keyCode <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) || (keyCode >= KeyEvent.KEYCODE_F3 && keyCode <= KeyEvent.KEYCODE_F6)) {
            if (repeatCount == 0 || action == KeyEvent.ACTION_UP) notifyKeyDetected(keyCode, state, isExternal ? 1 : 0);
            return true;
        }

        // Every remaining key is forwarded, but only the codes in this list are consumed. Any
        // other key also gets the default handling. The list includes 600, 777, 888 and 999, the
        // codes that the receivers and notifyBlePttEvent report.
        boolean isSpecial = (keyCode == 291 || keyCode == 290 || keyCode == 289 || keyCode == 288 ||
                             keyCode == 269 || keyCode == 777 || keyCode == 888 || keyCode == 600 ||
                             keyCode == 999 || keyCode == 131 || keyCode == 132 || keyCode == 226);
        if (repeatCount == 0 || action == KeyEvent.ACTION_UP) notifyKeyDetected(keyCode, state, isExternal ? 1 : 0);
        if (isSpecial) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_isAppInBackground = false;
        try {
            notifyActivityResumed();
        } catch (UnsatisfiedLinkError e) {}
        // Services are restarted only after the first start succeeded. Before that, resume only
        // notifies the native side.
        if (m_servicesStarted) {
            acquireWifiLock();

            executeGlobalRouting();
        }
    }

    /**
     * Available from API 31 only. It asks just for the Bluetooth permissions still missing and
     * uses request code 101, which onRequestPermissionsResult does not match.
     */
    public static void requestBluetoothPermissions() {
        if (instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        String[] permissions = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        java.util.ArrayList<String> toRequest = new java.util.ArrayList<>();
        for (String perm : permissions) {
            if (instance.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) toRequest.add(perm);
        }
        if (!toRequest.isEmpty()) instance.requestPermissions(toRequest.toArray(new String[0]), 101);
    }

    public static void reconnectSpp() {
        reconnectBondedSpp();
    }

    /**
     * Connects SPP to the first bonded device whose name passes isPttDeviceName, then stops. The
     * bonded set has no defined order, so with two matching devices either may be chosen. It
     * returns quietly when Bluetooth is off or a SecurityException is raised.
     */
    private static void reconnectBondedSpp() {
        try {
            BluetoothAdapter adapter = null;
            android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) instance.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm != null) adapter = bm.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return;
            java.util.Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices == null) return;
            for (BluetoothDevice device : bondedDevices) {
                String name = device.getName();
                if (name == null) continue;
                if (isPttDeviceName(name)) {
                    Log.i(TAG, "Tentative de reconnexion SPP sur : " + name + " (" + device.getAddress() + ")");
                    SppBluetoothManager.getInstance().connectDevice(device.getAddress());
                    break;
                }
            }
        } catch (SecurityException e) {}
    }

    /**
     * Case-insensitive substring match against a fixed keyword list. For example, "Mic-PTT 2"
     * matches on "PTT". A null name is not accepted, so callers skip those first.
     */
    static boolean isPttDeviceName(String name) {
        String upper = name.toUpperCase();
        return upper.contains("ANYTONE") || upper.contains("BT01") || upper.contains("INRICO") || upper.contains("ABBREE") || upper.contains("B01") || upper.contains("DELLKING") || upper.contains("PTT") || upper.contains("SM27") || upper.contains("KST");
    }

    public static void manualReconnectSpp() {
        if (instance == null) return;
        // On API 31 and later it does nothing without BLUETOOTH_CONNECT, which would otherwise
        // make the bonded-device query throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && instance.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
        instance.runOnUiThread(() -> reconnectBondedSpp());
    }

    /**
     * Voice requests take exclusive transient focus, and other requests accept ducking. No request
     * is made during a phone call, which returns false. The previous request is abandoned before a
     * new one is built, and delayed gain is refused, so the result is immediate.
     */
    public static boolean requestAppAudioFocus(boolean forVoice) {
        if (audioManager == null || m_isPhoneCalling) return false;
        int requestType = forVoice ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        try { if (mFocusRequest != null) audioManager.abandonAudioFocusRequest(mFocusRequest); } catch (Exception e) {}
        mFocusRequest = new AudioFocusRequest.Builder(requestType).setAudioAttributes(attr).setAcceptsDelayedFocusGain(false).setOnAudioFocusChangeListener(focusChange -> onAudioFocusChange(focusChange)).build();
        boolean granted = (audioManager.requestAudioFocus(mFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        mHasAudioFocus = granted;
        return granted;
    }

    /**
     * When no request object is stored, it falls back to the legacy abandon call with a null
     * listener. The flag is cleared in every case.
     */
    public static void abandonAppAudioFocus() {
        if (audioManager == null) return;
        try {
            if (mFocusRequest != null) { audioManager.abandonAudioFocusRequest(mFocusRequest); mFocusRequest = null; }
            else { audioManager.abandonAudioFocus(null); }
        } catch (Exception e) {}
        mHasAudioFocus = false;
    }

    /**
     * The file name carries a timestamp to the minute in the yyyyMMdd_HHmm pattern. Before API 29
     * the file is written directly into the public Downloads folder, and from API 29 it is
     * inserted through MediaStore under Downloads. A null MediaStore URI means nothing is written
     * and nothing is logged.
     */
    public static void exportAdifToDownloadsJava(String adifContent) {
        if (instance == null) return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
            String fileName = "qsolink_log_" + sdf.format(new Date()) + ".adi";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadDir.exists()) downloadDir.mkdirs();
                File file = new File(downloadDir, fileName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(adifContent.getBytes(StandardCharsets.UTF_8));
                }
                Log.i(TAG, "ADIF exporté avec succès (Méthode classique) : " + fileName);
            } else {
                ContentResolver resolver = instance.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream fos = resolver.openOutputStream(uri)) {
                        fos.write(adifContent.getBytes(StandardCharsets.UTF_8));
                    }
                    Log.i(TAG, "ADIF exporté avec succès via MediaStore : " + fileName);
                }
            }
        } catch (Exception e) { Log.e(TAG, "Erreur lors de l'export ADIF : " + e.getMessage()); }
    }

    /**
     * Same storage split as the ADIF export, written as JSON. Here the MediaStore branch is taken
     * first, on API 29 and later.
     */
    public static void backupConfigToDownloads(String jsonContent) {
        if (instance == null) return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
            String fileName = "QSOLink_Basic_" + sdf.format(new Date()) + ".json";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = instance.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream fos = resolver.openOutputStream(uri)) {
                        fos.write(jsonContent.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else {
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadDir.exists()) downloadDir.mkdirs();
                File file = new File(downloadDir, fileName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(jsonContent.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) { Log.e(TAG, "Erreur lors de la sauvegarde de la configuration : " + e.getMessage()); }
    }

    /**
     * Any file type is offered. The result comes back to onActivityResult with code 8888.
     */
    public static void openFilePickerForRestore() {
        if (instance == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            instance.startActivityForResult(intent, 8888);
        } catch (Exception e) {}
    }

    /**
     * Any file type is offered. The result comes back with code 8889 and is copied as the codec
     * plugin.
     */
    public static void openFilePickerForPlugin() {
        if (instance == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            instance.startActivityForResult(intent, 8889);
        } catch (Exception e) {}
    }

    /**
     * The engine has to be stopped before the rate changes and is restarted afterwards. Without
     * native audio the call does nothing, and the rate is not stored elsewhere.
     */
    public static void setAudioSampleRate(int sampleRate) {
        if (nativeAudioIO != null) {
            nativeAudioIO.stop();
            nativeAudioIO.setSampleRate(sampleRate);

            nativeAudioIO.start();
        }
    }

    public static void setPopupsOpenJava(boolean open) {
        isHardwareBusy = open;
    }

    public static void setInvertVolTg(boolean flag) {
        invertVolTg = flag;
    }

    public static void setVolumeAsPtt(boolean flag) {
        volumeAsPtt = flag;
    }

    /**
     * Order: Wi-Fi lock, foreground service, routing pass, PTT input setup, then the started flag.
     * If any step throws, the flag stays false and later steps are skipped.
     */
    private void doStartAppServices() {
        try {
            acquireWifiLock();

            QsoLinkService.startService(this);

            executeGlobalRouting();
            initUniversalPttSupport();

            m_servicesStarted = true;
        } catch (Exception e) {}
    }

    /**
     * Returns at once when the services have already started. Otherwise the start runs 500 ms
     * later on the main looper.
     */
    private synchronized void startAppServices() {
        if (m_servicesStarted) return;
        new Handler(Looper.getMainLooper()).postDelayed(this::doStartAppServices, 500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the services only when the first entry in the request was granted. That entry is
        // RECORD_AUDIO when it was missing, but when only location was missing, the location
        // result decides instead.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startAppServices();
        // The call-state listener registered in onCreate needs this permission since API 31.
        if (requestCode == PERMISSION_REQUEST_CODE && java.util.Arrays.asList(permissions).contains(Manifest.permission.READ_PHONE_STATE)
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) setupPhoneStateListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The first focus gain schedules the permission check one second later. Later focus
        // changes do nothing.
        if (hasFocus && !mPermissionsRequested) {
            mPermissionsRequested = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::checkAndRequestPermissions, 1000);
        }
    }

    /**
     * Builds the permission list by API level: notifications from 33; Bluetooth scan, connect and
     * phone state from 31; legacy storage up to 29. It requests only what is missing, and if
     * nothing is missing it starts the services directly.
     */
    private void checkAndRequestPermissions() {
        java.util.List<String> neededPermissions = new java.util.ArrayList<>();
        neededPermissions.add(Manifest.permission.RECORD_AUDIO);
        neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) neededPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            neededPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            neededPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        java.util.List<String> toRequest = new java.util.ArrayList<>();
        for (String p : neededPermissions) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(p);
            }
        }

        if (toRequest.isEmpty()) {
            startAppServices();
        } else {
            requestPermissions(toRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * A negative value restores the system brightness and keeps the screen on. A value from 0 to
     * 0.05 dims the screen and lets it turn off. Higher values change only the brightness and
     * leave the keep-on flag as it was.
     */
    public static void setScreenBrightness(float brightness) {
        final Activity activity = instance;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = brightness;
                if (brightness < 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (brightness <= 0.05f) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                window.setAttributes(layoutParams);
            } catch (Exception e) {}
        });
    }

    /**
     * Pads the view's bottom by the navigation bar inset and returns the insets unconsumed.
     */
    public static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        return insets;
    }

    public static void updateCarMetadata(String nom, String tg, String indicatif, int etat) {
        Activity act = instance;
        if (act == null || act.isFinishing()) return;
        // The key joins all four values; nulls become "null". Sending identical values twice
        // therefore posts only once. Any change, such as etat going from 0 to 2, posts again.
        String currentHash = etat + "|" + nom + "|" + tg + "|" + indicatif;
        if (currentHash.equals(lastMetaHash)) return;
        lastMetaHash = currentHash;
        instance.runOnUiThread(() -> postCarMetadata(nom, tg, indicatif, etat));
    }

    public static void openImagePickerForStation(String callsign) {
        Activity act = instance;
        if (act != null) { act.runOnUiThread(() -> launchImagePicker(callsign)); }
    }

    public static void startImagePicker(String callsign) { launchImagePicker(callsign); }

    /**
     * Stores the uppercased, trimmed callsign for the 8890 result before launching the picker;
     * null becomes empty, which makes the result handler skip the save.
     */
    private static void launchImagePicker(String callsign) {
        try {
            currentPhotoCallsign = (callsign != null) ? callsign.toUpperCase().trim() : "";
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            instance.startActivityForResult(intent, 8890);
        } catch (Exception e) {
            Log.e(TAG, "Erreur ouverture sélecteur photo : " + e.getMessage());
        }
    }

    public static void openImageViewer(String photoPath) {
        if (instance != null && photoPath != null && !photoPath.isEmpty()) {
            instance.runOnUiThread(() -> launchImageViewer(photoPath));
        }
    }

    private static void launchImageViewer(String photoPath) {
        try {
            Uri localUri = null;
            if (photoPath.startsWith("file://")) {
                File newFile = new File(photoPath.substring(7));
                String authority = instance.getPackageName() + ".fileprovider";
                localUri = FileProvider.getUriForFile(instance, authority, newFile);
            } else if (photoPath.startsWith("/")) {
                File newFile = new File(photoPath);
                String authority = instance.getPackageName() + ".fileprovider";
                localUri = FileProvider.getUriForFile(instance, authority, newFile);
            } else {
                localUri = Uri.parse(photoPath);
            }
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(localUri, "image/*");
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.startActivity(viewIntent);
        } catch (Exception e) {
            Log.e(TAG, "Erreur visionneuse image native : " + e.getMessage());
        }
    }

    /**
     * Starts a fresh launch intent with the task cleared, then exits the process at once, so the
     * new activity starts in a new process.
     */
    public static void restartApp() {
        if (instance == null) return;
        Context context = instance.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.startActivity(intent);
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * Forces normal mode and turns Bluetooth SCO off, ignoring any error.
     */
    public static void emergencyAudioReset() {
        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } catch (Exception e) {}
        }
    }

    /**
     * Runs the screen wake on the UI thread, and does nothing without an activity.
     */
    public static void wakeUpScreen() {
        final Activity activity = instance;
        if (activity == null) return;
        activity.runOnUiThread(() -> wakeScreen());
    }

    /**
     * A BLE PTT press is reported as key code 888 with state 0 and a release with state 1, always
     * with device flag 1.
     */
    public static void notifyBlePttEvent(boolean isPressed) { notifyKeyDetected(888, (isPressed ? 0 : 1), 1); }

    /**
     * Runs the viewer on the caller's thread, unlike openImageViewer, which checks its input and
     * posts to the UI thread.
     */
    public static void showImageViewer(String path) { launchImageViewer(path); }
    public static void exitProcess() { killProcess(); }
}
