/*
 * Provides the shared full-screen canvas framework: a frame loop that measures the time between
 * calls, smooths it and feeds update and repaint, plus a soft menu built from a priority-ordered
 * command list shown as an implicit List. The commands and the settings array loaded from the
 * AppData record store are static and set up once, so every subclass instance shares them. Key
 * events are normalised, with soft keys opening the menu and the select key reported as fire, and
 * then passed to the onKey hooks; menu selections are forwarded to the registered listener with
 * this canvas as the source.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends FullCanvas implements CommandListener {

    protected GameMIDlet midlet;
    /**
     * True from onEnter or resume until deactivate; paint calls paintContent only while it is set.
     */
    public boolean running = false;
    /**
     * True while paused by hideNotify; gameLoop then skips update and repaint and only sleeps.
     */
    private boolean stopped = true;
    // 최근 frame 들의 시간 정보(milliseconds) 를 저장하는 배열
    private int[] frameTimes = new int[5];
    // 최근 frame 시간의 평균
    private int averageFrameTime = 20;
    // frameTimes 배열에서 현재 index
    private int frameIndex = 0;
    // 최초 frame 설정 값
    private int defaultFrameTime = 20;
    /**
     * Upper bound on one measured frame, so a pause of several seconds counts as only 500 ms.
     */
    private int maxFrameTime = 500;
    // 지금까지의 frame 시간 누적합
    private int totalFrameTime;
    /**
     * The first initialize call builds these commands, and every canvas shares them; each canvas
     * keeps its own ordered selection of them in commands.
     */
    public static Command newGameCommand;
    public static Command continueCommand;
    public static Command aboutCommand;
    public static Command quitCommand;
    public static Command closeCommand;
    public static Command creditsCommand;
    public static Command soundOnCommand;
    public static Command soundOffCommand;

    /**
     * settings[1] - 사운드 on, off
     */
    public static byte[] settings = { 1, 1, 1 };
    /**
     * Which sound entry this canvas currently holds, 1 for on and 0 for off; refreshCommands
     * compares it with settings[1] to swap the label.
     */
    public byte soundState;
    /**
     * Decides whether refreshCommands puts continueCommand into the menu.
     */
    public static boolean continueEnabled = false;

    /**
     * An IMPLICIT list, so picking an item fires List.SELECT_COMMAND; while shown, its rows match
     * commands index for index.
     */
    private List menuList;
    /**
     * Commands kept sorted by ascending priority; addCommand is overridden without calling super,
     * so this vector stands in for the platform's own command list.
     */
    private Vector commands;
    private Command listBackCommand;
    private Command listOptionCommand;
    private CommandListener listener;
    private Image softkeyImage;
    private long lastTickTime;
    /**
     * Counts gameLoop calls toward the periodic longer sleep.
     */
    private int sleepCounter = 0;

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void initialize(Object game) throws Exception {
        // The third argument of a Command is the priority used for ordering.
        this.listBackCommand = new Command(this.midlet.getText(5), Command.BACK, 2);
        this.listOptionCommand = new Command(this.midlet.getText(19), Command.OK, 1);
        this.menuList = new List("Castlevania ", List.IMPLICIT);
        this.menuList.addCommand(this.listBackCommand);
        this.menuList.addCommand(this.listOptionCommand);
        this.menuList.setCommandListener(this);
        this.commands = new Vector();
        // Only the first canvas to initialise loads the settings and builds the static commands;
        // later canvases reuse them.
        if (newGameCommand == null) {
            try {
                // AppData 의 첫 번째 레코드를 받아 와서 settings 변수에 채워 넣기
                RecordStore recordStore = RecordStore.openRecordStore("AppData", true);
                if (recordStore.getNumRecords() == 0) {
                    // A new store gets the defaults as record 1; otherwise record 1 replaces the
                    // array, which then takes the stored record's length.
                    recordStore.addRecord(settings, 0, settings.length);
                } else {
                    settings = recordStore.getRecord(1);
                }
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            SoundBank.setMusicEnabled(settings[1] == 1);

            this.soundState = settings[1];

            closeCommand = new Command(midlet.getText(5), Command.BACK, 2);
            continueCommand = new Command(midlet.getText(0), Command.SCREEN, 1);
            newGameCommand = new Command(midlet.getText(10), Command.SCREEN, 2);
            aboutCommand = new Command(midlet.getText(1), Command.SCREEN, 6);
            soundOnCommand = new Command(midlet.getText(14) + midlet.getText(12), Command.SCREEN, 3);
            soundOffCommand = new Command(midlet.getText(14) + midlet.getText(13), Command.SCREEN, 3);
            creditsCommand = new Command(midlet.getText(11), Command.SCREEN, 7);
            quitCommand = new Command(midlet.getText(3), Command.EXIT, 8);
        }

        // With priorities new game 2, sound 3, about 6, credits 7 and quit 8, the sorted list reads
        // new game, sound, about, credits, quit; continueCommand, with priority 1, goes first
        // whenever refreshCommands adds it.
        addCommand(newGameCommand);
        addCommand(aboutCommand);

        if (settings[1] == 1) {
            addCommand(soundOnCommand);
        } else {
            addCommand(soundOffCommand);
        }

        // Matches the entry just added, so refreshCommands has nothing to swap until settings[1]
        // changes.
        soundState = settings[1];

        if (creditsCommand != null) {
            addCommand(creditsCommand);
        }

        addCommand(quitCommand);

        if (softkeyImage == null) {
            // Image.createImage throws if the resource is missing, and that exception propagates
            // out of initialize.
            softkeyImage = Image.createImage("/softkey.png");
        }
    }

    public void paintContent(Graphics graphics) {
    }

    public void onKeyPress(int keyCode, int gameAction) {
    }

    public void onKeyRelease(int keyCode, int gameAction) {
    }

    public void onKeyRepeat(int keyCode, int gameAction) {
    }

    public void onEnter() {
        this.refreshCommands();

        this.running = true;
        this.stopped = false;

        // 초기화 함수 호출 - 기본 frame 속성 값으로
        this.resetFrameStats();

        // 시스템(os) 시간 흐른 절대적인 시간
        this.lastTickTime = System.currentTimeMillis();
    }

    private void resetFrameStats() {
        // frame 속성 관련 초기화
        this.totalFrameTime = 0;
        this.frameIndex = 0;
        this.frameTimes = new int[this.frameTimes.length];
        // Starting from a zeroed array, slot j gets defaultFrameTime added 5 - j
        // times, giving {100, 80, 60, 40, 20}, as if slot j already held 5 - j frames of 20 ms, so
        // the rolling average in recordFrameTime is correct from the first frame.
        for (int i = this.frameTimes.length - 1; i >= 0; --i) {
            for (int j = i; j >= 0; --j) {
                this.frameTimes[j] += this.defaultFrameTime;
            }
        }
        this.averageFrameTime = this.defaultFrameTime;
    }

    private void recordFrameTime(int frameTime) {
        // 최대 간격 시간을 넘으면 해당 값으로
        if (frameTime > this.maxFrameTime) {
            frameTime = this.maxFrameTime;
        }

        // totalFrameTime 에 계속 더하기
        this.totalFrameTime += frameTime;

        // frame 배열의 길이 만큼 돌리면서 frame 배열의 값들에 frame time 더하기
        for (int i = 0; i < this.frameTimes.length; i++) {
            // Each slot is a running sum begun at a different frame, and the slot at frameIndex
            // has collected the last five frames.
            this.frameTimes[i] += frameTime;
        }

        // 현재 index 에 쌓인 값으로 평균 frame 시간 계산
        int newFrameTime = this.frameTimes[this.frameIndex] / this.frameTimes.length;
        // 다시 리셋(frameTimes[frameIndex] -> 0)
        this.frameTimes[this.frameIndex] = 0;
        // frameIndex 1씩 증가 시키되 frameTimes 배열의 길이에 대해 나머지 값 적용
        this.frameIndex = ++this.frameIndex % this.frameTimes.length;
        // Example after a reset: a first frame of 30 ms turns slot 0 into 130, giving 26; a second
        // 30 ms frame turns slot 1 into 140, giving 28, so the average moves toward the real frame
        // time.
        this.averageFrameTime = newFrameTime;
    }

    public void suspend() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
    }

    public void resume() {
        this.stopped = false;
        this.running = true;
        this.refreshCommands();
        // Restarting the tick time keeps the hidden period from counting as one long frame.
        this.lastTickTime = System.currentTimeMillis();
    }

    public void deactivate() {
        // With running false, paint clears the screen instead of calling paintContent; stopped is
        // cleared, so gameLoop keeps calling update.
        this.running = false;
        this.stopped = false;
    }

    public void onUnload() {
    }

    public void saveSettings() {
        try {
            // Opens without creating, so the store written by initialize must already exist;
            // failures are only printed.
            RecordStore recordStore = RecordStore.openRecordStore("AppData", false);
            // Overwrites record 1, the record initialize reads the settings from.
            recordStore.setRecord(1, BaseCanvas.settings, 0, BaseCanvas.settings.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void update(int elapsed, int frame) {
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void paint(Graphics graphics) {
        if (this.running) {
            paintContent(graphics);
        } else {
            // Black on colour displays, white on monochrome, matching the subclasses' background.
            if (Display.getDisplay(this.midlet).isColor()) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        // Restores a full-screen clip in case paintContent narrowed it, before the soft-key image
        // is drawn.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // The image sits in the bottom-left corner, 2 pixels in from the edge.
        graphics.drawImage(this.softkeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // -6 and -7 are the FullCanvas soft keys; either one opens the menu instead of reaching
        // onKeyPress.
        if (keyCode == -6 || keyCode == -7) {
            this.showMenu();
            return;
        }
        // -5, the select key, is reported as KEY_NUM5 with game action FIRE, so subclasses treat it
        // like the 5 key.
        if (keyCode == -5) {
            onKeyPress(KEY_NUM5, FIRE);
            return;
        }
        onKeyPress(keyCode, this.getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Soft-key releases are dropped, since the press already opened the menu.
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        if (keyCode == -5) {
            onKeyRelease(KEY_NUM5, FIRE);
            return;
        }
        onKeyRelease(keyCode, this.getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        if (keyCode == -5) {
            onKeyRepeat(KEY_NUM5, FIRE);
            return;
        }
        onKeyRepeat(keyCode, this.getGameAction(keyCode));
    }

    public void hideNotify() {
        // Pauses only a canvas that is running and not yet stopped; a canvas that was never
        // entered or was deactivated is left alone.
        if (this.running && !this.isStopped()) {
            suspend();
        }
    }

    public void showNotify() {
        if (this.running && this.isStopped()) {
            resume();
        }
    }


    /**
     * Runs one loop iteration, so the caller must call it repeatedly.
     */
    public void gameLoop() {
        try {
            if (!isStopped()) {
                long currentTickTime = System.currentTimeMillis();
                // 두 frame 사이의 간격 시간을 계산하고 그것을 기록한 다음 lastTickTime 갱신(현재 시간 값)
                recordFrameTime((int) (currentTickTime - this.lastTickTime));
                this.lastTickTime = currentTickTime;
                // 평균 frame 시간과 누적 시간을 매개변수로 update 함수 호출
                update(averageFrameTime, totalFrameTime);

                // update receives the smoothed average rather than the raw delta, and the clamped
                // running total as its second argument; painting happens synchronously only while
                // this canvas is on screen, otherwise the loop idles for 100 ms.
                if (Display.getDisplay(this.midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                } else {
                    Thread.sleep(100L);
                }
            } else {
                Thread.sleep(100L);
            }
            // Every 251st call sleeps 50 ms instead of 1 ms, leaving time for other threads.
            if (++this.sleepCounter > 250) {
                Thread.sleep(50L);
                this.sleepCounter = 0;
            } else {
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void refreshCommands() {
        // settings[1] 값을 토대로 on/off 버튼 관리
        if (this.soundState != settings[1]) {
            if (this.soundState == 1) {
                this.replaceCommand(soundOnCommand, soundOffCommand);
            } else {
                this.replaceCommand(soundOffCommand, soundOnCommand);
            }
            this.soundState = settings[1];
        }
        // Removing first and then re-adding keeps continueCommand present exactly when
        // continueEnabled is true, without duplicates.
        this.removeCommand(continueCommand);
        if (BaseCanvas.continueEnabled) {
            this.addCommand(continueCommand);
        }
    }

    public static void setContinueEnabled(boolean b) {
        BaseCanvas.continueEnabled = b;
    }

    public void addCommand(Command command) {
        // Duplicates are ignored, using the Vector's equality test.
        if (this.commands.contains(command)) {
            return;
        }
        int n = -1;
        // Inserts before the first command with a strictly higher priority, so equal priorities
        // keep their insertion order; adding priority 3 to [2, 6] gives [2, 3, 6].
        for (int i = 0; i < this.commands.size(); ++i) {
            Command command2 = (Command)this.commands.elementAt(i);
            if (command2.getPriority() > command.getPriority()) {
                n = i;
                break;
            }
        }
        if (n == -1) {
            this.commands.addElement(command);
        } else {
            this.commands.insertElementAt(command, n);
        }
    }

    public void replaceCommand(Command command, Command command2) {
        int n = -1;
        for (int i = 0; i < this.commands.size(); ++i) {
            if (this.commands.elementAt(i) == command) {
                n = i;
                break;
            }
        }
        if (n != -1) {
            this.commands.setElementAt(command2, n);
            // When the menu is populated, the visible row at the same index is updated too,
            // keeping the rows aligned with commands.
            if (this.menuList.size() > 0) {
                this.menuList.set(n, command2.getLabel(), null);
            }
        }
    }

    public void removeCommand(Command command) {
        this.commands.removeElement(command);
    }

    /**
     * Keeps the listener for menu selections instead of registering it with the platform.
     */
    public void setCommandListener(CommandListener commandListener) {
        this.listener = commandListener;
    }

    public void showMenu() {
        Display display = Display.getDisplay(this.midlet);
        // Returns early, so a repeated call, such as the title timer's, leaves an open menu
        // untouched.
        if (display.getCurrent() == this.menuList) {
            return;
        }
        refreshCommands();

        if (this.menuList.size() > 0) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
        // Rows are appended in commands order, so the selected index maps straight back to a
        // Command in commandAction.
        for (int i = 0; i < this.commands.size(); ++i) {
            this.menuList.append(((Command)this.commands.elementAt(i)).getLabel(), null);
        }

        display.setCurrent(this.menuList);
    }

    public void onMenuBack() {
    }

    public void commandAction(Command command, Displayable displayable) {
        // Handles a selection on the list and the list's own back and option commands; any other
        // command falls through.
        if ((displayable == this.menuList && command == List.SELECT_COMMAND) || command == this.listBackCommand || command == this.listOptionCommand) {
            if (command == this.listBackCommand) {
                // onMenuBack lets a subclass react before the canvas is shown again, and the list
                // then stays empty until the next showMenu.
                this.onMenuBack();
                Display.getDisplay(this.midlet).setCurrent(this);
                while (this.menuList.size() > 0) {
                    this.menuList.delete(0);
                }
            } else {
                // The Command at the selected row is passed on with this canvas as the
                // displayable, and the option command acts on the same selected row.
                this.listener.commandAction((Command)this.commands.elementAt(this.menuList.getSelectedIndex()), this);
            }
        }
    }
}
