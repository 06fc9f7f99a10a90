import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	public Image iconImage;
	public Image[] images;
	public int mapWidth;
	public int screenState;
	public int cameraX;
	public int cameraY;
	public int levelIndex;
	public int unitCount;
	public int[] armyX;
	public int[] scores;
	public int[][] tileValues;
	public byte[][] unitStats;
	public boolean[] levelUnlocked;
	public String[] names;
	public byte[][] abilityTable;
	public byte[][] armorTable;
	public byte[][] levelData;
	public byte[][] animData;
	public int turnCount;
	public boolean[][] flagsA;
	public boolean[][] clearedFlags;
	public byte[][] actionList;
	public byte[][] armyTrails;
	public int selectedIndex;
	public int cursorX;
	public int cursorY;
	public Unit2[] units2;
	public Unit[] units;
	public Player2[] players;
	public String[] messages;
	public int[] sideScores;
	public int pendingAction;
	public boolean isFirstRun;
	public int bonusRounds;
	public boolean visibilityFlag;
	public int[][] cellStates;
	public long seed;
	public boolean dirty;
	public byte[] buffer;
	public int menuOptionCount;
	public byte[] flags;
	public int[] counts2;
	public int[][] indexLists;
	public boolean isSoundOn;
	public boolean hintsOn;
	public byte dialogState2 = 0;
	public int animTicks2;
	public String savedText;
	public String message;
	public int hoverIndex = -1;
	public int hoverIndex2 = -1;
	public int shakeTicks;
	public boolean actionDone;
	public int[][] ammo;
	public boolean selectionActive;
	public int bonus;
	public int costB;
	public int costC;
	public int fleeCount;
	public int row;
	public int capacity;
	public int[] armyY;
	public int[] armyStrength;
	public int[] damageBase;
	public int[] damageLeft;
	public int[] armorLeft;
	public int costA;
	public int focusIndex;
	public int attackValue;
	public byte[] bandIndex;
	public int fadeTicks;
	public int[] delays;
	public int[] delayCounters;
	public boolean idle;
	public int blinkState;
	public int hitsTaken;
	public int lineOffset;
	public int blinkTicks;
	public int itemCount;
	public int lastCol;
	public boolean isPlayerTurn;
	public byte[][] levelText;
	public byte[] skillOrder;
	public byte[][] unitStats2;
	public boolean aiSwitchDone;
	public int loopIndex;
	public int attempts;
	public int[] markers;
	public boolean hasBonus = false;
	public static int frameCount;

	public RecordStore rs;
	public static final String[] trackNames = { "xf", "wb", "sn", "hu", "vs", "pz", "qq", "mh", "ph", "gh", "gn" };
	private Player[] sounds = new Player[trackNames.length];
	private String musicExt = ".mid";
	private int cachedSlot = -1;
	public byte[][] levelBlobs = new byte[11][];
	public int counter = 0;
	public int actionCount = 0;
	public byte[] barSizes = {22, 1, 21, 21};
	public int lastTick = -2000;
	public boolean initialized = false;
	public boolean paused = false;
	// Flat unit queue: each side owns queueStride slots, queueCount[side] of them in use
	public static short[] queue;
	public static int[] queueCount;
	public static int queueStride;

	public void loadTrackBlobs() {
		// Byte sizes of the bundled MIDI resources, in trackNames order
		int[] fileSizes = { 5578, 973, 317, 1406, 802, 619, 153, 195, 263, 305, 260 };
		for (int idx = 0; idx < fileSizes.length; idx++) {
			try {
				levelBlobs[idx] = new byte[fileSizes[idx]];
				InputStream stream = getClass().getResourceAsStream("/" + trackNames[idx] + musicExt);
				// Each resource is read byte by byte to the listed size. If a read fails, the
				// exception is swallowed and leaves this slot allocated, so playTrack will not
				// reload it.
				for (int b = 0; b < fileSizes[idx]; b++)
					levelBlobs[idx][b] = (byte) stream.read();
				stream.close();
			} catch (Exception ex) {}
		}
	}

	private synchronized void createPlayer(int track) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(levelBlobs[track]);
			sounds[track] = Manager.createPlayer(stream, "audio/midi");
			sounds[track].addPlayerListener(this);
		} catch (Exception ex) {
			if (sounds[track] != null) {
				sounds[track].close();
				sounds[track] = null;
			}
		}
	}

	private synchronized void playTrack(int track, boolean loop) {
		if (!isSoundOn) return;
		try {
			if (levelBlobs[track] == null)
				loadTrackBlobs();
			// Any current sound is stopped first, so only one player plays at a time.
			stopSound();
			createPlayer(track);
			// The state values 100 and 200 are Player.UNREALIZED and Player.REALIZED. Each state
			// step runs only when the player is at the matching state.
			if (sounds[track].getState() == 100)
				sounds[track].realize();
			if (sounds[track].getState() == 200)
				sounds[track].prefetch();
			// A loop count of -1 repeats indefinitely.
			if (loop) sounds[track].setLoopCount(-1);
			sounds[track].start();
			cachedSlot = track;
		} catch (Exception ex) {
			// After an exception, the code frees memory, waits briefly and retries without
			// looping.
			System.gc();
			try { Thread.sleep(50L); } catch (Exception ex2) {}
			playTrack(track, false);
		}
	}

	public void playerUpdate(Player player, String event, Object arg) {
		// The && binds before the ||, so endOfMedia stops playback only if track 0 was not the
		// last one started. A device loss or an error always stops it.
		if (event.equals("endOfMedia") && cachedSlot != 0 || event.equals("deviceUnavailable") || event.equals("error"))
			stopSound();
	}

	/**
	 * Step 0 starts at side 1 because side 0 runs at step 6 once the other sides finish.
	 */
	public void resetSequence() {
		bonus = 0;
		blinkTicks = 0;
		blinkState = 1;
		hitsTaken = 1;
		lineOffset = 0;
		aiSwitchDone = false;
	}

	public void stepSequence() {
		switch (blinkTicks) {
			case 0: if (!players[blinkState].alive) { hitsTaken--; blinkTicks = 3; return; }
				runUnitTurn(blinkState); recalcStats();
				// hitsTaken counts the live sides reached so far and selects the queue block,
				// while blinkState selects the side whose queueCount bounds it. With queueStride
				// 20 and hitsTaken 2, the entries run from 40 to 40 + queueCount[blinkState] - 1.
				itemCount = queueStride * hitsTaken;
				lastCol = itemCount + queueCount[blinkState];
				lineOffset = itemCount; blinkTicks = 2; return;
			// Step 6 focuses the camera on the first of side 0's kind-6 units that is still
			// moving, has moves left and is off its target.
			case 6: if (!actionDone) { itemCount = 0; lastCol = queueCount[0]; loopIndex = itemCount;
					while (loopIndex < lastCol) {
						if (units2[queue[loopIndex]].kind == 6 && units2[queue[loopIndex]].alive && units2[queue[loopIndex]].moving && units2[queue[loopIndex]].movesLeft > 0 &&
								(units2[queue[loopIndex]].posX != units2[queue[loopIndex]].targetX || units2[queue[loopIndex]].posY != units2[queue[loopIndex]].targetY)) {
							setMapFlag((int) queue[loopIndex], units2[queue[loopIndex]].targetX, units2[queue[loopIndex]].targetY);
							scrollToTile(cursorX, cursorY); selectionActive = false; break;
						}
						loopIndex++;
					}
				}
				// While an action runs, movement advances only when both ammo[2] counters are
				// zero.
				if (actionDone) { if (ammo[2][0] == 0 && ammo[2][1] == 0) { updateMovement(); } repaint(); return; }
				initSides();
				// Screens 36 to 39 halt the sequence here.
				if (screenState >= 36 && screenState <= 39) break;
				if (isPlayerTurn) {
					isPlayerTurn = false;
					// An isPlayerTurn that was raised with armyStrength[0] at -127 opens scene 26,
					// as long as side 0 has units.
					if (armyStrength[0] == -127 && counts2[0] > 0) {
						changeScene(26); dirty = true; return;
					}
					break;
				}
				changeScene(14); resetTurn();
				break;
			case 3: lineOffset = 0; blinkState++;
				if (blinkState < 5) {
					// A dead side breaks with blinkTicks still 3, so the next call skips past it
					// as well.
					if (!players[blinkState].alive) break;
					hitsTaken++;
				}
				blinkTicks = 0;
				// Once every side has run and no screen from 36 to 39 is up, the turn advances. At
				// 2000 fadeTicks or more, the end dialog opens instead of side 0's turn.
				if (blinkState >= unitCount && (screenState < 36 || screenState > 39)) {
					advanceTurn();
					if (fadeTicks >= 2000) {
						animTicks2 = wrapText(messages[39] + " &", true, 130);
						savedText = message; message = null; idle = false; initialized = true; dialogState2 = 1;
						changeScene(38); return;
					}
					blinkState = 0; runUnitTurn(blinkState); blinkTicks = 6; return;
				}
				break;
			case 2: if (!actionDone && queue[lineOffset] != -128) selectUnit((int) queue[lineOffset]);
				if (actionDone) { if (ammo[2][0] == 0 && ammo[2][1] == 0) { updateMovement(); }
						if (hasBonus) dirty = true; }
				// A moving unit holds lineOffset, so each queued unit finishes moving before the
				// next one is selected. Entries of -128 are empty and skipped.
				if (queue[lineOffset] != -128 && units2[queue[lineOffset]].moving) break;
				hasBonus = false;
				lineOffset++; if (lineOffset >= lastCol) { blinkTicks = 3; return; }
				break;
			default:
				break;
		}
	}

	public void runUnitTurn(int side) {
		int total = 0;
		byte lastType = -1;
		short lastPower = 0;
		if (counts2[side] >= 1) {
			fleeCount = 0;
			row = 0;
			if (side == 0 && armyX[0] == 0 && row > 0) enqueueOrder(indexLists[0][0], 20);
			for (int n = 0; n < counts2[side]; n++) {
				int unit = indexLists[side][n];
				byte gain = 0;
				if (units[unit].status != 10) {
					computeTowerStats(unit);
					units[unit].progress += units[unit].productionRate;
					gain = units[unit].growth;
					// A unit with no build and buildMode 2 turns half its progress into armyX and
					// keeps the remainder. For example, progress 7 adds 3 and leaves 1.
					if (units[unit].buildType == -127 && units[unit].buildMode == 2) { armyX[side] += units[unit].progress / 2; units[unit].progress = (short)(units[unit].progress % 2); }
				}
				// Each size point eats two growth. For example, growth 9 at size 3 gives delta 3.
				int delta = gain - (units[unit].size << 1);
				int cap = calcUpgradeCost(unit);
				if (units[unit].growthPoints + delta >= 0) {
					units[unit].growthPoints += delta;
					if (units[unit].growthPoints > cap) units[unit].growthPoints = (short)cap;
					if (delta < 0 && side == 0) enqueueOrder(unit, 11);
				} else {
					units[unit].growthPoints = 0;
					if (units[unit].size < 22) {
						int rollResult;
						if ((rollResult = findPathToUnit(unit)) == -127) {
							if (units[unit].improvementsHigh > 0) { units[unit].improvementsHigh--; } else if (units[unit].improvementsMid > 0) { units[unit].improvementsMid--; } else if (units[unit].improvementsLow > 0) { units[unit].improvementsLow--; }
						} else {
							units[unit].tileCount--;
							// rollResult indexes the 5x5 block centred on the unit's tile: dx = r
							// % 5 - 2, dy = r / 5 - 2. For example, r = 7 gives dx 0 and dy -1.
							// The x coordinate is then taken modulo mapWidth; -127 means no tile
							// was found.
							clearMapFlag(256, (units[unit].tileX - 2 + rollResult % 5) % mapWidth, units[unit].tileY - 2 + rollResult / 5);
							setMapTile((short)-128, (units[unit].tileX - 2 + rollResult % 5) % mapWidth, units[unit].tileY - 2 + rollResult / 5);
						}
					}
					units[unit].size--;
					if (units[unit].size <= 0) { removeTower(unit); } if (side == 0) enqueueOrder(unit, 4);
				}
				if (units[unit].status == 10) {
					calculateUnitStats(unit);
					if (damageBase[4] < armorLeft[4]) continue;
					units[unit].status = 0;
				} else if (units[unit].growthPoints >= cap || (players[side].aiMode == 3 && units[unit].discontent)) {
					// The player's units at size 10 or more stop growing without status flag 0 and
					// only raise order 1.
					if (side == 0 && units[unit].size >= 10 && !hasStatusFlag(unit, 0)) { if (side == 0) enqueueOrder(unit, 1); }
					else {
						units[unit].growthPoints = (short)Math.max(units[unit].growthPoints - cap, 0);
						units[unit].size++;
						// Status flag 7 or trait 6 carries half of the next level's cost into
						// growth.
						if (hasStatusFlag(unit, 7) || hasTrait(unit, 6, false)) units[unit].growthPoints += calcUpgradeCost(unit) / 2;
						int rollResult;
						if ((rollResult = findBestStep(unit)) == -127) {
							// Without a free tile, growth adds an improvement, lowest tier first,
							// each tier capped at 8.
							if (units[unit].improvementsLow < 8) { units[unit].improvementsLow++; } else if (units[unit].improvementsMid < 8) { units[unit].improvementsMid++; } else if (units[unit].improvementsHigh < 8) { units[unit].improvementsHigh++; }
						} else {
							units[unit].tileCount++;
							setMapFlag(256, (units[unit].tileX - 2 + rollResult % 5) % mapWidth, units[unit].tileY - 2 + rollResult / 5);
							setMapTile((short)unit, (units[unit].tileX - 2 + rollResult % 5) % mapWidth, units[unit].tileY - 2 + rollResult / 5);
						}
						if (side != 0) {
							for (int slot = 0; slot < 12 && units[unit].size > slot; slot++) {
								if (skillOrder[slot] != -127 && isRevealed(side, abilityTable[skillOrder[slot]][0], false) && !hasStatusFlag(unit, skillOrder[slot]))
									units[unit].abilities[skillOrder[slot]] = true;
							}
						}
					}
				}
				calculateUnitStats(unit);
				if (side == 0) {
					if (damageBase[4] < armorLeft[4]) { units[unit].status = 10; enqueueOrder(unit, 18); }
					int rollResult = units[unit].size - units[unit].tileCount;
					if (players[side].capitalX != -127 && units[unit].size > 2 && damageBase[4] > 0 && damageBase[4] > damageLeft[4] + rollResult && armorLeft[4] == 0 && !units[unit].discontent)
						{ units[unit].discontent = true; enqueueOrder(unit, 102); }
					if (units[unit].discontent && (players[side].capitalX == -127 || units[unit].size < 3 || damageBase[4] <= 0 || damageBase[4] <= damageLeft[4] + rollResult || armorLeft[4] > 0))
						{ units[unit].discontent = false; enqueueOrder(unit, 103); }
					total += triangularSum(units[unit].size);
					armyX[0] += costB; fleeCount += costB;
					for (int slot = 0; slot < 13; slot++) {
						if (units[unit].abilities[slot]) {
							// Ability upkeep is paid from armyX[0]. If it cannot be paid, the
							// ability is dropped and its build cost times 10 is refunded.
							if (armyX[0] >= abilityTable[slot][2]) { armyX[0] -= abilityTable[slot][2]; row += abilityTable[slot][2]; }
							else { int refund = applyAbility(unit, slot); armyX[0] += refund; row -= abilityTable[slot][2]; enqueueOrder(unit, 21); }
						}
					}
				} else if (unitStats2[side][0] == -1) {
					if (delayCounters[side] > 1 && units[unit].productionRate > 4) {
						unitStats2[side][0] = armyTrails[side][delays[side]]; unitStats2[side][1] = (byte)unit;
						// The AI plan is [type, unit, countdown, flag], with -1 meaning no plan.
						// The countdown is cost*100/(progress+1+levelIndex). For example, cost 3,
						// progress 9 and level 2 give 300/12 = 25 turns.
						unitStats2[side][2] = (byte)(armorTable[unitStats2[side][0]][1] * 100 / (units[unit].progress + 1 + levelIndex)); unitStats2[side][3] = 1;
					}
				} else if (!aiSwitchDone && unit == unitStats2[side][1]) {
					if (--unitStats2[side][2] < 0) {
						// aiSwitchDone is cleared only by resetSequence, so at most one AI switch
						// happens per sequence.
						aiSwitchDone = true; lastType = units[unit].buildType; lastPower = units[unit].progress;
						// Progress is set to the full cost, so the second loop below completes
						// this build in the same call. It then restores lastType and lastPower.
						units[unit].buildMode = 2; units[unit].buildType = unitStats2[side][0]; units[unit].progress = (short)(armorTable[units[unit].buildType][1] * 100);
						for (int k = 0; k < 5; k++) {
							if (k != side && unitStats2[k][0] == unitStats2[side][0]) { unitStats2[k][0] = -1; unitStats2[k][1] = -1; unitStats2[k][2] = -1; unitStats2[k][3] = -1; }
						}
						unitStats2[side][0] = -1; unitStats2[side][1] = -1; unitStats2[side][2] = -1; unitStats2[side][3] = -1;
					}
				}
				armyY[side] += costC;
			}
			if (side == 0) {
				if (armyY[side] > 0 && armyY[side] >= calcBonus(0)) {
					armyY[side] = 0; isPlayerTurn = true;
					if (calcBonus(0) != 0) revealArea(side, armyStrength[side]);
					incrementCounter(0);
					// armyY is left at the full threshold, so the threshold fires again on the
					// side's next turn.
					if (isFirstRun) { isFirstRun = false; armyY[side] = calcBonus(side); }
				}
			} else {
				if (armyY[side] > 0 && armyY[side] >= calcBonus(side)) {
					armyY[side] = 0; if (calcBonus(side) != 0) revealArea(side, armyStrength[side]);
					armyStrength[side] = levelText[side - 1][bandIndex[side]]; incrementCounter(side);
				}
			}
			for (int n = 0; n < counts2[side]; n++) {
				int unit = indexLists[side][n];
				if (units[unit].buildMode == 0) {
					int found = 0;
					for (int k = 0; k < 10 && actionList[side][k] != -128; k++) { if (actionList[side][k] == units[unit].buildType) { found = 1; break; } }
					if (found == 0) { chooseBestUnitType(unit); if (side == 0) enqueueOrder(unit, 69); }
					int cap;
					if (side == 0) { cap = unitStats[units[unit].buildType][3] * 10; } else { cap = unitStats[units[unit].buildType][3] * animData[levelIndex][4]; }
					// Production needs a free slot in this side's queue block.
					if (units[unit].progress > cap && queueStride > queueCount[side]) {
						int slotIdx;
						if ((slotIdx = findEmptyItemSlot(unit)) == -127) {
							// If every spawn slot is taken, the player gets order 3, while an AI
							// releases its first spawned unit.
							if (side == 0) { enqueueOrder(unit, 3); } else { releaseUnit(units[unit].spawned[0]); }
						} else if (collectUnitsAt(units[unit].tileX, units[unit].tileY) < 10) {
							// Build type 9 costs the unit one size and needs at least size 2.
							if (units[unit].buildType == 9) {
								if (units[unit].size < 2) continue;
								if (units[unit].size < 22) {
									int rollResult;
									if ((rollResult = findPathToUnit(unit)) == -127) {
										if (units[unit].improvementsHigh > 0) { units[unit].improvementsHigh--; } else if (units[unit].improvementsMid > 0) { units[unit].improvementsMid--; } else if (units[unit].improvementsLow > 0) { units[unit].improvementsLow--; }
									} else {
										units[unit].tileCount--;
										clearMapFlag(256, (units[unit].tileX - 2 + rollResult % 5) % mapWidth, units[unit].tileY - 2 + rollResult / 5);
										setMapTile((short)-128, (units[unit].tileX - 2 + rollResult % 5) % mapWidth, units[unit].tileY - 2 + rollResult / 5);
									}
								}
								units[unit].size--;
							}
							int newUnit;
							if ((newUnit = spawnUnit(units[unit].buildType, (byte)units[unit].owner, units[unit].tileX, units[unit].tileY)) != -127) {
								if (hasStatusFlag(unit, 2) && !isRevealed(units[unit].owner, 16, true)) units2[newUnit].veteran = true;
								units[unit].spawned[slotIdx] = (short)newUnit; units[unit].progress = 0;
								if (side == 0) enqueueOrder(unit, 50);
							}
						}
					}
				} else if (units[unit].buildMode == 1) {
					if (units[unit].progress > abilityTable[units[unit].buildType][1] * 10) {
						units[unit].abilities[units[unit].buildType] = true;
						if (units[unit].buildType == 10) {
							// Moving the capital clears ability 10 from the unit at the old
							// capital position.
							for (int k = 0; k < counts2[side]; k++) {
								int other = indexLists[side][k];
								if (units[other].isCapital && units[other].tileX == players[side].capitalX && units[other].tileY == players[side].capitalY) units[other].abilities[10] = false;
							}
							players[side].capitalX = units[unit].tileX; players[side].capitalY = units[unit].tileY;
						}
						capacity--; units[unit].progress = 0; if (side == 0) enqueueOrder(unit, 50);
					}
				} else if (units[unit].buildMode == 2) {
					if (units[unit].buildType != -127 && cellStates[units[unit].buildType][0] != 1 && units[unit].progress >= (armorTable[units[unit].buildType][1] * 100)) {
						levelUnlocked[units[unit].buildType] = false; capacity--;
						players[side].ownedTechs[units[unit].buildType] = true; players[side].techOwners[units[unit].buildType] = (short)unit;
						units[unit].progress = 0; cellStates[units[unit].buildType][1] = units[unit].owner;
						for (int k = 0; k < counts2[0]; k++) {
							// Only side 0's units are scanned for a competing build of the same
							// type. Each one loses its build and gets order 19.
							if (indexLists[0][k] != unit && units[indexLists[0][k]].buildMode == 2 && units[indexLists[0][k]].buildType == units[unit].buildType) {
								units[indexLists[0][k]].buildType = -127; units[indexLists[0][k]].lostBuildType = (short)units[unit].buildType; enqueueOrder(indexLists[0][k], 19);
							}
						}
						if (side == 0) enqueueOrder(unit, 50); else enqueueOrder(indexLists[0][0], 107);
						if (units[unit].buildType == 8) { isFirstRun = true; armyY[side] = calcBonus(side); }
						if (units[unit].buildType == 1) {
							actionCount = 0;
							// Each of the 43 items that this side lacks but two or more other
							// sides have is announced to the player or granted outright to an AI.
							for (int k = 0; k < 43; k++) {
								attempts = 0;
								if (!isRevealed(side, k, false)) {
									for (int other = 0; other < unitCount; other++) {
										if (other == side || !isRevealed(other, k, false)) continue;
										if (++attempts > 1) {
											if (side == 0) { actionCount++; enqueueOrder(unit, 106); break; }
											else { flagsA[side][k] = true; clearedFlags[side][k] = false; buildActionList(side); buildCommandList(side, -1); break; }
										}
									}
								}
							}
						}
						if (side > 0) { units[unit].buildMode = 0; units[unit].buildType = lastType; units[unit].progress = lastPower; }
						for (int k = 0; k < unitCount; k++) { buildCommandList(k, -1); }
					}
				}
			}
			if (side == 0) {
				int score = 0;
				// The threshold is the sum of 100 + 250*i for i = 0..bonusRounds. For example,
				// bonusRounds 1 gives 100 + 350 = 450.
				for (int bonusIdx = 0; bonusIdx <= bonusRounds; bonusIdx++) { score = score + 100 + bonusIdx * 250; }
				if (total > score) { bonusRounds++; enqueueOrder(indexLists[0][0], 104); }
			}
		}
	}

	public void chooseBestUnitType(int unit) {
		byte currentType = units[unit].buildType;
		int preferFirst = 1;
		short side = units[unit].owner;
		// The build prefers stat 1 unless stat 0 is strictly higher. The search starts from type
		// 6, and ties go to later list entries.
		if (unitStats[currentType][0] > unitStats[currentType][1]) preferFirst = 0;
		byte best = 6;
		for (int k = 0; k < 10 && actionList[side][k] != -128; k++) {
			if ((preferFirst == 1 && unitStats[best][1] <= unitStats[actionList[side][k]][1]) ||
					(preferFirst == 0 && unitStats[best][0] <= unitStats[actionList[side][k]][0]))
				best = actionList[side][k];
		}
		units[unit].buildType = (byte)best;
	}

	public int applyAbility(int unit, int ability) {
		counter = ability;
		units[unit].abilities[ability] = false;
		// Dropping ability 10 clears the owner's capital to -127.
		if (ability == 10) { players[units[unit].owner].capitalX = -127; players[units[unit].owner].capitalY = -127; }
		buildCommandList(units[unit].owner, unit);
		// The refund equals the build cost times 10.
		return abilityTable[ability][1] * 10;
	}
}
