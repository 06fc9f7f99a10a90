import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public Midlet midlet;

    public Graphics graphics;

    public Font font;

    public static int lineHeight;

    public Image mapImage;

    public Image imgLogo;

    public Image arrowSheet;

    public Image menuImage;

    public Image tilesImage;

    public Image iconImage;

    public Image[] unitImages;

    public Image imgBanner;

    public Image imgCoin;

    public Image imgHelp;

    public static int animFrame;

    public static int gameState;

    public static int selectedIndex;

    public boolean fastMode;

    public int mapWidth;

    public int mapHeight;

    public int viewX = 0;

    public int viewY = 0;

    public int screenState;

    public int menuId;

    public int offsetX;

    public int unitCount;

    public int dialogMode;

    public int cmdIndex;

    public int[] counts;

    public int[][] grid2;

    public String[] labels2;

    public String[] unitNames;

    public String[][] unitNames2;

    public byte[][] mapBytes;

    public byte[][] terrainLayer;

    public String[] labels3;

    public String[] cityStrings;

    public byte[][] mapData2;

    public int turnNumber;

    public String[] descriptions;

    public boolean[][] flagsA;

    public boolean[][] clearedFlags;

    public byte[][] tileFlags;

    public short[][] spawnPoints = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};

    public int levelIndex;

    public int cameraX;

    public int cursorX;

    public MovingUnit[] units2;

    public Unit[] units;

    public Player[] players;

    public String[] labels;

    public String[] messages;

    public int[] scores;

    public boolean[] activeFlags;

    public int capacity;

    public int idleTicks;

    public boolean autoEnd;

    public int bonusRounds;

    public int textColor;

    public boolean confirmMode;

    public boolean busy;

    public boolean fontDirty;

    public boolean blocked;

    public int[][] cellStates;

    public long nowMillis;

    public long startMillis;

    public boolean dirty;

    public boolean confirmed;

    public byte[] recordData;

    public int[] playerColors;

    public int menuIndex2;

    public int dialogState;

    public int menuX;

    public byte[] pathBytes;

    public int[][] moveTable;

    public int[] counts2;

    public int[][] indexLists;

    public boolean hintsOn;

    public byte dialogState2 = 0;

    public int animTicks2;

    public String savedText;

    public String message;

    public int pendingIndex = -1;

    public int pendingTarget = -1;

    public boolean isConfirmed;

    public int stepCount;

    public int animDelay;

    public short frameDelay;

    public boolean actionDone;

    public boolean attackReady;

    public int[][] ammo;

    public boolean selectionActive;

    public int menuSel;

    public int layerIndex;

    public int scrollPos;

    public int focusIndex;

    public int[] barColors;

    public int turnIndex;

    public int roundCount;

    public int activeUnit;

    public int activeSlot;

    public byte[] unitBytes;

    public int[][] unitTable;

    public boolean[] visibleFlags;

    public boolean confirmed2;

    public int blinkState;

    public byte[] eventBytes;

    public int loopIndex;

    public int loopJ;

    public int tempCount;

    public int cursorPixelX;

    public int columnIndex;

    public int attempts;

    public int mapOffsetX;

    public int cursorColumn;

    public String cityLabel;

    public int[] rowOffsets;

    public short loadProgress;

    public boolean attacked;

    public String[] resourceTags = {"sz", "wu", "bp", "bp", "bp", "bp", "wu", "wu", "wu", "wu", "wu", "wu", "wu"};

    private int fadeCounter = 0;

    public int loadStep = 0;

    public boolean isScrolling = false;

    public boolean drawPending = false;

    public static int frameCount;

    public RecordStore recordStore;

    public boolean isSaving = false;

    public int shakeTicks = 0;

    public int actionCount = 0;

    public byte[] settings = {22, 1, 21, 21};

    public int keyCode = -2000;

    public int lastKeyCode = -2000;

    public boolean suspended = false;

    public int actionIndex;

    public int cellX;

    public int cellY;

    public static int globalTick;

    public void finishMessage(int choice) {
        // The text is wrapped to 135 pixels with " &" appended. The result is kept in animTicks2,
        // and confirmation messages later add 3 to it. savedText stays set until paint clears it,
        // which blocks runEvent in the meantime.
        this.animTicks2 = this.wrapText(message + " &", true, 135);
        savedText = message;
        message = null;
        if (this.confirmMode) {
            this.attacked = true;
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
    public void pushEvent(int unit, int value) {
        if (unit >= 0) {
            this.cmdIndex = 0;
            this.counts[unit]++;
            if (this.counts[unit] < 10) {
                this.grid2[unit][this.counts[unit]] = value;
            }
        }
    }

    /**
     * Shows at most one queued event per call. While savedText is non-null a message is still on
     * screen, and nothing happens. paint clears savedText only on screens other than 26 and 33 to
     * 39, so events wait until the message screen is left.
     */
    public void runEvent(int unit) {
        int slot = this.counts[unit];
        String unitName = this.unitNames2[this.units[unit].typeGroup][this.units[unit].typeIndex];
        if (this.units[unit].serial > 0) {
            unitName = unitName + (this.units[unit].serial + 1);
        }
        if (savedText == null) {
            // A negative count means the unit's queue is empty. Mark it empty and move the scan on
            // to the next unit.
            if (slot < 0) {
                this.counts[unit] = -1;
                this.cmdIndex++;
                return;
            }
            this.busy = true;
            this.confirmMode = false;
            // Remember the screen to return to, but never one of the message screens 33 to 35, so
            // one message shown over another still returns to the original screen.
            if ((screenState != 34) && (screenState != 33) && (screenState != 35)) {
                this.menuId = screenState;
            }
            this.animTicks2 = 0;
            // The code range picks the message screen. Codes below 50 finish with choice 1 (scene
            // 34), 50 to 99 with choice 0 (scene 33), and 100 and up with choice 2 (scene 35).
            if (this.grid2[unit][slot] < 50) {
                switch (this.grid2[unit][slot]) {
                    case 1:
                        this.message = this.replacePlaceholder(this.messages[11], unitName);
                        this.confirmMode = true;
                        break;
                    case 3:
                        this.message = this.messages[12];
                        this.confirmMode = true;
                        break;
                    case 4:
                        this.message = this.replacePlaceholder(this.messages[13], unitName);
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
                        // Codes 6 to 10 map onto rows 0 to 4 of mapData2; for example, code 8
                        // reads row 2.
                        this.message = this.replacePlaceholder(this.messages[14], this.descriptions[this.mapData2[this.grid2[unit][slot] - 6][1]]);
                        this.message = this.replacePlaceholder(this.message, this.cityStrings[this.mapData2[this.grid2[unit][slot] - 6][0]]);
                        break;
                    case 11:
                        this.message = this.messages[28];
                        this.confirmMode = true;
                        break;
                    case 18:
                        this.message = this.replacePlaceholder(this.messages[30], unitName);
                        break;
                    case 19:
                        this.message = this.replacePlaceholder(this.messages[24], this.cityStrings[this.units[unit].cityIndex]);
                        this.message = this.replacePlaceholder(this.message, unitName);
                        this.confirmMode = true;
                        // Cleared to -128 after being reported, so this city is not named again
                        // for the unit.
                        this.units[unit].cityIndex = -128;
                        break;
                    case 20:
                        this.message = this.messages[26];
                        break;
                    case 21:
                        this.message = this.replacePlaceholder(this.messages[27], this.labels3[this.shakeTicks]);
                        this.message = this.replacePlaceholder(this.message, unitName);
                        break;
                }
                this.finishMessage(1);
                if (this.confirmMode) {
                    this.animTicks2 += 3;
                }
            } else if (this.grid2[unit][slot] < 100) {
                switch (this.grid2[unit][slot]) {
                    case 50:
                        if (this.units[unit].targetKind == 0) {
                            this.message = this.labels2[this.units[unit].targetIndex];
                        } else if (this.units[unit].targetKind == 1) {
                            this.message = this.labels3[this.units[unit].targetIndex];
                        } else if (this.units[unit].targetKind == 2) {
                            this.message = this.cityStrings[this.units[unit].targetIndex];
                        }
                        // For kinds other than 0 the target is replaced by kind 2, index -127 once
                        // it has been reported.
                        if (this.units[unit].targetKind != 0) {
                            this.units[unit].targetKind = 2;
                            this.units[unit].targetIndex = -127;
                        }
                        this.message = this.replacePlaceholder(this.messages[0], this.message);
                        this.confirmMode = true;
                        break;
                    case 51:
                        this.message = this.messages[1];
                        break;
                    case 69:
                        this.message = this.replacePlaceholder(this.messages[8], unitName);
                        break;
                }
                this.finishMessage(0);
                if (this.confirmMode) {
                    this.animTicks2 += 3;
                }
            } else {
                switch (this.grid2[unit][slot]) {
                    case 100:
                        this.message = this.replacePlaceholder(this.messages[33], this.descriptions[this.activeSlot]);
                        this.menuId = 26;
                        break;
                    case 102:
                        this.message = this.replacePlaceholder(this.messages[34], this.labels[97]);
                        this.message = this.replacePlaceholder(this.message, unitName);
                        break;
                    case 103:
                        this.message = this.replacePlaceholder(this.messages[34], this.labels[98]);
                        this.message = this.replacePlaceholder(this.message, unitName);
                        break;
                    case 104:
                        this.loopJ = 0;
                        this.loopIndex = 0;
                        // Sums 100 + 250·i for each bonus round and then divides by 100. For
                        // example, 3 rounds give 100 + 350 + 600 = 1050, which becomes 10; 0
                        // rounds give 0.
                        while (this.loopIndex < this.bonusRounds) {
                            this.loopJ += (100 + (this.loopIndex * 250));
                            this.loopIndex++;
                        }
                        this.loopJ /= 100;
                        this.message = this.replacePlaceholder(this.messages[35], this.unitNames[this.players[0].faction]);
                        this.message = this.replacePlaceholder(this.message, "" + this.loopJ);
                        break;
                    case 105:
                        this.loopIndex = 0;
                        // Consumes the first set flag only; the player at that index is the one
                        // named in the message.
                        while (this.loopIndex < this.unitCount) {
                            if (this.activeFlags[this.loopIndex]) {
                                this.activeFlags[this.loopIndex] = false;
                                break;
                            }
                            this.loopIndex++;
                        }
                        this.message = this.replacePlaceholder(this.messages[36], this.unitNames[this.players[this.loopIndex].faction]);
                        break;
                    case 106:
                        if (this.actionCount > 0) {
                            this.loopIndex = 0;
                            // Looks through slots 0 to 42 for one that player 0 has not revealed
                            // but at least two other players have. The first such slot is granted
                            // to player 0, the lists are rebuilt, and it becomes activeSlot. When
                            // actionCount is 0, activeSlot keeps its previous value.
                            while (this.loopIndex < 43) {
                                this.attempts = 0;
                                if (!this.isRevealed(0, this.loopIndex, false)) {
                                    this.loopJ = 0;
                                    while (this.loopJ < this.unitCount) {
                                        if ((this.loopJ != 0) && this.isRevealed(this.loopJ, this.loopIndex, false)) {
                                            this.attempts++;
                                            if (this.attempts > 1) {
                                                this.flagsA[0][this.loopIndex] = true;
                                                this.clearedFlags[0][this.loopIndex] = false;
                                                this.buildActionList(0);
                                                this.buildCommandList(0, -1);
                                                this.activeSlot = this.loopIndex;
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
                            this.actionCount--;
                        }
                        this.message = this.replacePlaceholder(this.messages[37], this.descriptions[this.activeSlot]);
                        break;
                    case 107:
                        this.loopIndex = 0;
                        // Takes the first of the 14 cells whose second field is positive, then
                        // resets it to state 1 with owner -127 so it is reported once.
                        while (this.loopIndex < 14) {
                            if (this.cellStates[this.loopIndex][1] > 0) {
                                break;
                            }
                            this.loopIndex++;
                        }
                        this.message = this.replacePlaceholder(this.messages[38], this.unitNames[this.players[this.cellStates[this.loopIndex][1]].faction]);
                        this.message = this.replacePlaceholder(this.message, this.cityStrings[this.loopIndex]);
                        this.cellStates[this.loopIndex][0] = 1;
                        this.cellStates[this.loopIndex][1] = -127;
                        break;
                }
                this.finishMessage(2);
            }
            // -127 marks this queue entry as already shown.
            this.grid2[unit][slot] = -127;
        }
    }

    public void run() {
        if (screenState <= 4) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        startMillis = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        while (true) {
            try {
                // Every pass sleeps here and again before input handling, so each pass takes at
                // least 20 ms, or 110 ms in fast mode.
                if ((gameState == 1) && fastMode) {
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
                advanceCounter(loadStep);
                loadStep++;
                repaint(32, 83, 143, 40);
                continue;
            } else if (screenState == 41) {
                // After loading, go to scene 14 only when confirmed2 is set and dialogState is 1;
                // otherwise go to scene 9.
                if (loadProgress >= 24 ) {
                    if(this.confirmed2 && dialogState == 1 )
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
                if ((nowMillis - startMillis) >= 2500) {
                    changeScene(++screenState);
                    startMillis = System.currentTimeMillis();
                }
            }

            // cmdIndex 30 marks the queue as done. pushEvent sets it back to 0 so the queue is
            // scanned again. No event is processed while another is busy or input is blocked.
            if (screenState == 14 && cmdIndex < 30 && !blocked && !busy) {
                while (indexLists[0][cmdIndex] == -127) {
                    if (cmdIndex >= counts2[0]) {
                        cmdIndex = 30;
                        selectTarget(true);
                        break;
                    }
                }
                if (cmdIndex < counts2[0]) {
                    runEvent(indexLists[0][cmdIndex]);
                }
            }

            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            // -2000 means no key is waiting. The key is handled on this thread and then cleared,
            // so each press is dispatched once.
            if (this.keyCode != -2000) {
                this.dispatchInput();
                this.keyCode = -2000;
            }
            switch (screenState) {
                case 14:
                    if (this.gameState == 1 ) {
                        if (!this.actionDone) {
                            if (this.units2[this.selectedIndex].state == 6 && units2[selectedIndex].active && units2[selectedIndex].visible
                                    && this.units2[this.selectedIndex].steps > 0
                                    && (this.units2[this.selectedIndex].posX != this.units2[this.selectedIndex].destX
                                    || this.units2[this.selectedIndex].posY != this.units2[this.selectedIndex].destY)) {
                                this.setMapFlag(this.selectedIndex, this.units2[this.selectedIndex].destX, this.units2[this.selectedIndex].destY);
                                this.selectionActive = false;
                            }
                        } else if (this.ammo[2][0] == 0 && this.ammo[2][1] == 0) {
                            this.updateMovement();
                        }
                    }
                    this.dirty = true;
                    break;
                // Screen 27 is a one-pass setup of the unit panel that switches straight to scene
                // 25.
                case 27:
                    this.computeTowerStats(this.selectedIndex);
                    this.calculateUnitStats(this.selectedIndex);
                    this.buildCommandList(this.units[this.selectedIndex].owner, this.selectedIndex);
                    this.frameCount = this.indexOfValue(this.units[this.selectedIndex].targetKind, this.units[this.selectedIndex].targetIndex);
                    this.scrollToTile(this.units[this.selectedIndex].tileX, this.units[this.selectedIndex].tileY);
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
                    resetAnimation();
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
            if (hintsOn && screenState == 14 ) {
                fadeCounter++;
                if (fadeCounter >= 1500) {
                    dialogState2 = 0;
                    isSaving = false;
                    scheduleReset(false, false);
                    fadeCounter = 0;
                }
            }
            // Requests collection once more than 700 KB of the heap is in use.
            if (((runtime.totalMemory() - runtime.freeMemory()) / 1024) > 700) {
                System.gc();
            }
        }
    }

    public synchronized void scheduleReset(boolean reset, boolean keep) {
        // Each call creates its own Timer, and ResetTask runs about 50 ms later on that timer's
        // thread rather than the game loop.
        new Timer().schedule(new ResetTask(this, reset,keep), 50);
    }

    public void drawFrame() {
        this.paintBoard();
        this.drawSquads();
        this.drawItems();
        this.drawTopBar();
        this.drawBottomBar();
    }

    public void drawUnitName() {
        this.tempCount = this.getTileOwner(this.cameraX, this.cursorX);
        this.cityLabel = this.unitNames2[this.units[this.tempCount].typeGroup][this.units[this.tempCount].typeIndex];
        // Serials above 0 are shown one higher. For example, serial 1 appends "2" to the name, and
        // serial 0 adds nothing.
        if (this.units[this.tempCount].serial > 0) {
            this.cityLabel += (this.units[this.tempCount].serial + 1);
        }
        this.graphics.setColor(0);
        // A black strip across the full 176-pixel width, two pixels taller than a text line, with
        // the name centred in it.
        this.graphics.fillRect(0, 0, 176, (this.lineHeight + 2));
        this.textColor = 0xFFFFFF;
        this.drawText(cityLabel, 88, (0 + ((lineHeight + 2) / 2)), 3);
        this.cityLabel = null;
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
                if (screenState != 29 || this.isScrolling) {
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
                        this.drawBackground();
                        break board;
                    case 41:
                        this.drawLoadingScreen();
                        break board;
                    case 8:
                        this.drawYesNoBox();
                        break board;
                    case 9:
                        this.drawTitleMenu();
                        break board;
                    case 19:
                        this.drawScoreTable();
                        break board;
                    case 10:
                        this.drawConfirmMenu();
                        break board;
                    case 7:
                        this.drawListMenu();
                        break board;
                    case 20:
                        this.drawToggleMenu();
                        break board;
                    case 11:
                        this.drawCountMenu();
                        break board;
                    case 12:
                        this.drawOptionsMenu();
                        break board;
                    case 22:
                        this.drawStartMenu();
                        break board;
                    case 30:
                        this.drawMap();
                        break board;
                    case 21:
                        this.menuIndex2 = 3;
                        this.drawHeader();
                        if (this.idleTicks < this.capacity) {
                            this.drawPageItems();
                        } else {
                            this.drawPageText();
                        }
                        this.drawPageIndicator();
                        break board;
                    case 14:
                        break;
                    case 26:
                        this.drawMenu();
                        break board;
                    case 27:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 192, 176, 12);
                        break board;
                    case 25:
                        this.paintPanel();
                        this.drawBottomBar();
                        break board;
                    // Outside scrolling, screen 29 returns without drawing anything, not even the
                    // bottom bar.
                    case 29:
                        if (this.isScrolling) {
                            break;
                        }
                        return;
                    case 31:
                        switch (this.dialogMode) {
                            case 1:
                            case 7:
                                this.drawOptionList();
                                break;
                            case 2:
                                this.drawDialog();
                                break;
                            case 3:
                                this.drawViewPanel();
                                break;
                        }
                        break board;
                    case 34:
                    case 33:
                        this.drawDialog2();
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
                        this.drawFooter();
                        break board;
                    default:
                        break board;
                }
                this.drawFrame();
                this.drawPending = false;
                if (this.confirmed) {
                    this.drawUnitName();
                }
                if (this.selectedIndex != -127 && this.actionDone && (this.attackReady || this.ammo[2][0] != 0 || this.ammo[2][1] != 0)) {
                    this.drawCursor2();
                }
                // When idle, the cursor blinks: it is drawn on 2 of every 4 frames.
                if ((!actionDone) && (autoEnd || (blinkState == 0 && animFrame % 4 < 2 && !this.isConfirmed))) {
                    this.drawCursor();
                }
                if (this.gameState == 1 && this.fastMode) {
                    this.drawSelectedPanel();
                }
                if (this.isConfirmed) {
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
    public void centerText(int first, int count) {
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
    public void drawMap() {
        this.cursorColumn = -1;
        this.mapOffsetX = 0;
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
        this.mapOffsetX = (176 - this.attempts * this.mapWidth / 2) / 2;
        this.mapOffsetX -= 20;
        // Starts 154 / (2·cell) columns left of viewX. With 6-pixel cells that is 12 columns.
        this.columnIndex = this.viewX - 154 / (2 * this.attempts);
        this.columnIndex = this.wrapX(this.columnIndex);
        if (this.columnIndex >= this.mapWidth) {
            this.columnIndex -= this.mapWidth;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.mapWidth / 2 + 20) {
            if (this.columnIndex >= this.mapWidth) {
                this.columnIndex = 0;
            }
            if (this.columnIndex == this.viewX) {
                this.cursorColumn = this.loopIndex;
            }
            this.loopJ = 0;
            while (this.loopJ < this.mapHeight) {
                this.tempCount = this.getTerrain(this.columnIndex, this.loopJ);
                this.graphics.setColor(0x44BB53);
                // Tiles without flag 512 are black. Flag 32 shows the colour of the faction owning
                // the unit on that tile. Terrain 3 or 16 is blue, and everything else is green.
                if (!this.hasTileFlag(512, this.columnIndex, this.loopJ)) {
                    this.graphics.setColor(0);
                } else if (this.hasTileFlag(32, this.columnIndex, this.loopJ)) {
                    this.cursorPixelX = 0;
                    while (this.cursorPixelX < 30 && (this.units[this.cursorPixelX].tileX != this.columnIndex || this.units[this.cursorPixelX].tileY != this.loopJ)) {
                        this.cursorPixelX++;
                    }
                    this.graphics.setColor(this.playerColors[this.players[this.units[this.cursorPixelX].owner].faction]);
                } else if (this.tempCount == 16 || this.tempCount == 3) {
                    this.graphics.setColor(0x0000FF);
                }
                this.graphics.fillRect(0 + this.mapOffsetX + this.loopIndex * this.attempts, 0 + this.loopJ * this.attempts, this.attempts, this.attempts);
                this.loopJ++;
            }
            this.columnIndex++;
            this.loopIndex++;
        }
        this.graphics.setColor(0xFFFFFF);
        // An 11-by-11-cell frame marks the current view around viewX and viewY.
        this.graphics.drawRect(0 + this.mapOffsetX + this.cursorColumn * this.attempts, 0 + this.viewY * this.attempts, 11 * this.attempts, 11 * this.attempts);
    }

    public void drawRoundPanel(int x, int y, int w) {
        int lineHeight1 = lineHeight;
        graphics.setColor(0x3A0209);

        graphics.fillRoundRect(x, y, w, lineHeight1, 9, 9);
        graphics.setColor(0x6F3A18);
        // The outline is offset one pixel up and left of the fill.
        graphics.drawRoundRect(x - 1, y - 1, w, lineHeight1, 9, 9);
    }

    public void drawSplash() {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillRect(0, 0, 176, 204);
        if (screenState == 2) {
            // Anchor 20 is TOP|LEFT, so the image's top-left corner is placed to centre it at (88,
            // 102).
            this.graphics.drawImage(this.imgBanner, 88 - this.imgBanner.getWidth() / 2, 102 - this.imgBanner.getHeight() / 2, 20);
        } else if (screenState == 3) {
            this.graphics.drawImage(this.imgCoin, 88 - this.imgCoin.getWidth() / 2, 102 - this.imgCoin.getHeight() / 2, 20);
        } else if (screenState == 4) {
            this.graphics.drawImage(this.imgHelp, 88 - this.imgHelp.getWidth() / 2, 102 - this.imgHelp.getHeight() / 2, 20);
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

    public void drawBackground() {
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

    public void drawListMenu() {
        // A negative menuX means the column has not been measured yet.
        if (this.menuX < 0) {
            this.centerText(0, 6);
        }
        this.drawTiledBox(176, 180);
        this.loopIndex = 0;
        while (this.loopIndex <= 5) {
            if (screenState == 7 && this.loopIndex == this.menuIndex2) { //highlight
                // << binds looser than -, so the width is (88 - menuX)·2 + 10. For example, menuX
                // 58 gives a 70-pixel highlight starting at 53.
                this.drawRoundPanel(this.menuX - 5, 35 + this.loopIndex * 20, (88 - this.menuX << 1) + 10);
            }
            this.drawText(this.labels[0 + this.loopIndex], 88, 35 + this.loopIndex * 20, 17);
            ++this.loopIndex;
        }
    }
}
