import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas
   implements Runnable, PlayerListener {
 public Midlet midlet;
 public Graphics graphics;
 public Font font;
 public static int lineHeight;
 public static int charWidth;
 public Image arrowSheet;
 public Image arrowSprite;
 public Image portraitSheet;
 public Image[] tileSheets;
 public static int animFrame;
 public static int selectedIndex;
 public int animStep = 0;
 public int screenState;
 public int menuId;
 public int pendingMode;
 public int unitCount;
 public int dialogMode;
 public int dialogType;
 public int[] armyX;
 public byte[][] unitStats;
 public String[] unitNames;
 public String[] labels3;
 public byte[][] flags2;
 public byte[][] armorTable;
 public byte[][] mapData;
 public int dataOffset;
 public byte[][] armyTrails;
 public int cameraX;
 public int cursorX;
 public int cursorY;
 public Unit[] units;
 public String[] labels;
 public String[] hintStrings;
 public int extraPages;
 public int capacity;
 public int idleTicks;
 public int linesPerPage;
 public int textColor;
 public boolean confirmMode;
 public byte[] buffer;
 public int menuIndex;
 public int confirmCursor2;
 public int animTicks;
 public int flipIndex;
 public int cursorIndex;
 public int menuX;
 public int[][] armyRemaining;
 public boolean soundOn;
 public boolean hintsOn;
 public boolean effectsOn = true;
 public int animTicks2;
 public String savedText;
 public String wrapped;
 public int scanY = -1;
 public int touchHitIndex;
 public int menuSel;
 public int pageSize;
 public int choiceIndex;
 public int attackValue;
 public int counter;
 public int[][] cityBuildings;
 public boolean[] achieved;
 public int loopIndex;
 public int loopJ;
 public int tempCount;
 public int attempts;
 public int dataPointer;
 public String cityLabel;
 public int[] bestScore;
 public byte cursorDir;
 public boolean autoAttack;
 public String[] imageKeys = {"sz", "wu", "bp", "bp", "bp", "bp", "wu", "wu", "wu", "wu", "wu", "wu", "wu"};
 private int frameCounter = 0;
 public static int globalCounter;
 public RecordStore recordStore;
 public byte[][] levelData;
 public int actionIndex;
 public int dialogTimer = 0;
 public static short[] queue;

 public void drawTitleMenu() {
  // A negative menuX means the centered left edge must be measured again on this draw.
  if(menuX < 0) {
   centerText(19, 5);
  } 
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[18]) + 24);
  textColor = 0xffffff;
  drawText(labels[18], 88, 12, 0x11);
  

  drawClippedImage(arrowSprite, 13, 72, 0, 0, 62, 62);

  drawClippedImage(arrowSprite, 38, 62, 63, 0, 13, 8);

  drawClippedImage(arrowSprite, 38, 136, 63, 9, 13, 8);

  drawClippedImage(portraitSheet, 17, 76, confirmCursor2 * 52, 0, 52, 52);

 // This keeps animFrame in 0..3.
 animFrame %= 4;
  // Five rows of lineHeight + 4 are centered on y = 100. With lineHeight 12: 100 - 16 * 5 / 2 =
  // 60.
  tempCount = 100 - (lineHeight + 4) * 5 / 2;

 if(animStep == 3) {
  drawRoundPanel(78, (tempCount + 1) + 8 + confirmCursor2 * (lineHeight + 4), menuX +24 );
 } else if(animStep == 0) {
  drawRoundPanel(78, (tempCount + 1) + 1 + 8 + confirmCursor2 * (lineHeight + 4), menuX - 10);
 } else if(animStep == 1 || animStep == 4) {
  drawRoundPanel(78, (tempCount + 1) + 1 + 8 + confirmCursor2 * (lineHeight + 4), menuX + 2);
 } else { 
  drawRoundPanel(78, (tempCount + 1) + 8 + confirmCursor2 * (lineHeight + 4), menuX + 10);
 }
  textColor = 0xffffff;
  

for (loopIndex = 0; loopIndex<=4; loopIndex++)
 drawText(labels[19 + loopIndex], 83, tempCount + loopIndex * (lineHeight + 4) + 2 + 8, 20);
}
        
        

 public void drawConfirmMenu() {
  if(menuX < 0) {
   centerText(74, 2);
  }
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[73]) + 24);
  textColor = 0xffffff;
  drawText(labels[73], 88, 12, 0x11);
  // Shift binds looser than +, so this is (lineHeight + 4) * 2 / 2, which is one row height. The
  // two rows then center on y = 75; with lineHeight 12, tempCount = 59.
  tempCount = (75 - (lineHeight + 4 << 1) / 2);

for (loopIndex = 0; loopIndex < 2; loopIndex++) {

  if(loopIndex == flipIndex) {
  drawRoundPanel(menuX - 5, (tempCount + 1) + (loopIndex * (lineHeight + 4) + 10),  ((88 - menuX) << 1) + 10);
  }
  drawText(labels[74 + loopIndex], 88, tempCount + (loopIndex * (lineHeight + 4) + 11), 0x11);
 } 
}

 public void drawCountMenu() {
  if(menuX < 0) {
   menuX = 88 - font.stringWidth(replacePlaceholder(labels[77], String.valueOf(3)))/2;
  }
  

  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[76]) + 24);
  textColor = 0xffffff;
  drawText(labels[76], 88, 12, 0x11);
  tempCount = (85 - (lineHeight + 4)* 3 / 2);

for (loopIndex = 0; loopIndex < 3; loopIndex++) { 

  // animTicks is the highlighted row; row i offers the count i + 3.
  if(loopIndex == animTicks) {
  drawRoundPanel(menuX - 5, (tempCount + 1) + (loopIndex * (lineHeight + 4) + 10), ((88 - menuX) << 1) + 10);
  }
  drawText(replacePlaceholder(labels[77], String.valueOf(loopIndex + 3)), 88, tempCount + (loopIndex * (lineHeight + 4) + 11), 0x11);
 }
}

 public void drawOptionsMenu() {
  if(menuX < 0) {
   // menuX becomes 88 - widest / 2, the left edge of the widest entry centered on x = 88. The
   // panel width (88 - menuX) * 2 + 10 then adds 5 px on each side.
   menuX = font.stringWidth(unitNames[0]);

   for (loopIndex = 1; loopIndex < 5; loopIndex++){
    tempCount = font.stringWidth(unitNames[loopIndex]);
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
  if(loopIndex == cursorIndex) {
  drawRoundPanel(menuX - 5, (tempCount + 1) + (loopIndex * (lineHeight + 1 + 3) + 12), ((88 - menuX) << 1) + 10);
  }
  drawText(unitNames[loopIndex], 88, tempCount + (loopIndex * (lineHeight + 1 + 3) + 13), 0x11);
 }
}

 public void drawToggleMenu() {
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[2]) + 24);
  textColor = 0xffffff;
  drawText(labels[2], 88, 12, 0x11);
  int colorState = 73;
  int panelWidth;
  if(animStep == 1)
   panelWidth = 112;
  else if(animStep == 2)
   panelWidth = 110;
  else
   panelWidth = 106;
  graphics.setColor(146, 182, 0);
  graphics.drawRoundRect(88 - panelWidth / 2 - 1, 90 - colorState / 2 - 1 + 2, panelWidth + 2, colorState + 3, 9, 9);
  graphics.setColor(36, 0, 0);
  graphics.drawRoundRect(88 - panelWidth / 2, 90 + colorState / 2 - 7 + 2, panelWidth, 9, 9, 9);
  graphics.setColor(182, 73, 85);
  graphics.drawRoundRect(88 - panelWidth / 2, 90 - colorState / 2 + 2, panelWidth, 9, 9, 9);
  graphics.setColor(109, 0, 0);
  graphics.drawRoundRect(88 - panelWidth / 2, 90 - colorState / 2 + 1 + 2, panelWidth, colorState - 1, 9, 9);
  graphics.setColor(73, 0, 0);
  graphics.fillRoundRect(88 - panelWidth / 2 + 1, 90 - colorState / 2 + 2 + 2, panelWidth, colorState - 1, 9, 9);
  // effectsOn selects the focused row: true highlights the sound row and puts the arrows at y 79,
  // false does the same for the hints row at 102.
  if(effectsOn) {
   textColor = 0xffff00;
  } else {
   textColor = 0xffffff;
  }
  if(soundOn)
   drawText(labels[54], 88, 74 + lineHeight / 2, 3);
  else
   drawText(labels[55], 88, 74 + lineHeight / 2, 3);
  if(!effectsOn) {
   textColor = 0xffff00;
  } else {
   textColor = 0xffffff;
  }
  if(hintsOn)
   drawText(labels[56], 88, 97 + lineHeight / 2, 3);
  else
   drawText(labels[57], 88, 97 + lineHeight / 2, 3);
  if(effectsOn) {
   drawClippedImage(arrowSprite, 79 - font.stringWidth(labels[56]) / 2 - 3, 79, 63, 18, 7, 11);

   drawClippedImage(arrowSprite, 90 + font.stringWidth(labels[56]) / 2 + 3, 79, 69, 18, 7, 11);
  }
  else {
   drawClippedImage(arrowSprite, 79 - font.stringWidth(labels[56]) / 2 - 3, 102, 63, 18, 7, 11);

   drawClippedImage(arrowSprite, 90 + font.stringWidth(labels[56]) / 2 + 3, 102, 69, 18, 7, 11);
  }
 }

    // HEADER GRAPHICS

 public void drawHeader() {
  drawTiledBox(176, 180);
  drawTitleBar(10, font.stringWidth(labels[0 + menuIndex]) + 24);
  textColor = 0xffffff;
  drawText(labels[0 + menuIndex], 88, 12, 0x11);
 }

 public void drawPageText() {
  dataPointer = -1;

  // This skips (idleTicks - capacity) whole pages of linesPerPage lines in hintStrings[0], so page
  // numbering continues after the item pages.
  for(loopIndex = 0; loopIndex < idleTicks - capacity; loopIndex++)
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
   cityLabel = hintStrings[0].substring(dataPointer, dataPointer = hintStrings[0].indexOf("&", dataPointer));
   if(animStep == 1)
    drawText(cityLabel, 7, 35 + loopIndex * (lineHeight + 1), 20);
   else
   if(animStep == 2)
    drawText(cityLabel, 9, 35 + loopIndex * (lineHeight + 1), 20);
   else
   if(animStep == 3)
    drawText(cityLabel, 12, 35 + loopIndex * (lineHeight + 1), 20);
   else
   if(animStep == 4)
    drawText(cityLabel, 10, 35 + loopIndex * (lineHeight + 1), 20);
   else
    drawText(cityLabel, 15, 35 + loopIndex * (lineHeight + 1), 20);
  }

  cityLabel = null;
 }

 public void drawPageIndicator() {
  drawText(new StringBuffer().append("(").append(idleTicks + 1).append("/").append(extraPages + capacity).append(")").toString(), 88, 180 - (lineHeight - 1), 17);
  if(idleTicks > 0)
   drawClippedImage(arrowSprite, 51, 180 - (lineHeight - 6), 63, 18, 7, 11);
  // The arrows are hidden on the first and last page.
  if(idleTicks < (extraPages + capacity) - 1)
   drawClippedImage(arrowSprite, 118, 180 - (lineHeight - 6), 69, 18, 7, 11);
 }

 public void drawPageItems() {
  if(idleTicks < capacity - 1) {
   if(menuX < 0) {
   menuX = font.stringWidth(hintStrings[1 + idleTicks * linesPerPage]);

   for (loopIndex = 1; loopIndex <= linesPerPage; loopIndex++){
    tempCount = font.stringWidth(labels[1 + idleTicks * linesPerPage + loopIndex]);
    if (tempCount > menuX)
    menuX = tempCount;
    }
    menuX = 88 - menuX / 2;
   }

// Each item page takes 6 consecutive entries after index 0. Page 2 draws hintStrings[13..18].
for (loopIndex = 0; loopIndex < 6; loopIndex++){
  if(animStep == 1)
   drawText(hintStrings[1 + (idleTicks * 6) + loopIndex], 7, 35 + loopIndex * (lineHeight + 1), 20);
  else
  if(animStep == 2)
   drawText(hintStrings[1 + (idleTicks * 6) + loopIndex], 9, 35 + loopIndex * (lineHeight + 1), 20);
  else
  if(animStep == 3)
   drawText(hintStrings[1 + (idleTicks * 6) + loopIndex], 12, 35 + loopIndex * (lineHeight + 1), 20);
  else
  if(animStep == 4)
   drawText(hintStrings[1 + (idleTicks * 6) + loopIndex], 10, 35 + loopIndex * (lineHeight + 1), 20);
  else
   drawText(hintStrings[1 + (idleTicks * 6) + loopIndex], 15, 35 + loopIndex * (lineHeight + 1), 20);
 }
   } else {
   dataPointer = -1;

   for(loopIndex = 0; loopIndex < linesPerPage; loopIndex++)
   {
    dataPointer++;
    cityLabel = hintStrings[37].substring(dataPointer, dataPointer = hintStrings[37].indexOf("&", dataPointer));
    if(animStep == 1)
     drawText(cityLabel, 7, 35 + loopIndex * (lineHeight + 1), 20);
    else
    if(animStep == 2)
     drawText(cityLabel, 9, 35 + loopIndex * (lineHeight + 1), 20);
    else
    if(animStep == 3)
     drawText(cityLabel, 12, 35 + loopIndex * (lineHeight + 1), 20);
    else
    if(animStep == 4)
     drawText(cityLabel, 10, 35 + loopIndex * (lineHeight + 1), 20);
    else
     drawText(cityLabel, 15, 35 + loopIndex * (lineHeight + 1), 20);
   }
  }
 }

 public void drawStartMenu() {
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
  if(cursorDir > -1 && cursorDir < 5)
    drawRoundPanel(33, 62 + cursorDir * (lineHeight + 3), 110);

for (loopIndex = 0; loopIndex < 5; loopIndex++) {
  drawText(String.valueOf(loopIndex + 1), 53, 63 + loopIndex * (lineHeight + 3), 17);

  drawText(String.valueOf(bestScore[loopIndex]), 123, 63 + loopIndex * (lineHeight + 3), 17);
 

 }
}

// ----- DIALOG DISPLAYS
 public void drawTextBox() {
  if(savedText == null || tileSheets == null) return;
  int boxY = 14;
  // This is the number of 10 px middle tiles, rounded up. Example: 4 lines with lineHeight 12
  // gives 56 px, so 6 tiles and a boxHeight of 71.
  attempts = (animTicks2 *(lineHeight + 2))/ 10 + (((animTicks2 *(lineHeight + 2)) % 10) > 0?1:0);
  int boxHeight = attempts * 10 + 11;
  fillScreen(0);
  drawFrame();
  
 graphics.drawImage(tileSheets[0], 88, boxY - 14, 17);

for (loopIndex = 0; loopIndex < attempts; loopIndex++) 
  graphics.drawImage(tileSheets[1], 88, boxY + loopIndex * 10, 17);
 
  graphics.drawImage(tileSheets[2], 88, boxY + boxHeight - tileSheets[2].getHeight(), 17);

  textColor = 0x3c0103;
  dataPointer = -1;
  for(loopIndex = 0; loopIndex < animTicks2; loopIndex++)
  {
   dataPointer++;
   cityLabel = savedText.substring(dataPointer, dataPointer = savedText.indexOf("&", dataPointer));
   drawText(cityLabel, 34, boxY + 1 + loopIndex * (lineHeight + 2), 20);
  }

  textColor = 0xffffff;
 }

 public void drawDialog2() {
  if(savedText == null || screenState != 33 && screenState != 34)
   return;
  // This centers animTicks2 rows on y = 90 and clamps at the top edge. Example: 5 rows with
  // lineHeight 12 gives 90 - 28 - 7 - 8 = 47, then 50 after the +3.
  int boxTop = Math.max(0, 90 - (animTicks2 / 2) * (lineHeight + 2) -  (animTicks2 % 2) * (lineHeight + 2) / 2 - 8);
  boxTop += 3;
  // The box is capped at 180 px, the height used for the whole screen here.
  int boxHeight = Math.min(180, animTicks2 * (lineHeight + 2) + 11);
cityLabel="";

  
  if(confirmMode) {
   menuX = Math.max(font.stringWidth(labels[46]), font.stringWidth(labels[47])) + 10;
  } else
  {
   menuX = Math.max(font.stringWidth(labels[30]), font.stringWidth(labels[31])) + 10;
  }
  // Redraw the screen that lies beneath the dialog
  switch(menuId) {
   case 7:
   drawListMenu();
   break;

  case 14: 
   fillScreen(0);
   drawFrame();

    break;
    
    case 25: 
   fillScreen(0);
   paintPanel();

    break;
    
    
   case 31: 

switch(pendingMode) {

  case 1: 
  case 7: 
  fillScreen(0);
  drawOptionList();
     break;
     
    case 2: 
    fillScreen(0);
    dialogType=1;
    menuX=-1;
   drawDialog();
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
  
  if(menuId == 25 && (menuSel == 1)) {
   tempCount = computeUnitCost();

  cityLabel = String.valueOf(tempCount);
  int digitCount = cityLabel.getBytes().length;
   
   // At 1,000,000 and above only the millions are shown, followed by the text after '%' in
   // labels[37]. Below that a single comma goes before the last three digits: 12345 becomes
   // "12,345".
   if(tempCount >= 1000000)
   cityLabel = new StringBuffer().append(String.valueOf((tempCount / 1000000))).append(labels[37].substring(labels[37].indexOf("%") + 1)).toString();
   else 
   if(digitCount>3) {  
     cityLabel = new StringBuffer().append(cityLabel.substring(0, digitCount - 3)).append(",").append(cityLabel.substring(digitCount - 3)).toString();
    }
   drawText(new StringBuffer().append(labels[44]).append(cityLabel).toString(), 26, boxTop + 5, 20);
   

   cityLabel = String.valueOf(armyX[0]);
   digitCount = cityLabel.getBytes().length;
   
   if(armyX[0]>= 1000000)
   cityLabel = new StringBuffer().append(String.valueOf((armyX[0] / 1000000))).append(labels[37].substring(labels[37].indexOf("%") + 1)).toString();
   else
   if(digitCount>3) {
    cityLabel = new StringBuffer().append(cityLabel.substring(0, digitCount - 3)).append(",").append(cityLabel.substring(digitCount - 3)).toString();
   }

    drawText(new StringBuffer().append(labels[45]).append(cityLabel).toString(), 26, boxTop + 5 + (lineHeight + 2), 20);
   int textPos = -1;
 
 for(loopIndex = 0; loopIndex < animTicks2; loopIndex++)
   {
   cityLabel = this.savedText.substring(++textPos, textPos = savedText.indexOf("&", textPos));
   drawText(cityLabel, 21, boxTop + (2 + loopIndex) * (lineHeight + 2) + 10, 20);
   if(cityLabel.equals(" "))
    break;
   }

   // The two choices are drawn only when armyX[0] covers the cost.
   if(armyX[0]>= tempCount) {
   drawText(labels[30], 26, boxTop + 12 + (2 + loopIndex) * (lineHeight + 2), 20);

  drawText(labels[31], 26, boxTop + 12 + (2 + loopIndex + 1) * (lineHeight + 2), 20);

   drawRoundPanel(21, boxTop + 12 + (2 + loopIndex + choiceIndex)  * (lineHeight + 2), menuX);

  drawText(labels[30 + choiceIndex], 26, boxTop + 12 + (2 + loopIndex + choiceIndex) * (lineHeight + 2), 20);
  } 
  return;
 
}

 
  int textPos = -1;
  for(loopIndex = 0; loopIndex < animTicks2; loopIndex++)
  {
   cityLabel = this.savedText.substring(++textPos, textPos = savedText.indexOf("&", textPos));
   drawText(cityLabel, 21, boxTop + 5 + loopIndex * (lineHeight + 2), 20);
   if(cityLabel.equals(" "))
    break;
  }

  if(confirmMode)
  {
  drawText(labels[46], 26, boxTop + 12 + loopIndex * (lineHeight + 2), 20);

  drawText(labels[47], 26, boxTop + 12 + (loopIndex + 1) * (lineHeight + 2), 20);
   
   drawRoundPanel(21, boxTop + 12 + (loopIndex + choiceIndex)  * (lineHeight + 2), menuX);

  drawText(labels[46 + choiceIndex], 26, boxTop + 12 + (loopIndex + choiceIndex) * (lineHeight + 2), 20);
   
  } else
  if(menuId == 31 && (dialogMode == 6 || dialogMode == 1) || (menuId == 25 && menuSel == 3) || menuId == 7)
  {
   drawText(labels[30], 26, boxTop + 12 + loopIndex * (lineHeight + 2), 20);

  drawText(labels[31], 26, boxTop + 12 + (loopIndex + 1) * (lineHeight + 2), 20);

   drawRoundPanel(21, boxTop + 12 + (loopIndex + choiceIndex)  * (lineHeight + 2), menuX);

  drawText(labels[30 + choiceIndex], 26, boxTop + 12 + (loopIndex + choiceIndex) * (lineHeight + 2), 20);
   
  }
 }

 // Cost of bringing the selected unit back to its full value; doubled when its value is used up.
 public int computeUnitCost() {
  int v=0;

  if(units[selectedIndex].category == 0) {
				int index = 
				units[selectedIndex].typeIndex;
    int amount = unitStats[index][3] * 10 - units[selectedIndex].condition;
    
    

    if(amount<0)amount=0;
    
    // The cost grows faster than linearly with the missing amount. Example: amount 20 gives 20 *
    // 60 / 20 = 60, and amount 40 gives 160.
    v=(amount * (40 + amount))/20;
    
   }

  if(units[selectedIndex].category == 1) {
   v=((flags2[units[selectedIndex].typeIndex][1] * 10) - units[selectedIndex].condition) << 1;
   }
  if(units[selectedIndex].category == 2) {
   v=((armorTable[units[selectedIndex].typeIndex][1] * 100) - units[selectedIndex].condition) << 2;
   }

  if(units[selectedIndex].condition<=0) v+= v;

  // A condition above the full value would give a negative cost; it is clamped to 0. Categories
  // other than 0 to 2 also cost 0.
  if(v < 0) v=0; 

  return v;
 }

 // Pays computeUnitCost() and resets the selected unit to its full value.
 public void sellUnit() {
 tempCount=0;
 if(units[selectedIndex].category == 0) {
  tempCount=unitStats[units[selectedIndex].typeIndex][3] * 10;
  }
 if(units[selectedIndex].category == 1) 
  tempCount=flags2[units[selectedIndex].typeIndex][1] * 10;
 if(units[selectedIndex].category == 2) 
  tempCount=armorTable[units[selectedIndex].typeIndex][1] * 100;
   
  
  // The unit must be charged before its condition is reset, because computeUnitCost() reads
  // condition and would return 0 for a restored unit.
  armyX[0]  -= computeUnitCost(); 
  // The full value always fits a short, since a byte stat times 100 is at most 12700.
  units[selectedIndex].condition = (short)tempCount;
  
 }

 private void removeUpgrade() {
  
  tempCount = 0;

// This finds the actionIndex-th set upgrade, counting from 0. actionIndex must be below the number
// of set slots, or loopIndex ends at 13.
for (loopIndex = 0; loopIndex < 13; loopIndex++) {

 if(units[selectedIndex].upgrades[loopIndex]) { 
  if(tempCount == actionIndex)
  break;
   tempCount++;
  } 
 }
  armyX[0] += refundValue(selectedIndex, loopIndex);
  

  dialogTimer = 0;

  // dialogTimer is recounted as the number of set upgrade slots.
  for(loopIndex = 0; loopIndex < 13; loopIndex++)
        if(units[selectedIndex].upgrades[loopIndex])
       dialogTimer++;

  // Moving the selection back one keeps it on an existing entry after the list shrinks, and it
  // never goes below 0.
  if(--actionIndex < 0) { actionIndex = 0;}

 }

/*_______________________________WRAPTEXT FUNCTION*/

	// Splits s into lines that fit width, each closed by " &"; a '|' forces a line break.
	public int wrapText(String s, boolean poly, int width) {
    attempts = 0;
    int lent = 0;
    int len = s.length();
    boolean flag = false;
    wrapped = "";
    
    // The character budget is width / charWidth rounded up. Example: width 150 and charWidth 7
    // give 22.
    int chunkLen = width / charWidth;
    if((width %charWidth) > 0) chunkLen++;   
    do {
    for(int idx = 0; idx < linesPerPage; idx++)
    {
     if(lent + chunkLen < len)
     {
      cityLabel = s.substring(lent, lent + chunkLen);
      // Only a '|' after the first character of the chunk cuts the line here. A '|' right at lent
      // is stepped over by 709 after the line is built.
      if(cityLabel.indexOf("|", 0) > 0)
      {
       wrapped = new StringBuffer().append(wrapped).append(s.substring(lent, lent = s.indexOf("|", lent))).append(" &").toString();
       lent++;
      } else
      {
      lent += chunkLen;
      for(; font.stringWidth(cityLabel) < width - charWidth; lent++)
      {
       // Clamping to len - 2 keeps the later charAt(lent) reads inside s, so the last two
       // characters of s are never added by this loop.
       if(lent > len - 2)
       {
        lent = len - 2;
        break;
       }
       char c;
       if((c = s.charAt(lent))== '|')
        break;
        
       cityLabel = new StringBuffer().append(cityLabel).append(c).toString();
      }

      int k = cityLabel.length();
      
      if(s.charAt(lent) != ' ')
      {
       for(int j = 0; j < cityLabel.length(); j++)
       {
        // When the line would end inside a word, cut back to the last space and move lent back by
        // the dropped characters plus that space. Example: "go to the cas" (13 chars) loses "cas"
        // and the space, so j ends at 4 and lent moves back 4, onto the space, which 709 then
        // skips, so the next line starts with "cas...". With no space in the line it stays hard
        // cut at the width.
        if(cityLabel.charAt(--k) == ' ')
        {
         cityLabel = cityLabel.substring(0, k);
         j++;
         lent -= j;
         break;
        }
       }

      }
      wrapped = new StringBuffer().append(wrapped).append(cityLabel).append(" &").toString();
      }
      // One space or '|' between lines is consumed so the next line does not start with it.
      if(s.charAt(lent) == ' ' || s.charAt(lent) == '|') lent++;
      attempts++;
     } else
     {
      cityLabel = s.substring(lent);
      if(cityLabel.indexOf("|", 0) > 0)
      {
       wrapped = new StringBuffer().append(wrapped).append(s.substring(lent, lent = s.indexOf("|", lent))).append(" &").toString();
       idx++;
       attempts++;
       lent++;
      }
      if(lent < len - 2)
      {
       // s must end with an '&' after lent. indexOf would give -1 otherwise and substring would
       // throw; the loop test at 735 also reads charAt(lent).
       wrapped = new StringBuffer().append(wrapped).append(s.substring(lent, lent = s.indexOf("&", lent))).append(" &").toString();
       idx++;
       attempts++;
      }
      // This pads the last page with blank " " lines so wrapped always holds whole pages of
      // linesPerPage lines. The readers in drawDialog2 stop at the first such " " line.
      for(int l = idx; l < linesPerPage; l++)
       wrapped = new StringBuffer().append(wrapped).append(" &").toString();

      flag = true;
      break;
     }
    }

    } while(!flag && s.charAt(lent) != '&');

    // A final " &" closes the text after the last page.
    wrapped = new StringBuffer().append(wrapped).append(" &").toString();
    // The count covers text lines only, not the blank padding lines.
    return attempts;
   }

}
