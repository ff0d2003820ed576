package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rectangle node of the spatial tree; inner nodes hold children, leaves are LeafNode.
 */
public class TreeNode2{

    // fields
    private short x;
    private short y;
    private short width;
    private short height;
    private TreeNode2[] children;

    // constructors
    public TreeNode2(short x, short y, short width, short height, int nchildren) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (nchildren > 0) {
            children = new TreeNode2[nchildren];
        } else {
            children = null;
        }
    }

    //---------------------------

    //---------------------------       
    /** result = -1 for not hit, otherwise the index of the hit section is sent back */
    public int pick(int zoom, int x, int y, Section[] sections, boolean penHeld, int minZoom) {
        int result = -1;
        // shortcut if the zoom is below the minimum zoom for picking
        if (zoom < minZoom) {
            return result;
        }
        // first check if the point lies within this node at all
        if (containsPoint(x, y)) {
            if (children != null) {
                // check the four children
                for (int i = 0; i < 4; ++i) {
                    if ((result = children[i].pick(zoom, x, y, sections, penHeld, minZoom)) > -1) {
                        return result;
                    }
                }
            }
        }
        return result;
    }//-----------------------

    /** Check whether the given point lies within this node */
    protected final boolean containsPoint(int x, int y) {
        // Bounds are inclusive, so a point on a shared edge lies in both neighbours.
        return (x >= this.x && x <= this.x + width) && (y >= this.y && y <= this.y + height);
    }
    //-----------------------

//----

    protected final boolean overlaps(int x0, int y0, int w, int h) {
        // Inclusive like containsPoint; rectangles that only touch count as overlapping.
        return (x0 + w >= this.x && x0 <= this.x + width) && (y0 + h >= this.y && y0 <= this.y + height);
    }
    //----

//-----------------------

    /** Collects the visible leaves into winArray, then draws fills and lines layer by layer and finally the highlights. */
    public final void drawTree(int coordZoom, int originX, int originY, int viewX, int viewY, int viewW, int viewH, Graphics g, PackedRecord[] metaRecords, Segment[] segments, EntryTable[] entryTables, Section[] sections, short[] highlights, boolean drawFills, boolean drawLines, short[] navigationPath, int navPathSize, GraphNode[] navGraph, LeafNode[] winArray, int minZoom, int layerCount) {
        int layer;
        // traverse topmost node
        int nc = collectLeaves(viewX, viewY, viewW, viewH, winArray, 0);

        // All layers are drawn leaf by leaf, fills before lines, so a higher layer covers every
        // lower one.
        for (layer = 0; layer < layerCount; ++layer) {
            // fills
            for (int i = 0; i < nc; ++i) {
                winArray[i].drawLayer(coordZoom, originX, originY, g, metaRecords, entryTables, sections, highlights, drawFills, false, layer);
            }
            // lines
            for (int i = 0; i < nc; ++i) {
                winArray[i].drawLayer(coordZoom, originX, originY, g, metaRecords, entryTables, sections, highlights, false, drawLines, layer);
            }
        }

        // Highlights come last so the path draws over every layer.
        for (int i = 0; i < nc; ++i) {
            winArray[i].drawHighlight(coordZoom, originX, originY, g, navigationPath, navPathSize, navGraph);
        }

    }
    //------------

    /**
     * Draw the images inside a node.
     * Only descends if the node overlaps the given view.
     */
    public void drawImages(int glbZoom, int x0, int y0, int w, int h, int xOrigin, int yOrigin, int top, Label[] labels, Marker[] markers, Graphics g) {
        if (overlaps(x0, y0, w, h)) {
            if (children != null) {
                for (int node = 0; node < 4; ++node) {
                    children[node].drawImages(glbZoom, x0, y0, w, h, xOrigin, yOrigin, top, labels, markers, g);
                }
            }
        }
    }
    //---------------------------

    /**
     * Collects the leaves overlapping the given rectangle into <code>a</code>,
     * starting at index <code>n</code>; returns the new count.
     */
    protected int collectLeaves(int x0, int y0, int w, int h, LeafNode[] a, int n) {
        if (overlaps(x0, y0, w, h)) {
            if (children != null) {
                for (int node = 0; node < 4; ++node) {
                    n = children[node].collectLeaves(x0, y0, w, h, a, n);
                }
            }
        }
        return n;
    }
    //----

    //-----------------------
    /** provide a static entry point for initialization of the spatial tree. */
    public static TreeNode2 readNode(int nlayers, EntryTable[] entryTables, Section[] sections, ByteReader dis) {

        TreeNode2 node;

        short x, y, w, h;
        x = dis.readShort();
        y = dis.readShort();
        w = dis.readShort();
        h = dis.readShort();
        short nchildren;

        nchildren = dis.readShort();
        // Only a child count of zero makes a leaf; the depth-first read order has to match the
        // writer.
        if (nchildren != 0) {
            node = new TreeNode2(x, y, w, h, nchildren);
            for (int n = 0; n < nchildren; ++n) {
                node.children[n] = readNode(nlayers, entryTables, sections, dis);
            }
        } else { // no children: a leaf
            node = new LeafNode(x, y, w, h);
            ((LeafNode) node).readData(nlayers, dis);
        }


        return node;
    }

    // --------------------
    public void clear() {
        if (children != null) {
            int nc = children.length;
            for (int n = 0; n < nc; ++n) {
                // Children are cleared before being dropped so leaves release their tables.
                children[n].clear();
                children[n] = null;
            }
        }
    }
    // ---------------
}
