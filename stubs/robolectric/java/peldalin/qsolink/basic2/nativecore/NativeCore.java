package peldalin.qsolink.basic2.nativecore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the app's native Qt/C++ core, which can't be had here. The shadows beside this
 * class receive the Java side's `native` calls and hand them here: each call is kept in order as
 * "name(arg, arg, ...)" and printed as "core: name(arg, arg, ...)". Audio frames are only counted;
 * the core is a loopback that gives the microphone's frames back, in order, to the speaker.
 */
public final class NativeCore {
    /** The loopback keeps at most one second of 16 kHz mono 16-bit audio; older bytes are dropped. */
    private static final int LOOPBACK_LIMIT = 32000;

    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static final ArrayDeque<byte[]> loopback = new ArrayDeque<>();
    private static int loopbackBytes;
    private static long microphoneFrames;
    private static long speakerFrames;

    private NativeCore() {
    }

    static void call(String name, Object... args) {
        String line = name + "(" + Stream.of(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        calls.add(line);
        System.out.println("core: " + line);
    }

    /** The calls received so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    static synchronized void microphoneData(byte[] data, int size) {
        microphoneFrames++;
        if (size <= 0) return;
        loopback.addLast(Arrays.copyOf(data, size));
        loopbackBytes += size;
        while (loopbackBytes > LOOPBACK_LIMIT) loopbackBytes -= loopback.removeFirst().length;
    }

    static synchronized int speakerData(byte[] buffer, int maxSize) {
        int written = 0;
        while (written < maxSize && !loopback.isEmpty()) {
            byte[] frame = loopback.removeFirst();
            int n = Math.min(frame.length, maxSize - written);
            System.arraycopy(frame, 0, buffer, written, n);
            if (n < frame.length) loopback.addFirst(Arrays.copyOfRange(frame, n, frame.length));
            loopbackBytes -= n;
            written += n;
        }
        if (written > 0) speakerFrames++;
        return written;
    }

    public static synchronized long microphoneFrames() {
        return microphoneFrames;
    }

    public static synchronized long speakerFrames() {
        return speakerFrames;
    }

    /** Forgets every call, frame and count; Robolectric calls no @Resetter of custom shadows. */
    public static synchronized void reset() {
        calls.clear();
        loopback.clear();
        loopbackBytes = 0;
        microphoneFrames = 0;
        speakerFrames = 0;
    }
}
