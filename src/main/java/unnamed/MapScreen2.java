/*
 * Runs a multi-screen map navigation interface as one state machine keyed by the short field
 * state. The constructor builds and lays out every list, grid, text box and ticker once. After
 * that, update, paint, keyPressed and keyReleased each switch on state to animate, draw or route
 * input to the widget the current screen owns. Key handlers change screens by assigning state, and
 * set returnState where a later Back must find its way home. Most paths that end on the map run
 * the same steps under the object's monitor: resetSelection, releaseMenuIcons, zoom, centre,
 * invalidate and finally state 1. Because update and paint take that same monitor, a frame never
 * sees a half-finished jump.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.symetix.mobile.NavCanvas;
import com.symetix.mobile.ScreenTables;

/**
 * The cell painters built in the constructor receive this instance and read its private widgets
 * and ids through the static accessors at the end of the class.
 */
public final class MapScreen2 {
    /**
     * Raw keypad choice from the last Select in state 2, stored before it is remapped. The
     * option-list screens 5, 11 and 12 use it directly as an index into app.resources for their
     * title, so only choices 0 to 3 and 6, which lead to those screens, are ever drawn this way.
     */
    private int lastSelection = 0;
    /**
     * Current screen. 1 is the map, 2 the keypad start screen, 3 the six-item menu and 4 the
     * object action panel. 5, 11 and 12 are option lists and 6, 7, 9 and 10 are searchable object
     * lists. 8 is the two-end route grid, 13 the deal list, 14 the name panel, 16 the floor list
     * and 17 one deal's text.
     */
    private short state;
    /**
     * Screen that Back returns to from states 8, 11 and 12 and from the search lists 6 and 7. It
     * is written by states 1, 2, 3, 4 and 14 before they open one of those screens.
     */
    private short returnState;
    /**
     * Owning canvas. It supplies the fonts, the resource text table indexed throughout, the
     * app-wide state that gates the deal and info screens, stop requests and the saved name.
     */
    public final NavCanvas app;
    /**
     * Map renderer. Its view field is the map model used for lookups, routing and floors, and
     * getMap gives the viewport that panning, zoom and centring act on.
     */
    private final MapScreen mapView;
    /**
     * Shared by the search lists 6, 7, 9 and 10, and cleared each time one of them is opened.
     * Whenever its text changes, poiMenu is re-filtered with it.
     */
    private final MultiTapInput searchField;
    /**
     * Name field of state 14. It is edited only while editing is true, and its text is what gets
     * saved through app.setSavedName or looked up by name.
     */
    private final MultiTapInput parkingField;
    /**
     * Fixed six-item menu of state 3, labelled with resources 9 to 14 in the constructor.
     */
    private Palette mainMenu;
    /**
     * Object list of the search screens. It is also handed to MapScreen at construction, so both
     * work on the same instance.
     */
    private Palette poiMenu;
    /**
     * List of the option screens 5, 11 and 12. It is refilled by loadCategory, loadDestinations or
     * routeWithPath before those screens show it.
     */
    private Palette optionMenu;
    /**
     * Floor list of state 16, also handed to MapScreen at construction. Its selected id is what
     * loadFloor receives.
     */
    private Palette floorMenu;
    /**
     * Deal list of state 13, built from entries by refreshEntries.
     */
    private Palette dealMenu;
    /**
     * Scrolling long text of the deal opened in state 17.
     */
    private ScrollBar dealText;
    /**
     * Text of the action panel in state 4. It is filled by showInfo and scrolled only while
     * infoFocused is true.
     */
    private ScrollBar infoBox;
    /**
     * Assigned by other code. refreshEntries and states 13 and 17 index it, and state 17 reads
     * entries[selectedIndex], so it must be set whenever the deal list is shown with items.
     */
    public SpamEntry[] entries;
    /**
     * Start-screen grid of state 2. Its choices 0 to 8 pick the next screen in keyPressed.
     */
    private SpinWheel keypad;
    /**
     * Two-row grid of state 8. Row 0 leads to picking the route start (state 9) and row 1 to
     * picking the route end (state 10).
     */
    private SpinWheel choiceGrid;
    /**
     * Row grid of state 14. Its scroll offset, read as a row number 0 to 4, decides what Select
     * does there.
     */
    private SpinWheel settingsPanel;
    /**
     * Row grid of state 4. Its scroll offset 1 toggles info focus, and offsets 2 to 4 act on
     * pendingDestinationId.
     */
    private SpinWheel actionPanel;
    /**
     * True while keys in state 14 edit parkingField instead of moving settingsPanel. Select on row
     * 0 toggles it, but only when no name is saved.
     */
    private boolean editing;
    /**
     * Shows the boxed message over state 14 after a name lookup fails. The next key press of any
     * kind only hides it.
     */
    private boolean showMessage;
    /**
     * In state 4, true when keys scroll infoBox instead of moving actionPanel.
     */
    private boolean infoFocused;
    /**
     * In state 8, shows the boxed message after routing fails. While it is set, only Select does
     * anything, and Select just hides it.
     */
    private boolean overlayVisible;
    /**
     * When true, every key in state 8 reaches choiceGrid. Otherwise only Select or 5 does. Menu
     * item 1 sets it and keypad choice 7 clears it, and the other ways into state 8 keep whatever
     * value it already has.
     */
    private boolean autoSelect;
    /**
     * Category code for routing from the start to a category rather than to one object; -1 selects
     * routing between two objects. It is 103 after keypad choice 7, or after picking a route end
     * whose only parent node has type 103.
     */
    private short pendingCode;
    /**
     * Object currently described on the map; code -1 means none. Its shortData is the map title
     * line, and longData, when present, is a second small-font line.
     */
    private GlyphData destination;
    /**
     * Scrolls the title text of the map and of the search lists. Each start call takes the text
     * width and a viewport of panelWidth - 8.
     */
    private CountdownTimer titleTicker;
    /**
     * Scrolls destination.longData on the map, looping with a gap of ten character spacings.
     */
    private CountdownTimer detailTicker;
    /**
     * Scrolls the selected label under the title of the option screens, looping like detailTicker.
     */
    private CountdownTimer labelTicker;
    /**
     * The four held flags are set by direction keys or 2, 4, 6 and 8 on the map and cleared by
     * their release there. update pans once per frame for each flag that is set.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean dirty;
    /**
     * Drawn beside the map area as zoom markers, at the right edge above and below the vertical
     * middle.
     */
    private Image plusIcon;
    private Image minusIcon;
    /**
     * Nine keypad icons, read by the painters through getMenuIcons. They are dropped by
     * releaseMenuIcons whenever the keypad is left for the map.
     */
    private Image[] menuIcons;
    /**
     * Loaded inside a try whose exception is ignored, so one or both slots may stay null.
     */
    private Image[] pinIcons;
    /**
     * Equal to the screen width passed to the constructor. The two names are used side by side.
     */
    private final int panelWidth;
    /**
     * Height of the map area between the top bar and the bottom bar.
     */
    private final int mapHeight;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Top of the bottom soft-key bar, the screen height minus itemHeightSmall. For example, a
     * 320-pixel screen with a 20-pixel bar gives 300.
     */
    private final short barY;
    /**
     * Widths of fixed soft-key labels, measured once in the constructor. They are used to
     * right-align or centre those labels on the bottom bar.
     */
    private final short rightIconWidth;
    private final short centerIconWidth;
    private final short endIconWidth;
    private final short altEndIconWidth;
    /**
     * Names the map directory used by MapScreen and by showInfo's descriptor path.
     */
    public String mapName;
    /**
     * Index into every ScreenTables array, and passed to every image load, so all sizes follow the
     * chosen resolution.
     */
    private int resolutionIndex;
    /**
     * Route ends; -1 means unset. The start label is drawn, and softKey1 starts routing in state
     * 8, only when both are above -1.
     */
    private short originId;
    private short destinationId;
    /**
     * Deal picked in state 13 and read again by state 17.
     */
    private short selectedIndex;
    /**
     * When non-empty it is painted over every screen. State 16 sets it when a floor fails to load
     * and clears it after one loads.
     */
    private String errorText;
    public String extraText;
    /**
     * Copied from destination.code by showInfo. Rows 2, 3 and 4 of the action panel act on this
     * id.
     */
    public short pendingDestinationId;

    /**
     * Builds every screen's widgets and lays them out for the given resolution, then opens on the
     * keypad screen with its centre cell selected. resolution must be a valid index into all the
     * ScreenTables arrays used here.
     */
    public MapScreen2(NavCanvas canvas, int width, int height, int resolution, String name) throws IOException {
        this.entries = null;
        this.dirty = false;
        this.app = canvas;
        this.resolutionIndex = resolution;
        this.mapName = name;
        this.screenWidth = width;
        this.screenHeight = height;
        // Must exist before loadMenuIcons fills it. Its nine slots match the nine painters bound
        // in bindKeypad.
        this.menuIcons = new Image[9];
        this.loadMenuIcons();
        this.plusIcon = NavCanvas.loadImage(resolution, "plus.png");
        this.minusIcon = NavCanvas.loadImage(resolution, "minus.png");
        try {
            this.pinIcons = new Image[2];
            this.pinIcons[0] = NavCanvas.loadImage(resolution, "item_pin_red.png");
            this.pinIcons[1] = NavCanvas.loadImage(resolution, "item_pin_blue.png");
        } catch (Exception ignored) {
            // pin icons are optional
        }

        // Every soft-key label is drawn at this y.
        this.barY = (short)(height - ScreenTables.itemHeightSmall[resolution]);
        // The map area is the screen minus the top bar (slotHeight) and the bottom bar. For
        // example, 320 - (20 + 20) gives 280.
        int viewHeight = height - (ScreenTables.slotHeight[resolution] + ScreenTables.itemHeightSmall[resolution]);
        this.panelWidth = width;
        this.mapHeight = viewHeight;
        // Opens on the keypad start screen, the same state the map's softKey1 returns to.
        this.state = 2;
        this.mainMenu = new Palette(ScreenTables.menuRowHeights[resolution]);
        this.mainMenu.setFonts(canvas.mainFont, canvas.mainFont);
        // Six labels give the six items that the state 3 Select handler branches on, indices 0 to
        // 5.
        byte[][] menuLabels = new byte[][]{canvas.resources[9], canvas.resources[10], canvas.resources[11], canvas.resources[12], canvas.resources[13], canvas.resources[14]};
        this.mainMenu.accept(menuLabels, null, null, null, null, 0);
        this.searchField = new MultiTapInput(500, 800);
        this.searchField.addStyle(Widget.TYPE_BORDERED);
        this.poiMenu = new Palette(ScreenTables.menuRowHeights[resolution]);
        this.poiMenu.setFonts(canvas.mainFont, canvas.mainFont);
        this.optionMenu = new Palette(ScreenTables.menuRowHeights[resolution]);
        this.optionMenu.setFonts(canvas.mainFont, canvas.mainFont);
        this.floorMenu = new Palette(ScreenTables.menuRowHeights[resolution]);
        this.floorMenu.setFonts(canvas.mainFont, canvas.mainFont);
        this.dealMenu = new Palette(ScreenTables.menuRowHeights[resolution]);
        this.dealMenu.setFonts(canvas.mainFont, canvas.mainFont);
        this.dealText = new ScrollBar(canvas.mainFont);
        this.infoBox = new ScrollBar(canvas.mainFont);
        this.parkingField = new MultiTapInput(500, 800);
        this.parkingField.addStyle(Widget.TYPE_BORDERED);
        this.parkingField.setFont(canvas.mainFont);
        this.parkingField.setPadding(10);
        // The label widths are measured once, so later soft-key labels are placed without
        // measuring again on every frame.
        this.rightIconWidth = (short)canvas.mainFont.measure(canvas.resources[19]);
        this.centerIconWidth = (short)canvas.mainFont.measure(canvas.resources[15]);
        this.endIconWidth = (short)canvas.mainFont.measure(canvas.resources[24]);
        this.altEndIconWidth = (short)canvas.mainFont.measure(canvas.resources[30]);
        // Map data is read from the directory /maps/<name>/. poiMenu, floorMenu and this screen
        // are handed over, so MapScreen works on the same list instances this class paints and
        // updates.
        this.mapView = new MapScreen(width, viewHeight, 100, 100, 100, 5, 5, 5, 1, 1, "/maps/" + name + "/", this.poiMenu, this.floorMenu, this);
        // The same starting centre is applied again after a floor loads in state 16.
        this.mapView.getMap().centerOn(1000, 400);
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        // The menu fills the area between the top bar and the bottom bar, the same box as
        // optionMenu and floorMenu.
        this.mainMenu.setBounds(0, ScreenTables.slotHeight[resolution], this.panelWidth, viewHeight, ScreenTables.scrollBarWidths[resolution], ScreenTables.textPaddings[resolution]);
        this.mainMenu.setColors(8026232, 16753207, 8026232, 4933960);
        this.mainMenu.setDuration(800);
        this.mainMenu.setCycleStep(30);
        this.mainMenu.setRepeatDelay(500);
        this.mainMenu.setRepeatRate(8);
        this.searchField.setFont(canvas.mainFont);
        // The field sits 10 pixels in from both sides, just under the title line, above poiMenu.
        this.searchField.setBounds(10, 14, this.panelWidth - 20, 14);
        this.searchField.setPadding(10);
        // The object list starts below itemHeightLarge, leaving room for the title and
        // searchField, and ends at the bottom bar.
        this.poiMenu.setBounds(0, ScreenTables.itemHeightLarge[resolution], this.panelWidth, height - ScreenTables.itemHeightLarge[resolution] - ScreenTables.itemHeightSmall[resolution], ScreenTables.scrollBarWidths[resolution], ScreenTables.textPaddings[resolution]);
        this.poiMenu.setColors(8026232, 16753207, 8026232, 4933960);
        this.poiMenu.setDuration(800);
        this.poiMenu.setCycleStep(30);
        this.poiMenu.setRepeatDelay(500);
        this.poiMenu.setRepeatRate(8);
        this.optionMenu.setBounds(0, ScreenTables.slotHeight[resolution], this.panelWidth, viewHeight, ScreenTables.scrollBarWidths[resolution], ScreenTables.textPaddings[resolution]);
        this.optionMenu.setColors(8026232, 16753207, 8026232, 4933960);
        this.optionMenu.setDuration(800);
        this.optionMenu.setCycleStep(30);
        this.optionMenu.setRepeatDelay(500);
        this.optionMenu.setRepeatRate(8);
        this.optionMenu.requestLayout(true);
        this.floorMenu.setBounds(0, ScreenTables.slotHeight[resolution], this.panelWidth, viewHeight, ScreenTables.scrollBarWidths[resolution], ScreenTables.textPaddings[resolution]);
        this.floorMenu.setColors(8026232, 16753207, 8026232, 4933960);
        this.floorMenu.setDuration(800);
        this.floorMenu.setCycleStep(30);
        this.floorMenu.setRepeatDelay(500);
        this.floorMenu.setRepeatRate(8);
        this.floorMenu.requestLayout(true);
        // The computed height equals viewHeight: the screen height minus both bars.
        this.dealMenu.setBounds(0, ScreenTables.slotHeight[resolution], this.panelWidth, height - ScreenTables.slotHeight[resolution] - ScreenTables.itemHeightSmall[resolution], ScreenTables.scrollBarWidths[resolution], ScreenTables.textPaddings[resolution]);
        this.dealMenu.setColors(8026232, 16753207, 8026232, 4933960);
        this.dealMenu.setDuration(800);
        this.dealMenu.setCycleStep(30);
        this.dealMenu.setRepeatDelay(500);
        this.dealMenu.setRepeatRate(8);
        // The text box starts below the three lines that state 17 gives the deal summary, with a
        // spacing margin around it. For example, with width 240 and spacing 4, x is 4 and the
        // width is 240 - 8 = 232.
        this.dealText.setBounds(ScreenTables.spacingSteps[resolution], ScreenTables.slotHeight[resolution] + canvas.mainFont.lineHeight * 3 + ScreenTables.spacingSteps[resolution], this.panelWidth - (ScreenTables.spacingSteps[resolution] << 1), height - ScreenTables.slotHeight[resolution] - ScreenTables.itemHeightSmall[resolution] - canvas.mainFont.lineHeight * 3 - (ScreenTables.spacingSteps[resolution] << 1), ScreenTables.scrollBarWidths[resolution], ScreenTables.textPaddings[resolution], ScreenTables.textInsets[resolution]);
        this.dealText.setColors(8026232, 8026232, 4933960);
        this.dealText.resetRepeatDelay(500);
        this.dealText.setScrollSpeed(8);
        this.infoBox.setColors(8026232, 8026232, 4933960);
        this.infoBox.resetRepeatDelay(500);
        this.infoBox.setScrollSpeed(8);
        // One entry per keypad row. cellSizes below gives each row its own cells.
        int[] rowSizes = new int[]{1, 1, 1};
        int[][] cellSizes;
        int row;
        int columns;
        // With high memory the keypad is a full 3 by 3 grid. Otherwise the third row gets two
        // cells.
        if(canvas.highMemory) {
            cellSizes = new int[3][3];

            for(row = 0; row < 3; ++row) {
                for(columns = 0; columns < 3; ++columns) {
                    cellSizes[row][columns] = 1;
                }
            }
        } else {
            // the last keypad row has only two cells
            cellSizes = new int[3][];

            for(row = 0; row < 3; ++row) {
                columns = 3;
                if(row == 2) {
                    columns = 2;
                }

                cellSizes[row] = new int[columns];

                for(int column = 0; column < columns; ++column) {
                    cellSizes[row][column] = 1;
                }
            }
        }

        this.keypad = new SpinWheel(rowSizes, cellSizes, Widget.TYPE_FILLED | Widget.TYPE_BORDERED, 500, 5);
        // When the area between the bars is taller than the screen is wide, the keypad is a square
        // of side screenWidth, pushed down by one top-bar height. For example, width 240, height
        // 320 and bars of 20 give y = 320 - 20 - 20 - 240 = 40, so the square spans rows 40 to
        // 280. Otherwise it fills from the top bar to 20 pixels above the bottom bar.
        if(this.screenWidth < this.screenHeight - ScreenTables.slotHeight[resolution] - ScreenTables.itemHeightSmall[resolution]) {
            this.keypad.setBounds(0, this.screenHeight - ScreenTables.itemHeightSmall[resolution] - ScreenTables.slotHeight[resolution] - this.screenWidth, this.screenWidth, this.screenWidth);
        } else {
            this.keypad.setBounds(0, ScreenTables.slotHeight[resolution], this.screenWidth, this.screenHeight - ScreenTables.slotHeight[resolution] - ScreenTables.itemHeightSmall[resolution] - 20);
        }

        this.keypad.addStyle(Widget.TYPE_BORDERED);
        this.keypad.resetFillColor(0);
        // Painters are bound after the keypad has its bounds.
        this.bindKeypad();
        // Two rows of one cell each, which keyPressed reads back as row 0 or row 1.
        this.choiceGrid = new SpinWheel(new int[]{1, 1}, new int[][]{new int[]{1}, new int[]{1}}, Widget.TYPE_FILLED | Widget.TYPE_BORDERED, 500, 5);
        this.choiceGrid.addStyle(Widget.TYPE_FILLED | Widget.TYPE_BORDERED);
        this.choiceGrid.setBounds(0, ScreenTables.slotHeight[resolution], this.screenWidth, this.screenHeight - ScreenTables.slotHeight[resolution] - ScreenTables.itemHeightSmall[resolution]);
        this.choiceGrid.setCellPainter(0, 0, new HealthBarPainter(this));
        this.choiceGrid.setCellPainter(0, 1, new ManaBarPainter(this));
        // Four rows, the last holding two cells. Painters are bound to the four first cells and to
        // the second cell of the last row.
        this.settingsPanel = new SpinWheel(new int[]{2, 1, 1, 1}, new int[][]{new int[]{1}, new int[]{1}, new int[]{1}, {1, 1}}, Widget.TYPE_FILLED, 500, 5);
        this.settingsPanel.addStyle(Widget.TYPE_FILLED);
        this.settingsPanel.setBounds(0, ScreenTables.headerHeight[resolution], this.screenWidth, this.screenHeight - ScreenTables.headerHeight[resolution] - ScreenTables.itemHeightSmall[resolution]);
        this.settingsPanel.setCellPainter(0, 0, new TimerPainter(this));
        this.settingsPanel.setCellPainter(0, 1, new LabelPainter(this));
        this.settingsPanel.setCellPainter(0, 2, new SliderPainter(this));
        this.settingsPanel.setCellPainter(0, 3, new MiddleProgressBar(this));
        this.settingsPanel.setCellPainter(1, 3, new LeftProgressBar(this));
        // Same shape as settingsPanel, with the second row weighted 3 instead of the first row
        // weighted 2.
        this.actionPanel = new SpinWheel(new int[]{1, 3, 1, 1}, new int[][]{new int[]{1}, new int[]{1}, new int[]{1}, {1, 1}}, Widget.TYPE_FILLED, 500, 5);
        this.actionPanel.addStyle(Widget.TYPE_FILLED);
        this.actionPanel.setBounds(0, ScreenTables.headerHeight[resolution], this.screenWidth, this.screenHeight - ScreenTables.headerHeight[resolution] - ScreenTables.itemHeightSmall[resolution]);
        this.actionPanel.setFirstCellFlag(0, 0, false);
        this.actionPanel.setCellPainter(0, 0, new BoardPainter(this));
        this.actionPanel.setCellPainter(0, 1, new SelectionFrame(this));
        this.actionPanel.setCellPainter(0, 2, new WideProgressBar(this));
        this.actionPanel.setCellPainter(0, 3, new StateBarAltItem(this));
        this.actionPanel.setCellPainter(1, 3, new StateBarItem(this));
        // A placeholder with code -1, so update, paint and setDestination can read destination
        // without null checks before any object is described.
        this.destination = new GlyphData((short)-1, null, null, (byte)-1);
        this.titleTicker = new CountdownTimer();
        this.titleTicker.setRate(30);
        this.titleTicker.setDelay(500);
        this.detailTicker = new CountdownTimer();
        this.detailTicker.setRate(30);
        this.detailTicker.setDelay(500);
        this.detailTicker.setLooping(true);
        // Looping tickers pad their cycle by ten small-font character spacings.
        this.detailTicker.setExtra(canvas.smallFont.charSpacing * 10);
        this.labelTicker = new CountdownTimer();
        this.labelTicker.setRate(30);
        this.labelTicker.setDelay(500);
        this.labelTicker.setLooping(true);
        this.labelTicker.setExtra(canvas.smallFont.charSpacing * 10);
        // No route ends are picked when the screen opens.
        this.originId = -1;
        this.destinationId = -1;
        // The centre cell is preselected, as it is again whenever the map's softKey1 reopens the
        // keypad.
        this.keypad.setSelection(1, 1);
    }

    /**
     * Gives each cell of the 3 by 3 grid its own painter, told its column and row. The nine cells
     * line up with the nine menuIcons slots.
     */
    private void bindKeypad() {
        for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 3; ++column) {
                this.keypad.setCellPainter(row, column, new ItemSlotPainter(this, column, row));
            }
        }

    }

    /**
     * Advances only the current screen's animation, holding the same monitor as paint. time is
     * passed unchanged to every widget and ticker. State 8 and any value not listed fall to
     * default and animate nothing.
     */
    public final void update(long time) {
        synchronized(this) {
            switch(this.state) {
            case 1:
                if(this.leftHeld) {
                    this.mapView.getMap().panLeft(time);
                }

                if(this.rightHeld) {
                    this.mapView.getMap().panRight(time);
                }

                if(this.upHeld) {
                    this.mapView.getMap().panUp(time);
                }

                if(this.downHeld) {
                    this.mapView.getMap().panDown(time);
                }

                // An axis stops only when neither of its keys is held. With both keys of a pair
                // down, both pan calls run every frame.
                if(!this.leftHeld && !this.rightHeld) {
                    this.mapView.getMap().stopHorizontal();
                }

                if(!this.downHeld && !this.upHeld) {
                    this.mapView.getMap().stopVertical();
                }

                // Tickers run only while some object is described. The detail ticker also needs
                // longData.
                if(this.destination.code > -1) {
                    this.titleTicker.update(time);
                    if(this.destination.longData != null) {
                        this.detailTicker.update(time);
                    }
                }

                // Re-picks the object nearest the view on every frame. setDestination ignores a
                // result with the same code, so tickers restart only when a different object comes
                // into range.
                this.resetSelection((short)-1);
                break;
            case 2:
                this.keypad.tick(time);
                break;
            case 3:
                this.mainMenu.update(time);
                break;
            case 4:
                this.actionPanel.tick(time);
                break;
            case 5:
            case 11:
            case 12:
                this.optionMenu.update(time);
                this.labelTicker.update(time);
                break;
            case 6:
            case 7:
            case 9:
            case 10:
                // When poll returns true, the filter is re-applied with the field's current text,
                // so the list follows typing between key presses.
                if(this.searchField.poll()) {
                    this.poiMenu.setFilter(this.searchField.getText());
                }

                this.poiMenu.update(time);
                this.titleTicker.update(time);
                break;
            case 13:
                // The deal list animates only while app.state is 2, matching paint and keyPressed,
                // which show a message instead in every other app state.
                if(this.app.state == 2) {
                    this.dealMenu.update(time);
                }
                break;
            case 14:
                // The name field is polled only while it is being edited.
                if(this.editing) {
                    this.parkingField.poll();
                }
                break;
            case 16:
                this.floorMenu.update(time);
                break;
            case 17:
                if(this.infoFocused) {
                    this.dealText.update(time);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws the whole frame for the current screen under the same monitor as update. Each branch
     * resets the clip, paints its background, title, widget and bottom soft-key bar, and the error
     * box is drawn last over whichever branch ran.
     */
    public final void paint(Graphics graphics) {
        synchronized(this) {
            graphics.setColor(0);
            if(this.state == 1) {
                // On the map, both bars and their labels are drawn first, over the full screen.
                // The clip is narrowed to the map area only afterwards.
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(4933960);
                graphics.fillRect(0, 0, this.panelWidth, ScreenTables.slotHeight[this.resolutionIndex]);
                graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[18], false, 0, graphics);
                // The right label is right-aligned one pixel from the edge using its pre-measured
                // width.
                this.app.mainFont.draw(this.panelWidth - this.rightIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[19], false, 0, graphics);
                if(this.destination.code > -1) {
                    // The centre label appears only for a described object that passes
                    // hasDestination, the same test that lets Select open the action panel.
                    if(this.hasDestination()) {
                        this.app.mainFont.draw((this.panelWidth - (short)this.app.mainFont.measure(this.app.resources[20])) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[20], false, 0, graphics);
                    }

                    // The title scrolls by titleTicker, and the optional detail line is drawn 13
                    // pixels lower in the small font.
                    this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, this.titleTicker.getSeconds(), 0, false, 0, false, false, 0, this.destination.shortData, false, 0, graphics);
                    if(this.destination.longData != null) {
                        this.app.smallFont.draw(4, 13, 0, 0, this.panelWidth - 8, (byte)0, 0, this.detailTicker.getSeconds(), 0, false, 0, false, this.detailTicker.isOverTarget(), 10, this.destination.longData, false, 0, graphics);
                    }
                }

                // Clipping to the map area keeps the map render from drawing over the two bars
                // painted above.
                graphics.setClip(0, ScreenTables.slotHeight[this.resolutionIndex], this.panelWidth, this.mapHeight);
                // The map is rendered offset down by the top-bar height.
                this.mapView.render(graphics, 40L, ScreenTables.slotHeight[this.resolutionIndex]);
                graphics.setColor(16777215);
                // A 4-pixel marker is centred in the map area. For example, panelWidth 240,
                // mapHeight 280 and slotHeight 20 put it at x 118, y 158.
                graphics.fillRect((this.panelWidth - 4) / 2, (this.mapHeight - 4) / 2 + ScreenTables.slotHeight[this.resolutionIndex], 4, 4);
                graphics.setColor(0);
                graphics.drawRect((this.panelWidth - 4) / 2, (this.mapHeight - 4) / 2 + ScreenTables.slotHeight[this.resolutionIndex], 4, 4);
                // Both icons sit one column width from the right edge. Plus ends a row height
                // above the vertical middle, and minus starts one gap below it.
                graphics.drawImage(this.plusIcon, this.panelWidth - ScreenTables.columnWidths[this.resolutionIndex], this.mapHeight / 2 - ScreenTables.rowHeights[this.resolutionIndex] + ScreenTables.slotHeight[this.resolutionIndex], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.minusIcon, this.panelWidth - ScreenTables.columnWidths[this.resolutionIndex], this.mapHeight / 2 + ScreenTables.gapSizes[this.resolutionIndex] + ScreenTables.slotHeight[this.resolutionIndex], Graphics.TOP | Graphics.LEFT);
            } else if(this.state == 8) {
                graphics.setColor(0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(4933960);
                graphics.fillRect(0, 0, this.panelWidth, ScreenTables.slotHeight[this.resolutionIndex]);
                this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[10], false, 0, graphics);
                this.choiceGrid.paint(graphics);
                graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                // While the failure box is up, only the centre label is shown. The left start
                // label also needs both route ends set, matching the softKey1 test in keyPressed.
                if(!this.overlayVisible) {
                    this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                    if(this.originId > -1 && this.destinationId > -1) {
                        this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[25], false, 0, graphics);
                    }
                }

                if(this.overlayVisible) {
                    // The box is inset 20 pixels on every side of the area between the bars.
                    graphics.fillRect(20, ScreenTables.slotHeight[this.resolutionIndex] + 20, this.panelWidth - 40, this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(20, ScreenTables.slotHeight[this.resolutionIndex] + 20, this.panelWidth - 40, this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40);
                    // The message is centred vertically for two lines: y = top + 20 + (box height
                    // - 2 * lineHeight) / 2. For example, a box 200 high with 16-pixel lines
                    // starts the text 84 pixels below its top edge.
                    this.app.mainFont.drawText(20, ScreenTables.slotHeight[this.resolutionIndex] + 20 + (this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40 - (this.app.mainFont.lineHeight << 1)) / 2, this.panelWidth - 40, 0, this.panelWidth - 40, (byte)1, 0, 0, this.app.resources[54], graphics);
                }
            } else if(this.state == 14) {
                graphics.setColor(0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(4933960);
                graphics.fillRect(0, 0, this.panelWidth, ScreenTables.headerHeight[this.resolutionIndex]);
                this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[8], false, 0, graphics);
                // With skipLastLevel set, the panel is replaced by resources[68] and a right
                // label, and keyPressed ignores the panel's keys.
                if(!this.mapView.view.skipLastLevel) {
                    this.settingsPanel.paint(graphics);
                    graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                    // The centre label is resources[52] only on row 0 with no editing and no
                    // message up. Otherwise it is the usual resources[15].
                    if(!this.editing && this.settingsPanel.getScrollOffset() == 0 && !this.showMessage) {
                        this.app.mainFont.draw((this.panelWidth - this.app.mainFont.measure(this.app.resources[52])) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[52], false, 0, graphics);
                    } else {
                        this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                    }

                    if(!this.showMessage) {
                        // While editing, the right label becomes resources[30], the same label the
                        // search lists show once their field holds text, since softKey2 then
                        // deletes a character.
                        if(this.editing) {
                            this.app.mainFont.draw(this.panelWidth - this.app.mainFont.measure(this.app.resources[30]) - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[30], false, 0, graphics);
                        } else {
                            this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                        }
                    }

                    if(this.showMessage) {
                        graphics.fillRect(20, ScreenTables.slotHeight[this.resolutionIndex] + 20, this.panelWidth - 40, this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40);
                        graphics.setColor(255, 255, 255);
                        graphics.drawRect(20, ScreenTables.slotHeight[this.resolutionIndex] + 20, this.panelWidth - 40, this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40);
                        this.app.mainFont.drawText(20, ScreenTables.slotHeight[this.resolutionIndex] + 20 + (this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40 - (this.app.mainFont.lineHeight << 1)) / 2, this.panelWidth - 40, 0, this.panelWidth - 40, (byte)1, 0, 0, this.app.resources[53], graphics);
                    }
                } else {
                    this.app.smallFont.drawText(0, this.mapHeight / 2, this.panelWidth, 0, this.panelWidth, (byte)1, 0, 0, this.app.resources[68], graphics);
                    graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                    this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                }
            } else if(this.state == 4) {
                graphics.setColor(0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(4933960);
                graphics.fillRect(0, 0, this.panelWidth, ScreenTables.headerHeight[this.resolutionIndex]);
                this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[66], false, 0, graphics);
                this.actionPanel.paint(graphics);
                graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                // resources[67] replaces the centre label exactly when Select would toggle focus:
                // row 1 selected and the panel, not the text box, focused.
                if(!this.infoFocused && this.actionPanel.getScrollOffset() == 1) {
                    this.app.mainFont.draw((this.panelWidth - this.app.mainFont.measure(this.app.resources[67])) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[67], false, 0, graphics);
                } else {
                    this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                }

                this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
            } else if(this.state == 2) {
                graphics.setColor(0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(4933960);
                graphics.fillRect(0, 0, this.panelWidth, ScreenTables.slotHeight[this.resolutionIndex]);
                this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[42], false, 0, graphics);
                this.keypad.paint(graphics);
                graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                this.app.mainFont.draw(2, this.barY, 0, 0, this.screenWidth, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[17], false, 0, graphics);
                this.app.mainFont.draw(0, this.barY, this.screenWidth, 0, this.screenWidth, (byte)1, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                this.app.mainFont.draw(0, this.barY, this.panelWidth - 2, 0, this.screenWidth, (byte)2, 0, 0, 0, false, 0, false, false, 0, this.app.resources[16], false, 0, graphics);
            } else if(this.state != 6 && this.state != 7 && this.state != 9 && this.state != 10) {
                if(this.state == 3) {
                    graphics.setColor(4933960);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[36], false, 0, graphics);
                    this.mainMenu.paint(graphics);
                    graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                    // The centre label appears only when a menu item is selected.
                    if(this.mainMenu.getSelectedIndex() > -1) {
                        this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                    }

                    this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                } else if(this.state == 16) {
                    graphics.setColor(4933960);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[9], false, 0, graphics);
                    this.floorMenu.paint(graphics);
                    graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                    if(this.floorMenu.getSelectedIndex() > -1) {
                        this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                    }

                    this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                } else if(this.state == 13) {
                    graphics.setColor(4933960);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[5], false, 0, graphics);
                    // The deal list is drawn only in app state 2. Otherwise a message is chosen by
                    // app.state: 0 or 1 give resources[61], 4 gives 62, 3 gives 63, and any other
                    // value keeps 61.
                    if(this.app.state == 2) {
                        this.dealMenu.paint(graphics);
                        graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                        this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, ScreenTables.slotHeight[this.resolutionIndex], this.screenWidth, this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex]);
                        int messageIndex = 61;
                        if(this.app.state != 1 && this.app.state != 0) {
                            if(this.app.state == 4) {
                                messageIndex = 62;
                            } else if(this.app.state == 3) {
                                messageIndex = 63;
                            }
                        } else {
                            messageIndex = 61;
                        }

                        this.app.mainFont.drawText(20, ScreenTables.slotHeight[this.resolutionIndex] + 20 + (this.screenHeight - ScreenTables.slotHeight[this.resolutionIndex] - ScreenTables.itemHeightSmall[this.resolutionIndex] - 40 - (this.app.mainFont.lineHeight << 1)) / 2, this.panelWidth - 40, 0, this.panelWidth - 40, (byte)1, 0, 0, this.app.resources[messageIndex], graphics);
                    }

                    this.app.mainFont.draw(this.panelWidth - this.app.mainFont.measure(this.app.resources[24]) - 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                } else if(this.state == 17) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(4933960);
                    graphics.fillRect(0, 0, this.screenWidth, ScreenTables.slotHeight[this.resolutionIndex]);
                    this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[5], false, 0, graphics);
                    // The chosen deal's short text is drawn one line below the top bar, centred.
                    // This needs entries and selectedIndex, which state 13 set before opening this
                    // screen.
                    this.app.mainFont.drawText(0, ScreenTables.slotHeight[this.resolutionIndex] + this.app.mainFont.lineHeight, this.screenWidth, 0, this.screenWidth, (byte)1, 0, 0, this.entries[this.selectedIndex].shortSpam, graphics);
                    this.dealText.paint(graphics);
                    // This bar is placed from screenHeight, which is the same row as barY.
                    graphics.fillRect(0, this.screenHeight - ScreenTables.itemHeightSmall[this.resolutionIndex], this.screenWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                    this.app.mainFont.draw(this.panelWidth - this.app.mainFont.measure(this.app.resources[24]) - 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                    this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[16], false, 0, graphics);
                } else if(this.state == 5 || this.state == 11 || this.state == 12) {
                    graphics.setColor(4933960);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // The title comes from the raw keypad choice, so it follows the screen the
                    // keypad opened.
                    this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[this.lastSelection], false, 0, graphics);
                    byte[] selectedLabel;
                    // The second line shows the selected item's data, scrolled by labelTicker.
                    // With nothing selected it shows resources[22].
                    if((selectedLabel = this.optionMenu.getSelectedData()) != null) {
                        this.app.smallFont.draw(4, 13, 0, 0, this.panelWidth - 8, (byte)0, 0, this.labelTicker.getSeconds(), 0, false, 0, false, this.labelTicker.isOverTarget(), 10, selectedLabel, false, 0, graphics);
                    } else {
                        this.app.smallFont.draw(4, 13, 0, 0, this.panelWidth - 8, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[22], false, 0, graphics);
                    }

                    this.optionMenu.paint(graphics);
                    graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                    if(this.optionMenu.getSelectedIndex() > -1) {
                        // The left label resources[23] appears only in state 5 with an item
                        // selected. In state 12, resources[21] is drawn there unconditionally,
                        // matching softKey1's switch from 12 to 5.
                        if(this.state == 5) {
                            this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[23], false, 0, graphics);
                        }

                        this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                    }

                    if(this.state == 12) {
                        this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[21], false, 0, graphics);
                    }

                    // In state 5, the right label is resources[22] unless isReachable accepts the
                    // selected item under the current path. The other option states always draw
                    // resources[24].
                    int rightLabel = 22;
                    if(this.state != 5 || this.mapView.view.isReachable(this.optionMenu.getPath(), (short)this.optionMenu.getSelectedIndex())) {
                        rightLabel = 24;
                    }

                    this.app.mainFont.draw(this.panelWidth - this.app.mainFont.measure(this.app.resources[rightLabel]) - 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[rightLabel], false, 0, graphics);
                }
            } else {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(4933960);
                graphics.fillRect(0, 0, this.panelWidth, this.mapHeight);
                int titleIndex = 38;
                if(this.state == 7) {
                    titleIndex = 43;
                } else if(this.state == 9) {
                    titleIndex = 33;
                } else if(this.state == 10) {
                    titleIndex = 34;
                }

                this.app.mainFont.draw(4, 0, 0, 0, this.panelWidth - 8, (byte)0, 0, this.titleTicker.getSeconds(), 0, false, 0, false, this.titleTicker.isOverTarget(), 0, this.app.resources[titleIndex], false, 0, graphics);
                this.searchField.paint(graphics);
                this.poiMenu.paint(graphics);
                graphics.fillRect(0, this.barY, this.panelWidth, ScreenTables.itemHeightSmall[this.resolutionIndex]);
                // The left label follows the field's input-mode cycle, which softKey1 switches.
                if(this.searchField.getCycleIndex() == 0) {
                    this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[26], false, 0, graphics);
                } else {
                    this.app.mainFont.draw(2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[27], false, 0, graphics);
                }

                this.app.mainFont.draw((this.panelWidth - this.centerIconWidth) / 2, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[15], false, 0, graphics);
                // An empty field shows resources[24], since softKey2 then leaves the screen.
                // Otherwise it shows resources[30], since softKey2 deletes a character first.
                if(this.searchField.isEmpty()) {
                    this.app.mainFont.draw(this.panelWidth - this.endIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[24], false, 0, graphics);
                } else {
                    this.app.mainFont.draw(this.panelWidth - this.altEndIconWidth - 1, this.barY, 0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, this.app.resources[30], false, 0, graphics);
                }
            }

            // Drawn last, on top of any screen.
            if(this.errorText != null && this.errorText.length() > 0) {
                // The error box covers a 40-pixel strip across the full width at y 60, and the
                // text is drawn without wrapping.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 60, this.screenWidth, 40);
                graphics.setColor(255, 255, 255);
                graphics.drawString(this.errorText, 10, 60, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Turns the key into a digit, or -500 when it is not a digit key, then dispatches on state.
     * Most branches return as soon as they handle the key, so later checks never see it. Every
     * jump to an object on the map repeats one block under the monitor: resetSelection with the
     * object's id, releaseMenuIcons, zoom 5, centre on the object's position, invalidate, then
     * state 1.
     */
    public final void keyPressed(int keyCode) {
        // key codes 48..57 are the digit keys '0'..'9'
        int digit = -500;
        if(keyCode == Canvas.KEY_NUM0) {
            digit = 0;
        } else if(keyCode == Canvas.KEY_NUM1) {
            digit = 1;
        } else if(keyCode == Canvas.KEY_NUM2) {
            digit = 2;
        } else if(keyCode == Canvas.KEY_NUM3) {
            digit = 3;
        } else if(keyCode == Canvas.KEY_NUM4) {
            digit = 4;
        } else if(keyCode == Canvas.KEY_NUM5) {
            digit = 5;
        } else if(keyCode == Canvas.KEY_NUM6) {
            digit = 6;
        } else if(keyCode == Canvas.KEY_NUM7) {
            digit = 7;
        } else if(keyCode == Canvas.KEY_NUM8) {
            digit = 8;
        } else if(keyCode == Canvas.KEY_NUM9) {
            digit = 9;
        }

        // Direction keys only set held flags here. The map moves in update, one step per frame for
        // as long as the flag stays set.
        if(this.state == 1) {
            if(keyCode == NavCanvas.leftKeyCode || digit == 4) {
                this.leftHeld = true;
                return;
            }
            if(keyCode == NavCanvas.rightKeyCode || digit == 6) {
                this.rightHeld = true;
                return;
            }
            if(keyCode == NavCanvas.upKeyCode || digit == 2) {
                this.upHeld = true;
                return;
            }
            if(keyCode == NavCanvas.downKeyCode || digit == 8) {
                this.downHeld = true;
                return;
            }
            if(keyCode == Canvas.KEY_STAR) {
                this.mapView.getMap().zoomIn();
                return;
            }
            if(keyCode == Canvas.KEY_POUND) {
                this.mapView.getMap().zoomOut();
                return;
            }
            // softKey2 opens the menu at its first item. softKey1 reloads the icons that were
            // dropped on leaving the keypad, then shows the keypad with its centre cell selected.
            if(keyCode == NavCanvas.softKey2Code) {
                this.state = 3;
                this.mainMenu.setSelection(0);
                return;
            }
            if(keyCode == NavCanvas.softKey1Code) {
                this.loadMenuIcons();
                this.state = 2;
                this.keypad.setSelection(1, 1);
                return;
            }
            // Select or 5 opens the action panel only for an object that passes hasDestination.
            // showInfo runs first so infoBox and pendingDestinationId are ready before the state
            // changes.
            if((keyCode == NavCanvas.selectKeyCode || digit == 5) && this.hasDestination()) {
                this.showInfo(true);
                this.infoFocused = false;
                this.actionPanel.setSelection(0, 1);
                this.returnState = 1;
                this.state = 4;
                return;
            }
        } else {
            if(this.state == 2) {
                // The keypad handles every key first, and its return value is the chosen cell or a
                // value that matches none of the choices below.
                int choice = this.keypad.keyPressed(keyCode, digit);
                if(keyCode == NavCanvas.softKey2Code) {
                    this.releaseMenuIcons();
                    this.state = 1;
                } else if(keyCode == NavCanvas.softKey1Code) {
                    this.app.requestStop();
                }

                // The raw choice is stored before remapping, because paint uses it as a resource
                // index for the option-list titles.
                this.lastSelection = choice;
                this.returnState = 2;
                // Choices 0, 2, 3 and 6 open the category list (state 11) with codes 101, 102, 107
                // and 104. Choice 1 opens the destination list (state 12) with code 100. Choices
                // 4, 5, 7 and 8 open their own screens and set choice below zero, so no list is
                // loaded for them.
                if(choice == 0) {
                    choice = 101;
                    this.state = 11;
                } else if(choice == 1) {
                    choice = 100;
                    this.state = 12;
                } else if(choice == 2) {
                    choice = 102;
                    this.state = 11;
                } else if(choice == 3) {
                    choice = 107;
                    this.state = 11;
                } else if(choice == 4) {
                    choice = -2;
                    this.poiMenu.setSelection(0);
                    this.poiMenu.clearFilter();
                    this.searchField.clear();
                    this.state = 6;
                } else if(choice == 5) {
                    choice = -1;
                    // The deal list's selection is reset only when there are entries to select.
                    if(this.entries != null) {
                        this.dealMenu.setSelection(0);
                    }
                    this.state = 13;
                } else if(choice == 6) {
                    choice = 104;
                    this.state = 11;
                } else if(choice == 7) {
                    choice = -1;
                    this.choiceGrid.setSelection(0, 0);
                    this.originId = -1;
                    NamedEntry[] found;
                    // Choice 7 pre-fills the route end with the first object of category 103 and
                    // routes to that category. When none exists the key is dropped and the screen
                    // stays on the keypad, though lastSelection and returnState have already
                    // changed.
                    if((found = this.mapView.view.findByCategory((short)103)).length <= 0) {
                        return;
                    }
                    this.destinationId = found[0].code;
                    this.state = 8;
                    this.overlayVisible = false;
                    this.autoSelect = false;
                    this.pendingCode = 103;
                } else if(choice == 8) {
                    choice = -1;
                    this.settingsPanel.setSelection(0, 0);
                    this.editing = false;
                    this.showMessage = false;
                    String savedName;
                    // A saved name is kept Base64-encoded and decoded into the field here. With a
                    // name saved, the panel opens on row 1 with the first-cell flag off. Without
                    // one, the field is cleared and the flag turned on.
                    if((savedName = this.app.getSavedName()) != null) {
                        this.settingsPanel.setSelection(0, 1);
                        this.parkingField.setText(Base64.decode(savedName, 0));
                        this.settingsPanel.setFirstCellFlag(0, 0, false);
                    } else {
                        this.parkingField.clear();
                        this.settingsPanel.setFirstCellFlag(0, 0, true);
                    }
                    this.state = 14;
                }

                // Only list choices load optionMenu. State 12 uses loadDestinations and state 11
                // uses loadCategory, each with the remapped code.
                if(choice > -1) {
                    if(this.state != 12) {
                        this.mapView.view.loadCategory(this.optionMenu, this.app.resources, -1, choice);
                    } else {
                        this.mapView.view.loadDestinations(this.optionMenu, this.app.resources, choice);
                    }
                    // The state has already left 2, so the coming key release would go to
                    // optionMenu. The keypad is released here instead.
                    this.keypad.keyReleased(keyCode, digit);
                    this.labelTicker.start(this.app.smallFont.measure(new byte[0]), this.panelWidth - 8);
                }
                return;
            }

            if(this.state != 11 && this.state != 12) {
                if(this.state == 13) {
                    // Back returns to the keypad in every app state. Outside app state 2, all
                    // other keys are ignored, as paint shows only a message then.
                    if(keyCode == NavCanvas.softKey2Code) {
                        this.state = 2;
                        return;
                    }
                    if(this.app.state == 2) {
                        if(keyCode != NavCanvas.selectKeyCode && digit != 5) {
                            this.dealMenu.keyPressed(keyCode);
                            return;
                        }
                        // dealMenu rows follow entries in order, because refreshEntries built them
                        // from the leading run. The row index is therefore also the entries index.
                        this.selectedIndex = (short)this.dealMenu.getSelectedIndex();
                        this.state = 17;
                        this.dealText.setText(this.entries[this.selectedIndex].longSpam);
                        this.dealText.resetScroll();
                        return;
                    }
                } else if(this.state == 17) {
                    if(keyCode == NavCanvas.softKey2Code) {
                        this.state = 13;
                        return;
                    }
                    if(keyCode != NavCanvas.softKey1Code) {
                        this.dealText.keyPressed(keyCode);
                        return;
                    }
                    short objectId;
                    NamedEntry target;
                    // The entry's index names a map object. An index of -1 or an unknown object
                    // leaves the detail screen open.
                    if((objectId = this.entries[this.selectedIndex].index) <= -1 || (target = this.mapView.view.getObject(objectId)) == null) {
                        return;
                    }
                    synchronized(this) {
                        this.resetSelection(objectId);
                        this.releaseMenuIcons();
                        this.mapView.getMap().setZoom(5);
                        this.mapView.getMap().centerOn(target.position.x, target.position.y);
                        this.mapView.getMap().invalidate();
                        this.state = 1;
                    }
                } else if(this.state == 14) {
                    // Any key while the message is up only hides it.
                    if(this.showMessage) {
                        this.showMessage = false;
                        return;
                    }
                    // softKey2 leaves for the keypad when not editing. While editing it acts as a
                    // backspace on the name field.
                    if(keyCode == NavCanvas.softKey2Code) {
                        if(!this.showMessage) {
                            if(!this.editing) {
                                this.state = 2;
                                return;
                            }
                            this.parkingField.deleteChar();
                            return;
                        }
                    } else if(keyCode == NavCanvas.selectKeyCode) {
                        // Select acts by panel row. Row 0 toggles editing, row 1 saves or clears
                        // the name, and rows 2 to 4 first look the field's text up by name. The
                        // key is ignored when skipLastLevel is set.
                        if(!this.mapView.view.skipLastLevel) {
                            int row;
                            if((row = this.settingsPanel.getScrollOffset()) == 0) {
                                if(this.app.getSavedName() == null) {
                                    this.editing = !this.editing;
                                    return;
                                }
                            } else if(row == 1) {
                                if(this.app.getSavedName() == null) {
                                    // A name is saved only if it matches a map object. The saved
                                    // value is read back before the flag changes, so a save that
                                    // did not take leaves the panel as it was.
                                    if(this.mapView.view.findByName(this.parkingField.getText(), this.app.mainFont) <= -1) {
                                        this.showMessage = true;
                                        return;
                                    }
                                    this.app.setSavedName(this.parkingField.getText());
                                    if(this.app.getSavedName() != null) {
                                        this.settingsPanel.setFirstCellFlag(0, 0, false);
                                        return;
                                    }
                                } else {
                                    // Clearing the saved name turns the first-cell flag back on
                                    // and empties the field, but only once getSavedName reports
                                    // null.
                                    this.app.setSavedName((byte[])null);
                                    if(this.app.getSavedName() == null) {
                                        this.settingsPanel.setFirstCellFlag(0, 0, true);
                                        this.parkingField.clear();
                                        return;
                                    }
                                }
                            } else {
                                short foundId;
                                // The lookup result is cut to short before the -1 test and before
                                // use as an object id.
                                if((foundId = (short)this.mapView.view.findByName(this.parkingField.getText(), this.app.mainFont)) > -1) {
                                    if(row == 2) {
                                        NamedEntry target;
                                        if((target = this.mapView.view.getObject(foundId)) == null) {
                                            return;
                                        }
                                        synchronized(this) {
                                            this.resetSelection(foundId);
                                            this.releaseMenuIcons();
                                            this.mapView.getMap().setZoom(5);
                                            this.mapView.getMap().centerOn(target.position.x, target.position.y);
                                            this.mapView.getMap().invalidate();
                                            this.state = 1;
                                        }
                                    } else if(row == 3 || row == 4) {
                                        // Rows 3 and 4 fill one route end with the found object
                                        // and select the other grid row, the end still to be
                                        // picked. Row 3 sets the start and selects row 1. Row 4
                                        // sets the end and selects row 0. pendingCode -1 selects
                                        // object-to-object routing.
                                        this.pendingCode = -1;
                                        this.state = 8;
                                        if(row == 3) {
                                            this.choiceGrid.setSelection(0, 1);
                                            this.originId = foundId;
                                        } else {
                                            this.choiceGrid.setSelection(0, 0);
                                            this.destinationId = foundId;
                                        }
                                        this.returnState = 14;
                                        this.overlayVisible = false;
                                        return;
                                    }
                                } else {
                                    // No object matches the typed name, so the message box opens,
                                    // whatever the row.
                                    this.showMessage = true;
                                }
                            }
                            return;
                        }
                    } else if(!this.showMessage && !this.mapView.view.skipLastLevel) {
                        if(!this.editing) {
                            this.settingsPanel.keyPressed(keyCode, digit);
                            return;
                        }
                        if(keyCode == NavCanvas.clearKeyCode) {
                            this.parkingField.deleteChar();
                            return;
                        }
                        if(keyCode == NavCanvas.leftKeyCode) {
                            this.parkingField.cursorLeft();
                            return;
                        }
                        if(keyCode == NavCanvas.rightKeyCode) {
                            this.parkingField.cursorRight();
                            return;
                        }
                        if(keyCode != NavCanvas.upKeyCode && keyCode != NavCanvas.downKeyCode) {
                            this.parkingField.keyPressed(digit);
                            return;
                        }
                    }
                } else if(this.state == 4) {
                    // Back always leads to the map, the only screen that opens this one: the route
                    // grid opened from here takes returnState for its own way back.
                    if(keyCode == NavCanvas.softKey2Code) {
                        this.state = 1;
                        return;
                    }
                    if(keyCode != NavCanvas.selectKeyCode) {
                        if(!this.infoFocused) {
                            this.actionPanel.keyPressed(keyCode, digit);
                            return;
                        }
                        this.infoBox.keyPressed(keyCode);
                        return;
                    }
                    int row;
                    // Select on row 1 toggles focus between panel and text. Rows 2 to 4 act on
                    // pendingDestinationId, and only when it is above -1: row 2 jumps to it on the
                    // map, and rows 3 and 4 make it a route end as the name panel does, with Back
                    // returning here. Any other row does nothing.
                    if((row = this.actionPanel.getScrollOffset()) != 1) {
                        if(this.pendingDestinationId > -1) {
                            if(row == 2) {
                                NamedEntry target;
                                if((target = this.mapView.view.getObject(this.pendingDestinationId)) == null) {
                                    return;
                                }
                                synchronized(this) {
                                    this.resetSelection(this.pendingDestinationId);
                                    this.releaseMenuIcons();
                                    this.mapView.getMap().setZoom(5);
                                    this.mapView.getMap().centerOn(target.position.x, target.position.y);
                                    this.mapView.getMap().invalidate();
                                    this.state = 1;
                                }
                            } else if(row == 3 || row == 4) {
                                this.pendingCode = -1;
                                this.state = 8;
                                if(row == 3) {
                                    this.choiceGrid.setSelection(0, 1);
                                    this.originId = this.pendingDestinationId;
                                } else {
                                    this.choiceGrid.setSelection(0, 0);
                                    this.destinationId = this.pendingDestinationId;
                                }
                                this.returnState = 4;
                                this.overlayVisible = false;
                            }
                        }
                        return;
                    }
                    this.infoFocused = !this.infoFocused;
                } else if(this.state == 8) {
                    // While the failure box is up, every key but Select is dropped, and Select
                    // only hides the box.
                    if(this.overlayVisible) {
                        if(keyCode == NavCanvas.selectKeyCode) {
                            this.overlayVisible = false;
                        }
                        return;
                    }
                    int row = -1;
                    // Unless autoSelect is set, only Select or 5 reaches choiceGrid. Other keys
                    // leave row at -1 and never reach the grid on press, though keyReleased always
                    // forwards releases to it.
                    if(this.autoSelect || keyCode == NavCanvas.selectKeyCode || digit == 5) {
                        row = this.choiceGrid.keyPressed(keyCode, digit);
                    }
                    // softKey2 returns to whichever screen opened the grid.
                    if(keyCode == NavCanvas.softKey2Code) {
                        this.state = this.returnState;
                    } else if(row == 0) {
                        this.titleTicker.start(this.app.mainFont.measure(this.app.resources[25]), this.panelWidth - 8);
                        this.poiMenu.setSelection(0);
                        this.poiMenu.clearFilter();
                        this.searchField.clear();
                        this.state = 9;
                    } else {
                        if(row != 1) {
                            // softKey1 routes only when both ends are set. With pendingCode below
                            // zero it routes start to end. Otherwise it routes from the start to
                            // category pendingCode. Success jumps the map to the start object, and
                            // failure shows the box and stays here.
                            if(keyCode == NavCanvas.softKey1Code && this.originId > -1 && this.destinationId > -1) {
                                NamedEntry target = null;
                                if(this.pendingCode < 0) {
                                    if(this.mapView.view.route(this.originId, this.destinationId)) {
                                        target = this.mapView.view.getObject(this.originId);
                                    } else {
                                        this.overlayVisible = true;
                                    }
                                } else if(this.mapView.view.routeToCategory(this.originId, this.pendingCode)) {
                                    target = this.mapView.view.getObject(this.originId);
                                } else {
                                    this.overlayVisible = true;
                                }
                                if(target != null) {
                                    synchronized(this) {
                                        this.resetSelection(target.code);
                                        this.releaseMenuIcons();
                                        this.mapView.getMap().setZoom(5);
                                        this.mapView.getMap().centerOn(target.position.x, target.position.y);
                                        this.mapView.getMap().invalidate();
                                        this.state = 1;
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        // Row 1 opens the list for picking the route end (state 10) the same way.
                        this.titleTicker.start(this.app.mainFont.measure(this.app.resources[26]), this.panelWidth - 8);
                        this.poiMenu.setSelection(0);
                        this.poiMenu.clearFilter();
                        this.searchField.clear();
                        this.state = 10;
                    }
                } else {
                    // In the search lists, softKey2 first deletes a character and re-filters. Only
                    // when nothing is left to delete does it leave: 6 and 7 go to returnState, 9
                    // and 10 back to the route grid.
                    if(this.state == 6 || this.state == 7 || this.state == 9 || this.state == 10) {
                        if(keyCode == NavCanvas.softKey2Code) {
                            if(!this.searchField.deleteChar()) {
                                if(this.state != 6 && this.state != 7) {
                                    if(this.state == 9 || this.state == 10) {
                                        this.state = 8;
                                        this.overlayVisible = false;
                                    }
                                } else {
                                    this.state = this.returnState;
                                }
                            } else {
                                this.poiMenu.setFilter(this.searchField.getText());
                            }
                        } else if(keyCode == NavCanvas.softKey1Code) {
                            // softKey1 cycles the field's input mode, which paint shows in the
                            // left label.
                            this.searchField.switchInputMode();
                        } else if(keyCode == NavCanvas.clearKeyCode) {
                            if(this.searchField.deleteChar()) {
                                this.poiMenu.setFilter(this.searchField.getText());
                            }
                        } else if(keyCode == NavCanvas.leftKeyCode) {
                            this.searchField.cursorLeft();
                        } else if(keyCode == NavCanvas.rightKeyCode) {
                            this.searchField.cursorRight();
                        } else if(keyCode == NavCanvas.selectKeyCode) {
                            if(this.state == 6 || this.state == 7) {
                                // The map is entered and icons dropped before the lookup, so an
                                // unknown id still lands on the map, just without recentring.
                                this.releaseMenuIcons();
                                this.state = 1;
                                short objectId = this.poiMenu.getSelectedId();
                                NamedEntry target;
                                if((target = this.mapView.view.getObject(objectId)) != null) {
                                    synchronized(this) {
                                        this.resetSelection(objectId);
                                        this.mapView.getMap().setZoom(5);
                                        this.mapView.getMap().centerOn(target.position.x, target.position.y);
                                        this.mapView.getMap().invalidate();
                                        this.state = 1;
                                    }
                                    return;
                                }
                                return;
                            }
                            if(this.state == 9 || this.state == 10) {
                                short objectId = this.poiMenu.getSelectedId();
                                NamedEntry picked = this.mapView.view.getObject(objectId);
                                if(picked == null) {
                                    return;
                                }
                                // An object whose only parent node has type 103 cannot be a route
                                // start, and Select is ignored for it. As a route end, it switches
                                // routing to category 103 instead of to the object itself. For
                                // example, parents [node of type 103] in state 10 give pendingCode
                                // 103.
                                TreeNode[] categories = picked.getParents();
                                boolean onlyCategory103 = false;
                                if(categories != null && categories.length == 1 && categories[0].type == 103) {
                                    onlyCategory103 = true;
                                }
                                if(this.state == 9) {
                                    if(onlyCategory103) {
                                        return;
                                    }
                                    this.originId = objectId;
                                } else {
                                    if(onlyCategory103) {
                                        this.pendingCode = 103;
                                    } else {
                                        this.pendingCode = -1;
                                    }
                                    this.destinationId = objectId;
                                }
                                this.state = 8;
                                this.overlayVisible = false;
                                return;
                            }
                        }
                        // Digits are typed into the field. Every key that reaches this point,
                        // including soft keys, clear, left and right after their own handling, is
                        // also passed to poiMenu.
                        if(digit > -1) {
                            this.searchField.keyPressed(digit);
                        }
                        this.poiMenu.keyPressed(keyCode);
                        return;
                    }

                    if(this.state == 3) {
                        // Set on every key, so search lists and the route grid opened from the
                        // menu return to it.
                        this.returnState = 3;
                        if(keyCode == NavCanvas.softKey2Code) {
                            this.releaseMenuIcons();
                            this.state = 1;
                        } else if(keyCode == NavCanvas.selectKeyCode) {
                            int item;
                            // Main menu items: 0 floors, 1 route with fresh ends, 2 and 4
                            // object pickers, 3 reset route and markers, 5 quit.
                            if((item = this.mainMenu.getSelectedIndex()) == 2) {
                                this.titleTicker.start(this.app.mainFont.measure(this.app.resources[8]), this.panelWidth - 8);
                                this.poiMenu.setSelection(0);
                                this.poiMenu.clearFilter();
                                this.searchField.clear();
                                this.state = 6;
                            } else if(item == 4) {
                                this.titleTicker.start(this.app.mainFont.measure(this.app.resources[12]), this.panelWidth - 8);
                                this.poiMenu.setSelection(0);
                                this.poiMenu.clearFilter();
                                this.searchField.clear();
                                this.state = 7;
                            } else if(item == 1) {
                                this.choiceGrid.setSelection(0, 0);
                                this.originId = -1;
                                this.destinationId = -1;
                                this.state = 8;
                                this.overlayVisible = false;
                                this.autoSelect = true;
                                this.pendingCode = -1;
                            } else if(item == 3) {
                                this.releaseMenuIcons();
                                this.mapView.view.clearHighlight();
                                this.mapView.view.clearRoute();
                                this.mapView.getMap().setZoom(6);
                                this.mapView.getMap().resetView();
                                this.mapView.getMap().invalidate();
                                this.state = 1;
                            } else if(item == 5) {
                                this.app.requestStop();
                            } else if(item == 0) {
                                // The floor list opens on the floor currently shown.
                                this.floorMenu.setSelection(this.mapView.view.getCurrentFloor());
                                this.state = 16;
                            }
                        }
                        this.mainMenu.keyPressed(keyCode);
                        return;
                    }

                    if(this.state == 16) {
                        if(keyCode == NavCanvas.softKey2Code) {
                            this.state = 3;
                        } else if(keyCode == NavCanvas.selectKeyCode) {
                            // Loading runs under the monitor, so no frame draws a half-loaded
                            // floor. On success the map is resized to the new level, recentred at
                            // the start point, the error box is cleared and the map shown.
                            synchronized(this) {
                                GlyphData info;
                                // A failure loading the chosen floor is reported in the error
                                // box painted over every screen, and the state stays 16 until a
                                // floor loads, which clears the box.
                                try {
                                    info = this.mapView.view.loadFloor(this.floorMenu.getSelectedId(), this.app.smallFont.getGlyphCount(), this.app.resources, 0);
                                } catch (Exception ex) {
                                    this.errorText = ex.toString();
                                    ex.printStackTrace();
                                    return;
                                }
                                try {
                                    // A floor result with shortData becomes the described object,
                                    // restarting its tickers.
                                    if(info.shortData != null) {
                                        this.setDestination(info);
                                    }
                                } catch (Exception ex) {
                                    this.errorText = "SET DEST: " + ex.toString();
                                    return;
                                }
                                this.releaseMenuIcons();
                                this.mapView.getMap().setMapSize(this.mapView.view.getLevelWidth(), this.mapView.view.getLevelHeight(), false);
                                this.mapView.getMap().centerOn(1000, 400);
                                this.mapView.getMap().invalidate();
                                this.errorText = null;
                                this.state = 1;
                            }
                        }
                        // The floor list still receives the key after the handling above, even
                        // when the state has changed.
                        this.floorMenu.keyPressed(keyCode);
                        return;
                    }

                    if(this.state == 5) {
                        // Back walks up the option path. A one-level path returns to the
                        // destination list (code 100, state 12). A deeper path calls routeWithPath
                        // with the current path and flag true, then restarts labelTicker on the
                        // new selected label, or on resources[14] when none is selected. With no
                        // path, Back goes to the map.
                        if(keyCode == NavCanvas.softKey2Code) {
                            if(this.optionMenu.getPath() != null) {
                                if(this.optionMenu.getPath().length == 1) {
                                    this.mapView.view.loadDestinations(this.optionMenu, this.app.resources, 100);
                                    this.labelTicker.start(this.app.smallFont.measure(new byte[0]), this.panelWidth - 8);
                                    this.state = 12;
                                    return;
                                }
                                this.mapView.view.routeWithPath(this.optionMenu, this.app.resources, -1, this.optionMenu.getPath(), (short)-1, true, false);
                                byte[] label;
                                if((label = this.optionMenu.getSelectedData()) == null) {
                                    this.labelTicker.start(this.app.smallFont.measure(this.app.resources[14]), this.panelWidth - 8);
                                    return;
                                }
                                this.labelTicker.start(this.app.smallFont.measure(label), this.panelWidth - 8);
                            } else {
                                this.releaseMenuIcons();
                                this.state = 1;
                            }
                            return;
                        }
                        if(keyCode == NavCanvas.softKey1Code) {
                            // softKey1 leaves for the map only when setHighlight returns above -1.
                            // It zooms to 6 and resets the view instead of centring on one object.
                            if(this.mapView.view.setHighlight(this.optionMenu.getPath(), (short)this.optionMenu.getSelectedIndex()) > -1) {
                                this.releaseMenuIcons();
                                this.mapView.getMap().setZoom(6);
                                this.mapView.getMap().resetView();
                                this.mapView.getMap().invalidate();
                                this.state = 1;
                            }
                            return;
                        }
                        // Only Select passes this test. The digit 5 is not treated as Select in
                        // this state.
                        if(keyCode != NavCanvas.leftKeyCode && keyCode != NavCanvas.rightKeyCode && keyCode == NavCanvas.selectKeyCode) {
                            // A result above -1 jumps to the selected object on the map when its
                            // id is valid, and stays put otherwise. A negative result restarts
                            // labelTicker on the now-selected label, or on resources[14] when none
                            // is selected.
                            if(this.mapView.view.routeWithPath(this.optionMenu, this.app.resources, 0, this.optionMenu.getPath(), (short)this.optionMenu.getSelectedIndex(), false, false) > -1) {
                                short objectId;
                                NamedEntry target;
                                if((objectId = this.optionMenu.getSelectedId()) > -1 && (target = this.mapView.view.getObject(objectId)) != null) {
                                    synchronized(this) {
                                        this.resetSelection(objectId);
                                        this.releaseMenuIcons();
                                        this.mapView.getMap().setZoom(5);
                                        this.mapView.getMap().centerOn(target.position.x, target.position.y);
                                        this.mapView.getMap().invalidate();
                                        this.state = 1;
                                    }
                                    return;
                                }
                                return;
                            }
                            byte[] label;
                            if((label = this.optionMenu.getSelectedData()) != null) {
                                this.labelTicker.start(this.app.smallFont.measure(label), this.panelWidth - 8);
                                return;
                            }
                            this.labelTicker.start(this.app.smallFont.measure(this.app.resources[14]), this.panelWidth - 8);
                            return;
                        }
                        this.optionMenu.keyPressed(keyCode);
                    }
                }
            } else {
                // States 11 and 12. Back returns to the opener.
                if(keyCode == NavCanvas.softKey2Code) {
                    this.state = this.returnState;
                    return;
                }
                // softKey1 in the destination list switches to the browsable option screen,
                // loading category 100, the same code the keypad used for this list.
                if(keyCode == NavCanvas.softKey1Code && this.state == 12) {
                    this.state = 5;
                    this.mapView.view.loadCategory(this.optionMenu, this.app.resources, -1, 100);
                    return;
                }
                // Select or 5 jumps to the selected object. All other keys move the list.
                if(keyCode != NavCanvas.selectKeyCode && digit != 5) {
                    this.optionMenu.keyPressed(keyCode);
                    return;
                }
                short objectId;
                NamedEntry target;
                if((objectId = this.optionMenu.getSelectedId()) <= -1 || (target = this.mapView.view.getObject(objectId)) == null) {
                    return;
                }
                synchronized(this) {
                    this.resetSelection(objectId);
                    this.releaseMenuIcons();
                    this.mapView.getMap().setZoom(5);
                    this.mapView.getMap().centerOn(target.position.x, target.position.y);
                    this.mapView.getMap().invalidate();
                    this.state = 1;
                }
            }
        }
    }

    /**
     * Maps the key to a digit as keyPressed does, then forwards the release to the widget that
     * owns the current screen. Held flags are cleared only while state is 1.
     */
    public final void keyReleased(int keyCode) {
        // key codes 48..57 are the digit keys '0'..'9'
        int digit = -500;
        if(keyCode == Canvas.KEY_NUM0) {
            digit = 0;
        } else if(keyCode == Canvas.KEY_NUM1) {
            digit = 1;
        } else if(keyCode == Canvas.KEY_NUM2) {
            digit = 2;
        } else if(keyCode == Canvas.KEY_NUM3) {
            digit = 3;
        } else if(keyCode == Canvas.KEY_NUM4) {
            digit = 4;
        } else if(keyCode == Canvas.KEY_NUM5) {
            digit = 5;
        } else if(keyCode == Canvas.KEY_NUM6) {
            digit = 6;
        } else if(keyCode == Canvas.KEY_NUM7) {
            digit = 7;
        } else if(keyCode == Canvas.KEY_NUM8) {
            digit = 8;
        } else if(keyCode == Canvas.KEY_NUM9) {
            digit = 9;
        }

        if(this.state == 1) {
            if(keyCode == NavCanvas.leftKeyCode || digit == 4) {
                this.leftHeld = false;
                return;
            }
            if(keyCode == NavCanvas.rightKeyCode || digit == 6) {
                this.rightHeld = false;
                return;
            }
            if(keyCode == NavCanvas.upKeyCode || digit == 2) {
                this.upHeld = false;
                return;
            }
            if(keyCode == NavCanvas.downKeyCode || digit == 8) {
                this.downHeld = false;
                return;
            }
            if(digit != 1 && digit != 3 && keyCode != Canvas.KEY_STAR && digit != 7 && digit != 9 && keyCode == Canvas.KEY_POUND) {
                return;
            }
        } else {
            if(this.state == 2) {
                this.keypad.keyReleased(keyCode, digit);
                return;
            }
            // The name panel's release goes to the panel or to the field, following editing. With
            // skipLastLevel set it is dropped.
            if(this.state == 14) {
                if(!this.mapView.view.skipLastLevel) {
                    if(!this.editing) {
                        this.settingsPanel.keyReleased(keyCode, digit);
                        return;
                    }
                    this.parkingField.keyReleased(digit);
                    return;
                }
            } else {
                if(this.state == 4) {
                    if(!this.infoFocused) {
                        this.actionPanel.keyReleased(keyCode, digit);
                        return;
                    }
                    this.infoBox.keyReleased(keyCode);
                    return;
                }
                if(this.state == 17) {
                    this.dealText.keyReleased(keyCode);
                    return;
                }
                if(this.state == 8) {
                    this.choiceGrid.keyReleased(keyCode, digit);
                    return;
                }
                // The search lists release both the text field and the list, mirroring keyPressed,
                // which feeds both.
                if(this.state == 6 || this.state == 7 || this.state == 9 || this.state == 10) {
                    this.searchField.keyReleased(digit);
                    this.poiMenu.keyReleased(keyCode);
                    return;
                }
                if(this.state == 3) {
                    this.mainMenu.keyReleased(keyCode);
                    return;
                }
                if(this.state == 16) {
                    this.floorMenu.keyReleased(keyCode);
                    return;
                }
                if(this.state == 5 || this.state == 12 || this.state == 11) {
                    this.optionMenu.keyReleased(keyCode);
                    return;
                }
                // The deal list gets releases only in app state 2, the only app state in which it
                // receives presses.
                if(this.state == 13 && this.app.state == 2) {
                    this.dealMenu.keyReleased(keyCode);
                }
            }
        }
    }

    /**
     * A negative id picks the object nearest the view within pickRadius. Any other id selects that
     * object in the model and describes it. Either result goes through setDestination, which
     * ignores an unchanged code.
     */
    private void resetSelection(short objectId) {
        GlyphData info;
        if(objectId < 0) {
            info = this.mapView.findNearest(this.app.smallFont.getGlyphCount(), this.app.resources, 0, ScreenTables.pickRadius[this.resolutionIndex]);
        } else {
            this.mapView.view.select(objectId);
            info = this.mapView.view.describe(objectId, this.app.smallFont.getGlyphCount(), this.app.resources, 0);
        }
        this.setDestination(info);
    }

    /**
     * Replaces the described object only when its code differs, so tickers restart just on a real
     * change. A new result with the same code is dropped even if its texts differ. For example,
     * describing object 7 twice keeps the first GlyphData. info must not be null.
     */
    private void setDestination(GlyphData info) {
        if(info.code != this.destination.code) {
            this.destination = info;
            if(this.destination.code > -1) {
                this.titleTicker.start(this.app.mainFont.measure(this.destination.shortData), this.panelWidth - 8);
                if(this.destination.longData != null) {
                    this.detailTicker.start(this.app.smallFont.measure(this.destination.longData), this.panelWidth - 8);
                }
            }
        }
    }

    public final NavMap getModel() {
        return this.mapView.view;
    }

    /**
     * Counts only the leading run of non-null entries. For example, with entries of length 5
     * holding 3 items then nulls, count is 3 and the deal menu gets 3 titles and 3 summaries.
     * Items after the first null are never shown. entries must be assigned before this is called.
     */
    public final void refreshEntries() {
        int count;
        for(count = 0; count < this.entries.length && this.entries[count] != null; count++) {
        }
        // Both arrays are sized to the leading run, so dealMenu never sees a null row.
        byte[][] titles = new byte[count][];
        byte[][] summaries = new byte[count][];
        for(int index = 0; index < count; index++) {
            titles[index] = this.entries[index].name;
            summaries[index] = this.entries[index].shortSpam;
        }
        this.dealMenu.accept(titles, summaries, null, null, null, 0);
    }

    /**
     * Fills infoBox for the described object when forced or already in state 4, and only if it has
     * shortData. The text follows app.state: 2 loads a descriptor (resources[65] on IOException),
     * 3 gives resources[63], 0 or 1 give 61, 4 gives 62 and any other value gives 64.
     * pendingDestinationId is set alongside, so the action panel acts on the same object the text
     * describes.
     */
    public final void showInfo(boolean force) {
        if((force || this.state == 4) && this.destination != null && this.destination.shortData != null) {
            byte[] text;
            if(this.app.state == 2) {
                try {
                    // The descriptor is read through the map model from a path ending with maps,
                    // the file separator and mapName, keyed by the destination's shortData. Its
                    // bytes become the text.
                    text = new DescriptorLoader(this.mapView.view, new StringBuffer().append((String)null).append("maps").append(NavCanvas.fileSeparator).append(this.mapName).toString(), this.destination.shortData).bytes;
                } catch (IOException ex) {
                    text = this.app.resources[65];
                }
            } else if(this.app.state == 3) {
                text = this.app.resources[63];
            } else if(this.app.state != 1 && this.app.state != 0) {
                if(this.app.state == 4) {
                    text = this.app.resources[62];
                } else {
                    text = this.app.resources[64];
                }
            } else {
                text = this.app.resources[61];
            }
            this.pendingDestinationId = this.destination.code;
            this.infoBox.setText(text);
            this.infoBox.resetScroll();
        }
    }

    private boolean hasDestination() {
        // Excludes objects whose flags are 106, 103 or 104. The latter two also serve as category
        // codes elsewhere in this class.
        if(this.destination.code > -1 && this.destination.flags != 106 && this.destination.flags != 103 && this.destination.flags != 104) {
            return true;
        }
        return false;
    }

    /**
     * Frees the keypad icons for the map screens and asks for a collection. On the map, softKey1
     * reloads them with loadMenuIcons before the keypad is shown again.
     */
    private void releaseMenuIcons() {
        for(int index = 0; index < this.menuIcons.length; index++) {
            this.menuIcons[index] = null;
        }
        System.gc();
    }

    /**
     * Fills all nine slots at the current resolution, replacing whatever the slots held.
     */
    private void loadMenuIcons() {
        this.menuIcons[0] = NavCanvas.loadImage(this.resolutionIndex, "food.png");
        this.menuIcons[1] = NavCanvas.loadImage(this.resolutionIndex, "shops.png");
        this.menuIcons[2] = NavCanvas.loadImage(this.resolutionIndex, "entertainment.png");
        this.menuIcons[3] = NavCanvas.loadImage(this.resolutionIndex, "cash.png");
        this.menuIcons[4] = NavCanvas.loadImage(this.resolutionIndex, "search.png");
        this.menuIcons[5] = NavCanvas.loadImage(this.resolutionIndex, "deals.png");
        this.menuIcons[6] = NavCanvas.loadImage(this.resolutionIndex, "exit.png");
        this.menuIcons[7] = NavCanvas.loadImage(this.resolutionIndex, "wc.png");
        this.menuIcons[8] = NavCanvas.loadImage(this.resolutionIndex, "parking.png");
    }

    /**
     * The static accessors below let the painter objects built in the constructor read this
     * screen's private state.
     */
    static Image[] getMenuIcons(MapScreen2 screen) {
        return screen.menuIcons;
    }

    static SpinWheel getKeypad(MapScreen2 screen) {
        return screen.keypad;
    }

    static SpinWheel getChoiceGrid(MapScreen2 screen) {
        return screen.choiceGrid;
    }

    /**
     * -1 when no route start is picked.
     */
    static short getOriginId(MapScreen2 screen) {
        return screen.originId;
    }

    static MapScreen getMapView(MapScreen2 screen) {
        return screen.mapView;
    }

    /**
     * -1 when no route end is picked.
     */
    static short getDestinationId(MapScreen2 screen) {
        return screen.destinationId;
    }

    static SpinWheel getSettingsPanel(MapScreen2 screen) {
        return screen.settingsPanel;
    }

    /**
     * Tells painters whether state 14 keys currently go to the name field.
     */
    static boolean isEditing(MapScreen2 screen) {
        return screen.editing;
    }

    static MultiTapInput getParkingField(MapScreen2 screen) {
        return screen.parkingField;
    }

    static SpinWheel getActionPanel(MapScreen2 screen) {
        return screen.actionPanel;
    }

    static int getResolutionIndex(MapScreen2 screen) {
        return screen.resolutionIndex;
    }

    static ScrollBar getInfoBox(MapScreen2 screen) {
        return screen.infoBox;
    }

    /**
     * Tells painters whether state 4 keys currently scroll infoBox.
     */
    static boolean isInfoFocused(MapScreen2 screen) {
        return screen.infoFocused;
    }
}
