import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Draws the menus, dialogs and list panels on a 176-pixel-wide layout centred on x = 88.
 * loopIndex, loopJ, tempCount, byteCount, cursorPixelX, frameCounter and cityLabel are scratch
 * fields that each draw method overwrites, so their values do not survive a draw.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public Graphics graphics;

    public Font font;
    public Font bodyFont;

    public static int lineHeight;
    public static int charWidth;
    public static int charWidth2;
    public static int barHeight;

    public Image iconSheet;
    public Image arrowImage;
    public Image[] images;

    public int animStep = 0;

    public int unitCount;
    public int menuScreen;
    public int menuOption;

    public int menuIndex;
    public int listPage;
    public int scoreCount;
    public int remainingMoves;
    public int dialogType;
    public int battleRound;

    public int choiceIndex3;
    public int[] counts;

    public int[][] grid2;

    public String[] labels2;
    public String[] names;
    public String[][] unitNames2;

    public byte[][] mapData2;
    public int dataOffset;
    public String[] descriptions;
    public byte[][] armyTrails;

    public int cursorX;
    public Unit[] units;
    public Player2[] players;

    public String[] labels;
    public int textColor;
    public int[][] indexLists;

    public int dialogState;
    public int menuX;
    public byte[] flags;
    public int[][] grid;

    public int[] counts2;
    public int[][] cellStates;
    public int lineCount;
    public String savedText;

    public int storedIndex;
    public int storedCount;
    public int attack;
    public int costB;
    public int costC;
    public int fleeCount;
    public int row;

    public int[] barColors;
    public int[] armyY;
    public int[] armyStrength;

    public int[] damageBase;
    public int[] damageLeft;
    public int[] armorLeft;

    public int cursorColumn;
    public int cursorRow;
    public byte[] saveData;

    public boolean[] achieved;
    public boolean hasBonus;

    public int loopIndex;
    public int loopJ;
    public int tempCount;
    public int cursorPixelX;
    public int byteCount;
    public int dataPointer;
    public int frameCounter;
    public String cityLabel;

    public int keyHeld = 0;
    public static int frameCount;
    public int lastKey = -2000;
    public boolean paused = false;

    public void drawOptionList() {
        cityLabel = "";
        // A negative menuX means the left edge is not yet computed. calculateMenuOffset gets the
        // same first label index and count the loop draws, and the result is kept across frames
        // until menuX goes negative again.
        if (menuX < 0) {
            calculateMenuOffset(6, 7);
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
    public void drawFooter() {
        drawFrame();
        drawTiledBox(font.stringWidth(labels[33]) + 20, lineHeight << 1);
        drawText(labels[33], 88, 92, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Shows lineCount '&'-terminated lines of savedText in a box one line taller than the text.
     */
    public void drawDescriptionLines() {
        drawFrame();
        drawTiledBox(176, lineHeight * (lineCount + 1));
        // Starts at -1 because the start argument's pre-increment is evaluated before the end
        // argument reassigns dataPointer to the next '&'. The first line therefore begins at index
        // 0 and each later line just past the previous '&'. savedText must hold at least lineCount
        // '&'-terminated lines, or indexOf returns -1 and substring throws.
        dataPointer = -1;
        for (loopIndex = 0; loopIndex < lineCount; loopIndex++) {
            // each line of savedText ends with '&'
            cityLabel = savedText.substring(++dataPointer, dataPointer = savedText.indexOf("&", dataPointer));
            drawText(cityLabel, 25, 90 - (lineHeight + 1) * lineCount / 2 + loopIndex * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * dialogType picks the content: -1 is a two-item list from labels 24 and 25 selected by
     * battleRound, 0 is the level settings with bars, and 1 is a list of names filtered by their
     * revealed flags.
     */
    public void drawDialog() {
        cityLabel = null;
        drawTiledBox(176, 180);
        switch (dialogType) {
            case -1:
                if (menuX < 0) {
                    calculateMenuOffset(24, 2);
                }
                textColor = 0xFFFFFF;
                for (loopIndex = 0; loopIndex <= 1; loopIndex++) {
                    drawText(labels[24 + loopIndex], 88, 48 + 20 * loopIndex, Graphics.HCENTER | Graphics.TOP);
                }
                // Every label is drawn once above; the panel then covers the selected one, so it
                // is drawn again on top.
                drawRoundPanel(menuX - 5, 48 + battleRound * 20, (88 - menuX << 1) + 10);
                drawText(labels[24 + battleRound], 88, 48 + 20 * battleRound, Graphics.HCENTER | Graphics.TOP);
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
                if(choiceIndex3 == 0) textColor=0xFFFF00; else textColor=0xFFFFFF;
                drawText(labels[35], 40, tempCount - 7 + lineHeight, Graphics.TOP | Graphics.LEFT);
                if(choiceIndex3 == 1) textColor=0xFFFF00; else textColor=0xFFFFFF;
                drawText(labels[34], 40, tempCount - 7 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
                textColor=0xC0C0C0;
                drawText(labels[36], 40, tempCount - 7 + lineHeight * 6, Graphics.TOP | Graphics.LEFT);

                // Each level is shown as tenths of 100, so a step is 10%. The percent text is
                // centred at 70 + level * 5; level 6 puts "60%" at x 100, resting on the bar's top
                // edge.
                drawProgressBar(100, players[0].musicLevel * 10, 70, tempCount + lineHeight * 3 + 1, 63, 6);
                drawProgressBar(100, players[0].soundLevel * 10, 70, tempCount + lineHeight + 1, 63, 6);
                drawProgressBar(100, players[0].effectLevel * 10, 70, tempCount + lineHeight * 6 + 1, 63, 6);
                textColor = 0xFFFFFF;
                drawText("" + players[0].musicLevel * 10 + "%", 70 + players[0].musicLevel * 5, tempCount + lineHeight * 3, Graphics.BOTTOM | Graphics.HCENTER);
                drawText("" + players[0].soundLevel * 10 + "%", 70 + players[0].soundLevel * 5, tempCount + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                drawText("" + players[0].effectLevel * 10 + "%", 70 + players[0].effectLevel * 5, tempCount + lineHeight * 6, Graphics.BOTTOM | Graphics.HCENTER);
                // The arrow pair frames the selected row. Rows are two lineHeights apart, starting
                // one lineHeight below tempCount.
                drawClippedImage(arrowImage, 22, tempCount + lineHeight - 2 + (lineHeight << 1) * choiceIndex3, 63, 18, 7, 11);
                drawClippedImage(arrowImage, 148, tempCount + lineHeight - 2 + (lineHeight << 1) * choiceIndex3, 69, 18, 7, 11);
                break;
            case 1:
                // Resetting menuX makes the width scan below run on every draw. The panel covers
                // the widest of names[0] through names[4].
                menuX = -1;
                if (menuX < 0) {
                    menuX = font.stringWidth(names[0]);
                    for (loopIndex = 1; loopIndex < 5; loopIndex++) {
                        tempCount = font.stringWidth(names[loopIndex]);
                        if (tempCount > menuX) {
                            menuX = tempCount;
                        }
                    }
                    menuX = 88 - menuX / 2;
                }
                textColor = 0xFFFFFF;
                drawRoundPanel(menuX - 5, 38 + choiceIndex3 * 20, (88 - menuX << 1) + 10);
                drawText(names[1], 88, 38, Graphics.HCENTER | Graphics.TOP);
                // names[1] always takes row 0. names[2] to names[4] appear only when revealed and
                // are packed into the next rows, so choiceIndex3 counts visible rows, not name
                // indexes. cityLabel ends as the name on the selected row, or names[1] when no
                // later row matches.
                tempCount = 1;
                cityLabel = names[1];
                for (loopIndex = 2; loopIndex < 5; loopIndex++) {
                    if (isRevealed(0, flags[loopIndex], false)) {
                        if (tempCount == choiceIndex3) {
                            cityLabel = names[loopIndex];
                        }
                        drawText(names[loopIndex], 88, 40 + 20 * tempCount, Graphics.HCENTER | Graphics.TOP);
                        tempCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * remainingMoves picks the panel: 0 to 3 are paged tables with per-panel columns, 4 shows one
     * army's bar and links, and 5 is a five-item menu. frameCounter is the running y offset.
     */
    public void drawViewPanel() {
        cursorPixelX = 6;
        byteCount = 0;
        int left = 0;
        frameCounter = 0;
        drawTiledBox(176, 180);
        graphics.setClip(0, 0, 176, 204);
        // Panel 5 lists labels 13 to 17 itself and gets no title bar.
        if (remainingMoves != 5) {
            // draw title
            drawTitleBar(frameCounter + 3, bodyFont.stringWidth(labels[13 + scoreCount]) + 24);
            textColor = 0xFFFFFF;
            drawText(labels[13 + scoreCount], 88, frameCounter + 5, Graphics.HCENTER | Graphics.TOP);
        }
        loopJ = 0;
        tempCount = 0;
        switch (remainingMoves) {
            case 0:
            case 1:
            case 2:
            case 3:
                frameCounter += 22;
                tempCount = left + 170;
                // This is the number of charWidth2-high rows that fit between the header and y =
                // 153, plus one. With frameCounter 22, barHeight 14 and charWidth2 16, that is 1 +
                // 117 / 16 = 8. keyHeld keeps this count before the panel-specific reductions
                // below.
                cursorPixelX = 1 + (153 - frameCounter - barHeight) / charWidth2;
                keyHeld = cursorPixelX;
                int nameX = left + 7 + (tempCount - left - 63) / 2;
                drawFramedBox(left + 6, frameCounter + 10, 164, cursorPixelX * charWidth2 + barHeight - 20, 0x230E02);
                if (remainingMoves == 2) {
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
                    cityLabel = labels[37].substring(0, labels[37].indexOf("%"));
                    drawText(cityLabel, left + 10 + font.stringWidth(cityLabel) / 2, frameCounter + 20 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    int sum = 0;
                    // cellStates[0] lists unit ids ended by -127. The loop only stops at that
                    // marker, so the list must contain it.
                    while (cellStates[0][byteCount] != -127) {
                        sum += triangularSum(units[cellStates[0][byteCount]].level) * 10000;
                        byteCount++;
                    }
                    cityLabel = String.valueOf(sum);
                    // byteCount is reused here as the digit count. Values of a million or more
                    // show whole millions plus the text after '%' in labels[37], so 2500000 gives
                    // "2" and that suffix. Below a million at most six digits remain, so a single
                    // comma is enough: 45000 becomes "45,000". The same formatting is repeated for
                    // fleeCount and row below.
                    byteCount = cityLabel.getBytes().length;
                    if (sum >= 1000000) {
                        cityLabel = String.valueOf(sum / 1000000) + labels[37].substring(labels[37].indexOf("%") + 1);
                    } else if (byteCount > 3) {
                        cityLabel = cityLabel.substring(0, byteCount - 3) + "," + cityLabel.substring(byteCount - 3);
                    }
                    drawText(cityLabel, left + 165 - font.stringWidth(cityLabel) / 2, frameCounter + 20 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    frameCounter += 2 + lineHeight;
                } else if (remainingMoves == 3) {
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

                    cityLabel = String.valueOf(fleeCount);
                    byteCount = cityLabel.getBytes().length;
                    if (fleeCount >= 1000000) {
                        cityLabel = String.valueOf(fleeCount / 1000000) + labels[37].substring(labels[37].indexOf("%") + 1);
                    } else if (byteCount > 3) {
                        cityLabel = cityLabel.substring(0, byteCount - 3) + "," + cityLabel.substring(byteCount - 3);
                    }
                    drawText(cityLabel, left + 14 + font.stringWidth(labels[42]), frameCounter + 20, Graphics.TOP | Graphics.LEFT);

                    cityLabel = String.valueOf(row);
                    byteCount = cityLabel.getBytes().length;
                    if (row >= 1000000) {
                        cityLabel = String.valueOf(row / 1000000) + labels[37].substring(labels[37].indexOf("%") + 1);
                    } else if (byteCount > 3) {
                        cityLabel = cityLabel.substring(0, byteCount - 3) + "," + cityLabel.substring(byteCount - 3);
                    }
                    drawText(cityLabel, left + 14 + font.stringWidth(labels[43]), frameCounter + 23 + lineHeight, Graphics.TOP | Graphics.LEFT);
                    frameCounter += (2 + lineHeight) << 1;
                }
                graphics.setColor(254, 124, 80);
                graphics.drawLine(left + 7, frameCounter + 19, left + 168, frameCounter + 19);
                graphics.setColor(190, 54, 2);
                graphics.fillRect(left + 7, frameCounter + 20, 162, barHeight);
                graphics.setColor(138, 42, 2);
                graphics.drawLine(left + 7, frameCounter + 20 + barHeight, left + 168, frameCounter + 20 + barHeight);
                graphics.setColor(50, 28, 3);
                graphics.drawLine(left + 7, frameCounter + 21 + barHeight + cursorPixelX * charWidth2, left + 168, frameCounter + 21 + barHeight + cursorPixelX * charWidth2);
                // The closing line above is placed using the full count; the loop draws one row
                // fewer.
                cursorPixelX--;
                for (loopIndex = 0; loopIndex < cursorPixelX; loopIndex++) {
                    int unitId = -127;
                    String label = "";
                    // Rows are paged: row loopIndex on page listPage maps to entry loopIndex +
                    // listPage * rows-per-page of cellStates[0]. Rows past counts2[0] keep unitId
                    // -127 and draw only their separator line.
                    if (loopIndex + listPage * cursorPixelX < counts2[0]) {
                        unitId = cellStates[0][loopIndex + listPage * cursorPixelX];
                        label = unitNames2[units[unitId].category][units[unitId].nameIndex];
                        if (units[unitId].serial > 0) {
                            // The compound assignment adds serial + 1 before appending, so serial
                            // 1 shows the name followed by "2". Serial 0 adds nothing.
                            label += units[unitId].serial + 1;
                        }
                    }
                    graphics.setColor(0x6a, 0x3f, 0x09);
                    graphics.drawLine(left + 7, frameCounter + 21 + barHeight + loopIndex * charWidth2, left + 168, frameCounter + 21 + barHeight + loopIndex * charWidth2);

                    if (remainingMoves == 0) {
                        // Column dividers and header images are drawn during the first four
                        // iterations only, so they need at least four rows per page. The four
                        // stats sit in 14-pixel columns ending at tempCount - 5.
                        if (loopIndex < 4) {
                            graphics.drawLine(tempCount - (loopIndex + 1) * 14, frameCounter + 20, tempCount - (loopIndex + 1) * 14, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                            graphics.drawImage(images[loopIndex], tempCount - (4 - loopIndex) * 14 + 7, frameCounter + 21 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (unitId != -127) {
                            drawText(label, nameX, frameCounter + 21 + barHeight + loopIndex * charWidth2 + charWidth2 / 2, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(units[unitId].level, tempCount - 47, frameCounter + barHeight + 26 + loopIndex * charWidth2, 0);
                            drawNumber(units[unitId].attack, tempCount - 33, frameCounter + barHeight + 26 + loopIndex * charWidth2, 0);
                            drawNumber(units[unitId].defense, tempCount - 19, frameCounter + barHeight + 26 + loopIndex * charWidth2, 0);
                            drawNumber(units[unitId].speed, tempCount - 5, frameCounter + barHeight + 26 + loopIndex * charWidth2, 0);
                        }
                    } else if (remainingMoves == 1 && loopJ < 10) {
                        byteCount = 0;
                        for (loopJ = 0; loopJ < 10; loopJ++) {
                            if ((grid[loopJ][0] <= 0) && (grid[loopJ][1] <= 0)) {
                                continue;
                            }
                            if (byteCount == loopIndex + listPage * cursorPixelX) {
                                break;
                            }
                            byteCount++;
                        }
                        if (loopJ < 10) {
                            drawText(labels2[loopJ], left + 7 + (tempCount - 8 * (charWidth + 2) - left - 7) / 2, frameCounter + 22 + barHeight + loopIndex * charWidth2 + charWidth2 / 2, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(grid[loopJ][0], tempCount - 4 * (charWidth + 2) - 5, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                            drawNumber(grid[loopJ][1], tempCount - 5, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                        }
                    } else if (remainingMoves == 2) {
                        // Dividers and header icons come from the first three iterations, so a
                        // page needs at least three rows.
                        if (loopIndex < 3) {
                            graphics.drawLine(tempCount - (loopIndex + 1) * 14, frameCounter + 20, tempCount - (loopIndex + 1) * 14, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                            // sprRects entries 11 to 13 are passed as the clip position and width
                            // of each header icon. The height is fixed at 9 here, while panel 3
                            // also reads it from entry index 3.
                            drawClippedImage(iconSheet, tempCount - sprRects[11 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, frameCounter + 16 + barHeight / 2, sprRects[11 + loopIndex][0], sprRects[11 + loopIndex][1], sprRects[11 + loopIndex][2], 9);
                        }
                        if (unitId != -127) {
                            // damageBase, damageLeft and armorLeft at index 4 are read only after
                            // calculateUnitStats runs for this unit, so keep the call ahead of
                            // those reads.
                            calculateUnitStats(unitId);
                            drawText(label, nameX, frameCounter + 21 + barHeight + loopIndex * charWidth2 + charWidth2 / 2, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(damageBase[4], tempCount - 33, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                            drawNumber(damageLeft[4], tempCount - 19, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                            drawNumber(armorLeft[4], tempCount - 5, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                        }
                    } else if (remainingMoves == 3) {
                        if (loopIndex < 3) {
                            graphics.drawLine(tempCount - (loopIndex + 1) * 14, frameCounter + 20, tempCount - (loopIndex + 1) * 14, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                            drawClippedImage(iconSheet, tempCount - sprRects[19 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, frameCounter + 20 + barHeight / 2 - sprRects[19 + loopIndex][3] / 2, sprRects[19 + loopIndex][0], sprRects[19 + loopIndex][1], sprRects[19 + loopIndex][2], sprRects[19 + loopIndex][3]);
                        }
                        if (unitId != -127) {
                            drawText(label, nameX, frameCounter + 21 + barHeight + loopIndex * charWidth2 + charWidth2 / 2, Graphics.VCENTER | Graphics.HCENTER);
                            calculateUnitStats(unitId);
                            drawNumber(attack, tempCount - 33, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                            drawNumber(costB, tempCount - 19, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                            drawNumber(costC, tempCount - 5, frameCounter + barHeight + 28 + loopIndex * charWidth2, 0);
                        }
                    }
                }
                // animStep 1 nudges the two dividers (by 1 and 8 pixels) and the two column
                // headings (by 5 and 4 pixels) to the right. Every other animStep value draws them
                // unshifted.
                if (remainingMoves == 1) {
                    graphics.setColor(0x6a, 0x3f, 0x09);
                    if (animStep == 0) {
                        graphics.drawLine(tempCount - (4 * (charWidth + 2) << 1), frameCounter + 20, tempCount - 8 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                    } else if (animStep == 1) {
                        graphics.drawLine(tempCount - (4 * (charWidth + 2) << 1) + 1, frameCounter + 20, tempCount - 8 * (charWidth + 2) + 1, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                    } else {
                        graphics.drawLine(tempCount - (4 * (charWidth + 2) << 1), frameCounter + 20, tempCount - 8 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                    }
                    if (animStep == 0) {
                        graphics.drawLine(tempCount - 4 * (charWidth + 2), frameCounter + 20, tempCount - 4 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                    } else if (animStep == 1) {
                        graphics.drawLine(tempCount - 4 * (charWidth + 2) + 8, frameCounter + 20, tempCount - 4 * (charWidth + 2) + 8, frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                    } else {
                        graphics.drawLine(tempCount - 4 * (charWidth + 2), frameCounter + 20, tempCount - 4 * (charWidth + 2), frameCounter + 11 + barHeight - 12 + (cursorPixelX + 1) * charWidth2);
                    }

                    drawText(labels[38], left + 7 + (tempCount - 8 * (charWidth + 2) - left - 7) / 2, frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    if (animStep == 0) {
                        drawText(labels[40], tempCount - 6 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (animStep == 1) {
                        drawText(labels[40], 5 + tempCount - 6 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawText(labels[40], tempCount - 6 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (animStep == 0) {
                        drawText(labels[41], tempCount - 2 * (charWidth + 2), frameCounter + 20 + barHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (animStep == 1) {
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
                int currentHp=armyY[0];
                int maxHp=calcBonus(0);
                graphics.setColor(0x3e, 0x02, 0x0a);
                graphics.fillRoundRect(16, frameCounter + 8, 144, lineHeight + 4 - 1, 7, 5);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(34, frameCounter + 39, 106, 6);
                // -127 in armyStrength[0] means there is no description, so labels[32] stands in.
                if (armyStrength[0] == -127) {
                    drawText(labels[32], 88, frameCounter + 9 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawText(descriptions[armyStrength[0]], 88, frameCounter + 9 + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                int barWidth=0;
                int scale;
                // Fixed-point ratio scaled by 1024 makes the bar currentHp / maxHp of 106 pixels
                // without floats. For example, maxHp 200 gives scale 1932, and currentHp 50 then
                // gives 51200 / 1932 = 26 pixels. A scale of 0 (maxHp of 0) leaves the width at 0
                // instead of dividing by zero, and no bar is drawn.
                if((scale=(maxHp*1024/106))!=0) barWidth=(currentHp*1024/scale);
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

                if (armyStrength[0] == -127) {
                    drawText(labels[32], 25, frameCounter + lineHeight + 48, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Each unitLinks entry lists description indexes, and 42 marks an empty slot.
                    // With several slots, an empty one is skipped but still takes its row, leaving
                    // a gap. With a single slot, an empty one shows labels[32].
                    tempCount = unitLinks[armyStrength[0]].length;
                    if (tempCount > 1) {
                        for (loopIndex = 0; loopIndex < tempCount; loopIndex++) {
                            if (unitLinks[armyStrength[0]][loopIndex] != 42) {
                                drawText(descriptions[unitLinks[armyStrength[0]][loopIndex]], 25, frameCounter + lineHeight + 50 + loopIndex * lineHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        tempCount = unitLinks[armyStrength[0]][0];
                        if (tempCount != 42) {
                            drawText(descriptions[tempCount], 25, frameCounter + lineHeight + 50, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawText(labels[32], 25, frameCounter + lineHeight + 50, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;

            case 5:
                if (menuX < 0) {
                    calculateMenuOffset(13, 5);
                }
                textColor = 0xFFFFFF;
                for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                    if (loopIndex != scoreCount) {
                        drawText(labels[13 + loopIndex], 90, frameCounter + 40 + 20 * loopIndex, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // animStep 4 moves the highlight 2 pixels right without changing its width.
                if (animStep == 4) {
                    drawRoundPanel(menuX - 3, frameCounter + 40 + scoreCount * 20, (88 - menuX << 1) + 10);
                } else {
                    drawRoundPanel(menuX - 5, frameCounter + 40 + scoreCount * 20, (88 - menuX << 1) + 10);
                }
                drawText(labels[13 + scoreCount], 90, frameCounter + 40 + 20 * scoreCount, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the two-row box over menuScreen 6's background or over the list menu; dialogState
     * chooses the highlighted row.
     */
    public void drawConfirmBox() {
        if (menuScreen == 6) {
            drawBackground();
        } else {
            drawListMenu();
        }
        if (animStep == 2 && hasBonus) {
            drawTiledBox(132, 60);
        } else {
            drawTiledBox(120, 60);
        }
        // The highlight fits the wider of labels[27] and labels[28] plus 10 pixels, even when
        // labels[26] is shown. dialogState 0 or 1 places it at y 73 or 95.
        cursorPixelX = font.stringWidth(labels[27]);
        byteCount = font.stringWidth(labels[28]);
        // Starting 20 pixels further right and 40 pixels narrower keeps the panel centred on x =
        // 88.
        if (animStep == 2 && !hasBonus) {
            drawRoundPanel(88 - ((cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10) / 2 + 20, 73 + dialogState * 22, (cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10 - 40);
        } else {
            drawRoundPanel(88 - ((cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10) / 2, 73 + dialogState * 22, (cursorPixelX > byteCount ? cursorPixelX : byteCount) + 10);
        }
        textColor = 0xFFFFFF;
        drawText(labels[26 + (hasBonus ? 1 : 0)], 88, 73, Graphics.HCENTER | Graphics.TOP);
        drawText(labels[28], 88, 95, Graphics.HCENTER | Graphics.TOP);
    }
}
