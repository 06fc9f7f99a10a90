/**
 * A city (GameScreen.cities, 30 slots). A plain holder of the state that GameScreen reads, changes and saves.
 */
public class Unit {

	public boolean active;
	public boolean celebrating;
	public boolean saturated;
	public boolean[] buildings;
	public byte food;
	public byte shields;
	public byte trade;
	/**
	 * In the city screen tests, taking a worker off a tile moves it into luxuryLevel, and FIRE on
	 * it again moves it back.
	 */
	public byte workers;
	public byte luxuryLevel;
	public byte taxLevel;
	public byte scienceLevel;
	/**
	 * The tests see 0 while a unit type is built and 2 while a wonder is, with buildItem as its
	 * index.
	 */
	public byte buildMode;
	public byte buildItem;
	public byte status;
	public byte nameGroup;
	public byte nameIndex;
	public byte nameSuffix;
	public byte spare;
	public short owner;
	public short size;
	public short posX;
	public short posY;
	public short foodStock;
	public short shieldStock;
	public short lostWonder;
	public short[] supported;
	public short[] garrison;

	/**
	 * The screen argument is unused; arrays stay null and numbers 0 until GameScreen fills them.
	 */
	public Unit(GameScreen screen) {
	}
}
