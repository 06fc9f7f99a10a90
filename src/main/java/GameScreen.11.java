import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas
    implements Runnable, PlayerListener {

    public Graphics graphics;
    public static int lineHeight;
    public static int listTopOffset;
    public Image bufferImage;
    public Image[] images;
    public int animStep = 0;
    public int mapHeight;
    public int scrollX = 0;
    public int cursorY2 = 0;
    public int previousScene;
    public int menuId;
    public int nextScene;
    public int counter;
    public int levelIndex;
    public int unitCount;
    public int menuIndex;
    public int dialogMode;
    public int listPage;
    public int effectLevel;
    public int scoreCount;
    public int subMode;
    public int choiceIndex3;
    public int battleRound;
    public int choiceIndex;
    public int command;
    public int[] scores;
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
    public int stage;
    public String[] descriptions;
    public byte[][] mapTable;
    public boolean[][] clearedFlags;
    public byte[][] actionList;
    public byte[][] commandList;
    public byte[][] spriteRects
        = {
              {75,  57, 22, 29},
              {0,   57, 29, 29},
              {29,  62, 3, 32},
              {32,  62, 15, 29},
              {60,  62, 3, 29},
              {63,  63, 11, 11}
          };
    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players;
    public String[] labels;
    public String[] messages;
    public String[] hintStrings;
    public int[] bestScores;
    public int lastMin;
    public long seed;
    //-- set when the screen needs repainting
    public boolean dirty;
    public byte[] extraData;
    public int menuX;
    public byte[] flags;
    public int countMoves;
    public int[][] grid;
    public int[] counts2;
    public int[][] indexLists;
    public boolean attacked;
    public boolean effectsOn        = true;
    public int waitTicks;
    public String message;
    public int hoverIndex           = -1;
    public int counter2;
    public int sleepState;
    public int[] armyStrength;
    public int attackValue;
    public int attacker;
    public byte[] saveData;
    public int[][] cityBuildings;
    public int cityCursor;
    public int fadeTicks;
    public int[] actionCounts;
    public int[] delays;
    public int[] delayCounters;
    public boolean hasBonus;
    public byte[][] levelText;
    public int loopIndex;
    public int loopJ;
    public int temp;
    public int byteCount;
    public int dataOffset;
    public int frameCounter;
    public InputStream is;
    public DataInputStream dis;
    public int[] counts;
    public boolean showingMessage;
    public static final String[][] LANG_FILES
        = {{"/lang1.en", "/lang2.en", "/lang3.en", "/lang4.en"}
        };
    public static int frameCount;
    public int cityCount;
    public RecordStore recordStore;
    public byte[] barSizes
        = {22, 1, 21, 21};
    //-- last pressed key code
    public int keyCode              = -2000;
    public int lastKey              = -2000;
    public boolean hintsOn     = false;

    public void handleMenuKey() {
        if (dialogMode == 7) {
            if (keyCode == 1) {
                playSound(6, false);
                // Adding the count before the modulo keeps the index non-negative, so moving up
                // from 0 wraps to 6.
                menuIndex = (--menuIndex + 7) % 7;
            }
            else if (keyCode == 6) {
                playSound(6, false);
                menuIndex = ++menuIndex % 7;
            }
            //FIRE
            if (keyCode == 8 || keyCode == 42)
            {
                playSound(7, false);
                menuX = -1;
                // The chosen entry becomes the new dialogMode. subMode 5 and choiceIndex3 -1 mark
                // that no sub-choice has been made yet.
                dialogMode = menuIndex;
                subMode = 5;
                choiceIndex3 = -1;

                if (dialogMode == 1) {
                    menuId = previousScene;
                    nextScene = 7;
                    showingMessage = true;
                    if (hasBonus) {
                        message = messages[19];
                        finishMessage(1);
                    }
                    else {
                        message = messages[2];
                        finishMessage(0);
                    }
                    waitTicks += 3;
                }
                if (dialogMode == 0) {
                    setPending(4, 0);
                    changeScene(14);
                }
                if (dialogMode == 4) {
                    changeScene(20);
                }
                if (dialogMode == 5) {
                    changeScene(21);
                }
                if (dialogMode == 6) {
                    menuId = previousScene;
                    nextScene = 7;
                    showingMessage = true;
                    message = messages[21];
                    finishMessage(1);
                    waitTicks += 3;
                    sleepState = 1;
                }
            }
            else if (keyCode == 35) {
                handleInput(14);
            }
        }
        else {
            switch (dialogMode) {
            case 3:
                if (subMode == 5) {
                    if (keyCode == 1) {
                        playSound(6, false);
                        scoreCount = (--scoreCount + 5) % 5;
                    }
                    else if (keyCode == 6) {
                        playSound(6, false);
                        scoreCount = ++scoreCount % 5;
                    }
                    if (keyCode == 8 || keyCode == 42) {
                        playSound(7, false);
                        subMode = scoreCount;

                        listPage = 0;

                        menuX = -1;

                        if (subMode == 0 || subMode == 2
                                || subMode == 3) {
                            frameCounter = 0;
                            frameCounter += 22;
                            // This is the number of list rows that fit below the 22-pixel header.
                            // subMode 2 reserves one more row and subMode 3 reserves two. With
                            // listTopOffset 10 and lineHeight 11, 1+121/11-1 gives 11 rows.
                            temp = 1
                                + (153 - frameCounter - listTopOffset)
                                / lineHeight;

                            --temp;
                            if (subMode == 2) {
                                --temp;
                            }
                            if (subMode == 3) {
                                temp -= 2;
                            }

                            // Page count is the ceiling of items over rows, so 25 items at 11 rows
                            // gives 3 pages. The minimum of 1 keeps the listPage modulo from
                            // dividing by zero.
                            effectLevel = Math.max(1,
                                                    counts2[0] / temp
                                                    + (counts2[0] % temp > 0 ?
                                1 : 0));
                        }
                        else if (subMode == 1) {
                            // Column 1 is rebuilt from units with state 0 and kind 0. A category
                            // counts as a list line if either column is non-zero, with five lines
                            // per page.
                            for (int i = 0; i < 10; ++i) {
                                grid[i][1] = 0;
                            }
                            for (int i = 0; i < counts2[0]; ++i) {
                                byteCount = indexLists[0][i];
                                if (units[byteCount].state == 0
                                    && units[byteCount].kind == 0) {
                                    grid[units[byteCount].category][1]++;
                                }
                            }
                            temp = 0;
                            for (loopJ = 0; loopJ < 10; ++loopJ) {
                                if (grid[loopJ][0] > 0
                                    || grid[loopJ][1] > 0) {
                                    ++temp;
                                }
                            }

                            effectLevel = Math.max(1,
                                                    temp / 5 + (temp % 5 > 0 ?
                                1 : 0));
                        }
                        setPending( -1, 9);
                    }
                    else if (keyCode == 35) {
                        handleInput(14);
                    }
                    break;
                }
                if (subMode != 4) {
                    if (keyCode == 1) {
                        playSound(6, false);
                        listPage = (--listPage + effectLevel) % effectLevel;
                    }
                    else if (keyCode == 6) {
                        playSound(6, false);
                        listPage = ++listPage % effectLevel;
                    }
                }
                if (keyCode == 8 || keyCode == 42) {
                    menuX = -1;
                    handleInput(9);
                    setPending(11, 14);
                }
                else if (keyCode == 35) {
                    handleInput(9);
                }
                break;

            case 2:
                switch (choiceIndex3) {
                case -1: {
                    if (keyCode == 1) {
                        playSound(6, false);
                        battleRound = (--battleRound + 2) % 2;
                    }
                    else if (keyCode == 6) {
                        playSound(6, false);
                        battleRound = ++battleRound % 2;
                    }
                    if (keyCode == 8 || keyCode == 42)
                    {
                        playSound(7, false);
                        choiceIndex3 = battleRound;
                        choiceIndex = 0;
                        if (choiceIndex3 == 1) {
                            countMoves = 1;
                            // Option 0 is always available. Each revealed flag among 2..4 adds one
                            // more option.
                            for (loopIndex = 2; loopIndex < 5; ++loopIndex) {
                                if (isRevealed(0, flags[loopIndex], false)){
                                    ++countMoves;
                                }
                            }
                        }
                    }
                    else if (keyCode == 35) {
                        handleInput(14);
                    }
                    break;
                }
                case 0: {
                    if (keyCode == 8) {
                        // Fire is turned into key 5 so it adds a point, the same as key 5.
                        keyCode = 5;
                    }
                    else if (keyCode == 35) {
                        handleInput(9);
                    }
                    if (keyCode == 1) {
                        playSound(6, false);
                        choiceIndex = (--choiceIndex + 2) % 2;
                    }
                    else if (keyCode == 6) {
                        playSound(6, false);
                        choiceIndex = ++choiceIndex % 2;
                    }
                    else if (keyCode == 2) {
                        // Points move only between a stat and freePoints, so their total stays
                        // constant.
                        switch (choiceIndex) {
                        case 0:
                            if (players[0].primaryPoints > 0) {
                                players[0].primaryPoints--;
                                players[0].freePoints++;
                            }
                            break;
                        case 1:
                            if (players[0].secondaryPoints > 0) {
                                players[0].secondaryPoints--;
                                players[0].freePoints++;
                            }
                            break;
                        default:
                            break;
                        }
                        dirty = true;
                    }
                    else if (keyCode == 5) {
                        if (players[0].freePoints > 0) {
                            switch (choiceIndex) {
                            case 0:
                                players[0].primaryPoints++;
                                players[0].freePoints--;
                                break;
                            case 1:
                                players[0].secondaryPoints++;
                                players[0].freePoints--;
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
                    if (keyCode == 1) {
                        playSound(6, false);
                        choiceIndex = (--choiceIndex + countMoves) % countMoves;
                    }
                    else if (keyCode == 6) {
                        playSound(6, false);
                        choiceIndex = ++choiceIndex % countMoves;
                    }
                    if (keyCode == 8 || keyCode == 42) {
                        playSound(7, false);
                        players[0].goal = 0;
                        // If the first unit has trait 6, the goal takes effect on the next
                        // advanceTurn call and the menu returns to the first choice. Otherwise the
                        // goal waits 5 calls and a message is shown.
                        if (counts2[0] > 0 && hasTrait(indexLists[0][0], 6, false)) {
                            players[0].goalDelay = 0;
                            choiceIndex3 = -1;
                        }
                        else {
                            players[0].goalDelay = 5;
                            menuId = previousScene;
                            nextScene = 2;
                            message = messages[6];
                            finishMessage(0);
                        }
                        // This maps the menu position back to a flag index. Choice 0 gives 1.
                        // Otherwise it gives the index of the choiceIndex-th revealed flag. With
                        // flags 2 and 4 revealed, choice 2 gives 4.
                        temp = 0;loopIndex = 1;
                        if (choiceIndex > 0) {
                            for (loopIndex = 2; loopIndex < 5; ++loopIndex) {
                                if (isRevealed(0, flags[loopIndex], false)) {
                                    ++temp;
                                }
                                if (temp == choiceIndex) {
                                    break;
                                }
                            }
                        }
                        players[0].nextGoal = (byte)loopIndex;
                    }
                    else if (keyCode == 35) {
                        handleInput(9);
                    }
                    break;
                default:
                    break;
                }
                break;
            }
        }
        // Any navigation, fire or back key forces a repaint.
        if (keyCode == 1 || keyCode == 6 || keyCode == 8 || keyCode == 42 ||
            keyCode == 35) {
            dirty = true;
        }
    }

    public void handleScrollKey() {
        {
            // Cases without a break fall through to combine two moves. 49 moves up and then left,
            // 51 moves up and then right, and 55 moves left and then down. 57 does down-right
            // explicitly.
            switch (lastKey) {
            case 1:
                cursorY2 -= 4;
                if (cursorY2 < 0) {
                    cursorY2 = 0;
                    break;
                }
                break;
            case 49:
                cursorY2 -= 4;
                if (cursorY2 < 0) {
                    cursorY2 = 0;
                }
            case 2:
                scrollX = wrapX(scrollX - 4);
                break;
            case 51:
                cursorY2 -= 4;
                if (cursorY2 < 0) {
                    cursorY2 = 0;
                }
            case 5:
                scrollX = wrapX(scrollX + 4);
                break;
            case 55:
                scrollX = wrapX(scrollX - 4);
            case 6:
                cursorY2 += 4;
                // Keeps an 11-row window inside the map. With mapHeight 40, cursorY2 stops at 29.
                if (cursorY2 + 11 > mapHeight) {
                    cursorY2 = mapHeight - 11;
                    break;
                }
                break;
            case 8:
            case 35:
            case 48:
                handleInput(9);
                break;
            case 57:
                scrollX = wrapX(scrollX + 4);
                cursorY2 += 4;
                if (cursorY2 + 11 > mapHeight) {
                    cursorY2 = mapHeight - 11;
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    public void handleListKey() {
        switch (keyCode) {
        case 1:
            // cityCount must be positive for the wrap-around modulo.
            cityCursor = (--cityCursor + cityCount) % cityCount;
            dirty = true;
            return;
        case 6:
            cityCursor = ++cityCursor % cityCount;
            dirty = true;
            return;
        case 8:
        case 42:
            armyStrength[0] = cityBuildings[0][cityCursor];
            changeScene(14);
            resetTurn();
            if (command == 30) {
                selectTarget(true);
            }
            break;
        }
    }

    public void advanceTurn() {
        // The step shrinks as fadeTicks grows: 20 below 1000, 10 below 1500, 5 below 1750, 2 below
        // 1850, then 1.
        temp = 1;
        if (fadeTicks < 1000) {
            temp = 20;
        }
        else if (fadeTicks < 1500) {
            temp = 10;
        }
        else if (fadeTicks < 1750) {
            temp = 5;
        }
        else if (fadeTicks < 1850) {
            temp = 2;
        }
        fadeTicks += temp;

        // A player with no goal first waits out goalDelay, then adopts nextGoal. nextGoal is reset
        // to the -127 sentinel so it is taken only once.
        for (loopIndex = 0; loopIndex < unitCount; ++loopIndex) {
            if (players[loopIndex].goal == 0) {
                if (players[loopIndex].goalDelay > 0) {
                    players[loopIndex].goalDelay--;
                }
                else {
                    players[loopIndex].goal = players[loopIndex].nextGoal;
                    players[loopIndex].nextGoal = -127;

                    // Only player 0 also queues order 51 for the first unit in its index list.
                    if (loopIndex == 0) {
                        enqueueOrder(indexLists[0][0], 51);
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
    public int calcUpgradeCost(int unitIndex) {
        short state = units[unitIndex].level;
        if (units[unitIndex].kind == 0) {
            return (state + 1) * 10;
        }
        else {
            return (state + 1) * animData[levelIndex][3];
        }
    }

    /**
     * Counts stack members, skipping empty -127 slots, whose type has a non-zero stat 0 and that
     * stand at a different position from this unit.
     */
    public int countAdjacentFoes(int unitIndex) {
        int k = 0;
        short baseId = units[unitIndex].posX;
        short idx = units[unitIndex].posY;
        for (int j = 0; j < 10; ++j) {
            if (units[unitIndex].stack[j] == -127) {
                continue;
            }

            if (unitStats[units2[units[unitIndex].stack[j]].type][0] > 0 &&
                (units2[units[unitIndex].stack[j]].posX != baseId ||
                 units2[units[unitIndex].stack[j]].posY != idx)) {
                ++k;
            }
        }
        return k;
    }

    public void clearCounters() {
        for (loopIndex = 0; loopIndex < unitCount; ++loopIndex) {
            saveData[loopIndex] = 0;
        }
    }

    /**
     * The cap of 126 keeps the byte counter from wrapping past 127.
     */
    public void incrementCounter(int index) {
        if (saveData[index] < 126) {
            saveData[index]++;
        }
    }

    /**
     * The multiplier is 1 only while fadeTicks is negative. With a table value of 3, multiplier 2
     * and counter 4, the bonus is 24.
     */
    public int calcBonus(int kind) {
        int multiplier;
        if (fadeTicks < 0) {
            multiplier = 1;
        }
        else {
            multiplier = 2;
        }

        int column;
        if (kind == 0) {
            column = 6;
        }
        else {
            column = 5;
        }

        return animData[levelIndex][column] * multiplier * saveData[kind];
    }

    /**
     * Type j is offered when requirement column 6 is revealed and column 5 is either 42, which is
     * accepted without a check, or not yet revealed.
     */
    public void buildActionList(int stackIndex) {
        int j, count = 0;
        for (j = 0; j < 10; ++j) {
            if (isRevealed(stackIndex, unitStats[j][6], false) &&
                (unitStats[j][5] == 42 ||
                 (!isRevealed(stackIndex, unitStats[j][5], false)))) {
                actionList[stackIndex][count] = (byte) j;
                ++count;
            }
        }

        for (j = count; j < 10; ++j) {
            actionList[stackIndex][count] = -128;
        }

        // The number of action types found for this stack.
        actionCounts[stackIndex] = count;
    }

    /**
     * The row is built in two parts: up to 13 entries from flags2, then up to 14 unlocked entries
     * from armorTable, then a -127 terminator. The row therefore needs room for 28 bytes.
     */
    public void buildCommandList(int unitIndex, int stackIndex) {
        int k = 0;
        for (int s = 0; s < 13; ++s) {
            // When stackIndex is non-negative, entries that unit already owns are left out.
            if (stackIndex >= 0 && units[stackIndex].owned[s]) {
                continue;
            }
            if (isRevealed(unitIndex, flags2[s][0], false)) {
                commandList[unitIndex][k] = (byte) s;
                ++k;
            }
        }
        delays[unitIndex] = k;

        for (int s = 0; s < 14; ++s) {
            if (levelUnlocked[s] && isRevealed(unitIndex, armorTable[s][0], false)) {
                commandList[unitIndex][k] = (byte) s;
                ++k;
            }
        }

        //-- list terminator
        commandList[unitIndex][k] = -127;
        ++k;

        // This count includes the terminator. With 4 first-part and 2 second-part entries, k is 7,
        // delays holds 4 and this holds 3.
        delayCounters[unitIndex] = k - delays[unitIndex];
    }

    public void loadGameData() {
        dataOffset = 0;

        //load all data
        byte[] buffer = new byte[1129];

        // Any exception is swallowed, so tables not yet reached keep their previous contents.
        try {
            is = getClass().getResourceAsStream("/CivData");
            dis = new DataInputStream(is);

            dis.read(buffer);

            is.close();
            dis = null;
            is = null;

            System.arraycopy(buffer, dataOffset, mapData, 0, 65);
            dataOffset += 65;

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, mapData2[loopIndex], 0, 2);
                dataOffset += 2;
            }

            for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, itemData[loopIndex], 0, 2);
                dataOffset += 2;
            }

            for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, defenseTable[loopIndex], 0, 2);
                dataOffset += 2;
            }

            System.arraycopy(buffer, dataOffset, extraData, 0, 24);
            dataOffset += 24;

            for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, unitStats[loopIndex], 0,
                                 7);
                dataOffset += 7;
            }

            for (loopIndex = 0; loopIndex < 24; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, statTable[loopIndex], 0,
                                 5);
                dataOffset += 5;
            }

            for (loopIndex = 0; loopIndex < 45; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, buildingTable[loopIndex], 0,
                                 4);
                dataOffset += 4;
            }

            for (loopIndex = 0; loopIndex < 50; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, attackMods[loopIndex], 0, 2);
                dataOffset += 2;
            }

            for (loopIndex = 0; loopIndex < 30; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, moveMods[loopIndex], 0, 2);
                dataOffset += 2;
            }

            for (loopIndex = 0; loopIndex < 50; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, attrB[loopIndex], 0, 2);
                dataOffset += 2;
            }

            for (loopIndex = 0; loopIndex < 13; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, flags2[loopIndex], 0, 3);
                dataOffset += 3;
            }

            for (loopIndex = 0; loopIndex < 14; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, armorTable[loopIndex], 0, 2);
                dataOffset += 2;
            }

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, animData[loopIndex], 0,
                                 10);
                dataOffset += 10;
            }

            for (loopIndex = 0; loopIndex < 43; ++loopIndex) {
                System.arraycopy(buffer, dataOffset, mapTable[loopIndex], 0,
                                 3);
                dataOffset += 3;
            }

            //-- each block is stored once and copied into two rows
            for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
                // Rows 3..5 receive the same 42 bytes as rows 0..2, and the offset advances only
                // once per block.
                System.arraycopy(buffer, dataOffset,
                                 levelText[loopIndex], 0,
                                 42);
                System.arraycopy(buffer, dataOffset,
                                 levelText[loopIndex + 3], 0,
                                 42);
                dataOffset += 42;
            }

        }
        catch (Exception e) {}

    }

    public void loadStrings() {
        int k;

        String[] lines = new String[12];

        // Only row 0 of LANG_FILES exists, so animStep must be 0 here.
        try {
            is = getClass().getResourceAsStream(LANG_FILES[animStep][0]);
            dis = new DataInputStream(is);

            for (loopIndex = 0; loopIndex < 12; ++loopIndex) {
                lines[loopIndex] = dis.readUTF();
            }

            is.close();
            dis = null;
            is = null;

            //-- each line holds '&'-terminated entries
            dataOffset = 0;
            // Each of the first five lines holds ten entries, and each entry ends with '&'. k
            // carries the position of the last '&' found, so each substring starts just after it.
            // If a line has fewer '&' than entries, indexOf gives -1, substring throws, and the
            // catch leaves every later array unfilled.
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                for (loopJ = 0, k = -1; loopJ < 10; ++loopJ) {
                    unitNames2[loopIndex][loopJ] = lines[dataOffset].
                        substring(k + 1,k = lines[dataOffset].indexOf("&", k + 1));
                }
                ++dataOffset;
            }

            for (loopIndex = 0, k = -1; loopIndex < 10; ++loopIndex) {
                labels2[loopIndex] = lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k + 1));
            }
            ++dataOffset;

            for (loopIndex = 0, k = -1; loopIndex < 5; ++loopIndex) {
                names[loopIndex] = lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k + 1));
            }
            ++dataOffset;

            for (loopIndex = 0, k = -1; loopIndex < 5; ++loopIndex) {
                unitNames[loopIndex] = lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k +
                    1));
            }
            ++dataOffset;

            for (loopIndex = 0, k = -1; loopIndex < 13; ++loopIndex) {
                labels3[loopIndex] = lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k + 1));
            }
            ++dataOffset;

            for (loopIndex = 0, k = -1; loopIndex < 14; ++loopIndex) {
                cityStrings[loopIndex] = lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k + 1));
            }
            ++dataOffset;

            for (loopIndex = 0, k = -1; loopIndex < 21; ++loopIndex) {
                descriptions[loopIndex] = lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k +
                    1));
            }
            ++dataOffset;

            for (loopIndex = 0, k = -1; loopIndex < 21; ++loopIndex) {
                // The ninth line fills the second half of descriptions, indices 21..41.
                descriptions[21 + loopIndex] =
                    lines[dataOffset].substring(k + 1,k = lines[dataOffset].indexOf("&", k + 1));
            }
            ++dataOffset;
        }
        catch (Exception ex) {}

    }

    public void loadLocalizedStrings() {
        // The three files are read in order: 107 labels, 41 messages and 38 hints. A failure in
        // one leaves that file's remaining entries and all later files unread.
        try {
            is = getClass().getResourceAsStream(LANG_FILES[animStep][1]);
            dis = new DataInputStream(is);

            for (loopIndex = 0; loopIndex < 107; ++loopIndex) {
                labels[loopIndex] = dis.readUTF();
            }

            is.close();
            dis = null;
            is = null;

            is = getClass().getResourceAsStream(LANG_FILES[animStep][2]);
            dis = new DataInputStream(is);

            for (loopIndex = 0; loopIndex < 41; ++loopIndex) {
                messages[loopIndex] = dis.readUTF();
            }

            is.close();
            dis = null;
            is = null;

            is = getClass().getResourceAsStream(LANG_FILES[animStep][3]);
            dis = new DataInputStream(is);

            for (loopIndex = 0; loopIndex < 38; ++loopIndex) {
                hintStrings[loopIndex] = dis.readUTF();
            }

            is.close();
            dis = null;
            is = null;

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
        // positive. Because a new Random is seeded from the clock on each call, calls within the
        // same millisecond return the same value.
        return ((new Random(System.currentTimeMillis())).nextInt() >>>
            1) % bound;
    }

    /**
     * Negative entries and unitID itself are skipped. Only alive units whose type has a non-zero
     * stat 0 are counted.
     */
    public int countMatchingUnits(short[] units, int unitID) {
        int k = 0;
        for (int j = 0; j < units.length; ++j) {
            if (units[j] < 0 || units[j] == unitID) {
                continue;
            }
            if (units2[units[j]].alive &&
                unitStats[units2[units[j]].type][0] != 0) {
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
}
