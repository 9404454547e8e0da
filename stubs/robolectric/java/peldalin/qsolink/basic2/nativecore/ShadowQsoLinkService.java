/*
 * The service-start notice is only recorded in NativeCore.
 */
package peldalin.qsolink.basic2.nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import peldalin.qsolink.basic2.QsoLinkService;

/** Native core stand-in (see NativeCore): QsoLinkService's native method. */
@Implements(QsoLinkService.class)
public class ShadowQsoLinkService extends ShadowService {

    @Implementation
    protected static void notifyServiceStarted() {
        NativeCore.call("notifyServiceStarted");
    }
}
