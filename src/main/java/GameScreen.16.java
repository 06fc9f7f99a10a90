import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public Unit[] units;
	public Unit2[] units2;
	public Player2[] players;
	public String[] messages;
	public String[] labels;
	public String[] names;
	public String[] labels3;
	public int[][] grid;
	public int[][] grid2;
	public byte[][] levelData;
	public byte[] attrB;
	public byte[][] actionList;
	public byte[][] armyTrails;
	public boolean busy;
	public boolean[] activeFlags;
	public int hoverIndex2;
	public boolean moving;
	/**
	 * -2000 matches none of the key constants, so no key is handled until a real one is stored.
	 */
	public int keyCode = -2000;
	public boolean dirty;
	public boolean isConfirmed;
	public boolean autoEnd;
	public int animTicks2;
	public String savedText;
	public int selectedTile;
	public int cameraX;
	public int cursorX;
	public int cursorY;
	public int tempCount;
	public boolean fastMode;
	public int page;
	public int mapWidth;
	public int mapHeight;
	public byte dialogState = 0;
	public int currentMenu;
	public int currentScene;
	public boolean initialized = false;
	public int bossTicks = 0;
	public int itemCount = 0;
	public boolean confirmed;
	public int dataOffset;
	public Image[] images;
	public boolean attacked;
	public int actionFlag;

	public byte[][] flags2;

	public byte[] saveBytes;

	public boolean isLocked;

	public int cmdIndex;

	public int[] counts2;

	public int cursorPixelX;

	public int tempValue;

	public int[] counts;
	public int unitCount;

	public int hoverIndex = -1;

	public int cityCapacity;

	public int loopIndex;

	public int[] armyX;

	public byte[][] attrB2;

	public String message;
	public int actionIndex;
	public int menuId;

	public int focusIndex;

	public int choiceIndex;

	public int cellX;
	public int cellY;

	public static int frameCount;
	public RecordStore recordStore;

    /**
     * Four straight steps followed by four diagonal ones. The diagonals use 3, so that their
     * length (about 4.2) is close to the straight step of 4.
     */
    public byte[][] directions = {
        new byte[] { 4, 0 }, new byte[] { 0, 4 }, new byte[] { -4, 0 }, new byte[] { 0, -4 }, new byte[] { 3, 3 }, new byte[] { -3, 3 }, new byte[] { -3, -3 }, new byte[] { 3, -3 }
    };

    public byte[] barSizes = { 22, 1, 21, 21 };

    public int[][] cityBuildings;

    public int[] actionCounts;
    public int[] delays;
    public int[] delayCounters;

    public boolean hasBonus;

    public static int selectedIndex;

    public int counter = -1;
    public int attempts = 0;

    /**
     * These are static, so all instances share one queue.
     */
    public static short[] queue;
    public static int[] queueCount;
    public static int menuIndex4;	// slot length of each side in the queue
    public static int activeSides;	// number of sides still in the game

    public int lastKey = -2000;

    public boolean paused = false;

    public boolean confirmed2;

    public long timeValue;

    public int[][] extraGrid;

    public int stepResult;

    public int fillIndex;

	/**
	 * moves the map cursor and handles the keys of the map view
	 */
	public void processInput() {
		switch(keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			// Only x wraps around the map. y is kept within 0 to mapHeight - 1.
			if(cursorY > 0) {
				cursorY -= 1;
			}
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			cursorX++;
			cursorX = wrapX(cursorX);
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			cursorX--;
			cursorX = wrapX(cursorX);
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			if(cursorY < mapHeight - 1) {
				cursorY += 1;
			}
			break;
		case Canvas.KEY_POUND:
			fastMode = true;
			moving = false;
			scrollToTile(units2[selectedIndex].posX, units2[selectedIndex].posY);
			break;
		case Canvas.KEY_STAR:
		case Canvas.KEY_NUM5:
			tempCount = getTileCost(cursorX, cursorY);
			// A tile whose cost is 16 or 3 is not accepted as a destination and leaves the unit as
			// it is.
			if(tempCount == 16 || tempCount == 3) break;
			units2[selectedIndex].state = 6;	// store the destination of the unit
			units2[selectedIndex].destX = (short)cursorX;
			units2[selectedIndex].destY = (short)cursorY;
			setMapFlag(selectedIndex, units2[selectedIndex].destX, units2[selectedIndex].destY);
			fastMode = false;
			moving = false;
			break;
		case Canvas.KEY_NUM0:
			changeScene(30);
			break;
		// the corner keys move the cursor diagonally
		case Canvas.KEY_NUM1:
			if(cursorY > 0) {
				cursorY -= 1;
				cursorX = wrapX(--cursorX);
			}
			break;
		case Canvas.KEY_NUM3:
			if(cursorY > 0) {
				cursorY -= 1;
				cursorX = wrapX(++cursorX);
			}
			break;
		case Canvas.KEY_NUM7:
			if(cursorY < mapHeight - 1) {
				cursorY += 1;
				cursorX = wrapX(--cursorX);
			}
			break;
		case Canvas.KEY_NUM9:
			if(cursorY < mapHeight - 1) {
				cursorY += 1;
				cursorX = wrapX(++cursorX);
			}
			break;
		default:
			break;
		}
		// The view follows the cursor after every key, so the cursor stays in sight.
		scrollToTile(cursorX, cursorY);
	}

        /**
         * handles the keys of the tabbed unit menu
         */
	public void updateMenu() {
		// On tab 0 a non-zero actionIndex means a sub-menu is open, so the tab keys are left to
		// applyAction. There, # closes the sub-menu instead of the whole menu.
		if(currentMenu != 0 || actionIndex == 0) {
			switch(keyCode) {
			case Canvas.LEFT:
				currentMenu = (currentMenu - 1 + 4) % 4; 	// wraps from the first to the last tab
				dirty = true;
				actionIndex = 0;	// clears the sub-menu selection
				break;
			case Canvas.RIGHT:
				currentMenu = (currentMenu + 1) % 4;
				dirty = true;
				actionIndex = 0;
				break;
			case Canvas.KEY_POUND:
				confirmed2 = false;
				if(cmdIndex == 30) {
					updateView(true);
				}
				changeScene(14);
				menuId = 14;
				confirmed = false;
				isConfirmed = false;
				break;
			}
		}
		if((currentMenu != 0 || actionIndex == 0)
			&& keyCode == Canvas.KEY_POUND) {
			return;
		}

			switch(currentMenu) {
			case 0:
                            setPending(1, 9);
                            applyAction();
                            break;
			case 1:
                            // This is the length of the action list: the actions first, then the
                            // delays[0] entries, then the delayCounters[0] entries.
                            tempCount = actionCounts[0] + delays[0] + delayCounters[0];
				if(focusIndex == frameCount) {
					if(focusIndex == tempCount - 1) {
                                            setPending(-1, 9);
					}
					else {
						setPending(2, 9);
					}
				}
				else {
                                        setPending(7, 9);
				}
				selectTarget();
                            break;
			case 2:
                            setPending(-1, 9);
                            break;
			case 3:
                            setPending(8, 9);
			    // count the owned items and traits
			    itemCount = 0;
			    bossTicks = 0;
			    for(loopIndex = 0; loopIndex < 13; loopIndex++) {
				if(units[selectedIndex].items[loopIndex]) {
				    itemCount++;
				}
			    }
			    for(loopIndex = 0; loopIndex < 14; loopIndex++) {
				if(hasTrait(selectedIndex, loopIndex, true) == true) {
				    bossTicks++;
				}
			    }
                            selectListEntry();
                            break;
			}
	}

	/**
	 * handles the keys of the sub-menus:
	 	actionIndex 1 -> 5x5 cell grid around the cursor,
		actionIndex 2 -> counters of the three soldier types
	 */
	public void applyAction() {
		// These are the soldiers not held by the three soldier types, which are the ones that can
		// be placed on the grid. With armySize 10 and types 2, 1, 0 this gives 7. It is computed
		// before this key is handled.
		int dArmy = units[selectedIndex].armySize - (units[selectedIndex].firstTypeCount + units[selectedIndex].secondTypeCount + units[selectedIndex].thirdTypeCount);	// army left after the three soldier types
		
		if(keyCode == Canvas.KEY_STAR) {
			actionIndex = 1;
			cellX = 2;
			cellY = 2;
			dirty = true;
		}
		else if(keyCode == Canvas.KEY_NUM0) {
			actionIndex = 2;
			cellX = 0;
			dirty = true;
		}
		else if(keyCode == Canvas.KEY_POUND) {
			actionIndex = 0;
			dirty = true;
		}
		
		switch(actionIndex) {
		case 1:
			switch(keyCode) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				cellY = (cellY - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				cellX = (cellX + 1) % 5;
				dirty = true;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				cellX = (cellX - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				cellY = (cellY + 1) % 5;
				dirty = true;
				break;
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			    if((cellX == 0 || cellX == 4) && (cellY == 0 || cellY == 4)) {	// corner cells are ignored
				break;
			    }
			    // The 5x5 grid is centred on the cursor, so cell (cellX, cellY) is the tile offset
			    // by (cellX - 2, cellY - 2). A cell index from the searches encodes the same grid
			    // as cellY * 5 + cellX: index 13 is cellX 3, cellY 2, an offset of (+1, 0).
			    if(hasMapFlag(256, cursorX - 2 + cellX, cursorY - 2 + cellY) == false) {
					if(units[selectedIndex].placedCount < units[selectedIndex].armySize) {
						if(hasMapFlag(512, units[selectedIndex].posX - 2 + cellX, units[selectedIndex].posY - 2 + cellY) == true) {
							setMapFlag(256, cursorX - 2 + cellX, cursorY - 2 + cellY);
							setMapTile((short)selectedIndex, cursorX - 2 + cellX, cursorY - 2 + cellY);
							units[selectedIndex].placedCount += 1;
							// Once the placed soldiers exceed dArmy, one is taken from a soldier
							// type, trying the third type first, so that placed plus typed
							// soldiers stay within armySize.
							if(dArmy < units[selectedIndex].placedCount) {
								// take the placed army from one of the soldier types
								if (units[selectedIndex].thirdTypeCount > 0) {
					    units[selectedIndex].thirdTypeCount--;
				} else if (units[selectedIndex].secondTypeCount > 0) {
					    units[selectedIndex].secondTypeCount--;
				} else if (units[selectedIndex].firstTypeCount > 0) {
					    units[selectedIndex].firstTypeCount--;
				}
							}
						}
					}
			    }
			    else if(hasMapFlag(32, cursorX - 2 + cellX, cursorY - 2 + cellY) == true) {
				tempCount = 0;
				// First every placed cell is cleared until the search returns -127, meaning none
				// is left. Then the whole army is placed again one soldier at a time.
				do {
				    tempCount = findPathToUnit(selectedIndex);
				    if(tempCount != -127) {
					// Only x is wrapped with mapWidth, because the map wraps horizontally; y is
					// left as it is.
					clearMapFlag(256, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
					setMapTile((short)-128, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
				    }
				} while(tempCount > -127);
				units[selectedIndex].placedCount = 0;
				units[selectedIndex].firstTypeCount = 0;
				units[selectedIndex].secondTypeCount = 0;
				units[selectedIndex].thirdTypeCount = 0;
				for(fillIndex = 0; fillIndex < units[selectedIndex].armySize; fillIndex++) {
					stepResult = findBestStep(selectedIndex);
					// When there is no free cell, the soldier goes to a soldier type instead. Each
					// type holds at most 8, so with all three full the soldier is dropped.
					if(stepResult == -127) {
                                                if (units[selectedIndex].firstTypeCount < 8) {
							units[selectedIndex].firstTypeCount++;
						} else if (units[selectedIndex].secondTypeCount < 8) {
							units[selectedIndex].secondTypeCount++;
						} else if (units[selectedIndex].thirdTypeCount < 8) {
							units[selectedIndex].thirdTypeCount++;
						}
					}
					else {
						units[selectedIndex].placedCount++;
						setMapFlag(256, (units[selectedIndex].posX - 2 + stepResult % 5) % mapWidth, units[selectedIndex].posY - 2 + stepResult / 5);
						setMapTile((short)selectedIndex, (units[selectedIndex].posX - 2 + stepResult % 5) % mapWidth, units[selectedIndex].posY - 2 + stepResult / 5);
					}
				}
			    }
			    else if(getMapTile(cursorX - 2 + cellX, cursorY - 2 + cellY) == selectedIndex) {
				clearMapFlag(256, cursorX - 2 + cellX, cursorY - 2 + cellY);
				setMapTile((short)-128, cursorX - 2 + cellX, cursorY - 2 + cellY);
				units[selectedIndex].placedCount--;
				
				// A removed soldier goes back to the first soldier type that holds fewer than 8.
				if(units[selectedIndex].placedCount < dArmy) {
                                    if (units[selectedIndex].firstTypeCount < 8) {
					units[selectedIndex].firstTypeCount++;
				    } else if (units[selectedIndex].secondTypeCount < 8) {
					units[selectedIndex].secondTypeCount++;
				    } else if (units[selectedIndex].thirdTypeCount < 8) {
					units[selectedIndex].thirdTypeCount++;
				    }
				}
			    }
				computeTowerStats(selectedIndex);
				calculateUnitStats(selectedIndex);
				dirty = true;
			    
				break;
			case Canvas.KEY_NUM1:
				cellY = (cellY - 1 + 5) % 5;
				cellX = (cellX - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.KEY_NUM3:
				cellY = (cellY - 1 + 5) % 5;
				cellX = (cellX + 1) % 5;
				dirty = true;
				break;
			case Canvas.KEY_NUM7:
				cellY = (cellY + 1) % 5;
				cellX = (cellX - 1 + 5) % 5;
				dirty = true;
				break;
			case Canvas.KEY_NUM9:
				cellY = (cellY + 1) % 5;
				cellX = (cellX + 1) % 5;
				dirty = true;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch(keyCode) {
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				// while the army is smaller than 5 only the first soldier type can be changed
				if(cellX > 0 && units[selectedIndex].armySize < 5) {
					break;
				}
				// UP moves a soldier into a type only while there are soldiers not yet assigned
				// (dArmy > 0) and the type holds fewer than 8. DOWN moves a soldier out of a type
				// as long as the type is not empty.
				if(keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.DOWN) {
					if((keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP)
						&& dArmy > 0) {
						if(cellX == 0) {
                                                    if (units[selectedIndex].firstTypeCount < 8) {
								units[selectedIndex].firstTypeCount++;
								units[selectedIndex].placedCount--;
							}
						}
						else if(cellX == 1) {
                                                    if (units[selectedIndex].secondTypeCount < 8) {
								units[selectedIndex].secondTypeCount++;
								units[selectedIndex].placedCount--;
							}
						}
						else {
                                                    if (units[selectedIndex].thirdTypeCount < 8) {
								units[selectedIndex].thirdTypeCount++;
								units[selectedIndex].placedCount--;
							}
						}
						dirty = true;
					}
				}
				else {
					if(cellX == 0) {
						if(units[selectedIndex].firstTypeCount > 0) {
							units[selectedIndex].firstTypeCount--;
							units[selectedIndex].placedCount++;
						}
						else {
							break;
						}
					}
					else if(cellX == 1) {
						if(units[selectedIndex].secondTypeCount > 0) {
							units[selectedIndex].secondTypeCount--;
							units[selectedIndex].placedCount++;
						}
						else {
							break;
						}
					}
					else {
						if(units[selectedIndex].thirdTypeCount > 0) {
							units[selectedIndex].thirdTypeCount--;
							units[selectedIndex].placedCount++;
						}
						else {
							break;
						}
					}
					dirty = true;
				}

				// placedCount was already changed by this key. One placed cell is cleared or one
				// new cell is placed next to the unit so that the map follows it, and a -127 from
				// the search leaves the map as it is.
				tempCount = 0;
				if(dArmy > units[selectedIndex].placedCount) {
				    tempCount = findPathToUnit(selectedIndex);
				    if(tempCount != -127) {
					clearMapFlag(256, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
					setMapTile((short)-128, (cursorX - 2 + tempCount % 5) % mapWidth, cursorY - 2 + tempCount / 5);
				    }
				} else if (dArmy < units[selectedIndex].placedCount) {
					tempCount = findBestStep(selectedIndex);
					if(tempCount != -127) {
						setMapFlag(256, (units[selectedIndex].posX - 2 + tempCount % 5) % mapWidth, units[selectedIndex].posY - 2 + tempCount / 5);
						setMapTile((short) selectedIndex, (units[selectedIndex].posX - 2 + tempCount % 5) % mapWidth, units[selectedIndex].posY - 2 + tempCount / 5);
					}
				}
				
					computeTowerStats(selectedIndex);
					calculateUnitStats(selectedIndex);
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				cellX = (cellX - 1 + 3) % 3;
				dirty = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				cellX = (cellX + 1) % 3;
				dirty = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
        /**
         * handles the keys of the action list
         */
	public void selectTarget() {
		tempCount = actionCounts[0] + delays[0] + delayCounters[0];
		actionFlag = 0;
		
	    switch(keyCode) {
	    case Canvas.FIRE:
	    case Canvas.KEY_STAR:
		// The first FIRE on an entry only selects it, and a second FIRE on the entry already
		// selected confirms it. With actionCounts 3 and delays 2, entry 4 gets actionType 1 and
		// armyTrails index 1.
		if(focusIndex != frameCount) {
		    frameCount = focusIndex;
		    if(focusIndex < actionCounts[0]) {
			units[selectedIndex].actionType = 0;
			units[selectedIndex].actionId = actionList[units[selectedIndex].typeIndex][focusIndex];
		    }
		    else {
			if(focusIndex < actionCounts[0] + delays[0]) {
			    units[selectedIndex].actionType = 1;
			}
			else {
			    units[selectedIndex].actionType = 2;
			}
			units[selectedIndex].actionId = armyTrails[units[selectedIndex].typeIndex][focusIndex - actionCounts[0]];
		    }
		    dirty = true;
		    break;
		}
		// -127 means the selected entry has no action, so there is nothing to confirm.
		if(units[selectedIndex].actionId == -127) {
		    break;
		}
		actionFlag = 1;
		menuId = currentScene;
		
		if(armyX[0] >= computeUnitCost()) {
		    attacked = true;
		    message = messages[3];
		    finishMessage(0);
		    animTicks2 += 5;
		}
		else {
		    message = messages[18];
		    finishMessage(1);
		    animTicks2 += 3;
		    setPending(-1, 9);
		}
		break;
	    case Canvas.UP:
		focusIndex = (focusIndex - 1 + tempCount) % tempCount;
		isLocked = false;
		dirty = true;
		break;
	    case Canvas.DOWN:
		focusIndex = (focusIndex + 1) % tempCount;
		isLocked = false;
		dirty = true;
		break;
	    default:
		break;
	    }
	    
		// After a confirming FIRE, actionFlag is 1 and the pending value set above is kept.
		if(keyCode == Canvas.DOWN || keyCode == Canvas.UP
			|| (keyCode == Canvas.FIRE && actionFlag == 0)) {
		if(focusIndex == frameCount) {
		    if(focusIndex == tempCount - 1) {
			setPending(-1, 9);
		    }
		    else {
			setPending(2, 9);
		    }
		}
		else {
		    setPending(7, 9);
		}
	    }
	}
        /**
         * handles the keys of the item and trait list
         */
	public void selectListEntry() {
	    switch(keyCode) {
	    case Canvas.FIRE:
	    case Canvas.KEY_STAR:
		// Owned items come first in the list and traits after them, and only items react to FIRE.
		// The loop turns the position in the list into the item index: with items 2, 5 and 9
		// owned, actionIndex 1 ends with loopIndex 5.
		if(actionIndex < itemCount) {
		    cursorPixelX = 0;
		    for(loopIndex = 0; loopIndex < 13; loopIndex++) {
			if(units[selectedIndex].items[loopIndex]) {
			    if(cursorPixelX == actionIndex) {
				break;
			    }
			    cursorPixelX++;
			}
		    }
		    menuId = currentScene;
		    attacked = true;
		    message = replacePlaceholder(messages[23], names[loopIndex]);
		    finishMessage(1);
		    animTicks2 += 3;
		    choiceIndex = 1;
		}
		break;
		
	    case Canvas.UP:
		actionIndex--;
		if(actionIndex < 0) {
		    actionIndex = itemCount + bossTicks - 1;
		}
		dirty = true;
		break;
	    case Canvas.DOWN:
		actionIndex++;
		if(actionIndex >= itemCount + bossTicks) {
		    actionIndex = 0;
		}
		dirty = true;
		break;
	    default:
		break;
	    }
	}
        
        /**
         * removes the sides that have nothing left and checks for the end of the game
         */
	public void initSides() {
	    cursorPixelX = 0;
	    for(loopIndex = 0; loopIndex < unitCount; loopIndex++) {
		if(players[loopIndex].active) {
		    // A side with no queued units and a zero counts2 is out of the game. The check on
		    // players[loopIndex].active comes first, so each side is removed only once.
		    if(queueCount[loopIndex] == 0 && counts2[loopIndex] == 0) {
			activeFlags[loopIndex] = true;
			removeSide(loopIndex);
			if(loopIndex != 0) {
			    enqueueOrder(cityBuildings[0][0], 105);
			}
		    }
		    cursorPixelX++;
		}
	    }
	    // The end of the game for side 0 is checked before victory, so side 0 losing wins over any
	    // other side.
	    if(queueCount[0] == 0 && counts2[0] == 0) {
		changeScene(39);
	    }
	    else if(activeSides < 2) {
                animTicks2 = wrapText(replacePlaceholder(labels[52], labels[51]) + " &", true, 130);
		savedText = message;
		message = null;
		initialized = true;
		hasBonus = false;
                dialogState = 1;
		changeScene(36);
	    }
	}
	
	// initialize the queue
	public void initQueue() {
		// With 4 sides a slot is 37 entries long, and the last 2 entries of the queue belong to no
		// slot.
		menuIndex4 = 150 / unitCount;	// every side gets a slot of the same length
		queue = new short[150];
		queueCount = new int[unitCount];
		activeSides = unitCount;
		
		for(loopIndex = 0; loopIndex < 150; loopIndex++) {
			queue[loopIndex] = -128;	// -128 marks an empty entry
		}

		// Players from unitCount up to 5 take no part and are marked inactive, so every rank count
		// skips them.
		for(loopIndex = 0; loopIndex < 5; loopIndex++) {
			if(loopIndex < unitCount) {
				queueCount[loopIndex] = 0;
			}
			else {
				players[loopIndex].active = false;
			}
		}
	}

        /**
         * adds a unit to the queue slot of its side
         * @param unitIndex
         * @return false if the slot is full
         */
	public boolean enqueueUnit(int unitIndex) {
		int sideIndex = 0;
		byte side = units2[unitIndex].side;
		for(int i = 0; i < unitCount; i++) {
			if(players[i].active) {
				if(i == side) {
					break;
				}
				sideIndex++;
			}
		}
		if(queueCount[side] >= menuIndex4) {
			return false;	// can not add more unit, as already full
		}
		// The slot is found by the side's rank among the active players, not by the side number. A
		// side ranked 1 with slot length 50 and 3 entries writes to queue[53].
		queue[queueCount[side] + menuIndex4 * sideIndex] = (short)unitIndex;
		queueCount[side]++;

		if(side == 0) {
			grid[units2[unitIndex].kind][0]++;
		}
		return true;
	}	
        /**
         * removes a unit from the queue slot of its side
         * @param unitIndex
         */
	public void dequeueUnit(int unitIndex) {
		byte side = units2[unitIndex].side;
		int sideIndex = 0;
		for(int i = 0; i < unitCount; i++) {
			if(players[i].active) {
				if(i == side) {
					break;
				}
				sideIndex++;
			}
		}

		final int idxQueueStart = menuIndex4 * sideIndex;
		final int idxQueueEnd = menuIndex4 * (sideIndex + 1);
		
		// The count is lowered first so that queueCount[side] + idxQueueStart points at the last
		// entry of the slot. A removed unit is replaced by that last entry, which keeps the slot
		// packed but does not keep its order.
		queueCount[side]--;
		if(queue[queueCount[side] + idxQueueStart] != unitIndex) {	
			// the unit is not the last one of the slot: the last one takes its place
			for(int i = idxQueueStart; i < idxQueueEnd; i++) {
				if(queue[i] == unitIndex) {
					queue[i] = queue[queueCount[side] + idxQueueStart];
					queue[queueCount[side] + idxQueueStart] = -128;
					break;
				}
			}
		}
		else {
			queue[queueCount[side] + idxQueueStart] = -128;
		}
		if(sideIndex == 0) {
			if(grid[units2[unitIndex].kind][0] > 0) {
				grid[units2[unitIndex].kind][0]--;
			}
		}
	}
        /**
         * removes a side from the game and spreads the queue over the remaining sides
         * @param playerIndex
         */
	public void removeSide(int playerIndex) {
		// Every active side gets an equal slot of the 150-entry queue, in player order. With 3
		// sides of 50, removing one makes slots of 150 / 2 = 75.
		int newSlotSize = 150 / (activeSides - 1);
		int rank = 0;
		for(int i = 0; i < unitCount; i++) {
			if(players[i].active) {
				if(i == playerIndex) {
					break;
				}
				rank++;
			}
		}
		// move the queue entries of the sides ranked after the removed one
		if(rank < activeSides - 1) {
			int k = playerIndex + 1;
			for(int i = rank + 1; i < activeSides; i++) {
				while(k < unitCount && players[k].active == false) {	// search next side in players list
					k++;
				}
				int moveFrom = menuIndex4 * i;
				int moveTo = newSlotSize * (i - 1);
				// Later slots only move toward the front (from 50 * i to 75 * (i - 1)), so going
				// in ascending order never overwrites entries not yet copied. arraycopy copes with
				// the overlap inside one slot.
				System.arraycopy(queue, moveFrom, queue, moveTo, queueCount[k]);
				k++;
			}
		}
		// move the queue entries of the sides ranked before the removed one
		if(rank > 1) {
			int k = playerIndex - 1;
			// Earlier slots move toward the back (from 50 * i to 75 * i), so they go from the
			// highest slot down and each one is copied from its last entry first. The slot of rank
			// 0 always starts at 0 and never moves. With rank 1 there is nothing to move.
			for(int i = rank - 1; i > 0; i--) {	// unit from the first player will keep same position
				while(k < unitCount && players[k].active == false) {
					k--;
				}
		
				final int sst = menuIndex4 * i;
				final int dst = newSlotSize * i;
				
				for(int j = queueCount[k] - 1; j >= 0; j--) {
					queue[dst + j] = queue[sst + j];
				}
				k--;
			}
		}
		players[playerIndex].active = false;
		activeSides--;
		cityCapacity = 30 / activeSides;
		menuIndex4 = newSlotSize;

		// Moving can leave stale copies behind the entries of each slot, so everything from the
		// end of the entries to the end of the slot is reset to -128.
		int i = 0;
		for(int p = 0; p < unitCount; p++) {
			if(players[p].active) {
				int end = menuIndex4 * (i + 1);	// fill the empty slot in queue after moving
				for(int k = menuIndex4 * i + queueCount[p]; k < end; k++) {
					queue[k] = -128;
				}
				i++;
			}
		}
	}	
        
        public int searchIndex;
        /**
         * selects the next unit of the first side in the queue that can be selected
         * @param target
         * @param forward
         * @return the selected unit, or target if it is not in the queue
         */
	public int nextQueuedUnit(int target, boolean forward) {
		int pos = -127;
		
		// This reads only the first queueCount[0] entries, which hold side 0 only while side 0
		// ranks first among the active sides.
		for(searchIndex = 0; searchIndex < queueCount[0]; searchIndex++) {
			if(queue[searchIndex] == target) {
				pos = searchIndex;
				break;
			}
		}
		
		// -127 means the target is not queued, and the caller gets the target back unchanged.
		if(pos == -127) {
			return target;
		}
		
		do {
			if(forward) {
				pos++;
			}
			else if(--pos < 0) {
				pos = queueCount[0] - 1;
			}
			// past the last entry: start again at the first one
			if(pos >= queueCount[0] || queue[pos] == -128) {
				pos = 0;
			}
		}
		while((units2[queue[pos]].state != 0 || !units2[queue[pos]].active || units2[queue[pos]].available == false) && pos != searchIndex);
		selectedIndex = queue[pos];
		return	 selectedIndex;
	}
}
