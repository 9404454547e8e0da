package peldalin.qsolink.basic2;

import android.content.Intent;

import androidx.car.app.A_2;
import androidx.car.app.l_2;
import androidx.car.app.y_2;

public class QsoLinkCarAppService extends l_2 {

    @Override
    public x.a_2 createHostValidator() {
        return x.a_2.c;
    }

    @Override
    public A_2 onCreateSession() {
        return new A_2() {
            @Override
            public y_2 onCreateScreen(Intent intent) {
                return new QsoLinkCarScreen(getCarContext());
            }
        };
    }
}
