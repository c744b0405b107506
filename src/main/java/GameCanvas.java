/*
 * Base of a game drawn on a canvas: initGame keeps the canvas, whose size getWidth and getHeight
 * report, and the canvas hands the game its start, pause, frame, paint and key calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas {
    private Canvas canvas;

    public void initGame(Object canvas) throws Exception {
        this.canvas = (Canvas) canvas;
    }

    public int getWidth() {
        return this.canvas.getWidth();
    }

    public int getHeight() {
        return this.canvas.getHeight();
    }

    public void startGame() {
    }

    public void resumeGame() {
    }

    public void pauseGame() {
    }

    public abstract void saveProgress();

    public abstract void tick(int elapsed, int frame);

    public abstract void paintFrame(Graphics graphics);

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void onKeyReleased(int keyCode, int gameAction);
}
