/*
 * A drawable item that takes a byte state and paints itself to a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Paintable {
   void setState(byte state);

   void paint(Graphics graphics);
}
