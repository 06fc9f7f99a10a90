import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Drawing goes through the shared graphics field and the scratch fields loopIndex, loopJ,
 * tempCount, byteCount, attempts, cursorPixelX, frameCounter and dataPointer. The methods here
 * keep values in these fields between steps, so a helper that writes them must not be called in
 * the middle of a loop that reads them.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public Graphics graphics;

    public Font font;

    public Font bodyFont;

    public static int lineHeight;

    public Image iconSheet2;

    public Image iconSheet;

    public Image arrowSheet;

    public Image arrowImage;

    public Image frameImage;

    public Image imgArrow;

    public Image[] images;

    public Image altUiSheet;

    public short[] cooldownTimers;

    public static int selectedIndex;

    public int animStep = 0;

    public int mapWidth;

    public int mapHeight;

    public int scrollX = 0;

    public int cursorY2 = 0;

    public int levelIndex;

    public int[] intValues;

    public int[][] intTable;

    public byte[][] unitStats;

    public String[] labels2;

    public String[][] unitNames2;

    public String[] labels3;

    public byte[][] itemData;

    public String[] cityStrings;

    public byte[][] armorTable;

    public byte[][] byteTable;

    public byte[][] animData;

    public int skillRows;

    public byte[][] actionList;

    public byte[][] armyTrails;

    public int state;

    public int cursorX;

    public int cursorY;

    public Soldier[] units2;

    public Unit[] units;

    public String[] labels;

    public int[] counts;

    public int textColor;

    public long lastTime;

    public byte[] buffer;

    public String message;

    public int current = -1;

    public int chainCount;

    public int[][] grid;

    public int attack;

    public int costB;

    public int costC;

    public int pageSize;

    public int focusIndex;

    public int[] barColors;

    public int attackValue;

    public int defenseValue;

    public int accuracy;

    public int offset;

    public int[][] matrix;

    public int[] actionCounts;

    public int[] delays;

    public int[] delayCounters;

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

    public static int frameCount;

    /**
     * There is one Player slot per entry in trackNames.
     */
    private Player[] sounds = new Player[trackNames.length];

    public byte[] barSizes = {22, 1, 21, 21};

    public int lastKey = -2000;

    public boolean paused = false;

    public int actionIndex;

    public int cellX;

    public int cellY;

    public int bossTicks = 0;

    public void drawUnitPanel() {
        frameCounter = 40;
        cityLabel = unitNames2[units[selectedIndex].nameGroup][units[selectedIndex].nameIndex];
        // Serial 0 gets no suffix, and serial 1 is shown as the name followed by "2".
        if (units[selectedIndex].serial > 0) {
            cityLabel += (units[selectedIndex].serial + 1);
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
        drawText(cityLabel, 85 - (176 - bodyFont.stringWidth(cityLabel)) / 2 + 45, frameCounter + lineHeight / 2 - 2, 3);
        graphics.setColor(0);
        frameCounter += 21;
        graphics.drawRect(32, frameCounter, 115, 80);
        graphics.drawRect(113, frameCounter, 34, 80);
        graphics.setColor(40, 0, 3);
        graphics.fillRect(114, frameCounter + 1, 33, 79);
        frameCounter++;
        // 5x5 map view around the cursor
        tempCount = wrapX(cursorX - 2 - scrollX);
        drawTiles(tempCount * 16 - 33, (cursorY - 2 - cursorY2) * 16 - frameCounter, 5, 5);
        drawClippedImage(imgArrow, 65, frameCounter + 32, iconRects[0][0], iconRects[0][1], iconRects[0][2], iconRects[0][3]);
        graphics.setColor(16711680);
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            for (loopJ = 0; loopJ < 5; ++loopJ) {
                if (hasMapFlag(256, (cursorX - 2) + loopIndex, (cursorY - 2) + loopJ)) {
                    computeCombatStats(loopIndex + cursorX - 2, loopJ + cursorY - 2, selectedIndex);
                    if (getMapTile(loopIndex + cursorX - 2, loopJ + cursorY - 2) == selectedIndex) {
                        paintIcons(33 + loopIndex * 16, frameCounter + loopJ * 16);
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
        tempCount = calcUpgradeCost(selectedIndex);
        cursorPixelX = units[selectedIndex].experience;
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
        // At animStep 0 the still icons are drawn. Higher steps take frame animStep - 1 from
        // altUiSheet, which has 11 pixels per frame row and is read 19 pixels left of the
        // iconSheet position.
        if (animStep == 0) {
            drawClippedImage(iconSheet, 114, frameCounter, sprRects[22][0], sprRects[22][1], sprRects[22][2], sprRects[22][3]);
            drawClippedImage(iconSheet, 114, frameCounter + 24, sprRects[23][0], sprRects[23][1], sprRects[23][2], sprRects[23][3]);
        } else {
            drawClippedImage(altUiSheet, 114, frameCounter, sprRects[22][0] - 19, (animStep - 1) * 11, sprRects[22][2], sprRects[22][3]);
            drawClippedImage(altUiSheet, 114, frameCounter + 24, sprRects[23][0] - 19, (animStep - 1) * 11, sprRects[23][2], sprRects[23][3]);
        }
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            drawClippedImage(iconSheet, 120, frameCounter + 36 + loopIndex * 7, sprRects[16 + loopIndex][0], sprRects[16 + loopIndex][1], sprRects[16 + loopIndex][2], sprRects[16 + loopIndex][3]);
            drawClippedImage(iconSheet, 120, frameCounter + 57 + loopIndex * 7, sprRects[19 + loopIndex][0], sprRects[19 + loopIndex][1], sprRects[19 + loopIndex][2], sprRects[19 + loopIndex][3]);
        }
        drawNumber(units[selectedIndex].strength, 140, frameCounter + 37, 1);
        drawNumber(units[selectedIndex].defense, 140, frameCounter + 44, 1);
        drawNumber(units[selectedIndex].agility, 140, frameCounter + 51, 1);
        drawNumber(attack, 140, frameCounter + 58, 1);
        drawNumber(costB, 140, frameCounter + 65, 1);
        drawNumber(costC, 140, frameCounter + 72, 1);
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
        drawSlotIcons(frameCounter + 4);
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
    public int findBestStep(int unitIndex) {
        int bestAttack = 0;
        int bestDefense = 0;
        int bestAccuracy = 0;
        int bestCell = -127;
        int startX = wrapX(units[unitIndex].mapX - 2);
        int startY = units[unitIndex].mapY - 2;
        for (int dx = 0; dx < 5; ++dx) {
            int column = (startX + dx) % mapWidth;
            for (int dy = 0; dy < 5; ++dy) {
                // Skipped cells: the four corners, the centre (the unit's own cell), rows off the
                // map, cells without map flag 512 when the unit's type is 0, cells flagged 256,
                // and cells whose tile is not -128. Columns wrap through % mapWidth; rows never
                // wrap.
                if (((dx == 0 || dx == 5 - 1) && (dy == 0 || dy == 5 - 1)) || (dx == 5 / 2 && dy == 5 / 2) || (startY + dy < 0 || startY + dy >= mapHeight) || (units[unitIndex].type == 0 && !hasMapFlag(512, column, (startY + dy))) || (hasMapFlag(256, column, (startY + dy))) || (getMapTile(column, startY + dy) != -128)) {
                    continue;
                }
                computeCombatStats(column, startY + dy, unitIndex);
                // Cells are compared on attack, then defense, then accuracy. Only a strictly
                // greater value wins, so on a tie the first cell scanned is kept (dx outer, dy
                // inner). Since the bests start at 0, a cell whose three values are all 0 is never
                // picked.
                if ((bestAttack < attackValue) || (bestAttack == attackValue && bestDefense < defenseValue) || (bestAttack == attackValue && bestDefense == defenseValue && bestAccuracy < accuracy)) {
                    // The cell index is dx + dy * 5, so dx 3 and dy 1 give 8. Decode it with cell
                    // % 5 and cell / 5.
                    bestCell = dx + dy * 5;
                    bestAttack = attackValue;
                    bestDefense = defenseValue;
                    bestAccuracy = accuracy;
                }
            }
        }
        return bestCell;
    }

    // Among the marked cells held by the unit itself, picks the one with the lowest combat values.
    public int findPathToUnit(int unitIndex) {
        int bestAttack = 10;
        int bestDefense = 10;
        int bestAccuracy = 10;
        int bestCell = -127;
        int startX = wrapX(units[unitIndex].mapX - 2);
        int startY = units[unitIndex].mapY - 2;
        for (int dx = 0; dx < 5; ++dx) {
            int column = (startX + dx) % mapWidth;
            for (int dy = 0; dy < 5; ++dy) {
                // Only cells flagged 256 whose tile equals unitIndex qualify. Corners, the centre
                // and off-map rows are skipped as in findBestStep, but unlike there the unit type
                // is not checked.
                if (((dx == 0 || dx == 5 - 1) && (dy == 0 || dy == 5 - 1)) || (dx == 5 / 2 && dy == 5 / 2) || (startY + dy < 0 || startY + dy >= mapHeight) || (!hasMapFlag(256, column, (startY + dy))) || (getMapTile(column, startY + dy) != unitIndex)) {
                    continue;
                }
                computeCombatStats(column, startY + dy, unitIndex);
                // The smallest triple wins, attack first. Because the bests start at 10, a cell is
                // picked only if its values come in below (10, 10, 10) in that order; otherwise
                // the result is -127.
                if ((bestAttack > attackValue) || (bestAttack == attackValue && bestDefense > defenseValue) || (bestAttack == attackValue && bestDefense == defenseValue && bestAccuracy > accuracy)) {
                    bestCell = dx + dy * 5;
                    bestAttack = attackValue;
                    bestDefense = defenseValue;
                    bestAccuracy = accuracy;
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

    public void drawUnitDetails() {
        dataPointer = 0;
        // -127 means no unit is selected, and nothing is drawn then.
        if (selectedIndex != -127) {
            loopJ = units[selectedIndex].type;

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
            // The list has three sections: actions, then two sections read from armyTrails
            while (true) {
                if (loopIndex < dataPointer) {
                    loopIndex++;
                    attempts++;
                    // Rows above the scroll window are counted here but not drawn. These section
                    // switches must match the ones in the drawing branch below, or the first
                    // visible row lands in the wrong section.
                    if (byteCount == 0 && attempts >= actionCounts[loopJ]) {
                        attempts = 0;
                        byteCount++;
                    } else if (byteCount == 1 && (delays[loopJ] == 0 || attempts >= delays[loopJ])) {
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
                    if (frameCount == loopIndex) {
                        drawClippedImage(iconSheet, 29, cursorPixelX + 32, sprRects[17][0], sprRects[17][1], sprRects[17][2], sprRects[17][3]);
                    }

                    if (byteCount == 0) {
                        if (actionList[loopJ][loopIndex] != -128) {
                            tempCount = actionList[loopJ][loopIndex];
                            drawText(labels2[tempCount] + "(" + unitStats[tempCount][0] + "/" + unitStats[tempCount][1] + "/" + unitStats[tempCount][2] + ")", 38, cursorPixelX + 26, 0);
                            attempts++;
                            loopIndex++;
                        }
                        if (attempts >= actionCounts[loopJ]) {
                            attempts = 0;
                            byteCount++;
                        }
                    } else if (byteCount == 1) {
                        // A type with no section-1 rows moves straight on to section 2 without
                        // drawing anything.
                        if (delays[loopJ] == 0) {
                            attempts = 0;
                            byteCount++;
                            continue;
                        }
                        // Sections 1 and 2 both read armyTrails at loopIndex -
                        // actionCounts[loopJ], so section 2's entries sit right after section 1's
                        // in the same row of armyTrails.
                        tempCount = loopIndex - actionCounts[loopJ];
                        if (armyTrails[loopJ][tempCount] != -128) {
                            drawText(labels3[armyTrails[loopJ][tempCount]], 38, cursorPixelX + 26, 0);
                            attempts++;
                            loopIndex++;
                        }
                        if (attempts >= delays[loopJ]) {
                            attempts = 0;
                            byteCount++;
                        }
                    } else if (byteCount == 2) {
                        tempCount = loopIndex - actionCounts[loopJ];
                        if (armyTrails[loopJ][tempCount] != -128) {
                            // In section 2, -127 is shown as labels[78] in brackets instead of a
                            // cityStrings entry.
                            if (armyTrails[loopJ][tempCount] == -127) {
                                drawText("(" + labels[78] + ")", 38, cursorPixelX + 26, 0);
                            } else {
                                drawText(cityStrings[armyTrails[loopJ][tempCount]], 38, cursorPixelX + 26, 0);
                            }
                            attempts++;
                            loopIndex++;
                        }
                        if (attempts >= delayCounters[loopJ]) {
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
            switch (units[selectedIndex].equipType) {
                case 0:
                    // Portraits sit in a grid of 21-pixel cells, five per row, so equipId 7 is
                    // read from (42, 21).
                    drawClippedImage(frameImage, 25, 141, units[selectedIndex].equipId % 5 * 21, units[selectedIndex].equipId / 5 * 21, 20, 20);
                    drawText(labels2[units[selectedIndex].equipId], 101, 156, 3);
                    tempCount = unitStats[units[selectedIndex].equipId][3] * 10;
                    break;
                case 1:
                    byteCount = units[selectedIndex].equipId;
                    // Icons are 16x9 cells, six per row. Type 2 uses the same sheet starting at
                    // cell 13.
                    drawClippedImage(iconSheet2, 27, 147, byteCount % 6 * 16, byteCount / 6 * 9, 16, 9);
                    drawText(labels3[units[selectedIndex].equipId], 101, 156, 3);
                    tempCount = itemData[units[selectedIndex].equipId][1] * 10;
                    break;
                case 2:
                    if (units[selectedIndex].equipId == -127) {
                        drawText(labels[78], 101, 156, 3);
                        break;
                    }
                    byteCount = 13 + units[selectedIndex].equipId;
                    drawClippedImage(iconSheet2, 27, 147, byteCount % 6 * 16, byteCount / 6 * 9, 16, 9);
                    drawText(cityStrings[units[selectedIndex].equipId], 101, 156, 3);
                    tempCount = armorTable[units[selectedIndex].equipId][1] * 100;
                    break;
                default:
                    break;
            }
            if (units[selectedIndex].equipId != -127) {
                if (loopJ != 0) {
                    // Only units whose type is not 0 scale the base by animData[levelIndex][4].
                    // Dividing by 10 first drops the factor 10 applied above, so a base of 30
                    // becomes 300, then 300 / 10 * 4 = 120.
                    tempCount = tempCount / 10 * animData[levelIndex][4];
                }
                // Raising the maximum to the current durability keeps the bar within its 72
                // pixels.
                if (tempCount < units[selectedIndex].durability) {
                    tempCount = units[selectedIndex].durability;
                }
                // Bar of at most 72 pixels, in 1/1024 fixed point
                byteCount = 0;
                // With a maximum of 360, this gives 360 * 1024 / 72 = 5120, so durability 180
                // yields 180 * 1024 / 5120 = 36 pixels, half the bar. A maximum of 0 leaves
                // byteCount at 0, and no bar is drawn.
                tempCount = tempCount * 1024 / 72;
                if (tempCount != 0) {
                    byteCount = units[selectedIndex].durability * 1024 / tempCount;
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
        chainCount = collectUnitsAt(cursorX, cursorY);
        for (loopIndex = 0; loopIndex < chainCount; ++loopIndex) {
            if (loopIndex < 5) {
                // Entries 0 to 4 fill the first row and later ones the second, so entry 7 goes to
                // row 1, column 2.
                attempts = 0;
            } else {
                attempts = 1;
            }
            cursorPixelX = units2[cooldownTimers[loopIndex]].portrait;
            drawClippedImage(frameImage, 35 + 21 * (loopIndex - attempts * 5), 37 + 21 * attempts + lineHeight, cursorPixelX % 5 * 21, cursorPixelX / 5 * 21, 20, 20);
            drawItemIcon(cooldownTimers[loopIndex], 45 + 21 * (loopIndex - attempts * 5), 20 + 21 * attempts + lineHeight + 23);
        }
        // Lower box: the selected unit's ten member slots
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            for (loopJ = 0; loopJ < 5; ++loopJ) {
                cursorPixelX = units[selectedIndex].members[loopIndex * 5 + loopJ];
                // -127 marks an empty member slot. The slot index is row * 5 + column.
                if (cursorPixelX != -127) {
                    drawClippedImage(frameImage, 35 + 21 * loopJ, 105 + loopIndex * 21 * 1 + lineHeight, units2[cursorPixelX].portrait % 5 * 21, units2[cursorPixelX].portrait / 5 * 21, 20, 20);
                }
            }
        }
    }

    public void drawSkillList() {
        tempCount = 0;
        dataPointer = 0;
        // The row pitch is frameCounter / 2 + 2, which is at least 22 pixels (41 / 2 + 2).
        frameCounter = Math.max(41, lineHeight + 2);
        drawFramedBox(28, 38, 124, 111, 9788962);
        if (actionIndex >= skillRows) {
            // tempCount counts listed rows across both loops, so actionIndex and the scroll offset
            // cover the item rows first and then the trait rows.
            dataPointer = actionIndex + 1 - skillRows;
        }
        for (loopIndex = 0; loopIndex < 13; ++loopIndex) {
            if (units[selectedIndex].owned[loopIndex]) {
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
                    attempts = itemData[loopIndex][2];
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
                    drawClippedImage(iconSheet2, 31, 39 + cursorPixelX + (frameCounter - 9) / 2 - 1, loopIndex % 6 * 16, loopIndex / 6 * 9, 16, 9);
                    drawText(labels3[loopIndex], 51 + font.stringWidth(labels3[loopIndex]) / 2 - 2, 39 + cursorPixelX + frameCounter / 2 - 1, 3);
                    tempCount++;
                    if (tempCount - dataPointer >= skillRows) {
                        break;
                    }
                }
            }
        }
        // Traits are listed only while bossTicks is positive and the page still has room. The
        // break above ends only the first loop.
        if (bossTicks > 0 && tempCount - dataPointer < skillRows) {
            for (loopIndex = 0; loopIndex < 14; ++loopIndex) {
                if (hasTrait(selectedIndex, loopIndex, true)) {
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
                        // Trait icons follow the 13 item icons in iconSheet2.
                        byteCount = 13 + loopIndex;
                        drawClippedImage(iconSheet2, 33, 19 + cursorPixelX + (frameCounter - 9) / 2 + frameCounter / 2 - 1, byteCount % 6 * 16, byteCount / 6 * 9, 16, 9);
                        drawText(cityStrings[loopIndex], 51 + font.stringWidth(cityStrings[loopIndex]) / 2, 39 + cursorPixelX + frameCounter / 2 - 1, 3);
                        tempCount++;
                        if (tempCount - dataPointer >= skillRows) {
                            break;
                        }
                    }
                }
            }
        }
    }

}
