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
import java.util.Random;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.lcdui.Canvas;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public Midlet midlet;
	public Thread gameThread;
	public Graphics graphics;
	public Font font;
	public Font bodyFont;
	/**
	 * Static, so the font metrics are shared by all instances and set in startScreen.
	 */
	public static int lineHeight;
	public static int charWidth;
	public static int reportRowHeight;
	public static int barHeight;
	public Image backImage;
	public Image buildingIcons;
	public Image orderPanelSheet;
	public Image iconSheet;
	public Image imgLogo;
	public Image arrowSheet;
	public Image arrowImage;
	public Image imgBubble;
	public Image unitSprites;
	public Image terrainTiles;
	public Image iconImage;
	public Image mapIcons;
	public Image bannerImage;
	public Image[] reportColumnIcons;
	public Image[] borderImages;
	public Image[] cursorFrames;
	public Image firstSplash;
	public Image secondSplash;
	public Image thirdSplash;
	public Image langTabTitles;
	public Image altUiSheet;
	public Image langTopBarLabel;
	/**
	 * Entries are indices into mapUnits, one for each entry of the unit-picking
	 * list that pickerIndex walks. -127 marks an empty entry.
	 */
	public short[] tileUnits;
	public static int animFrame;
	/**
	 * -127 means no selection; input handling sets it to 1 or 2 when a unit is chosen.
	 */
	public static int selectionState;
	public static int selectedIndex;
	public boolean orderMenuOpen;
	public int itemCursor;
	public int page;
	public int pageItemCount;
	public int menuIndex3 = 0;
	public int languageIndex = 0;
	public int[] keyBuffer = new int[] { -1, -1, -1, -1, -1 };
	public int mapWidth;
	public int mapHeight;
	public int scrollX = 0; //camera x for drawing map
	public int scrollY = 0; //camera y for drawing map
	public int screenState;
	public int messageReturnScene;
	public int backdropMode;
	public int menuScreen;
	public int scoreReturnScene;
	public int difficultyLevel;
	public int sideCount; //Number of players
	public int cityCapacity;
	public int menuIndex;
	public int dialogMode;
	public int listPage;
	public int listPageCount;
	public int reportCursor;
	public int reportPanel;
	public int dialogType;
	public int governmentCursor;
	public int subDialogRow;
	public int[] treasury;
	public int eventScanIndex;
	public int[] lastEventIndex;
	public int[][] cityEvents;
	public byte[][] unitStats;
	public boolean[] wonderAvailable;
	public String[] unitTypeNames;
	public String[] governmentNames;
	public String[] nationNames;
	public String[][] cityNames;
	public byte[][] terrainStats;
	public byte[] terrainCodes;
	public byte[][] terrainBonus;
	public byte[][] irrigationConversions;
	public byte[][] mineConversions;
	public byte[][] irrigationBonus;
	public byte[][] mineBonus;
	public byte[][] roadBonus;
	public String[] buildingNames;
	public byte[][] buildingInfo;
	public String[] wonderNames;
	public byte[][] wonderInfo;
	public byte[][] obsoleteWonders;
	public byte[][] difficultyTable;
	public int buildingListRows;
	public String[] advanceNames;
	public byte[][] advancePrereqs;
	public boolean[][] knownAdvances;
	public boolean[][] researchable;
	public byte[][] buildableUnits; //Unit types available to each player
	public byte[][] buildableBuildings;
	/**
	 * 42 rows, indexed 0 to 41, with entries from 1 to 42. Index 42 has no row here, so it cannot
	 * be followed further in this table. The 43-wide tables such as knownAdvances do accept it.
	 */
	public byte[][] advanceLeadsTo = new byte[][] {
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
	/**
	 * Two item rows, of 10 and 4 entries; updatePageBounds sizes its pages from one of them.
	 */
	public byte[][] orderLists = new byte[][] { { 3, 7, 1, 2, 0, 4, 10, 9, 11, 8 }, { 12, 10, 9, 11 } };
	public byte[] orderKeys;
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
	/**
	 * {x, y, width, height} source rectangles in backImage for the top bar icons.
	 */
	public byte[][] bgRects = new byte[][] {
			{ 42, 20, 11, 6 }, { 31, 20, 11, 6 },
			{ 0, 20, 31, 6 }
	};
	/**
	 * {x, y, width, height} source rectangles in orderPanelSheet for the selection panel and label
	 * bubble.
	 */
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
	public byte[][] tileCity;
	/**
	 * Five start slots per map version. Column 0 is the unit type passed to spawnUnit, and columns
	 * 2 and 3 are the start tile.
	 */
	public short[][] startPositions = new short[][] {
			{ 9, 0, 7, 4 }, { 9, 1, 6, 15 },
			{ 9, 2, 28, 2 }, { 9, 3, 31, 15 },
			{ 9, 4, 17, 19 }, { 9, 0, 3, 3 },
			{ 9, 1, 5, 15 }, { 9, 2, 22, 24 },
			{ 9, 3, 33, 24 }, { 9, 4, 31, 4 }
	};
	public short[][] startSlots;
	public int cameraX;
	public int cameraY;
	public int cursorX;
	public int cursorY;
	public Unit2[] mapUnits;
	public Unit[] cities;
	public Player2[] players;
	public String[] labels;
	public String[] messages;
	public String[] hintStrings;
	public int[] scores;
	public boolean[] eliminatedSides;
	public int extraPages;
	public int helpItemPages;
	public int helpPage;
	public int linesPerPage;
	public boolean freeAdvancePending;
	public boolean autoEnd;
	public int populationMilestones;
	public int textColor;
	public byte[][] tileMap;
	public boolean confirmMode;
	public boolean busy;
	public boolean fontDirty;
	public boolean eventAccepted;
	public int[][] wonderStates;
	public long nowMillis;
	public long splashStartMillis;
	public boolean dirty; //-- set when the screen needs repainting
	public boolean showCityName;
	public byte[] buffer;
	public int[] colors;
	public int mainMenuIndex;
	public int startChoice;
	public int difficultyChoice;
	public int sideCountChoice;
	public int mapChoice;
	public int factionChoice;
	public int menuX;
	public byte[] governmentAdvances;
	public int governmentChoices;
	public int[][] unitTypeCounts;
	public int[] cityCounts; //Number of cities per player
	/**
	 * sideCities[0] holds indices into cities, counted by cityCounts[0]; an entry can be -127.
	 */
	public int[][] sideCities;
	public boolean soundOn;
	public boolean autosaveOn;
	public boolean soundRowSelected = true;
	public byte gameOverFlag = 0;
	public int messageLineCount;
	public String savedText;
	public String message;
	public int hoverIndex = -1; //control
	public int hoverIndex2 = -1;
	/**
	 * Field initializers run in declaration order, so these copy the -1 already stored in
	 * hoverIndex and hoverIndex2.
	 */
	public int leftButton = hoverIndex;
	/**
	 * Field initializers run in order, so this starts as -1.
	 */
	public int rightButton = hoverIndex2;
	public boolean pickerOpen;
	public int pickerIndex;
	public int tileUnitCount;
	public int movingUnitType;
	public int moveSpriteX;
	public int moveSpriteY;
	public short moveDirection;
	public short moveCost;
	public boolean moveInProgress;
	public boolean attackReady;
	/**
	 * Unit id per visible cell, 11x11, filled by drawMapUnits; -127 means empty.
	 */
	public int[][] viewUnits;
	public int attackFrame;
	public int[][] trailPoints;
	public boolean idle;
	public int unitsOutOfMoves;
	public int defenderIndex;
	public boolean gotoMode;
	public int menuSel;
	public int cityLuxury;
	public int cityTax;
	public int cityScience;
	public int taxIncome;
	public int upkeepTotal;
	public int buildCapacity;
	public int pageSize;
	public boolean isLocked;
	public int focusIndex;
	public int[] barColors;
	public int choiceIndex;
	public int sleepState;
	public int[] researchPoints;
	public int[] researchTarget;
	public int shownLuxuryLevel;
	public int shownTaxLevel;
	public int shownScienceLevel;
	public int[] happyCitizens;
	public int[] contentCitizens;
	public int[] unhappyCitizens;
	public int tileFood;
	public int tileShields;
	public int tileTrade;
	public int tileMoveCost;
	public int tileDefenseBonus;
	public int lastAdvance;
	public byte[] advanceCount;
	public int[][] researchChoices;
	public int researchCursor;
	public int currentYear;
	public int[] buildableUnitCounts;
	public int[] buildableBuildingCounts;
	public int[] wonderEntryCounts;
	public boolean[] achieved;
	public boolean hasSavedGame;
	public int turnSide;
	public int queueBlockIndex;
	public int queuePos;
	public int sequenceStep;
	public int queueStart;
	public int queueEnd;
	public boolean advanceLearned;
	public byte[][] aiResearchOrder;
	public byte[] aiFreeBuildings;
	public byte[][] aiWonderPlans;
	public boolean aiWonderSwitched;
	public int loopIndex; // Shared loop counters and scratch values used across methods
	public int loopJ;
	public int tempCount;
	public int cursorPixelX;
	public int byteCount;
	public int actionFlag;
	public int attempts;
	public int dataPointer;
	public int frameCounter;
	public String tempText;
	public InputStream resourceStream;
	public DataInputStream dataStream;
	public int[] bestScores;
	public byte highScoreRank;
	public short loadProgress;
	public boolean confirmPrompt;

	/**
	 * A single language row holding four string files.
	 */
	public static final String[][] langFiles = new String[][] { { "/lang1.en", "/lang2.en", "/lang3.en", "/lang4.en" } };

	public String[] imageKeys = new String[] {
			"sz", "wu", "bp", "bp", "bp", "bp", "wu",
			"wu", "wu", "wu", "wu", "wu", "wu" };
	private int autosaveTicks = 0;
	public int loadStep = 0;
	public int panelRowCount = 0;
	public boolean unitMoveVisible = false;
	public boolean drawPending = false;
	public static int currentBuildRow;
	public int searchIndex;
	public int researchChoiceCount;
	public RecordStore recordStore;
	public boolean saveInPlace = false; // When set, the settings record is overwritten in place instead of rebuilding the store

	public final static String[] trackNames = { "xf", "wb", "sn", "hu", "vs", "pz", "qq", "mh", "ph", "gh", "gn" };
	/**
	 * One player slot per entry of trackNames; the two arrays must stay the same length.
	 */
	private Player[] sounds = new Player[trackNames.length];
	private String musicExt = ".mid"; // extension of music resources
	private int cachedSlot = -1; // Index of the player currently in use, -1 when none

	public byte[][] trackBytes = new byte[11][];
	public InputStream assetStream = null;
	public int soldBuilding = 0;

	public int pendingFreeAdvances = 0;

	/**
	 * Four straight steps of length 4 and four diagonal steps of 3 on each axis, about 4.24 long.
	 * Diagonal moves cover nearly the same distance as straight ones.
	 */
	public byte[][] directions = new byte[][] {
			{ 4, 0 }, { 0, 4 }, { -4, 0 }, { 0, -4 },
			{ 3, 3 }, { -3, 3 }, { -3, -3 }, { 3, -3 }
	};

	public byte[] aiCityTasks = new byte[] { 22, 1, 21, 21 };

	public byte[][] waypointData;
	public short[][] waypointNextStep; //Next waypoint on the shortest path between two waypoints

	public static int[] scoreBuffer = new int[8];
	public short lastSightX;
	public short lastSightY;
	public int keyCode = -2000; //-- last pressed key code
	public int lastKey = -2000;
	public boolean isPendingExit = false;
	public int cityListCursor = 0;
	public boolean initialized = false;
	/**
	 * Holds the index of the last page of the item menu. updatePageBounds sets it, and
	 * handleOrderMenuKey wraps page with it.
	 */
	public int lastPageIndex;
	public boolean paused = false;

	public int actionIndex;

	public int cellX;

	public int cellY;
	public int cityBuildingCount = 0;
	public int cityWonderCount = 0;
	public int stepResult;
	public int fillIndex;
	public static short[] unitQueue; // Flat unit queue: each side owns queueBlockSize slots, queueLengths[side] of them in use
	public static int[] queueLengths;
	public static int queueBlockSize; // slot length of each side in the queue
	public static int liveSideCount; // number of sides still in the game
	public Random random = new Random(); // one generator for every randomInt call
	public Timer timer = new Timer(); // runs the logo load and every save, one task after another

	public GameScreen() {
		// Passing false keeps key events delivered to the canvas key callbacks.
		super(false);
		setFullScreenMode(true);
		gameThread = null;
		graphics = null;
	}

	public void startScreen(Midlet midlet) {
		this.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(this);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Width of one character, used as the unit for horizontal layout.
		charWidth = font.stringWidth("a");
		lineHeight = font.getHeight();

		bodyFont = Font.getDefaultFont();

		// Integer division sized from the font. With lineHeight 14: 96 / 13 = 7. The divisor never
		// drops below 11, so lineHeight 10 gives 96 / 11 = 8.
		buildingListRows = 96 / Math.max(11, lineHeight - 1);
		// With lineHeight 14: 150 / 15 - 1 = 9. A font taller than 74 pixels makes this 0.
		linesPerPage = 150 / (lineHeight + 1) - 1;
		// With lineHeight 14: 75 / 16 = 4.
		pageSize = 75 / (lineHeight + 2);
		highScoreRank = -1;
		scheduleLogoLoad();

		// Scene 2 calls runStartupStep(0), which only resets loadProgress; the tables are allocated
		// later by scene 3.
		changeScene(2);
		setSoftKeys(-1, -1);

		fontDirty = true;

		// Guards against starting a second game thread if startScreen runs again.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void scheduleLogoLoad() {
		TimerTask title = new RefreshTask(this);
		// A single delay runs the task once, not repeatedly, on the game's one Timer thread.
		timer.schedule(title, 0); // start immediately (0 ms)
	}

	public void runStartupStep(int stage) {

		if (stage == 1) {

			confirmPrompt = false;
			sideCount = 5;
			menuIndex = 0;
			dialogMode = 0;
			reportCursor = 0;
			reportPanel = 5;
			dialogType = 0;
			governmentCursor = 0;
			subDialogRow = 0;
			mainMenuIndex = 0;
			difficultyChoice = 0;
			sideCountChoice = 0;
			mapChoice = 0;
			factionChoice = 0;
			startChoice = 0;
			unitsOutOfMoves = 0;
			cityLuxury = 0;
			cityTax = 0;
			cityScience = 0;
			taxIncome = 0;
			upkeepTotal = 0;
			shownLuxuryLevel = 0;
			shownTaxLevel = 0;
			shownScienceLevel = 0;
			lastAdvance = 42;
			eventScanIndex = 30;
			hasSavedGame = false;

			freeAdvancePending = false;
			advanceLearned = false;
			autoEnd = false;
			gotoMode = false;

			idle = false;
			eventAccepted = false;
			busy = false;
			confirmMode = false;

			orderKeys = new byte[] { 0, 7, 9, 1, 1, 1, 17, 3, 0, 7, 3, 9, 1 };
			colors = new int[] { 0xFF42FF, 0x00F7FF, 0x00FF6B, 0xFF7B00, 0xFFFF00 };
			governmentAdvances = new byte[] { 0, 0, 27, 35, 11 };
			barColors = new int[] { 0xC00000, 0xFF0000, 0xFF6666, 0xFF0000, 0xC00000, 0xC00000, 0x920202 };
			aiFreeBuildings = new byte[] { -127, -127, 2, -127, 7, -127, 8, -127, 0, -127, -127, 12 };
			bestScores = new int[5];
			for (loopIndex = 0; loopIndex < 5; loopIndex++)
				bestScores[loopIndex] = 0;

			happyCitizens = new int[5];
			contentCitizens = new int[5];
			unhappyCitizens = new int[5];
			viewUnits = new int[11][11];
			trailPoints = new int[3][2];
			researchPoints = new int[5];
			researchTarget = new int[5];
			advanceCount = new byte[5];
			researchChoices = new int[5][20];
			buildableUnitCounts = new int[5];
			buildableBuildingCounts = new int[5];
			wonderEntryCounts = new int[5];
			achieved = new boolean[6];
			aiWonderPlans = new byte[5][4];
			advancePrereqs = new byte[43][3];
			// The 43 columns match the 43 rows of advancePrereqs and researchable.
			knownAdvances = new boolean[5][43];
			eliminatedSides = new boolean[5];
			mapFlags = new short[40][27];
			tileCity = new byte[40][27];
			mapUnits = new Unit2[150];
			cities = new Unit[30];
			players = new Player2[5];
			tileMap = new byte[40][27];
			unitTypeCounts = new int[10][2];
			cityCounts = new int[5];
			sideCities = new int[5][30];
			unitStats = new byte[10][7];
			buildingInfo = new byte[13][3];
			wonderInfo = new byte[14][2];
			tileUnits = new short[10];
			treasury = new int[5];
			lastEventIndex = new int[30];
			cityEvents = new int[30][10];
			wonderAvailable = new boolean[14];
			researchable = new boolean[5][43];
			buildableUnits = new byte[5][10];
			buildableBuildings = new byte[5][28];
			scores = new int[5];
			waypointData = new byte[8][3];
			waypointNextStep = new short[8][8];
			obsoleteWonders = new byte[5][2];
			irrigationConversions = new byte[6][2];
			mineConversions = new byte[8][2];
			cityNames = new String[5][10];
			unitTypeNames = new String[10];
			governmentNames = new String[5];
			nationNames = new String[5];
			buildingNames = new String[13];
			wonderNames = new String[14];
			advanceNames = new String[42];
			terrainStats = new byte[24][5];
			terrainCodes = new byte[65];
			terrainBonus = new byte[45][4];
			irrigationBonus = new byte[50][2];
			mineBonus = new byte[30][2];
			roadBonus = new byte[50][2];
			difficultyTable = new byte[5][10];
			aiResearchOrder = new byte[6][42];
			buffer = new byte[24];
			labels = new String[107];
			messages = new String[41];
			hintStrings = new String[38];
			wonderStates = new int[14][2];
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
			// languageIndex values 0 and 3 give 6 item pages; any other value gives 7.
			if (languageIndex == 0 || languageIndex == 3) {
				helpItemPages = 6;
			} else {
				helpItemPages = 7;
			}
			loadGame();
		}
	}

	public void setSoftKeys(int leftLabel, int rightLabel) {
		// The byte cast keeps only values from -128 to 127; larger arguments would wrap.
		leftButton = (byte) leftLabel;
		rightButton = (byte) rightLabel;
	}

	public void runCommand(int key) {
		if (key == 10) {
			changeScene(7);
		}
		if (key == 12) {
			// Remembers the screen to return to. The default branches of keys 14 and 9 go back to
			// menuScreen.
			menuScreen = screenState;
			if (!hasSavedGame) {

				startChoice = 0;
			} else {
				startChoice = 1;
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
			recordHighScore();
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
							setSoftKeys(11, 14);
							break;
						case 7:
							setSoftKeys(0, 4);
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
				saveInPlace = true;
				scheduleSave(false, true);
				if(dialogMode == 4){
					changeScene(31);
				}else {
					mainMenuIndex = 2;
				}
			}
			switch (screenState) {
				case 14:
					if (pickerOpen) {
						keyCode = 35;
						lastKey = keyCode;
						return;

					}
					break;
				case 19:
					changeScene(scoreReturnScene);
					return;
				case 25:
				case 21:
				{
					keyCode = 35;
					lastKey = keyCode;
					return;
				}
				case 30:
					scrollToTile(scrollX + 3, scrollY + 3);
					if (gotoMode) {
						setSoftKeys(11, 14);
					}
					changeScene(14);
					return;
				case 31:
					switch (dialogMode) {
						case 3:
							// Leaving this dialog always restores reportPanel to 5.
							if(reportPanel != 5) {
								reportPanel = 5;
							}
							menuX = -1;
							dirty = true;
							setSoftKeys(11, 14);
							return;
						default:
							dialogMode = 7;
							menuX = -1;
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
				// before scene 4. All three fall through into case 5 so loadProgress is reset too.
				runStartupStep(scene - 2);
				screenState = scene;
			// Scenes 2 to 4 reach here by fall-through.
			case 5:
				loadProgress = 0;
				screenState = scene;
				break;
			case 6: {
				playTrack(0, true);
				setSoftKeys(12, 10);
				break;
			}
			case 7:
				// Scene 7 also resets helpPage, then shares the setSoftKeys of scenes 8 to 31.
				helpPage = 0;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 31:
				setSoftKeys(11, 14);
				break;
			case 14:
				initialized = false;
				if (orderMenuOpen) {
					setSoftKeys(14, 6);
					break;
				}
				if (!gotoMode) {
					if (autoEnd) {
						setSoftKeys(3, 0);
						break;
					}
					if (selectionState == 1 && !orderMenuOpen) {
						setSoftKeys(4, 14);
						break;
					}
					setSoftKeys(4, 0);
				}
				break;
			case 35:
				// Scene 35 falls through scene 21 (helpPage reset) into the shared setSoftKeys of
				// 19 and 22.
				playTrack(9, false);
			case 21:
			 	helpPage = 0;
			case 19:
			case 22:
				setSoftKeys(-1, 9);
				break;
			case 20:
				setSoftKeys(-1, 9);
				break;
			case 25:
				if (menuSel == 1) {
					if (focusIndex == currentBuildRow) {
						setSoftKeys(2, 9);
					} else {
						setSoftKeys(7, 9);
					}
				} else if (menuSel == 0) {
					setSoftKeys(1, 9);
				} else if (menuSel == 2) {
					setSoftKeys(-1, 9);
				} else if (menuSel == 3) {
					setSoftKeys(8, 9);
				}
				break;
			case 26:
				setSoftKeys(11, -1);
				message = labels[50];
				showMessage(-1);
				researchCursor = 0;
				messageReturnScene = 14;
				researchChoiceCount = countResearchable(0);
				if (researchChoiceCount == 0) {
					// Setting scene to 37 matters because the tail below runs again after the
					// nested changeScene(37) returns and reassigns screenState from scene; with 26
					// still in scene, the dialog screen would be overwritten.
					scene = 37;
					// nothing reachable: show a dialog instead
					messageLineCount = wrapText(messages[40] + " &", true, 130);
					savedText = message;
					message = null;
					hasSavedGame = false;
					initialized = true;
					gameOverFlag = 1;
					changeScene(37);
				}
				break;
			case 29:
				setSoftKeys(-1, -1);
				break;
			case 30: {
				setSoftKeys(-1, 9);
				break;
			}
			case 33:
				// Scene 33 falls into case 34. The check below keeps playTrack(10, false) for scene 34
				// only.
				playTrack(9, false);
			case 34:
				if(scene == 34) {
					playTrack(10, false);
				}

				if(confirmPrompt) {
					// The flag is consumed here, so only the message that asked for it gets the
					// 11 button.
					confirmPrompt = false;
					setSoftKeys(11, 9);
				}else {
					setSoftKeys(-1, 9);
				}

				break;
			case 36:
			case 37:
			case 38:
			case 39: {
				setSoftKeys(-1, 13);
				break;
			}
			case 41:
				loadProgress = 0;
				loadStep = 0;
				setSoftKeys(-1, -1);
				screenState = 41;
				break;
		}

		menuX = -1;
		// screenState still holds the previous scene here, except where a case above already
		// assigned it. So choiceIndex becomes 1 only when coming from screen 7 with messageReturnScene 7.
		if (messageReturnScene == 7 && screenState == 7) {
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
		clearBuildLists();
		clearPickerList();
		clearAdvanceCounts();
		itemCursor = 0;
		selectionState = -127;

		// Bounded by sideCount, not the array length, so sideCount must not exceed the 5 slots of
		// researchPoints.
		for (loopIndex = 0; loopIndex < sideCount; loopIndex++) {
			researchPoints[loopIndex] = 0;
		}
		autoEnd = false;
		unitsOutOfMoves = 0;
	}

    /**
     * Rebuilds every per-side lookup from the current cities and units. liveSideCount is only
     * recounted when startChoice is 1; otherwise the division at the end uses the value left from
     * an earlier call, which must be nonzero.
     */
    public void resetState()
    {
      for (loopIndex = 0; loopIndex < 3; loopIndex++)
      {
        trailPoints[loopIndex][0] = 0;
        trailPoints[loopIndex][1] = 0;
      }
      for (loopIndex = 0; loopIndex < 10; loopIndex++)
      {
        unitTypeCounts[loopIndex][0] = 0;
        unitTypeCounts[loopIndex][1] = 0;
      }

      for (loopIndex = 0; loopIndex < 5; loopIndex++)
      {
        for (loopJ = 0; loopJ < 30; loopJ++)
        {
          sideCities[loopIndex][loopJ] = -127;
        }
        cityCounts[loopIndex] = 0;
        eliminatedSides[loopIndex] = false;
      }
      for (loopIndex = 0; loopIndex < 30; loopIndex++)
      {
        // Packs the indices of active cities into their side's row in index order. The side's
        // count ends as the number of live cities, and the rest of the row stays -127.
        if (cities[loopIndex].active)
        {
          sideCities[cities[loopIndex].owner][
                  cityCounts[cities[loopIndex].owner]] = loopIndex;
          cityCounts[cities[loopIndex].owner]++;
        }
        lastEventIndex[loopIndex] = -1;
        for (loopJ = 0; loopJ < 10; loopJ++)
        {
          cityEvents[loopIndex][loopJ] = -127;
        }
      }
      if (startChoice == 1)
      {
        liveSideCount = 0;
        for (loopIndex = 0; loopIndex < 5; loopIndex++)
        {
          if (players[loopIndex].active)
          {
            liveSideCount++;
          }
        }
        // At least one player must be active here; with 3 active players each gets 50.
        queueBlockSize = 150 / liveSideCount;
        for (loopIndex = 0; loopIndex < 150; loopIndex++)
        {
          if (mapUnits[loopIndex].alive)
          {
            enqueueUnit(loopIndex);
          }
        }
      }
      removeDefeatedSides();
      for (loopIndex = 0; loopIndex < 14; loopIndex++)
      {
        wonderAvailable[loopIndex] = true;
        for (loopJ = 0; loopJ < sideCount; loopJ++)
        {
          if (players[loopJ].wonders[loopIndex])
          {
            wonderAvailable[loopIndex] = false;
            break;
          }
        }
      }
      for (loopIndex = 0; loopIndex < sideCount; loopIndex++)
      {
        scores[loopIndex] = 0;
        advanceCount[loopIndex] = 0;
        for (loopJ = 0; loopJ < 42; loopJ++)
        {
          if (hasAdvance(loopIndex, loopJ, false))
          {
            incAdvanceCount(loopIndex);
          }
        }
        if (loopIndex > 0)
        {
          researchTarget[loopIndex] = aiResearchOrder[loopIndex - 1][advanceCount[loopIndex]];
        }
        listBuildableUnits(loopIndex);
        listBuildableImprovements(loopIndex, -1);
      }
      taxIncome = 0;
      upkeepTotal = 0;
      for (loopIndex = 0; loopIndex < cityCounts[0]; loopIndex++)
      {
        computeCityTradeAndHappiness(sideCities[0][loopIndex]);
        taxIncome += cityTax;
        for (loopJ = 0; loopJ < 13; loopJ++)
        {
          if (cities[sideCities[0][loopIndex]].buildings[loopJ])
          {
            upkeepTotal += buildingInfo[loopJ][2];
          }
        }
      }
      tempCount = 0;
      cursorPixelX = 100;
      for (loopIndex = 0; loopIndex < cityCounts[0]; loopIndex++)
      {
        tempCount += triangularSum(cities[sideCities[0][loopIndex]].size);
      }
      populationMilestones = 0;
      // Counts how many rising thresholds the summed HP passes: 100, 450, 1050, 1900, each step
      // adding 100 plus 250 times the new count. A sum of 500 passes 100 and 450 and stops below
      // 1050, giving 2.
      while (tempCount > cursorPixelX)
      {
        populationMilestones++;
        cursorPixelX = cursorPixelX + 100 + populationMilestones * 250;
      }
      // With 3 counted players this is 10.
      cityCapacity = 30 / liveSideCount;
      if (startChoice == 0)
      {
        cursorX = startSlots[0][2];
        cursorY = startSlots[0][3];
        scrollToTile(cursorX, cursorY);
        revealAround(unitStats[mapUnits[0].type][4],
                mapUnits[0].posX, mapUnits[0].posY);
        selectionState = 1;
        selectedIndex = 0;
      }
      focusNextUnit(true);
    }

    public void focusNextUnit(boolean notify)
    {
      // -127 is the no-unit marker throughout.
      selectedIndex = -127;
      if (queueLengths[0] > 0)
      {
        selectionState = 1;
      }
      selectedIndex = selectNextUnit(unitQueue[0], notify);
      if (selectedIndex == -127)
      {
        selectionState = -127;
      }
      // Also true when selectionState was already 1 from an earlier call and a unit was found.
      if (selectionState == 1)
      {
        scrollToTile(mapUnits[selectedIndex].posX,
                mapUnits[selectedIndex].posY);
        return;
      }
      // With nothing left to select and autoEnd set, the view moves to side 0's first city, or to
      // the unit at queue[0] when side 0 has none.
      if (autoEnd)
      {
        if (cityCounts[0] > 0)
        {
          scrollToTile(
                  cities[sideCities[0][0]].posX,
                  cities[sideCities[0][0]].posY);
          return;
        }
        scrollToTile(mapUnits[unitQueue[0]].posX,
                mapUnits[unitQueue[0]].posY);
      }
    }

    /**
     * All loads share one try, so a failure leaves that image and every later one unassigned.
     */
    public void loadLogos(){
        try {
            firstSplash = loadImage("sz", 0);
            secondSplash = loadImage("sz", 1);
            thirdSplash = loadImage("sz", 2);
            imgLogo = loadImage("sz", 3);
            arrowImage = loadImage("bp", 0);
            arrowSheet = loadImage("bp", 2);
            imgBubble = loadImage("bp", 3);
            System.gc();
        } catch (Exception e)
        { }
    }

    /**
     * Slots 13, 14 and 15 advance wave by 2, 3 and 5, the number of images those slots load in
     * loadImageSlot. Every other slot from 0 to 16 adds one, and values outside that range add
     * nothing.
     */
    public void advanceLoadProgress(int step)
    {
      switch (step)
      {
        default:
          return;

        case 16:
          loadProgress++;
          break;

        case 15:
          for (searchIndex = 0; searchIndex < 5; searchIndex++)
          {
            loadProgress++;
          }
          break;

        case 14:
          for (searchIndex = 0; searchIndex < 3; searchIndex++)
          {
            loadProgress++;
          }
          break;

        case 13:
          for (searchIndex = 0; searchIndex < 2; searchIndex++)
          {
            loadProgress++;
          }
          break;

        case 12:
          loadProgress++;
          break;
        case 11:
          loadProgress++;
          break;
        case 10:
          loadProgress++;
          break;
        case 9:
          loadProgress++;
          break;
        case 8:
          loadProgress++;
          break;
        case 7:
          loadProgress++;
          break;
        case 6:
          loadProgress++;
          break;
        case 5:
          loadProgress++;
          break;
        case 4:
          loadProgress++;
          break;
        case 3:
          loadProgress++;
          break;
        case 2:
          loadProgress++;
          break;
        case 1:
          loadProgress++;
          break;
        case 0:
          loadProgress++;
          break;
      }
    }

    public void loadImageSlot(int slot)
    {
      try
      {
        switch(slot)
        {
          // The logo images are dropped and collected before the unit sheet loads, freeing memory
          // for it.
          case 0:
            firstSplash = null;
            secondSplash = null;
            thirdSplash = null;
            System.gc();
            terrainTiles = loadImage(imageKeys[8], 1);
            break;
          case 1:
            mapIcons = loadImage(imageKeys[slot], 4);
            break;
          case 2:
            arrowImage = loadImage(imageKeys[slot], 0);
            break;
          case 3:
            orderPanelSheet = loadImage(imageKeys[11], 2);
            break;
          case 4:
            loadProgress++;
            break;
          case 5:
            iconImage = loadImage(imageKeys[slot], 1);
            break;
          case 6:
            iconSheet = loadImage(imageKeys[slot], 0);
            break;
          case 7:
            buildingIcons = loadImage(imageKeys[slot], 5);
            break;
          case 8:
            langTabTitles = loadImage(imageKeys[1], 8);
            break;

          case 9:
            backImage = loadImage(imageKeys[slot], 3);
            break;

          case 10:
            unitSprites = loadImage(imageKeys[slot], 7);
            break;

          case 11:
            altUiSheet = loadImage(imageKeys[1], 10);
            break;

          case 12:
            bannerImage = loadImage(imageKeys[slot], 6);
            break;

          case 13:
            cursorFrames = new Image[2];
            for (searchIndex = 0; searchIndex < 2; searchIndex++)
            {
              cursorFrames[searchIndex] = loadImage("bk", 0 + searchIndex);
            }
            break;

          case 14:
            borderImages = new Image[3];
            for (searchIndex = 0; searchIndex < 3; searchIndex++)
            {
              borderImages[searchIndex] = loadImage("bk", 2 + searchIndex);
            }
            break;

          case 15:
            reportColumnIcons = new Image[5];
            for (searchIndex = 0; searchIndex < 5; searchIndex++)
            {
              reportColumnIcons[searchIndex] = loadImage("bk", 5 + searchIndex);
            }
            break;

          case 16:
            // A lineHeight of 10 gives 12; any lineHeight under 7 gives 9.
            reportRowHeight = 2 + Math.max(7, lineHeight);
            // Reads images, so slot 15 must be loaded before slot 16; otherwise the
            // exception is swallowed after reportRowHeight is set, and barHeight and
            // langTopBarLabel stay unset.
            barHeight = Math.max(reportColumnIcons[0].getHeight(), lineHeight);
            langTopBarLabel = loadImage(imageKeys[1], 9);
            break;

          default:
            break;
        }
      }
      catch (Exception e) { }
    }

    /**
     * Leaves the running game for the main menu (in-game menu entry 6, answered Yes).
     */
    public void quitToMainMenu()
    {
      releaseImages();
      changeScene(7);
    }

    /**
     * Slots 13 to 15 must have run, since their three arrays are indexed here. The arrays
     * themselves are kept; only their elements are cleared.
     */
    public void releaseImages()
    {
      mapIcons = null;
      iconImage = null;
      iconSheet = null;
      buildingIcons = null;
      terrainTiles = null;
      backImage = null;
      unitSprites = null;
      orderPanelSheet = null;
      bannerImage = null;
      for (int i = 0; i < 2; i++)
      {
        cursorFrames[i] = null;
      }

      for (int i = 0; i < 3; i++)
      {
        borderImages[i] = null;
      }

      for (int i = 0; i < 5; i++)
      {
        reportColumnIcons[i] = null;
      }
      System.gc();
    }

    public void drawText(String text, int x, int y, int anchor)
    {
      graphics.setColor(textColor);
      // Anchor 3 is HCENTER|VCENTER, and drawString does not accept VCENTER. The text is drawn as
      // TOP|HCENTER (17) and raised by half a character height, so it is centred on y. Only this
      // branch trims the string.
      if (anchor == 3)
      {
          graphics.drawString(text.trim(), x, y - lineHeight / 2, 17);
          return;
      } else
      {
        graphics.drawString(text, x, y, anchor);
        return;
      }
    }

    public void loadMap()
    {
      byte mapBytes[] = new byte[1200];
      String mapNames[] = {
              "yj", "nt"
      };
      try
      {
        InputStream in = getClass().
                getResourceAsStream("/" +
                        mapNames[mapChoice] + ".map");
        // A read may return fewer bytes than asked, so reading goes on until the file's end.
        int bytesRead = 0, r;
        while (bytesRead < mapBytes.length && (r = in.read(mapBytes, bytesRead, mapBytes.length - bytesRead)) > 0)
        {
          bytesRead += r;
        }
        in.close();
      }
      catch(Exception ex) { }
      // Byte 0 is the width and byte 1 the height. Both are signed bytes, so neither may exceed
      // 127, and bytes 2 to 5 are skipped. The file must fit in 1200 bytes: 6 + width*height + 24.
      mapWidth = mapBytes[0];
      mapHeight = mapBytes[1];
      for (loopIndex = 0; loopIndex < mapWidth; loopIndex++)
      {
        for (loopJ = 0; loopJ < mapHeight; loopJ++)
        {
          // Tiles are stored row by row, so tile (x, y) sits at byte 6 + x + y*width. On a 40-wide
          // map, (3, 2) is byte 89.
          tileMap[loopIndex][loopJ] =
                  terrainCodes[mapBytes[6 + loopIndex +
                  loopJ * mapWidth]];
        }
      }

      for (loopIndex = 0; loopIndex < 8; loopIndex++)
      {
        for (loopJ = 0; loopJ < 3; loopJ++)
        {
          // Eight 3-byte records follow directly after the tile grid.
          waypointData[loopIndex][loopJ] = mapBytes[6 +
                  mapWidth * mapHeight +
                  loopIndex * 3 + loopJ];
        }
      }
      buildPathTable((short)8);
      mapBytes = null;
    }

    public void initYearGoldAndSides()
    {
      currentYear = -4000;
      for (loopIndex = 0; loopIndex < 5; loopIndex++)
      {
        // All five sides get the same starting resources, taken from column 1 of the level's row.
        treasury[loopIndex] = difficultyTable[difficultyLevel][1];
      }

      initPlayers();
    }

    public void initPlayers()
    {
      for (loopIndex = 0; loopIndex < 5; loopIndex++)
      {
        players[loopIndex] = new Player2(this);
        players[loopIndex].faction = (byte) loopIndex;
        players[loopIndex].government = 1;
        players[loopIndex].nextGovernment = -127;
        players[loopIndex].citiesFounded = 0;
        players[loopIndex].active = true;
        players[loopIndex].capitalX = -127;
        players[loopIndex].capitalY = -127;
        players[loopIndex].revolutionTurns = 0;
        players[loopIndex].luxuryRate = 0;
        players[loopIndex].taxRate = 5;
        players[loopIndex].scienceRate = 5;
        players[loopIndex].kind = 0;
        players[loopIndex].wonders = new boolean[14];
        players[loopIndex].wonderCity = new short[14];
        for (loopJ = 0; loopJ < 14; loopJ++)
        {
          players[loopIndex].wonders[loopJ] = false;
          // -127 marks an unset value.
          players[loopIndex].wonderCity[loopJ] = -127;
        }

      }

    }

    public void clearMapFlags()
    {
      for (loopIndex = 0; loopIndex < mapWidth; loopIndex++)
      {
        for (loopJ = 0; loopJ < mapHeight; loopJ++)
        {
          mapFlags[loopIndex][loopJ] = 0;
          // -128 marks a tile with no owner; getTileCity returns the same value for rows off the
          // map.
          tileCity[loopIndex][loopJ] = -128;
        }

      }

    }

    // Marks 20 random free tiles that are neither of type 16 nor 3
    public void placeRewardTiles()
    {
      // Tiles already flagged 2048 are rejected, so the 20 tiles are distinct. The loop only ends
      // if the map has at least 20 eligible tiles.
      actionFlag = 0;
      while (actionFlag < 20)
      {
        cursorPixelX = randomInt(mapWidth);
        byteCount = randomInt(mapHeight);
        tempCount = getTerrain(cursorPixelX, byteCount);
        if (tempCount == 16 || tempCount == 3 ||
                hasMapFlag(64, cursorPixelX, byteCount) ||
                hasMapFlag(2048, cursorPixelX, byteCount))
        {
          continue;
        }
        setMapFlag(2048, cursorPixelX, byteCount);
        actionFlag++;
      }
    }

    // The map wraps around horizontally
    public int wrapX(int x)
    {
      // Valid for any i from -mapWidth upward. With a width of 40, -1 maps to 39 and 41 maps to 1.
      return (x + mapWidth) % mapWidth;
    }

    /**
     * x wraps around; a row outside the map is ignored.
     */
    public void setMapFlag(int flagBits, int x, int y)
    {
      x = wrapX(x);
      if (y < 0 || y >= mapHeight)
      {
        return;
      } else
      {
        mapFlags[x][y] |= flagBits;
        return;
      }
    }

    /**
     * x wraps around; a row outside the map reads as unflagged.
     */
    public boolean hasMapFlag(int flagBits, int x, int y)
    {
      x = wrapX(x);
      if (y < 0 || y >= mapHeight)
      {
        return false;
      }
      if ((mapFlags[x][y] & flagBits) != 0)
      {
        return true;
      } else
      {
        return false;
      }
    }

    /**
     * x wraps around; a row outside the map is ignored.
     */
    public void clearMapFlag(int flagBits, int x, int y)
    {
      x = wrapX(x);
      if (y < 0 || y >= mapHeight)
      {
        return;
      } else
      {
        mapFlags[x][y] &= ~flagBits;
        return;
      }
    }

    // Assigns the start slots of the current map to the players in random order
    public void assignStartSlots()
    {
      // The placed-th start slot goes to a random player without one. Row version*5 + placed is
      // used, so version 0 takes rows 0 to 4, version 1 takes rows 5 to 9, and sideCount may not
      // exceed 5.
      actionFlag = 0;
      startSlots =
              new short[sideCount][4];

      for (loopIndex = 0; loopIndex < sideCount; loopIndex++)
      {
        startSlots[loopIndex][0] = -128;
      }

      while (actionFlag < sideCount)
      {
        tempCount = randomInt(sideCount);
        // -128 marks a player without a slot. Column 0 of every startPositions row is 9, so a filled
        // player never looks empty and each player gets exactly one slot.
        if (startSlots[tempCount][0] != -128)
        {
          continue;
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++)
        {
          startSlots[tempCount][loopIndex] =
                  startPositions[mapChoice * 5 + actionFlag][loopIndex];
        }

        actionFlag++;
      }
    }

    public void initUnits()
    {
      initQueue();
      for (loopIndex = 0; loopIndex < 150; loopIndex++)
      {
        mapUnits[loopIndex] = new Unit2(this);
      }
      assignStartSlots();

      for (loopIndex = 0; loopIndex < sideCount; loopIndex++)
      {
        tempCount = spawnUnit((byte)
                        startSlots[loopIndex][0], (byte) loopIndex,
                startSlots[loopIndex][2], startSlots[loopIndex][3]
        );
        mapUnits[tempCount].targetX = startSlots[loopIndex][2];
        mapUnits[tempCount].targetY = startSlots[loopIndex][3];
        mapUnits[tempCount].command = 0;
        mapUnits[tempCount].moved = true;
      }

    }

    public void removeUnit(int unitIndex)
    {
      dequeueUnit(unitIndex);
      mapUnits[unitIndex].alive = false;
      mapUnits[unitIndex].canAct = false;
      mapUnits[unitIndex].movePoints = 0;
      mapUnits[unitIndex].canAct = false;
      if (mapUnits[unitIndex].owner == 0)
      {
        selectionState = -127;
      }
      if (queueLengths[mapUnits[unitIndex].owner] == 0 &&
              cityCounts[mapUnits[unitIndex].owner] ==
                      0)
      {
        removeDefeatedSides();
      }
      // Flag 64 marks a tile holding a unit and 128 marks a second unit (see spawnUnit). The count
      // is taken after this unit is marked dead: 0 remaining clears 64, and 1 remaining clears
      // 128.
      int unitsLeft = collectUnitsAt(mapUnits[unitIndex].posX,
              mapUnits[unitIndex].posY);
      if (unitsLeft == 0)
      {
        clearMapFlag(64, mapUnits[unitIndex].posX,
                mapUnits[unitIndex].posY);
      }
      if (unitsLeft == 1)
      {
        clearMapFlag(128,
                mapUnits[unitIndex].posX,
                mapUnits[unitIndex].posY);
      }
      int homeCity;
      int supportSlot;
      // If a city supports this unit, its support slot is emptied.
      if ((homeCity = findSupportingCity(unitIndex)) != -128 && (supportSlot = findSupportSlot(homeCity, unitIndex)) != -128)
      {
        cities[homeCity].supported[supportSlot] = -127;
        cities[homeCity].garrison[supportSlot] = -127;
      }
    }

    public void removeCity(int cityIndex)
    {
      // temp stays -1 when the city is not in its side's list, and the side's count is then left
      // unchanged.
      tempCount = -1;
      short side = cities[cityIndex].owner;
      for (int k = 0; k < 30; k++)
      {
        if (sideCities[side][k] == cityIndex)
        {
          tempCount = k;
          sideCities[side][k] = -127;
          break;
        }
      }

      if (tempCount >= 0)
      {
        // Shifts the later entries left, so the list stays packed with -127 after its last entry.
        for (int k = tempCount; k + 1 < 30 &&
                sideCities[side][k + 1] != -127; k++)
        {
          sideCities[side][k] =
                  sideCities[side][k + 1];
          sideCities[side][k + 1] = -127;
        }
        cityCounts[side]--;
      }
      // Must run before resetCity, which zeroes posX and posY.
      clearMapFlag(32, cities[cityIndex].posX,
              cities[cityIndex].posY);
      // Units supported by the city are removed with it.
      for (int k = 0; k < 10; k++)
      {
        tempCount = cities[cityIndex].supported[k];
        if (tempCount != -127)
        {
          removeUnit(tempCount);
        }
        cities[cityIndex].supported[k] = -127;
      }

      if (players[side].capitalX ==
              cities[cityIndex].posX &&
              players[side].capitalY ==
                      cities[cityIndex].posY)
      {
        removeBuilding(cityIndex, 10);
      }
      resetCity(cityIndex);
      if (queueLengths[side] == 0 &&
              cityCounts[side] == 0)
      {
        removeDefeatedSides();
      }
    }

    /**
     * Returns the first free slot, or -127 when all 150 units are alive.
     */
    public int spawnUnit(byte type, byte owner, short x,
            short y)
    {
      int slot;
      for (slot = 0; slot < 150; slot++)
      {
        if (!mapUnits[slot].alive)
        {
          break;
        }
      }

      if (slot == 150)
      {
        slot = -127;
      }
      if (slot != -127)
      {
        mapUnits[slot].type = type;
        mapUnits[slot].owner = owner;
        mapUnits[slot].posX = x;
        mapUnits[slot].posY = y;
        // The first unit on a tile sets 64 and a second sets 128; removeUnit clears them in
        // reverse order.
        if (hasMapFlag(64, x, y))
        {
          setMapFlag(128, x, y);
        } else
        {
          setMapFlag(64, x, y);
        }
        mapUnits[slot].visible = true;
        mapUnits[slot].alive = true;
        mapUnits[slot].orderTurns = 0;
        mapUnits[slot].canAct = true;
        // A value of 2 in unitStats gives 6 move points.
        mapUnits[slot].movePoints = (short) unitStats[type][2];
        mapUnits[slot].movePoints *= 3;
        mapUnits[slot].order = 0;
        mapUnits[slot].targetX = -128;
        mapUnits[slot].targetY = -128;
        mapUnits[slot].command = -128;
        if (owner == 0)
        {
          revealAround(1, x, y);
        }
        enqueueUnit(slot);
        autoEnd = false;
      }
      return slot;
    }

    public void clearPickerList()
    {
      for (int i = 0; i < 10; i++)
      {
        tileUnits[i] = -127;
      }

    }

    public void initCities()
    {
      for (loopIndex = 0; loopIndex < 30; loopIndex++)
      {
        cities[loopIndex] = new Unit(this);
        resetCity(loopIndex);
      }

    }

    public void resetCity(int cityIndex)
    {
      cities[cityIndex].posX = 0;
      cities[cityIndex].posY = 0;
      cities[cityIndex].active = false;
      cities[cityIndex].spare = 0;
      cities[cityIndex].taxLevel = 0;
      cities[cityIndex].size = 0;
      cities[cityIndex].luxuryLevel = 0;
      cities[cityIndex].scienceLevel = 0;
      cities[cityIndex].food = 0;
      cities[cityIndex].shields = 0;
      cities[cityIndex].trade = 0;
      cities[cityIndex].foodStock = 0;
      cities[cityIndex].shieldStock = 0;
      cities[cityIndex].status = 0;
      cities[cityIndex].workers = 0;
      cities[cityIndex].buildMode = 0;
      cities[cityIndex].buildItem = 6;
      cities[cityIndex].buildings = new boolean[13];
      cities[cityIndex].supported = new short[10];
      cities[cityIndex].garrison = new short[10];
      cities[cityIndex].lostWonder = -128;
      cities[cityIndex].celebrating = false;
      for (loopJ = 0; loopJ < 13; loopJ++)
      {
        cities[cityIndex].buildings[loopJ] = false;
      }

      for (loopJ = 0; loopJ < 10; loopJ++)
      {
        cities[cityIndex].supported[loopJ] = -127;
        cities[cityIndex].garrison[loopJ] = -127;
      }

      cities[cityIndex].saturated = false;
    }

    public void clearBuildLists()
    {
      for (loopIndex = 0; loopIndex < 5; loopIndex++)
      {
        for (loopJ = 0; loopJ < 10; loopJ++)
        {
          buildableUnits[loopIndex][loopJ] = -128;
        }

        for (loopJ = 0; loopJ < 28; loopJ++)
        {
          buildableBuildings[loopIndex][loopJ] = -128;
        }

        buildableUnitCounts[loopIndex] = 0;
        buildableBuildingCounts[loopIndex] = 0;
      }

    }

    public byte getTileCity(int x, int y)
    {
      x = wrapX(x);
      if (y < 0 || y >= mapHeight)
      {
        return -128;
      } else
      {
        return tileCity[x][y];
      }
    }

    public void setTileCity(short value, int x, int y)
    {
      x = wrapX(x);
      if (y < 0 || y >= mapHeight)
      {
        return;
      } else
      {
        tileCity[x][y] = (byte) value;
        return;
      }
    }

    // Sums the stats of the owned tiles in the 5x5 area around the city, corners excluded
    public void computeCityYields(int cityIndex)
    {
      cities[cityIndex].food = 0;
      cities[cityIndex].shields = 0;
      cities[cityIndex].trade = 0;
      for (int k = 0; k < 5; k++)
      {
        for (int l = 0; l < 5; l++)
        {
          // The four corners are skipped, leaving 21 tiles.
          if ((k == 0 || k == 4) &&
                  (l == 0 || l == 4))
          {
            continue;
          }
          // A tile counts only if tileCity holds this city's index and flag 256 is set.
          if (getTileCity(cities[cityIndex].posX + (k + -2),
                  cities[cityIndex].posY + (l + -2)) != cityIndex ||
                  !hasMapFlag(256, cities[cityIndex].posX +
                          (k - 2), cities[cityIndex].posY +
                          (l - 2)))
          {
            continue;
          }
          computeTileYield(k + cities[cityIndex].posX +
                  (-2), l + cities[cityIndex].posY +
                  (-2), cityIndex);
          cities[cityIndex].food += tileFood;
          cities[cityIndex].shields += tileShields;
          cities[cityIndex].trade += tileTrade;
        }

      }

      // These figures read city 0 and player 0 whatever i is. With trade 50, luxury rate 2 and
      // tax rate 5, cityLuxury is 10, cityTax is 25 and cityScience is 15.
      cityLuxury = (cities[0].trade * 10 *
              players[0].luxuryRate) / 100;
      cityTax =
              (cities[0].trade * 10 *
                      players[0].taxRate) / 100;
      cityScience =
              (cities[0].trade - cityLuxury) - cityTax;
    }

    /**
     * Replaces the first %...% section. Without replacement, the text between the signs is kept
     * and the signs are dropped, so "Go to %X% now" becomes "Go to X now". With replacement "Y", it
     * becomes "Go to Y now". The string must hold two % signs, and the result is also left in tempText.
     */
    public String replacePlaceholder(String text, String replacement)
    {
      tempText = null;
      int i = text.indexOf("%");
      if (replacement == null)
      {
        if (i == 0)
        {
          tempText =
                  (new StringBuffer())
                          .append(text.substring(i + 1, text.indexOf("%", i + 1)))
                          .append(text.substring(text.indexOf("%", i + 1) + 1))
                          .toString();
        } else
        {
          tempText =
                  (new StringBuffer())
                          .append(text.substring(0, i))
                          .append(text.substring(i + 1, text.indexOf("%", i + 1)))
                          .append(text.substring(text.indexOf("%", i + 1) + 1))
                          .toString();
        }
        return tempText;
      }
      if (i == 0)
      {
        tempText =
                (new StringBuffer()).append(replacement)
                        .append(text.substring(text.indexOf("%", i + 1) + 1))
                        .toString();
      } else
      {
        tempText = text.substring(0, i);
        tempText =
                (new StringBuffer()).append(tempText).append(replacement)
                        .append(text.substring(text.indexOf("%", i + 1) + 1))
                        .toString();

      }
      return tempText;
    }

    public void showMessage(int choice) {
        // The text is wrapped to 135 pixels with " &" appended. The result is kept in messageLineCount,
        // and confirmation messages later add 3 to it. savedText stays set until paint clears it,
        // which blocks runEvent in the meantime.
        this.messageLineCount = this.wrapText(message + " &", true, 135);
        savedText = message;
        message = null;
        if (this.confirmMode) {
            this.confirmPrompt = true;
        }
        if (choice != -1) {
            // -1 skips the scene change; 0, 1 and 2 open scenes 33, 34 and 35.
            changeScene(33 + choice);
        }
    }

    /**
     * Resets the event scan so the run loop starts again from the first queued unit. The count is
     * raised before the store, so a unit whose count is -1 (empty) stores its first event at index
     * 0. Only indices up to 9 are written; past that the count still grows but the value is
     * dropped.
     */
    public void pushEvent(int cityIndex, int eventCode) {
        if (cityIndex >= 0) {
            this.eventScanIndex = 0;
            this.lastEventIndex[cityIndex]++;
            if (this.lastEventIndex[cityIndex] < 10) {
                this.cityEvents[cityIndex][this.lastEventIndex[cityIndex]] = eventCode;
            }
        }
    }

    /**
     * Shows at most one queued event per call. While savedText is non-null a message is still on
     * screen, and nothing happens. paint clears savedText only on screens other than 26 and 33 to
     * 39, so events wait until the message screen is left.
     */
    public void runEvent(int cityIndex) {
        int slot = this.lastEventIndex[cityIndex];
        String cityName = this.cityNames[this.cities[cityIndex].nameGroup][this.cities[cityIndex].nameIndex];
        if (this.cities[cityIndex].nameSuffix > 0) {
            cityName = cityName + (this.cities[cityIndex].nameSuffix + 1);
        }
        if (savedText == null) {
            // A negative count means the unit's queue is empty. Mark it empty and move the scan on
            // to the next unit.
            if (slot < 0) {
                this.lastEventIndex[cityIndex] = -1;
                this.eventScanIndex++;
                return;
            }
            this.busy = true;
            this.confirmMode = false;
            // Remember the screen to return to, but never one of the message screens 33 to 35, so
            // one message shown over another still returns to the original screen.
            if ((screenState != 34) && (screenState != 33) && (screenState != 35)) {
                this.messageReturnScene = screenState;
            }
            this.messageLineCount = 0;
            // The code range picks the message screen. Codes below 50 finish with choice 1 (scene
            // 34), 50 to 99 with choice 0 (scene 33), and 100 and up with choice 2 (scene 35).
            if (this.cityEvents[cityIndex][slot] < 50) {
                switch (this.cityEvents[cityIndex][slot]) {
                    case 1:
                        this.message = this.replacePlaceholder(this.messages[11], cityName);
                        this.confirmMode = true;
                        break;
                    case 3:
                        this.message = this.messages[12];
                        this.confirmMode = true;
                        break;
                    case 4:
                        this.message = this.replacePlaceholder(this.messages[13], cityName);
                        this.confirmMode = true;
                        break;
                    case 5:
                        this.message = this.replacePlaceholder(this.messages[14], null);
                        this.message = this.replacePlaceholder(this.message, null);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // Codes 6 to 10 map onto rows 0 to 4 of obsoleteWonders; for example, code 8
                        // reads row 2.
                        this.message = this.replacePlaceholder(this.messages[14], this.advanceNames[this.obsoleteWonders[this.cityEvents[cityIndex][slot] - 6][1]]);
                        this.message = this.replacePlaceholder(this.message, this.wonderNames[this.obsoleteWonders[this.cityEvents[cityIndex][slot] - 6][0]]);
                        break;
                    case 11:
                        this.message = this.messages[28];
                        this.confirmMode = true;
                        break;
                    case 18:
                        this.message = this.replacePlaceholder(this.messages[30], cityName);
                        break;
                    case 19:
                        this.message = this.replacePlaceholder(this.messages[24], this.wonderNames[this.cities[cityIndex].lostWonder]);
                        this.message = this.replacePlaceholder(this.message, cityName);
                        this.confirmMode = true;
                        // Cleared to -128 after being reported, so this city is not named again
                        // for the unit.
                        this.cities[cityIndex].lostWonder = -128;
                        break;
                    case 20:
                        this.message = this.messages[26];
                        break;
                    case 21:
                        this.message = this.replacePlaceholder(this.messages[27], this.buildingNames[this.soldBuilding]);
                        this.message = this.replacePlaceholder(this.message, cityName);
                        break;
                }
                this.showMessage(1);
                if (this.confirmMode) {
                    this.messageLineCount += 3;
                }
            } else if (this.cityEvents[cityIndex][slot] < 100) {
                switch (this.cityEvents[cityIndex][slot]) {
                    case 50:
                        if (this.cities[cityIndex].buildMode == 0) {
                            this.message = this.unitTypeNames[this.cities[cityIndex].buildItem];
                        } else if (this.cities[cityIndex].buildMode == 1) {
                            this.message = this.buildingNames[this.cities[cityIndex].buildItem];
                        } else if (this.cities[cityIndex].buildMode == 2) {
                            this.message = this.wonderNames[this.cities[cityIndex].buildItem];
                        }
                        // For kinds other than 0 the target is replaced by kind 2, index -127 once
                        // it has been reported.
                        if (this.cities[cityIndex].buildMode != 0) {
                            this.cities[cityIndex].buildMode = 2;
                            this.cities[cityIndex].buildItem = -127;
                        }
                        this.message = this.replacePlaceholder(this.messages[0], this.message);
                        this.confirmMode = true;
                        break;
                    case 51:
                        this.message = this.messages[1];
                        break;
                    case 69:
                        this.message = this.replacePlaceholder(this.messages[8], cityName);
                        break;
                }
                this.showMessage(0);
                if (this.confirmMode) {
                    this.messageLineCount += 3;
                }
            } else {
                switch (this.cityEvents[cityIndex][slot]) {
                    case 100:
                        this.message = this.replacePlaceholder(this.messages[33], this.advanceNames[this.lastAdvance]);
                        this.messageReturnScene = 26;
                        break;
                    case 102:
                        this.message = this.replacePlaceholder(this.messages[34], this.labels[97]);
                        this.message = this.replacePlaceholder(this.message, cityName);
                        break;
                    case 103:
                        this.message = this.replacePlaceholder(this.messages[34], this.labels[98]);
                        this.message = this.replacePlaceholder(this.message, cityName);
                        break;
                    case 104:
                        this.loopJ = 0;
                        this.loopIndex = 0;
                        // Sums 100 + 250·i for each bonus round and then divides by 100. For
                        // example, 3 rounds give 100 + 350 + 600 = 1050, which becomes 10; 0
                        // rounds give 0.
                        while (this.loopIndex < this.populationMilestones) {
                            this.loopJ += (100 + (this.loopIndex * 250));
                            this.loopIndex++;
                        }
                        this.loopJ /= 100;
                        this.message = this.replacePlaceholder(this.messages[35], this.nationNames[this.players[0].faction]);
                        this.message = this.replacePlaceholder(this.message, "" + this.loopJ);
                        break;
                    case 105:
                        this.loopIndex = 0;
                        // Consumes the first set flag only; the player at that index is the one
                        // named in the message.
                        while (this.loopIndex < this.sideCount) {
                            if (this.eliminatedSides[this.loopIndex]) {
                                this.eliminatedSides[this.loopIndex] = false;
                                break;
                            }
                            this.loopIndex++;
                        }
                        this.message = this.replacePlaceholder(this.messages[36], this.nationNames[this.players[this.loopIndex].faction]);
                        break;
                    case 106:
                        if (this.pendingFreeAdvances > 0) {
                            this.loopIndex = 0;
                            // Looks through slots 0 to 42 for one that player 0 has not revealed
                            // but at least two other players have. The first such slot is granted
                            // to player 0, the lists are rebuilt, and it becomes lastAdvance. When
                            // pendingFreeAdvances is 0, lastAdvance keeps its previous value.
                            while (this.loopIndex < 43) {
                                this.attempts = 0;
                                if (!this.hasAdvance(0, this.loopIndex, false)) {
                                    this.loopJ = 0;
                                    while (this.loopJ < this.sideCount) {
                                        if ((this.loopJ != 0) && this.hasAdvance(this.loopJ, this.loopIndex, false)) {
                                            this.attempts++;
                                            if (this.attempts > 1) {
                                                this.knownAdvances[0][this.loopIndex] = true;
                                                this.researchable[0][this.loopIndex] = false;
                                                this.listBuildableUnits(0);
                                                this.listBuildableImprovements(0, -1);
                                                this.lastAdvance = this.loopIndex;
                                                break;
                                            }
                                        }
                                        this.loopJ++;
                                    }
                                    // attempts reaches 2 only when a slot was granted, so this
                                    // ends the outer scan after the first grant.
                                    if (this.attempts == 2) {
                                        break;
                                    }
                                }
                                this.loopIndex++;
                            }
                            this.pendingFreeAdvances--;
                        }
                        this.message = this.replacePlaceholder(this.messages[37], this.advanceNames[this.lastAdvance]);
                        break;
                    case 107:
                        this.loopIndex = 0;
                        // Takes the first of the 14 cells whose second field is positive, then
                        // resets it to state 1 with owner -127 so it is reported once.
                        while (this.loopIndex < 14) {
                            if (this.wonderStates[this.loopIndex][1] > 0) {
                                break;
                            }
                            this.loopIndex++;
                        }
                        this.message = this.replacePlaceholder(this.messages[38], this.nationNames[this.players[this.wonderStates[this.loopIndex][1]].faction]);
                        this.message = this.replacePlaceholder(this.message, this.wonderNames[this.loopIndex]);
                        this.wonderStates[this.loopIndex][0] = 1;
                        this.wonderStates[this.loopIndex][1] = -127;
                        break;
                }
                this.showMessage(2);
            }
            // -127 marks this queue entry as already shown.
            this.cityEvents[cityIndex][slot] = -127;
        }
    }

    public void run() {
        if (screenState <= 4) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        splashStartMillis = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        while (true) {
            try {
                // Every pass sleeps here and again before input handling, so each pass takes at
                // least 20 ms, or 110 ms in fast mode.
                if ((selectionState == 1) && orderMenuOpen) {
                    Thread.sleep(100);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
            }
            // Loading screen: one step per pass until loadProgress reaches 24. Only the bar's area
            // is repainted, and continue skips the rest of the pass.
            if (screenState == 5) {
                if (loadProgress >= 24) {
                    changeScene(6);
                    continue;
                }
                advanceLoadProgress(loadStep);
                loadStep++;
                repaint(32, 83, 143, 40);
                continue;
            } else if (screenState == 41) {
                // After loading, go to scene 14 only when hasSavedGame is set and startChoice is 1;
                // otherwise go to scene 9.
                if (loadProgress >= 24 ) {
                    if(this.hasSavedGame && startChoice == 1 )
                        changeScene(14);
                    else
                        changeScene(9);
                } else {
                    loadImageSlot(loadStep);
                    loadStep++;
                    repaint();
                }
            }
            // Splash screens 2, 3 and 4 each stay for 2500 ms, then advance by one; leaving 4
            // enters the loading screen 5.
            if (screenState >= 2 && screenState <= 4) {
                nowMillis = System.currentTimeMillis();
                if ((nowMillis - splashStartMillis) >= 2500) {
                    changeScene(++screenState);
                    splashStartMillis = System.currentTimeMillis();
                }
            }

            // eventScanIndex 30 marks the queue as done. pushEvent sets it back to 0 so the queue is
            // scanned again. No event is processed while another is busy or input is blocked.
            if (screenState == 14 && eventScanIndex < 30 && !eventAccepted && !busy) {
                while (sideCities[0][eventScanIndex] == -127) {
                    if (eventScanIndex >= cityCounts[0]) {
                        eventScanIndex = 30;
                        focusNextUnit(true);
                        break;
                    }
                }
                if (eventScanIndex < cityCounts[0]) {
                    runEvent(sideCities[0][eventScanIndex]);
                }
            }

            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            // -2000 means no key is waiting. The key is handled on this thread and then cleared,
            // so each press is dispatched once.
            if (this.keyCode != -2000) {
                this.handleInput();
                this.keyCode = -2000;
            }
            switch (screenState) {
                case 14:
                    if (this.selectionState == 1 ) {
                        if (!this.moveInProgress) {
                            if (this.mapUnits[this.selectedIndex].order == 6 && mapUnits[selectedIndex].alive && mapUnits[selectedIndex].canAct
                                    && this.mapUnits[this.selectedIndex].movePoints > 0
                                    && (this.mapUnits[this.selectedIndex].posX != this.mapUnits[this.selectedIndex].targetX
                                    || this.mapUnits[this.selectedIndex].posY != this.mapUnits[this.selectedIndex].targetY)) {
                                this.moveTowards(this.selectedIndex, this.mapUnits[this.selectedIndex].targetX, this.mapUnits[this.selectedIndex].targetY);
                                this.idle = false;
                            }
                        } else if (this.trailPoints[2][0] == 0 && this.trailPoints[2][1] == 0) {
                            this.updateMovement();
                        }
                    }
                    this.dirty = true;
                    break;
                // Screen 27 is a one-pass setup of the unit panel that switches straight to scene
                // 25.
                case 27:
                    this.computeCityYields(this.selectedIndex);
                    this.computeCityTradeAndHappiness(this.selectedIndex);
                    this.listBuildableImprovements(this.cities[this.selectedIndex].owner, this.selectedIndex);
                    this.currentBuildRow = this.indexOfValue(this.cities[this.selectedIndex].buildMode, this.cities[this.selectedIndex].buildItem);
                    this.scrollToTile(this.cities[this.selectedIndex].posX, this.cities[this.selectedIndex].posY);
                    this.focusIndex = 0;
                    this.cellX = 2;
                    this.cellY = 2;
                    this.menuSel = 1;
                    this.actionIndex = 0;
                    this.textColor = 16777215;
                    changeScene(25);
                    this.autoEnd = false;
                    break;
                case 29:
                    stepSequence();
                    break;
                default:
                    break;
            }
            if (this.dirty) {
                this.dirty = false;
                repaint();
                serviceRepaints();
            }

            animFrame++;
            // 1500 passes of at least 20 ms each is about 30 seconds or more before the reset is
            // scheduled.
            if (autosaveOn && screenState == 14 ) {
                autosaveTicks++;
                if (autosaveTicks >= 1500) {
                    gameOverFlag = 0;
                    saveInPlace = false;
                    scheduleSave(false, false);
                    autosaveTicks = 0;
                }
            }
            // Requests collection once more than 700 KB of the heap is in use.
            if (((runtime.totalMemory() - runtime.freeMemory()) / 1024) > 700) {
                System.gc();
            }
        }
    }

    public synchronized void scheduleSave(boolean fresh, boolean settingsOnly) {
        // SaveTask runs about 50 ms later on the game's timer thread rather than the game loop.
        timer.schedule(new SaveTask(this, fresh,settingsOnly), 50);
    }

    public void drawFrame() {
        this.paintBoard();
        this.drawCities();
        this.drawMapUnits();
        this.drawTopBar();
        this.drawBottomBar();
    }

    public void drawCityName() {
        this.tempCount = this.getCityAt(this.cursorX, this.cursorY);
        this.tempText = this.cityNames[this.cities[this.tempCount].nameGroup][this.cities[this.tempCount].nameIndex];
        // Serials above 0 are shown one higher. For example, serial 1 appends "2" to the name, and
        // serial 0 adds nothing.
        if (this.cities[this.tempCount].nameSuffix > 0) {
            this.tempText += (this.cities[this.tempCount].nameSuffix + 1);
        }
        this.graphics.setColor(0);
        // A black strip across the full 176-pixel width, two pixels taller than a text line, with
        // the name centred in it.
        this.graphics.fillRect(0, 0, 176, (this.lineHeight + 2));
        this.textColor = 0xFFFFFF;
        this.drawText(tempText, 88, (0 + ((lineHeight + 2) / 2)), 3);
        this.tempText = null;
    }

    @Override
    public void paint(Graphics graphics) {
        // Screen 0 paints nothing at all.
        if (screenState == 0) {
            return;
        }
        // The Graphics from the first paint call is kept and used by every drawing helper.
        if (this.graphics == null) {
            this.graphics = graphics;
        }
        try {
            // Dialog and overlay screens keep what is already drawn; every other screen is cleared
            // to black first, and savedText is released.
            if (screenState != 33 && screenState != 34 && screenState != 35 && 
            		screenState != 26 && 
            		(screenState < 36 || screenState > 39) ) {
                if (this.fontDirty) {
                    this.fontDirty = false;
                    this.graphics.setFont(this.font);
                }
                if (screenState != 29 || this.unitMoveVisible) {
                    fillScreen(0x000000);
                } else if (screenState == 31) {
                    this.drawFrame();
                }
                this.savedText = null;
            }
            // screens that break out of the switch normally go on to draw the board and its overlays
            board: {
                switch (screenState) {
                    case 2:
                    case 3:
                    case 4:
                        fillScreen(0xFFFFFF);
                        this.drawSplash();
                        break board;
                    case 5:
                        this.drawProgressBar();
                        break board;
                    case 6:
                        this.drawTitleScreen();
                        break board;
                    case 41:
                        this.drawLoadingScreen();
                        break board;
                    case 8:
                        this.drawNewGameBox();
                        break board;
                    case 9:
                        this.drawDifficultyMenu();
                        break board;
                    case 19:
                        this.drawScoreTable();
                        break board;
                    case 10:
                        this.drawMapChoiceMenu();
                        break board;
                    case 7:
                        this.drawMainMenu();
                        break board;
                    case 20:
                        this.drawSettingsMenu();
                        break board;
                    case 11:
                        this.drawNationCountMenu();
                        break board;
                    case 12:
                        this.drawNationMenu();
                        break board;
                    case 22:
                        this.drawAboutScreen();
                        break board;
                    case 30:
                        this.drawWorldMap();
                        break board;
                    case 21:
                        this.mainMenuIndex = 3;
                        this.drawHeader();
                        if (this.helpPage < this.helpItemPages) {
                            this.drawPageItems();
                        } else {
                            this.drawPageText();
                        }
                        this.drawPageIndicator();
                        break board;
                    case 14:
                        break;
                    case 26:
                        this.drawAdvanceChoice();
                        break board;
                    case 27:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 192, 176, 12);
                        break board;
                    case 25:
                        this.drawCityScreen();
                        this.drawBottomBar();
                        break board;
                    // Outside scrolling, screen 29 returns without drawing anything, not even the
                    // bottom bar.
                    case 29:
                        if (this.unitMoveVisible) {
                            break;
                        }
                        return;
                    case 31:
                        switch (this.dialogMode) {
                            case 1:
                            case 7:
                                this.drawGameMenu();
                                break;
                            case 2:
                                this.drawGovernmentDialog();
                                break;
                            case 3:
                                this.drawReportPanel();
                                break;
                        }
                        break board;
                    case 34:
                    case 33:
                        this.drawMessageDialog();
                        break board;
                    case 35:
                        this.drawTextBox();
                        break board;
                    case 36:
                    case 37:
                    case 38:
                        this.drawDescriptionLines();
                        break board;
                    case 39:
                        this.drawDefeatBox();
                        break board;
                    default:
                        break board;
                }
                this.drawFrame();
                this.drawPending = false;
                if (this.showCityName) {
                    this.drawCityName();
                }
                if (this.selectedIndex != -127 && this.moveInProgress && (this.attackReady || this.trailPoints[2][0] != 0 || this.trailPoints[2][1] != 0)) {
                    this.drawMovingUnit();
                }
                // When idle, the cursor blinks: it is drawn on 2 of every 4 frames.
                if ((!moveInProgress) && (autoEnd || (turnSide == 0 && animFrame % 4 < 2 && !this.pickerOpen))) {
                    this.drawCursor();
                }
                if (this.selectionState == 1 && this.orderMenuOpen) {
                    this.drawOrdersPanel();
                }
                if (this.pickerOpen) {
                    this.drawUnitMenu();
                }
            }
            // The bottom bar is drawn on every screen except the splash and loading screens 1 to
            // 5.
            if (screenState != 2 && screenState != 3 && screenState != 4 && screenState != 5 && screenState != 1) {
                this.drawBottomBar();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets menuX to the left edge that centres the widest of count labels on x 88. For example, a
     * widest label of 60 pixels gives 58.
     */
    public void computeMenuX(int first, int count) {
        this.menuX = this.font.stringWidth(this.labels[first]);
        for (int k = 1; k < count; k++) {
            int width;
            if ((width = this.font.stringWidth(this.labels[first + k])) > this.menuX) {
                this.menuX = width;
            }
        }
        this.menuX = 88 - this.menuX / 2;
    }

    // overview map: one cell per tile, columns wrap around the map width
    public void drawWorldMap() {
        this.frameCounter = -1;
        this.dataPointer = 0;
        // attempts is the cell size in pixels. About half the map width plus 20 columns is shown
        // across 352 / 2 = 176 pixels. The size is then reduced until the whole height fits within
        // 191 pixels. For example, a width of 44 and a height of 30 give 8, then 6, because 6·30 =
        // 180. mapWidth must be positive.
        this.attempts = 352 / this.mapWidth;
        while (this.attempts * this.mapHeight > 191) {
            this.attempts--;
        }
        // Centres a strip half the map wide, then shifts it 20 pixels left to make room for the
        // extra columns.
        this.dataPointer = (176 - this.attempts * this.mapWidth / 2) / 2;
        this.dataPointer -= 20;
        // Starts 154 / (2·cell) columns left of scrollX. With 6-pixel cells that is 12 columns.
        this.byteCount = this.scrollX - 154 / (2 * this.attempts);
        this.byteCount = this.wrapX(this.byteCount);
        if (this.byteCount >= this.mapWidth) {
            this.byteCount -= this.mapWidth;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.mapWidth / 2 + 20) {
            if (this.byteCount >= this.mapWidth) {
                this.byteCount = 0;
            }
            if (this.byteCount == this.scrollX) {
                this.frameCounter = this.loopIndex;
            }
            this.loopJ = 0;
            while (this.loopJ < this.mapHeight) {
                this.tempCount = this.getTerrain(this.byteCount, this.loopJ);
                this.graphics.setColor(0x44BB53);
                // Tiles without flag 512 are black. Flag 32 shows the colour of the faction owning
                // the unit on that tile. Terrain 3 or 16 is blue, and everything else is green.
                if (!this.hasMapFlag(512, this.byteCount, this.loopJ)) {
                    this.graphics.setColor(0);
                } else if (this.hasMapFlag(32, this.byteCount, this.loopJ)) {
                    this.cursorPixelX = 0;
                    while (this.cursorPixelX < 30 && (this.cities[this.cursorPixelX].posX != this.byteCount || this.cities[this.cursorPixelX].posY != this.loopJ)) {
                        this.cursorPixelX++;
                    }
                    this.graphics.setColor(this.colors[this.players[this.cities[this.cursorPixelX].owner].faction]);
                } else if (this.tempCount == 16 || this.tempCount == 3) {
                    this.graphics.setColor(0x0000FF);
                }
                this.graphics.fillRect(0 + this.dataPointer + this.loopIndex * this.attempts, 0 + this.loopJ * this.attempts, this.attempts, this.attempts);
                this.loopJ++;
            }
            this.byteCount++;
            this.loopIndex++;
        }
        this.graphics.setColor(0xFFFFFF);
        // An 11-by-11-cell frame marks the current view around scrollX and scrollY.
        this.graphics.drawRect(0 + this.dataPointer + this.frameCounter * this.attempts, 0 + this.scrollY * this.attempts, 11 * this.attempts, 11 * this.attempts);
    }

    public void drawRoundPanel(int x, int y, int width) {
        int panelHeight = lineHeight;
        graphics.setColor(0x3A0209);

        graphics.fillRoundRect(x, y, width, panelHeight, 9, 9);
        graphics.setColor(0x6F3A18);
        // The outline is offset one pixel up and left of the fill.
        graphics.drawRoundRect(x - 1, y - 1, width, panelHeight, 9, 9);
    }

    public void drawSplash() {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillRect(0, 0, 176, 204);
        if (screenState == 2) {
            // Anchor 20 is TOP|LEFT, so the image's top-left corner is placed to centre it at (88,
            // 102).
            this.graphics.drawImage(this.firstSplash, 88 - this.firstSplash.getWidth() / 2, 102 - this.firstSplash.getHeight() / 2, 20);
        } else if (screenState == 3) {
            this.graphics.drawImage(this.secondSplash, 88 - this.secondSplash.getWidth() / 2, 102 - this.secondSplash.getHeight() / 2, 20);
        } else if (screenState == 4) {
            this.graphics.drawImage(this.thirdSplash, 88 - this.thirdSplash.getWidth() / 2, 102 - this.thirdSplash.getHeight() / 2, 20);
        }
    }

    public void drawProgressBar() {
        this.tempCount = 0;
        this.cursorPixelX = 231;
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 204);
        this.textColor = 0x000000;
        this.drawText(this.labels[101], 88, 90 - this.lineHeight * 1, 17);
        // Bar length is loadProgress·1024/231. The final progress of 24 gives 24576/231 = 106, the
        // width of the frame drawn below.
        this.tempCount = this.loadProgress * 1024 / this.cursorPixelX;
        this.loopIndex = 0;
        while (this.loopIndex < 6) {
            this.graphics.setColor(this.barColors[this.loopIndex]);
            this.graphics.drawLine(33, 91 + this.lineHeight * 1 + this.loopIndex, 33 + this.tempCount, 91 + this.lineHeight * 1 + this.loopIndex);
            ++this.loopIndex;
        }
        this.graphics.setColor(0x3E020A);
        this.graphics.drawRoundRect(33, 90 + this.lineHeight * 1, 106, 6, 7, 5);
    }

    public void drawTitleScreen() {
        if (this.imgLogo != null) {
            // 2|1 centres the logo both ways at (88, 90).
            this.graphics.drawImage(this.imgLogo, 88, 90, 2 | 1);
        }
        this.textColor = 0xFFFFFF;
    }

    public void drawLoadingScreen() {
        this.textColor = 0xFFFFFF;
        this.drawTiledBox(176, 180);
        
        this.tempCount = 0;
        this.cursorPixelX = 231;
        this.drawText(this.labels[101], 88, 90 - this.lineHeight * 1, 17);
        // Same scale as drawProgressBar: a progress of 24 fills all 106 pixels of the frame.
        this.tempCount = this.loadProgress * 1024 / this.cursorPixelX;
        this.loopIndex = 0;
        while (this.loopIndex < 6) {
            this.graphics.setColor(this.barColors[this.loopIndex]);
            this.graphics.drawLine(33, 91 + this.lineHeight * 1 + this.loopIndex, 33 + this.tempCount, 91 + this.lineHeight * 1 + this.loopIndex);
            ++this.loopIndex;
        }
        this.graphics.setColor(0x3E020A);
        this.graphics.drawRoundRect(33, 90 + this.lineHeight * 1, 106, 6, 7, 5);
    }

    public void drawTiledBox(int width, int height) {
        this.tempCount = 20;
        this.cursorPixelX = 20;
        // Tile counts round up to cover the box. The last column and row are cut to the remainder.
        // For example, width 176 needs 9 tiles, and the last is 20 - (180 - 176) = 16 pixels wide.
        int horizontalTiles = (width / 20) + (((width % 20) == 0) ? 0 : 1);
        int verticalTiles = (height / 20) + (((height % 20) == 0) ? 0 : 1);
        this.loopIndex = 0;
        while (this.loopIndex < verticalTiles) {
            this.cursorPixelX = 20;
            if (this.loopIndex == verticalTiles - 1) {
                this.tempCount = 20 - (20 * 1 * verticalTiles - height);
            }
            this.loopJ = 0;
            while (this.loopJ < horizontalTiles) {
                if (this.loopJ == horizontalTiles - 1) {
                    this.cursorPixelX = 20 - (20 * 1 * horizontalTiles - width);
                }
                this.drawClippedImage(this.arrowSheet, (88 - width / 2) + (this.loopJ * 20), (90 - height / 2) + 3 + this.loopIndex * 20, 0, 0, this.cursorPixelX, this.tempCount);
                ++this.loopJ;
            }
            ++this.loopIndex;
        }

        this.graphics.setColor(0x694522);
        // The borders extend 5 pixels below the given height, and the tiles start 3 pixels down,
        // to match.
        this.graphics.drawRect(88 - width / 2, 90 - height / 2, width - 1, height - 1 + 5);
        this.graphics.setColor(0x885D36);
        this.graphics.drawRect(88 - width / 2 + 1, 90 - height / 2 + 1, width - 3, height - 3 + 5);
        this.graphics.setColor(0x4B2F15);
        this.graphics.drawRect(88 - width / 2 + 2, 90 - height / 2 + 2, width - 5, height - 5 + 5);
        // The four 7-by-7 corners are taken from arrowSheet at x 21, 29, 37 and 45.
        this.drawClippedImage(this.arrowSheet, 88 - width / 2, 90 - height / 2, 21, 0, 7, 7);
        this.drawClippedImage(this.arrowSheet, 81 + width / 2, 90 - height / 2, 21 + 8, 0, 7, 7);
        this.drawClippedImage(this.arrowSheet, 88 - width / 2, 88 + height / 2, 21 + 16, 0, 7, 7);
        this.drawClippedImage(this.arrowSheet, 81 + width / 2, 88 + height / 2, 21 + 24, 0, 7, 7);
    }

    public void drawTitleBar(int y, int width) {
        this.graphics.setColor(0x3A0209);
        // The bar is centred across the 176-pixel screen, with a 6-by-6 arrow inset at each end.
        this.graphics.fillRect((176 - width) / 2, y, width, this.lineHeight + 4);
        this.graphics.setColor(0x1A0104);
        this.graphics.drawRect((176 - width) / 2, y, width - 1, this.lineHeight + 3);
        this.drawClippedImage(this.arrowSheet, (176 - width) / 2 + 2, (y + ((this.lineHeight - 2) / 2)), 21, 8, 6, 6);
        this.drawClippedImage(this.arrowSheet, (176 - width) / 2 + width - 8, (y + ((this.lineHeight - 2) / 2)), 21, 8, 6, 6);
    }

    public void drawMainMenu() {
        // A negative menuX means the column has not been measured yet.
        if (this.menuX < 0) {
            this.computeMenuX(0, 6);
        }
        this.drawTiledBox(176, 180);
        this.loopIndex = 0;
        while (this.loopIndex <= 5) {
            if (screenState == 7 && this.loopIndex == this.mainMenuIndex) { //highlight
                // << binds looser than -, so the width is (88 - menuX)·2 + 10. For example, menuX
                // 58 gives a 70-pixel highlight starting at 53.
                this.drawRoundPanel(this.menuX - 5, 35 + this.loopIndex * 20, (88 - this.menuX << 1) + 10);
            }
            this.drawText(this.labels[0 + this.loopIndex], 88, 35 + this.loopIndex * 20, 17);
            ++this.loopIndex;
        }
    }

    public void drawGameMenu() {
        tempText = "";
        // A negative menuX means the left edge is not yet computed. computeMenuX gets the
        // same first label index and count the loop draws, and the result is kept across frames
        // until menuX goes negative again.
        if (menuX < 0) {
            computeMenuX(6, 7);
        }
        drawTiledBox(176, 180);
        textColor = 0xFFFFFF;
        // The selected item is left out here and drawn after the highlight panel so its text sits
        // on top.
        for (loopIndex = 0; loopIndex <= 6; loopIndex++) {
            if (loopIndex != menuIndex) {
                drawText(labels[6 + loopIndex], 88, 25 + 20 * loopIndex, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Shift binds looser than minus, so the width is (88 - menuX) * 2 + 10. The panel then
        // runs from menuX - 5 to 181 - menuX, centred on x = 88; menuX 40 gives a 106-pixel panel
        // from 35 to 141.
        drawRoundPanel(menuX - 5, 25 + menuIndex * 20, (88 - menuX << 1) + 10);
        drawText(labels[6 + menuIndex], 88, 25 + 20 * menuIndex, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows labels[33] alone in a box 20 pixels wider than the text and two lines tall, centred at
     * (88, 92).
     */
    public void drawDefeatBox() {
        drawFrame();
        drawTiledBox(font.stringWidth(labels[33]) + 20, lineHeight << 1);
        drawText(labels[33], 88, 92, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Shows messageLineCount '&'-terminated lines of savedText in a box one line taller than the text.
     */
    public void drawDescriptionLines() {
        drawFrame();
        drawTiledBox(176, lineHeight * (messageLineCount + 1));
        // Starts at -1 because the start argument's pre-increment is evaluated before the end
        // argument reassigns dataPointer to the next '&'. The first line therefore begins at index
        // 0 and each later line just past the previous '&'. savedText must hold at least messageLineCount
        // '&'-terminated lines, or indexOf returns -1 and substring throws.
        dataPointer = -1;
        for (loopIndex = 0; loopIndex < messageLineCount; loopIndex++) {
            // each line of savedText ends with '&'
            tempText = savedText.substring(++dataPointer, dataPointer = savedText.indexOf("&", dataPointer));
            drawText(tempText, 25, 90 - (lineHeight + 1) * messageLineCount / 2 + loopIndex * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * dialogType picks the content: -1 is a two-item list from labels 24 and 25 selected by
     * governmentCursor, 0 is the level settings with bars, and 1 is a list of names filtered by their
     * revealed flags.
     */
    public void drawGovernmentDialog() {
        tempText = null;
        drawTiledBox(176, 180);
        switch (dialogType) {
            case -1:
                if (menuX < 0) {
                    computeMenuX(24, 2);
                }
                textColor = 0xFFFFFF;
                for (loopIndex = 0; loopIndex <= 1; loopIndex++) {
                    drawText(labels[24 + loopIndex], 88, 48 + 20 * loopIndex, Graphics.HCENTER | Graphics.TOP);
                }
                // Every label is drawn once above; the panel then covers the selected one, so it
                // is drawn again on top.
                drawRoundPanel(menuX - 5, 48 + governmentCursor * 20, (88 - menuX << 1) + 10);
                drawText(labels[24 + governmentCursor], 88, 48 + 20 * governmentCursor, Graphics.HCENTER | Graphics.TOP);
                break;
            case 0:
                // Top of a block about seven lines tall centred on y = 90; lineHeight 12 gives 90
                // - 42 + 6 = 54.
                tempCount = 90 - lineHeight * 7 / 2 + 6;
                graphics.setColor(0);
                graphics.fillRoundRect(32, tempCount - 3, 113, (lineHeight << 2) + 6, 10, 10);
                graphics.setColor(0);
                graphics.fillRoundRect(32, tempCount + (lineHeight << 2) + 9, 113, (lineHeight << 1) + 6, 10, 10);
                // Only rows 0 and 1 can be highlighted. labels[36] is always drawn grey, and the
                // arrows only reach the first two rows.
                if(subDialogRow == 0) textColor=0xFFFF00; else textColor=0xFFFFFF;
                drawText(labels[35], 40, tempCount - 7 + lineHeight, Graphics.TOP | Graphics.LEFT);
                if(subDialogRow == 1) textColor=0xFFFF00; else textColor=0xFFFFFF;
                drawText(labels[34], 40, tempCount - 7 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
                textColor=0xC0C0C0;
                drawText(labels[36], 40, tempCount - 7 + lineHeight * 6, Graphics.TOP | Graphics.LEFT);

                // Each level is shown as tenths of 100, so a step is 10%. The percent text is
                // centred at 70 + level * 5; level 6 puts "60%" at x 100, resting on the bar's top
                // edge.
                drawProgressBar(100, players[0].luxuryRate * 10, 70, tempCount + lineHeight * 3 + 1, 63, 6);
                drawProgressBar(100, players[0].taxRate * 10, 70, tempCount + lineHeight + 1, 63, 6);
                drawProgressBar(100, players[0].scienceRate * 10, 70, tempCount + lineHeight * 6 + 1, 63, 6);
                textColor = 0xFFFFFF;
                drawText("" + players[0].luxuryRate * 10 + "%", 70 + players[0].luxuryRate * 5, tempCount + lineHeight * 3, Graphics.BOTTOM | Graphics.HCENTER);
                drawText("" + players[0].taxRate * 10 + "%", 70 + players[0].taxRate * 5, tempCount + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                drawText("" + players[0].scienceRate * 10 + "%", 70 + players[0].scienceRate * 5, tempCount + lineHeight * 6, Graphics.BOTTOM | Graphics.HCENTER);
                // The arrow pair frames the selected row. Rows are two lineHeights apart, starting
                // one lineHeight below tempCount.
                drawClippedImage(arrowImage, 22, tempCount + lineHeight - 2 + (lineHeight << 1) * subDialogRow, 63, 18, 7, 11);
                drawClippedImage(arrowImage, 148, tempCount + lineHeight - 2 + (lineHeight << 1) * subDialogRow, 69, 18, 7, 11);
                break;
            case 1:
                // Resetting menuX makes the width scan below run on every draw. The panel covers
                // the widest of governmentNames[0] through governmentNames[4].
                menuX = -1;
                if (menuX < 0) {
                    menuX = font.stringWidth(governmentNames[0]);
                    for (loopIndex = 1; loopIndex < 5; loopIndex++) {
                        tempCount = font.stringWidth(governmentNames[loopIndex]);
                        if (tempCount > menuX) {
                            menuX = tempCount;
                        }
                    }
                    menuX = 88 - menuX / 2;
                }
                textColor = 0xFFFFFF;
                drawRoundPanel(menuX - 5, 38 + subDialogRow * 20, (88 - menuX << 1) + 10);
                drawText(governmentNames[1], 88, 38, Graphics.HCENTER | Graphics.TOP);
                // governmentNames[1] always takes row 0. governmentNames[2] to governmentNames[4] appear only when revealed and
                // are packed into the next rows, so subDialogRow counts visible rows, not name
                // indexes. tempText ends as the name on the selected row, or governmentNames[1] when no
                // later row matches.
                tempCount = 1;
                tempText = governmentNames[1];
                for (loopIndex = 2; loopIndex < 5; loopIndex++) {
                    if (hasAdvance(0, governmentAdvances[loopIndex], false)) {
                        if (tempCount == subDialogRow) {
                            tempText = governmentNames[loopIndex];
                        }
                        drawText(governmentNames[loopIndex], 88, 40 + 20 * tempCount, Graphics.HCENTER | Graphics.TOP);
                        tempCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * reportPanel picks the panel: 0 to 3 are paged tables with per-panel columns, 4 shows one
     * army's bar and links, and 5 is a five-item menu. frameCounter is the running y offset.
     */
    public void drawReportPanel() {
        cursorPixelX = 6;
        byteCount = 0;
        int left = 0;
        frameCounter = 0;
        drawTiledBox(176, 180);
        graphics.setClip(0, 0, 176, 204);
        // Panel 5 lists labels 13 to 17 itself and gets no title bar.
        if (reportPanel != 5) {
            // draw title
            drawTitleBar(frameCounter + 3, bodyFont.stringWidth(labels[13 + reportCursor]) + 24);
            textColor = 0xFFFFFF;
            drawText(labels[13 + reportCursor], 88, frameCounter + 5, Graphics.HCENTER | Graphics.TOP);
        }
        loopJ = 0;
        tempCount = 0;
        switch (reportPanel) {
            case 0:
            case 1:
            case 2:
            case 3:
                frameCounter += 22;
                tempCount = left + 170;
                // This is the number of reportRowHeight-high rows that fit between the header and y =
                // 153, plus one. With frameCounter 22, barHeight 14 and reportRowHeight 16, that is 1 +
                // 117 / 16 = 8. panelRowCount keeps this count before the panel-specific reductions
                // below.
                cursorPixelX = 1 + (153 - frameCounter - barHeight) / reportRowHeight;
                panelRowCount = cursorPixelX;
                int nameX = left + 7 + (tempCount - left - 63) / 2;
                drawFramedBox(left + 6, frameCounter + 10, 164, cursorPixelX * reportRowHeight + barHeight - 20, 0x230E02);
                if (reportPanel == 2) {
                    // Panel 2 gives up one row to its summary line.
                    cursorPixelX--;
                    nameX = left + 7 + (tempCount - left - 49) / 2;
                    graphics.setColor(0x9a, 0x5e, 0x16);
                    graphics.drawLine(left + 7, frameCounter + 19, left + 169, frameCounter + 19);
                    graphics.drawLine(left + 7, frameCounter + 20 + lineHeight, left + 169, frameCounter + 20 + lineHeight);
                    graphics.setColor(0x6a, 0x3f, 0x09);
                    graphics.drawLine(left + 7, frameCounter + 21 + lineHeight, left + 169, frameCounter + 21 + lineHeight);
                    graphics.setColor(0xb3, 0x6d, 0x26);
                    graphics.fillRect(left + 7, frameCounter + 20, 162, lineHeight);

                    // labels[37] is split at '%'. The text before it labels this summary line; the
                    // text after it is the suffix for values shown in millions.
                    tempText = labels[37].substring(0, labels[37].indexOf("%"));
                    drawText(tempText, left + 10 + font.stringWidth(tempText) / 2, frameCounter + 20 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    int sum = 0;
                    // sideCities[0] lists unit ids ended by -127. The loop only stops at that
                    // marker, so the list must contain it.
                    while (sideCities[0][byteCount] != -127) {
                        sum += triangularSum(cities[sideCities[0][byteCount]].size) * 10000;
                        byteCount++;
                    }
                    tempText = String.valueOf(sum);
                    // byteCount is reused here as the digit count. Values of a million or more
                    // show whole millions plus the text after '%' in labels[37], so 2500000 gives
                    // "2" and that suffix. Below a million at most six digits remain, so a single
                    // comma is enough: 45000 becomes "45,000". The same formatting is repeated for
                    // taxIncome and row below.
                    byteCount = tempText.getBytes().length;
                    if (sum >= 1000000) {
                        tempText = String.valueOf(sum / 1000000) + labels[37].substring(labels[37].indexOf("%") + 1);
                    } else if (byteCount > 3) {
                        tempText = tempText.substring(0, byteCount - 3) + "," + tempText.substring(byteCount - 3);
                    }
                    drawText(tempText, left + 165 - font.stringWidth(tempText) / 2, frameCounter + 20 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    frameCounter += 2 + lineHeight;
                } else if (reportPanel == 3) {
                    // Panel 3 gives up two rows to its two summary lines.
                    cursorPixelX -= 2;
                    nameX = left + 7 + (tempCount - left - 49) / 2;
                    graphics.setColor(0x9a, 0x5e, 0x16);
                    graphics.drawLine(left + 7, frameCounter + 19, left + 169, frameCounter + 19);
                    graphics.drawLine(left + 7, frameCounter + 22 + lineHeight, left + 169, frameCounter + 22 + lineHeight);
                    graphics.setColor(0x6a, 0x3f, 0x09);
                    graphics.drawLine(left + 7, frameCounter + 20 + lineHeight, left + 169, frameCounter + 20 + lineHeight);
                    graphics.drawLine(left + 7, frameCounter + 23 + (lineHeight << 1), left + 169, frameCounter + 23 + (lineHeight << 1));
                    graphics.setColor(0xb3, 0x6d, 0x26);
                    graphics.fillRect(left + 7, frameCounter + 20, 162, lineHeight);
                    graphics.fillRect(left + 7, frameCounter + 23 + lineHeight, 162, lineHeight);

                    drawText(labels[42], left + 10, frameCounter + 19, Graphics.TOP | Graphics.LEFT);
                    drawText(labels[43], left + 10, frameCounter + 23 + lineHeight, Graphics.TOP | Graphics.LEFT);

                    tempText = String.valueOf(taxIncome);
                    byteCount = tempText.getBytes().length;
                    if (taxIncome >= 1000000) {
                        tempText = String.valueOf(taxIncome / 1000000) + labels[37].substring(labels[37].indexOf("%") + 1);
                    } else if (byteCount > 3) {
                        tempText = tempText.substring(0, byteCount - 3) + "," + tempText.substring(byteCount - 3);
                    }
                    drawText(tempText, left + 14 + font.stringWidth(labels[42]), frameCounter + 20, Graphics.TOP | Graphics.LEFT);

                    tempText = String.valueOf(upkeepTotal);
                    byteCount = tempText.getBytes().length;
                    if (upkeepTotal >= 1000000) {
                        tempText = String.valueOf(upkeepTotal / 1000000) + labels[37].substring(labels[37].indexOf("%") + 1);
                    } else if (byteCount > 3) {
                        tempText = tempText.substring(0, byteCount - 3) + "," + tempText.substring(byteCount - 3);
                    }
                    drawText(tempText, left + 14 + font.stringWidth(labels[43]), frameCounter + 23 + lineHeight, Graphics.TOP | Graphics.LEFT);
                    frameCounter += (2 + lineHeight) << 1;
                }
                graphics.setColor(254, 124, 80);
                graphics.drawLine(left + 7, frameCounter + 19, left + 168, frameCounter + 19);
                graphics.setColor(190, 54, 2);
                graphics.fillRect(left + 7, frameCounter + 20, 162, barHeight);
                graphics.setColor(138, 42, 2);
                graphics.drawLine(left + 7, frameCounter + 20 + barHeight, left + 168, frameCounter + 20 + barHeight);
                graphics.setColor(50, 28, 3);
                graphics.drawLine(left + 7, frameCounter + 21 + barHeight + cursorPixelX * reportRowHeight, left + 168, frameCounter + 21 + barHeight + cursorPixelX * reportRowHeight);
                // The closing line above is placed using the full count; the loop draws one row
                // fewer.
                cursorPixelX--;
                for (loopIndex = 0; loopIndex < cursorPixelX; loopIndex++) {
                    int cityIndex = -127;
                    String cityName = "";
                    // Rows are paged: row loopIndex on page listPage maps to entry loopIndex +
                    // listPage * rows-per-page of sideCities[0]. Rows past cityCounts[0] keep cityIndex
                    // -127 and draw only their separator line.
                    if (loopIndex + listPage * cursorPixelX < cityCounts[0]) {
                        cityIndex = sideCities[0][loopIndex + listPage * cursorPixelX];
                        cityName = cityNames[cities[cityIndex].nameGroup][cities[cityIndex].nameIndex];
                        if (cities[cityIndex].nameSuffix > 0) {
                            // The compound assignment adds serial + 1 before appending, so serial
                            // 1 shows the name followed by "2". Serial 0 adds nothing.
                            cityName += cities[cityIndex].nameSuffix + 1;
                        }
                    }
                    graphics.setColor(0x6a, 0x3f, 0x09);
                    graphics.drawLine(left + 7, frameCounter + 21 + barHeight + loopIndex * reportRowHeight, left + 168, frameCounter + 21 + barHeight + loopIndex * reportRowHeight);

                    if (reportPanel == 0) {
                        // Column dividers and header images are drawn during the first four
                        // iterations only, so they need at least four rows per page. The four
                        // stats sit in 14-pixel columns ending at tempCount - 5.
                        if (loopIndex < 4) {
                            graphics.drawLine(tempCount - (loopIndex + 1) * 14, frameCounter + 20, tempCount - (loopIndex + 1) * 14, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                            graphics.drawImage(reportColumnIcons[loopIndex], tempCount - (4 - loopIndex) * 14 + 7, frameCounter + 21 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (cityIndex != -127) {
                            drawText(cityName, nameX, frameCounter + 21 + barHeight + loopIndex * reportRowHeight + reportRowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(cities[cityIndex].size, tempCount - 47, frameCounter + barHeight + 26 + loopIndex * reportRowHeight, 0);
                            drawNumber(cities[cityIndex].food, tempCount - 33, frameCounter + barHeight + 26 + loopIndex * reportRowHeight, 0);
                            drawNumber(cities[cityIndex].shields, tempCount - 19, frameCounter + barHeight + 26 + loopIndex * reportRowHeight, 0);
                            drawNumber(cities[cityIndex].trade, tempCount - 5, frameCounter + barHeight + 26 + loopIndex * reportRowHeight, 0);
                        }
                    } else if (reportPanel == 1 && loopJ < 10) {
                        byteCount = 0;
                        for (loopJ = 0; loopJ < 10; loopJ++) {
                            if ((unitTypeCounts[loopJ][0] <= 0) && (unitTypeCounts[loopJ][1] <= 0)) {
                                continue;
                            }
                            if (byteCount == loopIndex + listPage * cursorPixelX) {
                                break;
                            }
                            byteCount++;
                        }
                        if (loopJ < 10) {
                            drawText(unitTypeNames[loopJ], left + 7 + (tempCount - 8 * (charWidth + 2) - left - 7) / 2, frameCounter + 22 + barHeight + loopIndex * reportRowHeight + reportRowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(unitTypeCounts[loopJ][0], tempCount - 4 * (charWidth + 2) - 5, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                            drawNumber(unitTypeCounts[loopJ][1], tempCount - 5, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                        }
                    } else if (reportPanel == 2) {
                        // Dividers and header icons come from the first three iterations, so a
                        // page needs at least three rows.
                        if (loopIndex < 3) {
                            graphics.drawLine(tempCount - (loopIndex + 1) * 14, frameCounter + 20, tempCount - (loopIndex + 1) * 14, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                            // sprRects entries 11 to 13 are passed as the clip position and width
                            // of each header icon. The height is fixed at 9 here, while panel 3
                            // also reads it from entry index 3.
                            drawClippedImage(iconSheet, tempCount - sprRects[11 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, frameCounter + 16 + barHeight / 2, sprRects[11 + loopIndex][0], sprRects[11 + loopIndex][1], sprRects[11 + loopIndex][2], 9);
                        }
                        if (cityIndex != -127) {
                            // happyCitizens, contentCitizens and unhappyCitizens at index 4 are read only after
                            // computeCityTradeAndHappiness runs for this unit, so keep the call ahead of
                            // those reads.
                            computeCityTradeAndHappiness(cityIndex);
                            drawText(cityName, nameX, frameCounter + 21 + barHeight + loopIndex * reportRowHeight + reportRowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(happyCitizens[4], tempCount - 33, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                            drawNumber(contentCitizens[4], tempCount - 19, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                            drawNumber(unhappyCitizens[4], tempCount - 5, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                        }
                    } else if (reportPanel == 3) {
                        if (loopIndex < 3) {
                            graphics.drawLine(tempCount - (loopIndex + 1) * 14, frameCounter + 20, tempCount - (loopIndex + 1) * 14, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                            drawClippedImage(iconSheet, tempCount - sprRects[19 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, frameCounter + 20 + barHeight / 2 - sprRects[19 + loopIndex][3] / 2, sprRects[19 + loopIndex][0], sprRects[19 + loopIndex][1], sprRects[19 + loopIndex][2], sprRects[19 + loopIndex][3]);
                        }
                        if (cityIndex != -127) {
                            drawText(cityName, nameX, frameCounter + 21 + barHeight + loopIndex * reportRowHeight + reportRowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                            computeCityTradeAndHappiness(cityIndex);
                            drawNumber(cityLuxury, tempCount - 33, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                            drawNumber(cityTax, tempCount - 19, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                            drawNumber(cityScience, tempCount - 5, frameCounter + barHeight + 28 + loopIndex * reportRowHeight, 0);
                        }
                    }
                }
                // languageIndex 1 nudges the two dividers (by 1 and 8 pixels) and the two column
                // headings (by 5 and 4 pixels) to the right. Every other languageIndex value draws them
                // unshifted.
                if (reportPanel == 1) {
                    graphics.setColor(0x6a, 0x3f, 0x09);
                    if (languageIndex == 0) {
                        graphics.drawLine(tempCount - (4 * (charWidth + 2) << 1), frameCounter + 20, tempCount - 8 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                    } else if (languageIndex == 1) {
                        graphics.drawLine(tempCount - (4 * (charWidth + 2) << 1) + 1, frameCounter + 20, tempCount - 8 * (charWidth + 2) + 1, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                    } else {
                        graphics.drawLine(tempCount - (4 * (charWidth + 2) << 1), frameCounter + 20, tempCount - 8 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                    }
                    if (languageIndex == 0) {
                        graphics.drawLine(tempCount - 4 * (charWidth + 2), frameCounter + 20, tempCount - 4 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                    } else if (languageIndex == 1) {
                        graphics.drawLine(tempCount - 4 * (charWidth + 2) + 8, frameCounter + 20, tempCount - 4 * (charWidth + 2) + 8, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                    } else {
                        graphics.drawLine(tempCount - 4 * (charWidth + 2), frameCounter + 20, tempCount - 4 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * reportRowHeight);
                    }

                    drawText(labels[38], left + 7 + (tempCount - 8 * (charWidth + 2) - left - 7) / 2, frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    if (languageIndex == 0) {
                        drawText(labels[40], tempCount - 6 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (languageIndex == 1) {
                        drawText(labels[40], 5 + tempCount - 6 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawText(labels[40], tempCount - 6 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (languageIndex == 0) {
                        drawText(labels[41], tempCount - 2 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (languageIndex == 1) {
                        drawText(labels[41], 4 + tempCount - 2 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawText(labels[41], tempCount - 2 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    drawText(labels[39], nameX, frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 4:
                frameCounter += 22;
                int researchDone=researchPoints[0];
                int researchCost=calcResearchCost(0);
                graphics.setColor(0x3e, 0x02, 0x0a);
                graphics.fillRoundRect(16, frameCounter + 8, 144, lineHeight + 4 - 1, 7, 5);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(34, frameCounter + 39, 106, 6);
                // -127 in researchTarget[0] means there is no description, so labels[32] stands in.
                if (researchTarget[0] == -127) {
                    drawText(labels[32], 88, frameCounter + 9 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawText(advanceNames[researchTarget[0]], 88, frameCounter + 9 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                int barWidth=0;
                int scale;
                // Fixed-point ratio scaled by 1024 makes the bar researchDone / researchCost of 106 pixels
                // without floats. For example, researchCost 200 gives scale 1932, and researchDone 50 then
                // gives 51200 / 1932 = 26 pixels. A scale of 0 (researchCost of 0) leaves the width at 0
                // instead of dividing by zero, and no bar is drawn.
                if((scale=(researchCost*1024/106))!=0) barWidth=(researchDone*1024/scale);
                if(barWidth>0){
                    // One line is drawn per barColors entry, so barColors needs at least six
                    // colours. Each line runs from x 34 to 35 + barWidth.
                    for(loopJ=0; loopJ<6; loopJ++){
                        graphics.setColor(barColors[loopJ]);
                        graphics.drawLine(34, frameCounter + 39+loopJ, 35+barWidth, frameCounter + 39+loopJ);
                    }
                }
                graphics.setColor(0x3e, 0x02, 0x0a);
                graphics.drawRoundRect(33, frameCounter + 38, 107, 6, 7, 5);
                drawText("[" + labels[53] + "]", 25, frameCounter + 48, Graphics.TOP | Graphics.LEFT);

                if (researchTarget[0] == -127) {
                    drawText(labels[32], 25, frameCounter + lineHeight + 48, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Each advanceLeadsTo entry lists description indexes, and 42 marks an empty slot.
                    // With several slots, an empty one is skipped but still takes its row, leaving
                    // a gap. With a single slot, an empty one shows labels[32].
                    tempCount = advanceLeadsTo[researchTarget[0]].length;
                    if (tempCount > 1) {
                        for (loopIndex = 0; loopIndex < tempCount; loopIndex++) {
                            if (advanceLeadsTo[researchTarget[0]][loopIndex] != 42) {
                                drawText(advanceNames[advanceLeadsTo[researchTarget[0]][loopIndex]], 25, frameCounter + lineHeight + 50 + loopIndex * lineHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        tempCount = advanceLeadsTo[researchTarget[0]][0];
                        if (tempCount != 42) {
                            drawText(advanceNames[tempCount], 25, frameCounter + lineHeight + 50, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawText(labels[32], 25, frameCounter + lineHeight + 50, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;

            case 5:
                if (menuX < 0) {
                    computeMenuX(13, 5);
                }
                textColor = 0xFFFFFF;
                for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                    if (loopIndex != reportCursor) {
                        drawText(labels[13 + loopIndex], 90, frameCounter + 40 + 20 * loopIndex, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // languageIndex 4 moves the highlight 2 pixels right without changing its width.
                if (languageIndex == 4) {
                    drawRoundPanel(menuX - 3, frameCounter + 40 + reportCursor * 20, (88 - menuX << 1) + 10);
                } else {
                    drawRoundPanel(menuX - 5, frameCounter + 40 + reportCursor * 20, (88 - menuX << 1) + 10);
                }
                drawText(labels[13 + reportCursor], 90, frameCounter + 40 + 20 * reportCursor, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the two-row box over menuScreen 6's background or over the list menu; startChoice
     * chooses the highlighted row.
     */
    public void drawNewGameBox() {
        if (menuScreen == 6) {
            drawTitleScreen();
        } else {
            drawMainMenu();
        }
        if (languageIndex == 2 && hasSavedGame) {
            drawTiledBox(132, 60);
        } else {
            drawTiledBox(120, 60);
        }
        // The highlight fits the wider of labels[27] and labels[28] plus 10 pixels, even when
        // labels[26] is shown. startChoice 0 or 1 places it at y 73 or 95.
        cursorPixelX = font.stringWidth(labels[27]);
        byteCount = font.stringWidth(labels[28]);
        // Starting 20 pixels further right and 40 pixels narrower keeps the panel centred on x =
        // 88.
        if (languageIndex == 2 && !hasSavedGame) {
            drawRoundPanel(88 - ((cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10) / 2 + 20, 73 + startChoice * 22, (cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10 - 40);
        } else {
            drawRoundPanel(88 - ((cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10) / 2, 73 + startChoice * 22, (cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10);
        }
        textColor = 0xFFFFFF;
        drawText(labels[26 + (hasSavedGame ? 1 : 0)], 88, 73, Graphics.HCENTER | Graphics.TOP);
        drawText(labels[28], 88, 95, Graphics.HCENTER | Graphics.TOP);
    }

 public void drawDifficultyMenu() {
  // A negative menuX means the centered left edge must be measured again on this draw.
  if(menuX < 0) {
   computeMenuX(19, 5);
  } 
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[18]) + 24);
  textColor = 0xffffff;
  drawText(labels[18], 88, 12, 0x11);
  

  drawClippedImage(arrowImage, 13, 72, 0, 0, 62, 62);

  drawClippedImage(arrowImage, 38, 62, 63, 0, 13, 8);

  drawClippedImage(arrowImage, 38, 136, 63, 9, 13, 8);

  drawClippedImage(iconImage, 17, 76, difficultyChoice * 52, 0, 52, 52);

 // This keeps animFrame in 0..3.
 animFrame %= 4;
  // Five rows of lineHeight + 4 are centered on y = 100. With lineHeight 12: 100 - 16 * 5 / 2 =
  // 60.
  tempCount = 100 - (lineHeight + 4) * 5 / 2;

 if(languageIndex == 3) {
  drawRoundPanel(78, (tempCount + 1) + 8 + difficultyChoice * (lineHeight + 4), menuX +24 );
 } else if(languageIndex == 0) {
  drawRoundPanel(78, (tempCount + 1) + 1 + 8 + difficultyChoice * (lineHeight + 4), menuX - 10);
 } else if(languageIndex == 1 || languageIndex == 4) {
  drawRoundPanel(78, (tempCount + 1) + 1 + 8 + difficultyChoice * (lineHeight + 4), menuX + 2);
 } else { 
  drawRoundPanel(78, (tempCount + 1) + 8 + difficultyChoice * (lineHeight + 4), menuX + 10);
 }
  textColor = 0xffffff;
  

for (loopIndex = 0; loopIndex<=4; loopIndex++)
 drawText(labels[19 + loopIndex], 83, tempCount + loopIndex * (lineHeight + 4) + 2 + 8, 20);
}
        
        

 public void drawMapChoiceMenu() {
  if(menuX < 0) {
   computeMenuX(74, 2);
  }
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[73]) + 24);
  textColor = 0xffffff;
  drawText(labels[73], 88, 12, 0x11);
  // Shift binds looser than +, so this is (lineHeight + 4) * 2 / 2, which is one row height. The
  // two rows then center on y = 75; with lineHeight 12, tempCount = 59.
  tempCount = (75 - (lineHeight + 4 << 1) / 2);

for (loopIndex = 0; loopIndex < 2; loopIndex++) {

  if(loopIndex == mapChoice) {
  drawRoundPanel(menuX - 5, (tempCount + 1) + (loopIndex * (lineHeight + 4) + 10),  ((88 - menuX) << 1) + 10);
  }
  drawText(labels[74 + loopIndex], 88, tempCount + (loopIndex * (lineHeight + 4) + 11), 0x11);
 } 
}

 public void drawNationCountMenu() {
  if(menuX < 0) {
   menuX = 88 - font.stringWidth(replacePlaceholder(labels[77], String.valueOf(3)))/2;
  }
  

  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[76]) + 24);
  textColor = 0xffffff;
  drawText(labels[76], 88, 12, 0x11);
  tempCount = (85 - (lineHeight + 4)* 3 / 2);

for (loopIndex = 0; loopIndex < 3; loopIndex++) { 

  // sideCountChoice is the highlighted row; row i offers the count i + 3.
  if(loopIndex == sideCountChoice) {
  drawRoundPanel(menuX - 5, (tempCount + 1) + (loopIndex * (lineHeight + 4) + 10), ((88 - menuX) << 1) + 10);
  }
  drawText(replacePlaceholder(labels[77], String.valueOf(loopIndex + 3)), 88, tempCount + (loopIndex * (lineHeight + 4) + 11), 0x11);
 }
}

 public void drawNationMenu() {
  if(menuX < 0) {
   // menuX becomes 88 - widest / 2, the left edge of the widest entry centered on x = 88. The
   // panel width (88 - menuX) * 2 + 10 then adds 5 px on each side.
   menuX = font.stringWidth(nationNames[0]);

   for (loopIndex = 1; loopIndex < 5; loopIndex++){
    tempCount = font.stringWidth(nationNames[loopIndex]);
    if (tempCount > menuX)
    menuX = tempCount;
   } menuX = 88 - menuX / 2;
  }

  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[29]) + 24);
  textColor = 0xffffff;
  drawText(labels[29], 88, 12, 0x11);
  tempCount = 85 - (lineHeight + 1) * 5 / 2;

for (loopIndex = 0; loopIndex < 5; loopIndex++) {
  if(loopIndex == factionChoice) {
  drawRoundPanel(menuX - 5, (tempCount + 1) + (loopIndex * (lineHeight + 1 + 3) + 12), ((88 - menuX) << 1) + 10);
  }
  drawText(nationNames[loopIndex], 88, tempCount + (loopIndex * (lineHeight + 1 + 3) + 13), 0x11);
 }
}

 public void drawSettingsMenu() {
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[2]) + 24);
  textColor = 0xffffff;
  drawText(labels[2], 88, 12, 0x11);
  int panelHeight = 73;
  int panelWidth;
  if(languageIndex == 1)
   panelWidth = 112;
  else if(languageIndex == 2)
   panelWidth = 110;
  else
   panelWidth = 106;
  graphics.setColor(146, 182, 0);
  graphics.drawRoundRect(88 - panelWidth / 2 - 1, 90 - panelHeight / 2 - 1 + 2, panelWidth + 2, panelHeight + 3, 9, 9);
  graphics.setColor(36, 0, 0);
  graphics.drawRoundRect(88 - panelWidth / 2, 90 + panelHeight / 2 - 7 + 2, panelWidth, 9, 9, 9);
  graphics.setColor(182, 73, 85);
  graphics.drawRoundRect(88 - panelWidth / 2, 90 - panelHeight / 2 + 2, panelWidth, 9, 9, 9);
  graphics.setColor(109, 0, 0);
  graphics.drawRoundRect(88 - panelWidth / 2, 90 - panelHeight / 2 + 1 + 2, panelWidth, panelHeight - 1, 9, 9);
  graphics.setColor(73, 0, 0);
  graphics.fillRoundRect(88 - panelWidth / 2 + 1, 90 - panelHeight / 2 + 2 + 2, panelWidth, panelHeight - 1, 9, 9);
  // soundRowSelected selects the focused row: true highlights the sound row and puts the arrows at y 79,
  // false does the same for the autosave row at 102.
  if(soundRowSelected) {
   textColor = 0xffff00;
  } else {
   textColor = 0xffffff;
  }
  if(soundOn)
   drawText(labels[54], 88, 74 + lineHeight / 2, 3);
  else
   drawText(labels[55], 88, 74 + lineHeight / 2, 3);
  if(!soundRowSelected) {
   textColor = 0xffff00;
  } else {
   textColor = 0xffffff;
  }
  if(autosaveOn)
   drawText(labels[56], 88, 97 + lineHeight / 2, 3);
  else
   drawText(labels[57], 88, 97 + lineHeight / 2, 3);
  if(soundRowSelected) {
   drawClippedImage(arrowImage, 79 - font.stringWidth(labels[56]) / 2 - 3, 79, 63, 18, 7, 11);

   drawClippedImage(arrowImage, 90 + font.stringWidth(labels[56]) / 2 + 3, 79, 69, 18, 7, 11);
  }
  else {
   drawClippedImage(arrowImage, 79 - font.stringWidth(labels[56]) / 2 - 3, 102, 63, 18, 7, 11);

   drawClippedImage(arrowImage, 90 + font.stringWidth(labels[56]) / 2 + 3, 102, 69, 18, 7, 11);
  }
 }

    // HEADER GRAPHICS

 public void drawHeader() {
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[0 + mainMenuIndex]) + 24);
  textColor = 0xffffff;
  drawText(labels[0 + mainMenuIndex], 88, 12, 0x11);
 }

 public void drawPageText() {
  dataPointer = -1;

  // This skips (helpPage - helpItemPages) whole pages of linesPerPage lines in hintStrings[0], so page
  // numbering continues after the item pages.
  for(loopIndex = 0; loopIndex < helpPage - helpItemPages; loopIndex++)
  {
   for(loopJ = 0; loopJ < linesPerPage; loopJ++)
   {
    dataPointer++;
    dataPointer = hintStrings[0].indexOf("&", dataPointer);
   }

  }

  for(loopIndex = 0; loopIndex < linesPerPage; loopIndex++)
  {
   dataPointer++;
   // Lines are stored as "text &". dataPointer starts at -1 so the first ++ lands on 0, and each
   // later ++ steps past the previous '&'.
   tempText = hintStrings[0].substring(dataPointer, dataPointer = hintStrings[0].indexOf("&", dataPointer));
   if(languageIndex == 1)
    drawText(tempText, 7, 35 + loopIndex * (lineHeight + 1), 20);
   else
   if(languageIndex == 2)
    drawText(tempText, 9, 35 + loopIndex * (lineHeight + 1), 20);
   else
   if(languageIndex == 3)
    drawText(tempText, 12, 35 + loopIndex * (lineHeight + 1), 20);
   else
   if(languageIndex == 4)
    drawText(tempText, 10, 35 + loopIndex * (lineHeight + 1), 20);
   else
    drawText(tempText, 15, 35 + loopIndex * (lineHeight + 1), 20);
  }

  tempText = null;
 }

 public void drawPageIndicator() {
  drawText(new StringBuffer().append("(").append(helpPage + 1).append("/").append(extraPages + helpItemPages).append(")").toString(), 88, 180 - (lineHeight - 1), 17);
  if(helpPage > 0)
   drawClippedImage(arrowImage, 51, 180 - (lineHeight - 6), 63, 18, 7, 11);
  // The arrows are hidden on the first and last page.
  if(helpPage < (extraPages + helpItemPages) - 1)
   drawClippedImage(arrowImage, 118, 180 - (lineHeight - 6), 69, 18, 7, 11);
 }

 public void drawPageItems() {
  if(helpPage < helpItemPages - 1) {
   if(menuX < 0) {
   menuX = font.stringWidth(hintStrings[1 + helpPage * linesPerPage]);

   for (loopIndex = 1; loopIndex <= linesPerPage; loopIndex++){
    tempCount = font.stringWidth(labels[1 + helpPage * linesPerPage + loopIndex]);
    if (tempCount > menuX)
    menuX = tempCount;
    }
    menuX = 88 - menuX / 2;
   }

// Each item page takes 6 consecutive entries after index 0. Page 2 draws hintStrings[13..18].
for (loopIndex = 0; loopIndex < 6; loopIndex++){
  if(languageIndex == 1)
   drawText(hintStrings[1 + (helpPage * 6) + loopIndex], 7, 35 + loopIndex * (lineHeight + 1), 20);
  else
  if(languageIndex == 2)
   drawText(hintStrings[1 + (helpPage * 6) + loopIndex], 9, 35 + loopIndex * (lineHeight + 1), 20);
  else
  if(languageIndex == 3)
   drawText(hintStrings[1 + (helpPage * 6) + loopIndex], 12, 35 + loopIndex * (lineHeight + 1), 20);
  else
  if(languageIndex == 4)
   drawText(hintStrings[1 + (helpPage * 6) + loopIndex], 10, 35 + loopIndex * (lineHeight + 1), 20);
  else
   drawText(hintStrings[1 + (helpPage * 6) + loopIndex], 15, 35 + loopIndex * (lineHeight + 1), 20);
 }
   } else {
   dataPointer = -1;

   for(loopIndex = 0; loopIndex < linesPerPage; loopIndex++)
   {
    dataPointer++;
    tempText = hintStrings[37].substring(dataPointer, dataPointer = hintStrings[37].indexOf("&", dataPointer));
    if(languageIndex == 1)
     drawText(tempText, 7, 35 + loopIndex * (lineHeight + 1), 20);
    else
    if(languageIndex == 2)
     drawText(tempText, 9, 35 + loopIndex * (lineHeight + 1), 20);
    else
    if(languageIndex == 3)
     drawText(tempText, 12, 35 + loopIndex * (lineHeight + 1), 20);
    else
    if(languageIndex == 4)
     drawText(tempText, 10, 35 + loopIndex * (lineHeight + 1), 20);
    else
     drawText(tempText, 15, 35 + loopIndex * (lineHeight + 1), 20);
   }
  }
 }

 public void drawAboutScreen() {
  drawHeader();
  drawText(labels[102], 87, 40, 0x11);
  drawText(midlet.versionLabel, 87, 40 + 1 * (lineHeight + 1), 17);
for (loopIndex = 1; loopIndex<5; loopIndex++) 
  drawText(labels[102 + loopIndex], 87, 40 + (loopIndex + 1) * lineHeight, 0x11);
 
  drawClippedImage(arrowSheet, 54, 163, 0, 33 - 13, 70, 12);
 }

 public void drawScoreTable() {
  drawHeader();
  drawText(labels[99], 53, 40, 0x11);
  drawText(labels[100], 123, 40, 0x11);
  

  // Only values 0..4 highlight a row, so -1 shows the table with no highlight.
  if(highScoreRank > -1 && highScoreRank < 5)
    drawRoundPanel(33, 62 + highScoreRank * (lineHeight + 3), 110);

for (loopIndex = 0; loopIndex < 5; loopIndex++) {
  drawText(String.valueOf(loopIndex + 1), 53, 63 + loopIndex * (lineHeight + 3), 17);

  drawText(String.valueOf(bestScores[loopIndex]), 123, 63 + loopIndex * (lineHeight + 3), 17);
 

 }
}

// ----- DIALOG DISPLAYS
 public void drawTextBox() {
  if(savedText == null || borderImages == null) return;
  int boxY = 14;
  // This is the number of 10 px middle tiles, rounded up. Example: 4 lines with lineHeight 12
  // gives 56 px, so 6 tiles and a boxHeight of 71.
  attempts = (messageLineCount *(lineHeight + 2))/ 10 + (((messageLineCount *(lineHeight + 2)) % 10) > 0?1:0);
  int boxHeight = attempts * 10 + 11;
  fillScreen(0);
  drawFrame();
  
 graphics.drawImage(borderImages[0], 88, boxY - 14, 17);

for (loopIndex = 0; loopIndex < attempts; loopIndex++) 
  graphics.drawImage(borderImages[1], 88, boxY + loopIndex * 10, 17);
 
  graphics.drawImage(borderImages[2], 88, boxY + boxHeight - borderImages[2].getHeight(), 17);

  textColor = 0x3c0103;
  dataPointer = -1;
  for(loopIndex = 0; loopIndex < messageLineCount; loopIndex++)
  {
   dataPointer++;
   tempText = savedText.substring(dataPointer, dataPointer = savedText.indexOf("&", dataPointer));
   drawText(tempText, 34, boxY + 1 + loopIndex * (lineHeight + 2), 20);
  }

  textColor = 0xffffff;
 }

 public void drawMessageDialog() {
  if(savedText == null || screenState != 33 && screenState != 34)
   return;
  // This centers messageLineCount rows on y = 90 and clamps at the top edge. Example: 5 rows with
  // lineHeight 12 gives 90 - 28 - 7 - 8 = 47, then 50 after the +3.
  int boxTop = Math.max(0, 90 - (messageLineCount / 2) * (lineHeight + 2) -  (messageLineCount % 2) * (lineHeight + 2) / 2 - 8);
  boxTop += 3;
  // The box is capped at 180 px, the height used for the whole screen here.
  int boxHeight = Math.min(180, messageLineCount * (lineHeight + 2) + 11);
tempText="";

  
  if(confirmMode) {
   menuX = Math.max(font.stringWidth(labels[46]), font.stringWidth(labels[47])) + 10;
  } else
  {
   menuX = Math.max(font.stringWidth(labels[30]), font.stringWidth(labels[31])) + 10;
  }
  // Redraw the screen that lies beneath the dialog
  switch(messageReturnScene) {
   case 7:
   drawMainMenu();
   break;

  case 14: 
   fillScreen(0);
   drawFrame();

    break;
    
    case 25: 
   fillScreen(0);
   drawCityScreen();

    break;
    
    
   case 31: 

switch(backdropMode) {

  case 1: 
  case 7: 
  fillScreen(0);
  drawGameMenu();
     break;
     
    case 2: 
    fillScreen(0);
    dialogType=1;
    menuX=-1;
   drawGovernmentDialog();
     break;

  default: break;
} 
   break;
  } 



 // State 33 draws the dialog in greens; 34 draws it in reds.
 if(screenState == 33)
  {
    graphics.setColor(15, 39, 2);
  }
  else
  {
   graphics.setColor(77, 9, 9);
  }
  graphics.drawRect(15, boxTop, 145, boxHeight - 1);
 if(screenState == 33)
  {
   graphics.setColor(106, 230, 106);
  }
  else
  {
   graphics.setColor(253, 101, 58);
  }
  graphics.drawLine(15, boxTop, 15, (boxTop + boxHeight) - 2);
  graphics.drawLine(15, boxTop, 160, boxTop);
  if(screenState == 33)
  {
   graphics.setColor(18, 142, 14);
  }
  else
  {
   graphics.setColor(190, 54, 2);
  }
  graphics.fillRect(16, boxTop + 1, 145, boxHeight - 2);
  textColor = 0xffffff;
  
  if(messageReturnScene == 25 && (menuSel == 1)) {
   tempCount = computeBuyCost();

  tempText = String.valueOf(tempCount);
  int digitCount = tempText.getBytes().length;
   
   // At 1,000,000 and above only the millions are shown, followed by the text after '%' in
   // labels[37]. Below that a single comma goes before the last three digits: 12345 becomes
   // "12,345".
   if(tempCount >= 1000000)
   tempText = new StringBuffer().append(String.valueOf((tempCount / 1000000))).append(labels[37].substring(labels[37].indexOf("%") + 1)).toString();
   else 
   if(digitCount>3) {  
     tempText = new StringBuffer().append(tempText.substring(0, digitCount - 3)).append(",").append(tempText.substring(digitCount - 3)).toString();
    }
   drawText(new StringBuffer().append(labels[44]).append(tempText).toString(), 26, boxTop + 5, 20);
   

   tempText = String.valueOf(treasury[0]);
   digitCount = tempText.getBytes().length;
   
   if(treasury[0]>= 1000000)
   tempText = new StringBuffer().append(String.valueOf((treasury[0] / 1000000))).append(labels[37].substring(labels[37].indexOf("%") + 1)).toString();
   else
   if(digitCount>3) {
    tempText = new StringBuffer().append(tempText.substring(0, digitCount - 3)).append(",").append(tempText.substring(digitCount - 3)).toString();
   }

    drawText(new StringBuffer().append(labels[45]).append(tempText).toString(), 26, boxTop + 5 + (lineHeight + 2), 20);
   int textPos = -1;
 
 for(loopIndex = 0; loopIndex < messageLineCount; loopIndex++)
   {
   tempText = this.savedText.substring(++textPos, textPos = savedText.indexOf("&", textPos));
   drawText(tempText, 21, boxTop + (2 + loopIndex) * (lineHeight + 2) + 10, 20);
   if(tempText.equals(" "))
    break;
   }

   // The two choices are drawn only when treasury[0] covers the cost.
   if(treasury[0]>= tempCount) {
   drawText(labels[30], 26, boxTop + 12 + (2 + loopIndex) * (lineHeight + 2), 20);

  drawText(labels[31], 26, boxTop + 12 + (2 + loopIndex + 1) * (lineHeight + 2), 20);

   drawRoundPanel(21, boxTop + 12 + (2 + loopIndex + choiceIndex)  * (lineHeight + 2), menuX);

  drawText(labels[30 + choiceIndex], 26, boxTop + 12 + (2 + loopIndex + choiceIndex) * (lineHeight + 2), 20);
  } 
  return;
 
}

 
  int textPos = -1;
  for(loopIndex = 0; loopIndex < messageLineCount; loopIndex++)
  {
   tempText = this.savedText.substring(++textPos, textPos = savedText.indexOf("&", textPos));
   drawText(tempText, 21, boxTop + 5 + loopIndex * (lineHeight + 2), 20);
   if(tempText.equals(" "))
    break;
  }

  if(confirmMode)
  {
  drawText(labels[46], 26, boxTop + 12 + loopIndex * (lineHeight + 2), 20);

  drawText(labels[47], 26, boxTop + 12 + (loopIndex + 1) * (lineHeight + 2), 20);
   
   drawRoundPanel(21, boxTop + 12 + (loopIndex + choiceIndex)  * (lineHeight + 2), menuX);

  drawText(labels[46 + choiceIndex], 26, boxTop + 12 + (loopIndex + choiceIndex) * (lineHeight + 2), 20);
   
  } else
  if(messageReturnScene == 31 && (dialogMode == 6 || dialogMode == 1) || (messageReturnScene == 25 && menuSel == 3) || messageReturnScene == 7)
  {
   drawText(labels[30], 26, boxTop + 12 + loopIndex * (lineHeight + 2), 20);

  drawText(labels[31], 26, boxTop + 12 + (loopIndex + 1) * (lineHeight + 2), 20);

   drawRoundPanel(21, boxTop + 12 + (loopIndex + choiceIndex)  * (lineHeight + 2), menuX);

  drawText(labels[30 + choiceIndex], 26, boxTop + 12 + (loopIndex + choiceIndex) * (lineHeight + 2), 20);
   
  }
 }

 // Cost of bringing the selected unit back to its full value; doubled when its value is used up.
 public int computeBuyCost() {
  int cost=0;

  if(cities[selectedIndex].buildMode == 0) {
				int unitType = 
				cities[selectedIndex].buildItem;
    int missingShields = unitStats[unitType][3] * 10 - cities[selectedIndex].shieldStock;
    
    

    if(missingShields<0)missingShields=0;
    
    // The cost grows faster than linearly with the missing amount. Example: amount 20 gives 20 *
    // 60 / 20 = 60, and amount 40 gives 160.
    cost=(missingShields * (40 + missingShields))/20;
    
   }

  if(cities[selectedIndex].buildMode == 1) {
   cost=((buildingInfo[cities[selectedIndex].buildItem][1] * 10) - cities[selectedIndex].shieldStock) << 1;
   }
  if(cities[selectedIndex].buildMode == 2) {
   cost=((wonderInfo[cities[selectedIndex].buildItem][1] * 100) - cities[selectedIndex].shieldStock) << 2;
   }

  if(cities[selectedIndex].shieldStock<=0) cost+= cost;

  // A condition above the full value would give a negative cost; it is clamped to 0. Categories
  // other than 0 to 2 also cost 0.
  if(cost < 0) cost=0; 

  return cost;
 }

 // Pays computeBuyCost() and resets the selected unit to its full value.
 public void buyProduction() {
 tempCount=0;
 if(cities[selectedIndex].buildMode == 0) {
  tempCount=unitStats[cities[selectedIndex].buildItem][3] * 10;
  }
 if(cities[selectedIndex].buildMode == 1) 
  tempCount=buildingInfo[cities[selectedIndex].buildItem][1] * 10;
 if(cities[selectedIndex].buildMode == 2) 
  tempCount=wonderInfo[cities[selectedIndex].buildItem][1] * 100;
   
  
  // The unit must be charged before its condition is reset, because computeBuyCost() reads
  // condition and would return 0 for a restored unit.
  treasury[0]  -= computeBuyCost(); 
  // The full value always fits a short, since a byte stat times 100 is at most 12700.
  cities[selectedIndex].shieldStock = (short)tempCount;
  
 }

 private void sellBuilding() {
  
  tempCount = 0;

// This finds the actionIndex-th set upgrade, counting from 0. actionIndex must be below the number
// of set slots, or loopIndex ends at 13.
for (loopIndex = 0; loopIndex < 13; loopIndex++) {

 if(cities[selectedIndex].buildings[loopIndex]) { 
  if(tempCount == actionIndex)
  break;
   tempCount++;
  } 
 }
  treasury[0] += removeBuilding(selectedIndex, loopIndex);
  

  cityBuildingCount = 0;

  // cityBuildingCount is recounted as the number of set upgrade slots.
  for(loopIndex = 0; loopIndex < 13; loopIndex++)
        if(cities[selectedIndex].buildings[loopIndex])
       cityBuildingCount++;

  // Moving the selection back one keeps it on an existing entry after the list shrinks, and it
  // never goes below 0.
  if(--actionIndex < 0) { actionIndex = 0;}

 }

/*_______________________________WRAPTEXT FUNCTION*/

	// Splits text into lines that fit width, each closed by " &"; a '|' forces a line break.
	public int wrapText(String text, boolean poly, int width) {
    attempts = 0;
    int readPos = 0;
    int textLength = text.length();
    boolean done = false;
    message = "";
    
    // The character budget is width / charWidth rounded up. Example: width 150 and charWidth 7
    // give 22.
    int chunkLen = width / charWidth;
    if((width %charWidth) > 0) chunkLen++;   
    do {
    for(int idx = 0; idx < linesPerPage; idx++)
    {
     if(readPos + chunkLen < textLength)
     {
      tempText = text.substring(readPos, readPos + chunkLen);
      // Only a '|' after the first character of the chunk cuts the line here. A '|' right at lent
      // is stepped over by 709 after the line is built.
      if(tempText.indexOf("|", 0) > 0)
      {
       message = new StringBuffer().append(message).append(text.substring(readPos, readPos = text.indexOf("|", readPos))).append(" &").toString();
       readPos++;
      } else
      {
      readPos += chunkLen;
      for(; font.stringWidth(tempText) < width - charWidth; readPos++)
      {
       // Clamping to len - 2 keeps the later charAt(lent) reads inside s, so the last two
       // characters of s are never added by this loop.
       if(readPos > textLength - 2)
       {
        readPos = textLength - 2;
        break;
       }
       char c;
       if((c = text.charAt(readPos))== '|')
        break;
        
       tempText = new StringBuffer().append(tempText).append(c).toString();
      }

      int k = tempText.length();
      
      if(text.charAt(readPos) != ' ')
      {
       for(int j = 0; j < tempText.length(); j++)
       {
        // When the line would end inside a word, cut back to the last space and move lent back by
        // the dropped characters plus that space. Example: "go to the cas" (13 chars) loses "cas"
        // and the space, so j ends at 4 and lent moves back 4, onto the space, which 709 then
        // skips, so the next line starts with "cas...". With no space in the line it stays hard
        // cut at the width.
        if(tempText.charAt(--k) == ' ')
        {
         tempText = tempText.substring(0, k);
         j++;
         readPos -= j;
         break;
        }
       }

      }
      message = new StringBuffer().append(message).append(tempText).append(" &").toString();
      }
      // One space or '|' between lines is consumed so the next line does not start with it.
      if(text.charAt(readPos) == ' ' || text.charAt(readPos) == '|') readPos++;
      attempts++;
     } else
     {
      tempText = text.substring(readPos);
      if(tempText.indexOf("|", 0) > 0)
      {
       message = new StringBuffer().append(message).append(text.substring(readPos, readPos = text.indexOf("|", readPos))).append(" &").toString();
       idx++;
       attempts++;
       readPos++;
      }
      if(readPos < textLength - 2)
      {
       // s must end with an '&' after lent. indexOf would give -1 otherwise and substring would
       // throw; the loop test at 735 also reads charAt(lent).
       message = new StringBuffer().append(message).append(text.substring(readPos, readPos = text.indexOf("&", readPos))).append(" &").toString();
       idx++;
       attempts++;
      }
      // This pads the last page with blank " " lines so wrapped always holds whole pages of
      // linesPerPage lines. The readers in drawMessageDialog stop at the first such " " line.
      for(int l = idx; l < linesPerPage; l++)
       message = new StringBuffer().append(message).append(" &").toString();

      done = true;
      break;
     }
    }

    } while(!done && text.charAt(readPos) != '&');

    // A final " &" closes the text after the last page.
    message = new StringBuffer().append(message).append(" &").toString();
    // The count covers text lines only, not the blank padding lines.
    return attempts;
   }

    /**
     * Clears the screen, then draws only the tiles with flag 512; the rest stay black.
     */
    public void paintBoard() {

        graphics.setColor(0x00000000);

        graphics.fillRect(0, 0, 176, 204);

        graphics.setColor(0x00FF0000);

        // A negative camera row means the view starts above the map. The red line marks the map's
        // top edge: scrollY = -2 puts it at y 30.
        if (scrollY < 0) {

            graphics.fillRect(0, (scrollY * 16) * (-1) - 2, 176, 2);

        } else if (scrollY >= mapHeight - 11) {

            // 11 rows of 16 pixels end at y 176, so this line marks the map's bottom edge.
            graphics.fillRect(0, 176, 176, 2);
        }
        graphics.setColor(0x00000000);
        for (int j = 0; ((j) < (11)); j++) {

            for (int k = 0; ((k) < (11)); k++) {

                int mapX = wrapX(j + scrollX), mapY = k + scrollY;

                if (hasMapFlag(512, mapX, mapY)) {

                    // tileMap is indexed only after this range check, since l can be negative or
                    // past mapHeight when the camera is off the map.
                    if ((mapX > -1) && ((mapX) < (mapWidth)) && (mapY > -1) && ((mapY) < (mapHeight))) {

                        // The tile sheet is 6 tiles wide on a 17-pixel stride, so tile 8 is read
                        // from (34, 17).
                        drawClippedImage(terrainTiles, 0 + j * 16, 0 + k * 16,
                                ((tileMap[mapX][mapY]) % (6)) * (17), ((tileMap[mapX][mapY]) / (6)) * (17), 16, 16);

                        // Within each group the later flag wins: 2048 over 1024 over 2, and then 4
                        // over 8 over 16.
                        dataPointer = -1;

                        if (hasMapFlag(2, mapX, mapY)) {

                            dataPointer = 7;
                        }
                        if (hasMapFlag(1024, mapX, mapY)) {

                            dataPointer = 10;
                        }
                        if (hasMapFlag(2048, mapX, mapY)) {

                            dataPointer = 9;
                        }
                        if (dataPointer > -1) {

                            drawClippedImage(mapIcons, 0 + j * 16, 0 + k * 16, iconRects[dataPointer][0], iconRects[dataPointer][1],
                                    iconRects[dataPointer][2], iconRects[dataPointer][3]);
                        }
                        // dataPointer is not reset before this group. When none of 16, 8 or 4 is
                        // set, the icon chosen above is drawn a second time.
                        if (hasMapFlag(16, mapX, mapY)) {

                            dataPointer = 6;
                        }
                        if (hasMapFlag(8, mapX, mapY)) {

                            dataPointer = 5;
                        }
                        if (hasMapFlag(4, mapX, mapY)) {

                            dataPointer = 8;
                        }
                        if (dataPointer > -1) {

                            drawClippedImage(mapIcons, 0 + j * 16, 0 + k * 16, iconRects[dataPointer][0], iconRects[dataPointer][1],
                                    iconRects[dataPointer][2], iconRects[dataPointer][3]);
                        }
                    }
                }
            }
        }
    }

    // Draws a block of tiles centred on the cursor, shifted by a pixel offset.
    public void drawTiles(int offsetX, int offsetY, int numCols, int numRows) {

        int startCol, startRow;

        // If the cursor lies left of the camera because the view wrapped, mapWidth is added. With
        // mapWidth 40, scrollX 38, cursorX 1 and 3 columns, this gives 1+2-1 = 2.
        if ((startCol = cursorX - scrollX - (numCols) / 2) < 0) {

            startCol = cursorX + (mapWidth - scrollX) - (numCols) / 2;
        }

        // Rows do not wrap, so startRow can be negative or past the map. The range test below
        // keeps tileMap indexing in bounds.
        startRow = cursorY - scrollY - (numRows) / 2;

        graphics.setColor(0x00000000);

        int colsLeft = numCols;

        // loopIndex, loopJ, tempCount and cursorPixelX are fields shared as scratch by several
        // draw methods. A callee that changed them would break these loops.
        loopIndex = startCol;

        // Runs num_cols times; a count of zero or less draws nothing.
        while (--colsLeft >= 0) {

            int rowsLeft = numRows;

            loopJ = startRow;

            while (--rowsLeft >= 0) {

                int mapX = wrapX(loopIndex + scrollX), mapY = loopJ + scrollY;

                tempCount = loopIndex * 16 - offsetX;
                cursorPixelX = loopJ * 16 - offsetY;
                if (hasMapFlag(512, mapX, mapY)) {

                    if ((mapX > -1) && ((mapX) < (mapWidth)) && (mapY > -1) && ((mapY) < (mapHeight))) {

                        drawClippedImage(terrainTiles, tempCount, cursorPixelX, ((tileMap[mapX][mapY]) % (6)) * (17),
                                ((tileMap[mapX][mapY]) / (6)) * (17), 16, 16);

                        dataPointer = -1;

                        if (hasMapFlag(2, mapX, mapY)) {

                            dataPointer = 7;
                        }
                        if (hasMapFlag(1024, mapX, mapY)) {

                            dataPointer = 10;
                        }
                        if (hasMapFlag(2048, mapX, mapY)) {

                            dataPointer = 9;
                        }
                        if (dataPointer > -1) {

                            drawClippedImage(mapIcons, tempCount, cursorPixelX, iconRects[dataPointer][0], iconRects[dataPointer][1],
                                    iconRects[dataPointer][2], iconRects[dataPointer][3]);
                        }
                        if (hasMapFlag(16, mapX, mapY)) {

                            dataPointer = 6;
                        }
                        if (hasMapFlag(8, mapX, mapY)) {

                            dataPointer = 5;
                        }
                        if (hasMapFlag(4, mapX, mapY)) {

                            dataPointer = 8;
                        }
                        if (dataPointer > -1) {

                            drawClippedImage(mapIcons, tempCount, cursorPixelX,
                                    iconRects[dataPointer][0],
                                    iconRects[dataPointer][1],
                                    iconRects[dataPointer][2],
                                    iconRects[dataPointer][3]);
                        }
                    }
                } else {

                    // Unrevealed cells are painted black here, while paintBoard leaves them to its
                    // full-screen clear.
                    graphics.fillRect(tempCount, cursorPixelX, 16, 16);
                }

                loopJ++;
            }

            loopIndex++;
        }
    }

    public void revealAround(int sight, int posX, int posY) {

        int dx, dy, terrain;

        // Covers a square 2*sight+1 tiles wide. Sight 2 reveals 5x5, from pos-2 to pos+2.
        for (dx = 0; dx < 1 + (sight << 1); dx++) {

            for (dy = 0; dy < 1 + (sight << 1); dy++) {

                // No bounds check here; positions past the map edge are passed to setMapFlag and
                // getTerrain as they are.
                setMapFlag(512, dx + (posX - sight), dy + (posY - sight));

                terrain = getTerrain(dx + (posX - sight), dy + (posY - sight));

                // Tiles of cost 16 or 3 also reveal adjacent tiles of those two costs, so along
                // them the reveal reaches one tile past the square.
                if ((terrain == 16) || (terrain == 3)) {

                    for (int i = -1; i < 2; i++) {

                        for (int j = -1; j < 2; j++) {

                            int nearTerrain;

                            if (((nearTerrain = getTerrain(
                                            dx + (posX - sight) + i,
                                            dy + (posY - sight) + j
                                    )) == 16) || (nearTerrain == 3)) {

                                setMapFlag(512, dx + (posX - sight) + i, dy + (posY - sight) + j);
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawCities() {

        int rowY, colX;

        // players is read up to sideCount, so it needs at least sideCount entries.
        for (loopIndex = 0; loopIndex < sideCount; loopIndex++) {

            if (players[loopIndex].active) {

                for (loopJ = 0; loopJ < cityCounts[loopIndex]; loopJ++) {

                    int cityIndex = sideCities[loopIndex][loopJ];

                    // Only the row is range-checked in this pass. A unit in column 11 or later is
                    // drawn at x 176 or beyond.
                    if (cities[cityIndex].active && hasMapFlag(512, cities[cityIndex].posX, cities[cityIndex].posY)
                            && ((rowY = cities[cityIndex].posY - scrollY) >= 0) && (rowY < 11)) {

                        colX = wrapX(cities[cityIndex].posX - scrollX);

                        drawClippedImage(mapIcons, 0 + colX * 16, 0 + rowY * 16, iconRects[0][0], iconRects[0][1],
                                iconRects[0][2], iconRects[0][3]);

                        // Owner colour strip along the tile's bottom 5 pixels, taken from x =
                        // color*17.
                        drawClippedImage(mapIcons, 0 + colX * 16, -5 + (rowY + 1) * 16, players[loopIndex].faction *
                                17, 17, 16, 5);

                        if (hasBuilding(cityIndex, 4)) {

                            drawClippedImage(mapIcons, -1 + colX * 16, 6 + rowY * 16, iconRects[1][0], iconRects[1][1],
                                    iconRects[1][2], iconRects[1][3]);
                        }
                        if (cities[cityIndex].celebrating) {

                            drawClippedImage(mapIcons, 4 + colX * 16, -1 + rowY * 16, iconRects[15][0], iconRects[15][1],
                                    iconRects[15][2], iconRects[15][3]);

                        } else if (cities[cityIndex].status == 10) {

                            drawClippedImage(mapIcons, 0 + colX * 16, -13 + rowY * 16, iconRects[14][0], iconRects[14][1],
                                    iconRects[14][2], iconRects[14][3]);
                        }
                    }
                }
                if (((rowY = players[loopIndex].capitalY - scrollY) >= 0) && (rowY < 11) && ((colX = wrapX(players[loopIndex].capitalX - scrollX)) >= 0)
                        && ((colX) < (11))) {

                    if (hasMapFlag(512, players[loopIndex].capitalX, players[loopIndex].capitalY)) {

                        drawClippedImage(mapIcons, 4 + colX * 16, -8 + rowY * 16, iconRects[13][0], iconRects[13][1],
                                iconRects[13][2], iconRects[13][3]);
                    }
                }

                // Size badges are drawn in a second pass so they sit above every icon from the
                // first.
                for (loopJ = 0; loopJ < cityCounts[loopIndex]; loopJ++) {

                    int idx = sideCities[loopIndex][loopJ];

                    if (cities[idx].active && hasMapFlag(512, cities[idx].posX, cities[idx].posY) && (rowY = cities[idx].posY - scrollY)
                            >= 0) {

                        if (rowY < 11) {

                            if ((colX = wrapX(cities[idx].posX - scrollX)) >= 0) {

                                if (colX < 11) {

                                    drawClippedImage(mapIcons, -7 + colX * 16, -6 + rowY * 16, players[loopIndex].faction * 12, 23, 11, 11);

                                    // Single-digit sizes shift 3 pixels left to stay centred: size
                                    // 7 draws at colX*16-4, size 12 at colX*16-1.
                                    drawNumber(cities[idx].size, -1 + colX * 16 - (cities[idx].size > 9 ? 0 : 3),
                                            -5 + rowY * 16, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawMapUnits() {

        int itemIdx;

        for (int col = 0; col < 11; col++) {

            for (int row = 0; row < 11; row++) {

                // -127 marks a cell with no unit. All cells are rewritten on every call.
                viewUnits[col][row] = -127;
            }
        }

        int playerIdx = 0;

        // Exclusive right edge of the view in map columns. byteCount is reused below as a pixel y.
        byteCount = scrollX + 11;

        // pick the unit shown in each visible cell
        for (itemIdx = 0; itemIdx < sideCount; itemIdx++) {

            if (players[itemIdx].active) {

                for (int blockPos = 0; blockPos < queueLengths[itemIdx]; blockPos++) {

                    short unitId;

                    // Each active player owns a block of queueBlockSize slots. playerIdx counts only
                    // active players, and -128 marks an empty slot.
                    if ((unitId = unitQueue[blockPos + queueBlockSize * playerIdx]) != -128) {

                        // the map wraps horizontally
                        actionFlag = 0;

                        // When the view runs past the right map edge, units left of scrollX are
                        // shifted by mapWidth. With mapWidth 40, scrollX 35 and tileX 2, the
                        // column is 2+40-35 = 7.
                        if (((scrollX + 11) >= (mapWidth)) && (mapUnits[unitId].posX < scrollX)) {

                            actionFlag = mapWidth;
                        }

                        cursorPixelX = mapUnits[unitId].posX + actionFlag - scrollX;

                        if (mapUnits[unitId].posY >= scrollY) {

                            if (mapUnits[unitId].posY < scrollY + 11) {

                                if ((mapUnits[unitId].posX + actionFlag >= scrollX) && ((mapUnits[unitId].posX + actionFlag) < (byteCount))) {

                                    if (mapUnits[unitId].visible) {

                                        if (hasMapFlag(512, mapUnits[unitId].posX, mapUnits[unitId].posY)) {

                                            // A later unit in the same cell overwrites an earlier
                                            // one.
                                            viewUnits[cursorPixelX][mapUnits[unitId].posY - scrollY] = unitId;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                playerIdx++;
            }
        }

        // The selected unit is written last, so it is the one shown in its cell.
        if ((selectedIndex != -127) && (selectionState == 1)) {

            actionFlag = 0;

            if (((scrollX + 11) >= (mapWidth)) && (mapUnits[selectedIndex].posX < scrollX)) {

                actionFlag = mapWidth;
            }

            cursorPixelX = mapUnits[selectedIndex].posX + actionFlag - scrollX;

            if (mapUnits[selectedIndex].posY >= scrollY) {

                if (mapUnits[selectedIndex].posY < scrollY + 11) {

                    if ((mapUnits[selectedIndex].posX + actionFlag >= scrollX) && ((mapUnits[selectedIndex].posX + actionFlag) < (byteCount))) {

                        if (mapUnits[selectedIndex].visible) {

                            if (hasMapFlag(512, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)) {

                                viewUnits[mapUnits[selectedIndex].posX + actionFlag - scrollX][mapUnits[selectedIndex].posY - scrollY] = selectedIndex;
                            }
                        }
                    }
                }
            }
        }

        for (int col = 0; col < 11; col++) {

            for (int row = 0; row < 11; row++) {

                if ((itemIdx = viewUnits[col][row]) != -127) {

                    cursorPixelX = 0 + col * 16;
                    byteCount = 0 + row * 16;

                    byte playerColor = players[mapUnits[itemIdx].owner].faction;

                    drawClippedImage(bannerImage, cursorPixelX + 1, byteCount + 8, playerColor * 15, 0, 14, 5);

                    // The unit sheet has 5 columns on a 21-pixel stride, so type 7 is read from
                    // (42, 21).
                    drawClippedImage(unitSprites, cursorPixelX - 2, byteCount - 10,
                            (mapUnits[itemIdx].type) % (5) * (21),
                            (mapUnits[itemIdx].type) / (5) * (21), 20, 20);

                    drawOrderIcon(itemIdx, cursorPixelX + 8, byteCount + 0);

                    if (hasMapFlag(128, mapUnits[itemIdx].posX, mapUnits[itemIdx].posY)) {

                        graphics.setColor(0x0000ff80);
                        graphics.fillRect(cursorPixelX + 16, byteCount, 3, 3);
                        graphics.setColor(0x00000000);
                        graphics.drawRect(cursorPixelX + 15, byteCount - 1, 4, 4);
                    }
                }
            }
        }
    }

    public void drawOrderIcon(int unitIndex, int centerX, int centerY) {

        // -1 draws nothing. A unit that cannot act gets icon 12 unless its order maps to another
        // icon.
        int iconIndex = -1;

        if (!mapUnits[unitIndex].canAct) {

            iconIndex = 12;
        }

        switch (mapUnits[unitIndex].order) {

            case 1:
                iconIndex = 3;
                break;
            case 2:
                iconIndex = 4;
                break;
            case 3:
            case 7:
                iconIndex = 11;
                break;
            case 5:
                iconIndex = 17;
                break;
            case 6:
                iconIndex = 18;
                break;

            case 12:
                iconIndex = 2;
                break;

            default:
                break;
        }

        if (iconIndex > -1) {

            // Centres the icon on (centerX, centerY) using half its width and height.
            drawClippedImage(mapIcons, centerX - iconRects[iconIndex][2] / 2, centerY - iconRects[iconIndex][3] / 2,
                    iconRects[iconIndex][0], iconRects[iconIndex][1],
                    iconRects[iconIndex][2], iconRects[iconIndex][3]);
        }
    }

    public void drawCursor() {

        cursorPixelX = 0 + wrapX(cursorX - scrollX) * 16;
        byteCount = 0 + (cursorY - scrollY) * 16;

        if (selectionState == -127) {

            graphics.setColor(0x00ffffff);

            graphics.drawRect(cursorPixelX, byteCount, 16, 16);

        } else if (gotoMode) {

            drawClippedImage(mapIcons, cursorPixelX + 9 - iconRects[16][2] / 2, byteCount + 9
                    - iconRects[16][3] / 2,
                    iconRects[16][0], iconRects[16][1],
                    iconRects[16][2], iconRects[16][3]);

        } else if (selectionState == 1) {

            // Needs a valid mapUnits selectedIndex whenever selectionState is 1.
            drawClippedImage(bannerImage, cursorPixelX + 5, byteCount - 13, players[mapUnits[selectedIndex].owner].faction * 7, 6, 6, 6);
        }
    }

    public void drawOrdersPanel() {

        // Lifts the whole panel by 11 pixels, so it starts at y 154.
        byteCount = 11;
        graphics.setColor(32, 21, 1);
        graphics.fillRect(0, 165 - byteCount, 176, 32);

        if (mapUnits[selectedIndex].type == 9) {

            drawClippedImage(orderPanelSheet, 176 - spriteRects[0][2], 166 - byteCount, spriteRects[0][0],
                    spriteRects[0][1],
                    spriteRects[0][2], spriteRects[0][3]);
        }

        graphics.setColor(152, 120, 70);

        for (loopIndex = 0; loopIndex < pageItemCount; loopIndex++) {

            // Five entries per page; the entry index is loopIndex + 5*page.
            cursorPixelX = getOrderMenuEntry(mapUnits[selectedIndex].type, loopIndex + 5 * page);

            drawClippedImage(orderPanelSheet, 5 + loopIndex * 29, 167 - byteCount, (cursorPixelX) % (7) * (28), (cursorPixelX)
                    / (7) * (28), 28, 28);

            if (itemCursor == loopIndex) {

                drawClippedImage(orderPanelSheet, 5 + loopIndex * 29, 167 - byteCount, spriteRects[1][0], spriteRects[1][1],
                        spriteRects[1][2], spriteRects[1][3]);
            }

            drawClippedImage(backImage, 6 + loopIndex * 29, 167 - byteCount, orderKeys[cursorPixelX] * 5, 14, 3, 5);
        }

        tempText = labels[59 + getOrderMenuEntry(mapUnits[selectedIndex].type, itemCursor + page * 5)];

        // Number of 12-pixel middle segments, rounded up and at least 2. A 30-pixel label gives 3.
        tempCount = Math.max(2, font.stringWidth(tempText) / 12 + ((font.stringWidth(tempText) % 12 > 0) ? 1 : 0));

        cursorPixelX = 0 + itemCursor * 25 - font.stringWidth(tempText) / 2;

        drawClippedImage(orderPanelSheet, cursorPixelX + 26, 138 - byteCount - 3, spriteRects[2][0], spriteRects[2][1],
                spriteRects[2][2], spriteRects[2][3]);

        for (loopIndex = 0; loopIndex < tempCount; loopIndex++) {

            // Segments are 15 pixels wide on a 12-pixel step, so each overlaps the next by 3. The
            // last one ends at +30 + tempCount*12, where the right cap starts.
            drawClippedImage(orderPanelSheet, cursorPixelX + 27 + loopIndex * 12, 138 - byteCount - 3, spriteRects[3][0], spriteRects[3][1],
                    spriteRects[3][2], spriteRects[3][3]);
        }

        drawClippedImage(orderPanelSheet, cursorPixelX + 30 + tempCount * 12, 138 - byteCount - 3, spriteRects[4][0], spriteRects[4][1],
                spriteRects[4][2], spriteRects[4][3]);

        drawClippedImage(orderPanelSheet, 14 + itemCursor * 29, 156 - byteCount, spriteRects[5][0], spriteRects[5][1],
                spriteRects[5][2], spriteRects[5][3]);

        textColor = 0x00ffffff;

        // tempCount*12/2 is tempCount*6, the bubble's middle.
        drawText(tempText, cursorPixelX + 30 + tempCount * 12 / 2, 149 - byteCount - 3, 3);

        tempText = null;
    }

    public void drawTopBar() {

        graphics.setColor(0);
        graphics.fillRoundRect(-4, -5, 50, 13, 10, 15);

        if (currentYear < 0) {

            drawClippedImage(backImage, 4, 1, bgRects[0][0], bgRects[0][1], bgRects[0][2], bgRects[0][3]);
        } else {

            drawClippedImage(backImage, 4, 1, bgRects[1][0], bgRects[1][1], bgRects[1][2], bgRects[1][3]);
        }

        drawNumber(currentYear, 38, 1, 0);

        graphics.setColor(0);
        graphics.fillRoundRect(126, -5, 55, 13, 10, 15);

        if (languageIndex == 0) {

            drawClippedImage(backImage, 131, 1, bgRects[2][0], bgRects[2][1], bgRects[2][2], bgRects[2][3]);

        } else if ((languageIndex == 2) || (languageIndex == 4)) {

            // Frames 2 and 4 are 33 pixels wider and start 30 pixels further left. Frame rows in
            // langTopBarLabel are 6 pixels apart.
            drawClippedImage(langTopBarLabel, 101, 1, bgRects[2][0], (languageIndex - 1) * 6, bgRects[2][2] + 33, bgRects[2][3]);
        } else {
            drawClippedImage(langTopBarLabel, 131, 1, bgRects[2][0], (languageIndex - 1) * 6, bgRects[2][2], bgRects[2][3]);
        }

        if (selectedIndex != -127) {

            // Rounds the stored thirds up to whole moves: 7 shows as 3, and 6 shows as 2.
            drawNumber((mapUnits[selectedIndex].movePoints) / 3 + ((mapUnits[selectedIndex].movePoints) % 3 > 0 ? 1 : 0), 171, 1, 0);
        }

        textColor = 0x00FFFFFF;

        if (!pickerOpen) {

            if (screenState == 14) {

                drawText(labels[94], 174, 182 - lineHeight, 0x18);
            }
        }
    }

    public void drawBottomBar() {

        graphics.setColor(0x00f83418);

        graphics.fillRect(0, 185, 176, 19);

        textColor = 0x00FFFFFF;

        if (leftButton != -1) {

            // Soft-key labels start at labels[79], and -1 hides the label.
            drawText(labels[79 + leftButton], 3, 184, 0x14);
        }
        if (rightButton != -1) {

            drawText(labels[79 + rightButton], 173, 184, 0x18);
        }
    }

    public void drawUnitMenu() {

        tileUnitCount = collectUnitsAt(cursorX, cursorY);

        if (hasMapFlag(32, cursorX, cursorY)) {

            tempText = cityNames[cities[selectedIndex].nameGroup][cities[selectedIndex].nameIndex];

            // The shown suffix is nameSuffix + 1: 1 appends "2", and 0 appends nothing.
            if (cities[selectedIndex].nameSuffix > 0) {

                tempText = new StringBuffer().append(tempText).append(cities[selectedIndex].nameSuffix + 1).toString();
            }

            graphics.setColor(0x003a0209);
            graphics.fillRoundRect(22, 1, 75, 19, 7, 5);
            graphics.setColor(0x009a7435);
            graphics.drawRoundRect(22, 1, 74, 18, 7, 5);
            textColor = 0x00FFFFFF;
            drawText(tempText, 60, 11, 3);
        }

        graphics.setColor(0x00e5c999);
        graphics.fillRoundRect(5, 19, 109, 49, 7, 5);
        graphics.setColor(0x009a7435);
        graphics.drawRoundRect(5, 19, 108, 48, 7, 5);

        for (loopIndex = 0; loopIndex < tileUnitCount; loopIndex++) {

            // Five entries per row over two rows. Entry 10 and later stay on row 1, in column 5 or
            // beyond.
            if (loopIndex < 5) {

                tempCount = 0;
            } else {

                tempCount = 1;
            }

            // The first tileUnitCount entries of tileUnits are read as mapUnits indexes.
            cursorPixelX = mapUnits[tileUnits[loopIndex]].type;

            drawClippedImage(unitSprites, 9 + 21 * (loopIndex - tempCount * 5), 24 + 21 * tempCount,
                    (cursorPixelX) % (5) * (21),
                    (cursorPixelX) / (5) * (21), 20, 20);

            drawOrderIcon(tileUnits[loopIndex], 17 + 21 * (loopIndex - tempCount * 5), 32 + 21 * tempCount);
        }

        if (pickerIndex < 5) {

            tempCount = 0;
        } else {

            tempCount = 1;
        }

        graphics.setColor(0x00ff0000);

        // -127 moves the highlight to the name box instead of a grid cell.
        if (pickerIndex == -127) {

            graphics.drawRoundRect(22, 1, 74, 17, 7, 5);

        } else {

            graphics.drawRect(9 + (pickerIndex - tempCount * 5) * 21, 24 + 21 * tempCount, 20, 20);
        }

        tempText = null;
    }

    public void pickAt() {

        if (!hasMapFlag(32, cursorX, cursorY)) {

            // Scans only queue slots 0 to queueLengths[0]-1, the first block. The first selectable
            // unit on the cursor tile wins.
            for (loopIndex = 0; loopIndex < queueLengths[0]; loopIndex++) {

                if ((mapUnits[unitQueue[loopIndex]].posX == cursorX) && (mapUnits[unitQueue[loopIndex]].posY == cursorY)) {

                    if ((mapUnits[unitQueue[loopIndex]].order != 0) && (mapUnits[unitQueue[loopIndex]].canAct)) {

                        selectionState = 1;
                        selectedIndex = unitQueue[loopIndex];

                        if (autoEnd) {

                            autoEnd = false;
                            setSoftKeys(4, 14);
                        }

                        tempCount = collectUnitsAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);

                        if (tempCount > 1) {

                            for (loopJ = 0; loopJ < tempCount; loopJ++) {

                                if ((tileUnits[loopJ] != selectedIndex) && (mapUnits[tileUnits[loopJ]].type == 9) && (mapUnits[tileUnits[loopJ]].order
                                        != 0) && (mapUnits[unitQueue[loopIndex]].movePoints > 0)) {

                                    // Doubles this unit's countdown: 3 becomes 6, and 0 stays 0.
                                    mapUnits[tileUnits[loopJ]].orderTurns <<= 1;
                                    mapUnits[unitQueue[loopIndex]].order = 0;
                                    mapUnits[unitQueue[loopIndex]].canAct = true;
                                    return;
                                }
                            }
                        }

                        // With no move points left the unit keeps its order, but it is selected
                        // either way.
                        if (mapUnits[unitQueue[loopIndex]].movePoints > 0) {

                            mapUnits[unitQueue[loopIndex]].order = 0;
                            mapUnits[unitQueue[loopIndex]].canAct = true;
                        }
                        return;
                    }

                    if (mapUnits[unitQueue[loopIndex]].canAct) {

                        selectionState = 1;
                        selectedIndex = unitQueue[loopIndex];
                        return;
                    }

                    // Reached only when the unit cannot act. Its order is dropped and the search
                    // moves on to the next unit on this tile.
                    mapUnits[unitQueue[loopIndex]].order = 0;
                }
            }
        } else {

            // On a tile with flag 32, selectedIndex indexes cities rather than mapUnits. drawUnitMenu
            // reads it the same way under that flag.
            selectedIndex = getCityAt(cursorX, cursorY);

            // selectedIndex is already overwritten when this returns, while selectionState is left as
            // it was.
            if (cities[selectedIndex].owner > 0) {

                return;
            }
            selectionState = 2;
            changeScene(27);
        }
    }

    /**
     * Starts a turn for every live unit: runs or counts down its order, refills move points and
     * lets it act again.
     */
    public void resetTurn() {

        // Walks a fixed 150 slots, so mapUnits must hold at least 150 entries.
        for (loopIndex = 0; loopIndex < 150; loopIndex++) {

            if (mapUnits[loopIndex].alive) {

                // Orders 5, 6 and 12 never count down or run here, so they stay set across turns.
                if ((mapUnits[loopIndex].order != 6) && (mapUnits[loopIndex].order != 12) && (mapUnits[loopIndex].order != 5)) {

                    // Any other order waits orderTurns turns. A timer of 2 is decremented twice,
                    // and the order runs and is cleared on the third call.
                    if (mapUnits[loopIndex].orderTurns != 0) {

                        mapUnits[loopIndex].orderTurns--;

                    } else {

                        executeOrder(loopIndex);

                        mapUnits[loopIndex].order = 0;
                    }
                }
                mapUnits[loopIndex].movePoints = unitStats[mapUnits[loopIndex].type][2];
                // Move points are kept in thirds, so a stat of 2 gives 6 points. drawTopBar rounds
                // them up for display.
                mapUnits[loopIndex].movePoints *= 3;

                mapUnits[loopIndex].canAct = true;
            }
        }

        autoEnd = false;

        focusNextUnit(true);
    }

  public void updateMovement() {
    boolean fromRailway = false;
    boolean fromRoad = false;
    boolean capturedCity = false;
    boolean cityLost = false;
    int cityNotice = 0;
    this.tempCount = 0;
    this.tempText = "";
    String cityName = "";

    if (!this.moveInProgress) {
      if (this.moveDirection != 0)
        this.moveDirection = 0;
      return;
    }

    if (idle) {
      idle = false;
      this.moveInProgress = false;
    }

    this.mapUnits[selectedIndex].moved = false;
    this.movingUnitType = this.mapUnits[selectedIndex].type;


    short newX = this.mapUnits[selectedIndex].posX;
    short newY = this.mapUnits[selectedIndex].posY;
    // Coordinates before the move
    short origX = newX;
    short origY = newY;

    // Bit 8 moves left and wins over bit 4; bit 2 moves up and wins over bit 1. Only x wraps, y
    // does not.
    if ((this.moveDirection & 0x8) != 0) {
      newX = (short) (newX - 1);
    } else if ((this.moveDirection & 0x4) != 0) {
      newX = (short) (newX + 1);
    }

    if ((this.moveDirection & 0x2) != 0) {
      newY = (short) (newY - 1);
    } else if ((this.moveDirection & 0x1) != 0) {
      newY = (short) (newY + 1);
    }
    newX = (short) wrapX(newX);




    int terrain = getTerrain(newX, newY);


    boolean moveBlocked = false;
    // Terrain 16 and 3 stop the move, as does a tile already holding 10 units; collectUnitsAt
    // never counts past 10.
    if (terrain != 16 && terrain != 3) {
      if (!this.attackReady && collectUnitsAt(newX, newY) >= 10) {
        moveBlocked = true;
      }
      if (this.mapUnits[selectedIndex].owner != 0 && this.tileCity[newX][newY] != Byte.MIN_VALUE && this.cities[this.tileCity[newX][newY]].owner == 0) {
        scrollToTile(newX, newY);
      }
    } else {
      moveBlocked = true;
      this.messageLineCount = 0;
    }

    if (moveBlocked) {
      this.moveSpriteX = 0;
      this.moveSpriteY = 0;
      this.moveDirection = 0;
      this.moveCost = 0;
      this.mapUnits[selectedIndex].moved = true;
      this.attackReady = false;
      this.moveInProgress = false;
      if (this.mapUnits[selectedIndex].owner > 0) {

        this.mapUnits[selectedIndex].canAct = false;
        return;
      }

      if (this.mapUnits[selectedIndex].order == 6) {
        this.mapUnits[selectedIndex].order = 0;
        this.mapUnits[selectedIndex].movePoints = 0;
      }
      return;
    }
    this.moveSpriteX = (this.mapUnits[selectedIndex].posX - this.scrollX) * 16;
    if (this.moveSpriteX < 0) {
      // A negative offset means the unit sits past the wrap seam; with x=1, scrollX=38 and
      // mapWidth=40 this gives (1+2)*16 = 48 pixels.
      this.moveSpriteX = (this.mapUnits[selectedIndex].posX + (this.mapWidth - this.scrollX)) * 16;
    }
    this.moveSpriteY = (this.mapUnits[selectedIndex].posY - this.scrollY) * 16;
    if (hasMapFlag(512, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY)) {
      this.unitMoveVisible = true;
      if (this.attackReady && (this.mapUnits[selectedIndex].owner == 0 || this.mapUnits[this.defenderIndex].owner == 0)) {
        // The attack nudge cycles through 0..3 pixels, and the cursor flashes each time it wraps
        // to 0.
        if (this.attackFrame % 4 == 0) {
          playTrack(8, false);
        }
        if ((this.moveDirection & 0x8) != 0) {
          this.moveSpriteX -= this.attackFrame % 4;
        } else if ((this.moveDirection & 0x4) != 0) {
          this.moveSpriteX += this.attackFrame % 4;
        }
        if ((this.moveDirection & 0x2) != 0) {
          this.moveSpriteY -= this.attackFrame % 4;
        } else if ((this.moveDirection & 0x1) != 0) {
          this.moveSpriteY += this.attackFrame % 4;
        }
      } else {
        if (this.mapUnits[selectedIndex].owner == 0 && this.moveInProgress) {
          this.loopIndex = 0;
          // Three trail points trail the sprite by min(i*6,16) pixels, i.e. 0, 6 and 12, toward
          // the move direction.
          while (this.loopIndex < 3) {
            this.trailPoints[this.loopIndex][0] = this.moveSpriteX;
            this.trailPoints[this.loopIndex][1] = this.moveSpriteY;
            if ((this.moveDirection & 0x8) != 0) {
              this.trailPoints[this.loopIndex][0] = this.trailPoints[this.loopIndex][0] - Math.min(this
                      .loopIndex * 6, 16);
            } else if ((this.moveDirection & 0x4) != 0) {
              this.trailPoints[this.loopIndex][0] = this.trailPoints[this.loopIndex][0] + Math.min(this
                      .loopIndex * 6, 16);
            }
            if ((this.moveDirection & 0x2) != 0) {
              this.trailPoints[this.loopIndex][1] = this.trailPoints[this.loopIndex][1] - Math.min(this
                      .loopIndex * 6, 16);
            } else if ((this.moveDirection & 0x1) != 0) {
              this.trailPoints[this.loopIndex][1] = this.trailPoints[this.loopIndex][1] + Math.min(this
                      .loopIndex * 6, 16);
            } 
            this.loopIndex++;
          } 
          // Returns with moveInProgress still set, so the position is only committed on a later call.
          return;
        } 
      } 
    } else {

      if ((this.moveDirection & 0x8) != 0) {
        this.moveSpriteX -= 16;
      } else if ((this.moveDirection & 0x4) != 0) {
        this.moveSpriteX += 16;
      }
      if ((this.moveDirection & 0x2) != 0) {
        this.moveSpriteY -= 16;
      } else if ((this.moveDirection & 0x1) != 0) {
        this.moveSpriteY += 16;
      } 
      this.idle = true;
    } 

    if (!this.attackReady) {

      // Bits 8 and 16 are read at the old tile before the move; bit 8 there makes the step free,
      // bit 16 costs one point, else the destination terrain costs terrainStats[t][3]*3.
      fromRailway = hasMapFlag(8, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
      fromRoad = hasMapFlag(16, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
      this.mapUnits[selectedIndex].posX = newX; // destination x
      this.mapUnits[selectedIndex].posY = newY; // destination y
      this.cursorX = newX;
      this.cursorY = newY;
      // The mover's coordinates are already updated, so this count covers only the units left
      // behind: 0 clears the occupied bit 64, 1 clears the stack bit 128.
      this.tempCount = collectUnitsAt(origX, origY);
      if (this.tempCount == 0) {
        clearMapFlag(64, origX, origY);
      }
      if (this.tempCount == 1) {
        clearMapFlag(128, origX, origY);
      }
      // Arriving on a tile that already has bit 64 marks it as a stack with 128; otherwise this
      // unit becomes its first occupant.
      if (hasMapFlag(64, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY)) {
        setMapFlag(128, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
      } else {
        setMapFlag(64, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
      }

      if (hasMapFlag(32, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY)) {
        this.tempCount = getCityAt(this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
        short cityOwner = this.cities[this.tempCount].owner;

        if (this.mapUnits[selectedIndex].owner != cityOwner) {
          // The name and cityOwner are read before captureCity so the messages below refer to the
          // tile's previous holder.
          cityName = this.cityNames[this.cities[this.tempCount].nameGroup][this.cities[this.tempCount].nameIndex];
          if (this.cities[this.tempCount].nameSuffix > 0) {
            cityName += (this.cities[this.tempCount].nameSuffix + 1);
          }
          int result = captureCity((short) this.mapUnits[selectedIndex].owner, this.tempCount);
          if (result == 0) {
            if (this.mapUnits[selectedIndex].owner == 0) {
              capturedCity = true;
            } else if (cityOwner == 0) {
              cityLost = true;
              this.tempText = this.nationNames[this.players[this.mapUnits[selectedIndex].owner].faction];
            } 
          }
          if (cityOwner == 0 && result == 1) {
            cityNotice = 1;
          } else if (this.mapUnits[selectedIndex].owner == 0 && result == 2) {
            cityNotice = 2;
          } 
        } 
      } else if (hasMapFlag(2048, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY)) {

        // Bit 2048 is cleared before paying out so the reward tile pays only once.
        clearMapFlag(2048, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
        awardScoreBonus();
      } 
    } else {
      // An attack animates over 16 calls and is resolved only on the 16th.
      this.attackFrame++;
      if (this.attackFrame < 16)
        return;
      this.attackFrame = 0;
      if (isTargetKilled()) {
        this.mapUnits[selectedIndex].veteran = true;
        removeUnit(this.defenderIndex);
        if (hasMapFlag(32, this.mapUnits[this.defenderIndex].posX, this.mapUnits[this.defenderIndex].posY)) {
          this.tempCount = getCityAt(this.mapUnits[this.defenderIndex].posX, this.mapUnits[this.defenderIndex].posY);
          short cityOwner = this.cities[this.tempCount].owner;
          cityName = this.cityNames[this.cities[this.tempCount].nameGroup][this.cities[this.tempCount].nameIndex];
          if (this.cities[this.tempCount].nameSuffix > 0) {
            cityName += (this.cities[this.tempCount].nameSuffix + 1);
          }
          int result = captureCity((short) this.mapUnits[selectedIndex].owner, this.tempCount);
          if (cityOwner == 0 && result == 1) {
            cityNotice = 1;
          }
        } 
      } else {
        this.mapUnits[this.defenderIndex].veteran = true;
        this.mapUnits[selectedIndex].posX = origX;
        this.mapUnits[selectedIndex].posY = origY;
        removeUnit(selectedIndex);
      } 
    } 

    // Only owner 0 reveals the area around the unit and pulls the camera after it.
    if (this.mapUnits[selectedIndex].owner == 0) {
      revealAround(this.unitStats[this.mapUnits[selectedIndex].type][4], this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
      scrollToTile(this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
    } 

    this.moveCost = 0;
    this.moveDirection = this.moveCost = 0;
    this.mapUnits[selectedIndex].moved = true;
    if (!fromRailway) {

      this.tempCount = getTerrain(this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
      if (fromRoad) {
        this.mapUnits[selectedIndex].movePoints--;
      } else {
        this.mapUnits[selectedIndex].movePoints -= this.terrainStats[this.tempCount][3] * 3;
      }
      // Movement points are clamped so an expensive tile cannot leave them negative.
      if (this.mapUnits[selectedIndex].movePoints < 0) {
        this.mapUnits[selectedIndex].movePoints = 0;
      }

    }

    boolean arrived = false;
    if (this.mapUnits[selectedIndex].owner == 0 && this.mapUnits[selectedIndex].order == 6 && this.mapUnits[selectedIndex].posX == this.mapUnits[selectedIndex].targetX && this.mapUnits[selectedIndex].posY == this.mapUnits[selectedIndex].targetY) {


      arrived = true;
    }

    this.idle = true;
    this.attackReady = false;
    if (this.moveInProgress) {
      this.moveInProgress = false;
      repaint();
    }

    // Reaching the order-6 target clears the order and keeps the unit active for further commands.
    if (arrived) {
      this.mapUnits[selectedIndex].command = Byte.MIN_VALUE;
      this.mapUnits[selectedIndex].order = 0;
      this.mapUnits[selectedIndex].canAct = true;
      selectionState = 1;
    }
    if (this.mapUnits[selectedIndex].movePoints == 0) {
      this.mapUnits[selectedIndex].canAct = false;
      if (this.mapUnits[selectedIndex].owner == 0) {
        this.unitsOutOfMoves++;
        repaint();
        if (this.mapUnits[selectedIndex].owner == 0 || hasMapFlag(512, this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY)) {

          try {
            Thread.sleep(500);
          } catch (Exception exception) {}
        }

        if (this.screenState != 33 && this.screenState != 34) {
          if (this.screenState == 14) {
            focusNextUnit(true);
          } else {
            focusNextUnit(false);
          } 
        }
      } else {
        selectionState = -127;
      }
    }
    if (capturedCity) {
      this.messageReturnScene = this.screenState;
      this.message = replacePlaceholder(this.messages[7], cityName);
      showMessage(0);
    }
    if (cityLost) {
      this.messageReturnScene = this.screenState;
      this.message = replacePlaceholder(this.messages[22], this.tempText);
      this.message = replacePlaceholder(this.message, cityName);
      showMessage(1);
    }
    if (cityNotice > 0) {
      this.messageReturnScene = this.screenState;
      if (cityNotice == 1) {
        this.message = replacePlaceholder(this.messages[25], cityName);
        showMessage(1);
      } else if (this.screenState != 36) {
        this.message = this.messages[15];
        showMessage(1);
      } 
    } 
  }

  public void drawMovingUnit() {

    if (!this.attackReady) {
      this.loopIndex = 0;
      // Consumes the first non-empty trail point: it becomes the draw position and is then zeroed.
      while (this.loopIndex < 3) {
        if (this.trailPoints[this.loopIndex][0] != 0 ||
                this.trailPoints[this.loopIndex][1] != 0) {
          this.moveSpriteX = this.trailPoints[this.loopIndex][0];
          this.moveSpriteY = this.trailPoints[this.loopIndex][1];
          break;
        }
        this.loopIndex++;
      }
      this.loopIndex = 0;
      while (this.loopIndex < 3) {
        if (this.trailPoints[this.loopIndex][0] != 0 ||
                this.trailPoints[this.loopIndex][1] != 0) {
          this.trailPoints[this.loopIndex][0] = 0;
          this.trailPoints[this.loopIndex][1] = 0;
          break;
        }
        this.loopIndex++;
      }
      // loopIndex is 2 only when the last trail point was the one consumed; with none found it
      // ends at 3.
      if (this.loopIndex == 2) {
        this.idle = true;
      }
    }

    drawClippedImage(this.bannerImage, this.moveSpriteX + 1, this.moveSpriteY + 6, this.players[this.mapUnits[selectedIndex]
            .owner].faction * 15, 0, 14, 5);
    // The frame sheet holds 5 sprites per row in 21-pixel cells; type 7 draws the 20x20 cell at
    // (42, 21).
    drawClippedImage(this.unitSprites, this.moveSpriteX - 2, this.moveSpriteY - 10, this.movingUnitType % 5 * 21, this.movingUnitType / 5 * 21, 20, 20);

    if (this.attackReady) {
      this.cursorPixelX = (this.mapUnits[selectedIndex].posX - this.scrollX) * 16 + 9;
      this.byteCount = (this.mapUnits[selectedIndex].posY - this.scrollY) * 16 + 0;
      if ((this.moveDirection & 0x8) != 0) {
        this.cursorPixelX -= 8;
      } else if ((this.moveDirection & 0x4) != 0) {
        this.cursorPixelX += 8;
      }
      if ((this.moveDirection & 0x2) != 0) {
        this.byteCount -= 4;
      } else if ((this.moveDirection & 0x1) != 0) {
        this.byteCount += 9;
      }
      // The cursor sprite alternates every two animation frames; anchor 1|2 centers it on the
      // point.
      this.graphics.drawImage(this.cursorFrames[(animFrame % 4 > 1) ? 1 : 0], this.cursorPixelX, this.byteCount, 1 | 2);
    }
  }

  public int selectNextUnit(int unitId, boolean notify) {
    int index = -127;
    if (this.autoEnd) {
      if (notify) {
        setSoftKeys(3, 0);
      }
      return -127;
    }
    // Returns -127 when nothing can be selected; an unknown unitId ends the turn except on screens
    // 36 to 39.
    for (int i = 0; i < queueLengths[0]; i++) {
      if (unitQueue[i] == unitId) {
        index = i;
        break;
      }
    }
    if (index == -127) {
      if (this.screenState >= 36 && this.screenState <= 39) {
        return -127;
      }
      selectionState = -127;
      this.autoEnd = true;
      if (notify) {
        setSoftKeys(3, 0);
      }
      return -127;
    }

    // Searches backward from the current unit for an idle, living, active unit of owner 0;
    // reaching the start falls back to a forward scan.
    while (index > 0) {
      index--;
      this.tempCount = unitQueue[index];
      if (this.mapUnits[this.tempCount].order == 0 && this.mapUnits[this.tempCount].owner == 0 && this.mapUnits[this.tempCount].alive && this.mapUnits[this.tempCount].canAct) {

        break;
      }
    }
    if (index == 0) {
      this.tempCount = unitQueue[index];
      if (this.mapUnits[this.tempCount].order != 0 || !this.mapUnits[this.tempCount].alive || !this.mapUnits[this.tempCount].canAct) do {
        index++;
        this.tempCount = unitQueue[index];
      } while ((index >= queueLengths[0] || this.mapUnits[this.tempCount].order != 0 || !this.mapUnits[this.tempCount].alive || !this.mapUnits[this.tempCount].canAct) && index < queueLengths[0]);
    }


    // Running off the end of the queue means no unit is left, so the turn is ended.
    if (index == queueLengths[0]) {
      this.moveInProgress = false;
      selectionState = -127;
      this.autoEnd = true;
      if (notify) {
        setSoftKeys(3, 0);
      }
    } else if (notify) {
      if (selectionState == 1 && !this.orderMenuOpen && !this.gotoMode) {
        setSoftKeys(4, 14);
      } else {
        setSoftKeys(4, 0);
      }
    }

    // A queue entry of -128 marks an empty slot and maps to the -127 result.
    if (unitQueue[index] == -128) {
      return -127;
    }
    return unitQueue[index];
  }

  public void checkUnitCollision() {
    int nextX = this.mapUnits[selectedIndex].posX;
    int nextY = this.mapUnits[selectedIndex].posY;
    if ((this.moveDirection & 0x8) != 0) {
      nextX--;
    } else if ((this.moveDirection & 0x4) != 0) {
      nextX++;
    }
    if ((this.moveDirection & 0x2) != 0) {
      nextY--;
    } else if ((this.moveDirection & 0x1) != 0) {
      nextY++;
    }
    nextX = wrapX(nextX);
    if (hasMapFlag(64, nextX, nextY)) {
      int unitIndex = 0;
      // Scans all 150 unit slots, skipping dead units and units of the mover's own owner.
      while (unitIndex < 150) {
        if (!this.mapUnits[unitIndex].alive || nextX != this.mapUnits[unitIndex].posX || nextY != this.mapUnits[unitIndex].posY || this.mapUnits[unitIndex].owner == this.mapUnits[selectedIndex].owner) {
          unitIndex++;
          continue;
        }
        this.defenderIndex = unitIndex;
        this.attackReady = true;
        // defenderIndex holds the index of the first enemy on the target tile, the defender used by
        // isTargetKilled.
        if (this.attackReady && this.mapUnits[this.defenderIndex].owner == 0) {
          scrollToTile(this.mapUnits[selectedIndex].posX, this.mapUnits[selectedIndex].posY);
        }
        break;
      }
    }
  }

  public boolean isTargetKilled() {
    int[] strength = new int[2];
    strength[0] = this.unitStats[this.mapUnits[selectedIndex].type][0] * 1024;
    if (this.mapUnits[selectedIndex].veteran) {
      strength[0] = strength[0] * 3 / 2;
    }
    // Strengths are scaled by 1024 so the integer 3/2 and percentage steps keep their fractions
    // until the final divide; attack 2 with veteran becomes 2048*3/2 = 3072, then 3 after
    // dividing.
    strength[1] = this.unitStats[this.mapUnits[this.defenderIndex].type][1] * 1024; // defence
    if (this.mapUnits[this.defenderIndex].veteran) {
      strength[1] = strength[1] * 3 / 2;
    }
    int terrain = getTerrain(this.mapUnits[this.defenderIndex].posX, this.mapUnits[this.defenderIndex].posY);
    // Terrain adds terrainStats[terrain][4] tenths of the defense; a value of 2 adds 20%.
    strength[1] = strength[1] + strength[1] * this
            .terrainStats[terrain][4] * 10 / 100;


    // Types 0 and 1 face double defense on a bit-4 tile or 1.5x against order 12; other types face
    // triple defense in a city with status flag 4.
    if (this.mapUnits[selectedIndex].type == 1 || this.mapUnits[selectedIndex].type == 0) {
      if (hasMapFlag(4, this.mapUnits[this.defenderIndex].posX, this.mapUnits[this.defenderIndex].posY)) {

        strength[1] = strength[1] << 1;
      } else if (this.mapUnits[this.defenderIndex].order == 12) {
        strength[1] = strength[1] * 3 / 2;
      }
    } else if (hasMapFlag(32, this.mapUnits[this.defenderIndex].posX, this.mapUnits[this.defenderIndex].posY) &&
            hasBuilding(getCityAt(this.mapUnits[this.defenderIndex].posX, this.mapUnits[this.defenderIndex].posY), 4)) {

      strength[1] = strength[1] * 3;
    }

    strength[0] = strength[0] / 1024; // attack
    strength[1] = strength[1] / 1024; // defence
    // The roll is drawn over attack plus defense and wins only below attack, so the attacker's
    // chance grows with its share of the sum.
    if (randomInt(strength[0] + strength[1]) < strength[0]) {
      return true;
    }
    return false;
  }


  public void awardScoreBonus() {
    // Any owner gains 50 points, but only owner 0 is shown the message.
    this.scores[this.mapUnits[selectedIndex].owner] += 50;

    if (this.mapUnits[selectedIndex].owner == 0) {
      this.messageReturnScene = this.screenState;
      this.message = this.messages[4];
      showMessage(0);
    }
  }

  public int collectUnitsAt(int tileX, int tileY) {
    // Without bit 64 the tile is empty and tileUnits is left untouched.
    if (!hasMapFlag(64, tileX, tileY)) {
      return 0;
    }
    clearPickerList();

    int count = 0;
    for (int i = 0; i < 150; i++) {
      if (tileX == this.mapUnits[i].posX && tileY == this.mapUnits[i].posY && this.mapUnits[i].alive) {
        // Fills tileUnits with the indices of up to 10 living units on the tile.
        this.tileUnits[count] = (short) i;
        if (++count >= 10) {
          return count;
        }
      }
    }
    return count;
  }

  public void scrollToTile(int tileX, int tileY) {
    this.tempCount = 0;
    // Vertical scrolling uses the previous cursorY and is skipped when it lies outside
    // -2..mapHeight-1.
    if (this.cursorY > -3 && this.cursorY < this.mapHeight) {
      this.tempCount = this.mapHeight / 11;
      this.cursorY = tileY;
      // The view is 11 rows; it recenters when the target comes within 2 rows of an edge.
      if (tileY < this.scrollY + 2 || tileY > this.scrollY + 8 || tileY < 2 || tileY > this.tempCount * 11 - 2) {
        this.cameraY = 5;
        this.scrollY = tileY - 5;
        // These loops clamp the top row to the range -2..mapHeight-11; tileY=3 gives -2.
        if (this.scrollY < -2) {
          while (this.scrollY < -2) {
            this.scrollY++;
          }
        }
        if (this.scrollY + 11 > this.mapHeight) {
          while (this.scrollY + 11 > this.mapHeight) {
            this.scrollY--;
          }
        }

        this.drawPending = true;
      }
    }

    this.tempCount = this.mapWidth / 11;
    tileX = wrapX(tileX);
    this.cursorX = tileX;
    // Horizontal bounds are taken modulo mapWidth so the test follows the wrapped map.
    if (tileX < (this.scrollX + 2) % this.mapWidth || tileX > (this.scrollX + 8) % this.mapWidth || tileX < 2 || tileX > (this.tempCount * 11 - 2) % this.mapWidth) {
      this.cameraX = 5;
      this.scrollX = wrapX(tileX - 5);
      this.drawPending = true;
    }
  }

  public int getCityAt(int tileX, int tileY) {
    if (!hasMapFlag(32, tileX, tileY)) {
      return -127;
    }
    // tileCity stores the index of the unit record for a city tile; -127 means the tile has no city
    // bit 32.
    return this.tileCity[tileX][tileY];
  }

  public int findSupportingCity(int unitId) {
    // Searches all 30 records of 10 slots each; -128 means no record holds the value.
    for (int i = 0; i < 30; i++) {
      for (int j = 0; j < 10; j++) {
        if (this.cities[i].supported[j] == unitId)
          return i;
      }
    }
    return -128;
  }


  public int findSupportSlot(int cityIndex, int unitId) {
    for (int i = 0; i < 10; i++) {
      if (this.cities[cityIndex].supported[i] == unitId)
        return i;
    }
    return -128;
  }


  public int findFreeSupportSlot(int cityIndex) {
    for (int i = 0; i < 10; i++) {
      // -127 marks an empty slot and is also returned when all 10 slots are full.
      if (this.cities[cityIndex].supported[i] == -127)
        return i;
    }
    return -127;
  }

  public int getOrderMenuEntry(int group, int index) {
    // Group 9 indexes the 10-entry table, any other group the 4-entry table, so valid indexes
    // depend on the group.
    return this.orderLists[getOrderMenuRow(group)][index];
  }

  public byte getOrderMenuRow(int group) {
    return (byte) ((group == 9) ? 0 : 1);
  }

  public void handleCommand(int command)
  {
    int slotInUse=0;
    orderMenuOpen=false;
    byte player = mapUnits[selectedIndex].owner;
    switch (command) {
      case 0:
        if (!hasMapFlag(32, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)) {
          if (cityCounts[player] >= cityCapacity) {
            if (player == 0) {
              messageReturnScene = 14;
              message= messages[15];
              showMessage(1);
            }
            return;
          }
          // -127 marks "no free slot". Only the first 30 city slots are searched.
          int newCity = -127;					//Pick an unused city slot
          for (int k=0;k<30;k++){
            if (!cities[k].active){newCity=k;break;}
          }
          if (newCity!=-127){
            setMapFlag(32,mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);
            sideCities[player][cityCounts[player]]=newCity;
            cities[newCity].nameGroup = players[player].faction;
            // The name index cycles through 10 names and the suffix counts completed cycles. For
            // example, citiesFounded 23 gives name 3 with suffix 2, so the label is that name
            // followed by "3".
            cities[newCity].nameIndex = (byte)(players[player].citiesFounded%10);
            cities[newCity].nameSuffix=0;
            if (players[player].citiesFounded>=10){
              cities[newCity].nameSuffix = (byte)(players[player].citiesFounded/10);
            }
            players[player].citiesFounded++;
            cities[newCity].posX = mapUnits[selectedIndex].posX;
            cities[newCity].posY = mapUnits[selectedIndex].posY;
            cities[newCity].owner = (short)player;
            cities[newCity].active = true;
            cities[newCity].buildItem = (byte)bestMeleeType(newCity);
            tempText = cityNames[cities[newCity].nameGroup][cities[newCity].nameIndex];
            if (cities[newCity].nameSuffix>0) tempText+=(cities[newCity].nameSuffix+1);
            // cityCounts is still the pre-founding count here, so only a player's first city becomes
            // the capital.
            if (cityCounts[player]==0){	//make the capital
              cities[newCity].buildings[10] = true;
              players[player].capitalX = mapUnits[selectedIndex].posX;
              players[player].capitalY = mapUnits[selectedIndex].posY;
            }
            if (player==0){
              messageReturnScene = 14;
              message = replacePlaceholder(messages[5], tempText);
              // A negative currentYear is shown as BC with its absolute value, so -3000 becomes "BC
              // 3000".
              message = replacePlaceholder(message, (currentYear<0?"BC":"AD")+" "+Math.abs(currentYear));
              showMessage(0);
            }
            // The count grows only after the capital test and the message above.
            cityCounts[player]++;
            setMapFlag(256,cities[newCity].posX,cities[newCity].posY);
            setTileCity((short)newCity,cities[newCity].posX,cities[newCity].posY);
            slotInUse = findBestWorkTile(newCity);
            // The city starts with one worked tile. If no tile is available, that citizen is
            // counted as idle instead.
            cities[newCity].workers=1;
            if (slotInUse==-127){
              cities[newCity].workers--;
              cities[newCity].luxuryLevel++;
            }else{
              // The worked tile is a slot in the 5x5 square centred on the city: dx = slot%5-2, dy
              // = slot/5-2. For example, slot 7 gives dx 0 and dy -1. Only x wraps by mapWidth; y
              // is used as computed.
              setMapFlag(256,(cities[newCity].posX-2+slotInUse%5)%mapWidth,cities[newCity].posY-2+slotInUse/5);
              setTileCity((short)newCity,(cities[newCity].posX-2+slotInUse%5)%mapWidth,cities[newCity].posY-2+slotInUse/5);
            }
            cities[newCity].size=1;
            cities[newCity].shieldStock=0;
            cities[newCity].active=true;
            // The settler is released while selectedIndex still names it. After this,
            // selectedIndex is reused for the new city slot.
            if (mapUnits[selectedIndex].type==9)//discard when consumed
              removeUnit(selectedIndex);
            selectionState=-127;
            selectedIndex=newCity;
            orderMenuOpen=false;
            return;
          }
        }
        break;
      case 1:
        if (!hasMapFlag(2, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          int terrain = getTerrain(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);
          // A tile whose cost appears in irrigationConversions can always take order 1. Any other tile also
          // needs water or irrigation nearby.
          for (int k=0;k<6;k++) if (irrigationConversions[k][0]==terrain){slotInUse=1;break;}
          if (slotInUse==0 && !hasWaterNear(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))
          {
            if (mapUnits[selectedIndex].owner==0){
              messageReturnScene = screenState;
              message= messages[16];
              showMessage(1);
            }
            return;
          }
          // slotInUse may already be 1 from the irrigationConversions check, which lets terrain conversion
          // tiles through as well.
          for (int k=0;k<10;k++) if (irrigationBonus[k*5][0]==terrain){slotInUse=1;break;}
          if (slotInUse!=0){
            int unitsOnTile;
            // tileUnits holds the unit indices found on this tile, and the count says how
            // many are valid. Joining a type 9 unit already doing order 1 halves its remaining
            // turns and gives this unit the same value, so 5 turns become 2 for both. A type 9
            // unit doing order 2 here blocks order 1 entirely.
            if ((unitsOnTile = collectUnitsAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))>1){//scan tile for matching units
              for (int m=0;m<unitsOnTile;m++)
              {
                if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==2)
                  return;
                if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==1)
                {
                  mapUnits[selectedIndex].order=1;
                  mapUnits[tileUnits[m]].orderTurns/=2;
                  mapUnits[selectedIndex].orderTurns = mapUnits[tileUnits[m]].orderTurns;
                  finishAction();
                  return;
                }
              }
            }
            mapUnits[selectedIndex].order=1;
            mapUnits[selectedIndex].orderTurns=5;
            finishAction();
            return;
          }
        }
        break;
      case 2:
        if (!hasMapFlag(1024, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          int terrain = getTerrain(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);
          for (int k=0;k<6;k++) if (mineBonus[k*5][0]==terrain){slotInUse=1;break;}
          for (int k=0;k<8;k++) if (mineConversions[k][0]==terrain){slotInUse=1;break;}
          if (slotInUse!=0){
            int unitsOnTile;
            if ((unitsOnTile = collectUnitsAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))>1){//scan tile for matching units
              for (int m=0;m<unitsOnTile;m++){
                // This is the mirror of order 1: a type 9 unit irrigating here blocks order 2, and
                // one already on order 2 shares and halves its turns.
                if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==1)
                  return;
                if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==2){
                  mapUnits[selectedIndex].order=2;
                  mapUnits[tileUnits[m]].orderTurns/=2;
                  mapUnits[selectedIndex].orderTurns = mapUnits[tileUnits[m]].orderTurns;
                  finishAction();
                  return;
                }
              }
            }
            mapUnits[selectedIndex].order=2;
            mapUnits[selectedIndex].orderTurns=5;
            finishAction();
            return;
          }
        }
        break;
      case 3:
        if (!hasMapFlag(16, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          int terrain;
          // Tiles with cost 19 or 20 accept order 3 only once hasAdvance(owner, 3) holds. Order 3
          // takes 2 turns, and no other order blocks it.
          if ((terrain = getTerrain(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))!=19&&terrain!=20||hasAdvance(mapUnits[selectedIndex].owner, 3, false)){
            int unitsOnTile;
            if ((unitsOnTile = collectUnitsAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))>1){//scan tile for matching units
              for (int m=0;m<unitsOnTile;m++){
                if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==3){
                  mapUnits[selectedIndex].order=3;
                  mapUnits[tileUnits[m]].orderTurns/=2;
                  mapUnits[selectedIndex].orderTurns = mapUnits[tileUnits[m]].orderTurns;
                  finishAction();
                  return;
                }
              }
            }
            mapUnits[selectedIndex].order=3;
            mapUnits[selectedIndex].orderTurns=2;
            finishAction();
            return;
          }
          if (mapUnits[selectedIndex].owner==0){
            messageReturnScene = screenState;
            message= messages[20];
            showMessage(1);
          }
          return;
        }
        break;
      case 4:
        if (!hasAdvance(mapUnits[selectedIndex].owner, 9, false)){
          messageReturnScene=screenState;
          message=replacePlaceholder(messages[29], null);
          message=replacePlaceholder(message, null);
          showMessage(1);
          return;
        }
        if (!hasMapFlag(4, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          int unitsOnTile;
          if ((unitsOnTile = collectUnitsAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))>1){//scan tile for matching units
            for (int m=0;m<unitsOnTile;m++){
              if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==4){
                mapUnits[selectedIndex].order=4;
                mapUnits[tileUnits[m]].orderTurns/=2;
                mapUnits[selectedIndex].orderTurns = mapUnits[tileUnits[m]].orderTurns;
                finishAction();
                return;
              }
            }
          }
          mapUnits[selectedIndex].order=4;
          mapUnits[selectedIndex].orderTurns=5;
          finishAction();
          return;
        }
        break;
      case 6:
        if (player==0){
          gotoMode=true;
          orderMenuOpen=false;
          setSoftKeys(11,14);
          return;
        }
        break;
      case 7:
        if (!hasMapFlag(8, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          // Order 7 needs the flag 16 improvement already present on the tile.
          if (!hasMapFlag(16, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
            messageReturnScene=screenState;
            message=messages[32];
            showMessage(1);
            return;
          }
          if (!hasAdvance(0, 33, false)){
            messageReturnScene=screenState;
            message=replacePlaceholder(messages[29], advanceNames[33]);
            message=replacePlaceholder(message, advanceNames[33]);
            showMessage(1);
            return;
          }
          int unitsOnTile;
          if ((unitsOnTile = collectUnitsAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY))>1){//scan tile for matching units
            for (int m=0;m<unitsOnTile;m++){
              if (mapUnits[tileUnits[m]].type==9&&mapUnits[tileUnits[m]].order==7){
                mapUnits[selectedIndex].order=7;
                mapUnits[tileUnits[m]].orderTurns/=2;
                mapUnits[selectedIndex].orderTurns = mapUnits[tileUnits[m]].orderTurns;
                finishAction();
                return;
              }
            }
          }
          mapUnits[selectedIndex].order=7;
          mapUnits[selectedIndex].orderTurns=5;
          finishAction();
          return;
        }
        break;
      case 8:
        if (hasMapFlag(32, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          int cityHere = getCityAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);//city on this tile
          // Population is capped at 10 here. A citizen that finds no tile goes to luxuryLevel, then to
          // taxLevel, and each of those stays at most 8.
          if (cities[cityHere].size<10){
            cities[cityHere].size++;
            int workCell;
            if ((workCell = findBestWorkTile(cityHere))==-127){
              if (cities[cityHere].luxuryLevel<8) cities[cityHere].luxuryLevel++;
              else if (cities[cityHere].taxLevel<8) cities[cityHere].taxLevel++;
            }
            else {
              cities[cityHere].workers++;
              setMapFlag(256,(cities[cityHere].posX-2+workCell%5)%mapWidth,cities[cityHere].posY-2+workCell/5);
              setTileCity((short)cityHere,(cities[cityHere].posX-2+workCell%5)%mapWidth,cities[cityHere].posY-2+workCell/5);
            }
            removeUnit(selectedIndex);
            if (autoEnd){
              setSoftKeys(3,0);
              return;
            }
            setSoftKeys(4,0);
            return;
          }
        }
        break;
      case 9:
        if (hasMapFlag(32, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
          int cityHere = getCityAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);//city on this tile
          slotInUse = findFreeSupportSlot(cityHere);//check for open slot
          int newDefender = findSupportingCity(selectedIndex);
          // -127 means there is no city or no free support slot, and -128 means no city currently
          // supports the unit. The new slot is filled before the old one is cleared.
          if (cityHere!=-127&&slotInUse!=-127&&newDefender!=-128){
            cities[cityHere].supported[slotInUse]=(short)selectedIndex;
            slotInUse = findSupportSlot(newDefender, selectedIndex);
            cities[newDefender].supported[slotInUse]=-127;
            finishAction();
            return;
          }
        }
        break;
      case 10:
        mapUnits[selectedIndex].order=10;
        mapUnits[selectedIndex].orderTurns=0;
        finishAction();
        return;
      case 11:
        removeUnit(selectedIndex);
        if (autoEnd){
          setSoftKeys(3,0);
          return;
        }
        setSoftKeys(4,0);
        return;
      case 12:
        {
          if (hasMapFlag(32, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)){
            int cityHere = getCityAt(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);//city on this tile
            slotInUse=-127;
            // Garrison slots hold -127 when empty. The order check stops a unit already in order
            // 12 from taking a second slot.
            for (int m=0;m<10;m++) if (cities[cityHere].garrison[m]==-127){slotInUse=m;break;}
            if (slotInUse!=-127&&mapUnits[selectedIndex].order!=12){
              cities[cityHere].garrison[slotInUse]=(short)selectedIndex;
              mapUnits[selectedIndex].visible=false;
              mapUnits[selectedIndex].order=12;
              int newDefender=selectedIndex;
              finishAction();
              // finishAction may move selectedIndex through focusNextUnit, so the unit index is
              // captured first. That way the garrisoned unit is the one reactivated.
              mapUnits[newDefender].canAct=true;
              return;
            }
            break;
          }
          mapUnits[selectedIndex].order=12;
          int newDefender=selectedIndex;
          finishAction();
          mapUnits[newDefender].canAct=true;
          break;
        }
      default:
        break;
    }
  }

  public boolean hasWaterNear(int x, int y){
    // The search covers the 3x3 block around (x, y). Columns wrap and rows are clamped at 0. Rows
    // at or past mapHeight are skipped.
    for (int dx=-1;dx<2;dx++){//look for water or an irrigated tile next to the given one
      for (int dy=-1;dy<2;dy++){
        int tileX=wrapX(x+dx);
        int tileY;
        if ((tileY=Math.max(y+dy,0))<mapHeight){
          if (hasMapFlag(2, tileX, tileY)) return true;
          int terrain = getTerrain(tileX, tileY);
          if (dx!=2&&(terrain==16||terrain==3)||terrain==19||terrain==20||terrain==15) return true;
          // A city in the block widens the search to the 3x3 around that city tile, so the reach
          // becomes up to two tiles from (x, y).
          if (hasMapFlag(32, tileX, tileY)){//a city extends the reach by one tile
            for (int cityDx=-1;cityDx<2;cityDx++){
              for (int cityDy=-1;cityDy<2;cityDy++){
                int nearX=wrapX(x+dx+cityDx);
                int nearY;
                if ((nearY=Math.max(y+dy+cityDy,0))>=mapHeight) break;
                if (hasMapFlag(2, nearX, nearY)) return true;
                int nearTerrain = getTerrain(nearX, nearY);
                if (dx!=2&&(nearTerrain==16||nearTerrain==3)||nearTerrain==19||nearTerrain==20||nearTerrain==15) return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * The unit is deactivated before focusNextUnit runs, so it is not picked again. Only player 0
   * gets a new selection.
   */
  public void finishAction(){
    orderMenuOpen=false;
    mapUnits[selectedIndex].canAct=false;
    selectionState=-127;
    if (mapUnits[selectedIndex].owner==0)
      focusNextUnit(true);
  }

  public void executeOrder(int unitIndex)
  {
    switch (mapUnits[unitIndex].order){
      case 1:
        {
          int bonusMatch=0;
          tempCount=getTerrain(mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          for (int j=0;j<10;j++) if (irrigationBonus[j*5][0]==tempCount){bonusMatch=1;break;}
          if (bonusMatch!=0){
            // Flags 2 and 1024 exclude each other; setting one clears the other.
            if (hasMapFlag(1024, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)) clearMapFlag(1024, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
            setMapFlag(2, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
            return;
          }
          int converted=0;
          // Column 1 of a matching irrigationConversions row is an index into terrainCodes, and that value replaces
          // the terrain byte.
          for (int j=0;j<6;j++) if (irrigationConversions[j][0]==tempCount){tempCount=irrigationConversions[j][1];converted=1;break;}
          if (converted!=0){//change the terrain
            tileMap[mapUnits[unitIndex].posX][mapUnits[unitIndex].posY]=terrainCodes[tempCount];
            return;
          }
          break;
        }
      case 2:
        {
          int bonusMatch=0;
          tempCount=getTerrain(mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          for (int j=0;j<6;j++) if (mineBonus[j*5][0]==tempCount){bonusMatch=1;break;}
          if (bonusMatch!=0){
            if (hasMapFlag(2, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)) clearMapFlag(2, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
            setMapFlag(1024, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
            return;
          }
          int converted=0;
          // This is the same conversion as order 1, but driven by mineConversions.
          for (int j=0;j<8;j++) if (mineConversions[j][0]==tempCount){tempCount=mineConversions[j][1];converted=1;break;}
          if (converted!=0){//change the terrain
            tileMap[mapUnits[unitIndex].posX][mapUnits[unitIndex].posY]=terrainCodes[tempCount];
            return;
          }
          break;
        }
      case 3:
        setMapFlag(16, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
        return;
      case 4:
        setMapFlag(4, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
        return;
      case 7:
        setMapFlag(8, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
        return;
      case 10:
        if (hasMapFlag(32, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)){//a city is here
          loopJ=getCityAt(mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          // Below 22 population, one placed citizen is removed first. That is a worked tile if
          // findWorstWorkedTile finds one, or else a bonus, overflow or idle citizen, in that order.
          if (cities[loopJ].size<22){
            tempCount = findWorstWorkedTile(loopJ);
            if (tempCount==-127){
              if (cities[loopJ].scienceLevel>0){
                cities[loopJ].scienceLevel--;
              }
              else if (cities[loopJ].taxLevel>0){
                cities[loopJ].taxLevel--;
              }
              else if (cities[loopJ].luxuryLevel>0){
                cities[loopJ].luxuryLevel--;
              }
            }
            else {
              cities[loopJ].workers--;
              clearMapFlag(256, (cities[loopJ].posX-2+tempCount%5)%mapWidth, cities[loopJ].posY-2+tempCount/5);
              setTileCity((short)-128, (cities[loopJ].posX-2+tempCount%5)%mapWidth, cities[loopJ].posY-2+tempCount/5);
            }
          }
          // Population drops in every case, and a city reaching 0 is removed.
          cities[loopJ].size--;
          if (cities[loopJ].size<1){
            removeCity(loopJ);
            return;
          }
          break;
        }
        // Outside a city, each run clears one improvement in the order 2, 1024, 8, 4, 16.
        if (hasMapFlag(2, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)){
          clearMapFlag(2, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          return;
        }
        if (hasMapFlag(1024, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)){
          clearMapFlag(1024, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          return;
        }
        if (hasMapFlag(8, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)){
          clearMapFlag(8, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          return;
        }
        if (hasMapFlag(4, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)){
          clearMapFlag(4, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
          return;
        }
        if (hasMapFlag(16, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY)){
          clearMapFlag(16, mapUnits[unitIndex].posX, mapUnits[unitIndex].posY);
        }
        break;
      default:
        break;
    }
  }

  public void drawCityScreen()
  {
    drawFrame();
    drawTileGrid();
    graphics.setColor(74,40,0);
    graphics.drawRect(23,33,sprRects[0][2]*10+3+10,sprRects[0][3]*11-6);//box tray border
    drawClippedImage(iconSheet,24,34,sprRects[14][0],sprRects[14][1],sprRects[14][2],sprRects[14][3]);
    loopJ=0;//spacing the row of tabs
    // The four tabs are laid out left to right. The selected tab uses the wider width
    // sprRects[2][2] but is drawn later, raised to y 21, so it overlaps its neighbours.
    for (loopIndex=0;loopIndex<4;loopIndex++){
      if (loopIndex==menuSel)
        loopJ+=sprRects[2][2];
      else {
        drawClippedImage(iconSheet,0+loopJ+24,26, sprRects[1][0],sprRects[1][1],sprRects[1][2],sprRects[1][3]);
        loopJ+=sprRects[1][2];
      }
    }
  // draw the selected tab
    drawClippedImage(iconSheet,0+menuSel*sprRects[1][2]+24,21,sprRects[2][0],sprRects[2][1],sprRects[2][2],sprRects[2][3]);
    // languageIndex 0 shows the static icon. Otherwise frame languageIndex-1 is taken from langTabTitles, with
    // frames stacked 10 pixels apart vertically.
    if (languageIndex==0)
      drawClippedImage(iconSheet,26+menuSel*sprRects[1][2],23, sprRects[3+menuSel][0],sprRects[3+menuSel][1],sprRects[3+menuSel][2],sprRects[3+menuSel][3]);//title marker
    else drawClippedImage  (langTabTitles,  26+menuSel*sprRects[1][2],23,sprRects[3+menuSel][0],(languageIndex-1)*10,           sprRects[3+menuSel][2],sprRects[3+menuSel][3]);//title marker
    textColor=0xffffff;
    switch (menuSel){
      case 0:
        drawText(labels[84],25+4*sprRects[1][2]+sprRects[7][2], 14, Graphics.TOP|Graphics.LEFT);
        drawCityMapTab();
        return;
      case 1:
        drawText("G", 25+4*sprRects[1][2]+sprRects[7][2], 16, Graphics.TOP|Graphics.LEFT);
        loopJ=0;
        byteCount=treasury[0];
        // clipper counts digits beyond the first, so 1234 gives 3. Each extra digit moves the text
        // one charWidth left, keeping the number right-aligned at 142. A value of 0 or less gives
        // 0.
        while (true) {						//count the digits after the first
          byteCount/=10;
          if (byteCount<=0) break;
          loopJ++;
        }
        drawText(String.valueOf(treasury[0]),  142-charWidth*loopJ,  16, Graphics.TOP|Graphics.LEFT);			//number aligned from the right
        drawProductionTab();
        return;
      case 2:
        drawUnitGrid();
        return;
      case 3:
        drawBuildingList();
        break;
      default:
        break;
    }
  }//end drawCityScreen
  
  public void drawYieldIcons(int x, int y){
    int foodLeft = tileFood;
    int shieldsLeft = tileShields;
    int tradeLeft = this.tileTrade;
    int iconTotal=foodLeft+shieldsLeft+tradeLeft;                    //full count
    actionFlag=0;
    // Fewer than 3 icons fit in one row. Otherwise the icons split into two rows with actionFlag =
    // ceil(total/2), so 5 icons give rows of 3 and 2.
    if (iconTotal<3) actionFlag=iconTotal;                        //icons per row
    else actionFlag = iconTotal/2+iconTotal%2;
    tempCount=7;
    cursorPixelX=0;
    // Spacing starts at 7 pixels and tightens as rows grow. actionFlag 3 gives 7-(1+1+1)=4, actionFlag 5
    // gives 7-(2+0+1)=4, and actionFlag 8 gives 7-(3+1+1)=2. actionFlag 1 or 2 keeps 7.
    if (actionFlag*7/16>0) tempCount-=actionFlag*7/16+actionFlag*7%16/5+1;
    for (int m=0;m<iconTotal;m++)
    {
      // From index actionFlag on, icons drop 8 pixels to the second row. m%actionFlag restarts x at the
      // left.
      if (actionFlag<=m) cursorPixelX=8;
      // Power icons come first, then defense, then accuracy. A total of 0 draws nothing, and
      // actionFlag 0 is never used as a divisor.
      if (foodLeft>0)
      {
        drawClippedImage(iconSheet,x+m%actionFlag*tempCount,y+cursorPixelX, sprRects[24][0],sprRects[24][1],sprRects[24][2],sprRects[24][3]);
        foodLeft--;
      }
      else if (shieldsLeft>0)
      {
        drawClippedImage(iconSheet,x+m%actionFlag*tempCount,y+cursorPixelX,sprRects[25][0],sprRects[25][1],sprRects[25][2],sprRects[25][3]);
        shieldsLeft--;
      }
      else if (tradeLeft>0)
      {
        drawClippedImage(iconSheet,x+m%actionFlag*tempCount,y+cursorPixelX,sprRects[26][0],sprRects[26][1],sprRects[26][2],sprRects[26][3]);
        tradeLeft--;
      }
    }
  }

    public void drawCityMapTab() {
        frameCounter = 40;
        tempText = cityNames[cities[selectedIndex].nameGroup][cities[selectedIndex].nameIndex];
        // Serial 0 gets no suffix, and serial 1 is shown as the name followed by "2".
        if (cities[selectedIndex].nameSuffix > 0) {
            tempText += (cities[selectedIndex].nameSuffix + 1);
        }
        // Title bar centred on the 176 pixel wide screen
        int panelWidth = 124;
        graphics.setColor(58, 2, 9);
        graphics.fillRect((176 - panelWidth) / 2 + 2, frameCounter - 4, panelWidth, lineHeight + 4);
        graphics.setColor(26, 1, 4);
        graphics.drawRect((176 - panelWidth) / 2 + 2, frameCounter - 4, panelWidth - 1, lineHeight + 3);
        drawClippedImage(arrowSheet, (176 - panelWidth) / 2 + 2 + 2, frameCounter - 4 + (lineHeight - 2) / 2, 21, 8, 6, 6);
        drawClippedImage(arrowSheet, (176 - panelWidth) / 2 + panelWidth - 8 + 2, frameCounter - 4 + (lineHeight - 2) / 2, 21, 8, 6, 6);
        this.textColor = 0xffffff;
        // With a label 40 pixels wide this gives 85 - 68 + 45 = 62.
        drawText(tempText, 85 - (176 - bodyFont.stringWidth(tempText)) / 2 + 45, frameCounter + lineHeight / 2 - 2, 3);
        graphics.setColor(0);
        frameCounter += 21;
        graphics.drawRect(32, frameCounter, 115, 80);
        graphics.drawRect(113, frameCounter, 34, 80);
        graphics.setColor(40, 0, 3);
        graphics.fillRect(114, frameCounter + 1, 33, 79);
        frameCounter++;
        // 5x5 map view around the cursor
        tempCount = wrapX(cursorX - 2 - scrollX);
        drawTiles(tempCount * 16 - 33, (cursorY - 2 - scrollY) * 16 - frameCounter, 5, 5);
        drawClippedImage(mapIcons, 65, frameCounter + 32, iconRects[0][0], iconRects[0][1], iconRects[0][2], iconRects[0][3]);
        graphics.setColor(16711680);
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            for (loopJ = 0; loopJ < 5; ++loopJ) {
                if (hasMapFlag(256, (cursorX - 2) + loopIndex, (cursorY - 2) + loopJ)) {
                    computeTileYield(loopIndex + cursorX - 2, loopJ + cursorY - 2, selectedIndex);
                    if (getTileCity(loopIndex + cursorX - 2, loopJ + cursorY - 2) == selectedIndex) {
                        drawYieldIcons(33 + loopIndex * 16, frameCounter + loopJ * 16);
                    } else {
                        graphics.drawRect(34 + loopIndex * 16, frameCounter + loopJ * 16 + 1, 14, 14);
                    }
                }
            }
        }
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            for (loopJ = 0; loopJ < 2; ++loopJ) {
                drawClippedImage(iconSheet, 33 + loopIndex * 64, frameCounter + loopJ * 64, sprRects[15][0], sprRects[15][1], sprRects[15][2], sprRects[15][3]);
            }
        }
        tempCount = calcFoodBoxSize(selectedIndex);
        cursorPixelX = cities[selectedIndex].foodStock;
        byteCount = 0;
        // Experience fills two bars, each holding half the upgrade cost. With cost 100, experience
        // 70 shows 50 of 50 on the first bar and 20 of 50 on the second; experience 30 shows 30
        // and 0.
        if (tempCount / 2 < cursorPixelX) {
            byteCount = cursorPixelX - (tempCount / 2);
        }
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            drawClippedImage(iconSheet, 116, frameCounter + (13 + 5 * loopIndex) * 1, sprRects[16][0], sprRects[16][1], sprRects[16][2], sprRects[16][3]);
        }
        drawProgressBar(tempCount / 2, cursorPixelX - byteCount, 125, frameCounter + 14, 20, 2);
        drawProgressBar(tempCount / 2, Math.min(tempCount / 2, byteCount), 125, frameCounter + 19, 20, 2);
        // At languageIndex 0 the still icons are drawn. Higher steps take frame languageIndex - 1 from
        // altUiSheet, which has 11 pixels per frame row and is read 19 pixels left of the
        // iconSheet position.
        if (languageIndex == 0) {
            drawClippedImage(iconSheet, 114, frameCounter, sprRects[22][0], sprRects[22][1], sprRects[22][2], sprRects[22][3]);
            drawClippedImage(iconSheet, 114, frameCounter + 24, sprRects[23][0], sprRects[23][1], sprRects[23][2], sprRects[23][3]);
        } else {
            drawClippedImage(altUiSheet, 114, frameCounter, sprRects[22][0] - 19, (languageIndex - 1) * 11, sprRects[22][2], sprRects[22][3]);
            drawClippedImage(altUiSheet, 114, frameCounter + 24, sprRects[23][0] - 19, (languageIndex - 1) * 11, sprRects[23][2], sprRects[23][3]);
        }
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            drawClippedImage(iconSheet, 120, frameCounter + 36 + loopIndex * 7, sprRects[16 + loopIndex][0], sprRects[16 + loopIndex][1], sprRects[16 + loopIndex][2], sprRects[16 + loopIndex][3]);
            drawClippedImage(iconSheet, 120, frameCounter + 57 + loopIndex * 7, sprRects[19 + loopIndex][0], sprRects[19 + loopIndex][1], sprRects[19 + loopIndex][2], sprRects[19 + loopIndex][3]);
        }
        drawNumber(cities[selectedIndex].food, 140, frameCounter + 37, 1);
        drawNumber(cities[selectedIndex].shields, 140, frameCounter + 44, 1);
        drawNumber(cities[selectedIndex].trade, 140, frameCounter + 51, 1);
        drawNumber(cityLuxury, 140, frameCounter + 58, 1);
        drawNumber(cityTax, 140, frameCounter + 65, 1);
        drawNumber(cityScience, 140, frameCounter + 72, 1);
        // This moves the drawing position below the 80-pixel-high stats box.
        frameCounter += 82;
        // Two rows of three slot frames below the map view
        graphics.setColor(0);
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            graphics.drawRect(37 + loopIndex * 17, frameCounter + 4, 14, 16);
            graphics.drawRect(94 + loopIndex * 17, frameCounter + 4, 14, 16);
        }
        graphics.setColor(244, 193, 136);
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            graphics.drawRect(37 + loopIndex * 17, frameCounter + 4, 13, 15);
            graphics.drawRect(94 + loopIndex * 17, frameCounter + 4, 13, 15);
        }
        graphics.setColor(180, 106, 41);
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            graphics.fillRect(38 + loopIndex * 17, frameCounter + 5, 13, 15);
            graphics.fillRect(95 + loopIndex * 17, frameCounter + 5, 13, 15);
        }
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            drawClippedImage(iconSheet, 41 + loopIndex * 17, frameCounter + 1 + 4, sprRects[11 + loopIndex][0], sprRects[11 + loopIndex][1], sprRects[11 + loopIndex][2], 8);
            drawClippedImage(iconSheet, 98 + loopIndex * 17, frameCounter + 1 + 4, sprRects[8 + loopIndex][0], sprRects[8 + loopIndex][1], sprRects[8 + loopIndex][2], 8);
        }
        drawCitizenCounts(frameCounter + 4);
        // actionIndex 2 rings slot cellX of the right-hand row, and actionIndex 1 outlines map
        // cell (cellX, cellY). That outline uses fixed coordinates, which line up with the map
        // view only while frameCounter starts at 40 (33 + 28 = 61, one pixel above the tiles at
        // 62).
        if (actionIndex == 2) {
            graphics.setColor(16711680);
            graphics.drawRoundRect(94 + cellX * 17, frameCounter + 4, 13, 15, 7, 5);
        } else if (actionIndex == 1) {
            graphics.setColor(0xffffff);
            graphics.drawRect(33 + cellX * 16, 33 + cellY * 16 + 28, 16, 16);
        }
    }

    // Picks the free cell of the 5x5 area around the unit (corners and centre excluded) with the
    // best combat values; returns its index x + y * 5, or -127 if there is none.
    public int findBestWorkTile(int cityIndex) {
        int bestFood = 0;
        int bestShields = 0;
        int bestTrade = 0;
        int bestCell = -127;
        int startX = wrapX(cities[cityIndex].posX - 2);
        int startY = cities[cityIndex].posY - 2;
        for (int dx = 0; dx < 5; ++dx) {
            int column = (startX + dx) % mapWidth;
            for (int dy = 0; dy < 5; ++dy) {
                // Skipped cells: the four corners, the centre (the unit's own cell), rows off the
                // map, cells without map flag 512 when the unit's type is 0, cells flagged 256,
                // and cells whose tile is not -128. Columns wrap through % mapWidth; rows never
                // wrap.
                if (((dx == 0 || dx == 5 - 1) && (dy == 0 || dy == 5 - 1)) || (dx == 5 / 2 && dy == 5 / 2) || (startY + dy < 0 || startY + dy >= mapHeight) || (cities[cityIndex].owner == 0 && !hasMapFlag(512, column, (startY + dy))) || (hasMapFlag(256, column, (startY + dy))) || (getTileCity(column, startY + dy) != -128)) {
                    continue;
                }
                computeTileYield(column, startY + dy, cityIndex);
                // Cells are compared on attack, then defense, then accuracy. Only a strictly
                // greater value wins, so on a tie the first cell scanned is kept (dx outer, dy
                // inner). Since the bests start at 0, a cell whose three values are all 0 is never
                // picked.
                if ((bestFood < tileFood) || (bestFood == tileFood && bestShields < tileShields) || (bestFood == tileFood && bestShields == tileShields && bestTrade < tileTrade)) {
                    // The cell index is dx + dy * 5, so dx 3 and dy 1 give 8. Decode it with cell
                    // % 5 and cell / 5.
                    bestCell = dx + dy * 5;
                    bestFood = tileFood;
                    bestShields = tileShields;
                    bestTrade = tileTrade;
                }
            }
        }
        return bestCell;
    }

    // Among the marked cells held by the unit itself, picks the one with the lowest combat values.
    public int findWorstWorkedTile(int cityIndex) {
        int lowestFood = 10;
        int lowestShields = 10;
        int lowestTrade = 10;
        int bestCell = -127;
        int startX = wrapX(cities[cityIndex].posX - 2);
        int startY = cities[cityIndex].posY - 2;
        for (int dx = 0; dx < 5; ++dx) {
            int column = (startX + dx) % mapWidth;
            for (int dy = 0; dy < 5; ++dy) {
                // Only cells flagged 256 whose tile equals cityIndex qualify. Corners, the centre
                // and off-map rows are skipped as in findBestWorkTile, but unlike there the unit type
                // is not checked.
                if (((dx == 0 || dx == 5 - 1) && (dy == 0 || dy == 5 - 1)) || (dx == 5 / 2 && dy == 5 / 2) || (startY + dy < 0 || startY + dy >= mapHeight) || (!hasMapFlag(256, column, (startY + dy))) || (getTileCity(column, startY + dy) != cityIndex)) {
                    continue;
                }
                computeTileYield(column, startY + dy, cityIndex);
                // The smallest triple wins, attack first. Because the bests start at 10, a cell is
                // picked only if its values come in below (10, 10, 10) in that order; otherwise
                // the result is -127.
                if ((lowestFood > tileFood) || (lowestFood == tileFood && lowestShields > tileShields) || (lowestFood == tileFood && lowestShields == tileShields && lowestTrade > tileTrade)) {
                    bestCell = dx + dy * 5;
                    lowestFood = tileFood;
                    lowestShields = tileShields;
                    lowestTrade = tileTrade;
                }
            }
        }
        return bestCell;
    }

    public void drawFramedBox(int x, int y, int width, int height, int color) {
        // The box is 18 pixels taller than requested, so height 77 from y 36 ends at 131.
        height += 18;
        int centerX = x + width / 2;
        int bottom = y + height;
        graphics.setColor(184, 121, 53);
        graphics.fillRoundRect(x + 1, y + 2, width - 2, height - 4, 7, 5);
        graphics.setColor(232, 200, 113);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 3);
        graphics.setColor(color);
        graphics.drawRoundRect(x, y, width - 1, height - 2, 7, 5);
        graphics.drawLine(x + 1, y + 7, x + width - 1, y + 7);
        graphics.drawLine(x + 1, bottom - 8, x + width - 1, bottom - 8);
        // Notches at the top and bottom centre
        for (int step = 0; step < 2; ++step) {
            graphics.drawLine(centerX - 10 + step, y + 6, centerX - 5 + step, y + 1);
            graphics.drawLine(centerX + 9 + step, y + 6, centerX + 4 + step, y + 1);
            graphics.drawLine(centerX - 10 + step, bottom - 7, centerX - 5 + step, bottom - 2);
            graphics.drawLine(centerX + 9 + step, bottom - 7, centerX + 4 + step, bottom - 2);
        }
        graphics.setColor(57, 3, 1);
        graphics.fillRect(x + 1, y + 8, width - 2, height - 16);
        // Dark inner strokes fill each notch between the outer strokes drawn above.
        for (int step = 0; step < 3; ++step) {
            graphics.drawLine(centerX - 9 + step, y + 7, centerX - 3 + step, y + 1);
            graphics.drawLine(centerX + 7 + step, y + 7, centerX + 1 + step, y + 1);
            graphics.drawLine(centerX - 9 + step, bottom - 8, centerX - 3 + step, bottom - 2);
            graphics.drawLine(centerX + 7 + step, bottom - 8, centerX + 1 + step, bottom - 2);
        }
        // This centres the 13-pixel-wide arrow pieces, which span centerX - 6 to centerX + 6.
        centerX -= 6;
        drawClippedImage(arrowImage, centerX, y, 37, 13, 13, 8);
        drawClippedImage(arrowImage, centerX, bottom - 8, 37, 9, 13, 8);
    }

    public void drawProductionTab() {
        dataPointer = 0;
        // -127 means no unit is selected, and nothing is drawn then.
        if (selectedIndex != -127) {
            loopJ = cities[selectedIndex].owner;

            drawFramedBox(28, 36, 124, 77, 9788962);
            graphics.setColor(0xffffff);
            graphics.fillRect(60, 138, 73, 5);
            graphics.setColor(60, 0, 10);
            graphics.fillRoundRect(25, 141, 20, 20, 7, 5);
            graphics.fillRoundRect(46, 147, 109, 18, 7, 5);
            if (focusIndex >= pageSize) {
                // This scrolls so the focused row is the last visible one. With pageSize 5 and
                // focusIndex 7, the first row shown is 3.
                dataPointer = focusIndex + 1 - pageSize;
            }
            attempts = 0;
            byteCount = 0;
            loopIndex = 0;
            actionFlag = 0;
            // The list has three sections: actions, then two sections read from buildableBuildings
            while (true) {
                if (loopIndex < dataPointer) {
                    loopIndex++;
                    attempts++;
                    // Rows above the scroll window are counted here but not drawn. These section
                    // switches must match the ones in the drawing branch below, or the first
                    // visible row lands in the wrong section.
                    if (byteCount == 0 && attempts >= buildableUnitCounts[loopJ]) {
                        attempts = 0;
                        byteCount++;
                    } else if (byteCount == 1 && (buildableBuildingCounts[loopJ] == 0 || attempts >= buildableBuildingCounts[loopJ])) {
                        attempts = 0;
                        byteCount++;
                    }
                } else {

                    // Each row's top is 21 pixels plus lineHeight + 2 per visible row. With
                    // lineHeight 12, the third visible row starts at 21 + 2 * 14 = 49.
                    cursorPixelX = 0 + (loopIndex - dataPointer) * (lineHeight + 2) + 21;
                    if (loopIndex == focusIndex) {
                        graphics.setColor(104, 122, 0);
                        graphics.fillRoundRect(35, cursorPixelX + 25, 114, lineHeight + 2, 7, 5);
                    }
                    if (currentBuildRow == loopIndex) {
                        drawClippedImage(iconSheet, 29, cursorPixelX + 32, sprRects[17][0], sprRects[17][1], sprRects[17][2], sprRects[17][3]);
                    }

                    if (byteCount == 0) {
                        if (buildableUnits[loopJ][loopIndex] != -128) {
                            tempCount = buildableUnits[loopJ][loopIndex];
                            drawText(unitTypeNames[tempCount] + "(" + unitStats[tempCount][0] + "/" + unitStats[tempCount][1] + "/" + unitStats[tempCount][2] + ")", 38, cursorPixelX + 26, 0);
                            attempts++;
                            loopIndex++;
                        }
                        if (attempts >= buildableUnitCounts[loopJ]) {
                            attempts = 0;
                            byteCount++;
                        }
                    } else if (byteCount == 1) {
                        // A type with no section-1 rows moves straight on to section 2 without
                        // drawing anything.
                        if (buildableBuildingCounts[loopJ] == 0) {
                            attempts = 0;
                            byteCount++;
                            continue;
                        }
                        // Sections 1 and 2 both read buildableBuildings at loopIndex -
                        // buildableUnitCounts[loopJ], so section 2's entries sit right after section 1's
                        // in the same row of buildableBuildings.
                        tempCount = loopIndex - buildableUnitCounts[loopJ];
                        if (buildableBuildings[loopJ][tempCount] != -128) {
                            drawText(buildingNames[buildableBuildings[loopJ][tempCount]], 38, cursorPixelX + 26, 0);
                            attempts++;
                            loopIndex++;
                        }
                        if (attempts >= buildableBuildingCounts[loopJ]) {
                            attempts = 0;
                            byteCount++;
                        }
                    } else if (byteCount == 2) {
                        tempCount = loopIndex - buildableUnitCounts[loopJ];
                        if (buildableBuildings[loopJ][tempCount] != -128) {
                            // In section 2, -127 is shown as labels[78] in brackets instead of a
                            // wonderNames entry.
                            if (buildableBuildings[loopJ][tempCount] == -127) {
                                drawText("(" + labels[78] + ")", 38, cursorPixelX + 26, 0);
                            } else {
                                drawText(wonderNames[buildableBuildings[loopJ][tempCount]], 38, cursorPixelX + 26, 0);
                            }
                            attempts++;
                            loopIndex++;
                        }
                        if (attempts >= wonderEntryCounts[loopJ]) {
                            break;
                        }
                    }
                    // Drawing stops once pageSize rows from dataPointer have been drawn.
                    if (loopIndex > pageSize - 1 + dataPointer) {
                        break;
                    }
                }
            }
            tempCount = 0;
            switch (cities[selectedIndex].buildMode) {
                case 0:
                    // Portraits sit in a grid of 21-pixel cells, five per row, so unit type 7 is
                    // read from (42, 21).
                    drawClippedImage(unitSprites, 25, 141, cities[selectedIndex].buildItem % 5 * 21, cities[selectedIndex].buildItem / 5 * 21, 20, 20);
                    drawText(unitTypeNames[cities[selectedIndex].buildItem], 101, 156, 3);
                    tempCount = unitStats[cities[selectedIndex].buildItem][3] * 10;
                    break;
                case 1:
                    byteCount = cities[selectedIndex].buildItem;
                    // Icons are 16x9 cells, six per row. Type 2 uses the same sheet starting at
                    // cell 13.
                    drawClippedImage(buildingIcons, 27, 147, byteCount % 6 * 16, byteCount / 6 * 9, 16, 9);
                    drawText(buildingNames[cities[selectedIndex].buildItem], 101, 156, 3);
                    tempCount = buildingInfo[cities[selectedIndex].buildItem][1] * 10;
                    break;
                case 2:
                    if (cities[selectedIndex].buildItem == -127) {
                        drawText(labels[78], 101, 156, 3);
                        break;
                    }
                    byteCount = 13 + cities[selectedIndex].buildItem;
                    drawClippedImage(buildingIcons, 27, 147, byteCount % 6 * 16, byteCount / 6 * 9, 16, 9);
                    drawText(wonderNames[cities[selectedIndex].buildItem], 101, 156, 3);
                    tempCount = wonderInfo[cities[selectedIndex].buildItem][1] * 100;
                    break;
                default:
                    break;
            }
            if (cities[selectedIndex].buildItem != -127) {
                if (loopJ != 0) {
                    // Only units whose type is not 0 scale the base by difficultyTable[difficultyLevel][4].
                    // Dividing by 10 first drops the factor 10 applied above, so a base of 30
                    // becomes 300, then 300 / 10 * 4 = 120.
                    tempCount = tempCount / 10 * difficultyTable[difficultyLevel][4];
                }
                // Raising the maximum to the current durability keeps the bar within its 72
                // pixels.
                if (tempCount < cities[selectedIndex].shieldStock) {
                    tempCount = cities[selectedIndex].shieldStock;
                }
                // Bar of at most 72 pixels, in 1/1024 fixed point
                byteCount = 0;
                // With a maximum of 360, this gives 360 * 1024 / 72 = 5120, so durability 180
                // yields 180 * 1024 / 5120 = 36 pixels, half the bar. A maximum of 0 leaves
                // byteCount at 0, and no bar is drawn.
                tempCount = tempCount * 1024 / 72;
                if (tempCount != 0) {
                    byteCount = cities[selectedIndex].shieldStock * 1024 / tempCount;
                }
                if (byteCount > 0) {
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        graphics.setColor(barColors[loopIndex]);
                        graphics.drawLine(60, 138 + loopIndex * 1, 60 + byteCount, 138 + loopIndex * 1);
                    }
                }
                graphics.setColor(60, 0, 10);
                graphics.drawRoundRect(59, 137, 74, 5, 7, 5);
            }
        }
    }

    public void drawUnitGrid() {
        // Each header tab is its label's width plus 2 pixels.
        cursorPixelX = font.stringWidth(labels[48]) + 2;
        byteCount = font.stringWidth(labels[49]) + 2;
        graphics.setColor(159, 187, 0);
        graphics.drawRect(34, 37, cursorPixelX - 1, 6);
        graphics.drawRect(34, 104, byteCount - 1, 6);
        graphics.setColor(65, 76, 1);
        graphics.setColor(104, 122, 0);
        graphics.fillRoundRect(34, 38, cursorPixelX, lineHeight, 7, 5);
        graphics.fillRoundRect(34, 105, byteCount, lineHeight, 7, 5);
        graphics.setColor(98, 50, 1);
        graphics.drawRoundRect(33, 36, cursorPixelX, lineHeight, 7, 5);
        graphics.drawRoundRect(33, 36 + lineHeight, 111, 43, 7, 5);
        graphics.drawRoundRect(33, 103, byteCount, lineHeight, 7, 5);
        graphics.drawRoundRect(33, 103 + lineHeight, 111, 43, 7, 5);
        graphics.setColor(57, 3, 1);
        graphics.fillRoundRect(34, 37 + lineHeight, 112, 43, 7, 5);
        graphics.fillRoundRect(34, 104 + lineHeight, 112, 43, 7, 5);
        drawText(labels[48], 35, 37, 20);
        drawText(labels[49], 35, 104, 20);
        // Upper box: units at the cursor, five per row
        tileUnitCount = collectUnitsAt(cursorX, cursorY);
        for (loopIndex = 0; loopIndex < tileUnitCount; ++loopIndex) {
            if (loopIndex < 5) {
                // Entries 0 to 4 fill the first row and later ones the second, so entry 7 goes to
                // row 1, column 2.
                attempts = 0;
            } else {
                attempts = 1;
            }
            cursorPixelX = mapUnits[tileUnits[loopIndex]].type;
            drawClippedImage(unitSprites, 35 + 21 * (loopIndex - attempts * 5), 37 + 21 * attempts + lineHeight, cursorPixelX % 5 * 21, cursorPixelX / 5 * 21, 20, 20);
            drawOrderIcon(tileUnits[loopIndex], 45 + 21 * (loopIndex - attempts * 5), 20 + 21 * attempts + lineHeight + 23);
        }
        // Lower box: the selected unit's ten member slots
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            for (loopJ = 0; loopJ < 5; ++loopJ) {
                cursorPixelX = cities[selectedIndex].supported[loopIndex * 5 + loopJ];
                // -127 marks an empty member slot. The slot index is row * 5 + column.
                if (cursorPixelX != -127) {
                    drawClippedImage(unitSprites, 35 + 21 * loopJ, 105 + loopIndex * 21 * 1 + lineHeight, mapUnits[cursorPixelX].type % 5 * 21, mapUnits[cursorPixelX].type / 5 * 21, 20, 20);
                }
            }
        }
    }

    public void drawBuildingList() {
        tempCount = 0;
        dataPointer = 0;
        // The row pitch is frameCounter / 2 + 2, which is at least 22 pixels (41 / 2 + 2).
        frameCounter = Math.max(41, lineHeight + 2);
        drawFramedBox(28, 38, 124, 111, 9788962);
        if (actionIndex >= buildingListRows) {
            // tempCount counts listed rows across both loops, so actionIndex and the scroll offset
            // cover the item rows first and then the trait rows.
            dataPointer = actionIndex + 1 - buildingListRows;
        }
        for (loopIndex = 0; loopIndex < 13; ++loopIndex) {
            if (cities[selectedIndex].buildings[loopIndex]) {
                if (tempCount < dataPointer) {
                    tempCount++;
                } else {
                    cursorPixelX = (tempCount - dataPointer) * (frameCounter / 2 + 2);
                    if (tempCount == actionIndex) {
                        graphics.setColor(157, 184, 3);
                        graphics.drawRoundRect(30, 27 + cursorPixelX + 21 - 1, 119, 4, 7, 5);
                        graphics.setColor(64, 75, 4);
                        graphics.drawRoundRect(30, 25 + cursorPixelX + 21 + lineHeight - 1, 119, 3, 7, 5);
                        graphics.setColor(106, 123, 3);
                        graphics.fillRoundRect(30, 28 + cursorPixelX + 21 - 1, 120, Math.max(11, lineHeight + 1), 7, 5);
                    }
                    // Up to three icons, otherwise one icon with "*" and the count
                    attempts = buildingInfo[loopIndex][2];
                    // A count below four is shown as that many repeated icons. Four or more show
                    // one icon, "*" and the number.
                    if (attempts < 4) {
                        for (loopJ = 0; loopJ < attempts; ++loopJ) {
                            drawClippedImage(iconSheet, 119 + loopJ * 7, 49 + cursorPixelX + (frameCounter - sprRects[20][3]) / 2 - 5 - 1, sprRects[20][0], sprRects[20][1], sprRects[20][2], sprRects[20][3]);
                        }
                    } else {
                        drawClippedImage(iconSheet, 119, 49 + cursorPixelX + (frameCounter - sprRects[20][3]) / 2 - 1, sprRects[20][0], sprRects[20][1], sprRects[20][2], sprRects[20][3]);
                        drawText("*", 128 + font.stringWidth("*") / 2, 49 + cursorPixelX + frameCounter / 2 - 1, 3);
                        drawNumber(attempts, 130 + font.stringWidth("*"), 49 + cursorPixelX + (frameCounter - 5) / 2 - 1, 1);
                    }
                    drawClippedImage(buildingIcons, 31, 39 + cursorPixelX + (frameCounter - 9) / 2 - 1, loopIndex % 6 * 16, loopIndex / 6 * 9, 16, 9);
                    drawText(buildingNames[loopIndex], 51 + font.stringWidth(buildingNames[loopIndex]) / 2 - 2, 39 + cursorPixelX + frameCounter / 2 - 1, 3);
                    tempCount++;
                    if (tempCount - dataPointer >= buildingListRows) {
                        break;
                    }
                }
            }
        }
        // Traits are listed only while cityWonderCount is positive and the page still has room. The
        // break above ends only the first loop.
        if (cityWonderCount > 0 && tempCount - dataPointer < buildingListRows) {
            for (loopIndex = 0; loopIndex < 14; ++loopIndex) {
                if (hasWonder(selectedIndex, loopIndex, true)) {
                    if (tempCount < dataPointer) {
                        tempCount++;
                    } else {
                        cursorPixelX = (tempCount - dataPointer) * (frameCounter / 2 + 2);
                        if (tempCount == actionIndex) {
                            graphics.setColor(157, 184, 3);
                            graphics.drawRoundRect(30, 48 + cursorPixelX - 1, 119, 4, 7, 5);
                            graphics.setColor(64, 75, 4);
                            graphics.drawRoundRect(30, 46 + cursorPixelX + lineHeight - 1, 119, 3, 7, 5);
                            graphics.setColor(106, 123, 3);
                            graphics.fillRoundRect(30, 49 + cursorPixelX - 1, 120, Math.max(11, lineHeight + 1), 7, 5);
                        }
                        // Trait icons follow the 13 item icons in buildingIcons.
                        byteCount = 13 + loopIndex;
                        drawClippedImage(buildingIcons, 33, 19 + cursorPixelX + (frameCounter - 9) / 2 + frameCounter / 2 - 1, byteCount % 6 * 16, byteCount / 6 * 9, 16, 9);
                        drawText(wonderNames[loopIndex], 51 + font.stringWidth(wonderNames[loopIndex]) / 2, 39 + cursorPixelX + frameCounter / 2 - 1, 3);
                        tempCount++;
                        if (tempCount - dataPointer >= buildingListRows) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * List 0 searches buildableUnits[0]; any other value searches buildableBuildings[0] (wonders, list 2, from
     * buildableBuildingCounts[0]) and adds buildableUnitCounts[0], so both share one numbering. The scan stops only on a
     * match, so item must be present.
     */
    public int indexOfValue(int listKind, int item)
    {
        searchIndex = listKind == 2 ? buildableBuildingCounts[0] : 0;
        if (listKind == 0)
        {
            while (item != buildableUnits[0][searchIndex])
            {
                ++searchIndex;
            }
            return searchIndex;
        }
        while (item != buildableBuildings[0][searchIndex])
        {
            ++searchIndex;
        }
        return searchIndex + buildableUnitCounts[0];
    }

    public void drawTileGrid()
    {
        // One extra column and two extra rows cover the partial edge, e.g. tile width 18 gives 8
        // columns from x 24. The last row is drawn 7 pixels higher than the others.
        cursorPixelX = 126 / sprRects[0][2];
        byteCount = 123 / sprRects[0][3];

        loopIndex = 0;
        while (loopIndex < cursorPixelX + 1)
        {
            loopJ = 0;
            while (loopJ < byteCount + 2)
            {
                dataPointer = sprRects[0][3];
                if (loopJ * dataPointer > 167)
                {
                    dataPointer -= loopJ * dataPointer - 217;
                }
                if (loopJ == byteCount + 1)
                {
                    this.drawClippedImage(this.iconSheet, 0 + loopIndex * sprRects[0][2] + 24, 27 + loopJ * sprRects[0][3], sprRects[0][0], sprRects[0][1], sprRects[0][2], dataPointer);
                }
                else
                {
                    this.drawClippedImage(this.iconSheet, 0 + loopIndex * sprRects[0][2] + 24, 34 + loopJ * sprRects[0][3], sprRects[0][0], sprRects[0][1], sprRects[0][2], dataPointer);
                }
                loopJ++;
            }
            loopIndex++;
        }
    }

    public void applyTradeBonuses(int cityIndex)
    {
        int n = 0;
        if (this.hasBuilding(cityIndex, 9))
        {
            ++n;
        }
        if (this.hasBuilding(cityIndex, 1))
        {
            ++n;
        }
        // Flags 9 and 1 each compound +50% with rounding down: attack 10 with both becomes 15,
        // then 22.
        for (int i = 0; i < n; ++i)
        {
            this.cityTax += this.cityTax * 50 / 100;
            this.cityLuxury += this.cityLuxury * 50 / 100;
        }
        n = 0;
        if (this.hasBuilding(cityIndex, 8))
        {
            ++n;
        }
        if (this.hasBuilding(cityIndex, 12))
        {
            ++n;
        }
        // Flags 8 and 12 compound cityScience by 50% each, or 83% with trait 9 (10 becomes 18 per step).
        // Trait 7 then doubles it.
        int per = 50;
        if (this.hasWonder(cityIndex, 9, false))
        {
            per = 83;
        }
        for (int j = 0; j < n; ++j)
        {
            this.cityScience += this.cityScience * per / 100;
        }
        if (this.hasWonder(cityIndex, 7, false))
        {
            this.cityScience <<= 1;
        }
        // The cap of 99 comes last, so it also bounds the doubled cityScience.
        this.cityTax = Math.min(this.cityTax, 99);
        this.cityLuxury = Math.min(this.cityLuxury, 99);
        this.cityScience = Math.min(this.cityScience, 99);
    }

    /**
     * With thisCityOnly true the wonder counts only if this exact city is recorded in wonderCity.
     * Otherwise the side-wide wonders flag decides.
     */
    public boolean hasWonder(int cityIndex, int wonderIdx, boolean thisCityOnly)
    {
        if (thisCityOnly)
        {
            if (this.players[this.cities[cityIndex].owner].wonderCity[wonderIdx] == cityIndex)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return this.players[this.cities[cityIndex].owner].wonders[wonderIdx];
    }

    /**
     * Overwrites cursorPixelX, byteCount and the three id fields. Values shown come from index 4 of the
     * last computeCityTradeAndHappiness breakdown.
     */
    public void drawCitizenCounts(int y)
    {
        byteCount = selectedIndex;
        this.shownLuxuryLevel = this.cities[byteCount].luxuryLevel;
        this.shownTaxLevel = this.cities[byteCount].taxLevel;
        this.shownScienceLevel = this.cities[byteCount].scienceLevel;
        cursorPixelX = this.cities[byteCount].size;
        this.drawNumber(this.triangularSum(cursorPixelX) * 10000, 135, 45, 0);
        this.drawNumber(this.happyCitizens[4], 46, y + 10, 2);
        this.drawNumber(this.contentCitizens[4], 63, y + 10, 2);
        this.drawNumber(this.unhappyCitizens[4], 80, y + 10, 2);
        this.drawNumber(this.shownLuxuryLevel, 103, y + 10, 2);
        this.drawNumber(this.shownTaxLevel, 120, y + 10, 2);
        this.drawNumber(this.shownScienceLevel, 137, y + 10, 2);
    }

    public boolean hasBuilding(int cityIndex, int buildingIdx)
    {
        return this.cities[cityIndex].buildings[buildingIdx];
    }

    /**
     * With anyPlayer set, playerNr is ignored and rows 0 to sideCount-1 are checked.
     */
    public boolean hasAdvance(int playerNr, int advanceId, boolean anyPlayer)
    {
        if (anyPlayer)
        {
            for (int k = 0; k < this.sideCount; ++k)
            {
                if (this.knownAdvances[k][advanceId])
                {
                    return true;
                }
            }
            return false;
        }
        return this.knownAdvances[playerNr][advanceId];
    }

    public void computeCityTradeAndHappiness(int cityIndex)
    {
        short side = this.cities[cityIndex].owner;
        short citySize = this.cities[cityIndex].size;
        byte baseLuxury = this.cities[cityIndex].luxuryLevel;
        byte baseTax = this.cities[cityIndex].taxLevel;
        byte baseScience = this.cities[cityIndex].scienceLevel;
        int unitsAway = this.countUnitsAway(cityIndex);
        int garrisonCount = this.countMatchingUnits(this.cities[cityIndex].garrison, -127);
        int tradeTens = this.cities[cityIndex].trade / 10;
        int sideLuxuryRate = this.players[side].luxuryRate;
        int sideTaxRate = this.players[side].taxRate;
        int sideScienceRate = this.players[side].scienceRate;
        // Each share is trade / 10 times the owner's rate plus twice the base value. Trade 27,
        // luxury rate 3 and baseLuxury 4 give 2*3 + 8 = 14 before the remainder.
        this.cityLuxury = tradeTens * sideLuxuryRate + (baseLuxury << 1);
        this.cityTax = tradeTens * sideTaxRate + (baseTax << 1);
        this.cityScience = tradeTens * sideScienceRate + (baseScience << 1);
        // the remainder is handed out one point at a time
        int tradeRemainder = this.cities[cityIndex].trade % 10;
        int counter = 0;
        // Remainder points go round-robin to cityScience, cityTax, then cityLuxury, each capped by
        // its rate, which counts down. With trade 27 and rates 3/2/2 the remainder 7 gives
        // cityScience +2, cityTax +2 and cityLuxury +3. The loop ends only if the three rates
        // together cover trade % 10.
        while (tradeRemainder > 0)
        {
            if (tradeRemainder > 0 && sideScienceRate > 0)
            {
                ++this.cityScience;
                --sideScienceRate;
                --tradeRemainder;
            }
            if (tradeRemainder > 0 && sideTaxRate > 0)
            {
                ++this.cityTax;
                --sideTaxRate;
                --tradeRemainder;
            }
            if (tradeRemainder > 0 && sideLuxuryRate > 0)
            {
                ++this.cityLuxury;
                --sideLuxuryRate;
                --tradeRemainder;
            }
            ++counter;
        }
        this.applyTradeBonuses(cityIndex);
        // The breakdown is filled only for owner 0. For other owners the arrays keep their
        // previous contents, and drawCitizenCounts still shows index 4.
        if (side == 0)
        {
            // index 0..4 of the arrays holds each successive stage of the breakdown
            this.happyCitizens[0] = 0;
            // Stage 0 puts size up to the level's difficultyTable threshold into contentCitizens and the
            // excess into unhappyCitizens. Below the threshold, contentCitizens starts from workers instead.
            // The loop then trims contentCitizens first, then unhappyCitizens, until their sum is at most
            // workers.
            if (citySize < this.difficultyTable[difficultyLevel][2])
            {
                this.contentCitizens[0] = this.cities[cityIndex].workers;
                this.unhappyCitizens[0] = 0;
            }
            else
            {
                this.contentCitizens[0] = this.difficultyTable[difficultyLevel][2];
                this.unhappyCitizens[0] = citySize - this.contentCitizens[0];
            }
            while (this.contentCitizens[0] + this.unhappyCitizens[0] > this.cities[cityIndex].workers)
            {
                if (this.contentCitizens[0] > 0)
                {
                    --this.contentCitizens[0];
                }
                else
                {
                    --this.unhappyCitizens[0];
                }
            }
            // Stage 1 spends cityLuxury / 2 points. Each point moves one contentCitizens into
            // happyCitizens, and contentCitizens is spent first. After that, two points move one
            // unhappyCitizens into happyCitizens. The sum of the three values is unchanged. Example:
            // contentCitizens 2, unhappyCitizens 3 and cityLuxury 10 give 5 points, ending at
            // happyCitizens 3, contentCitizens 1, unhappyCitizens 1, because the odd point shifts one
            // unhappyCitizens into contentCitizens.
            if (this.cityLuxury > 1)
            {
                if (this.unhappyCitizens[0] == 0)
                {
                   if (this.cityLuxury / 2 >= this.contentCitizens[0])
                   {
                       this.happyCitizens[1] = this.happyCitizens[0] + this.contentCitizens[0];
                       this.contentCitizens[1] = 0;
                       this.unhappyCitizens[1] = 0;
                   }
                   else
                   {
                       this.happyCitizens[1] = this.happyCitizens[0] + this.cityLuxury / 2;
                       this.contentCitizens[1] = this.contentCitizens[0] - this.cityLuxury / 2;
                       this.unhappyCitizens[1] = 0;
                   }
                }
                else if (this.cityLuxury / 2 >= (this.unhappyCitizens[0] << 1) + this.contentCitizens[0])
                {
                    this.happyCitizens[1] = this.happyCitizens[0] + this.unhappyCitizens[0] + this.contentCitizens[0];
                    this.contentCitizens[1] = 0;
                    this.unhappyCitizens[1] = 0;
                }
                else if (this.cityLuxury / 2 >= this.contentCitizens[0])
                {
                    this.happyCitizens[1] = this.happyCitizens[0] + this.contentCitizens[0] + (this.cityLuxury / 2 - this.contentCitizens[0]) / 2;
                    this.contentCitizens[1] = (this.cityLuxury / 2 - this.contentCitizens[0]) % 2;
                    this.unhappyCitizens[1] = this.unhappyCitizens[0] - (this.cityLuxury / 2 - this.contentCitizens[0]) / 2 - (this.cityLuxury / 2 - this.contentCitizens[0]) % 2;
                }
                else
                {
                    this.happyCitizens[1] = this.happyCitizens[0] + this.cityLuxury / 2;
                    this.contentCitizens[1] = this.contentCitizens[0] - this.cityLuxury / 2;
                    this.unhappyCitizens[1] = this.unhappyCitizens[0];
                }
            }
            else
            {
                this.happyCitizens[1] = this.happyCitizens[0];
                this.contentCitizens[1] = this.contentCitizens[0];
                this.unhappyCitizens[1] = this.unhappyCitizens[0];
            }
            // b is how many unhappyCitizens points stage 2 turns into contentCitizens, at most all of them.
            // Flag 3 gives 4 (6 with trait 12), flag 5 adds 3 and flag 6 adds 1. Flag 11 adds 2
            // when this player holds area 28, else 1, and that amount is doubled when s is set.
            int contentBonus = 0;
            if (this.hasBuilding(cityIndex, 3))
            {
                contentBonus = 4;
                if (this.hasWonder(cityIndex, 12, false))
                {
                    contentBonus = contentBonus * 3 / 2;
                }
            }
            if (this.hasBuilding(cityIndex, 5))
            {
                contentBonus += 3;
            }
            if (this.hasBuilding(cityIndex, 6))
            {
                ++contentBonus;
            }
            // s is set only while no player at all holds area 34.
            int doubleBonus = 0;
            if (this.hasWonder(cityIndex, 5, false) && !this.hasAdvance(side, 34, true))
            {
                doubleBonus = 1;
            }
            if (this.hasBuilding(cityIndex, 11))
            {
                if (this.hasAdvance(side, 28, false))
                {
                    contentBonus += 2;
                    if (doubleBonus != 0)
                    {
                        contentBonus += 2;
                    }
                }
                else
                {
                    ++contentBonus;
                    if (doubleBonus != 0)
                    {
                        ++contentBonus;
                    }
                }
            }
            this.happyCitizens[2] = this.happyCitizens[1];
            if (contentBonus >= this.unhappyCitizens[1])
            {
                this.contentCitizens[2] = this.contentCitizens[1] + this.unhappyCitizens[1];
                this.unhappyCitizens[2] = 0;
            }
            else
            {
                this.contentCitizens[2] = this.contentCitizens[1] + contentBonus;
                this.unhappyCitizens[2] = this.unhappyCitizens[1] - contentBonus;
            }
            // Stage 3 depends on the owner's mode. Mode 0 keeps the values, and modes 1 and 2 move
            // up to n unhappyCitizens points into contentCitizens.
            if (this.players[side].government == 0)
            {
                this.happyCitizens[3] = this.happyCitizens[2];
                this.contentCitizens[3] = this.contentCitizens[2];
                this.unhappyCitizens[3] = this.unhappyCitizens[2];
            }
            else if (this.players[side].government == 1 || this.players[side].government == 2)
            {
                this.happyCitizens[3] = this.happyCitizens[2];
                if (this.unhappyCitizens[2] > garrisonCount)
                {
                    this.contentCitizens[3] = this.contentCitizens[2] + garrisonCount;
                    this.unhappyCitizens[3] = this.unhappyCitizens[2] - garrisonCount;
                }
                else
                {
                    this.contentCitizens[3] = this.contentCitizens[2] + this.unhappyCitizens[2];
                    this.unhappyCitizens[3] = 0;
                }
            }
            else
            {
                if (unitsAway > 0 && this.players[side].government == 4)
                {
                    unitsAway <<= 1;
                }
                // Other modes move unitsAway points from contentCitizens into unhappyCitizens, doubled in
                // mode 4. Past contentCitizens, the rest is taken from happyCitizens at two points per
                // base point. If that covers everything, all of it ends in unhappyCitizens.
                if (this.contentCitizens[2] > unitsAway)
                {
                    this.happyCitizens[3] = this.happyCitizens[2];
                    this.contentCitizens[3] = this.contentCitizens[2] - unitsAway;
                    this.unhappyCitizens[3] = this.unhappyCitizens[2] + unitsAway;
                }
                else if (unitsAway > (this.happyCitizens[2] << 1) + this.contentCitizens[2])
                {
                    this.happyCitizens[3] = 0;
                    this.contentCitizens[3] = 0;
                    this.unhappyCitizens[3] = this.unhappyCitizens[2] + this.contentCitizens[2] + this.happyCitizens[2];
                }
                else if (unitsAway > this.contentCitizens[2])
                {
                    this.happyCitizens[3] = ((this.happyCitizens[2] << 1) + this.contentCitizens[2] - unitsAway) / 2;
                    this.contentCitizens[3] = ((this.happyCitizens[2] << 1) + this.contentCitizens[2] - unitsAway) % 2;
                    this.unhappyCitizens[3] = this.unhappyCitizens[2] + this.contentCitizens[2] + this.happyCitizens[2] - ((this.happyCitizens[2] << 1) + this.contentCitizens[2] - unitsAway) / 2;
                }
                else
                {
                    this.happyCitizens[3] = this.happyCitizens[2];
                    this.contentCitizens[3] = this.contentCitizens[2] - unitsAway;
                    this.unhappyCitizens[3] = this.unhappyCitizens[2] + unitsAway;
                }
            }
            // Trait 3 promotes one contentCitizens point into happyCitizens, only while no player holds
            // area 18.
            if (this.hasWonder(cityIndex, 3, false) && !this.hasAdvance(side, 18, true) && this.contentCitizens[3] > 0)
            {
                ++this.happyCitizens[3];
                --this.contentCitizens[3];
            }
            // Trait 13 counts only when recorded for this very unit and moves all unhappyCitizens into
            // contentCitizens. Otherwise the player-wide trait 10 moves at most 2.
            if (this.hasWonder(cityIndex, 13, true))
            {
                this.contentCitizens[3] += this.unhappyCitizens[3];
                this.unhappyCitizens[3] = 0;
            }
            else if (this.hasWonder(cityIndex, 10, false))
            {
                if (this.unhappyCitizens[3] > 2)
                {
                    this.contentCitizens[3] += 2;
                    this.unhappyCitizens[3] -= 2;
                }
                else
                {
                    this.contentCitizens[3] += this.unhappyCitizens[3];
                    this.unhappyCitizens[3] = 0;
                }
            }
            this.happyCitizens[4] = this.happyCitizens[3];
            this.contentCitizens[4] = this.contentCitizens[3];
            this.unhappyCitizens[4] = this.unhappyCitizens[3];
        }
    }

    public int captureCity(short newOwner, int cityIndex)
    {
        // Read before the owner is overwritten on capture; the previous owner's list and capital
        // are updated through it.
        short oldOwner = this.cities[cityIndex].owner;
        this.tempCount = -1;
        // A unit already owned by id is left alone unless attackReady is set; -127 tells the
        // caller nothing changed.
        if (this.cities[cityIndex].owner == newOwner && !this.attackReady)
        {
            return -127;
        }
        if (!this.hasBuilding(cityIndex, 4))
        {
            if (this.cities[cityIndex].size < 22)
            {
                this.tempCount = this.findWorstWorkedTile(cityIndex);
                if (this.tempCount == -127)
                {
                    // When findWorstWorkedTile finds nothing, the first non-zero of scienceLevel,
                    // taxLevel and luxuryLevel drops by one instead of workers.
                    if (this.cities[cityIndex].scienceLevel > 0)
                    {
                        --this.cities[cityIndex].scienceLevel;
                    }
                    else if (this.cities[cityIndex].taxLevel > 0)
                    {
                        --this.cities[cityIndex].taxLevel;
                    }
                    else if (this.cities[cityIndex].luxuryLevel > 0)
                    {
                        --this.cities[cityIndex].luxuryLevel;
                    }
                }
                else
                {
                    --this.cities[cityIndex].workers;
                    // tempCount is a cell of the 5x5 square centred on the unit: column tempCount
                    // % 5 - 2, row tempCount / 5 - 2. So 7 means dx 0, dy -1. x wraps by mapWidth,
                    // y does not.
                    this.clearMapFlag(256, (this.cities[cityIndex].posX - 2 + this.tempCount % 5) % this.mapWidth, this.cities[cityIndex].posY - 2 + this.tempCount / 5);
                    this.setTileCity((short)(-128), (this.cities[cityIndex].posX - 2 + this.tempCount % 5) % this.mapWidth, this.cities[cityIndex].posY - 2 + this.tempCount / 5);
                }
            }
            --this.cities[cityIndex].size;
            this.computeCityTradeAndHappiness(cityIndex);
        }
        // Returns 1 when size reached zero, and 2 when size remains but id is at cityCapacity. In
        // both cases flagged is cleared on units in the 8x8 window from x-4,y-4 to x+3,y+3 before
        // removal.
        if (this.cities[cityIndex].size == 0 || (!this.attackReady && this.cityCounts[newOwner] == this.cityCapacity))
        {
            boolean sizeRemained = this.cities[cityIndex].size != 0;
            int x0 = this.cities[cityIndex].posX - 4;
            int y0 = this.cities[cityIndex].posY - 4;
            for (int k = 0; k < 8; ++k)
            {
                for (int l = 0; l < 8; ++l)
                {
                    this.tempCount = this.getCityAt(this.wrapX(x0 + k), y0 + l);
                    if (this.tempCount != -127 && this.cities[this.tempCount].saturated)
                    {
                        this.cities[this.tempCount].saturated = false;
                    }
                }
            }
            this.removeCity(cityIndex);
            return (sizeRemained ? 2 : 1);
        }
        else if (!this.attackReady)
        {
            // All ten support and unit slots are released and reset to -127 before ownership
            // changes.
            for (int k = 0; k < 10; ++k)
            {
                this.tempCount = this.cities[cityIndex].supported[k];
                if (this.tempCount != -127)
                {
                    this.removeUnit(this.tempCount);
                }
                this.cities[cityIndex].supported[k] = -127;
                this.cities[cityIndex].garrison[k] = -127;
            }
            if (this.players[oldOwner].capitalX == this.cities[cityIndex].posX && this.players[oldOwner].capitalY == this.cities[cityIndex].posY)
            {
                this.removeBuilding(cityIndex, 10);
            }
            this.cities[cityIndex].owner = newOwner;
            // sideCities rows are packed, with -127 after the last entry, and cityCounts holds their
            // length. Removing idx shifts later entries down one place, and idx is appended at
            // cityCounts[id].
            for (int k = 0; k < 30; ++k)
            {
                if (this.sideCities[oldOwner][k] == cityIndex)
                {
                    this.tempCount = k;
                    this.sideCities[oldOwner][k] = -127;
                    break;
                }
            }
            for (int k = this.tempCount; k < 30 && this.sideCities[oldOwner][k + 1] != -127; ++k)
            {
                this.sideCities[oldOwner][k] = this.sideCities[oldOwner][k + 1];
                this.sideCities[oldOwner][k + 1] = -127;
            }
            --this.cityCounts[oldOwner];
            this.sideCities[newOwner][this.cityCounts[newOwner]] = cityIndex;
            ++this.cityCounts[newOwner];
            // State 0 units are refreshed as cities; others get state 2 and lose their target.
            if (this.cities[cityIndex].buildMode == 0)
            {
                this.chooseBestUnitType(cityIndex);
            }
            else
            {
                this.cities[cityIndex].buildMode = 2;
                this.cities[cityIndex].buildItem = -127;
            }
            return 0;
        }
        else
        {
            return -127;
        }
    }

    /**
     * Rows outside 0..mapHeight-1 give 16, so terrainStats needs a row 16.
     */
    public int getTerrain(int x, int y)
    {
        x = this.wrapX(x);
        if (y >= 0 && y < this.mapHeight)
        {
            return this.tileMap[x][y];
        }
        return 16;
    }

    public void computeTileYield(int x, int y, int cityIndex)
    {
        // tip picks the table variant: mode 1 gives 1 (2 if special), mode 2 gives 2 (4 if
        // special), modes 3 and 4 give 3 and 4, and any other mode gives 0.
        int governmentRow = 0;
        short side = this.cities[cityIndex].owner;
        if (this.players[side].government == 1)
        {
            governmentRow = 1;
            if (this.cities[cityIndex].celebrating)
            {
                ++governmentRow;
            }
        }
        else if (this.players[side].government == 2)
        {
            governmentRow = 2;
            if (this.cities[cityIndex].celebrating)
            {
                governmentRow = 4;
            }
        }
        else if (this.players[side].government == 3)
        {
            governmentRow = 3;
        }
        else if (this.players[side].government == 4)
        {
            governmentRow = 4;
        }
        int terrain = this.getTerrain(x, y);
        this.tileFood = this.terrainStats[terrain][0];
        this.tileShields = this.terrainStats[terrain][1];
        this.tileTrade = this.terrainStats[terrain][2];
        this.tileMoveCost = this.terrainStats[terrain][3];
        this.tileDefenseBonus = this.terrainStats[terrain][4] * 10;
        int n = 0;
        // Bonus tables hold five rows per entry, one per tip, so entry n is row tip + n*5.
        // Searches cover 9 entries here, and 10, 6 and 10 below.
        while (n < 9 && terrain != this.terrainBonus[governmentRow + n * 5][0])
        {
            ++n;
        }
        if (n < 9)
        {
            this.tileFood += this.terrainBonus[governmentRow + n * 5][1];
            this.tileShields += this.terrainBonus[governmentRow + n * 5][2];
            this.tileTrade += this.terrainBonus[governmentRow + n * 5][3];
        }
        if (this.hasMapFlag(2, x, y))
        {
            for (n = 0; n < 10 && terrain != this.irrigationBonus[governmentRow + n * 5][0]; ++n) {}
            if (n < 10)
            {
                this.tileFood += this.irrigationBonus[governmentRow + n * 5][1];
            }
        }
        if (this.hasMapFlag(1024, x, y))
        {
            for (n = 0; n < 6 && terrain != this.mineBonus[governmentRow + n * 5][0]; ++n) {}
            if (n < 6)
            {
                this.tileShields += this.mineBonus[governmentRow + n * 5][1];
            }
        }
        if (this.hasMapFlag(16, x, y))
        {
            for (n = 0; n < 10 && terrain != this.roadBonus[governmentRow + n * 5][0]; ++n) {}
            if (n < 10)
            {
                this.tileTrade += this.roadBonus[governmentRow + n * 5][1];
            }
        }
        // Applied after the table bonuses so they are scaled too, e.g. 5 becomes 7. Tips 3 and 4
        // never get it.
        if (this.hasMapFlag(8, x, y) && governmentRow < 3)
        {
            this.tileFood += this.tileFood * 50 / 100;
            this.tileShields += this.tileShields * 50 / 100;
            this.tileTrade += this.tileTrade * 50 / 100;
        }
        // Zero defense and accuracy become 1, and attack below 2 rises by one except on terrain 4.
        if (this.hasMapFlag(32, x, y))
        {
            if (this.tileFood < 2 && terrain != 4)
            {
                ++this.tileFood;
            }
            if (this.tileShields == 0)
            {
                ++this.tileShields;
            }
            if (this.tileTrade == 0)
            {
                ++this.tileTrade;
            }
        }
        // Only a positive accuracy gets the bonus, so 0 stays 0.
        if (this.tileTrade > 0 && this.hasWonder(cityIndex, 0, true))
        {
            ++this.tileTrade;
        }
    }

    /**
     * Every player starts holding area 42, revealed through grantAdvance, which also rebuilds its
     * lists. researchTarget is reset only afterwards.
     */
    public void resetAdvances()
    {
        loopIndex = 0;
        while (loopIndex < this.sideCount)
        {
            loopJ = 0;
            while (loopJ < 43)
            {
                this.knownAdvances[loopIndex][loopJ] = false;
                this.researchable[loopIndex][loopJ] = false;
                loopJ++;
            }
            this.grantAdvance(loopIndex, 42);
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5)
        {
            this.researchTarget[loopIndex] = -127;
            loopIndex++;
        }
    }

    public void grantAdvance(int playerNr, int advanceId)
    {
        // Area 15 is only recorded in lastAdvance; no flag is set for it.
        if (advanceId == 15)
        {
            this.lastAdvance = advanceId;
            return;
        }
        boolean hasCandidate = false;
        int candidateSide = -1;

        // Until any player holds area 39, only the first player with units whose first unit has
        // trait 1 is checked. If it lacks this area it becomes p.
        if (!this.hasAdvance(playerNr, 39, true))
        {
            for (int k = 0; k < this.sideCount; ++k)
            {
                if (this.cityCounts[k] > 0 && this.hasWonder(this.sideCities[k][0], 1, false))
                {
                    if (!this.hasAdvance(k, advanceId, false))
                    {
                        candidateSide = k;
                        hasCandidate = true;
                    }
                    break;
                }
            }
        }
        if (hasCandidate)
        {
            int holders = 0;
            for (int k = 0; k < this.sideCount; ++k)
            {
                // n counts other players already holding the area, since && skips ++n for the
                // rest. Once two do, p receives the area too.
                if (k != candidateSide && this.hasAdvance(k, advanceId, false) && ++holders > 1)
                {
                    if (candidateSide == 0)
                    {
                        this.lastAdvance = advanceId;
                        this.pushEvent(this.sideCities[0][0], 106);
                    }
                    this.knownAdvances[candidateSide][advanceId] = true;
                    this.researchable[candidateSide][advanceId] = false;
                    this.listBuildableUnits(candidateSide);
                    this.listBuildableImprovements(candidateSide, -1);
                    break;
                }
            }
        }
        if (playerNr == 0)
        {
            this.lastAdvance = advanceId;
        }
        this.knownAdvances[playerNr][advanceId] = true;
        this.researchable[playerNr][advanceId] = false;
        // Each achievement fires once. For k < 5 it fires when any player holds obsoleteWonders[k][1],
        // sending order 6 + k to player 0's first unit. achieved[5] uses area 16 and order 5.
        for (int k = 0; k < 5; ++k)
        {
            if (!this.achieved[k] && this.hasAdvance(playerNr, this.obsoleteWonders[k][1], true))
            {
                this.achieved[k] = true;
                this.pushEvent(this.sideCities[0][0], 6 + k);
            }
        }
        if (!this.achieved[5] && this.hasAdvance(playerNr, 16, true))
        {
            this.achieved[5] = true;
            this.pushEvent(this.sideCities[0][0], 5);
        }
        if (playerNr == 0 && advanceId != 42 && this.cityCounts[0] > 0 && this.researchTarget[0] == advanceId)
        {
            this.pushEvent(this.sideCities[0][0], 100);
        }
        // Rebuilt after the flags change so the lists include the new area.
        this.listBuildableUnits(playerNr);
        this.listBuildableImprovements(playerNr, -1);
    }

    public int countResearchable(int playerNr)
    {
        int n = 0;
        for (int k = 0; k < 43; ++k)
        {
            // Area k is offered when it is not yet held but both prerequisites in advancePrereqs[k] are.
            // Results always go to row 0 of researchable and researchChoices, whatever playerNr is.
            if (!this.hasAdvance(playerNr, k, false) && this.hasAdvance(playerNr, this.advancePrereqs[k][0], false) && this.hasAdvance(playerNr, this.advancePrereqs[k][1], false))
            {
                this.researchable[0][k] = true;
                this.researchChoices[0][n++] = k;
            }
        }
        return n;
    }

    public void drawAdvanceChoice()
    {
        // Reset on every draw: dataPointer -1 makes the first header start at 0, and attempts is
        // the first visible row.
        this.dataPointer = -1;
        this.attempts = 0;
        this.drawTiledBox(176, 180);
        this.textColor = 16777215;
        this.tempCount = 20;
        this.cursorPixelX = 8;
        if (this.messageLineCount == 1)
        {
            this.tempCount = 3;
            this.cursorPixelX = 88;
        }
        // header lines are separated by '&'
        this.loopIndex = 0;
        while (this.loopIndex < this.messageLineCount)
        {
            // Arguments run left to right: begin is the index after the previous '&', then
            // dataPointer moves to the next '&'. "Ab&Cd&" gives "Ab" then "Cd". Every header line
            // needs its own trailing '&'.
            this.tempText = this.savedText.substring(++this.dataPointer, this.dataPointer = this.savedText.indexOf("&", this.dataPointer));
            this.drawText(this.tempText, this.cursorPixelX, 8 + this.loopIndex * (lineHeight + 2), this.tempCount);
            this.loopIndex++;
        }
        this.tempText = null;
        this.tempCount = 8 + (this.loopIndex + 0) * (lineHeight + 2);
        // Number of list rows that fit in 160 pixels below the header lines.
        this.byteCount = 160 / (lineHeight + 2) - (this.loopIndex + 0);
        this.loopJ = this.researchChoiceCount;
        // A negative menuX means the widest description is not measured yet. It is cached as
        // the left x of a box centred on 88, so it must be set negative again when the list
        // changes.
        if (this.menuX < 0)
        {
            this.menuX = this.font.stringWidth(this.advanceNames[this.researchChoices[0][0]]);
            this.loopIndex = 1;
            while (this.loopIndex < this.loopJ)
            {
                this.cursorPixelX = this.font.stringWidth(this.advanceNames[this.researchChoices[0][this.loopIndex]]);
                if (this.cursorPixelX > this.menuX)
                {
                    this.menuX = this.cursorPixelX;
                }
                this.loopIndex++;
            }
            this.menuX = 88 - this.menuX / 2;
        }
        // Once the cursor passes the window it becomes the last visible row. With 10 visible rows
        // and cursor 12, rows 3 to 12 are shown.
        if (this.researchCursor >= this.byteCount)
        {
            this.attempts = this.researchCursor + 1 - this.byteCount;
        }
        this.loopIndex = this.attempts;
        while (this.loopIndex < this.attempts + this.byteCount && this.loopIndex < this.loopJ)
        {
            // The selected row is skipped here and drawn after the panel so the panel does not
            // cover it.
            if (this.loopIndex != this.researchCursor)
            {
                this.drawText(this.advanceNames[this.researchChoices[0][this.loopIndex]], 88, this.tempCount + (this.loopIndex - this.attempts) * (lineHeight + 2), 17);
            }
            this.loopIndex++;
        }
        this.drawRoundPanel(this.menuX - 5, this.tempCount + (this.researchCursor - this.attempts) * (lineHeight + 2), (88 - this.menuX << 1) + 10);
        this.drawText(this.advanceNames[this.researchChoices[0][this.researchCursor]], 88, this.tempCount + (this.researchCursor - this.attempts) * (lineHeight + 2), 17);
        // Integer division makes the arrow source y 9 for every row but the last, where it is 0.
        // With 5 rows and cursor 4, 4 / 4 = 1.
        if (this.loopJ > this.byteCount)
        {
            this.drawClippedImage(this.arrowImage, 81, 167, 63, (9 - 9 * (this.researchCursor / --this.loopJ)) * 1, 13, 8);
        }
    }

    public void handleMenuKey() {
        if (dialogMode == 7) {
            if (keyCode == Canvas.UP) {
                playTrack(6, false);
                // Adding the count before the modulo keeps the index non-negative, so moving up
                // from 0 wraps to 6.
                menuIndex = (--menuIndex + 7) % 7;
            }
            else if (keyCode == Canvas.DOWN) {
                playTrack(6, false);
                menuIndex = ++menuIndex % 7;
            }
            //FIRE
            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR)
            {
                playTrack(7, false);
                menuX = -1;
                // The chosen entry becomes the new dialogMode. reportPanel 5 and dialogType -1 mark
                // that no sub-choice has been made yet.
                dialogMode = menuIndex;
                reportPanel = 5;
                dialogType = -1;

                if (dialogMode == 1) {
                    messageReturnScene = screenState;
                    backdropMode = 7;
                    confirmPrompt = true;
                    if (hasSavedGame) {
                        message = messages[19];
                        showMessage(1);
                    }
                    else {
                        message = messages[2];
                        showMessage(0);
                    }
                    messageLineCount += 3;
                }
                if (dialogMode == 0) {
                    setSoftKeys(4, 0);
                    changeScene(14);
                }
                if (dialogMode == 4) {
                    changeScene(20);
                }
                if (dialogMode == 5) {
                    changeScene(21);
                }
                if (dialogMode == 6) {
                    messageReturnScene = screenState;
                    backdropMode = 7;
                    confirmPrompt = true;
                    message = messages[21];
                    showMessage(1);
                    messageLineCount += 3;
                    sleepState = 1;
                }
            }
            else if (keyCode == Canvas.KEY_POUND) {
                runCommand(14);
            }
        }
        else {
            switch (dialogMode) {
            case 3:
                if (reportPanel == 5) {
                    if (keyCode == Canvas.UP) {
                        playTrack(6, false);
                        reportCursor = (--reportCursor + 5) % 5;
                    }
                    else if (keyCode == Canvas.DOWN) {
                        playTrack(6, false);
                        reportCursor = ++reportCursor % 5;
                    }
                    if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR) {
                        playTrack(7, false);
                        reportPanel = reportCursor;

                        listPage = 0;

                        menuX = -1;

                        if (reportPanel == 0 || reportPanel == 2
                                || reportPanel == 3) {
                            frameCounter = 0;
                            frameCounter += 22;
                            // This is the number of list rows that fit below the 22-pixel header.
                            // reportPanel 2 reserves one more row and reportPanel 3 reserves two. With
                            // barHeight 10 and reportRowHeight 11, 1+121/11-1 gives 11 rows.
                            tempCount = 1
                                + (153 - frameCounter - barHeight)
                                / reportRowHeight;

                            --tempCount;
                            if (reportPanel == 2) {
                                --tempCount;
                            }
                            if (reportPanel == 3) {
                                tempCount -= 2;
                            }

                            // Page count is the ceiling of items over rows, so 25 items at 11 rows
                            // gives 3 pages. The minimum of 1 keeps the listPage modulo from
                            // dividing by zero.
                            listPageCount = Math.max(1,
                                                    cityCounts[0] / tempCount
                                                    + (cityCounts[0] % tempCount > 0 ?
                                1 : 0));
                        }
                        else if (reportPanel == 1) {
                            // Column 1 is rebuilt from units with state 0 and kind 0. A category
                            // counts as a list line if either column is non-zero, with five lines
                            // per page.
                            for (int i = 0; i < 10; ++i) {
                                unitTypeCounts[i][1] = 0;
                            }
                            for (int i = 0; i < cityCounts[0]; ++i) {
                                byteCount = sideCities[0][i];
                                if (cities[byteCount].buildMode == 0
                                    && cities[byteCount].owner == 0) {
                                    unitTypeCounts[cities[byteCount].buildItem][1]++;
                                }
                            }
                            tempCount = 0;
                            for (loopJ = 0; loopJ < 10; ++loopJ) {
                                if (unitTypeCounts[loopJ][0] > 0
                                    || unitTypeCounts[loopJ][1] > 0) {
                                    ++tempCount;
                                }
                            }

                            listPageCount = Math.max(1,
                                                    tempCount / 5 + (tempCount % 5 > 0 ?
                                1 : 0));
                        }
                        setSoftKeys( -1, 9);
                    }
                    else if (keyCode == Canvas.KEY_POUND) {
                        runCommand(14);
                    }
                    break;
                }
                if (reportPanel != 4) {
                    if (keyCode == Canvas.UP) {
                        playTrack(6, false);
                        listPage = (--listPage + listPageCount) % listPageCount;
                    }
                    else if (keyCode == Canvas.DOWN) {
                        playTrack(6, false);
                        listPage = ++listPage % listPageCount;
                    }
                }
                if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR) {
                    menuX = -1;
                    runCommand(9);
                    setSoftKeys(11, 14);
                }
                else if (keyCode == Canvas.KEY_POUND) {
                    runCommand(9);
                }
                break;

            case 2:
                switch (dialogType) {
                case -1: {
                    if (keyCode == Canvas.UP) {
                        playTrack(6, false);
                        governmentCursor = (--governmentCursor + 2) % 2;
                    }
                    else if (keyCode == Canvas.DOWN) {
                        playTrack(6, false);
                        governmentCursor = ++governmentCursor % 2;
                    }
                    if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR)
                    {
                        playTrack(7, false);
                        dialogType = governmentCursor;
                        subDialogRow = 0;
                        if (dialogType == 1) {
                            governmentChoices = 1;
                            // Option 0 is always available. Each revealed flag among 2..4 adds one
                            // more option.
                            for (loopIndex = 2; loopIndex < 5; ++loopIndex) {
                                if (hasAdvance(0, governmentAdvances[loopIndex], false)){
                                    ++governmentChoices;
                                }
                            }
                        }
                    }
                    else if (keyCode == Canvas.KEY_POUND) {
                        runCommand(14);
                    }
                    break;
                }
                case 0: {
                    if (keyCode == Canvas.FIRE) {
                        // Fire is turned into key 5 so it adds a point, the same as key 5.
                        keyCode = 5;
                    }
                    else if (keyCode == Canvas.KEY_POUND) {
                        runCommand(9);
                    }
                    if (keyCode == Canvas.UP) {
                        playTrack(6, false);
                        subDialogRow = (--subDialogRow + 2) % 2;
                    }
                    else if (keyCode == Canvas.DOWN) {
                        playTrack(6, false);
                        subDialogRow = ++subDialogRow % 2;
                    }
                    else if (keyCode == Canvas.LEFT) {
                        // Points move only between a rate and scienceRate, so their total stays
                        // constant.
                        switch (subDialogRow) {
                        case 0:
                            if (players[0].taxRate > 0) {
                                players[0].taxRate--;
                                players[0].scienceRate++;
                            }
                            break;
                        case 1:
                            if (players[0].luxuryRate > 0) {
                                players[0].luxuryRate--;
                                players[0].scienceRate++;
                            }
                            break;
                        default:
                            break;
                        }
                        dirty = true;
                    }
                    else if (keyCode == Canvas.RIGHT) {
                        if (players[0].scienceRate > 0) {
                            switch (subDialogRow) {
                            case 0:
                                players[0].taxRate++;
                                players[0].scienceRate--;
                                break;
                            case 1:
                                players[0].luxuryRate++;
                                players[0].scienceRate--;
                                break;
                            default:
                                break;
                            }
                            dirty = true;
                        }
                    }
                    break;
                }
                case 1:
                    if (keyCode == Canvas.UP) {
                        playTrack(6, false);
                        subDialogRow = (--subDialogRow + governmentChoices) % governmentChoices;
                    }
                    else if (keyCode == Canvas.DOWN) {
                        playTrack(6, false);
                        subDialogRow = ++subDialogRow % governmentChoices;
                    }
                    if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR) {
                        playTrack(7, false);
                        players[0].government = 0;
                        // If the first unit has trait 6, the goal takes effect on the next
                        // advanceTurn call and the menu returns to the first choice. Otherwise the
                        // goal waits 5 calls and a message is shown.
                        if (cityCounts[0] > 0 && hasWonder(sideCities[0][0], 6, false)) {
                            players[0].revolutionTurns = 0;
                            dialogType = -1;
                        }
                        else {
                            players[0].revolutionTurns = 5;
                            messageReturnScene = screenState;
                            backdropMode = 2;
                            message = messages[6];
                            showMessage(0);
                        }
                        // This maps the menu position back to a flag index. Choice 0 gives 1.
                        // Otherwise it gives the index of the subDialogRow-th revealed flag. With
                        // flags 2 and 4 revealed, choice 2 gives 4.
                        tempCount = 0;loopIndex = 1;
                        if (subDialogRow > 0) {
                            for (loopIndex = 2; loopIndex < 5; ++loopIndex) {
                                if (hasAdvance(0, governmentAdvances[loopIndex], false)) {
                                    ++tempCount;
                                }
                                if (tempCount == subDialogRow) {
                                    break;
                                }
                            }
                        }
                        players[0].nextGovernment = (byte)loopIndex;
                    }
                    else if (keyCode == Canvas.KEY_POUND) {
                        runCommand(9);
                    }
                    break;
                default:
                    break;
                }
                break;
            }
        }
        // Any navigation, fire or back key forces a repaint.
        if (keyCode == Canvas.UP || keyCode == Canvas.DOWN || keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR ||
            keyCode == Canvas.KEY_POUND) {
            dirty = true;
        }
    }

    public void handleScrollKey() {
        {
            // Cases without a break fall through to combine two moves. 49 moves up and then left,
            // 51 moves up and then right, and 55 moves left and then down. 57 does down-right
            // explicitly.
            switch (lastKey) {
            case Canvas.UP:
                scrollY -= 4;
                if (scrollY < 0) {
                    scrollY = 0;
                    break;
                }
                break;
            case Canvas.KEY_NUM1:
                scrollY -= 4;
                if (scrollY < 0) {
                    scrollY = 0;
                }
            case Canvas.LEFT:
                scrollX = wrapX(scrollX - 4);
                break;
            case Canvas.KEY_NUM3:
                scrollY -= 4;
                if (scrollY < 0) {
                    scrollY = 0;
                }
            case Canvas.RIGHT:
                scrollX = wrapX(scrollX + 4);
                break;
            case Canvas.KEY_NUM7:
                scrollX = wrapX(scrollX - 4);
            case Canvas.DOWN:
                scrollY += 4;
                // Keeps an 11-row window inside the map. With mapHeight 40, scrollY stops at 29.
                if (scrollY + 11 > mapHeight) {
                    scrollY = mapHeight - 11;
                    break;
                }
                break;
            case Canvas.FIRE:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM0:
                runCommand(9);
                break;
            case Canvas.KEY_NUM9:
                scrollX = wrapX(scrollX + 4);
                scrollY += 4;
                if (scrollY + 11 > mapHeight) {
                    scrollY = mapHeight - 11;
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    public void handleAdvanceChoiceKey() {
        switch (keyCode) {
        case Canvas.UP:
            // researchChoiceCount must be positive for the wrap-around modulo.
            researchCursor = (--researchCursor + researchChoiceCount) % researchChoiceCount;
            dirty = true;
            return;
        case Canvas.DOWN:
            researchCursor = ++researchCursor % researchChoiceCount;
            dirty = true;
            return;
        case Canvas.FIRE:
        case Canvas.KEY_STAR:
            // With no target (-127) the turn's end left resetTurn to this choice; after an advance
            // is learnt the turn was already reset.
            int target = researchTarget[0];
            researchTarget[0] = researchChoices[0][researchCursor];
            changeScene(14);
            if (target == -127) resetTurn();
            if (eventScanIndex == 30) {
                focusNextUnit(true);
            }
            break;
        }
    }

    public void advanceTurn() {
        // The step shrinks as currentYear grows: 20 below 1000, 10 below 1500, 5 below 1750, 2 below
        // 1850, then 1.
        tempCount = 1;
        if (currentYear < 1000) {
            tempCount = 20;
        }
        else if (currentYear < 1500) {
            tempCount = 10;
        }
        else if (currentYear < 1750) {
            tempCount = 5;
        }
        else if (currentYear < 1850) {
            tempCount = 2;
        }
        currentYear += tempCount;

        // A side in anarchy first waits out revolutionTurns, then adopts nextGovernment, which is
        // reset to the -127 sentinel so it is taken only once.
        for (loopIndex = 0; loopIndex < sideCount; ++loopIndex) {
            if (players[loopIndex].government == 0) {
                if (players[loopIndex].revolutionTurns > 0) {
                    players[loopIndex].revolutionTurns--;
                }
                else {
                    players[loopIndex].government = players[loopIndex].nextGovernment;
                    players[loopIndex].nextGovernment = -127;

                    // Only player 0 also queues order 51 for the first unit in its index list.
                    if (loopIndex == 0) {
                        pushEvent(sideCities[0][0], 51);
                    }
                }
            }
        }
    }

    /**
     * Returns 1+2+...+n. For example, n = 4 gives 10.
     */
    public int triangularSum(int n) {
        return (n * (n + 1)) / 2;
    }

    /**
     * Kind 0 costs a flat 10 per level step, so level 2 costs 30. Other kinds take the step price
     * from column 3 of the current level's row.
     */
    public int calcFoodBoxSize(int cityIndex) {
        short citySize = cities[cityIndex].size;
        if (cities[cityIndex].owner == 0) {
            return (citySize + 1) * 10;
        }
        else {
            return (citySize + 1) * difficultyTable[difficultyLevel][3];
        }
    }

    /**
     * Counts stack members, skipping empty -127 slots, whose type has a non-zero stat 0 and that
     * stand at a different position from this unit.
     */
    public int countUnitsAway(int cityIndex) {
        int awayCount = 0;
        short cityX = cities[cityIndex].posX;
        short cityY = cities[cityIndex].posY;
        for (int j = 0; j < 10; ++j) {
            if (cities[cityIndex].supported[j] == -127) {
                continue;
            }

            if (unitStats[mapUnits[cities[cityIndex].supported[j]].type][0] > 0 &&
                (mapUnits[cities[cityIndex].supported[j]].posX != cityX ||
                 mapUnits[cities[cityIndex].supported[j]].posY != cityY)) {
                ++awayCount;
            }
        }
        return awayCount;
    }

    public void clearAdvanceCounts() {
        for (loopIndex = 0; loopIndex < sideCount; ++loopIndex) {
            advanceCount[loopIndex] = 0;
        }
    }

    /**
     * The cap of 126 keeps the byte counter from wrapping past 127.
     */
    public void incAdvanceCount(int index) {
        if (advanceCount[index] < 126) {
            advanceCount[index]++;
        }
    }

    /**
     * The multiplier is 1 only while currentYear is negative. With a table value of 3, multiplier 2
     * and counter 4, the bonus is 24.
     */
    public int calcResearchCost(int side) {
        int multiplier;
        if (currentYear < 0) {
            multiplier = 1;
        }
        else {
            multiplier = 2;
        }

        int column;
        if (side == 0) {
            column = 6;
        }
        else {
            column = 5;
        }

        return difficultyTable[difficultyLevel][column] * multiplier * advanceCount[side];
    }

    /**
     * Type j is offered when requirement column 6 is revealed and column 5 is either 42, which is
     * accepted without a check, or not yet revealed.
     */
    public void listBuildableUnits(int side) {
        int j, count = 0;
        for (j = 0; j < 10; ++j) {
            if (hasAdvance(side, unitStats[j][6], false) &&
                (unitStats[j][5] == 42 ||
                 (!hasAdvance(side, unitStats[j][5], false)))) {
                buildableUnits[side][count] = (byte) j;
                ++count;
            }
        }

        for (j = count; j < 10; ++j) {
            buildableUnits[side][j] = -128;
        }

        // The number of action types found for this stack.
        buildableUnitCounts[side] = count;
    }

    /**
     * The row is built in two parts: up to 13 entries from buildingInfo, then up to 14 unlocked entries
     * from wonderInfo, then a -127 terminator. The row therefore needs room for 28 bytes.
     */
    public void listBuildableImprovements(int side, int cityIndex) {
        int k = 0;
        for (int s = 0; s < 13; ++s) {
            // When cityIndex is non-negative, entries that city already owns are left out.
            if (cityIndex >= 0 && cities[cityIndex].buildings[s]) {
                continue;
            }
            if (hasAdvance(side, buildingInfo[s][0], false)) {
                buildableBuildings[side][k] = (byte) s;
                ++k;
            }
        }
        buildableBuildingCounts[side] = k;

        for (int s = 0; s < 14; ++s) {
            if (wonderAvailable[s] && hasAdvance(side, wonderInfo[s][0], false)) {
                buildableBuildings[side][k] = (byte) s;
                ++k;
            }
        }

        //-- list terminator
        buildableBuildings[side][k] = -127;
        ++k;

        // This count includes the terminator. With 4 first-part and 2 second-part entries, k is 7,
        // buildableBuildingCounts holds 4 and this holds 3.
        wonderEntryCounts[side] = k - buildableBuildingCounts[side];
    }

    public void loadGameData() {
        dataPointer = 0;

        //load all data
        byte[] dataBytes = new byte[1129];

        // Any exception is swallowed, so tables not yet reached keep their previous contents.
        try {
            resourceStream = getClass().getResourceAsStream("/CivData");
            dataStream = new DataInputStream(resourceStream);

            dataStream.readFully(dataBytes);

            resourceStream.close();
            dataStream = null;
            resourceStream = null;

            System.arraycopy(dataBytes, dataPointer, terrainCodes, 0, 65);
            dataPointer += 65;

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, obsoleteWonders[loopIndex], 0, 2);
                dataPointer += 2;
            }

            for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, irrigationConversions[loopIndex], 0, 2);
                dataPointer += 2;
            }

            for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, mineConversions[loopIndex], 0, 2);
                dataPointer += 2;
            }

            System.arraycopy(dataBytes, dataPointer, this.buffer, 0, 24);
            dataPointer += 24;

            for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, unitStats[loopIndex], 0,
                                 7);
                dataPointer += 7;
            }

            for (loopIndex = 0; loopIndex < 24; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, terrainStats[loopIndex], 0,
                                 5);
                dataPointer += 5;
            }

            for (loopIndex = 0; loopIndex < 45; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, terrainBonus[loopIndex], 0,
                                 4);
                dataPointer += 4;
            }

            for (loopIndex = 0; loopIndex < 50; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, irrigationBonus[loopIndex], 0, 2);
                dataPointer += 2;
            }

            for (loopIndex = 0; loopIndex < 30; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, mineBonus[loopIndex], 0, 2);
                dataPointer += 2;
            }

            for (loopIndex = 0; loopIndex < 50; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, roadBonus[loopIndex], 0, 2);
                dataPointer += 2;
            }

            for (loopIndex = 0; loopIndex < 13; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, buildingInfo[loopIndex], 0, 3);
                dataPointer += 3;
            }

            for (loopIndex = 0; loopIndex < 14; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, wonderInfo[loopIndex], 0, 2);
                dataPointer += 2;
            }

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, difficultyTable[loopIndex], 0,
                                 10);
                dataPointer += 10;
            }

            for (loopIndex = 0; loopIndex < 43; ++loopIndex) {
                System.arraycopy(dataBytes, dataPointer, advancePrereqs[loopIndex], 0,
                                 3);
                dataPointer += 3;
            }

            //-- each block is stored once and copied into two rows
            for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
                // Rows 3..5 receive the same 42 bytes as rows 0..2, and the offset advances only
                // once per block.
                System.arraycopy(dataBytes, dataPointer,
                                 aiResearchOrder[loopIndex], 0,
                                 42);
                System.arraycopy(dataBytes, dataPointer,
                                 aiResearchOrder[loopIndex + 3], 0,
                                 42);
                dataPointer += 42;
            }

        }
        catch (Exception e) {}

    }

    public void loadStrings() {
        int ampPos;

        String[] lines = new String[12];

        // Only row 0 of LANG_FILES exists, so languageIndex must be 0 here.
        try {
            resourceStream = getClass().getResourceAsStream(langFiles[languageIndex][0]);
            dataStream = new DataInputStream(resourceStream);

            for (loopIndex = 0; loopIndex < 12; ++loopIndex) {
                lines[loopIndex] = dataStream.readUTF();
            }

            resourceStream.close();
            dataStream = null;
            resourceStream = null;

            //-- each line holds '&'-terminated entries
            dataPointer = 0;
            // Each of the first five lines holds ten entries, and each entry ends with '&'. k
            // carries the position of the last '&' found, so each substring starts just after it.
            // If a line has fewer '&' than entries, indexOf gives -1, substring throws, and the
            // catch leaves every later array unfilled.
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                for (loopJ = 0, ampPos = -1; loopJ < 10; ++loopJ) {
                    cityNames[loopIndex][loopJ] = lines[dataPointer].
                        substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos + 1));
                }
                ++dataPointer;
            }

            for (loopIndex = 0, ampPos = -1; loopIndex < 10; ++loopIndex) {
                unitTypeNames[loopIndex] = lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos + 1));
            }
            ++dataPointer;

            for (loopIndex = 0, ampPos = -1; loopIndex < 5; ++loopIndex) {
                governmentNames[loopIndex] = lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos + 1));
            }
            ++dataPointer;

            for (loopIndex = 0, ampPos = -1; loopIndex < 5; ++loopIndex) {
                nationNames[loopIndex] = lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos +
                    1));
            }
            ++dataPointer;

            for (loopIndex = 0, ampPos = -1; loopIndex < 13; ++loopIndex) {
                buildingNames[loopIndex] = lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos + 1));
            }
            ++dataPointer;

            for (loopIndex = 0, ampPos = -1; loopIndex < 14; ++loopIndex) {
                wonderNames[loopIndex] = lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos + 1));
            }
            ++dataPointer;

            for (loopIndex = 0, ampPos = -1; loopIndex < 21; ++loopIndex) {
                advanceNames[loopIndex] = lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos +
                    1));
            }
            ++dataPointer;

            for (loopIndex = 0, ampPos = -1; loopIndex < 21; ++loopIndex) {
                // The ninth line fills the second half of advanceNames, indices 21..41.
                advanceNames[21 + loopIndex] =
                    lines[dataPointer].substring(ampPos + 1,ampPos = lines[dataPointer].indexOf("&", ampPos + 1));
            }
            ++dataPointer;
        }
        catch (Exception ex) {}

    }

    public void loadLocalizedStrings() {
        // The three files are read in order: 107 labels, 41 messages and 38 hints. A failure in
        // one leaves that file's remaining entries and all later files unread.
        try {
            resourceStream = getClass().getResourceAsStream(langFiles[languageIndex][1]);
            dataStream = new DataInputStream(resourceStream);

            for (loopIndex = 0; loopIndex < 107; ++loopIndex) {
                labels[loopIndex] = dataStream.readUTF();
            }

            resourceStream.close();
            dataStream = null;
            resourceStream = null;

            resourceStream = getClass().getResourceAsStream(langFiles[languageIndex][2]);
            dataStream = new DataInputStream(resourceStream);

            for (loopIndex = 0; loopIndex < 41; ++loopIndex) {
                messages[loopIndex] = dataStream.readUTF();
            }

            resourceStream.close();
            dataStream = null;
            resourceStream = null;

            resourceStream = getClass().getResourceAsStream(langFiles[languageIndex][3]);
            dataStream = new DataInputStream(resourceStream);

            for (loopIndex = 0; loopIndex < 38; ++loopIndex) {
                hintStrings[loopIndex] = dataStream.readUTF();
            }

            resourceStream.close();
            dataStream = null;
            resourceStream = null;

        }
        catch (Exception ex) {
        }
    }

    public void drawClippedImage(Image img, int destX, int destY, int srcX,
                                 int srcY, int width, int height) {
        // A negative width or height means the full image size.
        if (width < 0) {
            width = img.getWidth();
        }
        if (height < 0) {
            height = img.getHeight();
        }

        graphics.setClip(destX, destY, width, height);
        // The image is shifted so that the source rectangle lands at the destination. Anchor 20 is
        // TOP|LEFT. The clip is then restored to the full 176x204 screen.
        graphics.drawImage(img, destX - srcX, destY - srcY, 20);
        graphics.setClip(0,0,176,204);
    }

    public void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0,0,176,204);
    }

    public int randomInt(int bound) {
        // The unsigned shift clears the sign bit, so the result lies in 0..bound-1. bound must be
        // positive.
        return (random.nextInt() >>>
            1) % bound;
    }

    /**
     * Negative entries and excludedId itself are skipped. Only alive units whose type has a non-zero
     * stat 0 are counted.
     */
    public int countMatchingUnits(short[] unitSlots, int excludedId) {
        int k = 0;
        for (int j = 0; j < unitSlots.length; ++j) {
            if (unitSlots[j] < 0 || unitSlots[j] == excludedId) {
                continue;
            }
            if (mapUnits[unitSlots[j]].alive &&
                unitStats[mapUnits[unitSlots[j]].type][0] != 0) {
                ++k;
            }
        }
        return k;
    }

    /**
     * Big-endian: the byte at offset is the most significant. Each byte is masked with 0xff so a
     * negative byte does not sign-extend into the higher bits. For example, 00 00 01 2C reads as
     * 300.
     */
    public int readInt32(int offset, byte[] source) {
        int ret = (source[0 + offset] & 0xff) << 24;
        ret = ret | ( (source[1 + offset] & 0xff) << 16);
        ret = ret | ( (source[2 + offset] & 0xff) << 8);
        ret = ret | (source[3 + offset] & 0xff);
        return ret;
    }

    /**
     * Inverse of readInt32: writes val big-endian into four bytes at offset, so writing 300 and
     * reading it back gives 300.
     */
    public void writeInt32(int offset, byte[] target, int val) {
        target[0 + offset] = (byte) ( (val >> 24) & 0xff);
        target[1 + offset] = (byte) ( (val >> 16) & 0xff);
        target[2 + offset] = (byte) ( (val >> 8) & 0xff);
        target[3 + offset] = (byte) ( (val >> 0) & 0xff);
    }

	// Reads a big-endian short at the given offset
	public short readShort(int offset, byte[] record) {
		// The 0xff masks stop the low byte from sign-extending over the high byte; bytes 0x01,
		// 0xF4 give 500 and bytes 0xFF, 0xFE give -2.
		return (short) (((record[0 + offset] & 0xff) << 8) | (record[1 + offset] & 0xff));
	}

	// Writes a big-endian short at the given offset
	public void writeShort(int offset, byte[] record, short value) {
		// High byte first, the order readShort expects.
		record[0 + offset] = (byte) ((value >> 8) & 0xff);
		record[1 + offset] = (byte) ((value >> 0) & 0xff);
	}

	// Loads the saved game; starts a fresh one when no record store exists
	public void loadGame() {
		boolean opened = false;
		try {
			// The store is opened without creating it, so a first run lands in resetGame(true)
			// instead of reading an empty store. Any other store error leaves the current state as
			// it is.
			recordStore = RecordStore.openRecordStore("CivData", false);
			opened = true;
		} catch (RecordStoreNotFoundException e) {
			resetGame(true);
		} catch (RecordStoreException e) {
		}
		if (opened) {
			try {
				// Record IDs 1 to 8 are the order in which saveGame adds records to a freshly
				// deleted store, so both methods must keep the same record order.
				byte[] record = (recordStore.getRecord(1));
				int i = 0;
				int l = 0;
				// Record 1 holds 150 units at 20 bytes each, 3000 bytes in all: five flag bytes,
				// five signed bytes, then five shorts at offsets 10 to 18.
				for (l = 0; l < 150; l++) {
					mapUnits[l] = new Unit2(this);
					i = l * 20;
					boolean alive = record[0 + i] == 1;
					mapUnits[l].alive = alive;
					boolean moved = record[1 + i] == 1;
					mapUnits[l].moved = moved;
					boolean visibleFlag = record[2 + i] == 1;
					mapUnits[l].visible = visibleFlag;
					boolean canActFlag = record[3 + i] == 1;
					mapUnits[l].canAct = canActFlag;
					boolean veteran = record[4 + i] == 1;
					mapUnits[l].veteran = veteran;
					byte byteValue = record[5 + i];
					mapUnits[l].owner = byteValue;
					byteValue = record[6 + i];
					mapUnits[l].type = byteValue;
					byteValue = record[7 + i];
					mapUnits[l].orderTurns = byteValue;
					byteValue = record[8 + i];
					mapUnits[l].command = byteValue;
					byteValue = record[9 + i];
					mapUnits[l].order = byteValue;
					short shortValue = readShort(10 + i, record);
					mapUnits[l].posX = shortValue;
					shortValue = readShort(12 + i, record);
					mapUnits[l].posY = shortValue;
					shortValue = readShort(14 + i, record);
					mapUnits[l].targetX = shortValue;
					shortValue = readShort(16 + i, record);
					mapUnits[l].targetY = shortValue;
					shortValue = readShort(18 + i, record);
					mapUnits[l].movePoints = shortValue;
				}

				record = (recordStore.getRecord(2));
				// Record 2 holds 30 entries at 84 bytes each, 2520 bytes: flags at 0 to 15, bytes
				// at 16 to 29, shorts at 30 to 43, supported at 44 to 63, garrison at 64 to 83.
				for (l = 0; l < 30; l++) {
					cities[l] = new Unit(this);
					cities[l].buildings = new boolean[13];
					cities[l].supported = new short[10];
					cities[l].garrison = new short[10];
					i = l * 84;
					boolean flagValue = record[0 + i] == 1;
					cities[l].active = flagValue;
					flagValue = record[1 + i] == 1;
					cities[l].celebrating = flagValue;
					flagValue = record[2 + i] == 1;
					cities[l].saturated = flagValue;
					for (int building = 0; building < 13; building++) {
						flagValue = record[3 + building + i] == 1;
						cities[l].buildings[building] = flagValue;
					}

					byte byteValue = record[16 + i];
					cities[l].nameGroup = byteValue;
					byteValue = record[17 + i];
					cities[l].nameIndex = byteValue;
					byteValue = record[18 + i];
					cities[l].shields = byteValue;
					byteValue = record[19 + i];
					cities[l].nameSuffix = byteValue;
					byteValue = record[20 + i];
					cities[l].status = byteValue;
					byteValue = record[21 + i];
					cities[l].food = byteValue;
					byteValue = record[22 + i];
					cities[l].trade = byteValue;
					byteValue = record[23 + i];
					cities[l].workers = byteValue;
					byteValue = record[24 + i];
					cities[l].taxLevel = byteValue;
					byteValue = record[25 + i];
					cities[l].scienceLevel = byteValue;
					byteValue = record[26 + i];
					cities[l].luxuryLevel = byteValue;
					byteValue = record[27 + i];
					cities[l].buildMode = byteValue;
					byteValue = record[28 + i];
					cities[l].buildItem = byteValue;
					byteValue = record[29 + i];
					cities[l].spare = byteValue;
					short shortValue = readShort(30 + i, record);
					cities[l].posX = shortValue;
					shortValue = readShort(32 + i, record);
					cities[l].posY = shortValue;
					shortValue = readShort(34 + i, record);
					cities[l].owner = shortValue;
					shortValue = readShort(36 + i, record);
					cities[l].foodStock = shortValue;
					shortValue = readShort(38 + i, record);
					cities[l].shieldStock = shortValue;
					shortValue = readShort(40 + i, record);
					cities[l].lostWonder = shortValue;
					shortValue = readShort(42 + i, record);
					cities[l].size = shortValue;
					for (int slot = 0; slot < 10; slot++) {
						shortValue = readShort((44 + (slot << 1)) + i, record);
						cities[l].supported[slot] = shortValue;
						shortValue = readShort((64 + (slot << 1)) + i, record);
						cities[l].garrison[slot] = shortValue;
					}

				}

				record = (recordStore.getRecord(3));
				// Record 3 holds 5 entries at 56 bytes each, 280 bytes: 14 discovered flags, 14
				// progress shorts at 14 to 41, then the fields at 42 to 55.
				for (l = 0; l < 5; l++) {
					players[l] = new Player2(this);
					players[l].wonders = new boolean[14];
					players[l].wonderCity = new short[14];
					i = l * 56;
					for (int item = 0; item < 14; item++) {
						boolean flagValue = record[item + i] == 1;
						players[l].wonders[item] = flagValue;
						short shortValue = readShort((14 + (item << 1)) + i, record);
						players[l].wonderCity[item] = shortValue;
						// An item discovered by any entry sets wonderStates[item][0]. Loading never
						// clears it back to 0.
						if (players[l].wonders[item]) {
							wonderStates[item][0] = 1;
						}
					}

					boolean flagValue = record[42 + i] == 1;
					players[l].active = flagValue;
					byte byteValue = record[43 + i];
					players[l].government = byteValue;
					byteValue = record[44 + i];
					players[l].taxRate = byteValue;
					byteValue = record[45 + i];
					players[l].scienceRate = byteValue;
					byteValue = record[46 + i];
					players[l].luxuryRate = byteValue;
					byteValue = record[47 + i];
					players[l].nextGovernment = byteValue;
					byteValue = record[48 + i];
					players[l].revolutionTurns = byteValue;
					byteValue = record[49 + i];
					players[l].citiesFounded = byteValue;
					byteValue = record[50 + i];
					players[l].kind = byteValue;
					byteValue = record[51 + i];
					players[l].faction = byteValue;
					short shortValue = readShort(52 + i, record);
					players[l].capitalX = shortValue;
					shortValue = readShort(54 + i, record);
					players[l].capitalY = shortValue;
				}

				l = 0;
				record = (recordStore.getRecord(4));
				// Record 4 is an 8-byte size header, then the tile map column by column, then 8
				// rows of 3 waypointData bytes. It is saved into 1112 bytes, so mapWidth * mapHeight
				// can be at most 1080 (8 + 1080 + 24).
				mapWidth = readInt32(0, record);
				mapHeight = readInt32(4, record);
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(record, l + 8, tileMap[col], 0, mapHeight);
					l += mapHeight;
				}

				for (int row = 0; row < 8; row++) {
					System.arraycopy(record, l + 8, waypointData[row], 0, 3);
					l += 3;
				}

				// Runs after the tile map and waypointData are in place and before the flag and fog
				// maps are read.
				buildPathTable((short) 8);
				i = 0;
				record = (recordStore.getRecord(5));
				// Two bytes per cell, column-major, matching the 2160-byte record written by
				// saveGame (2 * 1080).
				for (int col = 0; col < mapWidth; col++) {
					for (int row = 0; row < mapHeight; row++) {
						short shortValue = readShort(2 * i, record);
						mapFlags[col][row] = shortValue;
						i++;
					}

				}

				l = 0;
				record = (recordStore.getRecord(6));
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(record, l, tileCity[col], 0, mapHeight);
					l += mapHeight;
				}

				int readPos = 0;
				record = (recordStore.getRecord(7));
				// Record 7 is 332 bytes: 5 flags, then 5 * (43 flags + 4 bytes) = 235, then 7 ints
				// = 28, then 5 * 3 ints = 60, then the bonus int: 5 + 235 + 28 + 60 + 4.
				for (int civ = 0; civ < 5; civ++) {
					boolean flagValue = record[readPos] == 1;
					achieved[civ] = flagValue;
					readPos++;
				}

				for (int civ = 0; civ < 5; civ++) {
					for (int advanceId = 0; advanceId < 43; advanceId++) {
						boolean flagValue = record[readPos] == 1;
						knownAdvances[civ][advanceId] = flagValue;
						readPos++;
					}

					System.arraycopy(record, readPos, aiWonderPlans[civ], 0, 4);
					readPos += 4;
				}

				int intValue = readInt32(readPos, record);
				currentYear = intValue;
				readPos += 4;
				intValue = readInt32(readPos, record);
				difficultyLevel = intValue;
				readPos += 4;
				intValue = readInt32(readPos, record);
				cameraX = intValue;
				readPos += 4;
				intValue = readInt32(readPos, record);
				cameraY = intValue;
				readPos += 4;
				intValue = readInt32(readPos, record);
				cursorX = intValue;
				readPos += 4;
				intValue = readInt32(readPos, record);
				cursorY = intValue;
				readPos += 4;
				intValue = readInt32(readPos, record);
				sideCount = intValue;
				readPos += 4;
				for (int civ = 0; civ < 5; civ++) {
					intValue = readInt32(readPos, record);
					treasury[civ] = intValue;
					readPos += 4;
					intValue = readInt32(readPos, record);
					researchPoints[civ] = intValue;
					readPos += 4;
					intValue = readInt32(readPos, record);
					researchTarget[civ] = intValue;
					readPos += 4;
				}

				intValue = readInt32(readPos, record);
				unitsOutOfMoves = intValue;
				readPos += 4;
				readPos = 0;
				// Record 8 is 25 bytes: 3 flags, 2 bytes, and 5 ints for bestScores.
				record = (recordStore.getRecord(8));
				boolean flagValue = record[readPos] == 1;
				hasSavedGame = flagValue;
				readPos++;
				flagValue = record[readPos] == 1;
				soundOn = flagValue;
				readPos++;
				flagValue = record[readPos] == 1;
				autosaveOn = flagValue;
				readPos++;
				byte byteValue = record[readPos];
				gameOverFlag = byteValue;
				readPos++;
				byteValue = record[readPos];
				highScoreRank = byteValue;
				readPos++;
				for (int slot = 0; slot < 5; slot++) {
					intValue = readInt32(readPos, record);
					bestScores[slot] = intValue;
					readPos += 4;
				}

				recordStore.closeRecordStore();
				itemCursor = 0;
				// Set only when every record parsed. Any exception above leaves a partly loaded
				// game and selectionState unchanged.
				selectionState = -127;
			} catch (Exception e) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// Sets up a new game; with fresh set, default settings are also stored
	public void resetGame(boolean fresh) {
		loadMap();
		clearMapFlags();
		initCities();
		initYearGoldAndSides();
		resetAdvances();
		initUnits();
		placeRewardTiles();
		cursorX = ((startSlots[0][2]));
		cursorY = ((startSlots[0][3]));
		loopIndex = 0;
		while (loopIndex < 6) {
			(achieved[loopIndex]) = false;
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 5) {
			// -1 fills the 4 bytes per entry that saveGame stores in record 7.
			aiWonderPlans[loopIndex][0] = -1;
			aiWonderPlans[loopIndex][1] = -1;
			aiWonderPlans[loopIndex][2] = -1;
			aiWonderPlans[loopIndex][3] = -1;
			loopIndex++;
		}
		if (fresh) {
			soundOn = true;
			autosaveOn = true;
			// With saveInPlace false, the next save deletes and rebuilds the whole store.
			saveInPlace = false;
			scheduleSave(true, false);
		}
	}

	// Writes the game to the record store; with settingsOnly set, only the settings record is written
	public void saveGame(boolean fresh, boolean settingsOnly) {
		// Full saves set hasSavedGame before it is written to record 8. Settings-only saves and
		// fresh saves leave it as it was.
		if (!fresh && !settingsOnly) {
			hasSavedGame = true;
		}
		if (!saveInPlace) {
			try {
				// Deleting first makes addRecord hand out IDs 1 to 8 again. A missing store throws
				// here and is ignored.
				RecordStore.deleteRecordStore("CivData");
			} catch (RecordStoreException e) {
			}
		}
		try {
			recordStore = RecordStore.openRecordStore("CivData", true);
			int i = 0;
			int l = 0;
			byte[] record;
			if (!settingsOnly) {
				record = new byte[3000];
				for (l = 0; l < 150; l++) {
					i = l * 20;
					record[0 + i] = (byte) (mapUnits[l].alive ? 1 : 0);
					record[1 + i] = (byte) (mapUnits[l].moved ? 1 : 0);
					record[2 + i] = (byte) (mapUnits[l].visible ? 1 : 0);
					record[3 + i] = (byte) (mapUnits[l].canAct ? 1 : 0);
					record[4 + i] = (byte) (mapUnits[l].veteran ? 1 : 0);
					record[5 + i] = (mapUnits[l].owner);
					record[6 + i] = (mapUnits[l].type);
					record[7 + i] = (mapUnits[l].orderTurns);
					record[8 + i] = (mapUnits[l].command);
					record[9 + i] = (mapUnits[l].order);
					writeShort(10 + i, record, mapUnits[l].posX);
					writeShort(12 + i, record, mapUnits[l].posY);
					writeShort(14 + i, record, mapUnits[l].targetX);
					writeShort(16 + i, record, mapUnits[l].targetY);
					writeShort(18 + i, record, mapUnits[l].movePoints);
				}

				recordStore.addRecord(record, 0, record.length);
				record = new byte[2520];
				for (l = 0; l < 30; l++) {
					i = l * 84;
					record[0 + i] = (byte) (cities[l].active ? 1 : 0);
					record[1 + i] = (byte) (cities[l].celebrating ? 1 : 0);
					record[2 + i] = (byte) (cities[l].saturated ? 1 : 0);
					for (int building = 0; building < 13; building++) {
						record[3 + building + i] = (byte) (cities[l].buildings[building] ? 1 : 0);
					}

					record[16 + i] = (cities[l].nameGroup);
					record[17 + i] = (cities[l].nameIndex);
					record[18 + i] = (cities[l].shields);
					record[19 + i] = (cities[l].nameSuffix);
					record[20 + i] = (cities[l].status);
					record[21 + i] = (cities[l].food);
					record[22 + i] = (cities[l].trade);
					record[23 + i] = (cities[l].workers);
					record[24 + i] = (cities[l].taxLevel);
					record[25 + i] = (cities[l].scienceLevel);
					record[26 + i] = (cities[l].luxuryLevel);
					record[27 + i] = (cities[l].buildMode);
					record[28 + i] = (cities[l].buildItem);
					record[29 + i] = (cities[l].spare);
					writeShort(30 + i, record, cities[l].posX);
					writeShort(32 + i, record, cities[l].posY);
					writeShort(34 + i, record, cities[l].owner);
					writeShort(36 + i, record, cities[l].foodStock);
					writeShort(38 + i, record, cities[l].shieldStock);
					writeShort(40 + i, record, cities[l].lostWonder);
					writeShort(42 + i, record, cities[l].size);
					for (int slot = 0; slot < 10; slot++) {
						writeShort((44 + (slot << 1)) + i, record, cities[l].supported[slot]);
						writeShort((64 + (slot << 1)) + i, record, cities[l].garrison[slot]);
					}

				}

				recordStore.addRecord(record, 0, record.length);
				record = new byte[280];
				for (l = 0; l < 5; l++) {
					i = l * 56;
					for (int item = 0; item < 14; item++) {
						record[item + i] = (byte) (players[l].wonders[item] ? 1 : 0);
						writeShort((14 + (item << 1)) + i, record, players[l].wonderCity[item]);
					}

					record[42 + i] = (byte) (players[l].active ? 1 : 0);
					record[43 + i] = (players[l].government);
					record[44 + i] = (players[l].taxRate);
					record[45 + i] = (players[l].scienceRate);
					record[46 + i] = (players[l].luxuryRate);
					record[47 + i] = (players[l].nextGovernment);
					record[48 + i] = (players[l].revolutionTurns);
					record[49 + i] = (players[l].citiesFounded);
					record[50 + i] = (players[l].kind);
					record[51 + i] = (players[l].faction);
					writeShort(52 + i, record, players[l].capitalX);
					writeShort(54 + i, record, players[l].capitalY);
				}

				recordStore.addRecord(record, 0, record.length);
				l = 0;
				record = new byte[1112];
				writeInt32(0, record, mapWidth);
				writeInt32(4, record, mapHeight);
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(tileMap[col], 0, record, l + 8, mapHeight);
					l += mapHeight;
				}

				for (int row = 0; row < 8; row++) {
					System.arraycopy(waypointData[row], 0, record, l + 8, 3);
					l += 3;
				}

				recordStore.addRecord(record, 0, record.length);
				i = 0;
				record = new byte[2160];
				for (int col = 0; col < mapWidth; col++) {
					for (int row = 0; row < mapHeight; row++) {
						writeShort(2 * i, record, mapFlags[col][row]);
						i++;
					}

				}

				recordStore.addRecord(record, 0, record.length);
				l = 0;
				record = new byte[1080];
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(tileCity[col], 0, record, l, mapHeight);
					l += mapHeight;
				}

				recordStore.addRecord(record, 0, record.length);
				int writePos = 0;
				record = new byte[332];
				for (int civ = 0; civ < 5; civ++) {
					record[writePos] = (byte) (achieved[civ] ? 1 : 0);
					writePos++;
				}

				for (int civ = 0; civ < 5; civ++) {
					for (int advanceId = 0; advanceId < 43; advanceId++) {
						record[writePos] = (byte) (knownAdvances[civ][advanceId] ? 1 : 0);
						writePos++;
					}

					System.arraycopy(aiWonderPlans[civ], 0, record, writePos, 4);
					writePos += 4;
				}

				writeInt32(writePos, record, currentYear);
				writePos += 4;
				writeInt32(writePos, record, difficultyLevel);
				writePos += 4;
				writeInt32(writePos, record, cameraX);
				writePos += 4;
				writeInt32(writePos, record, cameraY);
				writePos += 4;
				writeInt32(writePos, record, cursorX);
				writePos += 4;
				writeInt32(writePos, record, cursorY);
				writePos += 4;
				writeInt32(writePos, record, sideCount);
				writePos += 4;
				for (int civ = 0; civ < 5; civ++) {
					writeInt32(writePos, record, treasury[civ]);
					writePos += 4;
					writeInt32(writePos, record, researchPoints[civ]);
					writePos += 4;
					writeInt32(writePos, record, researchTarget[civ]);
					writePos += 4;
				}

				writeInt32(writePos, record, unitsOutOfMoves);
				writePos += 4;
				recordStore.addRecord(record, 0, record.length);
			}
			int writePos = 0;
			record = new byte[25];
			record[writePos] = (byte) (hasSavedGame ? 1 : 0);
			writePos++;
			record[writePos] = (byte) (soundOn ? 1 : 0);
			writePos++;
			record[writePos] = (byte) (autosaveOn ? 1 : 0);
			writePos++;
			record[writePos] = (gameOverFlag);
			writePos++;
			record[writePos] = (highScoreRank);
			writePos++;
			for (int slot = 0; slot < 5; slot++) {
				writeInt32(writePos, record, bestScores[slot]);
				writePos += 4;
			}

			if (!saveInPlace) {
				recordStore.addRecord(record, 0, record.length);
			} else {
				// Overwrites record 8 in place, so it relies on the store already holding eight
				// records.
				recordStore.setRecord(8, record, 0, record.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns the larger of |dx| and |dy|. For example, (0,0) to (3,5) gives 5.
	 */
	public int chebyshevDistance(int x1, int y1, int x2, int y2) {
		if (Math.abs(x1 - x2) >= Math.abs(y1 - y2)) {
			return Math.abs(x1 - x2);
		}
		return Math.abs(y1 - y2);
	}

	// Draws the absolute value of value right-aligned at (x, y) using digit font digitFont
	public void drawNumber(int value, int x, int y, int digitFont) {
		int divisor = 1;
		// Only magnitudes are drawn. No minus sign is ever shown.
		if (value < 0) {
			value *= -1;
		}
		// Position 0 is the units digit, placed at j - 1, and each higher digit sits 5 px further
		// left. Leading zeros are skipped, but position 0 always draws, so 0 shows as "0". Only 8
		// digits fit, so higher digits are dropped.
		for (int position = 0; position < 8; position++) {
			int quotient = value / divisor;
			// Glyphs lie 5 px apart on the sheet. Font 0 is 5x7 at row 7, font 1 is 3x5 at row 14,
			// font 2 is 3x5 at row 0. Any other l draws nothing.
			if (position == 0 || quotient != 0) {
				int digit = quotient % 10;
				if (digitFont == 0) {
					drawClippedImage(backImage, (x + 5 * (7 - position)) - 36, y, digit * 5, 7, 5, 7);
				} else if (digitFont == 1) {
					drawClippedImage(backImage, (x + 5 * (7 - position)) - 36, y, digit * 5, 14, 3, 5);
				} else if (digitFont == 2) {
					drawClippedImage(backImage, (x + 5 * (7 - position)) - 36, y, digit * 5, 0, 3, 5);
				}
				divisor *= 10;
			}
		}

	}

	// Draws a bar whose green part shows progress out of total
	public void drawProgressBar(int total, int progress, int x, int y, int width, int height) {
		// 10-bit fixed point. For i = 200, width = 40 and j = 50, scale = 5120 and filled = 10, a
		// quarter of the bar. When j is nonzero, i * 1024 must be at least width, or scale is 0
		// and the division throws. j above i fills past width.
		int scale = total * 1024 / width;
		int filled = 0;
		if (progress != 0) {
			filled = progress * 1024 / scale;
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0xff00);
		graphics.fillRect(x, y, filled, height);
	}

	// Reads image number imageIndex from the packed "/<packName>.idt" resource
	public Image loadImage(String packName, int imageIndex) {
		byte[] header = new byte[4];
		Object pending = null;
		int skipped = 0;
		int length = 0;
		try {
			resourceStream = (getClass().getResourceAsStream((new StringBuffer()).append("/").append(packName).append(".idt").toString()));
			// Layout: a 4-byte count, a table of count + 1 offsets, then the image data. Entries i
			// and i + 1 give the start and end of image i.
			for (int n = 0; n < 4; n++) {
				header[n] = (byte) resourceStream.read();
			}
			int count = readInt32(0, header);
			resourceStream.skip(imageIndex << 2);
			for (int n = 0; n < 4; n++) {
				header[n] = (byte) resourceStream.read();
			}
			int start = readInt32(0, header);
			for (int n = 0; n < 4; n++) {
				header[n] = (byte) resourceStream.read();
			}
			int end = readInt32(0, header);
			// After the two reads the stream sits at 4 + 4(i + 2), and this skip moves it to 4 +
			// 4(count + 1) + start. For count = 3 and i = 1, it goes from 16 to 20 + start.
			resourceStream.skip(((count - imageIndex - 1) << 2) + start);
			byte[] imageData = new byte[end - start];
			for (int n = 0; n < end - start; n++) {
				imageData[n] = (byte) resourceStream.read();
			}

			resourceStream.close();
			resourceStream = null;
			System.gc();
			// loadProgress and the repaint let the screen show loading progress between images.
			loadProgress++;
			repaint();
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			return Image.createImage(imageData, 0, end - start);
		} catch (Exception e) {
		}
		// Any read or decode failure yields null, so callers must handle a missing image.
		return null;
	}

	/**
	 * Stops the current player step by step: started (400) is stopped, then prefetched (300) or
	 * realized (200) is deallocated, then it is closed.
	 */
	private synchronized void stopSound() {
		if (cachedSlot != -1) {
			try {
				if (sounds[cachedSlot] != null) {
					if (sounds[cachedSlot].getState() == 400) {
						sounds[cachedSlot].stop();
					}
					if (sounds[cachedSlot].getState() == 300 || sounds[cachedSlot].getState() == 200) {
						sounds[cachedSlot].deallocate();
					}
					sounds[cachedSlot].close();
					cachedSlot = -1;
				}
			} catch (Exception e) {
				// Cleared even on failure, so a broken player is not retried. A null slot keeps
				// its index.
				cachedSlot = -1;
			}
		}
	}

	public void loadTrackBlobs() {
		// Byte sizes of the bundled MIDI resources, in trackNames order
		int[] fileSizes = { 5578, 973, 317, 1406, 802, 619, 153, 195, 263, 305, 260 };
		for (int idx = 0; idx < fileSizes.length; idx++) {
			try {
				trackBytes[idx] = new byte[fileSizes[idx]];
				InputStream stream = getClass().getResourceAsStream("/" + trackNames[idx] + musicExt);
				// Each resource is read byte by byte to the listed size. If a read fails, the
				// exception is swallowed and leaves this slot allocated, so playTrack will not
				// reload it.
				for (int b = 0; b < fileSizes[idx]; b++)
					trackBytes[idx][b] = (byte) stream.read();
				stream.close();
			} catch (Exception ex) {}
		}
	}

	private synchronized void createPlayer(int track) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(trackBytes[track]);
			sounds[track] = Manager.createPlayer(stream, "audio/midi");
			sounds[track].addPlayerListener(this);
		} catch (Exception ex) {
			if (sounds[track] != null) {
				sounds[track].close();
				sounds[track] = null;
			}
		}
	}

	private synchronized void playTrack(int track, boolean loop) {
		if (!soundOn) return;
		try {
			if (trackBytes[track] == null)
				loadTrackBlobs();
			// Any current sound is stopped first, so only one player plays at a time.
			stopSound();
			createPlayer(track);
			// The state values 100 and 200 are Player.UNREALIZED and Player.REALIZED. Each state
			// step runs only when the player is at the matching state.
			if (sounds[track].getState() == 100)
				sounds[track].realize();
			if (sounds[track].getState() == 200)
				sounds[track].prefetch();
			// A loop count of -1 repeats indefinitely.
			if (loop) sounds[track].setLoopCount(-1);
			sounds[track].start();
			cachedSlot = track;
		} catch (Exception ex) {
			// After an exception, the code frees memory, waits briefly and retries once without
			// looping; a track that fails without looping is not retried.
			System.gc();
			try { Thread.sleep(50L); } catch (Exception ex2) {}
			if (loop) playTrack(track, false);
		}
	}

	public void playerUpdate(Player player, String event, Object arg) {
		// The && binds before the ||, so endOfMedia stops playback only if track 0 was not the
		// last one started. A device loss or an error always stops it.
		if (event.equals("endOfMedia") && cachedSlot != 0 || event.equals("deviceUnavailable") || event.equals("error"))
			stopSound();
	}

	/**
	 * Step 0 starts at side 1 because side 0 runs at step 6 once the other sides finish.
	 */
	public void resetSequence() {
		unitsOutOfMoves = 0;
		sequenceStep = 0;
		turnSide = 1;
		queueBlockIndex = 1;
		queuePos = 0;
		aiWonderSwitched = false;
	}

	public void stepSequence() {
		switch (sequenceStep) {
			case 0: if (!players[turnSide].active) { queueBlockIndex--; sequenceStep = 3; return; }
				runCityTurns(turnSide); runAiCities();
				// queueBlockIndex counts the live sides reached so far and selects the queue block,
				// while turnSide selects the side whose queueLengths bounds it. With queueBlockSize
				// 20 and queueBlockIndex 2, the entries run from 40 to 40 + queueLengths[turnSide] - 1.
				queueStart = queueBlockSize * queueBlockIndex;
				queueEnd = queueStart + queueLengths[turnSide];
				queuePos = queueStart; sequenceStep = 2; return;
			// Step 6 focuses the camera on the first of side 0's kind-6 units that is still
			// moving, has moves left and is off its target.
			case 6: if (!moveInProgress) { queueStart = 0; queueEnd = queueLengths[0]; loopIndex = queueStart;
					while (loopIndex < queueEnd) {
						if (mapUnits[unitQueue[loopIndex]].order == 6 && mapUnits[unitQueue[loopIndex]].alive && mapUnits[unitQueue[loopIndex]].canAct && mapUnits[unitQueue[loopIndex]].movePoints > 0 &&
								(mapUnits[unitQueue[loopIndex]].posX != mapUnits[unitQueue[loopIndex]].targetX || mapUnits[unitQueue[loopIndex]].posY != mapUnits[unitQueue[loopIndex]].targetY)) {
							moveTowards(unitQueue[loopIndex], mapUnits[unitQueue[loopIndex]].targetX, mapUnits[unitQueue[loopIndex]].targetY);
							scrollToTile(cursorX, cursorY); idle = false; break;
						}
						loopIndex++;
					}
				}
				// While an action runs, movement advances only when both trailPoints[2] counters are
				// zero.
				if (moveInProgress) { if (trailPoints[2][0] == 0 && trailPoints[2][1] == 0) { updateMovement(); } repaint(); return; }
				removeDefeatedSides();
				// Screens 36 to 39 halt the sequence here.
				if (screenState >= 36 && screenState <= 39) break;
				if (advanceLearned) {
					advanceLearned = false;
					// An advanceLearned that was raised with researchTarget[0] at -127 opens scene 26,
					// as long as side 0 has units.
					if (researchTarget[0] == -127 && cityCounts[0] > 0) {
						changeScene(26); dirty = true; return;
					}
					break;
				}
				changeScene(14); resetTurn();
				break;
			case 3: queuePos = 0; turnSide++;
				if (turnSide < 5) {
					// A dead side breaks with sequenceStep still 3, so the next call skips past it
					// as well.
					if (!players[turnSide].active) break;
					queueBlockIndex++;
				}
				sequenceStep = 0;
				// Once every side has run and no screen from 36 to 39 is up, the turn advances. At
				// 2000 currentYear or more, the end dialog opens instead of side 0's turn.
				if (turnSide >= sideCount && (screenState < 36 || screenState > 39)) {
					advanceTurn();
					if (currentYear >= 2000) {
						messageLineCount = wrapText(messages[39] + " &", true, 130);
						savedText = message; message = null; hasSavedGame = false; initialized = true; gameOverFlag = 1;
						changeScene(38); return;
					}
					turnSide = 0; runCityTurns(turnSide); sequenceStep = 6; return;
				}
				break;
			case 2: if (!moveInProgress && unitQueue[queuePos] != -128) updateUnitOrder(unitQueue[queuePos]);
				if (moveInProgress) { if (trailPoints[2][0] == 0 && trailPoints[2][1] == 0) { updateMovement(); }
						if (unitMoveVisible) dirty = true; }
				// A moving unit holds queuePos, so each queued unit finishes moving before the
				// next one is selected. Entries of -128 are empty and skipped.
				if (unitQueue[queuePos] != -128 && mapUnits[unitQueue[queuePos]].canAct) break;
				unitMoveVisible = false;
				queuePos++; if (queuePos >= queueEnd) { sequenceStep = 3; return; }
				break;
			default:
				break;
		}
	}

	public void runCityTurns(int side) {
		int total = 0;
		byte savedBuildItem = -1;
		short savedShieldStock = 0;
		if (cityCounts[side] >= 1) {
			taxIncome = 0;
			if (side == 0 && treasury[0] == 0 && upkeepTotal > 0) pushEvent(sideCities[0][0], 20);
			if (side == 0) upkeepTotal = 0;
			for (int n = 0; n < cityCounts[side]; n++) {
				int cityIndex = sideCities[side][n];
				byte foodGain = 0;
				if (cities[cityIndex].status != 10) {
					computeCityYields(cityIndex);
					cities[cityIndex].shieldStock += cities[cityIndex].shields;
					foodGain = cities[cityIndex].food;
					// A unit with no build and buildMode 2 turns half its progress into treasury and
					// keeps the remainder. For example, progress 7 adds 3 and leaves 1.
					if (cities[cityIndex].buildItem == -127 && cities[cityIndex].buildMode == 2) { treasury[side] += cities[cityIndex].shieldStock / 2; cities[cityIndex].shieldStock = (short)(cities[cityIndex].shieldStock % 2); }
				}
				// Each size point eats two growth. For example, growth 9 at size 3 gives delta 3.
				int delta = foodGain - (cities[cityIndex].size << 1);
				int cap = calcFoodBoxSize(cityIndex);
				if (cities[cityIndex].foodStock + delta >= 0) {
					cities[cityIndex].foodStock += delta;
					if (cities[cityIndex].foodStock > cap) cities[cityIndex].foodStock = (short)cap;
					if (delta < 0 && side == 0) pushEvent(cityIndex, 11);
				} else {
					cities[cityIndex].foodStock = 0;
					if (cities[cityIndex].size < 22) {
						int rollResult;
						if ((rollResult = findWorstWorkedTile(cityIndex)) == -127) {
							if (cities[cityIndex].scienceLevel > 0) { cities[cityIndex].scienceLevel--; } else if (cities[cityIndex].taxLevel > 0) { cities[cityIndex].taxLevel--; } else if (cities[cityIndex].luxuryLevel > 0) { cities[cityIndex].luxuryLevel--; }
						} else {
							cities[cityIndex].workers--;
							// rollResult indexes the 5x5 block centred on the unit's tile: dx = r
							// % 5 - 2, dy = r / 5 - 2. For example, r = 7 gives dx 0 and dy -1.
							// The x coordinate is then taken modulo mapWidth; -127 means no tile
							// was found.
							clearMapFlag(256, (cities[cityIndex].posX - 2 + rollResult % 5) % mapWidth, cities[cityIndex].posY - 2 + rollResult / 5);
							setTileCity((short)-128, (cities[cityIndex].posX - 2 + rollResult % 5) % mapWidth, cities[cityIndex].posY - 2 + rollResult / 5);
						}
					}
					cities[cityIndex].size--;
					if (cities[cityIndex].size <= 0) { removeCity(cityIndex); } if (side == 0) pushEvent(cityIndex, 4);
				}
				if (cities[cityIndex].status == 10) {
					computeCityTradeAndHappiness(cityIndex);
					if (happyCitizens[4] < unhappyCitizens[4]) continue;
					cities[cityIndex].status = 0;
				} else if (cities[cityIndex].foodStock >= cap || (players[side].government == 3 && cities[cityIndex].celebrating)) {
					// The player's units at size 10 or more stop growing without status flag 0 and
					// only raise order 1.
					if (side == 0 && cities[cityIndex].size >= 10 && !hasBuilding(cityIndex, 0)) { if (side == 0) pushEvent(cityIndex, 1); }
					else {
						cities[cityIndex].foodStock = (short)Math.max(cities[cityIndex].foodStock - cap, 0);
						cities[cityIndex].size++;
						// Status flag 7 or trait 6 carries half of the next level's cost into
						// growth.
						if (hasBuilding(cityIndex, 7) || hasWonder(cityIndex, 6, false)) cities[cityIndex].foodStock += calcFoodBoxSize(cityIndex) / 2;
						int rollResult;
						if ((rollResult = findBestWorkTile(cityIndex)) == -127) {
							// Without a free tile, growth adds an improvement, lowest tier first,
							// each tier capped at 8.
							if (cities[cityIndex].luxuryLevel < 8) { cities[cityIndex].luxuryLevel++; } else if (cities[cityIndex].taxLevel < 8) { cities[cityIndex].taxLevel++; } else if (cities[cityIndex].scienceLevel < 8) { cities[cityIndex].scienceLevel++; }
						} else {
							cities[cityIndex].workers++;
							setMapFlag(256, (cities[cityIndex].posX - 2 + rollResult % 5) % mapWidth, cities[cityIndex].posY - 2 + rollResult / 5);
							setTileCity((short)cityIndex, (cities[cityIndex].posX - 2 + rollResult % 5) % mapWidth, cities[cityIndex].posY - 2 + rollResult / 5);
						}
						if (side != 0) {
							for (int slot = 0; slot < 12 && cities[cityIndex].size > slot; slot++) {
								if (aiFreeBuildings[slot] != -127 && hasAdvance(side, buildingInfo[aiFreeBuildings[slot]][0], false) && !hasBuilding(cityIndex, aiFreeBuildings[slot]))
									cities[cityIndex].buildings[aiFreeBuildings[slot]] = true;
							}
						}
					}
				}
				computeCityTradeAndHappiness(cityIndex);
				if (side == 0) {
					if (happyCitizens[4] < unhappyCitizens[4]) { cities[cityIndex].status = 10; pushEvent(cityIndex, 18); }
					int rollResult = cities[cityIndex].size - cities[cityIndex].workers;
					if (players[side].capitalX != -127 && cities[cityIndex].size > 2 && happyCitizens[4] > 0 && happyCitizens[4] > contentCitizens[4] + rollResult && unhappyCitizens[4] == 0 && !cities[cityIndex].celebrating)
						{ cities[cityIndex].celebrating = true; pushEvent(cityIndex, 102); }
					if (cities[cityIndex].celebrating && (players[side].capitalX == -127 || cities[cityIndex].size < 3 || happyCitizens[4] <= 0 || happyCitizens[4] <= contentCitizens[4] + rollResult || unhappyCitizens[4] > 0))
						{ cities[cityIndex].celebrating = false; pushEvent(cityIndex, 103); }
					total += triangularSum(cities[cityIndex].size);
					treasury[0] += cityTax; taxIncome += cityTax;
					for (int slot = 0; slot < 13; slot++) {
						if (cities[cityIndex].buildings[slot]) {
							// Ability upkeep is paid from treasury[0]. If it cannot be paid, the
							// ability is dropped and its build cost times 10 is refunded.
							if (treasury[0] >= buildingInfo[slot][2]) { treasury[0] -= buildingInfo[slot][2]; upkeepTotal += buildingInfo[slot][2]; }
							else { int refund = removeBuilding(cityIndex, slot); treasury[0] += refund; upkeepTotal -= buildingInfo[slot][2]; pushEvent(cityIndex, 21); }
						}
					}
				} else if (aiWonderPlans[side][0] == -1) {
					if (wonderEntryCounts[side] > 1 && cities[cityIndex].shields > 4) {
						aiWonderPlans[side][0] = buildableBuildings[side][buildableBuildingCounts[side]]; aiWonderPlans[side][1] = (byte)cityIndex;
						// The AI plan is [type, unit, countdown, flag], with -1 meaning no plan.
						// The countdown is cost*100/(progress+1+difficultyLevel). For example, cost 3,
						// progress 9 and level 2 give 300/12 = 25 turns.
						aiWonderPlans[side][2] = (byte)(wonderInfo[aiWonderPlans[side][0]][1] * 100 / (cities[cityIndex].shieldStock + 1 + difficultyLevel)); aiWonderPlans[side][3] = 1;
					}
				} else if (!aiWonderSwitched && cityIndex == aiWonderPlans[side][1]) {
					if (--aiWonderPlans[side][2] < 0) {
						// aiWonderSwitched is cleared only by resetSequence, so at most one AI switch
						// happens per sequence.
						aiWonderSwitched = true; savedBuildItem = cities[cityIndex].buildItem; savedShieldStock = cities[cityIndex].shieldStock;
						// Progress is set to the full cost, so the second loop below completes
						// this build in the same call. It then restores savedBuildItem and savedShieldStock.
						cities[cityIndex].buildMode = 2; cities[cityIndex].buildItem = aiWonderPlans[side][0]; cities[cityIndex].shieldStock = (short)(wonderInfo[cities[cityIndex].buildItem][1] * 100);
						for (int k = 0; k < 5; k++) {
							if (k != side && aiWonderPlans[k][0] == aiWonderPlans[side][0]) { aiWonderPlans[k][0] = -1; aiWonderPlans[k][1] = -1; aiWonderPlans[k][2] = -1; aiWonderPlans[k][3] = -1; }
						}
						aiWonderPlans[side][0] = -1; aiWonderPlans[side][1] = -1; aiWonderPlans[side][2] = -1; aiWonderPlans[side][3] = -1;
					}
				}
				researchPoints[side] += cityScience;
			}
			if (side == 0) {
				if (researchPoints[side] > 0 && researchPoints[side] >= calcResearchCost(0)) {
					researchPoints[side] = 0; advanceLearned = true;
					if (calcResearchCost(0) != 0) grantAdvance(side, researchTarget[side]);
					incAdvanceCount(0);
					// researchPoints is left at the full threshold, so the threshold fires again on the
					// side's next turn.
					if (freeAdvancePending) { freeAdvancePending = false; researchPoints[side] = calcResearchCost(side); }
				}
			} else {
				if (researchPoints[side] > 0 && researchPoints[side] >= calcResearchCost(side)) {
					researchPoints[side] = 0; if (calcResearchCost(side) != 0) grantAdvance(side, researchTarget[side]);
					researchTarget[side] = aiResearchOrder[side - 1][advanceCount[side]]; incAdvanceCount(side);
				}
			}
			for (int n = 0; n < cityCounts[side]; n++) {
				int cityIndex = sideCities[side][n];
				if (cities[cityIndex].buildMode == 0) {
					int found = 0;
					for (int k = 0; k < 10 && buildableUnits[side][k] != -128; k++) { if (buildableUnits[side][k] == cities[cityIndex].buildItem) { found = 1; break; } }
					if (found == 0) { chooseBestUnitType(cityIndex); if (side == 0) pushEvent(cityIndex, 69); }
					int cap;
					if (side == 0) { cap = unitStats[cities[cityIndex].buildItem][3] * 10; } else { cap = unitStats[cities[cityIndex].buildItem][3] * difficultyTable[difficultyLevel][4]; }
					// Production needs a free slot in this side's queue block.
					if (cities[cityIndex].shieldStock > cap && queueBlockSize > queueLengths[side]) {
						int supportSlot;
						if ((supportSlot = findFreeSupportSlot(cityIndex)) == -127) {
							// If every spawn slot is taken, the player gets order 3, while an AI
							// releases its first spawned unit.
							if (side == 0) { pushEvent(cityIndex, 3); } else { removeUnit(cities[cityIndex].supported[0]); }
						} else if (collectUnitsAt(cities[cityIndex].posX, cities[cityIndex].posY) < 10) {
							// Build type 9 costs the unit one size and needs at least size 2.
							if (cities[cityIndex].buildItem == 9) {
								if (cities[cityIndex].size < 2) continue;
								if (cities[cityIndex].size < 22) {
									int rollResult;
									if ((rollResult = findWorstWorkedTile(cityIndex)) == -127) {
										if (cities[cityIndex].scienceLevel > 0) { cities[cityIndex].scienceLevel--; } else if (cities[cityIndex].taxLevel > 0) { cities[cityIndex].taxLevel--; } else if (cities[cityIndex].luxuryLevel > 0) { cities[cityIndex].luxuryLevel--; }
									} else {
										cities[cityIndex].workers--;
										clearMapFlag(256, (cities[cityIndex].posX - 2 + rollResult % 5) % mapWidth, cities[cityIndex].posY - 2 + rollResult / 5);
										setTileCity((short)-128, (cities[cityIndex].posX - 2 + rollResult % 5) % mapWidth, cities[cityIndex].posY - 2 + rollResult / 5);
									}
								}
								cities[cityIndex].size--;
							}
							int newUnit;
							if ((newUnit = spawnUnit(cities[cityIndex].buildItem, (byte)cities[cityIndex].owner, cities[cityIndex].posX, cities[cityIndex].posY)) != -127) {
								if (hasBuilding(cityIndex, 2) && !hasAdvance(cities[cityIndex].owner, 16, true)) mapUnits[newUnit].veteran = true;
								cities[cityIndex].supported[supportSlot] = (short)newUnit; cities[cityIndex].shieldStock = 0;
								if (side == 0) pushEvent(cityIndex, 50);
							}
						}
					}
				} else if (cities[cityIndex].buildMode == 1) {
					if (cities[cityIndex].shieldStock > buildingInfo[cities[cityIndex].buildItem][1] * 10) {
						cities[cityIndex].buildings[cities[cityIndex].buildItem] = true;
						if (cities[cityIndex].buildItem == 10) {
							// Moving the capital clears ability 10 from the unit at the old
							// capital position.
							for (int k = 0; k < cityCounts[side]; k++) {
								int other = sideCities[side][k];
								if (cities[other].active && cities[other].posX == players[side].capitalX && cities[other].posY == players[side].capitalY) cities[other].buildings[10] = false;
							}
							players[side].capitalX = cities[cityIndex].posX; players[side].capitalY = cities[cityIndex].posY;
						}
						buildCapacity--; cities[cityIndex].shieldStock = 0; if (side == 0) pushEvent(cityIndex, 50);
					}
				} else if (cities[cityIndex].buildMode == 2) {
					if (cities[cityIndex].buildItem != -127 && wonderStates[cities[cityIndex].buildItem][0] != 1 && cities[cityIndex].shieldStock >= (wonderInfo[cities[cityIndex].buildItem][1] * 100)) {
						wonderAvailable[cities[cityIndex].buildItem] = false; buildCapacity--;
						players[side].wonders[cities[cityIndex].buildItem] = true; players[side].wonderCity[cities[cityIndex].buildItem] = (short)cityIndex;
						cities[cityIndex].shieldStock = 0; wonderStates[cities[cityIndex].buildItem][1] = cities[cityIndex].owner;
						for (int k = 0; k < cityCounts[0]; k++) {
							// Only side 0's units are scanned for a competing build of the same
							// type. Each one loses its build and gets order 19.
							if (sideCities[0][k] != cityIndex && cities[sideCities[0][k]].buildMode == 2 && cities[sideCities[0][k]].buildItem == cities[cityIndex].buildItem) {
								cities[sideCities[0][k]].buildItem = -127; cities[sideCities[0][k]].lostWonder = (short)cities[cityIndex].buildItem; pushEvent(sideCities[0][k], 19);
							}
						}
						if (side == 0) pushEvent(cityIndex, 50); else pushEvent(sideCities[0][0], 107);
						if (cities[cityIndex].buildItem == 8) { freeAdvancePending = true; researchPoints[side] = calcResearchCost(side); }
						if (cities[cityIndex].buildItem == 1) {
							pendingFreeAdvances = 0;
							// Each of the 43 items that this side lacks but two or more other
							// sides have is announced to the player or granted outright to an AI.
							for (int k = 0; k < 43; k++) {
								attempts = 0;
								if (!hasAdvance(side, k, false)) {
									for (int other = 0; other < sideCount; other++) {
										if (other == side || !hasAdvance(other, k, false)) continue;
										if (++attempts > 1) {
											if (side == 0) { pendingFreeAdvances++; pushEvent(cityIndex, 106); break; }
											else { knownAdvances[side][k] = true; researchable[side][k] = false; listBuildableUnits(side); listBuildableImprovements(side, -1); break; }
										}
									}
								}
							}
						}
						if (side > 0) { cities[cityIndex].buildMode = 0; cities[cityIndex].buildItem = savedBuildItem; cities[cityIndex].shieldStock = savedShieldStock; }
						for (int k = 0; k < sideCount; k++) { listBuildableImprovements(k, -1); }
					}
				}
			}
			if (side == 0) {
				int milestoneThreshold = 0;
				// The threshold is the sum of 100 + 250*i for i = 0..populationMilestones. For example,
				// populationMilestones 1 gives 100 + 350 = 450.
				for (int bonusIdx = 0; bonusIdx <= populationMilestones; bonusIdx++) { milestoneThreshold = milestoneThreshold + 100 + bonusIdx * 250; }
				if (total > milestoneThreshold) { populationMilestones++; pushEvent(sideCities[0][0], 104); }
			}
		}
	}

	public void chooseBestUnitType(int cityIndex) {
		byte currentType = cities[cityIndex].buildItem;
		int preferDefense = 1;
		short side = cities[cityIndex].owner;
		// The build prefers stat 1 unless stat 0 is strictly higher. The search starts from type
		// 6, and ties go to later list entries.
		if (unitStats[currentType][0] > unitStats[currentType][1]) preferDefense = 0;
		byte best = 6;
		for (int k = 0; k < 10 && buildableUnits[side][k] != -128; k++) {
			if ((preferDefense == 1 && unitStats[best][1] <= unitStats[buildableUnits[side][k]][1]) ||
					(preferDefense == 0 && unitStats[best][0] <= unitStats[buildableUnits[side][k]][0]))
				best = buildableUnits[side][k];
		}
		cities[cityIndex].buildItem = best;
	}

	public int removeBuilding(int cityIndex, int building) {
		soldBuilding = building;
		cities[cityIndex].buildings[building] = false;
		// Dropping ability 10 clears the owner's capital to -127.
		if (building == 10) { players[cities[cityIndex].owner].capitalX = -127; players[cities[cityIndex].owner].capitalY = -127; }
		listBuildableImprovements(cities[cityIndex].owner, cityIndex);
		// The refund equals the build cost times 10.
		return buildingInfo[building][1] * 10;
	}

    public void updateUnitOrder(int unit)
    {
        // An enemy within 5 tiles switches the unit from its own command to combat. The same
        // lookup is repeated below to get the target index.
        boolean enemyNear = findNearestUnit(mapUnits[unit].owner, 0,5, mapUnits[unit].posX, mapUnits[unit].posY) != -128;
        selectedIndex = unit;
        if(enemyNear==true)
        {
            // In state 12 or 5 the unit is only deactivated while enemies are near.
            if(mapUnits[unit].order==12 || mapUnits[unit].order==5)
            {
                mapUnits[unit].canAct = false;
            } else
            {
                mapUnits[unit].order = 0;
                
                int target = findNearestUnit(mapUnits[unit].owner, 0,5, mapUnits[unit].posX, mapUnits[unit].posY);
            
                int range = chebyshevDistance(mapUnits[unit].posX,mapUnits[unit].posY,mapUnits[target].posX,mapUnits[target].posY);
                
                if(unitRole(unit)==3)
                {
                    // movePoints packs reach as movePoints/3, and any nonzero remainder also
                    // allows distances 0 and 1. Example: 7 reaches 2 tiles; 1 reaches only
                    // adjacent tiles.
                    if(mapUnits[unit].movePoints/3<range && (mapUnits[unit].movePoints%3<=0 || range>=2))//Attacker out of range
                    {
                        // Same reach test, applied to the target.
                        if(mapUnits[target].movePoints/3<range && (mapUnits[target].movePoints%3<=0 || range>=2))//Target out of range too
                        {
                            moveTowards(unit, mapUnits[target].posX, mapUnits[target].posY);
                        } else {
                            handleCommand(12);
                        }
                    } else {
                        moveTowards(unit, mapUnits[target].posX, mapUnits[target].posY);
                    }
                }else if(unitRole(unit)==2)
                {
                    int cityHere = getCityAt(mapUnits[unit].posX, mapUnits[unit].posY);
                    byte unitsOnTile = (byte) collectUnitsAt(mapUnits[unit].posX, mapUnits[unit].posY);
                    
                    // getCityAt reports no city as -127. The unit holds in state 12 on
                    // a structure only while collectUnitsAt counts two or fewer there.
                    if(cityHere!=-127 && unitsOnTile<=2)
                    {
                        mapUnits[unit].canAct = false;
                        mapUnits[unit].order = 12;
                    } else {
                        moveTowards(unit, mapUnits[target].posX, mapUnits[target].posY);
                    }
                }else
                {
                    // findNearestUnit skips distance 0, so the unit never picks itself as the one
                    // to follow.
                    int friendlyNeighbor =  findNearestUnit(mapUnits[unit].owner, 1, 1, mapUnits[unit].posX, mapUnits[unit].posY);
                    if(friendlyNeighbor!=-128)
                    {
                        followRoute(unit, mapUnits[friendlyNeighbor].posX, mapUnits[friendlyNeighbor].posY);
                    } else
                    {
                        mapUnits[unit].canAct = false;
                    }
                }
            } 
        } else {            
            // -128 means no pending command.
            if(mapUnits[unit].command==-128)
            {
                mapUnits[unit].canAct = false;
            } else if(mapUnits[unit].posX==mapUnits[unit].targetX && mapUnits[unit].posY==mapUnits[unit].targetY)
            {//Target reached, execute the command
                handleCommand(mapUnits[unit].command);
                // Cleared after running so the command runs only once.
                mapUnits[unit].command = -128;
            } else if(hasLineOfSight(mapUnits[unit].posX,mapUnits[unit].posY, mapUnits[unit].targetX,mapUnits[unit].targetY))
            {
                followRoute(unit, mapUnits[unit].targetX, mapUnits[unit].targetY);
            } else {
                int waypoint = nextWaypoint(mapUnits[unit].posX,mapUnits[unit].posY,mapUnits[unit].targetX,mapUnits[unit].targetY);//source-X,source-Y,target-X,target-Y

                followRoute(unit, (short) waypointData[waypoint][1], (short) waypointData[waypoint][2]);
            }
        }
    }    
    
    public void moveTowards(int unit, short targetX, short targetY)
    {
        if(hasLineOfSight(mapUnits[unit].posX,mapUnits[unit].posY, targetX,targetY))
        {
            followRoute(unit, targetX, targetY);
        } else {
            int waypoint = nextWaypoint(mapUnits[unit].posX,mapUnits[unit].posY,targetX,targetY);//source-X,source-Y,target-X,target-Y

            followRoute(unit, (short) waypointData[waypoint][1], (short) waypointData[waypoint][2]);
        }
    }

    public void followRoute(int unit, short targetX, short targetY)
    {
        moveDirection = directionFlags(mapUnits[unit].posX,mapUnits[unit].posY, targetX,targetY);
        moveInProgress = true;

        selectedIndex = unit;
        
        // The cursor is read from the unit after checkUnitCollision has run.
        checkUnitCollision();

        cursorX = mapUnits[unit].posX;
        cursorY = mapUnits[unit].posY;
    }
    
    public int findSpawnDirection(int cityIndex)
    {//Finds a free passable tile around the group
        for(int i=0; i<4; i++)
        {
            int x = cities[cityIndex].posX + directions[i][0];
            int y = cities[cityIndex].posY + directions[i][1];
            
            int terrain;
            
            if((terrain=getTerrain(x, y))!=16 && terrain!=3)
            {
                // Alignment 2 looks for groups of every owner within 2 tiles of the candidate
                // spot.
                int nearCity = findNearestCity(cities[cityIndex].owner, 2,2, x,y);

                if(-128==nearCity)
                {
                    return i;
                }
            }
        }
        for(int i=0; i<4; i++)
        {
            int x = cities[cityIndex].posX + directions[i+4][0];
            int y = cities[cityIndex].posY + directions[i+4][1];
            
            int terrain;
            
            if((terrain=getTerrain(x, y))!=16 && terrain!=3)
            {
                int nearCity = findNearestCity(cities[cityIndex].owner, 2,2, x,y);

                if(-128==nearCity)
                {
                    // A diagonal is used only if the side with the same index also has no group
                    // nearby, even when that side's tile is blocked.
                    nearCity = findNearestCity(cities[cityIndex].owner, 2,2, cities[cityIndex].posX + directions[i][0],cities[cityIndex].posY + directions[i][1]);

                    if(-128==nearCity)
                    {
                        return i + 4;
                    }
                }
            }
        }
        // Otherwise 0-3 are sides and 4-7 are diagonals, both indexes into directions.
        return -127;//No free tile around the group
    }
            
    public void runAiCities()
    {//Factory            
        // Only groups owned by the player in turnSide run, out of 30 group slots.
        for(loopIndex = 0; loopIndex < 30; loopIndex++){
            if(((cities[loopIndex].active==true)&&(cities[loopIndex].owner == this.turnSide)))
            {            
                runAiCity(loopIndex);
            }
        }
    }

    public void runAiCity(int cityIndex)
    {
        boolean taskStarted = false;
        // Resets any step outside 0-3 before it indexes aiCityTasks.
        if(cities[cityIndex].status>=4)
        {
            cities[cityIndex].status = 0;
        }
                
        // The city's status 0-3 picks from aiCityTasks: melee, harvester, fighter, fighter.
        switch(aiCityTasks[cities[cityIndex].status])
        {
            case 1://Harvesters
                if(cities[cityIndex].saturated!=true)
                {
                    // No harvester is sent once the owner's group count equals cityCapacity.
                    if(cityCounts[cities[cityIndex].owner]!=cityCapacity)
                    {
                        int freeHarvester = findIdleMember(cityIndex,7);
                        if(freeHarvester!=-128)
                        {
                            int spawnDir = findSpawnDirection(cityIndex);

                            if(spawnDir==-127)
                            {
                                cities[cityIndex].saturated = true;
                            } else {
                                sendUnit(freeHarvester, 0, cities[cityIndex].posX + directions[spawnDir][0],cities[cityIndex].posY+ directions[spawnDir][1]);
                            }

                            // Set even when no spawn tile was found, so the step still advances in
                            // that case.
                            taskStarted = true;//Counts builds
                        }else {
                            // Type 9 is the harvester type; unitRole maps it to 7.
                            setBuildOrder(cityIndex, (byte) 0, 9);
                        }
                    }
                }
            break;
            case 21://Fighters
               int freeFighter = findIdleMember(cityIndex, 3);         
               if(freeFighter!=-128)
               {
                   int enemyCity = findNearestCity(cities[cityIndex].owner,0,40,cities[cityIndex].posX,cities[cityIndex].posY);
                   
                   if(enemyCity != -128)
                   {
                       sendUnit(freeFighter, 6, cities[enemyCity].posX, cities[enemyCity].posY);//Unit is sent at coordinates
                   } else {
                        int x;
                        int y;
                        int terrain;
                        
                        do
                        {
                            x = randomInt(3);
                            y = randomInt(3);
                        } while((terrain=getTerrain(cities[cityIndex].posX + x, cities[cityIndex].posY + y))==16 || terrain==3);
                        
                        sendUnit(freeFighter, 12, cities[cityIndex].posX + x,cities[cityIndex].posY+ y);
                   }
                   taskStarted = true;
               }else {
                    setBuildOrder(cityIndex, (byte) 0, bestFighterType(cityIndex));
               }

            break;
            case 22://Melee
                int freeMelee = findIdleMember(cityIndex, 2);
                if(freeMelee==-128)
                { 
                    setBuildOrder(cityIndex, (byte) 0, bestMeleeType(cityIndex));
                } else {
                    sendUnit(freeMelee, 12, cities[cityIndex].posX,cities[cityIndex].posY);
                    taskStarted = true;
                }
            break;    
        }
        int enemyCity;
        // Skipped on the harvester step. An enemy group within 40 tiles pulls every idle
        // non-harvester member into command 6.
        if(((aiCityTasks[cities[cityIndex].status]!=1)&&((enemyCity = findNearestCity(cities[cityIndex].owner,0,40,cities[cityIndex].posX,cities[cityIndex].posY))!=-128)))
        {//If an enemy group is close, send idle members at it
            for(int i=0; i<10; i++)
            {
                // Member slots hold mapUnits indexes; -127 marks an empty slot.
                short memberUnit = cities[cityIndex].supported[i];
                if((memberUnit!=-127)&&(mapUnits[memberUnit].order == 0)&&(mapUnits[memberUnit].command == -128))//Checks if units are busy
                {                   
                    if(mapUnits[memberUnit].type != 9)//Harvesters stay
                    {
                        sendUnit(memberUnit, 6, cities[enemyCity].posX, cities[enemyCity].posY);//Unit is sent at coordinates
                    }
                }
            }
        }
              
        if(taskStarted ==true)
        {//If any tasks created            
            // Advances only when this step found an idle member. Otherwise a build order is set
            // and the same step is retried next time. Example: step 3 becomes 0.
            cities[cityIndex].status = (byte)(++cities[cityIndex].status % 4);
        } 
    }//Factory

    public void sendUnit(int unit, int command, int targetX, int targetY)
    {//Sends a unit to a position with a command
        // Stored as a byte; -128 is the "no command" value that findIdleMember and updateUnitOrder
        // test for.
        mapUnits[unit].command = (byte)command;
        // Only X passes through wrapX; Y is stored as given.
        mapUnits[unit].targetX = (short)wrapX(targetX);
        mapUnits[unit].targetY = (short)targetY;
    }
    
    public int findIdleMember(int cityIndex, int role)
    {//Search function
        for(int i=0; i<10; i++)
        {
            short memberUnit = cities[cityIndex].supported[i];
            if((memberUnit!=-127)&&(mapUnits[memberUnit].order == 0)&&(mapUnits[memberUnit].command == -128))//Checks if units are busy
            {               
                int memberRole = unitRole(memberUnit);
                
                if(role == memberRole)
                {
                    return memberUnit;
                }
            }
        }
        return -128;//No free units available
    }
    
    /**
     * Roles match the values runAiCity passes to findIdleMember: 3 for types 0-5, 7 for type 9,
     * and 2 for types 6-8 and any other type.
     */
    public int unitRole(int unit)//Convert unit type
    {
        switch(mapUnits[unit].type)
        {
            case 3: case 4: case 5: case 0: case 1: case 2:
            return 3;
            case 6: case 7: case 8:
            return 2;
            case 9: 
            return 7;
            default: 
            return 2;
        }
    }
    
    public void setBuildOrder(int cityIndex, byte mode, int item)
    {
        cities[cityIndex].buildMode = mode;
        cities[cityIndex].buildItem = (byte)item;
    }
    
    public int bestFighterType(int cityIndex)//Fighter
    {
        short side = cities[cityIndex].owner;//Player;
        // Entry 0 of the owner's list is always read. The list ends at -128 or after 10 entries,
        // and strict '>' keeps the earliest of equal stats.
        byte bestAttack = unitStats[buildableUnits[side][0]][0];

        int bestEntry = 0;
        
        for(int i=1; i<10; i++)
        {
            if((buildableUnits[side][i]==-128))
            {
                break;
            }else if((unitStats[buildableUnits[side][i]][0]>bestAttack))
            {
                bestAttack = unitStats[buildableUnits[side][i]][0];
                bestEntry = i;
            }
        }

        return buildableUnits[side][bestEntry];
    }
  
    public int bestMeleeType(int cityIndex)//Melee
    {
        int bestEntry = 0;
        short side = cities[cityIndex].owner;//Player;
        
        byte bestDefense = unitStats[buildableUnits[side][0]][1];
        byte bestCost = unitStats[buildableUnits[side][0]][3];

        for(int i=1; i<10; i++)
        {
            if((buildableUnits[side][i]==-128))
            {
                break;
            }
            
            if((buildableUnits[side][i]<=9))
            {
                // Higher stat 1 wins, and on a tie lower stat 3 wins. Entry 0 stays a candidate
                // even if its type is above 9.
                if(((unitStats[buildableUnits[side][i]][1]>bestDefense))||
                (unitStats[buildableUnits[side][i]][1]==bestDefense && unitStats[buildableUnits[side][i]][3]<bestCost))
                {                
                    bestDefense = unitStats[buildableUnits[side][i]][1];
                    bestCost = unitStats[buildableUnits[side][i]][3];    
                    bestEntry = i;
                }
            }
        }
                
        return buildableUnits[side][bestEntry];
    }
        
    public int findNearestCity(int ownerID, int relation, int range, int centerX, int centerY)
    {         
        int bestDistance = 1000;
        int nearest = -128;
        int distanceValue;
        
            switch(relation)
            {
                // Returns an index into sideCities[0], not into cities; ownerID is ignored.
                case 3://Groups of player 0; returns the list index
                    for(int i=0; i<cityCounts[0]; i++)
                    {
                        if((distanceValue = chebyshevDistance(centerX,centerY,cities[sideCities[0][i]].posX,cities[sideCities[0][i]].posY)) <= bestDistance)
                        {
                            if(distanceValue <= range)
                            {                           
                                bestDistance = distanceValue;
                                nearest = i;
                            }
                        }
                    }                
                    
                    break;
                case 0: case 2://enemy (0), enemy+friendly (2)
                for(int i=0; i<30; i++)
                {
                    // Later groups win ties because of '<='.
                    if((cities[i].owner!= ownerID)&&(((cities[i].active)==true)&&((distanceValue = chebyshevDistance(centerX,centerY,cities[i].posX,cities[i].posY)) <= bestDistance)))
                    {                      
                        if(distanceValue <= range)
                        {
                            bestDistance = distanceValue;
                            nearest = i;
                        }
                    }
                }
                // Alignment 2 falls through into the friendly search and keeps the best distance
                // found so far, so it returns the nearest group of any owner.
                if(relation==0)
                {
                    break;
                }
                case 1://Friendly
                for(int i=0; i<30; i++){
                    if((cities[i].owner == ownerID)&&(((cities[i].active)==true)&&((distanceValue = chebyshevDistance(centerX,centerY,cities[i].posX,cities[i].posY)) <= bestDistance)))
                    {                      
                        if(distanceValue <= range)
                        {                           
                            bestDistance = distanceValue;
                            nearest = i;
                        }
                    }
                }    
            }
            
        return nearest;
    }
    
    public int findNearestUnit(int side, int relation, int range, int centerX, int centerY)//relation 0/2 = foe, 1 = friend
    {
        int bestDistance = 1000;
        int distanceValue;
        int nearest = -128;
        int blockNumber = 0;
        
        if(players[side].active == false)
        {//Invalid/offline
            return -128;
        }
        
            switch(relation)
            {
                // Type 2 searches the same as type 0.
                case 0: case 2://enemy
                for(int i=0; i<sideCount; i++)
                {
                    if(i==side)
                    {
                        blockNumber++;
                    }else {
                        if(players[i].active == true)//If player is online
                        {
                            // Inactive players own no block, so face counts only the active
                            // players passed so far. side is known to be active from the
                            // check above.
                            int blockStart = queueBlockSize*blockNumber;//Start of this player's block in the queue

                            for(int j=blockStart; j<blockStart + queueLengths[i]; j++)
                            {
                                if(mapUnits[unitQueue[j]].alive == true)
                                {
                                    if(((distanceValue = chebyshevDistance(centerX,centerY,mapUnits[unitQueue[j]].posX,mapUnits[unitQueue[j]].posY)) <= bestDistance))
                                    {                     
                                        if(distanceValue <= range)
                                        {
                                            bestDistance = distanceValue;
                                            nearest = unitQueue[j];//queue
                                        }
                                    }                               
                                } 
                            }
                            blockNumber++;
                        }
                    }
                }
                break;
                    
                case 1://Friendly
                for(int i=0; i<sideCount; i++)
                {
                    if(players[i].active == true)//If player is online
                    {
                        if(i==side)
                        {
                            break;
                        }
                        blockNumber++;
                    } 
                }
                // The active player's block sits at its position among the active players.
                int ownBlockStart = queueBlockSize*blockNumber;
                
                for(int i=ownBlockStart; i<ownBlockStart + queueLengths[side]; i++){
                    if(mapUnits[unitQueue[i]].alive == true)
                    {
                        if(((distanceValue = chebyshevDistance(centerX,centerY,mapUnits[unitQueue[i]].posX,mapUnits[unitQueue[i]].posY)) <= bestDistance))
                        {                     
                            if(distanceValue <= range&&distanceValue!=0)
                            {
                                bestDistance = distanceValue;
                                nearest = unitQueue[i];
                            }
                        } 
                    }
                }    
            }
            
        return nearest;
    }
        
    public short directionFlags(int fromX, int fromY, int toX, int toY)//Direction of the 3x3 neighbour closest to the target
    {
        int offsetY = -1;
        short bestScore = 1000;
        int bestCell = 0;
        for(int i=0; i<3; i++)//Row (y)
        {
            int offsetX = -1;
            for(int j=0; j<3; j++)//Column (x)
            {
                short score;
                // Manhattan distance from each neighbour to the target. Because of '<=', later
                // cells win ties, so equal scores favour down and right. Example: from (0,0)
                // toward (3,1), cell (+1,+1) scores 2 and beats (+1,0) at 3, giving right+down =
                // 5.
                if((score = (short)(Math.abs(fromX + offsetX - toX) + Math.abs(fromY + offsetY - toY)))<=bestScore)
                {
                    bestScore = score;
                    bestCell = i*3+j;
                }
                offsetX++;
            }
            offsetY++;
        }
        
        // Flags are 8 left, 4 right, 2 up and 1 down. 0 means the centre cell won, which happens
        // only when already on the target.
        short stepFlags = 0;
                
        if(bestCell % 3 == 0)//Step left
        {
            stepFlags |= 8;
        }else if(bestCell % 3 == 2)//Step right
        {
            stepFlags |= 4;
        }

        if(bestCell < 3)//Step up
        {
            stepFlags |= 2;
        }else if(bestCell > 5)//Step down
        {
            stepFlags |= 1;
        }
        
        return stepFlags;
    }
    
    public int nearestWaypoint(int centerX, int centerY)
    {
        int bestDistance = 999;
        int nearest = -127;
        int distance;
                
        for(int i=0; i<8; i++)
        {           
            // Only visible waypoints count, and later indexes win ties. Returns -127 when none of
            // the first 8 waypoints is visible.
            if(hasLineOfSight(centerX,centerY, waypointData[i][1], waypointData[i][2]))
            {
                if((distance = chebyshevDistance(centerX,centerY,waypointData[i][1], waypointData[i][2]))<=bestDistance)
                {
                    bestDistance = distance;
                    nearest = i;
                }
            }
        }        
        return nearest;
    }
    
    public int nextWaypoint(int currentX, int currentY, int targetX, int targetY)
    {
        int fromWaypoint = nearestWaypoint(currentX, currentY);
        int toWaypoint = nearestWaypoint(targetX, targetY);
        
        // Next waypoint on the route between the waypoints nearest the source and the target. Both
        // lookups must give valid indexes, and the pair must have a route.
        int nextStep = waypointNextStep[fromWaypoint][toWaypoint];
        
        int result = nextStep;
        
        // A is visible from the source by construction of nearestWaypoint, so it is the fallback
        // when the next waypoint is not.
        if(hasLineOfSight(currentX,currentY, waypointData[nextStep][1], waypointData[nextStep][2])!=true)
        {//Head for the nearest waypoint first
            result = fromWaypoint;
        }
        
        return result;
    }
    
    public void buildPathTable(short size)
    {
        // Flat size*size matrix; row i holds the costs from waypoint i.
        short[] cost = new short[size*size];//Movement cost between waypoints
        short[] prevNode = new short[size];//Next path pointer array
        SearchNode[] search = new SearchNode[size];
        
        for (short i = 0; i<size; i++)
        {
            search[i] = new SearchNode(this);
        }
                
        for (short i = 0; i<size*size; i++)
        {//Set all paths as impassable
            cost[i] = -1;
        }
        
        for (short i = 0; i<size; i++) {
            for (short j = 0;j<size;j++){

                if(i==j) {
                    cost[i*size+j] = 0;
                }
                else if(hasLineOfSight(waypointData[i][1], waypointData[i][2], waypointData[j][1], waypointData[j][2]))
                {
                    // Only waypoints in line of sight get a direct edge. The test runs separately
                    // in each direction, so cost[i][j] and cost[j][i] can differ.
                    cost[i*size+j] = (short)chebyshevDistance
                    (waypointData[i][1], waypointData[i][2], waypointData[j][1], waypointData[j][2]);
                }
            }
        }        
        //Shortest path calculator
        for (short i = 0;i<size;i++) {
            for (short j = 0;j<size;j++) {
                if (i==j) {
                    waypointNextStep[i][j] = j;
                } else if (findPath(size, prevNode, cost, search, i, j)) {
                    waypointNextStep[i][j] = firstStep(prevNode, i, j);
                } else {
                    // -1 marks waypoint pairs with no route.
                    waypointNextStep[i][j] = -1;
                }
            }
        }
        System.gc();//Garbage collector
    }
    
    public boolean findPath(short size, short[] prevNode, short[] cost, SearchNode[] search, short fromNode, short toNode)
    {
        for (int i = 0; i < size;i++) {
            // 32767 marks a node as unreached; -1 later marks it as settled.
            search[i].cost = 32767;
            search[i].from = -1;
            prevNode[i] = -1;
        }
        
        short current = fromNode;//Current node
        short pending = 1;//pending
        // Row offset of the current node in the flat size*size cost array.
        int rowOffset = current * size;
        
        search[current].cost = -1;//visited
        
        // Starts at cost[x][x], which buildPathTable sets to 0.
        short currentCost = cost[rowOffset+current];//cost so far
        
        // p is only a rough count of pending nodes: each expansion takes one off and each improved
        // neighbour adds one. The loop stops on reaching y or when nothing is pending, and the
        // return value only says whether y was reached.
        while (current != toNode && 0 < pending) {
            pending--;
            
            for (int n = 0;n < size; n++) {
                short newCost;
                // An edge counts only if it raises the running cost. This drops impassable pairs
                // (cost -1) and zero-cost pairs. A settled node (cost -1) never passes the
                // lower-cost test, so it is never reopened.
                if (n != current && (newCost = (short)(cost[rowOffset+n] + currentCost))>currentCost
                && newCost < search[n].cost) {
                    search[n].cost = newCost;
                    search[n].from = current;
                    pending++;
                }
            }
            if(0 < pending) {
                int lowest = -1;
                
                for(int i = 0; i < size; i++) {//Pick the cheapest unvisited node
                    if(-1 != search[i].cost && 32767 > search[i].cost &&
                    (-1 == lowest || search[i].cost < search[lowest].cost)) {
                        currentCost = search[i].cost;
                        lowest = i;
                    }
                }
                
                if(-1 < lowest) {
                    // A predecessor is stored only when its node is settled, so prevNode describes
                    // shortest paths from fromNode alone.
                    prevNode[lowest] = search[lowest].from;//Predecessor stored to pointer
                    current = (short)lowest;

                    search[current].cost = -1;//visited
                    
                    rowOffset = current*size;
                }
            }
        }
        return current == toNode;
    }
    
    public short firstStep(short[] prevNode, short fromNode, short toNode)
    {//Walks back from y to the node after x
    
        short step;
        
        // Needs a path from fromNode to toNode with fromNode != toNode; buildPathTable calls this
        // only after findPath succeeds and handles i == j itself. If prevNode[toNode] is fromNode,
        // toNode itself is returned.
        for (step = toNode; prevNode[step] != fromNode; step=prevNode[step]);
        
        return step;
    } 

    public boolean hasLineOfSight(int fromX, int fromY, int toX, int toY) {
        int x = fromX;
        int y = fromY;

        while(x!=toX || y!=toY)//Origin and target
        {
            short stepFlags = directionFlags(x, y, toX, toY);
            
            if((stepFlags & 8)!=0)
            {
                --x;
            }else if((stepFlags & 4)!=0)
            {
                ++x;
            }
            
            if((stepFlags & 2)!=0)
            {
                --y;
            }else if((stepFlags & 1)!=0)
            {
                ++y;
            }
            
            // The tile just stepped onto is tested, including the target itself, so a blocked
            // target gives no line of sight. The starting tile is never tested.
            tempCount = getTerrain(x, y);
            
            if((tempCount==16)||(tempCount==3))
            {
                return false;
            }
            
            // Stops on a step that makes no progress instead of looping.
            if((stepFlags)==0)
            {
                return false;
            }
            
            // After a failed check these hold the last passable tile reached; tempCount keeps the
            // last tile cost read.
            lastSightX = (short)x;//Record line of sight position
            lastSightY = (short)y;
        }
        
        return true;//Line of sight clear
    }
    
    public void recordHighScore()
    {
        int score = 0;

        int carry = 0;
        for(int i=0; i<cityCounts[0]; i++)
        {
            computeCityTradeAndHappiness(sideCities[0][i]);
            // Per group of player 0: twice happyCitizens[4], plus contentCitizens[4], minus unhappyCitizens[4],
            // as left by computeCityTradeAndHappiness for that group.
            score +=(happyCitizens[4]<<1)*1 + contentCitizens[4]*1 + unhappyCitizens[4]*-1;

            if(cities[sideCities[0][i]].status==10)
            {
                score -=4;
            }
        }

        for(int i=0;i<14;i++)
        {
            if(players[0].wonders[i] == true)
            {
                score +=20;
            }
        }
        
        // Example: raw 30, advanceCount[0] = 2 and difficultyLevel 1 give (30+10)*2 = 80.
        score = (score + advanceCount[0]*5)*(difficultyLevel+1);
        if(screenState==36||screenState==37||screenState==38)
        {
            // States 36-38 add a fifth, truncated: 80 becomes 96.
            score +=(score<<1)/10;
        } else {
            // Subtracting a negated tenth adds 10%: 80 becomes 88.
            score -=score/10 * -1;
        }
        if(score<0)
        {
            score = 0;
        }
        
        highScoreRank = 0;
        
        // highScoreRank ends as the slot taken, or 5 when the score is below all five. An equal score
        // goes above the existing one.
        for(int i=0;i<5; i++)
        {
            if(score>=bestScores[i])
            {
                carry = bestScores[i];
                bestScores[i] = score;
                break;
            }
            
            highScoreRank++;
        }
        //Shift the lower scores down
        if((highScoreRank+1)<5)
        {
            // The displaced score moves down one slot at a time and the last one drops off.
            // Example: {50,40,30,20,10} with 35 gives rank 2 and {50,40,35,30,20}.
            for(int i=highScoreRank+1;i<5; i++)
            {
                int swap = carry;
                carry = bestScores[i];
                bestScores[i] = swap;
            }
        }

        saveInPlace = true;
        
        scheduleSave(false, true);
        
        scoreReturnScene = 6;
        
        mainMenuIndex = 1;
        
        changeScene(19);     
    }
                
    public void keyPressed(int keyCode) {      
        
        // -2000 means no key is pending; presses that arrive while one is pending are dropped.
        if (this.keyCode == -2000) {
            
            // Soft keys run their command at once and are never stored as the pending key.
            if ((keyCode == -21) || (keyCode == 21)) {   
                runCommand(leftButton);
                return;
            } else if((keyCode == -22) || (keyCode == 22)){
                runCommand(rightButton);
                return;
            }
            
            this.keyCode = keyCode;
            this.lastKey = keyCode;
            
            if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {//Keypad '2' equals canvas 'UP'
                this.lastKey = Canvas.UP;
            }
            if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                this.lastKey = Canvas.DOWN;
            }
            if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                this.lastKey = Canvas.LEFT;
            }
            if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                this.lastKey = Canvas.RIGHT;
            }
            if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                this.lastKey = Canvas.FIRE;
            }
            
            // On screen 14 the raw key code stays pending, while lastKey still holds the mapped
            // action.
            if(screenState!=14)
            {
                this.keyCode = this.lastKey;
            }
        }        
    }

    public void handleInput() {
        switch (screenState) {
            case 2:
            case 3:
            case 4:
                return;
            case 6:
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    if (keyCode == Canvas.KEY_POUND) {
                        runCommand(10);
                        return;
                    }
                    break;
                }
                runCommand(12);
                return;
            case 7:
                if (keyCode == Canvas.UP) {
                    playTrack(6, false);
                    // Adding the count before % keeps the index non-negative, since Java's % takes
                    // the sign of the dividend; 0 steps to (-1 + 6) % 6 = 5.
                    mainMenuIndex = (--mainMenuIndex + 6) % 6;
                    dirty = true;
                } else if (keyCode == Canvas.DOWN) {
                    playTrack(6, false);
                    mainMenuIndex = ++mainMenuIndex % 6;
                    dirty = true;
                } else if (keyCode == Canvas.KEY_POUND) {
                    runCommand(14);
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    break;
                }
                playTrack(7, false);
                // Entry 1 records its return screen in scoreReturnScene and entries 2 to 5 in
                // menuScreen; entry 0 records neither.
                if (mainMenuIndex == 1) {
                    scoreReturnScene = screenState;
                } else if (mainMenuIndex > 0) {
                    menuScreen = screenState;
                }
                switch (mainMenuIndex) {
                    case 0:
                        runCommand(12);
                        return;
                    case 1:
                        changeScene(19);
                        return;
                    case 2:
                        mainMenuIndex = 0;
                        changeScene(20);
                        return;
                    case 3:
                    case 4:
                        // Entries 3 and 4 open scenes 21 and 22.
                        changeScene(18 + mainMenuIndex);
                        return;
                    case 5:
                        messageReturnScene = screenState;
                        confirmPrompt = true;
                        message = messages[31];
                        showMessage(1);
                        messageLineCount += 3;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (keyCode != Canvas.UP && keyCode != Canvas.DOWN) {
                    if (keyCode == Canvas.KEY_POUND) {
                        runCommand(14);
                    }
                } else {
                    playTrack(6, false);
                    startChoice = ++startChoice % 2;
                    dirty = true;
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    break;
                }
                playTrack(7, false);
                // Every game start, new or loaded, clears all 14 rows of wonderStates to -127, so
                // wonderStates needs at least 14 rows of two.
                loopIndex = 0;
                while (loopIndex < 14) {
                    loopJ = 0;
                    while (loopJ < 2) {
                        wonderStates[loopIndex][loopJ] = -127;
                        loopJ++;
                    }
                    loopIndex++;
                }
                // gameOverFlag is set to 1 in handleNavigation together with hasSavedGame = false.
                // It forces the new-game path whatever was chosen.
                if (gameOverFlag == 1) {
                    startChoice = 0;
                }
                if (startChoice == 0) {
                    changeScene(41);
                    return;
                }
                if (hasSavedGame) {
                    loadGame();
                    initQueue();
                    autoEnd = false;
                    resetState();
                    changeScene(41);
                    return;
                }
                // With no saved game, message 17 is shown and the screen does not change.
                messageReturnScene = screenState;
                message = messages[17];
                showMessage(1);
                return;
            case 9:
                if (keyCode == Canvas.UP) {
                    playTrack(6, false);
                    difficultyChoice = (--difficultyChoice + 5) % 5;
                    dirty = true;
                } else if (keyCode == Canvas.DOWN) {
                    playTrack(6, false);
                    difficultyChoice = ++difficultyChoice % 5;
                    dirty = true;
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    if (keyCode == Canvas.KEY_POUND) {
                        runCommand(14);
                        return;
                    }
                    break;
                }
                playTrack(7, false);
                difficultyLevel = difficultyChoice;
                changeScene(10);
                return;
            case 10:
                if (keyCode == Canvas.UP) {
                    playTrack(6, false);
                    mapChoice = (--mapChoice + 2) % 2;
                    dirty = true;
                } else if (keyCode == Canvas.DOWN) {
                    playTrack(6, false);
                    mapChoice = ++mapChoice % 2;
                    dirty = true;
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    if (keyCode == Canvas.KEY_POUND) {
                        runCommand(14);
                        return;
                    }
                    break;
                }
                playTrack(7, false);
                changeScene(11);
                return;
            case 11:
                if (keyCode == Canvas.UP) {
                    playTrack(6, false);
                    sideCountChoice = (--sideCountChoice + 3) % 3;
                    dirty = true;
                } else if (keyCode == Canvas.DOWN) {
                    playTrack(6, false);
                    sideCountChoice = ++sideCountChoice % 3;
                    dirty = true;
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    if (keyCode == Canvas.KEY_POUND) {
                        runCommand(14);
                        return;
                    }
                    break;
                }
                playTrack(1 + factionChoice, false);
                // Choices 0 to 2 are stored as 3 to 5.
                sideCount = sideCountChoice + 3;
                changeScene(12);
                return;
            case 12:
                if (keyCode == Canvas.UP) {
                    factionChoice = (--factionChoice + 5) % 5;
                    dirty = true;
                    playTrack(1 + factionChoice, false);
                } else if (keyCode == Canvas.DOWN) {
                    factionChoice = ++factionChoice % 5;
                    dirty = true;
                    playTrack(1 + factionChoice, false);
                } else if (keyCode == Canvas.KEY_POUND) {
                    runCommand(14);
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
                    break;
                }
                tempCount = 0;
                resetGame(false);
                resetGame();
                resetState();
                // The chosen faction is swapped into the first player's slot.
                tempCount = players[0].faction;
                // Choice 0 already sits in slot 0, so no swap is needed. players needs at least
                // five entries.
                if (factionChoice != 0) {
                    players[0].faction = players[factionChoice].faction;
                    players[factionChoice].faction = (byte) tempCount;
                }
                changeScene(14);
                messageReturnScene = screenState;
                message = messages[9];
                showMessage(0);
                return;
            case 14:
                // eventScanIndex is set to 30 once the confirm tail has walked past the end of
                // sideCities[0]. Map play only runs after that.
                if (eventScanIndex == 30) {
                    // FIRE from the previous key is turned into '5', so it acts as the centre key
                    // on the map.
                    if (lastKey == Canvas.FIRE) {
                        keyCode = 53;
                    }
                    // selectionState -127 means no unit is selected, so keys move the map cursor.
                    if (selectionState == -127) {
                        handleNavigation();
                        if (selectionState == 1 && !orderMenuOpen && !gotoMode) {
                            setSoftKeys(4, 14);
                            return;
                        }
                        break;
                    }
                    if (!orderMenuOpen && !gotoMode) {
                        handleActionKey();
                    } else if (!gotoMode) {
                        // This is the reverse mapping: '5' is recorded as FIRE, because
                        // handleOrderMenuKey switches on lastKey.
                        if (keyCode == Canvas.KEY_NUM5) {
                            lastKey = 8;
                        }
                        handleOrderMenuKey();
                    } else {
                        handleGotoKey();
                    }
                    // keyCode 48 means no pending update follows. handleOrderMenuKey sets it after
                    // handleCommand(0), and the '0' key opens screen 30, so both skip the
                    // setSoftKeys calls below.
                    if (screenState != 34 && keyCode != Canvas.KEY_NUM0) {
                        if (orderMenuOpen) {
                            setSoftKeys(6, 14);
                            return;
                        }
                        if (!gotoMode) {
                            if (autoEnd) {
                                setSoftKeys(3, 0);
                            } else if (selectionState == 1) {
                                setSoftKeys(4, 14);
                            } else {
                                setSoftKeys(4, 0);
                            }
                            // With nothing queued and no listed units left, control passes on with
                            // setSoftKeys(-1, 13).
                            if (queueLengths[0] == 0 && cityCounts[0] == 0) {
                                setSoftKeys(-1, 13);
                                return;
                            }
                            // Only listed units remain, so the cursor jumps to entry cityListCursor and
                            // autoEnd is raised. cityListCursor is first reduced modulo the list size
                            // in case the list shrank.
                            if (queueLengths[0] == 0 && cityCounts[0] > 0) {
                                setSoftKeys(3, 0);
                                if (cityCounts[0] > 0) {
                                    cityListCursor %= cityCounts[0];
                                    cursorX = cities[sideCities[0][cityListCursor]].posX;
                                    cursorY = cities[sideCities[0][cityListCursor]].posY;
                                    scrollToTile(cursorX, cursorY);
                                    showCityName = true;
                                    autoEnd = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 19:
            case 22:
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND) {
                    break;
                }
                runCommand(9);
                return;
            case 20:
                if (keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT && keyCode != Canvas.FIRE) {
                    if (keyCode != Canvas.UP && keyCode != Canvas.DOWN) {
                        if (keyCode == Canvas.KEY_POUND) {
                            runCommand(9);
                        }
                    } else {
                        playTrack(6, false);
                        soundRowSelected = !soundRowSelected;
                    }
                } else if (soundRowSelected) {
                    if (soundOn) {
                        soundOn = false;
                        stopSound();
                    } else {
                        soundOn = true;
                    }
                } else {
                    autosaveOn = !autosaveOn;
                }
                // dirty is set for every key here, even keys with no effect.
                dirty = true;
                return;
            case 21:
                if (keyCode == Canvas.LEFT) {
                    if (helpPage > 0) {
                        helpPage--;
                    }
                    dirty = true;
                } else if (keyCode == Canvas.RIGHT) {
                    // The upper bound is the last line, extraPages + helpItemPages - 1.
                    if (helpPage < extraPages + helpItemPages - 1) {
                        helpPage++;
                    }
                    dirty = true;
                }
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND) {
                    break;
                }
                if (dialogMode == 5) {
                    dialogMode = 7;
                    changeScene(31);
                    return;
                }
                helpPage = 0;
                changeScene(7);
                return;
            case 25:
                handleCityPanelKey();
                return;
            case 26:
                handleAdvanceChoiceKey();
                return;
            case 30:
                handleScrollKey();
                dirty = true;
                return;
            case 31:
                handleMenuKey();
                return;
            case 33:
            case 34:
            case 35:
                // Breaking out of this label skips only the menu-25 action step. The shared tail
                // below still runs and lets only 8 and 35 through.
                confirmDialog: {
                    if (messageReturnScene == 25 && (menuSel == 1 || menuSel == 3)) {
                        switch (keyCode) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break confirmDialog;
                            case Canvas.FIRE:
                            case Canvas.KEY_STAR:
                                break;
                            case Canvas.KEY_POUND:
                                // '#' forces the second choice, so it always declines; choice 0 is
                                // the one that acts.
                                choiceIndex = 1;
                                break;
                            default:
                                break confirmDialog;
                        }
                        if (choiceIndex == 0) {
                            if (menuSel == 3) {
                                sellBuilding();
                            } else if (menuSel == 1) {
                                tempCount = computeBuyCost();
                                // buyProduction runs only when gold[0] and the cost are both positive
                                // and gold[0] covers the cost.
                                if (treasury[0] > 0 && tempCount > 0 && treasury[0] >= tempCount) {
                                    buyProduction();
                                }
                            }
                        }
                        if ((screenState == 33 || screenState == 34) && (messageReturnScene == 14 || messageReturnScene == 29)) {
                            focusNextUnit(true);
                        }
                        changeScene(messageReturnScene);
                        // 16777215 is 0xFFFFFF, white as a 24-bit RGB value.
                        textColor = 16777215;
                    } else if (confirmMode) {
                        switch (keyCode) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_STAR:
                                eventAccepted = choiceIndex == 0;
                                // Rewriting 42 to 8 lets the shared tail below run, because the
                                // tail only continues for 8 and 35.
                                keyCode = 8;
                                break;
                            case Canvas.KEY_POUND:
                                choiceIndex = 1;
                                eventAccepted = choiceIndex == 0;
                                keyCode = 8;
                                break;
                            default:
                                break;
                        }
                    } else if (messageReturnScene == 31 && (dialogMode == 6 || dialogMode == 1)) {
                        switch (keyCode) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_POUND:
                            case Canvas.KEY_STAR:
                                if (keyCode == Canvas.KEY_POUND) {
                                    choiceIndex = 1;
                                }
                                // In mode 1, accepting clears gameOverFlag and saveInPlace before
                                // scheduleSave. Either answer then returns to scene 31 with
                                // dialogMode 7.
                                if (dialogMode == 1) {
                                    if (choiceIndex == 0) {
                                        gameOverFlag = 0;
                                        saveInPlace = false;
                                        scheduleSave(false, false);
                                    }
                                    dialogMode = 7;
                                    changeScene(31);
                                    break;
                                }
                                if (choiceIndex == 0) {
                                    quitToMainMenu();
                                    break;
                                }
                                dialogMode = 7;
                                changeScene(31);
                                break;
                            default:
                                break;
                        }
                    } else if (messageReturnScene == 7) {
                        switch (keyCode) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_STAR:
                                if (choiceIndex == 0) {
                                    // A MIDlet that quits itself calls destroyApp before
                                    // notifyDestroyed, since the platform does not call destroyApp
                                    // after notifyDestroyed. The return stops any further
                                    // handling.
                                    midlet.destroyApp(false);
                                    midlet.notifyDestroyed();
                                    return;
                                }
                                if (choiceIndex == 1) {
                                    changeScene(messageReturnScene);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The tail runs only for 8 and 35, and not when the screen is now 25.
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND || screenState == 25) {
                    break;
                }
                // On acceptance, the current list entry becomes the selected unit with selectionState
                // 2.
                if (eventAccepted) {
                    selectedIndex = sideCities[0][eventScanIndex];
                    selectionState = 2;
                }
                // Each busy confirmation spends one from the entry's count. Once the count drops
                // below zero it is held at -1 and the walk moves to the next entry. The eventScanIndex
                // bound check runs first, so the list is never read past its size.
                if (busy) {
                    busy = false;
                    if (eventScanIndex < cityCounts[0] && sideCities[0][eventScanIndex] != -127 && --lastEventIndex[sideCities[0][eventScanIndex]] < 0) {
                        lastEventIndex[sideCities[0][eventScanIndex]] = -1;
                        eventScanIndex++;
                    }
                }
                // Past the end of the list, eventScanIndex becomes 30, the value case 14 waits for.
                if (eventScanIndex >= cityCounts[0]) {
                    eventScanIndex = 30;
                    if (messageReturnScene == 14 && !eventAccepted) {
                        focusNextUnit(true);
                    }
                }
                confirmMode = false;
                if (screenState >= 33 && screenState <= 35) {
                    if (eventAccepted) {
                        changeScene(27);
                        return;
                    }
                    changeScene(messageReturnScene);
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND) {
                    break;
                }
                runCommand(13);
                return;
            default:
                break;
        }
    }

    /**
     * There are two modes. With pickerOpen false, keys move the map cursor; with it true, they
     * pick an entry from the list of units on the chosen tile.
     */
    public void handleNavigation() {
        if (!pickerOpen) {
            showCityName = false;
            switch (keyCode) {
                case Canvas.UP:
                    if (cityCounts[0] > 0) {
                        // 1 steps forward and 6 backward through sideCities[0] with wrap-around;
                        // with size 3, forward goes from 2 to 0 and backward from 0 to 2. Both do
                        // nothing on an empty list.
                        cityListCursor++;
                        cityListCursor %= cityCounts[0];
                        cursorX = cities[sideCities[0][cityListCursor]].posX;
                        cursorY = cities[sideCities[0][cityListCursor]].posY;
                        scrollToTile(cursorX, cursorY);
                        showCityName = true;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    focusNextUnit(true);
                    break;
                case Canvas.DOWN:
                    if (cityCounts[0] > 0) {
                        cityListCursor--;
                        if (cityListCursor < 0) {
                            cityListCursor = cityCounts[0] - 1;
                        }
                        cursorX = cities[sideCities[0][cityListCursor]].posX;
                        cursorY = cities[sideCities[0][cityListCursor]].posY;
                        scrollToTile(cursorX, cursorY);
                        showCityName = true;
                    }
                    break;
                case Canvas.KEY_POUND:
                    menuIndex = 0;
                    dialogMode = 7;
                    changeScene(31);
                    break;
                case Canvas.KEY_STAR:
                    focusNextUnit(true);
                    if (selectionState == -127 && autoEnd) {
                        if (players[0].kind == 4) {
                            messageLineCount = wrapText(new StringBuffer().append(replacePlaceholder(labels[52], null)).append(" &").toString(), true, 110);
                            savedText = message;
                            message = null;
                            hasSavedGame = false;
                            initialized = true;
                            gameOverFlag = 1;
                            changeScene(37);
                            break;
                        }
                        resetSequence();
                        changeScene(29);
                    }
                    break;
                case Canvas.KEY_NUM0:
                    changeScene(30);
                    break;
                // Digits 1 to 9 move in the eight keypad directions around 5. X always wraps
                // through wrapX. Y stays within 0..mapHeight-1, and a diagonal on the top or
                // bottom row does not move at all, not even sideways.
                case Canvas.KEY_NUM1:
                    if (cursorY > 0) {
                        cursorX = wrapX(--cursorX);
                        cursorY--;
                    }
                    break;
                case Canvas.KEY_NUM2:
                    if (cursorY > 0) {
                        cursorY--;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (cursorY > 0) {
                        cursorX = wrapX(++cursorX);
                        cursorY--;
                    }
                    break;
                case Canvas.KEY_NUM4:
                    cursorX = wrapX(--cursorX);
                    break;
                case Canvas.KEY_NUM5:
                    // A tile with flag 32 and 64 selects the tile's owner and opens the picker on
                    // the tile entry (-127). Flag 32 alone runs pickAt. Flag 128 opens the picker
                    // at entry 0 only if a queued mapUnits entry stands on the tile; if none does,
                    // nothing happens.
                    if (hasMapFlag(32, cursorX, cursorY)) {
                        if (hasMapFlag(64, cursorX, cursorY)) {
                            selectedIndex = getCityAt(cursorX, cursorY);
                            pickerIndex = -127;
                            pickerOpen = true;
                        } else {
                            pickAt();
                        }
                    } else if (hasMapFlag(128, cursorX, cursorY)) {
                        loopIndex = 0;
                        while (true) {
                            if (loopIndex >= queueLengths[0]) {
                                break;
                            }
                            if (mapUnits[unitQueue[loopIndex]].posX == cursorX && mapUnits[unitQueue[loopIndex]].posY == cursorY) {
                                pickerIndex = 0;
                                pickerOpen = true;
                                break;
                            }
                            loopIndex++;
                        }
                    } else {
                        pickAt();
                    }
                    if (pickerOpen) {
                        setSoftKeys(11, 9);
                    }
                    break;
                case Canvas.KEY_NUM6:
                    cursorX = wrapX(++cursorX);
                    break;
                case Canvas.KEY_NUM7:
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(--cursorX);
                        cursorY++;
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if (cursorY < mapHeight - 1) {
                        cursorY++;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(++cursorX);
                        cursorY++;
                    }
                    break;
                default:
                    break;
            }
            // This also runs for '5'. A tile with flag 512 and an owner raises alert, unless the
            // picker has just opened.
            if (keyCode >= 49 && keyCode <= 57 && hasMapFlag(512, cursorX, cursorY)) {
                tempCount = getCityAt(cursorX, cursorY);
                if (tempCount != -127 && !pickerOpen) {
                    showCityName = true;
                }
            }
            scrollToTile(cursorX, cursorY);
            return;
        }
        // Picking an entry from the list of units on the selected tile; -127 stands for the tile itself.
        switch (keyCode) {
            // Up and down move by a row of five entries. Up from the first row goes to the tile
            // entry only if the tile has flag 32.
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (pickerIndex < 5) {
                    if (hasMapFlag(32, cursorX, cursorY)) {
                        pickerIndex = -127;
                        return;
                    }
                    break;
                }
                pickerIndex -= 5;
                return;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // Left and right wrap through the list. The tile entry -127 is part of the cycle
                // only when the tile has flag 32.
                if (pickerIndex == -127) {
                    pickerIndex = tileUnitCount - 1;
                    return;
                }
                if (pickerIndex > 0) {
                    pickerIndex--;
                    return;
                }
                if (hasMapFlag(32, cursorX, cursorY)) {
                    pickerIndex = -127;
                    return;
                }
                pickerIndex = tileUnitCount - 1;
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (pickerIndex == -127) {
                    pickerIndex = 0;
                    return;
                }
                if (pickerIndex < tileUnitCount - 1) {
                    pickerIndex++;
                    return;
                }
                if (hasMapFlag(32, cursorX, cursorY)) {
                    pickerIndex = -127;
                    return;
                }
                pickerIndex = 0;
                return;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (pickerIndex == -127) {
                    pickerIndex = 0;
                    return;
                }
                if (pickerIndex < 5) {
                    // Down moves five entries or clamps to the last one. With tileUnitCount 7, index
                    // 1 goes to 6 and indexes 2 and 3 also go to 6. From index 5 or more, down does
                    // nothing.
                    if (tileUnitCount - 5 > pickerIndex) {
                        pickerIndex += 5;
                        return;
                    }
                    pickerIndex = tileUnitCount - 1;
                    return;
                }
                break;
            case Canvas.KEY_POUND:
                // '#' leaves the picker, and the pending step depends on autoEnd.
                pickerOpen = false;
                if (autoEnd) {
                    setSoftKeys(3, 0);
                    return;
                }
                setSoftKeys(4, 0);
                break;
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM5:
                if (pickerIndex == -127) {
                    pickAt();
                    pickerOpen = false;
                    return;
                }
                // Entries of -127 are ignored. A unit with no wait turns that is also ready
                // becomes the selection, with selectionState 1.
                if (tileUnits[pickerIndex] != -127) {
                    if (mapUnits[tileUnits[pickerIndex]].order == 0 && mapUnits[tileUnits[pickerIndex]].canAct) {
                        selectedIndex = tileUnits[pickerIndex];
                        selectionState = 1;
                        pickerOpen = false;
                        return;
                    }
                    // A unit with a nonzero cooldown is made ready now: its moves are cleared and
                    // autoEnd is dropped. It is then removed from the first of the tile owner's 10
                    // slots that holds it.
                    if (mapUnits[tileUnits[pickerIndex]].movePoints != 0) {
                        autoEnd = false;
                        mapUnits[tileUnits[pickerIndex]].order = 0;
                        mapUnits[tileUnits[pickerIndex]].canAct = true;
                        mapUnits[tileUnits[pickerIndex]].visible = true;
                        mapUnits[tileUnits[pickerIndex]].orderTurns = 0;
                        tempCount = getCityAt(mapUnits[tileUnits[pickerIndex]].posX, mapUnits[tileUnits[pickerIndex]].posY);
                        if (tempCount != -127) {
                            loopIndex = 0;
                            while (loopIndex < 10) {
                                if (cities[tempCount].garrison[loopIndex] == tileUnits[pickerIndex]) {
                                    cities[tempCount].garrison[loopIndex] = -127;
                                    return;
                                }
                                loopIndex++;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues one move for the selected unit while no action is pending. In moveDirection, bit 1
     * increases y, 2 decreases y, 4 increases x and 8 decreases x. The bits are OR-ed in and never
     * cleared here.
     */
    public void handleActionKey() {
        if (!moveInProgress) {
            switch (keyCode) {
                case Canvas.UP:
                    selectionState = -127;
                    if (cityCounts[0] > 0) {
                        cityListCursor++;
                        cityListCursor %= cityCounts[0];
                        scrollToTile(cities[sideCities[0][cityListCursor]].posX, cities[sideCities[0][cityListCursor]].posY);
                        showCityName = true;
                    }
                    break;
                case Canvas.LEFT:
                    // LEFT and RIGHT ask nextQueuedUnit for another unit, passing false and true,
                    // and scroll to it.
                    tempCount = nextQueuedUnit(selectedIndex, false);
                    scrollToTile(mapUnits[tempCount].posX, mapUnits[tempCount].posY);
                    break;
                case Canvas.RIGHT:
                    tempCount = nextQueuedUnit(selectedIndex, true);
                    scrollToTile(mapUnits[tempCount].posX, mapUnits[tempCount].posY);
                    break;
                case Canvas.DOWN:
                    selectionState = -127;
                    if (cityCounts[0] > 0) {
                        cityListCursor--;
                        if (cityListCursor < 0) {
                            cityListCursor = cityCounts[0] - 1;
                        }
                        scrollToTile(cities[sideCities[0][cityListCursor]].posX, cities[sideCities[0][cityListCursor]].posY);
                        showCityName = true;
                    }
                    break;
                case Canvas.KEY_NUM0:
                    changeScene(30);
                // '0' falls through into '#', so it also drops the selection.
                case Canvas.KEY_POUND:
                    selectionState = -127;
                    break;
                case Canvas.KEY_STAR:
                    mapUnits[selectedIndex].canAct = false;
                    mapUnits[selectedIndex].movePoints = 0;
                    focusNextUnit(true);
                    break;
                case Canvas.KEY_NUM1:
                    // On the top or bottom row a diagonal keeps only its sideways bit, and a
                    // straight vertical key there queues nothing.
                    if (mapUnits[selectedIndex].posY > 0) {
                        moveDirection |= 2;
                    }
                    moveDirection |= 8;
                    moveInProgress = true;
                    checkUnitCollision();
                    break;
                case Canvas.KEY_NUM2:
                    if (mapUnits[selectedIndex].posY != 0) {
                        moveDirection |= 2;
                        moveInProgress = true;
                        checkUnitCollision();
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (mapUnits[selectedIndex].posY > 0) {
                        moveDirection |= 2;
                    }
                    moveDirection |= 4;
                    moveInProgress = true;
                    checkUnitCollision();
                    break;
                case Canvas.KEY_NUM4:
                    moveDirection |= 8;
                    moveInProgress = true;
                    checkUnitCollision();
                    break;
                // '5' opens the item menu on its first page.
                case Canvas.KEY_NUM5:
                    orderMenuOpen = true;
                    page = 0;
                    itemCursor = 0;
                    updatePageBounds();
                    break;
                case Canvas.KEY_NUM6:
                    moveDirection |= 4;
                    moveInProgress = true;
                    checkUnitCollision();
                    break;
                case Canvas.KEY_NUM7:
                    if (mapUnits[selectedIndex].posY < mapHeight - 1) {
                        moveDirection |= 1;
                    }
                    moveDirection |= 8;
                    moveInProgress = true;
                    checkUnitCollision();
                    break;
                case Canvas.KEY_NUM8:
                    if (mapUnits[selectedIndex].posY != mapHeight - 1) {
                        moveDirection |= 1;
                        moveInProgress = true;
                        checkUnitCollision();
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (mapUnits[selectedIndex].posY < mapHeight - 1) {
                        moveDirection |= 1;
                    }
                    moveDirection |= 4;
                    moveInProgress = true;
                    checkUnitCollision();
                    break;
                default:
                    break;
            }
            // Any queued move clears idle.
            if (moveInProgress) {
                idle = false;
            }
        }
    }

    /**
     * Sizes item-menu pages of five from the orderLists row chosen by getOrderMenuRow, which must
     * return 0 or 1. It sets lastPageIndex to the last page index and pageItemCount to the items on
     * the current page, then pulls itemCursor back inside the page.
     */
    public void updatePageBounds() {
        int length;
        // Five items are shown per page.
        if ((length = orderLists[getOrderMenuRow(mapUnits[selectedIndex].type)].length) < 6) {
            lastPageIndex = 0;
        } else {
            // This is ceil(length / 5) - 1: 10 items give 1, 6 give 1, and 5 or fewer give 0.
            lastPageIndex = length / 5 - 1;
            if (length % 5 > 0) {
                lastPageIndex++;
            }
        }
        if (lastPageIndex == 0) {
            pageItemCount = length;
        } else if (length - page * 5 > 5) {
            pageItemCount = 5;
        } else {
            pageItemCount = length - page * 5;
        }
        if (itemCursor >= pageItemCount) {
            itemCursor = pageItemCount - 1;
        }
    }

    /**
     * Acts on lastKey, which handleInput sets to FIRE for '5'. tempCount starts at -1, so page and
     * cursor keys never reach the final check.
     */
    public void handleOrderMenuKey() {
        tempCount = -1;
        switch (lastKey) {
            case Canvas.UP:
                page--;
                if (page < 0) {
                    page = lastPageIndex;
                }
                updatePageBounds();
                break;
            case Canvas.LEFT:
                itemCursor = (--itemCursor + pageItemCount) % pageItemCount;
                break;
            case Canvas.RIGHT:
                itemCursor = ++itemCursor % pageItemCount;
                break;
            case Canvas.DOWN:
                page++;
                // page runs 0..lastPageIndex and wraps in both directions.
                page %= lastPageIndex + 1;
                updatePageBounds();
                break;
            case Canvas.FIRE:
                tempCount = getOrderMenuEntry(mapUnits[selectedIndex].type, itemCursor + page * 5);
                if (tempCount != 0) {
                    handleCommand(tempCount);
                }
                break;
            case Canvas.KEY_POUND:
                orderMenuOpen = false;
                break;
            case Canvas.KEY_STAR:
                handleCommand(6);
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                // Number keys pick the item whose hotkey digit matches.
                loopIndex = 0;
                while (true) {
                    if (loopIndex >= pageItemCount) {
                        tempCount = -1;
                        break;
                    }
                    tempCount = getOrderMenuEntry(mapUnits[selectedIndex].type, loopIndex + 5 * page);
                    // Digit keys compare against keyCode - 48, the digit's value; 51 matches 3.
                    if (orderKeys[tempCount] == keyCode - 48) {
                        if (tempCount != 0) {
                            handleCommand(tempCount);
                        }
                        break;
                    }
                    loopIndex++;
                }
                break;
            default:
                break;
        }
        // Choosing item 0 on a tile without flag 32 runs handleCommand(0). Setting keyCode to 48
        // then makes handleInput skip its pending update.
        if (tempCount == 0 && !hasMapFlag(32, mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY)) {
            handleCommand(0);
            keyCode = 48;
        }
    }

	/**
	 * moves the map cursor and handles the keys of the map view
	 */
	public void handleGotoKey() {
		switch(keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			// Only x wraps around the map. y is kept within 0 to mapHeight - 1.
			if(cursorY > 0) {
				cursorY -= 1;
			}
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			cursorX++;
			cursorX = wrapX(cursorX);
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			cursorX--;
			cursorX = wrapX(cursorX);
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			if(cursorY < mapHeight - 1) {
				cursorY += 1;
			}
			break;
		case Canvas.KEY_POUND:
			orderMenuOpen = true;
			gotoMode = false;
			scrollToTile(mapUnits[selectedIndex].posX, mapUnits[selectedIndex].posY);
			break;
		case Canvas.KEY_STAR:
		case Canvas.KEY_NUM5:
			tempCount = getTerrain(cursorX, cursorY);
			// A tile whose cost is 16 or 3 is not accepted as a destination and leaves the unit as
			// it is.
			if(tempCount == 16 || tempCount == 3) break;
			mapUnits[selectedIndex].order = 6;	// store the destination of the unit
			mapUnits[selectedIndex].targetX = (short)cursorX;
			mapUnits[selectedIndex].targetY = (short)cursorY;
			moveTowards(selectedIndex, mapUnits[selectedIndex].targetX, mapUnits[selectedIndex].targetY);
			orderMenuOpen = false;
			gotoMode = false;
			break;
		case Canvas.KEY_NUM0:
			changeScene(30);
			break;
		// the corner keys move the cursor diagonally
		case Canvas.KEY_NUM1:
			if(cursorY > 0) {
				cursorY -= 1;
				cursorX = wrapX(--cursorX);
			}
			break;
		case Canvas.KEY_NUM3:
			if(cursorY > 0) {
				cursorY -= 1;
				cursorX = wrapX(++cursorX);
			}
			break;
		case Canvas.KEY_NUM7:
			if(cursorY < mapHeight - 1) {
				cursorY += 1;
				cursorX = wrapX(--cursorX);
			}
			break;
		case Canvas.KEY_NUM9:
			if(cursorY < mapHeight - 1) {
				cursorY += 1;
				cursorX = wrapX(++cursorX);
			}
			break;
		default:
			break;
		}
		// The view follows the cursor after every key, so the cursor stays in sight.
		scrollToTile(cursorX, cursorY);
	}

        /**
         * handles the keys of the tabbed unit menu
         */
	public void handleCityPanelKey() {
		// On tab 0 a non-zero actionIndex means a sub-menu is open, so the tab keys are left to
		// handleCitizenKey. There, # closes the sub-menu instead of the whole menu.
		if(menuSel != 0 || actionIndex == 0) {
			switch(keyCode) {
			case Canvas.LEFT:
				menuSel = (menuSel - 1 + 4) % 4; 	// wraps from the first to the last tab
				dirty = true;
				actionIndex = 0;	// clears the sub-menu selection
				break;
			case Canvas.RIGHT:
				menuSel = (menuSel + 1) % 4;
				dirty = true;
				actionIndex = 0;
				break;
			case Canvas.KEY_POUND:
				eventAccepted = false;
				if(eventScanIndex == 30) {
					focusNextUnit(true);
				}
				changeScene(14);
				messageReturnScene = 14;
				showCityName = false;
				pickerOpen = false;
				break;
			}
		}
		if((menuSel != 0 || actionIndex == 0)
			&& keyCode == Canvas.KEY_POUND) {
			return;
		}

			switch(menuSel) {
			case 0:
                            setSoftKeys(1, 9);
                            handleCitizenKey();
                            break;
			case 1:
                            // This is the length of the action list: the actions first, then the
                            // buildableBuildingCounts[0] entries, then the wonderEntryCounts[0] entries.
                            tempCount = buildableUnitCounts[0] + buildableBuildingCounts[0] + wonderEntryCounts[0];
				if(focusIndex == currentBuildRow) {
					if(focusIndex == tempCount - 1) {
                                            setSoftKeys(-1, 9);
					}
					else {
						setSoftKeys(2, 9);
					}
				}
				else {
                                        setSoftKeys(7, 9);
				}
				handleProductionKey();
                            break;
			case 2:
                            setSoftKeys(-1, 9);
                            break;
			case 3:
                            setSoftKeys(8, 9);
			    // count the owned items and traits
			    cityBuildingCount = 0;
			    cityWonderCount = 0;
			    for(loopIndex = 0; loopIndex < 13; loopIndex++) {
				if(cities[selectedIndex].buildings[loopIndex]) {
				    cityBuildingCount++;
				}
			    }
			    for(loopIndex = 0; loopIndex < 14; loopIndex++) {
				if(hasWonder(selectedIndex, loopIndex, true) == true) {
				    cityWonderCount++;
				}
			    }
                            handleBuildingListKey();
                            break;
			}
	}

	/**
	 * handles the keys of the sub-menus:
	 	actionIndex 1 -> 5x5 cell grid around the cursor,
		actionIndex 2 -> counters of the three specialist types
	 */
	public void handleCitizenKey() {
		// These are the citizens not held by the three specialist types, which are the ones that
		// can be placed on the grid. With city size 10 and types 2, 1, 0 this gives 7. It is computed
		// before this key is handled.
		int workingCitizens = cities[selectedIndex].size - (cities[selectedIndex].luxuryLevel + cities[selectedIndex].taxLevel + cities[selectedIndex].scienceLevel);	// citizens left after the three specialist types
		
		if(keyCode == Canvas.KEY_STAR) {
			actionIndex = 1;
			cellX = 2;
			cellY = 2;
			dirty = true;
		}
		else if(keyCode == Canvas.KEY_NUM0) {
			actionIndex = 2;
			cellX = 0;
			dirty = true;
		}
		else if(keyCode == Canvas.KEY_POUND) {
			actionIndex = 0;
			dirty = true;
		}
		
		switch(actionIndex) {
		case 1:
			switch(keyCode) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				cellY = (cellY - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				cellX = (cellX + 1) % 5;
				dirty = true;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				cellX = (cellX - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				cellY = (cellY + 1) % 5;
				dirty = true;
				break;
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			    if((cellX == 0 || cellX == 4) && (cellY == 0 || cellY == 4)) {	// corner cells are ignored
				break;
			    }
			    // The 5x5 grid is centred on the cursor, so cell (cellX, cellY) is the tile offset
			    // by (cellX - 2, cellY - 2). A cell index from the searches encodes the same grid
			    // as cellY * 5 + cellX: index 13 is cellX 3, cellY 2, an offset of (+1, 0).
			    if(hasMapFlag(256, cursorX - 2 + cellX, cursorY - 2 + cellY) == false) {
					if(cities[selectedIndex].workers < cities[selectedIndex].size) {
						if(hasMapFlag(512, cities[selectedIndex].posX - 2 + cellX, cities[selectedIndex].posY - 2 + cellY) == true) {
							setMapFlag(256, cursorX - 2 + cellX, cursorY - 2 + cellY);
							setTileCity((short)selectedIndex, cursorX - 2 + cellX, cursorY - 2 + cellY);
							cities[selectedIndex].workers += 1;
							// Once the placed citizens exceed workingCitizens, one is taken from a
							// specialist type, trying the third type first, so that placed plus typed
							// citizens stay within city size.
							if(workingCitizens < cities[selectedIndex].workers) {
								// take the placed citizen from one of the specialist types
								if (cities[selectedIndex].scienceLevel > 0) {
					    cities[selectedIndex].scienceLevel--;
				} else if (cities[selectedIndex].taxLevel > 0) {
					    cities[selectedIndex].taxLevel--;
				} else if (cities[selectedIndex].luxuryLevel > 0) {
					    cities[selectedIndex].luxuryLevel--;
				}
							}
						}
					}
			    }
			    else if(hasMapFlag(32, cursorX - 2 + cellX, cursorY - 2 + cellY) == true) {
				tempCount = 0;
				// First every placed cell is cleared until the search returns -127, meaning none
				// is left. Then all citizens are placed again one at a time.
				do {
				    tempCount = findWorstWorkedTile(selectedIndex);
				    if(tempCount != -127) {
					// Only x is wrapped with mapWidth, because the map wraps horizontally; y is
					// left as it is.
					clearMapFlag(256, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
					setTileCity((short)-128, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
				    }
				} while(tempCount > -127);
				cities[selectedIndex].workers = 0;
				cities[selectedIndex].luxuryLevel = 0;
				cities[selectedIndex].taxLevel = 0;
				cities[selectedIndex].scienceLevel = 0;
				for(fillIndex = 0; fillIndex < cities[selectedIndex].size; fillIndex++) {
					stepResult = findBestWorkTile(selectedIndex);
					// When there is no free cell, the citizen goes to a specialist type instead. Each
					// type holds at most 8, so with all three full the citizen is dropped.
					if(stepResult == -127) {
                                                if (cities[selectedIndex].luxuryLevel < 8) {
							cities[selectedIndex].luxuryLevel++;
						} else if (cities[selectedIndex].taxLevel < 8) {
							cities[selectedIndex].taxLevel++;
						} else if (cities[selectedIndex].scienceLevel < 8) {
							cities[selectedIndex].scienceLevel++;
						}
					}
					else {
						cities[selectedIndex].workers++;
						setMapFlag(256, (cities[selectedIndex].posX - 2 + stepResult % 5) % mapWidth, cities[selectedIndex].posY - 2 + stepResult / 5);
						setTileCity((short)selectedIndex, (cities[selectedIndex].posX - 2 + stepResult % 5) % mapWidth, cities[selectedIndex].posY - 2 + stepResult / 5);
					}
				}
			    }
			    else if(getTileCity(cursorX - 2 + cellX, cursorY - 2 + cellY) == selectedIndex) {
				clearMapFlag(256, cursorX - 2 + cellX, cursorY - 2 + cellY);
				setTileCity((short)-128, cursorX - 2 + cellX, cursorY - 2 + cellY);
				cities[selectedIndex].workers--;
				
				// A removed citizen goes back to the first specialist type that holds fewer than 8.
				if(cities[selectedIndex].workers < workingCitizens) {
                                    if (cities[selectedIndex].luxuryLevel < 8) {
					cities[selectedIndex].luxuryLevel++;
				    } else if (cities[selectedIndex].taxLevel < 8) {
					cities[selectedIndex].taxLevel++;
				    } else if (cities[selectedIndex].scienceLevel < 8) {
					cities[selectedIndex].scienceLevel++;
				    }
				}
			    }
				computeCityYields(selectedIndex);
				computeCityTradeAndHappiness(selectedIndex);
				dirty = true;
			    
				break;
			case Canvas.KEY_NUM1:
				cellY = (cellY - 1 + 5) % 5;
				cellX = (cellX - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.KEY_NUM3:
				cellY = (cellY - 1 + 5) % 5;
				cellX = (cellX + 1) % 5;
				dirty = true;
				break;
			case Canvas.KEY_NUM7:
				cellY = (cellY + 1) % 5;
				cellX = (cellX - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.KEY_NUM9:
				cellY = (cellY + 1) % 5;
				cellX = (cellX + 1) % 5;
				dirty = true;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch(keyCode) {
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				// while the city is smaller than 5 only the first specialist type can be changed
				if(cellX > 0 && cities[selectedIndex].size < 5) {
					break;
				}
				// UP moves a citizen into a type only while there are citizens not yet assigned
				// (workingCitizens > 0) and the type holds fewer than 8. DOWN moves a citizen out of a
				// type as long as the type is not empty.
				if(keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.DOWN) {
					if((keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP)
						&& workingCitizens > 0) {
						if(cellX == 0) {
                                                    if (cities[selectedIndex].luxuryLevel < 8) {
								cities[selectedIndex].luxuryLevel++;
								cities[selectedIndex].workers--;
							}
						}
						else if(cellX == 1) {
                                                    if (cities[selectedIndex].taxLevel < 8) {
								cities[selectedIndex].taxLevel++;
								cities[selectedIndex].workers--;
							}
						}
						else {
                                                    if (cities[selectedIndex].scienceLevel < 8) {
								cities[selectedIndex].scienceLevel++;
								cities[selectedIndex].workers--;
							}
						}
						dirty = true;
					}
				}
				else {
					if(cellX == 0) {
						if(cities[selectedIndex].luxuryLevel > 0) {
							cities[selectedIndex].luxuryLevel--;
							cities[selectedIndex].workers++;
						}
						else {
							break;
						}
					}
					else if(cellX == 1) {
						if(cities[selectedIndex].taxLevel > 0) {
							cities[selectedIndex].taxLevel--;
							cities[selectedIndex].workers++;
						}
						else {
							break;
						}
					}
					else {
						if(cities[selectedIndex].scienceLevel > 0) {
							cities[selectedIndex].scienceLevel--;
							cities[selectedIndex].workers++;
						}
						else {
							break;
						}
					}
					dirty = true;
				}

				// workers was already changed by this key. One placed cell is cleared or one
				// new cell is placed next to the unit so that the map follows it, and a -127 from
				// the search leaves the map as it is.
				tempCount = 0;
				if(workingCitizens > cities[selectedIndex].workers) {
				    tempCount = findWorstWorkedTile(selectedIndex);
				    if(tempCount != -127) {
					clearMapFlag(256, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
					setTileCity((short)-128, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
				    }
				} else if (workingCitizens < cities[selectedIndex].workers) {
					tempCount = findBestWorkTile(selectedIndex);
					if(tempCount != -127) {
						setMapFlag(256, (cities[selectedIndex].posX - 2 + tempCount % 5) % mapWidth, cities[selectedIndex].posY - 2 + tempCount / 5);
						setTileCity((short) selectedIndex, (cities[selectedIndex].posX - 2 + tempCount % 5) % mapWidth, cities[selectedIndex].posY - 2 + tempCount / 5);
					}
				}
				
					computeCityYields(selectedIndex);
					computeCityTradeAndHappiness(selectedIndex);
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				cellX = (cellX - 1 + 3) % 3;
				dirty = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				cellX = (cellX + 1) % 3;
				dirty = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
        /**
         * handles the keys of the action list
         */
	public void handleProductionKey() {
		tempCount = buildableUnitCounts[0] + buildableBuildingCounts[0] + wonderEntryCounts[0];
		actionFlag = 0;
		
	    switch(keyCode) {
	    case Canvas.FIRE:
	    case Canvas.KEY_STAR:
		// The first FIRE on an entry only selects it, and a second FIRE on the entry already
		// selected confirms it. With buildableUnitCounts 3 and buildableBuildingCounts 2, entry 4
		// gets buildMode 1 and buildableBuildings index 1.
		if(focusIndex != currentBuildRow) {
		    currentBuildRow = focusIndex;
		    if(focusIndex < buildableUnitCounts[0]) {
			cities[selectedIndex].buildMode = 0;
			cities[selectedIndex].buildItem = buildableUnits[cities[selectedIndex].owner][focusIndex];
		    }
		    else {
			if(focusIndex < buildableUnitCounts[0] + buildableBuildingCounts[0]) {
			    cities[selectedIndex].buildMode = 1;
			}
			else {
			    cities[selectedIndex].buildMode = 2;
			}
			cities[selectedIndex].buildItem = buildableBuildings[cities[selectedIndex].owner][focusIndex - buildableUnitCounts[0]];
		    }
		    dirty = true;
		    break;
		}
		// -127 means the selected entry has no action, so there is nothing to confirm.
		if(cities[selectedIndex].buildItem == -127) {
		    break;
		}
		actionFlag = 1;
		messageReturnScene = screenState;
		
		if(treasury[0] >= computeBuyCost()) {
		    confirmPrompt = true;
		    message = messages[3];
		    showMessage(0);
		    messageLineCount += 5;
		}
		else {
		    message = messages[18];
		    showMessage(1);
		    messageLineCount += 3;
		    setSoftKeys(-1, 9);
		}
		break;
	    case Canvas.UP:
		focusIndex = (focusIndex - 1 + tempCount) % tempCount;
		isLocked = false;
		dirty = true;
		break;
	    case Canvas.DOWN:
		focusIndex = (focusIndex + 1) % tempCount;
		isLocked = false;
		dirty = true;
		break;
	    default:
		break;
	    }
	    
		// After a confirming FIRE, actionFlag is 1 and the pending value set above is kept.
		if(keyCode == Canvas.DOWN || keyCode == Canvas.UP
			|| (keyCode == Canvas.FIRE && actionFlag == 0)) {
		if(focusIndex == currentBuildRow) {
		    if(focusIndex == tempCount - 1) {
			setSoftKeys(-1, 9);
		    }
		    else {
			setSoftKeys(2, 9);
		    }
		}
		else {
		    setSoftKeys(7, 9);
		}
	    }
	}
        /**
         * handles the keys of the item and trait list
         */
	public void handleBuildingListKey() {
	    switch(keyCode) {
	    case Canvas.FIRE:
	    case Canvas.KEY_STAR:
		// Owned items come first in the list and traits after them, and only items react to FIRE.
		// The loop turns the position in the list into the item index: with items 2, 5 and 9
		// owned, actionIndex 1 ends with loopIndex 5.
		if(actionIndex < cityBuildingCount) {
		    cursorPixelX = 0;
		    for(loopIndex = 0; loopIndex < 13; loopIndex++) {
			if(cities[selectedIndex].buildings[loopIndex]) {
			    if(cursorPixelX == actionIndex) {
				break;
			    }
			    cursorPixelX++;
			}
		    }
		    messageReturnScene = screenState;
		    confirmPrompt = true;
		    message = replacePlaceholder(messages[23], buildingNames[loopIndex]);
		    showMessage(1);
		    messageLineCount += 3;
		    choiceIndex = 1;
		}
		break;
		
	    case Canvas.UP:
		actionIndex--;
		if(actionIndex < 0) {
		    actionIndex = Math.max(0, cityBuildingCount + cityWonderCount - 1);
		}
		dirty = true;
		break;
	    case Canvas.DOWN:
		actionIndex++;
		if(actionIndex >= cityBuildingCount + cityWonderCount) {
		    actionIndex = 0;
		}
		dirty = true;
		break;
	    default:
		break;
	    }
	}
        
        /**
         * removes the sides that have nothing left and checks for the end of the game
         */
	public void removeDefeatedSides() {
	    cursorPixelX = 0;
	    for(loopIndex = 0; loopIndex < sideCount; loopIndex++) {
		if(players[loopIndex].active) {
		    // A side with no queued units and a zero cityCounts is out of the game. The check on
		    // players[loopIndex].active comes first, so each side is removed only once.
		    if(queueLengths[loopIndex] == 0 && cityCounts[loopIndex] == 0) {
			eliminatedSides[loopIndex] = true;
			removeSide(loopIndex);
			if(loopIndex != 0) {
			    pushEvent(sideCities[0][0], 105);
			}
		    }
		    cursorPixelX++;
		}
	    }
	    // The end of the game for side 0 is checked before victory, so side 0 losing wins over any
	    // other side.
	    if(queueLengths[0] == 0 && cityCounts[0] == 0) {
		changeScene(39);
	    }
	    else if(liveSideCount < 2) {
                messageLineCount = wrapText(replacePlaceholder(labels[52], labels[51]) + " &", true, 130);
		savedText = message;
		message = null;
		initialized = true;
		hasSavedGame = false;
                gameOverFlag = 1;
		changeScene(36);
	    }
	}
	
	// initialize the queue
	public void initQueue() {
		// With 4 sides a slot is 37 entries long, and the last 2 entries of the queue belong to no
		// slot.
		queueBlockSize = 150 / sideCount;	// every side gets a slot of the same length
		unitQueue = new short[150];
		queueLengths = new int[sideCount];
		liveSideCount = sideCount;
		
		for(loopIndex = 0; loopIndex < 150; loopIndex++) {
			unitQueue[loopIndex] = -128;	// -128 marks an empty entry
		}

		// Players from sideCount up to 5 take no part and are marked inactive, so every rank count
		// skips them.
		for(loopIndex = 0; loopIndex < 5; loopIndex++) {
			if(loopIndex < sideCount) {
				queueLengths[loopIndex] = 0;
			}
			else {
				players[loopIndex].active = false;
			}
		}
	}

        /**
         * adds a unit to the queue slot of its side
         * @param unitIndex
         * @return false if the slot is full
         */
	public boolean enqueueUnit(int unitIndex) {
		int sideIndex = 0;
		byte side = mapUnits[unitIndex].owner;
		for(int i = 0; i < sideCount; i++) {
			if(players[i].active) {
				if(i == side) {
					break;
				}
				sideIndex++;
			}
		}
		if(queueLengths[side] >= queueBlockSize) {
			return false;	// can not add more unit, as already full
		}
		// The slot is found by the side's rank among the active players, not by the side number. A
		// side ranked 1 with slot length 50 and 3 entries writes to queue[53].
		unitQueue[queueLengths[side] + queueBlockSize * sideIndex] = (short)unitIndex;
		queueLengths[side]++;

		if(side == 0) {
			unitTypeCounts[mapUnits[unitIndex].type][0]++;
		}
		return true;
	}	
        /**
         * removes a unit from the queue slot of its side
         * @param unitIndex
         */
	public void dequeueUnit(int unitIndex) {
		byte side = mapUnits[unitIndex].owner;
		int sideIndex = 0;
		for(int i = 0; i < sideCount; i++) {
			if(players[i].active) {
				if(i == side) {
					break;
				}
				sideIndex++;
			}
		}

		final int idxQueueStart = queueBlockSize * sideIndex;
		final int idxQueueEnd = queueBlockSize * (sideIndex + 1);
		
		// The count is lowered first so that queueLengths[side] + idxQueueStart points at the last
		// entry of the slot. A removed unit is replaced by that last entry, which keeps the slot
		// packed but does not keep its order.
		queueLengths[side]--;
		if(unitQueue[queueLengths[side] + idxQueueStart] != unitIndex) {	
			// the unit is not the last one of the slot: the last one takes its place
			for(int i = idxQueueStart; i < idxQueueEnd; i++) {
				if(unitQueue[i] == unitIndex) {
					unitQueue[i] = unitQueue[queueLengths[side] + idxQueueStart];
					unitQueue[queueLengths[side] + idxQueueStart] = -128;
					break;
				}
			}
		}
		else {
			unitQueue[queueLengths[side] + idxQueueStart] = -128;
		}
		if(sideIndex == 0) {
			if(unitTypeCounts[mapUnits[unitIndex].type][0] > 0) {
				unitTypeCounts[mapUnits[unitIndex].type][0]--;
			}
		}
	}
        /**
         * removes a side from the game and spreads the queue over the remaining sides
         * @param playerIndex
         */
	public void removeSide(int playerIndex) {
		// Every active side gets an equal slot of the 150-entry queue, in player order. With 3
		// sides of 50, removing one makes slots of 150 / 2 = 75.
		int newSlotSize = 150 / (liveSideCount - 1);
		int rank = 0;
		for(int i = 0; i < sideCount; i++) {
			if(players[i].active) {
				if(i == playerIndex) {
					break;
				}
				rank++;
			}
		}
		// move the queue entries of the sides ranked after the removed one
		if(rank < liveSideCount - 1) {
			int k = playerIndex + 1;
			for(int i = rank + 1; i < liveSideCount; i++) {
				while(k < sideCount && players[k].active == false) {	// search next side in players list
					k++;
				}
				int moveFrom = queueBlockSize * i;
				int moveTo = newSlotSize * (i - 1);
				// Later slots only move toward the front (from 50 * i to 75 * (i - 1)), so going
				// in ascending order never overwrites entries not yet copied. arraycopy copes with
				// the overlap inside one slot.
				System.arraycopy(unitQueue, moveFrom, unitQueue, moveTo, queueLengths[k]);
				k++;
			}
		}
		// move the queue entries of the sides ranked before the removed one
		if(rank > 1) {
			int k = playerIndex - 1;
			// Earlier slots move toward the back (from 50 * i to 75 * i), so they go from the
			// highest slot down and each one is copied from its last entry first. The slot of rank
			// 0 always starts at 0 and never moves. With rank 1 there is nothing to move.
			for(int i = rank - 1; i > 0; i--) {	// unit from the first player will keep same position
				while(k < sideCount && players[k].active == false) {
					k--;
				}
		
				final int srcStart = queueBlockSize * i;
				final int dstStart = newSlotSize * i;
				
				for(int j = queueLengths[k] - 1; j >= 0; j--) {
					unitQueue[dstStart + j] = unitQueue[srcStart + j];
				}
				k--;
			}
		}
		players[playerIndex].active = false;
		liveSideCount--;
		cityCapacity = 30 / liveSideCount;
		queueBlockSize = newSlotSize;

		// Moving can leave stale copies behind the entries of each slot, so everything from the
		// end of the entries to the end of the slot is reset to -128.
		int i = 0;
		for(int p = 0; p < sideCount; p++) {
			if(players[p].active) {
				int end = queueBlockSize * (i + 1);	// fill the empty slot in queue after moving
				for(int k = queueBlockSize * i + queueLengths[p]; k < end; k++) {
					unitQueue[k] = -128;
				}
				i++;
			}
		}
	}	
        
        /**
         * selects the next unit of the first side in the queue that can be selected
         * @param target
         * @param forward
         * @return the selected unit, or target if it is not in the queue
         */
	public int nextQueuedUnit(int target, boolean forward) {
		int pos = -127;
		
		// This reads only the first queueLengths[0] entries, which hold side 0 only while side 0
		// ranks first among the active sides.
		for(searchIndex = 0; searchIndex < queueLengths[0]; searchIndex++) {
			if(unitQueue[searchIndex] == target) {
				pos = searchIndex;
				break;
			}
		}
		
		// -127 means the target is not queued, and the caller gets the target back unchanged.
		if(pos == -127) {
			return target;
		}
		
		do {
			if(forward) {
				pos++;
			}
			else if(--pos < 0) {
				pos = queueLengths[0] - 1;
			}
			// past the last entry: start again at the first one
			if(pos >= queueLengths[0] || unitQueue[pos] == -128) {
				pos = 0;
			}
		}
		while((mapUnits[unitQueue[pos]].order != 0 || !mapUnits[unitQueue[pos]].alive || mapUnits[unitQueue[pos]].canAct == false) && pos != searchIndex);
		selectedIndex = unitQueue[pos];
		return	 selectedIndex;
	}
}
