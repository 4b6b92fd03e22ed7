/*
 * Concrete midlet whose initialization opens a GameScreen menu.
 */
package unnamed;

public class AiGochi extends BaseMidlet {
	public void onAppStart() {
	}

	public void onInit() {
		(new GameScreen(this)).openMenu();
	}

	public void onTick() {
	}

	public void onCleanup() {
	}

}
