import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    @Test
    public void a_theVersusDifficultyLeadsToTheCharacterRingAndBack() throws Exception {
        Emulator.menuEntry(2);
        Emulator.waitFor(() -> Emulator.state() == 27, 5000);
        Emulator.screenshot("versus-difficulty");
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
        Emulator.menuEntry(2);
        Emulator.waitFor(() -> Emulator.state() == 27, 5000);
        // After DOWN and the left soft key the character ring opens with modeChoice at 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 8, 5000);
        assertEquals(2, Emulator.get("modeChoice"));
    }

    @Test
    public void b_theCharacterRingTurnsBothWays() throws Exception {
        // The ring opens on index 2. RIGHT lowers the index and LEFT raises it, so the presses go
        // 2, 1, 2, 3.
        assertEquals(2, Emulator.get("selectedIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.get("selectedIndex"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(3, Emulator.get("selectedIndex"));
        Emulator.screenshot("character-select");
    }

    @Test
    public void c_weaponTypesTakeASubTypeOrSkipIt() throws Exception {
        Emulator.press(Emulator.LSK);
        // The test waits for wheelAnim to reach 0 before each confirm on the wheel: once after
        // entering it and again after each turn.
        Emulator.waitFor(() -> Emulator.state() == 9 && (Integer) Emulator.get("wheelAnim") == 0, 5000);
        Emulator.press(Emulator.RIGHT);
        // Choice 4 leads to a sub-type screen (10). Choice 1, reached further down, confirms
        // straight back to the ring (8).
        assertEquals(4, Emulator.get("menuChoice"));
        Emulator.waitFor(() -> (Integer) Emulator.get("wheelAnim") == 0, 5000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 10, 5000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        // Two RIGHT presses bring the sub-choice back to 0, so this weapon's index wraps after its
        // second sub-type.
        assertEquals("two sub-types wrap", 0, Emulator.get("subChoice"));
        Emulator.screenshot("weapon-select");
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(() -> Emulator.state() == 9, 5000);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.get("menuChoice"));
        Emulator.waitFor(() -> (Integer) Emulator.get("wheelAnim") == 0, 5000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 8, 5000);
        // In versus the ring reopens for the opponent, and selection[0] keeps the character picked
        // in b, index 3.
        assertTrue("versus then picks the opponent", (Boolean) Emulator.get("choosingOpponent"));
        assertEquals(3, ((int[]) Emulator.get("selection"))[0]);
    }

    @Test
    public void d_theOpponentPickReachesTheLoadingScreens() throws Exception {
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 13, 5000);
        Emulator.screenshot("loading");
        Emulator.waitFor(() -> Emulator.state() == 14, 5000);
        // The opponent confirmed after one RIGHT is stored as selection[1] = 1; reaching the fight
        // may take up to 10 s.
        assertEquals(1, ((int[]) Emulator.get("selection"))[1]);
        Emulator.waitFor(() -> Emulator.state() == 15, 10000);
    }
}
