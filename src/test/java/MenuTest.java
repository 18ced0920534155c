/*
 * Drives the main menu's screens after toMenu's boot, in name order on one emulator: each test
 * leaves the menu where the next needs it, and the last one ends the MIDlet, so it must sort last.
 * Each press waits three frames after its release, so a field read right after it already shows
 * the key's effect.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMenu();
    }

    /**
     * RSK leaves each of these screens for the menu, state 5.
     */
    static void backToMenu() throws Exception {
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
    }

    @Test
    public void a_noOnTheSoundPromptKeepsMusicOffAndIsSaved() throws Exception {
        // toMenu pressed LSK alone on the sound prompt, which answers no, and byte 2 of the saved
        // record keeps that.
        assertFalse((Boolean) Emulator.get("musicOn"));
        assertEquals(0, Emulator.savedRecord()[2]);
        Emulator.screenshot("menu");
    }

    @Test
    public void b_theWheelMovesThroughAllNineEntries() throws Exception {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            // Nine downs from entry 0 step through 1 to 8 and wrap to 0; UP from 0 wraps to 8.
            Emulator.press(Emulator.DOWN);
            seen.append(Emulator.get("menuCursor"));
        }
        assertEquals("123456780", seen.toString());
        Emulator.press(Emulator.UP);
        assertEquals(8, Emulator.get("menuCursor"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.get("menuCursor"));
    }

    @Test
    public void c_helpTurnsItsPagesAndGoesBack() throws Exception {
        // menuEntry presses DOWN (k - cursor + 9) % 9 times: from cursor 0, where the wheel test
        // left it, six presses reach entry 6.
        Emulator.menuEntry(6);
        Emulator.waitFor(() -> Emulator.state() == 16, 5000);
        assertEquals(5, Emulator.get("gameMode"));
        // Help opens on page 1; five turns pass pages 2 to 5 and wrap back to 1.
        StringBuilder pages = new StringBuilder().append(Emulator.get("helpPage"));
        for (int i = 0; i < 5; i++) {
            // the screen's bottom-left corner is the left soft key
            Emulator.touch(20, 310);
            pages.append(Emulator.get("helpPage"));
        }
        assertEquals("the last page wraps to the first", "123451", pages.toString());
        Emulator.screenshot("help");
        backToMenu();
    }

    @Test
    public void d_aboutShowsItsTwoPages() throws Exception {
        // About shares state 16 with help, told apart by gameMode 4; each LSK toggles helpScroll
        // between 8 and 0.
        Emulator.menuEntry(7);
        Emulator.waitFor(() -> Emulator.state() == 16, 5000);
        assertEquals(4, Emulator.get("gameMode"));
        Emulator.press(Emulator.LSK);
        assertEquals(8, Emulator.get("helpScroll"));
        Emulator.screenshot("about");
        Emulator.press(Emulator.LSK);
        assertEquals(0, Emulator.get("helpScroll"));
        backToMenu();
    }

    @Test
    public void e_recordsShowBothTabs() throws Exception {
        Emulator.menuEntry(4);
        Emulator.waitFor(() -> Emulator.state() == 26, 5000);
        // The records screen opens on tab 0; RIGHT and LEFT switch tabs.
        assertEquals(0, Emulator.get("highScoreTab"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.get("highScoreTab"));
        Emulator.screenshot("records");
        Emulator.press(Emulator.LEFT);
        assertEquals(0, Emulator.get("highScoreTab"));
        backToMenu();
    }

    @Test
    public void f_noOnTheQuitPromptReturnsToTheMenu() throws Exception {
        Emulator.menuEntry(8);
        Emulator.waitFor(() -> Emulator.state() == 23, 5000);
        // LSK alone answers no and returns to the menu; the next test presses UP first to answer
        // yes.
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 5, 5000);
    }

    @Test
    public void g_yesOnTheQuitPromptEndsTheMidlet() throws Exception {
        Emulator.menuEntry(8);
        Emulator.waitFor(() -> Emulator.state() == 23, 5000);
        Emulator.screenshot("quit");
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LSK);
        // MIDlet's private destroyed flag, read by reflection, shows the MIDlet has ended.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Emulator.waitFor(() -> {
            try {
                return destroyed.getBoolean(Emulator.midlet);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 5000);
    }
}
