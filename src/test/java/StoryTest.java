/*
 * Plays story mode end to end with the tutorial off. It covers the prologue, the character and
 * weapon pick, the biography, a lost fight that is continued, five won fights in the order
 * battleOrder gives for the chosen character, then the boss and the ending. The tests share one
 * run in name order, each beginning where the last stopped. The order and opponent helpers read
 * the game's selection array: index 0 is the chosen character, index 1 the current opponent.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story from its menu entry to its ending, the tutorial option off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
        // With the tutorial on, TutorialTest shows the first story fight opening in gameMode 3;
        // switching it off here goes straight to the story fights.
        Emulator.set("tutorial", false);
    }

    static int[] order() {
        int character = ((int[]) Emulator.get("selection"))[0];
        return ((int[][]) Emulator.get("battleOrder"))[character];
    }

    static int opponent() {
        return ((int[]) Emulator.get("selection"))[1];
    }

    @Test
    public void a_thePrologueLeadsToTheCharacterRing() throws Exception {
        Emulator.menuEntry(0);
        Emulator.waitFor(() -> Emulator.state() == 6, 5000);
        // Each left soft key raises endPhase by one, from 1 to 3. The fourth press, after the
        // pause for the screenshot, leaves for the character ring (state 8).
        for (int phase = 1; phase <= 3; phase++) {
            Emulator.press(Emulator.LSK);
            assertEquals(phase, Emulator.get("endPhase"));
        }
        Thread.sleep(500);
        Emulator.screenshot("prologue");
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 8, 5000);
    }

    @Test
    public void b_theBiographyFollowsTheWeaponAndLeadsToTheFirstFight() throws Exception {
        Emulator.pickCharacterAndWeapon();
        Emulator.waitFor(() -> Emulator.state() == 12 && (Integer) Emulator.get("portraitStep") == 3, 10000);
        Emulator.screenshot("biography");
        // The left soft key is held for 300 ms on the biography, then waitLive waits until the
        // fight is running.
        Emulator.hold(Emulator.LSK, 300);
        Emulator.waitLive();
        // The first fight is against the first entry of this character's order.
        assertEquals(order()[0], opponent());
    }

    @Test
    public void c_aLostFightOffersToContinueIt() throws Exception {
        int opponent = opponent();
        Emulator.loseRound();
        Emulator.loseRound();
        Emulator.waitFor(() -> Emulator.state() == 20, 10000);
        Emulator.screenshot("continue");
        Emulator.press(Emulator.LSK);
        Emulator.waitLive();
        assertEquals("the same fight again", opponent, opponent());
        // Continuing replays the same opponent and leaves stagesCleared at 0.
        assertEquals(0, Emulator.get(Emulator.p1(), "stagesCleared"));
    }

    @Test
    public void d_sixFightsInOrderEndWithTheBossAndTheEnding() throws Exception {
        int[] order = order();
        // Five fights of two won rounds each are fought against order[0] to order[4]; the boss is
        // the sixth fight.
        for (int fight = 0; fight < 5; fight++) {
            Emulator.waitLive();
            assertEquals(order[fight], opponent());
            Emulator.winRound();
            Emulator.winRound();
        }
        Emulator.waitFor(() -> Emulator.state() == 22, 10000);
        Thread.sleep(1500);
        Emulator.screenshot("boss-intro");
        Emulator.hold(Emulator.LSK, 300);
        Emulator.waitLive();
        assertEquals(6, opponent());
        // The boss, opponent 6, starts with 140 life. Its life is set to 70, and the test waits
        // for its vars slot 11 to become 1 before winning the last round.
        assertEquals(140, Emulator.get(Emulator.p2(), "life"));
        Emulator.set(Emulator.p2(), "life", 70);
        Emulator.waitFor(() -> ((int[]) Emulator.get(Emulator.p2(), "vars"))[11] == 1, 3000);
        Emulator.winRound();
        Emulator.waitFor(() -> Emulator.state() == 21 && (Integer) Emulator.get("panelY") >= 100, 15000);
        Emulator.screenshot("ending");
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 10000);
        int character = ((int[]) Emulator.get("selection"))[0];
        // The clear adds 1 to this character's play count. The saved record keeps that count at
        // byte 5 + 5 × character, for example byte 15 for character 2.
        assertEquals("the clear is counted", 1, ((byte[]) Emulator.get("playCounts"))[character]);
        assertEquals(1, Emulator.savedRecord()[5 + character * 5]);
    }
}
