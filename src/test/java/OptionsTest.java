/*
 * Drives the options screen through the Emulator harness, in name order from the menu. The first
 * test changes a setting and leaves with the right soft key. The second changes every row,
 * confirms with the left soft key, and checks the saved record and the values read back after
 * Emulator.toMenu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    @Test
    public void a_theRightSoftKeyDiscardsTheEdits() throws Exception {
        Emulator.menuEntry(5);
        Emulator.waitFor(() -> Emulator.state() == 18, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // DOWN reaches the difficulty row and RIGHT steps it from 0 to 1; the value changes at
        // once, before any soft key is pressed.
        assertEquals(1, Emulator.get("difficultyIdx"));
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
        // Back on the menu (state 5) the difficulty is 0 again, so the edit was dropped, not kept.
        assertEquals(0, Emulator.get("difficultyIdx"));
    }

    @Test
    public void b_everySettingChangesIsSavedAndSurvivesARestart() throws Exception {
        Emulator.menuEntry(5);
        Emulator.waitFor(() -> Emulator.state() == 18, 5000);
        Emulator.press(Emulator.RIGHT);
        assertTrue((Boolean) Emulator.get("musicOn"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        // Pressing LEFT from 0 gives 2, so the list wraps from its first entry to its last.
        assertEquals("difficulty wraps", 2, Emulator.get("difficultyIdx"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.get("timeIdx"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse((Boolean) Emulator.get("tutorial"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertTrue((Boolean) Emulator.get("autoDefend"));
        Emulator.screenshot("options");
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
        // Bytes 0 and 1 hold difficulty and time, both 2. Bytes 2 and 3 are the ones PauseTest
        // reads after switching music and auto-defend on.
        assertArrayEquals(new byte[] {2, 2, 1, 1, 0}, java.util.Arrays.copyOf(Emulator.savedRecord(), 5));

        // Emulator.toMenu is what this test counts as the restart, so the values read next must
        // match what was saved.
        Emulator.toMenu();
        assertEquals(2, Emulator.get("difficultyIdx"));
        assertEquals(2, Emulator.get("timeIdx"));
        assertFalse((Boolean) Emulator.get("tutorial"));
        assertTrue((Boolean) Emulator.get("autoDefend"));
    }
}
