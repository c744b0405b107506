/*
 * The start, the soft menu and what its entries do, as a user meets them on the title screen and
 * over the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest extends PhoneTest {
    /**
     * The rows the title's menu shows with nothing to go on with and sound on; with progress,
     * Continue replaces New game as the first row, as the later tests check.
     */
    private static final String[] MENU = { "New game", "Sound on", "About", "Credits", "Quit" };

    @Test
    public void startShowsTheSplashThenTheTitleAndOpensTheMenuWhenIdle() throws Exception {
        // The splash and title image are drawn on the title canvas, so the pixel checks below wait
        // until it is current.
        this.waitFor("the title canvas", () -> this.current() == this.canvas("titleCanvas"));
        // The splash (its flat blue) in the middle of the screen, from 1 s to 3 s.
        this.waitFor("the splash", () -> this.screen(88, 104) == 0x285AA0);
        // (88, 104) is the middle of the 176 by 208 screen that startPhone asks for.
        this.waitFor("the title image", () -> this.screen(88, 104) == 0xAA3C28);
        assertTrue(this.playing("titleSound"));
        // Timed from the title image, not from the start, so the splash's seconds don't count
        // toward the idle wait before the menu.
        long shown = System.currentTimeMillis();
        assertArrayEquals(MENU, this.rows(this.menu()));
        assertTrue(System.currentTimeMillis() - shown > 4000);
    }

    @Test
    public void anyKeyOpensTheMenuAndBackRestartsTheTitleTimer() throws Exception {
        this.waitFor("the title canvas", () -> this.current() == this.canvas("titleCanvas"));
        // Key 1 (code 49) stands for any key; the menu must then open without the idle wait.
        this.tap(49);
        this.menu();
        // Six seconds outlasts the idle time, so the over-4 s wait after Back can only come from a
        // restarted timer.
        this.sleep(6000);
        this.command("Back");
        this.waitFor("the title", () -> this.current() == this.canvas("titleCanvas"));
        long back = System.currentTimeMillis();
        this.menu();
        assertTrue(System.currentTimeMillis() - back > 4000);
    }

    @Test
    public void soundEntryFlipsBothMenusAndIsKeptAfterARestart() throws Exception {
        // The other soft key (-7) opens the menu too; choose waits for the list.
        this.tap(-7);
        this.choose("Sound on");
        this.waitFor("the label swapped", () -> this.rows(this.menu())[1].equals("Sound off"));
        assertFalse(this.playing("titleSound"));
        // The last AppData record's second byte holds the sound setting: 0 off here, 1 on at the
        // end of the test.
        assertEquals(0, this.record("AppData")[1]);
        this.choose("New game");
        this.waitFor("the game", () -> this.current() == this.canvas("playCanvas"));
        this.tap(-6);
        // Over the game, Continue takes the first row, which moves the sound entry to the third.
        assertEquals("Sound off", this.rows(this.menu())[2]);

        this.restart();
        // The splash field becomes null once the splash is over, and only then does the title
        // music start.
        this.waitFor("the title after the splash", () -> this.get(this.canvas("titleCanvas"), "splash") == null);
        this.sleep(500);
        assertFalse(this.playing("titleSound"));
        this.tap(-6);
        assertEquals("Sound off", this.rows(this.menu())[1]);
        this.choose("Sound off");
        this.waitFor("the label swapped back", () -> this.rows(this.menu())[1].equals("Sound on"));
        assertEquals(1, this.record("AppData")[1]);
    }

    @Test
    public void aboutAndCreditsOpenAFormAndBackReturnsToTheMenu() throws Exception {
        this.tap(-6);
        this.choose("About");
        this.waitFor("the about form", () -> this.current() instanceof Form);
        Form form = (Form) this.current();
        assertEquals("About", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Throw your yoyo"));
        this.command("Back");
        assertArrayEquals(MENU, this.rows(this.menu()));
        this.choose("Credits");
        this.waitFor("the credits form", () -> this.current() instanceof Form);
        assertEquals("Credits", form.getTitle());
        assertEquals(1, form.size());
        this.command("Back");
        assertArrayEquals(MENU, this.rows(this.menu()));
    }

    @Test
    public void quitSavesTheProgressAndEndsTheMidlet() throws Exception {
        this.newGame();
        this.toLevel(1);
        this.tap(-6);
        this.quit();
        byte[] saved = this.record("YOYO");
        // Quit goes through exit, which saves before the MIDlet ends.
        assertEquals(1, saved[0]);
        assertEquals(1, saved[1]);
    }

    @Test
    public void continueIsOfferedOnlyWithProgressAndResumesIt() throws Exception {
        this.newGame();
        this.tap(-6);
        assertEquals("Continue", this.rows(this.menu())[0]);
        // Quit on level 0 at once leaves no progress, so after the restart the menu shows the
        // plain rows without Continue.
        this.quit();
        this.restart();
        this.tap(-6);
        assertArrayEquals(MENU, this.rows(this.menu()));
        this.choose("New game");
        this.waitFor("level 0", () -> this.gameInt("gameState") == 1);
        this.toLevel(1);
        this.tap(-6);
        this.quit();

        this.restart();
        this.tap(-6);
        assertEquals("Continue", this.rows(this.menu())[0]);
        this.choose("Continue");
        // Continue shows the play canvas, so waiting only on gameState could read the state before
        // the switch.
        this.waitFor("level 1 again", () -> this.current() == this.canvas("playCanvas") && this.gameInt("gameState") == 1);
        assertEquals(1, this.gameInt("levelIndex"));
        assertEquals(2 * 320, this.gameInt("playerX"));
    }

    @Test
    public void theMenuOverTheGamePausesItAndContinueOrNewGameGoOn() throws Exception {
        this.newGame();
        // Holding 6 moves the hero, so an unchanged playerX below shows that the pause kept his
        // position.
        this.hold(54, 500);
        this.tap(-6);
        this.menu();
        this.sleep(300);
        int frame = this.gameInt("frameCounter");
        int x = this.gameInt("playerX");
        this.sleep(500);
        // A frame counter that stands still shows that the open menu stops the game's ticks.
        assertEquals(frame, this.gameInt("frameCounter"));
        this.choose("Continue");
        this.waitFor("the game going on", () -> this.gameInt("frameCounter") > frame);
        assertEquals(x, this.gameInt("playerX"));
        this.tap(-6);
        this.choose("New game");
        this.waitFor("the hero back at the start", () -> this.gameInt("gameState") == 1 && this.gameInt("playerX") == 2 * 320);
        // A pause that releases the level: Continue loads it again.
        this.tap(-6);
        this.menu();
        // Holds the game's lock, as place does, while calling pauseGame directly.
        synchronized (this.game()) {
            this.game().getClass().getMethod("pauseGame").invoke(this.game());
        }
        this.choose("Continue");
        // Continue after that pause must have loaded the map's tiles again.
        this.waitFor("the level loaded again", () -> this.gameInt("gameState") == 1 && this.get(this.get(this.game(), "map"), "tiles") != null);
    }
}
