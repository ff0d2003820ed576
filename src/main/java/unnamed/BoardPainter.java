/*
 * Draws one string from the map view's string table, chosen by the owner's pendingDestinationId,
 * in the main font and fitted to the width of the action panel's cell at 0,0; setState ignores its
 * argument.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class BoardPainter implements Paintable
{

    private final MapScreen2 owner;

    BoardPainter(MapScreen2 owner)
    {
        this.owner = owner;
    }

    // ------------------------------------------------------------------------
    // ================================== PAINTABLE INTERFACE =================

    public final void setState(byte state)
    {
    }

    public final void paint(Graphics g)
    {

        Widget cell = MapScreen2.getActionPanel(owner).getCell(0, 0);

        //board
        owner.app.mainFont.drawText(0, 2, cell.getWidth(), 0, cell.getWidth(), (byte) 1, 0, 0, MapScreen2.getMapView(owner).view.getString(owner.pendingDestinationId), g);
    }
}
