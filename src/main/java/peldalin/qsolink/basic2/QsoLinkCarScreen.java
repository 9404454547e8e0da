package peldalin.qsolink.basic2;

import android.text.TextUtils;

import androidx.car.app.messaging.model.ConversationItem;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.I;
import androidx.car.app.model.J_2;
import androidx.car.app.model.N_2;
import androidx.car.app.model.OnClickDelegateImpl;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Y_2;
import androidx.car.app.q_2;
import androidx.car.app.y_2;

import java.util.Collections;
import java.util.Objects;

/**
 * Car App screen showing link status, talk group and talker in one pane with a SCAN action. Its
 * data comes only through updateData and is redrawn on invalidate.
 */
public class QsoLinkCarScreen extends y_2 {

    private static QsoLinkCarScreen sInstance;
    private String mNetwork = "OFFLINE";
    private String mTg = "---";
    private String mTalker = "";
    /**
     * Any value other than 1 or 2 is shown as idle.
     */
    private int mState = 0; // 0: IDLE, 1: TX, 2: RX

    public QsoLinkCarScreen(q_2 carContext) {
        super(carContext);
        // Each new screen replaces the static instance, so getInstance returns the last one built,
        // or null before any is built.
        sInstance = this;
    }

    /**
     * Signale l'appui sur la touche SCAN (code 133) à l'activité principale.
     */
    public static void sendScanKey() {
        MainActivity.notifyKeyDetected(133, 0, 0);
    }

    public static QsoLinkCarScreen getInstance() {
        return sInstance;
    }

    @Override
    public Y_2 onGetTemplate() {
        I listBuilder = new I();

        // 1. On définit l'état visuel dynamique
        String statusTitle = "🟢 VEILLE / ÉCOUTE";
        if (mState == 1) statusTitle = "🔴 ÉMISSION (TX)";
        else if (mState == 2) statusTitle = "🔊 RÉCEPTION (RX)";

        // 2. Construction de l'interface

        // Info 1 : Statut
        N_2 statusRow = new N_2();
        statusRow.c("STATUT");
        statusRow.a(statusTitle);
        listBuilder.a.add(statusRow.b());

        // Info 2 : Salon
        N_2 tgRow = new N_2();
        tgRow.c("SALON (TG)");
        tgRow.a(mTg);
        listBuilder.a.add(tgRow.b());

        // Info 3 : Correspondant (si en RX)
        if (mState == 2 && !mTalker.isEmpty()) {
            N_2 talkerRow = new N_2();
            talkerRow.c("CORRESPONDANT");
            talkerRow.a(mTalker);
            listBuilder.a.add(talkerRow.b());
        }

        // Le bouton de Scan
        androidx.car.app.model.a_2 actionBuilder = new androidx.car.app.model.a_2();
        actionBuilder.c = CarColor.DEFAULT;
        actionBuilder.d = 1;
        actionBuilder.a = CarText.create("SCAN");
        actionBuilder.b = OnClickDelegateImpl.create(QsoLinkCarScreen::sendScanKey);
        // The title "SCAN" is set just above, so this check cannot throw while that title stays
        // non-empty.
        if (!Action.isStandardActionType(1)) {
            CarText actionTitle = actionBuilder.a;
            if (actionTitle == null || TextUtils.isEmpty(actionTitle.toString())) {
                throw new IllegalStateException("An action must have either an icon or a title");
            }
        }
        Action scanAction = new Action(actionBuilder);

        // On ajoute le bouton scan aux actions du panneau
        listBuilder.b.add(scanAction);

        // The status and talk-group rows are always added, so the pane holds at least two rows and
        // this never throws.
        if (listBuilder.a.size() <= 0) {
            throw new IllegalStateException("The pane is set to loading but is not empty, or vice versa");
        }
        Pane pane = new Pane(listBuilder);

        J_2 paneBuilder = new J_2();
        paneBuilder.b = pane;

        // Titre de la barre supérieure du système Android Auto
        String title = "QSOLink • " + mNetwork;
        Objects.requireNonNull(title);
        CarText titleText = paneBuilder.a = CarText.create(title);
        s.e_2.f.b(titleText);

        // Icône par défaut de l'application dans la barre système
        Action headerAction = Action.APP_ICON;
        s.b_2 headerConstraints = s.b_2.l;
        Objects.requireNonNull(headerAction);
        headerConstraints.a(Collections.singletonList(headerAction));
        paneBuilder.c = headerAction;

        // Vérification du panneau selon les contraintes de l'hôte
        s.i_2 paneConstraints = s.i_2.d;
        int maxActions = paneConstraints.a;
        if (pane.getActions().size() > maxActions) {
            String message = J0.h.b(maxActions, "The number of actions on the pane exceeded the supported max of ");
            throw new IllegalArgumentException(message);
        }
        // Only Row and ConversationItem entries pass. Any other item type throws.
        for (androidx.car.app.model.q_2 item : pane.getRows()) {
            if (item instanceof Row) {
                Row row = (Row) item;
                s.g_2 rowConstraints = paneConstraints.b;
                if (!rowConstraints.e && row.getOnClickDelegate() != null) {
                    throw new IllegalArgumentException("A click listener is not allowed on the row");
                }
                if (!rowConstraints.d && row.getToggle() != null) {
                    throw new IllegalArgumentException("A toggle is not allowed on the row");
                }
                CarIcon image = row.getImage();
                if (image != null) {
                    if (!rowConstraints.c) {
                        throw new IllegalArgumentException("An image is not allowed on the row");
                    }
                    rowConstraints.f.a(image);
                }
                int maxLines = rowConstraints.a;
                if (row.getTexts().size() > maxLines) {
                    String message = J0.h.b(maxLines, "The number of lines of texts for the row exceeded the supported max of ");
                    throw new IllegalArgumentException(message);
                }
                continue;
            }
            if (!(item instanceof ConversationItem)) {
                String message = "Unsupported item type: ".concat(item.getClass().getSimpleName());
                throw new IllegalArgumentException(message);
            }
        }
        s.b_2.m.a(pane.getActions());

        return new PaneTemplate(paneBuilder);
    }

    public void updateData(String network, String tg, String talker, int state) {
        // A null or empty network falls back to "OFFLINE" and a null or empty tg to "---", so the
        // header and talk-group row always have text.
        this.mNetwork = (network != null && !network.isEmpty()) ? network : "OFFLINE";
        this.mTg = (tg != null && !tg.isEmpty()) ? tg : "---";
        this.mTalker = (talker != null) ? talker : "";
        this.mState = state;

        // Déclenche la mise à jour graphique temps réel
        try {
            // The fields are stored before this call, so even if invalidate() throws and the
            // exception is dropped, the next onGetTemplate shows the new values.
            invalidate();
        } catch (Exception e) {
            // Ignoré
        }
    }
}
