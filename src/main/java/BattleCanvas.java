/*
 * Runs a fighting game on a 176×208 MIDP canvas as a single state machine. The run loop calls
 * repaint about every 83 ms, paint stores the Graphics, and runFrame polls the keys and then
 * dispatches on the static state byte. Each state's handler draws its screen and sets state for
 * the next frame. Menus, selection rings, loading screens, battles, results and endings share
 * static fields (graphics, key masks, camera offsets, sprite sheets, selection, both fighters)
 * instead of passing arguments, so a state's setup frame has to run before its update frames.
 * Resources come from packed files read through loadChunk, music plays from MIDI bytes through
 * MMAPI, and settings and rankings persist in one 71-byte RMS record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static and so shared by every instance. Instance fields hold per-screen
 * counters, the two fighters' sprite sheets and the layout tables.
 */
public final class BattleCanvas extends Canvas implements Runnable, TextResources {
    /**
     * Set by paint at the start of every frame. All the draw helpers read it instead of taking a
     * Graphics argument.
     */
    static Graphics graphics = null;
    /**
     * Filled once by the constructor from resource files; nothing else in this class reads or
     * writes these three tables.
     */
    static short[][] defIndex = null;
    static short[][][] triggerTable = null;
    static short[][][] commandData = null;
    /**
     * The two fighters of the current battle. startBattle links each one as the other's opponent,
     * and resetPlayers sets both to null when leaving for menus.
     */
    static Player2 player1;
    static Player2 player2;
    /**
     * Character indices of player1 and player2. A selection[1] of 6 is tested as a special
     * opponent that gets 140 life and a round timer that does not count down.
     */
    static int[] selection = new int[2];
    /**
     * Battle frame counter, zeroed by startBattle and raised once per updateBattle. It drives the
     * flash colour parity, the energy refill every 10 frames and the 50-frame lockout on pausing.
     */
    static int frameCount = 0;
    /**
     * flashTimer counts frames of a full-screen fill in flashR/G/B. With flashMode 1 drawBattle
     * paints the fill under the fighters; with flashMode 0 updateBattle paints it over them.
     */
    static int flashTimer = 0;
    static int flashMode = 0;
    static int flashR = 0;
    static int flashG = 0;
    static int flashB = 0;
    /**
     * While shakeTicks is positive, updateBattle moves offsetY by shakeAmp in opposite directions
     * on even and odd frames, then zeroes offsetY once the ticks run out.
     */
    static int shakeTicks = 0;
    static int shakeAmp = 0;
    /**
     * While true, updateState and the stateTicks counters of both fighters are skipped.
     * updateBattle clears it once both damageScaleTimers are at or below 0.
     */
    static boolean hitPaused = false;
    /**
     * Current full-screen backdrop. loadImageFromPak replaces it, and drawBackdrop, drawMenuFrame
     * and updateFlash draw it.
     */
    static Image bgImage = null;
    /**
     * One-slot array created by load step 0; loadImageFromPak nulls its slot before decoding a new
     * image.
     */
    static Image[] frameImages = null;
    /**
     * Stream opened by loadChunk and left positioned at the start of the requested chunk. Callers
     * read from it and closeStream closes it.
     */
    static DataInputStream dataStream;
    /**
     * Camera offset added to every fighter, effect and backdrop position. It starts at the screen
     * centre (88, 85) and is zeroed on entering menus and battles.
     */
    static int offsetX = 88;
    static int offsetY = 85;
    /**
     * Seconds left in the round. The HUD prints it as two digits, tens and units, so the values
     * from timeLimits fit.
     */
    static int roundTimer = 99;
    /**
     * Round lengths indexed by timeIdx. With index 2 the countdown never runs and the HUD shows a
     * text in place of digits.
     */
    static int[] timeLimits = new int[]{60, 99, 99};
    /**
     * Current screen. runFrame dispatches on it and each handler sets it for the next frame.
     */
    static byte state = 0;
    /**
     * Marker of where a screen came from: 19 sends the help and exit screens back to the pause
     * menu, and 24 marks battle frames after the stats screen, which skip the HUD and the
     * round-text logic.
     */
    static byte prevState = 0;
    static long now = 0L;
    /**
     * Time of the last one-second tick. startBattle resets it to now so the first second of a
     * round is a whole second.
     */
    long lastSecond;
    /**
     * True only on frames where more than 1000 ms have passed since lastSecond; the round timer
     * counts down on those frames.
     */
    static boolean oneSecondTick = false;
    /**
     * Main-menu cursor 0..8, wrapping both ways. updateMainMenu adds it to stateTick to choose the
     * entry.
     */
    static int slotIndex = 0;
    /**
     * Game mode picked on the main menu. In mode 0 the opponents follow opponentMoves, mode 1
     * draws random opponents and fills the ranking, mode 2 lets both characters be chosen after a
     * difficulty screen, mode 3 runs updateTutorial, and modes 4 and 5 show aboutLines and
     * helpPages.
     */
    static int battleMode = 0;
    /**
     * Set to -1 by main-menu entries 0 and 3. startBattle clears it when it diverts entry 0 into
     * mode 3, and updateTutorial reads it to choose between starting mode 0 and returning to the
     * menu.
     */
    static int cheatFlag = 0;
    int menuSel = 1;
    /**
     * playMusic does nothing while this is false.
     */
    static boolean musicOn = false;
    /**
     * True when the record store held no record. State 1 then resets difficultyIdx and timeIdx to
     * 0 and 1.
     */
    static boolean firstRun = true;
    /**
     * When true, player1.vars[7] is set to 1 at round start and whenever the pause menu changes
     * the setting.
     */
    static boolean autoGuard = false;
    /**
     * Set by the last frame of state 13, so that state 14 restarts its step counter at 1 instead
     * of continuing the old count.
     */
    boolean advanceFlag;
    /**
     * stageIdx selects the battle backdrop and music; prevStage holds the previous value so state
     * 14 reloads the tileset only on a change. A value of -1 means nothing is loaded.
     */
    int prevStage;
    int stageIdx;
    /**
     * First aboutLines entry shown; drawStageResult toggles it between 0 and 8.
     */
    int scrollTop;
    int lineIdx;
    /**
     * Y at which the fighters' shadows are drawn.
     */
    static int groundY = 158;
    /**
     * Set elsewhere to request that music stop; updateBattle stops it on its next frame and clears
     * the flag.
     */
    static boolean stopMusicPending = false;
    static boolean tutorialOn = true;
    /**
     * Per-character clear counts and best scores, saved in the record and shown on the first
     * ranking tab.
     */
    static byte[] charWins = new byte[6];
    static int[] bestScores = new int[6];
    /**
     * Sprite frame ids drawn beside each ranking row. insertRank stores selection[0] + 37, so
     * 37..42 stand for characters 0..5.
     */
    static byte[] rankIds = new byte[]{37, 38, 39, 40, 41, 42};
    /**
     * rankUses and rankScores are the stage counts and scores of the six ranking entries, kept
     * sorted by insertRank.
     */
    static byte[] rankUses = new byte[6];
    static int[] rankScores = new int[6];
    int rankTab = 0;
    /**
     * Chosen on screen 27 for battleMode 2 only; the round start turns it into player2.vars[9] =
     * difficulty × 25 + 25.
     */
    int difficulty;
    /**
     * Opponent order of mode 0, one row per player character and indexed by stages cleared. Each
     * row lists the five other characters once, so a character never meets itself. For example,
     * row 0 gives 3, 2, 1, 4, 5.
     */
    int[][] opponentMoves = new int[][]{{3, 2, 1, 4, 5}, {0, 3, 5, 2, 4}, {3, 5, 4, 1, 0}, {4, 1, 0, 5, 2}, {5, 0, 2, 3, 1}, {2, 4, 1, 0, 3}};
    SpriteSheet p1Sheet;
    SpriteSheet p2Sheet;
    /**
     * Each screen loads its own static sheets and sprites in its setup frame, and later screens
     * release them to free memory before loading the next.
     */
    static SpriteSheet bgSheet = new SpriteSheet();
    static Sprite logoSprite;
    static SpriteSheet splashSheet = new SpriteSheet();
    static SpriteSheet tempSheet = new SpriteSheet();
    static Sprite[] introSprites = new Sprite[2];
    static SpriteSheet fadeSheet = new SpriteSheet();
    static Sprite countdownSprite;
    static SpriteSheet arrowSheet = new SpriteSheet();
    static Sprite arrowSprite;
    static SpriteSheet selectSheet = new SpriteSheet();
    static Sprite[] selectSprites = new Sprite[9];
    static SpriteSheet loadSheet = new SpriteSheet();
    static Sprite loadSprite;
    static SpriteSheet mainSheet = new SpriteSheet();
    static Sprite[] mainSprites = new Sprite[5];
    static SpriteSheet textSheet = new SpriteSheet();
    static Sprite[] textSprites = new Sprite[5];
    static SpriteSheet sheetA = new SpriteSheet();
    static SpriteSheet sheetB = new SpriteSheet();
    static Sprite[] victorySprites = new Sprite[2];
    static SpriteSheet auxSheet = new SpriteSheet();
    static Sprite[] effectSprites = new Sprite[5];
    static SpriteSheet endingSheet = new SpriteSheet();
    static Sprite endingSprite;
    static SpriteSheet effectSheet = new SpriteSheet();
    /**
     * Multi-purpose counter. It is the load step in states 0, 13 and 14, the base to which
     * updateMainMenu adds slotIndex, and the currently picked character on the selection screens.
     */
    int stateTick;
    /**
     * Ending reveal state for drawIntro: endingY is the half-gap between the bars, starCount
     * counts to 5, and endingTick times the stars and the fade.
     */
    int endingY;
    int starCount;
    int endingTick;
    /**
     * The five score lines counted up by drawStats: life, time, full-life flag, vars[35] × 10 and
     * their total.
     */
    int[] statValues;
    int optionSel;
    /**
     * X of the sliding card in updateFlash; it starts at 196, right of the 176-pixel screen.
     */
    int textX;
    int animCounter;
    int scrollX;
    int stageFlag;
    int waitTick;
    int phaseTick;
    /**
     * Progress of the three bars of the current stageData triple in drawIntroScene.
     */
    int[] barFill;
    int fadeCount;
    boolean zoomDone;
    /**
     * Step of drawIntroScene, 0..3.
     */
    static int phase = 0;
    /**
     * Index of the current triple of bar targets in stageData; it starts at 21.
     */
    int introIdx;
    boolean introFlag;
    boolean introEnd;
    /**
     * Pixel shift of character 2's ending frame; fadeOut starts once it passes 118.
     */
    int cmCounter;
    /**
     * Ending counters of drawVictory: per-character phase, frame count, 30-pixel rise, curtain
     * half-size, progress, lift and wipe position.
     */
    int victoryPhase;
    int victoryFrame;
    int victoryRise;
    int curtainSize;
    int victoryProgress;
    int victoryLift;
    int wipeX;
    /**
     * Shared by drawIntro and drawVictory: once set, the bars close and the screen moves on.
     */
    boolean fadeOut;
    /**
     * updateTutorial state: the current lesson, whether it has been passed, and the frames since
     * it was passed.
     */
    int tutStep;
    /**
     * True while a round has not started or has ended. startBattle and the end of a round set it,
     * and round start clears it.
     */
    static boolean roundPaused = false;
    boolean tutPending;
    int tutTimer;
    /**
     * True while a round is live. The round timer counts only while it is set.
     */
    static boolean camFollow = true;
    /**
     * Reset by startBattle and by the round start. While it is set and player1.stateId is 0,
     * updateBattle plays the round-start text.
     */
    static boolean cmdPending = false;
    /**
     * Draw layers from back to front; drawBattle walks them and draws each fighter and effect
     * whose layer matches.
     */
    static int[] layerOrder = new int[]{-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
    /**
     * While set, drawBattle fills the screen red and white on alternate frames instead of drawing
     * the backdrop.
     */
    static boolean flashing = false;
    /**
     * pageCount > 0 selects paged help in drawStageResult, and pageIdx is the page shown.
     */
    int pageCount;
    int pageIdx;
    /**
     * Options saved in the record. difficultyIdx 0..2 sets the opponent's vars[9], and timeIdx
     * 0..2 indexes timeLimits.
     */
    static int difficultyIdx = 0;
    static int timeIdx = 1;
    /**
     * False while the main-menu intro animation plays. The ring is drawn, and entries accept
     * confirm, only once it is true.
     */
    boolean menuReady;
    /**
     * Ring animation: zoomStep is the frames per slide, zoomOffset the frames left with its sign
     * giving the direction, rotIdx the first item shown and rotCount the number of items.
     */
    public static int zoomStep = 0;
    public static int zoomOffset;
    public static int rotIdx = -2;
    public static int rotCount = 9;
    /**
     * Main-menu ring slots as {x, y, frame base, unused here} in a 240×320 layout. There are seven
     * rows because slot i slides toward slot i + 1.
     */
    int[][] menuPos1;
    int[][] menuPos2;
    /**
     * Remembers the last rotation direction; at rest it decides whether five or six slots are
     * drawn.
     */
    static boolean rotDir = true;
    int loadProgress;
    /**
     * dx and dy are the cross-hair's distance to travel to the new slot, and offX and offY how far
     * it has moved so far.
     */
    int dx;
    int dy;
    int offX;
    int offY;
    /**
     * True while the selection screen picks player2's character in battleMode 2.
     */
    boolean selectingAlt;
    /**
     * moveFlag is set once the cross-hair's x has arrived and idleFlag once its y has; the pick
     * marker shows only when both are set.
     */
    boolean moveFlag;
    private boolean selectInit;
    /**
     * Selection-ring slots for characters (barPosA) and for modes (barPosB), in 240×320
     * coordinates with a frame base in the third column.
     */
    int[][] barPosA;
    int[][] barPosB;
    /**
     * Target values (out of 100) of the three stat bars for each character.
     */
    static int[][] barColors = new int[][]{{100, 80, 90}, {80, 60, 60}, {70, 90, 80}, {70, 70, 70}, {80, 70, 100}, {90, 100, 90}};
    /**
     * Current lengths of the three stat bars; they grow by 6 per frame toward barColors.
     */
    int[] barValues;
    /**
     * Cross-hair position of each ring slot in 240×320 coordinates.
     */
    int[][] ringPos;
    /**
     * modeIdx is the mode on the selection ring (0..4) and charIdx its sub-choice; startBattle
     * maps the pair to player1.vars[45].
     */
    static int charIdx = 0;
    static int modeIdx = 0;
    boolean modeChanged;
    /**
     * True while the selection ring shows the five mode entries instead of the six characters.
     */
    boolean inBattleMode;
    /**
     * Ring slot the cross-hair slides from; it starts at 4, which is (2 + 2) % 6 for the initial
     * pick 2.
     */
    int charSlot;
    boolean idleFlag;
    /**
     * Scratch width. drawHud overwrites it for every bar, and drawIntroScene uses it as the
     * half-height of its opening window.
     */
    int barW;
    int scrollX2;
    /**
     * Frames waited after drawStats finishes counting, and the score carried to the ranking or
     * best scores.
     */
    int endTick;
    int resultScore;
    /**
     * HUD anchors for the life bars (barX, barY), energy bars (barX2, barY2) and power gauges
     * (barX3, barY3). player2's bars mirror them from the right edge.
     */
    int barX;
    int barX2;
    int barY;
    int barY2;
    int barX3;
    int barY3;
    /**
     * Tick limits and bar targets read by drawIntroScene and drawVictory.
     */
    static byte[] stageData;
    static Font font;
    static Random random;
    /**
     * pressedKeys and releasedKeys collect bits from the key and pointer callbacks between frames.
     * pollKeys turns them into heldKeys (down now), prevKeys (down last frame) and newKeys (tapped
     * within one frame).
     */
    static int pressedKeys;
    static int releasedKeys;
    static int prevKeys;
    static int heldKeys;
    static int newKeys;
    /**
     * Header cache of loadChunk: the last path read, its chunk count, the header size and each
     * chunk's offset and length.
     */
    static String cachedPath;
    static int numChunks;
    static int[] chunkOffsets;
    static int headerSize;
    static int[] chunkLens;
    /**
     * Sound data loaded at startup, indexed by the ids passed to playMusic.
     */
    static byte[][] musicData;
    static Player player;
    /**
     * Id of the music last started, which showNotify uses to restart it.
     */
    static int playingId;
    /**
     * Save buffer, sized exactly for the record that saveSettings writes.
     */
    static byte[] saveBuf;
    /**
     * Set by hideNotify; while set, paint and the run loop draw nothing.
     */
    static boolean paused;
    static long lastFrameTime;

    /**
     * Sets full-screen mode and reads the animation data and the three command tables before any
     * frame runs.
     */
    public BattleCanvas() {
        this.lastSecond = 0L;
        this.advanceFlag = false;
        this.prevStage = 0;
        this.stageIdx = -1;
        this.scrollTop = 0;
        this.lineIdx = 0;
        this.difficulty = 1;
        this.p1Sheet = new SpriteSheet();
        this.p2Sheet = new SpriteSheet();
        this.stateTick = 0;
        this.endingY = 0;
        this.starCount = 0;
        this.endingTick = 0;
        this.statValues = new int[5];
        this.optionSel = 1;
        this.textX = 196;
        this.animCounter = 0;
        this.scrollX = 0;
        this.stageFlag = 0;
        this.waitTick = 0;
        this.phaseTick = 0;
        this.barFill = new int[]{0, 0, 0};
        this.fadeCount = 0;
        this.zoomDone = false;
        this.introIdx = 21;
        this.introFlag = true;
        this.introEnd = false;
        this.cmCounter = 0;
        this.victoryPhase = 0;
        this.victoryFrame = 0;
        this.victoryRise = 0;
        this.curtainSize = 0;
        this.victoryProgress = 0;
        this.victoryLift = 0;
        this.wipeX = 0;
        this.fadeOut = false;
        this.tutStep = 0;
        this.tutPending = false;
        this.tutTimer = 0;
        this.pageCount = 0;
        this.pageIdx = 0;
        this.menuReady = false;
        this.menuPos1 = new int[][]{{120, 123, 18, 3}, {120, 153, 9, 5}, {120, 193, 0, 0}, {120, 233, 9, 5}, {120, 263, 18, 3}, {120, 283, 18, 3}, {120, 293, 18, 3}};
        this.menuPos2 = new int[][]{{120, 100, 18, 3}, {120, 120, 18, 3}, {120, 150, 9, 5}, {120, 190, 0, 0}, {120, 230, 9, 5}, {120, 260, 18, 3}, {120, 280, 18, 3}};
        this.loadProgress = 0;
        this.selectingAlt = false;
        this.moveFlag = false;
        this.selectInit = true;
        this.barPosA = new int[][]{{60, 145, 33, 0}, {40, 170, 27, 0}, {120, 160, 12, 0}, {200, 170, 27, 0}, {180, 145, 33, 0}, {60, 145, 33, 0}};
        this.barPosB = new int[][]{{60, 145, 54, 0}, {40, 170, 48, 0}, {120, 160, 40, 0}, {200, 170, 48, 0}, {180, 145, 54, 0}, {60, 145, 54, 0}};
        this.barValues = new int[]{0, 0, 0};
        this.ringPos = new int[][]{{188, 68}, {202, 66}, {114, 55}, {209, 64}, {108, 52}, {39, 64}};
        this.modeChanged = false;
        this.inBattleMode = false;
        this.charSlot = 4;
        this.idleFlag = true;
        this.resultScore = 0;
        this.barX = 6;
        this.barX2 = 6;
        this.barY = 30;
        this.barY2 = 45;
        this.barX3 = 14;
        this.barY3 = 194;
        this.setFullScreenMode(true);
        // Animation data is read while state is still 0, so readAnimEntry keeps every id instead
        // of only the two fighters'.
        this.loadAnimData();
        defIndex = ResourceReader.readShortTable("/ModernWarCommondefIndex.bin");
        triggerTable = ResourceReader.readShortTriples("/ModernWarCommontrigger.bin");
        commandData = ResourceReader.readShortTriples2("/ModernWarCommondata.bin");
    }

    /**
     * Does nothing while paused. Otherwise it stores the Graphics for the helpers and runs one
     * frame; an exception is printed and the rest of that frame is skipped.
     */
    public final void paint(Graphics screen) {
        if (!paused) {
            graphics = screen;

            try {
                this.runFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Polls the input once, updates the one-second tick, then runs the handler for the current
     * state. A new state takes effect on the next frame, except where a case falls through.
     */
    private final void runFrame() {
        pollKeys();
        now = System.currentTimeMillis();
        oneSecondTick = false;
        // A tick needs strictly more than 1000 ms. lastSecond jumps to now, so a gap of several
        // seconds still counts as one tick.
        if (now - this.lastSecond > 1000L) {
            oneSecondTick = true;
            this.lastSecond = now;
        }

        switch (state) {
            // Startup screen: the logo on white. Each frame runs the next runLoadStep until it
            // returns -1 at step 11, then waits until stateTick passes 40, about 30 more frames,
            // before freeing the logo and going to state 1.
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                if (logoSprite != null) {
                    this.drawSprite(logoSprite, 88, 104);
                } else {
                    // On the first frame the logo is not loaded yet, so it is loaded here before
                    // the step sequence runs.
                    this.runLoadStep(2);
                }

                try {
                    if (this.runLoadStep(this.stateTick) != -1) {
                        ++this.stateTick;
                    } else {
                        ++this.stateTick;
                        if (this.stateTick > 40) {
                            state = 1;
                            bgImage = null;
                            bgSheet.release();
                            bgSheet = null;
                            logoSprite = null;
                            System.gc();
                        }
                    }

                    return;
                } catch (Exception e) {
                    e.getMessage();
                    return;
                }
            // Two-option start screen; menuSel 0 turns music on. Both key groups toggle menuSel
            // with % 2, because there are only two options.
            case 1:
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.setFont(font);
                graphics.drawString("\u8bf7\u9009\u62e9\u662f\u5426\u6253\u5f00\u58f0\u97f3", 88, 79, 17);
                graphics.drawString("\u662f", 88, 99, 17);
                graphics.drawString("\u5426", 88, 121, 17);
                this.drawSoftKeys(0);
                arrowSprite.draw(graphics, 68, 107 + this.menuSel * 22, 0);
                // heldKeys & ~prevKeys keeps only keys that went down this frame. 513 is 1 | 512,
                // the bits mapKeyCode gives key codes 1 and 50.
                if ((heldKeys & ~prevKeys & 513) != 0) {
                    this.menuSel = (this.menuSel + 1) % 2;
                } else if ((heldKeys & ~prevKeys & 32770) != 0) {
                    this.menuSel = (this.menuSel + 1) % 2;
                }

                // 2097152 is the bit mapKeyCode returns for key code 6, the same bit the
                // bottom-left touch area sends.
                if ((heldKeys & ~prevKeys & 2097152) != 0) {
                    // The stored settings are read first, and musicOn is then overwritten by this
                    // choice and saved, so the answer given here replaces the stored value.
                    this.loadSettings();
                    if (firstRun) {
                        difficultyIdx = 0;
                        timeIdx = 1;
                    }

                    this.endTick = 0;
                    this.scrollX2 = 0;
                    this.barW = 0;
                    musicOn = this.menuSel == 0;
                    saveSettings();
                    splashSheet.release();
                    System.gc();
                    // The result is discarded; the call only advances the shared Random.
                    randomRange(0, 8);
                    state = 3;
                    return;
                }
                break;
            case 2:
                this.showSkipIntro();
                return;
            // Main-menu setup. It frees the battle sheets, reloads the animation data if a battle
            // load dropped animPixels[2], starts music 0, loads the menu backdrop and sprites, and
            // then falls into state 4's reset.
            case 3:
                this.resetPlayers();
                if (Sprite.animPixels[2] == null) {
                    this.loadAnimData();
                }

                playMusic(0, 99, 100);
                offsetX = 0;
                offsetY = 0;
                this.menuReady = false;
                // A blank image is created first; loadBackdropTileset replaces bgImage with the
                // decoded tileset when decoding succeeds.
                bgImage = Image.createImage(176, 208);
                System.gc();
                this.loadBackdropTileset(0, 0);
                mainSheet.loadFromResource("/mainmenu");
                mainSheet.loadImages("/mainmenuP");
                mainSprites[0] = new Sprite(-1, -1, 2, 0, mainSheet, false);
                mainSprites[1] = new Sprite(-1, -1, 2, 2, mainSheet, true);
                mainSprites[2] = new Sprite(-1, -1, 2, 5, mainSheet, false);
                mainSprites[3] = new Sprite(-1, -1, 2, 3, mainSheet, false);
                mainSprites[4] = new Sprite(-1, -1, 2, 4, mainSheet, false);
                // falls through to reset the menu state
            case 4:
                // Entry to the menu without reloading. stateTick has to be 0 here because
                // updateMainMenu adds slotIndex to it to select the entry.
                this.stateTick = 0;
                this.stageIdx = -1;
                this.clearSprites(effectSprites);
                effectSheet.release();
                System.gc();
                state = 5;
                return;
            case 5:
                this.updateMainMenu();
                return;
            case 6:
                this.drawIntroScene();
                return;
            // Character-selection setup. stateTick 2 makes character 2 the first pick; charSlot 4
            // equals (2 + 2) % 6, so the cross-hair starts at rest.
            case 7:
                offsetX = 0;
                offsetY = 0;
                this.scrollX2 = 0;
                this.barW = 0;
                this.resetPlayers();
                bgImage = null;
                mainSheet.release();
                System.gc();
                selectSheet.loadFromResource("/selectplayer");
                selectSheet.loadImages("/selectplayerP");
                selectSprites[0] = new Sprite(-1, -1, 6, -1, selectSheet, true);
                selectSprites[1] = new Sprite(-1, -1, 6, 2, selectSheet, true);
                selectSprites[2] = new Sprite(-1, -1, 6, 17, selectSheet, true);
                selectSprites[3] = new Sprite(-1, -1, 6, 7, selectSheet, true);
                selectSprites[4] = new Sprite(-1, -1, 6, 1, selectSheet, true);
                selectSprites[5] = new Sprite(-1, -1, 6, 9, selectSheet, true);
                selectSprites[6] = new Sprite(-1, -1, 6, 15, selectSheet, true);
                selectSprites[7] = new Sprite(-1, -1, 6, 23, selectSheet, true);
                selectSprites[8] = new Sprite(-1, -1, 6, 26, selectSheet, true);
                this.stateTick = 2;
                this.inBattleMode = false;
                playMusic(1, 99, 100);
                state = 8;
                return;
            case 8:
                this.updateMainMenuSelect();
                return;
            case 9:
                this.updateGameMode();
                return;
            case 10:
                this.updateModeSelect();
                return;
            case 11:
                // Goes straight to loading player1, restarting the load counter.
                this.stateTick = 0;
                state = 13;
                return;
            case 12:
                this.updateFlash();
                return;
            // Loads player1 over eight frames, one step per frame so the loading bar keeps being
            // redrawn. The Player2 is built from p1Sheet before it gets its body sprite, so the
            // steps must stay in this order.
            case 13:
                ++this.stateTick;
                switch (this.stateTick) {
                    case 1:
                        stopMusic();
                        this.clearSprites(mainSprites);
                        this.clearSprites(selectSprites);
                        selectSheet.release();
                        System.gc();
                        break;
                    case 3:
                        effectSheet.loadFromResource("/effect");
                        effectSheet.loadImages("/effectP");
                        break;
                    case 4:
                        this.p1Sheet = new SpriteSheet();
                        this.p1Sheet.loadFromResource(TextResources.charSprite[selection[0]]);
                        this.p1Sheet.loadImages(TextResources.charPortrait[selection[0]]);
                        break;
                    case 5:
                        player1 = new Player2(selection[0], this.p1Sheet);
                        break;
                    case 6:
                        player1.loadData(TextResources.charSprite[selection[0]]);
                        player1.body = new Sprite(-1, -1, selection[0] + 8, 0, this.p1Sheet, true);
                        break;
                    case 7:
                        textSheet.loadFromResource("/wenzi");
                        textSheet.loadImages("/wenziP");
                        textSprites[0] = new Sprite(-1, -1, 5, 2, textSheet, true);
                        textSprites[1] = new Sprite(-1, -1, 5, 0, textSheet, true);
                        textSprites[2] = new Sprite(-1, -1, 5, 0, textSheet, true);
                        textSprites[3] = new Sprite(-1, -1, 5, 0, textSheet, true);
                        textSprites[4] = new Sprite(-1, -1, 5, 0, textSheet, true);
                        break;
                    default:
                        break;
                }

                // Tells state 14 to restart its counter at 1 when it starts.
                this.advanceFlag = true;
                this.drawLoading(16);
                if (this.stateTick > 7) {
                    state = 14;
                    return;
                }
                break;
            // Loads the opponent and the stage over 15 frames; steps 9 to 15 only advance the bar.
            // Other screens enter with stateTick 0, so the first increment gives step 1.
            case 14:
                if (!this.advanceFlag) {
                    ++this.stateTick;
                } else {
                    this.stateTick = 1;
                    this.advanceFlag = false;
                }

                switch (this.stateTick) {
                    case 1:
                        stopMusic();
                        this.clearSprites(mainSprites);
                        this.clearSprites(selectSprites);
                        this.p2Sheet.release();
                        this.p2Sheet = null;
                        if (player2 != null) {
                            player2.unload();
                        }

                        player2 = null;
                        System.gc();
                        // Round counters restart for the new match. Power carries over between
                        // matches only in battleMode 1.
                        player1.roundCount = 0;
                        player1.roundWins = 0;
                        if (battleMode != 1) {
                            player1.power = 0;
                        }
                        break;
                    case 2:
                        if (battleMode == 0) {
                            // Takes the next opponent by stages cleared. For example, character 2
                            // after one cleared stage meets opponentMoves[2][1] = 5.
                            selection[1] = this.opponentMoves[selection[0]][player1.stageCount];
                            break;
                        }

                        if (battleMode == 1) {
                            // Adding 1..5 modulo 6 never repeats the previous opponent: from 4, a
                            // roll of 3 gives 7 % 6 = 1.
                            selection[1] = (selection[1] + randomRange(1, 6)) % 6;
                            break;
                        }

                        if (battleMode == 3) {
                            selection[1] = 1;
                        }
                        break;
                    case 3:
                        this.p2Sheet = new SpriteSheet();
                        this.p2Sheet.loadFromResource(TextResources.charSprite[selection[1]]);
                        this.p2Sheet.loadImages(TextResources.charPortrait[selection[1]]);
                        break;
                    case 4:
                        player2 = new Player2(selection[1], this.p2Sheet);
                        break;
                    case 5:
                        player2.loadData(TextResources.charSprite[selection[1]]);
                        player2.body = new Sprite(-1, -1, selection[1] + 8, 0, this.p2Sheet, true);
                        break;
                    case 6:
                        // stageIdx is first set to selection[1] + 1, which is positive for any
                        // non-negative selection. It is then replaced by randomRange(1, 4), a
                        // value from 1 to 3. Opponent 6 always gets stage 1.
                        this.prevStage = this.stageIdx;
                        if (selection[1] != 6) {
                            this.stageIdx = selection[1] + 1;
                            if (this.stageIdx > 0) {
                                this.stageIdx = randomRange(1, 4);
                            }
                        } else {
                            this.stageIdx = 1;
                        }

                        // A changed stage frees the old backdrop. prevStage -1 keeps the
                        // comparisons in steps 7 and 8 true, so the new tileset is loaded and the
                        // effect sprites are cleared.
                        if (this.prevStage != this.stageIdx && bgImage != null) {
                            this.prevStage = -1;
                            auxSheet.release();
                            bgImage = null;
                        }
                        break;
                    case 7:
                        // The stage music id is stageIdx + 3; playMusic replaces any id above 2
                        // with 0 or 1.
                        playMusic(this.stageIdx + 3, 99, 100);
                        if (this.prevStage != this.stageIdx) {
                            this.loadBackdropTileset(this.stageIdx, 0);
                        }
                        break;
                    case 8:
                        if (this.prevStage != this.stageIdx) {
                            for (int i = 0; i < effectSprites.length; ++i) {
                                effectSprites[i] = null;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // drawLoading(15) fills the bar in 15 frames, the same number of steps run before
                // the switch to state 17.
                this.drawLoading(15);
                if (this.stateTick > 15) {
                    this.stateTick = 0;
                    this.loadProgress = 0;
                    loadSheet.release();
                    state = 17;
                    return;
                }
                break;
            case 15:
                this.updateBattle();
                return;
            case 16:
                this.drawStageResult();
                return;
            case 17:
                this.startBattle();
                return;
            case 18:
                this.drawOptions();
                return;
            case 19:
                this.updatePauseMenu();
                return;
            case 20:
                // Continue screen after a lost match in modes other than 1 and 2; only battleMode
                // 0 draws it or accepts input. menuSel 0 reloads an opponent at the same stage
                // count, and 1 returns to the main menu.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setFont(font);
                if (battleMode == 0) {
                    this.drawSprite(player1.body, 88, 104);
                    graphics.setFont(font);
                    drawOutlinedText("\u7ee7\u7eed\u6e38\u620f", 16777215, 0, 88, 119, 17);
                    drawOutlinedText("\u7ed3\u675f\u6e38\u620f", 16777215, 0, 88, 141, 17);
                    this.drawSoftKeys(0);
                    arrowSprite.draw(graphics, 44, 127 + this.menuSel * 22, 0);
                    if ((heldKeys & ~prevKeys & 513) != 0) {
                        // One key clamps at 0 while the other wraps with % 2.
                        this.menuSel = this.menuSel - 1 > 0 ? this.menuSel - 1 : 0;
                    } else if ((heldKeys & ~prevKeys & 32770) != 0) {
                        this.menuSel = (this.menuSel + 1) % 2;
                    } else if ((heldKeys & ~prevKeys & 2101264) != 0) {
                        if (this.menuSel == 0) {
                            this.stateTick = 0;
                            randomRange(0, 8);
                            state = 14;
                        } else {
                            state = 3;
                        }

                        this.menuSel = 0;
                    }
                }
                break;
            case 21:
                this.drawVictory();
                return;
            case 22:
                this.drawIntro();
                return;
            case 23:
                this.drawConfirmExit();
                return;
            case 24:
                this.drawStats();
                return;
            // Confirmation for returning to the main menu from the pause menu. optionSel starts at
            // 1, so the second choice, back to the pause menu, is preselected.
            case 25:
                this.drawPauseMenu();
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(0, 72, 176, 99);
                this.drawSoftKeys(0);
                graphics.setFont(font);
                arrowSprite.draw(graphics, 104, 111 + this.optionSel * 25, 0);
                // Anchor 20 is Graphics.TOP | LEFT and 17 is HCENTER | TOP.
                drawOutlinedText("\u786e\u8ba4\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 16777215, 0, 22, 79, 20);
                drawOutlinedText("\u662f", 16777215, 0, 118, 104, 20);
                drawOutlinedText("\u5426", 16777215, 0, 118, 129, 20);
                if ((heldKeys & ~prevKeys & 513) != 0) {
                    this.optionSel = this.optionSel - 1 < 0 ? 0 : this.optionSel - 1;
                } else if ((heldKeys & ~prevKeys & 32770) != 0) {
                    this.optionSel = this.optionSel + 1 > 1 ? 1 : this.optionSel + 1;
                } else if ((heldKeys & ~prevKeys & 2101264) != 0) {
                    prevState = 25;
                    if (this.optionSel == 0) {
                        state = 3;
                    } else {
                        state = 19;
                    }

                    this.optionSel = 1;
                }
                break;
            case 26:
                this.drawScoreboard();
                return;
            // Difficulty choice for battleMode 2: menuSel 0..2 becomes this.difficulty and the
            // game moves on to character selection. 4194304 is the bit of key code 7, used as back
            // on every screen.
            case 27:
                this.drawBackdrop();
                this.drawSoftKeys(14);
                arrowSprite.draw(graphics, 58, 69 + this.menuSel * 30, 0);
                graphics.setFont(font);
                // Anchor 65 is Graphics.HCENTER | BASELINE; 16777215 is white and 2829099 the
                // outline colour.
                drawOutlinedText("\u7b80\u5355", 16777215, 2829099, 88, 74, 65);
                drawOutlinedText("\u666e\u901a", 16777215, 2829099, 88, 104, 65);
                drawOutlinedText("\u56f0\u96be", 16777215, 2829099, 88, 134, 65);
                if ((heldKeys & ~prevKeys & 2097152) != 0) {
                    this.difficulty = this.menuSel;
                    state = 7;
                } else if ((heldKeys & ~prevKeys & 4194304) != 0) {
                    this.menuReady = false;
                    mainSprites[0].setAnim(0);
                    state = 4;
                } else if ((heldKeys & ~prevKeys & 513) != 0) {
                    this.menuSel = this.menuSel - 1 < 0 ? 0 : this.menuSel - 1;
                } else if ((heldKeys & ~prevKeys & 32770) != 0) {
                    this.menuSel = this.menuSel + 1 > 2 ? 2 : this.menuSel + 1;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Inserts one result into the six-entry ranking, keeping it sorted.
     */
    private final void insertRank(byte id, byte uses, int score) {
        for (int slot = 0; slot < rankUses.length; ++slot) {
            // The table is ordered by uses, then by score, both descending, and the new entry goes
            // above the first entry it beats. With uses {4,3,3,1,0,0} and scores
            // {900,500,200,50,0,0}, uses 3 with score 300 lands in slot 2. An entry that beats
            // none, or only ties, is dropped.
            if (rankUses[slot] < uses || rankUses[slot] == uses && rankScores[slot] < score) {
                int oldScore = rankScores[slot];
                byte oldId = rankIds[slot];
                byte oldUses = rankUses[slot];
                rankIds[slot] = id;
                rankScores[slot] = score;
                rankUses[slot] = uses;

                // shift the lower entries down by one
                for (int i = rankUses.length - 1; i > slot; --i) {
                    // The shift runs from the bottom up, so each entry is copied before it is
                    // overwritten. slot + 1 takes the saved old values because slot already holds
                    // the new entry, and the last entry falls off.
                    if (i == slot + 1) {
                        rankScores[i] = oldScore;
                        rankIds[i] = oldId;
                        rankUses[i] = oldUses;
                    } else {
                        rankScores[i] = rankScores[i - 1];
                        rankIds[i] = rankIds[i - 1];
                        rankUses[i] = rankUses[i - 1];
                    }
                }

                return;
            }
        }

    }

    /**
     * Two ranking tabs: per-character clears and best scores, or the six insertRank entries. Rows
     * sit 52 + row × 208 / 10 down, that is at 72, 93, 114, 135, 156 and 176. Keys 2052 and 8200
     * both just flip the tab.
     */
    private final void drawScoreboard() {
        this.drawBackdrop();
        this.drawSoftKeys(2);
        graphics.setFont(font);
        int row;
        if (this.rankTab == 0) {
            drawOutlinedText("\u6218\u4e89\u5e8f\u5e55", 16777215, 2829099, 88, 34, 65);
            drawOutlinedText("\u56fd\u5bb6", 16777215, 2829099, 35, 52, 65);
            drawOutlinedText("\u4f7f\u7528\u6b21\u6570", 16777215, 2829099, 83, 52, 65);
            drawOutlinedText("\u6700\u9ad8\u5206", 16777215, 2829099, 141, 52, 65);

            for (row = 1; row <= 6; ++row) {
                mainSprites[0].draw(graphics, 88, 104 + (row - 1) * 22 + 5, 37 + row - 1);
                drawOutlinedText("" + charWins[row - 1], 16777215, 2829099, 88, 52 + row * 208 / 10, 65);
                drawOutlinedText("" + bestScores[row - 1], 16777215, 2829099, 141, 52 + row * 208 / 10, 65);
            }
        } else {
            drawOutlinedText("\u751f\u5b58\u6781\u9650", 16777215, 2829099, 88, 34, 65);
            drawOutlinedText("\u56fd\u5bb6", 16777215, 2829099, 35, 52, 65);
            drawOutlinedText("\u6253\u901a\u4eba\u6570", 16777215, 2829099, 83, 52, 65);
            drawOutlinedText("\u5206\u6570\u699c", 16777215, 2829099, 141, 52, 65);

            for (row = 1; row <= 6; ++row) {
                mainSprites[0].draw(graphics, 88, 104 + (row - 1) * 22 + 5, rankIds[row - 1]);
                graphics.setClip(0, 0, 176, 208);
                drawOutlinedText("" + rankUses[row - 1], 16777215, 2829099, 88, 52 + row * 208 / 10, 65);
                drawOutlinedText("" + rankScores[row - 1], 16777215, 2829099, 141, 52 + row * 208 / 10, 65);
            }
        }

        this.drawSprite(mainSprites[0], 88, 104);
        // Back returns to the menu and restarts its intro animation, so menuReady must be reset.
        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            this.menuReady = false;
            mainSprites[0].setAnim(0);
            state = 4;
        } else if ((heldKeys & ~prevKeys & 2052) != 0) {
            this.rankTab = this.rankTab == 0 ? 1 : 0;
        } else if ((heldKeys & ~prevKeys & 8200) != 0) {
            this.rankTab = this.rankTab == 0 ? 1 : 0;
        }

    }

    /**
     * Letterbox reveal. endingY widens the window by 4 per frame until it reaches 64; then
     * starCount rises every 28 frames to 5, switching the sprite to animation 1. 50 frames later,
     * or on the key, the bars close and state 14 loads the next opponent.
     */
    private final void drawIntro() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        this.drawSprite(endingSprite, 0, 41);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 92 - this.endingY);
        graphics.fillRect(0, 69 + this.endingY, 176, 104);
        if (this.fadeOut) {
            if (this.endingY > 0) {
                this.endingY -= 4;
            } else {
                endingSheet.release();
                this.endingY = 0;
                this.starCount = 0;
                this.endingTick = 0;
                this.fadeOut = false;
                randomRange(0, 8);
                state = 14;
                this.stateTick = 0;
            }
        } else if (this.endingY < 63) {
            this.endingY += 4;
        } else {
            ++this.endingTick;
            if (this.endingTick % 28 == 0 && this.starCount < 5) {
                ++this.starCount;
                if (this.starCount == 5) {
                    endingSprite.setAnim(1);
                    this.endingTick = 0;
                }
            } else if (this.endingTick > 50 && this.starCount == 5) {
                this.fadeOut = true;
            }
        }

        this.drawSoftKeys(16);
        // This tests heldKeys & prevKeys, so the key must be down on two consecutive frames, not
        // merely pressed.
        if ((heldKeys & prevKeys & 2097152) != 0) {
            this.fadeOut = true;
        }

    }

    /**
     * Counts the round's score lines up over the battle scene, one step per frame. Each line waits
     * until the one before it is full, and 50 frames after the total is full, play resumes in
     * state 15.
     */
    private final void drawStats() {
        this.drawBattle();
        graphics.setFont(font);

        int i;
        for (i = 0; i < TextResources.statLabels.length; ++i) {
            drawOutlinedText(TextResources.statLabels[i], 16777215, 255, 30, 52 + i * 35, 36);
            drawOutlinedText("" + this.statValues[i], 16777215, 255, 146, 52 + i * 35, 40);
        }

        // count each score line up in turn
        if (this.statValues[0] < player1.life) {
            // randomRange(5, 20) adds 5..19 per frame and Math.min stops at the target, so a life
            // of 63 is reached in 4 to 13 frames.
            this.statValues[0] = Math.min(this.statValues[0] + randomRange(5, 20), player1.life);
        } else if (this.statValues[1] < roundTimer) {
            this.statValues[1] = Math.min(this.statValues[1] + randomRange(5, 20), roundTimer);
        } else if (player1.life == player1.maxLife && this.statValues[2] != 1) {
            ++this.statValues[2];
        } else if (this.statValues[3] < player1.vars[35] * 10) {
            this.statValues[3] = Math.min(this.statValues[3] + randomRange(55, 100), player1.vars[35] * 10);
        } else if (this.statValues[4] < this.statValues[0] + this.statValues[1] + this.statValues[2] + this.statValues[3]) {
            this.statValues[4] = Math.min(this.statValues[4] + randomRange(55, 100), this.statValues[0] + this.statValues[1] + this.statValues[2] + this.statValues[3]);
        } else {
            ++this.endTick;
            if (this.endTick > 50) {
                this.resultScore = this.statValues[4];
                player1.vars[35] = this.resultScore / 10;
                state = 15;
            }
        }

        // 4112 is 16 | 4096 (key codes 5 and 53). Before the counting ends it fills every line at
        // once; afterwards it leaves at once.
        if ((heldKeys & ~prevKeys & 4112) != 0) {
            if (this.endTick > 0) {
                state = 15;
            } else {
                this.statValues[0] = player1.life;
                this.statValues[1] = roundTimer;
                this.statValues[3] = player1.vars[35] * 10;
                this.statValues[4] = this.statValues[0] + this.statValues[1] + this.statValues[2] + this.statValues[3];
            }
        }

        // On leaving, resultScore is recomputed as life + time + statValues[3], so the full-life
        // flag is not part of it, and vars[35] keeps a tenth. For example, 80 + 45 + 300 = 425
        // leaves vars[35] = 42.
        if (state == 15) {
            prevState = 24;
            player1.control = 0;
            this.endTick = 0;
            this.resultScore = player1.life + roundTimer + this.statValues[3];
            player1.vars[35] = this.resultScore / 10;

            for (i = 0; i < this.statValues.length; ++i) {
                this.statValues[i] = 0;
            }
        }

    }

    /**
     * Exit confirmation with the second choice preselected. Yes ends the MIDlet; no goes back to
     * the pause menu if the exit was chosen there, otherwise to the main menu.
     */
    private final void drawConfirmExit() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        drawOutlinedText("\u786e\u8ba4\u662f\u5426\u7ed3\u675f\u6e38\u620f", 16777215, 0, 88, 79, 17);
        this.drawSoftKeys(0);
        arrowSprite.draw(graphics, 100, 111 + this.optionSel * 25, 0);
        drawOutlinedText("\u662f", 16777215, 0, 118, 104, 20);
        drawOutlinedText("\u5426", 16777215, 0, 118, 129, 20);
        if ((heldKeys & ~prevKeys & 513) != 0) {
            this.optionSel = this.optionSel - 1 < 0 ? 0 : this.optionSel - 1;
        } else if ((heldKeys & ~prevKeys & 32770) != 0) {
            this.optionSel = this.optionSel + 1 > 1 ? 1 : this.optionSel + 1;
        } else if ((heldKeys & ~prevKeys & 2101264) != 0) {
            if (this.optionSel == 0) {
                CMIDlet.instance.notifyDestroyed();
            } else if (prevState == 19) {
                prevState = 23;
                state = 19;
            } else {
                state = 4;
            }

            this.optionSel = 1;
        }

    }

    /**
     * Character card before a mode-0 match. The card slides in, then stageFlag counts to 3 at one
     * step per 10 frames; after that the countdown sprite plays, and holding the confirm bit (not
     * edge-tested) starts loading player1.
     */
    private final void updateFlash() {
        int character = selection[0];
        graphics.drawImage(bgImage, 0, 0, 20);
        countdownSprite.draw(graphics, this.textX, 30, 12 + character);
        if (this.textX > 35) {
            // Positions go 196, 176, ..., 36, 16: the last step passes 35, so the card comes to
            // rest at 16.
            this.textX -= 20;
        } else {
            ++this.animCounter;
            if (this.animCounter % 10 == 0 && this.stageFlag < 3) {
                ++this.stageFlag;
                if (this.stageFlag == 3) {
                    this.animCounter = 0;
                }
            }

            graphics.setClip(0, 0, 176, 208);
            if (this.stageFlag == 3) {
                ++this.animCounter;
                this.drawSprite(countdownSprite, 88, 104);
                // Once stageFlag is 3, animCounter rises by two per frame (here and above) and by
                // one more inside this window. It reads 3, 5, 7, 9, 11, so animation 1 is set on a
                // single frame and the next frame clips to the lower half.
                if (this.animCounter >= 10 && this.animCounter <= 13) {
                    countdownSprite.setAnim(1);
                    ++this.animCounter;
                } else if (this.animCounter > 13) {
                    graphics.setClip(0, 104, 176, 69);
                }
            }
        }

        this.drawSoftKeys(16);
        // scrollX is kept within 0..156 in steps of 2 while the keys are held.
        if ((heldKeys & 32770) != 0 && this.scrollX < 156) {
            this.scrollX += 2;
        }

        if ((heldKeys & 513) != 0 && this.scrollX > 0) {
            this.scrollX -= 2;
        }

        if ((heldKeys & 2097152) != 0 && this.stageFlag == 3) {
            this.textX = 196;
            this.animCounter = 0;
            this.scrollX = 0;
            this.stageFlag = 0;
            this.stateTick = 0;
            state = 13;
            fadeSheet.release();
        }

    }

    /**
     * Intro scene in four phases. Phase 0 shows the backdrop for 248 frames, phases 1 and 2 count
     * to the limits in stageData, and phase 3 opens a window, slides in a second picture and fills
     * three bars per text triple while the text key steps through the triples.
     */
    private final void drawIntroScene() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        if (phase != 3) {
            graphics.drawImage(bgImage, 0, 0, 20);
        }

        int i;
        if (phase == 0) {
            graphics.setClip(0, 54, 176, 100);
            ++this.phaseTick;
            if (this.phaseTick > 248) {
                phase = 1;
                this.phaseTick = 0;
            }
        } else if (phase == 1) {
            ++this.waitTick;
            // stageData supplies the tick limits of phases 1 and 2 (entries 17, 18 and 19) and the
            // bar targets from entry 21 on.
            if (this.phaseTick < stageData[17]) {
                ++this.phaseTick;
            } else if (this.waitTick > 30) {
                phase = 2;
                this.phaseTick = 0;
                this.waitTick = 0;
            }
        } else if (phase == 2) {
            ++this.waitTick;
            if (this.fadeCount < stageData[18]) {
                ++this.fadeCount;
            }

            if (this.phaseTick < stageData[19] && this.fadeCount >= stageData[18]) {
                ++this.phaseTick;
            }

            if (this.phaseTick >= stageData[19] && this.fadeCount >= stageData[18] && this.waitTick > 50) {
                this.phaseTick = 0;
                this.fadeCount = 0;
                phase = 3;
                this.waitTick = 0;
            }
        } else if (phase == 3) {
            if (this.scrollX2 < 176) {
                this.drawSprite(introSprites[0], 0, 52);
            }

            graphics.setClip(0, 0, 176, 208);
            // Two black rectangles leave a window 2 × barW high centred on y 52; barW grows by 2
            // per frame to 90.
            graphics.fillRect(0, 0, 176, 52 - this.barW);
            graphics.fillRect(0, 52 + this.barW, 176, 104);
            if (this.barW < 90) {
                this.barW += 2;
            } else if (this.barW >= 92) {
                if (this.barW < 94 && this.waitTick > 10) {
                    this.barW += 2;
                } else if (!this.zoomDone) {
                    ++this.waitTick;
                }
            }

            if (this.introIdx == 45 || this.zoomDone) {
                // Once introIdx reaches 45 the second picture slides in: scrollX2 grows by 40 per
                // frame, a black rectangle follows its edge, and past 528 the slide is done.
                if (this.scrollX2 > 352) {
                    this.drawSprite(introSprites[1], 0, 52);
                } else if (this.scrollX2 > 176) {
                    introSprites[1].draw(graphics, 0, 52, 22);
                }

                if (this.scrollX2 > 528) {
                    this.zoomDone = true;
                }

                if (!this.zoomDone) {
                    this.waitTick = 0;
                    this.scrollX2 += 40;
                }

                graphics.fillRect(-176 + this.scrollX2, 0, 176, 208);
            }

            if (this.zoomDone) {
                ++this.waitTick;
            }

            graphics.setClip(0, 0, 176, 208);
            if (this.waitTick > 0) {
                // The bars fill one at a time: the second starts only when the first reaches
                // stageData[introIdx], and so on.
                if (this.barFill[0] < stageData[this.introIdx]) {
                    ++this.barFill[0];
                } else if (this.barFill[1] < stageData[this.introIdx + 1]) {
                    ++this.barFill[1];
                } else if (this.barFill[2] < stageData[this.introIdx + 2]) {
                    ++this.barFill[2];
                } else if (this.introIdx > 51) {
                    this.introEnd = true;
                }
            }
        }

        this.drawSoftKeys(16);
        if ((heldKeys & ~prevKeys & 4112) != 0) {
            if (phase == 3 && !this.introEnd && this.waitTick > 0) {
                if (this.barFill[0] >= stageData[this.introIdx] && this.barFill[1] >= stageData[this.introIdx + 1]) {
                    for (i = 0; i < 3; ++i) {
                        this.barFill[i] = 0;
                    }

                    // From 21 the index steps by 3 and is bumped by 1 at 24, 28, 32, 36, 40, 44,
                    // 48 and 52, so the triples start at 21, 25, 29, ..., 53. Past 51 it stops
                    // moving and introEnd is set.
                    if (this.introIdx < 51) {
                        this.introIdx += 3;
                    }

                    if (this.introIdx == 20 || this.introIdx == 28 || this.introIdx == 36 || this.introIdx == 40 || this.introIdx == 48) {
                        this.introFlag = true;
                        ++this.introIdx;
                        return;
                    }

                    if (this.introIdx == 24 || this.introIdx == 32 || this.introIdx == 44 || this.introIdx == 52) {
                        this.introFlag = false;
                        ++this.introIdx;
                        return;
                    }
                } else {
                    // Pressing before the bars are full completes the current triple instead of
                    // moving on.
                    this.barFill[0] = stageData[this.introIdx];
                    this.barFill[1] = stageData[this.introIdx + 1];
                    this.barFill[2] = stageData[this.introIdx + 2];
                    if (this.introIdx > 51) {
                        this.introEnd = true;
                        return;
                    }
                }
            }
        } else if ((heldKeys & ~prevKeys & 2097152) != 0) {
            // Confirm skips to the next phase. In phase 3 it goes to character selection and
            // resets every counter so the scene can play again.
            if (phase < 3) {
                ++phase;
                this.phaseTick = 0;
                this.fadeCount = 0;
                this.waitTick = 0;
                return;
            }

            state = 7;
            this.barW = 0;
            this.scrollX2 = 0;
            this.phaseTick = 0;
            this.fadeCount = 0;
            this.waitTick = 0;
            this.zoomDone = false;
            this.introEnd = false;
            this.introFlag = true;

            for (i = 0; i < 3; ++i) {
                this.barFill[i] = 0;
            }

            phase = 0;
            this.introIdx = 21;
        }

    }

    /**
     * Ending scene chosen by selection[0]. Black bars open from curtainSize 28 to 100, the picture
     * then rises 30 pixels, and a character-specific sequence runs until fadeOut. The bars then
     * close to 10 and the main menu returns with every counter reset.
     */
    private final void drawVictory() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (this.victoryRise >= 30) {
            ++this.victoryFrame;
            switch (selection[0]) {
                case 1:
                    // Character 1 shows its first picture until phase 3, where wipeX sweeps a
                    // black rectangle across at 15 per frame. It then shows the second picture,
                    // which in phase 6 lifts by 2 per frame up to 104.
                    if (this.victoryPhase <= 3 && this.wipeX <= 176) {
                        this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                        if (this.victoryPhase == 3) {
                            this.wipeX += 15;
                        }
                    } else {
                        if (this.victoryPhase == 6) {
                            if (this.victoryLift < 104) {
                                this.victoryLift += 2;
                            } else if (this.victoryFrame % 50 == 1) {
                                this.fadeOut = true;
                            }

                            this.drawSprite(victorySprites[1], 0, 69 - this.victoryRise - this.victoryLift);
                        } else {
                            this.drawSprite(victorySprites[1], 0, 69 - this.victoryRise);
                        }

                        if (this.wipeX <= 352) {
                            this.wipeX += 15;
                        }
                    }

                    graphics.setClip(0, 0, 176, 164);
                    graphics.fillRect(-176 + this.wipeX, 0, 176, 164);
                    break;
                case 2:
                    victorySprites[0].draw(graphics, 0, 69 - this.victoryRise, 0);
                    // The second frame is shifted right by cmCounter pixels, one more each frame.
                    victorySprites[0].draw(graphics, this.cmCounter, 69 - this.victoryRise, 1);
                    ++this.cmCounter;
                    break;
                case 3:
                    victorySprites[0].draw(graphics, 0, 69 - this.victoryRise, 3);
                    this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                    break;
                case 5:
                    if (this.victoryProgress < 136) {
                        victorySprites[0].draw(graphics, 0, 69 - this.victoryRise, 0);
                        break;
                    }

                    this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                    break;
                default:
                    this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                    break;
            }
        } else {
            switch (selection[0]) {
                case 0:
                    this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                    break;
                case 1:
                    this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                    break;
                case 2:
                case 4:
                case 5:
                    victorySprites[0].draw(graphics, 0, 69 - this.victoryRise, 0);
                    break;
                case 3:
                    victorySprites[0].draw(graphics, 0, 69 - this.victoryRise, 3);
                    this.drawSprite(victorySprites[0], 0, 69 - this.victoryRise);
                    break;
                default:
                    break;
            }
        }

        graphics.setClip(0, 0, 176, 208);
        // The bars cover everything outside a window whose height comes from curtainSize.
        graphics.fillRect(0, 0, 176, 157 - this.curtainSize);
        graphics.fillRect(0, 69 + this.curtainSize, 176, 208);
        if (this.fadeOut) {
            if (this.curtainSize > 10) {
                this.curtainSize -= 2;
            } else {
                state = 3;
                this.victoryPhase = 0;
                this.victoryFrame = 0;
                this.victoryProgress = 0;
                this.wipeX = 0;
                this.victoryLift = 0;
                this.curtainSize = 0;
                this.victoryRise = 0;
                this.fadeOut = false;
            }
        } else {
            // The per-character steps start only once the bars are more than 70 open.
            if (this.curtainSize > 70) {
                graphics.setClip(0, 0, 176, 208);
                switch (selection[0]) {
                    case 0:
                        if (this.victoryProgress < 44) {
                            this.victoryProgress += 2;
                        } else if (this.victoryFrame % 68 == 1) {
                            this.fadeOut = true;
                        }
                        break;
                    case 1:
                        if (this.victoryPhase == 0) {
                            if (this.victoryProgress < 44) {
                                this.victoryProgress += 2;
                            }
                        }

                        // Phase 0 advances once the progress reaches 44, on a frame where
                        // victoryFrame % 50 == 1; phases 1, 2, 4 and 5 advance every 45 frames;
                        // phase 3 advances when the wipe passes 352. Restarting victoryFrame at 2
                        // puts the next 45-frame match 44 frames later.
                        if (this.victoryPhase == 0 && this.victoryProgress >= 44 && this.victoryFrame % 50 == 1 || this.victoryPhase != 0 && this.victoryPhase != 3 && this.victoryPhase < 6 && this.victoryFrame % 45 == 1 || this.victoryPhase == 3 && this.wipeX > 352) {
                            ++this.victoryPhase;
                            this.victoryFrame = 2;
                        }
                        break;
                    case 2:
                        if (this.victoryProgress < 44) {
                            this.victoryProgress += 2;
                        } else if (this.cmCounter > 118) {
                            this.fadeOut = true;
                        }
                        break;
                    case 3:
                        graphics.setClip(0, 164, 176, 208);
                        if (this.victoryProgress < 176) {
                            ++this.victoryProgress;
                        } else {
                            this.fadeOut = true;
                        }
                        break;
                    case 4:
                        // victoryPhase rises every 38 frames until 2; the next 38-frame mark
                        // starts fadeOut.
                        if (this.victoryPhase < 2 && this.victoryFrame % 38 == 1) {
                            ++this.victoryPhase;
                        } else if (this.victoryFrame % 38 == 1) {
                            this.fadeOut = true;
                        }

                        if (this.victoryPhase == 0) {
                            for (int i = 0; i < stageData[56]; ++i) {
                            }
                        }
                        break;
                    case 5:
                        graphics.setClip(0, 164, 176, 208);
                        if (this.victoryProgress < 116) {
                            this.victoryProgress += 2;
                        } else {
                            ++this.victoryProgress;
                        }

                        if (this.victoryProgress > 178) {
                            this.fadeOut = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            // curtainSize opens by 2 per frame to 100, and only then does victoryRise climb to 30.
            if (this.curtainSize < 100) {
                this.curtainSize += 2;
            } else if (this.victoryRise < 30) {
                ++this.victoryRise;
            }
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(font);
        drawOutlinedText("\u606d\u559c\u60a8\u5df2\u901a\u5173", 16777215, 2829099, 88, 40, 17);
        this.drawSoftKeys(16);
        // Confirm skips the scene only after the bars are fully open.
        if ((heldKeys & ~prevKeys & 2097152) != 0 && this.curtainSize >= 100) {
            this.fadeOut = true;
        }

    }

    /**
     * Runs the lessons of battleMode 3. The prompt for tutStep is shown until the lesson is
     * passed, each lesson is passed by player1 reaching one stateId, and after 20 frames (40 for
     * step 6) the next lesson starts or the mode ends.
     */
    private final void updateTutorial() {
        // The round stays paused for the first 10 frames.
        if (frameCount > 10) {
            roundPaused = false;
            camFollow = true;
            cmdPending = false;
        }

        if (this.tutTimer == 0) {
            graphics.setFont(font);
            drawOutlinedText(TextResources.tutorialPrompts[this.tutStep], 16777215, 2829099, 2, 69, 20);
        }

        if (this.tutPending) {
            ++this.tutTimer;
            // Step 6 is set only by the confirm key in updateBattle, together with a timer of 40,
            // so that key ends the mode on the next frame. The back key sets the timer to 20,
            // which skips the current lesson on the next frame.
            if (this.tutTimer > 20 && this.tutStep < 6 || this.tutTimer > 40 && this.tutStep == 6) {
                // Passing step 5, or step 6, ends the mode. From main-menu entry 0 (cheatFlag
                // cleared by startBattle) the first mode-0 match loads; from entry 3 (cheatFlag
                // still -1) the main menu returns.
                if (this.tutStep > 4) {
                    if (cheatFlag == 0) {
                        battleMode = 0;
                        player1.power = 0;
                        player1.vars[35] = 0;
                        this.stateTick = 0;
                        randomRange(0, 8);
                        state = 14;
                    } else {
                        state = 3;
                    }
                } else {
                    ++this.tutStep;
                }

                this.tutTimer = 0;
                this.tutPending = false;
            }
        }

        // Energy and power are refilled every frame, vars[6] to 100 and power to 3000.
        player1.vars[6] = 100;
        player1.power = 3000;
        // each lesson completes when the player performs the expected action
        if (player1.attackFlag == 1 || player1.inputFlags[0] == 1 || player1.inputFlags[1] == 1 || this.tutStep == 5 || this.tutStep == 4) {
            // Steps 0, 1 and 4 need the current stateId. Steps 2, 3 and 5 also accept prevStateId,
            // so the check still passes on frames after that state ended.
            if (this.tutStep == 0) {
                if (player1.stateId == 1020) {
                    this.tutPending = true;
                    return;
                }
            } else if (this.tutStep == 1) {
                if (player1.stateId == 2020) {
                    this.tutPending = true;
                    return;
                }
            } else if (this.tutStep == 2) {
                if (player1.stateId == 7100 || player1.prevStateId == 7100) {
                    this.tutPending = true;
                    return;
                }
            } else if (this.tutStep == 3) {
                if (player1.stateId == 4100 || player1.prevStateId == 4100) {
                    this.tutPending = true;
                    return;
                }
            } else if (this.tutStep == 4) {
                if (player1.stateId == 1600) {
                    this.tutPending = true;
                    return;
                }
            } else if (this.tutStep == 5 && (player1.prevStateId == 1400 || player1.stateId == 1400)) {
                this.tutPending = true;
            }
        }

    }

    /**
     * Sets up one round: life, links between the fighters, start positions, timer and the round
     * text. It then hands over to updateBattle, which releases the fighters when the text ends.
     */
    private final void startBattle() {
        // With tutorialOn, main-menu entry 0 (cheatFlag -1) runs mode 3 first. cheatFlag is
        // cleared so that the end of the tutorial starts mode 0.
        if (tutorialOn && battleMode == 0 && cheatFlag != 0) {
            cheatFlag = 0;
            battleMode = 3;
        }

        // In battleMode 1, player1's life carries over from the previous match.
        if (battleMode != 1) {
            player1.life = 100;
        }

        if (selection[1] == 6) {
            player2.life = 140;
        } else {
            player2.life = 100;
        }

        player2.vars[9] = 0;
        player2.vars[7] = 0;
        player1.vars[7] = 0;
        this.lastSecond = now;
        offsetX = 0;
        offsetY = 0;
        player1.opponent = player2;
        player2.opponent = player1;
        // player1.vars[45] comes from the mode on the selection ring and its sub-choice charIdx.
        // Mode 0 gives 6, 7 or 8, mode 1 gives 5, mode 2 gives 9, mode 3 gives 2, 1 or 0, and mode
        // 4 gives 3 or 4. battleMode 3 always uses 2.
        if (battleMode == 3) {
            player1.vars[45] = 2;
        } else {
            switch (modeIdx) {
                case 0:
                    player1.vars[45] = charIdx == 0 ? 6 : (charIdx == 1 ? 7 : 8);
                    break;
                case 1:
                    player1.vars[45] = 5;
                    break;
                case 2:
                    player1.vars[45] = 9;
                    break;
                case 3:
                    player1.vars[45] = charIdx == 0 ? 2 : (charIdx == 1 ? 1 : 0);
                    break;
                case 4:
                    player1.vars[45] = charIdx == 0 ? 3 : 4;
                    break;
                default:
                    break;
            }
        }

        // player2 gets a random value from 0 to 9.
        player2.vars[45] = randomRange(0, 10);
        player1.facing = 1;
        player2.facing = -1;
        player2.scale = 2;
        player2.phase = 1;
        player1.phase = 1;
        player1.wonRound = 0;
        player1.drewRound = 0;
        player1.control = 0;
        player1.lostRound = 0;
        player2.wonRound = 0;
        player2.drewRound = 0;
        player2.control = 0;
        player2.lostRound = 0;
        player2.nextState = 190;
        player1.nextState = 190;
        // Fighters start 56 pixels either side of the screen centre: x 32 and 144, since offsetX
        // is 0.
        player1.stageX = 88 + offsetX - 56;
        player2.stageX = 88 + offsetX + 56;
        player2.posY = 155;
        player1.posY = 155;
        camFollow = false;
        cmdPending = false;
        // timeIdx picks 60 or 99 seconds.
        roundTimer = timeLimits[timeIdx];
        frameCount = 0;
        this.scrollX2 = 0;
        player2.stateTicks = 0;
        player1.stateTicks = 0;
        // The round begins paused; updateBattle releases it when the round-start text has
        // finished.
        roundPaused = true;
        if (this.stageIdx != 4 && this.stageIdx == 5) {
            this.endTick = 0;
        }

        // Round text: animation 3 in mode 1, otherwise 0..2 by round number; from the fourth round
        // on the previous animation is kept.
        if (battleMode == 1) {
            textSprites[0].setAnim(3);
        } else if (player1.roundCount < 3) {
            textSprites[0].setAnim(0 + player1.roundCount);
        }

        state = 15;
    }

    /**
     * Help and about screen. With pages, confirm steps through helpPages, wrapping to page 1 (page
     * 0 in mode 4). Without pages, confirm toggles between the two eight-line halves of
     * aboutLines. Back returns to the pause menu or the main menu.
     */
    private final void drawStageResult() {
        if (prevState == 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        } else {
            this.drawBackdrop();
        }

        if (this.pageCount > 0) {
            if ((heldKeys & ~prevKeys & 2097152) != 0) {
                ++this.pageIdx;
                if (this.pageIdx >= this.pageCount) {
                    this.pageIdx = 1;
                    if (battleMode == 4) {
                        this.pageIdx = 0;
                    }
                }
            }

            this.drawSoftKeys(12);
        } else {
            if ((heldKeys & ~prevKeys & 2097152) != 0) {
                if (this.scrollTop == 0) {
                    this.scrollTop = 8;
                } else {
                    this.scrollTop = 0;
                }
            }

            this.drawSoftKeys(2);
            this.drawSoftKeys(12);
        }

        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            this.stateTick = 0;
            if (prevState == 19) {
                prevState = 16;
                state = 19;
            } else {
                this.menuReady = false;
                mainSprites[0].setAnim(0);
                state = 4;
            }
        }

        graphics.setFont(font);
        if (battleMode != 5 && prevState != 19) {
            if (battleMode == 4) {
                for (int line = this.scrollTop; line < (this.scrollTop + 8 > TextResources.aboutLines.length ? TextResources.aboutLines.length : this.scrollTop + 8); ++line) {
                    if (line >= 8) {
                        this.lineIdx = line - 8;
                    } else {
                        this.lineIdx = line;
                    }

                    drawOutlinedText(TextResources.aboutLines[line], 16777215, 0, 88, 3 + this.lineIdx * 18, 17);
                }
            }
        } else if (this.pageIdx == 0) {
            // Page 0 draws a grid and the key label of each touch area.
            graphics.setColor(16777215);
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 168, 176, 168);
            graphics.drawLine(0, 168, 176, 168);
            graphics.drawLine(58, 0, 58, 208);
            graphics.drawLine(118, 0, 118, 208);
            drawOutlinedText("\u89e6\u6478\u533a\u5e2e\u52a9", 16777215, 0, 88, 5, 17);
            drawOutlinedText("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 16777215, 0, 88, 200, 17);
            drawOutlinedText("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 16777215, 0, 88, 220, 17);
            drawOutlinedText("1\u952e", 16777215, 0, 29, 35, 17);
            drawOutlinedText("3\u952e", 16777215, 0, 147, 35, 17);
            drawOutlinedText("#\u952e", 16777215, 0, 88, 35, 17);
            drawOutlinedText("5\u952e", 16777215, 0, 29, 104, 17);
            drawOutlinedText("2\u952e", 16777215, 0, 147, 104, 17);
            drawOutlinedText("*\u952e", 16777215, 0, 88, 104, 17);
            drawOutlinedText("7\u952e", 16777215, 0, 34, 188, 17);
            drawOutlinedText("9\u952e", 16777215, 0, 142, 188, 17);
            drawOutlinedText("0\u952e", 16777215, 0, 88, 188, 17);
        } else {
            for (int line = 0; line < TextResources.helpPages[this.pageIdx].length; ++line) {
                drawOutlinedText(TextResources.helpPages[this.pageIdx][line], 16777215, 0, 88, 3 + line * 18, 17);
            }
        }

    }

    /**
     * Draws the battle scene and, outside the pause menu, runs the grab and hitbox checks and
     * advances each fighter's stateTicks. drawPauseMenu and drawStats reuse it, and the state !=
     * 19 guard keeps combat from advancing behind the pause menu.
     */
    private final void drawBattle() {
        if (flashing) {
            graphics.setClip(0, 0, 176, 208);
            // Alternates red and white by frame parity, so flashing blinks at half the frame rate.
            if (frameCount % 2 == 0) {
                graphics.setColor(248, 0, 0);
                graphics.fillRect(0, 0, 176, 208);
            } else {
                graphics.setColor(248, 248, 248);
                graphics.fillRect(0, 0, 176, 208);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            offsetY = 0;
            this.drawBackdrop();
        }

        graphics.setClip(0, 0, 176, 208);
        if (flashTimer > 0 && flashMode == 1) {
            graphics.setColor(flashR, flashG, flashB);
            graphics.fillRect(0, 0, 176, 208);
            --flashTimer;
        }

        player2.projectileCount = 0;
        player1.projectileCount = 0;

        // draw fighters and their effects back to front by layer
        for (int layer = 0; layer < layerOrder.length; ++layer) {
            // A fighter is drawn with an elliptical shadow under it when its drawLayer matches
            // this step. The effects of both fighters on the same layer follow, so higher layers
            // cover lower ones.
            if (player1.drawLayer == layerOrder[layer]) {
                graphics.setColor(0);
                graphics.setClip(player1.posX + offsetX - 20, groundY + 5, 40, 5);
                graphics.fillArc(player1.posX + offsetX - 20, groundY + 5, 40, 5, 0, 360);
                this.drawSprite(player1.body, player1.posX + offsetX, player1.posY + offsetY + 10, player1.facing < 0);
            }

            if (player2.drawLayer == layerOrder[layer]) {
                graphics.setColor(0);
                graphics.setClip(player2.posX + offsetX - 20, groundY + 5, 40, 5);
                graphics.fillArc(player2.posX + offsetX - 20, groundY + 5, 40, 5, 0, 360);
                this.drawSprite(player2.body, player2.posX + offsetX, player2.posY + offsetY + 10, player2.facing < 0);
            }

            this.drawLayerEffects(player1, layer);
            this.drawLayerEffects(player2, layer);
        }

        this.drawHurtSprites(player1);
        this.drawHurtSprites(player2);
        if (state != 19) {
            // A fighter whose defaultHit[1] is 216, 220 or 224 has its checks run first, and the
            // other's checks run only if that fighter's attackFlag is not positive. When both are
            // in that set, neither check runs; when neither is, player1 goes first.
            if (player1.defaultHit[1] != 216 && player1.defaultHit[1] != 220 && player1.defaultHit[1] != 224 || player2.defaultHit[1] != 216 && player2.defaultHit[1] != 220 && player2.defaultHit[1] != 224) {
                if (player2.defaultHit[1] != 216 && player2.defaultHit[1] != 220 && player2.defaultHit[1] != 224) {
                    player1.checkGrab();
                    player1.updateHitboxes();
                    if (player1.defaultHit[1] != 216 && player1.defaultHit[1] != 220 && player1.defaultHit[1] != 224 || player1.attackFlag <= 0) {
                        player2.checkGrab();
                        player2.updateHitboxes();
                    }
                } else {
                    player2.checkGrab();
                    player2.updateHitboxes();
                    if (player2.attackFlag <= 0) {
                        player1.checkGrab();
                        player1.updateHitboxes();
                    }
                }
            }

            // stateTicks advances only when the fighter has no stun or hitstun left and hit-stop
            // is off.
            if (player1.stunTimer <= 0 && player1.hitstunLeft <= 0 && !hitPaused) {
                ++player1.stateTicks;
            }

            if (player2.stunTimer <= 0 && player2.hitstunLeft <= 0 && !hitPaused) {
                ++player2.stateTicks;
            }

        }
    }

    /**
     * One battle frame. It handles pause and timer input, updates both fighters, advances the
     * hit-stop, draws the scene, flash, shake and HUD, runs the tutorial in mode 3, plays the
     * round start and end texts, and decides round and match results.
     */
    private final void updateBattle() {
        // Confirm opens the pause menu, except in mode 3 and in the first 50 frames of a round.
        if (battleMode != 3 && (heldKeys & ~prevKeys & 2097152) != 0 && frameCount > 50) {
            this.menuSel = 0;
            state = 19;
        }

        // The timer counts down once per second only while the round is live, and never with
        // timeIdx 2, in mode 3, in player1 phase 3 or against opponent 6. It stops at 0.
        if (oneSecondTick && camFollow && timeIdx != 2 && battleMode != 3 && player1.phase != 3 && selection[1] != 6) {
            --roundTimer;
            if (roundTimer <= 0) {
                roundTimer = 0;
            }
        }

        // Every 10th frame both fighters regain 2 energy, capped at 100.
        if (frameCount % 10 == 0) {
            player1.vars[6] += 2;
            player1.vars[6] = Math.min(player1.vars[6], 100);
            player2.vars[6] += 2;
            player2.vars[6] = Math.min(player2.vars[6], 100);
        }

        if (!hitPaused) {
            player1.updateState();
            player2.updateState();
            // A fighter with scriptPos above 0 is pinned to its opponent: x = opponent x +
            // slotEndFrame × opponent facing, y = opponent y + slotHitsLeft.
            if (player1.scriptPos > 0) {
                player1.posX = player1.opponent.posX + player1.slotEndFrame * player1.opponent.facing;
                player1.posY = player1.opponent.posY + player1.slotHitsLeft;
            }

            if (player2.scriptPos > 0) {
                player2.posX = player2.opponent.posX + player2.slotEndFrame * player2.opponent.facing;
                player2.posY = player2.opponent.posY + player2.slotHitsLeft;
            }
        }

        ++frameCount;
        // Hit-stop lasts while either damageScaleTimer is above 0. Both count down together, and hitPaused
        // and flashing clear only once both have run out.
        if (player1.damageScaleTimer <= 0 && player2.damageScaleTimer <= 0) {
            hitPaused = false;
            flashing = false;
        } else {
            --player1.damageScaleTimer;
            --player2.damageScaleTimer;
        }

        this.drawBattle();
        if (stopMusicPending) {
            stopMusic();
            stopMusicPending = false;
        }

        if (flashTimer > 0 && flashMode == 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(flashR, flashG, flashB);
            graphics.fillRect(0, 0, 176, 208);
            --flashTimer;
        }

        if (shakeTicks > 0) {
            if (frameCount % 2 == 0) {
                offsetY -= shakeAmp;
            } else {
                offsetY += shakeAmp;
            }

            --shakeTicks;
        } else {
            offsetY = 0;
        }

        if (battleMode == 3) {
            // In mode 3 both fighters are refilled to maxLife every frame.
            player2.life = player2.maxLife;
            player1.life = player1.maxLife;
        }

        if (prevState != 24) {
            this.drawHud();
            if (battleMode == 3) {
                this.drawSoftKeys(6);
            }
        }

        if (battleMode == 3) {
            // The back key skips the current lesson and confirm ends the mode; see updateTutorial.
            if ((heldKeys & ~prevKeys & 4194304) != 0) {
                this.tutPending = true;
                this.tutTimer = 20;
            } else if ((heldKeys & ~prevKeys & 2097152) != 0) {
                this.tutPending = true;
                this.tutTimer = 40;
                this.tutStep = 6;
            }

            this.updateTutorial();
        }

        if (battleMode != 3 && prevState != 24) {
            // Phase 3 is the end of the round. The text shows animation 4 after a win or 8
            // otherwise, and once that finishes, animation 6, 7 or 5 for drewRound, lostRound or
            // control.
            if (player1.phase == 3) {
                player2.vars[9] = 0;
                roundPaused = true;
                if (player1.wonRound == 1 && textSprites[0].animId == 3) {
                    textSprites[0].setAnim(4);
                } else if (textSprites[0].animId == 3) {
                    textSprites[0].setAnim(8);
                } else if (textSprites[0].finished) {
                    if (player1.drewRound == 1 && textSprites[0].animId != 6) {
                        textSprites[0].setAnim(6);
                    } else if (player1.lostRound == 1 && textSprites[0].animId != 7) {
                        textSprites[0].setAnim(7);
                    } else if (player1.control == 1 && textSprites[0].animId != 5) {
                        textSprites[0].setAnim(5);
                    }
                }

                this.drawSprite(textSprites[0], 88, 104);
            } else if (cmdPending && player1.stateId == 0) {
                // The round starts when the round-start text (animation 3) finishes. Both fighters
                // enter phase 2, and player2.vars[9] becomes 25, 50 or 75 from the difficulty in
                // use.
                if (textSprites[0].animId == 3 && textSprites[0].finished) {
                    camFollow = true;
                    roundPaused = false;
                    cmdPending = false;
                    player2.phase = 2;
                    player1.phase = 2;
                    if (battleMode == 2) {
                        player2.vars[9] = this.difficulty * 25 + 25;
                    } else {
                        player2.vars[9] = difficultyIdx * 25 + 25;
                    }

                    if (autoGuard) {
                        player1.vars[7] = 1;
                    }

                    player2.nextState = 0;
                    player1.nextState = 0;
                } else if (textSprites[0].finished) {
                    textSprites[0].setAnim(3);
                }

                this.drawSprite(textSprites[0], 88, 104);
            }
        }

        graphics.setClip(0, 0, 176, 208);
        // The round wrap-up runs once the result text has finished (in mode 3 without waiting for
        // it) and both fighters have standing 0.
        if ((textSprites[0].finished && textSprites[0].animId != 4 || battleMode == 3) && player1.phase == 3 && player1.standing == 0 && player2.standing == 0) {
            player2.stateId = 0;
            player1.stateId = 0;
            camFollow = false;
            prevState = 15;
            // The match is lost when, in modes 0 and 2, player2 has 2 wins after at least two
            // rounds or leads after at least three; in mode 1 player2 leads; or in mode 0 against
            // opponent 6, player2 leads.
            if ((battleMode == 0 || battleMode == 2) && (player1.roundCount >= 2 && player2.roundWins == 2 || player1.roundCount >= 3 && player2.roundWins > player1.roundWins) || battleMode == 1 && player2.roundWins > player1.roundWins || battleMode == 0 && selection[1] == 6 && player2.roundWins > player1.roundWins) {
                // the player lost the match
                if (battleMode != 1 && battleMode != 2) {
                    // Modes other than 1 and 2 go to the continue screen with player1 playing
                    // animation 14.
                    this.menuSel = 0;
                    player1.body.setAnim(14);
                    state = 20;
                    return;
                }

                // Mode 2 returns to the menu. Mode 1 first records the run in the ranking, with
                // character, stages cleared and score, if at least one stage was cleared.
                if (player1.stageCount > 0 && battleMode == 1) {
                    this.insertRank((byte)(selection[0] + 37), (byte)player1.stageCount, this.resultScore);
                    saveSettings();
                }

                this.resultScore = 0;
                state = 3;
                return;
            }

            // player1.control 1 opens the stats screen before play goes on.
            if (player1.control == 1) {
                state = 24;
                return;
            }

            // Neither side has won the match yet, so the next round starts.
            if ((battleMode != 0 && battleMode != 2 || (player1.roundCount < 2 || player1.roundWins != 2) && (player1.roundCount < 3 || player1.roundWins < player2.roundWins)) && (battleMode != 1 || player1.roundWins < player2.roundWins) && (battleMode != 0 || selection[1] != 6 || player1.roundWins < player2.roundWins)) {
                state = 17;
            } else {
                // Match won. Mode 2 returns to the menu; mode 1, and mode 0 up to four cleared
                // stages, load the next opponent through state 14.
                ++player1.stageCount;
                this.scrollX2 = 0;
                this.barW = 0;
                if (battleMode == 2) {
                    this.resultScore = 0;
                    state = 3;
                    return;
                }

                if (player1.stageCount <= 4 || battleMode != 0) {
                    if (player1.stageCount == 5 && battleMode == 0) {
                        endingSheet.release();
                        this.endingY = 0;
                        this.starCount = 0;
                        this.endingTick = 0;
                        this.fadeOut = false;
                        randomRange(0, 8);
                        state = 14;
                        this.stateTick = 0;
                        return;
                    }

                    this.stateTick = 0;
                    randomRange(0, 8);
                    state = 14;
                    return;
                }

                // Reached only in mode 0 once the fifth stage is cleared. The character's clear
                // count and best score are saved, and the victory scene follows.
                ++charWins[selection[0]];
                // The best score keeps the larger of the stored and the new value.
                bestScores[selection[0]] = bestScores[selection[0]] > this.resultScore ? bestScores[selection[0]] : this.resultScore;
                saveSettings();
                this.resultScore = 0;
                this.curtainSize = 28;
                this.victoryRise = 0;
                this.cmCounter = 0;
                state = 21;
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.setFont(font);
                drawOutlinedText("\u606d\u559c\u60a8\u5df2\u901a\u5173", 16777215, 2829099, 88, 40, 17);
                this.drawSoftKeys(16);
                if ((heldKeys & ~prevKeys & 2097152) != 0) {
                    state = 3;
                }
            }
        }
    }

    /**
     * Main menu. The side keys turn the ring, and confirm, once the intro has finished, starts the
     * entry at slotIndex. Entries 0, 1 and 3 start modes 0, 1 and 3, 2 opens the difficulty screen
     * for mode 2, 4 the ranking, 5 the options, 6 the help pages, 7 the about text and 8 the exit
     * confirmation.
     */
    private final void updateMainMenu() {
        this.drawMenuFrame();
        this.drawSoftKeys(0);
        // Moving the cursor turns the ring: rotIdx follows slotIndex modulo rotCount, and
        // zoomOffset starts a slide of zoomStep frames whose sign gives the direction.
        if ((heldKeys & ~prevKeys & 32770) != 0) {
            if (slotIndex >= 8) {
                slotIndex = 0;
            } else {
                ++slotIndex;
            }

            rotDir = false;
            rotIdx = (rotIdx + 1) % rotCount;
            zoomOffset = zoomStep;
        } else if ((heldKeys & ~prevKeys & 513) != 0) {
            if (slotIndex > 0) {
                --slotIndex;
            } else {
                slotIndex = 8;
            }

            rotDir = true;
            rotIdx = rotIdx + rotCount - 1;
            rotIdx %= rotCount;
            zoomOffset = -zoomStep;
        } else if ((heldKeys & ~prevKeys & 2097152) != 0 && this.menuReady) {
            // stateTick is 0 here because state 4 reset it, so after the addition it equals
            // slotIndex.
            this.stateTick += slotIndex;
            if (this.stateTick == 0) {
                cheatFlag = -1;
                this.tutStep = 0;
                battleMode = 0;
                state = 7;
            } else if (this.stateTick == 1) {
                battleMode = 1;
                state = 7;
            } else if (this.stateTick == 2) {
                this.menuSel = 1;
                this.selectingAlt = false;
                battleMode = 2;
                state = 27;
            } else if (this.stateTick == 3) {
                this.stateTick = 0;
                this.tutStep = 0;
                cheatFlag = -1;
                battleMode = 3;
                state = 7;
            } else if (this.stateTick == 4) {
                this.rankTab = 0;
                mainSprites[0].setAnim(6);
                state = 26;
            } else if (this.stateTick == 5) {
                this.menuSel = 0;
                state = 18;
            } else if (this.stateTick == 6) {
                this.pageIdx = 1;
                this.pageCount = TextResources.helpPages.length;
                battleMode = 5;
                state = 16;
            } else if (this.stateTick == 7) {
                this.pageIdx = 0;
                this.pageCount = 0;
                battleMode = 4;
                state = 16;
            } else if (this.stateTick == 8) {
                prevState = state;
                state = 23;
            }
        }

    }

    /**
     * Draws the battle scene, the HUD and six labels at rows 52..160, with the music and autoGuard
     * settings beside their rows. The arrow and the input are left to the callers.
     */
    private final void drawPauseMenu() {
        this.drawBattle();
        this.drawHud();
        graphics.setFont(font);
        drawOutlinedText("\u8fd4\u56de\u6e38\u620f", 16777215, 0, 44, 52, 20);
        drawOutlinedText("\u97f3\u4e50\u9009\u9879", 16777215, 0, 44, 74, 20);
        drawOutlinedText(musicOn ? "\u5f00" : "\u5173", 16777215, 0, 132, 74, 17);
        drawOutlinedText("\u81ea\u52a8\u9632\u5fa1", 16777215, 0, 44, 94, 20);
        drawOutlinedText(autoGuard ? "\u5f00" : "\u5173", 16777215, 0, 132, 94, 17);
        drawOutlinedText("\u5e2e\u52a9", 16777215, 0, 44, 116, 20);
        drawOutlinedText("\u4e3b\u83dc\u5355", 16777215, 0, 44, 138, 20);
        drawOutlinedText("\u9000\u51fa\u6e38\u620f", 16777215, 0, 44, 160, 20);
    }

    /**
     * Options screen with five rows. Side keys change the selected value, confirm saves and
     * applies the music setting, and back reloads the stored settings.
     */
    private final void drawOptions() {
        this.drawBackdrop();
        this.drawSoftKeys(8);
        arrowSprite.draw(graphics, 22, 52 + this.menuSel * 25 + 9, 0);
        arrowSprite.draw(graphics, 151, 52 + this.menuSel * 25 + 9, 0, true);
        if (this.menuSel != 1 && this.menuSel != 2) {
            arrowSprite.draw(graphics, 118, 52 + this.menuSel * 25 + 9, 0);
        } else {
            arrowSprite.draw(graphics, 98, 52 + this.menuSel * 25 + 9, 0);
        }

        graphics.setFont(font);
        drawOutlinedText("\u97f3\u4e50", 16777215, 0, 35, 52, 20);
        drawOutlinedText(musicOn ? "\u5f00" : "\u5173", 16777215, 0, 141, 52, 24);
        drawOutlinedText("\u96be\u5ea6", 16777215, 0, 35, 77, 20);
        drawOutlinedText(TextResources.difficultyNames[difficultyIdx], 16777215, 0, 141, 77, 24);
        drawOutlinedText("\u65f6\u95f4", 16777215, 0, 35, 102, 20);
        drawOutlinedText(TextResources.timeNames[timeIdx], 16777215, 0, 141, 102, 24);
        drawOutlinedText("\u6559\u5b66", 16777215, 0, 35, 127, 20);
        drawOutlinedText(tutorialOn ? "\u5f00" : "\u5173", 16777215, 0, 141, 127, 24);
        drawOutlinedText("\u81ea\u52a8\u9632\u5fa1", 16777215, 0, 35, 152, 20);
        drawOutlinedText(autoGuard ? "\u5f00" : "\u5173", 16777215, 0, 141, 152, 24);
        if ((heldKeys & ~prevKeys & 32770) != 0) {
            this.menuSel = this.menuSel + 1 > 4 ? 4 : this.menuSel + 1;
        } else if ((heldKeys & ~prevKeys & 513) != 0) {
            this.menuSel = this.menuSel - 1 < 0 ? 0 : this.menuSel - 1;
        } else if ((heldKeys & ~prevKeys & 2052) != 0) {
            switch (this.menuSel) {
                case 0:
                    musicOn = !musicOn;
                    break;
                case 1:
                    difficultyIdx = difficultyIdx - 1 < 0 ? 2 : difficultyIdx - 1;
                    break;
                case 2:
                    timeIdx = timeIdx - 1 < 0 ? 2 : timeIdx - 1;
                    break;
                case 3:
                    tutorialOn = !tutorialOn;
                    break;
                case 4:
                    autoGuard = !autoGuard;
                    break;
                default:
                    break;
            }
        } else if ((heldKeys & ~prevKeys & 8200) != 0) {
            switch (this.menuSel) {
                case 0:
                    musicOn = !musicOn;
                    break;
                case 1:
                    difficultyIdx = difficultyIdx + 1 > 2 ? 0 : difficultyIdx + 1;
                    break;
                case 2:
                    timeIdx = timeIdx + 1 > 2 ? 0 : timeIdx + 1;
                    break;
                case 3:
                    tutorialOn = !tutorialOn;
                    break;
                case 4:
                    autoGuard = !autoGuard;
                    break;
                default:
                    break;
            }
        } else if ((heldKeys & ~prevKeys & 2097152) != 0) {
            // The settings are saved and read back, and the music is started or stopped to match.
            saveSettings();
            this.loadSettings();
            if (!musicOn) {
                stopMusic();
            } else {
                playMusic(0, 99, 100);
            }

            this.stateTick = 0;
            this.menuReady = false;
            mainSprites[0].setAnim(0);
            state = 4;
        }

        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            // Back re-reads the stored record, which undoes any change made here because nothing
            // was saved.
            this.loadSettings();
            if (!musicOn) {
                stopMusic();
            } else {
                playMusic(0, 99, 100);
            }

            this.stateTick = 0;
            this.menuReady = false;
            mainSprites[0].setAnim(0);
            state = 4;
        }

    }

    /**
     * Pause menu over the battle scene. Rows 0..5 are resume, music, autoGuard, help, main menu
     * and exit. Music and autoGuard change with the side keys or confirm and are saved at once;
     * the last three rows record state 19 in prevState so their screens return here.
     */
    private final void updatePauseMenu() {
        this.drawPauseMenu();
        this.drawSoftKeys(14);
        arrowSprite.draw(graphics, 22, 52 + this.menuSel * 22 + 9, 0);
        if (this.menuSel == 1 || this.menuSel == 2) {
            arrowSprite.draw(graphics, 117, 52 + this.menuSel * 22 + 9, 0);
            arrowSprite.draw(graphics, 147, 52 + this.menuSel * 22 + 9, 0, true);
        }

        // Back resumes the battle; prevState 15 clears any marker left by a sub-screen.
        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            this.menuSel = 0;
            prevState = 15;
            state = 15;
            playMusic(this.stageIdx + 3, 99, 100);
        } else {
            if ((heldKeys & ~prevKeys & 2097152) != 0) {
                switch (this.menuSel) {
                    case 0:
                        state = 15;
                        playMusic(this.stageIdx + 3, 99, 100);
                        break;
                    case 1:
                    case 2:
                        saveSettings();
                        this.loadSettings();
                        if (musicOn) {
                            playMusic(this.stageIdx + 3, 99, 100);
                        } else {
                            stopMusic();
                        }

                        if (autoGuard) {
                            player1.vars[7] = 1;
                            break;
                        }

                        player1.vars[7] = 0;
                        break;
                    case 3:
                        this.pageIdx = 1;
                        this.pageCount = TextResources.helpPages.length;
                        prevState = state;
                        state = 16;
                        break;
                    case 4:
                        prevState = state;
                        state = 25;
                        break;
                    case 5:
                        prevState = state;
                        state = 23;
                        break;
                    default:
                        break;
                }

                return;
            }

            if ((heldKeys & ~prevKeys & 513) != 0) {
                this.menuSel = this.menuSel - 1 > 0 ? this.menuSel - 1 : 0;
                return;
            }

            if ((heldKeys & ~prevKeys & 32770) != 0) {
                this.menuSel = this.menuSel + 1 > 5 ? 5 : this.menuSel + 1;
                return;
            }

            // 10252 is 2052 | 8200, so either side key flips rows 1 and 2 and the change is saved
            // at once.
            if ((heldKeys & ~prevKeys & 10252) != 0) {
                if (this.menuSel == 1) {
                    musicOn = !musicOn;
                    if (musicOn) {
                        playMusic(this.stageIdx + 3, 99, 100);
                    } else {
                        stopMusic();
                    }
                } else if (this.menuSel == 2) {
                    autoGuard = !autoGuard;
                    if (autoGuard) {
                        player1.vars[7] = 1;
                    } else {
                        player1.vars[7] = 0;
                    }
                }

                saveSettings();
                this.loadSettings();
            }
        }

    }

    /**
     * Draws the main menu: the backdrop, the ring once menuReady is set, and the logo layers.
     */
    final void drawMenuFrame() {
        graphics.drawImage(bgImage, offsetX, offsetY, 20);
        if (this.menuReady) {
            // The slot layout depends on the direction of the last turn.
            if (zoomOffset > 0) {
                drawRing(mainSprites[1], this.menuPos2, 4, rotCount);
            } else {
                drawRing(mainSprites[1], this.menuPos1, 4, rotCount);
            }
        }

        this.drawSprite(mainSprites[0], 88, 104);
        // When the intro animation of mainSprites[0] ends, it switches to animation 1 and the menu
        // starts accepting input.
        if (mainSprites[0].finished) {
            mainSprites[0].setAnim(1);
            this.menuReady = true;
        }

        mainSprites[0].draw(graphics, 88, 104, 43, false);
        // Once mainSprites[4] has finished, a single frame 47 of mainSprites[3] replaces the three
        // animated layers.
        if (mainSprites[4].finished) {
            mainSprites[3].draw(graphics, 88, 104, 47);
        } else {
            this.drawSprite(mainSprites[3], 88, 104);
            this.drawSprite(mainSprites[4], 88, 104);
            this.drawSprite(mainSprites[2], 88, 104);
        }

    }

    /**
     * Draws the menu ring from slot layouts in 240×320 coordinates, scaled to 176×208. While
     * zoomOffset is not 0, each item is interpolated between slot i and slot i + 1, and zoomOffset
     * moves one step toward 0 per call.
     */
    public static final void drawRing(Sprite sprite, int[][] positions, int step, int count) {
        sprite.setClip(30, 75, 120, 111);
        zoomStep = step;
        int i;
        int frame;
        if (zoomOffset != 0) {
            // interpolate between neighbouring slots while the ring turns
            if (zoomOffset < 0) {
                // Each item shows frame (rotIdx + i) % count plus its slot's frame base.
                for (i = 0; i < 6; ++i) {
                    frame = (rotIdx + i) % count;
                    // With menuPos1, zoomOffset -2 and step 4, y = 123 + (153 - 123) × -2 / 4 =
                    // 108, which scales to 108 × 208 / 320 = 70 on screen.
                    int x = positions[i][0] + (positions[i + 1][0] - positions[i][0]) * zoomOffset / zoomStep;
                    int y = positions[i][1] + (positions[i + 1][1] - positions[i][1]) * zoomOffset / zoomStep;
                    int screenX = x * 176 / 240;
                    int screenY = y * 208 / 320;
                    // The item in the centre slot (slot 2 in one direction, 3 in the other) uses
                    // frame + count, a separate set of frames.
                    if (i == 2) {
                        sprite.draw(graphics, screenX, screenY, frame + count, false);
                    } else {
                        sprite.draw(graphics, screenX, screenY, frame + positions[i][2], false);
                    }
                }
            } else {
                for (i = 0; i < 6; ++i) {
                    frame = (rotIdx - 1 + i) % count;
                    int x = positions[i][0] + (positions[i + 1][0] - positions[i][0]) * zoomOffset / zoomStep;
                    int y = positions[i][1] + (positions[i + 1][1] - positions[i][1]) * zoomOffset / zoomStep;
                    int screenX = x * 176 / 240;
                    int screenY = y * 208 / 320;
                    if (i == 3) {
                        sprite.draw(graphics, screenX, screenY, frame + count, false);
                    } else {
                        sprite.draw(graphics, screenX, screenY, frame + positions[i][2], false);
                    }
                }
            }

            if (zoomOffset > 0) {
                --zoomOffset;
            }

            if (zoomOffset < 0) {
                ++zoomOffset;
            }
        } else if (rotDir) {
            // At rest, rotDir decides whether five or six slots are drawn.
            for (i = 0; i < 5; ++i) {
                frame = (rotIdx + i) % count;
                sprite.draw(graphics, positions[i][0] * 176 / 240, positions[i][1] * 208 / 320, frame + positions[i][2], false);
            }
        } else {
            for (i = 0; i < 6; ++i) {
                frame = (rotIdx + i) % count;
                sprite.draw(graphics, positions[i][0] * 176 / 240, positions[i][1] * 208 / 320, frame + positions[i][2], false);
            }
        }

    }

    /**
     * Loads the loading-bar sheet if it was released, then draws the bar. loadProgress rises by
     * one per call up to steps and lights 16 × progress / steps of the 16 blocks, each 6 pixels
     * wide at a 7-pixel pitch from x 31.
     */
    private final void drawLoading(int steps) {
        if (this.loadProgress == 0 && loadSheet.rawData == null) {
            loadSheet.loadFromResource("/load");
            loadSheet.loadImages("/loadP");
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        this.drawSprite(loadSprite, 88, 139);
        graphics.setClip(0, 0, 176, 208);
        if (this.loadProgress < steps) {
            ++this.loadProgress;
        }

        // For example, steps 15 and progress 8 give 16 × 8 / 15 = 8 blocks.
        int blocks = 16 * this.loadProgress / steps;

        for (int i = 0; i < blocks; ++i) {
            graphics.setColor(4433663);
            graphics.fillRect(31 + i * 7, 134, 6, 8);
        }

    }

    /**
     * Prompt on black across the bottom strip; key code 5 or 53 (4112) goes to the main menu.
     */
    private final void showSkipIntro() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 188, 176, 20);
        graphics.setFont(font);
        drawOutlinedText("\u8bf7\u63095\u952e\u8df3\u8fc7\u52a8\u753b", 16777215, 255, 88, 204, 33);
        if ((heldKeys & ~prevKeys & 4112) != 0) {
            this.endTick = 0;
            this.scrollX2 = 0;
            this.barW = 0;
            splashSheet.release();
            randomRange(0, 8);
            state = 3;
        }

    }

    /**
     * Character selection. The side keys move the pick in stateTick around the six-slot ring and
     * start a cross-hair slide. Confirm either fixes player2's character (mode 2, second pick),
     * starts loading (mode 3), or opens the mode ring.
     */
    private final void updateMainMenuSelect() {
        if (this.selectInit) {
            this.offY = 0;
            this.offX = 0;
            // dx and dy are the distance from the old slot charSlot to the slot of the current
            // pick, (stateTick + 2) % 6; drawSelectFrame moves offX and offY across it.
            this.dx = this.ringPos[this.charSlot][0] - this.ringPos[(this.stateTick + 2) % 6][0];
            this.dy = this.ringPos[this.charSlot][1] - this.ringPos[(this.stateTick + 2) % 6][1];
        }

        this.drawSelectFrame();
        this.moveFlag = false;
        this.idleFlag = false;
        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            this.menuReady = false;
            mainSprites[0].setAnim(0);
            state = 3;
            this.selectInit = true;
        } else {
            if ((heldKeys & ~prevKeys & 8200) != 0) {
                this.offY = 0;
                this.offX = 0;
                this.moveFlag = true;
                this.charSlot = (this.stateTick + 2) % 6;
                // 8200 moves the pick back by one with wrap (0 goes to 5); 2052 below moves it
                // forward (5 goes to 0).
                --this.stateTick;
                if (this.stateTick <= -1) {
                    this.stateTick = 5;
                }

                zoomOffset = -zoomStep;
                this.dx = this.ringPos[this.charSlot][0] - this.ringPos[(this.stateTick + 2) % 6][0];
                this.dy = this.ringPos[this.charSlot][1] - this.ringPos[(this.stateTick + 2) % 6][1];
                this.selectInit = false;
                return;
            }

            if ((heldKeys & ~prevKeys & 2052) != 0) {
                this.offY = 0;
                this.offX = 0;
                this.charSlot = (this.stateTick + 2) % 6;
                this.moveFlag = true;
                ++this.stateTick;
                if (this.stateTick >= 6) {
                    this.stateTick = 0;
                }

                zoomOffset = zoomStep;
                this.dx = this.ringPos[this.charSlot][0] - this.ringPos[(this.stateTick + 2) % 6][0];
                this.dy = this.ringPos[this.charSlot][1] - this.ringPos[(this.stateTick + 2) % 6][1];
                this.selectInit = false;
                return;
            }

            if ((heldKeys & ~prevKeys & 2097152) != 0) {
                // The second pick in mode 2 becomes player2's character; mode 3 starts loading
                // directly; any other mode goes on to the mode ring with modeIdx reset to 0.
                if (this.selectingAlt) {
                    selection[1] = this.stateTick;
                    this.stateTick = 0;
                    this.selectingAlt = false;
                    state = 13;
                } else if (battleMode == 3) {
                    selection[0] = this.stateTick;
                    this.stateTick = 0;
                    state = 13;
                } else {
                    this.modeChanged = true;
                    modeIdx = 0;
                    state = 9;
                }

                this.selectInit = true;
            }
        }
    }

    /**
     * Draws the five-slot selection ring of characters or, in state 9 or while inBattleMode is
     * set, of modes. While it slides, items are interpolated between slots; at rest the centre
     * shows the picked character with its stat bars, or the picked mode with its name.
     */
    public final void drawSelectRing(Sprite sprite, int[][] positions, int step, int count) {
        String[] weaponNames = new String[]{"\u6295\u63b7\u6b66\u5668", "\u76f4\u7ebf\u6b66\u5668", "\u5b9a\u65f6\u6b66\u5668", "\u8ddf\u8e2a\u6b66\u5668", "\u6076\u641e\u6b66\u5668"};
        zoomStep = step;
        int i;
        int frame;
        if (zoomOffset != 0) {
            // The centre frame sprite is hidden with an empty clip while the ring moves; the clip
            // is restored at rest.
            selectSprites[2].setClip(0, 0, 0, 0);

            for (i = 0; i < count; ++i) {
                if (state != 9 && !this.inBattleMode) {
                    frame = (this.stateTick + i) % 6;
                    if (zoomOffset < 0 && ++frame == 6) {
                        frame = 0;
                    }
                } else {
                    frame = (modeIdx + i) % 5;
                    if (zoomOffset < 0 && ++frame == 5) {
                        frame = 0;
                    }
                }

                // The factor is zoomOffset when positive and zoomStep + zoomOffset when negative.
                // A slide of -4 with step 4 therefore draws 0/4, 1/4, 2/4 and 3/4 of the way from
                // slot i to slot i + 1 over four frames.
                int x = positions[i][0] + (positions[i + 1][0] - positions[i][0]) * (zoomOffset > 0 ? zoomOffset : zoomStep + zoomOffset) / zoomStep;
                int y = positions[i][1] + (positions[i + 1][1] - positions[i][1]) * (zoomOffset > 0 ? zoomOffset : zoomStep + zoomOffset) / zoomStep;
                int screenX = x * 176 / 240;
                int screenY = y * 208 / 320 + 3;
                if (state != 9 && !this.inBattleMode) {
                    if (i == 2) {
                        sprite.draw(graphics, screenX, screenY, frame + 27, false);
                    } else {
                        sprite.draw(graphics, screenX, screenY, frame + positions[i][2], false);
                    }
                } else if (i == 2) {
                    sprite.draw(graphics, screenX, screenY, frame + 48, false);
                } else {
                    sprite.draw(graphics, screenX, screenY, frame + positions[i][2], false);
                }
            }

            if (zoomOffset > 0) {
                --zoomOffset;
            }

            if (zoomOffset < 0) {
                ++zoomOffset;
            }
        } else {
            for (i = 0; i < count; ++i) {
                if (state != 9 && !this.inBattleMode) {
                    frame = (this.stateTick + i) % 6;
                    if (i == 2) {
                        this.drawSprite(sprite, 88, 104);
                        selectSprites[0].draw(graphics, 88, 98, 39);
                        sprite.draw(graphics, 88, 104, 60);
                        graphics.setClip(0, 0, 176, 208);

                        // stat bars of the selected character grow towards their values
                        for (int bar = 0; bar < 3; ++bar) {
                            // The centre item's frame is (stateTick + 2) % 6, the picked
                            // character, whose three bars grow by 6 per frame toward its barColors
                            // row.
                            if (this.barValues[bar] < barColors[frame][bar]) {
                                this.barValues[bar] += 6;
                            }

                            graphics.setColor(16711680);
                            graphics.fillRect(60, 109 + bar * 10, 34 * this.barValues[bar] / 100 + 3, 4);
                            graphics.setColor(0);
                            graphics.fillRect(60, 109 + bar * 10 + 3, 34 * this.barValues[bar] / 100, 1);
                        }
                    } else {
                        sprite.draw(graphics, positions[i][0] * 176 / 240, positions[i][1] * 208 / 320, frame + positions[i][2], false, 0);
                    }
                } else {
                    frame = (modeIdx + i) % 5;
                    if (i == 2) {
                        this.drawSprite(sprite, 88, 104);
                    } else {
                        sprite.draw(graphics, positions[i][0] * 176 / 240, positions[i][1] * 208 / 320 + 3, frame + positions[i][2], false, 0);
                    }

                    selectSprites[0].draw(graphics, 88, 104, 53);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setFont(font);
                    // The name comes from the five-entry weaponNames array at (modeIdx + 2) % 5,
                    // the entry in the centre slot.
                    drawOutlinedText(weaponNames[(modeIdx + 2) % 5], 16777215, 4433663, 88, 125, 17);
                }
            }

            selectSprites[2].setClip(0, 0, 176, 208);
        }

    }

    /**
     * Sub-choice for modes 0, 3 and 4 on the selection screen: charIdx picks among three options,
     * or two in mode 4, marked 31 pixels apart. Back returns to the mode ring, and confirm fixes
     * player1's character and continues by battleMode.
     */
    private final void updateModeSelect() {
        this.drawSelectFrame();
        this.moveFlag = false;
        this.idleFlag = false;
        this.modeChanged = false;
        this.drawSprite(selectSprites[7], 88, 104);
        if (modeIdx == 4) {
            this.drawSprite(selectSprites[8], 104 + charIdx * 31, 104);
        } else {
            this.drawSprite(selectSprites[8], 88 + charIdx * 31, 104);
        }

        if ((heldKeys & ~prevKeys & 2052) != 0) {
            // Side keys wrap charIdx in 0..2 for modes 0 and 3 and in 0..1 for mode 4; the other
            // modes ignore them.
            switch (modeIdx) {
                case 0:
                    --charIdx;
                    if (charIdx < 0) {
                        charIdx = 2;
                    }
                    break;
                case 3:
                    --charIdx;
                    if (charIdx < 0) {
                        charIdx = 2;
                    }
                    break;
                case 4:
                    --charIdx;
                    if (charIdx < 0) {
                        charIdx = 1;
                    }
                    break;
                default:
                    break;
            }
        }

        if ((heldKeys & ~prevKeys & 8200) != 0) {
            switch (modeIdx) {
                case 0:
                    ++charIdx;
                    if (charIdx > 2) {
                        charIdx = 0;
                    }
                    break;
                case 3:
                    ++charIdx;
                    if (charIdx > 2) {
                        charIdx = 0;
                    }
                    break;
                case 4:
                    ++charIdx;
                    if (charIdx > 1) {
                        charIdx = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            this.modeChanged = true;
            state = 9;
        }

        if ((heldKeys & ~prevKeys & 2097152) != 0) {
            // Mode 0 goes to the character card, mode 1 straight to loading, and mode 2 back to
            // the ring to pick player2, starting again from pick 2.
            selection[0] = this.stateTick;
            if (battleMode == 0) {
                state = 11;
            } else if (battleMode == 1) {
                this.stateTick = 0;
                this.clearSprites(mainSprites);
                this.clearSprites(selectSprites);
                System.gc();
                state = 13;
            } else if (battleMode == 2) {
                this.scrollX2 = 0;
                this.barW = 0;
                this.stateTick = 2;
                this.inBattleMode = false;
                this.selectingAlt = true;
                this.moveFlag = true;
                state = 8;
            }
        }

    }

    /**
     * Nulls every element but keeps the array, so those sprites stay null until a screen's setup
     * creates them again.
     */
    private final void clearSprites(Sprite[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = null;
            }

            System.gc();
        }

    }

    /**
     * Mode ring on the selection screen. The side keys turn modeIdx through 0..4 with a slide, and
     * back returns to the character ring.
     */
    private final void updateGameMode() {
        this.drawSelectFrame();
        this.moveFlag = false;
        this.idleFlag = false;
        this.modeChanged = false;
        if ((heldKeys & ~prevKeys & 2052) != 0) {
            ++modeIdx;
            if (modeIdx > 4) {
                modeIdx = 0;
            }

            this.modeChanged = true;
            zoomOffset = zoomStep;
        }

        if ((heldKeys & ~prevKeys & 8200) != 0) {
            --modeIdx;
            if (modeIdx < 0) {
                modeIdx = 4;
            }

            this.modeChanged = true;
            zoomOffset = -zoomStep;
        }

        if ((heldKeys & ~prevKeys & 4194304) != 0) {
            this.moveFlag = true;
            this.inBattleMode = false;
            state = 8;
        }

        // Confirm waits until the slide has ended (zoomOffset 0). Modes 1 and 2 have no sub-choice
        // and continue as updateModeSelect does; the others open it with charIdx 0.
        if ((heldKeys & ~prevKeys & 2097152) != 0 && zoomOffset == 0) {
            this.inBattleMode = true;
            if (modeIdx != 1 && modeIdx != 2) {
                selectSprites[7].setAnim((modeIdx + 2) % 5 + 23);
                charIdx = 0;
                state = 10;
            } else {
                selection[0] = this.stateTick;
                if (battleMode == 0) {
                    state = 11;
                } else if (battleMode == 1) {
                    this.stateTick = 0;
                    state = 13;
                } else if (battleMode == 2) {
                    this.scrollX2 = 0;
                    this.barW = 0;
                    this.stateTick = 2;
                    this.inBattleMode = false;
                    this.selectingAlt = true;
                    this.moveFlag = true;
                    state = 8;
                }
            }
        }

    }

    /**
     * Draws the selection screen: frame sprites, the ring, the pick marker and the cross-hair
     * sliding toward the picked slot.
     */
    private final void drawSelectFrame() {
        graphics.setClip(0, 0, 176, 208);
        selectSprites[0].draw(graphics, 88, 104, 0);
        this.drawSprite(selectSprites[4], 88, 104);
        this.drawSprite(selectSprites[1], 88, 104);
        // A move resets the stat bars so they grow again and switches the centre sprites to the
        // new pick; a mode change switches them to the new mode.
        if (this.moveFlag) {
            for (int i = 0; i < this.barValues.length; ++i) {
                this.barValues[i] = 0;
            }

            selectSprites[6].setAnim(11 + (this.stateTick + 2) % 6);
            selectSprites[3].setAnim(3 + (this.stateTick + 2) % 6);
        } else if (this.modeChanged) {
            selectSprites[6].setAnim(18 + (modeIdx + 2) % 5);
        }

        if (state != 9 && !this.inBattleMode) {
            this.drawSelectRing(selectSprites[6], this.barPosA, 4, 5);
        } else {
            this.drawSelectRing(selectSprites[6], this.barPosB, 4, 5);
        }

        this.drawSprite(selectSprites[5], 88, 104);
        if (state != 9 && !this.inBattleMode) {
            this.drawSprite(selectSprites[2], 88, 104);
        }

        // In mode 2 a frame marks whether player1 or player2 is being chosen.
        if (battleMode == 2 && state == 8) {
            if (this.selectingAlt) {
                selectSprites[0].draw(graphics, 88, 104, 25);
            } else {
                selectSprites[0].draw(graphics, 88, 104, 24);
            }
        }

        graphics.setClip(0, 0, 176, 208);
        // slide the cross-hair towards the selected slot
        if (this.dx > 0 && -this.offX < this.dx) {
            // offX moves 10 pixels per frame, while offY below moves 1, so the horizontal line
            // arrives later than the vertical one.
            this.offX -= 10;
        } else if (this.dx < 0 && -this.offX > this.dx) {
            this.offX += 10;
        } else {
            this.moveFlag = true;
        }

        if (this.dy > 0 && -this.offY < this.dy) {
            --this.offY;
        } else if (this.dy < 0 && -this.offY > this.dy) {
            ++this.offY;
        } else {
            this.idleFlag = true;
        }

        // A 10-pixel step can pass dx by up to 9 pixels; this sets offX back to exactly -dx.
        if (this.dx > 0 && -this.offX > this.dx || this.dx < 0 && -this.offX < this.dx) {
            this.offX = -this.dx;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(268435455);
        // The cross-hair is a vertical and a horizontal line through the slot position, with x
        // scaled by 176/240 and y by 205/320 minus 12.
        graphics.fillRect((this.ringPos[this.charSlot][0] + this.offX) * 176 / 240, -2, 1, 95);
        graphics.fillRect(1, (this.ringPos[this.charSlot][1] + this.offY) * 205 / 320 - 12, 173, 1);
        // The pick marker shows only once both lines have arrived.
        if (this.moveFlag && this.idleFlag) {
            this.drawSprite(selectSprites[3], 88, 104);
        }

        this.drawSoftKeys(14);
    }

    /**
     * Draws the backdrop for the current stageIdx, plus a frame sprite on menu-style screens.
     */
    private final void drawBackdrop() {
        graphics.setClip(0, 0, 176, 208);
        // Stages 1..3 draw a 176×105 band of the tileset 65 pixels down under a black top strip;
        // stage 4 draws the image 141 pixels down; the others draw it at the camera offset.
        if (this.stageIdx != 1 && this.stageIdx != 2 && this.stageIdx != 3) {
            if (this.stageIdx == 4) {
                graphics.drawImage(bgImage, offsetX, offsetY + 141, 20);
            } else {
                graphics.drawImage(bgImage, offsetX, offsetY, 20);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 60);
            graphics.drawRegion(bgImage, 0, 0, 176, 105, 0, offsetX, offsetY + 65, 20);
        }

        // Screens 16, 18, 26 and 27 add mainSprites[1] over the backdrop.
        if (state == 16 || state == 18 || state == 26 || state == 27) {
            mainSprites[1].setClip(0, 0, 176, 208);
            this.drawSprite(mainSprites[1], 88, 104);
        }

    }

    /**
     * Draws the battle HUD: names, timer, life, power and energy bars for both fighters, mirrored
     * on the right for player2, and the round-win dots.
     */
    private final void drawHud() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 188, 176, 20);
        graphics.setColor(16777215);
        // The name is chosen by charId 0..5. Anchors 68 and 72 are BASELINE | LEFT and BASELINE |
        // RIGHT, so the names hug the two top corners.
        switch (player1.charId) {
            case 0:
                graphics.drawString("\u6c83\u592b", 5, 25, 68);
                break;
            case 1:
                graphics.drawString("\u521d\u97f3\u8475", 5, 25, 68);
                break;
            case 2:
                graphics.drawString("\u6d77\u4f26", 5, 25, 68);
                break;
            case 3:
                graphics.drawString("\u9c8d\u4f2f", 5, 25, 68);
                break;
            case 4:
                graphics.drawString("\u738b\u52c7", 5, 25, 68);
                break;
            case 5:
                graphics.drawString("\u6734\u4ec1\u56e7", 5, 25, 68);
                break;
            default:
                break;
        }

        switch (player2.charId) {
            case 0:
                graphics.drawString("\u6c83\u592b", 171, 25, 72);
                break;
            case 1:
                graphics.drawString("\u521d\u97f3\u8475", 171, 25, 72);
                break;
            case 2:
                graphics.drawString("\u6d77\u4f26", 171, 25, 72);
                break;
            case 3:
                graphics.drawString("\u9c8d\u4f2f", 171, 25, 72);
                break;
            case 4:
                graphics.drawString("\u738b\u52c7", 171, 25, 72);
                break;
            case 5:
                graphics.drawString("\u6734\u4ec1\u56e7", 171, 25, 72);
                break;
            default:
                break;
        }

        // Two digits, tens then units, inside a box; with no time limit, or in mode 3, a text is
        // shown instead.
        if (timeIdx != 2 && battleMode != 3) {
            graphics.setColor(16777215);
            graphics.setClip(58, -1, 88, 39);
            graphics.drawRect(72, 8, 35, 22);
            graphics.drawString("" + roundTimer / 10, 78, 9, 0);
            graphics.drawString("" + roundTimer % 10, 93, 9, 0);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.drawString("\u65e0\u9650", 88, 29, 33);
        }

        // life bars
        this.barW = 77 * player1.life / player1.maxLife;
        // barW = 77 × life / maxLife, so 50 out of 100 gives 38 pixels. player2's bar starts at
        // 176 - barX - barW and so shrinks toward the right edge.
        graphics.setClip(this.barX - 2, this.barY - 2, 81, 10);
        graphics.setColor(238, 204, 51);
        graphics.drawRect(this.barX - 1, this.barY - 1, 78, 7);
        graphics.setColor(255, 255, 238);
        graphics.drawRect(this.barX - 2, this.barY - 2, 79, 8);
        graphics.setColor(204, 17, 34);
        graphics.fillRect(this.barX, this.barY, this.barW, 4);
        graphics.setColor(102, 17, 17);
        graphics.fillRect(this.barX, this.barY + 4, this.barW, 2);
        this.barW = 77 * player2.life / player2.maxLife;
        graphics.setClip(176 - this.barX - 77 - 2, this.barY - 2, 81, 10);
        graphics.setColor(238, 204, 51);
        graphics.drawRect(176 - this.barX - 77 - 1, this.barY - 1, 78, 7);
        graphics.setColor(255, 255, 238);
        graphics.drawRect(176 - this.barX - 77 - 2, this.barY - 2, 79, 8);
        graphics.setColor(204, 17, 34);
        graphics.fillRect(176 - this.barX - this.barW, this.barY, this.barW, 4);
        graphics.setColor(102, 17, 17);
        graphics.fillRect(176 - this.barX - this.barW, this.barY + 4, this.barW, 2);
        // power gauges
        this.barW = 67 * player1.power / player1.maxPower;
        // The power gauge is 67 pixels at maxPower. Every full 1000 power lights one of up to
        // three pips above it, e.g. 2500 lights two.
        graphics.setClip(this.barX3 - 2, this.barY3 - 2, 71, 10);
        graphics.setColor(16777215);
        graphics.drawRect(this.barX3 - 1, this.barY3 - 1, 68, 7);
        graphics.setColor(17, 153, 255);
        graphics.fillRect(this.barX3, this.barY3, this.barW, 4);
        graphics.setColor(0, 85, 170);
        graphics.fillRect(this.barX3, this.barY3 + 4, this.barW, 2);
        this.barW = 67 * player2.power / player2.maxPower;
        graphics.setClip(176 - this.barX3 - 2 - 67, this.barY3 - 2, 71, 10);
        graphics.setColor(16777215);
        graphics.drawRect(176 - this.barX3 - 1 - 67, this.barY3 - 1, 68, 7);
        graphics.setColor(17, 153, 255);
        graphics.fillRect(176 - this.barX3 - this.barW, this.barY3, this.barW, 4);
        graphics.setColor(0, 85, 170);
        graphics.fillRect(176 - this.barX3 - this.barW, this.barY3 + 4, this.barW, 2);
        graphics.setClip(this.barX3, this.barY3 - 5, 20, 4);
        graphics.setColor(16777215);
        if (player1.power >= 3000) {
            graphics.fillRect(this.barX3, this.barY3 - 5, 4, 4);
            graphics.fillRect(this.barX3 + 8, this.barY3 - 5, 4, 4);
            graphics.fillRect(this.barX3 + 16, this.barY3 - 5, 4, 4);
        } else if (player1.power >= 2000) {
            graphics.fillRect(this.barX3, this.barY3 - 5, 4, 4);
            graphics.fillRect(this.barX3 + 8, this.barY3 - 5, 4, 4);
        } else if (player1.power >= 1000) {
            graphics.fillRect(this.barX3, this.barY3 - 5, 4, 4);
        }

        graphics.setClip(176 - this.barX3 - 20, this.barY3 - 5, 20, 4);
        graphics.setColor(16777215);
        if (player2.power >= 3000) {
            graphics.fillRect(176 - this.barX3 - 4, this.barY3 - 5, 4, 4);
            graphics.fillRect(176 - this.barX3 - 12, this.barY3 - 5, 4, 4);
            graphics.fillRect(176 - this.barX3 - 20, this.barY3 - 5, 4, 4);
        } else if (player2.power >= 2000) {
            graphics.fillRect(176 - this.barX3 - 4, this.barY3 - 5, 4, 4);
            graphics.fillRect(176 - this.barX3 - 12, this.barY3 - 5, 4, 4);
        } else if (player2.power >= 1000) {
            graphics.fillRect(176 - this.barX3 - 4, this.barY3 - 5, 4, 4);
        }

        // energy bars
        this.barW = 62 * player1.vars[6] / player1.maxEnergy;
        // Energy bars are 62 pixels at maxEnergy and come from vars[6].
        graphics.setClip(this.barX2 - 2, this.barY2 - 2, 66, 10);
        graphics.setColor(16777215);
        graphics.drawRect(this.barX2 - 1, this.barY2 - 1, 63, 7);
        graphics.setColor(50, 153, 255);
        graphics.fillRect(this.barX2, this.barY2, this.barW, 4);
        graphics.setColor(50, 105, 150);
        graphics.fillRect(this.barX2, this.barY2 + 4, this.barW, 2);
        this.barW = 62 * player2.vars[6] / player2.maxEnergy;
        graphics.setClip(176 - this.barX2 - 2 - 62, this.barY2 - 2, 66, 10);
        graphics.setColor(16777215);
        graphics.drawRect(176 - this.barX2 - 1 - 62, this.barY2 - 1, 63, 7);
        graphics.setColor(50, 153, 255);
        graphics.fillRect(176 - this.barX2 - this.barW, this.barY2, this.barW, 4);
        graphics.setColor(50, 105, 150);
        graphics.fillRect(176 - this.barX2 - this.barW, this.barY2 + 4, this.barW, 2);
        graphics.setClip(0, 0, 176, 208);
        // A single gold dot shows that a fighter has any round win, not how many.
        if (player1.roundWins > 0) {
            graphics.setColor(233, 220, 117);
            graphics.setClip(this.barX2, this.barY2 + 6, 10, 10);
            graphics.fillRoundRect(this.barX2, this.barY2 + 10, 6, 6, 6, 6);
        }

        if (player2.roundWins > 0) {
            graphics.setColor(233, 220, 117);
            graphics.setClip(176 - this.barX2 - 6, this.barY2 + 6, 10, 10);
            graphics.fillRoundRect(176 - this.barX2 - 6, this.barY2 + 10, 6, 6, 6, 6);
        }

        if (battleMode != 3) {
            graphics.setColor(16229385);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillTriangle(12, 201, 2, 201, 8, 207);
            graphics.setColor(0);
        }

    }

    /**
     * Runs one startup load step and returns 1, or -1 from step 11 on, which ends the sequence in
     * state 0. Steps 4, 5, 9 and 10 do nothing.
     */
    private final int runLoadStep(int step) {
        switch (step) {
            case 0:
                frameImages = new Image[1];
                return 1;
            case 1:
                offsetX = 0;
                offsetY = 0;
                return 1;
            case 2:
                bgSheet.loadFromResource("/BJAlogo");
                bgSheet.loadImages("/BJAlogoP");
                logoSprite = new Sprite(-1, -1, 0, 0, bgSheet, false);
                return 1;
            case 3:
                arrowSheet.loadFromResource("/arrow");
                arrowSheet.loadImages("/arrowP");
                arrowSprite = new Sprite(-1, -1, 4, -1, arrowSheet, true);
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                loadSheet.loadFromResource("/load");
                loadSheet.loadImages("/loadP");
                loadSprite = new Sprite(-1, -1, 3, 0, loadSheet, true);
                return 1;
            case 7:
                this.loadSounds();
                return 1;
            case 8:
                splashSheet.loadFromResource("/splash");
                splashSheet.loadImages("/splashP");
                new Sprite(-1, -1, 1, 2, splashSheet, true);
                new Sprite(-1, -1, 1, 0, splashSheet, true);
                new Sprite(-1, -1, 1, 6, splashSheet, true);
                new Sprite(-1, -1, 1, 8, splashSheet, true);
                return 1;
            case 9:
            case 10:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Drops both fighters and releases every battle and selection sheet; the main-menu and
     * selection setups call it.
     */
    private final void resetPlayers() {
        player1 = null;
        player2 = null;
        textSheet.release();
        auxSheet.release();
        selectSheet.release();
        this.p1Sheet.release();
        this.p2Sheet.release();
        tempSheet.release();
        sheetA.release();
        sheetB.release();
        System.gc();
    }

    /**
     * labelIdx and labelIdx + 1 are the left and right labels. Anchors 36 and 40 are BOTTOM | LEFT
     * and BOTTOM | RIGHT. During a mode-3 battle they are drawn at y 190 instead of 206.
     */
    private final void drawSoftKeys(int labelIdx) {
        if (battleMode == 3 && state == 15) {
            graphics.setClip(0, 190, 176, 20);
            graphics.setFont(font);
            drawOutlinedText(TextResources.softKeyLabels[labelIdx], 16777215, 2829099, 3, 190, 36);
            drawOutlinedText(TextResources.softKeyLabels[labelIdx + 1], 16777215, 2829099, 174, 190, 40);
        } else {
            graphics.setClip(0, 188, 176, 20);
            graphics.setFont(font);
            drawOutlinedText(TextResources.softKeyLabels[labelIdx], 16777215, 2829099, 3, 206, 36);
            drawOutlinedText(TextResources.softKeyLabels[labelIdx + 1], 16777215, 2829099, 174, 206, 40);
        }
    }

    /**
     * Draws the text eight times, each offset by one pixel, in the outline colour, then once in
     * the main colour. The clip is first reset to the whole screen, so a caller's clip is gone
     * after each call.
     */
    static final void drawOutlinedText(String text, int color, int outline, int x, int y, int anchor) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(outline);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws one hitbox effect slot of a fighter and, outside hit-stop, moves it according to its
     * kind.
     */
    public final void drawHitEffect(Player2 fighter, int slot) {
        if (fighter.hitBoxLeft[slot] == 1) {
            // hitBoxLeft is raised before this call, so it is 1 on the effect's first frame. The
            // flip is then fixed from the sign of facing × hitBoxFrames.
            fighter.hitBoxDone[slot] = fighter.facing * fighter.hitBoxFrames[slot] <= 0;
        }

        this.drawSprite(fighter.hitBoxSprites[slot], fighter.hitBoxRect[slot * 2] + offsetX, fighter.hitBoxRect[slot * 2 + 1] + offsetY, fighter.hitBoxDone[slot]);
        if (fighter.damageScaleTimer <= 0) {
            // Kind -1 is placed by computePosition every frame. Kind 0 moves on its own: hitBoxPos
            // is added to hitBoxSize, which is added to the position with x scaled by facing. A
            // positive kind is placed by computePosition while it counts down, then moves on its
            // own at 0.
            switch (fighter.hitBoxKind[slot]) {
                case -1:
                    fighter.computePosition(fighter, fighter.hitBoxRect, fighter.hitBoxPower[slot], fighter.hitBoxOffset[slot * 2], fighter.hitBoxOffset[slot * 2 + 1], slot * 2);
                    return;
                case 0:
                    fighter.hitBoxSize[slot * 2] += fighter.hitBoxPos[slot * 2];
                    fighter.hitBoxSize[slot * 2 + 1] += fighter.hitBoxPos[slot * 2 + 1];
                    fighter.hitBoxRect[slot * 2] += fighter.hitBoxSize[slot * 2] * fighter.facing;
                    fighter.hitBoxRect[slot * 2 + 1] += fighter.hitBoxSize[slot * 2 + 1];
                    return;
                default:
                    fighter.computePosition(fighter, fighter.hitBoxRect, fighter.hitBoxPower[slot], fighter.hitBoxOffset[slot * 2], fighter.hitBoxOffset[slot * 2 + 1], slot * 2);
                    fighter.hitBoxSize[slot * 2] += fighter.hitBoxPos[slot * 2];
                    fighter.hitBoxSize[slot * 2 + 1] += fighter.hitBoxPos[slot * 2 + 1];
                    --fighter.hitBoxKind[slot];
                    break;
            }
        }
    }

    /**
     * Two pools of one-shot effect sprites. Each active entry counts its timer, is drawn at its
     * position plus the camera offset, and is freed when its animation finishes.
     */
    public final void drawHurtSprites(Player2 fighter) {
        graphics.setClip(0, 0, 176, 208);

        int i;
        for (i = 0; i < fighter.hurtActive.length; ++i) {
            if (fighter.hurtActive[i] != 0) {
                ++fighter.hurtTimer[i];
                this.drawSprite(fighter.hurtBoxes[i], fighter.hurtPosition[i * 2] + offsetX, fighter.hurtPosition[i * 2 + 1] + offsetY, fighter.hurtDir[i]);
                if (fighter.hurtBoxes[i].finished) {
                    fighter.hurtActive[i] = 0;
                }
            }
        }

        for (i = 0; i < fighter.hurtUsed.length; ++i) {
            if (fighter.hurtUsed[i] != 0) {
                ++fighter.hurtTick[i];
                this.drawSprite(fighter.hurtSprites[i], fighter.hurtPos[i * 2] + offsetX, fighter.hurtPos[i * 2 + 1] + offsetY, fighter.hurtFlag[i]);
                if (fighter.hurtSprites[i].finished) {
                    fighter.hurtUsed[i] = 0;
                }
            }
        }

    }

    /**
     * Draws the hitbox effects and the projectiles of one fighter that belong to this layer, and
     * ages and moves them unless the pause menu is open.
     */
    public final void drawLayerEffects(Player2 fighter, int layer) {
        graphics.setClip(0, 0, 176, 208);

        int i;
        for (i = 0; i < fighter.hitBoxIds.length; ++i) {
            if (fighter.hitBoxIds[i] != 0 && fighter.hitBoxEffect[i] == layerOrder[layer]) {
                ++fighter.hitBoxLeft[i];
                // hitBoxData -2 keeps the effect until its animation finishes, -1 keeps it
                // indefinitely, 0 removes it, and a positive value counts down the frames it has
                // left.
                switch (fighter.hitBoxData[i]) {
                    case -2:
                        this.drawHitEffect(fighter, i);
                        if (fighter.hitBoxSprites[i].finished) {
                            fighter.hitBoxIds[i] = 0;
                        }
                        break;
                    case -1:
                        this.drawHitEffect(fighter, i);
                        break;
                    case 0:
                        fighter.hitBoxIds[i] = 0;
                        break;
                    default:
                        this.drawHitEffect(fighter, i);
                        --fighter.hitBoxData[i];
                        break;
                }

                // An effect with hitBoxStun set is removed while the fighter's moveType is 20.
                if (fighter.hitBoxStun[i] != 0 && fighter.moveType == 20) {
                    fighter.hitBoxIds[i] = 0;
                }
            }
        }

        for (i = 0; i < fighter.slotUsed.length; ++i) {
            if (fighter.slotUsed[i] != 0 && fighter.slotPower[i] == layerOrder[layer]) {
                if (state != 19) {
                    // slotKind 0 happens once: the slot switches to its slotDuration animation, or
                    // is freed if that is -1, and its motion is zeroed. It then drops to -1. A
                    // positive slotKind counts down outside hit-stop.
                    if (fighter.slotKind[i] == 0) {
                        if (fighter.slotDuration[i] != -1) {
                            fighter.itemSprites[i].setAnim(fighter.slotDuration[i]);
                        } else {
                            fighter.slotUsed[i] = 0;
                            fighter.scriptMap[i] = null;
                            fighter.hitScripts[i] = null;
                        }

                        fighter.velX[i * 2] = 0;
                        fighter.velX[i * 2 + 1] = 0;
                        fighter.accel[i * 2] = 0;
                        fighter.accel[i * 2 + 1] = 0;
                        --fighter.slotKind[i];
                    } else if (fighter.slotKind[i] > 0 && fighter.damageScaleTimer <= 0) {
                        --fighter.slotKind[i];
                    }

                    // drawBattle zeroes projectileCount every frame, so outside the pause menu it
                    // ends as the number of projectiles drawn that frame.
                    ++fighter.projectileCount;
                    ++fighter.slotCoolDown[i];
                    this.drawSprite(fighter.itemSprites[i], fighter.anchorX[i * 2] + offsetX, fighter.anchorX[i * 2 + 1] + offsetY, fighter.slotFrames[i]);
                    // Projectiles freeze during hit-stop (damageScaleTimer above 0) or while hitCooldown is
                    // above 0. Otherwise velocity gains acceleration and then moves the anchor.
                    if (fighter.hitCooldown[i] <= 0 && fighter.damageScaleTimer <= 0) {
                        fighter.velX[i * 2] += fighter.accel[i * 2];
                        fighter.velX[i * 2 + 1] += fighter.accel[i * 2 + 1];
                        fighter.anchorX[i * 2] += fighter.velX[i * 2];
                        fighter.anchorX[i * 2 + 1] += fighter.velX[i * 2 + 1];
                    }

                    // drop projectiles that left the screen or finished animating
                    if (fighter.anchorX[i * 2] + offsetX < -40 || fighter.anchorX[i * 2] + offsetX > 216 || fighter.anchorX[i * 2 + 1] + offsetY < -40 || fighter.anchorX[i * 2 + 1] + offsetY > 248 || fighter.itemSprites[i].finished) {
                        // The bounds are 40 pixels outside the 176×208 screen on every side;
                        // freeing the slot also drops its two script references.
                        fighter.slotUsed[i] = 0;
                        fighter.scriptMap[i] = null;
                        fighter.hitScripts[i] = null;
                    }
                } else {
                    // In the pause menu projectiles are only drawn, not moved or aged.
                    this.drawSprite(fighter.itemSprites[i], fighter.anchorX[i * 2] + offsetX, fighter.anchorX[i * 2 + 1] + offsetY, fighter.slotFrames[i]);
                }
            }
        }

    }

    /**
     * Returns a value in [min, max) for max > min: nextInt() >>> 1 is non-negative, so the
     * remainder is 0..max-min-1. randomRange(5, 20) gives 5..19; equal bounds return max.
     */
    static final int randomRange(int min, int max) {
        if (max != min) {
            return min + (random.nextInt() >>> 1) % (max - min);
        }

        return max;
    }

    public final void keyPressed(int keyCode) {
        // The callbacks only OR bits into pressedKeys and releasedKeys; pollKeys applies them at
        // the start of the next frame.
        pressedKeys |= mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        releasedKeys |= mapKeyCode(keyCode);
    }

    /**
     * Maps a key code to one bit; negative codes map like their absolute value. Codes 1..5 get
     * bits 1..16 and codes 6 and 7 the two highest bits. The MIDP digit keys '0'..'9' (48..57) and
     * '*' and '#' (42, 35) get the bits between. Any other code gives 0, which sets nothing.
     */
    private static final int mapKeyCode(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 4194304;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Turns a touch into the key bit of the area hit, on a grid over a 240×320 area with columns
     * split at x 80 and 160 and rows at y 70, 200 and 300. Points exactly on a split, such as x 80
     * or y 200, map to no key. The bottom row holds the codes 6, 48 and 7.
     */
    protected final void pointerPressed(int x, int y) {
        if (y >= 0 && y <= 70) {
            if (x >= 0 && x < 80) {
                pressedKeys |= mapKeyCode(49);
            }

            if (x > 80 && x < 160) {
                pressedKeys |= mapKeyCode(35);
            }

            if (x > 160 && x < 240) {
                pressedKeys |= mapKeyCode(51);
            }
        } else if (y > 70 && y < 200) {
            if (x >= 0 && x < 80) {
                pressedKeys |= mapKeyCode(53);
            }

            if (x > 80 && x < 160) {
                pressedKeys |= mapKeyCode(42);
            }

            if (x > 160 && x < 240) {
                pressedKeys |= mapKeyCode(56);
            }
        } else if (y > 200 && y < 300) {
            if (x >= 0 && x < 80) {
                pressedKeys |= mapKeyCode(55);
            }

            if (x > 160 && x < 240) {
                pressedKeys |= mapKeyCode(57);
            }
        } else if (y > 300 && y < 320) {
            if (x >= 0 && x < 50) {
                pressedKeys |= mapKeyCode(6);
            }

            if (x > 80 && x < 160) {
                pressedKeys |= mapKeyCode(48);
            }

            if (x > 190 && x < 240) {
                pressedKeys |= mapKeyCode(7);
            }
        }

    }

    /**
     * Uses the same grid as pointerPressed, so lifting the finger in the same place releases the
     * key it pressed.
     */
    protected final void pointerReleased(int x, int y) {
        if (y >= 0 && y <= 70) {
            if (x >= 0 && x < 80) {
                releasedKeys |= mapKeyCode(49);
            }

            if (x > 80 && x < 160) {
                releasedKeys |= mapKeyCode(35);
            }

            if (x > 160 && x < 240) {
                releasedKeys |= mapKeyCode(51);
            }
        } else if (y > 70 && y < 200) {
            if (x >= 0 && x < 80) {
                releasedKeys |= mapKeyCode(53);
            }

            if (x > 80 && x < 160) {
                releasedKeys |= mapKeyCode(42);
            }

            if (x > 160 && x < 240) {
                releasedKeys |= mapKeyCode(56);
            }
        } else if (y > 200 && y < 300) {
            if (x >= 0 && x < 80) {
                releasedKeys |= mapKeyCode(55);
            }

            if (x > 160 && x < 240) {
                releasedKeys |= mapKeyCode(57);
            }
        } else if (y > 300 && y < 320) {
            if (x >= 0 && x < 50) {
                releasedKeys |= mapKeyCode(6);
            }

            if (x > 80 && x < 160) {
                releasedKeys |= mapKeyCode(48);
            }

            if (x > 190 && x < 240) {
                releasedKeys |= mapKeyCode(7);
            }
        }

    }

    // Latches the keys pressed and released since the previous frame.
    private static final void pollKeys() {
        // prevKeys keeps last frame's mask, so heldKeys & ~prevKeys is the set of keys that are
        // newly down. A key pressed and released between two polls is in both masks: it is still
        // set in heldKeys for one frame and remembered in newKeys, which clears it at the next
        // poll.
        prevKeys = heldKeys;
        heldKeys &= ~releasedKeys;
        heldKeys &= ~newKeys;
        newKeys = pressedKeys & releasedKeys;
        heldKeys |= pressedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Reads every animation entry of /anim.bin into the static Sprite tables (15 ids) until the
     * stream ends or id 255 appears.
     */
    final void loadAnimData() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            Sprite.animFrames = new byte[15][];
            Sprite.animPixels = new byte[15][];
            Sprite.animHitboxes = new byte[15][];
            Sprite.animFrameOffsets = new short[15][];
            Sprite.animPartOffsets = new short[15][];
            Sprite.animSpriteA = new byte[15][];
            Sprite.animSpriteB = new byte[15][];
            Sprite.animSpriteC = new byte[15][];

            while (readAnimEntry(stream)) {
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Reads one animation entry: id, 5-byte frame records, per-frame pixel data with cumulative
     * offsets, 12 hitbox bytes per frame, and three part arrays. It returns false at the end of
     * the stream, on id 255 or on any read error.
     */
    public static final boolean readAnimEntry(DataInputStream stream) {
        try {
            if (stream.available() <= 0) {
                return false;
            }

            int id;
            if ((id = readTypedValue(stream, 3)) == 255) {
                return false;
            }

            // frameRecords is an unsigned 16-bit count of 5-byte records.
            int frameRecords = readTypedValue(stream, 4);
            // during battle loading only the two fighters' frames are kept
            if (id >= 8 && id < 14 && state == 14) {
                // While loading a battle (state 14), ids 8..13 keep data only for the two selected
                // characters; the others are read and discarded so the stream stays aligned.
                if (id != selection[1] + 8 && id != selection[0] + 8) {
                    readByteArray(stream, frameRecords * 5);
                } else {
                    Sprite.animFrames[id] = readByteArray(stream, frameRecords * 5);
                }
            } else {
                Sprite.animFrames[id] = readByteArray(stream, frameRecords * 5);
            }

            // Per frame, one unsigned byte gives a count of 4-byte units, and
            // animFrameOffsets[id][i] is the running byte total. Counts 3 and 5 give offsets 0, 12
            // and 32.
            int frameTotal = readTypedValue(stream, 3);
            Sprite.animFrameOffsets[id] = new short[frameTotal + 1];
            int pixelBytes = 0;

            for (int i = 1; i <= frameTotal; ++i) {
                pixelBytes += readTypedValue(stream, 3) * 4;
                Sprite.animFrameOffsets[id][i] = (short)pixelBytes;
            }

            if (id >= 8 && id < 14 && state == 14) {
                if (id != selection[1] + 8 && id != selection[0] + 8) {
                    readByteArray(stream, pixelBytes);
                } else {
                    Sprite.animPixels[id] = readByteArray(stream, pixelBytes);
                }
            } else {
                Sprite.animPixels[id] = readByteArray(stream, pixelBytes);
            }

            // Hitbox bytes are kept only for ids 8..14 and skipped byte by byte for the rest.
            if (id >= 8 && id <= 14) {
                Sprite.animHitboxes[id] = readByteArray(stream, 12 * frameTotal);
            } else {
                for (int i = 0; i < 12 * frameTotal; ++i) {
                    stream.readByte();
                }
            }

            System.gc();
            int partTotal = readTypedValue(stream, 3);
            Sprite.animPartOffsets[id] = new short[partTotal + 1];
            int partBytes = 0;

            for (int i = 1; i <= partTotal; ++i) {
                partBytes += readTypedValue(stream, 3);
                Sprite.animPartOffsets[id][i] = (short)partBytes;
            }

            // The three part arrays are partBytes, partBytes and twice partBytes long, all indexed
            // through animPartOffsets.
            Sprite.animSpriteA[id] = readByteArray(stream, partBytes);
            Sprite.animSpriteB[id] = readByteArray(stream, partBytes);
            Sprite.animSpriteC[id] = readByteArray(stream, partBytes << 1);
            // During battle loading the animations of ids 0, 1, 2 and 6 are dropped; the main-menu
            // setup reloads everything when it finds animPixels[2] missing.
            if (state == 14) {
                Sprite.animPixels[0] = null;
                Sprite.animPixels[2] = null;
                Sprite.animPixels[6] = null;
                Sprite.animPixels[1] = null;
                Sprite.animFrames[0] = null;
                Sprite.animFrames[2] = null;
                Sprite.animFrames[6] = null;
                Sprite.animFrames[1] = null;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Type 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte and any other value an
     * unsigned short. On a read error it prints the trace and returns 0.
     */
    public static final int readTypedValue(DataInputStream stream, int type) {
        try {
            if (type == 0) {
                return stream.readByte();
            } else if (type == 1) {
                return stream.readShort();
            } else if (type == 2) {
                return stream.readInt();
            } else {
                return type == 3 ? stream.readUnsignedByte() : stream.readUnsignedShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the array even if readFully fails, with the unread bytes left at 0.
     */
    public static final byte[] readByteArray(DataInputStream stream, int length) {
        byte[] data = new byte[length];

        try {
            stream.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * All three overloads set the position and call update before paint, so every draw through
     * them also runs the sprite's update, and drawing one sprite twice in a frame runs it twice.
     * paint receives mirror before flip.
     */
    public final void drawSprite(Sprite sprite, int x, int y) {
        this.drawSprite(sprite, x, y, false, false);
    }

    public final void drawSprite(Sprite sprite, int x, int y, boolean flip) {
        this.drawSprite(sprite, x, y, flip, false);
    }

    public final void drawSprite(Sprite sprite, int x, int y, boolean flip, boolean mirror) {
        sprite.setPosition(x, y);
        sprite.update();
        sprite.paint(graphics, mirror, flip);
    }

    /**
     * Decodes the first frame of the given TILESET1.pak chunk into bgImage; it returns 1 whatever
     * loadImageFromPak reports.
     */
    final int loadBackdropTileset(int chunk, int frame) {
        this.loadImageFromPak("/TILESET1.pak", 0, chunk, frame, 0);
        System.gc();
        return 1;
    }

    /**
     * Opens path and skips to the start of chunk index, leaving dataStream there for the caller.
     * Errors are swallowed, which leaves the stream wherever it stopped.
     */
    static final void loadChunk(String path, int index) {
        try {
            dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            int skip = 0;
            // The header (16-bit little-endian count, then 32-bit little-endian offsets) is parsed
            // only when the path is not the last one read. The stream is reopened every time, so
            // if the header is not parsed its bytes are added to the skip; if it is parsed, the
            // stream already sits past it.
            if (path != cachedPath) {
                cachedPath = path;
                numChunks = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
                headerSize = 2 + (numChunks << 2);

                for (int i = 0; i < numChunks; ++i) {
                    chunkOffsets[i] = dataStream.read() & 255 | (dataStream.read() & 255) << 8 | ((dataStream.read() & 255) << 16 | (dataStream.read() & 255) << 24);
                    if (i != 0) {
                        // The length of chunk i - 1 is the difference of consecutive offsets;
                        // offsets count from the end of the header.
                        chunkLens[i - 1] = chunkOffsets[i] - chunkOffsets[i - 1];
                    }
                }
            } else {
                skip = headerSize;
            }

            int remaining = skip + chunkOffsets[index];
            byte[] buffer = new byte[1024];

            // Skips in reads of up to 1024 bytes: 2500 bytes means two full reads, then 452.
            for (; remaining > 1024; remaining -= 1024) {
                dataStream.readFully(buffer, 0, 1024);
            }

            if (remaining > 0) {
                dataStream.readFully(buffer, 0, remaining);
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    static final void closeStream() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Builds one image file from a pak chunk. The chunk holds little-endian lengths of a shared
     * head, tail and body, then the head, the tail, a frame count and the bodies. The head, the
     * chosen body and the tail are joined in a 25600-byte buffer and decoded into bgImage; the
     * method returns 1, or -1 on a short read or a decode error.
     */
    private final int loadImageFromPak(String path, int slot, int chunk, int frame, int flags) {
        byte[] buffer = new byte[25600];
        int headLen;
        int tailLen;
        int bodyLen;

        try {
            if (frameImages[slot] != null) {
                frameImages[slot] = null;
                System.gc();
            }

            // Chunks 9 and up are read as chunk - 9.
            loadChunk(path, chunk >= 9 ? chunk - 9 : chunk);
            headLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            tailLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            bodyLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            if (dataStream.read(buffer, 0, headLen) != headLen) {
                return -1;
            }

            // The tail is read into place after a gap of bodyLen bytes following the head; the
            // chosen body fills the gap below, so the buffer ends up holding head, body and tail
            // in order.
            if (dataStream.read(buffer, headLen + bodyLen, tailLen) != tailLen) {
                return -1;
            }

            int frameTotal;
            if ((frameTotal = dataStream.read() & 255 | (dataStream.read() & 255) << 8) < frame) {
                return -1;
            }

            // Frames count from 0; the skip passes the bodies of all earlier frames.
            if (frame != 0) {
                dataStream.skip(frame * bodyLen);
            }

            if (dataStream.read(buffer, headLen, bodyLen) != bodyLen) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        closeStream();

        try {
            bgImage = Image.createImage(buffer, 0, headLen + bodyLen + tailLen);
        } catch (Exception e) {
            return -1;
        }

        System.gc();
        return 1;
    }

    /**
     * Reads sound chunk index into musicData; indices under 12 come from BGM.pak and the rest from
     * SFX.pak. Out-of-range indices and errors leave musicData unchanged.
     */
    static final void loadSound(int index) {
        if (index >= 0 && index <= 15) {
            try {
                if (index < 12) {
                    loadChunk("/BGM.pak", index);
                } else {
                    loadChunk("/SFX.pak", index);
                }

                byte[] data = new byte[chunkLens[index]];
                dataStream.readFully(data);
                closeStream();
                musicData[index] = data;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the current player and starts sound id as MIDI from memory with the given loop count
     * and volume. Any id above 2 is replaced by randomRange(0, 2), i.e. 0 or 1, so only data 0..2
     * is played. Nothing happens while music is off or id is outside 0..11.
     */
    static final void playMusic(int id, int loops, int volume) {
        if (musicOn && id >= 0 && id <= 11) {
            try {
                stopMusic();
                if (id > 1 && id != 2) {
                    id = randomRange(0, 2);
                }

                player = Manager.createPlayer(new ByteArrayInputStream(musicData[id]), "audio/midi");
                System.gc();
                player.realize();
                player.prefetch();
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                // VolumeControl.setLevel takes 0..100; callers pass 100.
                player.setLoopCount(loops);
                player.start();
                playingId = id;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 400 is Player.STARTED, so this is true only while player is running and last started id.
     */
    static final boolean isPlaying(int id) {
        boolean playing = false;
        if (player != null && player.getState() == 400 && playingId == id) {
            playing = true;
        }

        return playing;
    }

    static final void stopMusic() {
        stopMusicPlayer(true, true);
    }

    /**
     * With both flags the player is closed unconditionally; with music only, if the current id is
     * at most 11 and running; with effects only, if it is at least 5 and running.
     */
    static final void stopMusicPlayer(boolean music, boolean effects) {
        try {
            if (player != null) {
                if (effects && music) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                } else if (music) {
                    if (playingId <= 11 && isPlaying(playingId)) {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                } else if (effects && playingId >= 5 && isPlaying(playingId)) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Loads sound indices 0..13 into a new 14-entry table.
     */
    final void loadSounds() {
        musicData = new byte[14][];

        for (int i = 0; i < 14; ++i) {
            loadSound(i);
        }

    }

    /**
     * Writes one record: difficultyIdx, timeIdx, music, autoGuard and tutorial flags, then per
     * character its win count and a big-endian 4-byte best score, then per ranking entry its id,
     * uses and big-endian score. That is 5 + 6 × 5 + 6 × 6 = 71 bytes; record 1 is overwritten
     * once it exists. Errors are ignored.
     */
    static final void saveSettings() {
        try {
            int pos = 0;
            RecordStore store = RecordStore.openRecordStore("FTG5", true);
            saveBuf[pos++] = (byte)difficultyIdx;
            saveBuf[pos++] = (byte)timeIdx;
            saveBuf[pos++] = musicOn ? (byte)1 : (byte)0;
            saveBuf[pos++] = autoGuard ? (byte)1 : (byte)0;
            saveBuf[pos++] = tutorialOn ? (byte)1 : (byte)0;

            int i;
            for (i = 0; i < 6; ++i) {
                saveBuf[pos++] = charWins[i];
                saveBuf[pos++] = (byte)(bestScores[i] >> 24 & 255);
                saveBuf[pos++] = (byte)(bestScores[i] >> 16 & 255);
                saveBuf[pos++] = (byte)(bestScores[i] >> 8 & 255);
                saveBuf[pos++] = (byte)(bestScores[i] & 255);
            }

            for (i = 0; i < 6; ++i) {
                saveBuf[pos++] = rankIds[i];
                saveBuf[pos++] = rankUses[i];
                saveBuf[pos++] = (byte)(rankScores[i] >> 24 & 255);
                saveBuf[pos++] = (byte)(rankScores[i] >> 16 & 255);
                saveBuf[pos++] = (byte)(rankScores[i] >> 8 & 255);
                saveBuf[pos++] = (byte)(rankScores[i] & 255);
            }

            if (store.getNumRecords() == 0) {
                store.addRecord(saveBuf, 0, saveBuf.length);
            } else {
                store.setRecord(1, saveBuf, 0, saveBuf.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Reads the record written by saveSettings back field by field, in the same order and byte
     * layout.
     */
    final void loadSettings() {
        try {
            int pos = 0;
            RecordStore store;
            // openRecordStore with true creates the store if needed. An empty store sets firstRun
            // and leaves the current values unchanged.
            if ((store = RecordStore.openRecordStore("FTG5", true)).getNumRecords() == 0) {
                firstRun = true;
                store.closeRecordStore();
                return;
            }

            firstRun = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            difficultyIdx = record[pos++];
            timeIdx = record[pos++];
            musicOn = record[pos++] == 1;
            autoGuard = record[pos++] == 1;
            tutorialOn = record[pos++] == 1;

            int i;
            for (i = 0; i < 6; ++i) {
                charWins[i] = record[pos++];
                bestScores[i] = (record[pos++] & 255) << 24 | (record[pos++] & 255) << 16 | (record[pos++] & 255) << 8 | record[pos++] & 255;
            }

            for (i = 0; i < 6; ++i) {
                rankIds[i] = record[pos++];
                rankUses[i] = record[pos++];
                rankScores[i] = (record[pos++] & 255) << 24 | (record[pos++] & 255) << 16 | (record[pos++] & 255) << 8 | record[pos++] & 255;
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * On return to the foreground input is cleared. Battle and pause screens resume in the pause
     * menu, and other screens except the startup screen restart the last music.
     */
    public final void showNotify() {
        lastFrameTime = System.currentTimeMillis();
        clearInput();
        if (state != 15 && state != 19) {
            if (state != 0) {
                playMusic(playingId, 100, 100);
            }
        } else {
            state = 19;
        }

        this.requestRepaint();
    }

    /**
     * Clears paused so paint and the run loop draw again, then asks for a repaint.
     */
    public final void requestRepaint() {
        if (paused) {
            paused = false;
        }

        this.repaint();
    }

    public final void pause() {
        paused = true;
    }

    /**
     * On going to the background, frames stop, music stops and all keys are released.
     */
    public final void hideNotify() {
        this.pause();
        stopMusic();
        clearInput();
    }

    /**
     * Pending pressedKeys and releasedKeys are kept and applied at the next poll.
     */
    static final void clearInput() {
        heldKeys = 0;
        prevKeys = 0;
        newKeys = 0;
    }

    /**
     * Frame loop: it repaints and waits for the paint to finish unless paused, then waits out the
     * rest of the frame time. Exceptions are printed and the loop carries on.
     */
    public final void run() {
        while (true) {
            try {
                lastFrameTime = System.currentTimeMillis();
                if (!paused) {
                    this.repaint();
                    this.serviceRepaints();
                }

                // Busy-waits with yield until 83 ms have passed since the frame began, about 12
                // frames per second; a slower frame starts the next one at once.
                while (System.currentTimeMillis() - lastFrameTime < 83L) {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        // Proportional face (64), plain style (0), small size (8).
        font = Font.getFont(64, 0, 8);
        random = new Random();
        // Room for 50 chunk offsets and lengths per pak header.
        chunkOffsets = new int[50];
        chunkLens = new int[50];
        musicData = null;
        player = null;
        playingId = -1;
        // 71 bytes, exactly the record saveSettings writes.
        saveBuf = new byte[71];
        paused = false;
        lastFrameTime = 0L;
    }

}
