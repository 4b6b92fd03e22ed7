/*
 * Extends the game midlet so that a start screen held in advSlip can be shown before the game.
 * startApp either shows advSlip or starts the game. startOriginApp later switches back to the
 * game's displayable, recorded in originCanvas, and starts the game first if none was recorded.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends AiGochi {
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    /**
     * Captured during construction; it stays null if nothing is current at that point.
     */
    Displayable originCanvas = Display.getDisplay(this).getCurrent();
    
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable nowCanvas = Display.getDisplay(this).getCurrent();

        // When advSlip itself was current at construction, the game starts directly.
        if (originCanvas == advSlip) {
            super.startApp();
            return;
        }

        if (nowCanvas != null) {
            if (originCanvas == null) {
                originCanvas = nowCanvas;
            }
        }

        if (advSlip.isStartScreen()) {
            // スタートスクリーンを表示
            Display.getDisplay(this).setCurrent(advSlip);
        } else {
            // オリジナルアプリをスタート
            super.startApp();
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            // オリジナルアプリをスタート
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // Spins until the current displayable after starting is no longer advSlip.
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }

        Display.getDisplay(this).setCurrent(originCanvas);

        // If the recorded displayable is not visible, startApp runs again to bring the game up.
        if (!originCanvas.isShown()) {
            // オリジナルアプリをスタート
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        // オリジナルアプリを終了
        destroyApp(true);
    }
}
