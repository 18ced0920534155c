/*
 * Plays the tutorial from its menu entry, then the tutorial that comes before the story's first
 * fight. The first test performs each tip's move in turn. The tip helper waits for storyIndex to
 * reach the given tip and for the player to be back in stateId 0 before the next input. The second
 * test runs with the tutorial option on, which StoryTest turns off, and checks that the right soft
 * key skips one tip and the left skips the rest.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    static void tip(int index) throws Exception {
        // The second wait makes sure the next key is sent while the player's fighter is in stateId
        // 0.
        Emulator.waitFor(() -> (Integer) Emulator.get("storyIndex") == index, 8000);
        Emulator.waitFor(() -> Emulator.integer(Emulator.p1(), "stateId") == 0, 5000);
    }

    @Test
    public void a_eachTipAdvancesWhenThePlayerPerformsItsMove() throws Exception {
        Emulator.menuEntry(3);
        Emulator.waitFor(() -> Emulator.state() == 8, 5000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 15 && (Integer) Emulator.get("frameCounter") > 12, 15000);
        assertEquals(3, Emulator.get("gameMode"));
        tip(0);
        Emulator.screenshot("tutorial");
        for (int i = 0; i < 3; i++) {
            // Three presses of 5 complete tip 0; each later tip takes its own key or pair of keys.
            Emulator.press('5');
        }
        tip(1);
        Emulator.press('8');
        Emulator.press('8');
        tip(2);
        Emulator.press(Emulator.STAR);
        tip(3);
        Emulator.press('0');
        tip(4);
        Emulator.press(Emulator.POUND);
        tip(5);
        // Tip 5 needs walkUpTo(36) first, then a held RIGHT followed by one more press.
        Emulator.walkUpTo(36);
        Emulator.hold(Emulator.RIGHT, 100);
        Emulator.press(Emulator.RIGHT);
        tip(6);
        Emulator.press('9');
        Emulator.waitFor(() -> Emulator.state() == 5, 10000);
    }

    @Test
    public void b_beforeTheStoryTheSoftKeysSkipATipOrTheRest() throws Exception {
        // The tutorial option is on here, so the story's first fight opens in tutorial mode
        // (gameMode 3).
        assertTrue((Boolean) Emulator.get("tutorial"));
        Emulator.menuEntry(0);
        Emulator.waitFor(() -> Emulator.state() == 6, 5000);
        // Four left soft keys run through the prologue, as in StoryTest.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.LSK);
        }
        Emulator.pickCharacterAndWeapon();
        Emulator.waitFor(() -> Emulator.state() == 12 && (Integer) Emulator.get("portraitStep") == 3, 10000);
        Emulator.hold(Emulator.LSK, 300);
        Emulator.waitFor(() -> Emulator.state() == 15 && (Integer) Emulator.get("frameCounter") > 12, 15000);
        assertEquals(3, Emulator.get("gameMode"));
        Emulator.press(Emulator.RSK);
        tip(1);
        Emulator.press(Emulator.LSK);
        Emulator.waitLive();
        // After the left soft key skips the rest, the first story fight runs in gameMode 0 against
        // order[0].
        assertEquals("the story's first fight follows", 0, Emulator.get("gameMode"));
        int[] order = ((int[][]) Emulator.get("battleOrder"))[((int[]) Emulator.get("selection"))[0]];
        assertEquals(order[0], ((int[]) Emulator.get("selection"))[1]);
    }
}
