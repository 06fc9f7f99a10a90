import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen
  extends GameCanvas
  implements Runnable, PlayerListener
{
  public Graphics graphics;
  public Image backImage;
  public Image[] images;
  public Image[] cursorFrames;
  public byte[] barSizes = { 22, 1, 21, 21 };
  public byte[][] itemTables = { { 3, 7, 1, 2, 0, 4, 10, 9, 11, 8 }, { 12, 10, 9, 11 } };
  public int scrollX = 0;
  public int cursorY2 = 0;
  public int row;
  public byte[][] mapData;
  public short[] cooldownTimers;
  public int lastKey = -2000;
  public int screenState;
  public boolean paused = false;
  public static int selectedIndex;
  public int mapWidth;
  public int mapHeight;
  public int frameTicks;
  public static short[] queue;
  public static int[] queueCount;
  public static int menuIndex4;
  public static int frameCount;
  public static int animFrame;
  public static int gameState;
  public RecordStore recordStore;
  public int[][] grid2;
  public byte[][] unitStats;
  public String[] unitNames;
  public String[][] unitNames2;
  public byte[][] statTable;
  public byte[][] attrB;
  public String[] labels3;
  public byte[][] armyTrails;
  
  public int cursorX;
  public int cursorY;
  public int hoverIndex = -1;
  public int animStep2;
  public int comboCount;
  public int bonusPoints;
  public int critCount;
  public short actionFlags;
  public short moveCost;
  public boolean actionDone;
  public boolean attackReady;
  public int attackRange;
  public int[][] ammo;
  public boolean idle;
  public int bonus;
  public int deathCount;
  public boolean moving;
  
  public int counter;
  public byte[] battleLog;
  public int[] counts;
  public int loopIndex;
  public int tempCount;
  public int cursorPixelX;
  public int byteCount;
  public String cityLabel;
  
  public int cameraX;
  public int[] armyX;
  public int alliances;
  public Unit2[] units2;
  public Unit[] units;
  public Player2[] players;
  public String[] messages;
  public int[] scores;
  public boolean autoEnd;
  public byte[][] fogMap;
  public int[][] cellStates;
  public long seed;
  public int animTicks2;
  public String message;
  public Image frameImage;
  public Image bannerImage;
  public int[] bestScores;
  public int menuId;
  public int menuChoice;
  public boolean fastMode;
  public boolean isScrolling = false;
  public boolean drawPending = false;
  public int animTicks;






  public void updateMovement() {
    boolean flag8 = false;
    boolean flag16 = false;
    boolean flag17 = false;
    boolean flag18 = false;
    int flag19 = 0;
    this.tempCount = 0;
    this.cityLabel = "";
    String name = "";

    if (!this.actionDone) {
      if (this.actionFlags != 0)
        this.actionFlags = (short) (short) 0;
      return;
    }

    if (idle) {
      idle = false;
      this.actionDone = false;
    }

    this.units2[selectedIndex].ready = false;
    this.comboCount = this.units2[selectedIndex].type;


    short nX = this.units2[selectedIndex].x;
    short nY = this.units2[selectedIndex].y;
    // 移動前の座標
    short origX = nX;
    short origY = nY;

    // Bit 8 moves left and wins over bit 4; bit 2 moves up and wins over bit 1. Only x wraps, y
    // does not.
    if ((this.actionFlags & 0x8) != 0) {
      nX = (short) (nX - 1);
    } else if ((this.actionFlags & 0x4) != 0) {
      nX = (short) (nX + 1);
    }

    if ((this.actionFlags & 0x2) != 0) {
      nY = (short) (nY - 1);
    } else if ((this.actionFlags & 0x1) != 0) {
      nY = (short) (nY + 1);
    }
    nX = (short) wrapX(nX);




    int terrain = getTileCost(nX, nY);


    boolean flag3 = false;
    // Terrain 16 and 3 stop the move, as does a tile already holding 10 units; collectUnitsAt
    // never counts past 10.
    if (terrain != 16 && terrain != 3) {
      if (!this.attackReady && collectUnitsAt(nX, nY) >= 10) {
        flag3 = true;
      }
      if (this.units2[selectedIndex].owner != 0 && this.fogMap[nX][nY] != Byte.MIN_VALUE && this.units[this.fogMap[nX][nY]].owner == 0) {
        scrollToTile(nX, nY);
      }
    } else {
      flag3 = true;
      this.animTicks2 = 0;
    }

    if (flag3) {
      this.bonusPoints = 0;
      this.critCount = 0;
      this.actionFlags = (short) 0;
      this.moveCost = 0;
      this.units2[selectedIndex].ready = true;
      this.attackReady = false;
      this.actionDone = false;
      if (this.units2[selectedIndex].owner > 0) {

        this.units2[selectedIndex].active = false;
        return;
      }

      if (this.units2[selectedIndex].order == 6) {
        this.units2[selectedIndex].order = 0;
        this.units2[selectedIndex].movePoints = 0;
      }
      return;
    }
    this.bonusPoints = (this.units2[selectedIndex].x - this.scrollX) * 16;
    if (this.bonusPoints < 0) {
      // A negative offset means the unit sits past the wrap seam; with x=1, scrollX=38 and
      // mapWidth=40 this gives (1+2)*16 = 48 pixels.
      this.bonusPoints = (this.units2[selectedIndex].x + (this.mapWidth - this.scrollX)) * 16;
    }
    this.critCount = (this.units2[selectedIndex].y - this.cursorY2) * 16;
    if (hasMapFlag(512, this.units2[selectedIndex].x, this.units2[selectedIndex].y)) {
      this.isScrolling = true;
      if (this.attackReady && (this.units2[selectedIndex].owner == 0 || this.units2[this.deathCount].owner == 0)) {
        // The attack nudge cycles through 0..3 pixels, and the cursor flashes each time it wraps
        // to 0.
        if (this.attackRange % 4 == 0) {
          flashCursor(8, false);
        }
        if ((this.actionFlags & 0x8) != 0) {
          this.bonusPoints -= this.attackRange % 4;
        } else if ((this.actionFlags & 0x4) != 0) {
          this.bonusPoints += this.attackRange % 4;
        }
        if ((this.actionFlags & 0x2) != 0) {
          this.critCount -= this.attackRange % 4;
        } else if ((this.actionFlags & 0x1) != 0) {
          this.critCount += this.attackRange % 4;
        }
      } else {
        if (this.units2[selectedIndex].owner == 0 && this.actionDone) {
          this.loopIndex = 0;
          // Three trail points trail the sprite by min(i*6,16) pixels, i.e. 0, 6 and 12, toward
          // the move direction.
          while (this.loopIndex < 3) {
            this.ammo[this.loopIndex][0] = this.bonusPoints;
            this.ammo[this.loopIndex][1] = this.critCount;
            if ((this.actionFlags & 0x8) != 0) {
              this.ammo[this.loopIndex][0] = this.ammo[this.loopIndex][0] - Math.min(this
                      .loopIndex * 6, 16);
            } else if ((this.actionFlags & 0x4) != 0) {
              this.ammo[this.loopIndex][0] = this.ammo[this.loopIndex][0] + Math.min(this
                      .loopIndex * 6, 16);
            }
            if ((this.actionFlags & 0x2) != 0) {
              this.ammo[this.loopIndex][1] = this.ammo[this.loopIndex][1] - Math.min(this
                      .loopIndex * 6, 16);
            } else if ((this.actionFlags & 0x1) != 0) {
              this.ammo[this.loopIndex][1] = this.ammo[this.loopIndex][1] + Math.min(this
                      .loopIndex * 6, 16);
            } 
            this.loopIndex++;
          } 
          // Returns with actionDone still set, so the position is only committed on a later call.
          return;
        } 
      } 
    } else {

      if ((this.actionFlags & 0x8) != 0) {
        this.bonusPoints -= 16;
      } else if ((this.actionFlags & 0x4) != 0) {
        this.bonusPoints += 16;
      }
      if ((this.actionFlags & 0x2) != 0) {
        this.critCount -= 16;
      } else if ((this.actionFlags & 0x1) != 0) {
        this.critCount += 16;
      } 
      this.idle = true;
    } 

    if (!this.attackReady) {

      // Bits 8 and 16 are read at the old tile before the move; bit 8 there makes the step free,
      // bit 16 costs one point, else the destination terrain costs statTable[t][3]*3.
      flag8 = hasMapFlag(8, this.units2[selectedIndex].x, this.units2[selectedIndex].y);
      flag16 = hasMapFlag(16, this.units2[selectedIndex].x, this.units2[selectedIndex].y);
      this.units2[selectedIndex].x = nX; // 移動先X座標
      this.units2[selectedIndex].y = nY; // 移動先Y座標
      this.cursorX = nX;
      this.cursorY = nY;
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
      if (hasMapFlag(64, this.units2[selectedIndex].x, this.units2[selectedIndex].y)) {
        setMapFlag(128, this.units2[selectedIndex].x, this.units2[selectedIndex].y);
      } else {
        setMapFlag(64, this.units2[selectedIndex].x, this.units2[selectedIndex].y);
      }

      if (hasMapFlag(32, this.units2[selectedIndex].x, this.units2[selectedIndex].y)) {
        this.tempCount = getTileOwner(this.units2[selectedIndex].x, this.units2[selectedIndex].y);
        short cityOwner = this.units[this.tempCount].owner;

        if (this.units2[selectedIndex].owner != cityOwner) {
          // The name and cityOwner are read before moveUnit so the messages below refer to the
          // tile's previous holder.
          name = this.unitNames2[this.units[this.tempCount].nameGroup][this.units[this.tempCount].nameIndex];
          if (this.units[this.tempCount].suffix > 0) {
            name += (this.units[this.tempCount].suffix + 1);
          }
          int result = moveUnit((short) this.units2[selectedIndex].owner, this.tempCount);
          if (result == 0) {
            if (this.units2[selectedIndex].owner == 0) {
              flag17 = true;
            } else if (cityOwner == 0) {
              flag18 = true;
              this.cityLabel = this.unitNames[this.players[this.units2[selectedIndex].owner].nation];
            } 
          }
          if (cityOwner == 0 && result == 1) {
            flag19 = 1;
          } else if (this.units2[selectedIndex].owner == 0 && result == 2) {
            flag19 = 2;
          } 
        } 
      } else if (hasMapFlag(2048, this.units2[selectedIndex].x, this.units2[selectedIndex].y)) {

        // Bit 2048 is cleared before paying out so the reward tile pays only once.
        clearMapFlag(2048, this.units2[selectedIndex].x, this.units2[selectedIndex].y);
        awardGold();
      } 
    } else {
      // An attack animates over 16 calls and is resolved only on the 16th.
      this.attackRange++;
      if (this.attackRange < 16)
        return;
      this.attackRange = 0;
      if (isTargetKilled()) {
        this.units2[selectedIndex].veteran = true;
        releaseUnit(this.deathCount);
        if (hasMapFlag(32, this.units2[this.deathCount].x, this.units2[this.deathCount].y)) {
          this.tempCount = getTileOwner(this.units2[this.deathCount].x, this.units2[this.deathCount].y);
          short cityOwner = this.units[this.tempCount].owner;
          name = this.unitNames2[this.units[this.tempCount].nameGroup][this.units[this.tempCount].nameIndex];
          if (this.units[this.tempCount].suffix > 0) {
            name += (this.units[this.tempCount].suffix + 1);
          }
          int result = moveUnit((short) this.units2[selectedIndex].owner, this.tempCount);
          if (cityOwner == 0 && result == 1) {
            flag19 = 1;
          }
        } 
      } else {
        this.units2[this.deathCount].veteran = true;
        this.units2[selectedIndex].x = origX;
        this.units2[selectedIndex].y = origY;
        releaseUnit(selectedIndex);
      } 
    } 

    // Only owner 0 reveals the area around the unit and pulls the camera after it.
    if (this.units2[selectedIndex].owner == 0) {
      revealArea(this.unitStats[this.units2[selectedIndex].type][4], this.units2[selectedIndex].x, this.units2[selectedIndex].y);
      scrollToTile(this.units2[selectedIndex].x, this.units2[selectedIndex].y);
    } 

    this.moveCost = 0;
    this.actionFlags = (short) (short) (this.moveCost = 0);
    this.units2[selectedIndex].ready = true;
    if (!flag8) {

      this.tempCount = getTileCost(this.units2[selectedIndex].x, this.units2[selectedIndex].y);
      if (flag16) {
        this.units2[selectedIndex].movePoints--;
      } else {
        this.units2[selectedIndex].movePoints -= this.statTable[this.tempCount][3] * 3;
      }
      // Movement points are clamped so an expensive tile cannot leave them negative.
      if (this.units2[selectedIndex].movePoints < 0) {
        this.units2[selectedIndex].movePoints = 0;
      }

    }

    boolean arrived = false;
    if (this.units2[selectedIndex].owner == 0 && this.units2[selectedIndex].order == 6 && this.units2[selectedIndex].x == this.units2[selectedIndex].targetX && this.units2[selectedIndex].y == this.units2[selectedIndex].targetY) {


      arrived = true;
    }

    this.idle = true;
    this.attackReady = false;
    if (this.actionDone) {
      this.actionDone = false;
      repaint();
    }

    // Reaching the order-6 target clears the order and keeps the unit active for further commands.
    if (arrived) {
      this.units2[selectedIndex].priority = Byte.MIN_VALUE;
      this.units2[selectedIndex].order = 0;
      this.units2[selectedIndex].active = true;
      gameState = 1;
    }
    if (this.units2[selectedIndex].movePoints == 0) {
      this.units2[selectedIndex].active = false;
      if (this.units2[selectedIndex].owner == 0) {
        this.bonus++;
        repaint();
        if (this.units2[selectedIndex].owner == 0 || hasMapFlag(512, this.units2[selectedIndex].x, this.units2[selectedIndex].y)) {

          try {
            Thread.sleep(500);
          } catch (Exception exception) {}
        }

        if (this.screenState != 33 && this.screenState != 34) {
          if (this.screenState == 14) {
            selectTarget(true);
          } else {
            selectTarget(false);
          } 
        }
      } else {
        gameState = -127;
      }
    }
    if (flag17) {
      this.menuId = this.screenState;
      this.message = replacePlaceholder(this.messages[7], name);
      finishMessage(0);
    }
    if (flag18) {
      this.menuId = this.screenState;
      this.message = replacePlaceholder(this.messages[22], this.cityLabel);
      this.message = replacePlaceholder(this.message, name);
      finishMessage(1);
    }
    if (flag19 > 0) {
      this.menuId = this.screenState;
      if (flag19 == 1) {
        this.message = replacePlaceholder(this.messages[25], name);
        finishMessage(1);
      } else if (this.screenState != 36) {
        this.message = this.messages[15];
        finishMessage(1);
      } 
    } 
  }

  public void drawCursor2() {

    if (!this.attackReady) {
      this.loopIndex = 0;
      // Consumes the first non-empty trail point: it becomes the draw position and is then zeroed.
      while (this.loopIndex < 3) {
        if (this.ammo[this.loopIndex][0] != 0 ||
                this.ammo[this.loopIndex][1] != 0) {
          this.bonusPoints = this.ammo[this.loopIndex][0];
          this.critCount = this.ammo[this.loopIndex][1];
          break;
        }
        this.loopIndex++;
      }
      this.loopIndex = 0;
      while (this.loopIndex < 3) {
        if (this.ammo[this.loopIndex][0] != 0 ||
                this.ammo[this.loopIndex][1] != 0) {
          this.ammo[this.loopIndex][0] = (short) 0;
          this.ammo[this.loopIndex][1] = (short) 0;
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

    drawClippedImage(this.bannerImage, this.bonusPoints + 1, this.critCount + 6, this.players[this.units2[selectedIndex]
            .owner].nation * 15, 0, 14, 5);
    // The frame sheet holds 5 sprites per row in 21-pixel cells; type 7 draws the 20x20 cell at
    // (42, 21).
    drawClippedImage(this.frameImage, this.bonusPoints - 2, this.critCount - 10, this.comboCount % 5 * 21, this.comboCount / 5 * 21, 20, 20);

    if (this.attackReady) {
      this.cursorPixelX = (this.units2[selectedIndex].x - this.scrollX) * 16 + 9;
      this.byteCount = (this.units2[selectedIndex].y - this.cursorY2) * 16 + 0;
      if ((this.actionFlags & 0x8) != 0) {
        this.cursorPixelX -= 8;
      } else if ((this.actionFlags & 0x4) != 0) {
        this.cursorPixelX += 8;
      }
      if ((this.actionFlags & 0x2) != 0) {
        this.byteCount -= 4;
      } else if ((this.actionFlags & 0x1) != 0) {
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
        setPending(3, 0);
      }
      return -127;
    }
    // Returns -127 when nothing can be selected; an unknown unitId ends the turn except on screens
    // 36 to 39.
    for (int i = 0; i < queueCount[0]; i++) {
      if (queue[i] == unitId) {
        index = i;
        break;
      }
    }
    if (index == -127) {
      if (this.screenState >= 36 && this.screenState <= 39) {
        return -127;
      }
      gameState = -127;
      this.autoEnd = true;
      if (notify) {
        setPending(3, 0);
      }
      return -127;
    }

    // Searches backward from the current unit for an idle, living, active unit of owner 0;
    // reaching the start falls back to a forward scan.
    while (index > 0) {
      index--;
      this.tempCount = queue[index];
      if (this.units2[this.tempCount].order == 0 && this.units2[this.tempCount].owner == 0 && this.units2[this.tempCount].alive && this.units2[this.tempCount].active) {

        break;
      }
    }
    if (index == 0) {
      this.tempCount = queue[index];
      if (this.units2[this.tempCount].order != 0 || !this.units2[this.tempCount].alive || !this.units2[this.tempCount].active) do {
        index++;
        this.tempCount = queue[index];
      } while ((index >= queueCount[0] || this.units2[this.tempCount].order != 0 || !this.units2[this.tempCount].alive || !this.units2[this.tempCount].active) && index < queueCount[0]);
    }


    // Running off the end of the queue means no unit is left, so the turn is ended.
    if (index == queueCount[0]) {
      this.actionDone = false;
      gameState = -127;
      this.autoEnd = true;
      if (notify) {
        setPending(3, 0);
      }
    } else if (notify) {
      if (gameState == 1 && !this.fastMode && !this.moving) {
        setPending(4, 14);
      } else {
        setPending(4, 0);
      }
    }

    // A queue entry of -128 marks an empty slot and maps to the -127 result.
    if (queue[index] == -128) {
      return -127;
    }
    return queue[index];
  }

  public void checkUnitCollision() {
    int i = this.units2[selectedIndex].x;
    int j = this.units2[selectedIndex].y;
    if ((this.actionFlags & 0x8) != 0) {
      i--;
    } else if ((this.actionFlags & 0x4) != 0) {
      i++;
    }
    if ((this.actionFlags & 0x2) != 0) {
      j--;
    } else if ((this.actionFlags & 0x1) != 0) {
      j++;
    }
    if (hasMapFlag(64, i, j)) {
      int unitIndex = 0;
      // Scans all 150 unit slots, skipping dead units and units of the mover's own owner.
      while (unitIndex < 150) {
        if (!this.units2[unitIndex].alive || i != this.units2[unitIndex].x || j != this.units2[unitIndex].y || this.units2[unitIndex].owner == this.units2[selectedIndex].owner) {
          unitIndex++;
          continue;
        }
        this.deathCount = unitIndex;
        this.attackReady = true;
        // deathCount holds the index of the first enemy on the target tile, the defender used by
        // isTargetKilled.
        if (this.attackReady && this.units2[this.deathCount].owner == 0) {
          scrollToTile(this.units2[selectedIndex].x, this.units2[selectedIndex].y);
        }
        break;
      }
    }
  }

  public boolean isTargetKilled() {
    int[] strength = new int[2];
    strength[0] = this.unitStats[this.units2[selectedIndex].type][0] * 1024;
    if (this.units2[selectedIndex].veteran) {
      strength[0] = strength[0] * 3 / 2;
    }
    // Strengths are scaled by 1024 so the integer 3/2 and percentage steps keep their fractions
    // until the final divide; attack 2 with veteran becomes 2048*3/2 = 3072, then 3 after
    // dividing.
    strength[1] = this.unitStats[this.units2[this.deathCount].type][1] * 1024; // 防御力
    if (this.units2[this.deathCount].veteran) {
      strength[1] = strength[1] * 3 / 2;
    }
    int terrain = getTileCost(this.units2[this.deathCount].x, this.units2[this.deathCount].y);
    // Terrain adds statTable[terrain][4] tenths of the defense; a value of 2 adds 20%.
    strength[1] = strength[1] + strength[1] * this
            .statTable[terrain][4] * 10 / 100;


    // Types 0 and 1 face double defense on a bit-4 tile or 1.5x against order 12; other types face
    // triple defense in a city with status flag 4.
    if (this.units2[selectedIndex].type == 1 || this.units2[selectedIndex].type == 0) {
      if (hasMapFlag(4, this.units2[this.deathCount].x, this.units2[this.deathCount].y)) {

        strength[1] = strength[1] << 1;
      } else if (this.units2[this.deathCount].order == 12) {
        strength[1] = strength[1] * 3 / 2;
      }
    } else if (hasMapFlag(32, this.units2[this.deathCount].x, this.units2[this.deathCount].y) &&
            hasStatusFlag(getTileOwner(this.units2[this.deathCount].x, this.units2[this.deathCount].y), 4)) {

      strength[1] = strength[1] * 3;
    }

    strength[0] = strength[0] / 1024; // 攻撃力
    strength[1] = strength[1] / 1024; // 防御力
    // The roll is drawn over attack plus defense and wins only below attack, so the attacker's
    // chance grows with its share of the sum.
    if (randomInt(strength[0] + strength[1]) < strength[0]) {
      return true;
    }
    return false;
  }


  public void awardGold() {
    // Any owner gains 50 points, but only owner 0 is shown the message.
    this.scores[this.units2[selectedIndex].owner] += 50;

    if (this.units2[selectedIndex].owner == 0) {
      this.menuId = 14;
      this.message = this.messages[4];
      finishMessage(0);
    }
  }

  public int collectUnitsAt(int tileX, int tileY) {
    // Without bit 64 the tile is empty and cooldownTimers is left untouched.
    if (!hasMapFlag(64, tileX, tileY)) {
      return 0;
    }
    resetCooldowns();

    int count = 0;
    for (int i = 0; i < 150; i++) {
      if (tileX == this.units2[i].x && tileY == this.units2[i].y && this.units2[i].alive) {
        // Fills cooldownTimers with the indices of up to 10 living units on the tile.
        this.cooldownTimers[count] = (short) i;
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
      if (tileY < this.cursorY2 + 2 || tileY > this.cursorY2 + 8 || tileY < 2 || tileY > this.tempCount * 11 - 2) {
        this.row = 5;
        this.cursorY2 = tileY - 5;
        // These loops clamp the top row to the range -2..mapHeight-11; tileY=3 gives -2.
        if (this.cursorY2 < -2) {
          while (this.cursorY2 < -2) {
            this.cursorY2++;
          }
        }
        if (this.cursorY2 + 11 > this.mapHeight) {
          while (this.cursorY2 + 11 > this.mapHeight) {
            this.cursorY2--;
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

  public int getTileOwner(int tileX, int tileY) {
    if (!hasMapFlag(32, tileX, tileY)) {
      return -127;
    }
    // fogMap stores the index of the unit record for a city tile; -127 means the tile has no city
    // bit 32.
    return this.fogMap[tileX][tileY];
  }

  public int findSlotOwner(int value) {
    // Searches all 30 records of 10 slots each; -128 means no record holds the value.
    for (int i = 0; i < 30; i++) {
      for (int j = 0; j < 10; j++) {
        if (this.units[i].slots[j] == value)
          return i;
      }
    }
    return -128;
  }


  public int findItemSlot(int unitIndex, int value) {
    for (int i = 0; i < 10; i++) {
      if (this.units[unitIndex].slots[i] == value)
        return i;
    }
    return -128;
  }


  public int findEmptyItemSlot(int unitIndex) {
    for (int i = 0; i < 10; i++) {
      // -127 marks an empty slot and is also returned when all 10 slots are full.
      if (this.units[unitIndex].slots[i] == -127)
        return i;
    }
    return -127;
  }

  public int getTerrainCost(int group, int index) {
    // Group 9 indexes the 10-entry table, any other group the 4-entry table, so valid indexes
    // depend on the group.
    return this.itemTables[getTerrainGroup(group)][index];
  }

  public byte getTerrainGroup(int value) {
    return (byte) ((value == 9) ? 0 : 1);
  }
}
