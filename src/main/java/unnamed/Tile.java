/*
 * Holds one off-screen image piece of a tiled map, together with its pixel position relative to
 * the grid origin and a flag telling whether map content has been drawn into it. clear paints it
 * with a flat color and marks it as not rendered; render fills it with the background and then
 * asks the NavMap to draw the matching area into it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
    public Image image;
    public final int width;
    public final int height;
    private int originX;
    private int originY;
    /**
     * False after construction and after every clear; only render sets it to true.
     */
    private boolean rendered;

    public Tile(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.image = Image.createImage(width, height);
        this.rendered = false;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final boolean isRendered() {
        return this.rendered;
    }

    /**
     * Calling clear while the image has been released still marks the tile as not rendered, so it
     * gets redrawn later.
     */
    public final void clear(int color) {
        if (this.image != null) {
            Graphics g = this.image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, this.width, this.height);
        }

        this.rendered = false;
    }

    /**
     * The tile's screen position is the map offset plus its own origin, and the map coordinates
     * passed to drawLevel are scaled by 100 / zoom: x 120 at zoom 200 becomes 60.
     */
    public final void render(int zoom, int originX, int originY, NavMap map, int renderWidth, int renderHeight, int color) {
        Graphics g = this.image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, this.width, this.height);
        int x = originX + this.originX;
        int y = originY + this.originY;
        map.drawLevel(zoom, x, y, x * 100 / zoom, y * 100 / zoom, renderWidth, renderHeight, g);
        this.rendered = true;
    }
}
