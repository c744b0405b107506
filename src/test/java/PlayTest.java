/*
 * The game's jobs played through in the running game: the yoyo, the flag and its trap door, the
 * pick-ups and the yoyos, harm and game over, the two large golems and the key codes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PlayTest extends PhoneTest {

    /**
     * Reads a short[] field of the game by name. In these tests, index 0 holds a state that drops
     * to -1 once the enemy is gone, index 1 holds an x that is compared with playerX, and index 4
     * holds health that hits bring down to zero.
     */
    private short[] table(String name) {
        return (short[]) this.get(this.game(), name);
    }

    /** Faces the table's first enemy and throws whenever the yoyo is back, until done. */
    private void throwAt(String table, Check done) throws Exception {
        // The 30-second deadline turns an enemy that never dies into a failed assertion instead of
        // a loop that never ends.
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            assertTrue("the enemy outlived the yoyo", System.currentTimeMillis() < end);
            // A throw is keyed only while swingMode is 0, the same state throwAtTheFlag waits for,
            // so taps never land while the yoyo is still out.
            if (this.gameInt("swingMode") == 0) {
                // Picks the facing key from the enemy's x. For example, an enemy at 5000 and a
                // hero at 4000 gives key 54, so the hero turns right, and 53 then throws.
                boolean right = this.table(table)[1] > this.gameInt("playerX");
                this.tap(right ? 54 : 52);
                this.tap(53);
            }
            // The 50 ms pause lets the game advance between checks, so the loop does not spin on
            // the same state.
            this.sleep(50);
        }
    }

    /** Turns left, and throws once the yoyo is back and the flag is its target. */
    private void throwAtTheFlag() throws Exception {
        this.press(52);
        // Key 52 stays held while waiting, so the hero keeps facing left until the target switches
        // to the flag (targetKind 1). It is released just before the throw.
        this.waitFor("the flag as target", () -> this.gameInt("swingMode") == 0 && this.gameInt("targetKind") == 1);
        this.release(52);
        this.tap(53);
    }

    /** Whether the colour shows within a few pixels of (x, y). */
    private boolean shows(int colour, int x, int y) {
        // Checks a 7 by 7 box of 49 pixels, so a marker drawn a pixel or two off its point still
        // counts.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                if (this.screen(x + dx, y + dy) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theYoyoHitsAGolemUntilItDies() throws Exception {
        this.newGame();
        this.place(76, 11);
        this.waitFor("the golem as target", () -> this.gameInt("targetKind") == 4);
        this.waitFor("the target marker on the golem", () -> {
            // Reads the target and camera while holding the game's lock, so the four values are
            // not taken across a change made by code that holds the same lock.
            synchronized (this.game()) {
                // Shifting right by 4 divides the game coordinates by 16 into the units cameraX
                // and cameraY use. The +7 and -14 then move from the target point to where the
                // marker is drawn.
                return this.shows(0xFF3C3C, (this.gameInt("targetX") >> 4) - this.gameInt("cameraX") + 7, (this.gameInt("targetY") >> 4) - this.gameInt("cameraY") - 14);
            }
        });
        this.tap(53);
        // One hit leaves the golem at 2, so the loop below needs at least two more hits.
        this.waitFor("a hit", () -> this.table("golems")[4] == 2);
        assertTrue(this.playing("enemyHitSound"));
        this.throwAt("golems", () -> this.table("golems")[4] <= 0);
        // The value is exactly 0 rather than below it, so health stops at zero when the last hit
        // lands.
        assertEquals(0, this.table("golems")[4]);
        assertTrue(this.playing("enemyDieSound"));
        this.waitFor("the golem gone", () -> this.table("golems")[0] == -1);
    }

    @Test
    public void aBatAndAStoneDieUnderTheYoyo() throws Exception {
        this.newGame();
        // With noDamage set, the hero survives the bat and the stone while the loop keeps
        // throwing.
        this.set(this.game(), "noDamage", Boolean.TRUE);
        this.place(53, 11);
        this.waitFor("the bat awake", () -> this.table("bats")[0] == 1);
        this.throwAt("bats", () -> this.table("bats")[4] <= 0);
        this.waitFor("the bat gone", () -> this.table("bats")[0] == -1);
        this.place(64, 11);
        this.throwAt("stones", () -> this.table("stones")[4] <= 0);
        assertEquals(0, this.table("stones")[4]);
        this.waitFor("the stone gone", () -> this.table("stones")[0] == -1);
    }

    @Test
    public void theFlagOpensAndClosesTheTrapDoor() throws Exception {
        this.newGame();
        this.place(94, 11);
        // Walking right stops 304 units before column 98 (98 * 320 - 304 = 31056), because the
        // closed door fills that column.
        this.hold(54, 1200);
        assertEquals(98 * 320 - 304, this.gameInt("playerX"));
        this.throwAtTheFlag();
        // The door is two tiles tall, rows 9 and 10. Tile 27 stands for open and tile 30 for
        // closed.
        this.waitFor("the door open", () -> this.tile(98, 9) == 27 && this.tile(98, 10) == 27);
        assertTrue(this.playing("openSound"));
        this.hold(54, 800);
        assertTrue(this.gameInt("playerX") > 99 * 320);
        // From column 100 the hero closes the door behind him. Walking left then stops exactly at
        // 99 * 320, the edge of the door column.
        this.place(100, 11);
        this.throwAtTheFlag();
        this.waitFor("the door closed", () -> this.tile(98, 9) == 30 && this.tile(98, 10) == 30);
        this.hold(52, 800);
        assertEquals(99 * 320, this.gameInt("playerX"));
    }

    @Test
    public void pickUpsHealRaiseTheHeartsAndUnlockYoyos() throws Exception {
        this.newGame();
        this.place(30, 10);
        // The pit at (30, 10) takes the hero from 5 lives to 4, so the heart has a life to give
        // back.
        this.waitFor("a life lost in the pit", () -> this.gameInt("lives") == 4);
        this.place(15, 11);
        this.press(54);
        this.waitFor("the heart", () -> this.gameInt("lives") == 5);
        this.release(54);
        // The heart's entry in heartTiles is set to -1 once it is taken, so it can't be picked up
        // again.
        assertEquals(-1, ((byte[][]) this.get(this.game(), "heartTiles"))[0][0]);
        assertTrue(this.playing("pickupSound"));

        this.place(19, 11);
        // Three walks reach three pick-ups in order: message 22 raises maxLives, and 24 and 25
        // unlock and select yoyos 1 and 2.
        this.walkToDialog();
        assertEquals(22, this.gameInt("messageId"));
        assertEquals(6, this.gameInt("maxLives"));
        this.dialogKey();
        this.walkToDialog();
        assertEquals(24, this.gameInt("messageId"));
        assertEquals(1, this.gameInt("selectedYoyo"));
        assertTrue(this.playing("bonusSound"));
        this.dialogKey();
        this.walkToDialog();
        assertEquals(25, this.gameInt("messageId"));
        assertEquals(2, this.gameInt("selectedYoyo"));
        this.dialogKey();

        // * and # step through the unlocked yoyos 0, 1 and 2 only.
        int[] stars = { 1, 0, 2 };
        for (int i = 0; i < stars.length; i++) {
            this.tap(42);
            assertEquals(stars[i], this.gameInt("selectedYoyo"));
        }
        this.tap(35);
        assertEquals(0, this.gameInt("selectedYoyo"));
    }

    @Test
    public void yoyoOneJumpsHigherAndYoyoTwoFlies() throws Exception {
        this.newGame();
        // jumpTop gives the highest point of a jump as a y. A smaller y is higher, so yoyo one
        // must top the plain jump by more than 480 units.
        int plain = this.jumpTop();
        this.place(21, 11);
        this.walkToDialog();
        this.dialogKey();
        this.place(10, 11);
        assertTrue(this.jumpTop() < plain - 30 * 16);

        this.place(23, 11);
        this.walkToDialog();
        this.dialogKey();
        this.place(10, 11);
        // Holding key 50 for a second with yoyo two selected lifts the hero. playerState 7 or 8
        // shows him in the air.
        this.hold(50, 1000);
        this.sleep(500);
        int state = this.gameInt("playerState");
        assertTrue(state == 7 || state == 8);
        assertTrue(this.gameInt("playerY") < plain);
        this.tap(53);
        // Key 53 ends the flight. The hero lands back on row 11 (11 * 320) and the selection falls
        // back to yoyo 0.
        this.waitFor("the hero down again", () -> this.gameInt("playerY") == 11 * 320 && this.gameInt("selectedYoyo") == 0);
    }

    @Test
    public void aHazardCostsALifeAndAtNoneTheGameIsOver() throws Exception {
        this.newGame();
        this.place(30, 10);
        this.waitFor("a life lost in the pit", () -> this.gameInt("lives") == 4);
        assertTrue(this.playing("damageSound"));
        // Right after the hit, invulnTimer is above 1000, and a second later lives is still 4 even
        // though the hero is still in the pit.
        assertTrue(this.gameInt("invulnTimer") > 1000);
        this.sleep(1000);
        assertEquals(4, this.gameInt("lives"));
        this.waitFor("game over", () -> this.gameInt("gameState") == 2);
        assertEquals(0, this.gameInt("lives"));
        this.waitFor("the game over tune", () -> this.playing("gameOverSound"));
        // After the game over, the first byte of the "YOYO" record is 0.
        assertEquals(0, this.record("YOYO")[0]);
        // The font is proportional, plain and small in MIDP constants. The box is placed the same
        // way on the 176 by 208 screen. For example, a text width of 50 gives left = (176 - 54) /
        // 2 = 61.
        Font font = Font.getFont(64, 0, 8);
        int left = (176 - font.stringWidth("Game over") - 4) / 2;
        int top = 208 - (font.getHeight() + 2) * 2 - 2;
        this.waitFor("the game over text", () -> this.screen(left + 1, top + 3) == 0x6E2432);
        this.waitFor("the title", () -> this.current() == this.canvas("titleCanvas"));
        // The -6 key opens the title menu. Its first row shows whether a game can be continued.
        this.tap(-6);
        assertEquals("New game", this.rows(this.menu())[0]);
    }

    @Test
    public void theWormCostsALife() throws Exception {
        this.newGame();
        this.place(90, 11);
        this.waitFor("the worm out", () -> this.table("worms")[0] == 1);
        this.waitFor("a life lost", () -> this.gameInt("lives") == 4);
    }

    @Test
    public void afterAGameOverOnALaterLevelContinueRestartsItWithFullLives() throws Exception {
        this.newGame();
        this.toLevel(1);
        // With one life left, the hazard at (23, 11) ends the game on level 1, and Continue then
        // has to restore all 5 lives.
        this.set(this.game(), "lives", new Integer(1));
        this.place(23, 11);
        this.waitFor("game over", () -> this.gameInt("gameState") == 2);
        this.waitFor("the title", () -> this.current() == this.canvas("titleCanvas"));
        this.tap(-6);
        assertEquals("Continue", this.rows(this.menu())[0]);
        this.choose("Continue");
        this.waitFor("level 1 again", () -> this.current() == this.canvas("playCanvas") && this.gameInt("gameState") == 1);
        assertEquals(1, this.gameInt("levelIndex"));
        assertEquals(5, this.gameInt("lives"));
        assertEquals(2 * 320, this.gameInt("playerX"));
    }

    @Test
    public void theLargeGolemOfLevelOneWakesShakesAndFreesTheFriend() throws Exception {
        this.newGame();
        this.toLevel(1);
        this.set(this.game(), "noDamage", Boolean.TRUE);
        this.set(this.game(), "yoyoLevel", new Integer(8));
        this.place(16, 11);
        // The shake starts before the golem is reported awake (state 5), which is why the shake is
        // waited for first.
        this.waitFor("the view shaking", () -> this.gameInt("shakeX") != 0 || this.gameInt("shakeY") != 0);
        this.waitFor("the golem awake", () -> this.table("largeGolems")[0] == 5);
        assertTrue(this.playing("bossSound"));
        this.waitFor("rocks falling", () -> this.table("rocks")[0] == 2);
        this.waitFor("the health bar", () -> this.screen(50, 200) == 0xD05500);
        this.throwAt("largeGolems", () -> this.table("largeGolems")[4] < 30);
        // Once health is under 30, the pixel at x 126 on the bar's row shows 0x32325F where the
        // bar's colour used to be.
        this.waitFor("the health bar shorter", () -> this.screen(49 + 77, 200) == 0x32325F);
        // State 1 follows the golem's defeat and leads into dialogs 31 and 32, and then the gate
        // tiles at column 35 open.
        this.throwAt("largeGolems", () -> this.table("largeGolems")[0] == 1);
        this.dialog(31, 1);
        assertTrue(this.playing("storySound"));
        this.dialogKey();
        this.dialog(32, 0);
        this.dialogKey();
        this.waitFor("the gate open", () -> this.tile(35, 9) == 27 && this.tile(35, 10) == 27);
    }

    @Test
    public void theLargeGolemOfLevelTwoSinksAndTheGameEnds() throws Exception {
        this.newGame();
        this.toLevel(1);
        this.toLevel(2);
        this.set(this.game(), "noDamage", Boolean.TRUE);
        this.set(this.game(), "yoyoLevel", new Integer(8));
        this.place(14, 11);
        // On level two the defeated golem goes to state 2 instead, which leads to the closing
        // dialogs 33 and 34.
        this.throwAt("largeGolems", () -> this.table("largeGolems")[0] == 2);
        this.dialog(33, 2);
        assertTrue(this.playing("endSound"));
        this.dialogKey();
        this.dialog(34, 0);
        this.dialogKey();
        this.waitFor("the title", () -> this.current() == this.canvas("titleCanvas"));
        this.tap(-6);
        assertEquals("New game", this.rows(this.menu())[0]);
    }

    private void type(int... digits) throws Exception {
        for (int i = 0; i < digits.length; i++) {
            // Adds the digit to 48, the code of the 0 key, so 5 gives 53.
            this.tap(48 + digits[i]);
        }
    }

    @Test
    public void theKeyCodesDoWhatTheirCasesSay() throws Exception {
        this.newGame();
        // Each sequence is judged only by its effect. The first one raises yoyoLevel to 2.
        this.type(5, 5, 5, 8, 8, 5, 5, 3, 3);
        assertEquals(2, this.gameInt("yoyoLevel"));
        this.type(2, 2, 5, 5, 5, 2, 2, 2, 2, 5, 5, 7, 7, 7, 7, 6, 6, 6, 8, 8, 5, 5, 5);
        // This code raises maxLives to 6 but leaves lives at 5. The next code fills the extra
        // heart.
        assertEquals(6, this.gameInt("maxLives"));
        assertEquals(5, this.gameInt("lives"));
        this.type(7, 7, 7, 7, 9, 3, 3, 3, 3, 8, 5, 5, 5, 6, 6, 6, 8, 8, 8, 3, 3);
        assertEquals(6, this.gameInt("lives"));
        this.type(3, 3, 3, 7, 7, 7, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7);
        assertEquals(1, this.gameInt("selectedYoyo"));
        this.type(2, 2, 3, 3, 2, 6, 6, 3, 3, 8, 8, 7);
        assertEquals(2, this.gameInt("selectedYoyo"));
        // The code that selects yoyo 2 also unlocks yoyo 1.
        assertTrue(((boolean[]) this.get(this.game(), "unlocked"))[1]);
        this.type(7, 7, 7, 7, 2, 8, 8, 8, 3, 3, 9, 4, 4, 2, 5, 5, 5, 3, 3, 7, 7, 7, 7);
        assertEquals(Boolean.TRUE, this.get(this.game(), "noDamage"));
    }
}
