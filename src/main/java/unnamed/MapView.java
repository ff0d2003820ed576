/*
 * Tracks the map center in map units and a zoom percentage taken from a fixed table. panX and panY
 * keep the center in thousandths, so slow movement still adds up. The pixel offset of the view's
 * top-left is center * zoom / 100 minus half the view. Pan methods speed up the longer a direction
 * is held, pass only the change in offset to a TileMap, and clamp the center to the map bounds.
 * Jumps and zoom changes reset the TileMap origin instead. update runs TileMap render steps within
 * a time budget, and paint draws the result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapView {
   private int zoom;
   /**
    * Percent scale of map units to pixels; zoomIn moves toward the smaller values and zoomOut
    * toward 100.
    */
   private final int[] zoomLevels = new int[]{100, 75, 50, 40, 30, 20, 10};
   private int zoomIndex;
   private int centerX;
   private int centerY;
   /**
    * Center in thousandths of a map unit, kept between 0 and map size times 1000; centerX and
    * centerY are these divided by 1000.
    */
   private long panX;
   private long panY;
   private int offsetX;
   private int offsetY;
   private int xVelocity;
   private int yVelocity;
   /**
    * Accumulates accel times the elapsed time while a direction is held; the stop methods reset it
    * so the next pan starts slow again.
    */
   private long xTime;
   private long yTime;
   private int maxTimeX;
   private int maxTimeY;
   private int accel;
   private final int viewWidth;
   private final int viewHeight;
   private int mapWidth;
   private int mapHeight;
   private TileMap scroller;

   public MapView(int mapWidth, int mapHeight, int viewWidth, int viewHeight, int maxTimeX, int maxTimeY, int accel, int zoomIndex, int cols, int rows, int marginX, int marginY, NavMap map) {
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.setZoom(zoomIndex);
      this.maxTimeX = maxTimeX;
      this.maxTimeY = maxTimeY;
      this.accel = accel;
      this.xVelocity = 0;
      this.yVelocity = 0;
      this.xTime = 0L;
      this.panY = 0L;
      // The TileMap must exist before setMapSize, because recentering calls its setOrigin.
      this.scroller = new TileMap(cols, rows, marginX, marginY, this, map);
      this.setMapSize(mapWidth, mapHeight, true);
   }

   public final void setMapSize(int mapWidth, int mapHeight, boolean recenter) {
      this.mapWidth = mapWidth;
      this.mapHeight = mapHeight;
      // Recentering jumps to the map middle; otherwise the current pan position is only clamped to
      // the new size and the pixel offsets are left as they were.
      if (recenter) {
         this.centerOn(mapWidth / 2, mapHeight / 2);
      } else {
         if (this.panX < 0L) {
            this.panX = 0L;
         }

         if (this.panX > (long)(mapWidth * 1000)) {
            this.panX = (long)(mapWidth * 1000);
         }

         this.centerX = (int)(this.panX / 1000L);
         if (this.panY < 0L) {
            this.panY = 0L;
         }

         if (this.panY > (long)(mapHeight * 1000)) {
            this.panY = (long)(mapHeight * 1000);
         }

         this.centerY = (int)(this.panY / 1000L);
      }

   }

   public final void setZoom(int index) {
      // Out-of-range indexes are clamped: 9 becomes 6, giving zoom 10.
      if (index < 0) {
         index = 0;
      }

      if (index >= this.zoomLevels.length) {
         index = this.zoomLevels.length - 1;
      }

      this.zoomIndex = index;
      this.zoom = this.zoomLevels[index];
   }

   public final int getZoom() {
      return this.zoom;
   }

   public final void stopHorizontal() {
      this.xVelocity = 0;
      this.xTime = 0L;
   }

   public final void stopVertical() {
      this.yVelocity = 0;
      this.yTime = 0L;
   }

   public final void centerOn(int x, int y) {
      this.centerX = x;
      this.centerY = y;
      this.panX = x * 1000L;
      this.panY = y * 1000L;
      // Center 500 at zoom 50 in a 240-wide view gives 500 * 50 / 100 - 120 = 130.
      this.offsetX = this.centerX * this.zoom / 100 - this.viewWidth / 2;
      this.offsetY = this.centerY * this.zoom / 100 - this.viewHeight / 2;
      this.scroller.setOrigin(this.offsetX, this.offsetY);
   }

   public final void resetView() {
      this.offsetX = this.centerX * this.zoom / 100 - this.viewWidth / 2;
      this.offsetY = this.centerY * this.zoom / 100 - this.viewHeight / 2;
   }

   public final void invalidate() {
      this.scroller.setOrigin(this.offsetX, this.offsetY);
   }

   public final void panLeft(long elapsed) {
      // With accel 100 and 50 ms per call, xTime grows by 5000, so speed rises by 5 per call until
      // it reaches maxTimeX.
      this.xTime += (long)this.accel * elapsed;
      this.xVelocity = (int)(this.xTime / 1000L);
      if (this.xVelocity > this.maxTimeX) {
         this.xVelocity = this.maxTimeX;
      }

      // The step is divided by zoom, so lower zoom moves farther in map units: 50 ms at speed 5
      // and zoom 50 moves 500 thousandths, half a unit.
      this.panX -= elapsed * (long)this.xVelocity * 100L / (long)this.zoom;
      if (this.panX < 0L) {
         this.panX = 0L;
      }

      this.centerX = (int)(this.panX / 1000L);
      int newOffset;
      // The TileMap receives only the change in pixel offset, so it can shift what it already
      // holds.
      this.scroller.scrollHorizontal((newOffset = this.centerX * this.zoom / 100 - this.viewWidth / 2) - this.offsetX);
      this.offsetX = this.centerX * this.zoom / 100 - this.viewWidth / 2;
   }

   public final void panRight(long elapsed) {
      this.xTime += (long)this.accel * elapsed;
      this.xVelocity = (int)(this.xTime / 1000L);
      if (this.xVelocity > this.maxTimeX) {
         this.xVelocity = this.maxTimeX;
      }

      this.panX += elapsed * (long)this.xVelocity * 100L / (long)this.zoom;
      // The right and lower edges stop at the map size times 1000, matching the clamp in
      // setMapSize.
      if (this.panX > (long)(this.mapWidth * 1000)) {
         this.panX = (long)(this.mapWidth * 1000);
      }

      this.centerX = (int)(this.panX / 1000L);
      int newOffset;
      this.scroller.scrollHorizontal((newOffset = this.centerX * this.zoom / 100 - this.viewWidth / 2) - this.offsetX);
      this.offsetX = newOffset;
   }

   public final void panUp(long elapsed) {
      this.yTime += (long)this.accel * elapsed;
      this.yVelocity = (int)(this.yTime / 1000L);
      if (this.yVelocity > this.maxTimeY) {
         this.yVelocity = this.maxTimeY;
      }

      this.panY -= elapsed * (long)this.yVelocity * 100L / (long)this.zoom;
      if (this.panY < 0L) {
         this.panY = 0L;
      }

      this.centerY = (int)(this.panY / 1000L);
      int newOffset;
      this.scroller.scrollVertical((newOffset = this.centerY * this.zoom / 100 - this.viewHeight / 2) - this.offsetY);
      this.offsetY = newOffset;
   }

   public final void panDown(long elapsed) {
      this.yTime += (long)this.accel * elapsed;
      this.yVelocity = (int)(this.yTime / 1000L);
      if (this.yVelocity > this.maxTimeY) {
         this.yVelocity = this.maxTimeY;
      }

      this.panY += elapsed * (long)this.yVelocity * 100L / (long)this.zoom;
      if (this.panY > (long)(this.mapHeight * 1000)) {
         this.panY = (long)(this.mapHeight * 1000);
      }

      this.centerY = (int)(this.panY / 1000L);
      int newOffset;
      this.scroller.scrollVertical((newOffset = this.centerY * this.zoom / 100 - this.viewHeight / 2) - this.offsetY);
      this.offsetY = newOffset;
   }

   public final void zoomOut() {
      // At index 0 the zoom is already 100, so nothing changes and the TileMap origin is not
      // reset.
      --this.zoomIndex;
      if (this.zoomIndex < 0) {
         this.zoomIndex = 0;
      } else {
         this.zoom = this.zoomLevels[this.zoomIndex];
         this.offsetX = this.centerX * this.zoom / 100 - this.viewWidth / 2;
         this.offsetY = this.centerY * this.zoom / 100 - this.viewHeight / 2;
         this.scroller.setOrigin(this.offsetX, this.offsetY);
      }
   }

   public final void zoomIn() {
      // At the last index the zoom is already at its smallest, so nothing changes.
      ++this.zoomIndex;
      if (this.zoomIndex >= this.zoomLevels.length) {
         this.zoomIndex = this.zoomLevels.length - 1;
      } else {
         this.zoom = this.zoomLevels[this.zoomIndex];
         this.offsetX = this.centerX * this.zoom / 100 - this.viewWidth / 2;
         this.offsetY = this.centerY * this.zoom / 100 - this.viewHeight / 2;
         this.scroller.setOrigin(this.offsetX, this.offsetY);
      }
   }

   public final int getViewWidth() {
      return this.viewWidth;
   }

   public final int getViewHeight() {
      return this.viewHeight;
   }

   public final int getCenterX() {
      return this.centerX;
   }

   public final int getCenterY() {
      return this.centerY;
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public final void paint(int top, Graphics graphics) {
      this.scroller.paint(graphics, this.viewWidth, this.viewHeight, top);
   }

   // Runs render steps while the time spent plus three times the last step fits the budget.
   public final void update(NavMap map, long budget) {
      long spent = 0L;
      long stepStart;

      for(long lastStep = 0L; spent + 3L * lastStep < budget; lastStep = System.currentTimeMillis() - stepStart) {
         // With a budget of 30 and steps of 5 ms, four steps run: the sums checked are 0, 15, 20
         // and 25, and then 15 + 15 = 30 stops the loop.
         spent += lastStep;
         stepStart = System.currentTimeMillis();
         // A step that reports true ends the pass before the budget is used up.
         if (this.scroller.renderStep(this, map)) {
            break;
         }
      }

   }
}
