/*
 * Paints the info box into cell (0, 1) of the owner's action panel. The box is sized to the cell,
 * with a scroll bar width and text padding picked by the owner's resolution index. A one-pixel
 * border follows, white in state 0. In state 1 it is green when the info box has focus and yellow
 * otherwise. Other states leave whatever color was set last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.symetix.mobile.ScreenTables;

final class SelectionFrame implements Paintable {
   private byte state;
   private final MapScreen2 owner;

   SelectionFrame(MapScreen2 owner) {
      super();
      this.owner = owner;
      this.state = 0;
   }

   public final void setState(byte state) {
      this.state = state;
   }

   public final void paint(Graphics graphics) {
      Widget cell = MapScreen2.getActionPanel(this.owner).getCell(0, 1);
      MapScreen2.getInfoBox(this.owner).setBounds(0, 0, cell.getWidth(), cell.getHeight(), ScreenTables.scrollBarWidths[MapScreen2.getResolutionIndex(this.owner)], ScreenTables.textPaddings[MapScreen2.getResolutionIndex(this.owner)], 5);
      MapScreen2.getInfoBox(this.owner).paint(graphics);
      if (this.state == 0) {
         graphics.setColor(16777215);
      } else if (this.state == 1) {
         if (MapScreen2.isInfoFocused(this.owner)) {
            graphics.setColor(65280);
         } else {
            graphics.setColor(16776960);
         }
      }

      // The width and height are each reduced by 1 because drawRect covers one pixel more than its
      // size, so this keeps the border inside the cell.
      graphics.drawRect(0, 0, cell.getWidth() - 1, cell.getHeight() - 1);
   }
}
