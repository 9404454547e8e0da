/*
 * Microphone frames feed NativeCore's loopback; speaker requests drain it.
 */
package peldalin.qsolink.basic2.nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import peldalin.qsolink.basic2.NativeAudioIO;

/** Native core stand-in (see NativeCore): NativeAudioIO's audio frames, looped back. */
@Implements(NativeAudioIO.class)
public class ShadowNativeAudioIO {

    @Implementation
    protected void onJavaMicrophoneData(byte[] data, int size) {
        NativeCore.microphoneData(data, size);
    }

    @Implementation
    protected int onJavaNeedSpeakerData(byte[] buffer, int maxSize) {
        return NativeCore.speakerData(buffer, maxSize);
    }
}
