/*
 * Pauses one versus fight against opponent level 0 and walks the pause menu: resume, the music and
 * auto-defend toggles, help, the quit prompt, and the main-menu item with its confirmation. The
 * tests share the fight in name order. Tests a and b each pause and end back in the fight (state
 * 15). Test c ends on the pause screen (state 19), and d starts there without pausing again. The
 * pause and row helpers bring each test to the screen and row it needs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
        Emulator.versusFight();
        Emulator.opponentLevel(0);
    }

    static void pause() throws Exception {
        // Waits until the running fight has counted more than 50 frames, then presses the left
        // soft key and allows 3 s for the pause screen (state 19).
        Emulator.waitFor(() -> (Integer) Emulator.get("frameCounter") > 50, 10000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 19, 3000);
    }

    static void row(int row) throws Exception {
        // Moves the cursor one press at a time: DOWN while it is below the wanted row, UP while
        // above. For example, cursor 0 and row 3 take three DOWN presses. Ten presses without
        // arriving fail with the current screen state, so a wrong screen can't loop forever.
        for (int presses = 0; (Integer) Emulator.get("cursorIndex") != row; presses++) {
            if (presses == 10) {
                throw new AssertionError("cursor not at row " + row + ", at screen state " + Emulator.state());
            }
            Emulator.press((Integer) Emulator.get("cursorIndex") < row ? Emulator.DOWN : Emulator.UP);
        }
    }

    @Test
    public void a_theLeftSoftKeyPausesAndTheRightResumes() throws Exception {
        pause();
        // the frame that pauses still counts itself after the state changes: read once the next frame runs
        long pausedAt = (Long) Emulator.get("frameTime");
        Emulator.waitFor(() -> (Long) Emulator.get("frameTime") != pausedAt, 3000);
        int frame = (Integer) Emulator.get("frameCounter");
        // Over 300 ms a running fight would advance its counter, so an unchanged value shows the
        // pause holds.
        Thread.sleep(300);
        assertEquals("the fight stands still", frame, Emulator.get("frameCounter"));
        Emulator.screenshot("pause");
        Emulator.press(Emulator.RSK);
        // Resuming is shown by state 15 together with the counter moving past the value frozen
        // during the pause.
        Emulator.waitFor(() -> Emulator.state() == 15 && (Integer) Emulator.get("frameCounter") > frame, 3000);
    }

    @Test
    public void b_musicAndAutoDefendToggleAndAreSaved() throws Exception {
        pause();
        row(1);
        Emulator.press(Emulator.RIGHT);
        assertTrue((Boolean) Emulator.get("musicOn"));
        row(2);
        Emulator.press(Emulator.LEFT);
        assertTrue((Boolean) Emulator.get("autoDefend"));
        // Auto-defend also reaches the first fighter: its vars slot 7 becomes 1.
        assertEquals(1, ((int[]) Emulator.get(Emulator.p1(), "vars"))[7]);
        assertEquals(1, Emulator.savedRecord()[2]);
        assertEquals(1, Emulator.savedRecord()[3]);
        // Row 0 with the left soft key resumes the fight, which the next test pauses again.
        row(0);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 15, 3000);
    }

    @Test
    public void c_helpAndTheQuitPromptReturnToThePause() throws Exception {
        pause();
        row(3);
        Emulator.press(Emulator.LSK);
        // Row 3 opens help (state 16); the right soft key leaves it for the pause screen.
        Emulator.waitFor(() -> Emulator.state() == 16, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(() -> Emulator.state() == 19, 3000);
        row(5);
        Emulator.press(Emulator.LSK);
        // Row 5 opens the quit prompt (state 23); its left soft key returns to the pause screen.
        Emulator.waitFor(() -> Emulator.state() == 23, 3000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 19, 3000);
    }

    @Test
    public void d_theMainMenuItemAsksFirst() throws Exception {
        row(4);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 25, 3000);
        Emulator.screenshot("back-to-menu");
        // FIRE on the main-menu prompt (state 25) goes back to the pause screen. Reopening it, UP
        // and then the left soft key confirm and land on the menu (state 5).
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.state() == 19, 3000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 25, 3000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
    }
}
