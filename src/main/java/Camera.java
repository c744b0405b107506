/*
 * Collision of boxes with the level's tiles. Positions and moves are in 1/16 pixel, and a box is
 * x..x+w by y..y+h with its top-left corner at (x, y). move goes along x first, then along y, a
 * few pixels at a time, and stops the box flush against the first tile that blocks it: a solid
 * tile (1) blocks every way, any other non-zero kind only a box coming down onto it from above.
 * Cells outside the map are free.
 */
public class Camera {
    private byte[] tiles;
    private int mapWidth;
    private int mapHeight;
    // 타일 크기, 1/16 pixel 단위
    private int tileWidth;
    private int tileHeight;
    private byte[] solid;
    /**
     * How far, in pixels, move sweeps the box before it looks at the tiles again; kept under a
     * tile's size, so no move passes through one.
     */
    private int step = 1;
    private int moveX;
    private int moveY;

    /**
     * Keeps the live tile array, so tiles changed while the level runs block at once, and the
     * table of tile kinds: 0 free, 1 solid, any other a one-way platform.
     */
    public void init(byte[] tiles, int mapWidth, int mapHeight, int tileWidth, int tileHeight, byte[] solid) {
        this.tiles = tiles;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tileWidth = tileWidth << 4;
        this.tileHeight = tileHeight << 4;
        this.solid = solid;
    }

    public void reset() {
        this.tiles = null;
        this.solid = null;
    }

    public byte[] getSolidFlags() {
        return this.solid;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getMoveX() {
        return this.moveX;
    }

    public int getMoveY() {
        return this.moveY;
    }

    public boolean move(int x, int y, int w, int h, int dx, int dy) {
        return this.move(x, y, w, h, dx, dy, this.solid);
    }

    /**
     * Tries to move the box by (dx, dy) against the given table of tile kinds. Returns true when
     * the map cut the move short; getMoveX and getMoveY then give the part that can be made.
     */
    public boolean move(int x, int y, int w, int h, int dx, int dy, byte[] solid) {
        this.moveX = this.sweep(x, y, w, h, dx, true, solid);
        this.moveY = this.sweep(x + this.moveX, y, w, h, dy, false, solid);
        return this.moveX != dx || this.moveY != dy;
    }

    private int sweep(int x, int y, int w, int h, int distance, boolean alongX, byte[] solid) {
        int size = alongX ? this.tileWidth : this.tileHeight;
        // The box's first or last unit on the side it moves to.
        int edge;
        if (alongX) {
            edge = distance > 0 ? x + w - 1 : x;
        } else {
            edge = distance > 0 ? y + h - 1 : y;
        }
        int moved = 0;
        while (moved != distance) {
            int next = distance > 0 ? Math.min(moved + (this.step << 4), distance) : Math.max(moved - (this.step << 4), distance);
            int cell = this.cellOf(edge + next, size);
            if (cell != this.cellOf(edge + moved, size) && this.blocks(cell, alongX ? y : x, alongX ? h : w, alongX, distance > 0, solid)) {
                return distance > 0 ? cell * size - edge - 1 : (cell + 1) * size - edge;
            }
            moved = next;
        }
        return moved;
    }

    /**
     * Whether the column (alongX) or row that the box enters blocks it, over the span from
     * start to start + length across the move.
     */
    private boolean blocks(int cell, int start, int length, boolean alongX, boolean down, byte[] solid) {
        int first = this.cellOf(start, alongX ? this.tileHeight : this.tileWidth);
        int last = this.cellOf(start + length - 1, alongX ? this.tileHeight : this.tileWidth);
        for (int i = first; i <= last; i++) {
            int col = alongX ? cell : i;
            int row = alongX ? i : cell;
            if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight) {
                continue;
            }
            byte kind = solid[this.tiles[col + row * this.mapWidth]];
            // A box going down enters a row from above, so a platform stops it too.
            if (kind == 1 || (kind != 0 && !alongX && down)) {
                return true;
            }
        }
        return false;
    }

    private int cellOf(int position, int size) {
        return position >= 0 ? position / size : (position + 1) / size - 1;
    }
}
