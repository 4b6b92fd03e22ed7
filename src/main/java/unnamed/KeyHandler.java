/*
 * Input sink that records a key press, clears held actions and resets.
 */
package unnamed;

public interface KeyHandler {
	public void pressKey(int key);

	public void clearActions(int key);

	public void reset();
}
