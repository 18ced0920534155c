/*
 * Fights one versus round against a still opponent, pressing the keys for each move and checking
 * state ids, positions, life, power gauge and weapon energy. The fight is shared and the order of
 * these methods is not fixed, so @Before sets the opponent back to level 0 and waits until player
 * one stands in state 0, and every test starts from a standing player one.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A versus fight with the opponent standing still: each move by the keys the help lists. */
public class MovesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
        Emulator.versusFight();
    }

    @Before
    public void still() throws Exception {
        Emulator.opponentLevel(0);
        Emulator.waitFor(() -> Emulator.integer(Emulator.p1(), "stateId") == 0, 5000);
    }

    @Test
    public void atTheStagesEndTheCameraStopsAndTheFightersAreHeld() throws Exception {
        // The camera at -240 with both fighters near the stage's right end; holding RIGHT pushes
        // player one into the opponent.
        Emulator.set("cameraX", -240);
        Emulator.set(Emulator.p2(), "posX", 466);
        Emulator.set(Emulator.p1(), "posX", 420);
        Emulator.hold(Emulator.RIGHT, 1500);
        // The camera stays at -240 and the opponent ends at posX 470, still right of player one.
        assertEquals("the 480-wide stage's right end", -240, Emulator.get("cameraX"));
        assertEquals("pushed to the screen edge less its half width", 230, Emulator.p2("posX") - 240);
        assertTrue(Emulator.p1("posX") < Emulator.p2("posX"));
    }

    @Test
    public void walkingAndJumpingMoveTheFighterAndItLands() throws Exception {
        int x = Emulator.p1("posX");
        Emulator.hold(Emulator.LEFT, 600);
        assertTrue("walks back", Emulator.p1("posX") < x);
        Emulator.press('2');
        // Key 2 jumps straight up: state 40 with posY above 280, then state 0 back on posY 290;
        // key 3 is state 41 and lands further right.
        Emulator.waitFor(() -> Emulator.p1("stateId") == 40 && Emulator.p1("posY") < 280, 2000);
        Emulator.waitFor(() -> Emulator.p1("stateId") == 0, 5000);
        assertEquals("lands on the ground line", 290, Emulator.p1("posY"));
        x = Emulator.p1("posX");
        Emulator.press('3');
        Emulator.waitFor(() -> Emulator.p1("stateId") == 41, 2000);
        Emulator.waitFor(() -> Emulator.p1("stateId") == 0, 5000);
        assertTrue("jumps forward", Emulator.p1("posX") > x);
    }

    @Test
    public void lightAndHeavyAttacksThatConnectLowerTheOpponentsLife() throws Exception {
        Emulator.walkUpTo(40);
        int life = Emulator.p2("life");
        // From one life reading, key 5 takes 8 and puts the opponent in state 5000; key 8 then
        // takes 14 more, so 22 in all.
        Emulator.press('5');
        Emulator.waitFor(() -> Emulator.p2("life") == life - 8, 3000);
        assertEquals(5000, Emulator.p2("stateId"));
        Emulator.screenshot("hit");
        // The next walk-up and key 8 wait until both fighters stand again.
        Emulator.waitFor(() -> Emulator.p1("stateId") == 0 && Emulator.p2("stateId") == 0, 5000);
        Emulator.walkUpTo(40);
        Emulator.press('8');
        Emulator.waitFor(() -> Emulator.p2("life") == life - 22, 3000);
    }

    @Test
    public void holdingBackGuardsAnAttackWithoutLosingLife() throws Exception {
        Emulator.walkUpTo(40);
        int life = Emulator.p1("life");
        // Holding LEFT, away from the opponent on the right, guards; writing 4 into the opponent's
        // button5 makes it attack. The finally releases LEFT even on a timeout, so later tests do
        // not start walking.
        Emulator.down(Emulator.LEFT);
        try {
            Emulator.set(Emulator.p2(), "button5", 4);
            Emulator.waitFor(() -> Emulator.p1("stateId") == 150, 3000);
        } finally {
            Emulator.up(Emulator.LEFT);
        }
        assertEquals(life, Emulator.p1("life"));
    }

    @Test
    public void specialsWaitForThePowerGaugeAndSpendIt() throws Exception {
        // 900 is under the 1000 that * needs, so after 300 ms player one still stands.
        Emulator.set(Emulator.p1(), "powerGauge", 900);
        Emulator.press(Emulator.STAR);
        Thread.sleep(300);
        assertEquals("* needs 1000", 0, Emulator.p1("stateId"));
        // Each row is key, gauge set, expected state: * with 1000 gives 7100, 0 with 2000 gives
        // 3100, # with 3000 gives 4100, and each move empties the gauge.
        int[][] moves = {{Emulator.STAR, 1000, 7100}, {'0', 2000, 3100}, {Emulator.POUND, 3000, 4100}};
        for (int[] move : moves) {
            Emulator.set(Emulator.p1(), "powerGauge", move[1]);
            Emulator.press(move[0]);
            Emulator.waitFor(() -> Emulator.p1("stateId") == move[2], 2000);
            Emulator.waitFor(() -> Emulator.p1("powerGauge") == 0, 2000);
            Emulator.waitFor(() -> Emulator.p1("stateId") == 0, 5000);
        }
    }

    @Test
    public void theWeaponWaitsForFullEnergyAndEmptiesIt() throws Exception {
        int[] vars = (int[]) Emulator.get(Emulator.p1(), "vars");
        // At energy 50 in vars[6], key 9 starts nothing; at 100, key 7 gives state 10001 and sets
        // vars[6] to 0.
        vars[6] = 50;
        Emulator.press('9');
        Thread.sleep(300);
        assertEquals(0, Emulator.p1("stateId"));
        vars[6] = 100;
        Emulator.press('7');
        Emulator.waitFor(() -> Emulator.p1("stateId") == 10001, 2000);
        assertEquals(0, vars[6]);
    }

    @Test
    public void aScriptReadsTheOpponentsAnimationEndFromTheOpponent() throws Exception {
        PauseTest.pause();
        try {
            Emulator.frames(1);
            // The fight is paused while the flags are written; the two bodies get opposite
            // finished flags, so the reading shows whose flag property 1 reads. The finally's RSK
            // resumes the fight, state 15.
            Emulator.set(Emulator.get(Emulator.p1(), "body"), "finished", false);
            Emulator.set(Emulator.get(Emulator.p2(), "body"), "finished", true);
            java.lang.reflect.Method read = Emulator.p1().getClass().getDeclaredMethod("readProperty", int.class, Emulator.p1().getClass());
            assertEquals(0, read.invoke(Emulator.p1(), 1, Emulator.p2()));
            assertEquals(0, Emulator.p2("standing"));
        } finally {
            Emulator.press(Emulator.RSK);
            Emulator.waitFor(() -> Emulator.state() == 15, 3000);
        }
    }

    @Test
    public void twoForwardPressesUpCloseThrow() throws Exception {
        // From closer than 36, a 100 ms hold of RIGHT and a second press make two forward presses:
        // state 1600 and 16 off the opponent's life.
        Emulator.walkUpTo(36);
        int life = Emulator.p2("life");
        Emulator.hold(Emulator.RIGHT, 100);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor(() -> Emulator.p1("stateId") == 1600, 2000);
        Emulator.waitFor(() -> Emulator.p2("life") == life - 16, 3000);
    }
}
