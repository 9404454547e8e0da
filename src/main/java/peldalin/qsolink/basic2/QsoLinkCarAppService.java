/*
 * Car App Library entry point: every session shows a QsoLinkCarScreen built from the session's car
 * context, and the host validator accepts any host.
 */
package peldalin.qsolink.basic2;

import android.content.Intent;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

public class QsoLinkCarAppService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @Override
    public Session onCreateSession() {
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                return new QsoLinkCarScreen(getCarContext());
            }
        };
    }
}
