/*
 * Reads a map made of levels from a directory and serves floors, labels, category menus, per-floor
 * highlights and routes. The directory is under the app's storage root, read through a
 * FileConnection, or else in the class resources. The constructor runs loadMap, which reads the
 * level table, a name line, styles, the routing graph, destinations, strings and categories in
 * that order, and then loadFloor(0) picks the first level. Drawing and hit testing act on
 * currentLevel and currentFloor, which only loadFloor changes; menus are handed to a Palette
 * through accept. A shortest-path search over graphNodes fills routeNodes and pathLength, which
 * drawLevel passes to the level renderer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import com.symetix.mobile.NavCanvas;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NavMap {
	/**
	 * Indexed by floor number. Entries become null when unloaded, and loadLevels replaces the
	 * whole array with fresh Level objects.
	 */
	private Level[] levels;
	/**
	 * Raw bytes of each level, parallel to levels. Its length also decides which destinations
	 * appear in menus: an entry whose index is not below it is left out.
	 */
	private byte[][] levelData;
	private PackedRecord[] palettes;
	private Segment[] layers;
	private Label[] labels;
	private GraphNode[] graphNodes;
	/**
	 * Node ids waiting in the shortest-path search. loadGraphs sizes it to one plus the total edge
	 * count.
	 */
	private short[] queue;
	/**
	 * Route from the last successful search, goal end first; only the first pathLength entries are
	 * meaningful.
	 */
	private short[] routeNodes;
	private int pathLength;
	private int queueLength;
	private NamedEntry[] destinations;
	/**
	 * Indexed by string code. loadStrings allocates two slots beyond the stored count, and those
	 * slots stay null.
	 */
	private byte[][] strings;
	private TreeNode categories;
	/**
	 * Last path and target given to setHighlight, kept so loadFloor can rebuild the highlights
	 * after reloading levels. clearHighlight resets them to null and -1.
	 */
	private short[] currentPath;
	private short currentPathTarget;
	/**
	 * -1 means no floor is selected, so any valid floor passed to loadFloor counts as a change.
	 */
	private short currentFloor;
	private Level currentLevel;
	private String basePath;
	private final MapScreen2 context;
	/**
	 * One array per floor, filled by setHighlight from destination count values; null means
	 * nothing is highlighted there. drawLevel passes only this array to the renderer, not
	 * floorAltHighlights.
	 */
	private short[][] floorHighlights;
	private short[][] floorAltHighlights;
	public boolean skipLastLevel = false;
	/**
	 * Connection opened by the last openStream call under a storage root, or null for class
	 * resources. Each reader closes it as soon as its ByteReader is built, because the next
	 * openStream overwrites it.
	 */
	private static FileConnection openFile;

	/**
	 * loadMap needs context for the storage root and the memory flag. loadFloor(0) then works
	 * because levels is filled and currentFloor is still -1.
	 */
	public NavMap(String basePath, Palette categoryPalette, Palette levelPalette, MapScreen2 context) throws IOException {
		this.context = context;
		this.levels = null;
		this.basePath = basePath;
		this.currentPath = null;
		this.currentPathTarget = -1;
		this.currentFloor = -1;
		this.loadMap(basePath, categoryPalette, levelPalette);
		this.loadFloor((short)0);
	}

	/**
	 * Switches to the floor held in the destination's index field. An out-of-range destination
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final GlyphData select(short destination) {
		return this.loadFloor(this.destinations[destination].index);
	}

	/**
	 * Passes no texts, so a successful switch returns the keyless GlyphData.
	 */
	private GlyphData loadFloor(short floor) {
		return this.loadFloor(floor, (byte)0, null, 0);
	}

	/**
	 * Switches the current floor. If the level is not in memory, every level is unloaded and the
	 * level table is reread from disk first. An unchanged floor or a floor out of range returns an
	 * empty GlyphData (key -1). An IOException is passed on unchecked; the next call loads again.
	 */
	public final GlyphData loadFloor(short floor, byte separator, byte[][] texts, int textIndex) {
		// The loop only searches for i == floor. A negative floor, or one past the table, matches
		// nothing and falls through to the empty result.
		if (this.currentFloor != floor && this.levels != null) {
			for(int i = 0; i < this.levels.length; ++i) {
				if (i == floor) {
					try {
						// A level that is already loaded skips straight to becoming current;
						// otherwise the table is rebuilt below.
						if (this.levels[i] == null || !this.levels[i].isLoaded()) {
							String path = this.basePath;
							short target = floor;
							if (this.levels == null) {
								throw new IOException("Shared dta is not initialized.");
							}

							if (target < 0 || target >= this.levels.length) {
								throw new IOException("Incorrect floor num.");
							}

							if (this.levels[target] == null || !this.levels[target].isLoaded()) {
								// Unloads from the top down so that, after the reload, only the
								// target level holds its content.
								for(int j = this.levels.length - 1; j > -1; --j) {
									if (this.levels[j] != null) {
										this.levels[j].unload();
										this.levels[j] = null;
										System.gc();
									}
								}

								System.gc();
								// Rereads the table without a palette, so the palette filled by
								// loadMap is not fed again. levels, levelData and skipLastLevel
								// are all recomputed.
								this.loadLevels(path, null);

								try {
									Thread.sleep(40L);
								} catch (InterruptedException e) {
								}

								// If this throws, the catch resets currentFloor to -1, so the next
								// call with any floor tries again.
								this.levels[target].load(path, this.context);
								this.currentFloor = target;
								// Rebuilds the per-floor highlight arrays for the stored path after
								// the reload.
								this.setHighlight(this.currentPath, this.currentPathTarget);
								System.gc();
							}
						}

						// Read from the array after any reload, so currentLevel refers to the new
						// loaded Level and not the discarded one.
						this.currentLevel = this.levels[i];
						this.currentFloor = floor;
						// With texts, buildResult reports any selection or hover on the new level;
						// without them the caller gets the empty result.
						if (texts != null) {
							return this.buildResult((short)-1, separator, texts, textIndex);
						}

						return new GlyphData((short)-1, null, null, (byte)-1);
					} catch (IOException e) {
						this.currentFloor = -1;
						throw new RuntimeException(e.toString());
					}
				}
			}
		}

		return new GlyphData((short)-1, null, null, (byte)-1);
	}

	public final int getCurrentFloor() {
		return this.currentFloor;
	}

	public final int getLevelWidth() {
		return this.currentLevel != null ? this.currentLevel.getWidth() : -1;
	}

	public final int getLevelHeight() {
		return this.currentLevel != null ? this.currentLevel.getHeight() : -1;
	}

	public final int getLevelColor() {
		// Fixed default colour used when no level is current.
		return this.currentLevel != null ? this.currentLevel.getBackgroundColor() : 16777215;
	}

	/**
	 * Loads the whole map in dependency order. Levels come first because floorHighlights sizes depend
	 * on them. Strings must come before categories, which read strings, and destinations must come
	 * before categories, which resolve destination parents.
	 */
	private void loadMap(String path, Palette categoryPalette, Palette levelPalette) throws IOException {
		// Releases data from a previous load. In the constructor these fields are still null, so
		// these blocks are skipped.
		if (this.levels != null) {
			for(int i = 0; i < this.levels.length; ++i) {
				this.levels[i].unload();
				this.levels[i] = null;
			}

			this.levels = null;
		}

		this.currentLevel = null;
		if (this.palettes != null) {
			for(int i = 0; i < this.palettes.length; ++i) {
				this.palettes[i] = null;
			}

			this.palettes = null;
		}

		if (this.layers != null) {
			for(int i = 0; i < this.layers.length; ++i) {
				this.layers[i] = null;
			}

			this.layers = null;
		}

		if (this.labels != null) {
			for(int i = 0; i < this.labels.length; ++i) {
				this.labels[i].releaseImages();
				this.labels[i] = null;
			}

			this.labels = null;
		}

		if (this.graphNodes != null) {
			for(int i = 0; i < this.graphNodes.length; ++i) {
				this.graphNodes[i] = null;
			}

			this.graphNodes = null;
		}

		// loadGraphs allocates queue and routeNodes again.
		this.queue = null;
		this.routeNodes = null;
		System.gc();
		this.loadLevels(path, levelPalette);
		// One slot per loaded level. Each starts null, meaning no highlight, until setHighlight
		// fills it.
		this.floorHighlights = new short[this.levels.length][];
		this.floorAltHighlights = new short[this.levels.length][];

		for(int i = 0; i < this.levels.length; ++i) {
			this.floorHighlights[i] = null;
			this.floorAltHighlights[i] = null;
		}

		// The first line of the file becomes the screen's extraText. The stream and connection are
		// closed before the next file is opened.
		InputStream stream = this.openResource(path, "coded_name.txt");
		InputStreamReader reader = new InputStreamReader(stream);
		this.context.extraText = NavCanvas.readLine(reader);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}
		this.loadStyles(path);
		this.loadGraphs(path);
		this.loadDestinations(path);
		this.loadStrings(path);
		this.loadCategories(path, categoryPalette);
		System.gc();
	}

	/**
	 * File layout: an int read straight from the stream and passed to ByteReader, then a short
	 * level count. Each level has a name string, a short byte length and that many bytes, and four
	 * shorts passed to Level.
	 */
	private void loadLevels(String path, Palette palette) throws IOException {
		InputStream stream = this.openResource(path, "levels_compr.nml");
		// The stream is closed right after the ByteReader is built, so every later read comes from
		// the reader.
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		short count = reader.readShort();
		// When highMemory is false, the last stored level is dropped by reading one fewer entry.
		// The bytes that remain in the reader are never read.
		if (!this.context.app.highMemory) {
			// Dropping the last level here also makes levels, levelData and the floorHighlights
			// arrays one entry shorter.
			--count;
			this.skipLastLevel = true;
		}

		this.levels = new Level[count];
		this.levelData = new byte[count][];
		short[] indices = new short[count];

		for(int i = 0; i < count; ++i) {
			// Level names are stored with the map path prefixed.
			String name = new StringBuffer().append(path).append(reader.readString()).toString();
			byte[] data = new byte[reader.readShort()];
			reader.readBytes(data);
			this.levels[i] = new Level((short)i, name, data, reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
			this.levelData[i] = data;
			indices[i] = (short)i;
		}

		// Only loadMap supplies a palette. It receives every level's bytes, with ids equal to the
		// floor numbers.
		if (palette != null) {
			palette.accept(this.levelData, null, indices, null, null, 0);
		}

		reader.release();
		System.gc();
	}

	/**
	 * Adds a missing trailing slash, so openResource("maps/x", "a.nml") asks openStream for
	 * "maps/x/" plus "a.nml".
	 */
	private InputStream openResource(String dir, String name) throws IOException {
		if (!dir.endsWith("/")) {
			dir = new StringBuffer().append(dir).append("/").toString();
		}

		return this.openStream(dir, name);
	}

	private InputStream openStream(String dir, String name) throws IOException {
		String root = this.context.app.getStorageRoot();
		InputStream stream;
		// Cleared first, so a resource load leaves nothing for the caller to close.
		openFile = null;
		if (root != null) {
			String normalized = dir.replace('/', '/');
			String relative = normalized.substring(1);
			String url = new StringBuffer().append("file:///").append(root).append(relative).append(name).toString();
			openFile = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			stream = openFile.openInputStream();
		} else {
			stream = this.getClass().getResourceAsStream(new StringBuffer().append(dir).append(name).toString());
		}

		return stream;
	}

	/**
	 * Reads three sections: palette records, layer segments, and labels. Each section after the
	 * first is preceded by a header that checkHeader checks.
	 */
	private void loadStyles(String path) throws IOException {
		InputStream stream = this.openResource(path, "project_pallete.sty");
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		short count = reader.readShort();
		this.palettes = new PackedRecord[count];

		for(int i = 0; i < count; ++i) {
			// Java evaluates constructor arguments left to right, so the argument order matches
			// the order of fields in the file.
			this.palettes[i] = new PackedRecord(reader.readShort(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte());
		}

		ByteReader.checkHeader(reader);
		short layerCount = reader.readShort();
		this.layers = new Segment[layerCount];

		for(int i = 0; i < layerCount; ++i) {
			this.layers[i] = new Segment(reader.readShort(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte());
		}

		ByteReader.checkHeader(reader);
		short labelCount = reader.readShort();
		this.labels = new Label[labelCount];
		// Room for three distinct icon names per label. addIfAbsent fills the first null slot, so
		// slots 0 to imageCount-1 hold names in the order first seen.
		String[] imageNames = new String[labelCount * 3];
		int imageCount = 0;

		for(int i = 0; i < labelCount; ++i) {
			this.labels[i] = new Label(reader.readString(), reader.readString(), reader.readString(), reader.readString(), reader.readString(), reader.readString());
			if (addIfAbsent(this.labels[i].iconA, imageNames)) {
				++imageCount;
			}

			if (addIfAbsent(this.labels[i].iconB, imageNames)) {
				++imageCount;
			}

			if (addIfAbsent(this.labels[i].iconC, imageNames)) {
				++imageCount;
			}
		}

		// Each distinct icon is loaded once as a PNG, together with a region table read from the
		// same base name. If either fails, both entries stay null and labels using that icon get
		// no region.
		Image[] images = new Image[imageCount];
		TextTable[] tables = new TextTable[imageCount];

		for(int i = 0; i < imageCount; ++i) {
			try {
				images[i] = Image.createImage(new StringBuffer().append(path).append("images").append("/").append(imageNames[i]).append(".png").toString());
				tables[i] = new TextTable(this);
				this.loadImageInfo(new StringBuffer().append(path).append("images").append("/").append(imageNames[i]).toString(), tables[i]);
			} catch (IOException e) {
				images[i] = null;
				tables[i] = null;
			}
		}

		// A label gets an image region only when its iconA names a loaded image and some table
		// entry's text equals its textA.
		for(int i = 0; i < labelCount; ++i) {
			for(int j = 0; j < imageCount; ++j) {
				if (this.labels[i].iconA != null && this.labels[i].iconA.equals(imageNames[j]) && tables[j] != null) {
					for(int k = 0; k < tables[j].size(); ++k) {
						if (tables[j].getText(k).equals(this.labels[i].textA)) {
							this.labels[i].setImageRegion(images[j], tables[j].getId(k), tables[j].getX(k), tables[j].getY(k), tables[j].getFlag(k));
						}

						if (tables[j].getText(k).equals(this.labels[i].textB)) {
							Image.createImage(images[j], tables[j].getId(k), tables[j].getX(k), tables[j].getY(k), tables[j].getFlag(k), 0);
						}

						if (tables[j].getText(k).equals(this.labels[i].textC)) {
							Image.createImage(images[j], tables[j].getId(k), tables[j].getX(k), tables[j].getY(k), tables[j].getFlag(k), 0);
						}
					}
				}
			}
		}

		// Clears the local arrays before collecting garbage.
		for(int i = 0; i < imageCount; ++i) {
			images[i] = null;
			tables[i] = null;
			imageNames[i] = null;
		}

		reader.release();
		System.gc();
	}

	/**
	 * Each node record holds id, x and y shorts, a floor byte, and an edge count, followed by
	 * target and weight short pairs. shortestPathCost uses edge targets directly as indices into
	 * graphNodes.
	 */
	private void loadGraphs(String path) throws IOException {
		InputStream stream = this.openResource(path, "graf.nmg");
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		short count = reader.readShort();
		this.graphNodes = new GraphNode[count];
		// Counts one slot for the start node plus one per edge. For example, nodes with 2, 1 and 3
		// edges give a queue of 7.
		int queueSize = 1;

		for(int i = 0; i < count; ++i) {
			short id = reader.readShort();
			short x = reader.readShort();
			short y = reader.readShort();
			byte floor = reader.readByte();
			short edgeCount = reader.readShort();
			queueSize += edgeCount;
			GraphNode node = new GraphNode(id, x, y, floor, edgeCount);

			for(int j = 0; j < edgeCount; ++j) {
				short target = reader.readShort();
				short weight = reader.readShort();
				node.indices[j] = target;
				node.values[j] = weight;
			}

			this.graphNodes[i] = node;
		}

		// The search queue holds the start and at most one entry per edge, as a node enters it
		// again each time its distance improves.
		this.queue = new short[queueSize];
		// One slot per node, because a route visits each node at most once.
		this.routeNodes = new short[count];
		this.pathLength = 0;
		this.queueLength = 0;
		reader.release();
		System.gc();
	}

	/**
	 * Scans up to the first null slot. It returns false for a null name or one already present,
	 * and true after storing a new name; a full array also returns false.
	 */
	private static boolean addIfAbsent(String name, String[] names) {
		if (name != null) {
			for(int i = 0; i < names.length; ++i) {
				if (name.equals(names[i])) {
					return false;
				}

				if (names[i] == null) {
					names[i] = name;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each string is a short length followed by that many bytes; destinations and tree nodes refer
	 * to strings by these indices.
	 */
	private void loadStrings(String path) throws IOException {
		InputStream stream = this.openResource(path, "strings_compr.nms");
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		short count = reader.readShort();
		this.strings = new byte[count + 2][];

		for(int i = 0; i < count; ++i) {
			this.strings[i] = new byte[reader.readShort()];
			reader.readBytes(this.strings[i]);
		}

		reader.release();
		System.gc();
	}

	/**
	 * Checks only the first destinations.length strings, so here a string's index is taken as the
	 * destination's index. A match needs compareText to return 0, equal lengths, and a single
	 * parent of type 106.
	 */
	public final int findByName(byte[] text, BitmapFont font) {
		int count = this.destinations.length;

		for(int i = 0; i < count; ++i) {
			if (font.compareText(text, this.strings[i]) == 0 && text.length == this.strings[i].length && getDestinationType(this.destinations[i]) == 106) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the type of the only parent, or -1 when the entry has no parents or more than one.
	 */
	private static byte getDestinationType(NamedEntry entry) {
		TreeNode[] parents;
		return (parents = entry.getParents()) != null && parents.length == 1 ? parents[0].type : -1;
	}

	/**
	 * Same scan as findByName, without the parent type test.
	 */
	public final int findStringIndexAny(byte[] text, BitmapFont font) {
		int count = this.destinations.length;

		for(int i = 0; i < count; ++i) {
			if (font.compareText(text, this.strings[i]) == 0 && text.length == this.strings[i].length) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Each entry reads itself given its position. loadCategories later passes this array to
	 * TreeNode.readNode.
	 */
	private void loadDestinations(String path) throws IOException {
		InputStream stream = this.openResource(path, "destinations.nmd");
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		short count = reader.readShort();
		this.destinations = new NamedEntry[count];

		for(short i = 0; i < count; ++i) {
			this.destinations[i] = NamedEntry.read(i, reader);
		}

		reader.release();
		System.gc();
	}

	/**
	 * After the tree is read, the first destination list for the palette is built in two passes,
	 * one counting and one filling. Both passes use the same rules, so they must stay in step.
	 */
	private void loadCategories(String path, Palette palette) throws IOException {
		InputStream stream = this.openResource(path, "categories.nmc");
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		this.categories = TreeNode.readNode(this.destinations, reader);
		int count = 0;
		// only the first destination filed under type 103 is listed
		boolean groupAdded = false;

		// An entry is listed when its floor index is below levelData.length and it either has no
		// parents or has a parent whose type is neither 103 nor 106. Among entries whose only
		// qualifying parent is type 103, only the first is listed. For example, parents {103}
		// qualify on the first such entry only, {103, 5} always qualify, and {106} never do.
		for(int i = 0; i < this.destinations.length; ++i) {
			TreeNode[] parents = this.destinations[i].getParents();
			boolean include = false;
			if (this.destinations[i].index < this.levelData.length) {
				if (parents != null) {
					for(int j = 0; j < parents.length; ++j) {
						if (parents[j].type == 103) {
							if (!groupAdded) {
								include = true;
								groupAdded = true;
							}
						} else if (parents[j].type != 106) {
							include = true;
						}
					}
				} else {
					include = true;
				}
			}

			if (include) {
				++count;
			}
		}

		byte[][] names = new byte[count][];
		byte[][] levelNames = new byte[count][];
		short[] ids = new short[count];
		// This flag is separate from groupAdded, so the fill pass picks the same first type-103
		// entry that the count pass did.
		boolean groupListed = false;
		int position = 0;

		for(short i = 0; i < this.destinations.length; ++i) {
			TreeNode[] parents = this.destinations[i].getParents();
			boolean include = false;
			if (this.destinations[i].index < this.levelData.length) {
				if (parents != null) {
					for(int j = 0; j < parents.length; ++j) {
						if (parents[j].type == 103) {
							if (!groupListed) {
								include = true;
								groupListed = true;
							}
						} else if (parents[j].type != 106) {
							include = true;
						}
					}
				} else {
					include = true;
				}
			}

			if (include) {
				// The name is the string at the entry's code, and the level name is the bytes of
				// the level its index points to.
				names[position] = this.strings[this.destinations[i].code];
				levelNames[position] = this.levelData[this.destinations[i].index];
				ids[position] = i;
				++position;
			}
		}

		palette.accept(names, levelNames, ids, null, null, 0);
		reader.release();
		System.gc();
	}

	/**
	 * Calls openStream directly, so the file opened is path + ".nmi" with no slash between. The
	 * first short and two bytes of the header are skipped; then come count entries, each a string
	 * and four shorts.
	 */
	private void loadImageInfo(String path, TextTable table) throws IOException {
		InputStream stream = this.openStream(path, ".nmi");
		ByteReader reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), this.context.app.getStorageRoot() == null);
		stream.close();
		if (openFile != null) {
			openFile.close();
		}

		reader.readShort();
		reader.readByte();
		reader.readByte();
		short count = reader.readShort();
		table.allocate(count);

		for(int i = 0; i < count; ++i) {
			table.add(reader.readString(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
		}

		reader.release();
		System.gc();
	}

	/**
	 * Whenever currentLevel is set, currentFloor must be a valid index into floorHighlights. The
	 * current route is passed so the level can draw it.
	 */
	public final void drawLevel(int scale, int originX, int originY, int viewX, int viewY, int viewWidth, int viewHeight, Graphics g) {
		if (this.currentLevel != null) {
			this.currentLevel.renderLevel(scale, originX, originY, viewX, viewY, viewWidth, viewHeight, this.palettes, this.layers, this.floorHighlights[this.currentFloor], this.graphNodes, this.routeNodes, this.pathLength, g);
		}
	}

	public final void drawOverlay(int scale, int x, int y, int width, int height, int originX, int originY, int top, Graphics g) {
		// Widens the marker area by 3000 / scale on every side so markers near the edge still
		// draw. For example, scale 100 gives 30, and a 200x100 view becomes 260x160 starting 30
		// further left and up.
		int margin = 3000 / scale;
		if (this.currentLevel != null) {
			this.currentLevel.renderMarkers(scale, x - margin, y - margin, width + (margin << 1), height + (margin << 1), originX, originY, top, this.labels, g);
		}
	}

	/**
	 * Requires a current level.
	 */
	public final void drawSelection(int centerX, int centerY, int scale, int screenX, int screenY, int top, Graphics g) {
		this.currentLevel.drawFace(centerX, centerY, scale, screenX, screenY, top, g, this.currentLevel.selectedIndex, this.palettes);
	}

	public final byte[] getString(int index) {
		return this.strings[index];
	}

	/**
	 * Joins the texts of the entry's parents. A parent with a negative code takes its text from
	 * texts (type 102 uses texts[textIndex + 2], type 101 uses texts[textIndex]); other parents
	 * use strings[code]. Each part reserves two bytes for the joint.
	 */
	private byte[] buildPayload(int destination, byte[][] texts, int textIndex, byte separator) {
		TreeNode[] parents;
		byte[] result;
		if ((parents = this.destinations[destination].getParents()) != null) {
			int length = 0;

			for(int i = 0; i < parents.length; ++i) {
				if (parents[i].code < 0) {
					if (parents[i].type == 102) {
						length += texts[textIndex + 2].length + 2;
					} else if (parents[i].type == 101) {
						length += texts[textIndex].length + 2;
					}
				} else {
					length += this.strings[parents[i].code].length + 2;
				}
			}

			// Removes the reserved bytes after the last part. For example, parts of 3 and 4 bytes
			// give 3+2+4+2-2 = 9: the first part at 0..2, 30 and the separator at 3..4, the second
			// part at 5..8. A result of zero or less gives null.
			length -= 2;
			if (length > 0) {
				result = new byte[length];
				int offset = 0;

				for(int i = 0; i < parents.length; ++i) {
					byte[] part = null;
					if (parents[i].code < 0) {
						if (parents[i].type == 102) {
							part = texts[textIndex + 2];
						} else if (parents[i].type == 101) {
							part = texts[textIndex];
						}
					} else {
						part = this.strings[parents[i].code];
					}

					for(int j = 0; j < part.length; ++j) {
						result[offset + j] = part[j];
					}

					offset += part.length + 2;
					// parts are joined by byte 30 followed by the separator
					if (i + 1 != parents.length) {
						result[offset - 2] = 30;
						result[offset - 1] = separator;
					}
				}
			} else {
				result = null;
			}
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * A Short from pickMarker becomes selectedIndex and an Integer becomes hoverIndex; the other
	 * index is cleared, so at most one is set. buildResult then derives the key from whichever
	 * index is set.
	 */
	public final GlyphData hitTest(int scale, int x, int y, byte separator, byte[][] texts, int textIndex, int flags, short minSize) {
		Object picked;
		if ((picked = this.currentLevel.pickMarker(scale, x, y, 20, minSize, this.labels)) instanceof Short) {
			this.currentLevel.selectedIndex = ((Short) picked).shortValue();
			this.currentLevel.hoverIndex = -1;
		} else if (picked instanceof Integer) {
			this.currentLevel.hoverIndex = (short) ((Integer) picked).intValue();
			this.currentLevel.selectedIndex = -1;
		} else {
			this.currentLevel.selectedIndex = -1;
			this.currentLevel.hoverIndex = -1;
		}

		return this.buildResult((short) -1, separator, texts, textIndex);
	}

	/**
	 * The face is looked up first and the marker only if no face matched. Since destination is
	 * passed on, buildResult uses it whenever either index is found.
	 */
	public final GlyphData describe(short destination, byte separator, byte[][] texts, int textIndex) {
		this.currentLevel.selectedIndex = this.currentLevel.findFaceIndex(destination);
		if (this.currentLevel.selectedIndex < 0) {
			this.currentLevel.hoverIndex = this.currentLevel.findMarkerIndex(destination);
		}

		return this.buildResult(destination, separator, texts, textIndex);
	}

	/**
	 * With a selection or hover, a negative destination is replaced by the selected face's key, or
	 * failing that the hovered marker's key. The result carries that entry's string, its parent
	 * payload and its single-parent type. Otherwise the key is selectedIndex with no texts.
	 */
	private GlyphData buildResult(short destination, byte separator, byte[][] texts, int textIndex) {
		GlyphData result;
		if (this.currentLevel.selectedIndex > -1 || this.currentLevel.hoverIndex > -1) {
			if (destination < 0) {
				if (this.currentLevel.selectedIndex > -1) {
					destination = this.currentLevel.getFaceKey(this.currentLevel.selectedIndex);
				} else {
					destination = this.currentLevel.getMarkerKey(this.currentLevel.hoverIndex);
				}
			}

			result = new GlyphData(destination, this.strings[destination], this.buildPayload(destination, texts, textIndex, separator), getDestinationType(this.destinations[destination]));
		} else {
			result = new GlyphData(this.currentLevel.selectedIndex, null, null, (byte)-1);
		}

		return result;
	}

	/**
	 * Opens the first top-level category of the given type as a one-step path. Returns whatever
	 * routeWithPath returns, or -1 if no top-level child has that type.
	 */
	public final int loadCategory(Palette palette, byte[][] texts, int textIndex, int type) {
		TreeNode[] children = this.categories.getChildren();

		for(short i = 0; i < children.length; ++i) {
			if (children[i].type == type) {
				return this.routeWithPath(palette, texts, textIndex, null, i, false, false);
			}
		}

		return -1;
	}

	/**
	 * Same as loadCategory but flattened, and with textIndex -1, so a category without a code gets
	 * an empty title.
	 */
	public final int loadDestinations(Palette palette, byte[][] texts, int type) {
		TreeNode[] children = this.categories.getChildren();

		for(short i = 0; i < children.length; ++i) {
			if (children[i].type == type) {
				return this.routeWithPath(palette, texts, -1, null, i, false, true);
			}
		}

		return -1;
	}

	/**
	 * With selected >= 0, selected is appended to path. Otherwise the last element is dropped,
	 * going up one level, and with keepSelection it becomes the selection to restore. For example,
	 * path {1, 4} with selected -1 and keepSelection true gives fullPath {1} and selection 4,
	 * while path {4} alone lists the root with selection 4.
	 */
	public final int routeWithPath(Palette palette, byte[][] texts, int textIndex, short[] path, short selected, boolean keepSelection, boolean flatten) {
		short[] fullPath = null;
		short selection = 0;
		if (selected > -1) {
			int length = 0;
			if (path != null) {
				length = path.length;
			}

			fullPath = new short[length + 1];
			int i = 0;
			if (path != null) {
				for(; i < path.length; ++i) {
					fullPath[i] = path[i];
				}
			}

			fullPath[i] = selected;
		} else if (path != null && path.length > 0) {
			if (path.length > 1) {
				fullPath = new short[path.length - 1];

				for(int i = 0; i < fullPath.length; ++i) {
					fullPath[i] = path[i];
				}
			}

			if (keepSelection) {
				selection = path[path.length - 1];
			}
		}

		// Walks the tree along fullPath. A step onto a type 2 node returns that node's code
		// instead of opening it, and a step past the children returns -1.
		if (fullPath != null) {
			TreeNode node = this.categories;

			for(int i = 0; i < fullPath.length; ++i) {
				TreeNode[] children;
				if ((children = node.getChildren()) == null || fullPath[i] >= children.length) {
					return -1;
				}

				if (children[fullPath[i]].type == 2) {
					return children[fullPath[i]].code;
				}

				node = children[fullPath[i]];
			}

			TreeNode[] children;
			// A node without children is handed to the palette with only its title and path.
			if ((children = node.getChildren()) == null) {
				palette.accept(null, null, null, fullPath, this.strings[node.code], selection);
			} else {
				boolean flat = false;
				byte[][] names;
				byte[][] levelNames;
				short[] ids;
				// Lists the direct children, skipping type 2 children whose floor is not below
				// levelData.length. The count pass and the fill pass must use the same test.
				if (!flatten) {
					int count = 0;

					for(int i = 0; i < children.length; ++i) {
						if (children[i].type != 2 || this.destinations[children[i].code].index < this.levelData.length) {
							++count;
						}
					}

					names = new byte[count][];
					levelNames = new byte[count][];
					ids = new short[count];
					int position = 0;

					for(int i = 0; i < children.length; ++i) {
						if (children[i].type != 2 || this.destinations[children[i].code].index < this.levelData.length) {
							names[position] = this.strings[children[i].code];
							// Other child types may carry codes beyond the destination array; they
							// get a null level name.
							if (this.destinations.length > children[i].code) {
								levelNames[position] = this.levelData[this.destinations[children[i].code].index];
							} else {
								levelNames[position] = null;
							}

							ids[position] = children[i].code;
							++position;
						}
					}
				} else {
					// Flat mode lists each distinct leaf destination below node. seen is emptied
					// between counting and collecting, so both passes accept the same leaves.
					Vector seen = new Vector();
					int count;
					names = new byte[count = this.countLeaves(seen, node, 0)][];
					levelNames = new byte[count][];
					ids = new short[count];
					seen.removeAllElements();
					this.collectLeaves(seen, names, levelNames, ids, node, 0);
					flat = true;
				}

				if (node.code > -1) {
					palette.accept(names, levelNames, ids, fullPath, this.strings[node.code], selection);
				} else {
					// A node without a code takes its title from texts[textIndex], or an empty
					// array when textIndex is -1.
					byte[] title = new byte[0];
					if (textIndex > -1) {
						title = texts[textIndex];
					}

					palette.accept(names, levelNames, ids, fullPath, title, selection);
				}

				// Sorting happens after accept, so it works on the items already handed over.
				if (flat) {
					palette.sortItems();
				}
			}

			// Listing a category returns -1; only a type 2 step on the path returns a code.
			return -1;
		}

		// With no path, the root's children are listed. Here no floor filter is applied, so every
		// child's code must be a valid destination index.
		TreeNode[] children;
		if ((children = this.categories.getChildren()) == null) {
			palette.accept(null, null, null, null, null, selection);
		} else {
			byte[][] names = new byte[children.length][];
			byte[][] levelNames = new byte[children.length][];
			short[] ids = new short[children.length];

			for(int i = 0; i < names.length; ++i) {
				names[i] = this.strings[children[i].code];
				levelNames[i] = this.levelData[this.destinations[children[i].code].index];
				ids[i] = children[i].code;
			}

			palette.accept(names, levelNames, ids, null, null, selection);
		}

		return -1;
	}

	/**
	 * Counts leaves that have no children, are type 2, are not yet in seen, and lie on a loaded
	 * floor. Any other node is recursed into, which does nothing when it has no children. Codes
	 * are boxed as Short so that Vector.contains compares them by value.
	 */
	private int countLeaves(Vector seen, TreeNode node, int count) {
		TreeNode[] children = node.getChildren();
		int childCount = 0;
		if (children != null) {
			childCount = children.length;
		}

		Short key = new Short(node.code);
		if (childCount == 0 && node.type == 2 && !seen.contains(key) && ((NamedEntry) node).index < this.levelData.length) {
			++count;
			seen.addElement(key);
		} else {
			for(int i = 0; i < childCount; ++i) {
				count = this.countLeaves(seen, children[i], count);
			}
		}

		return count;
	}

	/**
	 * Mirrors countLeaves test for test and returns the next free position. The two methods must
	 * change together, or the arrays sized by countLeaves will not fit.
	 */
	private int collectLeaves(Vector seen, byte[][] names, byte[][] levelNames, short[] ids, TreeNode node, int position) {
		TreeNode[] children = node.getChildren();
		int childCount = 0;
		if (children != null) {
			childCount = children.length;
		}

		Short key = new Short(node.code);
		if (childCount == 0 && node.type == 2 && !seen.contains(key) && ((NamedEntry) node).index < this.levelData.length) {
			names[position] = this.strings[node.code];
			if (this.destinations.length > node.code) {
				levelNames[position] = this.levelData[this.destinations[node.code].index];
			} else {
				levelNames[position] = null;
			}

			ids[position] = node.code;
			++position;
			seen.addElement(key);
		} else {
			for(int i = 0; i < childCount; ++i) {
				position = this.collectLeaves(seen, names, levelNames, ids, children[i], position);
			}
		}

		return position;
	}

	public final void clearHighlight() {
		for(int i = 0; i < this.floorHighlights.length; ++i) {
			this.floorHighlights[i] = null;
			this.floorAltHighlights[i] = null;
		}

		this.currentPath = null;
		this.currentPathTarget = -1;
	}

	/**
	 * Resolves path plus target to a category, then fills per-floor arrays with the count of each
	 * child destination. kind 0 goes to floorHighlights, anything else to floorAltHighlights. Returns the
	 * first child's code, or -1 after clearing the highlight.
	 */
	public final int setHighlight(short[] path, short target) {
		// Stored before the path is resolved, so loadFloor can replay it. A failure below resets
		// both through clearHighlight.
		this.currentPath = path;
		this.currentPathTarget = target;
		if (target > -1) {
			int length = 0;
			if (path != null) {
				length = path.length;
			}

			short[] fullPath = new short[length + 1];
			int position = 0;
			if (path != null) {
				for(; position < path.length; ++position) {
					fullPath[position] = path[position];
				}
			}

			fullPath[position] = target;
			TreeNode node = this.categories;

			// Unlike routeWithPath, a type 2 step does not end the walk. node stays at the parent,
			// and any later step indexes that parent's children again.
			for(int i = 0; i < fullPath.length; ++i) {
				TreeNode[] children;
				if ((children = node.getChildren()) == null || fullPath[i] >= children.length) {
					this.clearHighlight();
					return -1;
				}

				if (children[fullPath[i]].type != 2) {
					node = children[fullPath[i]];
				}
			}

			TreeNode[] children;
			if ((children = node.getChildren()) == null) {
				this.clearHighlight();
				return -1;
			}

			// The first pass sizes each floor's arrays, the counters are reset to zero, and the
			// second pass writes in child order. For example, kind 0 children on floors 0, 1 and 0
			// give floorHighlights[0] length 2 and floorHighlights[1] length 1.
			int[] counts = new int[this.levels.length];
			int[] altCounts = new int[this.levels.length];

			for(int i = 0; i < children.length; ++i) {
				if (children[i].type == 2 && this.destinations[children[i].code].index < this.levels.length) {
					if (this.destinations[children[i].code].kind == 0) {
						++counts[this.destinations[children[i].code].index];
					} else {
						++altCounts[this.destinations[children[i].code].index];
					}
				}
			}

			for(int i = 0; i < this.levels.length; ++i) {
				this.floorHighlights[i] = new short[counts[i]];
				this.floorAltHighlights[i] = new short[altCounts[i]];
				counts[i] = 0;
				altCounts[i] = 0;
			}

			for(int i = 0; i < children.length; ++i) {
				if (children[i].type == 2 && this.destinations[children[i].code].index < this.levels.length) {
					short floor = this.destinations[children[i].code].index;
					if (this.destinations[children[i].code].kind == 0) {
						this.floorHighlights[floor][counts[floor]] = this.destinations[children[i].code].count;
						++counts[floor];
					} else {
						this.floorAltHighlights[floor][altCounts[floor]] = this.destinations[children[i].code].count;
						++altCounts[floor];
					}
				}
			}

			System.gc();
			// Returns the first child's code whether or not that child was highlighted.
			return children[0].code;
		}

		this.clearHighlight();
		return -1;
	}

	/**
	 * Follows path plus target the same way routeWithPath does. Returns true only when a step
	 * lands on a type 2 node; ending on a category, or taking a bad step, gives false.
	 */
	public final boolean isReachable(short[] path, short target) {
		if (target > -1) {
			int length = 0;
			if (path != null) {
				length = path.length;
			}

			short[] fullPath = new short[length + 1];
			int position = 0;
			if (path != null) {
				for(; position < path.length; ++position) {
					fullPath[position] = path[position];
				}
			}

			fullPath[position] = target;
			TreeNode node = this.categories;

			for(int i = 0; i < fullPath.length; ++i) {
				TreeNode[] children;
				if ((children = node.getChildren()) == null || fullPath[i] >= children.length) {
					return false;
				}

				if (children[fullPath[i]].type == 2) {
					return true;
				}

				node = children[fullPath[i]];
			}
		}

		return false;
	}

	public final NamedEntry getObject(short index) {
		return index > -1 && index < this.destinations.length ? this.destinations[index] : null;
	}

	/**
	 * Hides the route by zeroing pathLength; routeNodes keeps its old contents.
	 */
	public final void clearRoute() {
		this.queueLength = 0;
		this.pathLength = 0;
	}

	/**
	 * True only for a positive cost. A cost of 0, like a failed search, gives false; the search's
	 * route remains in routeNodes either way.
	 */
	public final boolean route(short from, short to) {
		long cost = -1L;
		if (from > -1 && from < this.destinations.length && to > -1 && to < this.destinations.length) {
			cost = this.shortestPathCost(this.destinations[from], this.destinations[to]);
		}

		if (cost > 0L) {
			return true;
		}

		return false;
	}

	/**
	 * Counts and then fills destinations that have a parent of type 103. A destination with two
	 * such parents appears twice, and the two passes agree on this.
	 */
	public final NamedEntry[] findByCategory(short category) {
		int count = 0;

		for(int i = 0; i < this.destinations.length; ++i) {
			TreeNode[] parents;
			if ((parents = this.destinations[i].getParents()) != null) {
				for(int j = 0; j < parents.length; ++j) {
					if (parents[j].type == 103) {
						++count;
					}
				}
			}
		}

		NamedEntry[] result = new NamedEntry[count];
		int position = 0;

		for(int i = 0; i < this.destinations.length; ++i) {
			TreeNode[] parents;
			if ((parents = this.destinations[i].getParents()) != null) {
				for(int j = 0; j < parents.length; ++j) {
					if (parents[j].type == 103) {
						result[position] = this.destinations[i];
						++position;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Searches from the start to every destination under a parent of the given type and keeps the
	 * cheapest cost below 1000000. Ties keep the earlier destination because the test is strictly
	 * less. from must be a valid destination index.
	 */
	public final boolean routeToCategory(short from, short type) {
		long best = 1000000L;
		int bestIndex = -1;

		for(int i = 0; i < this.destinations.length; ++i) {
			TreeNode[] parents;
			if ((parents = this.destinations[i].getParents()) != null) {
				for(int j = 0; j < parents.length; ++j) {
					long cost;
					if (parents[j].type == type && (cost = this.shortestPathCost(this.destinations[from], this.destinations[i])) > -1L && cost < best) {
						bestIndex = i;
						best = cost;
					}
				}
			}
		}

		if (bestIndex > -1) {
			// Reruns the search for the winner so that routeNodes and pathLength hold its route
			// rather than the last one tried.
			this.shortestPathCost(this.destinations[from], this.destinations[bestIndex]);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shortest path between the graph nodes linked to two destinations. Returns -1 when either
	 * entry is null, either link is negative, start equals goal, or the goal is unreachable. On
	 * success routeNodes[0..pathLength) holds the route from goal back toward start, and the result
	 * is the sum of the accumulated distances of those nodes, not the length of the route.
	 */
	private long shortestPathCost(NamedEntry from, NamedEntry to) {
		if (from != null && to != null) {
			// Each destination's graph node is found through links at the position given by
			// getIndex.
			short start = from.links[from.getIndex()];
			short goal = to.links[to.getIndex()];
			if (start >= 0 && goal >= 0) {
				// The reset runs before the start == goal check, so even that case clears earlier
				// search state.
				for(int i = 0; i < this.graphNodes.length; ++i) {
					this.graphNodes[i].setStatus((byte)0);
					this.graphNodes[i].setDistance(2000000000);
					this.graphNodes[i].setPrevious((short)-1);
				}

				if (start == goal) {
					this.pathLength = 0;
					return -1L;
				}

				// queue is the priority queue of node ids; queueLength is its size, and
				// the top entry is at queueLength - 1.
				this.queueLength = 1;
				this.queue[0] = start;
				this.graphNodes[start].setDistance(0);
				boolean notFound = true;
				int visited = 0;

				// The loop runs until every node has been marked visited or the queue is empty, as it
				// is when some nodes cannot be reached, not until the goal is popped, so a found goal
				// does not end the search early.
				while (visited < this.graphNodes.length && this.queueLength > 0) {
					short current;
					// Pops the top entry, which has the smallest distance among queued entries. A
					// node can be queued more than once; a later copy is popped and relaxed again
					// with its current distance.
					if ((current = this.queue[this.queueLength - 1]) == goal) {
						notFound = false;
					}

					--this.queueLength;
					GraphNode node;
					short[] neighbours = (node = this.graphNodes[current]).indices;

					for(int i = 0; i < neighbours.length; ++i) {
						int candidate;
						// Only neighbours with status 0 are relaxed. A node already popped has
						// status 1 and never changes again.
						if (this.graphNodes[neighbours[i]].getStatus() == 0 && (candidate = node.getDistance() + node.values[i]) < this.graphNodes[neighbours[i]].getDistance()) {
							this.graphNodes[neighbours[i]].setDistance(candidate);
							this.graphNodes[neighbours[i]].setPrevious(current);
							short neighbour = neighbours[i];
							// keep the queue ordered so that the nearest node is on top
							int k;
							// Insertion sort from the top: larger distances move deeper, so the
							// smallest distance stays at queueLength - 1. Example: queue distances
							// [9, 5, 2] with candidate 4 gives [9, 5, 4, 2].
							for(k = this.queueLength - 1; k > -1 && candidate > this.graphNodes[this.queue[k]].getDistance(); --k) {
								this.queue[k + 1] = this.queue[k];
							}

							this.queue[k + 1] = neighbour;
							++this.queueLength;
						}
					}

					// Counts a node as visited only on its first pop, so duplicate pops do not
					// advance visited.
					if (node.getStatus() != 1) {
						node.setStatus((byte)1);
						++visited;
					}
				}

				// Walks back through previous links from goal to start, marking nodes status 2.
				// While the walk is still on nodes linked to the target, each step overwrites the
				// last slot. Afterwards, trailing nodes linked to the start entry are dropped. For
				// example, for A-B-C-H-G, with from linked to A and B and to linked to G and H,
				// the route becomes H, C, B.
				if (!notFound) {
					short step = goal;
					this.pathLength = 0;
					boolean leftTarget = false;
					this.routeNodes[this.pathLength] = step;
					++this.pathLength;

					while (step != start) {
						this.graphNodes[step].setStatus((byte)2);
						step = this.graphNodes[step].getPrevious();
						if (!leftTarget) {
							if (to.hasLink(step)) {
								--this.pathLength;
							} else {
								leftTarget = true;
							}
						}

						this.routeNodes[this.pathLength] = step;
						++this.pathLength;
					}

					if (this.pathLength > 1) {
						while (from.hasLink(this.routeNodes[this.pathLength - 2])) {
							--this.pathLength;
						}
					}

					// Sums each kept node's distance from the start; for example, distances 7, 4
					// and 2 give 13.
					long cost = 0L;

					for(int i = 0; i < this.pathLength; ++i) {
						cost += this.graphNodes[this.routeNodes[i]].getDistance();
					}

					return cost;
				}

				// Reached when the queue empties before the goal is popped.
				this.pathLength = 0;
				return -1L;
			}

			return -1L;
		}

		return -1L;
	}
}
