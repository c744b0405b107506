/*
 * The play screen: the base loop's updates, the painting and the keys are handed on to the game
 * that initialize was given.
 */
import javax.microedition.lcdui.Graphics;

public class PlayCanvas extends BaseCanvas {
    private GameCanvas game;

    @Override
    public void initialize(Object game) throws Exception {
        super.initialize(game);
        this.game = (GameCanvas) game;
        this.game.initGame(this);
    }

    @Override
    public void update(int elapsed, int frame) {
        this.game.tick(elapsed, frame);
    }

    @Override
    public void paintContent(Graphics graphics) {
        this.game.paintFrame(graphics);
    }

    @Override
    public void onKeyPress(int keyCode, int gameAction) {
        this.game.onKeyPressed(keyCode, gameAction);
    }

    @Override
    public void onKeyRelease(int keyCode, int gameAction) {
        this.game.onKeyReleased(keyCode, gameAction);
    }
}
