/*
 * Starts the real GameMIDlet inside MicroEmulator, headless, as its users start it, and drives it
 * as they would: keys on the current canvas, choices and commands on the menu list and the forms.
 * What it reads is what the phone shows and stores, and, for the game's own state, YoyoGame's
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public abstract class PhoneTest {
    protected MIDlet midlet;

    interface Check {
        boolean holds() throws Exception;
    }

    @Before
    public void startPhone() {
        Headless.main(new String[] { "--resizableDevice", "176", "208", "GameMIDlet" });
        this.midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Chooses Quit in the open menu and waits until the MIDlet has ended. */
    protected void quit() throws Exception {
        this.choose("Quit");
        this.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    }

    /** Ends the MIDlet and starts it again, with the record stores kept. */
    protected void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Quits as the menu's Quit does, so the host starts the next MIDlet on a clean slate. */
    @After
    public void stopPhone() throws Exception {
        this.midlet.getClass().getMethod("exit").invoke(this.midlet);
    }

    protected void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    protected void sleep(long millis) throws Exception {
        Thread.sleep(millis);
    }

    protected Displayable current() {
        return Display.getDisplay(this.midlet).getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    protected void press(int keyCode) {
        this.display().keyPressed(keyCode);
    }

    protected void release(int keyCode) {
        this.display().keyReleased(keyCode);
    }

    /** Presses and releases the key, and waits until the phone has handed both on. */
    protected void tap(int keyCode) throws Exception {
        this.press(keyCode);
        this.sleep(60);
        this.release(keyCode);
        this.sleep(60);
        boolean[] handed = new boolean[1];
        Display.getDisplay(this.midlet).callSerially(() -> handed[0] = true);
        this.waitFor("the key handed on", () -> handed[0]);
    }

    /** Holds a key for the given time. */
    protected void hold(int keyCode, long millis) throws Exception {
        this.press(keyCode);
        this.sleep(millis);
        this.release(keyCode);
    }

    protected List menu() throws Exception {
        this.waitFor("the menu", () -> this.current() instanceof List && ((List) this.current()).size() > 0);
        return (List) this.current();
    }

    protected String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** Moves the menu's selection to the row and presses select, which the list acts on. */
    protected void choose(String row) throws Exception {
        List list = this.menu();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                this.press(-5);
                return;
            }
        }
        fail("no menu row " + row);
    }

    /** Runs the current screen's command with that label, as its soft key does. */
    protected void command(String label) throws Exception {
        Displayable shown = this.current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                this.display().commandAction(command, shown);
                return;
            }
        }
        fail("no command " + label);
    }

    protected Object canvas(String name) {
        return this.get(this.midlet, name);
    }

    protected Object game() {
        return this.get(this.midlet, "game");
    }

    /** Opens the menu with the soft key, chooses New game and waits for level 0 to load. */
    protected void newGame() throws Exception {
        this.tap(-6);
        this.choose("New game");
        this.waitFor("level 0", () -> this.current() == this.canvas("playCanvas") && this.gameInt("gameState") == 1);
    }

    /** Puts the hero's feet on the top of the floor row, in the given column. */
    protected void place(int col, int floorRow) {
        synchronized (this.game()) {
            this.set(this.game(), "playerX", new Integer(col * 320));
            this.set(this.game(), "playerY", new Integer(floorRow * 320));
        }
    }

    /** The map's tile at (col, row) now. */
    protected byte tile(int col, int row) {
        Object map = this.get(this.game(), "map");
        return ((byte[]) this.get(map, "tiles"))[col + row * ((Integer) this.get(map, "width")).intValue()];
    }

    /** Walks right until a dialog opens. */
    protected void walkToDialog() throws Exception {
        this.press(54);
        this.waitFor("a dialog", () -> this.gameInt("gameState") == 6);
        this.release(54);
    }

    /** A key once the dialog takes keys again, 300 ms after it opened or turned a page; waits until it is taken. */
    protected void dialogKey() throws Exception {
        this.waitFor("the dialog taking keys", () -> this.gameInt("messageTimer") < -300);
        this.tap(53);
        this.waitFor("the key taken", () -> this.gameInt("gameState") != 6 || this.gameInt("messageTimer") >= -300);
    }

    /** Waits for the dialog with that message and checks its portrait. */
    protected void dialog(int messageId, int kind) throws Exception {
        this.waitFor("dialog " + messageId, () -> this.gameInt("gameState") == 6 && this.gameInt("messageId") == messageId);
        assertEquals(kind, this.gameInt("dialogKind"));
    }

    /** Goes through the portal of the level before: 8 on it. */
    protected void toLevel(int level) throws Exception {
        this.place(level == 1 ? 101 : 37, 11);
        this.tap(56);
        this.waitFor("level " + level, () -> this.gameInt("levelIndex") == level && this.gameInt("gameState") == 1);
    }

    /** How high the hero's feet get in a jump from the floor, in 1/16 pixel from the top. */
    protected int jumpTop() throws Exception {
        this.waitFor("the hero on the floor", () -> this.gameInt("playerY") == 11 * 320 && this.gameInt("playerState") == 0);
        int top = 11 * 320;
        this.press(50);
        for (int i = 0; i < 50; i++) {
            top = Math.min(top, this.gameInt("playerY"));
            this.sleep(10);
        }
        this.release(50);
        this.waitFor("the landing", () -> this.gameInt("playerY") == 11 * 320 && this.gameInt("playerState") == 0);
        return top;
    }

    protected int gameInt(String name) {
        return ((Number) this.get(this.game(), name)).intValue();
    }

    protected Object get(Object target, String name) {
        try {
            return this.field(target, name).get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    protected void set(Object target, String name, Object value) {
        try {
            this.field(target, name).set(target, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private Field field(Object target, String name) throws Exception {
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The pixel that the phone's screen shows, as 0xRRGGBB; -1 before the first paint. */
    protected int screen(int x, int y) {
        Image shown = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (shown == null) {
            return -1;
        }
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the tune that SoundBank keeps under that field is the one playing last. */
    protected boolean playing(String tune) throws Exception {
        Class bank = this.midlet.getClass().getClassLoader().loadClass("SoundBank");
        Object last = this.get(bank, "sound");
        return last != null && last == this.get(bank, tune) && ((Boolean) this.get(last, "playing")).booleanValue();
    }

    protected byte[] record(String store) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
        recordStore.closeRecordStore();
        return data;
    }
}
