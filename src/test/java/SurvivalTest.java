/*
 * Runs survival mode, then checks the ranking table directly. The first test wins a single-round
 * fight by time-out and checks what the tally and the next fight carry over. It then loses a later
 * fight and reads the new first ranking entry and its saved byte. The second test calls the
 * private insertScore through reflection on the live canvas to check how entries are ordered. It
 * overwrites the levels and scores the first test left.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Survival from its menu entry to its end: fights until a loss, then the ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurvivalTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    static int opponent() {
        return ((int[]) Emulator.get("selection"))[1];
    }

    @Test
    public void a_singleRoundFightsGoOnUntilALossWhichIsRanked() throws Exception {
        Emulator.menuEntry(1);
        Emulator.pickCharacterAndWeapon();
        Emulator.waitLive();
        int first = opponent();
        Emulator.opponentLevel(0);
        // The opponent is set to level 0 and the player to 70 life against 50, with one second
        // left, so the round ends by time-out in the player's favour. The 70 life and 500 power
        // are checked again in the next fight.
        Emulator.set(Emulator.p1(), "life", 70);
        Emulator.set(Emulator.p1(), "powerGauge", 500);
        Emulator.set(Emulator.p2(), "life", 50);
        Emulator.set("timeLeft", 1);
        Emulator.waitFor(() -> Emulator.state() == 24, 10000);
        assertEquals("a time-out with more life wins", 1, Emulator.get(Emulator.p1(), "wonRound"));
        int[] vars = (int[]) Emulator.get(Emulator.p1(), "vars");
        // The expected tally is life plus time left plus ten times the combo score in vars[35],
        // divided by ten. For example, life 70, time 0 and combo 0 give 7.
        int carried = (Emulator.p1("life") + (Integer) Emulator.get("timeLeft") + vars[35] * 10) / 10;
        Emulator.waitFor(() -> Emulator.state() != 24, 20000);
        assertEquals("left alone, the tally carries life, time and the combo score once", carried, vars[35]);
        Emulator.waitLive();
        assertNotEquals("a new opponent", first, opponent());
        assertEquals("life carries over", 70, Emulator.get(Emulator.p1(), "life"));
        assertEquals("power carries over", 500, Emulator.get(Emulator.p1(), "powerGauge"));
        Emulator.winRound();
        Emulator.loseRound();
        Emulator.waitFor(() -> Emulator.state() == 5, 10000);
        int character = ((int[]) Emulator.get("selection"))[0];
        // The ranking id is the character plus 77. Level 2 counts the two fights won before the
        // loss: the time-out win and the next fight.
        assertEquals(character + 77, ((byte[]) Emulator.get("rankIds"))[0]);
        assertEquals(2, ((byte[]) Emulator.get("rankLevels"))[0]);
        // The saved record holds the first entry's level at byte 36.
        assertEquals("saved", 2, Emulator.savedRecord()[35 + 1]);
        Emulator.menuEntry(4);
        Emulator.waitFor(() -> Emulator.state() == 26, 5000);
        Emulator.press(Emulator.RIGHT);
        Emulator.screenshot("ranking");
    }

    @Test
    public void b_theRankingOrdersByStagesClearedThenScore() throws Exception {
        byte[] ids = (byte[]) Emulator.get("rankIds");
        byte[] levels = (byte[]) Emulator.get("rankLevels");
        int[] scores = (int[]) Emulator.get("rankScores");
        // Zeroing levels and scores empties the table so that only the five runs inserted below
        // rank; the ids are left as they were.
        java.util.Arrays.fill(levels, (byte) 0);
        java.util.Arrays.fill(scores, 0);
        Method insert = Emulator.gameClass("GameCanvas").getDeclaredMethod("insertScore", byte.class, byte.class, int.class);
        insert.setAccessible(true);
        // Each run is an id, a level and a score. Entries sort by level, highest first, then by
        // score, highest first. For an equal level and score, as with 77 and 81 at 2 and 100, the
        // earlier insert stays ahead. The sixth slot keeps 0 and 0.
        int[][] runs = {{77, 2, 100}, {78, 3, 50}, {79, 2, 200}, {80, 1, 999}, {81, 2, 100}};
        for (int[] run : runs) {
            insert.invoke(Emulator.canvas(), (byte) run[0], (byte) run[1], run[2]);
        }
        assertArrayEquals(new byte[] {78, 79, 77, 81, 80}, java.util.Arrays.copyOf(ids, 5));
        assertArrayEquals(new byte[] {3, 2, 2, 2, 1, 0}, levels);
        assertArrayEquals(new int[] {50, 200, 100, 100, 999, 0}, scores);
    }
}
