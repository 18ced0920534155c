/*
 * Runs a full-screen MIDP fighting game on a fixed 240x320 canvas. run() repaints at most once
 * every 83 ms; paint() stores the Graphics in the static screen field, and updateState() polls the
 * key masks gathered by the key and pointer callbacks before dispatching on the screenState byte
 * to one screen handler. Each handler both draws and sets the next screenState, so a screen change
 * takes effect on the following frame. Screens share static sprites, SpriteFrames, string tables,
 * sound data and settings: they load them in short per-frame steps (states 0, 13 and 14) and
 * release them when leaving. Settings, play counts and rankings persist in the record store used
 * by saveSettings and loadSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
    implements Runnable, GameText
{

	public GameCanvas()
	{
		setFullScreenMode(true);
		// Fills the shared AnimSprite tables from /anim.bin before any screen creates a sprite.
		loadAnimations();
		defIndex = ResourceReader.readShortTable("/ModernWarCommondefIndex.bin");
		triggerTable = ResourceReader.readIntGrid("/ModernWarCommontrigger.bin");
		dataTable = ResourceReader.readIntGridBuffered("/ModernWarCommondata.bin");
	}

	public final void paint(Graphics g)
	{
		// While paused (set by hideNotify through pauseCanvas) a repaint draws nothing and no
		// state advances.
		if(paused)
			return;
		screen = g;
		try
		{
			// An exception from a screen handler is printed and the frame is dropped, so the next
			// repaint runs the same screenState again.
			updateState();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	private final void updateState()
	{
		// Keys are polled once per frame before any handler runs. The test keysHeld &
		// ~keysPrevious & mask, used throughout, is true only on the frame a key in mask goes
		// down. Through keyToMask, 0x201 is KEY_NUM2 or code 1, 0x8002 is KEY_NUM8 or code 2,
		// 0x804 is KEY_NUM4 or code 3, 0x2008 is KEY_NUM6 or code 4, 0x1010 is KEY_NUM5 or code 5,
		// and 0x200000 and 0x400000 are codes 6 and 7.
		pollKeys();
		frameTime = System.currentTimeMillis();
		animTick = false;
		// animTick is true for one frame each time more than a second has passed; updateBattle
		// uses it to count timeLeft down once a second.
		if(frameTime - lastAnimTick > 1000L)
		{
			animTick = true;
			lastAnimTick = frameTime;
		}
		switch(screenState)
		{
		// Boot loading. The first frame loads the logo through step 2; after that, each frame runs
		// runLoadStep(selectedIndex) while the logo animates. Steps 0..10 do the work and return
		// 1. Later indexes return -1 and only count on, so the logo stays up until selectedIndex
		// passes 40: about 41 frames, or roughly 3.4 s at the 83 ms frame period.
		case 0:
			screen.setColor(0xffffff);
			screen.fillRect(0, 0, 240, 320);
			if(logoSprite != null)
				drawSprite(logoSprite, 120, 160);
			else
				runLoadStep(2);
			try
			{
				if(runLoadStep(selectedIndex) != -1)
					selectedIndex++;
				else
				{
					selectedIndex++;
					// Leaving boot releases the logo frames and drops the background, so the sound
					// prompt starts with that memory free.
					if(selectedIndex > 40)
					{
						screenState = 1;
						background = null;
						logoFrames.release();
						logoFrames = null;
						logoSprite = null;
						System.gc();
					}
				}
			}
			catch(Exception err)
			{
				err.getMessage();
			}
			return;

		// Sound prompt with two rows; both key groups toggle cursorIndex between 0 and 1 because
		// there are only two choices.
		case 1:
			screen.setClip(0, 0, 240, 320);
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 320);
			screen.setColor(0xffffff);
			screen.setFont(font);
			screen.drawString("\u8bf7\u9009\u62e9\u662f\u5426\u6253\u5f00\u58f0\u97f3", 120, 135, Graphics.TOP | Graphics.HCENTER);
			screen.drawString("\u662f", 120, 155, Graphics.TOP | Graphics.HCENTER);
			screen.drawString("\u5426", 120, 177, Graphics.TOP | Graphics.HCENTER);
			drawSoftKeys(0);
			arrowSprite.drawFrame(screen, 100, 163 + cursorIndex * 22, 0);
			if((keysHeld & ~keysPrevious & 0x201) != 0)
				cursorIndex = (cursorIndex + 1) % 2;
			else
			if((keysHeld & ~keysPrevious & 0x8002) != 0)
				cursorIndex = (cursorIndex + 1) % 2;
			// Confirm loads saved settings first, so the choice made here overrides the saved
			// musicOn. On a first run, difficulty 0 and time index 1 are set as defaults before
			// everything is written back.
			if((keysHeld & ~keysPrevious & 0x200000) != 0)
			{
				loadSettings();
				if(firstRun)
				{
					difficultyIdx = 0;
					timeIdx = 1;
				}
				// Puts tile 0 into background for the splash and menu screens.
				loadTile(0, 0);
				musicOn = cursorIndex == 0;
				cursorIndex = 0;
				selectedIndex = 0;
				slide = 80;
				scrollX = -1;
				saveSettings();
				playMusic(0, 99, 100);
				screenState = 2;
			}
			return;

		case 2:
			drawSplash();
			return;

		// Main-menu entry. Everything from a previous game is released, then the menu background
		// and the five menu sprites are rebuilt. The blank 240x320 image stays as background if
		// loadTile fails, because loadFrame replaces background only on success.
		case 3:
			resetGameObjects();
			playMusic(0, 99, 100);
			// loadProgress is 0 except while a loader screen is filling its bar.
			if(loadProgress == 0)
				loadStrings();
			cameraX = 0;
			cameraY = 0;
			menuReady = false;
			background = Image.createImage(240, 320);
			System.gc();
			loadTile(0, 0);
			menuFrames.loadFromResource("/mainmenu");
			menuFrames.prepare(0, 100);
			menuSprites[0] = new AnimSprite(-1, -1, 2, 0, menuFrames, false);
			menuSprites[1] = new AnimSprite(-1, -1, 2, 2, menuFrames, true);
			menuSprites[2] = new AnimSprite(-1, -1, 2, 5, menuFrames, false);
			menuSprites[3] = new AnimSprite(-1, -1, 2, 3, menuFrames, false);
			menuSprites[4] = new AnimSprite(-1, -1, 2, 4, menuFrames, false);
			// fall through

		case 4:
			// Shared return path to the main menu. State 3 falls through to here, and state 27,
			// the records, options and help screens and the quit dialog also set state 4. It
			// clears the battle and splash sprites, then hands over to the menu in state 5.
			selectedIndex = 0;
			stageId = -1;
			clearSprites(hudSprites);
			clearSprites(sceneSprites);
			effectFrames.release();
			splashFade = null;
			splashFlash = null;
			splashSprite = null;
			splashBurst = null;
			System.gc();
			screenState = 5;
			return;

		case 5:
			updateMainMenu();
			return;

		case 6:
			playIntro();
			return;

		// Character-select setup, reached from the menu for modes 1 and 3, from the mode 2
		// difficulty screen and from the end of the intro. touImage is loaded once and then kept
		// across visits.
		case 7:
			if(touImage == null)
				try
				{
					touImage = Image.createImage("/TOU");
				}
				catch(IOException err)
				{
					err.printStackTrace();
				}
			cameraX = 0;
			cameraY = 0;
			scrollX = 0;
			slide = 0;
			resetGameObjects();
			menuFrames.release();
			System.gc();
			selectFrames.loadFromResource("/selectplayer");
			selectFrames.prepare(0, 0);
			selectSprites[0] = new AnimSprite(-1, -1, 8, -1, selectFrames, true);
			selectSprites[1] = new AnimSprite(-1, -1, 8, 2, selectFrames, true);
			selectSprites[2] = new AnimSprite(-1, -1, 8, 17, selectFrames, true);
			selectSprites[3] = new AnimSprite(-1, -1, 8, 7, selectFrames, true);
			selectSprites[4] = new AnimSprite(-1, -1, 8, 1, selectFrames, true);
			selectSprites[5] = new AnimSprite(-1, -1, 8, 9, selectFrames, true);
			selectSprites[6] = new AnimSprite(-1, -1, 8, 15, selectFrames, true);
			selectSprites[7] = new AnimSprite(-1, -1, 8, 23, selectFrames, true);
			selectSprites[8] = new AnimSprite(-1, -1, 8, 26, selectFrames, true);
			selectedIndex = 2;
			selectLocked = false;
			playMusic(1, 99, 100);
			screenState = 8;
			return;

		case 8:
			updateStageSelect();
			return;

		case 9:
			updateLevelSelect();
			return;

		case 10:
			updateModeSelect();
			return;

		// Loads the portrait frames for the story portrait screen that follows in state 12.
		case 11:
			portraitFrames.loadFromResource("/portrait");
			portraitFrames.prepare(0, 0);
			portraitSprite = new AnimSprite(-1, -1, 4, 0, portraitFrames, true);
			screenState = 12;
			return;

		case 12:
			showPortrait();
			return;

		// First-battle loader. Each frame performs one numbered step, so the loading bar redraws
		// between heavy loads. Step 1 frees select-screen data; the later steps load the HUD,
		// effects and player one's frames, fighter object and text sprites. Player one's frames
		// are loaded (step 4) before Player2 is built on them (step 5) and before loadData (step
		// 6).
		case 13:
			selectedIndex++;
			switch(selectedIndex)
			{
			case 1:
				if(touImage != null)
					touImage = null;
				stopMusic();
				clearSprites(menuSprites);
				clearSprites(selectSprites);
				selectFrames.release();
				System.gc();
				break;

			case 2:
				interfaceFrames.loadFromResource("/interface");
				interfaceFrames.prepare(0, 0);
				hudSprites[0] = new AnimSprite(-1, -1, 9, 0, interfaceFrames, true);
				hudSprites[1] = new AnimSprite(-1, -1, 9, 1, interfaceFrames, true);
				hudSprites[2] = new AnimSprite(-1, -1, 9, 7, interfaceFrames, true);
				hudSprites[3] = new AnimSprite(-1, -1, 9, 17, interfaceFrames, true);
				hudSprites[4] = new AnimSprite(-1, -1, 9, 14, interfaceFrames, true);
				hudSprites[5] = new AnimSprite(-1, -1, 9, 14, interfaceFrames, true);
				break;

			case 3:
				effectFrames.loadFromResource("/effect");
				effectFrames.prepare(0, 0);
				break;

			case 4:
				p1Frames = new SpriteFrames();
				p1Frames.loadFromResource(GameText.characterNames[selection[0]]);
				p1Frames.prepare(0, 0);
				break;

			case 5:
				playerOne = new Player2(selection[0], p1Frames);
				break;

			case 6:
				playerOne.loadData(GameText.characterNames[selection[0]]);
				playerOne.body = new AnimSprite(-1, -1, selection[0] + 23, 0, p1Frames, true);
				break;

			case 7:
				textFrames.loadFromResource("/wenzi");
				textFrames.prepare(0, 0);
				textSprites[0] = new AnimSprite(-1, -1, 7, 2, textFrames, true);
				textSprites[1] = new AnimSprite(-1, -1, 7, 12, textFrames, true);
				textSprites[2] = new AnimSprite(-1, -1, 7, 12, textFrames, true);
				textSprites[3] = new AnimSprite(-1, -1, 7, 12, textFrames, true);
				textSprites[4] = new AnimSprite(-1, -1, 7, 12, textFrames, true);
				break;
			}
			// advanceFlag makes state 14 restart its own step counter at 1 instead of continuing
			// from 8.
			advanceFlag = true;
			drawLoading(16);
			if(selectedIndex > 7)
				screenState = 14;
			return;

		// Per-bout loader, used before the first bout and before each later opponent. It drops the
		// previous opponent, picks the next one into selection[1], loads its frames and data, and
		// reloads the stage only when the stage changes. After step 8 the counter runs on to 16
		// with no work, so the bar of drawLoading(15) fills.
		case 14:
			if(!advanceFlag)
				selectedIndex++;
			else
			{
				selectedIndex = 1;
				advanceFlag = false;
			}
			switch(selectedIndex)
			{
			case 1:
				stopMusic();
				clearSprites(menuSprites);
				clearSprites(selectSprites);
				p2Frames.release();
				p2Frames = null;
				if(playerTwo != null)
					playerTwo.unload();
				playerTwo = null;
				System.gc();
				playerOne.roundsPlayed = 0;
				playerOne.roundsWon = 0;
				// Mode 1 keeps the power gauge from the previous bout; other modes start it empty.
				if(gameMode != 1)
					playerOne.powerGauge = 0;
				break;

			case 2:
				// Mode 0 takes the next opponent from battleOrder, by player character and stages
				// cleared: character 1 meets 0, 3, 5, 2, 4 and finally 6. Mode 1 adds 1..5 modulo
				// 6, so the next opponent always differs from the last one; from 4, adding 3 gives
				// 1. Mode 3 always uses 1, and mode 2 keeps the opponent picked on the select
				// screen.
				if(gameMode == 0)
				{
					selection[1] = battleOrder[selection[0]][playerOne.stagesCleared];
					break;
				}
				if(gameMode == 1)
				{
					selection[1] = (selection[1] + randomRange(1, 6)) % 6;
					break;
				}
				if(gameMode == 3)
					selection[1] = 1;
				break;

			case 3:
				p2Frames = new SpriteFrames();
				p2Frames.loadFromResource(GameText.characterNames[selection[1]]);
				p2Frames.prepare(0, 0);
				break;

			case 4:
				playerTwo = new Player2(selection[1], p2Frames);
				break;

			case 5:
				playerTwo.loadData(GameText.characterNames[selection[1]]);
				playerTwo.body = new AnimSprite(-1, -1, selection[1] + 23, 0, p2Frames, true);
				break;

			case 6:
				// The stage follows the opponent. Opponent n uses stage n + 1, except that 5 maps
				// to 3 (6 is over 5) and opponent 6 uses stage 1; for example, opponent 3 gives
				// stage 4. prevSelected keeps the old stage so the background and scene frames are
				// released, and later reloaded, only on a change.
				prevSelected = stageId;
				if(selection[1] != 6)
				{
					stageId = selection[1] + 1;
					if(stageId > 5)
						stageId = 3;
				} else
				{
					stageId = 1;
				}
				if(prevSelected != stageId && background != null)
				{
					prevSelected = -1;
					sceneFrames.release();
					background = null;
				}
				break;

			// Stage music is track stageId + 3, so tracks 4..8 for stages 1..5.
			case 7:
				playMusic(stageId + 3, 99, 100);
				if(prevSelected != stageId)
					loadTile(stageId, 0);
				break;

			// Each stage fills a different subset of the five scene sprites. drawBattle reads
			// exactly the slots set here for the same stageId, such as slot 4 as the parallax
			// strip of stage 1.
			case 8:
				if(prevSelected != stageId)
				{
					for(int i = 0; i < sceneSprites.length; i++)
						sceneSprites[i] = null;

					switch(stageId)
					{
					case 1:
						sceneFrames.loadFromResource("/changjing0");
						sceneFrames.prepare(0, 0);
						sceneSprites[0] = new AnimSprite(-1, -1, stageId + 17, 0, sceneFrames, true);
						sceneSprites[1] = new AnimSprite(-1, -1, stageId + 17, 1, sceneFrames, true);
						sceneSprites[2] = new AnimSprite(-1, -1, stageId + 17, 2, sceneFrames, true);
						sceneSprites[4] = new AnimSprite(-1, -1, stageId + 17, -1, sceneFrames, true);
						break;

					case 2:
						sceneFrames.loadFromResource("/changjing1");
						sceneFrames.prepare(0, 0);
						sceneSprites[0] = new AnimSprite(-1, -1, stageId + 17, 0, sceneFrames, true);
						sceneSprites[1] = new AnimSprite(-1, -1, stageId + 17, 1, sceneFrames, true);
						sceneSprites[2] = new AnimSprite(-1, -1, stageId + 17, 2, sceneFrames, true);
						sceneSprites[3] = new AnimSprite(-1, -1, stageId + 17, 3, sceneFrames, true);
						sceneSprites[4] = new AnimSprite(-1, -1, stageId + 17, 4, sceneFrames, true);
						break;

					case 3:
						sceneFrames.loadFromResource("/changjing2");
						sceneFrames.prepare(0, 0);
						sceneSprites[0] = new AnimSprite(-1, -1, stageId + 17, 0, sceneFrames, true);
						break;

					case 4:
						sceneFrames.loadFromResource("/changjing3");
						sceneFrames.prepare(0, 0);
						sceneSprites[0] = new AnimSprite(-1, -1, stageId + 17, 0, sceneFrames, true);
						sceneSprites[1] = new AnimSprite(-1, -1, stageId + 17, 1, sceneFrames, true);
						sceneSprites[2] = new AnimSprite(-1, -1, stageId + 17, 2, sceneFrames, true);
						sceneSprites[3] = new AnimSprite(-1, -1, stageId + 17, -1, sceneFrames, true);
						break;

					case 5:
						sceneFrames.loadFromResource("/changjing4");
						sceneFrames.prepare(0, 0);
						sceneSprites[0] = new AnimSprite(-1, -1, stageId + 17, 0, sceneFrames, true);
						sceneSprites[1] = new AnimSprite(-1, -1, stageId + 17, 1, sceneFrames, true);
						sceneSprites[2] = new AnimSprite(-1, -1, stageId + 17, -1, sceneFrames, true);
						break;
					}
				}
				break;
			}
			drawLoading(15);
			// The loader ends by resetting loadProgress, which makes the next drawLoading call
			// reload strings and load frames. The string glyphs are released before battle except
			// in mode 3.
			if(selectedIndex > 15)
			{
				selectedIndex = 0;
				loadProgress = 0;
				loadFrames.release();
				if(gameMode != 3)
					stringFrames.release();
				screenState = 17;
			}
			return;

		case 15:
			updateBattle();
			return;

		case 16:
			showHelp();
			return;

		case 17:
			startBattle();
			return;

		case 18:
			showOptions();
			return;

		case 19:
			showPauseMenu();
			return;

		// Continue prompt after a loss; only mode 0 draws anything here. Continuing replays the
		// same opponent, since stagesCleared was not advanced. Declining goes back to the main
		// menu through state 3.
		case 20:
			screen.setClip(0, 0, 240, 320);
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 320);
			screen.setFont(font);
			if(gameMode == 0)
			{
				drawSprite(playerOne.body, 120, 160);
				screen.setFont(font);
				drawOutlinedText("\u7EE7\u7EED\u6E38\u620F", 0xffffff, 0, 120,
						175, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("\u7ED3\u675F\u6E38\u620F", 0xffffff, 0, 120,
						197, Graphics.TOP | Graphics.HCENTER);
				drawSoftKeys(0);
				arrowSprite.drawFrame(screen, 60, 183 + cursorIndex * 22, 0);
				// Up clamps at row 0, while down wraps between the two rows.
				if((keysHeld & ~keysPrevious & 0x201) != 0)
					cursorIndex = cursorIndex - 1 <= 0 ? 0 : cursorIndex - 1;
				else
				if((keysHeld & ~keysPrevious & 0x8002) != 0)
					cursorIndex = (cursorIndex + 1) % 2;
				else
				if((keysHeld & ~keysPrevious & 0x201010) != 0)
				{
					if(cursorIndex == 0)
					{
						selectedIndex = 0;
						textOffset = randomRange(0, 8);
						screenState = 14;
					} else
					{
						screenState = 3;
					}
					cursorIndex = 0;
				}
			}
			return;

		case 21:
			showEnding();
			return;

		case 22:
			playEndingScroll();
			return;

		case 23:
			confirmQuit();
			return;

		case 24:
			showStats();
			return;

		// Return-to-menu confirmation drawn over the paused battle: yes goes to state 3, no goes
		// back to the pause menu. confirmIndex resets to 1, so the dialog opens on no the next
		// time.
		case 25:
			drawOptionsMenu();
			screen.setColor(0);
			screen.setClip(0, 0, 240, 320);
			screen.fillRect(0, 100, 240, 136);
			drawSoftKeys(0);
			screen.setFont(font);
			arrowSprite.drawFrame(screen, 146, 148 + confirmIndex * 25, 0);
			drawOutlinedText("\u786E\u8BA4\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355",
					0xffffff, 0, 30, 116, Graphics.TOP | Graphics.LEFT);
			drawOutlinedText("\u662F", 0xffffff, 0, 160, 141, Graphics.TOP | Graphics.LEFT);
			drawOutlinedText("\u5426", 0xffffff, 0, 160, 166, Graphics.TOP | Graphics.LEFT);
			if((keysHeld & ~keysPrevious & 0x201) != 0)
				confirmIndex = confirmIndex - 1 >= 0 ? confirmIndex - 1 : 0;
			else
			if((keysHeld & ~keysPrevious & 0x8002) != 0)
				confirmIndex = confirmIndex + 1 <= 1 ? confirmIndex + 1 : 1;
			else
			if((keysHeld & ~keysPrevious & 0x201010) != 0)
			{
				prevState = 25;
				if(confirmIndex == 0)
					screenState = 3;
				else
					screenState = 19;
				confirmIndex = 1;
			}
			return;

		case 26:
			showHighScores();
			return;

		// Difficulty choice for mode 2. The three rows store 0..2 in modeChoice, which
		// updateBattle turns into the opponent's vars[9] as modeChoice * 25 + 25 (25, 50 or 75).
		// Back (code 7) returns to the menu through state 4.
		case 27:
			drawBackground();
			drawSoftKeys(14);
			arrowSprite.drawFrame(screen, 80, 125 + cursorIndex * 30, 0);
			screen.setFont(font);
			drawOutlinedText("\u7B80\u5355", 0xffffff, 2829099, 120, 130, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u666E\u901A", 0xffffff, 2829099, 120, 160, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u56F0\u96BE", 0xffffff, 2829099, 120, 190, Graphics.BASELINE | Graphics.HCENTER);
			if((keysHeld & ~keysPrevious & 0x200000) != 0)
			{
				modeChoice = cursorIndex;
				screenState = 7;
			} else
			if((keysHeld & ~keysPrevious & 0x400000) != 0)
			{
				menuReady = false;
				menuSprites[0].setAnimation(0);
				screenState = 4;
			} else
			if((keysHeld & ~keysPrevious & 0x201) != 0)
				cursorIndex = cursorIndex - 1 >= 0 ? cursorIndex - 1 : 0;
			else
			if((keysHeld & ~keysPrevious & 0x8002) != 0)
				cursorIndex = cursorIndex + 1 <= 2 ? cursorIndex + 1 : 2;
			return;

		case 28:
			showReturnPrompt();
			return;
		}
	}

	// Inserts a result into the ranking table, shifting lower entries down.
	private final void insertScore(byte id, byte level, int score)
	{
		// The table is ordered by level, then score, both descending. The new entry goes into the
		// first slot it beats, and an exact tie does not displace. Example: with levels 5, 3, 3,
		// 1, 0, 0 and a new level 3 entry whose score beats slot 1, the entry lands in slot 1. Old
		// slots 1..4 move to 2..5 and the old slot 5 is dropped. An entry that beats no slot is
		// not recorded.
		for(int i = 0; i < rankLevels.length; i++)
		{
			if(rankLevels[i] < level || rankLevels[i] == level && rankScores[i] < score)
			{
				int nextScore = rankScores[i];
				byte nextId = rankIds[i];
				byte nextLevel = rankLevels[i];
				rankIds[i] = id;
				rankScores[i] = score;
				rankLevels[i] = level;
				// Copying runs from the bottom up, so each slot is read before it is overwritten.
				// Slot i was already replaced, so when j reaches i + 1 its old values come from
				// the saved next* copies.
				for(int j = rankLevels.length - 1; j > i; j--)
					if(j == i + 1)
					{
						rankScores[j] = nextScore;
						rankIds[j] = nextId;
						rankLevels[j] = nextLevel;
					} else
					{
						rankScores[j] = rankScores[j - 1];
						rankIds[j] = rankIds[j - 1];
						rankLevels[j] = rankLevels[j - 1];
					}

				return;
			}
		}

	}

	/**
	 * Records screen. Tab 0 lists the play count and best score per character; tab 1 lists the six
	 * ranking entries. Rows sit 32 px apart from y 112, since (i * 320) / 10 is 32 * i. The
	 * character frames drawn use ids 77..82, the same numbers insertScore stores as selection[0] +
	 * 77, so rankIds can be drawn directly.
	 */
	private final void showHighScores()
	{
		drawBackground();
		drawSoftKeys(2);
		screen.setFont(font);
		if(highScoreTab == 0)
		{
			drawOutlinedText("\u6218\u4E89\u5E8F\u5E55", 0xffffff, 2829099, 120, 53, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u56FD\u5BB6", 0xffffff, 2829099, 48, 80, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u4F7F\u7528\u6B21\u6570", 0xffffff, 2829099, 115, 80, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u6700\u9AD8\u5206", 0xffffff, 2829099, 192, 80, Graphics.BASELINE | Graphics.HCENTER);
			for(int i = 1; i <= 6; i++)
			{
				menuSprites[0].drawFrame(screen, 120, 160 + (i - 1) * 32, 77 + i - 1);
				drawOutlinedText("" + playCounts[i - 1], 0xffffff, 2829099, 120, 80 + (i * 320) / 10, Graphics.BASELINE | Graphics.HCENTER);
				drawOutlinedText("" + bestScores[i - 1], 0xffffff, 2829099, 192, 80 + (i * 320) / 10, Graphics.BASELINE | Graphics.HCENTER);
			}

		} else
		{
			drawOutlinedText("\u751F\u5B58\u6781\u9650", 0xffffff, 2829099, 120, 53, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u56FD\u5BB6", 0xffffff, 2829099, 48, 80, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u6253\u901A\u4EBA\u6570", 0xffffff, 2829099, 115, 80, Graphics.BASELINE | Graphics.HCENTER);
			drawOutlinedText("\u5206\u6570\u699C", 0xffffff, 2829099, 192, 80, Graphics.BASELINE | Graphics.HCENTER);
			for(int i = 1; i <= 6; i++)
			{
				menuSprites[0].drawFrame(screen, 120, 160 + (i - 1) * 32, rankIds[i - 1]);
				screen.setClip(0, 0, 240, 320);
				drawOutlinedText("" + rankLevels[i - 1], 0xffffff, 2829099, 120, 80 + (i * 320) / 10, Graphics.BASELINE | Graphics.HCENTER);
				drawOutlinedText("" + rankScores[i - 1], 0xffffff, 2829099, 192, 80 + (i * 320) / 10, Graphics.BASELINE | Graphics.HCENTER);
			}

		}
		drawSprite(menuSprites[0], 120, 160);
		// Back returns to the menu through state 4; keys 4 and 6 both just flip between the two
		// tabs.
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			menuReady = false;
			menuSprites[0].setAnimation(0);
			screenState = 4;
		} else
		if((keysHeld & ~keysPrevious & 0x804) != 0)
			highScoreTab = highScoreTab != 0 ? 0 : 1;
		else
		if((keysHeld & ~keysPrevious & 0x2008) != 0)
			highScoreTab = highScoreTab != 0 ? 0 : 1;
	}

	/**
	 * Cut-scene before the last story bout (state 22, entered after the fifth win). Black bars
	 * open around the boss sprite as panelOff grows by 4 up to 64. Three lines of text from string
	 * 208 + 3 * endStepIdx are shown, with a new group every 28 frames up to group 5. Fifty frames
	 * after group 5, or when confirm is held, the bars close again and the loader in state 14
	 * brings in the final opponent.
	 */
	private final void playEndingScroll()
	{
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		drawSprite(bossSprite, 0, 64);
		screen.setClip(0, 0, 240, 320);
		screen.fillRect(0, 0, 240, 129 - panelOff);
		screen.fillRect(0, 106 + panelOff, 240, 160);
		if(endFlag)
			if(panelOff > 0)
				panelOff -= 4;
			else
			{
				bossFrames.release();
				stringFrames.release();
				panelOff = 0;
				endStepIdx = 0;
				endingTick = 0;
				endFlag = false;
				textOffset = randomRange(0, 8);
				screenState = 14;
				selectedIndex = 0;
			}
		else
		if(panelOff < 63)
			panelOff += 4;
		else
		{
			endingTick++;
			for(int i = 208 + endStepIdx * 3; i < 208 + endStepIdx * 3 + 3; i++)
			{
				for(int j = 0; j < stringLengths[i]; j++)
					drawChar(screen, stringChars[stringOffsets[i] + j], 18 + j * 15, 220 + 20 * (i - (208 + endStepIdx * 3)));

			}

			if(endingTick % 28 == 0 && endStepIdx < 5)
			{
				endStepIdx++;
				if(endStepIdx == 5)
				{
					bossSprite.setAnimation(1);
					endingTick = 0;
				}
			} else
			if(endingTick > 50 && endStepIdx == 5)
				endFlag = true;
		}
		drawSoftKeys(16);
		// This test uses keysHeld & keysPrevious, so the skip needs the confirm key held over two
		// consecutive frames rather than a fresh press.
		if((keysHeld & keysPrevious & 0x200000) != 0)
			endFlag = true;
	}

	private final void showStats()
	{
		drawBattle();
		screen.setFont(font);
		for(int i = 0; i < GameText.statNames.length; i++)
		{
			drawOutlinedText(GameText.statNames[i], 0xffffff, 255, 30, 80 + i * 35, Graphics.BOTTOM | Graphics.LEFT);
			drawOutlinedText("" + statValues[i], 0xffffff, 255, 210, 80 + i * 35, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Each step adds 5..19 and is clamped to the target.
		if(statValues[0] < playerOne.life)
			statValues[0] = Math.min(statValues[0] + randomRange(5, 20), playerOne.life);
		else
		if(statValues[1] < timeLeft)
			statValues[1] = Math.min(statValues[1] + randomRange(5, 20), timeLeft);
		else
		if(playerOne.life == playerOne.maxLife && statValues[2] != 1)
			statValues[2]++;
		else
		if(statValues[3] < playerOne.vars[35] * 10)
			statValues[3] = Math.min(statValues[3] + randomRange(55, 100), playerOne.vars[35] * 10);
		else
		if(statValues[4] < statValues[0] + statValues[1] + statValues[2] + statValues[3])
			statValues[4] = Math.min(statValues[4] + randomRange(55, 100), statValues[0] + statValues[1] + statValues[2] + statValues[3]);
		else
		{
			timer++;
			if(timer > 50)
			{
				score = statValues[4];
				playerOne.vars[35] = score / 10;
				screenState = 15;
			}
		}
		if((keysHeld & ~keysPrevious & 0x1010) != 0)
		{
			// A first press fills every line at once; a press after the 50-frame wait has started
			// leaves immediately.
			if(timer > 0)
				screenState = 15;
			else
			{
				statValues[0] = playerOne.life;
				statValues[1] = timeLeft;
				statValues[3] = playerOne.vars[35] * 10;
				statValues[4] = statValues[0] + statValues[1] + statValues[2] + statValues[3];
			}
		}
		if(screenState == 15)
		{
			// control is cleared so that updateBattle's check for playerOne.control == 1 does not
			// send the round back to this screen.
			prevState = 24;
			playerOne.control = 0;
			timer = 0;
			// The score is recomputed from hp, time and the combo line rather than taken from the
			// total, so the perfect bonus in statValues[2] is not included.
			score = playerOne.life + timeLeft + statValues[3];
			playerOne.vars[35] = score / 10;
			for(int i = 0; i < statValues.length; i++)
				statValues[i] = 0;

		}
	}

	/**
	 * Quit confirmation for the main menu (item 8) and the pause menu. Yes ends the MIDlet; no
	 * goes back, using prevState 19 to tell the pause menu apart from the main menu. confirmIndex
	 * resets to 1, so the dialog opens on no.
	 */
	private final void confirmQuit()
	{
		screen.setColor(0);
		screen.setClip(0, 0, 240, 320);
		screen.fillRect(0, 0, 240, 320);
		drawOutlinedText("\u786E\u8BA4\u662F\u5426\u7ED3\u675F\u6E38\u620F", 0xffffff, 0, 120, 116, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(0);
		arrowSprite.drawFrame(screen, 142, 148 + confirmIndex * 25, 0);
		drawOutlinedText("\u662F", 0xffffff, 0, 160, 141, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText("\u5426", 0xffffff, 0, 160, 166, Graphics.TOP | Graphics.LEFT);
		if((keysHeld & ~keysPrevious & 0x201) != 0)
			confirmIndex = confirmIndex - 1 >= 0 ? confirmIndex - 1 : 0;
		else
		if((keysHeld & ~keysPrevious & 0x8002) != 0)
			confirmIndex = confirmIndex + 1 <= 1 ? confirmIndex + 1 : 1;
		else
		if((keysHeld & ~keysPrevious & 0x201010) != 0)
		{
			if(confirmIndex == 0)
				CMIDlet.instance.notifyDestroyed();
			else
			if(prevState == 19)
			{
				prevState = 23;
				screenState = 19;
			} else
			{
				screenState = 4;
			}
			confirmIndex = 1;
		}
	}

	/**
	 * Story portrait before the first bout. The portrait slides in 20 px per frame from x 260 and
	 * stops at 20 after 12 frames; then the character's three header lines appear, one every 10
	 * frames. Each character owns a block of 17 strings starting at 106 + 17 * character: 3 header
	 * lines, then 14 body lines. Character 2, for example, uses 140..142 and 143..156.
	 */
	private final void showPortrait()
	{
		int i = selection[0];
		screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		portraitSprite.drawFrame(screen, portraitX, 49, 12 + i);
		if(portraitX > 35)
			portraitX -= 20;
		else
		{
			portraitTimer++;
			if(portraitTimer % 10 == 0 && portraitStep < 3)
			{
				portraitStep++;
				if(portraitStep == 3)
					portraitTimer = 0;
			}
			screen.setClip(0, 0, 240, 320);
			for(int j = 106 + i * 17; j < 106 + i * 17 + portraitStep; j++)
			{
				for(int l = 0; l < stringLengths[j]; l++)
					drawChar(screen, stringChars[stringOffsets[j] + l], 120 - (20 - l * 14), 53 + (j - (106 + i * 17)) * 20);

			}

			// Once all three header lines are shown, the timer is bumped again each frame: two
			// steps per frame, or three while between 10 and 13, where the portrait switches to
			// animation 1. Past 13 the 14 body lines are drawn in the lower clip, scrolled up by
			// portraitY.
			if(portraitStep == 3)
			{
				portraitTimer++;
				drawSprite(portraitSprite, 120, 160);
				if(portraitTimer >= 10 && portraitTimer <= 13)
				{
					portraitSprite.setAnimation(1);
					portraitTimer++;
				} else
				if(portraitTimer > 13)
				{
					screen.setClip(0, 160, 240, 106);
					for(int k = 109 + i * 17; k < 109 + i * 17 + 14; k++)
					{
						for(int m = 0; m < stringLengths[k]; m++)
							drawChar(screen, stringChars[stringOffsets[k] + m], 30 + m * 16, 160 + (k - (109 + i * 17)) * 20 - portraitY);

					}

				}
			}
		}
		drawSoftKeys(16);
		// Keys 8 and 2 scroll the body text 2 px per frame within 0..156 while held, with no edge
		// test. Confirm also acts while held, but only after all header lines are shown; it then
		// frees the portrait frames and hands over to the loader in state 13.
		if((keysHeld & 0x8002) != 0 && portraitY < 156)
			portraitY += 2;
		if((keysHeld & 0x201) != 0 && portraitY > 0)
			portraitY -= 2;
		if((keysHeld & 0x200000) != 0 && portraitStep == 3)
		{
			portraitX = 260;
			portraitTimer = 0;
			portraitY = 0;
			portraitStep = 0;
			selectedIndex = 0;
			screenState = 13;
			portraitFrames.release();
		}
	}

	/**
	 * Story intro (state 6), in phases held in endPhase. Phase 0 scrolls strings 0..16 up one
	 * pixel per frame for 360 frames inside a 100 px window. Phase 1 types string 17 one glyph per
	 * frame, and phase 2 types 18, then 19. Phase 3 runs the dialogue scene with letterbox bars
	 * and three typed lines at a time. Confirm skips to the next phase; in phase 3 it leaves for
	 * character select and resets every intro field, so the intro can play again.
	 */
	private final void playIntro()
	{
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		screen.setClip(0, 0, 240, 320);
		if(endPhase != 3)
			screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		if(endPhase == 0)
		{
			screen.setClip(0, 110, 240, 100);
			for(int i = 0; i < 17; i++)
			{
				for(int j = 0; j < stringLengths[i]; j++)
					drawChar(screen, stringChars[stringOffsets[i] + j], 30 + j * 15, 210 + i * 15 - phaseCount);

			}

			phaseCount++;
			if(phaseCount > 360)
			{
				endPhase = 1;
				phaseCount = 0;
			}
		} else
		if(endPhase == 1)
		{
			phaseTick++;
			for(int i = 0; i < phaseCount; i++)
				drawChar(screen, stringChars[stringOffsets[17] + i], 30 + i * 15, 160);

			if(phaseCount < stringLengths[17])
				phaseCount++;
			else
			if(phaseTick > 30)
			{
				endPhase = 2;
				phaseCount = 0;
				phaseTick = 0;
			}
		} else
		if(endPhase == 2)
		{
			phaseTick++;
			if(charsShown < stringLengths[18])
				charsShown++;
			for(int i = 0; i < charsShown; i++)
				drawChar(screen, stringChars[stringOffsets[18] + i], 30 + i * 15, 160);

			if(phaseCount < stringLengths[19] && charsShown >= stringLengths[18])
				phaseCount++;
			for(int i = 0; i < phaseCount; i++)
				drawChar(screen, stringChars[stringOffsets[19] + i], 30 + i * 15, 185);

			if(phaseCount >= stringLengths[19] && charsShown >= stringLengths[18] && phaseTick > 50)
			{
				phaseCount = 0;
				charsShown = 0;
				endPhase = 3;
				phaseTick = 0;
			}
		} else
		if(endPhase == 3)
		{
			if(scrollX < 240)
				drawSprite(openingSprites[0], 0, 80);
			screen.setClip(0, 0, 240, 320);
			screen.fillRect(0, 0, 240, 80 - slide);
			screen.fillRect(0, 80 + slide, 240, 160);
			// The bars open 2 px per frame. At slide 90 the first opening sprite switches to
			// animation 1. At 92 the bars stop while phaseTick counts, and the text appears from
			// the first count. After ten more counts the sprite switches to animation 2 and the
			// bars reach 94.
			if(slide < 90)
				slide += 2;
			else
			if(slide < 92)
			{
				openingSprites[0].setAnimation(1);
				slide += 2;
			} else
			if(slide < 94 && phaseTick > 10)
			{
				openingSprites[0].setAnimation(2);
				slide += 2;
			} else
			if(!scrollDone)
				phaseTick++;
			// When the dialogue reaches string 45, a wipe runs. scrollX grows 40 per frame: past
			// 240 the second sprite shows a still frame, past 480 it animates, and past 720
			// scrollDone is set, about 19 frames in all. phaseTick is held at 0 during the wipe,
			// so no text is drawn.
			if(lineIdx == 45 || scrollDone)
			{
				if(scrollX > 480)
					drawSprite(openingSprites[1], 0, 80);
				else
				if(scrollX > 240)
					openingSprites[1].drawFrame(screen, 0, 80, 22);
				if(scrollX > 480 && scrollX < 720)
					openingSprites[1].setAnimation(6);
				else
				if(scrollX > 720)
					scrollDone = true;
				if(!scrollDone)
				{
					phaseTick = 0;
					scrollX += 40;
				}
				screen.fillRect(-240 + scrollX, 0, 240, 320);
			}
			if(scrollDone)
				phaseTick++;
			screen.setClip(0, 0, 240, 320);
			if(phaseTick > 0)
			{
				if(useAltLine)
				{
					for(int i = 0; i < stringLengths[20]; i++)
						drawChar(screen, stringChars[stringOffsets[20] + i], 18 + i * 15, 195);

				} else
				{
					for(int i = 0; i < stringLengths[22]; i++)
						drawChar(screen, stringChars[stringOffsets[22] + i], 18 + i * 15, 195);

				}
				for(int i = 0; i < 3; i++)
				{
					for(int j = 0; j < lineCounts[i]; j++)
						drawChar(screen, stringChars[stringOffsets[lineIdx + i] + j], 18 + j * 15, 215 + i * 20);

				}

				// The three lines type one glyph per frame, in order. Once all are full with
				// lineIdx above 51, the intro is marked finished.
				if(lineCounts[0] < stringLengths[lineIdx])
					lineCounts[0]++;
				else
				if(lineCounts[1] < stringLengths[lineIdx + 1])
					lineCounts[1]++;
				else
				if(lineCounts[2] < stringLengths[lineIdx + 2])
					lineCounts[2]++;
				else
				if(lineIdx > 51)
					endingDone = true;
			}
		}
		drawSoftKeys(16);
		if((keysHeld & ~keysPrevious & 0x1010) != 0)
		{
			if(endPhase != 3 || endingDone || phaseTick <= 0)
				return;
			// Key 5 first completes partly typed lines; a second press moves to the next group of
			// three. Every group lands on 24, 28, 32, 36, 40, 44, 48 or 52 and is bumped by one,
			// with useAltLine picking string 20 or 22 as the speaker line. So lineIdx runs 21, 25,
			// 29, 33, 37, 41, 45, 49, 53.
			if(lineCounts[0] >= stringLengths[lineIdx] && lineCounts[1] >= stringLengths[lineIdx + 1])
			{
				for(int i = 0; i < 3; i++)
					lineCounts[i] = 0;

				// Advancing stops once lineIdx reaches 51 or more, so the last group read is
				// 53..55.
				if(lineIdx < 51)
					lineIdx += 3;
				if(lineIdx == 20 || lineIdx == 28 || lineIdx == 36 || lineIdx == 40 || lineIdx == 48)
				{
					useAltLine = true;
					lineIdx++;
					openingSprites[0].setAnimation(2);
				} else
				if(lineIdx == 24 || lineIdx == 32 || lineIdx == 44 || lineIdx == 52)
				{
					useAltLine = false;
					lineIdx++;
					openingSprites[0].setAnimation(3);
				}
			} else
			{
				lineCounts[0] = stringLengths[lineIdx];
				lineCounts[1] = stringLengths[lineIdx + 1];
				lineCounts[2] = stringLengths[lineIdx + 2];
				if(lineIdx > 51)
					endingDone = true;
			}
		} else
		if((keysHeld & ~keysPrevious & 0x200000) != 0)
			if(endPhase < 3)
			{
				endPhase++;
				phaseCount = 0;
				charsShown = 0;
				phaseTick = 0;
			} else
			{
				screenState = 7;
				slide = 0;
				scrollX = 0;
				phaseCount = 0;
				charsShown = 0;
				phaseTick = 0;
				scrollDone = false;
				endingDone = false;
				useAltLine = true;
				for(int i = 0; i < 3; i++)
					lineCounts[i] = 0;

				endPhase = 0;
				lineIdx = 21;
				openingSprites[0].setAnimation(0);
				openingSprites[1].setAnimation(5);
			}
	}

	/**
	 * Per-character ending after the last story win (state 21). Black bars open 2 px per frame
	 * from panelY 28 to 100, then the picture scrolls up 30 px. After that eventTick runs, and
	 * each character's own scene plays, with its text starting once panelY passes 70. endFlag is
	 * set by each script, or by confirm once the bars are open. It closes the bars down to 10,
	 * then returns to the main menu through state 3 with every ending field reset.
	 */
	private final void showEnding()
	{
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		if(scrollY >= 30)
		{
			eventTick++;
			switch(selection[0])
			{
			case 1:
				if(subStage <= 3 && slideX <= 240)
				{
					drawSprite(endingSprites[0], 0, 106 - scrollY);
					if(subStage == 3)
						slideX += 15;
				} else
				{
					if(subStage == 6)
					{
						if(panAmt < 160)
							panAmt += 2;
						else
						if(eventTick % 50 == 1)
							endFlag = true;
						drawSprite(endingSprites[1], 0, 106 - scrollY - panAmt);
					} else
					{
						drawSprite(endingSprites[1], 0, 106 - scrollY);
					}
					if(slideX <= 480)
						slideX += 15;
				}
				screen.setClip(0, 0, 240, 220);
				screen.fillRect(-240 + slideX, 0, 240, 220);
				break;

			case 2:
				endingSprites[0].drawFrame(screen, 0, 106 - scrollY, 0);
				endingSprites[0].drawFrame(screen, sweepPos, 106 - scrollY, 1);
				sweepPos++;
				break;

			case 3:
				endingSprites[0].drawFrame(screen, 0, 106 - scrollY, 3);
				drawSprite(endingSprites[0], 0, 106 - scrollY);
				break;

			case 5:
				if(creditScroll < 200)
				{
					endingSprites[0].drawFrame(screen, 0, 106 - scrollY, 0);
					break;
				}
				drawSprite(endingSprites[0], 0, 106 - scrollY);
				break;

			default:
				drawSprite(endingSprites[0], 0, 106 - scrollY);
				break;
			}
		} else
		{
			switch(selection[0])
			{
			case 0:
			case 1:
				drawSprite(endingSprites[0], 0, 106 - scrollY);
				break;

			case 2:
			case 4:
			case 5:
				endingSprites[0].drawFrame(screen, 0, 106 - scrollY, 0);
				break;

			case 3:
				endingSprites[0].drawFrame(screen, 0, 106 - scrollY, 3);
				drawSprite(endingSprites[0], 0, 106 - scrollY);
				break;
			}
		}
		screen.setClip(0, 0, 240, 320);
		screen.fillRect(0, 0, 240, 194 - panelY);
		screen.fillRect(0, 106 + panelY, 240, 320);
		if(endFlag)
		{
			if(panelY > 10)
			{
				panelY -= 2;
			} else
			{
				screenState = 3;
				subStage = 0;
				eventTick = 0;
				creditScroll = 0;
				slideX = 0;
				panAmt = 0;
				panelY = 0;
				scrollY = 0;
				endFlag = false;
			}
		} else
		{
			if(panelY > 70)
			{
				screen.setClip(0, 0, 240, 320);
				switch(selection[0])
				{
				case 0:
					if(creditScroll < 100)
						creditScroll += 2;
					else
					if(eventTick % 68 == 1)
						endFlag = true;
					for(int i = 82; i < 86; i++)
					{
						for(int k = 0; k < stringLengths[i]; k++)
							drawChar(screen, stringChars[stringOffsets[i] + k], 30 + k * 15, 320 + 20 * (i - 82) - creditScroll);

					}

					break;

				case 1:
					if(subStage == 0)
					{
						if(creditScroll < 100)
							creditScroll += 2;
						for(int j = 86; j < 89; j++)
						{
							for(int l = 0; l < stringLengths[j]; l++)
								drawChar(screen, stringChars[stringOffsets[j] + l], 30 + l * 15, 320 + 20 * (j - 86) - creditScroll);

						}

					} else
					if(subStage == 1 || subStage == 2)
					{
						for(int k = 89 + (subStage - 1) * 3; k < 89 + (subStage - 1) * 3 + 3; k++)
						{
							for(int m = 0; m < stringLengths[k]; m++)
								drawChar(screen, stringChars[stringOffsets[k] + m], 30 + m * 15, 220 + 20 * (k - (89 + (subStage - 1) * 3)));

						}

					} else
					if(subStage == 3)
					{
						for(int l = 0; l < stringLengths[95]; l++)
							drawChar(screen, stringChars[stringOffsets[95] + l], 30 + l * 15, 225);

					} else
					if(subStage == 4 || subStage == 5)
					{
						for(int m = 96 + (subStage - 4) * 3; m < 96 + (subStage - 4) * 3 + 3; m++)
						{
							for(int n = 0; n < stringLengths[m]; n++)
								drawChar(screen, stringChars[stringOffsets[m] + n], 30 + n * 15, 220 + 20 * (m - (96 + (subStage - 4) * 3)));

						}

					} else
					if(subStage == 6)
					{
						for(int m = 102; m < 106; m++)
						{
							for(int n = 0; n < stringLengths[m]; n++)
								drawChar(screen, stringChars[stringOffsets[m] + n], 30 + n * 15, 220 + 20 * (m - 102));

						}

					}
					// Character 1 steps through seven sub-stages. Stage 0 waits for its text
					// scroll to finish and for eventTick % 50 == 1. Stages 1, 2, 4 and 5 wait for
					// eventTick to reach 46, 44 frames after each reset to 2. Stage 3 waits until
					// the picture slide passes 480, and stage 6 pans the second picture up 160 px
					// before endFlag.
					if(subStage == 0 && creditScroll >= 100 && eventTick % 50 == 1 || subStage != 0 && subStage != 3 && subStage < 6 && eventTick % 45 == 1 || subStage == 3 && slideX > 480)
					{
						subStage++;
						eventTick = 2;
					}
					break;

				case 2:
					if(creditScroll < 100)
						creditScroll += 2;
					else
					if(sweepPos > 150)
						endFlag = true;
					for(int m = 67; m < 71; m++)
					{
						for(int n = 0; n < stringLengths[m]; n++)
							drawChar(screen, stringChars[stringOffsets[m] + n], 30 + n * 15, 320 + 20 * (m - 67) - creditScroll);

					}

					break;

				case 3:
					screen.setClip(0, 220, 240, 320);
					if(creditScroll < 240)
						creditScroll++;
					else
						endFlag = true;
					if(subStage == 0)
					{
						for(int m = 76; m < 82; m++)
						{
							for(int n = 0; n < stringLengths[m]; n++)
								drawChar(screen, stringChars[stringOffsets[m] + n], 30 + n * 15, 320 + 20 * (m - 76) - creditScroll);

						}

					}
					break;

				case 4:
					// Character 4 moves to its next sub-stage, and after the last one ends, each
					// time eventTick % 38 == 1.
					if(subStage < 2 && eventTick % 38 == 1)
						subStage++;
					else
					if(eventTick % 38 == 1)
						endFlag = true;
					if(subStage == 0)
					{
						for(int n = 0; n < stringLengths[56]; n++)
							drawChar(screen, stringChars[stringOffsets[56] + n], 40 + n * 15, 225);

					} else
					if(subStage == 1 || subStage == 2)
					{
						for(int m = 59 + (subStage - 1) * 4; m < 59 + (subStage - 1) * 4 + 4; m++)
						{
							for(int n = 0; n < stringLengths[m]; n++)
								drawChar(screen, stringChars[stringOffsets[m] + n], 30 + n * 15, 220 + 20 * (m - (59 + (subStage - 1) * 4)));

						}

					}
					break;

				case 5:
					screen.setClip(0, 220, 240, 320);
					if(creditScroll < 180)
					{
						creditScroll += 2;
						for(int m = 71; m < 75; m++)
						{
							for(int n = 0; n < stringLengths[m]; n++)
								drawChar(screen, stringChars[stringOffsets[m] + n], 30 + n * 15, 320 + 20 * (m - 71) - creditScroll);

						}

					} else
					{
						for(int n = 0; n < stringLengths[75]; n++)
							drawChar(screen, stringChars[stringOffsets[75] + n], 30 + n * 15, 225);

						creditScroll++;
					}
					if(creditScroll > 290)
						endFlag = true;
					break;
				}
			}
			if(panelY < 100)
				panelY += 2;
			else
			if(scrollY < 30)
				scrollY++;
		}
		screen.setClip(0, 0, 240, 320);
		screen.setFont(font);
		drawOutlinedText("\u606D\u559C\u60A8\u5DF2\u901A\u5173", 0xffffff, 2829099, 120, 40, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(16);
		// Confirm ends the ending only once the bars are fully open.
		if((keysHeld & ~keysPrevious & 0x200000) != 0 && panelY >= 100)
			endFlag = true;
	}

	/**
	 * Tutorial driver (mode 3), called every battle frame. It shows tip storyIndex until player
	 * one reaches the stateId or prevState that tip waits for, while holding stamina vars[6] at
	 * 100 and the power gauge at 3000. A match sets storyAdvance, and 20 frames later (40 for the
	 * last tip) the next tip shows. After tip 6, a tutorial that took over a story start
	 * (continueFlag 0) continues into story mode; otherwise the menu returns.
	 */
	private final void checkStageClear()
	{
		// Input unlocks and the timer starts 10 frames into the tutorial bout, because
		// updateBattle's round-start text is skipped in this mode.
		if(frameCounter > 10)
		{
			inputLocked = false;
			timerRunning = true;
			waitingFinish = false;
		}
		// The tip is drawn only while storyTimer is 0, so it vanishes during the wait before the
		// next tip.
		if(storyTimer == 0)
		{
			screen.setFont(font);
			drawOutlinedText(GameText.tipText[storyIndex], 0xffffff, 2829099, 2, 106, Graphics.TOP | Graphics.LEFT);
		}
		if(storyAdvance)
		{
			storyTimer++;
			if(storyTimer > 20 && storyIndex < 6 || storyTimer > 40 && storyIndex == 6)
			{
				if(storyIndex > 5)
				{
					// continueFlag 0 was set by startBattle when the story start was diverted into
					// the tutorial. Here the story resumes with an empty power gauge and score.
					if(continueFlag == 0)
					{
						gameMode = 0;
						playerOne.powerGauge = 0;
						playerOne.vars[35] = 0;
						selectedIndex = 0;
						textOffset = randomRange(0, 8);
						screenState = 14;
					} else
					{
						screenState = 3;
					}
				} else
				{
					storyIndex++;
				}
				storyTimer = 0;
				storyAdvance = false;
			}
		}
		playerOne.vars[6] = 100;
		playerOne.powerGauge = 3000;
		if(playerOne.attackFlag == 1 || playerOne.slotMark[0] == 1 || playerOne.slotMark[1] == 1 || storyIndex == 6 || storyIndex == 4)
			if(storyIndex == 0)
			{
				if(playerOne.stateId == 1020)
					storyAdvance = true;
			} else
			if(storyIndex == 1)
			{
				if(playerOne.stateId == 2020)
					storyAdvance = true;
			} else
			if(storyIndex == 2)
			{
				if(playerOne.stateId == 7100 || playerOne.prevState == 7100)
					storyAdvance = true;
			} else
			if(storyIndex == 3)
			{
				if(playerOne.stateId == 3100)
					storyAdvance = true;
			} else
			if(storyIndex == 4)
			{
				if(playerOne.prevState == 4100)
					storyAdvance = true;
			} else
			if(storyIndex == 5)
			{
				if(playerOne.stateId == 1600)
					storyAdvance = true;
			} else
			if(storyIndex == 6 && playerOne.stateId > 10000)
				storyAdvance = true;
	}

	/**
	 * Per-round setup (state 17). It resets both fighters' round flags, life, positions and
	 * facing, picks the HUD portrait animations and the round text, then enters the battle in
	 * state 15. With tutorial on, a fresh story start (mode 0, continueFlag -1) becomes the
	 * tutorial first; continueFlag is set to 0 so checkStageClear resumes the story afterwards.
	 */
	private final void startBattle()
	{
		if(tutorial && gameMode == 0 && continueFlag != 0)
		{
			continueFlag = 0;
			gameMode = 3;
		}
		// Mode 1 carries player one's life over between bouts. Opponent 6 gets 140 life, the
		// others 100.
		if(gameMode != 1)
			playerOne.life = 100;
		if(selection[1] == 6)
			playerTwo.life = 140;
		else
			playerTwo.life = 100;
		playerTwo.vars[9] = 0;
		playerTwo.vars[7] = 0;
		playerOne.vars[7] = 0;
		lastAnimTick = frameTime;
		cameraX = -120;
		cameraY = 0;
		playerOne.opponent = playerTwo;
		playerTwo.opponent = playerOne;
		hudSprites[1].setAnimation(1 + selection[0]);
		if(selection[1] != 6)
		{
			hudSprites[0].setAnimation(0);
			hudSprites[2].setAnimation(7 + selection[1]);
		} else
		{
			hudSprites[0].setAnimation(18);
		}
		// vars[45] comes from the select-screen choices. menuChoice 0 maps sub-options 0/1/2 to
		// 6/7/8, menuChoice 1 gives 5, 2 gives 9, 3 maps 0/1/2 to 2/1/0, and 4 maps 0/1 to 3/4.
		// The tutorial uses 2, and the opponent gets a random 0..9.
		if(gameMode == 3)
		{
			playerOne.vars[45] = 2;
		} else
		{
			switch(menuChoice)
			{
			case 0:
				playerOne.vars[45] = subChoice != 0 ? subChoice != 1 ? 8 : 7 : 6;
				break;

			case 1:
				playerOne.vars[45] = 5;
				break;

			case 2:
				playerOne.vars[45] = 9;
				break;

			case 3:
				playerOne.vars[45] = subChoice != 0 ? subChoice != 1 ? 0 : 1 : 2;
				break;

			case 4:
				playerOne.vars[45] = subChoice != 0 ? 4 : 3;
				break;
			}
		}
		playerTwo.vars[45] = randomRange(0, 10);
		playerOne.facingDir = 1;
		playerTwo.facingDir = -1;
		playerTwo.scale = 2;
		playerTwo.phase = 1;
		playerOne.phase = 1;
		playerOne.wonRound = 0;
		playerOne.drewRound = 0;
		playerOne.control = 0;
		playerOne.lostRound = 0;
		playerTwo.wonRound = 0;
		playerTwo.drewRound = 0;
		playerTwo.control = 0;
		playerTwo.lostRound = 0;
		playerTwo.nextState = 190;
		playerOne.nextState = 190;
		// With cameraX at -120, the fighters start 56 px either side of stage x 120, at 64 and
		// 176.
		playerOne.stageX = 240 + cameraX - 56;
		playerTwo.stageX = 240 + cameraX + 56;
		playerTwo.posY = 290;
		playerOne.posY = 290;
		timerRunning = false;
		waitingFinish = false;
		timeLeft = timeLimits[timeIdx];
		frameCounter = 0;
		scrollX = 0;
		playerTwo.stateTicks = 0;
		playerOne.stateTicks = 0;
		inputLocked = true;
		if(stageId == 4)
		{
			bgOffA = 0;
			bgOffB = 240;
		} else
		if(stageId == 5)
		{
			timer = 0;
			shiftX = -320;
		}
		// Round text: mode 1 shows animation 3 at once; other modes show the round number (0..2),
		// and updateBattle switches to 3 when it ends.
		if(gameMode == 1)
			textSprites[0].setAnimation(3);
		else
		if(playerOne.roundsPlayed < 3)
			textSprites[0].setAnimation(playerOne.roundsPlayed);
		screenState = 15;
	}

	/**
	 * Help and about screen (state 16), from the menu or the pause menu. With helpCount above 0,
	 * confirm pages through GameText.helpText and wraps to page 1. With helpCount 0 (about),
	 * confirm toggles helpScroll between 0 and 8, giving two pages of eight lines. Back returns to
	 * the pause menu when prevState is 19, otherwise to the menu through state 4.
	 */
	private final void showHelp()
	{
		if(prevState == 19)
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 320);
		} else
		{
			drawBackground();
		}
		if(helpCount > 0)
		{
			if((keysHeld & ~keysPrevious & 0x200000) != 0)
			{
				helpPage++;
				if(helpPage >= helpCount)
				{
					helpPage = 1;
					if(gameMode == 4)
						helpPage = 0;
				}
			}
			drawSoftKeys(12);
		} else
		{
			if((keysHeld & ~keysPrevious & 0x200000) != 0)
				if(helpScroll == 0)
					helpScroll = 8;
				else
					helpScroll = 0;
			drawSoftKeys(2);
			drawSoftKeys(12);
		}
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			selectedIndex = 0;
			if(prevState == 19)
			{
				prevState = 16;
				screenState = 19;
			} else
			{
				menuReady = false;
				menuSprites[0].setAnimation(0);
				screenState = 4;
			}
		}
		screen.setFont(font);
		if(gameMode != 5 && prevState != 19)
		{
			if(gameMode == 4)
			{
				int k = helpScroll;
				do
				{
					if(k >= (helpScroll + 8 <= GameText.aboutText.length ? helpScroll + 8 : GameText.aboutText.length))
						break;
					if(k >= 8)
						helpLine = k - 8;
					else
						helpLine = k;
					drawOutlinedText(GameText.aboutText[k], 0xffffff, 0, 120, 21 + helpLine * 25 + 20, Graphics.TOP | Graphics.HCENTER);
					k++;
				} while(true);
			}
		} else
		{
			if(helpPage == 0)
			{
				screen.setColor(0xffffff);
				screen.drawLine(0, 70, 240, 70);
				screen.drawLine(0, 70, 240, 70);
				screen.drawLine(0, 280, 240, 280);
				screen.drawLine(0, 280, 240, 280);
				screen.drawLine(80, 0, 80, 320);
				screen.drawLine(160, 0, 160, 320);
				drawOutlinedText("\u89E6\u6478\u533A\u5E2E\u52A9", 0xffffff, 0, 120, 5, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("\u89E6\u6478\u533A\u5DE6\u4E0B\u89D2\u4E3A\u5DE6\u8F6F\u952E", 0xffffff, 0, 120, 200, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("\u89E6\u6478\u533A\u53F3\u4E0B\u89D2\u4E3A\u53F3\u8F6F\u952E", 0xffffff, 0, 120, 220, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("1\u952E", 0xffffff, 0, 40, 35, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("3\u952E", 0xffffff, 0, 200, 35, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("#\u952E", 0xffffff, 0, 120, 35, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("5\u952E", 0xffffff, 0, 40, 160, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("2\u952E", 0xffffff, 0, 200, 160, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("*\u952E", 0xffffff, 0, 120, 160, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("7\u952E", 0xffffff, 0, 45, 300, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("9\u952E", 0xffffff, 0, 195, 300, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText("0\u952E", 0xffffff, 0, 120, 300, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			for(int i = 0; i < GameText.helpText[helpPage].length; i++)
				drawOutlinedText(GameText.helpText[helpPage][i], 0xffffff, 0, 120, 21 + i * 25, Graphics.TOP | Graphics.HCENTER);

		}
	}

	/**
	 * Draws one battle frame. That is the stage backdrop with parallax by stageId, then fighters
	 * and their parts sorted into the eleven depth layers, then effects. Unless paused, it then
	 * runs the hit and grab updates and advances state ticks. While flashing, the whole screen
	 * alternates red and white by frame parity instead of showing the stage.
	 */
	private final void drawBattle()
	{
		if(flashing)
		{
			screen.setClip(0, 0, 240, 320);
			if(frameCounter % 2 == 0)
			{
				screen.setColor(248, 0, 0);
				screen.fillRect(0, 0, 240, 320);
			} else
			{
				screen.setColor(248, 248, 248);
				screen.fillRect(0, 0, 240, 320);
			}
		} else
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 320);
			cameraY = 0;
			// Stage 1 parallax: each far layer's x is -120 plus a fraction of 120 + cameraX,
			// namely 27/56, 9/14 and 3/4. With cameraX -64 the offsets are 27, 36 and 42, giving
			// -93, -84 and -78, while the foreground sits at -64. cameraY comes from the fighters'
			// combined stageY divided by 20 and is scaled by the same fractions.
			switch(stageId)
			{
			case 1:
				cameraY = -(playerOne.stageY + playerTwo.stageY) / 20;
				sceneSprites[4].drawFrame(screen, -120 + ((120 + cameraX) * 27) / 56, (cameraY * 27) / 56 - 80, 5);
				sceneSprites[4].drawFrame(screen, -120 + ((120 + cameraX) * 27) / 56, (cameraY * 27) / 56 - 80, 6);
				sceneSprites[4].drawFrame(screen, -120 + ((120 + cameraX) * 9) / 14, (cameraY * 9) / 14 - 80, 3);
				sceneSprites[4].drawFrame(screen, -120 + ((120 + cameraX) * 9) / 14, (cameraY * 9) / 14 - 80, 4);
				sceneSprites[4].drawFrame(screen, -120 + ((120 + cameraX) * 3) / 4, (cameraY * 3) / 4 - 80, 1);
				sceneSprites[4].drawFrame(screen, -120 + ((120 + cameraX) * 3) / 4, (cameraY * 3) / 4 - 80, 2);
				drawBackground();
				drawSprite(sceneSprites[0], cameraX, cameraY);
				drawSprite(sceneSprites[1], cameraX, cameraY);
				drawSprite(sceneSprites[2], cameraX, cameraY);
				break;

			case 2:
				cameraY = -(playerOne.stageY + playerTwo.stageY) / 20;
				drawSprite(sceneSprites[0], cameraX, cameraY);
				drawSprite(sceneSprites[1], cameraX, cameraY);
				sceneSprites[1].drawFrame(screen, cameraX, 0, 59);
				sceneSprites[1].drawFrame(screen, cameraX, 0, 9);
				sceneSprites[1].drawFrame(screen, cameraX, 0, 10);
				drawBackground();
				drawSprite(sceneSprites[2], cameraX, cameraY);
				drawSprite(sceneSprites[3], cameraX, cameraY);
				drawSprite(sceneSprites[4], cameraX, cameraY);
				break;

			case 3:
				drawBackground();
				drawSprite(sceneSprites[0], cameraX, cameraY);
				break;

			case 4:
				sceneSprites[3].drawFrame(screen, -120 + (120 + cameraX) / 2, cameraY, 8);
				sceneSprites[3].drawFrame(screen, -120 + ((120 + cameraX) * 9) / 16, cameraY, 5);
				sceneSprites[3].drawFrame(screen, -120 + ((120 + cameraX) * 4) / 5, cameraY, 6);
				drawBackground();
				drawSprite(sceneSprites[0], cameraX, cameraY);
				// Stage 4 counts bgOffA up on each unpaused frame. Sprite 2 drifts right until
				// 480; then sprite 1 slides left from 240 to 0 and stays.
				if(screenState != 19 && prevState != 19)
					bgOffA++;
				if(bgOffA < 480)
				{
					drawSprite(sceneSprites[2], cameraX + bgOffA, cameraY);
				} else
				{
					if(bgOffB > 0 && screenState != 19 && prevState != 19)
						bgOffB--;
					drawSprite(sceneSprites[1], cameraX + bgOffB, cameraY);
				}
				break;

			case 5:
				// Stage 5 scrolls two copies of the backdrop 480 px apart by timer, which wraps at
				// 480 so the loop has no gap. shiftX climbs from -320 to 0, about 320 frames, and
				// frame 9 of sprite 0 is shown until it arrives.
				if(screenState != 19 && prevState != 19)
				{
					timer++;
					shiftX++;
				}
				if(timer > 480)
					timer = 0;
				sceneSprites[2].drawFrame(screen, cameraX - timer, cameraY, 16);
				sceneSprites[2].drawFrame(screen, (cameraX + 480) - timer, cameraY, 16);
				screen.setClip(0, 0, 240, 320);
				screen.drawImage(background, cameraX - timer, cameraY, Graphics.TOP | Graphics.LEFT);
				screen.drawImage(background, (cameraX + 480) - timer, cameraY, Graphics.TOP | Graphics.LEFT);
				if(shiftX > 0)
					shiftX = 0;
				if(shiftX < 0)
					sceneSprites[0].drawFrame(screen, cameraX, cameraY + shiftX, 9);
				else
					drawSprite(sceneSprites[0], cameraX, cameraY + shiftX);
				drawSprite(sceneSprites[1], cameraX, cameraY);
				break;
			}
		}
		screen.setClip(0, 0, 240, 320);
		// Flash mode 1 tints the stage before the fighters are drawn, so they appear on top of it.
		// Mode 0 is drawn by updateBattle after everything else.
		if(flashTimer > 0 && flashMode == 1)
		{
			screen.setColor(flashR, flashG, flashB);
			screen.fillRect(0, 0, 240, 320);
			flashTimer--;
		}
		playerTwo.projectileCount = 0;
		playerOne.projectileCount = 0;
		// depthOrder runs from -5 to 5, so a fighter or part on a lower layer is drawn first and
		// appears behind. projectileCount was zeroed just above, so drawProjectiles counts each
		// fighter's live shots afresh.
		for(int i = 0; i < depthOrder.length; i++)
		{
			if(playerOne.layer == depthOrder[i])
			{
				hudSprites[0].drawFrameFaded(screen, playerOne.posX + cameraX, shadowY, 78, false, 5);
				drawSprite(playerOne.body, playerOne.posX + cameraX, playerOne.posY + cameraY, playerOne.facingDir < 0);
			}
			if(playerTwo.layer == depthOrder[i])
			{
				hudSprites[0].drawFrameFaded(screen, playerTwo.posX + cameraX, shadowY, 78, false, 5);
				drawSprite(playerTwo.body, playerTwo.posX + cameraX, playerTwo.posY + cameraY, playerTwo.facingDir < 0);
			}
			drawProjectiles(playerOne, i);
			drawProjectiles(playerTwo, i);
		}

		drawEffects(playerOne);
		drawEffects(playerTwo);
		if(screenState != 19)
		{
			// Actions 216, 220 and 224 hold the other fighter, so the holder updates first.
			if(playerOne.defaultHit[1] != 216 && playerOne.defaultHit[1] != 220 && playerOne.defaultHit[1] != 224 || playerTwo.defaultHit[1] != 216 && playerTwo.defaultHit[1] != 220 && playerTwo.defaultHit[1] != 224)
			{
				if(playerTwo.defaultHit[1] != 216 && playerTwo.defaultHit[1] != 220 && playerTwo.defaultHit[1] != 224)
				{
					playerOne.checkGrab();
					playerOne.updateHitboxes();
					if(playerOne.defaultHit[1] != 216 && playerOne.defaultHit[1] != 220 && playerOne.defaultHit[1] != 224 || playerOne.attackFlag <= 0)
					{
						playerTwo.checkGrab();
						playerTwo.updateHitboxes();
					}
				} else
				{
					playerTwo.checkGrab();
					playerTwo.updateHitboxes();
					if(playerTwo.attackFlag <= 0)
					{
						playerOne.checkGrab();
						playerOne.updateHitboxes();
					}
				}
			}
			// State time stands still during stun, hitstun or a global freeze.
			if(playerOne.stunTicks <= 0 && playerOne.hitstunLeft <= 0 && !frozen)
				playerOne.stateTicks++;
			if(playerTwo.stunTicks <= 0 && playerTwo.hitstunLeft <= 0 && !frozen)
				playerTwo.stateTicks++;
		}
	}

	/**
	 * Battle frame (state 15). It opens the pause menu, counts down time, steps both fighters,
	 * draws the frame and HUD, and drives the round-start and round-end text. Once the round is
	 * over, it decides the next screen. The outcome code covers best of three in modes 0 and 2,
	 * single rounds in mode 1 and against opponent 6, and the story path through the boss
	 * cut-scene and the ending.
	 */
	private final void updateBattle()
	{
		// Pause needs 50 frames of battle first and is not available in the tutorial.
		if(gameMode != 3 && (keysHeld & ~keysPrevious & 0x200000) != 0 && frameCounter > 50)
		{
			cursorIndex = 0;
			screenState = 19;
		}
		// timeLeft drops once a second, only while the round is live. It never drops in time index
		// 2, in the tutorial, or against opponent 6, and it stops at 0.
		if(animTick && timerRunning && timeIdx != 2 && gameMode != 3 && playerOne.phase != 3 && selection[1] != 6)
		{
			timeLeft--;
			if(timeLeft <= 0)
				timeLeft = 0;
		}
		if(!frozen)
		{
			playerOne.updateState();
			playerTwo.updateState();
			// A fighter with jumpTimer above 0 is pinned to its opponent at pushX, pushY, with
			// pushX mirrored by the opponent's facing.
			if(playerOne.jumpTimer > 0)
			{
				playerOne.posX = playerOne.opponent.posX + playerOne.pushX * playerOne.opponent.facingDir;
				playerOne.posY = playerOne.opponent.posY + playerOne.pushY;
			}
			if(playerTwo.jumpTimer > 0)
			{
				playerTwo.posX = playerTwo.opponent.posX + playerTwo.pushX * playerTwo.opponent.facingDir;
				playerTwo.posY = playerTwo.opponent.posY + playerTwo.pushY;
			}
		}
		frameCounter++;
		// stunTimer runs down on both fighters together; frozen and flashing end only when both
		// are at 0.
		if(playerOne.stunTimer > 0 || playerTwo.stunTimer > 0)
		{
			playerOne.stunTimer--;
			playerTwo.stunTimer--;
		} else
		{
			frozen = false;
			flashing = false;
		}
		drawBattle();
		if(stopMusicPending)
		{
			stopMusic();
			stopMusicPending = false;
		}
		if(flashTimer > 0 && flashMode == 0)
		{
			screen.setClip(0, 0, 240, 320);
			screen.setColor(flashR, flashG, flashB);
			screen.fillRect(0, 0, 240, 320);
			flashTimer--;
		}
		// Shake moves cameraY by shakeAmp, up on even frames and down on odd ones, while shakeTime
		// counts down.
		if(shakeTime > 0)
		{
			if(frameCounter % 2 == 0)
				cameraY -= shakeAmp;
			else
				cameraY += shakeAmp;
			shakeTime--;
		} else
		{
			cameraY = 0;
		}
		// In the tutorial both fighters are healed to full every frame.
		if(gameMode == 3)
		{
			playerTwo.life = playerTwo.maxLife;
			playerOne.life = playerOne.maxLife;
		}
		if(prevState != 24)
		{
			drawHud();
			if(gameMode == 3)
				drawSoftKeys(6);
		}
		if(gameMode == 3)
		{
			if((keysHeld & ~keysPrevious & 0x400000) != 0)
			{
				storyAdvance = true;
				storyTimer = 20;
				marqueeX = 220;
			} else
			if((keysHeld & ~keysPrevious & 0x200000) != 0)
			{
				storyAdvance = true;
				storyTimer = 40;
				storyIndex = 6;
			}
			checkStageClear();
		}
		if(gameMode != 3 && prevState != 24)
		{
			// Round end (phase 3). The text sprite moves from animation 3 to 4 when player one won
			// the round, and to 8 otherwise. Once that finishes, it shows 6 for a draw, 7 for a
			// loss or 5 when control is 1.
			if(playerOne.phase == 3)
			{
				playerTwo.vars[9] = 0;
				inputLocked = true;
				if(playerOne.wonRound == 1 && textSprites[0].animation == 3)
					textSprites[0].setAnimation(4);
				else
				if(textSprites[0].animation == 3)
					textSprites[0].setAnimation(8);
				else
				if(textSprites[0].finished)
					if(playerOne.drewRound == 1 && textSprites[0].animation != 6)
						textSprites[0].setAnimation(6);
					else
					if(playerOne.lostRound == 1 && textSprites[0].animation != 7)
						textSprites[0].setAnimation(7);
					else
					if(playerOne.control == 1 && textSprites[0].animation != 5)
						textSprites[0].setAnimation(5);
				drawSprite(textSprites[0], 120, 160);
			} else
			if(waitingFinish && playerOne.stateId == 0)
			{
				// Round start. When the round-number text ends, animation 3 shows, and when that
				// ends the fight begins: timer on, input on, and the opponent's vars[9] set to 25,
				// 50 or 75 from difficultyIdx, or from modeChoice in mode 2.
				if(textSprites[0].animation == 3 && textSprites[0].finished)
				{
					timerRunning = true;
					inputLocked = false;
					waitingFinish = false;
					playerTwo.phase = 2;
					playerOne.phase = 2;
					if(gameMode == 2)
						playerTwo.vars[9] = modeChoice * 25 + 25;
					else
						playerTwo.vars[9] = difficultyIdx * 25 + 25;
					if(autoDefend)
						playerOne.vars[7] = 1;
					playerTwo.nextState = 0;
					playerOne.nextState = 0;
				} else
				if(textSprites[0].finished)
				{
					textSprites[0].setAnimation(3);
				}
				drawSprite(textSprites[0], 120, 160);
			}
		}
		screen.setClip(0, 0, 240, 320);
		// Nothing more happens until the round text is done (or in the tutorial), the round is
		// over, and both fighters have standing 0.
		if(!((textSprites[0].finished && textSprites[0].animation != 4 || gameMode == 3) && playerOne.phase == 3 && playerOne.standing == 0 && playerTwo.standing == 0))
			return;
		playerTwo.stateId = 0;
		playerOne.stateId = 0;
		timerRunning = false;
		prevState = 15;
		// Loss in modes 0 and 2: the opponent has 2 wins after two rounds, or more wins after
		// three. In mode 1, or against opponent 6, any round after which the opponent has more
		// wins is a loss. A mode 0 loss goes to the continue prompt. A mode 1 loss first records
		// stages cleared and score in the ranking, then returns to the menu, as a mode 2 loss
		// does.
		if((gameMode == 0 || gameMode == 2) && (playerOne.roundsPlayed >= 2 && playerTwo.roundsWon == 2 || playerOne.roundsPlayed >= 3 && playerTwo.roundsWon > playerOne.roundsWon) || gameMode == 1 && playerTwo.roundsWon > playerOne.roundsWon || gameMode == 0 && selection[1] == 6 && playerTwo.roundsWon > playerOne.roundsWon)
		{
			if(gameMode != 1 && gameMode != 2)
			{
				cursorIndex = 0;
				playerOne.body.setAnimation(14);
				screenState = 20;
				return;
			}
			if(playerOne.stagesCleared > 0 && gameMode == 1)
			{
				insertScore((byte)(selection[0] + 77), (byte)playerOne.stagesCleared, score);
				saveSettings();
			}
			score = 0;
			screenState = 3;
		} else
		if(playerOne.control == 1)
		{
			// control 1 sends the round through the results tally first; showStats clears control
			// and this check runs again.
			screenState = 24;
		} else
		if((gameMode == 0 || gameMode == 2) && (playerOne.roundsPlayed >= 2 && playerOne.roundsWon == 2 || playerOne.roundsPlayed >= 3 && playerOne.roundsWon >= playerTwo.roundsWon) || gameMode == 1 && playerOne.roundsWon >= playerTwo.roundsWon || gameMode == 0 && selection[1] == 6 && playerOne.roundsWon >= playerTwo.roundsWon)
		{
			// Win: stagesCleared counts bouts won, and mode 2 returns to the menu. In story mode
			// the fifth win leads to the boss cut-scene, and the sixth (against opponent 6) to the
			// character ending with the play count and best score saved. Earlier wins, and every
			// win in mode 1, load the next opponent through state 14.
			playerOne.stagesCleared++;
			scrollX = 0;
			slide = 0;
			if(gameMode == 2)
			{
				score = 0;
				screenState = 3;
				return;
			}
			if(playerOne.stagesCleared > 5 && gameMode == 0)
			{
				loadStrings();
				playCounts[selection[0]]++;
				bestScores[selection[0]] = bestScores[selection[0]] <= score ? score : bestScores[selection[0]];
				saveSettings();
				score = 0;
				panelY = 28;
				scrollY = 0;
				sweepPos = 0;
				// Animation set ids for the ending, by character index. Character 1 instead uses
				// sets 13 and 12 with two frame files.
				int endingAnims[] = {
					11, 12, 14, 15, 16, 17
				};
				if(selection[0] == 1)
				{
					endingFrames.loadFromResource("/ending1_1");
					endingFrames2.loadFromResource("/ending1_0");
					endingFrames2.prepare(0, 0);
				} else
				{
					endingFrames.loadFromResource("/ending" + selection[0]);
				}
				endingFrames.prepare(0, 0);
				switch(selection[0])
				{
				case 1:
					endingSprites[0] = new AnimSprite(-1, -1, 13, 0, endingFrames, true);
					endingSprites[1] = new AnimSprite(-1, -1, 12, 0, endingFrames2, true);
					break;

				case 2:
					endingSprites[0] = new AnimSprite(-1, -1, endingAnims[selection[0]], -1, endingFrames, true);
					endingSprites[1] = new AnimSprite(-1, -1, endingAnims[selection[0]], -1, endingFrames, true);
					break;

				default:
					endingSprites[0] = new AnimSprite(-1, -1, endingAnims[selection[0]], 0, endingFrames, true);
					endingSprites[1] = new AnimSprite(-1, -1, endingAnims[selection[0]], -1, endingFrames, true);
					break;
				}
				playMusic(3, 99, 100);
				screenState = 21;
			} else
			if(playerOne.stagesCleared == 5 && gameMode == 0)
			{
				loadStrings();
				bossFrames.loadFromResource("/boss_guochang");
				bossFrames.prepare(0, 0);
				bossSprite = new AnimSprite(-1, -1, 10, 0, bossFrames, true);
				playMusic(9, 99, 100);
				screenState = 22;
			} else
			{
				selectedIndex = 0;
				textOffset = randomRange(0, 8);
				screenState = 14;
			}
		} else
		{
			// Neither side has won the bout yet, so the next round starts.
			screenState = 17;
		}
	}

	/**
	 * Main menu (state 5). Up and down rotate a nine-item wheel, keeping menuCursor and
	 * wheelOffset in step. Confirm is accepted only after the intro animation and starts the
	 * chosen item. Items 0..8 lead to: story with intro, mode 1, the mode 2 difficulty screen, the
	 * tutorial, records, options, help, about and the quit dialog.
	 */
	private final void updateMainMenu()
	{
		drawTitleMenu();
		drawSoftKeys(0);
		if((keysHeld & ~keysPrevious & 0x8002) != 0)
		{
			if(menuCursor >= 8)
				menuCursor = 0;
			else
				menuCursor++;
			wheelDir = false;
			marqueeX = -50;
			// wheelOffset moves by +1, or by wheelCount - 1 (the same as -1 modulo 9), and stays
			// in step with menuCursor. Starting from -2 and 0, (wheelOffset + 2) % 9 equals
			// menuCursor; one step up gives 6 and 8. wheelAnim starts the slide.
			wheelOffset++;
			wheelOffset %= wheelCount;
			wheelAnim = wheelSpan;
		} else
		if((keysHeld & ~keysPrevious & 0x201) != 0)
		{
			if(menuCursor > 0)
				menuCursor--;
			else
				menuCursor = 8;
			wheelDir = true;
			marqueeX = -50;
			wheelOffset += wheelCount - 1;
			wheelOffset %= wheelCount;
			wheelAnim = -wheelSpan;
		} else
		if((keysHeld & ~keysPrevious & 0x200000) != 0 && menuReady)
		{
			// selectedIndex is 0 here after state 4, so it becomes the menu item number.
			selectedIndex += menuCursor;
			if(selectedIndex == 0)
			{
				continueFlag = -1;
				storyIndex = 0;
				gameMode = 0;
				openingFrames.loadFromResource("/kaichang");
				openingFrames.prepare(0, 0);
				openingSprites[0] = new AnimSprite(-1, -1, 3, 0, openingFrames, true);
				openingSprites[1] = new AnimSprite(-1, -1, 3, 5, openingFrames, true);
				playMusic(2, 99, 100);
				screenState = 6;
			} else
			if(selectedIndex == 1)
			{
				gameMode = 1;
				screenState = 7;
			} else
			if(selectedIndex == 2)
			{
				cursorIndex = 1;
				choosingOpponent = false;
				gameMode = 2;
				screenState = 27;
			} else
			if(selectedIndex == 3)
			{
				selectedIndex = 0;
				storyIndex = 0;
				continueFlag = -1;
				gameMode = 3;
				screenState = 7;
			} else
			if(selectedIndex == 4)
			{
				highScoreTab = 0;
				menuSprites[0].setAnimation(6);
				screenState = 26;
			} else
			if(selectedIndex == 5)
			{
				cursorIndex = 0;
				screenState = 18;
			} else
			if(selectedIndex == 6)
			{
				helpPage = 1;
				helpCount = GameText.helpText.length;
				gameMode = 5;
				screenState = 16;
			} else
			if(selectedIndex == 7)
			{
				helpPage = 0;
				helpCount = 0;
				gameMode = 4;
				screenState = 16;
			} else
			if(selectedIndex == 8)
			{
				prevState = screenState;
				screenState = 23;
			}
		}
	}

	/**
	 * Options (state 18), five rows: music, difficulty, time limit, tutorial and auto-defend. Keys
	 * 4 and 6 change the value under the cursor, with difficulty and time wrapping over 0..2.
	 * Confirm saves. Back reloads the saved values, dropping the edits. Either way, music is
	 * restarted or stopped to match.
	 */
	private final void showOptions()
	{
		drawBackground();
		drawSoftKeys(8);
		arrowSprite.drawFrame(screen, 30, 80 + cursorIndex * 25 + 9, 0);
		arrowSprite.drawFrameMirrored(screen, 206, 80 + cursorIndex * 25 + 9, 0, true);
		if(cursorIndex != 1 && cursorIndex != 2)
			arrowSprite.drawFrame(screen, 160, 80 + cursorIndex * 25 + 9, 0);
		else
			arrowSprite.drawFrame(screen, 140, 80 + cursorIndex * 25 + 9, 0);
		screen.setFont(font);
		drawOutlinedText("\u97F3\u4E50", 0xffffff, 0, 48, 80, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(musicOn ? "\u5F00" : "\u5173", 0xffffff, 0, 192, 80, Graphics.TOP | Graphics.RIGHT);
		drawOutlinedText("\u96BE\u5EA6", 0xffffff, 0, 48, 105, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(GameText.difficultyNames[difficultyIdx], 0xffffff, 0, 192, 105, Graphics.TOP | Graphics.RIGHT);
		drawOutlinedText("\u65F6\u95F4", 0xffffff, 0, 48, 130, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(GameText.limitValues[timeIdx], 0xffffff, 0, 192, 130, Graphics.TOP | Graphics.RIGHT);
		drawOutlinedText("\u6559\u5B66", 0xffffff, 0, 48, 155, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(tutorial ? "\u5F00" : "\u5173", 0xffffff, 0, 192, 155, Graphics.TOP | Graphics.RIGHT);
		drawOutlinedText("\u81EA\u52A8\u9632\u5FA1", 0xffffff, 0, 48, 180, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(autoDefend ? "\u5F00" : "\u5173", 0xffffff, 0, 192, 180, Graphics.TOP | Graphics.RIGHT);
		if((keysHeld & ~keysPrevious & 0x8002) != 0)
			cursorIndex = cursorIndex + 1 > 4 ? 4 : cursorIndex + 1;
		else
		if((keysHeld & ~keysPrevious & 0x201) != 0)
			cursorIndex = cursorIndex - 1 < 0 ? 0 : cursorIndex - 1;
		else
		if((keysHeld & ~keysPrevious & 0x804) != 0)
			switch(cursorIndex)
			{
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
				tutorial = !tutorial;
				break;

			case 4:
				autoDefend = !autoDefend;
				break;
			}
		else
		if((keysHeld & ~keysPrevious & 0x2008) != 0)
			switch(cursorIndex)
			{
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
				tutorial = !tutorial;
				break;

			case 4:
				autoDefend = !autoDefend;
				break;
			}
		else
		if((keysHeld & ~keysPrevious & 0x200000) != 0)
		{
			saveSettings();
			// Reloading straight after saving reads back the stored copy.
			loadSettings();
			if(!musicOn)
				stopMusic();
			else
				playMusic(0, 99, 100);
			selectedIndex = 0;
			menuReady = false;
			menuSprites[0].setAnimation(0);
			screenState = 4;
		}
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			loadSettings();
			if(!musicOn)
				stopMusic();
			else
				playMusic(0, 99, 100);
			selectedIndex = 0;
			menuReady = false;
			menuSprites[0].setAnimation(0);
			screenState = 4;
		}
	}

	/**
	 * Redraws the battle frame and HUD behind six rows of pause labels, with the current music and
	 * auto-defend values.
	 */
	private final void drawOptionsMenu()
	{
		drawBattle();
		drawHud();
		screen.setFont(font);
		drawOutlinedText("\u8FD4\u56DE\u6E38\u620F", 0xffffff, 0, 60, 106, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText("\u97F3\u4E50\u9009\u9879", 0xffffff, 0, 60, 128, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(musicOn ? "\u5F00" : "\u5173", 0xffffff, 0, 180, 128, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedText("\u81EA\u52A8\u9632\u5FA1", 0xffffff, 0, 60, 148, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(autoDefend ? "\u5F00" : "\u5173", 0xffffff, 0, 180, 148, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedText("\u5E2E\u52A9", 0xffffff, 0, 60, 170, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText("\u4E3B\u83DC\u5355", 0xffffff, 0, 60, 192, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText("\u9000\u51FA\u6E38\u620F", 0xffffff, 0, 60, 214, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Pause menu (state 19), six rows: resume, music, auto-defend, help, return to menu and quit.
	 * Back, or row 0, resumes with the stage track restarted. Rows 1 and 2 toggle with key 4 or 6,
	 * or confirm re-applies them. Changes are saved at once, and auto-defend is pushed into player
	 * one's vars[7].
	 */
	private final void showPauseMenu()
	{
		drawOptionsMenu();
		drawSoftKeys(14);
		arrowSprite.drawFrame(screen, 30, 106 + cursorIndex * 22 + 9, 0);
		if(cursorIndex == 1 || cursorIndex == 2)
		{
			arrowSprite.drawFrame(screen, 165, 106 + cursorIndex * 22 + 9, 0);
			arrowSprite.drawFrameMirrored(screen, 195, 106 + cursorIndex * 22 + 9, 0, true);
		}
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			cursorIndex = 0;
			prevState = 15;
			screenState = 15;
			playMusic(stageId + 3, 99, 100);
			return;
		}
		if((keysHeld & ~keysPrevious & 0x200000) != 0)
		{
			switch(cursorIndex)
			{
			case 0:
				screenState = 15;
				playMusic(stageId + 3, 99, 100);
				break;

			case 1:
			case 2:
				saveSettings();
				loadSettings();
				if(musicOn)
					playMusic(stageId + 3, 99, 100);
				else
					stopMusic();
				if(autoDefend)
				{
					playerOne.vars[7] = 1;
					break;
				}
				playerOne.vars[7] = 0;
				break;

			case 3:
				helpPage = 1;
				helpCount = GameText.helpText.length;
				prevState = screenState;
				screenState = 16;
				break;

			case 4:
				prevState = screenState;
				screenState = 25;
				break;

			case 5:
				prevState = screenState;
				screenState = 23;
				break;
			}
			return;
		}
		if((keysHeld & ~keysPrevious & 0x201) != 0)
		{
			cursorIndex = cursorIndex - 1 > 0 ? cursorIndex - 1 : 0;
			return;
		}
		if((keysHeld & ~keysPrevious & 0x8002) != 0)
		{
			cursorIndex = cursorIndex + 1 > 5 ? 5 : cursorIndex + 1;
			return;
		}
		if((keysHeld & ~keysPrevious & 0x280c) != 0)
		{
			if(cursorIndex == 1)
			{
				musicOn = !musicOn;
				if(musicOn)
					playMusic(stageId + 3, 99, 100);
				else
					stopMusic();
			} else
			if(cursorIndex == 2)
			{
				autoDefend = !autoDefend;
				if(autoDefend)
					playerOne.vars[7] = 1;
				else
					playerOne.vars[7] = 0;
			}
			saveSettings();
			loadSettings();
		}
	}

	/**
	 * Draws the menu. That is the background, then the spinning item wheel and pulsing highlight
	 * once the intro animation of menuSprites[0] has finished, then a scrolling caption for the
	 * centred item.
	 */
	final void drawTitleMenu()
	{
		screen.drawImage(background, cameraX, cameraY, Graphics.TOP | Graphics.LEFT);
		if(menuReady)
		{
			if(wheelAnim > 0)
				drawSpinWheel(menuSprites[1], menuPositionsAlt, 4, wheelCount);
			else
				drawSpinWheel(menuSprites[1], menuPositions, 4, wheelCount);
			menuSprites[0].drawFrameFaded(screen, 120, 160, 59, false, 3);
			// The highlight fades in over five frames and out over four, then spends one frame
			// undrawn while the counters reset: a ten-frame cycle.
			if(fadeIn < 5)
			{
				fadeIn++;
				menuSprites[0].drawFrameFaded(screen, 120, 160, 71, false, fadeIn);
			} else
			if(fadeOut > 1)
			{
				fadeOut--;
				menuSprites[0].drawFrameFaded(screen, 120, 160, 71, false, fadeOut);
			} else
			{
				fadeIn = 0;
				fadeOut = 5;
			}
		}
		drawSprite(menuSprites[0], 120, 160);
		if(menuSprites[0].finished)
		{
			menuSprites[0].setAnimation(1);
			menuReady = true;
		}
		if(menuReady)
		{
			// Scrolling caption of the highlighted menu item.
			screen.setClip(64, 280, 110, 25);
			// The caption is string 226 + menuCursor. It scrolls left 2 px per frame inside a 110
			// px clip until marqueeX passes its width (15 px per glyph), then restarts at -110
			// from the right.
			if(marqueeX < stringLengths[(wheelOffset + 2) % wheelCount + 226] * 15)
				marqueeX += 2;
			else
				marqueeX = -110;
			for(int i = 0; i < stringLengths[(wheelOffset + 2) % wheelCount + 226]; i++)
				drawChar(screen, stringChars[stringOffsets[(wheelOffset + 2) % wheelCount + 226] + i], 48 - marqueeX + i * 15, 285);

		}
		menuSprites[0].drawFrameFaded(screen, 120, 160, 74, false, 5);
		if(menuSprites[4].finished)
		{
			menuSprites[3].drawFrame(screen, 120, 160, 127);
			return;
		}
		drawSprite(menuSprites[3], 120, 160);
		drawSprite(menuSprites[4], 120, 160);
		drawSprite(menuSprites[2], 120, 160);
	}

	/**
	 * Draws the menu wheel. While wheelAnim is non-zero, each item is drawn between its slot and
	 * the next by wheelAnim / wheelSpan, and wheelAnim steps one toward 0 per frame. For
	 * menuPositions, slot 2 is at y 193 and slot 3 at 233, so with wheelAnim 2 of 4 the item is at
	 * 193 + 40 * 2 / 4 = 213. The centred slot uses frame item + count; the others use item plus
	 * their row's frame base. positions needs seven rows because slot + 1 reaches 6.
	 */
	public static final void drawSpinWheel(AnimSprite sprite, int positions[][], int span, int count)
	{
		sprite.setClip(40, 108, 155, 162);
		wheelSpan = span;
		if(wheelAnim != 0)
		{
			if(wheelAnim < 0)
			{
				for(int slot = 0; slot < 6; slot++)
				{
					int item = (wheelOffset + slot) % count;
					int x = positions[slot][0] + ((positions[slot + 1][0] - positions[slot][0]) * wheelAnim) / wheelSpan;
					int y = positions[slot][1] + ((positions[slot + 1][1] - positions[slot][1]) * wheelAnim) / wheelSpan;
					if(slot == 2)
						sprite.drawFrameFaded(screen, x, y, item + count, false, 5);
					else
						sprite.drawFrameFaded(screen, x, y, item + positions[slot][2], false, 5);
				}

			} else
			{
				for(int slot = 0; slot < 6; slot++)
				{
					int item = ((wheelOffset - 1) + slot) % count;
					int x = positions[slot][0] + ((positions[slot + 1][0] - positions[slot][0]) * wheelAnim) / wheelSpan;
					int y = positions[slot][1] + ((positions[slot + 1][1] - positions[slot][1]) * wheelAnim) / wheelSpan;
					if(slot == 3)
						sprite.drawFrameFaded(screen, x, y, item + count, false, 5);
					else
						sprite.drawFrameFaded(screen, x, y, item + positions[slot][2], false, 5);
				}

			}
			if(wheelAnim > 0)
				wheelAnim--;
			if(wheelAnim < 0)
			{
				wheelAnim++;
				return;
			}
		} else
		if(wheelDir)
		{
			// When idle, column 3 gives each slot's fade level. After an upward move five slots
			// are drawn, after a downward move six.
			for(int slot = 0; slot < 5; slot++)
			{
				int item = (wheelOffset + slot) % count;
				sprite.drawFrameFaded(screen, positions[slot][0], positions[slot][1], item + positions[slot][2], false, positions[slot][3]);
			}

		} else
		{
			for(int slot = 0; slot < 6; slot++)
			{
				int item = (wheelOffset + slot) % count;
				sprite.drawFrameFaded(screen, positions[slot][0], positions[slot][1], item + positions[slot][2], false, positions[slot][3]);
			}

		}
	}

	/**
	 * Loading screen. It draws four tip lines from string 235 + 4 * textOffset (textOffset comes
	 * from randomRange(0, 8), so strings 235..266), the load sprite and a 16-cell bar. Each call
	 * adds one to loadProgress, up to steps, and fills 16 * loadProgress / steps cells; 5 of 15
	 * fills 5.
	 */
	private final void drawLoading(int steps)
	{
		if(loadProgress == 0)
		{
			loadStrings();
			if(loadFrames.frameImages == null)
			{
				loadFrames.loadFromResource("/load");
				loadFrames.prepare(0, 0);
			}
		}
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		for(int i = textOffset * 4 + 235; i < textOffset * 4 + 235 + 4; i++)
		{
			for(int j = 0; j < stringLengths[i]; j++)
				drawChar(screen, stringChars[stringOffsets[i] + j], 30 + j * 15, 80 + (i - (textOffset * 4 + 235)) * 20);

		}

		drawSprite(loadSprite, 120, 214);
		loadSprite.drawFrame(screen, 120, 214, 15);
		screen.setClip(0, 0, 240, 320);
		if(loadProgress < steps)
			loadProgress++;
		int filled = (16 * loadProgress) / steps;
		for(int i = 0; i < filled; i++)
		{
			screen.setColor(0x43a6ff);
			screen.fillRect(42 + i * 10, 207, 8, 12);
		}

	}

	/**
	 * Splash animation (state 2), in phases 0..6 driven by splashPhase and splashTimer, reusing
	 * slide, scrollX, shiftX and timer as per-phase counters. Key 5 skips it at any point: it
	 * resets those counters, frees the splash frames and the pixel buffer, and enters the main
	 * menu through state 3.
	 */
	private final void drawSplash()
	{
		screen.setColor(0);
		screen.setClip(0, 0, 240, 320);
		screen.fillRect(0, 0, 240, 320);
		if(splashPhase != 0 && splashPhase < 3)
			splashSprite.drawFrame(screen, 120, 160, 1);
		switch(splashPhase)
		{
		case 0:
			// Phase 0 fades the logo in, one level every second tick, up to 7.
			if(splashTick % 2L == 0L)
				if(splashTimer < 7)
				{
					splashTimer++;
				} else
				{
					splashTimer = 0;
					splashPhase = 1;
				}
			splashSprite.drawFrameFaded(screen, 120, 160, 1, false, splashTimer);
			break;

		case 1:
			// Phase 1 slides two pieces in, at 4 px and 6 px per frame, and waits until both
			// arrive and 30 frames have passed.
			if(slide < 152)
				slide += 4;
			if(scrollX < 144)
				scrollX += 6;
			if(scrollX >= 144 && slide >= 152 && splashTimer > 30)
			{
				splashPhase = 2;
				splashTimer = 0;
			}
			splashSprite.drawFrame(screen, 120, slide, 2);
			splashSprite.drawFrame(screen, scrollX, 160, 3);
			splashTimer++;
			break;

		case 2:
			drawSprite(splashSprite, 120, 160);
			if(splashTimer > 20)
			{
				splashPhase = 3;
				splashTimer = 0;
				slide = 0;
				timer = 0;
				scrollX = 0;
				splashSprite.setAnimation(5);
			}
			splashTimer++;
			break;

		case 3:
			splashSprite.drawFrame(screen, 120 + slide, 160, 4);
			if(slide < 70)
			{
				slide += 2;
				break;
			}
			splashPhase = 4;
			slide = 0;
			break;

		case 4:
			if(scrollX < 10)
			{
				scrollX++;
				slide += 10;
			} else
			if(splashSprite.finished)
			{
				// shiftX jumps 25 per frame to 100, crawls 2 per frame to 180, then jumps 25
				// again. Past 114 the flash sprite shows, and past 150 it switches to animation 9.
				// Past 240 a red band grows 6 px per frame up to 160 before phase 5.
				if(splashTimer > 8)
					if(shiftX < 80)
						shiftX += 25;
					else
					if(shiftX > 80 && shiftX < 180)
						shiftX += 2;
					else
						shiftX += 25;
				splashTimer++;
			}
			splashSprite.drawFrame(screen, 120, 160 + scrollX, 153);
			drawSprite(splashSprite, 120, 160 - slide);
			if(splashSprite.finished)
				drawSprite(splashBurst, 120 + shiftX, 160);
			if(shiftX > 152)
			{
				drawSprite(splashFlash, 120, 160);
				if(shiftX > 240)
				{
					screen.setClip(0, 0, 240, 320);
					screen.setColor(221, 0, 0);
					screen.fillRect(0, 80, 240, timer);
					splashFlash.drawFrame(screen, 120, 180 + timer, 157);
					if(timer < 160)
					{
						timer += 6;
						break;
					}
					splashPhase = 5;
					shiftX = 0;
					scrollX = 0;
					slide = 0;
					timer = 0;
					splashTimer = 0;
					splashSprite.setAnimation(4);
					splashBurst.setAnimation(1);
				}
				break;
			}
			if(shiftX > 114)
			{
				drawSprite(splashFlash, 120, 160);
				if(shiftX > 150)
					splashFlash.setAnimation(9);
			}
			break;

		case 5:
			screen.setColor(0xd70101);
			screen.setClip(0, 0, 240, 320);
			screen.fillRect(0, 80, 240, 160);
			if(!splashSprite.finished)
				drawSprite(splashSprite, 120, 160 - scrollX);
			if(scrollX < 80)
			{
				scrollX += 6;
				break;
			}
			// The buffer filled in load step 9 is 240 * 160 pixels, the size of the band at y 80.
			// It is drawn with alpha splashTimer times per frame, so each later frame lays more
			// copies over the band.
			if(splashBurst.finished)
			{
				for(int i = 0; i < splashTimer; i++)
					screen.drawRGB(pixelBuffer, 0, 240, 0, 80, 240, 160, true);

				splashTimer++;
				if(splashTimer > 18)
				{
					splashPhase = 6;
					scrollX = 0;
					splashSprite.setAnimation(7);
				}
				break;
			}
			if(splashSprite.frame > 6)
				drawSprite(splashBurst, 120, 160);
			break;

		case 6:
			drawSprite(splashSprite, 120, 160);
			screen.setClip(0, 0, 240, 320);
			for(int i = 0; i < splashTimer; i++)
				screen.drawRGB(pixelBuffer, 0, 240, 0, 80, 240, 160, true);

			splashTimer--;
			break;
		}
		drawSprite(splashFade, 120, 160);
		screen.setClip(0, 300, 240, 20);
		splashTick += 1L;
		// The skip hint is hidden one tick in six, so it blinks.
		if(splashTick % 6L != 0L)
		{
			screen.setFont(font);
			drawOutlinedText("\u8BF7\u63095\u952E\u8DF3\u8FC7\u52A8\u753B", 0xffffff, 255, 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if((keysHeld & ~keysPrevious & 0x1010) != 0)
		{
			shiftX = 0;
			timer = 0;
			scrollX = 0;
			slide = 0;
			splashTimer = 0;
			splashPhase = 0;
			pixelBuffer = null;
			splashFrames.release();
			textOffset = randomRange(0, 8);
			screenState = 3;
		}
	}

	/**
	 * Character-select wheel (state 8), used for player one and, in mode 2, for the opponent. Keys
	 * 6 and 4 rotate selectedIndex over six items. dx and dy give the crosshair's move from the
	 * old wheelPos slot to the new one, which drawStageSelect animates. Confirm picks the
	 * opponent, or the tutorial character, or goes on to the second wheel in state 9.
	 */
	private final void updateStageSelect()
	{
		if(firstMove)
		{
			offY = 0;
			offX = 0;
			dx = wheelPos[wheelIdx][0] - wheelPos[(selectedIndex + 2) % 6][0];
			dy = wheelPos[wheelIdx][1] - wheelPos[(selectedIndex + 2) % 6][1];
		}
		drawStageSelect();
		moving = centered = false;
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			menuReady = false;
			menuSprites[0].setAnimation(0);
			screenState = 3;
			firstMove = true;
			return;
		}
		if((keysHeld & ~keysPrevious & 0x2008) != 0)
		{
			offY = 0;
			offX = 0;
			moving = true;
			wheelIdx = (selectedIndex + 2) % 6;
			selectedIndex--;
			if(selectedIndex <= -1)
				selectedIndex = 5;
			wheelAnim = -wheelSpan;
			dx = wheelPos[wheelIdx][0] - wheelPos[(selectedIndex + 2) % 6][0];
			dy = wheelPos[wheelIdx][1] - wheelPos[(selectedIndex + 2) % 6][1];
			firstMove = false;
			return;
		}
		if((keysHeld & ~keysPrevious & 0x804) != 0)
		{
			offY = 0;
			offX = 0;
			wheelIdx = (selectedIndex + 2) % 6;
			moving = true;
			selectedIndex++;
			if(selectedIndex >= 6)
				selectedIndex = 0;
			wheelAnim = wheelSpan;
			dx = wheelPos[wheelIdx][0] - wheelPos[(selectedIndex + 2) % 6][0];
			dy = wheelPos[wheelIdx][1] - wheelPos[(selectedIndex + 2) % 6][1];
			firstMove = false;
			return;
		}
		if((keysHeld & ~keysPrevious & 0x200000) != 0)
		{
			if(choosingOpponent)
			{
				selection[1] = selectedIndex;
				selectedIndex = 0;
				choosingOpponent = false;
				screenState = 13;
			} else
			if(gameMode == 3)
			{
				selection[0] = selectedIndex;
				selectedIndex = 0;
				screenState = 13;
			} else
			{
				menuMoved = true;
				menuChoice = 0;
				screenState = 9;
			}
			firstMove = true;
		}
	}

	/**
	 * Draws the five visible items of one of two wheels: the six characters while in state 8 and
	 * unlocked, otherwise the five items of menuChoice. Moving items are interpolated as in
	 * drawSpinWheel. A negative wheelAnim uses wheelSpan + wheelAnim as the factor and shifts the
	 * item index by one, so items travel the other way. When idle, the centre of the character
	 * wheel shows three stat bars, and the other wheel shows the centre item's name.
	 */
	public final void drawWeaponWheel(AnimSprite sprite, int positions[][], int span, int count)
	{
		String names[] = {
			"\u6295\u63B7\u6B66\u5668", "\u76F4\u7EBF\u6B66\u5668", "\u5B9A\u65F6\u6B66\u5668", "\u8DDF\u8E2A\u6B66\u5668", "\u6076\u641E\u6B66\u5668"
		};
		wheelSpan = span;
		if(wheelAnim != 0)
		{
			selectSprites[2].setClip(0, 0, 0, 0);
			for(int slot = 0; slot < count; slot++)
			{
				int item;
				if(screenState != 9 && !selectLocked)
				{
					item = (selectedIndex + slot) % 6;
					if(wheelAnim < 0 && ++item == 6)
						item = 0;
				} else
				{
					item = (menuChoice + slot) % 5;
					if(wheelAnim < 0 && ++item == 5)
						item = 0;
				}
				int x = positions[slot][0] + ((positions[slot + 1][0] - positions[slot][0]) * (wheelAnim > 0 ? wheelAnim : wheelSpan + wheelAnim)) / wheelSpan;
				int y = positions[slot][1] + ((positions[slot + 1][1] - positions[slot][1]) * (wheelAnim > 0 ? wheelAnim : wheelSpan + wheelAnim)) / wheelSpan;
				if(screenState != 9 && !selectLocked)
				{
					if(slot == 2)
						sprite.drawFrameFaded(screen, x, y, item + 89, false, 5);
					else
						sprite.drawFrameFaded(screen, x, y, item + positions[slot][2], false, 5);
				} else
				if(slot == 2)
					sprite.drawFrameFaded(screen, x, y, item + 146, false, 5);
				else
					sprite.drawFrameFaded(screen, x, y, item + positions[slot][2], false, 5);
			}

			if(wheelAnim > 0)
				wheelAnim--;
			if(wheelAnim < 0)
			{
				wheelAnim++;
				return;
			}
		} else
		{
			for(int slot = 0; slot < count; slot++)
				if(screenState != 9 && !selectLocked)
				{
					int item = (selectedIndex + slot) % 6;
					if(slot == 2)
					{
						drawSprite(sprite, 120, 160);
						selectSprites[0].drawFrame(screen, 120, 154, 101);
						sprite.drawFrame(screen, 120, 160, 158);
						screen.setClip(0, 0, 240, 320);
						for(int bar = 0; bar < 3; bar++)
						{
							// Bars grow 6 per frame toward targetBars for that character, 54 px
							// wide at 100, and can pass the target by up to 5: a target of 80
							// stops at 84, drawn 45 px wide.
							if(barValues[bar] < targetBars[item][bar])
								barValues[bar] += 6;
							screen.setColor(0xff0000);
							screen.fillRect(82, 172 + bar * 15, (54 * barValues[bar]) / 100, 6);
							screen.setColor(0);
							screen.fillRect(82, 178 + bar * 15, (54 * barValues[bar]) / 100, 1);
						}

					} else
					{
						sprite.drawFrameFaded(screen, positions[slot][0], positions[slot][1], item + positions[slot][2], false, 0);
					}
				} else
				{
					int item = (menuChoice + slot) % 5;
					if(slot == 2)
						drawSprite(sprite, 120, 160);
					else
						sprite.drawFrameFaded(screen, positions[slot][0], positions[slot][1], item + positions[slot][2], false, 0);
					selectSprites[0].drawFrame(screen, 120, 160, 151);
					screen.setClip(0, 0, 240, 320);
					screen.setFont(font);
					drawOutlinedText(names[(menuChoice + 2) % 5], 0xffffff, 0x43a6ff, 120, 190, Graphics.TOP | Graphics.HCENTER);
				}

			selectSprites[2].setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Sub-option screen (state 10) for menuChoice 0, 3 and 4. Keys 4 and 6 cycle subChoice over
	 * three options, or two for choice 4. The marker sits 42 px per option, offset 22 px for the
	 * two-option row. Confirm then continues as choices 1 and 2 do on the wheel screen; back
	 * returns to it.
	 */
	private final void updateModeSelect()
	{
		drawStageSelect();
		moving = centered = false;
		menuMoved = false;
		drawSprite(selectSprites[7], 120, 160);
		if(menuChoice == 4)
			drawSprite(selectSprites[8], 120 + (22 + subChoice * 42), 160);
		else
			drawSprite(selectSprites[8], 120 + subChoice * 42, 160);
		if((keysHeld & ~keysPrevious & 0x804) != 0)
			switch(menuChoice)
			{
			case 0:
				subChoice--;
				if(subChoice < 0)
					subChoice = 2;
				break;

			case 3:
				subChoice--;
				if(subChoice < 0)
					subChoice = 2;
				break;

			case 4:
				subChoice--;
				if(subChoice < 0)
					subChoice = 1;
				break;
			}
		if((keysHeld & ~keysPrevious & 0x2008) != 0)
			switch(menuChoice)
			{
			case 0:
				subChoice++;
				if(subChoice > 2)
					subChoice = 0;
				break;

			case 3:
				subChoice++;
				if(subChoice > 2)
					subChoice = 0;
				break;

			case 4:
				subChoice++;
				if(subChoice > 1)
					subChoice = 0;
				break;
			}
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			menuMoved = true;
			screenState = 9;
		}
		if((keysHeld & ~keysPrevious & 0x200000) != 0)
		{
			selection[0] = selectedIndex;
			if(gameMode == 0)
			{
				screenState = 11;
			} else
			if(gameMode == 1)
			{
				selectedIndex = 0;
				clearSprites(menuSprites);
				clearSprites(selectSprites);
				System.gc();
				screenState = 13;
			} else
			if(gameMode == 2)
			{
				scrollX = 0;
				slide = 0;
				selectedIndex = 2;
				selectLocked = false;
				choosingOpponent = true;
				moving = true;
				screenState = 8;
			}
		}
	}

	private final void clearSprites(AnimSprite sprites[])
	{
		if(sprites != null)
		{
			for(int i = 0; i < sprites.length; i++)
				sprites[i] = null;

			System.gc();
		}
	}

	/**
	 * Second wheel (state 9). Keys 4 and 6 rotate menuChoice over 0..4 with a slide, and back
	 * returns to the character wheel. Confirm is accepted only when the slide has stopped. It
	 * locks the wheel, then either finishes the choice (items 1 and 2) or opens the sub-option
	 * screen (the others).
	 */
	private final void updateLevelSelect()
	{
		drawStageSelect();
		moving = centered = false;
		menuMoved = false;
		if((keysHeld & ~keysPrevious & 0x804) != 0)
		{
			menuChoice++;
			if(menuChoice > 4)
				menuChoice = 0;
			menuMoved = true;
			wheelAnim = wheelSpan;
		}
		if((keysHeld & ~keysPrevious & 0x2008) != 0)
		{
			menuChoice--;
			if(menuChoice < 0)
				menuChoice = 4;
			menuMoved = true;
			wheelAnim = -wheelSpan;
		}
		if((keysHeld & ~keysPrevious & 0x400000) != 0)
		{
			moving = true;
			selectLocked = false;
			screenState = 8;
		}
		if((keysHeld & ~keysPrevious & 0x200000) != 0 && wheelAnim == 0)
		{
			selectLocked = true;
			if(menuChoice == 1 || menuChoice == 2)
			{
				selection[0] = selectedIndex;
				if(gameMode == 0)
				{
					screenState = 11;
				} else
				if(gameMode == 1)
				{
					selectedIndex = 0;
					screenState = 13;
				} else
				if(gameMode == 2)
				{
					scrollX = 0;
					slide = 0;
					selectedIndex = 2;
					selectLocked = false;
					choosingOpponent = true;
					moving = true;
					screenState = 8;
				}
			} else
			{
				selectSprites[7].setAnimation((menuChoice + 2) % 5 + 23);
				subChoice = 0;
				screenState = 10;
			}
		}
	}

	/**
	 * Shared drawing for states 8, 9 and 10: frame, the active wheel, the mode 2 banner, a
	 * scrolling strip image, and two crosshair lines that move toward wheelPos of the selected
	 * slot. moving and centered report whether x and y have arrived; the sprite in
	 * selectSprites[3] is drawn only when both have.
	 */
	private final void drawStageSelect()
	{
		screen.setClip(0, 0, 240, 320);
		selectSprites[0].drawFrame(screen, 120, 160, 0);
		drawSprite(selectSprites[4], 120, 160);
		drawSprite(selectSprites[1], 120, 160);
		if(moving)
		{
			for(int i = 0; i < barValues.length; i++)
				barValues[i] = 0;

			selectSprites[6].setAnimation(11 + (selectedIndex + 2) % 6);
			selectSprites[3].setAnimation(3 + (selectedIndex + 2) % 6);
		} else
		if(menuMoved)
			selectSprites[6].setAnimation(18 + (menuChoice + 2) % 5);
		if(screenState != 9 && !selectLocked)
			drawWeaponWheel(selectSprites[6], slotPosA, 4, 5);
		else
			drawWeaponWheel(selectSprites[6], slotPosB, 4, 5);
		drawSprite(selectSprites[5], 120, 160);
		if(screenState != 9 && !selectLocked)
			drawSprite(selectSprites[2], 120, 160);
		if(gameMode == 2 && screenState == 8)
		{
			if(choosingOpponent)
				selectSprites[0].drawFrame(screen, 120, 160, 87);
			else
				selectSprites[0].drawFrame(screen, 120, 160, 86);
		}
		// The strip image waits 10 frames, then slides right 8 px per frame from -70 until it
		// passes 240, and repeats.
		if(bgTick > 10)
		{
			bgScrollX += 8;
			if(bgScrollX > 240)
			{
				bgScrollX = -70;
				bgTick = 0;
			}
		}
		bgTick++;
		screen.setClip(0, 0, 240, 320);
		screen.drawImage(touImage, bgScrollX, 17, Graphics.TOP | Graphics.LEFT);
		if(dx > 0 && -offX < dx)
			offX -= 10;
		else
		if(dx < 0 && -offX > dx)
			offX += 10;
		else
			moving = true;
		// Horizontal travel is 10 px per frame, clamped at the target just below; vertical travel
		// is 1 px per frame.
		if(dy > 0 && -offY < dy)
			offY--;
		else
		if(dy < 0 && -offY > dy)
			offY++;
		else
			centered = true;
		if(dx > 0 && -offX > dx || dx < 0 && -offX < dx)
			offX = -dx;
		screen.setClip(0, 0, 240, 320);
		screen.setColor(0xfffffff);
		screen.fillRect(wheelPos[wheelIdx][0] + offX, 17, 1, 131);
		screen.fillRect(1, wheelPos[wheelIdx][1] + offY, 236, 1);
		if(moving && centered)
			drawSprite(selectSprites[3], 120, 160);
		drawSoftKeys(14);
	}

	/**
	 * Draws background at the camera. Stages 1 and 2 add a mirrored copy to the right, giving a
	 * 480 px wide scene, and stage 4 is drawn 141 px lower. Screens 16, 18, 26 and 27 also draw
	 * menuSprites[1] over it.
	 */
	private final void drawBackground()
	{
		screen.setClip(0, 0, 240, 320);
		if(stageId == 1 || stageId == 2)
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 60);
			screen.drawRegion(background, 0, 0, 240, 320, Sprite.TRANS_NONE, cameraX, cameraY, Graphics.TOP | Graphics.LEFT);
			screen.drawRegion(background, 0, 0, 240, 320, Sprite.TRANS_MIRROR, cameraX + 240, cameraY, Graphics.TOP | Graphics.LEFT);
		} else
		if(stageId == 4)
			screen.drawImage(background, cameraX, cameraY + 141, Graphics.TOP | Graphics.LEFT);
		else
			screen.drawImage(background, cameraX, cameraY, Graphics.TOP | Graphics.LEFT);
		if(screenState == 16 || screenState == 18 || screenState == 26 || screenState == 27)
		{
			menuSprites[1].setClip(0, 0, 240, 320);
			drawSprite(menuSprites[1], 120, 160);
		}
	}

	/**
	 * Draws the battle HUD once its intro animation in hudSprites[0] has finished: timer, life,
	 * power and stamina bars, score and round markers. Player one's bars are clipped from the left
	 * at barX; player two's start at 240 minus barX minus the width, so each bar shrinks toward
	 * its own screen edge.
	 */
	private final void drawHud()
	{
		drawSprite(hudSprites[0], 0, 0);
		if(!hudSprites[0].finished)
			return;
		drawSprite(hudSprites[1], 0, 0);
		if(selection[1] != 6)
			drawSprite(hudSprites[2], 0, 0);
		if(timeLeft != timeLimits[timeIdx])
			drawSprite(hudSprites[3], 0, 0);
		if(timeIdx == 2 || gameMode == 3 || selection[1] == 6)
		{
			hudSprites[3].drawFrame(screen, 120, 55, 93);
		} else
		{
			hudSprites[3].drawFrame(screen, 110, 55, timeLeft / 10);
			hudSprites[3].drawFrame(screen, 130, 55, timeLeft % 10);
		}
		// Life bars are 104 px wide: 50 of 100 life is 52 px.
		slide = (104 * playerOne.life) / playerOne.maxLife;
		hudSprites[0].setClip(barX1, barY1, slide, 10);
		hudSprites[0].drawFrame(screen, 0, 0, 11);
		// Against opponent 6, its life shows in two bars. Above 70, the upper 86 px bar holds the
		// part over 70: 105 of 140 gives 86 * 35 / 70 = 43 px. At 70 or less, the main bar shows
		// life against 70, and player two's vars[11] is set to 1.
		if(selection[1] == 6)
		{
			if(playerTwo.life > 70)
			{
				slide = (86 * (playerTwo.life - 70)) / (playerTwo.maxLife - 70);
				hudSprites[0].setClip((240 - barX1) - slide, 43, 86, 10);
				hudSprites[0].drawFrame(screen, 0, 0, 86);
				hudSprites[0].setClip(0, 0, 240, 320);
			} else
			{
				slide = (104 * playerTwo.life) / (playerTwo.maxLife - 70);
				hudSprites[0].setClip((240 - barX1) - slide, barY1, 104, 10);
				playerTwo.vars[11] = 1;
			}
			hudSprites[0].drawFrame(screen, 0, 0, 12);
		} else
		{
			slide = (104 * playerTwo.life) / playerTwo.maxLife;
			hudSprites[0].setClip((240 - barX1) - slide, barY1, 104, 10);
			hudSprites[0].drawFrame(screen, 0, 0, 12);
		}
		// Power gauges are 90 px wide. Crossing 1000, 2000 and 3000 switches the level sprite to
		// animation 14, 15 or 16 and restarts the portrait animation once per change.
		slide = (90 * playerOne.powerGauge) / playerOne.maxPowerGauge;
		hudSprites[0].setClip(barX3, barY3, slide, 14);
		hudSprites[0].drawFrame(screen, 0, 0, 36);
		if(playerOne.powerGauge >= 3000)
		{
			if(hudSprites[4].animation != 16)
			{
				hudSprites[1].setAnimation(1 + selection[0]);
				hudSprites[4].setAnimation(16);
			}
		} else
		if(playerOne.powerGauge >= 2000)
		{
			if(hudSprites[4].animation != 15)
			{
				hudSprites[1].setAnimation(1 + selection[0]);
				hudSprites[4].setAnimation(15);
			}
		} else
		if(playerOne.powerGauge >= 1000 && hudSprites[4].animation != 14)
		{
			hudSprites[1].setAnimation(1 + selection[0]);
			hudSprites[4].setAnimation(14);
		}
		if(playerOne.powerGauge >= 1000)
			drawSprite(hudSprites[4], 0, 0);
		if(selection[1] != 6)
		{
			slide = (90 * playerTwo.powerGauge) / playerTwo.maxPowerGauge;
			hudSprites[0].setClip((240 - barX3) - slide, barY3, 90, 14);
			hudSprites[0].drawFrame(screen, 0, 0, 37);
			if(playerTwo.powerGauge >= 3000)
			{
				if(hudSprites[5].animation != 16)
				{
					hudSprites[2].setAnimation(7 + selection[1]);
					hudSprites[5].setAnimation(16);
				}
			} else
			if(playerTwo.powerGauge >= 2000)
			{
				if(hudSprites[5].animation != 15)
				{
					hudSprites[2].setAnimation(7 + selection[1]);
					hudSprites[5].setAnimation(15);
				}
			} else
			if(playerTwo.powerGauge >= 1000 && hudSprites[5].animation != 14)
			{
				hudSprites[2].setAnimation(7 + selection[1]);
				hudSprites[5].setAnimation(14);
			}
			if(playerTwo.powerGauge >= 1000)
				drawSprite(hudSprites[5], 240, 0, true);
		}
		slide = (62 * playerOne.vars[6]) / playerOne.maxStamina;
		hudSprites[0].setClip(barX2, barY2, slide, 9);
		hudSprites[0].drawFrame(screen, 0, 0, 13);
		if(selection[1] != 6)
		{
			slide = (62 * playerTwo.vars[6]) / playerTwo.maxStamina;
			hudSprites[0].setClip((240 - barX2) - slide, barY2, 62, 14);
			hudSprites[0].drawFrame(screen, 0, 0, 14);
		}
		hudSprites[0].setClip(0, 0, 240, 320);
		if(gameMode != 3)
		{
			// Score shows as eight digits, right to left from x 155. Digit i is score mod 10^(i+1)
			// divided by 10^i; for 12345 and i = 2 that is 345 / 100 = 3.
			score = playerOne.vars[35] * 10;
			if(score > 99999999)
				score = 99999999;
			for(int i = 0; i < 8; i++)
			{
				int modulus = 1;
				for(int k = 0; k <= i; k++)
					modulus *= 10;

				int digit = score % modulus;
				if(i != 0)
					digit /= modulus / 10;
				hudSprites[0].drawFrame(screen, 155 - i * 10, 16, 68 + digit);
			}

		}
		// Round-win markers step 12 px outward from each side.
		for(int i = 0; i < playerOne.roundsWon; i++)
			hudSprites[0].drawFrame(screen, 60 - i * 12, 76, 61);

		for(int i = 0; i < playerTwo.roundsWon; i++)
			hudSprites[0].drawFrameMirrored(screen, 180 + i * 12, 76, 61, true);

		if(gameMode != 3)
		{
			screen.setColor(0xf7a409);
			screen.setClip(0, 0, 240, 320);
			screen.fillTriangle(12, 313, 2, 313, 8, 319);
			screen.setColor(0);
		}
	}

	/**
	 * Runs one boot loading step per call, chosen by index: the single image slot, strings, logo,
	 * arrow, the string glyph set, the loading screen, sounds, splash sprites and the splash pixel
	 * buffer. It returns 1 for steps 0..10 and -1 otherwise; after that, updateState waits for
	 * selectedIndex to pass 40.
	 */
	private final int runLoadStep(int step)
	{
		switch(step)
		{
		case 0:
			imageSlots = new Image[1];
			return 1;

		case 1:
			loadStrings();
			cameraX = 0;
			cameraY = 0;
			return 1;

		case 2:
			logoFrames.loadFromResource("/BJAlogo");
			logoFrames.prepare(0, 0);
			logoSprite = new AnimSprite(-1, -1, 0, 0, logoFrames, false);
			return 1;

		case 3:
			arrowFrames.loadFromResource("/arrow");
			arrowFrames.prepare(0, 0);
			arrowSprite = new AnimSprite(-1, -1, 6, -1, arrowFrames, true);
			return 1;

		case 4:
			return 1;

		case 5:
			stringFrames.loadFromResource("/stringc");
			stringFrames.prepare(0, 20);
			return 1;

		case 6:
			loadFrames.loadFromResource("/load");
			loadFrames.prepare(0, 0);
			loadSprite = new AnimSprite(-1, -1, 5, 0, loadFrames, true);
			return 1;

		case 7:
			loadSounds();
			return 1;

		case 8:
			splashFrames.loadFromResource("/splash");
			splashFrames.prepare(0, 0);
			splashSprite = new AnimSprite(-1, -1, 1, 2, splashFrames, true);
			splashFade = new AnimSprite(-1, -1, 1, 0, splashFrames, true);
			splashBurst = new AnimSprite(-1, -1, 1, 6, splashFrames, true);
			splashFlash = new AnimSprite(-1, -1, 1, 8, splashFrames, true);
			return 1;

		case 9:
			// Fills the 240 x 160 buffer that the splash's phases 5 and 6 draw.
			for(int i = 0; i < pixelBuffer.length; i++)
				pixelBuffer[i] = 0x25ffffff;

			return 1;

		case 10:
			return 1;
		}
		return -1;
	}

	/**
	 * Drops both fighters and releases the frame sets used by battles, select screens, the intro
	 * and endings, so a new game can load its own.
	 */
	private final void resetGameObjects()
	{
		playerOne = null;
		playerTwo = null;
		interfaceFrames.release();
		textFrames.release();
		sceneFrames.release();
		selectFrames.release();
		p1Frames.release();
		p2Frames.release();
		openingFrames.release();
		endingFrames.release();
		endingFrames2.release();
		System.gc();
	}

	/**
	 * Loads the glyph frames and the string table from /Str_index. The table is a short count, one
	 * length byte per string, then every string's glyph indexes as shorts, end to end. Offsets are
	 * running sums of the lengths: lengths 3, 5, 2 give offsets 0, 3, 8 and 10 glyphs in all.
	 * drawChar then draws one glyph index with stringFrames. A read error is ignored, leaving
	 * whatever was read so far.
	 */
	static final void loadStrings()
	{
		stringFrames = new SpriteFrames();
		stringFrames.loadFromResource("/stringc");
		stringFrames.prepare(0, 150);
		for(int i = 0; i < 64; i++)
			textCache[i] = -1;

		try
		{
			DataInputStream stream;
			stringCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/Str_index"))).readShort();
			stringLengths = new byte[stringCount];
			stringOffsets = new short[stringCount];
			stream.readFully(stringLengths);
			short offset = 0;
			for(int i = 0; i < stringCount; i++)
			{
				stringOffsets[i] = offset;
				offset += stringLengths[i];
			}

			stringChars = new short[offset];
			for(int i = 0; i < offset; i++)
				stringChars[i] = stream.readShort();

			stream.close();
		}
		catch(IOException err) { }
	}

	static final void drawChar(Graphics g, int ch, int x, int y)
	{
		stringFrames.draw(g, ch, x, y, 0);
	}

	/**
	 * Draws the left and right soft key labels at menuLabels[labelIdx] and [labelIdx+1]. During the tutorial
	 * battle they are placed higher.
	 */
	private final void drawSoftKeys(int labelIdx)
	{
		if(gameMode == 3 && screenState == 15)
		{
			screen.setClip(0, 302, 240, 20);
			screen.setFont(font);
			drawOutlinedText(GameText.menuLabels[labelIdx], 0xffffff, 2829099, 3, 302, Graphics.BOTTOM | Graphics.LEFT);
			drawOutlinedText(GameText.menuLabels[labelIdx + 1], 0xffffff, 2829099, 238, 302, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		} else
		{
			screen.setClip(0, 300, 240, 20);
			screen.setFont(font);
			drawOutlinedText(GameText.menuLabels[labelIdx], 0xffffff, 2829099, 3, 318, Graphics.BOTTOM | Graphics.LEFT);
			drawOutlinedText(GameText.menuLabels[labelIdx + 1], 0xffffff, 2829099, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
	}

	/**
	 * Draws text in color with a 1 px outline in the outline colour, drawing it at all 8 neighbours
	 * first.
	 * The clip is reset to full screen and left that way.
	 */
	static final void drawOutlinedText(String text, int color, int outline, int x, int y, int anchor)
	{
		screen.setClip(0, 0, 240, 320);
		screen.setColor(outline);
		screen.drawString(text, x + 1, y + 1, anchor);
		screen.drawString(text, x + 1, y - 1, anchor);
		screen.drawString(text, x - 1, y + 1, anchor);
		screen.drawString(text, x - 1, y - 1, anchor);
		screen.drawString(text, x + 1, y, anchor);
		screen.drawString(text, x - 1, y, anchor);
		screen.drawString(text, x, y + 1, anchor);
		screen.drawString(text, x, y - 1, anchor);
		screen.setColor(color);
		screen.drawString(text, x, y, anchor);
	}

	/**
	 * Draws and advances a fighter's attached part in the given slot. On the first frame the flip is fixed from
	 * facing times the part's direction. Mode -1 steers each frame, 0 is ballistic, and a positive
	 * mode steers for that many frames.
	 */
	public final void drawFighterSlot(Player2 fighter, int slot)
	{
		if(fighter.hitBoxLeft[slot] == 1)
			fighter.hitBoxDone[slot] = fighter.facingDir * fighter.hitBoxFrames[slot] <= 0;
		drawSprite(fighter.hitBoxes[slot], fighter.hitBoxRect[slot * 2] + cameraX, fighter.hitBoxRect[slot * 2 + 1] + cameraY, fighter.hitBoxDone[slot]);
		if(fighter.stunTimer > 0)
			return;
		switch(fighter.hitBoxKind[slot])
		{
		case -1:
			fighter.computePosition(fighter, fighter.hitBoxRect, fighter.hitBoxPower[slot], fighter.hitBoxOffset[slot * 2], fighter.hitBoxOffset[slot * 2 + 1], slot * 2);
			return;

		case 0:
			// Here hitBoxSize works as a velocity and hitBoxPos as an acceleration per axis, with
			// the x step mirrored by facing.
			fighter.hitBoxSize[slot * 2] += fighter.hitBoxPos[slot * 2];
			fighter.hitBoxSize[slot * 2 + 1] += fighter.hitBoxPos[slot * 2 + 1];
			fighter.hitBoxRect[slot * 2] += fighter.hitBoxSize[slot * 2] * fighter.facingDir;
			fighter.hitBoxRect[slot * 2 + 1] += fighter.hitBoxSize[slot * 2 + 1];
			return;

		default:
			fighter.computePosition(fighter, fighter.hitBoxRect, fighter.hitBoxPower[slot], fighter.hitBoxOffset[slot * 2], fighter.hitBoxOffset[slot * 2 + 1], slot * 2);
			fighter.hitBoxSize[slot * 2] += fighter.hitBoxPos[slot * 2];
			fighter.hitBoxSize[slot * 2 + 1] += fighter.hitBoxPos[slot * 2 + 1];
			// A positive mode counts down each frame until it reaches 0, after which the part
			// moves ballistically.
			fighter.hitBoxKind[slot]--;
			break;
		}
	}

	/**
	 * Draws the fighter's two effect pools at the camera offset. Each active entry advances its
	 * timer and frees itself when its animation finishes.
	 */
	public final void drawEffects(Player2 fighter)
	{
		screen.setClip(0, 0, 240, 320);
		for(int i = 0; i < fighter.hurtActive.length; i++)
			if(fighter.hurtActive[i] != 0)
			{
				fighter.hurtTimer[i]++;
				drawSprite(fighter.hurtBoxes[i], fighter.hurtPosition[i * 2] + cameraX, fighter.hurtPosition[i * 2 + 1] + cameraY, fighter.hurtDir[i]);
				if(fighter.hurtBoxes[i].finished)
					fighter.hurtActive[i] = 0;
			}

		for(int j = 0; j < fighter.hurtUsed.length; j++)
			if(fighter.hurtUsed[j] != 0)
			{
				fighter.hurtTick[j]++;
				drawSprite(fighter.hurtSprites[j], fighter.hurtPos[j * 2] + cameraX, fighter.hurtPos[j * 2 + 1] + cameraY, fighter.hurtFlag[j]);
				if(fighter.hurtSprites[j].finished)
					fighter.hurtUsed[j] = 0;
			}

	}

	/**
	 * Draws parts and shots on the given depth layer. Part life -2 lasts until its animation ends, -1
	 * lasts forever, 0 is freed, and a positive value counts down frames.
	 */
	public final void drawProjectiles(Player2 fighter, int layer)
	{
		screen.setClip(0, 0, 240, 320);
		for(int j = 0; j < fighter.hitBoxIds.length; j++)
			if(fighter.hitBoxIds[j] != 0 && fighter.hitBoxEffect[j] == depthOrder[layer])
			{
				// hitBoxLeft counts frames since the part started; drawFighterSlot fixes the flip
				// when it is 1, the first frame drawn.
				fighter.hitBoxLeft[j]++;
				switch(fighter.hitBoxData[j])
				{
				case -2:
					drawFighterSlot(fighter, j);
					if(fighter.hitBoxes[j].finished)
						fighter.hitBoxIds[j] = 0;
					break;

				case -1:
					drawFighterSlot(fighter, j);
					break;

				case 0:
					fighter.hitBoxIds[j] = 0;
					break;

				default:
					drawFighterSlot(fighter, j);
					fighter.hitBoxData[j]--;
					break;
				}
				// A part flagged for cancel is dropped once its owner enters movetype 20 (H).
				if(fighter.hitBoxStun[j] != 0 && fighter.moveType == 20)
					fighter.hitBoxIds[j] = 0;
			}

		// Shot slots. When slotKind reaches 0, a shot either switches to its follow-up animation
		// slotDuration, or is freed when that is -1; either way its motion stops. While paused
		// (state 19) shots are only drawn.
		for(int k = 0; k < fighter.slotUsed.length; k++)
			if(fighter.slotUsed[k] != 0 && fighter.slotPower[k] == depthOrder[layer])
				if(screenState != 19)
				{
					if(fighter.slotKind[k] == 0)
					{
						if(fighter.slotDuration[k] != -1)
						{
							fighter.itemSprites[k].setAnimation(fighter.slotDuration[k]);
						} else
						{
							fighter.slotUsed[k] = 0;
							fighter.scriptMap[k] = null;
							fighter.hitScripts[k] = null;
						}
						fighter.velX[k * 2] = 0;
						fighter.velX[k * 2 + 1] = 0;
						fighter.accel[k * 2] = 0;
						fighter.accel[k * 2 + 1] = 0;
						fighter.slotKind[k]--;
					} else
					if(fighter.slotKind[k] > 0 && fighter.stunTimer <= 0)
						fighter.slotKind[k]--;
					fighter.projectileCount++;
					fighter.slotCoolDown[k]++;
					drawSprite(fighter.itemSprites[k], fighter.anchorX[k * 2] + cameraX, fighter.anchorX[k * 2 + 1] + cameraY, fighter.slotActive[k]);
					// Velocity takes the acceleration and position takes the velocity each frame,
					// except during hit cooldown or stun. A shot is freed when it is more than 40
					// px outside the screen or its animation ends.
					if(fighter.hitCooldown[k] <= 0 && fighter.stunTimer <= 0)
					{
						fighter.velX[k * 2] += fighter.accel[k * 2];
						fighter.velX[k * 2 + 1] += fighter.accel[k * 2 + 1];
						fighter.anchorX[k * 2] += fighter.velX[k * 2];
						fighter.anchorX[k * 2 + 1] += fighter.velX[k * 2 + 1];
					}
					if(fighter.anchorX[k * 2] + cameraX < -40 || fighter.anchorX[k * 2] + cameraX > 280 || fighter.anchorX[k * 2 + 1] + cameraY < -40 || fighter.anchorX[k * 2 + 1] + cameraY > 360 || fighter.itemSprites[k].finished)
					{
						fighter.slotUsed[k] = 0;
						fighter.scriptMap[k] = null;
						fighter.hitScripts[k] = null;
					}
				} else
				{
					drawSprite(fighter.itemSprites[k], fighter.anchorX[k * 2] + cameraX, fighter.anchorX[k * 2 + 1] + cameraY, fighter.slotActive[k]);
				}

	}

	/**
	 * Returns a value in [min, max) for min < max, and min when they are equal. >>> 1 keeps the value
	 * positive before the modulo.
	 */
	static final int randomRange(int min, int max)
	{
		return max == min ? max : min + (random.nextInt() >>> 1) % (max - min);
	}

	/**
	 * Presses and releases are ORed into accumulators between frames and folded into keysHeld by
	 * pollKeys, so repeats of one key within a frame count once.
	 */
	public final void keyPressed(int keyCode)
	{
		keysPressedAcc |= keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keysReleasedAcc |= keyToMask(keyCode);
	}

	/**
	 * Maps key codes to bits. Digits 0..9, star and pound each get a bit from 256 up; codes 1..5
	 * get the low bits 1..16; codes 6 and 7 get 0x200000 and 0x400000. Math.abs makes a negative
	 * code map like its positive twin, and unknown codes give 0.
	 */
	private static final int keyToMask(int keyCode)
	{
		switch(Math.abs(keyCode))
		{
		case KEY_POUND:
			return 0x80000;

		case KEY_STAR:
			return 0x40000;

		case KEY_NUM1:
			return 256;

		case KEY_NUM2:
			return 512;

		case KEY_NUM3:
			return 1024;

		case KEY_NUM4:
			return 2048;

		case KEY_NUM5:
			return 4096;

		case KEY_NUM6:
			return 8192;

		case KEY_NUM7:
			return 16384;

		case KEY_NUM8:
			return 32768;

		case KEY_NUM9:
			return 65536;

		case KEY_NUM0:
			return 131072;

		case 6:
			return 0x200000;

		case 7:
			return 0x400000;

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
		}
		return 0;
	}

	/**
	 * Turns a touch into the same key bits. The screen splits into bands at y 70, 200 and 300 and
	 * columns at x 80 and 160. The top band gives 1, pound and 3, the middle 5, star and 8, the
	 * next 7 and 9, and the bottom strip codes 6 and 7 in its corners (under the soft-key labels)
	 * with 0 between them. pointerReleased mirrors this into the release accumulator.
	 */
	protected final void pointerPressed(int x, int y)
	{
		if(y >= 0 && y <= 70)
		{
			if(x >= 0 && x < 80)
				keysPressedAcc |= keyToMask(KEY_NUM1);
			if(x > 80 && x < 160)
				keysPressedAcc |= keyToMask(KEY_POUND);
			if(x > 160 && x < 240)
				keysPressedAcc |= keyToMask(KEY_NUM3);
		} else
		if(y > 70 && y < 200)
		{
			if(x >= 0 && x < 80)
				keysPressedAcc |= keyToMask(KEY_NUM5);
			if(x > 80 && x < 160)
				keysPressedAcc |= keyToMask(KEY_STAR);
			if(x > 160 && x < 240)
				keysPressedAcc |= keyToMask(KEY_NUM8);
		} else
		if(y > 200 && y < 300)
		{
			if(x >= 0 && x < 80)
				keysPressedAcc |= keyToMask(KEY_NUM7);
			if(x > 160 && x < 240)
				keysPressedAcc |= keyToMask(KEY_NUM9);
		} else
		if(y > 300 && y < 320)
		{
			if(x >= 0 && x < 50)
				keysPressedAcc |= keyToMask(6);
			if(x > 80 && x < 160)
				keysPressedAcc |= keyToMask(KEY_NUM0);
			if(x > 190 && x < 240)
				keysPressedAcc |= keyToMask(7);
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		if(y >= 0 && y <= 70)
		{
			if(x >= 0 && x < 80)
				keysReleasedAcc |= keyToMask(KEY_NUM1);
			if(x > 80 && x < 160)
				keysReleasedAcc |= keyToMask(KEY_POUND);
			if(x > 160 && x < 240)
				keysReleasedAcc |= keyToMask(KEY_NUM3);
		} else
		if(y > 70 && y < 200)
		{
			if(x >= 0 && x < 80)
				keysReleasedAcc |= keyToMask(KEY_NUM5);
			if(x > 80 && x < 160)
				keysReleasedAcc |= keyToMask(KEY_STAR);
			if(x > 160 && x < 240)
				keysReleasedAcc |= keyToMask(KEY_NUM8);
		} else
		if(y > 200 && y < 300)
		{
			if(x >= 0 && x < 80)
				keysReleasedAcc |= keyToMask(KEY_NUM7);
			if(x > 160 && x < 240)
				keysReleasedAcc |= keyToMask(KEY_NUM9);
		} else
		if(y > 300 && y < 320)
		{
			if(x >= 0 && x < 50)
				keysReleasedAcc |= keyToMask(6);
			if(x > 80 && x < 160)
				keysReleasedAcc |= keyToMask(KEY_NUM0);
			if(x > 190 && x < 240)
				keysReleasedAcc |= keyToMask(7);
		}
	}

	// Keys pressed and released within one frame stay held for that frame and are cleared on the next.
	private static final void pollKeys()
	{
		keysPrevious = keysHeld;
		// keysPrevious is taken before any change, so the edge test compares against last frame. A
		// release of a key that was pressed in an earlier frame takes effect at once.
		keysHeld = keysHeld & ~keysReleasedAcc;
		keysHeld = keysHeld & ~keysReleasedPrev;
		keysReleasedPrev = keysPressedAcc & keysReleasedAcc;
		keysHeld |= keysPressedAcc;
		keysPressedAcc = 0;
		keysReleasedAcc = 0;
	}

	/**
	 * Reads every animation set from /anim.bin into AnimSprite's static tables, which are sized
	 * for ids 0..30, block by block until readAnimBlock reports the end.
	 */
	final void loadAnimations()
	{
		try
		{
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			AnimSprite.modules = new short[31][];
			AnimSprite.frameData = new short[31][];
			AnimSprite.frameBoxes = new short[31][];
			AnimSprite.frameOffsets = new short[31][];
			AnimSprite.sequenceOffsets = new short[31][];
			AnimSprite.sequenceFrames = new byte[31][];
			AnimSprite.sequenceDelays = new byte[31][];
			AnimSprite.sequenceShifts = new byte[31][];
			while(readAnimBlock(stream)) ;
			stream.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Reads one set. It starts with an id byte (255 ends the file), a module count and five shorts
	 * per module. Next come a frame count and per-frame module counts, turned into running offsets
	 * of four shorts each, then 12 box shorts per frame. Last come sequence lengths, turned into
	 * running offsets, followed by frame bytes, delay bytes and two shift bytes per entry. Frames
	 * with 2 and 3 modules give frameOffsets 0, 8, 20.
	 */
	public static final boolean readAnimBlock(DataInputStream stream)
	{
		try
		{
			if(stream.available() <= 0)
				return false;
			int id;
			if((id = readField(stream, 3)) == 255)
				return false;
			int moduleCount = readField(stream, 4);
			AnimSprite.modules[id] = new short[5 * moduleCount];
			for(int i = 0; i < 5 * moduleCount; i++)
				AnimSprite.modules[id][i] = stream.readShort();

			int frameCount = readField(stream, 3);
			AnimSprite.frameOffsets[id] = new short[frameCount + 1];
			int frameTotal = 0;
			for(int i = 1; i <= frameCount; i++)
			{
				frameTotal += readField(stream, 3) * 4;
				AnimSprite.frameOffsets[id][i] = (short)frameTotal;
			}

			AnimSprite.frameData[id] = new short[frameTotal];
			for(int i = 0; i < frameTotal; i++)
				AnimSprite.frameData[id][i] = stream.readShort();

			// Only fighter animations (23..30) keep their collision boxes.
			if(id >= 23 && id <= 30)
			{
				AnimSprite.frameBoxes[id] = new short[12 * frameCount];
				for(int i = 0; i < 12 * frameCount; i++)
					AnimSprite.frameBoxes[id][i] = stream.readShort();

			} else
			{
				for(int i = 0; i < 12 * frameCount; i++)
					stream.readShort();

			}
			System.gc();
			int sequenceCount = readField(stream, 3);
			AnimSprite.sequenceOffsets[id] = new short[sequenceCount + 1];
			int sequenceTotal = 0;
			for(int i = 1; i <= sequenceCount; i++)
			{
				sequenceTotal += readField(stream, 3);
				AnimSprite.sequenceOffsets[id][i] = (short)sequenceTotal;
			}

			AnimSprite.sequenceFrames[id] = readBytes(stream, sequenceTotal);
			AnimSprite.sequenceDelays[id] = readBytes(stream, sequenceTotal);
			AnimSprite.sequenceShifts[id] = readBytes(stream, sequenceTotal << 1);
			// When this runs in state 14, the module and frame data of sets 0, 1, 2 and 8 are
			// dropped again.
			if(screenState == 14)
			{
				AnimSprite.frameData[0] = null;
				AnimSprite.frameData[2] = null;
				AnimSprite.frameData[8] = null;
				AnimSprite.frameData[1] = null;
				AnimSprite.modules[0] = null;
				AnimSprite.modules[2] = null;
				AnimSprite.modules[8] = null;
				AnimSprite.modules[1] = null;
			}
			return true;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads one value by type: 0 a signed byte, 1 a short, 2 an int, 3 an unsigned byte, anything
	 * else an unsigned short. A read error is printed and gives 0.
	 */
	public static final int readField(DataInputStream stream, int type)
	{
		try
		{
			if(type == 0)
				return stream.readByte();
			if(type == 1)
				return stream.readShort();
			if(type == 2)
				return stream.readInt();
			if(type == 3)
				return stream.readUnsignedByte();
			else
				return stream.readUnsignedShort();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * A read error leaves the rest of the array 0.
	 */
	public static final byte[] readBytes(DataInputStream stream, int length)
	{
		byte data[] = new byte[length];
		try
		{
			stream.readFully(data);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return data;
	}

	public final void drawSprite(AnimSprite sprite, int x, int y)
	{
		drawSprite(sprite, x, y, false, false);
	}

	public final void drawSprite(AnimSprite sprite, int x, int y, boolean mirror)
	{
		drawSprite(sprite, x, y, mirror, false);
	}

	/**
	 * Every call through these overloads sets the position, calls nextFrame and draws, so the
	 * animation steps on each call.
	 */
	public final void drawSprite(AnimSprite sprite, int x, int y, boolean mirror, boolean flipY)
	{
		sprite.setPosition(x, y);
		sprite.nextFrame();
		sprite.draw(screen, flipY, mirror);
	}

	/**
	 * Loads the given tile with the given palette from TILESET1.pak into background. Tiles 9 and up map back to 0
	 * (see loadFrame).
	 */
	final int loadTile(int tile, int palette)
	{
		loadFrame("/TILESET1.pak", 0, tile, palette, 0);
		System.gc();
		return 1;
	}

	// Positions the resource stream at the start of the given entry of a pak file.
	static final void openPakEntry(String path, int index)
	{
		try
		{
			// Leaves resourceStream at the start of entry index of a pak file. The header is a
			// little-endian u16 count followed by count u32 offsets, so data starts at 2 + 4 *
			// count, which is 50 for 12 entries. The header is parsed only when path differs from
			// the last one; otherwise the stream is reopened and skip includes dataOffset to pass
			// over it. Sizes come from neighbouring offsets, so the last entry gets none.
			resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			int skip = 0;
			if(path != loadedResourceName)
			{
				loadedResourceName = path;
				resourceCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
				dataOffset = 2 + (resourceCount << 2);
				for(int k = 0; k < resourceCount; k++)
				{
					resourceOffsets[k] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8 | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
					if(k != 0)
						resourceSizes[k - 1] = resourceOffsets[k] - resourceOffsets[k - 1];
				}

			} else
			{
				skip = dataOffset;
			}
			skip += resourceOffsets[index];
			byte buffer[] = new byte[1024];
			// Skips by reading in 1 KB chunks.
			for(; skip > 1024; skip -= 1024)
				resourceStream.readFully(buffer, 0, 1024);

			if(skip > 0)
				resourceStream.readFully(buffer, 0, skip);
			System.gc();
		}
		catch(Exception exception) { return; }
	}

	static final void closeStream()
	{
		try
		{
			resourceStream.close();
			resourceStream = null;
		}
		catch(Exception exception) { }
		System.gc();
	}

	// Builds a PNG from a pak entry, swapping in the requested palette chunk.
	private final int loadFrame(String path, int slot, int entry, int palette, int mode)
	{
		// Entry layout: u16 head, tail and palette lengths; head bytes; tail bytes; a u16 palette
		// count; then the palettes. The chosen palette is placed between head and tail. With head
		// 100, palette 48 and tail 900, the palette sits at 100..147 and the tail from 148, giving
		// a 1048-byte image. Entries from 9 on read entry - 9. A short read, or a palette above
		// the count, returns -1 and leaves background unchanged. The whole image has to fit in the
		// 25600-byte buffer.
		byte data[] = new byte[25600];
		int headLen;
		int tailLen;
		int paletteLen;
		try
		{
			if(imageSlots[slot] != null)
			{
				imageSlots[slot] = null;
				System.gc();
			}
			openPakEntry(path, entry < 9 ? entry : entry - 9);
			headLen = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
			tailLen = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
			paletteLen = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
			if(resourceStream.read(data, 0, headLen) != headLen)
				return -1;
			if(resourceStream.read(data, headLen + paletteLen, tailLen) != tailLen)
				return -1;
			int paletteCount;
			if((paletteCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8) < palette)
				return -1;
			if(palette != 0)
				resourceStream.skip(palette * paletteLen);
			if(resourceStream.read(data, headLen, paletteLen) != paletteLen)
				return -1;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return -1;
		}
		closeStream();
		try
		{
			background = Image.createImage(data, 0, headLen + paletteLen + tailLen);
		}
		catch(Exception exception)
		{
			return -1;
		}
		System.gc();
		return 1;
	}

	/**
	 * Loads sound id (0..15) into memory. Ids under 12 come from BGM.pak, the rest from SFX.pak
	 * with the same index.
	 */
	static final void loadSound(int id)
	{
		if(id < 0 || id > 15)
			return;
		try
		{
			if(id < 12)
				openPakEntry("/BGM.pak", id);
			else
				openPakEntry("/SFX.pak", id);
			// The buffer is sized from the entry size in the header just parsed. Any failure is
			// ignored, and sounds[id] keeps its old value.
			byte data[] = new byte[resourceSizes[id]];
			resourceStream.readFully(data);
			closeStream();
			sounds[id] = data;
			System.gc();
		}
		catch(Exception exception) { }
	}

	/**
	 * Plays music track id (0..11) as MIDI, looping the given number of times at the given volume. When music is off, no
	 * player is created at all.
	 */
	static final void playMusic(int id, int loops, int volume)
	{
		if(!musicOn || id < 0 || id > 11)
			return;
		try
		{
			// The running player is closed before a new one is created, so only one track plays at
			// a time.
			stopMusic();
			ByteArrayInputStream stream = new ByteArrayInputStream(sounds[id]);
			music = Manager.createPlayer(stream, "audio/midi");
			System.gc();
			music.realize();
			music.prefetch();
			((VolumeControl)music.getControl("VolumeControl")).setLevel(volume);
			music.setLoopCount(loops);
			music.start();
			playingId = id;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	static final boolean isTrackPlaying(int id)
	{
		return music != null && music.getState() == Player.STARTED && playingId == id;
	}

	static final void stopMusic()
	{
		stopPlayer(true, true);
	}

	/**
	 * Closes the player according to the flags. With both set, it closes whatever is open. With
	 * musicTracks alone, it closes only a playing track 0..11, the range playMusic accepts. With
	 * effects alone, it closes only a playing track 5 or above. stopMusic passes both.
	 */
	static final void stopPlayer(boolean musicTracks, boolean effects)
	{
		try
		{
			if(music != null)
				if(effects && musicTracks)
				{
					music.stop();
					music.deallocate();
					music.close();
					music = null;
				} else
				if(musicTracks)
				{
					if(playingId <= 11 && isTrackPlaying(playingId))
					{
						music.stop();
						music.deallocate();
						music.close();
						music = null;
					}
				} else
				if(effects && playingId >= 5 && isTrackPlaying(playingId))
				{
					music.stop();
					music.deallocate();
					music.close();
					music = null;
				}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Fourteen sounds: 0..11 from BGM.pak, 12 and 13 from SFX.pak.
	 */
	final void loadSounds()
	{
		sounds = new byte[14][];
		for(int i = 0; i < 14; i++)
			loadSound(i);

	}

	/**
	 * Writes one 71-byte record. It holds difficulty, time index and three flags; then, for each
	 * of six characters, a play-count byte and a big-endian best score; then six ranking entries
	 * of id, level and big-endian score. That is 5 + 6 * 5 + 6 * 6 = 71. The first save adds
	 * record 1, and later saves overwrite it. Errors are ignored.
	 */
	static final void saveSettings()
	{
		try
		{
			int i = 0;
			RecordStore recordstore = RecordStore.openRecordStore("FTG5", true);
			saveBuffer[i++] = (byte)difficultyIdx;
			saveBuffer[i++] = (byte)timeIdx;
			saveBuffer[i++] = musicOn ? (byte)1 : (byte)0;
			saveBuffer[i++] = autoDefend ? (byte)1 : (byte)0;
			saveBuffer[i++] = tutorial ? (byte)1 : (byte)0;
			for(int j = 0; j < 6; j++)
			{
				saveBuffer[i++] = playCounts[j];
				saveBuffer[i++] = (byte)((bestScores[j] >> 24) & 0xff);
				saveBuffer[i++] = (byte)((bestScores[j] >> 16) & 0xff);
				saveBuffer[i++] = (byte)((bestScores[j] >> 8) & 0xff);
				saveBuffer[i++] = (byte)(bestScores[j] & 0xff);
			}

			for(int k = 0; k < 6; k++)
			{
				saveBuffer[i++] = rankIds[k];
				saveBuffer[i++] = rankLevels[k];
				saveBuffer[i++] = (byte)((rankScores[k] >> 24) & 0xff);
				saveBuffer[i++] = (byte)((rankScores[k] >> 16) & 0xff);
				saveBuffer[i++] = (byte)((rankScores[k] >> 8) & 0xff);
				saveBuffer[i++] = (byte)(rankScores[k] & 0xff);
			}

			if(recordstore.getNumRecords() == 0)
				recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
			else
				recordstore.setRecord(1, saveBuffer, 0, saveBuffer.length);
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
		System.gc();
	}

	/**
	 * Reads the layout written by saveSettings. With no record yet it only sets firstRun, keeping
	 * the current values. An error stops the read, keeping the fields already read.
	 */
	final void loadSettings()
	{
		try
		{
			int i = 0;
			RecordStore recordstore = RecordStore.openRecordStore("FTG5", true);
			if(recordstore.getNumRecords() == 0)
			{
				firstRun = true;
				recordstore.closeRecordStore();
				return;
			}
			firstRun = false;
			byte record[] = recordstore.getRecord(1);
			recordstore.closeRecordStore();
			difficultyIdx = record[i++];
			timeIdx = record[i++];
			musicOn = record[i++] == 1;
			autoDefend = record[i++] == 1;
			tutorial = record[i++] == 1;
			for(int j = 0; j < 6; j++)
			{
				playCounts[j] = record[i++];
				bestScores[j] = (record[i++] & 0xff) << 24 | (record[i++] & 0xff) << 16 | (record[i++] & 0xff) << 8 | record[i++] & 0xff;
			}

			for(int k = 0; k < 6; k++)
			{
				rankIds[k] = record[i++];
				rankLevels[k] = record[i++];
				rankScores[k] = (record[i++] & 0xff) << 24 | (record[i++] & 0xff) << 16 | (record[i++] & 0xff) << 8 | record[i++] & 0xff;
			}

		}
		catch(Exception exception) { }
		System.gc();
	}

	/**
	 * On return to the foreground, keys are cleared. A battle or pause goes to the pause menu, and
	 * any other screen except boot goes to the resume prompt (state 28). Then repainting resumes.
	 */
	public final void showNotify()
	{
		lastTick = System.currentTimeMillis();
		clearKeys();
		if(screenState == 15 || screenState == 19)
			screenState = 19;
		else
		if(screenState != 0)
			screenState = 28;
		resumeCanvas();
	}

	public final void resumeCanvas()
	{
		if(paused)
		{
			paused = false;
		}
		repaint();
	}

	public final void pauseCanvas()
	{
		paused = true;
	}

	public final void hideNotify()
	{
		// savedState is not overwritten while the resume prompt is showing, so hiding twice still
		// returns to the screen that was active.
		if(screenState != 28)
			savedState = screenState;
		pauseCanvas();
		stopMusic();
		clearKeys();
	}

	static final void clearKeys()
	{
		keysHeld = 0;
		keysPrevious = 0;
		keysReleasedPrev = 0;
	}

	/**
	 * Resume prompt. Confirm returns to savedState and restarts that screen's track: 0 for menu
	 * screens, 1 for select screens, 2 for the intro, the stage track for battle, 3 for the ending
	 * and 9 for the boss cut-scene.
	 */
	private final void showReturnPrompt()
	{
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		drawSoftKeys(0);
		screen.drawString("\u6309\u786E\u8BA4\u952E\u8FD4\u56DE\u6E38\u620F", 120, 160, Graphics.TOP | Graphics.HCENTER);
		if((keysHeld & ~keysPrevious & 0x200000) != 0)
		{
			screenState = savedState;
			switch(screenState)
			{
			case 2:
			case 5:
			case 16:
			case 18:
			case 26:
				playMusic(0, 99, 100);
				break;

			case 6:
				playMusic(2, 99, 100);
				break;

			case 8:
			case 9:
			case 10:
			case 12:
				playMusic(1, 99, 100);
				break;

			case 15:
			case 17:
			case 19:
				playMusic(stageId + 3, 99, 100);
				break;

			case 21:
				playMusic(3, 99, 100);
				break;

			case 22:
				playMusic(9, 99, 100);
				break;
			}
		}
	}

	/**
	 * Frame loop. Each pass repaints and waits for paint to finish unless paused, then spins with
	 * Thread.yield until 83 ms have passed since the pass began, so at most about 12 frames per
	 * second. It never returns; exceptions are printed and the loop continues.
	 */
	public final void run()
	{
		do
		{
			try
			{
				lastTick = System.currentTimeMillis();
				if(!paused)
				{
					repaint();
					serviceRepaints();
				}
				while(System.currentTimeMillis() - lastTick < 83L) 
					Thread.yield();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		} while(true);
	}

	/**
	 * Screen that was active when the canvas was last hidden; showReturnPrompt restores it.
	 */
	byte savedState;
	static Graphics screen = null;
	static short[][] defIndex = null;
	static int[][][] triggerTable = null;
	static int[][][] dataTable = null;
	static Player2 playerOne;
	static Player2 playerTwo;
	/**
	 * selection[0] is player one's character 0..5 and selection[1] the opponent 0..6, where 6 is
	 * the final story opponent with its own life, HUD and stage rules.
	 */
	static int selection[] = new int[2];
	static int frameCounter = 0;
	static int flashTimer = 0;
	static int flashMode = 0;
	static int flashR = 0;
	static int flashG = 0;
	static int flashB = 0;
	static int shakeTime = 0;
	static int shakeAmp = 0;
	static boolean frozen = false;
	static Image background = null;
	static Image imageSlots[] = null;
	static DataInputStream resourceStream;
	static int cameraX = 120;
	static int cameraY = 85;
	static int timeLeft = 99;
	/**
	 * Round time by timeIdx. Index 2 is exempt from the countdown and drawn as a single HUD frame,
	 * so its 99 is never counted down.
	 */
	static int timeLimits[] = {
		60, 99, 99
	};
	/**
	 * Current screen 0..28, dispatched in updateState. prevState records where some screens came
	 * from, chiefly 19 for the pause menu and 24 for the results tally.
	 */
	static byte screenState = 0;
	static byte prevState = 0;
	static long frameTime = 0L;
	long lastAnimTick = 0L;
	static boolean animTick = false;
	static int menuCursor = 0;
	/**
	 * Set from the menu item: 0 story, 1 item 1 (results ranked by insertScore), 2 item 2 with a
	 * chosen opponent, 3 tutorial, 4 about, 5 help.
	 */
	static int gameMode = 0;
	/**
	 * -1 for a run started from the menu; 0 once the tutorial has taken over a story start, so
	 * that it continues into the story.
	 */
	static int continueFlag = 0;
	int cursorIndex = 1;
	int textOffset = 0;
	static boolean musicOn = false;
	static boolean firstRun = true;
	static boolean autoDefend = false;
	boolean advanceFlag = false;
	int prevSelected = 0;
	int stageId = -1;
	int helpScroll = 0;
	int helpLine = 0;
	static int shadowY = 288;
	static boolean stopMusicPending = false;
	static boolean tutorial = true;
	static byte playCounts[] = new byte[6];
	static int bestScores[] = new int[6];
	/**
	 * The defaults 77..82 are the frame ids for the six characters, the same values insertScore
	 * stores.
	 */
	static byte rankIds[] = {
		77, 78, 79, 80, 81, 82
	};
	static byte rankLevels[] = new byte[6];
	static int rankScores[] = new int[6];
	int highScoreTab = 0;
	int modeChoice = 1;
	/**
	 * Story opponents per player character: each row lists the five other characters and ends with
	 * 6.
	 */
	int battleOrder[][] = {
		{
			3, 2, 1, 4, 5, 6
		}, {
			0, 3, 5, 2, 4, 6
		}, {
			3, 5, 4, 1, 0, 6
		}, {
			4, 1, 0, 5, 2, 6
		}, {
			5, 0, 2, 3, 1, 6
		}, {
			2, 4, 1, 0, 3, 6
		}
	};
	SpriteFrames p1Frames = new SpriteFrames();
	SpriteFrames p2Frames = new SpriteFrames();
	Image touImage = null;
	static SpriteFrames logoFrames = new SpriteFrames();
	static AnimSprite logoSprite;
	static SpriteFrames splashFrames = new SpriteFrames();
	static AnimSprite splashSprite;
	static AnimSprite splashFade;
	static AnimSprite splashBurst;
	static AnimSprite splashFlash;
	static SpriteFrames openingFrames = new SpriteFrames();
	static AnimSprite openingSprites[] = new AnimSprite[2];
	static SpriteFrames portraitFrames = new SpriteFrames();
	static AnimSprite portraitSprite;
	static SpriteFrames arrowFrames = new SpriteFrames();
	static AnimSprite arrowSprite;
	static SpriteFrames selectFrames = new SpriteFrames();
	static AnimSprite selectSprites[] = new AnimSprite[9];
	static SpriteFrames interfaceFrames = new SpriteFrames();
	static AnimSprite hudSprites[] = new AnimSprite[6];
	static SpriteFrames loadFrames = new SpriteFrames();
	static AnimSprite loadSprite;
	static SpriteFrames menuFrames = new SpriteFrames();
	static AnimSprite menuSprites[] = new AnimSprite[5];
	static SpriteFrames textFrames = new SpriteFrames();
	static AnimSprite textSprites[] = new AnimSprite[5];
	static SpriteFrames endingFrames = new SpriteFrames();
	static SpriteFrames endingFrames2 = new SpriteFrames();
	static AnimSprite endingSprites[] = new AnimSprite[2];
	static SpriteFrames sceneFrames = new SpriteFrames();
	static AnimSprite sceneSprites[] = new AnimSprite[5];
	static SpriteFrames bossFrames = new SpriteFrames();
	static AnimSprite bossSprite;
	static SpriteFrames effectFrames = new SpriteFrames();
	int selectedIndex = 0;
	int panelOff = 0;
	int endStepIdx = 0;
	int endingTick = 0;
	int statValues[] = new int[5];
	int confirmIndex = 1;
	int portraitX = 260;
	int portraitTimer = 0;
	int portraitY = 0;
	int portraitStep = 0;
	int phaseTick = 0;
	int phaseCount = 0;
	int lineCounts[] = {
		0, 0, 0
	};
	int charsShown = 0;
	boolean scrollDone = false;
	static int endPhase = 0;
	int lineIdx = 21;
	boolean useAltLine = true;
	boolean endingDone = false;
	int sweepPos = 0;
	int subStage = 0;
	int eventTick = 0;
	int scrollY = 0;
	int panelY = 0;
	int creditScroll = 0;
	int panAmt = 0;
	int slideX = 0;
	boolean endFlag = false;
	int storyIndex = 0;
	static boolean inputLocked = false;
	boolean storyAdvance = false;
	int storyTimer = 0;
	int bgOffA = 0;
	int bgOffB = 240;
	static boolean timerRunning = true;
	static boolean waitingFinish = false;
	/**
	 * Depth layers in drawing order, back to front.
	 */
	static int depthOrder[] = {
		-5, -4, -3, -2, -1, 0, 1, 2, 3, 4,
		5
	};
	static boolean flashing = false;
	int helpCount = 0;
	int helpPage = 0;
	static int difficultyIdx = 0;
	static int timeIdx = 1;
	int fadeIn = 0;
	int fadeOut = 5;
	boolean menuReady = false;
	int marqueeX = -50;
	public static int wheelSpan = 0;
	public static int wheelAnim;
	/**
	 * Starts at -2 so that (wheelOffset + 2) % 9 matches menuCursor's 0.
	 */
	public static int wheelOffset = -2;
	public static int wheelCount = 9;
	/**
	 * Wheel slots as x, y, frame base and fade level. Seven rows let the slide interpolate slot 5
	 * toward slot 6. The Alt table, used while wheelAnim is positive, sets the slots one place
	 * higher.
	 */
	int menuPositions[][] = {
		{
			120, 123, 18, 3
		}, {
			120, 153, 9, 5
		}, {
			120, 193, 0, 0
		}, {
			120, 233, 9, 5
		}, {
			120, 263, 18, 3
		}, {
			120, 283, 18, 3
		}, {
			120, 293, 18, 3
		}
	};
	int menuPositionsAlt[][] = {
		{
			120, 100, 18, 3
		}, {
			120, 120, 18, 3
		}, {
			120, 150, 9, 5
		}, {
			120, 190, 0, 0
		}, {
			120, 230, 9, 5
		}, {
			120, 260, 18, 3
		}, {
			120, 280, 18, 3
		}
	};
	static boolean wheelDir = true;
	int loadProgress = 0;
	long splashTick;
	/**
	 * 240 * 160 pixels for the splash band; set to null when the splash is skipped.
	 */
	int pixelBuffer[] = new int[38400];
	int splashPhase = 0;
	int splashTimer = 0;
	int dx;
	int dy;
	int offX;
	int offY;
	boolean choosingOpponent = false;
	boolean moving = false;
	private boolean firstMove = true;
	/**
	 * Wheel positions for drawWeaponWheel: five visible slots plus a sixth row for interpolation.
	 * A is for the character wheel, B for the second wheel.
	 */
	int slotPosA[][] = {
		{
			60, 145, 95, 0
		}, {
			40, 170, 89, 0
		}, {
			120, 160, 74, 0
		}, {
			200, 170, 89, 0
		}, {
			180, 145, 95, 0
		}, {
			60, 145, 95, 0
		}
	};
	int slotPosB[][] = {
		{
			60, 145, 152, 0
		}, {
			40, 170, 146, 0
		}, {
			120, 160, 146, 0
		}, {
			200, 170, 146, 0
		}, {
			180, 145, 152, 0
		}, {
			60, 145, 152, 0
		}
	};
	/**
	 * Three stat-bar targets per character, in percent of the 54 px bar.
	 */
	static int targetBars[][] = {
		{
			100, 80, 90
		}, {
			80, 60, 60
		}, {
			70, 90, 80
		}, {
			70, 70, 70
		}, {
			80, 70, 100
		}, {
			90, 100, 90
		}
	};
	int barValues[] = {
		0, 0, 0
	};
	/**
	 * Crosshair target per wheel slot, in screen pixels.
	 */
	int wheelPos[][] = {
		{
			188, 68
		}, {
			202, 66
		}, {
			114, 55
		}, {
			209, 64
		}, {
			108, 52
		}, {
			39, 64
		}
	};
	static int subChoice = 0;
	static int menuChoice = 0;
	boolean menuMoved = false;
	boolean selectLocked = false;
	int wheelIdx = 4;
	int bgScrollX = -70;
	int bgTick = 0;
	boolean centered = true;
	/**
	 * General counters reused by several screens, so a screen sets the ones it needs on entry; for
	 * example, startBattle sets timer and shiftX for stage 5.
	 */
	int slide;
	int scrollX;
	int timer;
	int shiftX;
	int score = 0;
	/**
	 * HUD bar origins for player one; player two's bars are mirrored as 240 minus x.
	 */
	int barX1 = 6;
	int barX2 = 7;
	int barY1 = 32;
	int barY2 = 57;
	int barX3 = 20;
	int barY3 = 299;
	static short textCache[] = new short[64];
	static short stringCount;
	static byte stringLengths[];
	static short stringChars[];
	static short stringOffsets[];
	static SpriteFrames stringFrames;
	static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Random random = new Random();
	/**
	 * keysPressedAcc and keysReleasedAcc collect events between frames. keysHeld is the current
	 * mask, keysPrevious last frame's, and keysReleasedPrev the same-frame taps to drop at the
	 * next poll.
	 */
	static int keysPressedAcc;
	static int keysReleasedAcc;
	static int keysPrevious;
	static int keysHeld;
	static int keysReleasedPrev;
	static String loadedResourceName;
	static int resourceCount;
	/**
	 * Room for the offsets and sizes of 50 pak entries.
	 */
	static int resourceOffsets[] = new int[50];
	static int dataOffset;
	static int resourceSizes[] = new int[50];
	static byte[][] sounds = null;
	static Player music = null;
	static int playingId = -1;
	/**
	 * Exactly the 71-byte record layout written by saveSettings.
	 */
	static byte[] saveBuffer = new byte[71];
	static boolean paused = false;
	/**
	 * Start time of the current pass in run; also reset by showNotify.
	 */
	static long lastTick = 0L;
}
