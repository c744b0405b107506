/*
 * The start: builds the title and play canvases around one YoyoGame, shows the title and runs the
 * current canvas's loop on a thread of its own. The title's menu choices come back through
 * onTitleChoice and exit; when the game is over the title is shown again. getText serves the one
 * table of every string the menus and the game show.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
    /**
     * 0 to 19 are the menus' (BaseCanvas and TitleCanvas), 20 to 28 the game's, and the story
     * texts that level.bin names follow from 29.
     */
    private static final String[] texts = {
        "Continue",
        "About",
        "Throw your yoyo at bats, stones and golems, hit the flags to open the gates, and find your friend.",
        "Quit",
        "",
        "Back",
        "",
        "",
        "",
        "",
        "New game",
        "Credits",
        "on",
        "off",
        "Sound ",
        "",
        "",
        "",
        "",
        "Select",
        // 20: the game's
        "Loading...",
        "Game over",
        "A key! You can hold one more heart.",
        "A coin! Your yoyo hits harder.",
        "The jump yoyo: you jump higher with it. * and # switch yoyos.",
        "The flying yoyo: hold 2 to rise, 8 to sink. * and # switch yoyos.",
        "A new yoyo.",
        "A new yoyo.",
        "A new yoyo.",
        // 29: the stories
        "Where is everybody? The village is empty and the gate to the hills is shut. There is a flag by the gate: one good throw of my yoyo should open it. Bats, stones and golems are about, so I had better keep my distance and let the yoyo do the work. Coins make it hit harder, and every key gives me room for one more heart. The hearts themselves heal me.",
        "Help! The big golem has taken me to the hills. Please come quickly!",
        "You beat the golem! Thank you. I will open the gate to the last hill.",
        "Let us go on, then.",
        "Grr... The hills are yours now...",
        "It is over. Time to go home."
    };

    private TitleCanvas titleCanvas;
    private PlayCanvas playCanvas;
    private YoyoGame game;
    /**
     * The canvas whose gameLoop the thread calls; set to null, the thread ends.
     */
    private BaseCanvas current;

    public static String getText(int id) {
        return texts[id];
    }

    protected void startApp() throws MIDletStateChangeException {
        // Everything is built once; a later startApp after pauseApp finds it in place.
        if (this.titleCanvas != null) {
            return;
        }
        try {
            SoundBank.loadSounds(this);
            this.titleCanvas = new TitleCanvas();
            this.playCanvas = new PlayCanvas();
            this.game = new YoyoGame();
            this.titleCanvas.setMidlet(this);
            this.playCanvas.setMidlet(this);
            this.titleCanvas.initialize(null);
            this.playCanvas.initialize(this.game);
            this.titleCanvas.setAboutText(getText(2));
            this.titleCanvas.setPartnerCanvas(this.playCanvas);
            // Both menus report to the title, whose commandAction handles every menu command.
            this.titleCanvas.setCommandListener(this.titleCanvas);
            this.playCanvas.setCommandListener(this.titleCanvas);
        } catch (Exception ex) {
            throw new MIDletStateChangeException(ex.toString());
        }
        this.show(this.titleCanvas);
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.game.saveProgress();
        this.current = null;
    }

    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public void onTitleChoice(boolean newGame) {
        this.titleCanvas.deactivate();
        if (newGame) {
            this.game.startGame();
        } else {
            this.game.resumeGame();
        }
        this.show(this.playCanvas);
    }

    private void show(BaseCanvas canvas) {
        // The menu offers Continue only while the game has something to go on with.
        BaseCanvas.setContinueEnabled(this.game.canContinue());
        canvas.onEnter();
        this.current = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void run() {
        BaseCanvas canvas;
        while ((canvas = this.current) != null) {
            canvas.gameLoop();
            // Game over after its 3 seconds, or the end: back to the title.
            if (canvas == this.playCanvas && this.game.isFinished()) {
                this.game.pauseGame();
                this.playCanvas.deactivate();
                this.titleCanvas.resetTimer();
                this.show(this.titleCanvas);
            }
        }
    }
}
