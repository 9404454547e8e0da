/*
 * Keeps the process working with the screen off: it holds a partial CPU wake lock and a
 * high-performance Wi-Fi lock, and runs in the foreground with a silent, ongoing notification that
 * shows a status string. onCreate takes both locks and goes to the foreground. onStartCommand
 * repeats the foreground step and calls a native start hook. onDestroy releases both locks and
 * clears the static instance. Other code reaches the running service through that static instance
 * to change the status text, which is applied by rebuilding the notification. startService and
 * stopService wrap the intents that drive this lifecycle.
 */
package peldalin.qsolink.basic2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Service de Premier Plan (Foreground Service).
 * Maintient le Wi-Fi et le CPU actifs.
 */
public class QsoLinkService extends Service {
    private static final String TAG = "QSOLink_Lite_Svc";
    private static final String CHANNEL_ID = "QSOLink_Lite_Service_Channel";
    /**
     * The same ID is used on every rebuild, so each status change replaces the notification
     * instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 3000;

    // --- INSTANCE GLOBALE ---
    private static QsoLinkService instance = null;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Read only when startMyForeground builds the notification, so a change becomes visible only
     * through updateConnectionStatus or forceStatusUpdate.
     */
    private String connectionStatus = "Disconnected";

    /**
     * Returning null makes the service unbindable; it is controlled only through start and stop
     * intents and the static instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static callers can reach the service as soon as it is created.
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Log.i(TAG, "Initialisation du service de fond...");

        // 1. --- WAKE LOCK (CPU ALWAYS ON) ---
        // PARTIAL_WAKE_LOCK : Le CPU n'est pas suspendu tant que le verrou est tenu.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QSOLink:LiteKeepAlive");
            // The lock is new, so this check always passes here; acquire has no timeout, so the
            // CPU stays awake until onDestroy releases it.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.i(TAG, "CPU WakeLock acquis pour terminaux PoC (Maintien permanent).");
            }
        }

        // 2. --- WI-FI LOCK (THROTTLING OFF) ---
        // Empêche la puce Wi-Fi de brider la bande passante si l'écran s'éteint.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QSOLink:LiteWiFi");
            Log.i(TAG, "WifiLock HIGH_PERF acquis (Optimisé pour la batterie).");

            // With reference counting off, the single release in onDestroy frees the lock no
            // matter how many times acquire ran.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }

        startMyForeground();
    }

    /**
     * Called on every rebuild; recreating an existing channel ID does not duplicate it.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
            CHANNEL_ID,
            "QSOLink Service de fond",
            NotificationManager.IMPORTANCE_LOW // Pas de son
        );
        serviceChannel.setShowBadge(false);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (notificationManager != null) notificationManager.createNotificationChannel(serviceChannel);
    }

    private void startMyForeground() {
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Android 12+ requires a mutability flag. UPDATE_CURRENT refreshes the single
        // request-code-0 intent instead of creating another.
        int pIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pIntentFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("QSOLink Lite");
        builder.setContentText("Statut: " + connectionStatus);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOngoing(true); // Notification permanente
        builder.setSilent(true);
        builder.setContentIntent(pendingIntent);
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE); // Affichage immédiat

        Notification notification = builder.build();

        // Passage au premier plan selon la version d'Android
        try {
            // From Android 14 the foreground service type is passed explicitly; older versions use
            // the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                this.startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // The failure is only logged, and the service keeps running without being in the
            // foreground.
            Log.e(TAG, "Erreur critique startForeground: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly; this
        // also refreshes the notification on each new start.
        startMyForeground();
        try { 
            // The native side may not be loaded yet; the missing-link error is logged and startup
            // continues.
            notifyServiceStarted(); 
        } catch (UnsatisfiedLinkError e) { 
            Log.w(TAG, "Liaison native C++ non encore disponible"); 
        }
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and retakes both locks.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "Arrêt du service QsoLink...");
        // Libération propre des verrous pour ne pas déclencher l'exception "Wake lock leaked"
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Cleared so forceStatusUpdate becomes a no-op once the service is gone.
        instance = null;
        super.onDestroy();
    }

    public void updateConnectionStatus(String status, boolean isBelabox) {
        this.connectionStatus = status;
        // The second parameter is not read.
        startMyForeground();
    }

    public static QsoLinkService getInstance() { return instance; }

    /**
     * If the service is not running, the status is dropped; a later start still shows
     * "Disconnected".
     */
    public static void forceStatusUpdate(String status) {
        if (instance != null) {
            instance.connectionStatus = status;
            instance.startMyForeground();
        }
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, QsoLinkService.class);
        // This obliges the service to enter the foreground soon, which onCreate and onStartCommand
        // both do.
        context.startForegroundService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, QsoLinkService.class);
        context.stopService(intent);
    }

    public static native void notifyServiceStarted();
}
