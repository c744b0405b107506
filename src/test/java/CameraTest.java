/*
 * Camera's collision: through the running game, the hero against floors, walls, ceilings and
 * platforms of level 0; and its rules on their own, on a small map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CameraTest extends PhoneTest {

    @Test
    public void theHeroLandsStandsAndIsStoppedByWallsAndCeilings() throws Exception {
        this.newGame();
        this.place(5, 6);
        this.waitFor("the landing", () -> this.gameInt("playerY") == 11 * 320 && this.gameInt("playerState") == 0);
        this.sleep(300);
        assertEquals(11 * 320, this.gameInt("playerY"));
        this.hold(52, 1500);
        assertEquals(320, this.gameInt("playerX"));
        // Under the low ceiling at row 8 a jump ends with the hero's head against it.
        this.place(39, 11);
        assertEquals((9 * 20 + 31) * 16, this.jumpTop());
        // The view has followed the hero there.
        assertTrue(this.gameInt("cameraX") > 30 * 20);
    }

    @Test
    public void eightDropsThroughAPlatformButNotThroughTheFloor() throws Exception {
        this.newGame();
        this.place(34, 9);
        this.sleep(500);
        assertEquals(9 * 320, this.gameInt("playerY"));
        this.tap(56);
        this.waitFor("the floor", () -> this.gameInt("playerY") == 11 * 320 && this.gameInt("playerState") == 0);
        this.tap(56);
        this.sleep(500);
        assertEquals(11 * 320, this.gameInt("playerY"));
    }

    // A map of 4 by 4 tiles of 20 pixels: a solid tile at (2, 1), a platform at (1, 3).
    private Camera camera(byte[] kinds) {
        byte[] tiles = { 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0 };
        Camera camera = new Camera();
        camera.init(tiles, 4, 4, 20, 20, kinds);
        camera.setStep(4);
        return camera;
    }

    @Test
    public void aBoxStopsFlushAgainstASolidTileOnEachSide() {
        Camera camera = this.camera(new byte[] { 0, 1, 2 });
        assertTrue(camera.move(0, 20 * 16, 160, 160, 60 * 16, 0));
        assertEquals(30 * 16, camera.getMoveX());
        assertTrue(camera.move(70 * 16, 20 * 16, 160, 160, -60 * 16, 0));
        assertEquals(-10 * 16, camera.getMoveX());
        assertTrue(camera.move(40 * 16, 0, 160, 160, 0, 40 * 16));
        assertEquals(10 * 16, camera.getMoveY());
        assertTrue(camera.move(40 * 16, 45 * 16, 160, 160, 0, -40 * 16));
        assertEquals(-5 * 16, camera.getMoveY());
        // x first, then y from where x left the box: above the solid tile, which stops the fall
        assertTrue(camera.move(0, 0, 160, 160, 45 * 16, 30 * 16));
        assertEquals(45 * 16, camera.getMoveX());
        assertEquals(10 * 16, camera.getMoveY());
        assertFalse(camera.move(0, 0, 160, 160, 10 * 16, 5 * 16));
        assertEquals(10 * 16, camera.getMoveX());
    }

    @Test
    public void aPlatformStopsOnlyABoxComingDownFromAbove() {
        Camera camera = this.camera(new byte[] { 0, 1, 2 });
        assertTrue(camera.move(20 * 16, 40 * 16, 160, 160, 0, 30 * 16));
        assertEquals(10 * 16, camera.getMoveY());
        assertFalse(camera.move(20 * 16, 55 * 16, 160, 160, 0, 10 * 16));
        assertFalse(camera.move(20 * 16, 62 * 16, 160, 160, 0, -20 * 16));
        assertFalse(camera.move(0, 62 * 16, 160, 160, 30 * 16, 0));
        // The seven-argument move takes the table given: here the platform is free.
        assertFalse(camera.move(20 * 16, 40 * 16, 160, 160, 0, 30 * 16, new byte[] { 0, 1, 0 }));
        assertEquals(30 * 16, camera.getMoveY());
    }
}
