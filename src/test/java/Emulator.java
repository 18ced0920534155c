import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator inside the test JVM, as the headless launcher does, and reaches
 * the game's classes through the emulator's class loader. One emulator per JVM.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, POUND = 35;
    static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    static Common common;
    static MIDlet midlet;

    private static final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    /** Starts CMIDlet as the user does: the billing stand-in refuses it. */
    static void launch() {
        System.setProperty("java.awt.headless", "true");
        if (common == null) {
            common = new Common(context);
        }
        List<String> params = new ArrayList<>(List.of("--rms", "memory", "--resizableDevice", "240", "320", "CMIDlet"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Launches, switches the billing stand-in to paid (tests only) and starts again, as after a purchase. */
    static void launchPaid() throws Exception {
        launch();
        Field paid = gameClass("kjf.M").getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> canvas() != null, 5000);
    }

    /** Boots with the sound off and skips the splash: the main menu, its intro done. */
    static void toMenu() throws Exception {
        launchPaid();
        waitFor(() -> state() == 1, 20000);
        press(LSK);
        waitFor(() -> state() == 2, 5000);
        press(FIRE);
        waitFor(() -> state() == 5 && (Boolean) get("menuReady"), 10000);
    }

    /** Chooses main menu entry k (0..8) from the menu, wherever its cursor stands. */
    static void menuEntry(int k) throws InterruptedException {
        waitFor(() -> state() == 5 && (Boolean) get("menuReady"), 10000);
        for (int i = (k - (Integer) get("menuCursor") + 9) % 9; i > 0; i--) {
            press(DOWN);
        }
        press(LSK);
    }

    /** On the character ring: takes the centred character and weapon type 0 with its first sub-type. */
    static void pickCharacterAndWeapon() throws InterruptedException {
        waitFor(() -> state() == 8, 10000);
        press(LSK);
        waitFor(() -> state() == 9 && (Integer) get("wheelAnim") == 0, 5000);
        press(LSK);
        waitFor(() -> state() == 10, 5000);
        press(LSK);
    }

    /** A versus fight from the menu, waited on until it is live. */
    static void versusFight() throws InterruptedException {
        menuEntry(2);
        waitFor(() -> state() == 27, 5000);
        press(LSK);
        pickCharacterAndWeapon();
        waitFor(() -> state() == 8, 5000);
        press(LSK);
        waitLive();
    }

    /** Waits for a live round, and for the end of the frame that starts it, which then sets the opponent's vars[9]. */
    static void waitLive() throws InterruptedException {
        waitFor(() -> state() == 15 && p1() != null && integer(p1(), "phase") == 2, 30000);
        frames(1);
    }

    /** The bytes of the game's one saved record. */
    static byte[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("FTG5", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Holds RIGHT until the two fighters stand closer than the given distance. */
    static void walkUpTo(int distance) throws InterruptedException {
        down(RIGHT);
        try {
            waitFor(() -> integer(p2(), "posX") - integer(p1(), "posX") < distance, 10000);
        } finally {
            up(RIGHT);
        }
        waitFor(() -> integer(p1(), "stateId") == 0, 3000);
    }

    /** Sets the opponent's difficulty, vars[9]: 0 leaves it standing. */
    static void opponentLevel(int level) {
        ((int[]) get(p2(), "vars"))[9] = level;
    }

    /** Ends the next round with the opponent out of life, and leaves the tally that follows. */
    static void winRound() throws InterruptedException {
        waitLive();
        opponentLevel(0);
        set(p2(), "life", 0);
        waitFor(() -> state() == 24, 10000);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() != 24, 5000);
    }

    /** Ends the next round with player one out of life. */
    static void loseRound() throws InterruptedException {
        waitLive();
        opponentLevel(0);
        set(p1(), "life", 0);
        waitFor(() -> integer(p1(), "lostRound") == 1, 10000);
    }

    static Object p1() {
        return get("playerOne");
    }

    static Object p2() {
        return get("playerTwo");
    }

    static int p1(String field) {
        return integer(p1(), field);
    }

    static int p2(String field) {
        return integer(p2(), field);
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object canvas() {
        try {
            return field(gameClass("CMIDlet"), "gameView").get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A GameCanvas field, static or of the running canvas. */
    static Object get(String name) {
        try {
            return field(gameClass("GameCanvas"), name).get(canvas());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(gameClass("GameCanvas"), name).set(canvas(), value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object, e.g. of GameCanvas.playerOne. */
    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name) throws Exception {
        Method m = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target);
    }

    static int state() {
        Object c = canvas();
        return c == null ? -1 : (Byte) get("screenState");
    }

    static int integer(Object target, String name) {
        return (Integer) get(target, name);
    }

    /** Presses and releases a key: the game sees it held for one frame. */
    static void press(int key) throws InterruptedException {
        down(key);
        up(key);
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    /** Releases a key, then waits until the game has cleared it, so that a next press is new to it. */
    static void up(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        frames(3);
    }

    static void touch(int x, int y) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerReleased(x, y);
        frames(3);
    }

    static void hold(int key, long millis) throws InterruptedException {
        down(key);
        Thread.sleep(millis);
        up(key);
    }

    /**
     * Waits until the game has begun n more frames (frameTime is set just after the keys are polled).
     * Key events and frames run in turn on the emulator's event thread: a key queued behind a frame
     * is polled by the next one and cleared by the one after, so three frames clear any release.
     * A hidden canvas paints no frames: the wait then ends at its bound.
     */
    static void frames(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        long seen = (Long) get("frameTime");
        while (n > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            long now = (Long) get("frameTime");
            if (now != seen) {
                seen = now;
                n--;
            }
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at screen state " + state());
            }
            Thread.sleep(20);
        }
    }

    /** Saves the 240x320 screen as a PNG under target/screens. */
    static void screenshot(String name) throws Exception {
        Thread.sleep(200);
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(image.getImage(), 0, 0, null);
        File dir = new File("target/screens");
        dir.mkdirs();
        ImageIO.write(out, "png", new File(dir, name + ".png"));
    }
}
