/**
 * A unit on the map (GameScreen.mapUnits, 150 slots). A plain holder of the state that GameScreen reads, changes and saves.
 */
public class Unit2 {

	public boolean alive;
	public boolean canAct;
	public boolean visible;
	public boolean moved;
	public boolean veteran;
	public byte owner;
	public byte type;
	/**
	 * CombatTest sets 12 to mark the unit fortified, which raises its defence in isTargetKilled by
	 * one.
	 */
	public byte order;
	public byte orderTurns;
	public byte command;
	public short movePoints;
	public short posX;
	public short posY;
	public short targetX;
	public short targetY;

	/**
	 * The screen argument is unused and nothing is set here.
	 */
	public Unit2(GameScreen screen) {
	}
}
