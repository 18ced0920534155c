/*
 * Plays one versus match, best of three, round by round: the class starts the fight once and each
 * test continues it in name order. The timeOut helper drops the opponent to level 0, sets both
 * lives and leaves one second on the clock, so the round ends by time-out with those lives. After
 * test a watches the opponent, b draws, c loses and d wins by knock-out, ending the match 2 rounds
 * to 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Versus from its menu entry to its end: one match, best of three, round by round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
        Emulator.versusFight();
    }

    static void timeOut(int life1, int life2) {
        Emulator.opponentLevel(0);
        Emulator.set(Emulator.p1(), "life", life1);
        Emulator.set(Emulator.p2(), "life", life2);
        Emulator.set("timeLeft", 1);
    }

    @Test
    public void a_theOpponentMovesAndAttacksByItsDifficulty() throws Exception {
        // normal: the frame that starts the round sets it just after the phase waitLive waits on
        Emulator.waitFor(() -> ((int[]) Emulator.get(Emulator.p2(), "vars"))[9] == 50, 3000);
        // Samples the opponent's stateId every 20 ms for up to 45 s. It stops once both the
        // walking state 20 and an attack state of 1000 or above have been seen.
        java.util.Set<Integer> states = new java.util.HashSet<>();
        long end = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < end && !(states.contains(20) && states.stream().anyMatch(s -> s >= 1000))) {
            states.add(Emulator.p2("stateId"));
            Thread.sleep(20);
        }
        assertTrue("walks: " + states, states.contains(20));
        assertTrue("attacks: " + states, states.stream().anyMatch(s -> s >= 1000));
    }

    @Test
    public void b_aDrawByTimeOutCountsAsARoundForPlayerOne() throws Exception {
        timeOut(60, 60);
        // With equal life of 60 both fighters reach phase 3 and player one gets drewRound.
        Emulator.waitFor(() -> Emulator.p1("phase") == 3 && Emulator.p2("phase") == 3, 5000);
        assertEquals(1, Emulator.p1("drewRound"));
        // The test waits for player one's stateId 170, then waitLive waits for the next round to
        // run.
        Emulator.waitFor(() -> Emulator.p1("stateId") == 170, 5000);
        Emulator.waitLive();
        assertEquals(1, Emulator.p1("roundsPlayed"));
        // The draw counts as a won round for player one only, so the rounds stand at 1 to 0.
        assertEquals(1, Emulator.p1("roundsWon"));
        assertEquals(0, Emulator.p2("roundsWon"));
        assertEquals("the clock restarts", 99, Emulator.get("timeLeft"));
    }

    @Test
    public void c_aTimeOutWithLessLifeLosesTheRound() throws Exception {
        timeOut(40, 70);
        // At 40 against 70 player two takes the round, making it 1 to 1.
        Emulator.waitFor(() -> Emulator.p2("roundsWon") == 1 && Emulator.p1("lostRound") == 1, 5000);
        Emulator.waitFor(() -> Emulator.p1("stateId") == 170, 5000);
        Emulator.waitLive();
        assertEquals(2, Emulator.p1("roundsPlayed"));
        // In the third round life is back at 100 whatever it was set to before.
        assertEquals("both fighters start the round with full life", 100, Emulator.p1("life"));
    }

    @Test
    public void d_aKnockOutWinsTheRoundTheTallyFollowsAndTheMatchIsOver() throws Exception {
        Emulator.opponentLevel(0);
        // With the opponent at 5 life, the 5 key after walking up to 40 lands a hit that leaves it
        // at stateId 5150 with 0 life.
        Emulator.set(Emulator.p2(), "life", 5);
        Emulator.walkUpTo(40);
        Emulator.press('5');
        Emulator.waitFor(() -> Emulator.p2("stateId") == 5150, 3000);
        assertEquals(0, Emulator.p2("life"));
        Emulator.waitFor(() -> Emulator.state() == 24, 8000);
        Emulator.screenshot("tally");
        assertEquals(2, Emulator.p1("roundsWon"));
        // Two FIRE presses leave the tally (state 24) for the menu, and gameMode stays 2.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.state() == 5, 8000);
        assertEquals("a won versus match returns to the menu", 2, Emulator.get("gameMode"));
    }
}
