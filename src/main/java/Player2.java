/**
 * A side in play (GameScreen.players, 5 slots). A plain holder of the state that GameScreen reads, changes and saves.
 */
public class Player2 {

	/**
	 * The constructor ignores the screen argument and sets nothing, so every field starts at
	 * false, 0 or null until GameScreen fills it.
	 */
	public boolean active;
	public boolean[] wonders;
	public short[] wonderCity;
	public byte government;
	/**
	 * Tax, science and luxury rates are tenths; EmpireTest expects the three to sum to 10.
	 */
	public byte taxRate;
	public byte scienceRate;
	public byte luxuryRate;
	public byte faction;
	public byte nextGovernment;
	public byte revolutionTurns;
	public byte citiesFounded;
	public byte kind;
	public short capitalX;
	public short capitalY;

	public Player2(GameScreen screen) {
	}
}
