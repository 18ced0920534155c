/*
 * Plays AnimSprite sequences from the tables that launching the game loads, and checks what
 * nextFrame and draw leave in the sprite's fields. The game's classes sit in the emulator's class
 * loader, so sprites are built through a reflected constructor and read back by field name through
 * Emulator. Each sprite gets a fresh SpriteFrames sheet and starts at (-1, -1); only the draw test
 * moves it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playback of the sequences GameCanvas.readAnimBlock loaded from /anim.bin. */
public class AnimSpriteTest {
    static Constructor<?> make;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.launchPaid();
        // The constructor taking position, id, sequence, sheet and loop flag; it calls
        // setAnimation, so a new sprite already sits on step 0 at tick 0.
        make = Emulator.gameClass("AnimSprite").getDeclaredConstructor(int.class, int.class, int.class, int.class,
                Emulator.gameClass("SpriteFrames"), boolean.class);
    }

    static Object sprite(int id, int sequence, boolean loop) throws Exception {
        Object sheet = Emulator.gameClass("SpriteFrames").getDeclaredConstructor().newInstance();
        return make.newInstance(-1, -1, id, sequence, sheet, loop);
    }

    static void tick(Object sprite) throws Exception {
        Emulator.call(sprite, "nextFrame");
    }

    @Test
    public void stepsShowForTheirDelaysThenFinishAndLoop() throws Exception {
        // Fighter 23, light attack: frames 0, 1, 0 for 3 ticks each.
        Object light = sprite(23, 3, true);
        StringBuilder steps = new StringBuilder();
        // Each step has delay 3: ticks 1 to 3 count up on step 0, tick 4 passes 3 and moves to
        // step 1, tick 7 to step 2, hence 000111222.
        for (int i = 0; i < 9; i++) {
            tick(light);
            steps.append(Emulator.get(light, "frame"));
            assertFalse((Boolean) Emulator.get(light, "finished"));
        }
        assertEquals("000111222", steps.toString());
        // Tick 10 runs past the last step's delay with no step after it, so frame stays 2 and
        // finished and ended are set.
        tick(light);
        assertTrue((Boolean) Emulator.get(light, "finished"));
        assertEquals(2, Emulator.get(light, "frame"));
        tick(light);
        assertEquals("a looping sprite starts over", 0, Emulator.get(light, "frame"));
        assertTrue("finished stays set until the next animation", (Boolean) Emulator.get(light, "finished"));
        // setAnimation recomputes finished from the new sequence's step count, so a sequence with
        // steps reads not finished.
        Emulator.gameClass("AnimSprite").getDeclaredMethod("setAnimation", int.class).invoke(light, 0);
        assertFalse((Boolean) Emulator.get(light, "finished"));
    }

    @Test
    public void aSpriteThatDoesNotLoopStaysOnItsLastStep() throws Exception {
        Object once = sprite(23, 3, false);
        for (int i = 0; i < 15; i++) {
            tick(once);
        }
        assertEquals(2, Emulator.get(once, "frame"));
        assertTrue((Boolean) Emulator.get(once, "finished"));
    }

    @Test
    public void aMissingSequenceDrawsNothingAndReadsFinished() throws Exception {
        // Sequence -1 has no steps, so setAnimation already sets finished and nextFrame returns at
        // once.
        Object none = sprite(6, -1, true);
        tick(none);
        assertTrue((Boolean) Emulator.get(none, "finished"));
        assertEquals(0, Emulator.get(none, "frame"));
    }

    @Test
    public void drawingPlacesTheShownFramesBoxesMirroredByFacing() throws Exception {
        Object heavy = sprite(23, 4, true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        Method setPosition = heavy.getClass().getDeclaredMethod("setPosition", int.class, int.class);
        Method draw = heavy.getClass().getDeclaredMethod("draw", Graphics.class, boolean.class, boolean.class);
        setPosition.invoke(heavy, 100, 290);
        for (int i = 0; i < 5; i++) {
            tick(heavy);
        }
        draw.invoke(heavy, g, false, false);
        assertArrayEquals(new int[] {90, 240, 20, 50}, (int[]) Emulator.get(heavy, "bodyBox"));
        assertArrayEquals(new int[] {105, 245, 35, 20}, (int[]) Emulator.get(heavy, "attackBox"));
        // Mirrored, x is posX minus the step's shift and a box starts at x minus its offset minus
        // its width; shift plus offset is 5 from the 105 above, so 100 - 5 - 35 = 60, the 105..140
        // box reflected about posX 100.
        draw.invoke(heavy, g, false, true);
        assertArrayEquals(new int[] {60, 245, 35, 20}, (int[]) Emulator.get(heavy, "attackBox"));
        // A frame written past the last step is held at the last step.
        Emulator.set(heavy, "frame", 9);
        // stepIndex clamps frame to the last of this sequence's three steps and writes it back
        // before the boxes are read.
        draw.invoke(heavy, g, false, false);
        assertEquals(2, Emulator.get(heavy, "frame"));
        int[] none = (int[]) Emulator.get(heavy, "attackBox");
        assertEquals("no attack box on the last step", 0, none[2] * none[3]);
    }
}
