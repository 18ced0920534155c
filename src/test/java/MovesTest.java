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

    static int p1(String field) {
        return Emulator.integer(Emulator.p1(), field);
    }

    static int p2(String field) {
        return Emulator.integer(Emulator.p2(), field);
    }

    @Test
    public void walkingAndJumpingMoveTheFighterAndItLands() throws Exception {
        int x = p1("posX");
        Emulator.hold(Emulator.LEFT, 600);
        assertTrue("walks back", p1("posX") < x);
        Emulator.press('2');
        Emulator.waitFor(() -> p1("stateId") == 40 && p1("posY") < 280, 2000);
        Emulator.waitFor(() -> p1("stateId") == 0, 5000);
        assertEquals("lands on the ground line", 290, p1("posY"));
        x = p1("posX");
        Emulator.press('3');
        Emulator.waitFor(() -> p1("stateId") == 41, 2000);
        Emulator.waitFor(() -> p1("stateId") == 0, 5000);
        assertTrue("jumps forward", p1("posX") > x);
    }

    @Test
    public void lightAndHeavyAttacksThatConnectLowerTheOpponentsLife() throws Exception {
        Emulator.walkUpTo(40);
        int life = p2("life");
        Emulator.press('5');
        Emulator.waitFor(() -> p2("life") == life - 8, 3000);
        assertEquals(5000, p2("stateId"));
        Emulator.screenshot("hit");
        Emulator.waitFor(() -> p1("stateId") == 0 && p2("stateId") == 0, 5000);
        Emulator.walkUpTo(40);
        Emulator.press('8');
        Emulator.waitFor(() -> p2("life") == life - 22, 3000);
    }

    @Test
    public void holdingBackGuardsAnAttackWithoutLosingLife() throws Exception {
        Emulator.walkUpTo(40);
        int life = p1("life");
        Emulator.down(Emulator.LEFT);
        try {
            Emulator.set(Emulator.p2(), "ghostBuff", 4);
            Emulator.waitFor(() -> p1("stateId") == 150, 3000);
        } finally {
            Emulator.up(Emulator.LEFT);
        }
        assertEquals(life, p1("life"));
    }

    @Test
    public void specialsWaitForThePowerGaugeAndSpendIt() throws Exception {
        Emulator.set(Emulator.p1(), "score", 900);
        Emulator.press(Emulator.STAR);
        Thread.sleep(300);
        assertEquals("* needs 1000", 0, p1("stateId"));
        int[][] moves = {{Emulator.STAR, 1000, 7100}, {'0', 2000, 3100}, {Emulator.POUND, 3000, 4100}};
        for (int[] move : moves) {
            Emulator.set(Emulator.p1(), "score", move[1]);
            Emulator.press(move[0]);
            Emulator.waitFor(() -> p1("stateId") == move[2], 2000);
            Emulator.waitFor(() -> p1("score") == 0, 2000);
            Emulator.waitFor(() -> p1("stateId") == 0, 5000);
        }
    }

    @Test
    public void theWeaponWaitsForFullEnergyAndEmptiesIt() throws Exception {
        int[] vars = (int[]) Emulator.get(Emulator.p1(), "vars");
        vars[6] = 98;
        Emulator.press('9');
        Thread.sleep(300);
        assertEquals(0, p1("stateId"));
        vars[6] = 100;
        Emulator.press('7');
        Emulator.waitFor(() -> p1("stateId") == 10001, 2000);
        assertEquals(0, vars[6]);
    }

    @Test
    public void twoForwardPressesUpCloseThrow() throws Exception {
        Emulator.walkUpTo(36);
        int life = p2("life");
        Emulator.down(Emulator.RIGHT);
        Thread.sleep(100);
        Emulator.up(Emulator.RIGHT);
        Thread.sleep(170);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor(() -> p1("stateId") == 1600, 2000);
        Emulator.waitFor(() -> p2("life") == life - 16, 3000);
    }
}
