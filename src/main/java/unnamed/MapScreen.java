/*
 * Ties a NavMap, built from a path and two palettes, to a MapView that handles its scrolling and
 * zoom. The constructor must create the NavMap before the MapView, since the view takes the level
 * size from it. It also picks smaller cursor settings when free memory allows. render limits the
 * clip to the map area, lets the view do a time-limited render pass, paints it, draws the
 * selection and overlay in map coordinates, and then restores the caller's clip. findNearest
 * hit-tests at the current center and zoom.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {
   private MapView map;
   public NavMap view;
   private int viewWidth;
   private int viewHeight;
   private int xLimit;
   private int yLimit;
   private int accel;
   private int zoomIndex;
   private int cursorSize;
   private int cursorPad;
   private int stepX;
   private int stepY;

   // The requested limits are ignored in favour of fixed defaults.
   public MapScreen(int width, int height, int xLimitHint, int yLimitHint, int accelHint, int zoomIndexHint, int cursorSizeHint, int cursorPadHint, int stepXHint, int stepYHint, String path, Palette palette, Palette altPalette, MapScreen2 screen) throws IOException {
      int defaultStepY = 1;
      int defaultStepX = 1;
      int defaultCursorPad = 5;
      int defaultCursorSize = 5;
      int defaultZoomIndex = 5;
      int defaultAccel = 100;
      int defaultYLimit = 100;
      int defaultXLimit = 100;
      this.viewWidth = width;
      this.viewHeight = height;
      this.xLimit = defaultXLimit;
      this.yLimit = defaultYLimit;
      this.accel = defaultAccel;
      this.zoomIndex = defaultZoomIndex;
      this.cursorSize = defaultCursorSize;
      this.cursorPad = defaultCursorPad;
      this.stepX = defaultStepX;
      this.stepY = defaultStepY;
      // view has not been assigned yet in a new object, so map is set to null here; the usable
      // MapView is built below, once the NavMap exists.
      if (this.view != null) {
         this.map = new MapView(this.view.getLevelWidth(), this.view.getLevelHeight(), this.viewWidth, this.viewHeight, this.xLimit, this.yLimit, this.accel, this.zoomIndex, this.cursorSize, this.cursorPad, this.stepX, this.stepY, this.view);
      } else {
         this.map = null;
      }

      this.view = new NavMap(path, palette, altPalette, screen);
      System.gc();
      // Use the smaller tile settings when enough memory is free.
      if (Runtime.getRuntime().freeMemory() > (long)(this.viewWidth / 3 * (this.viewHeight / 3) * 3 * 25 + 20000)) {
         // With a 240 by 320 view, the threshold is 80 * 106 * 3 * 25 + 20000 = 656000 bytes.
         this.cursorSize = 3;
         this.cursorPad = 3;
         this.stepX = 1;
         this.stepY = 1;
      }

      if (this.view != null) {
         // xLimit and yLimit become the MapView's speed caps, and cursorSize, cursorPad, stepX and
         // stepY go in as its cols, rows, marginX and marginY.
         this.map = new MapView(this.view.getLevelWidth(), this.view.getLevelHeight(), this.viewWidth, this.viewHeight, this.xLimit, this.yLimit, this.accel, this.zoomIndex, this.cursorSize, this.cursorPad, this.stepX, this.stepY, this.view);
      } else {
         this.map = null;
      }
   }

   public final void render(Graphics graphics, long budget, int top) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Drawing is limited to the map area, which starts at row top; the saved clip is put back at
      // the end.
      graphics.setClip(0, top, this.map.getViewWidth(), this.map.getViewHeight());
      // Rendering work for this frame is bounded by budget milliseconds before the tiles are
      // painted.
      this.map.update(this.view, budget);
      this.map.paint(top, graphics);
      // The view size in map units: width 240 at zoom 75 gives 24000 / 75 = 320.
      int visibleWidth = this.map.getViewWidth() * 100 / this.map.getZoom();
      int visibleHeight = this.map.getViewHeight() * 100 / this.map.getZoom();
      // The selection is drawn about the view's middle, where the map center appears.
      this.view.drawSelection(this.map.getCenterX(), this.map.getCenterY(), this.map.getZoom(), this.map.getViewWidth() / 2, this.map.getViewHeight() / 2, top, graphics);
      // The overlay gets the visible region's top-left corner in map units, found by subtracting
      // half the visible size from the center.
      this.view.drawOverlay(this.map.getZoom(), this.map.getCenterX() - visibleWidth / 2, this.map.getCenterY() - visibleHeight / 2, visibleWidth, visibleHeight, this.map.getOffsetX(), this.map.getOffsetY(), top, graphics);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final GlyphData findNearest(byte separator, byte[][] texts, int textIndex, short minSize) {
      // textIndex is ignored; the hit test always begins at 0 with 20 as its fixed argument.
      return this.view.hitTest(this.map.getZoom(), this.map.getCenterX(), this.map.getCenterY(), separator, texts, 0, 20, minSize);
   }

   public final MapView getMap() {
      return this.map;
   }
}
