/*
 * level.bin and TileMap through the running game: what a new game loads and draws, and the
 * portals between the levels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends PhoneTest {

    @Test
    public void newGameLoadsLevelZeroAndDrawsItWhereTheViewIs() throws Exception {
        this.newGame();
        assertEquals(0, this.gameInt("levelIndex"));
        assertEquals(104, ((Integer) this.get(this.get(this.game(), "map"), "width")).intValue());
        assertEquals(2 * 320, this.gameInt("playerX"));
        assertEquals(11 * 320, this.gameInt("playerY"));
        assertEquals(5, this.gameInt("lives"));
        // The things the loader sets on the map: the (blinking) message tile, the flag, the closed
        // trap door.
        assertEquals(36, this.tile(27, 10) & ~1);
        assertEquals(32, this.tile(96, 10));
        assertEquals(30, this.tile(98, 9));
        assertEquals(30, this.tile(98, 10));
        assertEquals(55, ((short[]) this.get(this.game(), "bats"))[7]);
        assertEquals(79 * 320, ((short[]) this.get(this.game(), "golems"))[1]);
        assertArrayEquals(new byte[] { 16, 10 }, ((byte[][]) this.get(this.game(), "heartTiles"))[0]);

        this.sleep(300);
        int cameraX = this.gameInt("cameraX");
        int cameraY = this.gameInt("cameraY");
        // The floor under the hero, the left wall and five full hearts in the HUD.
        assertEquals(0x785028, this.screen(60 - cameraX, 230 - cameraY));
        assertEquals(0x785028, this.screen(10 - cameraX, 100 - cameraY));
        assertEquals(0x141830, this.screen(60 - cameraX, 150 - cameraY));
        assertEquals(0xE6283C, this.screen(2 + 4 * 12 + 5, 7));
    }

    @Test
    public void eightOnAPortalTakesTheHeroToTheNextLevel() throws Exception {
        this.newGame();
        this.toLevel(1);
        assertEquals(40, ((Integer) this.get(this.get(this.game(), "map"), "width")).intValue());
        assertEquals(2 * 320, this.gameInt("playerX"));
        assertEquals(11 * 320, this.gameInt("playerY"));
        this.toLevel(2);
        assertEquals(30, ((Integer) this.get(this.get(this.game(), "map"), "width")).intValue());
        assertEquals(18 * 320, ((short[]) this.get(this.game(), "largeGolems"))[1]);
    }
}
