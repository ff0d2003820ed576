/*
 * Loads one numbered level from two files, then draws and hit-tests it. load reads the main file
 * from the app's storage root when there is one, otherwise from resources; it holds the map size,
 * background color, edge outlines, keyed face sections and markers. A second file then yields a
 * tree built over those edges and faces, which draws whole scenes and marker images. drawFace
 * draws one key's group of faces with an outline, and pickMarker tries the tree first and then
 * marker boxes. The arrays are null until load completes and again after unload, so methods that
 * read them need a finished load.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

public final class Level {
    private short levelNumber;
    private boolean loaded;
    private int mapWidth;
    private int mapHeight;
    private int layerCount;
    private int backgroundColor;
    /**
     * Outlines, indexed by each face's edgeIndex.
     */
    private EntryTable[] edges;
    /**
     * drawFace treats a run of adjacent faces that share a key as one group.
     */
    private Section[] faces;
    private Marker[] markers;
    private TreeNode2 renderer;
    /**
     * Forty slots passed to the tree on every render.
     */
    private LeafNode[] objects;
    /**
     * -1 means none; load resets both.
     */
    public short selectedIndex;
    public short hoverIndex;
    private FileConnection fileConnection;

    /**
     * Only the number is kept; the level stays unloaded until load runs.
     */
    public Level(short levelNumber, String title, byte[] data, short x, short y, short width, short height) {
        this.levelNumber = levelNumber;
        this.loaded = false;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final short getFaceKey(int index) {
        // An index past the end gives -1; a negative index throws.
        return index < this.faces.length ? this.faces[index].key : -1;
    }

    public final short findFaceIndex(short key) {
        // Linear scan that returns the first face with the key, or -1.
        short i = 0;

        for (int count = this.faces.length; i < count; ++i) {
            if (this.faces[i].key == key) {
                return i;
            }
        }

        return -1;
    }

    public final short getMarkerKey(int index) {
        return index < this.markers.length ? this.markers[index].key : -1;
    }

    public final short findMarkerIndex(short key) {
        short i = 0;

        for (int count = this.markers.length; i < count; ++i) {
            if (this.markers[i].key == key) {
                return i;
            }
        }

        return -1;
    }

    public final int getWidth() {
        return this.mapWidth;
    }

    public final int getHeight() {
        return this.mapHeight;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    // Reads one level file whole into a ByteReader, then closes its stream and connection.
    private ByteReader readLevelFile(String path, String filename, String ext, MapScreen2 screen) throws IOException {
        // The name is the path, "level_", the number, the suffix and the extension: path "/maps",
        // level 3, suffix "_qt" and extension "nmq" give "/maps/level_3_qt.nmq".
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        String storageRoot;
        InputStream rawStream;

        if ((storageRoot = screen.app.getStorageRoot()) != null) {
            String path_replaced = path.replace('/', '/');

            this.fileConnection =
                    (FileConnection) Connector.open("file:///" + storageRoot
                                                     + path_replaced.substring(1) + "level" + "_" + this.levelNumber + filename + "." + ext, Connector.READ_WRITE);
            rawStream = this.fileConnection.openInputStream();
        } else {
            rawStream =
                    this.getClass().getResourceAsStream(path + "level" + "_" + this.levelNumber + filename + "." + ext);
        }

        try {
            // The data starts with its length as a big-endian int, and the last argument is true
            // only for resource streams. The finally block closes the stream and any connection
            // even if reading fails.
            return new ByteReader(rawStream, ByteReader.readBigEndianInt(rawStream), storageRoot == null);
        } finally {
            rawStream.close();
            if (this.fileConnection != null) {
                this.fileConnection.close();
            }
        }
    }

    public final void load(String path, MapScreen2 screen) {
        try {
            // An open failure goes to the caller with its own cause.
            // Sections follow in fixed order: magic, header, size and color, edges, faces,
            // markers, each separated by a header check.
            ByteReader reader = this.readLevelFile(path, "", "nmf", screen);

            if (!reader.readString().equals("J2ME")) {
                throw new IOException("Incorrect file.");
            }

            new SkipHeader(reader);
            this.mapWidth = reader.readInt();
            this.mapHeight = reader.readInt();
            // Three bytes are packed as 0xRRGGBB. Masking with 255 keeps negative bytes from
            // sign-extending, so -1, 0, 0 gives 0xFF0000.
            this.backgroundColor = (reader.readByte() & 255) << 16 | (reader.readByte() & 255) << 8 | reader.readByte() & 255;
            // A fourth color byte is read and dropped.
            reader.readByte();
            this.layerCount = reader.readShort();
            ByteReader.checkHeader(reader);
            short count = reader.readShort();
            this.edges = new EntryTable[count];

            int i;
            for (i = 0; i < count; ++i) {
                this.edges[i] = EntryTable.read((byte) 0, reader);
            }

            ByteReader.checkHeader(reader);
            count = reader.readShort();
            this.faces = new Section[count];

            for (i = 0; i < count; ++i) {
                this.faces[i] = Section.readSection(reader);
            }

            ByteReader.checkHeader(reader);
            // Collects garbage and pauses 40 ms before the markers; an interrupt only ends the
            // pause early.
            System.gc();

            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
            }

            count = reader.readShort();
            this.markers = new Marker[count];

            for (i = 0; i < count; ++i) {
                // Java evaluates arguments left to right, so the four shorts are read in the order
                // of Marker's parameters.
                this.markers[i] =
                        new Marker(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
            }

            ByteReader.checkHeader(reader);
            // A short after the last check is dropped, and the main reader is released before the
            // tree file is opened.
            reader.readShort();
            reader.release();
            System.gc();
            reader = this.readLevelFile(path, "_qt", "nmq", screen);

            // The tree is built from the second file using the arrays already read, so edges and
            // faces must be loaded first.
            this.renderer = TreeNode2.readNode(this.layerCount, this.edges, this.faces, reader);
            this.objects = new LeafNode[40];
            System.gc();
            reader.release();
            System.gc();
            // loaded is set last, so isLoaded turns true only after every part was read.
            this.selectedIndex = -1;
            this.hoverIndex = -1;
            this.loaded = true;
        } catch (Throwable throwable) {
            // Any failure reaches the caller unchanged and leaves loaded as it was.
            throw rethrow(throwable);
        }

    }

    /**
     * Fills every face sharing the key of faceIndex in its style color, then draws the outline of
     * that face's edge. A map point becomes (p - view) * zoom / 100 + screen, with zoom as a
     * percentage: x 250, viewX 200, zoom 50 and screenX 10 give 35. offsetY is added to each y
     * after scaling. A negative faceIndex draws nothing.
     */
    public final void drawFace(int viewX, int viewY, int zoom, int screenX, int screenY, int offsetY, Graphics g,
                               short faceIndex, PackedRecord[] palette) {
        if (faceIndex > -1) {
            short key = this.faces[faceIndex].key;
            int i = faceIndex;
            short edgeIndex = this.faces[faceIndex].edgeIndex;

            // Back up to the first face sharing the key
            for (; i > -1 && this.faces[i].key == key; --i) {
            }

            // The backward scan stops one before the group, or at -1, so this steps onto its first
            // face.
            ++i;

            for (; i < this.faces.length && this.faces[i].key == key; ++i) {
                Section face = this.faces[i];
                g.setColor(palette[face.styleIndex].codeC);
                int type = face.type;
                int x0 = (face.entries[0].x - viewX) * zoom / 100 + screenX;
                int y0 = (face.entries[0].y - viewY) * zoom / 100 + screenY;
                int x1 = (face.entries[1].x - viewX) * zoom / 100 + screenX;
                int y1 = (face.entries[1].y - viewY) * zoom / 100 + screenY;

                // Each further point closes a triangle with the two held points. For p0 to p4, a
                // fan draws p0p1p2, p0p2p3 and p0p3p4; type 5 instead draws p0p1p2, p1p2p3 and
                // p2p3p4.
                for (int j = 2; j < face.entries.length; ++j) {
                    int x2 = (face.entries[j].x - viewX) * zoom / 100 + screenX;
                    int y2 = (face.entries[j].y - viewY) * zoom / 100 + screenY;
                    g.fillTriangle(x0, y0 + offsetY, x1, y1 + offsetY, x2, y2 + offsetY);
                    // Type 5 advances as a strip, otherwise the first point is kept as a fan
                    if (type == 5) {
                        x0 = x1;
                        y0 = y1;
                    }

                    x1 = x2;
                    y1 = y2;
                }
            }

            // Only the edge of faceIndex itself is outlined, in the codeD color of
            // palette[edge.id].
            EntryTable edge = this.edges[edgeIndex];
            g.setColor(palette[edge.id].codeD);
            int prevX = (edge.entries[0].x - viewX) * zoom / 100 + screenX;
            int prevY = (edge.entries[0].y - viewY) * zoom / 100 + screenY;

            for (int j = 1; j < edge.entries.length; ++j) {
                int nextX = (edge.entries[j].x - viewX) * zoom / 100 + screenX;
                int nextY = (edge.entries[j].y - viewY) * zoom / 100 + screenY;
                g.drawLine(prevX, prevY + offsetY, nextX, nextY + offsetY);
                // Above 50 percent zoom, each segment is drawn again one pixel to the right for a
                // thicker line.
                if (zoom > 50) {
                    g.drawLine(prevX + 1, prevY + offsetY, nextX + 1, nextY + offsetY);
                }

                prevX = nextX;
                prevY = nextY;
            }

            // Close the outline
            int firstX = (edge.entries[0].x - viewX) * zoom / 100 + screenX;
            int firstY = (edge.entries[0].y - viewY) * zoom / 100 + screenY;
            g.drawLine(prevX, prevY + offsetY, firstX, firstY + offsetY);
            if (zoom > 50) {
                g.drawLine(prevX + 1, prevY + offsetY, firstX + 1, firstY + offsetY);
            }

        }
    }

    /**
     * Hands the whole scene to the tree, passing both flags as true and a start of 0.
     */
    public final void renderLevel(int zoom, int originX, int originY, int viewX, int viewY, int viewWidth,
                                  int viewHeight, PackedRecord[] palette, Segment[] segments, short[] selection,
                                  GraphNode[] nodes, short[] trail, int trailLength, Graphics g) {
        this.renderer.drawTree(zoom, originX, originY, viewX, viewY, viewWidth, viewHeight, g, palette, segments,
                               this.edges, this.faces, selection, true, true, trail, trailLength, nodes, this.objects, 0,
                               this.layerCount);
    }

    public final void renderMarkers(int zoom, int viewX, int viewY, int viewWidth, int viewHeight, int originX,
                                    int originY, int top, Label[] labels, Graphics g) {
        this.renderer.drawImages(zoom, viewX, viewY, viewWidth, viewHeight, originX, originY, top, labels,
                                 this.markers, g);
    }

    /**
     * Returns an Integer marker index when the tree picks no face but a marker box holds the
     * point. Otherwise it returns a Short with the tree's result, negative when nothing was hit.
     * Callers tell the two apart by type.
     */
    public final Object pickMarker(int scale, int mapX, int mapY, int minZoom, short minSize, Label[] labels) {
        short picked = (short) this.renderer.pick(scale, mapX, mapY, this.faces, true, minZoom);
        if (picked < 0) {
            int count = this.markers.length;
            for (int i = 0; i < count; ++i) {
                // The label is looked up before the key check, so every marker's labelIndex must
                // be valid, even for skipped markers.
                Label label = labels[this.markers[i].labelIndex];
                if (this.markers[i].key > -1) {
                    short width = 0;
                    short height = 0;
                    if (label != null && label.getImage() != null) {
                        width = (short) label.getImage().getWidth();
                        height = (short) label.getImage().getHeight();
                    }

                    // The box is the label image size, raised to at least minSize on each side;
                    // with minSize 20 and no image, it reaches 10 each way from the marker.
                    if (width < minSize) {
                        width = minSize;
                    }

                    if (height < minSize) {
                        height = minSize;
                    }

                    short halfWidth = (short) (width / 2);
                    short halfHeight = (short) (height / 2);
                    // Comparisons are strict, so a point on the box edge misses; the first hit in
                    // array order wins.
                    if (mapX > this.markers[i].x - halfWidth && mapX < this.markers[i].x + halfWidth &&
                        mapY > this.markers[i].y - halfHeight && mapY < this.markers[i].y + halfHeight) {
                        return new Integer(i);
                    }
                }
            }
        }

        return new Short(picked);
    }

    /**
     * Drops every reference so the level can be collected, and does nothing unless loaded.
     * Afterwards, methods that read faces, markers or the tree throw until load runs again.
     */
    public final void unload() {
        if (this.loaded) {
            int count = this.edges.length;

            int i;
            for (i = 0; i < count; this.edges[i++] = null) {
            }

            this.edges = null;
            count = this.faces.length;

            for (i = 0; i < count; this.faces[i++] = null) {
            }

            this.faces = null;
            count = this.markers.length;

            for (i = 0; i < count; this.markers[i++] = null) {
            }

            this.markers = null;
            // The tree is cleared before its reference is dropped.
            this.renderer.clear();
            this.renderer = null;
            count = this.objects.length;

            for (i = 0; i < count; this.objects[i++] = null) {
            }

            this.objects = null;
            System.gc();
            this.loaded = false;
        }
    }

    /**
     * Same erased cast as in the font: the caught throwable propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
