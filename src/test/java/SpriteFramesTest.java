/*
 * Checks how SpriteFrames decodes the small run-length sheet in SHEET by driving the game class
 * through reflection. The sheet helper builds an instance, sets its fillColors, calls read on a
 * DataInputStream and then prepare. The frame and pixels helpers read back the first row of a
 * decoded frame image. Emulator.launch runs once before any test. The tests cover a stream that
 * yields one byte per read, white pixels taking per-position fill colours, and drawing over the
 * key colour.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Decoding of run-length sheets, as SpriteFrames reads them from a resource stream. */
public class SpriteFramesTest {
    /**
     * These are the palette indices of the key colour, white and red, as the frame bytes of SHEET
     * use them.
     */
    static final int KEY = 0, WHITE = 1, RED = 2;

    /**
     * Flag 0x80000, shift 4, one palette of the key colour, white and red, then three frames:
     * three single white pixels, a run of three white pixels, and a key pixel beside a red one.
     */
    static final byte[] SHEET = {
        0, 8, 0, 0, 4, 0, 0, 0, 6, 1, 3, (byte) 0xff, 0x0f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00,
        WHITE, WHITE, WHITE, 0x20 | WHITE, KEY, RED,
        0, 3, 3, 1, 3, 1, 2, 1, 3, 1, 2,
    };

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.launch();
    }

    /** A stream that hands over one byte per read call, as inflating streams may. */
    static InputStream trickle(byte[] bytes) {
        // Only the bulk read is capped at one byte. Code that reads a block with a single read
        // call therefore gets one byte and must loop to get the rest.
        return new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] into, int off, int len) {
                return super.read(into, off, Math.min(len, 1));
            }
        };
    }

    /**
     * fillColors is set on the fresh instance before read and prepare run; null is passed where no
     * fill is wanted. The decoded frames are then taken from frameImages.
     */
    static Object sheet(InputStream in, int cacheSize, int[] fillColors) throws Exception {
        Class<?> c = Emulator.gameClass("SpriteFrames");
        Object sheet = c.getDeclaredConstructor().newInstance();
        Emulator.set(sheet, "fillColors", fillColors);
        c.getDeclaredMethod("read", DataInputStream.class).invoke(sheet, new DataInputStream(in));
        c.getDeclaredMethod("prepare", int.class, int.class).invoke(sheet, 0, cacheSize);
        return sheet;
    }

    static int[] pixels(Image image, int w) {
        int[] rgb = new int[w];
        image.getRGB(rgb, 0, w, 0, 0, w, 1);
        return rgb;
    }

    static int[] frame(Object sheet, int frame) {
        // The frames are 3, 3 and 2 pixels wide, which 3 - frame / 2 gives by integer division:
        // 3-0, 3-0 and 3-1 for frames 0, 1 and 2.
        return pixels(((Image[]) Emulator.get(sheet, "frameImages"))[frame], 3 - frame / 2);
    }

    @Test
    public void aSheetAndAnArrayReadInSmallPiecesComeWhole() throws Exception {
        Object sheet = sheet(trickle(SHEET), 0, null);
        // Frame 2 holds a key pixel and then a red one: the key decodes to 0 and red to
        // 0xffff0000, even when the sheet arrives one byte per read.
        assertArrayEquals(new int[] {0, 0xffff0000}, frame(sheet, 2));
        java.lang.reflect.Method read = Emulator.gameClass("GameCanvas").getDeclaredMethod("readBytes", DataInputStream.class, int.class);
        // readBytes must also collect all three bytes from a stream that yields one byte per read.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) read.invoke(null, new DataInputStream(trickle(new byte[] {1, 2, 3})), 3));
    }

    @Test
    public void whitePixelsTakeTheFillColourOfTheirOwnPosition() throws Exception {
        // Three different fill colours show that each white pixel takes the entry for its own x
        // position, alike for single pixels and for a run.
        int[] fill = {0xff112233, 0xff445566, 0xff778899};
        Object sheet = sheet(new ByteArrayInputStream(SHEET), 0, fill);
        assertArrayEquals("single pixels", fill, frame(sheet, 0));
        assertArrayEquals("a run", fill, frame(sheet, 1));
    }

    @Test
    public void anEffectLeavesTheKeyColourTransparent() throws Exception {
        // The canvas is painted white first, so a key pixel drawn as an opaque colour would show.
        // Only the low 24 bits are compared, which leaves the alpha of the canvas pixel out of the
        // check.
        Object sheet = sheet(new ByteArrayInputStream(SHEET), 2, null);
        Image canvas = Image.createImage(2, 1);
        Graphics g = canvas.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 2, 1);
        sheet.getClass().getDeclaredMethod("drawFrame", Graphics.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(sheet, g, 2, 0, 0, 0, 1);
        assertEquals(0xffffff, pixels(canvas, 2)[0] & 0xffffff);
    }
}
