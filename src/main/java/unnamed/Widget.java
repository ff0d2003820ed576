/*
 * Base for a rectangular on-screen box. A subclass calls beginPaint to save the clip and colour,
 * move the origin to the box and draw the default background and border, then paintChild to draw
 * an attached Paintable in box coordinates, then endPaint to undo the translation and restore clip
 * and colour. The calls must be paired, since endPaint relies on the values saved by the latest
 * beginPaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{

    // ============================= FIELDS ===================================
    // ------------------------------------------------------------------------
    // box geometry
    protected int x, y;
    protected int width, height;
    // drawing parameters
    public static int TYPE_FILLED = 0x0001;
    public static int TYPE_BORDERED = 0x0002;

    /**
     * Bit set of TYPE_ flags; addStyle only adds bits and nothing here clears them.
     */
    private int styles = 0;
    private int fillColor = 0x000000;
    private int reserved = 0;

    private Paintable child = null;
    // temp saving variables for caller safety
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private int savedColor;
    // booleans
    private boolean visible;

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Setting bounds also makes the widget visible, undoing an earlier setVisible(false).
        this.visible = true;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final void addStyle(int flags)
    {
        styles |= flags;
    }

    public final void resetFillColor(int tag)
    {
        fillColor = 0;
    }

    public final void setChild(Paintable child)
    {
        this.child = child;
    }

    public final Paintable getChild()
    {
        return child;
    }

    public abstract void paint(Graphics g);

// protected methods meant for assisting subclasses only
    protected final void beginPaint(Graphics g)
    {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        savedColor = g.getColor();
        // Translating first makes the clip below and all later drawing use coordinates relative to
        // the box's top-left corner; setClip replaces rather than intersects the caller's clip,
        // which is why it is saved above.
        g.translate(x, y);
        g.setClip(0, 0, width, height);

        // a set style flag suppresses the matching default drawing
        if ((styles & TYPE_FILLED) != TYPE_FILLED)
        {
            g.setColor(fillColor);
            g.fillRect(0, 0, width, height);
        }
        if ((styles & TYPE_BORDERED) != TYPE_BORDERED)
        {
            g.setColor(0x000000);
            // drawRect spans width+1 pixels, so the last pixel is width-1 to stay inside the clip.
            g.drawRect(0, 0, width - 1, height - 1);
        }
    }

    protected final void endPaint(Graphics g)
    {
        // The translation is undone before the clip is restored, because the saved clip was
        // recorded in untranslated coordinates.
        g.translate(-x, -y);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        g.setColor(savedColor);
    }

    protected final void paintChild(Graphics g)
    {
        if (child != null)
        {
            // The child paints in the box's translated coordinates, so this belongs between
            // beginPaint and endPaint.
            child.paint(g);
        }
    }
}
