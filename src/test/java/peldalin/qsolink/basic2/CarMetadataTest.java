/*
 * Checks what MainActivity.updateCarMetadata hands to the app's MediaSession. start() swaps the
 * session's binder for a dynamic proxy that forwards every call but also records each setMetadata
 * argument in sent. Each test then reads title, artist, album and album art back from that list.
 * Tests must call start() before any update so the proxy sees it, and both run idle() before
 * reading sent.
 */
package peldalin.qsolink.basic2;

import static android.media.MediaMetadata.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;
import static peldalin.qsolink.basic2.MainActivity.updateCarMetadata;

import android.media.MediaMetadata;
import android.media.session.*;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 11: what the car's MediaSession is given. */
public class CarMetadataTest extends AppTestBase {
    /**
     * Filled by the proxy in start(), in the order the session passes setMetadata to its binder;
     * text(i) indexes into it.
     */
    final List<MediaMetadata> sent = new ArrayList<>();
    MediaSession session;

    /** Starts the app and keeps the metadata its MediaSession hands to the system. */
    void start() {
        startApp();
        session = getField(activity, "mediaSession");
        ISession binder = getField(session, "mBinder");
        // The proxy replaces mBinder by reflection. Every call is still forwarded to the original
        // binder, so the session keeps working; only setMetadata is also recorded.
        setField(session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class}, (p, m, a) -> {
                    if (m.getName().equals("setMetadata")) sent.add((MediaMetadata) a[0]);
                    // Returning the original binder's result leaves every caller's return value
                    // unchanged.
                    return m.invoke(binder, a);
                }));
    }

    /** Title|artist|album of the i-th metadata sent. */
    String text(int i) {
        MediaMetadata m = sent.get(i);
        // String concatenation turns a missing key into "null", so an absent field shows up in the
        // joined text instead of throwing.
        return m.getString(METADATA_KEY_TITLE) + "|" + m.getString(METADATA_KEY_ARTIST) + "|" + m.getString(METADATA_KEY_ALBUM);
    }

    @Test
    public void callsignReachesTheCarOnce() {
        start();
        updateCarMetadata("F4ABC", "TG 20812", "F1XYZ", 2);
        updateCarMetadata("F4ABC", "TG 20812", "F1XYZ", 2);
        idle();
        // Two identical calls yield one entry, so repeating the same values does not resend
        // metadata.
        assertEquals(1, sent.size());
        // Worked example for state 2: the 🔊 prefix and talker F1XYZ form the title, the TG is the
        // artist, and the callsign with " | QSOLink" appended is the album.
        assertEquals("🔊 F1XYZ|TG 20812|F4ABC | QSOLink", text(0));
        var art = sent.get(0).getBitmap(METADATA_KEY_ALBUM_ART);
        assertEquals(128, art.getWidth());
        assertEquals(128, art.getHeight());
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) getField(session, "mPlaybackState")).getState());
    }

    // Titles per state; defaults for empty names.
    @Test
    public void titlesPerStateAndDefaults() {
        start();
        // Empty or null callsign and TG fall back to "QSOLink" and "Unknown TG". An empty or null
        // talker gives way to the state label: TRANSMITTING for 1, RECEIVING... for 2, STANDBY for
        // 0.
        updateCarMetadata("", "", "F1XYZ", 1);
        updateCarMetadata(null, null, "", 2);
        updateCarMetadata("F4ABC", "TG 1", null, 0);
        idle();
        assertEquals("🔴 TRANSMITTING|Unknown TG|QSOLink", text(0));
        assertEquals("🔊 RECEIVING...|Unknown TG|QSOLink", text(1));
        assertEquals("▶ STANDBY|TG 1|F4ABC | QSOLink", text(2));
    }
}
