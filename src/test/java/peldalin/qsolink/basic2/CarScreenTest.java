/*
 * Checks the Android Auto pane that QsoLinkCarScreen builds from car metadata, and that its SCAN
 * action reaches the native core. connectTheCar attaches a TestCarContext before every test.
 * shown() flattens the host's last PaneTemplate into its title plus one "row title=texts" string
 * per row, so a whole screen compares as one string.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.car.app.model.Action;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.TestCarContext;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CarScreenTest extends AppTestBase {
    /**
     * Set anew before each test; shown() reads the last template the host received through it.
     */
    private TestCarContext carContext;

    @Before
    public void connectTheCar() {
        carContext = AppStart.connectCar(app);
    }

    /** The template the host got last, as its title and then "row title=texts" for each row. */
    private List<String> shown() {
        PaneTemplate template = AppStart.lastCarTemplate(carContext);
        List<String> lines = new ArrayList<>();
        lines.add(template.getTitle().toString());
        for (Object item : template.getPane().getRows()) {
            // getTexts() is a list, so each row prints as title=[text, ...].
            lines.add(((Row) item).getTitle() + "=" + ((Row) item).getTexts());
        }
        return lines;
    }

    @Test
    public void carMetadataFillsTheScreenAndScanReachesTheCore() {
        startApp();
        MainActivity.updateCarMetadata("F4ABC", "TG 208", "F1XYZ", 2);
        idle();
        assertEquals("[QSOLink • F4ABC, STATUT=[🔊 RÉCEPTION (RX)], SALON (TG)=[TG 208], CORRESPONDANT=[F1XYZ]]",
                shown().toString());

        // Asks the screen for a fresh template rather than the host's last one, to read its header
        // action and buttons.
        PaneTemplate template = (PaneTemplate) QsoLinkCarScreen.getInstance().onGetTemplate();
        assertEquals(Action.APP_ICON, template.getHeaderAction());
        Action scan = template.getPane().getActions().get(0);
        assertEquals("SCAN", scan.getTitle().toString());
        // Clicking through the delegate with an empty callback; the core must then have recorded
        // notifyKeyDetected(133, 0, 0).
        scan.getOnClickDelegate().sendClick(new androidx.car.app.OnDoneCallback() {
        });
        assertTrue(core().contains("notifyKeyDetected(133, 0, 0)"));
    }

    @Test
    public void missingValuesFallBackAndTheTalkerShowsOnlyInReception() {
        // No startApp here. A null callsign shows OFFLINE and an empty TG shows ---. The
        // CORRESPONDANT row is absent in state 1 even though a talker is given.
        MainActivity.pushCarMetadata(null, "", "F1XYZ", 1);
        assertEquals("[QSOLink • OFFLINE, STATUT=[🔴 ÉMISSION (TX)], SALON (TG)=[---]]", shown().toString());
        // In state 2 an empty talker also drops the CORRESPONDANT row.
        MainActivity.pushCarMetadata("F4ABC", "TG 9", "", 2);
        assertEquals("[QSOLink • F4ABC, STATUT=[🔊 RÉCEPTION (RX)], SALON (TG)=[TG 9]]", shown().toString());
        // The unlisted state 7 falls back to the standby label; only row 1, the status, is
        // compared.
        MainActivity.pushCarMetadata("F4ABC", "TG 9", null, 7);
        assertEquals("STATUT=[🟢 VEILLE / ÉCOUTE]", shown().get(1));
    }
}
