import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public static int selectedIndex;
    
    public int screenState;
    public int controlState;
    public int levelIndex;
    public int unitCount;//Number of players
    public int cityCapacity;
    public int[] counts;
    public int[][] valueGrid;
    public byte[][] unitStats;
    public String[] textLines;
    public byte[][] mapLayer;
    public byte[][] actionList;//Unit types available to each player
    public byte[][] tileLayer;
    
    public short cursorRects[][] = new short[][]
    {
        {9,0,7,4},{9,1,6,15},{9,2,28,2},{9,3,31,15},{9,4,17,19},
        {9,0,3,3},{9,1,5,15},{9,2,22,24},{9,3,33,24},{9,4,31,4}
    };
    public int cursorX;
    public int cursorY;
    public Unit2 units2[];
    public Unit units[];
    public Player2[] players;
    public int[] scores;
    public long seed;
    public int menuIndex;
    public int counts2[];//Group count per player
    public int indexLists[][];
    
//control
    public int emptyCommand = -1;
    /**
     * Declared after emptyCommand, so this initializer reads -1.
     */
    public int leftButton = emptyCommand;
    public int currentCommand = initialRightCommand;
    public int counter;
    public short actionFlags;
    public boolean actionDone;
    public int turnCount;
//combat
    public int[] damageBase;
    public int[] damageLeft;
    public int[] armorLeft;
    public int cost1;
    public int cost2;
    public int hoverIndex;
    public byte[] saveData;
    public int blinkState;
    public byte[] battleLog;
    public int loopIndex;
    public int tempCount;
    public int[] bestScores;
    public byte scoreRank;
    public static int frameCount;
    public boolean isSaving = false;
    
    public byte[][] ringOffsets = new byte[][]//Offsets around a group: four sides, then four diagonals
    {
        {4,0},{0,4},{-4,0},{0,-4},
        {3,3},{-3,3},{-3,-3},{3,-3}
    };
    public byte[] barSizes = new byte[]{22,1,21,21};//Task cycle codes
    public byte[][] levelData;//Waypoints: [i][1] = x, [i][2] = y
    public short[][] damageTable;//Next waypoint on the shortest path between two waypoints
    public short lastShakeX;
    public short lastShakeY;
    public int keyCode = -2000;
    public int lastKey = -2000;
    public boolean loaded = false;

    /**
     * Unit indexes, one block of queueStride entries per active player in player order; queueCount
     * gives the used length of each player's block.
     */
    public static short[] queue;
    public static int[] queueCount;
    public static int queueStride;
    
    public void updateUnitOrder(int unit)
    {
        // An enemy within 5 tiles switches the unit from its own command to combat. The same
        // lookup is repeated below to get the target index.
        boolean canAttack = findNearestUnit(units2[unit].owner, 0,5, units2[unit].posX, units2[unit].posY) != -128;
        selectedIndex = unit;
        if(canAttack==true)
        {
            // In state 12 or 5 the unit is only deactivated while enemies are near.
            if(units2[unit].state==12 || units2[unit].state==5)
            {
                units2[unit].active = false;
            } else
            {
                units2[unit].state = 0;
                
                int target = findNearestUnit(units2[unit].owner, 0,5, units2[unit].posX, units2[unit].posY);
            
                int range = chebyshevDistance(units2[unit].posX,units2[unit].posY,units2[target].posX,units2[target].posY);
                
                if(unitRole(unit)==3)
                {
                    // attackRange packs reach as attackRange/3, and any nonzero remainder also
                    // allows distances 0 and 1. Example: 7 reaches 2 tiles; 1 reaches only
                    // adjacent tiles.
                    if(units2[unit].attackRange/3<range && (units2[unit].attackRange%3<=0 || range>=2))//Attacker out of range
                    {
                        // Same reach test, applied to the target.
                        if(units2[target].attackRange/3<range && (units2[target].attackRange%3<=0 || range>=2))//Target out of range too
                        {
                            moveTowards(unit, units2[target].posX, units2[target].posY);
                        } else {
                            handleCommand(12);
                        }
                    } else {
                        moveTowards(unit, units2[target].posX, units2[target].posY);
                    }
                }else if(unitRole(unit)==2)
                {
                    int structure = findStructureAt(units2[unit].posX, units2[unit].posY);
                    byte nearbyCount = (byte) collectUnitsAt(units2[unit].posX, units2[unit].posY);
                    
                    // findStructureAt reports no structure as -127. The unit holds in state 12 on
                    // a structure only while collectUnitsAt counts two or fewer there.
                    if(structure!=-127 && nearbyCount<=2)
                    {
                        units2[unit].active = false;
                        units2[unit].state = 12;
                    } else {
                        moveTowards(unit, units2[target].posX, units2[target].posY);
                    }
                }else
                {
                    // findNearestUnit skips distance 0, so the unit never picks itself as the one
                    // to follow.
                    int friendlyNeighbor =  findNearestUnit(units2[unit].owner, 1, 1, units2[unit].posX, units2[unit].posY);
                    if(friendlyNeighbor!=-128)
                    {
                        followRoute(unit, units2[friendlyNeighbor].posX, units2[friendlyNeighbor].posY);
                    } else
                    {
                        units2[unit].active = false;
                    }
                }
            } 
        } else {            
            // -128 means no pending command.
            if(units2[unit].command==-128)
            {
                units2[unit].active = false;
            } else if(units2[unit].posX==units2[unit].targetX && units2[unit].posY==units2[unit].targetY)
            {//Target reached, execute the command
                handleCommand(units2[unit].command);
                // Cleared after running so the command runs only once.
                units2[unit].command = -128;
            } else if(hasLineOfSight(units2[unit].posX,units2[unit].posY, units2[unit].targetX,units2[unit].targetY))
            {
                followRoute(unit, units2[unit].targetX, units2[unit].targetY);
            } else {
                int i = nextWaypoint(units2[unit].posX,units2[unit].posY,units2[unit].targetX,units2[unit].targetY);//source-X,source-Y,target-X,target-Y

                followRoute(unit, (short) levelData[i][1], (short) levelData[i][2]);
            }
        }
    }    
    
    public void moveTowards(int unit, short targetX, short targetY)
    {
        if(hasLineOfSight(units2[unit].posX,units2[unit].posY, targetX,targetY))
        {
            followRoute(unit, targetX, targetY);
        } else {
            int i = nextWaypoint(units2[unit].posX,units2[unit].posY,targetX,targetY);//source-X,source-Y,target-X,target-Y

            followRoute(unit, (short) levelData[i][1], (short) levelData[i][2]);
        }
    }

    public void followRoute(int unit, short targetX, short targetY)
    {
        actionFlags = directionFlags(units2[unit].posX,units2[unit].posY, targetX,targetY);
        actionDone = true;

        selectedIndex = unit;
        
        // The cursor is read from the unit after checkUnitCollision has run.
        checkUnitCollision();

        cursorX = units2[unit].posX;
        cursorY = units2[unit].posY;
    }
    
    public int findSpawnDirection(int unit)
    {//Finds a free passable tile around the group
        for(int i=0; i<4; i++)
        {
            int x = units[unit].posX + ringOffsets[i][0];
            int y = units[unit].posY + ringOffsets[i][1];
            
            int space;
            
            if((space=getTileCost(x, y))!=16 && space!=3)
            {
                // Alignment 2 looks for groups of every owner within 2 tiles of the candidate
                // spot.
                int unitIndex = findNearestGroup(units[unit].owner, 2,2, x,y);

                if(-128==unitIndex)
                {
                    return i;
                }
            }
        }
        for(int i=0; i<4; i++)
        {
            int x = units[unit].posX + ringOffsets[i+4][0];
            int y = units[unit].posY + ringOffsets[i+4][1];
            
            int space;
            
            if((space=getTileCost(x, y))!=16 && space!=3)
            {
                int unitIndex = findNearestGroup(units[unit].owner, 2,2, x,y);

                if(-128==unitIndex)
                {
                    // A diagonal is used only if the side with the same index also has no group
                    // nearby, even when that side's tile is blocked.
                    unitIndex = findNearestGroup(units[unit].owner, 2,2, units[unit].posX + ringOffsets[i][0],units[unit].posY + ringOffsets[i][1]);

                    if(-128==unitIndex)
                    {
                        return i + 4;
                    }
                }
            }
        }
        // Otherwise 0-3 are sides and 4-7 are diagonals, both indexes into ringOffsets.
        return -127;//No free tile around the group
    }
            
    public void runFactories()
    {//Factory            
        // Only groups owned by the player in blinkState run, out of 30 group slots.
        for(loopIndex = 0; loopIndex < 30; loopIndex++){
            if(((units[loopIndex].alive==true)&&(units[loopIndex].owner == this.blinkState)))
            {            
                runFactory(loopIndex);
            }
        }
    }

    public void runFactory(int unit)
    {
        boolean bool = false;
        // Resets any step outside 0-3 before it indexes barSizes.
        if(units[unit].taskStep>=4)
        {
            units[unit].taskStep = 0;
        }
                
        // taskStep 0-3 picks from barSizes: melee, harvester, fighter, fighter.
        switch(barSizes[units[unit].taskStep])
        {
            case 1://Harvesters
                if(units[unit].saturated!=true)
                {
                    // No harvester is sent once the owner's group count equals cityCapacity.
                    if(counts2[units[unit].owner]!=cityCapacity)
                    {
                        int freeHarvester = findIdleMember(unit,7);
                        if(freeHarvester!=-128)
                        {
                            int c = findSpawnDirection(unit);

                            if(c==-127)
                            {
                                units[unit].saturated = true;
                            } else {
                                sendUnit(freeHarvester, 0, units[unit].posX + ringOffsets[c][0],units[unit].posY+ ringOffsets[c][1]);
                            }

                            // Set even when no spawn tile was found, so the step still advances in
                            // that case.
                            bool = true;//Counts builds
                        }else {
                            // Type 9 is the harvester type; unitRole maps it to 7.
                            setBuildOrder(unit, (byte) 0, 9);
                        }
                    }
                }
            break;
            case 21://Fighters
               int freeFighter = findIdleMember(unit, 3);         
               if(freeFighter!=-128)
               {
                   int Index = findNearestGroup(units[unit].owner,0,40,units[unit].posX,units[unit].posY);
                   
                   if(Index != -128)
                   {
                       sendUnit(freeFighter, 6, units[Index].posX, units[Index].posY);//Unit is sent at coordinates
                   } else {
                        int x;
                        int y;
                        int space;
                        
                        do
                        {
                            x = randomInt(3);
                            y = randomInt(3);
                        } while((space=getTileCost(units[unit].posX + x, units[unit].posY + y))==16 || space==3);
                        
                        int c = randomInt(3), d = randomInt(3);//Random offset values  
                        
                        sendUnit(freeFighter, 12, units[unit].posX + c,units[unit].posY+ d);
                   }
                   bool = true;
               }else {
                    setBuildOrder(unit, (byte) 0, bestFighterType(unit));
               }

            break;
            case 22://Melee
                int freeWeak = findIdleMember(unit, 2);
                if(freeWeak==-128)
                { 
                    setBuildOrder(unit, (byte) 0, bestMeleeType(unit));
                } else {
                    sendUnit(freeWeak, 12, units[unit].posX,units[unit].posY);
                    bool = true;
                }
            break;    
        }
        int Index;
        // Skipped on the harvester step. An enemy group within 40 tiles pulls every idle
        // non-harvester member into command 6.
        if(((barSizes[units[unit].taskStep]!=1)&&((Index = findNearestGroup(units[unit].owner,0,40,units[unit].posX,units[unit].posY))!=-128)))
        {//If an enemy group is close, send idle members at it
            for(int i=0; i<10; i++)
            {
                // Member slots hold units2 indexes; -127 marks an empty slot.
                short subIndex = units[unit].members[i];
                if((subIndex!=-127)&&(units2[subIndex].state == 0)&&(units2[subIndex].command == -128))//Checks if units are busy
                {                   
                    if(units2[subIndex].type != 9)//Harvesters stay
                    {
                        sendUnit(subIndex, 6, units[Index].posX, units[Index].posY);//Unit is sent at coordinates
                    }
                }
            }
        }
              
        if(bool ==true)
        {//If any tasks created            
            // Advances only when this step found an idle member. Otherwise a build order is set
            // and the same step is retried next time. Example: step 3 becomes 0.
            units[unit].taskStep = (byte)(++units[unit].taskStep % 4);
        } 
    }//Factory

    public void sendUnit(int unit, int state, int targetX, int targetY)
    {//Sends a unit to a position with a command
        // Stored as a byte; -128 is the "no command" value that findIdleMember and updateUnitOrder
        // test for.
        units2[unit].command = (byte)state;
        // Only X passes through wrapX; Y is stored as given.
        units2[unit].targetX = (short)wrapX(targetX);
        units2[unit].targetY = (short)targetY;
    }
    
    public int findIdleMember(int unit, int type)
    {//Search function
        for(int i=0; i<10; i++)
        {
            short subIndex = units[unit].members[i];
            if((subIndex!=-127)&&(units2[subIndex].state == 0)&&(units2[subIndex].command == -128))//Checks if units are busy
            {               
                int convertType = unitRole(subIndex);
                
                if(type == convertType)
                {
                    return subIndex;
                }
            }
        }
        return -128;//No free units available
    }
    
    /**
     * Roles match the values runFactory passes to findIdleMember: 3 for types 0-5, 7 for type 9,
     * and 2 for types 6-8 and any other type.
     */
    public int unitRole(int unit)//Convert unit type
    {
        switch(units2[unit].type)
        {
            case 3: case 4: case 5: case 0: case 1: case 2:
            return 3;
            case 6: case 7: case 8:
            return 2;
            case 9: 
            return 7;
            default: 
            return 2;
        }
    }
    
    public void setBuildOrder(int unit, byte cy, int k)
    {
        units[unit].buildMode = cy;
        units[unit].buildType = (byte)k;
    }
    
    public int bestFighterType(int unit)//Fighter
    {
        short a = units[unit].owner;//Player;
        // Entry 0 of the owner's list is always read. The list ends at -128 or after 10 entries,
        // and strict '>' keeps the earliest of equal stats.
        byte start = unitStats[actionList[a][0]][0];

        int index = 0;
        
        for(int i=1; i<10; i++)
        {
            if((actionList[a][i]==-128))
            {
                break;
            }else if((unitStats[actionList[a][i]][0]>start))
            {
                start = unitStats[actionList[a][i]][0];
                index = i;
            }
        }

        return actionList[a][index];
    }
  
    public int bestMeleeType(int unit)//Melee
    {
        int index = 0;
        short a = units[unit].owner;//Player;
        
        byte start = unitStats[actionList[a][0]][1];
        byte start2 = unitStats[actionList[a][0]][3];

        for(int i=1; i<10; i++)
        {
            if((actionList[a][i]==-128))
            {
                break;
            }
            
            if((actionList[a][i]<=9))
            {
                // Higher stat 1 wins, and on a tie lower stat 3 wins. Entry 0 stays a candidate
                // even if its type is above 9.
                if(((unitStats[actionList[a][i]][1]>start))||
                (unitStats[actionList[a][i]][1]==start && unitStats[actionList[a][i]][3]<start2))
                {                
                    start = unitStats[actionList[a][i]][1];
                    start2 = unitStats[actionList[a][i]][3];    
                    index = i;
                }
            }
        }
                
        return actionList[a][index];
    }
        
    public int findNearestGroup(int ownerID, int alignement, int range, int centerX, int centerY)
    {         
        int distance = 1000;
        int startIndex = -128;
        int distanceValue;
        
            switch(alignement)
            {
                // Returns an index into indexLists[0], not into units; ownerID is ignored.
                case 3://Groups of player 0; returns the list index
                    for(int i=0; i<counts2[0]; i++)
                    {
                        if((distanceValue = chebyshevDistance(centerX,centerY,units[indexLists[0][i]].posX,units[indexLists[0][i]].posY)) <= distance)
                        {
                            if(distanceValue <= range)
                            {                           
                                distance = distanceValue;
                                startIndex = i;
                            }
                        }
                    }                
                    
                    break;
                case 0: case 2://enemy (0), enemy+friendly (2)
                for(int i=0; i<30; i++)
                {
                    // Later groups win ties because of '<='.
                    if((units[i].owner!= ownerID)&&(((units[i].alive)==true)&&((distanceValue = chebyshevDistance(centerX,centerY,units[i].posX,units[i].posY)) <= distance)))
                    {                      
                        if(distanceValue <= range)
                        {
                            distance = distanceValue;
                            startIndex = i;
                        }
                    }
                }
                // Alignment 2 falls through into the friendly search and keeps the best distance
                // found so far, so it returns the nearest group of any owner.
                if(alignement==0)
                {
                    break;
                }
                case 1://Friendly
                for(int i=0; i<30; i++){
                    if((units[i].owner == ownerID)&&(((units[i].alive)==true)&&((distanceValue = chebyshevDistance(centerX,centerY,units[i].posX,units[i].posY)) <= distance)))
                    {                      
                        if(distanceValue <= range)
                        {                           
                            distance = distanceValue;
                            startIndex = i;
                        }
                    }
                }    
            }
            
        return startIndex;
    }
    
    public int findNearestUnit(int activePlayer, int type, int range, int centerX, int centerY)//local playerID, type 0/2 = foe, 1 = friend
    {
        int distance = 1000;
        int distanceValue;
        int startIndex = -128;
        int face = 0;
        
        if(players[activePlayer].active == false)
        {//Invalid/offline
            return -128;
        }
        
            switch(type)
            {
                // Type 2 searches the same as type 0.
                case 0: case 2://enemy
                for(int i=0; i<unitCount; i++)
                {
                    if(i==activePlayer)
                    {
                        face++;
                    }else {
                        if(players[i].active == true)//If player is online
                        {
                            // Inactive players own no block, so face counts only the active
                            // players passed so far. activePlayer is known to be active from the
                            // check above.
                            int index = queueStride*face;//Start of this player's block in the queue

                            for(int j=index; j<index + queueCount[i]; j++)
                            {
                                if(units2[queue[j]].alive == true)
                                {
                                    if(((distanceValue = chebyshevDistance(centerX,centerY,units2[queue[j]].posX,units2[queue[j]].posY)) <= distance))
                                    {                     
                                        if(distanceValue <= range)
                                        {
                                            distance = distanceValue;
                                            startIndex = queue[j];//queue
                                        }
                                    }                               
                                } 
                            }
                            face++;
                        }
                    }
                }
                break;
                    
                case 1://Friendly
                for(int i=0; i<unitCount; i++)
                {
                    if(players[i].active == true)//If player is online
                    {
                        if(i==activePlayer)
                        {
                            break;
                        }
                        face++;
                    } 
                }
                // The active player's block sits at its position among the active players.
                int index2 = queueStride*face;
                
                for(int i=index2; i<index2 + queueCount[activePlayer]; i++){
                    if(units2[queue[i]].alive == true)
                    {
                        if(((distanceValue = chebyshevDistance(centerX,centerY,units2[queue[i]].posX,units2[queue[i]].posY)) <= distance))
                        {                     
                            if(distanceValue <= range&&distanceValue!=0)
                            {
                                distance = distanceValue;
                                startIndex = queue[i];
                            }
                        } 
                    }
                }    
            }
            
        return startIndex;
    }
        
    public short directionFlags(int pX, int pY, int cX, int cY)//Direction of the 3x3 neighbour closest to the target
    {
        int offsetY = -1;
        short best = 1000;
        int index = 0;
        for(int i=0; i<3; i++)//Row (y)
        {
            int offsetX = -1;
            for(int j=0; j<3; j++)//Column (x)
            {
                short value;
                // Manhattan distance from each neighbour to the target. Because of '<=', later
                // cells win ties, so equal scores favour down and right. Example: from (0,0)
                // toward (3,1), cell (+1,+1) scores 2 and beats (+1,0) at 3, giving right+down =
                // 5.
                if((value = (short)(Math.abs(pX + offsetX - cX) + Math.abs(pY + offsetY - cY)))<=best)
                {
                    best = value;
                    index = i*3+j;
                }
                offsetX++;
            }
            offsetY++;
        }
        
        // Flags are 8 left, 4 right, 2 up and 1 down. 0 means the centre cell won, which happens
        // only when already on the target.
        short action = 0;
                
        if(index % 3 == 0)//Step left
        {
            action |= 8;
        }else if(index % 3 == 2)//Step right
        {
            action |= 4;
        }

        if(index < 3)//Step up
        {
            action |= 2;
        }else if(index > 5)//Step down
        {
            action |= 1;
        }
        
        return action;
    }
    
    public int nearestWaypoint(int centerX, int centerY)
    {
        int temp = 999;
        int index = -127;
        int value;
                
        for(int i=0; i<8; i++)
        {           
            // Only visible waypoints count, and later indexes win ties. Returns -127 when none of
            // the first 8 waypoints is visible.
            if(hasLineOfSight(centerX,centerY, levelData[i][1], levelData[i][2]))
            {
                if((value = chebyshevDistance(centerX,centerY,levelData[i][1], levelData[i][2]))<=temp)
                {
                    temp = value;
                    index = i;
                }
            }
        }        
        return index;
    }
    
    public int nextWaypoint(int currentX, int currentY, int targetX, int targetY)
    {
        int A = nearestWaypoint(currentX, currentY);
        int B = nearestWaypoint(targetX, targetY);
        
        // Next waypoint on the route between the waypoints nearest the source and the target. Both
        // lookups must give valid indexes, and the pair must have a route.
        int check = damageTable[A][B];
        
        int solution = check;
        
        // A is visible from the source by construction of nearestWaypoint, so it is the fallback
        // when the next waypoint is not.
        if(hasLineOfSight(currentX,currentY, levelData[check][1], levelData[check][2])!=true)
        {//Head for the nearest waypoint first
            solution = A;
        }
        
        return solution;
    }
    
    public void buildPathTable(short size)
    {
        // Flat size*size matrix; row i holds the costs from waypoint i.
        short[] cost = new short[size*size];//Movement cost between waypoints
        short[] h1 = new short[size];//Next path pointer array
        SearchNode[] search = new SearchNode[size];
        
        for (short i = 0; i<size; i++)
        {
            search[i] = new SearchNode(this);
        }
                
        for (short i = 0; i<size*size; i++)
        {//Set all paths as impassable
            cost[i] = -1;
        }
        
        for (short i = 0; i<size; i++) {
            for (short j = 0;j<size;j++){

                if(i==j) {
                    cost[i*size+j] = 0;
                }
                else if(hasLineOfSight(levelData[i][1], levelData[i][2], levelData[j][1], levelData[j][2]))
                {
                    // Only waypoints in line of sight get a direct edge. The test runs separately
                    // in each direction, so cost[i][j] and cost[j][i] can differ.
                    cost[i*size+j] = (short)chebyshevDistance
                    (levelData[i][1], levelData[i][2], levelData[j][1], levelData[j][2]);
                }
            }
        }        
        //Shortest path calculator
        for (short i = 0;i<size;i++) {
            for (short j = 0;j<size;j++) {
                if (i==j) {
                    damageTable[i][j] = j;
                } else if (findPath(size, h1, cost, search, i, j)) {
                    damageTable[i][j] = firstStep(h1, i, j);
                } else {
                    // -1 marks waypoint pairs with no route.
                    damageTable[i][j] = -1;
                }
            }
        }
        System.gc();//Garbage collector
    }
    
    public boolean findPath(short size, short[] h1, short[] cost, SearchNode[] search, short x, short y)
    {
        for (int i = 0; i < size;i++) {
            // 32767 marks a node as unreached; -1 later marks it as settled.
            search[i].cost = 32767;
            search[i].from = -1;
            h1[i] = -1;
        }
        
        short j = x;//Current node
        short p = 1;//pending
        // Row offset of the current node in the flat size*size cost array.
        int fun = j * size;
        
        search[j].cost = -1;//visited
        
        // Starts at cost[x][x], which buildPathTable sets to 0.
        short cost2 = cost[fun+j];//cost so far
        
        // p is only a rough count of pending nodes: each expansion takes one off and each improved
        // neighbour adds one. The loop stops on reaching y or when nothing is pending, and the
        // return value only says whether y was reached.
        while (j != y && 0 < p) {
            p--;
            
            for (int n = 0;n < size; n++) {
                short cost3;
                // An edge counts only if it raises the running cost. This drops impassable pairs
                // (cost -1) and zero-cost pairs. A settled node (cost -1) never passes the
                // lower-cost test, so it is never reopened.
                if (n != j && (cost3 = (short)(cost[fun+n] + cost2))>cost2
                && cost3 < search[n].cost) {
                    search[n].cost = cost3;
                    search[n].from = j;
                    p++;
                }
            }
            if(0 < p) {
                int lowest = -1;
                
                for(int i = 0; i < size; i++) {//Pick the cheapest unvisited node
                    if(-1 != search[i].cost && 32767 > search[i].cost &&
                    (-1 == lowest || search[i].cost < search[lowest].cost)) {
                        cost2 = search[i].cost;
                        lowest = i;
                    }
                }
                
                if(-1 < lowest) {
                    // A predecessor is stored only when its node is settled, so h1 describes
                    // shortest paths from x alone.
                    h1[lowest] = search[lowest].from;//Predecessor stored to pointer
                    j = (short)lowest;

                    search[j].cost = -1;//visited
                    
                    fun = j*size;
                }
            }
        }
        return j == y;
    }
    
    public short firstStep(short[] h1, short x, short y)
    {//Walks back from y to the node after x
    
        short index;
        
        // Needs a path from x to y with x != y; buildPathTable calls this only after findPath
        // succeeds and handles i == j itself. If h1[y] is x, y itself is returned.
        for (index = y; h1[index] != x; index=h1[index]);
        
        return index;
    } 

    public boolean hasLineOfSight(int sprite1X, int sprite1Y, int sprite2X, int sprite2Y) {
        int x = sprite1X;
        int y = sprite1Y;

        while(x!=sprite2X || y!=sprite2Y)//Origin and target
        {
            short action = directionFlags(x, y, sprite2X, sprite2Y);
            
            if((action & 8)!=0)
            {
                --x;
            }else if((action & 4)!=0)
            {
                ++x;
            }
            
            if((action & 2)!=0)
            {
                --y;
            }else if((action & 1)!=0)
            {
                ++y;
            }
            
            // The tile just stepped onto is tested, including the target itself, so a blocked
            // target gives no line of sight. The starting tile is never tested.
            tempCount = getTileCost(x, y);
            
            if((tempCount==16)||(tempCount==3))
            {
                return false;
            }
            
            // Stops on a step that makes no progress instead of looping.
            if((action)==0)
            {
                return false;
            }
            
            // After a failed check these hold the last passable tile reached; tempCount keeps the
            // last tile cost read.
            lastShakeX = (short)x;//Record line of sight position
            lastShakeY = (short)y;
        }
        
        return true;//Line of sight clear
    }
    
    public void recordHighScore()
    {
        int count = 0;

        int carry = 0;
        for(int i=0; i<counts2[0]; i++)
        {
            calculateUnitStats(indexLists[0][i]);
            // Per group of player 0: twice damageBase[4], plus damageLeft[4], minus armorLeft[4],
            // as left by calculateUnitStats for that group.
            count +=(damageBase[4]<<1)*1 + damageLeft[4]*1 + armorLeft[4]*-1;

            if(units[indexLists[0][i]].taskStep==10)
            {
                count -=4;
            }
        }

        for(int i=0;i<14;i++)
        {
            if(players[0].achieved[i] == true)
            {
                count +=20;
            }
        }
        
        // Example: raw 30, saveData[0] = 2 and levelIndex 1 give (30+10)*2 = 80.
        count = (count + saveData[0]*5)*(levelIndex+1);
        if(screenState==36||screenState==37||screenState==38)
        {
            // States 36-38 add a fifth, truncated: 80 becomes 96.
            count +=(count<<1)/10;
        } else {
            // Subtracting a negated tenth adds 10%: 80 becomes 88.
            count -=count/10 * -1;
        }
        if(count<0)
        {
            count = 0;
        }
        
        scoreRank = 0;
        
        // scoreRank ends as the slot taken, or 5 when the score is below all five. An equal score
        // goes above the existing one.
        for(int i=0;i<5; i++)
        {
            if(count>=bestScores[i])
            {
                carry = bestScores[i];
                bestScores[i] = count;
                break;
            }
            
            scoreRank++;
        }
        //Shift the lower scores down
        if((scoreRank+1)<5)
        {
            // The displaced score moves down one slot at a time and the last one drops off.
            // Example: {50,40,30,20,10} with 35 gives rank 2 and {50,40,35,30,20}.
            for(int i=scoreRank+1;i<5; i++)
            {
                int swap = carry;
                carry = bestScores[i];
                bestScores[i] = swap;
            }
        }

        isSaving = true;
        
        scheduleReset(false, true);
        
        controlState = 6;
        
        menuIndex = 1;
        
        changeScene(19);     
    }
                
    public void keyPressed(int keyCode) {      
        
        // -2000 means no key is pending; presses that arrive while one is pending are dropped.
        if (this.keyCode == -2000) {
            
            // Soft keys run their command at once and are never stored as the pending key.
            if ((keyCode == -21) || (keyCode == 21)) {   
                handleInput(leftButton);
                return;
            } else if((keyCode == -22) || (keyCode == 22)){
                handleInput(currentCommand);
                return;
            }
            
            this.keyCode = keyCode;
            this.lastKey = keyCode;
            
            if (getGameAction(keyCode) == Canvas.UP || keyCode == 50) {//Keypad '2' equals canvas 'UP'
                this.lastKey = Canvas.UP;
            }
            if (getGameAction(keyCode) == Canvas.DOWN || keyCode == 56) {
                this.lastKey = Canvas.DOWN;
            }
            if (getGameAction(keyCode) == Canvas.LEFT || keyCode == 52) {
                this.lastKey = Canvas.LEFT;
            }
            if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == 54) {
                this.lastKey = Canvas.RIGHT;
            }
            if (getGameAction(keyCode) == Canvas.FIRE || keyCode == 53) {
                this.lastKey = Canvas.FIRE;
            }
            
            // On screen 14 the raw key code stays pending, while lastKey still holds the mapped
            // action.
            if(screenState!=14)
            {
                this.keyCode = this.lastKey;
            }
        }        
    }
}
