import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	// When set, the settings record is overwritten in place instead of rebuilding the store
	public boolean isSaving = false;
	public static int frameCount;

	private Player[] sounds = new Player[trackNames.length];
	// Index of the player currently in use, -1 when none
	private int cachedSlot = -1;
	public RecordStore recordStore;

	// Reads a big-endian short at the given offset
	public short readShort(int i, byte[] record) {
		// The 0xff masks stop the low byte from sign-extending over the high byte; bytes 0x01,
		// 0xF4 give 500 and bytes 0xFF, 0xFE give -2.
		return (short) (((record[0 + i] & 0xff) << 8) | (record[1 + i] & 0xff));
	}

	// Writes a big-endian short at the given offset
	public void writeShort(int i, byte[] record, short value) {
		// High byte first, the order readShort expects.
		record[0 + i] = (byte) ((value >> 8) & 0xff);
		record[1 + i] = (byte) ((value >> 0) & 0xff);
	}

	// Loads the saved game; starts a fresh one when no record store exists
	public void loadGame() {
		boolean flag = false;
		try {
			// The store is opened without creating it, so a first run lands in resetGame(true)
			// instead of reading an empty store. Any other store error leaves the current state as
			// it is.
			recordStore = RecordStore.openRecordStore("CivData", false);
			flag = true;
		} catch (RecordStoreNotFoundException e) {
			resetGame(true);
		} catch (RecordStoreException e) {
		}
		if (flag) {
			try {
				// Record IDs 1 to 8 are the order in which saveGame adds records to a freshly
				// deleted store, so both methods must keep the same record order.
				byte[] record = (recordStore.getRecord(1));
				int i = 0;
				int l = 0;
				// Record 1 holds 150 units at 20 bytes each, 3000 bytes in all: five flag bytes,
				// five signed bytes, then five shorts at offsets 10 to 18.
				for (l = 0; l < 150; l++) {
					units2[l] = new Unit2(this);
					i = l * 20;
					boolean alive = record[0 + i] == 1;
					units2[l].alive = alive;
					boolean moved = record[1 + i] == 1;
					units2[l].moved = moved;
					boolean fortified = record[2 + i] == 1;
					units2[l].fortified = fortified;
					boolean sentried = record[3 + i] == 1;
					units2[l].sentried = sentried;
					boolean veteran = record[4 + i] == 1;
					units2[l].veteran = veteran;
					byte byteValue = record[5 + i];
					units2[l].owner = byteValue;
					byteValue = record[6 + i];
					units2[l].kind = byteValue;
					byteValue = record[7 + i];
					units2[l].movesLeft = byteValue;
					byteValue = record[8 + i];
					units2[l].health = byteValue;
					byteValue = record[9 + i];
					units2[l].order = byteValue;
					short shortValue = readShort(10 + i, record);
					units2[l].posX = shortValue;
					shortValue = readShort(12 + i, record);
					units2[l].posY = shortValue;
					shortValue = readShort(14 + i, record);
					units2[l].targetX = shortValue;
					shortValue = readShort(16 + i, record);
					units2[l].targetY = shortValue;
					shortValue = readShort(18 + i, record);
					units2[l].homeCity = shortValue;
				}

				record = (recordStore.getRecord(2));
				// Record 2 holds 30 entries at 84 bytes each, 2520 bytes: flags at 0 to 15, bytes
				// at 16 to 29, shorts at 30 to 43, workedX at 44 to 63, workedY at 64 to 83.
				for (l = 0; l < 30; l++) {
					units[l] = new Unit(this);
					units[l].buildings = new boolean[13];
					units[l].workedX = new short[10];
					units[l].workedY = new short[10];
					i = l * 84;
					boolean flagValue = record[0 + i] == 1;
					units[l].active = flagValue;
					flagValue = record[1 + i] == 1;
					units[l].capital = flagValue;
					flagValue = record[2 + i] == 1;
					units[l].coastal = flagValue;
					for (int building = 0; building < 13; building++) {
						flagValue = record[3 + building + i] == 1;
						units[l].buildings[building] = flagValue;
					}

					byte byteValue = record[16 + i];
					units[l].owner = byteValue;
					byteValue = record[17 + i];
					units[l].size = byteValue;
					byteValue = record[18 + i];
					units[l].production = byteValue;
					byteValue = record[19 + i];
					units[l].happiness = byteValue;
					byteValue = record[20 + i];
					units[l].unrest = byteValue;
					byteValue = record[21 + i];
					units[l].posX = byteValue;
					byteValue = record[22 + i];
					units[l].posY = byteValue;
					byteValue = record[23 + i];
					units[l].workers = byteValue;
					byteValue = record[24 + i];
					units[l].taxLevel = byteValue;
					byteValue = record[25 + i];
					units[l].scienceLevel = byteValue;
					byteValue = record[26 + i];
					units[l].luxuryLevel = byteValue;
					byteValue = record[27 + i];
					units[l].defense = byteValue;
					byteValue = record[28 + i];
					units[l].buildItem = byteValue;
					byteValue = record[29 + i];
					units[l].morale = byteValue;
					short shortValue = readShort(30 + i, record);
					units[l].food = shortValue;
					shortValue = readShort(32 + i, record);
					units[l].shields = shortValue;
					shortValue = readShort(34 + i, record);
					units[l].trade = shortValue;
					shortValue = readShort(36 + i, record);
					units[l].foodStock = shortValue;
					shortValue = readShort(38 + i, record);
					units[l].shieldStock = shortValue;
					shortValue = readShort(40 + i, record);
					units[l].goldIncome = shortValue;
					shortValue = readShort(42 + i, record);
					units[l].population = shortValue;
					for (int slot = 0; slot < 10; slot++) {
						shortValue = readShort((44 + (slot << 1)) + i, record);
						units[l].workedX[slot] = shortValue;
						shortValue = readShort((64 + (slot << 1)) + i, record);
						units[l].workedY[slot] = shortValue;
					}

				}

				record = (recordStore.getRecord(3));
				// Record 3 holds 5 entries at 56 bytes each, 280 bytes: 14 discovered flags, 14
				// progress shorts at 14 to 41, then the fields at 42 to 55.
				for (l = 0; l < 5; l++) {
					players[l] = new Player2(this);
					players[l].discovered = new boolean[14];
					players[l].progress = new short[14];
					i = l * 56;
					for (int item = 0; item < 14; item++) {
						boolean flagValue = record[item + i] == 1;
						players[l].discovered[item] = flagValue;
						short shortValue = readShort((14 + (item << 1)) + i, record);
						players[l].progress[item] = shortValue;
						// An item discovered by any entry sets cellStates[item][0]. Loading never
						// clears it back to 0.
						if (players[l].discovered[item]) {
							cellStates[item][0] = 1;
						}
					}

					boolean flagValue = record[42 + i] == 1;
					players[l].eliminated = flagValue;
					byte byteValue = record[43 + i];
					players[l].government = byteValue;
					byteValue = record[44 + i];
					players[l].taxRate = byteValue;
					byteValue = record[45 + i];
					players[l].scienceRate = byteValue;
					byteValue = record[46 + i];
					players[l].luxuryRate = byteValue;
					byteValue = record[47 + i];
					players[l].attitude = byteValue;
					byteValue = record[48 + i];
					players[l].era = byteValue;
					byteValue = record[49 + i];
					players[l].difficulty = byteValue;
					byteValue = record[50 + i];
					players[l].leader = byteValue;
					byteValue = record[51 + i];
					players[l].color = byteValue;
					short shortValue = readShort(52 + i, record);
					players[l].gold = shortValue;
					shortValue = readShort(54 + i, record);
					players[l].score = shortValue;
				}

				l = 0;
				record = (recordStore.getRecord(4));
				// Record 4 is an 8-byte size header, then the tile map column by column, then 8
				// rows of 3 levelData bytes. It is saved into 1112 bytes, so mapWidth * mapHeight
				// can be at most 1080 (8 + 1080 + 24).
				mapWidth = readInt32(0, record);
				mapHeight = readInt32(4, record);
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(record, l + 8, tileMap[col], 0, mapHeight);
					l += mapHeight;
				}

				for (int row = 0; row < 8; row++) {
					System.arraycopy(record, l + 8, levelData[row], 0, 3);
					l += 3;
				}

				// Runs after the tile map and levelData are in place and before the flag and fog
				// maps are read.
				applyLoadedMap((short) 8);
				i = 0;
				record = (recordStore.getRecord(5));
				// Two bytes per cell, column-major, matching the 2160-byte record written by
				// saveGame (2 * 1080).
				for (int col = 0; col < mapWidth; col++) {
					for (int row = 0; row < mapHeight; row++) {
						short shortValue = readShort(2 * i, record);
						mapFlags[col][row] = shortValue;
						i++;
					}

				}

				l = 0;
				record = (recordStore.getRecord(6));
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(record, l, fogMap[col], 0, mapHeight);
					l += mapHeight;
				}

				int j = 0;
				record = (recordStore.getRecord(7));
				// Record 7 is 332 bytes: 5 flags, then 5 * (43 flags + 4 bytes) = 235, then 7 ints
				// = 28, then 5 * 3 ints = 60, then the bonus int: 5 + 235 + 28 + 60 + 4.
				for (int civ = 0; civ < 5; civ++) {
					boolean flagValue = record[j] == 1;
					achieved[civ] = flagValue;
					j++;
				}

				for (int civ = 0; civ < 5; civ++) {
					for (int bit = 0; bit < 43; bit++) {
						boolean flagValue = record[j] == 1;
						flagsA[civ][bit] = flagValue;
						j++;
					}

					System.arraycopy(record, j, unitStats2[civ], 0, 4);
					j += 4;
				}

				int intValue = readInt32(j, record);
				fadeTicks = intValue;
				j += 4;
				intValue = readInt32(j, record);
				levelIndex = intValue;
				j += 4;
				intValue = readInt32(j, record);
				cameraX = intValue;
				j += 4;
				intValue = readInt32(j, record);
				alliances = intValue;
				j += 4;
				intValue = readInt32(j, record);
				cursorX = intValue;
				j += 4;
				intValue = readInt32(j, record);
				cursorY = intValue;
				j += 4;
				intValue = readInt32(j, record);
				unitCount = intValue;
				j += 4;
				for (int civ = 0; civ < 5; civ++) {
					intValue = readInt32(j, record);
					armyX[civ] = intValue;
					j += 4;
					intValue = readInt32(j, record);
					armyY[civ] = intValue;
					j += 4;
					intValue = readInt32(j, record);
					armyStrength[civ] = intValue;
					j += 4;
				}

				intValue = readInt32(j, record);
				bonus = intValue;
				j += 4;
				j = 0;
				// Record 8 is 25 bytes: 3 flags, 2 bytes, and 5 ints for bestScores.
				record = (recordStore.getRecord(8));
				boolean flagValue = record[j] == 1;
				hasBonus = flagValue;
				j++;
				flagValue = record[j] == 1;
				soundOn = flagValue;
				j++;
				flagValue = record[j] == 1;
				hintsOn = flagValue;
				j++;
				byte byteValue = record[j];
				dialogState2 = byteValue;
				j++;
				byteValue = record[j];
				cursorDir = byteValue;
				j++;
				for (int slot = 0; slot < 5; slot++) {
					intValue = readInt32(j, record);
					bestScores[slot] = intValue;
					j += 4;
				}

				recordStore.closeRecordStore();
				itemCursor = 0;
				// Set only when every record parsed. Any exception above leaves a partly loaded
				// game and gameState unchanged.
				gameState = -127;
			} catch (Exception e) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// Sets up a new game; with fresh set, default settings are also stored
	public void resetGame(boolean fresh) {
		loadMap();
		clearMapFlags();
		initTowers();
		initLevel();
		resetVisibility();
		initUnits();
		placeRandomTile();
		cursorX = ((menuRects[0][2]));
		cursorY = ((menuRects[0][3]));
		loopIndex = 0;
		while (loopIndex < 6) {
			(achieved[loopIndex]) = false;
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 5) {
			// -1 fills the 4 bytes per entry that saveGame stores in record 7.
			unitStats2[loopIndex][0] = -1;
			unitStats2[loopIndex][1] = -1;
			unitStats2[loopIndex][2] = -1;
			unitStats2[loopIndex][3] = -1;
			loopIndex++;
		}
		if (fresh) {
			soundOn = true;
			hintsOn = true;
			// With isSaving false, the next save deletes and rebuilds the whole store.
			isSaving = false;
			scheduleReset(true, false);
		}
	}

	// Writes the game to the record store; with settingsOnly set, only the settings record is written
	public void saveGame(boolean skipBonus, boolean settingsOnly) {
		// Full saves set hasBonus before it is written to record 8. Settings-only saves and
		// skipBonus saves leave it as it was.
		if (!skipBonus && !settingsOnly) {
			hasBonus = (true);
		}
		if (!isSaving) {
			try {
				// Deleting first makes addRecord hand out IDs 1 to 8 again. A missing store throws
				// here and is ignored.
				RecordStore.deleteRecordStore("CivData");
			} catch (RecordStoreException e) {
			}
		}
		try {
			recordStore = RecordStore.openRecordStore("CivData", true);
			int i = 0;
			int l = 0;
			byte[] record;
			if (!settingsOnly) {
				record = new byte[3000];
				for (l = 0; l < 150; l++) {
					i = l * 20;
					record[0 + i] = (byte) (units2[l].alive ? 1 : 0);
					record[1 + i] = (byte) (units2[l].moved ? 1 : 0);
					record[2 + i] = (byte) (units2[l].fortified ? 1 : 0);
					record[3 + i] = (byte) (units2[l].sentried ? 1 : 0);
					record[4 + i] = (byte) (units2[l].veteran ? 1 : 0);
					record[5 + i] = (units2[l].owner);
					record[6 + i] = (units2[l].kind);
					record[7 + i] = (units2[l].movesLeft);
					record[8 + i] = (units2[l].health);
					record[9 + i] = (units2[l].order);
					writeShort(10 + i, record, units2[l].posX);
					writeShort(12 + i, record, units2[l].posY);
					writeShort(14 + i, record, units2[l].targetX);
					writeShort(16 + i, record, units2[l].targetY);
					writeShort(18 + i, record, units2[l].homeCity);
				}

				recordStore.addRecord(record, 0, record.length);
				record = new byte[2520];
				for (l = 0; l < 30; l++) {
					i = l * 84;
					record[0 + i] = (byte) (units[l].active ? 1 : 0);
					record[1 + i] = (byte) (units[l].capital ? 1 : 0);
					record[2 + i] = (byte) (units[l].coastal ? 1 : 0);
					for (int building = 0; building < 13; building++) {
						record[3 + building + i] = (byte) (units[l].buildings[building] ? 1 : 0);
					}

					record[16 + i] = (units[l].owner);
					record[17 + i] = (units[l].size);
					record[18 + i] = (units[l].production);
					record[19 + i] = (units[l].happiness);
					record[20 + i] = (units[l].unrest);
					record[21 + i] = (units[l].posX);
					record[22 + i] = (units[l].posY);
					record[23 + i] = (units[l].workers);
					record[24 + i] = (units[l].taxLevel);
					record[25 + i] = (units[l].scienceLevel);
					record[26 + i] = (units[l].luxuryLevel);
					record[27 + i] = (units[l].defense);
					record[28 + i] = (units[l].buildItem);
					record[29 + i] = (units[l].morale);
					writeShort(30 + i, record, units[l].food);
					writeShort(32 + i, record, units[l].shields);
					writeShort(34 + i, record, units[l].trade);
					writeShort(36 + i, record, units[l].foodStock);
					writeShort(38 + i, record, units[l].shieldStock);
					writeShort(40 + i, record, units[l].goldIncome);
					writeShort(42 + i, record, units[l].population);
					for (int slot = 0; slot < 10; slot++) {
						writeShort((44 + (slot << 1)) + i, record, units[l].workedX[slot]);
						writeShort((64 + (slot << 1)) + i, record, units[l].workedY[slot]);
					}

				}

				recordStore.addRecord(record, 0, record.length);
				record = new byte[280];
				for (l = 0; l < 5; l++) {
					i = l * 56;
					for (int item = 0; item < 14; item++) {
						record[item + i] = (byte) (players[l].discovered[item] ? 1 : 0);
						writeShort((14 + (item << 1)) + i, record, players[l].progress[item]);
					}

					record[42 + i] = (byte) (players[l].eliminated ? 1 : 0);
					record[43 + i] = (players[l].government);
					record[44 + i] = (players[l].taxRate);
					record[45 + i] = (players[l].scienceRate);
					record[46 + i] = (players[l].luxuryRate);
					record[47 + i] = (players[l].attitude);
					record[48 + i] = (players[l].era);
					record[49 + i] = (players[l].difficulty);
					record[50 + i] = (players[l].leader);
					record[51 + i] = (players[l].color);
					writeShort(52 + i, record, players[l].gold);
					writeShort(54 + i, record, players[l].score);
				}

				recordStore.addRecord(record, 0, record.length);
				l = 0;
				record = new byte[1112];
				writeInt32(0, record, mapWidth);
				writeInt32(4, record, mapHeight);
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(tileMap[col], 0, record, l + 8, mapHeight);
					l += mapHeight;
				}

				for (int row = 0; row < 8; row++) {
					System.arraycopy(levelData[row], 0, record, l + 8, 3);
					l += 3;
				}

				recordStore.addRecord(record, 0, record.length);
				i = 0;
				record = new byte[2160];
				for (int col = 0; col < mapWidth; col++) {
					for (int row = 0; row < mapHeight; row++) {
						writeShort(2 * i, record, mapFlags[col][row]);
						i++;
					}

				}

				recordStore.addRecord(record, 0, record.length);
				l = 0;
				record = new byte[1080];
				for (int col = 0; col < mapWidth; col++) {
					System.arraycopy(fogMap[col], 0, record, l, mapHeight);
					l += mapHeight;
				}

				recordStore.addRecord(record, 0, record.length);
				int j = 0;
				record = new byte[332];
				for (int civ = 0; civ < 5; civ++) {
					record[j] = (byte) (achieved[civ] ? 1 : 0);
					j++;
				}

				for (int civ = 0; civ < 5; civ++) {
					for (int bit = 0; bit < 43; bit++) {
						record[j] = (byte) (flagsA[civ][bit] ? 1 : 0);
						j++;
					}

					System.arraycopy(unitStats2[civ], 0, record, j, 4);
					j += 4;
				}

				writeInt32(j, record, fadeTicks);
				j += 4;
				writeInt32(j, record, levelIndex);
				j += 4;
				writeInt32(j, record, cameraX);
				j += 4;
				writeInt32(j, record, alliances);
				j += 4;
				writeInt32(j, record, cursorX);
				j += 4;
				writeInt32(j, record, cursorY);
				j += 4;
				writeInt32(j, record, unitCount);
				j += 4;
				for (int civ = 0; civ < 5; civ++) {
					writeInt32(j, record, armyX[civ]);
					j += 4;
					writeInt32(j, record, armyY[civ]);
					j += 4;
					writeInt32(j, record, armyStrength[civ]);
					j += 4;
				}

				writeInt32(j, record, bonus);
				j += 4;
				recordStore.addRecord(record, 0, record.length);
			}
			int j = 0;
			record = new byte[25];
			record[j] = (byte) (hasBonus ? 1 : 0);
			j++;
			record[j] = (byte) (soundOn ? 1 : 0);
			j++;
			record[j] = (byte) (hintsOn ? 1 : 0);
			j++;
			record[j] = (dialogState2);
			j++;
			record[j] = (cursorDir);
			j++;
			for (int slot = 0; slot < 5; slot++) {
				writeInt32(j, record, bestScores[slot]);
				j += 4;
			}

			if (!isSaving) {
				recordStore.addRecord(record, 0, record.length);
			} else {
				// Overwrites record 8 in place, so it relies on the store already holding eight
				// records.
				recordStore.setRecord(8, record, 0, record.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns the larger of |dx| and |dy|. For example, (0,0) to (3,5) gives 5.
	 */
	public int chebyshevDistance(int i, int j, int k, int l) {
		if (Math.abs(i - k) >= Math.abs(j - l)) {
			return Math.abs(i - k);
		}
		return Math.abs(j - l);
	}

	// Draws the absolute value of i right-aligned at (j, k) using digit font l
	public void drawNumber(int i, int j, int k, int l) {
		int divisor = 1;
		// Only magnitudes are drawn. No minus sign is ever shown.
		if (i < 0) {
			i *= -1;
		}
		// Position 0 is the units digit, placed at j - 1, and each higher digit sits 5 px further
		// left. Leading zeros are skipped, but position 0 always draws, so 0 shows as "0". Only 8
		// digits fit, so higher digits are dropped.
		for (int position = 0; position < 8; position++) {
			int quotient = i / divisor;
			// Glyphs lie 5 px apart on the sheet. Font 0 is 5x7 at row 7, font 1 is 3x5 at row 14,
			// font 2 is 3x5 at row 0. Any other l draws nothing.
			if (position == 0 || quotient != 0) {
				int digit = quotient % 10;
				if (l == 0) {
					drawClippedImage(backImage, (j + 5 * (7 - position)) - 36, k, digit * 5, 7, 5, 7);
				} else if (l == 1) {
					drawClippedImage(backImage, (j + 5 * (7 - position)) - 36, k, digit * 5, 14, 3, 5);
				} else if (l == 2) {
					drawClippedImage(backImage, (j + 5 * (7 - position)) - 36, k, digit * 5, 0, 3, 5);
				}
				divisor *= 10;
			}
		}

	}

	// Draws a bar whose green part shows j out of i
	public void drawProgressBar(int i, int j, int k, int l, int width, int height) {
		// 10-bit fixed point. For i = 200, width = 40 and j = 50, scale = 5120 and filled = 10, a
		// quarter of the bar. When j is nonzero, i * 1024 must be at least width, or scale is 0
		// and the division throws. j above i fills past width.
		int scale = i * 1024 / width;
		int filled = 0;
		if (j != 0) {
			filled = j * 1024 / scale;
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(k, l, width, height);
		graphics.setColor(0xff00);
		graphics.fillRect(k, l, filled, height);
	}

	// Reads image number i from the packed "/<s>.idt" resource
	public Image loadImage(String s, int i) {
		byte[] header = new byte[4];
		Object pending = null;
		int skipped = 0;
		int length = 0;
		try {
			resourceStream = (getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).append(".idt").toString()));
			// Layout: a 4-byte count, a table of count + 1 offsets, then the image data. Entries i
			// and i + 1 give the start and end of image i.
			for (int n = 0; n < 4; n++) {
				header[n] = (byte) resourceStream.read();
			}
			int count = readInt32(0, header);
			resourceStream.skip(i << 2);
			for (int n = 0; n < 4; n++) {
				header[n] = (byte) resourceStream.read();
			}
			int start = readInt32(0, header);
			for (int n = 0; n < 4; n++) {
				header[n] = (byte) resourceStream.read();
			}
			int end = readInt32(0, header);
			// After the two reads the stream sits at 4 + 4(i + 2), and this skip moves it to 4 +
			// 4(count + 1) + start. For count = 3 and i = 1, it goes from 16 to 20 + start.
			resourceStream.skip(((count - i - 1) << 2) + start);
			byte[] imageData = new byte[end - start];
			for (int n = 0; n < end - start; n++) {
				imageData[n] = (byte) resourceStream.read();
			}

			resourceStream.close();
			resourceStream = null;
			System.gc();
			// loadCounter and the repaint let the screen show loading progress between images.
			loadCounter++;
			repaint();
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			return Image.createImage(imageData, 0, end - start);
		} catch (Exception e) {
		}
		// Any read or decode failure yields null, so callers must handle a missing image.
		return null;
	}

	/**
	 * Stops the current player step by step: started (400) is stopped, then prefetched (300) or
	 * realized (200) is deallocated, then it is closed.
	 */
	private synchronized void stopSound() {
		if (cachedSlot != -1) {
			try {
				if (sounds[cachedSlot] != null) {
					if (sounds[cachedSlot].getState() == 400) {
						sounds[cachedSlot].stop();
					}
					if (sounds[cachedSlot].getState() == 300 || sounds[cachedSlot].getState() == 200) {
						sounds[cachedSlot].deallocate();
					}
					sounds[cachedSlot].close();
					cachedSlot = -1;
				}
			} catch (Exception e) {
				// Cleared even on failure, so a broken player is not retried. A null slot keeps
				// its index.
				cachedSlot = -1;
			}
		}
	}

	public Graphics graphics;
	public Image backImage;
	public static int gameState;
	public int itemCursor;
	public InputStream resourceStream;
	public short loadCounter;
	public byte[][] levelData;

	public int[][] cellStates;

	public short[][] mapFlags;

	public Unit[] units;

	public Player2[] players;

	public int[] scores;

	public Unit2[] units2;

	public byte[][] mapData2;

	public byte[][] fogMap;

	public byte[][] spriteRects = {{75, 57, 22, 29}, {0, 57, 29, 29}, {29, 62, 3, 32}, {32, 62, 15, 29}, {60, 62, 3, 29},
			{63, 63, 11, 11}};

	public byte[][] tileMap;

	public boolean soundOn;
	public boolean hintsOn;
	public int mapWidth;
	public int mapHeight;
	public int alliances;
	public String[] names;
	public int unitCount;
	public int armyX[];
	public int armyY[];
	public int armyStrength[];
	public int[] auxValues;
	public int levelIndex;
	public byte dialogState2 = 0;
	public int hoverIndex = -1;
	public int hoverIndex2 = -1;
	/**
	 * Field initializers run in order, so this starts as -1.
	 */
	public int currentCommand = hoverIndex2;
	public short menuRects[][];
	public int menuX;
	public int cursorX;
	public int cursorY;
	public int cameraX;
	public int bonus;
	public int choiceIndex;
	public boolean achieved[];
	public int fadeTicks;
	public boolean hasBonus;

	public byte[][] unitStats2;

	public boolean[][] flagsA;

	public byte cursorDir;

	public byte[][] armyTrails;

	public int bestScores[];

	public int counts[];

	public int counter;

	public int loopIndex;

	public int[][] grid2;
}
