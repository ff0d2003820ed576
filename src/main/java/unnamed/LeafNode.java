/*
 * Holds the drawable content of one leaf of the spatial tree that TreeNode2.readNode builds: per
 * layer, line tables, fill tables and marker image indices, plus one list of highlight ids.
 * readData must run before the other methods have anything to use; until then, and after clear,
 * the null checks make pick and the draw methods do nothing. drawTree first gathers leaves through
 * collectLeaves, then calls drawLayer for fills and lines layer by layer and drawHighlight last,
 * while pick returns the section under a point and drawImages draws marker images. The draw
 * methods scale map coordinates by a zoom given in percent before subtracting the view origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LeafNode extends TreeNode2
{

    // fields
    private ShortTable[][] lines = null;
    /**
     * Per layer, the fill tables: each table's id is an index into sections, and its values are
     * indices into that section's entries, taken three at a time as triangles.
     */
    private ShortTable[][] fills = null;
    /**
     * Per layer, indices into the markers array that drawImages receives.
     */
    private short[][] images = null;
    /**
     * Node ids matched against navigation path entries in drawHighlight; while null, the leaf
     * draws no route.
     */
    private short[] highlights;

    // ---------
    public final void clear()
    {
        // Each inner table is nulled before its layer slot and the outer array, so afterwards
        // every field is null and all methods fall back to their empty cases until readData runs
        // again.
        if (lines != null)
        {
            int layers = lines.length;
            int ntables;
            for (int layer = 0; layer < layers; ++layer)
            {
                if (lines[layer] != null)
                {
                    ntables = lines[layer].length;
                    for (int i = 0; i < ntables; ++i)
                    {
                        lines[layer][i] = null;
                    }
                }
                lines[layer] = null;
            }
            lines = null;
        }

        if (fills != null)
        {
            int layers = fills.length;
            int ntables;
            for (int layer = 0; layer < layers; ++layer)
            {
                if (fills[layer] != null)
                {
                    ntables = fills[layer].length;
                    for (int i = 0; i < ntables; i++)
                    {
                        fills[layer][i] = null;
                    }
                }
                fills[layer] = null;
            }
            fills = null;
        }

        if (images != null)
        {
            int layers = images.length;
            for (int layer = 0; layer < layers; ++layer)
            {
                images[layer] = null;
            }
            images = null;
        }

        highlights = null;
    }

    // --------------------

    // constructors
    public LeafNode(short x, short y, short width, short height)
    {
        // A leaf gets no child array; its content comes only from readData.
        super(x, y, width, height, 0);
    }

    // logic
    protected final void readData(int nlayers, ByteReader dis)
    {
        // All three per-layer arrays are sized by nlayers, so the layer passed to drawLayer must
        // stay below the nlayers used here or the array access throws.
        lines = new ShortTable[nlayers][];
        fills = new ShortTable[nlayers][];
        images = new short[nlayers][];

        for (int layer = 0; layer < nlayers; ++layer)
        {
            // lines
            short nlines;
            // Each layer is stored as a line count then its tables, a fill count then its tables,
            // and an image count then its shorts; the reads must keep this order to stay aligned
            // with the stream, and a negative count makes the array allocation throw.
            nlines = dis.readShort();
            lines[layer] = new ShortTable[nlines];
            for (int itab = 0; itab < nlines; ++itab)
            {
                lines[layer][itab] = ShortTable.read(dis);
            }

            // fills
            short nfills;
            nfills = dis.readShort();
            fills[layer] = new ShortTable[nfills];
            for (int itab = 0; itab < nfills; ++itab)
            {
                fills[layer][itab] = ShortTable.read(dis);
            }

            // images
            short nimages;
            nimages = dis.readShort();
            images[layer] = new short[nimages];
            for (int img = 0; img < nimages; ++img)
            {
                images[layer][img] = dis.readShort();
            }
        }

        // highlights
        short count;

        // The highlight list follows after all layers and is read once for the whole leaf, not per
        // layer.
        count = dis.readShort();
        highlights = new short[count];

        for (int h = 0; h < count; ++h)
        {
            highlights[h] = dis.readShort();
        }

    } // readData()

    //-----------------------
    protected final int collectLeaves(int x, int y, int width, int height, LeafNode[] result, int nresult)
    {
        // A leaf adds itself only when it overlaps the rectangle; result must have a free slot at
        // nresult, as nothing here checks its length.
        if (overlaps(x, y, width, height))
        {
            result[nresult] = this;
            ++nresult;
        }
        return nresult;
    }

    // --------------

    public final int pick(int zoom, int x, int y, Section[] sections, boolean pick, int minZoom)
    {
        // Result is the index of the first section whose fill contains the point, searched layer
        // by layer and table by table in stored order, or -1 when none does.
        int result = -1;

        // shortcut if the zoom is below the minimum zoom for picking
        if (zoom < minZoom)
        {
            // The same minimum-zoom rule is applied in TreeNode2.pick before descending, so a leaf
            // reached from there passes this test.
            return result;
        }

        // first check if the point lies within this node at all
        if (containsPoint(x, y))
        {
            if (fills != null)
            {
                for (int layer = 0; layer < fills.length; ++layer)
                {
                    // Layers are tried from 0 upward and the method returns on the first hit, so a
                    // lower layer wins over a higher one.
                    ShortTable[] layerFills = fills[layer];
                    // check each individual fill face
                    for (int i = 0; i < layerFills.length; ++i)
                    {
                        short section = layerFills[i].id;
                        // Sections with a negative key are skipped and can never be
                        // picked.
                        if (sections[section].key >= 0)
                        {
                            // The section's type decides below whether the vertices form a strip
                            // or a fan.
                            byte type = sections[section].type;
                            short[] tabPts = layerFills[i].values;
                            // grab first two points
                            short x0 = sections[section].entries[tabPts[0]].x;
                            short y0 = sections[section].entries[tabPts[0]].y;
                            // Picking works on raw map coordinates: the point must already be in
                            // the same unscaled units as the entries, since no zoom is applied
                            // here.
                            short x1 = sections[section].entries[tabPts[1]].x;
                            short y1 = sections[section].entries[tabPts[1]].y;

                            // Each vertex from the third on closes one triangle with the two kept
                            // vertices, so a table of n values gives n-2 triangles to test.
                            for (int v = 2; v < tabPts.length; ++v)
                            {
                                short x2 = sections[section].entries[tabPts[v]].x;
                                short y2 = sections[section].entries[tabPts[v]].y;

                                // ---- start point-in-triangle check ---
                                boolean isIn = false;
                                // idea: the point lies inside the triangle if its barycentric coordinates are all positive
                                int dx01 = x1 - x0;
                                int dy01 = y1 - y0;
                                int dx02 = x2 - x0;
                                int dy02 = y2 - y0;
                                // det is twice the signed area of the triangle; its sign follows
                                // the winding, and dividing by it below makes the test work for
                                // either winding.
                                int det = dx01 * dy02 - dy01 * dx02;

                                // Collinear vertices enclose no area, so they can never contain
                                // the point, and this branch also keeps det out of the division.
                                if (det == 0)
                                { // the points are colinear
                                    isIn = false;
                                }
                                else
                                { // the points are not colinear
                                    // l0 and l1 are cross products giving the point's weights
                                    // along the edges to the second and third vertex; divided by
                                    // det and scaled by 100 they become percentages.
                                    int l0 = (x * dy02 - y * dx02) - (x0 * dy02 - y0 * dx02);
                                    int l1 = (x0 * dy01 - y0 * dx01) - (x * dy01 - y * dx01);
                                    // Example: triangle 0,0 10,0 0,10 and point 2,3 give det 100,
                                    // l0 20 and l1 30, so a0 is 20 and a1 is 30; their sum 50 is
                                    // within 100, so the point is inside. Integer division
                                    // truncates toward zero, so a weight just below 0 percent
                                    // still reads as 0 and counts as inside.
                                    int a0 = (l0 * 100) / det;
                                    int a1 = (l1 * 100) / det;
                                    if (a0 >= 0 && a1 >= 0 && a0 + a1 <= 100)
                                    { // point is inside triangle
                                        isIn = true;
                                    }
                                }
                                // ---- end point-in-triangle check -----

                                if (isIn)
                                {
                                    // The first hit wins, so where fills overlap, the one stored
                                    // earliest is returned.
                                    return section;
                                }
                                else
                                {
                                    // type 5: triangle strip
                                    if (type == 5)
                                    {
                                        // For a strip the window slides by one vertex; for any
                                        // other type vertex 0 stays fixed and the triangles fan
                                        // out from it.
                                        x0 = x1;
                                        y0 = y1;
                                    }
                                    x1 = x2;
                                    y1 = y2;
                                }
                            } // for (int v = 2; v < tabPts.length; ++v)
                        } // if i section->key >= 0
                    } // for int i
                } // for int layer
            } // fills != null
        } // if (containsPoint(x,y))
        return result;
    } // final int pick()

    //  draw all images contained within this leaf node

    public final void drawImages(int glbZoom, int xo, int yo, int width, int height, int xOrigin, int yOrigin, int top, Label[] labels, Marker[] markers, Graphics g)
    {
        // The view rectangle is compared with the leaf's bounds in map units, while the image
        // position itself is scaled by glbZoom percent.
        if (overlaps(xo, yo, width, height))
        {
            if (images != null)
            {
                int skip = 0;
                for (int layer = 0; layer < images.length; ++layer)
                {
                    for (int img = 0; img < images[layer].length; ++img)
                    {
                        // imgIdx selects the marker, and the marker's labelIndex selects the label
                        // whose image is drawn; labels without an image are skipped.
                        short imgIdx = images[layer][img];
                        Image i;
                        if ((i = labels[markers[imgIdx].labelIndex].getImage()) != null)
                        {
                            // The image is centred horizontally on the marker and shifted down by
                            // top, the screen row where the map area begins.
                            int ix = ((markers[imgIdx].x * glbZoom) / 100) - xOrigin - (i.getWidth() / 2);
                            int iy = ((markers[imgIdx].y * glbZoom) / 100) - yOrigin - (i.getHeight() / 2) + top;

                            // Example: marker x 400 at zoom 50 scales to 200; with xOrigin 150 and
                            // an image 20 wide, ix is 200 - 150 - 10 = 40.
                            g.drawImage(i, ix, iy, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // images
                } // for each layer
            } // if image != null
        } // if overlaps
    }

    //-----------------------

    // -----------------------
    public final void drawHighlight(int glbZoom, int xOrigin, int yOrigin, Graphics g, short[] highlightCity, int nHighlights, GraphNode[] n)
    {
        // Draws each step from path entry i-1 to entry i whose two node ids both appear in this
        // leaf's highlights; nHighlights is how many path entries are used, so fewer than two
        // draws nothing.
        if (highlights != null)
        {
            // The red colour stays set on g after this method returns.
            g.setColor(255, 0, 0);

            // Starts at 1 because each step joins entry i-1 to entry i.
            for (int i = 1; i < nHighlights; ++i)
            {
                boolean showLine = false;
                for (int j = 0; j < highlights.length; ++j)
                {
                    // This loop checks only the step's start; the loop below checks its end, and
                    // both must match before a line is drawn.
                    if (highlightCity[i - 1] == highlights[j])
                    {
                        showLine = true; // found, so enable line drawing
                        break;
                    }
                }
                if (showLine)
                {
                    for (int j = 0; j < highlights.length; ++j)
                    {
                        if (highlightCity[i] == highlights[j])
                        {
                            // thicker line drawing algorithm
                            int x1 = (n[highlightCity[i - 1]].x * glbZoom) / 100 - xOrigin;
                            int x2 = (n[highlightCity[i]].x * glbZoom) / 100 - xOrigin;
                            int y1 = (n[highlightCity[i - 1]].y * glbZoom) / 100 - yOrigin;
                            int y2 = (n[highlightCity[i]].y * glbZoom) / 100 - yOrigin;

                            // Node coordinates are scaled by glbZoom percent and the origin is
                            // subtracted; the second line, one pixel to the right, thickens the
                            // route.
                            g.drawLine(x1, y1, x2, y2);
                            g.drawLine(x1 + 1, y1, x2 + 1, y2);

                            // The break draws each step at most once even if its end id appears
                            // more than once in highlights.
                            break;
                        }
                    }
                }
            } // for i
        }

    }

    /**
     * Draws one layer's fills, lines or both; drawTree calls it twice per layer, first for fills
     * over all leaves and then for lines, so one leaf's fills never cover another leaf's lines in
     * the same layer. The highlights argument holds section indices and hides the field of the
     * same name.
     */
    public final void drawLayer(int glbZoom, int xOrigin, int yOrigin, Graphics g, PackedRecord[] metaRecords, EntryTable[] entryTables,
            Section[] sections, short[] highlights, boolean drawFills, boolean drawLines, int layer)
    {
        if (drawFills)
        {
            int section;
            int itab;
            short[] tabPts;
            int ipnt;
            short metaRecord;

            if (fills != null)
            {
                for (itab = 0; itab < fills[layer].length; itab++)
                {
                    section = fills[layer][itab].id;
                    byte type = sections[section].type;
                    tabPts = fills[layer][itab].values;
                    // The section's styleIndex selects the style record that gives this fill its
                    // colours and visibility.
                    metaRecord = sections[section].styleIndex;

                    // codeA is the normal fill colour, and a levelA of zero means the fill is not
                    // drawn at all.
                    g.setColor(metaRecords[metaRecord].codeA);
                    boolean nofill = (metaRecords[metaRecord].levelA == 0);
                    if (highlights != null)
                    {
                        for (int i = 0; i < highlights.length; i++)
                        {
                            // Sections match a highlight by shared edge index, so every section
                            // in the same group is highlighted.
                            if (sections[section].edgeIndex == (sections[highlights[i]].edgeIndex))
                            {
                                // A highlighted section switches to codeE and lets levelC decide
                                // visibility instead; break keeps the first matching highlight.
                                g.setColor(metaRecords[metaRecord].codeE);
                                nofill = (metaRecords[metaRecord].levelC == 0);
                                break;
                            }
                        }
                    }
                    if (nofill)
                    {
                        continue;
                    }

                    // grab first two points
                    int x0 = (sections[section].entries[tabPts[0]].x * glbZoom) / 100;
                    int y0 = (sections[section].entries[tabPts[0]].y * glbZoom) / 100;
                    int x1 = (sections[section].entries[tabPts[1]].x * glbZoom) / 100;
                    int y1 = (sections[section].entries[tabPts[1]].y * glbZoom) / 100;

                    // Vertices are scaled before the origin is subtracted: at zoom 50 a vertex at
                    // 400,200 becomes 200,100, then the origin is taken off in fillTriangle.
                    for (ipnt = 2; ipnt < tabPts.length; ipnt++)
                    {
                        int x2 = (sections[section].entries[tabPts[ipnt]].x * glbZoom) / 100;
                        int y2 = (sections[section].entries[tabPts[ipnt]].y * glbZoom) / 100;

                        // Each new vertex closes one triangle, so a table of n values fills n-2
                        // triangles.
                        g.fillTriangle(x0 - xOrigin, y0 - yOrigin, x1 - xOrigin, y1 - yOrigin, x2 - xOrigin, y2 - yOrigin);

                        // type 5: triangle strip
                        if (type == 5)
                        {
                            // As in pick, a strip slides its window by one vertex, while any other
                            // type keeps vertex 0 fixed as a fan centre.
                            x0 = x1;
                            y0 = y1;
                        }
                        x1 = x2;
                        y1 = y2;
                    }
                }
            }

        }
        if (drawLines)
        {
            int itab, ipnt;
            short tid;
            short[] tabPts;
            short metaRecord;
            if (lines != null)
            {
                for (itab = 0; itab < lines[layer].length; itab++)
                {
                    // A line table's id indexes entryTables, and that table's own id selects the
                    // style record; unlike fills, lines do not go through sections for their
                    // style.
                    tid = lines[layer][itab].id;

                    tabPts = lines[layer][itab].values;

                    metaRecord = entryTables[tid].id;

                    // codeB is the normal line colour and a levelB of zero hides the line; a
                    // highlighted line uses codeF and levelD instead.
                    g.setColor(metaRecords[metaRecord].codeB);
                    boolean noline = (metaRecords[metaRecord].levelB == 0);
                    if (highlights != null)
                    {
                        for (int i = 0; i < highlights.length; i++)
                        {
                            // Lines compare their table id directly with the highlighted section's
                            // edge index.
                            if (tid == sections[highlights[i]].edgeIndex)
                            {
                                g.setColor(metaRecords[metaRecord].codeF);
                                noline = (metaRecords[metaRecord].levelD == 0);
                                break;
                            }
                        }
                    }

                    if (noline)
                    {
                        continue;
                    }

                    // Consecutive values form a polyline, so n values give n-1 segments, each
                    // starting where the previous one ended.
                    int x0 = (entryTables[tid].entries[tabPts[0]].x * glbZoom) / 100;
                    int y0 = (entryTables[tid].entries[tabPts[0]].y * glbZoom) / 100;
                    for (ipnt = 1; ipnt < tabPts.length; ++ipnt)
                    {
                        int x1 = (entryTables[tid].entries[tabPts[ipnt]].x * glbZoom) / 100;
                        int y1 = (entryTables[tid].entries[tabPts[ipnt]].y * glbZoom) / 100;
                        g.drawLine(x0 - xOrigin, y0 - yOrigin, x1 - xOrigin, y1 - yOrigin);
                        // Above 50 percent zoom each segment is drawn a second time one pixel to
                        // the right, so lines appear thicker when zoomed in.
                        if (glbZoom > 50)
                        {
                            g.drawLine(x0 - xOrigin + 1, y0 - yOrigin, x1 - xOrigin + 1, y1 - yOrigin);
                        }
                        x0 = x1;
                        y0 = y1;
                    }

                }
            }
        }

    } // drawLayer()
    // ---------------
}
