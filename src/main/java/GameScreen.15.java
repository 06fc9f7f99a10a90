import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose handleInput dispatches keyCode on screenState. The key values equal the MIDP
 * constants: 1, 2, 5, 6 and 8 are the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE; 35 and
 * 42 are KEY_POUND and KEY_STAR; 48 to 57 are KEY_NUM0 to KEY_NUM9. -127 marks none or empty in
 * gameState, lists and slots.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public Midlet midlet;
    public Image frameImage;
    public Image iconImage;
    public Image[] images;
    /**
     * Despite the name, entries are indices into units2, one for each entry of the unit-picking
     * list that animStep2 walks. -127 marks an empty entry.
     */
    public short[] cooldownTimers;
    /**
     * -127 means no selection; input handling sets it to 1 or 2 when a unit is chosen.
     */
    public static int gameState;
    public static int selectedIndex;
    public boolean fastMode;
    public int itemCursor;
    public int page;
    public int pageItemCount;
    public int loadProgress = 0;
    public int mapHeight;
    public int screenState;
    public int menuId;
    public int previousScreen;
    public int infoReturnScreen;
    public int firstSetupValue;
    public int thirdSetupValue;
    public int menuCursor;
    public int dialogMode;
    public int[] gold;
    public int cmdIndex;
    public int[] counts;
    public int[][] valueTable;
    public byte[][] mapLayer;
    public byte[][] overlayLayer;
    public boolean[][] visibilityMask;
    public byte[][] flagLayer;
    /**
     * Two item rows, of 10 and 4 entries; updatePageBounds sizes its pages from one of them.
     */
    public byte[][] itemTables = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[] glyphWidths;
    public byte[][] extraTables;
    public int cursorX;
    public int cursorY;
    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players;
    public String[] labels;
    public String[] messages;
    public int textLineCount;
    public int extraLineCount;
    public int scrollLine;
    public boolean autoEnd;
    public int textColor;
    public boolean confirmMode;
    public boolean busy;
    public boolean confirmed2;
    public int[][] pairSlots;
    public long seed;
    public boolean dirty;
    public boolean alert;
    public int mainMenuIndex;
    public int startChoice;
    public int firstSetupChoice;
    public int thirdSetupChoice;
    public int secondSetupChoice;
    public int factionChoice;
    public int frameTicks;
    public int[] indexListSizes;
    /**
     * indexLists[0] holds indices into units, counted by indexListSizes[0]; an entry can be -127.
     */
    public int[][] indexLists;
    public boolean soundOn;
    public boolean hintsOn;
    public boolean soundRowSelected = true;
    public byte dialogState2 = 0;
    public int messageLineCount;
    public String savedText;
    public String message;
    public int pendingIndex = -1;
    public boolean isConfirmed;
    public int animStep2;
    public int chainCount;
    public int stepCount;
    public short actionFlags;
    public boolean actionDone;
    public boolean idle;
    public boolean moving;
    public int menuSel;
    public int layerIndex;
    public int choiceIndex;
    public int stateCounter;
    public int stateValue;
    public int animFrame;
    public byte[] saveBuffer;
    public boolean hasSavedGame;
    public byte[] recordBuffer;
    public int loopIndex;
    public int loopJ;
    public int tempCount;
    public boolean quitPrompt;
    public static int frameCount;
    public RecordStore recordStore;
    public boolean isSaving = false;
    public byte[] presetValues = {22, 1, 21, 21};
    public byte[][] layoutTable;
    /**
     * -2000 equals no key value tested anywhere, so nothing matches before the first key.
     */
    public int keyCode = -2000;
    public int lastKey = -2000;
    public int exitCount = 0;
    public boolean initialized = false;
    /**
     * Holds the index of the last page of the item menu. updatePageBounds sets it, and
     * handleSelection wraps page with it.
     */
    public int blinkPhase;
    public boolean suspended = false;
    /**
     * Holds units2 indices, of which only the first queueCount[0] are used.
     */
    public static short[] queue;
    public static int[] queueCount;

    public void handleInput() {
        switch (screenState) {
            case 2:
            case 3:
            case 4:
                return;
            case 6:
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        openScreen(10);
                        return;
                    }
                    break;
                }
                openScreen(12);
                return;
            case 7:
                if (keyCode == 1) {
                    setHighlight(6, false);
                    // Adding the count before % keeps the index non-negative, since Java's % takes
                    // the sign of the dividend; 0 steps to (-1 + 6) % 6 = 5.
                    mainMenuIndex = (--mainMenuIndex + 6) % 6;
                    dirty = true;
                } else if (keyCode == 6) {
                    setHighlight(6, false);
                    mainMenuIndex = ++mainMenuIndex % 6;
                    dirty = true;
                } else if (keyCode == 35) {
                    openScreen(14);
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                setHighlight(7, false);
                // Entry 1 records its return screen in infoReturnScreen and entries 2 to 5 in
                // previousScreen; entry 0 records neither.
                if (mainMenuIndex == 1) {
                    infoReturnScreen = screenState;
                } else if (mainMenuIndex > 0) {
                    previousScreen = screenState;
                }
                switch (mainMenuIndex) {
                    case 0:
                        openScreen(12);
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
                        menuId = screenState;
                        quitPrompt = true;
                        message = messages[31];
                        showMessage(1);
                        messageLineCount += 3;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (keyCode != 1 && keyCode != 6) {
                    if (keyCode == 35) {
                        openScreen(14);
                    }
                } else {
                    setHighlight(6, false);
                    startChoice = ++startChoice % 2;
                    dirty = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                setHighlight(7, false);
                // Every game start, new or loaded, clears all 14 rows of pairSlots to -127, so
                // pairSlots needs at least 14 rows of two.
                loopIndex = 0;
                while (loopIndex < 14) {
                    loopJ = 0;
                    while (loopJ < 2) {
                        pairSlots[loopIndex][loopJ] = -127;
                        loopJ++;
                    }
                    loopIndex++;
                }
                // dialogState2 is set to 1 in handleNavigation together with hasSavedGame = false.
                // It forces the new-game path whatever was chosen.
                if (dialogState2 == 1) {
                    startChoice = 0;
                }
                if (startChoice == 0) {
                    changeScene(41);
                    return;
                }
                if (hasSavedGame) {
                    loadGame();
                    restoreState();
                    prepareMap();
                    changeScene(41);
                    return;
                }
                // With no saved game, message 17 is shown and the screen does not change.
                menuId = screenState;
                message = messages[17];
                showMessage(1);
                return;
            case 9:
                if (keyCode == 1) {
                    setHighlight(6, false);
                    firstSetupChoice = (--firstSetupChoice + 5) % 5;
                    dirty = true;
                } else if (keyCode == 6) {
                    setHighlight(6, false);
                    firstSetupChoice = ++firstSetupChoice % 5;
                    dirty = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        openScreen(14);
                        return;
                    }
                    break;
                }
                setHighlight(7, false);
                firstSetupValue = firstSetupChoice;
                changeScene(10);
                return;
            case 10:
                if (keyCode == 1) {
                    setHighlight(6, false);
                    secondSetupChoice = (--secondSetupChoice + 2) % 2;
                    dirty = true;
                } else if (keyCode == 6) {
                    setHighlight(6, false);
                    secondSetupChoice = ++secondSetupChoice % 2;
                    dirty = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        openScreen(14);
                        return;
                    }
                    break;
                }
                setHighlight(7, false);
                changeScene(11);
                return;
            case 11:
                if (keyCode == 1) {
                    setHighlight(6, false);
                    thirdSetupChoice = (--thirdSetupChoice + 3) % 3;
                    dirty = true;
                } else if (keyCode == 6) {
                    setHighlight(6, false);
                    thirdSetupChoice = ++thirdSetupChoice % 3;
                    dirty = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        openScreen(14);
                        return;
                    }
                    break;
                }
                setHighlight(1 + factionChoice, false);
                // Choices 0 to 2 are stored as 3 to 5.
                thirdSetupValue = thirdSetupChoice + 3;
                changeScene(12);
                return;
            case 12:
                if (keyCode == 1) {
                    factionChoice = (--factionChoice + 5) % 5;
                    dirty = true;
                    setHighlight(1 + factionChoice, false);
                } else if (keyCode == 6) {
                    factionChoice = ++factionChoice % 5;
                    dirty = true;
                    setHighlight(1 + factionChoice, false);
                } else if (keyCode == 35) {
                    openScreen(14);
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                tempCount = 0;
                resetGame(false);
                setupNewGame();
                prepareMap();
                // The chosen faction is swapped into the first player's slot.
                tempCount = players[0].faction;
                // Choice 0 already sits in slot 0, so no swap is needed. players needs at least
                // five entries.
                if (factionChoice != 0) {
                    players[0].faction = players[factionChoice].faction;
                    players[factionChoice].faction = (byte) tempCount;
                }
                changeScene(14);
                menuId = screenState;
                message = messages[9];
                showMessage(0);
                return;
            case 14:
                // cmdIndex is set to 30 once the confirm tail has walked past the end of
                // indexLists[0]. Map play only runs after that.
                if (cmdIndex == 30) {
                    // FIRE from the previous key is turned into '5', so it acts as the centre key
                    // on the map.
                    if (lastKey == 8) {
                        keyCode = 53;
                    }
                    // gameState -127 means no unit is selected, so keys move the map cursor.
                    if (gameState == -127) {
                        handleNavigation();
                        if (gameState == 1 && !fastMode && !moving) {
                            setPending(4, 14);
                            return;
                        }
                        break;
                    }
                    if (!fastMode && !moving) {
                        handleActionKey();
                    } else if (!moving) {
                        // This is the reverse mapping: '5' is recorded as FIRE, because
                        // handleSelection switches on lastKey.
                        if (keyCode == 53) {
                            lastKey = 8;
                        }
                        handleSelection();
                    } else {
                        processInput();
                    }
                    // keyCode 48 means no pending update follows. handleSelection sets it after
                    // handleCommand(0), and the '0' key opens screen 30, so both skip the
                    // setPending calls below.
                    if (screenState != 34 && keyCode != 48) {
                        if (fastMode) {
                            setPending(6, 14);
                            return;
                        }
                        if (!moving) {
                            if (autoEnd) {
                                setPending(3, 0);
                            } else if (gameState == 1) {
                                setPending(4, 14);
                            } else {
                                setPending(4, 0);
                            }
                            // With nothing queued and no listed units left, control passes on with
                            // setPending(-1, 13).
                            if (queueCount[0] == 0 && indexListSizes[0] == 0) {
                                setPending(-1, 13);
                                return;
                            }
                            // Only listed units remain, so the cursor jumps to entry exitCount and
                            // autoEnd is raised. exitCount is first reduced modulo the list size
                            // in case the list shrank.
                            if (queueCount[0] == 0 && indexListSizes[0] > 0) {
                                setPending(3, 0);
                                if (indexListSizes[0] > 0) {
                                    exitCount %= indexListSizes[0];
                                    cursorX = units[indexLists[0][exitCount]].x;
                                    cursorY = units[indexLists[0][exitCount]].y;
                                    scrollToTile(cursorX, cursorY);
                                    alert = true;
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
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                openScreen(9);
                return;
            case 20:
                if (keyCode != 2 && keyCode != 5 && keyCode != 8) {
                    if (keyCode != 1 && keyCode != 6) {
                        if (keyCode == 35) {
                            openScreen(9);
                        }
                    } else {
                        setHighlight(6, false);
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
                    hintsOn = !hintsOn;
                }
                // dirty is set for every key here, even keys with no effect.
                dirty = true;
                return;
            case 21:
                if (keyCode == 2) {
                    if (scrollLine > 0) {
                        scrollLine--;
                    }
                    dirty = true;
                } else if (keyCode == 5) {
                    // The upper bound is the last line, textLineCount + extraLineCount - 1.
                    if (scrollLine < textLineCount + extraLineCount - 1) {
                        scrollLine++;
                    }
                    dirty = true;
                }
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                if (dialogMode == 5) {
                    dialogMode = 7;
                    changeScene(31);
                    return;
                }
                scrollLine = 0;
                changeScene(7);
                return;
            case 25:
                checkLevelStats();
                return;
            case 26:
                handleListKey();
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
                    if (menuId == 25 && (menuSel == 1 || menuSel == 3)) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break confirmDialog;
                            case 8:
                            case 42:
                                break;
                            case 35:
                                // '#' forces the second choice, so it always declines; choice 0 is
                                // the one that acts.
                                choiceIndex = 1;
                                break;
                            default:
                                break confirmDialog;
                        }
                        if (choiceIndex == 0) {
                            if (menuSel == 3) {
                                removeUpgrade();
                            } else if (menuSel == 1) {
                                tempCount = computeUnitCost();
                                // sellUnit runs only when gold[0] and the cost are both positive
                                // and gold[0] covers the cost.
                                if (gold[0] > 0 && tempCount > 0 && gold[0] >= tempCount) {
                                    sellUnit();
                                }
                            }
                        }
                        if ((screenState == 33 || screenState == 34) && (menuId == 14 || menuId == 29)) {
                            selectTarget(true);
                        }
                        changeScene(menuId);
                        // 16777215 is 0xFFFFFF, white as a 24-bit RGB value.
                        textColor = 16777215;
                    } else if (confirmMode) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break;
                            case 8:
                            case 42:
                                confirmed2 = choiceIndex == 0;
                                // Rewriting 42 to 8 lets the shared tail below run, because the
                                // tail only continues for 8 and 35.
                                keyCode = 8;
                                break;
                            case 35:
                                choiceIndex = 1;
                                confirmed2 = choiceIndex == 0;
                                keyCode = 8;
                                break;
                            default:
                                break;
                        }
                    } else if (menuId == 31 && (dialogMode == 6 || dialogMode == 1)) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break;
                            case 8:
                            case 35:
                            case 42:
                                if (keyCode == 35) {
                                    choiceIndex = 1;
                                }
                                // In mode 1, accepting clears dialogState2 and isSaving before
                                // scheduleReset. Either answer then returns to scene 31 with
                                // dialogMode 7.
                                if (dialogMode == 1) {
                                    if (choiceIndex == 0) {
                                        dialogState2 = 0;
                                        isSaving = false;
                                        scheduleReset(false, false);
                                    }
                                    dialogMode = 7;
                                    changeScene(31);
                                    break;
                                }
                                if (choiceIndex == 0) {
                                    confirmAction();
                                    break;
                                }
                                dialogMode = 7;
                                changeScene(31);
                                break;
                            default:
                                break;
                        }
                    } else if (menuId == 7) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                dirty = true;
                                break;
                            case 8:
                            case 42:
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
                                    changeScene(menuId);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The tail runs only for 8 and 35, and not when the screen is now 25.
                if (keyCode != 8 && keyCode != 35 || screenState == 25) {
                    break;
                }
                // On acceptance, the current list entry becomes the selected unit with gameState
                // 2.
                if (confirmed2) {
                    selectedIndex = indexLists[0][cmdIndex];
                    gameState = 2;
                }
                // Each busy confirmation spends one from the entry's count. Once the count drops
                // below zero it is held at -1 and the walk moves to the next entry. The cmdIndex
                // bound check runs first, so the list is never read past its size.
                if (busy) {
                    busy = false;
                    if (cmdIndex < indexListSizes[0] && indexLists[0][cmdIndex] != -127 && --counts[indexLists[0][cmdIndex]] < 0) {
                        counts[indexLists[0][cmdIndex]] = -1;
                        cmdIndex++;
                    }
                }
                // Past the end of the list, cmdIndex becomes 30, the value case 14 waits for.
                if (cmdIndex >= indexListSizes[0]) {
                    cmdIndex = 30;
                    if (menuId == 14 && !confirmed2) {
                        selectTarget(true);
                    }
                }
                confirmMode = false;
                if (screenState >= 33 && screenState <= 35) {
                    if (confirmed2) {
                        changeScene(27);
                        return;
                    }
                    changeScene(menuId);
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                openScreen(13);
                return;
            default:
                break;
        }
    }

    /**
     * There are two modes. With isConfirmed false, keys move the map cursor; with it true, they
     * pick an entry from the list of units on the chosen tile.
     */
    public void handleNavigation() {
        if (!isConfirmed) {
            alert = false;
            switch (keyCode) {
                case 1:
                    if (indexListSizes[0] > 0) {
                        // 1 steps forward and 6 backward through indexLists[0] with wrap-around;
                        // with size 3, forward goes from 2 to 0 and backward from 0 to 2. Both do
                        // nothing on an empty list.
                        exitCount++;
                        exitCount %= indexListSizes[0];
                        cursorX = units[indexLists[0][exitCount]].x;
                        cursorY = units[indexLists[0][exitCount]].y;
                        scrollToTile(cursorX, cursorY);
                        alert = true;
                    }
                    break;
                case 2:
                case 5:
                    selectTarget(true);
                    break;
                case 6:
                    if (indexListSizes[0] > 0) {
                        exitCount--;
                        if (exitCount < 0) {
                            exitCount = indexListSizes[0] - 1;
                        }
                        cursorX = units[indexLists[0][exitCount]].x;
                        cursorY = units[indexLists[0][exitCount]].y;
                        scrollToTile(cursorX, cursorY);
                        alert = true;
                    }
                    break;
                case 35:
                    menuCursor = 0;
                    dialogMode = 7;
                    changeScene(31);
                    break;
                case 42:
                    selectTarget(true);
                    if (gameState == -127 && autoEnd) {
                        if (players[0].kind == 4) {
                            messageLineCount = wrapText(new StringBuffer().append(replacePlaceholder(labels[52], null)).append(" &").toString(), true, 110);
                            savedText = message;
                            message = null;
                            hasSavedGame = false;
                            initialized = true;
                            dialogState2 = 1;
                            changeScene(37);
                            break;
                        }
                        prepareOrderList();
                        changeScene(29);
                    }
                    break;
                case 48:
                    changeScene(30);
                    break;
                // Digits 1 to 9 move in the eight keypad directions around 5. X always wraps
                // through wrapX. Y stays within 0..mapHeight-1, and a diagonal on the top or
                // bottom row does not move at all, not even sideways.
                case 49:
                    if (cursorY > 0) {
                        cursorX = wrapX(--cursorX);
                        cursorY--;
                    }
                    break;
                case 50:
                    if (cursorY > 0) {
                        cursorY--;
                    }
                    break;
                case 51:
                    if (cursorY > 0) {
                        cursorX = wrapX(++cursorX);
                        cursorY--;
                    }
                    break;
                case 52:
                    cursorX = wrapX(--cursorX);
                    break;
                case 53:
                    // A tile with flag 32 and 64 selects the tile's owner and opens the picker on
                    // the tile entry (-127). Flag 32 alone runs pickAt. Flag 128 opens the picker
                    // at entry 0 only if a queued units2 entry stands on the tile; if none does,
                    // nothing happens.
                    if (hasMapFlag(32, cursorX, cursorY)) {
                        if (hasMapFlag(64, cursorX, cursorY)) {
                            selectedIndex = getTileOwner(cursorX, cursorY);
                            animStep2 = -127;
                            isConfirmed = true;
                        } else {
                            pickAt();
                        }
                    } else if (hasMapFlag(128, cursorX, cursorY)) {
                        loopIndex = 0;
                        while (true) {
                            if (loopIndex >= queueCount[0]) {
                                break;
                            }
                            if (units2[queue[loopIndex]].tileX == cursorX && units2[queue[loopIndex]].tileY == cursorY) {
                                animStep2 = 0;
                                isConfirmed = true;
                                break;
                            }
                            loopIndex++;
                        }
                    } else {
                        pickAt();
                    }
                    if (isConfirmed) {
                        setPending(11, 9);
                    }
                    break;
                case 54:
                    cursorX = wrapX(++cursorX);
                    break;
                case 55:
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(--cursorX);
                        cursorY++;
                    }
                    break;
                case 56:
                    if (cursorY < mapHeight - 1) {
                        cursorY++;
                    }
                    break;
                case 57:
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
                tempCount = getTileOwner(cursorX, cursorY);
                if (tempCount != -127 && !isConfirmed) {
                    alert = true;
                }
            }
            scrollToTile(cursorX, cursorY);
            return;
        }
        // Picking an entry from the list of units on the selected tile; -127 stands for the tile itself.
        switch (keyCode) {
            // Up and down move by a row of five entries. Up from the first row goes to the tile
            // entry only if the tile has flag 32.
            case 1:
            case 50:
                if (animStep2 < 5) {
                    if (hasMapFlag(32, cursorX, cursorY)) {
                        animStep2 = -127;
                        return;
                    }
                    break;
                }
                animStep2 -= 5;
                return;
            case 2:
            case 52:
                // Left and right wrap through the list. The tile entry -127 is part of the cycle
                // only when the tile has flag 32.
                if (animStep2 == -127) {
                    animStep2 = chainCount - 1;
                    return;
                }
                if (animStep2 > 0) {
                    animStep2--;
                    return;
                }
                if (hasMapFlag(32, cursorX, cursorY)) {
                    animStep2 = -127;
                    return;
                }
                animStep2 = chainCount - 1;
                return;
            case 5:
            case 54:
                if (animStep2 == -127) {
                    animStep2 = 0;
                    return;
                }
                if (animStep2 < chainCount - 1) {
                    animStep2++;
                    return;
                }
                if (hasMapFlag(32, cursorX, cursorY)) {
                    animStep2 = -127;
                    return;
                }
                animStep2 = 0;
                return;
            case 6:
            case 56:
                if (animStep2 == -127) {
                    animStep2 = 0;
                    return;
                }
                if (animStep2 < 5) {
                    // Down moves five entries or clamps to the last one. With chainCount 7, index
                    // 1 goes to 6 and index 3 also goes to 6. From index 5 or more, down does
                    // nothing.
                    if (chainCount - 5 >= animStep2) {
                        animStep2 += 5;
                        return;
                    }
                    animStep2 = chainCount - 1;
                    return;
                }
                break;
            case 35:
                // '#' leaves the picker, and the pending step depends on autoEnd.
                isConfirmed = false;
                if (autoEnd) {
                    setPending(3, 0);
                    return;
                }
                setPending(4, 0);
                break;
            case 42:
            case 53:
                if (animStep2 == -127) {
                    pickAt();
                    isConfirmed = false;
                    return;
                }
                // Entries of -127 are ignored. A unit with no wait turns that is also ready
                // becomes the selection, with gameState 1.
                if (cooldownTimers[animStep2] != -127) {
                    if (units2[cooldownTimers[animStep2]].waitTurns == 0 && units2[cooldownTimers[animStep2]].ready) {
                        selectedIndex = cooldownTimers[animStep2];
                        gameState = 1;
                        isConfirmed = false;
                        return;
                    }
                    // A unit with a nonzero cooldown is made ready now: its moves are cleared and
                    // autoEnd is dropped. It is then removed from the first of the tile owner's 10
                    // slots that holds it.
                    if (units2[cooldownTimers[animStep2]].cooldown != 0) {
                        autoEnd = false;
                        units2[cooldownTimers[animStep2]].waitTurns = 0;
                        units2[cooldownTimers[animStep2]].ready = true;
                        units2[cooldownTimers[animStep2]].done = true;
                        units2[cooldownTimers[animStep2]].moves = 0;
                        tempCount = getTileOwner(units2[cooldownTimers[animStep2]].tileX, units2[cooldownTimers[animStep2]].tileY);
                        if (tempCount != -127) {
                            loopIndex = 0;
                            while (loopIndex < 10) {
                                if (units[tempCount].slots[loopIndex] == cooldownTimers[animStep2]) {
                                    units[tempCount].slots[loopIndex] = -127;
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
     * Queues one move for the selected unit while no action is pending. In actionFlags, bit 1
     * increases y, 2 decreases y, 4 increases x and 8 decreases x. The bits are OR-ed in and never
     * cleared here.
     */
    public void handleActionKey() {
        if (!actionDone) {
            switch (keyCode) {
                case 1:
                    gameState = -127;
                    if (indexListSizes[0] > 0) {
                        exitCount++;
                        exitCount %= indexListSizes[0];
                        scrollToTile(units[indexLists[0][exitCount]].x, units[indexLists[0][exitCount]].y);
                        alert = true;
                    }
                    break;
                case 2:
                    // LEFT and RIGHT ask nextQueuedUnit for another unit, passing false and true,
                    // and scroll to it.
                    tempCount = nextQueuedUnit(selectedIndex, false);
                    scrollToTile(units2[tempCount].tileX, units2[tempCount].tileY);
                    break;
                case 5:
                    tempCount = nextQueuedUnit(selectedIndex, true);
                    scrollToTile(units2[tempCount].tileX, units2[tempCount].tileY);
                    break;
                case 6:
                    gameState = -127;
                    if (indexListSizes[0] > 0) {
                        exitCount--;
                        if (exitCount < 0) {
                            exitCount = indexListSizes[0] - 1;
                        }
                        scrollToTile(units[indexLists[0][exitCount]].x, units[indexLists[0][exitCount]].y);
                        alert = true;
                    }
                    break;
                case 48:
                    changeScene(30);
                // '0' falls through into '#', so it also drops the selection.
                case 35:
                    gameState = -127;
                    break;
                case 42:
                    units2[selectedIndex].ready = false;
                    units2[selectedIndex].cooldown = 0;
                    selectTarget(true);
                    break;
                case 49:
                    // On the top or bottom row a diagonal keeps only its sideways bit, and a
                    // straight vertical key there queues nothing.
                    if (units2[selectedIndex].tileY > 0) {
                        actionFlags |= 2;
                    }
                    actionFlags |= 8;
                    actionDone = true;
                    checkUnitCollision();
                    break;
                case 50:
                    if (units2[selectedIndex].tileY != 0) {
                        actionFlags |= 2;
                        actionDone = true;
                        checkUnitCollision();
                    }
                    break;
                case 51:
                    if (units2[selectedIndex].tileY > 0) {
                        actionFlags |= 2;
                    }
                    actionFlags |= 4;
                    actionDone = true;
                    checkUnitCollision();
                    break;
                case 52:
                    actionFlags |= 8;
                    actionDone = true;
                    checkUnitCollision();
                    break;
                // '5' opens the item menu on its first page.
                case 53:
                    fastMode = true;
                    page = 0;
                    itemCursor = 0;
                    updatePageBounds();
                    break;
                case 54:
                    actionFlags |= 4;
                    actionDone = true;
                    checkUnitCollision();
                    break;
                case 55:
                    if (units2[selectedIndex].tileY < mapHeight - 1) {
                        actionFlags |= 1;
                    }
                    actionFlags |= 8;
                    actionDone = true;
                    checkUnitCollision();
                    break;
                case 56:
                    if (units2[selectedIndex].tileY != mapHeight - 1) {
                        actionFlags |= 1;
                        actionDone = true;
                        checkUnitCollision();
                    }
                    break;
                case 57:
                    if (units2[selectedIndex].tileY < mapHeight - 1) {
                        actionFlags |= 1;
                    }
                    actionFlags |= 4;
                    actionDone = true;
                    checkUnitCollision();
                    break;
                default:
                    break;
            }
            // Any queued move clears idle.
            if (actionDone) {
                idle = false;
            }
        }
    }

    /**
     * Sizes item-menu pages of five from the itemTables row chosen by getTerrainGroup, which must
     * return 0 or 1. It sets blinkPhase to the last page index and pageItemCount to the items on
     * the current page, then pulls itemCursor back inside the page.
     */
    public void updatePageBounds() {
        int length;
        // Five items are shown per page.
        if ((length = itemTables[getTerrainGroup(units2[selectedIndex].type)].length) < 6) {
            blinkPhase = 0;
        } else {
            // This is ceil(length / 5) - 1: 10 items give 1, 6 give 1, and 5 or fewer give 0.
            blinkPhase = length / 5 - 1;
            if (length % 5 > 0) {
                blinkPhase++;
            }
        }
        if (blinkPhase == 0) {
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
    public void handleSelection() {
        tempCount = -1;
        switch (lastKey) {
            case 1:
                page--;
                if (page < 0) {
                    page = blinkPhase;
                }
                updatePageBounds();
                break;
            case 2:
                itemCursor = (--itemCursor + pageItemCount) % pageItemCount;
                break;
            case 5:
                itemCursor = ++itemCursor % pageItemCount;
                break;
            case 6:
                page++;
                // page runs 0..blinkPhase and wraps in both directions.
                page %= blinkPhase + 1;
                updatePageBounds();
                break;
            case 8:
                tempCount = getTerrainCost(units2[selectedIndex].type, itemCursor + page * 5);
                if (tempCount != 0) {
                    handleCommand(tempCount);
                }
                break;
            case 35:
                fastMode = false;
                break;
            case 42:
                handleCommand(6);
                break;
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                // Number keys pick the item whose hotkey digit matches.
                loopIndex = 0;
                while (true) {
                    if (loopIndex >= pageItemCount) {
                        break;
                    }
                    tempCount = getTerrainCost(units2[selectedIndex].type, loopIndex + 5 * page);
                    // Digit keys compare against keyCode - 48, the digit's value; 51 matches 3.
                    if (glyphWidths[tempCount] == keyCode - 48) {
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
        if (tempCount == 0 && !hasMapFlag(32, units2[selectedIndex].tileX, units2[selectedIndex].tileY)) {
            handleCommand(0);
            keyCode = 48;
        }
    }
}
