package peldalin.qsolink.basic2;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

/**
 * Car App screen showing link status, talk group and talker in one pane with a SCAN action. Its
 * data comes only through updateData and is redrawn on invalidate.
 */
public class QsoLinkCarScreen extends Screen {

    private static QsoLinkCarScreen sInstance;
    private String mNetwork = "OFFLINE";
    private String mTg = "---";
    private String mTalker = "";
    /**
     * Any value other than 1 or 2 is shown as idle.
     */
    private int mState = 0; // 0: IDLE, 1: TX, 2: RX

    public QsoLinkCarScreen(CarContext carContext) {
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
    public Template onGetTemplate() {
        Pane.Builder listBuilder = new Pane.Builder();

        // 1. On définit l'état visuel dynamique
        String statusTitle = "🟢 VEILLE / ÉCOUTE";
        if (mState == 1) statusTitle = "🔴 ÉMISSION (TX)";
        else if (mState == 2) statusTitle = "🔊 RÉCEPTION (RX)";

        // 2. Construction de l'interface

        // Info 1 : Statut
        Row.Builder statusRow = new Row.Builder();
        statusRow.setTitle("STATUT");
        statusRow.addText(statusTitle);
        listBuilder.addRow(statusRow.build());

        // Info 2 : Salon
        Row.Builder tgRow = new Row.Builder();
        tgRow.setTitle("SALON (TG)");
        tgRow.addText(mTg);
        listBuilder.addRow(tgRow.build());

        // Info 3 : Correspondant (si en RX)
        if (mState == 2 && !mTalker.isEmpty()) {
            Row.Builder talkerRow = new Row.Builder();
            talkerRow.setTitle("CORRESPONDANT");
            talkerRow.addText(mTalker);
            listBuilder.addRow(talkerRow.build());
        }

        // Le bouton de Scan
        Action.Builder actionBuilder = new Action.Builder();
        actionBuilder.setBackgroundColor(CarColor.DEFAULT);
        actionBuilder.setTitle("SCAN");
        actionBuilder.setOnClickListener(QsoLinkCarScreen::sendScanKey);
        Action scanAction = actionBuilder.build();

        // On ajoute le bouton scan aux actions du panneau
        listBuilder.addAction(scanAction);

        Pane pane = listBuilder.build();

        PaneTemplate.Builder paneBuilder = new PaneTemplate.Builder(pane);

        // Titre de la barre supérieure du système Android Auto
        paneBuilder.setTitle("QSOLink • " + mNetwork);

        // Icône par défaut de l'application dans la barre système
        paneBuilder.setHeaderAction(Action.APP_ICON);

        return paneBuilder.build();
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
