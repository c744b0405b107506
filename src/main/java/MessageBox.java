/*
 * The text of a dialog: setText breaks it into lines that fit the width in the box's font, and
 * the lines are shown a page at a time, as many as fit the height.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox {
    private Font font;
    private int width;
    private int linesPerPage;
    private Vector lines = new Vector();
    // 현재 페이지의 첫 번째 줄
    private int firstLine;

    public MessageBox(Font font, int width, int height) {
        this.font = font;
        this.width = width;
        this.linesPerPage = height / font.getHeight();
    }

    /**
     * Breaks the text at spaces into lines no wider than the box, a '\n' starting a new line,
     * and shows its first page.
     */
    public void setText(String text) {
        this.lines.removeAllElements();
        this.firstLine = 0;
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && this.font.stringWidth(joined) > this.width) {
                this.lines.addElement(line);
                joined = word;
            }
            line = joined;
            if (end == text.length() || text.charAt(end) == '\n') {
                this.lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
    }

    /**
     * Called on each key press in a dialog: while the text has another page it turns to it and
     * returns true, so the dialog stays; on the last page it returns false, and the dialog goes
     * on to its next message or back to play.
     */
    public boolean isDone() {
        if (this.firstLine + this.linesPerPage < this.lines.size()) {
            this.firstLine += this.linesPerPage;
            return true;
        }
        return false;
    }

    /**
     * Draws the page's lines in the current colour, the first one ending at y and each next one
     * a font height lower.
     */
    public void draw(Graphics graphics, int x, int y) {
        graphics.setFont(this.font);
        for (int i = this.firstLine; i < this.lines.size() && i < this.firstLine + this.linesPerPage; i++) {
            graphics.drawString((String) this.lines.elementAt(i), x, y, Graphics.BOTTOM | Graphics.LEFT);
            y += this.font.getHeight();
        }
    }
}
