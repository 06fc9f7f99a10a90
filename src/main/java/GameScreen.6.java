import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Screen is 176x204: an 11x11 board of 16-pixel tiles at the top and the bottom bar from y 185.
 */
public class GameScreen
        extends GameCanvas
        implements Runnable, PlayerListener {

    public Graphics graphics;
    public Font font;
    public static int lineHeight;
    public Image backImage;
    public Image imgCursor;
    public Image frameImage;
    public Image imgBackdrop;
    public Image imgArrow;
    public Image bannerImage;
    public Image[] images;
    public Image imgGlow;
    public short[] cooldownTimers;
    public static int gameState;
    public static int selectedIndex;
    public int itemCursor;
    public int page;
    public int pageItemCount;
    public int animStep = 0;
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;//camera x for drawing map
    public int cursorY2 = 0;//camera y for drawing map
    public int screenState;
    public int menuScreen;
    public int unitCount;
    public int[] counts;
    public int[][] grid2;
    public byte[][] unitStats;
    public String[][] unitNames2;
    public byte[][] attackMods;
    public byte[][] mapData2;
    public byte[][] armyTrails;
    public byte[] glyphWidths;
    /**
     * {x, y, width, height} source rectangles in backImage for the top bar icons.
     */
    public byte bgRects[][] = {
        {42, 20, 11, 6},
        {31, 20, 11, 6},
        {0, 20, 31, 6}
    };
    /**
     * {x, y, width, height} source rectangles in imgCursor for the selection panel and label
     * bubble.
     */
    public byte spriteRects[][] = {
        {75, 57, 22, 29},
        {0, 57, 29, 29},
        {29, 62, 3, 32},
        {32, 62, 15, 29},
        {60, 62, 3, 29},
        {63, 63, 11, 11}
    };
    public int cursorX;
    public int cursorY;
    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players;
    public String[] labels;
    public int[] scores;
    public boolean autoEnd;
    public int textColor;
    public byte tileMap[][];
    public long seed;
    public int[] counts2;
    public int[][] indexLists;
    public int hoverIndex = -1;
    /**
     * Takes hoverIndex's -1 only because hoverIndex is declared above it. Java rejects a forward
     * reference by simple name, so the two lines cannot be swapped.
     */
    public int leftButton = hoverIndex;
    public int currentCommand = defaultCommand;
    public boolean isConfirmed;
    public int animStep2;
    public int chainCount;
    /**
     * Unit id per visible cell, 11x11, filled by drawItems; -127 means empty.
     */
    public int[][] moveRange;
    public boolean moving;
    public int accuracy;
    public int counter;
    public byte[] saveData;
    public int fadeTicks;
    public int loopIndex;
    public int loopJ;
    public int tempCount;
    public int cursorPixelX;
    public int byteCount;
    public int actionFlag;
    public int dataPointer;
    public String cityLabel;
    public static int frameCount;
    public int extraCounter = 0;
    public int extraIndex = 0;
    public byte[] boxRect = {22, 1, 21, 21};
    public boolean toggled = false;
    public static short[] queue;
    public static int[] queueCount;
    public static int menuIndex4;

    /**
     * Clears the screen, then draws only the tiles with flag 512; the rest stay black.
     */
    public void paintBoard() {

        graphics.setColor(0x00000000);

        graphics.fillRect(0, 0, 176, 204);

        graphics.setColor(0x00FF0000);

        // A negative camera row means the view starts above the map. The red line marks the map's
        // top edge: cursorY2 = -2 puts it at y 30.
        if (cursorY2 < 0) {

            graphics.fillRect(0, (cursorY2 * 16) * (-1) - 2, 176, 2);

        } else if (cursorY2 >= mapHeight - 11) {

            // 11 rows of 16 pixels end at y 176, so this line marks the map's bottom edge.
            graphics.fillRect(0, 176, 176, 2);
        }
        graphics.setColor(0x00000000);
        for (int j = 0; ((j) < (11)); j++) {

            for (int k = 0; ((k) < (11)); k++) {

                int x2 = wrapX(j + scrollX), l = k + cursorY2;

                if (hasMapFlag(512, x2, l)) {

                    // tileMap is indexed only after this range check, since l can be negative or
                    // past mapHeight when the camera is off the map.
                    if ((x2 > -1) && ((x2) < (mapWidth)) && (l > -1) && ((l) < (mapHeight))) {

                        // The tile sheet is 6 tiles wide on a 17-pixel stride, so tile 8 is read
                        // from (34, 17).
                        drawClippedImage(imgBackdrop, 0 + j * 16, 0 + k * 16,
                                ((tileMap[x2][l]) % (6)) * (17), ((tileMap[x2][l]) / (6)) * (17), 16, 16);

                        // Within each group the later flag wins: 2048 over 1024 over 2, and then 4
                        // over 8 over 16.
                        dataPointer = -1;

                        if (hasMapFlag(2, x2, l)) {

                            dataPointer = 7;
                        }
                        if (hasMapFlag(1024, x2, l)) {

                            dataPointer = 10;
                        }
                        if (hasMapFlag(2048, x2, l)) {

                            dataPointer = 9;
                        }
                        if (dataPointer > -1) {

                            drawClippedImage(imgArrow, 0 + j * 16, 0 + k * 16, iconRects[dataPointer][0], iconRects[dataPointer][1],
                                    iconRects[dataPointer][2], iconRects[dataPointer][3]);
                        }
                        // dataPointer is not reset before this group. When none of 16, 8 or 4 is
                        // set, the icon chosen above is drawn a second time.
                        if (hasMapFlag(16, x2, l)) {

                            dataPointer = 6;
                        }
                        if (hasMapFlag(8, x2, l)) {

                            dataPointer = 5;
                        }
                        if (hasMapFlag(4, x2, l)) {

                            dataPointer = 8;
                        }
                        if (dataPointer > -1) {

                            drawClippedImage(imgArrow, 0 + j * 16, 0 + k * 16, iconRects[dataPointer][0], iconRects[dataPointer][1],
                                    iconRects[dataPointer][2], iconRects[dataPointer][3]);
                        }
                    }
                }
            }
        }
    }

    // Draws a block of tiles centred on the cursor, shifted by a pixel offset.
    public void drawTiles(int offsetX, int offsetY, int num_cols, int num_rows) {

        int startCol, startRow;

        // If the cursor lies left of the camera because the view wrapped, mapWidth is added. With
        // mapWidth 40, scrollX 38, cursorX 1 and 3 columns, this gives 1+2-1 = 2.
        if ((startCol = cursorX - scrollX - (num_cols) / 2) < 0) {

            startCol = cursorX + (mapWidth - scrollX) - (num_cols) / 2;
        }

        // Rows do not wrap, so startRow can be negative or past the map. The range test below
        // keeps tileMap indexing in bounds.
        startRow = cursorY - cursorY2 - (num_rows) / 2;

        graphics.setColor(0x00000000);

        int colsLeft = num_cols;

        // loopIndex, loopJ, tempCount and cursorPixelX are fields shared as scratch by several
        // draw methods. A callee that changed them would break these loops.
        loopIndex = startCol;

        // Runs num_cols times; a count of zero or less draws nothing.
        while (--colsLeft >= 0) {

            int rowsLeft = num_rows;

            loopJ = startRow;

            while (--rowsLeft >= 0) {

                int mapX = wrapX(loopIndex + scrollX), mapY = loopJ + cursorY2;

                tempCount = loopIndex * 16 - offsetX;
                cursorPixelX = loopJ * 16 - offsetY;
                if (hasMapFlag(512, mapX, mapY)) {

                    if ((mapX > -1) && ((mapX) < (mapWidth)) && (mapY > -1) && ((mapY) < (mapHeight))) {

                        drawClippedImage(imgBackdrop, tempCount, cursorPixelX, ((tileMap[mapX][mapY]) % (6)) * (17),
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

                            drawClippedImage(imgArrow, tempCount, cursorPixelX, iconRects[dataPointer][0], iconRects[dataPointer][1],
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

                            drawClippedImage(imgArrow, tempCount, cursorPixelX,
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

        int dx, dy, tileCost;

        // Covers a square 2*sight+1 tiles wide. Sight 2 reveals 5x5, from pos-2 to pos+2.
        for (dx = 0; dx < 1 + (sight << 1); dx++) {

            for (dy = 0; dy < 1 + (sight << 1); dy++) {

                // No bounds check here; positions past the map edge are passed to setMapFlag and
                // getTileCost as they are.
                setMapFlag(512, dx + (posX - sight), dy + (posY - sight));

                tileCost = getTileCost(dx + (posX - sight), dy + (posY - sight));

                // Tiles of cost 16 or 3 also reveal adjacent tiles of those two costs, so along
                // them the reveal reaches one tile past the square.
                if ((tileCost == 16) || (tileCost == 3)) {

                    for (int i = -1; i < 2; i++) {

                        for (int j = -1; j < 2; j++) {

                            int k;

                            if (((k = getTileCost(
                                            dx + (posX - sight) + i,
                                            dy + (posY - sight) + j
                                    )) == 16) || (k == 3)) {

                                setMapFlag(512, dx + (posX - sight) + i, dy + (posY - sight) + j);
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawSquads() {

        int rowY, colX;

        // players is read up to unitCount, so it needs at least unitCount entries.
        for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {

            if (players[loopIndex].active) {

                for (loopJ = 0; loopJ < counts2[loopIndex]; loopJ++) {

                    int unitIdx = indexLists[loopIndex][loopJ];

                    // Only the row is range-checked in this pass. A unit in column 11 or later is
                    // drawn at x 176 or beyond.
                    if (units[unitIdx].active && hasMapFlag(512, units[unitIdx].tileX, units[unitIdx].tileY)
                            && ((rowY = units[unitIdx].tileY - cursorY2) >= 0) && (rowY < 11)) {

                        colX = wrapX(units[unitIdx].tileX - scrollX);

                        drawClippedImage(imgArrow, 0 + colX * 16, 0 + rowY * 16, iconRects[0][0], iconRects[0][1],
                                iconRects[0][2], iconRects[0][3]);

                        // Owner colour strip along the tile's bottom 5 pixels, taken from x =
                        // color*17.
                        drawClippedImage(imgArrow, 0 + colX * 16, -5 + (rowY + 1) * 16, players[loopIndex].color *
                                17, 17, 16, 5);

                        if (hasStatusFlag(unitIdx, 4)) {

                            drawClippedImage(imgArrow, -1 + colX * 16, 6 + rowY * 16, iconRects[1][0], iconRects[1][1],
                                    iconRects[1][2], iconRects[1][3]);
                        }
                        if (units[unitIdx].marked) {

                            drawClippedImage(imgArrow, 4 + colX * 16, -1 + rowY * 16, iconRects[15][0], iconRects[15][1],
                                    iconRects[15][2], iconRects[15][3]);

                        } else if (units[unitIdx].status == 10) {

                            drawClippedImage(imgArrow, 0 + colX * 16, -13 + rowY * 16, iconRects[14][0], iconRects[14][1],
                                    iconRects[14][2], iconRects[14][3]);
                        }
                    }
                }
                if (((rowY = players[loopIndex].homeY - cursorY2) >= 0) && (rowY < 11) && ((colX = wrapX(players[loopIndex].homeX - scrollX)) >= 0)
                        && ((colX) < (11))) {

                    if (hasMapFlag(512, players[loopIndex].homeX, players[loopIndex].homeY)) {

                        drawClippedImage(imgArrow, 4 + colX * 16, -8 + rowY * 16, iconRects[13][0], iconRects[13][1],
                                iconRects[13][2], iconRects[13][3]);
                    }
                }

                // Size badges are drawn in a second pass so they sit above every icon from the
                // first.
                for (loopJ = 0; loopJ < counts2[loopIndex]; loopJ++) {

                    int idx = indexLists[loopIndex][loopJ];

                    if (units[idx].active && hasMapFlag(512, units[idx].tileX, units[idx].tileY) && (rowY = units[idx].tileY - cursorY2)
                            >= 0) {

                        if (rowY < 11) {

                            if ((colX = wrapX(units[idx].tileX - scrollX)) >= 0) {

                                if (colX < 11) {

                                    drawClippedImage(imgArrow, -7 + colX * 16, -6 + rowY * 16, players[loopIndex].color * 12, 23, 11, 11);

                                    // Single-digit sizes shift 3 pixels left to stay centred: size
                                    // 7 draws at colX*16-4, size 12 at colX*16-1.
                                    drawNumber(units[idx].size, -1 + colX * 16 - (units[idx].size > 9 ? 0 : 3),
                                            -5 + rowY * 16, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawItems() {

        int itemIdx;

        for (int col = 0; col < 11; col++) {

            for (int row = 0; row < 11; row++) {

                // -127 marks a cell with no unit. All cells are rewritten on every call.
                moveRange[col][row] = -127;
            }
        }

        int playerIdx = 0;

        // Exclusive right edge of the view in map columns. byteCount is reused below as a pixel y.
        byteCount = scrollX + 11;

        // pick the unit shown in each visible cell
        for (itemIdx = 0; itemIdx < unitCount; itemIdx++) {

            if (players[itemIdx].active) {

                for (int unitIdx = 0; unitIdx < queueCount[itemIdx]; unitIdx++) {

                    short unitId;

                    // Each active player owns a block of menuIndex4 slots. playerIdx counts only
                    // active players, and -128 marks an empty slot.
                    if ((unitId = queue[unitIdx + menuIndex4 * playerIdx]) != -128) {

                        // the map wraps horizontally
                        actionFlag = 0;

                        // When the view runs past the right map edge, units left of scrollX are
                        // shifted by mapWidth. With mapWidth 40, scrollX 35 and tileX 2, the
                        // column is 2+40-35 = 7.
                        if (((scrollX + 11) >= (mapWidth)) && (units2[unitId].tileX < scrollX)) {

                            actionFlag = mapWidth;
                        }

                        cursorPixelX = units2[unitId].tileX + actionFlag - scrollX;

                        if (units2[unitId].tileY >= cursorY2) {

                            if (units2[unitId].tileY < cursorY2 + 11) {

                                if ((units2[unitId].tileX + actionFlag >= scrollX) && ((units2[unitId].tileX + actionFlag) < (byteCount))) {

                                    if (units2[unitId].visible) {

                                        if (hasMapFlag(512, units2[unitId].tileX, units2[unitId].tileY)) {

                                            // A later unit in the same cell overwrites an earlier
                                            // one.
                                            moveRange[cursorPixelX][units2[unitId].tileY - cursorY2] = unitId;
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
        if ((selectedIndex != -127) && (gameState == 1)) {

            actionFlag = 0;

            if (((scrollX + 11) >= (mapWidth)) && (units2[selectedIndex].tileX < scrollX)) {

                actionFlag = mapWidth;
            }

            cursorPixelX = units2[selectedIndex].tileX + actionFlag - scrollX;

            if (units2[selectedIndex].tileY >= cursorY2) {

                if (units2[selectedIndex].tileY < cursorY2 + 11) {

                    if ((units2[selectedIndex].tileX + actionFlag >= scrollX) && ((units2[selectedIndex].tileX + actionFlag) < (byteCount))) {

                        if (units2[selectedIndex].visible) {

                            if (hasMapFlag(512, units2[selectedIndex].tileX, units2[selectedIndex].tileY)) {

                                moveRange[units2[selectedIndex].tileX + actionFlag - scrollX][units2[selectedIndex].tileY - cursorY2] = selectedIndex;
                            }
                        }
                    }
                }
            }
        }

        for (int col = 0; col < 11; col++) {

            for (int row = 0; row < 11; row++) {

                if ((itemIdx = moveRange[col][row]) != -127) {

                    cursorPixelX = 0 + col * 16;
                    byteCount = 0 + row * 16;

                    byte playerColor = players[units2[itemIdx].owner].color;

                    drawClippedImage(bannerImage, cursorPixelX + 1, byteCount + 8, playerColor * 15, 0, 14, 5);

                    // The unit sheet has 5 columns on a 21-pixel stride, so type 7 is read from
                    // (42, 21).
                    drawClippedImage(frameImage, cursorPixelX - 2, byteCount - 10,
                            (units2[itemIdx].type) % (5) * (21),
                            (units2[itemIdx].type) / (5) * (21), 20, 20);

                    drawItemIcon(itemIdx, cursorPixelX + 8, byteCount + 0);

                    if (hasMapFlag(128, units2[itemIdx].tileX, units2[itemIdx].tileY)) {

                        graphics.setColor(0x0000ff80);
                        graphics.fillRect(cursorPixelX + 16, byteCount, 3, 3);
                        graphics.setColor(0x00000000);
                        graphics.drawRect(cursorPixelX + 15, byteCount - 1, 4, 4);
                    }
                }
            }
        }
    }

    public void drawItemIcon(int itemIdx, int centerX, int centerY) {

        // -1 draws nothing. A unit that cannot act gets icon 12 unless its order maps to another
        // icon.
        int dx = -1;

        if (!units2[itemIdx].canAct) {

            dx = 12;
        }

        switch (units2[itemIdx].order) {

            case 1:
                dx = 3;
                break;
            case 2:
                dx = 4;
                break;
            case 3:
            case 7:
                dx = 11;
                break;
            case 5:
                dx = 17;
                break;
            case 6:
                dx = 18;
                break;

            case 12:
                dx = 2;
                break;

            default:
                break;
        }

        if (dx > -1) {

            // Centres the icon on (centerX, centerY) using half its width and height.
            drawClippedImage(imgArrow, centerX - iconRects[dx][2] / 2, centerY - iconRects[dx][3] / 2,
                    iconRects[dx][0], iconRects[dx][1],
                    iconRects[dx][2], iconRects[dx][3]);
        }
    }

    public void drawCursor() {

        cursorPixelX = 0 + wrapX(cursorX - scrollX) * 16;
        byteCount = 0 + (cursorY - cursorY2) * 16;

        if (gameState == -127) {

            graphics.setColor(0x00ffffff);

            graphics.drawRect(cursorPixelX, byteCount, 16, 16);

        } else if (moving) {

            drawClippedImage(imgArrow, cursorPixelX + 9 - iconRects[16][2] / 2, byteCount + 9
                    - iconRects[16][3] / 2,
                    iconRects[16][0], iconRects[16][1],
                    iconRects[16][2], iconRects[16][3]);

        } else if (gameState == 1) {

            // Needs a valid units2 selectedIndex whenever gameState is 1.
            drawClippedImage(bannerImage, cursorPixelX + 5, byteCount - 13, players[units2[selectedIndex].owner].color * 7, 6, 6, 6);
        }
    }

    public void drawSelectedPanel() {

        // Lifts the whole panel by 11 pixels, so it starts at y 154.
        byteCount = 11;
        graphics.setColor(32, 21, 1);
        graphics.fillRect(0, 165 - byteCount, 176, 32);

        if (units2[selectedIndex].type == 9) {

            drawClippedImage(imgCursor, 176 - spriteRects[0][2], 166 - byteCount, spriteRects[0][0],
                    spriteRects[0][1],
                    spriteRects[0][2], spriteRects[0][3]);
        }

        graphics.setColor(152, 120, 70);

        for (loopIndex = 0; loopIndex < pageItemCount; loopIndex++) {

            // Five entries per page; the entry index is loopIndex + 5*page.
            cursorPixelX = getTerrainCost(units2[selectedIndex].type, loopIndex + 5 * page);

            drawClippedImage(imgCursor, 5 + loopIndex * 29, 167 - byteCount, (cursorPixelX) % (7) * (28), (cursorPixelX)
                    / (7) * (28), 28, 28);

            if (itemCursor == loopIndex) {

                drawClippedImage(imgCursor, 5 + loopIndex * 29, 167 - byteCount, spriteRects[1][0], spriteRects[1][1],
                        spriteRects[1][2], spriteRects[1][3]);
            }

            drawClippedImage(backImage, 6 + loopIndex * 29, 167 - byteCount, glyphWidths[cursorPixelX] * 5, 14, 3, 5);
        }

        cityLabel = labels[59 + getTerrainCost(units2[selectedIndex].type, itemCursor + page * 5)];

        // Number of 12-pixel middle segments, rounded up and at least 2. A 30-pixel label gives 3.
        tempCount = Math.max(2, font.stringWidth(cityLabel) / 12 + ((font.stringWidth(cityLabel) % 12 > 0) ? 1 : 0));

        cursorPixelX = 0 + itemCursor * 25 - font.stringWidth(cityLabel) / 2;

        drawClippedImage(imgCursor, cursorPixelX + 26, 138 - byteCount - 3, spriteRects[2][0], spriteRects[2][1],
                spriteRects[2][2], spriteRects[2][3]);

        for (loopIndex = 0; loopIndex < tempCount; loopIndex++) {

            // Segments are 15 pixels wide on a 12-pixel step, so each overlaps the next by 3. The
            // last one ends at +30 + tempCount*12, where the right cap starts.
            drawClippedImage(imgCursor, cursorPixelX + 27 + loopIndex * 12, 138 - byteCount - 3, spriteRects[3][0], spriteRects[3][1],
                    spriteRects[3][2], spriteRects[3][3]);
        }

        drawClippedImage(imgCursor, cursorPixelX + 30 + tempCount * 12, 138 - byteCount - 3, spriteRects[4][0], spriteRects[4][1],
                spriteRects[4][2], spriteRects[4][3]);

        drawClippedImage(imgCursor, 14 + itemCursor * 29, 156 - byteCount, spriteRects[5][0], spriteRects[5][1],
                spriteRects[5][2], spriteRects[5][3]);

        textColor = 0x00ffffff;

        // tempCount*12/2 is tempCount*6, the bubble's middle.
        drawText(cityLabel, cursorPixelX + 30 + tempCount * 12 / 2, 149 - byteCount - 3, 3);

        cityLabel = null;
    }

    public void drawTopBar() {

        graphics.setColor(0);
        graphics.fillRoundRect(-4, -5, 50, 13, 10, 15);

        if (fadeTicks < 0) {

            drawClippedImage(backImage, 4, 1, bgRects[0][0], bgRects[0][1], bgRects[0][2], bgRects[0][3]);
        } else {

            drawClippedImage(backImage, 4, 1, bgRects[1][0], bgRects[1][1], bgRects[1][2], bgRects[1][3]);
        }

        drawNumber(fadeTicks, 38, 1, 0);

        graphics.setColor(0);
        graphics.fillRoundRect(126, -5, 55, 13, 10, 15);

        if (animStep == 0) {

            drawClippedImage(backImage, 131, 1, bgRects[2][0], bgRects[2][1], bgRects[2][2], bgRects[2][3]);

        } else if ((animStep == 2) || (animStep == 4)) {

            // Frames 2 and 4 are 33 pixels wider and start 30 pixels further left. Frame rows in
            // imgGlow are 6 pixels apart.
            drawClippedImage(imgGlow, 101, 1, bgRects[2][0], (animStep - 1) * 6, bgRects[2][2] + 33, bgRects[2][3]);
        } else {
            drawClippedImage(imgGlow, 131, 1, bgRects[2][0], (animStep - 1) * 6, bgRects[2][2], bgRects[2][3]);
        }

        if (selectedIndex != -127) {

            // Rounds the stored thirds up to whole moves: 7 shows as 3, and 6 shows as 2.
            drawNumber((units2[selectedIndex].movePoints) / 3 + ((units2[selectedIndex].movePoints) % 3 > 0 ? 1 : 0), 171, 1, 0);
        }

        textColor = 0x00FFFFFF;

        if (!isConfirmed) {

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
        if (currentCommand != -1) {

            drawText(labels[79 + currentCommand], 173, 184, 0x18);
        }
    }

    public void drawUnitMenu() {

        chainCount = collectUnitsAt(cursorX, cursorY);

        if (hasMapFlag(32, cursorX, cursorY)) {

            cityLabel = unitNames2[units[selectedIndex].nameGroup][units[selectedIndex].nameIndex];

            // The shown suffix is nameNumber + 1: 1 appends "2", and 0 appends nothing.
            if (units[selectedIndex].nameNumber > 0) {

                cityLabel = new StringBuffer().append(cityLabel).append(units[selectedIndex].nameNumber + 1).toString();
            }

            graphics.setColor(0x003a0209);
            graphics.fillRoundRect(22, 1, 75, 19, 7, 5);
            graphics.setColor(0x009a7435);
            graphics.drawRoundRect(22, 1, 74, 18, 7, 5);
            textColor = 0x00FFFFFF;
            drawText(cityLabel, 60, 11, 3);
        }

        graphics.setColor(0x00e5c999);
        graphics.fillRoundRect(5, 19, 109, 49, 7, 5);
        graphics.setColor(0x009a7435);
        graphics.drawRoundRect(5, 19, 108, 48, 7, 5);

        for (loopIndex = 0; loopIndex < chainCount; loopIndex++) {

            // Five entries per row over two rows. Entry 10 and later stay on row 1, in column 5 or
            // beyond.
            if (loopIndex < 5) {

                tempCount = 0;
            } else {

                tempCount = 1;
            }

            // The first chainCount entries of cooldownTimers are read as units2 indexes.
            cursorPixelX = units2[cooldownTimers[loopIndex]].type;

            drawClippedImage(frameImage, 9 + 21 * (loopIndex - tempCount * 5), 24 + 21 * tempCount,
                    (cursorPixelX) % (5) * (21),
                    (cursorPixelX) / (5) * (21), 20, 20);

            drawItemIcon(cooldownTimers[loopIndex], 17 + 21 * (loopIndex - tempCount * 5), 32 + 21 * tempCount);
        }

        if (animStep2 < 5) {

            tempCount = 0;
        } else {

            tempCount = 1;
        }

        graphics.setColor(0x00ff0000);

        // -127 moves the highlight to the name box instead of a grid cell.
        if (animStep2 == -127) {

            graphics.drawRoundRect(22, 1, 74, 17, 7, 5);

        } else {

            graphics.drawRect(9 + (animStep2 - tempCount * 5) * 21, 24 + 21 * tempCount, 20, 20);
        }

        cityLabel = null;
    }

    public void pickAt() {

        if (!hasMapFlag(32, cursorX, cursorY)) {

            // Scans only queue slots 0 to queueCount[0]-1, the first block. The first selectable
            // unit on the cursor tile wins.
            for (loopIndex = 0; loopIndex < queueCount[0]; loopIndex++) {

                if ((units2[queue[loopIndex]].tileX == cursorX) && (units2[queue[loopIndex]].tileY == cursorY)) {

                    if ((units2[queue[loopIndex]].order != 0) && (units2[queue[loopIndex]].canAct)) {

                        gameState = 1;
                        selectedIndex = queue[loopIndex];

                        if (autoEnd) {

                            autoEnd = false;
                            setPending(4, 14);
                        }

                        tempCount = collectUnitsAt(units2[selectedIndex].tileX, units2[selectedIndex].tileY);

                        if (tempCount > 1) {

                            for (loopJ = 0; loopJ < tempCount; loopJ++) {

                                if ((cooldownTimers[loopJ] != selectedIndex) && (units2[cooldownTimers[loopJ]].type == 9) && (units2[cooldownTimers[loopJ]].order
                                        != 0) && (units2[queue[loopJ]].movePoints > 0)) {

                                    // Doubles this unit's countdown: 3 becomes 6, and 0 stays 0.
                                    units2[cooldownTimers[loopJ]].orderTimer <<= 1;
                                    units2[queue[loopJ]].order = 0;
                                    units2[queue[loopJ]].canAct = true;
                                    return;
                                }
                            }
                        }

                        // With no move points left the unit keeps its order, but it is selected
                        // either way.
                        if (units2[queue[loopIndex]].movePoints > 0) {

                            units2[queue[loopIndex]].order = 0;
                            units2[queue[loopIndex]].canAct = true;
                        }
                        return;
                    }

                    if (units2[queue[loopIndex]].canAct) {

                        gameState = 1;
                        selectedIndex = queue[loopIndex];
                        return;
                    }

                    // Reached only when the unit cannot act. Its order is dropped and the search
                    // moves on to the next unit on this tile.
                    units2[queue[loopIndex]].order = 0;
                }
            }
        } else {

            // On a tile with flag 32, selectedIndex indexes units rather than units2. drawUnitMenu
            // reads it the same way under that flag.
            selectedIndex = getTileOwner(cursorX, cursorY);

            // selectedIndex is already overwritten when this returns, while gameState is left as
            // it was.
            if (units[selectedIndex].timer > 0) {

                return;
            }
            gameState = 2;
            changeScene(27);
        }
    }

    /**
     * Starts a turn for every live unit: runs or counts down its order, refills move points and
     * lets it act again.
     */
    public void resetTurn() {

        // Walks a fixed 150 slots, so units2 must hold at least 150 entries.
        for (loopIndex = 0; loopIndex < 150; loopIndex++) {

            if (units2[loopIndex].alive) {

                // Orders 5, 6 and 12 never count down or run here, so they stay set across turns.
                if ((units2[loopIndex].order != 6) && (units2[loopIndex].order != 12) && (units2[loopIndex].order != 5)) {

                    // Any other order waits orderTimer turns. A timer of 2 is decremented twice,
                    // and the order runs and is cleared on the third call.
                    if (units2[loopIndex].orderTimer != 0) {

                        units2[loopIndex].orderTimer--;

                    } else {

                        executeOrder(loopIndex);

                        units2[loopIndex].order = 0;
                    }
                }
                units2[loopIndex].movePoints = unitStats[units2[loopIndex].type][2];
                // Move points are kept in thirds, so a stat of 2 gives 6 points. drawTopBar rounds
                // them up for display.
                units2[loopIndex].movePoints *= 3;

                units2[loopIndex].canAct = true;
            }
        }

        autoEnd = false;

        selectTarget(true);
    }
}
