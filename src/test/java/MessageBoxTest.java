/*
 * MessageBox through the running game: the story tile's dialog with its pages and messages, and
 * a pick-up's message.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MessageBoxTest extends PhoneTest {

    @Test
    public void theStoryTileOpensItsDialogAndKeysPageThroughItsMessages() throws Exception {
        this.newGame();
        this.place(25, 11);
        this.walkToDialog();
        this.dialog(29, 0);
        assertTrue(this.playing("storySound"));
        // The box in the colour of the hero's dialogs, under the text.
        this.waitFor("the hero's box", () -> this.screen(160, 190) == 0x6E2432);
        Object box = this.get(this.game(), "messageBox");
        this.dialogKey();
        assertEquals(29, this.gameInt("messageId"));
        assertTrue(((Integer) this.get(box, "firstLine")).intValue() > 0);
        this.dialogKey();
        this.dialog(30, 1);
        this.waitFor("the friend's box", () -> this.screen(160, 190) == 0x1D585F);
        this.dialogKey();
        assertEquals(1, this.gameInt("gameState"));
    }

    @Test
    public void theFirstCoinShowsItsMessage() throws Exception {
        this.newGame();
        this.place(17, 11);
        this.walkToDialog();
        this.dialog(23, 0);
        assertEquals(2, this.gameInt("yoyoLevel"));
        this.dialogKey();
        assertEquals(1, this.gameInt("gameState"));
    }
}
