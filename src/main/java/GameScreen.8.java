import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable,PlayerListener {
  
  public Graphics graphics;
  public static int charWidth;
  public Image iconSheet;
  public Image imgBeam;
  public short[] cooldownTimers;
  public static int gameState;
  public static int selectedIndex;
  public boolean fastMode;
  public int animStep = 0;
  public int mapWidth;
  public int mapHeight;
  public int mainMenu;
  public int menuId;
  public int cityCapacity;
  public int[] armyX;
  public int[] intData;
  public String[] textList;
  public String[][] unitNames2;
  public byte[] mapData;
  public byte[][] itemData;
  public byte[][] defenseTable;
  public byte[][] attackMods;
  public byte[][] moveMods;
  public byte[][] byteTable;
  public String[] nameList;
  public byte[][] byteGrid;
  public int count;
  public String[] techNames;
  public byte[][] byteMatrix;
  public int total;
  public Unit[] units2;
  public City[] units;
  public Civilization[] players;
  public String[] labels;
  public String[] messages;
  public int[] intList;
  public boolean autoEnd;
  public int textColor;
  public byte[][] tileMap;
  public long timeStamp;
  public int[] counts2;
  public int[][] indexLists;
  public boolean toggled;
  public String message;
  public int currentIndex = -1;
  public int[][] intGrid;
  public boolean aggressiveMode;
  public int menuSel;
  public int offset;
  public int attackValue;
  public int defenseValue;
  public int accuracy;
  public int amount;
  public byte[] byteData;
  public int[][] intMatrix;
  public int fadeTicks;
  public int outter;
  public int clipper;
  public int scratchValue;
  public int counter;
  public int digits;
  public int perRow;
  public int step;
  public String cityLabel;
  public boolean ready;
  public static int titleTick;
  public RecordStore recordStore;
  private Player[] sounds = new Player[trackNames.length];
  public byte[] barSizes = {22, 1, 21, 21};
  public int lastKey = -2000;
  public boolean paused = false;
  public static int frameCount;

// begin method group with void(int)handleCommand
  public void handleCommand(int command)
  {
    int slotInUse=0;
    fastMode=false;
    byte player = units2[selectedIndex].owner;
    switch (command) {
      case 0:
        if (!hasMapFlag(32, units2[selectedIndex].x, units2[selectedIndex].y)) {
          if (counts2[player] >= cityCapacity) {
            if (player == 0) {
              menuId = 14;
              message= messages[15];
              finishMessage(1);
            }
            return;
          }
          // -127 marks "no free slot". Only the first 30 city slots are searched.
          int i = -127;					//Pick an unused city slot
          for (int k=0;k<30;k++){
            if (!units[k].used){i=k;break;}
          }
          if (i!=-127){
            setMapFlag(32,units2[selectedIndex].x, units2[selectedIndex].y);
            indexLists[player][counts2[player]]=i;
            units[i].cultureId = players[player].cultureId;
            // The name index cycles through 10 names and the suffix counts completed cycles. For
            // example, citiesFounded 23 gives name 3 with suffix 2, so the label is that name
            // followed by "3".
            units[i].nameIndex = (byte)(players[player].citiesFounded%10);
            units[i].nameSuffix=0;
            if (players[player].citiesFounded>=10){
              units[i].nameSuffix = (byte)(players[player].citiesFounded/10);
            }
            players[player].citiesFounded++;
            units[i].x = units2[selectedIndex].x;
            units[i].y = units2[selectedIndex].y;
            units[i].owner = (short)player;
            units[i].used = true;
            units[i].grade = (byte)cityGrade(i);
            cityLabel = unitNames2[units[i].cultureId][units[i].nameIndex];
            if (units[i].nameSuffix>0) cityLabel+=(units[i].nameSuffix+1);
            // counts2 is still the pre-founding count here, so only a player's first city becomes
            // the capital.
            if (counts2[player]==0){	//make the capital
              units[i].flags[10] = true;
              players[player].capitalX = units2[selectedIndex].x;
              players[player].capitalY = units2[selectedIndex].y;
            }
            if (player==0){
              menuId = 14;
              message = replacePlaceholder(messages[5], cityLabel);
              // A negative fadeTicks is shown as BC with its absolute value, so -3000 becomes "BC
              // 3000".
              message = replacePlaceholder(message, (fadeTicks<0?"BC":"AD")+" "+Math.abs(fadeTicks));
              finishMessage(0);
            }
            // The count grows only after the capital test and the message above.
            counts2[player]++;
            setMapFlag(256,units[i].x,units[i].y);
            setMapTile((short)i,units[i].x,units[i].y);
            slotInUse = findBestStep(i);
            // The city starts with one worked tile. If no tile is available, that citizen is
            // counted as idle instead.
            units[i].workedTiles=1;
            if (slotInUse==-127){
              units[i].workedTiles--;
              units[i].idlePop++;
            }else{
              // The worked tile is a slot in the 5x5 square centred on the city: dx = slot%5-2, dy
              // = slot/5-2. For example, slot 7 gives dx 0 and dy -1. Only x wraps by mapWidth; y
              // is used as computed.
              setMapFlag(256,(units[i].x-2+slotInUse%5)%mapWidth,units[i].y-2+slotInUse/5);
              setMapTile((short)i,(units[i].x-2+slotInUse%5)%mapWidth,units[i].y-2+slotInUse/5);
            }
            units[i].population=1;
            units[i].progress=0;
            units[i].used=true;
            // The settler is released while selectedIndex still names it. After this,
            // selectedIndex is reused for the new city slot.
            if (units2[selectedIndex].type==9)//discard when consumed
              releaseUnit(selectedIndex);
            gameState=-127;
            selectedIndex=i;
            fastMode=false;
            return;
          }
        }
        break;
      case 1:
        if (!hasMapFlag(2, units2[selectedIndex].x, units2[selectedIndex].y)){
          int tileItem = getTileCost(units2[selectedIndex].x, units2[selectedIndex].y);
          // A tile whose cost appears in itemData can always take order 1. Any other tile also
          // needs water or irrigation nearby.
          for (int k=0;k<6;k++) if (itemData[k][0]==tileItem){slotInUse=1;break;}
          if (slotInUse==0 && !hasEnemyNear(units2[selectedIndex].x, units2[selectedIndex].y))
          {
            if (units2[selectedIndex].owner==0){
              menuId = mainMenu;
              message= messages[16];
              finishMessage(1);
            }
            return;
          }
          // slotInUse may already be 1 from the itemData check, which lets terrain conversion
          // tiles through as well.
          for (int k=0;k<10;k++) if (attackMods[k*5][0]==tileItem){slotInUse=1;break;}
          if (slotInUse!=0){
            int inClusterCount;
            // cooldownTimers holds the unit indices found on this tile, and the count says how
            // many are valid. Joining a type 9 unit already doing order 1 halves its remaining
            // turns and gives this unit the same value, so 5 turns become 2 for both. A type 9
            // unit doing order 2 here blocks order 1 entirely.
            if ((inClusterCount = collectUnitsAt(units2[selectedIndex].x, units2[selectedIndex].y))>1){//scan tile for matching units
              for (int m=0;m<inClusterCount;m++)
              {
                if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==2)
                  return;
                if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==1)
                {
                  units2[selectedIndex].order=1;
                  units2[cooldownTimers[m]].orderTurns/=2;
                  units2[selectedIndex].orderTurns = units2[cooldownTimers[m]].orderTurns;
                  finishAction();
                  return;
                }
              }
            }
            units2[selectedIndex].order=1;
            units2[selectedIndex].orderTurns=5;
            finishAction();
            return;
          }
        }
        break;
      case 2:
        if (!hasMapFlag(1024, units2[selectedIndex].x, units2[selectedIndex].y)){
          int tileItem = getTileCost(units2[selectedIndex].x, units2[selectedIndex].y);
          for (int k=0;k<6;k++) if (moveMods[k*5][0]==tileItem){slotInUse=1;break;}
          for (int k=0;k<8;k++) if (defenseTable[k][0]==tileItem){slotInUse=1;break;}
          if (slotInUse!=0){
            int inClusterCount;
            if ((inClusterCount = collectUnitsAt(units2[selectedIndex].x, units2[selectedIndex].y))>1){//scan tile for matching units
              for (int m=0;m<inClusterCount;m++){
                // This is the mirror of order 1: a type 9 unit irrigating here blocks order 2, and
                // one already on order 2 shares and halves its turns.
                if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==1)
                  return;
                if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==2){
                  units2[selectedIndex].order=2;
                  units2[cooldownTimers[m]].orderTurns/=2;
                  units2[selectedIndex].orderTurns = units2[cooldownTimers[m]].orderTurns;
                  finishAction();
                  return;
                }
              }
            }
            units2[selectedIndex].order=2;
            units2[selectedIndex].orderTurns=5;
            finishAction();
            return;
          }
        }
        break;
      case 3:
        if (!hasMapFlag(16, units2[selectedIndex].x, units2[selectedIndex].y)){
          int tileItem;
          // Tiles with cost 19 or 20 accept order 3 only once isRevealed(owner, 3) holds. Order 3
          // takes 2 turns, and no other order blocks it.
          if ((tileItem = getTileCost(units2[selectedIndex].x, units2[selectedIndex].y))!=19&&tileItem!=20||isRevealed(units2[selectedIndex].owner, 3, false)){
            int inClusterCount;
            if ((inClusterCount = collectUnitsAt(units2[selectedIndex].x, units2[selectedIndex].y))>1){//scan tile for matching units
              for (int m=0;m<inClusterCount;m++){
                if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==3){
                  units2[selectedIndex].order=3;
                  units2[cooldownTimers[m]].orderTurns/=2;
                  units2[selectedIndex].orderTurns = units2[cooldownTimers[m]].orderTurns;
                  finishAction();
                  return;
                }
              }
            }
            units2[selectedIndex].order=3;
            units2[selectedIndex].orderTurns=2;
            finishAction();
            return;
          }
          if (units2[selectedIndex].owner==0){
            menuId = mainMenu;
            message= messages[20];
            finishMessage(1);
          }
          return;
        }
        break;
      case 4:
        if (!isRevealed(units2[selectedIndex].owner, 9, false)){
          menuId=mainMenu;
          message=replacePlaceholder(messages[29], null);
          message=replacePlaceholder(message, null);
          finishMessage(1);
          return;
        }
        if (!hasMapFlag(4, units2[selectedIndex].x, units2[selectedIndex].y)){
          int inClusterCount;
          if ((inClusterCount = collectUnitsAt(units2[selectedIndex].x, units2[selectedIndex].y))>1){//scan tile for matching units
            for (int m=0;m<inClusterCount;m++){
              if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==4){
                units2[selectedIndex].order=4;
                units2[cooldownTimers[m]].orderTurns/=2;
                units2[selectedIndex].orderTurns = units2[cooldownTimers[m]].orderTurns;
                finishAction();
                return;
              }
            }
          }
          units2[selectedIndex].order=4;
          units2[selectedIndex].orderTurns=5;
          finishAction();
          return;
        }
        break;
      case 6:
        if (player==0){
          aggressiveMode=true;
          fastMode=false;
          setPending(11,14);
          return;
        }
        break;
      case 7:
        if (!hasMapFlag(8, units2[selectedIndex].x, units2[selectedIndex].y)){
          // Order 7 needs the flag 16 improvement already present on the tile.
          if (!hasMapFlag(16, units2[selectedIndex].x, units2[selectedIndex].y)){
            menuId=mainMenu;
            message=messages[32];
            finishMessage(1);
            return;
          }
          if (!isRevealed(0, 33, false)){
            menuId=mainMenu;
            message=replacePlaceholder(messages[29], techNames[33]);
            message=replacePlaceholder(message, techNames[33]);
            finishMessage(1);
            return;
          }
          int inClusterCount;
          if ((inClusterCount = collectUnitsAt(units2[selectedIndex].x, units2[selectedIndex].y))>1){//scan tile for matching units
            for (int m=0;m<inClusterCount;m++){
              if (units2[cooldownTimers[m]].type==9&&units2[cooldownTimers[m]].order==7){
                units2[selectedIndex].order=7;
                units2[cooldownTimers[m]].orderTurns/=2;
                units2[selectedIndex].orderTurns = units2[cooldownTimers[m]].orderTurns;
                finishAction();
                return;
              }
            }
          }
          units2[selectedIndex].order=7;
          units2[selectedIndex].orderTurns=5;
          finishAction();
          return;
        }
        break;
      case 8:
        if (hasMapFlag(32, units2[selectedIndex].x, units2[selectedIndex].y)){
          int enemyID = getTileOwner(units2[selectedIndex].x, units2[selectedIndex].y);//city on this tile
          // Population is capped at 10 here. A citizen that finds no tile goes to idlePop, then to
          // overflowPop, and each of those stays at most 8.
          if (units[enemyID].population<10){
            units[enemyID].population++;
            int tile;
            if ((tile = findBestStep(enemyID))==-127){
              if (units[enemyID].idlePop<8) units[enemyID].idlePop++;
              else if (units[enemyID].overflowPop<8) units[enemyID].overflowPop++;
            }
            else {
              units[enemyID].workedTiles++;
              setMapFlag(256,(units[enemyID].x-2+tile%5)%mapWidth,units[enemyID].y-2+tile/5);
              setMapTile((short)enemyID,(units[enemyID].x-2+tile%5)%mapWidth,units[enemyID].y-2+tile/5);
            }
            releaseUnit(selectedIndex);
            if (autoEnd){
              setPending(3,0);
              return;
            }
            setPending(4,0);
            return;
          }
        }
        break;
      case 9:
        if (hasMapFlag(32, units2[selectedIndex].x, units2[selectedIndex].y)){
          int enemyID = getTileOwner(units2[selectedIndex].x, units2[selectedIndex].y);//city on this tile
          slotInUse = findEmptyItemSlot(enemyID);//check for open slot
          int newDefender = findSlotOwner(selectedIndex);
          // -127 means there is no city or no free support slot, and -128 means no city currently
          // supports the unit. The new slot is filled before the old one is cleared.
          if (enemyID!=-127&&slotInUse!=-127&&newDefender!=-128){
            units[enemyID].supported[slotInUse]=(short)selectedIndex;
            slotInUse = findItemSlot(newDefender, selectedIndex);
            units[newDefender].supported[slotInUse]=-127;
            finishAction();
            return;
          }
        }
        break;
      case 10:
        units2[selectedIndex].order=10;
        units2[selectedIndex].orderTurns=0;
        finishAction();
        return;
      case 11:
        releaseUnit(selectedIndex);
        if (autoEnd){
          setPending(3,0);
          return;
        }
        setPending(4,0);
        return;
      case 12:
        {
          if (hasMapFlag(32, units2[selectedIndex].x, units2[selectedIndex].y)){
            int enemyID = getTileOwner(units2[selectedIndex].x, units2[selectedIndex].y);//city on this tile
            slotInUse=-127;
            // Garrison slots hold -127 when empty. The order check stops a unit already in order
            // 12 from taking a second slot.
            for (int m=0;m<10;m++) if (units[enemyID].garrison[m]==-127){slotInUse=m;break;}
            if (slotInUse!=-127&&units2[selectedIndex].order!=12){
              units[enemyID].garrison[slotInUse]=(short)selectedIndex;
              units2[selectedIndex].visible=false;
              units2[selectedIndex].order=12;
              int newDefender=selectedIndex;
              finishAction();
              // finishAction may move selectedIndex through selectTarget, so the unit index is
              // captured first. That way the garrisoned unit is the one reactivated.
              units2[newDefender].active=true;
              return;
            }
            break;
          }
          units2[selectedIndex].order=12;
          int newDefender=selectedIndex;
          finishAction();
          units2[newDefender].active=true;
          break;
        }
      default:
        break;
    }
  }
// end method group with void(int)handleCommand

  public boolean hasEnemyNear(int x, int y){
    // The search covers the 3x3 block around (x, y). Columns wrap and rows are clamped at 0. Rows
    // at or past mapHeight are skipped.
    for (int N=-1;N<2;N++){//look for water or an irrigated tile next to the given one
      for (int S=-1;S<2;S++){
        int c1=wrapX(x+N);
        int c2;
        if ((c2=Math.max(y+S,0))<mapHeight){
          if (hasMapFlag(2, c1, c2)) return true;
          int tileItem = getTileCost(c1, c2);
          if (N!=2&&(tileItem==16||tileItem==3)||tileItem==19||tileItem==20||tileItem==15) return true;
          // A city in the block widens the search to the 3x3 around that city tile, so the reach
          // becomes up to two tiles from (x, y).
          if (hasMapFlag(32, c1, c2)){//a city extends the reach by one tile
            for (int n=-1;n<2;n++){
              for (int s=-1;s<2;s++){
                int c3=wrapX(x+N+n);
                int c4;
                if ((c4=Math.max(y+S+s,0))>=mapHeight) break;
                if (hasMapFlag(2, c3, c4)) return true;
                int tileItem2 = getTileCost(c3, c4);
                if (N!=2&&(tileItem2==16||tileItem2==3)||tileItem2==19||tileItem2==20||tileItem2==15) return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * The unit is deactivated before selectTarget runs, so it is not picked again. Only player 0
   * gets a new selection.
   */
  public void finishAction(){
    fastMode=false;
    units2[selectedIndex].active=false;
    gameState=-127;
    if (units2[selectedIndex].owner==0)
      selectTarget(true);
  }

// begin method group with void(int)executeOrder
  public void executeOrder(int i)
  {
    switch (units2[i].order){
      case 1:
        {
          int slotInUse=0;
          scratchValue=getTileCost(units2[i].x, units2[i].y);
          for (int j=0;j<10;j++) if (attackMods[j*5][0]==scratchValue){slotInUse=1;break;}
          if (slotInUse!=0){
            // Flags 2 and 1024 exclude each other; setting one clears the other.
            if (hasMapFlag(1024, units2[i].x, units2[i].y)) clearMapFlag(1024, units2[i].x, units2[i].y);
            setMapFlag(2, units2[i].x, units2[i].y);
            return;
          }
          int converted=0;
          // Column 1 of a matching itemData row is an index into mapData, and that value replaces
          // the terrain byte.
          for (int j=0;j<6;j++) if (itemData[j][0]==scratchValue){scratchValue=itemData[j][1];converted=1;break;}
          if (converted!=0){//change the terrain
            tileMap[units2[i].x][units2[i].y]=mapData[scratchValue];
            return;
          }
          break;
        }
      case 2:
        {
          int slotInUse=0;
          scratchValue=getTileCost(units2[i].x, units2[i].y);
          for (int j=0;j<6;j++) if (moveMods[j*5][0]==scratchValue){slotInUse=1;break;}
          if (slotInUse!=0){
            if (hasMapFlag(2, units2[i].x, units2[i].y)) clearMapFlag(2, units2[i].x, units2[i].y);
            setMapFlag(1024, units2[i].x, units2[i].y);
            return;
          }
          int converted=0;
          // This is the same conversion as order 1, but driven by defenseTable.
          for (int j=0;j<8;j++) if (defenseTable[j][0]==scratchValue){scratchValue=defenseTable[j][1];converted=1;break;}
          if (converted!=0){//change the terrain
            tileMap[units2[i].x][units2[i].y]=mapData[scratchValue];
            return;
          }
          break;
        }
      case 3:
        setMapFlag(16, units2[i].x, units2[i].y);
        return;
      case 4:
        setMapFlag(4, units2[i].x, units2[i].y);
        return;
      case 7:
        setMapFlag(8, units2[i].x, units2[i].y);
        return;
      case 10:
        if (hasMapFlag(32, units2[i].x, units2[i].y)){//a city is here
          clipper=getTileOwner(units2[i].x, units2[i].y);
          // Below 22 population, one placed citizen is removed first. That is a worked tile if
          // findPathToUnit finds one, or else a bonus, overflow or idle citizen, in that order.
          if (units[clipper].population<22){
            scratchValue = findPathToUnit(clipper);
            if (scratchValue==-127){
              if (units[clipper].bonusPop>0){
                units[clipper].bonusPop--;
              }
              else if (units[clipper].overflowPop>0){
                units[clipper].overflowPop--;
              }
              else if (units[clipper].idlePop>0){
                units[clipper].idlePop--;
              }
            }
            else {
              units[clipper].workedTiles--;
              clearMapFlag(256, (units[clipper].x-2+scratchValue%5)%mapWidth, units[clipper].y-2+scratchValue/5);
              setMapTile((short)-128, (units[clipper].x-2+scratchValue%5)%mapWidth, units[clipper].y-2+scratchValue/5);
            }
          }
          // Population drops in every case, and a city reaching 0 is removed.
          units[clipper].population--;
          if (units[clipper].population<1){
            removeTower(clipper);
            return;
          }
          break;
        }
        // Outside a city, each run clears one improvement in the order 2, 1024, 8, 4, 16.
        if (hasMapFlag(2, units2[i].x, units2[i].y)){
          clearMapFlag(2, units2[i].x, units2[i].y);
          return;
        }
        if (hasMapFlag(1024, units2[i].x, units2[i].y)){
          clearMapFlag(1024, units2[i].x, units2[i].y);
          return;
        }
        if (hasMapFlag(8, units2[i].x, units2[i].y)){
          clearMapFlag(8, units2[i].x, units2[i].y);
          return;
        }
        if (hasMapFlag(4, units2[i].x, units2[i].y)){
          clearMapFlag(4, units2[i].x, units2[i].y);
          return;
        }
        if (hasMapFlag(16, units2[i].x, units2[i].y)){
          clearMapFlag(16, units2[i].x, units2[i].y);
        }
        break;
      default:
        break;
    }
  }
// end method group with void(int)executeOrder

  public void paintPanel()
  {
    drawFrame();
    drawTileGrid();
    graphics.setColor(74,40,0);
    graphics.drawRect(23,33,sprRects[0][2]*10+3+10,sprRects[0][3]*11-6);//box tray border
    drawClippedImage(iconSheet,24,34,sprRects[14][0],sprRects[14][1],sprRects[14][2],sprRects[14][3]);
    clipper=0;//spacing the row of tabs
    // The four tabs are laid out left to right. The selected tab uses the wider width
    // sprRects[2][2] but is drawn later, raised to y 21, so it overlaps its neighbours.
    for (outter=0;outter<4;outter++){
      if (outter==menuSel)
        clipper+=sprRects[2][2];
      else {
        drawClippedImage(iconSheet,0+clipper+24,26, sprRects[1][0],sprRects[1][1],sprRects[1][2],sprRects[1][3]);
        clipper+=sprRects[1][2];
      }
    }
  // draw the selected tab
    drawClippedImage(iconSheet,0+menuSel*sprRects[1][2]+24,21,sprRects[2][0],sprRects[2][1],sprRects[2][2],sprRects[2][3]);
    // animStep 0 shows the static icon. Otherwise frame animStep-1 is taken from imgBeam, with
    // frames stacked 10 pixels apart vertically.
    if (animStep==0)
      drawClippedImage(iconSheet,26+menuSel*sprRects[1][2],23, sprRects[3+menuSel][0],sprRects[3+menuSel][1],sprRects[3+menuSel][2],sprRects[3+menuSel][3]);//title marker
    else drawClippedImage  (imgBeam,  26+menuSel*sprRects[1][2],23,sprRects[3+menuSel][0],(animStep-1)*10,           sprRects[3+menuSel][2],sprRects[3+menuSel][3]);//title marker
    textColor=0xffffff;
    switch (menuSel){
      case 0:
        drawText(labels[84],25+4*sprRects[1][2]+sprRects[7][2], 14, Graphics.TOP|Graphics.LEFT);
        drawUnitPanel();
        return;
      case 1:
        drawText("G", 25+4*sprRects[1][2]+sprRects[7][2], 16, Graphics.TOP|Graphics.LEFT);
        clipper=0;
        digits=armyX[0];
        // clipper counts digits beyond the first, so 1234 gives 3. Each extra digit moves the text
        // one charWidth left, keeping the number right-aligned at 142. A value of 0 or less gives
        // 0.
        while (true) {						//count the digits after the first
          digits/=10;
          if (digits<=0) break;
          clipper++;
        }
        drawText(String.valueOf(armyX[0]),  142-charWidth*clipper,  16, Graphics.TOP|Graphics.LEFT);			//number aligned from the right
        drawUnitDetails();
        return;
      case 2:
        drawUnitGrid();
        return;
      case 3:
        drawSkillList();
        break;
      default:
        break;
    }
  }//end paintPanel
  
// begin method group with void(int,int)paintIcons
  public void paintIcons(int x, int y){
    int power = attackValue;
    int defense = defenseValue;
    int accuracy = this.accuracy;
    int inner=power+defense+accuracy;                    //full count
    perRow=0;
    // Fewer than 3 icons fit in one row. Otherwise the icons split into two rows with perRow =
    // ceil(total/2), so 5 icons give rows of 3 and 2.
    if (inner<3) perRow=inner;                        //icons per row
    else perRow = inner/2+inner%2;
    scratchValue=7;
    counter=0;
    // Spacing starts at 7 pixels and tightens as rows grow. perRow 3 gives 7-(1+1+1)=4, perRow 5
    // gives 7-(2+0+1)=4, and perRow 8 gives 7-(3+1+1)=2. perRow 1 or 2 keeps 7.
    if (perRow*7/16>0) scratchValue-=perRow*7/16+perRow*7%16/5+1;
    for (int m=0;m<inner;m++)
    {
      // From index perRow on, icons drop 8 pixels to the second row. m%perRow restarts x at the
      // left.
      if (perRow<=m) counter=8;
      // Power icons come first, then defense, then accuracy. A total of 0 draws nothing, and
      // perRow 0 is never used as a divisor.
      if (power>0)
      {
        drawClippedImage(iconSheet,x+m%perRow*scratchValue,y+counter, sprRects[24][0],sprRects[24][1],sprRects[24][2],sprRects[24][3]);
        power--;
      }
      else if (defense>0)
      {
        drawClippedImage(iconSheet,x+m%perRow*scratchValue,y+counter,sprRects[25][0],sprRects[25][1],sprRects[25][2],sprRects[25][3]);
        defense--;
      }
      else if (accuracy>0)
      {
        drawClippedImage(iconSheet,x+m%perRow*scratchValue,y+counter,sprRects[26][0],sprRects[26][1],sprRects[26][2],sprRects[26][3]);
        accuracy--;
      }
    }
  }
// end method group with void(int,int)paintIcons

}
