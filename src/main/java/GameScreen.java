import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public Midlet midlet;
	public Thread gameThread;
	public Graphics graphics;
	public Font font;
	public Font bodyFont;
	/**
	 * Static, so the font metrics are shared by all instances and set in start2.
	 */
	public static int lineHeight;
	public static int charWidth;
	public static int charWidth2;
	public static int barHeight;
	public Image backImage;
	public Image iconSheet2;
	public Image imgCursor;
	public Image iconSheet;
	public Image imgLogo;
	public Image arrowSheet;
	public Image arrowImage;
	public Image imgBubble;
	public Image frameImage;
	public Image imgBackdrop;
	public Image iconImage;
	public Image imgArrow;
	public Image bannerImage;
	public Image[] images;
	public Image[] borderImages;
	public Image[] cursorFrames;
	public Image imgBanner;
	public Image imgCoin;
	public Image imgHelp;
	public Image imgBeam;
	public Image altUiSheet;
	public Image imgGlow;
	public short[] cooldownTimers;
	public static int animFrame;
	public static int gameState;
	public static int selectedIndex;
	public boolean fastMode;
	public int itemCursor;
	public int page;
	public int pageItemCount;
	public int menuIndex3 = 0;
	public int animStep = 0;
	public int[] keyBuffer = new int[] { -1, -1, -1, -1, -1 };
	public int mapWidth;
	public int mapHeight;
	public int scrollX = 0;
	public int cursorY2 = 0;
	public int screenState;
	public int menuId;
	public int pendingMode;
	public int menuScreen;
	public int menuChoice;
	public int levelIndex;
	public int unitCount;
	public int cityCapacity;
	public int menuIndex;
	public int dialogMode;
	public int listPage;
	public int effectLevel;
	public int scoreCount;
	public int remainingMoves;
	public int dialogType;
	public int battleRound;
	public int choiceIndex3;
	public int[] armyX;
	public int cmdIndex;
	public int[] counts;
	public int[][] grid2;
	public byte[][] unitStats;
	public boolean[] levelUnlocked;
	public String[] labels2;
	public String[] names;
	public String[] unitNames;
	public String[][] unitNames2;
	public byte[][] statTable;
	public byte[] mapData;
	public byte[][] buildingTable;
	public byte[][] itemData;
	public byte[][] defenseTable;
	public byte[][] attackMods;
	public byte[][] moveMods;
	public byte[][] attrB;
	public String[] labels3;
	public byte[][] flags2;
	public String[] cityStrings;
	public byte[][] armorTable;
	public byte[][] mapData2;
	public byte[][] animData;
	public int dataOffset;
	public String[] descriptions;
	public byte[][] mapTable;
	public boolean[][] flagsA;
	public boolean[][] clearedFlags;
	public byte[][] actionList;
	public byte[][] armyTrails;
	/**
	 * 42 rows, indexed 0 to 41, with entries from 1 to 42. Index 42 has no row here, so it cannot
	 * be followed further in this table. The 43-wide tables such as flagsA do accept it.
	 */
	public byte[][] unitLinks = new byte[][] {
			{ 8, 22, 24, 41 }, { 29, 37 }, { 42 }, { 33 },
			{ 10, 19 }, { 27, 28 }, { 13 }, { 42 },
			{ 27, 38, 20, 35 }, { 12, 3 }, { 38, 9 }, { 42 },
			{ 18 }, { 42 }, { 7 }, { 15 },
			{ 26, 13 }, { 7 }, { 36, 16 }, { 3, 16 },
			{ 11, 18, 30, 35 }, { 42 }, { 29 }, { 24, 14, 9 },
			{ 1, 31, 39 }, { 6 }, { 42 }, { 14 },
			{ 1, 30 }, { 31, 21 }, { 25, 11, 39, 34 }, { 21, 36 },
			{ 42 }, { 42 }, { 42 }, { 2 },
			{ 33 }, { 42 }, { 25, 2 }, { 6, 26, 37 },
			{ 12 }, { 34, 20 }
	};
	public byte[][] itemTables = new byte[][] { { 3, 7, 1, 2, 0, 4, 10, 9, 11, 8 }, { 12, 10, 9, 11 } };
	public byte[] glyphWidths;
	public short[][] sprRects = new short[][] {
			{ 0, 0, 12, 13 }, { 101, 16, 14, 7 },
			{ 54, 29, 24, 14 }, { 0, 19, 20, 10 },
			{ 20, 19, 20, 10 }, { 40, 19, 21, 10 },
			{ 61, 19, 20, 10 }, { 81, 19, 18, 10 },
			{ 0, 29, 10, 14 }, { 10, 29, 9, 14 },
			{ 19, 29, 9, 14 }, { 28, 29, 8, 15 },
			{ 36, 29, 8, 14 }, { 44, 29, 10, 14 },
			{ 0, 44, 176, 2 }, { 85, 0, 16, 16 },
			{ 43, 0, 7, 4 }, { 50, 0, 6, 6 },
			{ 56, 0, 6, 6 }, { 62, 0, 6, 6 },
			{ 68, 0, 6, 6 }, { 74, 0, 6, 7 },
			{ 19, 7, 33, 11 }, { 52, 7, 33, 11 },
			{ 101, 0, 9, 6 }, { 101, 7, 8, 8 },
			{ 110, 7, 8, 8 }
	};
	public byte[][] bgRects = new byte[][] {
			{ 42, 20, 11, 6 }, { 31, 20, 11, 6 },
			{ 0, 20, 31, 6 }
	};
	public byte[][] spriteRects = new byte[][] {
			{ 75, 57, 22, 29 }, { 0, 57, 29, 29 },
			{ 29, 62, 3, 32 }, { 32, 62, 15, 29 },
			{ 60, 62, 3, 29 }, { 63, 63, 11, 11 }
	};
	public short[][] iconRects = new short[][] {
			{ 0, 0, 16, 16 }, { 102, 0, 18, 10 },
			{ 0, 35, 6, 8 }, { 6, 35, 4, 8 },
			{ 9, 35, 9, 8 }, { 17, 0, 16, 16 },
			{ 34, 0, 16, 16 }, { 51, 0, 16, 16 },
			{ 84, 23, 18, 18 }, { 68, 0, 16, 16 },
			{ 72, 35, 11, 11 }, { 17, 35, 7, 8 },
			{ 39, 35, 8, 8 }, { 48, 35, 9, 9 },
			{ 102, 23, 16, 24 }, { 58, 35, 9, 9 },
			{ 85, 0, 16, 16 }, { 31, 35, 7, 9 },
			{ 25, 35, 7, 9 }
	};
	public short[][] mapFlags;
	public byte[][] fogMap;
	public short[][] cursorRects = new short[][] {
			{ 9, 0, 7, 4 }, { 9, 1, 6, 15 },
			{ 9, 2, 28, 2 }, { 9, 3, 31, 15 },
			{ 9, 4, 17, 19 }, { 9, 0, 3, 3 },
			{ 9, 1, 5, 15 }, { 9, 2, 22, 24 },
			{ 9, 3, 33, 24 }, { 9, 4, 31, 4 }
	};
	public short[][] menuRects;
	public int cameraX;
	public int alliances;
	public int cursorX;
	public int cursorY;
	public Unit2[] units2;
	public Unit[] units;
	public Player2[] players;
	public String[] labels;
	public String[] messages;
	public String[] hintStrings;
	public int[] scores;
	public boolean[] activeFlags;
	public int extraPages;
	public int capacity;
	public int idleTicks;
	public int linesPerPage;
	public boolean isFirstRun;
	public boolean autoEnd;
	public int bonusRounds;
	public int textColor;
	public byte[][] tileMap;
	public boolean confirmMode;
	public boolean busy;
	public boolean fontDirty;
	public boolean confirmed2;
	public int[][] cellStates;
	public long nowMillis;
	public long seed;
	public boolean dirty;
	public boolean confirmed;
	public byte[] buffer;
	public int[] colors;
	public int menuIndex2;
	public int dialogState;
	public int choiceIndex2;
	public int animTicks;
	public int flipIndex;
	public int cursorIndex;
	public int menuX;
	public byte[] flags;
	public int countMoves;
	public int[][] grid;
	public int[] counts2;
	public int[][] indexLists;
	public boolean soundOn;
	public boolean hintsOn;
	public boolean effectsOn = true;
	public byte dialogState2 = 0;
	public int animTicks2;
	public String savedText;
	public String message;
	public int hoverIndex = -1;
	public int hoverIndex2 = -1;
	/**
	 * Field initializers run in declaration order, so these copy the -1 already stored in
	 * hoverIndex and hoverIndex2.
	 */
	public int leftButton = hoverIndex;
	public int currentCommand = hoverIndex2;
	public boolean isConfirmed;
	public int animStep2;
	public int chainCount;
	public int comboCount;
	public int bonusPoints;
	public int critCount;
	public short actionFlags;
	public short moveCost;
	public boolean actionDone;
	public boolean attackReady;
	public int[][] moveRange;
	public int attackRange;
	public int[][] ammo;
	public boolean idle;
	public int bonus;
	public int deathCount;
	public boolean moving;
	public int menuSel;
	public int attack;
	public int costB;
	public int costC;
	public int fleeCount;
	public int row;
	public int pageSize;
	public boolean isLocked;
	public int focusIndex;
	public int[] barColors;
	public int choiceIndex;
	public int[] armyY;
	public int[] armyStrength;
	public int selectIdx;
	public int moveStep;
	public int attackStep;
	public int[] damageBase;
	public int[] damageLeft;
	public int[] armorLeft;
	public int attackValue;
	public int defenseValue;
	public int accuracy;
	public int counter;
	public int critDamage;
	public int activeSlot;
	public byte[] saveData;
	public int[][] cityBuildings;
	public int cityCursor;
	public int fadeTicks;
	public int[] actionCounts;
	public int[] delays;
	public int[] delayCounters;
	public boolean[] achieved;
	public boolean hasBonus;
	public int blinkState;
	public int hitsTaken;
	public int lineOffset;
	public int blinkTicks;
	public int itemCount;
	public int lastCol;
	public boolean isPlayerTurn;
	public byte[][] levelText;
	public byte[] battleLog;
	public byte[][] unitStats2;
	public boolean isSoundOn;
	public int loopIndex;
	public int loopJ;
	public int tempCount;
	public int cursorPixelX;
	public int byteCount;
	public int actionFlag;
	public int attempts;
	public int dataPointer;
	public int frameCounter;
	public String cityLabel;
	public InputStream resourceStream;
	public DataInputStream dataStream;
	public int[] bestScores;
	public byte cursorDir;
	public short eventCount;
	public boolean attacked;

	/**
	 * A single language row holding four string files.
	 */
	public static final String[][] langFiles = new String[][] { { "/lang1.en", "/lang2.en", "/lang3.en", "/lang4.en" } };

	public String[] imageKeys = new String[] {
			"sz", "wu", "bp", "bp", "bp", "bp", "wu",
			"wu", "wu", "wu", "wu", "wu", "wu" };
	private int fadeCounter = 0;
	public int loadStep = 0;
	public int keyHeld = 0;
	public boolean isScrolling = false;
	public boolean drawPending = false;
	public static int frameCount;
	public int searchIndex;
	public int cityCount;
	public RecordStore recordStore;
	public boolean isSaving = false;

	public final static String[] trackNames = { "xf", "wb", "sn", "hu", "vs", "pz", "qq", "mh", "ph", "gh", "gn" };
	/**
	 * One player slot per entry of trackNames; the two arrays must stay the same length.
	 */
	private Player[] sounds = new Player[trackNames.length];
	private String musicExt = ".mid"; // extension of music resources
	private int cachedSlot = -1;

	public byte[][] levelBlobs = new byte[11][];
	public InputStream assetStream = null;
	public int shakeTicks = 0;

	public int actionCount = 0;

	/**
	 * Four straight steps of length 4 and four diagonal steps of 3 on each axis, about 4.24 long.
	 * Diagonal moves cover nearly the same distance as straight ones.
	 */
	public byte[][] directions = new byte[][] {
			{ 4, 0 }, { 0, 4 }, { -4, 0 }, { 0, -4 },
			{ 3, 3 }, { -3, 3 }, { -3, -3 }, { 3, -3 }
	};

	public byte[] barSizes = new byte[] { 22, 1, 21, 21 };

	public byte[][] levelData;
	public short[][] damageTable;

	public static int[] scoreBuffer = new int[8];
	public short lastShakeX;
	public short lastShakeY;
	public int keyCode = -2000;
	public int lastKey = -2000;
	public boolean isPendingExit = false;
	public int exitCount = 0;
	public boolean initialized = false;
	public int blinkPhase;
	public boolean paused = false;

	public int actionIndex;

	public int cellX;

	public int cellY;
	public int dialogTimer = 0;
	public int bossTicks = 0;
	public static short[] shortTable;
	public static int[] intTable;
	public static int globalIndex;
	public static int globalCount;

	public GameScreen() {
		// Passing false keeps key events delivered to the canvas key callbacks.
		super(false);
		setFullScreenMode(true);
		gameThread = null;
		graphics = null;
	}

	public void start2(Midlet midlet) {
		this.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(this);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Width of one character, used as the unit for horizontal layout.
		charWidth = font.stringWidth("a");
		lineHeight = font.getHeight();

		bodyFont = Font.getDefaultFont();

		// Integer division sized from the font. With lineHeight 14: 96 / 13 = 7. The divisor never
		// drops below 11, so lineHeight 10 gives 96 / 11 = 8.
		dataOffset = 96 / Math.max(11, lineHeight - 1);
		// With lineHeight 14: 150 / 15 - 1 = 9. A font taller than 74 pixels makes this 0.
		linesPerPage = 150 / (lineHeight + 1) - 1;
		// With lineHeight 14: 75 / 16 = 4.
		pageSize = 75 / (lineHeight + 2);
		cursorDir = -1;
		startTimer();

		// Scene 2 calls enterStage(0), which only resets eventCount; the tables are allocated
		// later by scene 3.
		changeScene(2);
		setPending(-1, -1);

		fontDirty = true;

		// Guards against starting a second game thread if start2 runs again.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void startTimer() {
		Timer timer = new Timer();
		TimerTask title = new RefreshTask(this);
		// A single delay runs the task once, not repeatedly. Each call creates another Timer
		// thread.
		timer.schedule(title, 0); // start immediately (0 ms)
	}

	public void enterStage(int stage) {

		if (stage == 1) {

			attacked = false;
			unitCount = 5;
			menuIndex = 0;
			dialogMode = 0;
			scoreCount = 0;
			remainingMoves = 5;
			dialogType = 0;
			battleRound = 0;
			choiceIndex3 = 0;
			menuIndex2 = 0;
			choiceIndex2 = 0;
			animTicks = 0;
			flipIndex = 0;
			cursorIndex = 0;
			dialogState = 0;
			bonus = 0;
			attack = 0;
			costB = 0;
			costC = 0;
			fleeCount = 0;
			row = 0;
			selectIdx = 0;
			moveStep = 0;
			attackStep = 0;
			activeSlot = 42;
			cmdIndex = 30;
			hasBonus = false;

			isFirstRun = false;
			isPlayerTurn = false;
			autoEnd = false;
			moving = false;

			idle = false;
			confirmed2 = false;
			busy = false;
			confirmMode = false;

			glyphWidths = new byte[] { 0, 7, 9, 1, 1, 1, 17, 3, 0, 7, 3, 9, 1 };
			colors = new int[] { 0xFF42FF, 0x00F7FF, 0x00FF6B, 0xFF7B00, 0xFFFF00 };
			flags = new byte[] { 0, 0, 27, 35, 11 };
			barColors = new int[] { 0xC00000, 0xFF0000, 0xFF6666, 0xFF0000, 0xC00000, 0xC00000, 0x920202 };
			battleLog = new byte[] { -127, -127, 2, -127, 7, -127, 8, -127, 0, -127, -127, 12 };
			bestScores = new int[5];
			for (loopIndex = 0; loopIndex < 5; loopIndex++)
				bestScores[loopIndex] = 0;

			damageBase = new int[5];
			damageLeft = new int[5];
			armorLeft = new int[5];
			moveRange = new int[11][11];
			ammo = new int[3][2];
			armyY = new int[5];
			armyStrength = new int[5];
			saveData = new byte[5];
			cityBuildings = new int[5][20];
			actionCounts = new int[5];
			delays = new int[5];
			delayCounters = new int[5];
			achieved = new boolean[6];
			unitStats2 = new byte[5][4];
			mapTable = new byte[43][3];
			// The 43 columns match the 43 rows of mapTable and clearedFlags.
			flagsA = new boolean[5][43];
			activeFlags = new boolean[5];
			mapFlags = new short[40][27];
			fogMap = new byte[40][27];
			units2 = new Unit2[150];
			units = new Unit[30];
			players = new Player2[5];
			tileMap = new byte[40][27];
			grid = new int[10][2];
			counts2 = new int[5];
			indexLists = new int[5][30];
			unitStats = new byte[10][7];
			flags2 = new byte[13][3];
			armorTable = new byte[14][2];
			cooldownTimers = new short[10];
			armyX = new int[5];
			counts = new int[30];
			grid2 = new int[30][10];
			levelUnlocked = new boolean[14];
			clearedFlags = new boolean[5][43];
			actionList = new byte[5][10];
			armyTrails = new byte[5][28];
			scores = new int[5];
			levelData = new byte[8][3];
			damageTable = new short[8][8];
			mapData2 = new byte[5][2];
			itemData = new byte[6][2];
			defenseTable = new byte[8][2];
			unitNames2 = new String[5][10];
			labels2 = new String[10];
			names = new String[5];
			unitNames = new String[5];
			labels3 = new String[13];
			cityStrings = new String[14];
			descriptions = new String[42];
			statTable = new byte[24][5];
			mapData = new byte[65];
			buildingTable = new byte[45][4];
			attackMods = new byte[50][2];
			moveMods = new byte[30][2];
			attrB = new byte[50][2];
			animData = new byte[5][10];
			levelText = new byte[6][42];
			buffer = new byte[24];
			labels = new String[107];
			messages = new String[41];
			hintStrings = new String[38];
			cellStates = new int[14][2];
		}
		if (stage == 2) {

			loadGameData();
			loadStrings();
			loadLocalizedStrings();
			textColor = 0xFFFFFF;
			// The wrapped text is read back from message, which is then cleared so the next wrap
			// starts empty.
			tempCount = wrapText(hintStrings[0] + " &", true, 143);
			hintStrings[0] = message;
			message = null;
			// Rounds the line count up to whole pages. For example, 20 lines at 9 per page gives 2
			// + 1 = 3. linesPerPage must be above zero here.
			extraPages = tempCount / linesPerPage + ((tempCount % linesPerPage) > 0 ? 1 : 0);
			wrapText(hintStrings[37] + " &", true, 143);
			hintStrings[37] = message;
			message = null;
			// animStep values 0 and 3 give a capacity of 6; any other value gives 7.
			if (animStep == 0 || animStep == 3) {
				capacity = 6;
			} else {
				capacity = 7;
			}
			loadGame();
		}
	}

	public void setPending(int left, int command) {
		// The byte cast keeps only values from -128 to 127; larger arguments would wrap.
		leftButton = (byte) left;
		currentCommand = (byte) command;
	}

	public void handleInput(int key) {
		if (key == 10) {
			changeScene(7);
		}
		if (key == 12) {
			// Remembers the screen to return to. The default branches of keys 14 and 9 go back to
			// menuScreen.
			menuScreen = screenState;
			if (!hasBonus) {

				dialogState = 0;
			} else {
				dialogState = 1;
			}
			changeScene(8);
		}

		// Several keys share one code. lastKey always mirrors keyCode when it is set.
		if (key == 11 || key == 2 || key == 8 || key == 7) {
			keyCode = 8;
			lastKey = keyCode;
		}

		if (key == 1) {
			keyCode = 42;
			lastKey = keyCode;
		}

		if (key == 0) {
			keyCode = 35;
			lastKey = keyCode;
		}

		if (key == 3 || key == 4 || key == 6) {
			keyCode = 42;
			lastKey = keyCode;
		}

		if (key == 13 && (screenState >= 36 || screenState <= 39 || screenState == 38)) {
			clearActiveSlot();
		}

		if (key == 14) {

			switch (screenState) {
				case 7: {
					changeScene(6);
					break;
				}
				case 9: {
					// Scene 9 frees its images before stepping back. The pre-decrement passes the
					// previous scene number, and changeScene stores it again.
					releaseImages();
					changeScene(--screenState);
				} break;
				case 10:
				case 11:
				case 12:
					changeScene(--screenState);
					break;
				case 14:
					keyCode = 35;
					lastKey = keyCode;
					break;
				case 31:
					switch (dialogMode) {
						case 2:
						case 3:
							// The first back press only clears dialogType. A second press, with it
							// already -1, switches dialogMode to 7.
							if(dialogType != -1)
							{
								dialogType = -1;
							}else {
								dialogMode = 7;
							}
							menuX = -1;
							dirty = true;
							setPending(11, 14);
							break;
						case 7:
							setPending(0, 4);
							changeScene(14);
							break;
					}
					break;
				default:
					changeScene(menuScreen);
					break;
			}
		}
		if (key == 9) {
			if (screenState == 20) {
				isSaving = true;
				scheduleReset(false, true);
				if(dialogMode == 4){
					changeScene(31);
				}else {
					menuIndex2 = 2;
				}
			}
			switch (screenState) {
				case 14:
					if (isConfirmed) {
						keyCode = 35;
						lastKey = keyCode;
						return;

					}
					break;
				case 19:
					changeScene(menuChoice);
					return;
				case 25:
				case 21:
				{
					keyCode = 35;
					lastKey = keyCode;
					return;
				}
				case 30:
					scrollToTile(scrollX + 3, cursorY2 + 3);
					if (moving) {
						setPending(11, 14);
					}
					changeScene(14);
					return;
				case 31:
					switch (dialogMode) {
						case 3:
							// Leaving this dialog always restores remainingMoves to 5.
							if(remainingMoves != 5) {
								remainingMoves = 5;
							}
							menuX = -1;
							dirty = true;
							setPending(11, 14);
							return;
						default:
							dialogMode = 7;
							return;
					}
				case 33:
				case 34:
				case 35:
					keyCode = 35;
					lastKey = keyCode;
					return;
				default:
					changeScene(menuScreen);
					break;
			}

		}
	}

	public void changeScene(int scene) {
		dirty = false;
		switch (scene) {
			case 1:
				screenState = 1;
				break;
			case 2:
			case 3:
			case 4:
				// Scene 2 maps to stage 0, which does nothing; scene 3 allocates every table
				// (stage 1); scene 4 loads data into them (stage 2). Scene 3 must therefore run
				// before scene 4. All three fall through into case 5 so eventCount is reset too.
				enterStage(scene - 2);
				screenState = scene;
			// Scenes 2 to 4 reach here by fall-through.
			case 5:
				eventCount = 0;
				screenState = scene;
				break;
			case 6: {
				setMode(0, true);
				setPending(12, 10);
				break;
			}
			case 7:
				// Scene 7 also resets idleTicks, then shares the setPending of scenes 8 to 31.
				idleTicks = 0;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 31:
				setPending(11, 14);
				break;
			case 14:
				initialized = false;
				if (fastMode) {
					setPending(14, 6);
					break;
				}
				if (!moving) {
					if (autoEnd) {
						setPending(3, 0);
						break;
					}
					if (gameState == 1 && !fastMode) {
						setPending(4, 14);
						break;
					}
					setPending(4, 0);
				}
				break;
			case 35:
				// Scene 35 falls through scene 21 (idleTicks reset) into the shared setPending of
				// 19 and 22.
				setMode(9, false);
			case 21:
			 	idleTicks = 0;
			case 19:
			case 22:
				setPending(-1, 9);
				break;
			case 20:
				setPending(-1, 9);
				break;
			case 25:
				if (menuSel == 1) {
					if (focusIndex == frameCount) {
						setPending(2, 9);
					} else {
						setPending(7, 9);
					}
				} else if (menuSel == 0) {
					setPending(1, 9);
				} else if (menuSel == 2) {
					setPending(-1, 9);
				} else if (menuSel == 3) {
					setPending(8, 9);
				}
				break;
			case 26:
				setPending(11, -1);
				message = labels[50];
				finishMessage(-1);
				cityCursor = 0;
				menuId = 14;
				cityCount = countReachable(0);
				if (cityCount == 0) {
					// Setting scene to 37 matters because the tail below runs again after the
					// nested changeScene(37) returns and reassigns screenState from scene; with 26
					// still in scene, the dialog screen would be overwritten.
					scene = 37;
					// nothing reachable: show a dialog instead
					animTicks2 = wrapText(messages[40] + " &", true, 130);
					savedText = message;
					message = null;
					hasBonus = false;
					initialized = true;
					dialogState2 = 1;
					changeScene(37);
				}
				break;
			case 29:
				setPending(-1, -1);
				break;
			case 30: {
				setPending(-1, 9);
				break;
			}
			case 33:
				// Scene 33 falls into case 34. The check below keeps setMode(10) for scene 34
				// only.
				setMode(9, false);
			case 34:
				if(scene == 34) {
					setMode(10, false);
				}

				if(attacked) {
					// The flag is consumed here, so only the first entry after an attack gets the
					// 11 button.
					attacked = false;
					setPending(11, 9);
				}else {
					setPending(-1, 9);
				}

				break;
			case 36:
			case 37:
			case 38:
			case 39: {
				setPending(-1, 13);
				break;
			}
			case 41:
				eventCount = 0;
				loadStep = 0;
				setPending(-1, -1);
				screenState = 41;
				break;
		}

		menuX = -1;
		// screenState still holds the previous scene here, except where a case above already
		// assigned it. So choiceIndex becomes 1 only when coming from screen 7 with menuId 7.
		if (menuId == 7 && screenState == 7) {
			choiceIndex = 1;
		} else {
			choiceIndex = 0;
		}

		// Every scene ends up as screenState, including numbers with no case above.
		screenState = scene;
		// dirty was cleared at the top, so scene 29 is left not dirty.
		if (screenState != 29) {
			dirty = true;
		}
	}

	public void resetGame() {
		resetBoard();
		resetCooldowns();
		clearCounters();
		itemCursor = 0;
		gameState = -127;

		// Bounded by unitCount, not the array length, so unitCount must not exceed the 5 slots of
		// armyY.
		for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
			armyY[loopIndex] = 0;
		}
		autoEnd = false;
		bonus = 0;
	}

}
