import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
    /**
     * Rebuilds every per-side lookup from the current towers and units. aiCounters is only
     * recounted when triesArray is 1; otherwise the division at the end uses the value left from
     * an earlier call, which must be nonzero.
     */
    public void resetState()
    {
      for (idx = 0; idx < 3; idx++)
      {
        units2BuyingPrices[idx][0] = 0;
        units2BuyingPrices[idx][1] = 0;
      }
      for (idx = 0; idx < 10; idx++)
      {
        trackedUnitsDebuffs[idx][0] = 0;
        trackedUnitsDebuffs[idx][1] = 0;
      }

      for (idx = 0; idx < 5; idx++)
      {
        for (idx2 = 0; idx2 < 30; idx2++)
        {
          activeUnitsDeathBuffs[idx][idx2] = -127;
        }
        numberOfStillLivingUnits2[idx] = 0;
        sideFlags[idx] = false;
      }
      for (idx = 0; idx < 30; idx++)
      {
        // Packs the indices of active towers into their side's row in index order. The side's
        // count ends as the number of live towers, and the rest of the row stays -127.
        if (units[idx].active)
        {
          activeUnitsDeathBuffs[units[idx].side][
                  numberOfStillLivingUnits2[units[idx].side]] = idx;
          numberOfStillLivingUnits2[units[idx].side]++;
        }
        tracker[idx] = -1;
        for (idx2 = 0; idx2 < 10; idx2++)
        {
          unitsQueue[idx][idx2] = -127;
        }
      }
      if (triesArray == 1)
      {
        aiCounters = 0;
        for (idx = 0; idx < 5; idx++)
        {
          if (players[idx].active)
          {
            aiCounters++;
          }
        }
        // At least one player must be active here; with 3 active players each gets 50.
        expA = 150 / aiCounters;
        for (idx = 0; idx < 150; idx++)
        {
          if (units2[idx].alive)
          {
            addUnitToSideQueue(idx);
          }
        }
      }
      initSides();
      for (idx = 0; idx < 14; idx++)
      {
        unclaimedItems[idx] = true;
        for (idx2 = 0; idx2 < playerCount; idx2++)
        {
          if (players[idx2].owned[idx])
          {
            unclaimedItems[idx] = false;
            break;
          }
        }
      }
      for (idx = 0; idx < playerCount; idx++)
      {
        tokensWaiting[idx] = 0;
        backup[idx] = 0;
        for (idx2 = 0; idx2 < 42; idx2++)
        {
          if (isRevealed(idx, idx2, false))
          {
            incrementCounter(idx);
          }
        }
        if (idx > 0)
        {
          playerTargets[idx] = twoDArrays[idx - 1][backup[idx]];
        }
        buildActionList(idx);
        buildCommandList(idx, -1);
      }
      totalCostB = 0;
      featureTotal = 0;
      for (idx = 0; idx < numberOfStillLivingUnits2[0]; idx++)
      {
        calculateUnitStats(activeUnitsDeathBuffs[0][idx]);
        totalCostB += costB;
        for (idx2 = 0; idx2 < 13; idx2++)
        {
          if (units[activeUnitsDeathBuffs[0][idx]].features[idx2])
          {
            featureTotal += featureInfo[idx2][2];
          }
        }
      }
      temp = 0;
      tempX = 100;
      for (idx = 0; idx < numberOfStillLivingUnits2[0]; idx++)
      {
        temp += units2HP(units[activeUnitsDeathBuffs[0][idx]].strength);
      }
      playersUnitsCost = 0;
      // Counts how many rising thresholds the summed HP passes: 100, 450, 1050, 1900, each step
      // adding 100 plus 250 times the new count. A sum of 500 passes 100 and 450 and stops below
      // 1050, giving 2.
      while (temp > tempX)
      {
        playersUnitsCost++;
        tempX = tempX + 100 + playersUnitsCost * 250;
      }
      // With 3 counted players this is 10.
      unitsPerPlayer = 30 / aiCounters;
      if (triesArray == 0)
      {
        lastSelectedUnitX = menuValues[0][2];
        lastSelectedUnitY = menuValues[0][3];
        scrollToTile(lastSelectedUnitX, lastSelectedUnitY);
        revealAround((int) unitInfo[units2[0].unitType][4],
                (int) units2[0].tileX, (int) units2[0].tileY);
        selectionState = 1;
        selectedUnit = 0;
      }
      selectTarget(true);
    }

    public void selectTarget(boolean flag)
    {
      // -127 is the no-unit marker throughout.
      selectedUnit = -127;
      if (pendingCounts[0] > 0)
      {
        selectionState = 1;
      }
      selectedUnit = selectNextUnit(queue[0], flag);
      if (selectedUnit == -127)
      {
        selectionState = -127;
      }
      // Also true when selectionState was already 1 from an earlier call and a unit was found.
      if (selectionState == 1)
      {
        scrollToTile(units2[selectedUnit].tileX,
                units2[selectedUnit].tileY);
        return;
      }
      // With nothing left to select and autoEnd set, the view moves to side 0's first tower, or to
      // the unit at queue[0] when side 0 has none.
      if (autoEnd)
      {
        if (numberOfStillLivingUnits2[0] > 0)
        {
          scrollToTile(
                  units[activeUnitsDeathBuffs[0][0]].tileX,
                  units[activeUnitsDeathBuffs[0][0]].tileY);
          return;
        }
        scrollToTile(units2[queue[0]].tileX,
                units2[queue[0]].tileY);
      }
    }

    /**
     * All loads share one try, so a failure leaves that image and every later one unassigned.
     */
    public void loadLogos(){
        try {
            logoImage = loadImage("sz", 0);
            logoTextImage = loadImage("sz", 1);
            logoBackImage = loadImage("sz", 2);
            titleImage = loadImage("sz", 3);
            screenImage = loadImage("bp", 0);
            menuImage = loadImage("bp", 2);
            frameImage = loadImage("bp", 3);
            System.gc();
        } catch (Exception e)
        { }
    }

    /**
     * Slots 13, 14 and 15 advance wave by 2, 3 and 5, the number of images those slots load in
     * loadImageSlot. Every other slot from 0 to 16 adds one, and values outside that range add
     * nothing.
     */
    public void advanceCounter(int i)
    {
      switch (i)
      {
        default:
          return;

        case 16:
          wave++;
          break;

        case 15:
          for (loadIndex = 0; loadIndex < 5; loadIndex++)
          {
            wave++;
          }
          break;

        case 14:
          for (loadIndex = 0; loadIndex < 3; loadIndex++)
          {
            wave++;
          }
          break;

        case 13:
          for (loadIndex = 0; loadIndex < 2; loadIndex++)
          {
            wave++;
          }
          break;

        case 12:
          wave++;
          break;
        case 11:
          wave++;
          break;
        case 10:
          wave++;
          break;
        case 9:
          wave++;
          break;
        case 8:
          wave++;
          break;
        case 7:
          wave++;
          break;
        case 6:
          wave++;
          break;
        case 5:
          wave++;
          break;
        case 4:
          wave++;
          break;
        case 3:
          wave++;
          break;
        case 2:
          wave++;
          break;
        case 1:
          wave++;
          break;
        case 0:
          wave++;
          break;
      }
    }

    public void loadImageSlot(int i)
    {
      try
      {
        switch(i)
        {
          // The logo images are dropped and collected before the unit sheet loads, freeing memory
          // for it.
          case 0:
            logoImage = null;
            logoTextImage = null;
            logoBackImage = null;
            System.gc();
            unitImage = loadImage(imageKeys[8], 1);
            break;
          case 1:
            terrainImage = loadImage(imageKeys[i], 4);
            break;
          case 2:
            screenImage = loadImage(imageKeys[i], 0);
            break;
          case 3:
            panelImage = loadImage(imageKeys[11], 2);
            break;
          case 4:
            wave++;
            break;
          case 5:
            backgroundImage = loadImage(imageKeys[i], 1);
            break;
          case 6:
            tileImage = loadImage(imageKeys[i], 0);
            break;
          case 7:
            cursorImage = loadImage(imageKeys[i], 5);
            break;
          case 8:
            buttonImage = loadImage(imageKeys[1], 8);
            break;

          case 9:
            hudImage = loadImage(imageKeys[i], 3);
            break;

          case 10:
            iconImage = loadImage(imageKeys[i], 7);
            break;

          case 11:
            arrowImage = loadImage(imageKeys[1], 10);
            break;

          case 12:
            markerImage = loadImage(imageKeys[i], 6);
            break;

          case 13:
            unitEntrancesBig = new Image[2];
            for (loadIndex = 0; loadIndex < 2; loadIndex++)
            {
              unitEntrancesBig[loadIndex] = loadImage("bk", 0 + loadIndex);
            }
            break;

          case 14:
            unitEntrancesSmall = new Image[3];
            for (loadIndex = 0; loadIndex < 3; loadIndex++)
            {
              unitEntrancesSmall[loadIndex] = loadImage("bk", 2 + loadIndex);
            }
            break;

          case 15:
            screenImages = new Image[5];
            for (loadIndex = 0; loadIndex < 5; loadIndex++)
            {
              screenImages[loadIndex] = loadImage("bk", 5 + loadIndex);
            }
            break;

          case 16:
            // A charHeight of 10 gives 12; any charHeight under 7 gives 9.
            textRowHeight = 2 + Math.max(7, charHeight);
            // Reads screenImages, so slot 15 must be loaded before slot 16; otherwise the
            // exception is swallowed after textRowHeight is set, and menuRowHeight and
            // menuBarImage stay unset.
            menuRowHeight = Math.max(screenImages[0].getHeight(), charHeight);
            menuBarImage = loadImage(imageKeys[1], 9);
            break;

          default:
            break;
        }
      }
      catch (Exception e) { }
    }

    /**
     * Slots 13 to 15 must have run, since their three arrays are indexed here. The arrays
     * themselves are kept; only their elements are cleared.
     */
    public void releaseImages()
    {
      terrainImage = null;
      backgroundImage = null;
      tileImage = null;
      cursorImage = null;
      unitImage = null;
      hudImage = null;
      iconImage = null;
      panelImage = null;
      markerImage = null;
      for (int i = 0; i < 2; i++)
      {
        unitEntrancesBig[i] = null;
      }

      for (int i = 0; i < 3; i++)
      {
        unitEntrancesSmall[i] = null;
      }

      for (int i = 0; i < 5; i++)
      {
        screenImages[i] = null;
      }
      System.gc();
    }

    public void drawText(String s, int x, int y, int anchor)
    {
      graphics.setColor(textColor);
      // Anchor 3 is HCENTER|VCENTER, and drawString does not accept VCENTER. The text is drawn as
      // TOP|HCENTER (17) and raised by half a character height, so it is centred on y. Only this
      // branch trims the string.
      if (anchor == 3)
      {
          graphics.drawString(s.trim(), x, y - charHeight / 2, 17);
          return;
      } else
      {
        graphics.drawString(s, x, y, anchor);
        return;
      }
    }

    public void loadMap()
    {
      byte abyte0[] = new byte[1200];
      String s[] = {
              "yj", "nt"
      };
      try
      {
        InputStream in = getClass().
                getResourceAsStream("/" +
                        s[version] + ".map");
        in.read(abyte0);
        in.close();
      }
      catch(Exception ex) { }
      // Byte 0 is the width and byte 1 the height. Both are signed bytes, so neither may exceed
      // 127, and bytes 2 to 5 are skipped. The file must fit in 1200 bytes: 6 + width*height + 24.
      mapWidth = abyte0[0];
      mapHeight = abyte0[1];
      for (idx = 0; idx < mapWidth; idx++)
      {
        for (idx2 = 0; idx2 < mapHeight; idx2++)
        {
          // Tiles are stored row by row, so tile (x, y) sits at byte 6 + x + y*width. On a 40-wide
          // map, (3, 2) is byte 89.
          mapTileBuffer[idx][idx2] =
                  tileTypeMap[abyte0[6 + idx +
                  idx2 * mapWidth]];
        }
      }

      for (idx = 0; idx < 8; idx++)
      {
        for (idx2 = 0; idx2 < 3; idx2++)
        {
          // Eight 3-byte records follow directly after the tile grid.
          unitRevealBuff[idx][idx2] = abyte0[6 +
                  mapWidth * mapHeight +
                  idx * 3 + idx2];
        }
      }
      setPhase((short)8);
      abyte0 = null;
    }

    public void initLevel()
    {
      lifetimeFactor = -4000;
      for (idx = 0; idx < 5; idx++)
      {
        // All five sides get the same starting resources, taken from column 1 of the level's row.
        startResources[idx] = levelInfo[selectedLevel][1];
      }

      initPlayers();
    }

    public void initPlayers()
    {
      for (idx = 0; idx < 5; idx++)
      {
        players[idx] = new Player(this);
        players[idx].id = (byte) idx;
        players[idx].rank = 1;
        players[idx].hoverX = -127;
        players[idx].gold = 0;
        players[idx].active = true;
        players[idx].targetX = -127;
        players[idx].targetY = -127;
        players[idx].research = 0;
        players[idx].supply = 0;
        players[idx].maxUnits = 5;
        players[idx].unitLimit = 5;
        players[idx].score = 0;
        players[idx].owned = new boolean[14];
        players[idx].values = new short[14];
        for (idx2 = 0; idx2 < 14; idx2++)
        {
          players[idx].owned[idx2] = false;
          // -127 marks an unset value.
          players[idx].values[idx2] = -127;
        }

      }

    }

    public void clearMapFlags()
    {
      for (idx = 0; idx < mapWidth; idx++)
      {
        for (idx2 = 0; idx2 < mapHeight; idx2++)
        {
          mapFlags[idx][idx2] = 0;
          // -128 marks a tile with no owner; getMapTile returns the same value for rows off the
          // map.
          fogMap[idx][idx2] = -128;
        }

      }

    }

    // Marks 20 random free tiles that are neither of type 16 nor 3
    public void placeRandomTile()
    {
      // Tiles already flagged 2048 are rejected, so the 20 tiles are distinct. The loop only ends
      // if the map has at least 20 eligible tiles.
      placed = 0;
      while (placed < 20)
      {
        tempX = randomInt(mapWidth);
        tempY = randomInt(mapHeight);
        temp = getTileCost(tempX, tempY);
        if (temp == 16 || temp == 3 ||
                hasMapFlag(64, tempX, tempY) ||
                hasMapFlag(2048, tempX, tempY))
        {
          continue;
        }
        setMapFlag(2048, tempX, tempY);
        placed++;
      }
    }

    // The map wraps around horizontally
    public int wrapX(int i)
    {
      // Valid for any i from -mapWidth upward. With a width of 40, -1 maps to 39 and 41 maps to 1.
      return (i + mapWidth) % mapWidth;
    }

    /**
     * x wraps around; a row outside the map is ignored.
     */
    public void setMapFlag(int i, int j, int k)
    {
      j = wrapX(j);
      if (k < 0 || k >= mapHeight)
      {
        return;
      } else
      {
        mapFlags[j][k] |= i;
        return;
      }
    }

    /**
     * x wraps around; a row outside the map reads as unflagged.
     */
    public boolean hasMapFlag(int i, int j, int k)
    {
      j = wrapX(j);
      if (k < 0 || k >= mapHeight)
      {
        return false;
      }
      if ((mapFlags[j][k] & i) != 0)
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
    public void clearMapFlag(int i, int j, int k)
    {
      j = wrapX(j);
      if (k < 0 || k >= mapHeight)
      {
        return;
      } else
      {
        mapFlags[j][k] &= ~i;
        return;
      }
    }

    // Assigns the start slots of the current map to the players in random order
    public void buildSlotSetup()
    {
      // The placed-th start slot goes to a random player without one. Row version*5 + placed is
      // used, so version 0 takes rows 0 to 4, version 1 takes rows 5 to 9, and playerCount may not
      // exceed 5.
      placed = 0;
      menuValues =
              new short[playerCount][4];

      for (idx = 0; idx < playerCount; idx++)
      {
        menuValues[idx][0] = -128;
      }

      while (placed < playerCount)
      {
        temp = randomInt(playerCount);
        // -128 marks a player without a slot. Column 0 of every cursorRects row is 9, so a filled
        // player never looks empty and each player gets exactly one slot.
        if (menuValues[temp][0] != -128)
        {
          continue;
        }
        for (idx = 0; idx < 4; idx++)
        {
          menuValues[temp][idx] =
                  cursorRects[version * 5 + placed][idx];
        }

        placed++;
      }
    }

    public void initUnits()
    {
      initQueue();
      for (idx = 0; idx < 150; idx++)
      {
        units2[idx] = new Unit2(this);
      }
      buildSlotSetup();

      for (idx = 0; idx < playerCount; idx++)
      {
        temp = spawnUnit((byte)
                        menuValues[idx][0], (byte) idx,
                menuValues[idx][2], menuValues[idx][3]
        );
        units2[temp].hp = menuValues[idx][2];
        units2[temp].maxHp = menuValues[idx][3];
        units2[temp].orderState = 0;
        units2[temp].queued = true;
      }

    }

    public void releaseUnit(int i)
    {
      removeFromQueue(i);
      units2[i].alive = false;
      units2[i].canAct = false;
      units2[i].movePoints = 0;
      units2[i].canAct = false;
      if (units2[i].playerIndex == 0)
      {
        selectionState = -127;
      }
      if (pendingCounts[units2[i].playerIndex] == 0 &&
              numberOfStillLivingUnits2[units2[i].playerIndex] ==
                      0)
      {
        initSides();
      }
      // Flag 64 marks a tile holding a unit and 128 marks a second unit (see spawnUnit). The count
      // is taken after this unit is marked dead: 0 remaining clears 64, and 1 remaining clears
      // 128.
      int j = collectUnitsAt(units2[i].tileX,
              units2[i].tileY);
      if (j == 0)
      {
        clearMapFlag(64, units2[i].tileX,
                units2[i].tileY);
      }
      if (j == 1)
      {
        clearMapFlag(128,
                units2[i].tileX,
                units2[i].tileY);
      }
      int k;
      int l;
      // If a tower carries this unit, its cargo slot is emptied.
      if ((k = findSlotOwner(i)) != -128 && (l = findItemSlot(k, i)) != -128)
      {
        units[k].unload[l] = -127;
        units[k].unloadSlot[l] = -127;
      }
    }

    public void removeTower(int i)
    {
      // temp stays -1 when the tower is not in its side's list, and the side's count is then left
      // unchanged.
      temp = -1;
      short side = units[i].side;
      for (int k = 0; k < 30; k++)
      {
        if (activeUnitsDeathBuffs[side][k] == i)
        {
          temp = k;
          activeUnitsDeathBuffs[side][k] = -127;
          break;
        }
      }

      if (temp >= 0)
      {
        // Shifts the later entries left, so the list stays packed with -127 after its last entry.
        for (int k = temp; k + 1 < 30 &&
                activeUnitsDeathBuffs[side][k + 1] != -127; k++)
        {
          activeUnitsDeathBuffs[side][k] =
                  activeUnitsDeathBuffs[side][k + 1];
          activeUnitsDeathBuffs[side][k + 1] = -127;
        }
        numberOfStillLivingUnits2[side]--;
      }
      // Must run before resetTower, which zeroes tileX and tileY.
      clearMapFlag(32, units[i].tileX,
              units[i].tileY);
      // Units carried by the tower are released with it.
      for (int k = 0; k < 10; k++)
      {
        temp = units[i].unload[k];
        if (temp != -127)
        {
          releaseUnit(temp);
        }
        units[i].unload[k] = -127;
      }

      if (players[side].targetX ==
              units[i].tileX &&
              players[side].targetY ==
                      units[i].tileY)
      {
        clearSideEntry(i, 10);
      }
      resetTower(i);
      if (pendingCounts[side] == 0 &&
              numberOfStillLivingUnits2[side] == 0)
      {
        initSides();
      }
    }

    /**
     * Returns the first free slot, or -127 when all 150 units are alive.
     */
    public int spawnUnit(byte byte0, byte byte1, short word0,
            short word1)
    {
      int i;
      for (i = 0; i < 150; i++)
      {
        if (!units2[i].alive)
        {
          break;
        }
      }

      if (i == 150)
      {
        i = -127;
      }
      if (i != -127)
      {
        units2[i].unitType = byte0;
        units2[i].playerIndex = byte1;
        units2[i].tileX = word0;
        units2[i].tileY = word1;
        // The first unit on a tile sets 64 and a second sets 128; releaseUnit clears them in
        // reverse order.
        if (hasMapFlag(64, word0, word1))
        {
          setMapFlag(128, (int) word0, (int) word1);
        } else
        {
          setMapFlag(64, (int) word0, (int) word1);
        }
        units2[i].visible = true;
        units2[i].alive = true;
        units2[i].waitTicks = 0;
        units2[i].canAct = true;
        // A value of 2 in unitInfo gives 6 move points.
        units2[i].movePoints = (short) unitInfo[byte0][2];
        units2[i].movePoints *= 3;
        units2[i].pathStep = 0;
        units2[i].hp = -128;
        units2[i].maxHp = -128;
        units2[i].orderState = -128;
        if (byte1 == 0)
        {
          revealAround(1, (int) word0, (int) word1);
        }
        addUnitToSideQueue(i);
        autoEnd = false;
      }
      return i;
    }

    public void resetCooldowns()
    {
      for (int i = 0; i < 10; i++)
      {
        cooldowns[i] = -127;
      }

    }

    public void initTowers()
    {
      for (idx = 0; idx < 30; idx++)
      {
        units[idx] = new Unit(this);
        resetTower(idx);
      }

    }

    public void resetTower(int i)
    {
      units[i].tileX = 0;
      units[i].tileY = 0;
      units[i].active = false;
      units[i].bonus = 0;
      units[i].gold = 0;
      units[i].strength = 0;
      units[i].shots = 0;
      units[i].speed = 0;
      units[i].damage = 0;
      units[i].defense = 0;
      units[i].accuracy = 0;
      units[i].range = 0;
      units[i].cooldown = 0;
      units[i].stance = 0;
      units[i].rank = 0;
      units[i].mode = 0;
      units[i].cost = 6;
      units[i].features = new boolean[13];
      units[i].unload = new short[10];
      units[i].unloadSlot = new short[10];
      units[i].target = -128;
      units[i].fixed = false;
      for (idx2 = 0; idx2 < 13; idx2++)
      {
        units[i].features[idx2] = false;
      }

      for (idx2 = 0; idx2 < 10; idx2++)
      {
        units[i].unload[idx2] = -127;
        units[i].unloadSlot[idx2] = -127;
      }

      units[i].dirty = false;
    }

    public void clearTables()
    {
      for (idx = 0; idx < 5; idx++)
      {
        for (idx2 = 0; idx2 < 10; idx2++)
        {
          sideQueues[idx][idx2] = -128;
        }

        for (idx2 = 0; idx2 < 28; idx2++)
        {
          sideLists[idx][idx2] = -128;
        }

        sideTotals[idx] = 0;
        sideCounts[idx] = 0;
      }

    }

    public byte getMapTile(int i, int j)
    {
      i = wrapX(i);
      if (j < 0 || j >= mapHeight)
      {
        return -128;
      } else
      {
        return fogMap[i][j];
      }
    }

    public void setMapTile(short word0, int i, int j)
    {
      i = wrapX(i);
      if (j < 0 || j >= mapHeight)
      {
        return;
      } else
      {
        fogMap[i][j] = (byte) word0;
        return;
      }
    }

    // Sums the stats of the owned tiles in the 5x5 area around the tower, corners excluded
    public void computeTowerStats(int i)
    {
      units[i].damage = 0;
      units[i].defense = 0;
      units[i].accuracy = 0;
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
          // A tile counts only if fogMap holds this tower's index and flag 256 is set.
          if (getMapTile(units[i].tileX + (k + -2),
                  units[i].tileY + (l + -2)) != i ||
                  !hasMapFlag(256, units[i].tileX +
                          (k - 2), units[i].tileY +
                          (l - 2)))
          {
            continue;
          }
          computeCombatStats(k + units[i].tileX +
                  (-2), l + units[i].tileY +
                  (-2), i);
          units[i].damage += attackValue;
          units[i].defense += defenseValue;
          units[i].accuracy += accuracy;
        }

      }

      // These figures read tower 0 and player 0 whatever i is. With accuracy 50, supply 2 and
      // maxUnits 5, attack is 10, costB is 25 and costC is 15.
      attack = (units[0].accuracy * 10 *
              players[0].supply) / 100;
      costB =
              (units[0].accuracy * 10 *
                      players[0].maxUnits) / 100;
      costC =
              (units[0].accuracy - attack) - costB;
    }

    /**
     * Replaces the first %...% section. Without s1, the text between the signs is kept and the
     * signs are dropped, so "Go to %X% now" becomes "Go to X now". With s1 "Y", it becomes "Go to
     * Y now". The string must hold two % signs, and the result is also left in cityLabel.
     */
    public String replacePlaceholder(String s, String s1)
    {
      cityLabel = null;
      int i = s.indexOf("%");
      if (s1 == null)
      {
        if (i == 0)
        {
          cityLabel =
                  (new StringBuffer())
                          .append(s.substring(i + 1, s.indexOf("%", i + 1)))
                          .append(s.substring(s.indexOf("%", i + 1) + 1))
                          .toString();
        } else
        {
          cityLabel =
                  (new StringBuffer())
                          .append(s.substring(0, i))
                          .append(s.substring(i + 1, s.indexOf("%", i + 1)))
                          .append(s.substring(s.indexOf("%", i + 1) + 1))
                          .toString();
        }
        return cityLabel;
      }
      if (i == 0)
      {
        cityLabel =
                (new StringBuffer()).append(s1)
                        .append(s.substring(s.indexOf("%", i + 1) + 1))
                        .toString();
      } else
      {
        cityLabel = s.substring(0, i);
        cityLabel =
                (new StringBuffer()).append(cityLabel).append(s1)
                        .append(s.substring(s.indexOf("%", i + 1) + 1))
                        .toString();

      }
      return cityLabel;
    }

    public Graphics graphics;
    public static int charHeight;
    public static int textRowHeight;
    public static int menuRowHeight;
    public Image hudImage;
    public Image cursorImage;
    public Image panelImage;
    public Image tileImage;
    public Image titleImage;
    public Image menuImage;
    public Image screenImage;
    public Image frameImage;
    public Image iconImage;
    public Image unitImage;
    public Image backgroundImage;
    public Image terrainImage;
    public Image markerImage;
    public Image screenImages[];
    public Image unitEntrancesSmall[];
    public Image unitEntrancesBig[];
    public Image logoImage;
    public Image logoTextImage;
    public Image logoBackImage;
    public Image buttonImage;
    public Image arrowImage;
    public Image menuBarImage;
    public short cooldowns[];
    public static int selectionState;
    public static int selectedUnit;
    public int screenMode;
    public int frameCounter = 0;
    public int mapWidth;
    public int mapHeight;
    public int cursorX;
    public int selectedLevel;
    public int playerCount;
    public int unitsPerPlayer;
    public int startResources[];
    public int tracker[];
    public int unitsQueue[][];
    public byte unitInfo[][];
    public boolean unclaimedItems[];
    public byte tileTypeMap[];
    public byte featureInfo[][];
    public byte terrainInfo[][];
    public byte levelInfo[][];
    public int roundCount;
    public boolean visited[][];
    public byte sideQueues[][];
    public byte sideLists[][];
    public byte spriteRects[][] =
            { { 75, 57, 22, 29 }, { 0, 57, 29, 29 },
                      { 29, 62, 3, 32 }, { 32, 62, 15, 29 },
                      { 60, 62, 3, 29 }, { 63, 63, 11, 11 } };
    public short mapFlags[][];
    public byte fogMap[][];
    /**
     * Five start slots per map version. Column 0 is the unit type passed to spawnUnit, and columns
     * 2 and 3 are the start tile.
     */
    public short cursorRects[][] =
            { { 9, 0, 7, 4 }, { 9, 1, 6, 15 },
                      { 9, 2, 28, 2 }, { 9, 3, 31, 15 }, { 9, 4, 17, 19 },
                      { 9, 0, 3, 3 }, { 9, 1, 5, 15 }, { 9, 2, 22, 24 },
                      { 9, 3, 33, 24 }, { 9, 4, 31, 4 } };
    public short menuValues[][];
    public int scrollX;
    public int lastSelectedUnitX;
    public int lastSelectedUnitY;
    public Unit2 units2[];
    public Unit units[];
    public Player players[];
    public int tokensWaiting[];
    public boolean sideFlags[];
    public boolean autoEnd;
    public int playersUnitsCost;
    public int textColor;
    public byte mapTileBuffer[][];
    public boolean paused;
    public byte dataBuffer[];
    public int triesArray;
    public int version;
    public int trackedUnitsDebuffs[][];
    public int numberOfStillLivingUnits2[];
    public int activeUnitsDeathBuffs[][];
    public int selectedMenu = -1;
    public int hoverId = -1;
    public int currentCommand = hoverId;
    public int units2BuyingPrices[][];
    public int attack;
    public int costB;
    public int costC;
    public int totalCostB;
    public int featureTotal;
    public int playerTargets[];
    public int sideScores[];
    public int attackValue;
    public int defenseValue;
    public int accuracy;
    public int actionCount;
    public byte backup[];
    public int lifetimeFactor;
    public int sideTotals[];
    public int sideCounts[];
    public int turnCount;
    public byte twoDArrays[][];
    // Shared loop counters and scratch values used across methods
    public int idx;
    public int idx2;
    public int temp;
    public int tempX;
    public int tempY;
    public int placed;
    public String cityLabel;
    public int scores[];
    public short wave;
    /**
     * Indexed by image slot in loadImageSlot, though several slots read the fixed entries 1, 8 and
     * 11 instead.
     */
    public String imageKeys[] =
            {
                    "sz", "wu", "bp", "bp", "bp",
                    "bp", "wu", "wu", "wu", "wu", "wu",
                    "wu", "wu"
            }
            ;
    public static int tickCount;
    public int loadIndex;
    public RecordStore rs;
    private int savedSlot = -1;
    public byte barSizes[] =
            {
                    22, 1, 21, 21
            }
            ;
    public byte unitRevealBuff[][];
    public boolean started = false;
    public static short queue[];
    public static int pendingCounts[];
    public static int expA;
    public static int aiCounters;

}
