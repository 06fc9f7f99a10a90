/**
 * One map tile's entry in GameScreen.findPath's search: cost 32767 = not reached, -1 = settled;
 * from -1 = no predecessor.
 */
public class SearchNode {

	public short cost;
	public short from;

	/**
	 * The screen argument is ignored; cost and from start at 0 until findPath writes them.
	 */
	public SearchNode(GameScreen screen) {
	}
}
