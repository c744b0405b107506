/*
 * MessageBox through the running game: the story tile's dialog with its pages and messages, and
 * a pick-up's message.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MessageBoxTest extends PhoneTest {

    /** A key once the dialog takes keys again (300 ms after it opened or turned a page). */
    private void nextPage() throws Exception {
        this.sleep(400);
        this.tap(53);
    }

    @Test
    public void theStoryTileOpensItsDialogAndKeysPageThroughItsMessages() throws Exception {
        this.newGame();
        this.place(25, 11);
        this.press(54);
        this.waitFor("the dialog", () -> this.gameInt("gameState") == 6);
        this.release(54);
        assertEquals(29, this.gameInt("messageId"));
        assertEquals(0, this.gameInt("dialogKind"));
        assertTrue(this.playing("storySound"));
        this.sleep(200);
        // The box in the colour of the hero's dialogs, under the text.
        assertEquals(0x6E2432, this.screen(160, 190));
        Object box = this.get(this.game(), "messageBox");
        this.nextPage();
        assertEquals(29, this.gameInt("messageId"));
        assertTrue(((Integer) this.get(box, "firstLine")).intValue() > 0);
        this.nextPage();
        assertEquals(30, this.gameInt("messageId"));
        assertEquals(1, this.gameInt("dialogKind"));
        assertEquals(6, this.gameInt("gameState"));
        this.sleep(200);
        assertEquals(0x1D585F, this.screen(160, 190));
        this.nextPage();
        assertEquals(1, this.gameInt("gameState"));
    }

    @Test
    public void theFirstCoinShowsItsMessage() throws Exception {
        this.newGame();
        this.place(17, 11);
        this.press(54);
        this.waitFor("the dialog", () -> this.gameInt("gameState") == 6);
        this.release(54);
        assertEquals(23, this.gameInt("messageId"));
        assertEquals(2, this.gameInt("yoyoLevel"));
        this.nextPage();
        assertEquals(1, this.gameInt("gameState"));
    }
}
