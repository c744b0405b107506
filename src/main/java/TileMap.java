/*
 * One level's tiles: load reads the map from level.bin, getTiles hands out the live array that
 * traps and animated tiles change in place through setTile, and draw covers the view with the
 * tile images, cells outside the map drawn as tile 0.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    private byte[] tiles;
    private int width;
    private int height;
    private Image[] tileImages;
    // 보이는 영역을 덮는 타일 개수(가로, 세로)
    private int viewColumns;
    private int viewRows;

    public void setTileImages(Image[] tileImages, int viewColumns, int viewRows) {
        this.tileImages = tileImages;
        this.viewColumns = viewColumns;
        this.viewRows = viewRows;
    }

    /**
     * The map's part of a level in level.bin: its width and height in tiles, a byte each, then
     * one byte a tile, row by row.
     */
    public void load(DataInputStream dis) throws IOException {
        this.width = dis.readByte();
        this.height = dis.readByte();
        this.tiles = new byte[this.width * this.height];
        dis.readFully(this.tiles);
    }

    public void clear() {
        this.tiles = null;
        this.width = 0;
        this.height = 0;
    }

    public byte[] getTiles() {
        return this.tiles;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setTile(int col, int row, byte tile) {
        this.tiles[col + row * this.width] = tile;
    }

    /**
     * Draws the tiles under the rectangle (x, y, width, height) of the screen for a view whose
     * top-left corner lies at map pixel (camX, camY).
     */
    public void draw(Graphics graphics, int x, int y, int width, int height, int camX, int camY) {
        int tileWidth = this.tileImages[0].getWidth();
        int tileHeight = this.tileImages[0].getHeight();
        // A shaking view can start left of or above the map, so the first cell is rounded down.
        int firstCol = camX >= 0 ? camX / tileWidth : (camX + 1) / tileWidth - 1;
        int firstRow = camY >= 0 ? camY / tileHeight : (camY + 1) / tileHeight - 1;
        graphics.setClip(x, y, width, height);
        for (int row = firstRow; row < firstRow + this.viewRows; row++) {
            for (int col = firstCol; col < firstCol + this.viewColumns; col++) {
                int tile = 0;
                if (col >= 0 && col < this.width && row >= 0 && row < this.height) {
                    tile = this.tiles[col + row * this.width];
                }
                graphics.drawImage(this.tileImages[tile], x + col * tileWidth - camX, y + row * tileHeight - camY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
