/*
 * Walks the boot from the logo through the sound prompt and splash to the menu. The methods sort
 * by name, so each starts where the last left the one shared emulator.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.launchPaid();
    }

    @Test
    public void a_theLogoAndLoadingStepsLeadToTheSoundPrompt() throws Exception {
        assertEquals(0, Emulator.state());
        // the boot step drops the logo after it sets the state, in the same frame
        Emulator.waitFor(() -> Emulator.state() == 1 && Emulator.get("logoSprite") == null, 20000);
        assertNotNull(Emulator.get("arrowSprite"));
        assertNotNull(Emulator.get("splashSprite"));
        // Loading is done by state 1: the string length table has 267 entries and each of the 12
        // music tracks holds data.
        assertEquals(267, ((byte[]) Emulator.get("stringLengths")).length);
        byte[][] sounds = (byte[][]) Emulator.get("sounds");
        for (int i = 0; i < 12; i++) {
            assertTrue("music track " + i, sounds[i].length > 0);
        }
        Emulator.screenshot("sound-prompt");
    }

    @Test
    public void b_yesOnTheSoundPromptTurnsMusicOnAndIsSaved() throws Exception {
        // UP before LSK answers yes, where toMenu's LSK alone answers no, as MenuTest checks.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 2, 5000);
        assertTrue((Boolean) Emulator.get("musicOn"));
        // Byte 2 of the 71-byte record holds the music choice.
        assertEquals(1, Emulator.savedRecord()[2]);
        assertEquals(71, Emulator.savedRecord().length);
    }

    @Test
    public void c_theSplashRunsUntilFireSkipsItToTheMenu() throws Exception {
        // After 1.5 s the splash is still on, state 2, with its phase moved on; FIRE ends it.
        Thread.sleep(1500);
        assertEquals(2, Emulator.state());
        assertTrue((Integer) Emulator.get("splashPhase") > 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
        assertNull("the splash buffer is dropped", Emulator.get("pixelBuffer"));
    }
}
