/*
 * Drives the title screen: an optional splash image for its first seconds, then the centred title
 * image, with the shared soft menu opened after 5 idle seconds or on any key press. update
 * advances its timers from the averaged frame time the base loop supplies and flags repaints, and
 * paintContent draws only when a repaint is flagged. Menu selections return through commandAction,
 * which reports the choice to the midlet, shows an about or credits form and later restores the
 * previous screen, or flips the sound setting, saves it and refreshes the command labels of both
 * this canvas and the play canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleCanvas extends BaseCanvas {
    private Image titleImage;
    private PlayCanvas playCanvas;
    private boolean choiceMade;
    /**
     * 0 means no choice is pending; the new game command sets 1 and the continue command sets 2,
     * and applyChoice turns this into the boolean passed to the midlet.
     */
    private int choice;
    private Form aboutForm;
    /**
     * Milliseconds collected toward the next splashFrame step; whatever exceeds 20 is dropped at
     * each step.
     */
    private int elapsedSum;
    private Displayable returnDisplay;
    /**
     * Milliseconds since the splash started or the timer was last reset; it drives the splash
     * phases and the 5-second menu trigger, and deactivate parks it at 100000 so neither fires.
     */
    private int splashTimer;
    private Image splash;
    private String about;
    private boolean needRepaint = true;
    /**
     * Plays the title music on the first update after the splash phase; nothing in this class sets
     * it back to true.
     */
    private boolean playTitleMusic = true;
    private int splashFrame;   // 누적 시간이 20ms 를 넘을 때마다 증가하는 카운터

    public TitleCanvas() {
        this.choiceMade = false;
        this.choice = 0;
        this.splashTimer = 0;
        this.splashFrame = 0;
    }

    public void setAboutText(String about) {
        this.about = about;
    }

    public void setPartnerCanvas(PlayCanvas playCanvas) {
        this.playCanvas = playCanvas;
    }

    private void applyChoice() {
        // choice 1 reports true and 2 reports false; choice is then cleared, so update goes back
        // to its idle sleep.
        this.midlet.onTitleChoice(this.choice == 1);
        this.choiceMade = true;
        this.choice = 0;
    }

    @Override
    public void onMenuBack() {
        this.splashTimer = 0;
    }

    @Override
    public synchronized void commandAction(Command command, Displayable displayable) {
        // The base class handles its own menu list first; commands it forwards arrive with this
        // canvas as the displayable, so its checks do not match them a second time.
        super.commandAction(command, displayable);
        if (command == BaseCanvas.quitCommand) {
            this.midlet.exit();
        } else if (displayable == this.aboutForm && command == BaseCanvas.closeCommand) {
            Display display = Display.getDisplay(this.midlet);
            // The timer restarts only when the form was opened over this canvas itself, which lets
            // the 5-second menu trigger run again.
            if (this.returnDisplay == this) {
                this.splashTimer = 0;
            }
            display.setCurrent(this.returnDisplay);
            this.returnDisplay = null;
            // Items are removed so the next about or credits text is appended to an empty form.
            while (this.aboutForm.size() > 0) {
                this.aboutForm.delete(0);
            }
        } else if (command == BaseCanvas.newGameCommand) {
            this.choice = 1;
            this.applyChoice();
        } else if (command == BaseCanvas.continueCommand) {
            this.choice = 2;
            this.applyChoice();
        } else if (command == BaseCanvas.aboutCommand) {
            this.aboutForm.setTitle(this.midlet.getText(1));
            this.aboutForm.append(this.about);
            Display display = Display.getDisplay(this.midlet);
            // When this is chosen from the base menu, the current displayable is still the menu
            // list, so closing the form returns to that list.
            this.returnDisplay = display.getCurrent();
            display.setCurrent(this.aboutForm);
        } else if (command == BaseCanvas.creditsCommand) {
            this.aboutForm.setTitle(this.midlet.getText(11));
            this.aboutForm.append("Castlevania  v1.0.7\nDigital Games VM ...\nColor Art ...");
            Display display = Display.getDisplay(this.midlet);
            this.returnDisplay = display.getCurrent();
            display.setCurrent(this.aboutForm);
        } else if (command == BaseCanvas.soundOnCommand || command == BaseCanvas.soundOffCommand) {
            // Toggles between 1 and 0: 1 becomes 2 and then 0, and 0 becomes 1.
            BaseCanvas.settings[1]++;
            BaseCanvas.settings[1] %= 2;
            // Both canvases read the static settings, so each one must swap its sound entry before
            // the change reaches the music and the record store.
            this.refreshCommands();
            this.playCanvas.refreshCommands();
            SoundBank.setMusicEnabled(BaseCanvas.settings[1] == 1);
            this.saveSettings();
        }
    }

    @Override
    public void initialize(Object game) throws Exception {
        super.initialize(game);
        try {
            // A missing splash image is tolerated; with splash null, update skips straight to the
            // title phase.
            this.splash = Image.createImage("/splash.png");
        } catch (Exception ex) {
            this.splash = null;
        }
        // One form serves both the about and the credits text, and it listens through this canvas
        // so its close command comes back here.
        this.aboutForm = new Form("");
        this.aboutForm.addCommand(BaseCanvas.closeCommand);
        this.aboutForm.setCommandListener(this);
    }

    @Override
    public void onEnter() {
        try {
            // Loaded once and kept; if loading fails it stays null and paintSplash returns without
            // drawing anything.
            if (this.titleImage == null) {
                this.titleImage = Image.createImage("/title.png");
            }
        } catch (Exception ex) {
        }
        this.choice = 0;
        this.choiceMade = false;
        this.needRepaint = true;
        super.onEnter();
    }

    public void resetTimer() {
        this.splashTimer = 0;
    }

    @Override
    public void update(int elapsed, int frame) {
        try {
            this.elapsedSum += elapsed;
            // Example: elapsed values of 15 and 10 add up to 25, which exceeds 20, so splashFrame
            // advances and the sum restarts at 0, not at 5.
            if (this.elapsedSum > 20) {
                this.elapsedSum = 0;
                this.splashFrame++;
            }
            this.splashTimer += elapsed;
            // During the splash every tick forces a repaint so the timed phases in paintSplash
            // appear; at 4000 ms the splash is dropped and the timer restarts for the title phase.
            if (this.splash != null) {
                this.needRepaint = true;
                if (this.splashTimer < 4000) {
                    return;
                }
                this.splash = null;
                this.splashTimer = 0;
            }
            // 타이머가 5초에 이르면 메뉴를 띄운다
            if (this.splashTimer + elapsed >= 5000 && this.splashTimer <= 5000) {
                // splashTimer already includes elapsed here, so the test holds for timer values
                // from 5000 - elapsed up to 5000; with elapsed 20 any value from 4980 to 5000
                // fires, and showMenu ignores a repeat while the list is on screen.
                this.showMenu();
            }
            if (this.playTitleMusic) {
                this.playTitleMusic = false;
                SoundBank.playTitle();
            }
            // With no choice pending the thread sleeps 10 ms per tick; every exception, including
            // an interruption, is swallowed.
            switch (this.choice) {
            case 1:
            case 2:
                break;
            default:
                Thread.sleep(10L);
                break;
            }
        } catch (Exception ex) {
        }
    }

    public void paintContent(Graphics graphics) {
        // Black on colour displays, white on monochrome; the screen is redrawn only when update,
        // onEnter or showNotify has flagged it.
        if (this.needRepaint) {
            if (Display.getDisplay(this.midlet).isColor()) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.needRepaint) {
            this.needRepaint = false;
            this.paintSplash(graphics);
        }
    }

    private void paintSplash(Graphics graphics) {
        if (this.titleImage == null) {
            return;
        }
        // Offsets that centre a 176x208 layout on the screen; a 240x320 screen gives 32 and 56,
        // and a smaller screen gives negative values.
        int w = (this.getWidth() - 176) / 2;
        int h = (this.getHeight() - 208) / 2;

        // Splash timeline: before 1000 ms only the cleared background shows, from 1000 to 2999 ms
        // the splash is drawn centred, and after that only the background shows until update drops
        // the splash at 4000 ms.
        if (this.splash != null) {
            if (this.splashTimer >= 3000) {
                // 스플래시 표시가 끝나면 배경만 채운다
                if (Display.getDisplay(this.midlet).isColor()) {
                    graphics.setColor(0, 0, 0);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            } else if (this.splashTimer >= 1000) {
                int sx = (176 - this.splash.getWidth()) / 2;
                int sy = (208 - this.splash.getHeight()) / 2;
                graphics.drawImage(this.splash, w + sx, h + sy, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        // 타이틀(title.png) 그리기 - 중앙 정렬
        int titleX = w + (176 - this.titleImage.getWidth()) / 2;
        int titleY = h + (208 - this.titleImage.getHeight()) / 2;

        graphics.drawImage(this.titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
    }

    @Override
    public void onKeyPress(int keyCode, int gameAction) {
        // Any key opens the menu; soft keys reach showMenu directly through the base keyPressed.
        this.showMenu();
    }

    public void showNotify() {
        super.showNotify();
        // The base showNotify resumes the loop when needed, and this flag makes the next paint
        // redraw the whole screen after the canvas was hidden.
        this.needRepaint = true;
    }

    public void deactivate() {
        super.deactivate();
        SoundBank.stopMusic();
        this.splash = null;
        // A value far past 5000 keeps the menu trigger in update from firing until resetTimer or
        // onMenuBack clears it.
        this.splashTimer = 100000;
    }

    public boolean isChoiceMade() {
        return this.choiceMade;
    }
}
