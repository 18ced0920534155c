/*
 * Pauses and restarts the MIDlet on two screens, in name order on one emulator. The first test
 * ends back on the menu so that the second can start a fight from it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A call or another application hides the game: the MIDlet is paused, then started again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    static void interrupt() throws Exception {
        // The 300 ms gap between pauseApp and startApp stands for the time the game is hidden.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
    }

    @Test
    public void a_outsideAFightTheReturnPromptBringsBackTheScreen() throws Exception {
        Emulator.menuEntry(5);
        Emulator.waitFor(() -> Emulator.state() == 18, 5000);
        interrupt();
        // Outside a fight the restart shows state 28; LSK returns to the screen left, 18.
        Emulator.waitFor(() -> Emulator.state() == 28, 3000);
        Emulator.screenshot("return-prompt");
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 18, 3000);
        // RSK leaves screen 18, so the next test's menuEntry finds the menu.
        Emulator.press(Emulator.RSK);
    }

    @Test
    public void b_aFightComesBackPaused() throws Exception {
        Emulator.versusFight();
        interrupt();
        // A live fight comes back as state 19; RSK resumes it, state 15.
        Emulator.waitFor(() -> Emulator.state() == 19, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(() -> Emulator.state() == 15, 3000);
    }
}
