import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Survival from its menu entry to its end: fights until a loss, then the ranking. */
public class SurvivalTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    static int opponent() {
        return ((int[]) Emulator.get("selection"))[1];
    }

    @Test
    public void singleRoundFightsGoOnUntilALossWhichIsRanked() throws Exception {
        Emulator.menuEntry(1);
        Emulator.pickCharacterAndWeapon();
        Emulator.waitLive();
        int first = opponent();
        Emulator.set(Emulator.p1(), "life", 70);
        Emulator.set(Emulator.p1(), "score", 500);
        Emulator.winRound();
        Emulator.waitLive();
        assertNotEquals("a new opponent", first, opponent());
        assertEquals("life carries over", 70, Emulator.get(Emulator.p1(), "life"));
        assertEquals("power carries over", 500, Emulator.get(Emulator.p1(), "score"));
        Emulator.winRound();
        Emulator.loseRound();
        Emulator.waitFor(() -> Emulator.state() == 5, 10000);
        int character = ((int[]) Emulator.get("selection"))[0];
        assertEquals(character + 77, ((byte[]) Emulator.get("rankIds"))[0]);
        assertEquals(2, ((byte[]) Emulator.get("rankLevels"))[0]);
        assertEquals("saved", 2, Emulator.savedRecord()[35 + 1]);
        Emulator.menuEntry(4);
        Emulator.waitFor(() -> Emulator.state() == 26, 5000);
        Emulator.press(Emulator.RIGHT);
        Emulator.screenshot("ranking");
    }
}
