import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Many int fields (loopIndex, loopIndex2, cursorX, cursorY, tempIndex, dataPointer, attempts)
 * serve as scratch for several methods, so a call can overwrite a value its caller still uses.
 * -127 marks an empty slot in unit and list arrays.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public Font font;
    public static int lineHeight;
    public Image iconSheet;
    public Image arrowImage;
    public Image panelImage;
    public Image[] images;
    public static int selectedIndex;
    public int mapWidth;
    public int mapHeight;
    public int levelIndex;
    public int unitCount;
    public int cityCapacity;
    public int[] values;
    public int[][] valueGrid;
    public String[] messages;
    public byte[][] statTable;
    public byte[][] buildingTable;
    public byte[][] attackMods;
    public byte[][] moveMods;
    public byte[][] attrB;
    public byte[][] mapData2;
    public byte[][] animData;
    public int index;
    public String[] descriptions;
    public byte[][] mapTable;
    public boolean[][] flagsA;
    public boolean[][] clearedFlags;
    public byte[][] actionList;
    public byte[][] extraActionList;
    public int total;
    public Unit[] units;
    public Player2[] players;
    public int[] offsets;
    public int textColor;
    public byte[][] tileMap;
    public boolean ready;
    public long seed;
    public int menuIndex3;
    public int[] counts2;
    public int[][] indexLists;
    public boolean dirty;
    public int menuIndex2;
    public String savedText;
    public int firstIndex = -1;
    public int secondIndex = -1;
    public int step;
    public boolean creationSuccess;
    public int attack;
    public int costB;
    public int costC;
    public int amount;
    public int[] armyStrength;
    public int selectedArmyId;
    public int enemyArmyId;
    public int enemyType;
    public int[] damageBase;
    public int[] damageLeft;
    public int[] armorLeft;
    public int attackValue;
    public int defenseValue;
    public int accuracy;
    public int counter;
    public int critDamage;
    public int selectedSlot;
    public byte[] saveData;
    public int[][] cityBuildings;
    public int cityCursor;
    public int[] actionCounts;
    public boolean[] achieved;
    public int loopIndex;
    public int loopIndex2;
    public int tempIndex;
    public int cursorX;
    public int cursorY;
    public int attempts;
    public int dataPointer;
    public String lineText;
    public int[] extraValues;
    public static int frameCount;
    public int searchIndex;
    public int cityCount;
    public RecordStore recordStore;
    public int lastKey = -2000;
    public boolean paused = false;
    public static int gameState;


    /**
     * List 0 searches actionList[0]; any other value searches extraActionList[0] and adds
     * actionCounts[0], so both share one numbering. The scan stops only on a match, so item must
     * be present.
     */
    public int indexOfValue(int list, int item)
    {
        searchIndex = 0;
        if (list == 0)
        {
            while (item != actionList[0][searchIndex])
            {
                ++searchIndex;
            }
            return searchIndex;
        }
        while (item != extraActionList[0][searchIndex])
        {
            ++searchIndex;
        }
        return searchIndex + actionCounts[0];
    }

    public void drawTileGrid()
    {
        // One extra column and two extra rows cover the partial edge, e.g. tile width 18 gives 8
        // columns from x 24. The last row is drawn 7 pixels higher than the others.
        cursorX = 126 / spriteRects[0][2];
        cursorY = 123 / spriteRects[0][3];

        loopIndex = 0;
        while (loopIndex < cursorX + 1)
        {
            loopIndex2 = 0;
            while (loopIndex2 < cursorY + 2)
            {
                dataPointer = spriteRects[0][3];
                if (loopIndex2 * dataPointer > 167)
                {
                    dataPointer -= loopIndex2 * dataPointer - 217;
                }
                if (loopIndex2 == cursorY + 1)
                {
                    this.drawClippedImage(this.iconSheet, 0 + loopIndex * spriteRects[0][2] + 24, 27 + loopIndex2 * spriteRects[0][3], spriteRects[0][0], spriteRects[0][1], spriteRects[0][2], dataPointer);
                }
                else
                {
                    this.drawClippedImage(this.iconSheet, 0 + loopIndex * spriteRects[0][2] + 24, 34 + loopIndex2 * spriteRects[0][3], spriteRects[0][0], spriteRects[0][1], spriteRects[0][2], dataPointer);
                }
                loopIndex2++;
            }
            loopIndex++;
        }
    }

    public void applyUnitBonuses(int unitIdx)
    {
        int n = 0;
        if (this.hasStatusFlag(unitIdx, 9))
        {
            ++n;
        }
        if (this.hasStatusFlag(unitIdx, 1))
        {
            ++n;
        }
        // Flags 9 and 1 each compound +50% with rounding down: attack 10 with both becomes 15,
        // then 22.
        for (int i = 0; i < n; ++i)
        {
            this.costB += this.costB * 50 / 100;
            this.attack += this.attack * 50 / 100;
        }
        n = 0;
        if (this.hasStatusFlag(unitIdx, 8))
        {
            ++n;
        }
        if (this.hasStatusFlag(unitIdx, 12))
        {
            ++n;
        }
        // Flags 8 and 12 compound costC by 50% each, or 83% with trait 9 (10 becomes 18 per step).
        // Trait 7 then doubles it.
        int per = 50;
        if (this.hasTrait(unitIdx, 9, false))
        {
            per = 83;
        }
        for (int j = 0; j < n; ++j)
        {
            this.costC += this.costC * per / 100;
        }
        if (this.hasTrait(unitIdx, 7, false))
        {
            this.costC <<= 1;
        }
        // The cap of 99 comes last, so it also bounds the doubled costC.
        this.costB = Math.min(this.costB, 99);
        this.attack = Math.min(this.attack, 99);
        this.costC = Math.min(this.costC, 99);
    }

    /**
     * With ignoreOwner true the trait counts only if this exact unit is recorded in traitOwners.
     * Otherwise the player-wide traits flag decides.
     */
    public boolean hasTrait(int unitIdx, int traitIdx, boolean ignoreOwner)
    {
        if (ignoreOwner)
        {
            if (this.players[this.units[unitIdx].owner].traitOwners[traitIdx] == unitIdx)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return this.players[this.units[unitIdx].owner].traits[traitIdx];
    }

    /**
     * Overwrites cursorX, cursorY and the three id fields. Values shown come from index 4 of the
     * last calculateUnitStats breakdown.
     */
    public void drawUnitStats(int y)
    {
        cursorY = selectedIndex;
        this.selectedArmyId = this.units[cursorY].baseAttack;
        this.enemyArmyId = this.units[cursorY].baseDefense;
        this.enemyType = this.units[cursorY].baseHealth;
        cursorX = this.units[cursorY].size;
        this.drawNumber(this.triangularSum(cursorX) * 10000, 135, 45, 0);
        this.drawNumber(this.damageBase[4], 46, y + 10, 2);
        this.drawNumber(this.damageLeft[4], 63, y + 10, 2);
        this.drawNumber(this.armorLeft[4], 80, y + 10, 2);
        this.drawNumber(this.selectedArmyId, 103, y + 10, 2);
        this.drawNumber(this.enemyArmyId, 120, y + 10, 2);
        this.drawNumber(this.enemyType, 137, y + 10, 2);
    }

    public boolean hasStatusFlag(int unitIdx, int flagIdx)
    {
        return this.units[unitIdx].statusFlags[flagIdx];
    }

    /**
     * With anyPlayer set, playerNr is ignored and rows 0 to unitCount-1 are checked.
     */
    public boolean isRevealed(int playerNr, int tile, boolean anyPlayer)
    {
        if (anyPlayer)
        {
            for (int k = 0; k < this.unitCount; ++k)
            {
                if (this.flagsA[k][tile])
                {
                    return true;
                }
            }
            return false;
        }
        return this.flagsA[playerNr][tile];
    }

    public void calculateUnitStats(int idx)
    {
        short id = this.units[idx].owner;
        short health = this.units[idx].size;
        byte baseAttack = this.units[idx].baseAttack;
        byte baseDefense = this.units[idx].baseDefense;
        byte baseHealth = this.units[idx].baseHealth;
        int neighborCount = this.countAdjacentFoes(idx);
        int n = this.countMatchingUnits(this.units[idx].unitSlots, -127);
        int type = this.units[idx].trade / 10;
        int iv = this.players[id].attackRate;
        int ih = this.players[id].defenseRate;
        int in = this.players[id].healthRate;
        // Each stat is trade / 10 times the owner's rate plus twice the base value. Trade 27,
        // attack rate 3 and baseAttack 4 give 2*3 + 8 = 14 before the remainder.
        this.attack = type * iv + (baseAttack << 1);
        this.costB = type * ih + (baseDefense << 1);
        this.costC = type * in + (baseHealth << 1);
        // the remainder is handed out one point at a time
        int rest = this.units[idx].trade % 10;
        int counter = 0;
        // Remainder points go round-robin to costC, costB, then attack, each capped by its rate,
        // which counts down. With trade 27 and rates 3/2/2 the remainder 7 gives costC +2, costB
        // +2 and attack +3. The loop ends only if the three rates together cover trade % 10.
        while (rest > 0)
        {
            if (rest > 0 && in > 0)
            {
                ++this.costC;
                --in;
                --rest;
            }
            if (rest > 0 && ih > 0)
            {
                ++this.costB;
                --ih;
                --rest;
            }
            if (rest > 0 && iv > 0)
            {
                ++this.attack;
                --iv;
                --rest;
            }
            ++counter;
        }
        this.applyUnitBonuses(idx);
        // The breakdown is filled only for owner 0. For other owners the arrays keep their
        // previous contents, and drawUnitStats still shows index 4.
        if (id == 0)
        {
            // index 0..4 of the arrays holds each successive stage of the breakdown
            this.damageBase[0] = 0;
            // Stage 0 puts size up to the level's animData threshold into damageLeft and the
            // excess into armorLeft. Below the threshold, damageLeft starts from workers instead.
            // The loop then trims damageLeft first, then armorLeft, until their sum is at most
            // workers.
            if (health < this.animData[levelIndex][2])
            {
                this.damageLeft[0] = this.units[idx].workers;
                this.armorLeft[0] = 0;
            }
            else
            {
                this.damageLeft[0] = this.animData[levelIndex][2];
                this.armorLeft[0] = health - this.damageLeft[0];
            }
            while (this.damageLeft[0] + this.armorLeft[0] > this.units[idx].workers)
            {
                if (this.damageLeft[0] > 0)
                {
                    --this.damageLeft[0];
                }
                else
                {
                    --this.armorLeft[0];
                }
            }
            // Stage 1 spends attack / 2 points. Each point moves one damageLeft into damageBase,
            // and damageLeft is spent first. After that, two points move one armorLeft into
            // damageBase. The sum of the three values is unchanged. Example: damageLeft 2,
            // armorLeft 3 and attack 10 give 5 points, ending at base 3, damageLeft 1, armorLeft
            // 1, because the odd point shifts one armorLeft into damageLeft.
            if (this.attack > 1)
            {
                if (this.armorLeft[0] == 0)
                {
                   if (this.attack / 2 >= this.damageLeft[0])
                   {
                       this.damageBase[1] = this.damageBase[0] + this.damageLeft[0];
                       this.damageLeft[1] = 0;
                       this.armorLeft[1] = 0;
                   }
                   else
                   {
                       this.damageBase[1] = this.damageBase[0] + this.attack / 2;
                       this.damageLeft[1] = this.damageLeft[0] - this.attack / 2;
                       this.armorLeft[1] = 0;
                   }
                }
                else if (this.attack / 2 >= (this.armorLeft[0] << 1) + this.damageLeft[0])
                {
                    this.damageBase[1] = this.damageBase[0] + this.armorLeft[0] + this.damageLeft[0];
                    this.damageLeft[1] = 0;
                    this.armorLeft[1] = 0;
                }
                else if (this.attack / 2 >= this.damageLeft[0])
                {
                    this.damageBase[1] = this.damageBase[0] + this.damageLeft[0] + (this.attack / 2 - this.damageLeft[0]) / 2;
                    this.damageLeft[1] = (this.attack / 2 - this.damageLeft[0]) % 2;
                    this.armorLeft[1] = this.armorLeft[0] - (this.attack / 2 - this.damageLeft[0]) / 2 - (this.attack / 2 - this.damageLeft[0]) % 2;
                }
                else
                {
                    this.damageBase[1] = this.damageBase[0] + this.attack / 2;
                    this.damageLeft[1] = this.damageLeft[0] - this.attack / 2;
                    this.armorLeft[1] = this.armorLeft[0];
                }
            }
            else
            {
                this.damageBase[1] = this.damageBase[0];
                this.damageLeft[1] = this.damageLeft[0];
                this.armorLeft[1] = this.armorLeft[0];
            }
            // b is how many armorLeft points stage 2 turns into damageLeft, at most all of them.
            // Flag 3 gives 4 (6 with trait 12), flag 5 adds 3 and flag 6 adds 1. Flag 11 adds 2
            // when this player holds area 28, else 1, and that amount is doubled when s is set.
            int b = 0;
            if (this.hasStatusFlag(idx, 3))
            {
                b = 4;
                if (this.hasTrait(idx, 12, false))
                {
                    b = b * 3 / 2;
                }
            }
            if (this.hasStatusFlag(idx, 5))
            {
                b += 3;
            }
            if (this.hasStatusFlag(idx, 6))
            {
                ++b;
            }
            // s is set only while no player at all holds area 34.
            int s = 0;
            if (this.hasTrait(idx, 5, false) && !this.isRevealed(id, 34, true))
            {
                s = 1;
            }
            if (this.hasStatusFlag(idx, 11))
            {
                if (this.isRevealed(id, 28, false))
                {
                    b += 2;
                    if (s != 0)
                    {
                        b += 2;
                    }
                }
                else
                {
                    ++b;
                    if (s != 0)
                    {
                        ++b;
                    }
                }
            }
            this.damageBase[2] = this.damageBase[1];
            if (b >= this.armorLeft[1])
            {
                this.damageLeft[2] = this.damageLeft[1] + this.armorLeft[1];
                this.armorLeft[2] = 0;
            }
            else
            {
                this.damageLeft[2] = this.damageLeft[1] + b;
                this.armorLeft[2] = this.armorLeft[1] - b;
            }
            // Stage 3 depends on the owner's mode. Mode 0 keeps the values, and modes 1 and 2 move
            // up to n armorLeft points into damageLeft.
            if (this.players[id].mode == 0)
            {
                this.damageBase[3] = this.damageBase[2];
                this.damageLeft[3] = this.damageLeft[2];
                this.armorLeft[3] = this.armorLeft[2];
            }
            else if (this.players[id].mode == 1 || this.players[id].mode == 2)
            {
                this.damageBase[3] = this.damageBase[2];
                if (this.armorLeft[2] > n)
                {
                    this.damageLeft[3] = this.damageLeft[2] + n;
                    this.armorLeft[3] = this.armorLeft[2] - n;
                }
                else
                {
                    this.damageLeft[3] = this.damageLeft[2] + this.armorLeft[2];
                    this.armorLeft[3] = 0;
                }
            }
            else
            {
                if (neighborCount > 0 && this.players[id].mode == 4)
                {
                    neighborCount <<= 1;
                }
                // Other modes move neighborCount points from damageLeft into armorLeft, doubled in
                // mode 4. Past damageLeft, the rest is taken from damageBase at two points per
                // base point. If that covers everything, all of it ends in armorLeft.
                if (this.damageLeft[2] > neighborCount)
                {
                    this.damageBase[3] = this.damageBase[2];
                    this.damageLeft[3] = this.damageLeft[2] - neighborCount;
                    this.armorLeft[3] = this.armorLeft[2] + neighborCount;
                }
                else if (neighborCount > (this.damageBase[2] << 1) + this.damageLeft[2])
                {
                    this.damageBase[3] = 0;
                    this.damageLeft[3] = 0;
                    this.armorLeft[3] = this.armorLeft[2] + this.damageLeft[2] + this.damageBase[2];
                }
                else if (neighborCount > this.damageLeft[2])
                {
                    this.damageBase[3] = ((this.damageBase[2] << 1) + this.damageLeft[2] - neighborCount) / 2;
                    this.damageLeft[3] = ((this.damageBase[2] << 1) + this.damageLeft[2] - neighborCount) % 2;
                    this.armorLeft[3] = this.armorLeft[2] + this.damageLeft[2] + this.damageBase[2] - ((this.damageBase[2] << 1) + this.damageLeft[2] - neighborCount) / 2;
                }
                else
                {
                    this.damageBase[3] = this.damageBase[2];
                    this.damageLeft[3] = this.damageLeft[2] - neighborCount;
                    this.armorLeft[3] = this.armorLeft[2] + neighborCount;
                }
            }
            // Trait 3 promotes one damageLeft point into damageBase, only while no player holds
            // area 18.
            if (this.hasTrait(idx, 3, false) && !this.isRevealed(id, 18, true) && this.damageLeft[3] > 0)
            {
                ++this.damageBase[3];
                --this.damageLeft[3];
            }
            // Trait 13 counts only when recorded for this very unit and moves all armorLeft into
            // damageLeft. Otherwise the player-wide trait 10 moves at most 2.
            if (this.hasTrait(idx, 13, true))
            {
                this.damageLeft[3] += this.armorLeft[3];
                this.armorLeft[3] = 0;
            }
            else if (this.hasTrait(idx, 10, false))
            {
                if (this.armorLeft[3] > 2)
                {
                    this.damageLeft[3] += 2;
                    this.armorLeft[3] -= 2;
                }
                else
                {
                    this.damageLeft[3] += this.armorLeft[3];
                    this.armorLeft[3] = 0;
                }
            }
            this.damageBase[4] = this.damageBase[3];
            this.damageLeft[4] = this.damageLeft[3];
            this.armorLeft[4] = this.armorLeft[3];
        }
    }

    public int moveUnit(short id, int idx)
    {
        // Read before the owner is overwritten on capture; the previous owner's list and capital
        // are updated through it.
        short unitType = this.units[idx].owner;
        this.tempIndex = -1;
        // A unit already owned by id is left alone unless creationSuccess is set; -127 tells the
        // caller nothing changed.
        if (this.units[idx].owner == id && !this.creationSuccess)
        {
            return -127;
        }
        if (!this.hasStatusFlag(idx, 4))
        {
            if (this.units[idx].size < 22)
            {
                this.tempIndex = this.findPathToUnit(idx);
                if (this.tempIndex == -127)
                {
                    // When findPathToUnit finds nothing, the first non-zero of baseHealth,
                    // baseDefense and baseAttack drops by one instead of workers.
                    if (this.units[idx].baseHealth > 0)
                    {
                        --this.units[idx].baseHealth;
                    }
                    else if (this.units[idx].baseDefense > 0)
                    {
                        --this.units[idx].baseDefense;
                    }
                    else if (this.units[idx].baseAttack > 0)
                    {
                        --this.units[idx].baseAttack;
                    }
                }
                else
                {
                    --this.units[idx].workers;
                    // tempIndex is a cell of the 5x5 square centred on the unit: column tempIndex
                    // % 5 - 2, row tempIndex / 5 - 2. So 7 means dx 0, dy -1. x wraps by mapWidth,
                    // y does not.
                    this.clearMapFlag(256, (this.units[idx].x - 2 + this.tempIndex % 5) % this.mapWidth, this.units[idx].y - 2 + this.tempIndex / 5);
                    this.setMapTile((short)(-128), (this.units[idx].x - 2 + this.tempIndex % 5) % this.mapWidth, this.units[idx].y - 2 + this.tempIndex / 5);
                }
            }
            --this.units[idx].size;
            this.calculateUnitStats(idx);
        }
        // Returns 1 when size reached zero, and 2 when size remains but id is at cityCapacity. In
        // both cases flagged is cleared on units in the 8x8 window from x-4,y-4 to x+3,y+3 before
        // removal.
        if (this.units[idx].size == 0 || (!this.creationSuccess && this.counts2[id] == this.cityCapacity))
        {
            boolean b = this.units[idx].size != 0;
            int x0 = this.units[idx].x - 4;
            int y0 = this.units[idx].y - 4;
            for (int k = 0; k < 8; ++k)
            {
                for (int l = 0; l < 8; ++l)
                {
                    this.tempIndex = this.getTileOwner(x0 + k, y0 + l);
                    if (this.tempIndex != -127 && this.units[this.tempIndex].flagged)
                    {
                        this.units[this.tempIndex].flagged = false;
                    }
                }
            }
            this.removeTower(idx);
            return (b ? 2 : 1);
        }
        else if (!this.creationSuccess)
        {
            // All ten support and unit slots are released and reset to -127 before ownership
            // changes.
            for (int k = 0; k < 10; ++k)
            {
                this.tempIndex = this.units[idx].supportedUnits[k];
                if (this.tempIndex != -127)
                {
                    this.releaseUnit(this.tempIndex);
                }
                this.units[idx].supportedUnits[k] = -127;
                this.units[idx].unitSlots[k] = -127;
            }
            if (this.players[unitType].homeX == this.units[idx].x && this.players[unitType].homeY == this.units[idx].y)
            {
                this.relocateCapital(idx, 10);
            }
            this.units[idx].owner = id;
            // indexLists rows are packed, with -127 after the last entry, and counts2 holds their
            // length. Removing idx shifts later entries down one place, and idx is appended at
            // counts2[id].
            for (int k = 0; k < 30; ++k)
            {
                if (this.indexLists[unitType][k] == idx)
                {
                    this.tempIndex = k;
                    this.indexLists[unitType][k] = -127;
                    break;
                }
            }
            for (int k = this.tempIndex; k < 30 && this.indexLists[unitType][k + 1] != -127; ++k)
            {
                this.indexLists[unitType][k] = this.indexLists[unitType][k + 1];
                this.indexLists[unitType][k + 1] = -127;
            }
            --this.counts2[unitType];
            this.indexLists[id][this.counts2[id]] = idx;
            ++this.counts2[id];
            // State 0 units are refreshed as cities; others get state 2 and lose their target.
            if (this.units[idx].state == 0)
            {
                this.refreshCity(idx);
            }
            else
            {
                this.units[idx].state = 2;
                this.units[idx].target = -127;
            }
            return 0;
        }
        else
        {
            return -127;
        }
    }

    /**
     * Rows outside 0..mapHeight-1 give 16, so statTable needs a row 16.
     */
    public int getTileCost(int x, int y)
    {
        x = this.wrapX(x);
        if (y >= 0 && y < this.mapHeight)
        {
            return this.tileMap[x][y];
        }
        return 16;
    }

    public void computeCombatStats(int x, int y, int idx)
    {
        // tip picks the table variant: mode 1 gives 1 (2 if special), mode 2 gives 2 (4 if
        // special), modes 3 and 4 give 3 and 4, and any other mode gives 0.
        int tip = 0;
        short pl = this.units[idx].owner;
        if (this.players[pl].mode == 1)
        {
            tip = 1;
            if (this.units[idx].special)
            {
                ++tip;
            }
        }
        else if (this.players[pl].mode == 2)
        {
            tip = 2;
            if (this.units[idx].special)
            {
                tip = 4;
            }
        }
        else if (this.players[pl].mode == 3)
        {
            tip = 3;
        }
        else if (this.players[pl].mode == 4)
        {
            tip = 4;
        }
        int b = this.getTileCost(x, y);
        this.attackValue = this.statTable[b][0];
        this.defenseValue = this.statTable[b][1];
        this.accuracy = this.statTable[b][2];
        this.counter = this.statTable[b][3];
        this.critDamage = this.statTable[b][4] * 10;
        int n = 0;
        // Bonus tables hold five rows per entry, one per tip, so entry n is row tip + n*5.
        // Searches cover 9 entries here, and 10, 6 and 10 below.
        while (n < 9 && b != this.buildingTable[tip + n * 5][0])
        {
            ++n;
        }
        if (n < 9)
        {
            this.attackValue += this.buildingTable[tip + n * 5][1];
            this.defenseValue += this.buildingTable[tip + n * 5][2];
            this.accuracy += this.buildingTable[tip + n * 5][3];
        }
        if (this.hasMapFlag(2, x, y))
        {
            for (n = 0; n < 10 && b != this.attackMods[tip + n * 5][0]; ++n) {}
            if (n < 10)
            {
                this.attackValue += this.attackMods[tip + n * 5][1];
            }
        }
        if (this.hasMapFlag(1024, x, y))
        {
            for (n = 0; n < 6 && b != this.moveMods[tip + n * 5][0]; ++n) {}
            if (n < 6)
            {
                this.defenseValue += this.moveMods[tip + n * 5][1];
            }
        }
        if (this.hasMapFlag(16, x, y))
        {
            for (n = 0; n < 10 && b != this.attrB[tip + n * 5][0]; ++n) {}
            if (n < 10)
            {
                this.accuracy += this.attrB[tip + n * 5][1];
            }
        }
        // Applied after the table bonuses so they are scaled too, e.g. 5 becomes 7. Tips 3 and 4
        // never get it.
        if (this.hasMapFlag(8, x, y) && tip < 3)
        {
            this.attackValue += this.attackValue * 50 / 100;
            this.defenseValue += this.defenseValue * 50 / 100;
            this.accuracy += this.accuracy * 50 / 100;
        }
        // Zero defense and accuracy become 1, and attack below 2 rises by one except on terrain 4.
        if (this.hasMapFlag(32, x, y))
        {
            if (this.attackValue < 2 && b != 4)
            {
                ++this.attackValue;
            }
            if (this.defenseValue == 0)
            {
                ++this.defenseValue;
            }
            if (this.accuracy == 0)
            {
                ++this.accuracy;
            }
        }
        // Only a positive accuracy gets the bonus, so 0 stays 0.
        if (this.accuracy > 0 && this.hasTrait(idx, 0, true))
        {
            ++this.accuracy;
        }
    }

    /**
     * Every player starts holding area 42, revealed through revealArea, which also rebuilds its
     * lists. armyStrength is reset only afterwards.
     */
    public void resetVisibility()
    {
        loopIndex = 0;
        while (loopIndex < this.unitCount)
        {
            loopIndex2 = 0;
            while (loopIndex2 < 43)
            {
                this.flagsA[loopIndex][loopIndex2] = false;
                this.clearedFlags[loopIndex][loopIndex2] = false;
                loopIndex2++;
            }
            this.revealArea(loopIndex, 42);
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5)
        {
            this.armyStrength[loopIndex] = -127;
            loopIndex++;
        }
    }

    public void revealArea(int playerNr, int area)
    {
        // Area 15 is only recorded in selectedSlot; no flag is set for it.
        if (area == 15)
        {
            this.selectedSlot = area;
            return;
        }
        boolean b = false;
        int p = -1;

        // Until any player holds area 39, only the first player with units whose first unit has
        // trait 1 is checked. If it lacks this area it becomes p.
        if (!this.isRevealed(playerNr, 39, true))
        {
            for (int k = 0; k < this.unitCount; ++k)
            {
                if (this.counts2[k] > 0 && this.hasTrait(this.indexLists[k][0], 1, false))
                {
                    if (!this.isRevealed(k, area, false))
                    {
                        p = k;
                        b = true;
                    }
                    break;
                }
            }
        }
        if (b)
        {
            int n = 0;
            for (int k = 0; k < this.unitCount; ++k)
            {
                // n counts other players already holding the area, since && skips ++n for the
                // rest. Once two do, p receives the area too.
                if (k != p && this.isRevealed(k, area, false) && ++n > 1)
                {
                    if (p == 0)
                    {
                        this.selectedSlot = area;
                        this.enqueueOrder(this.indexLists[0][0], 106);
                    }
                    this.flagsA[p][area] = true;
                    this.clearedFlags[p][area] = false;
                    this.buildActionList(p);
                    this.buildCommandList(p, -1);
                    break;
                }
            }
        }
        if (playerNr == 0)
        {
            this.selectedSlot = area;
        }
        this.flagsA[playerNr][area] = true;
        this.clearedFlags[playerNr][area] = false;
        // Each achievement fires once. For k < 5 it fires when any player holds mapData2[k][1],
        // sending order 6 + k to player 0's first unit. achieved[5] uses area 16 and order 5.
        for (int k = 0; k < 5; ++k)
        {
            if (!this.achieved[k] && this.isRevealed(playerNr, this.mapData2[k][1], true))
            {
                this.achieved[k] = true;
                this.enqueueOrder(this.indexLists[0][0], 6 + k);
            }
        }
        if (!this.achieved[5] && this.isRevealed(playerNr, 16, true))
        {
            this.achieved[5] = true;
            this.enqueueOrder(this.indexLists[0][0], 5);
        }
        if (playerNr == 0 && area != 42 && this.counts2[0] > 0 && this.armyStrength[0] == area)
        {
            this.enqueueOrder(this.indexLists[0][0], 100);
        }
        // Rebuilt after the flags change so the lists include the new area.
        this.buildActionList(playerNr);
        this.buildCommandList(playerNr, -1);
    }

    public int countReachable(int playerNr)
    {
        int n = 0;
        for (int k = 0; k < 43; ++k)
        {
            // Area k is offered when it is not yet held but both prerequisites in mapTable[k] are.
            // Results always go to row 0 of clearedFlags and cityBuildings, whatever playerNr is.
            if (!this.isRevealed(playerNr, k, false) && this.isRevealed(playerNr, this.mapTable[k][0], false) && this.isRevealed(playerNr, this.mapTable[k][1], false))
            {
                this.clearedFlags[0][k] = true;
                this.cityBuildings[0][n++] = k;
            }
        }
        return n;
    }

    public void drawMenu()
    {
        // Reset on every draw: dataPointer -1 makes the first header start at 0, and attempts is
        // the first visible row.
        this.dataPointer = -1;
        this.attempts = 0;
        this.drawTiledBox(176, 180);
        this.textColor = 16777215;
        this.tempIndex = 20;
        this.cursorX = 8;
        if (this.menuIndex2 == 1)
        {
            this.tempIndex = 3;
            this.cursorX = 88;
        }
        // header lines are separated by '&'
        this.loopIndex = 0;
        while (this.loopIndex < this.menuIndex2)
        {
            // Arguments run left to right: begin is the index after the previous '&', then
            // dataPointer moves to the next '&'. "Ab&Cd&" gives "Ab" then "Cd". Every header line
            // needs its own trailing '&'.
            this.lineText = this.savedText.substring(++this.dataPointer, this.dataPointer = this.savedText.indexOf("&", this.dataPointer));
            this.drawText(this.lineText, this.cursorX, 8 + this.loopIndex * (lineHeight + 2), this.tempIndex);
            this.loopIndex++;
        }
        this.lineText = null;
        this.tempIndex = 8 + (this.loopIndex + 0) * (lineHeight + 2);
        // Number of list rows that fit in 160 pixels below the header lines.
        this.cursorY = 160 / (lineHeight + 2) - (this.loopIndex + 0);
        this.loopIndex2 = this.cityCount;
        // A negative menuIndex3 means the widest description is not measured yet. It is cached as
        // the left x of a box centred on 88, so it must be set negative again when the list
        // changes.
        if (this.menuIndex3 < 0)
        {
            this.menuIndex3 = this.font.stringWidth(this.descriptions[this.cityBuildings[0][0]]);
            this.loopIndex = 1;
            while (this.loopIndex < this.loopIndex2)
            {
                this.cursorX = this.font.stringWidth(this.descriptions[this.cityBuildings[0][this.loopIndex]]);
                if (this.cursorX > this.menuIndex3)
                {
                    this.menuIndex3 = this.cursorX;
                }
                this.loopIndex++;
            }
            this.menuIndex3 = 88 - this.menuIndex3 / 2;
        }
        // Once the cursor passes the window it becomes the last visible row. With 10 visible rows
        // and cursor 12, rows 3 to 12 are shown.
        if (this.cityCursor >= this.cursorY)
        {
            this.attempts = this.cityCursor + 1 - this.cursorY;
        }
        this.loopIndex = this.attempts;
        while (this.loopIndex < this.attempts + this.cursorY && this.loopIndex < this.loopIndex2)
        {
            // The selected row is skipped here and drawn after the panel so the panel does not
            // cover it.
            if (this.loopIndex != this.cityCursor)
            {
                this.drawText(this.descriptions[this.cityBuildings[0][this.loopIndex]], 88, this.tempIndex + (this.loopIndex - this.attempts) * (lineHeight + 2), 17);
            }
            this.loopIndex++;
        }
        this.drawRoundPanel(this.menuIndex3 - 5, this.tempIndex + (this.cityCursor - this.attempts) * (lineHeight + 2), (88 - this.menuIndex3 << 1) + 10);
        this.drawText(this.descriptions[this.cityBuildings[0][this.cityCursor]], 88, this.tempIndex + (this.cityCursor - this.attempts) * (lineHeight + 2), 17);
        // Integer division makes the arrow source y 9 for every row but the last, where it is 0.
        // With 5 rows and cursor 4, 4 / 4 = 1.
        if (this.loopIndex2 > this.cursorY)
        {
            this.drawClippedImage(this.arrowImage, 81, 167, 63, (9 - 9 * (this.cityCursor / --this.loopIndex2)) * 1, 13, 8);
        }
    }

}
