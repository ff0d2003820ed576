/*
 * Caches a map view as a grid of Tile images that covers the view plus a margin of extra tiles on
 * each side. Scrolling accumulates a sub-tile pixel offset; once that offset passes half a tile,
 * every tile shifts one tile width or height, and the column or row that falls off one edge wraps
 * around to the opposite edge and is cleared for redrawing. headCol and headRow hold the array
 * index of the current leftmost column and top row. renderStep redraws one stale tile per call in
 * a center-outward order, and paint blits the tiles. The images are freed at the end of
 * construction and recreated on the first renderStep or paint; those two methods are synchronized
 * with each other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private final Tile[][] tiles;
    private final int visibleCols;
    private final int visibleRows;
    private final int tileWidth;
    private final int tileHeight;
    private final int baseX;
    private final int baseY;
    /**
     * The pixel shift not yet absorbed by moving whole tiles; after a scroll it stays within half
     * a tile of zero.
     */
    private int scrollX;
    private int scrollY;
    private int headCol;
    private int headRow;
    /**
     * Cursor into tileOrder for renderStep; each call to sortTiles resets it to 0.
     */
    private int drawIndex;
    private final Tile[] tileOrder;
    /**
     * The map position of the grid, kept in whole tiles and passed to Tile.render; moving the
     * tiles by one tile changes it by one tile width or height.
     */
    private int offsetX;
    private int offsetY;
    private int background;
    private boolean imagesReleased = false;

    public TileMap(int cols, int rows, int marginX, int marginY, MapView view, NavMap dataSource) {
        // A view 240 wide with 3 columns and a margin of 1 gives tiles 80 wide, 5 columns in
        // total, and a grid starting at x -80.
        this.tileWidth = view.getViewWidth() / cols;
        this.tileHeight = view.getViewHeight() / rows;
        this.visibleCols = cols + (marginX << 1);
        this.visibleRows = rows + (marginY << 1);
        this.baseX = -(this.tileWidth * marginX);
        this.baseY = -(this.tileHeight * marginY);
        this.scrollX = 0;
        this.scrollY = 0;
        this.headCol = 0;
        this.headRow = 0;
        this.tiles = new Tile[this.visibleCols][this.visibleRows];
        this.tileOrder = new Tile[this.visibleCols * this.visibleRows];
        // With no data source the background stays 0.
        if (dataSource != null) {
            this.background = dataSource.getLevelColor();
        }

        sortTiles();
        for (int x = 0; x < this.visibleCols; ++x) {
            for (int y = 0; y < this.visibleRows; ++y) {
                Tile tile = new Tile(this.tileWidth, this.tileHeight, x, y);
                this.tiles[x][y] = tile;
                tile.setOrigin(this.baseX + this.tileWidth * x, this.baseY + this.tileHeight * y);
                tile.clear(this.background);
            }
        }

        releaseImages();
    }

    /**
     * Positive amounts move the content right, so scrollX falls; the loops below convert every
     * half tile of accumulated shift into a full tile move.
     */
    public final void scrollHorizontal(int amount) {
        this.scrollX -= amount;
        // The array index of the rightmost column, which is the one that wraps when the content
        // moves right.
        int wrapIndex = wrapIndex(this.headCol - 1, this.visibleCols);
        // Tiles 80 wide with scrollX 50 exceed 40, so every column moves right by 80 except the
        // rightmost, which jumps to the far left and is cleared; scrollX then becomes -30.
        while (this.scrollX > this.tileWidth / 2) {
            int x = 0;
            do {
                if (x >= this.visibleCols) {
                    break;
                }
                for (int y = 0; y < this.visibleRows; ++y) {
                    Tile t = this.tiles[x][y];
                    if (x == wrapIndex) {
                        t.setOrigin(t.getOriginX() - (this.visibleCols - 1) * this.tileWidth, t.getOriginY());
                        t.clear(this.background);
                    } else {
                        t.setOrigin(t.getOriginX() + this.tileWidth, t.getOriginY());
                    }
                }

                ++x;
            } while (true);

            // offsetX is lowered by the same tile width so that the map coordinates in Tile.render
            // follow the moved tiles.
            this.offsetX -= this.tileWidth;
            this.scrollX -= this.tileWidth;
            --this.headCol;
            if (this.headCol < 0) {
                this.headCol = this.visibleCols - 1;
            }

            --wrapIndex;
            if (wrapIndex < 0) {
                wrapIndex = this.visibleCols - 1;
            }
        }

        // The mirror case: the leftmost column, headCol, jumps to the far right, every other
        // column moves left, and headCol advances with wrap-around.
        while (this.scrollX < -this.tileWidth / 2) {
            int x = 0;
            do {
                if (x >= this.visibleCols) {
                    break;
                }
                for (int y = 0; y < this.visibleRows; ++y) {
                    Tile t = this.tiles[x][y];
                    if (x == this.headCol) {
                        t.setOrigin(t.getOriginX() + (this.visibleCols - 1) * this.tileWidth, t.getOriginY());
                        t.clear(this.background);
                    } else {
                        t.setOrigin(t.getOriginX() - this.tileWidth, t.getOriginY());
                    }
                }

                ++x;
            } while (true);

            this.offsetX += this.tileWidth;
            this.scrollX += this.tileWidth;
            ++this.headCol;
            if (this.headCol == this.visibleCols) {
                this.headCol = 0;
            }

            ++wrapIndex;
            if (wrapIndex == this.visibleCols) {
                wrapIndex = 0;
            }
        }


        // Re-sorts the tiles because headCol may have changed; this also restarts renderStep's
        // scan at the first tile.
        sortTiles();
    }

    /**
     * Same scheme as scrollHorizontal on rows: headRow is the top row, and the row above it in
     * wrap order is the bottom row that moves to the top.
     */
    public final void scrollVertical(int amount) {
        this.scrollY -= amount;
        int wrapIndex = wrapIndex(this.headRow - 1, this.visibleRows);
        while (this.scrollY > this.tileHeight / 2) {
            int x = 0;
            do {
                if (x >= this.visibleCols) {
                    break;
                }
                for (int y = 0; y < this.visibleRows; ++y) {
                    Tile t = this.tiles[x][y];
                    if (y == wrapIndex) {
                        t.setOrigin(t.getOriginX(), t.getOriginY() - (this.visibleRows - 1) * this.tileHeight);
                        t.clear(this.background);
                    } else {
                        t.setOrigin(t.getOriginX(), t.getOriginY() + this.tileHeight);
                    }
                }

                ++x;
            } while (true);

            this.offsetY -= this.tileHeight;
            this.scrollY -= this.tileHeight;
            --this.headRow;
            if (this.headRow < 0) {
                this.headRow = this.visibleRows - 1;
            }

            --wrapIndex;
            if (wrapIndex < 0) {
                wrapIndex = this.visibleRows - 1;
            }
        }

        while (this.scrollY < -this.tileHeight / 2) {
            int x = 0;
            do {
                if (x >= this.visibleCols) {
                    break;
                }
                for (int y = 0; y < this.visibleRows; ++y) {
                    Tile t = this.tiles[x][y];
                    if (y == this.headRow) {
                        t.setOrigin(t.getOriginX(), t.getOriginY() + (this.visibleRows - 1) * this.tileHeight);
                        t.clear(this.background);
                    } else {
                        t.setOrigin(t.getOriginX(), t.getOriginY() - this.tileHeight);
                    }
                }

                ++x;
            } while (true);

            this.offsetY += this.tileHeight;
            this.scrollY += this.tileHeight;
            ++this.headRow;
            if (this.headRow == this.visibleRows) {
                this.headRow = 0;
            }

            ++wrapIndex;
            if (wrapIndex == this.visibleRows) {
                wrapIndex = 0;
            }
        }


        sortTiles();
    }

    /**
     * Resets the grid to its starting layout at map offset (x, y) and clears every tile, so
     * renderStep redraws the whole view.
     */
    public final void setOrigin(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.scrollX = 0;
        this.scrollY = 0;
        this.headCol = 0;
        this.headRow = 0;
        for (int i = 0; i < this.visibleCols; ++i) {
            for (int j = 0; j < this.visibleRows; ++j) {
                Tile tile = this.tiles[i][j];
                tile.setOrigin(this.baseX + this.tileWidth * i, this.baseY + this.tileHeight * j);
                tile.clear(this.background);
            }
        }

        sortTiles();
    }

    // Orders the tiles in a spiral outward from the center so nearer tiles render first.
    private void sortTiles() {
        // Resets the render cursor, so the next renderStep call starts scanning from the center
        // again.
        this.drawIndex = 0;
        // Starts at the middle position and walks alternating horizontal and vertical runs of
        // growing length, skipping positions outside the grid, until every tile has been placed
        // once.
        int x = this.visibleCols / 2;
        int y = this.visibleRows / 2;
        int dir = 1;
        int step = 2;
        int sorted = 0;
        while (sorted != this.tileOrder.length) {
            int endX = x + dir * step;
            int endY = y + dir * (step - 1);
            // Positions in the spiral are counted from the leftmost column and the top row, so the
            // order follows the screen layout and is mapped back to array indices through headCol
            // and headRow.
            int wrapY = wrapIndex(y + this.headRow, this.visibleRows);
            for (int i = x; i != endX; i += dir) {
                if (i > -1 && i < this.visibleCols && y > -1 && y < this.visibleRows) {
                    this.tileOrder[sorted] = this.tiles[wrapIndex(i + this.headCol, this.visibleCols)][wrapY];
                    ++sorted;
                }
            }

            x = endX - dir;
            int wrapX = wrapIndex(x + this.headCol, this.visibleCols);
            for (int i = y + dir; i != endY; i += dir) {
                if (x > -1 && x < this.visibleCols && i > -1 && i < this.visibleRows) {
                    this.tileOrder[sorted] = this.tiles[wrapX][wrapIndex(i + this.headRow, this.visibleRows)];
                    ++sorted;
                }
            }

            y = endY;
            ++step;
            dir = -dir;
        }

    }

    /**
     * Folds value into 0 to mod - 1 by repeated addition or subtraction, so mod must be positive:
     * wrapIndex(-1, 5) is 4 and wrapIndex(7, 5) is 2.
     */
    private static int wrapIndex(int value, int mod) {
        for (; value < 0; value += mod)
            /* wrap up */;

        for (; value >= mod; value -= mod)
            /* wrap down */;

        return value;
    }

    /**
     * Returns true once every tile in tileOrder has been rendered; otherwise it renders the next
     * unrendered tile and returns false, so callers can repeat it until it returns true.
     */
    public final synchronized boolean renderStep(MapView view, NavMap dataSource) {
        if (this.imagesReleased) {
            allocateImages();
        }

        // The size of the map area one tile covers, scaled by 100 / zoom: tiles 80 wide at zoom
        // 200 cover 40 map units.
        int tileMapWidth = this.tileWidth * 100 / view.getZoom();
        int tileMapHeight = this.tileHeight * 100 / view.getZoom();
        if (this.drawIndex < this.tileOrder.length) {
            // Skips tiles that are already rendered; running past the end means nothing is left to
            // draw.
            while (this.tileOrder[this.drawIndex].isRendered()) {
                ++this.drawIndex;
                if (this.drawIndex == this.tileOrder.length) {
                    return true;
                }
            }

            this.tileOrder[this.drawIndex].render(view.getZoom(), this.offsetX, this.offsetY, dataSource, tileMapWidth, tileMapHeight, this.background);
            ++this.drawIndex;
            return false;
        } else {
            return true;
        }
    }

    /**
     * translateY is applied only when drawing and plays no part in the visibility test.
     */
    public final synchronized void paint(Graphics g, int viewWidth, int viewHeight, int translateY) {
        if (this.imagesReleased) {
            allocateImages();
        }

        for (int i = 0; i < this.visibleCols; ++i) {
            for (int j = 0; j < this.visibleRows; ++j) {
                Tile tile = this.tiles[i][j];
                int x = tile.getOriginX() + this.scrollX;
                int y = tile.getOriginY() + this.scrollY;
                // Draws only tiles that overlap the area from 0 to viewWidth and viewHeight;
                // viewWidth and viewHeight act as the far edges.
                if (x < viewWidth && x + this.tileWidth > 0 && y < viewHeight && y + this.tileHeight > 0) {
                    g.drawImage(tile.image, tile.getOriginX() + this.scrollX, tile.getOriginY() + this.scrollY + translateY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Drops every tile image and asks for garbage collection; the imagesReleased flag makes the
     * next renderStep or paint recreate them.
     */
    private synchronized void releaseImages() {
        for (int i = 0; i < this.visibleCols; ++i) {
            for (int j = 0; j < this.visibleRows; ++j) {
                Tile tile = this.tiles[i][j];
                tile.image = null;
            }
        }

        System.gc();
        this.imagesReleased = true;
    }

    /**
     * The new images are blank and are not cleared to the background, and every tile's rendered
     * flag keeps its old value.
     */
    private void allocateImages() {
        for (int i = 0; i < this.visibleCols; ++i) {
            for (int j = 0; j < this.visibleRows; ++j) {
                Tile tile = this.tiles[i][j];
                tile.image = Image.createImage(tile.width, tile.height);
            }
        }

        this.imagesReleased = false;
    }
}
