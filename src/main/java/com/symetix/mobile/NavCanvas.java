/*
 * Runs the main screen of a mobile MIDlet: it picks key codes, estimates heap, loads fonts and a
 * table of byte strings, reads a saved value from a record store and then starts a thread that
 * drives everything else. The first paint works out the screen group and whether the phone is
 * supported. The run loop shows a splash for about three seconds, builds the map screen once paint
 * has done that, and then updates and repaints the map every 40 ms. Key and pointer events go to
 * the map once it shows; on the message screens they set the stop flag, and the loop then exits
 * the MIDlet.
 */
package com.symetix.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import unnamed.Base64;
import unnamed.BitmapFont;
import unnamed.ByteReader;
import unnamed.FontTable;
import unnamed.MapScreen2;

public final class NavCanvas extends Canvas implements Runnable {
    /**
     * Timestamps of the previous and current loop ticks; their difference is the elapsed time fed
     * to the splash counter and to the map update.
     */
    private long lastTime;

    private long now;

    /**
     * Set from the event thread by keys, pointer presses or requestStop and read by the run loop,
     * hence volatile; once true the loop ends and exits the MIDlet.
     */
    private volatile boolean stopped;

    /**
     * While true the run loop skips all work but still sleeps and moves its timestamps on, so no
     * large elapsed jump builds up for the next tick after resuming.
     */
    private volatile boolean paused;

    /**
     * Becomes true in the run loop once the splash is over and a map screen exists; from then on
     * paint and key events go to the map.
     */
    private boolean showingMap;

    /**
     * Cleared by the first paint when the screen group is negative, or is 0 or 1 with an estimate
     * below 950000; while false, paint shows the unsupported message.
     */
    private boolean phoneSupported;

    private Image splashImage;

    /**
     * Screen group from ScreenTables, set on the first paint; it indexes the layout tables and
     * picks the /ui/ image folder. It still holds 0 when the constructor loads the splash.
     */
    private int uiIndex;

    /**
     * Drawn at the top left of the splash; while it is not empty, any key or pointer press stops
     * the MIDlet instead of being handled.
     */
    private String statusText = "";

    /**
     * Key codes start from common defaults and are rewritten by detectKeyCodes from the platform's
     * key names before anything else uses them.
     */
    public static int softKey2Code = -7;

    public static int softKey1Code = -6;

    public static int clearKeyCode = -8;

    public static int selectKeyCode = -5;

    public static int upKeyCode = -1;

    public static int leftKeyCode = -3;

    public static int rightKeyCode = -4;

    public static int downKeyCode = -2;

    private final Main midlet;

    private MapScreen2 mapScreen;

    private boolean showingLoading = false;

    /**
     * Uses the platform property when it is set and falls back to a slash.
     */
    public static final String fileSeparator = (System
            .getProperty("file.separator") != null ? System
            .getProperty("file.separator") : "/");

    /**
     * Byte strings read from /ui/uistrings.nms and indexed by position; the menu draws entries 15,
     * 59 and 60.
     */
    final public byte resources[][];

    private final FontTable fontLoader;

    final public BitmapFont mainFont;

    final public BitmapFont smallFont;

    private boolean showMenu;

    private volatile Thread runThread;

    private RecordStore recordStore = null;

    /**
     * Saved text under the key parking_mem, read once at start and kept in step by setSavedName;
     * null when nothing is stored.
     */
    private String parkingMem = null;

    /**
     * Stepped by the run loop while the map shows: 0 moves to 1, 1 moves to 3 and constructs a
     * SpamListFetcher, and 2 resets stateCounter to 5.
     */
    public byte state = 0;

    public byte stateCounter = 5;

    /**
     * True only when the device reports both press and motion pointer events; such a device gets a
     * message screen, and the run loop then does nothing but sleep.
     */
    private boolean hasPointer;

    public boolean highMemory = false;

    /**
     * Milliseconds the splash has shown, summed from loop ticks.
     */
    private int splashElapsed;

    /**
     * Heap estimate from the constructor's probe rather than the runtime's free memory; paint
     * compares it with 950000.
     */
    private long freeMem;

    /**
     * Set by the first paint; the run loop builds the map screen only after this, since uiIndex is
     * known only then.
     */
    private boolean initialized = false;

    /**
     * A vendor class check comes first; when that class loads, fixed soft key codes are used and
     * no name scan is done for them. The arrow, select and clear keys are always scanned by name
     * afterwards.
     */
    private void detectKeyCodes() {
        softKey1Code = -6;
        softKey2Code = -7;
        try {
            // If this class loads, the soft keys are fixed at -1 and -4.
            Class.forName("com.siemens.mp.lcdui.Image");
            softKey1Code = -1;
            softKey2Code = -4;
        } catch (ClassNotFoundException notSiemens) {
            try {
                // When this class loads, the name of key -21 decides between the negative and the
                // positive code pair.
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                // Motorola
                if ((getKeyName(-21)).toUpperCase().indexOf("SOFT") >= 0) {
                    softKey1Code = -21;
                    softKey2Code = -22;
                } else {
                    softKey1Code = 21;
                    softKey2Code = 22;
                }
            } catch (ClassNotFoundException notMotorola) {

                try {
                    // Probes codes 21 and -6 by name; the later probe wins if both match, and the
                    // full scan below can still override either one.
                    String soft = (getKeyName(21)).toUpperCase();
                    if (soft.indexOf("SOFT") >= 0) {
                        softKey1Code = 21;
                        softKey2Code = 22;
                    }

                    soft = (getKeyName(-6)).toUpperCase();
                    if (soft.indexOf("SOFT") >= 0) {
                        softKey1Code = -6;
                        softKey2Code = -7;
                    }
                } catch (Exception e) {
                }
                // Scans every code in -127..126 and takes any key whose name holds "SOFT", so
                // later matches override earlier ones. A code whose name cannot be read is
                // skipped.
                for (int z = -127; z < 127; z++) {
                    try {
                        String soft = (getKeyName(z)).toUpperCase();
                        if (soft.indexOf("SOFT") >= 0) {
                            if ((getKeyName(z)).indexOf("1") >= 0) {
                                softKey1Code = z;
                            }
                            if ((getKeyName(z)).indexOf("2") >= 0) {
                                softKey2Code = z;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // The first match wins through the else-if order: a name holding both "UP" and "DOWN"
        // counts as up. The six defaults stand unless a name is found, and a code whose name
        // cannot be read is skipped.
        clearKeyCode = -8;
        upKeyCode = -1;
        downKeyCode = -2;
        leftKeyCode = -3;
        rightKeyCode = -4;
        selectKeyCode = -5;
        for (int z = -127; z < 127; z++) {
            try {
                String name = (getKeyName(z)).toUpperCase();
                if (name.indexOf("CLEAR") >= 0) {
                    clearKeyCode = z;
                } else if (name.indexOf("SELECT") >= 0) {
                    selectKeyCode = z;
                } else if (name.indexOf("UP") >= 0) {
                    upKeyCode = z;
                } else if (name.indexOf("LEFT") >= 0) {
                    leftKeyCode = z;
                } else if (name.indexOf("RIGHT") >= 0) {
                    rightKeyCode = z;
                } else if (name.indexOf("DOWN") >= 0) {
                    downKeyCode = z;
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends the text as a new UTF-8 record; callers write a key and then its value, and
     * lookupRecord relies on that order. Store failures, including a store that never opened, are
     * dropped; only the encoding exception is passed on.
     */
    private void storeRecord(String s) throws UnsupportedEncodingException {
        byte b[] = s.getBytes("UTF-8");
        try {
            recordStore.addRecord(b, 0, b.length);
        } catch (Exception re) {
            // store errors are ignored
        }
    }

    /**
     * Returns the value stored after the first record equal to s, following the key then value
     * layout that storeRecord writes.
     */
    private String lookupRecord(String s) {
        try {
            // Record ids start at 1 and a deleted id is never reused, so every id below the next
            // one is tried and the deleted ones are skipped. The first record whose text equals
            // the key wins, and the record with the next id is taken as the value; a key in the
            // last record, a missing key or any store error all give null.
            for (int i = 1; i < recordStore.getNextRecordID(); i++) {
                byte[] buf;
                try {
                    buf = new byte[recordStore.getRecordSize(i)];
                } catch (InvalidRecordIDException deleted) {
                    continue;
                }
                int l = recordStore.getRecord(i, buf, 0);
                String option = new String(buf, 0, l, "UTF-8");
                if (option.equals(s)) {
                    // return next record:
                    if (i + 1 < recordStore.getNextRecordID()) {
                        // If the value id was deleted, getRecordSize throws, and the outer catch
                        // turns that into null.
                        byte[] valueBuf = new byte[recordStore.getRecordSize(i + 1)];
                        int valueLength = recordStore
                                .getRecord(i + 1, valueBuf, 0);
                        return new String(valueBuf, 0, valueLength, "UTF-8");
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens or creates the store named NNavRMS; on failure the field keeps its old value, and the
     * methods that use it swallow the errors that follow.
     */
    private void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("NNavRMS", true);
        } catch (Exception e) {
            // record store error
        }
    }

    /**
     * Pairs with openStore; closing a store that never opened raises an exception that is
     * swallowed here.
     */
    private void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // record store close error
        }
    }

    /**
     * Reads one line, dropping each carriage return and stopping at a line feed, which is consumed
     * but not returned. Null means the stream was already at its end; a last line with no line
     * feed is still returned, and an empty line gives an empty string. Read errors are passed on
     * unchecked.
     */
    public static String readLine(InputStreamReader reader) {
        try {
            int c;
            c = reader.read();
            if (c == -1) {
                return null;
            }
            StringBuffer result = new StringBuffer("");
            while ((c != -1) && (c != '\n')) {
                if (c != '\r') {
                    result.append((char) c);
                }
                c = reader.read();

            }
            return result.toString();
        } catch (IOException e) {
            throw NavCanvas.<RuntimeException>rethrowUnchecked(e);
        }
    }

    /**
     * Tries /ui/<index>/ first, then each lower folder down to 0, then each higher folder up to 3;
     * for index 2 the order is 2, 1, 0, 3. Returns null when no folder has the image.
     */
    public static Image loadImage(int index, String extra) {
        Image im = null;
        try {
            im = Image.createImage("/ui/" + index + "/" + extra);
            return im;
        } catch (IOException e1) {
            for (int i = index - 1; i > -1; i--) {
                try {
                    im = Image.createImage("/ui/" + i + "/" + extra);
                    return im;
                } catch (IOException e) {
                    // DO nothing
                }
            }
            for (int i = index + 1; i < 4; i++) {
                try {
                    im = Image.createImage("/ui/" + i + "/" + extra);
                    return im;
                } catch (IOException e) {
                    // DO nothing
                }
            }
            return im;
        }
    }

    /**
     * Starts the run thread as its last step, so every field is set before the loop reads it. Any
     * checked failure, such as a missing resource, leaves as an unchecked exception.
     */
    public NavCanvas(Main midlet) throws IOException {
        super();
        try {
            detectKeyCodes();

            this.midlet = midlet;
            setFullScreenMode(true);

            fontLoader = new FontTable(2);
            fontLoader.loadFont("/fonts", "mainfont");
            fontLoader.loadFont("/fonts", "smallfont");
            mainFont = fontLoader.findFont("mainfont");
            smallFont = fontLoader.findFont("smallfont");
            phoneSupported = true;
            // Needs both kinds of pointer event; a device with presses but no motion counts as a
            // keypad device.
            hasPointer = (hasPointerEvents() && hasPointerMotionEvents());

            Vector memV = new Vector();

            // When total heap is below 10500000, the estimate starts from used heap plus 200000
            // and grows by 16 for each small object allocated until it reaches 4000000 or
            // allocation fails. For example, 1000000 used gives 1200000, and running out after
            // 50000 objects gives 2000000, which sets highMemory. A total heap of 10500000 or more
            // is taken as it is.
            long memNeeded = 4000000;

            freeMem = Runtime.getRuntime().totalMemory();
            if (freeMem < 10500000) {
                freeMem = Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory();
                freeMem += 200000; // 200kb overhead
                try {
                    // probe available memory by filling a vector until the target is reached
                    while (freeMem < memNeeded) {
                        memV.addElement(new Integer(1));
                        freeMem += 16;
                    }
                } catch (OutOfMemoryError oome) {
                }
            }

            // Drops the probe objects and requests a collection so that memory is free again
            // before the resources load.
            memV.removeAllElements();
            System.gc();
            if (freeMem > 1500000) {
                highMemory = true;
            }

            // The first big-endian int of the file goes to ByteReader with the stream; after it, a
            // short count is followed by entries, each a short length and that many bytes.
            InputStream str = getClass().getResourceAsStream("/ui/uistrings.nms");
            ByteReader bReader = new ByteReader(str, ByteReader
                    .readBigEndianInt(str), true);
            str.close();
            short count = bReader.readShort();
            resources = new byte[count][];
            for (int i = 0; i < count; i++) {
                resources[i] = new byte[bReader.readShort()];
                bReader.readBytes(resources[i]);
            }
            bReader.release();

            // The store is opened only to read the saved value and is closed again before the
            // thread starts.
            openStore();
            parkingMem = lookupRecord("parking_mem");

            showMenu = false;

            // Starts on the splash; the run loop clears this after about three seconds.
            showingLoading = true;

            closeStore();

            mapScreen = null;

            splashImage = null;
            // uiIndex is still 0 here, so the splash is searched in /ui/0/ and then in folders 1
            // to 3.
            if (uiIndex > -1) {
                splashImage = loadImage(uiIndex, "splash.png");
            }

            paused = false;
            showingMap = false;

            splashElapsed = 0;

            this.stopped = false;
            runThread = new Thread(this);
            runThread.start();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw NavCanvas.<RuntimeException>rethrowUnchecked(t);
        }
    }

    public final void requestStop() {
        this.stopped = true;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Draws one of four screens in priority order: the map once it shows, then the message for
     * unsupported or pointer devices, then the splash, then the menu.
     */
    public final void paint(Graphics g) {
        if (!initialized) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            // On the first call the screen is blanked and paint blocks for one second before the
            // size is read.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            phoneSupported = true;

            // Maps the screen size to a group through ScreenTables; a negative group means
            // unsupported, and groups 0 and 1 also need an estimate of at least 950000.
            int res = ScreenTables.resolutionIndex(getWidth(), getHeight());
            uiIndex = ScreenTables.sizeGroup(res);

            if (uiIndex < 0) {
                phoneSupported = false;
            }
            if ((uiIndex == 0 || uiIndex == 1) && freeMem < 950000) {
                phoneSupported = false;
            }
            initialized = true;
        }
        if (showingMap) {
            // Drops the splash on the first map frame so its memory can be reclaimed.
            if (splashImage != null) {
                splashImage = null;
                System.gc();
            }
            mapScreen.paint(g);
        } else {

            // Both cases share this screen; the OK line at the bottom matches keyPressed and
            // pointerPressed, which stop the MIDlet here.
            if (!phoneSupported || hasPointer) {
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM));
                int lineHeight = g.getFont().getHeight();
                if (!phoneSupported) {
                    g.drawString("Ваш телефон", getWidth() / 2, getHeight() / 2
                            - lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("не поддерживается", getWidth() / 2,
                            getHeight() / 2 - lineHeight, Graphics.HCENTER
                                    | Graphics.TOP);
                    g.drawString("Your phone is", getWidth() / 2, getHeight()
                            / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("not supported", getWidth() / 2, getHeight()
                            / 2 + lineHeight, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString("Вы запустили", getWidth() / 2, getHeight()
                            / 2 - lineHeight * 4, Graphics.HCENTER
                            | Graphics.TOP);
                    g.drawString("неправильную версию", getWidth() / 2,
                            getHeight() / 2 - lineHeight * 3, Graphics.HCENTER
                                    | Graphics.TOP);
                    g.drawString("Ваш телефон", getWidth() / 2, getHeight() / 2
                            - lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("с тачскрином.", getWidth() / 2, getHeight()
                            / 2 - lineHeight, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Примите еще один файл", getWidth() / 2,
                            getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("babylontouch.jar", getWidth() / 2,
                            getHeight() / 2 + lineHeight, Graphics.HCENTER
                                    | Graphics.TOP);
                }
                g.drawString("OK", getWidth() / 2, getHeight() - lineHeight,
                        Graphics.HCENTER | Graphics.TOP);
            }

            else if (showingLoading) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (splashImage != null) {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(0x00ffffff);
                g.drawString("" + statusText, 0, 0, Graphics.TOP
                        | Graphics.LEFT);

                g.drawString("Золотой Вавилон", getWidth() / 2,
                        getHeight() / 2 - 10, Graphics.HCENTER | Graphics.TOP);

                g.drawString("Загрузка...", getWidth() / 2,
                        getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
            }

            else if (showMenu) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());

                // Vertical space left after the top slot, the bottom bar, 40 pixels of margin and
                // two text lines; half of it centres the text. For height 320, slot 40, bar 30 and
                // line height 16: 320 - 40 - 30 - 40 - 32 = 178 and the offset is 89, so the first
                // text starts at y 149 and the second two lines lower, at 181.
                int heightRemained = getHeight()
                        - ScreenTables.slotHeight[uiIndex]
                        - ScreenTables.itemHeightSmall[uiIndex] - 40 -
                        2*mainFont.lineHeight;
                int offset = (heightRemained) / 2;

                mainFont.drawText(20,
                        ScreenTables.slotHeight[uiIndex] + 20 + offset,
                        getWidth() - 40,
                        0, getWidth() - 40, (byte)1,
                        0, 0, resources[59], g);

                offset = 2*mainFont.lineHeight + (heightRemained) / 2;
                mainFont.drawText(20,
                        ScreenTables.slotHeight[uiIndex] + 20 + offset,
                        getWidth() - 40,
                        0, getWidth() - 40, (byte)1,
                        0, 0, resources[60], g);


                // Bottom bar as tall as a small item, with entry 15 centred across the width.
                g.setColor(0x004b4948);
                g.fillRect(0,
                        getHeight() - ScreenTables.itemHeightSmall[uiIndex],
                        getWidth(), ScreenTables.itemHeightSmall[uiIndex]);

                mainFont.draw(
                        (getWidth() - mainFont.measure(resources[15])) / 2,
                        getHeight() - ScreenTables.itemHeightSmall[uiIndex],
                        0, 0, 100, (byte)0, 0, 0, 0, false, 0, false, false, 0, resources[15],
                        false, 0, g);

            }
        }
    }

    /**
     * Ticks about every 40 ms until stopped, then exits the MIDlet. On pointer devices or while
     * paused, only the sleep runs.
     */
    public final void run() {
        lastTime = System.currentTimeMillis();
        while (!stopped) {
            now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            if (!paused && !hasPointer) {
                if (showingLoading) {
                    // Ends the splash on the first tick after more than 3000 ms, roughly 76 ticks
                    // at 40 ms each.
                    if (splashElapsed > 3000) {
                        showingLoading = false;
                    } else {
                        splashElapsed += elapsed;
                    }
                    repaint();
                }
                if (!showingLoading) {
                    if (!showMenu) {
                        if (mapScreen != null) {
                            showingMap = true;
                            mapScreen.update(elapsed);

                            // State 1 follows 0 one tick later and moves straight on to 3, so the
                            // fetcher is constructed once, with the Update-URL application
                            // property or a fixed fallback address.
                            if (state == 2) {
                                stateCounter = 5;
                            } else if (state == 0) {
                                state = 1;

                            } else if (state == 1) {
                                state = 3;
                                new SpamListFetcher(
                                        this, midlet.getAppProperty("Update-URL") != null ? midlet.getAppProperty("Update-URL") : "http://www.updates.example",
                                        "update", mapScreen.extraText);
                            }

                        }
                    }

                    repaint();
                }

                if (!showMenu) {
                    // This also runs during the splash, so the map is built while the splash shows
                    // and takes over once it ends; building waits for the first paint to set
                    // initialized.
                    if (mapScreen == null) {

                        repaint();

                        if (phoneSupported && initialized) {

                            try {
                                Display.getDisplay(midlet);
                                mapScreen = new MapScreen2(this, getWidth(),
                                        getHeight(), uiIndex, "babylon");
                            } catch (IOException e) {
                                showingMap = false;
                                stopped = true;
                                // A failed map load stops the loop and ends the MIDlet before
                                // this thread ends with an unchecked exception, as exitMIDlet
                                // below is not reached on that path.
                                midlet.exitMIDlet();
                                throw new RuntimeException(e.getMessage());
                            }
                        }
                    }
                }

            }
            lastTime = now;
            try {
                Thread.sleep(40);
            } catch (InterruptedException ie) {
                // An interrupt ends the loop the same way as requestStop.
                stopped = true;
            }
        }
        midlet.exitMIDlet();
    }

    /**
     * Once the map shows, it gets every key. On a supported keypad device with no status text, a
     * key only closes the menu if it is open; on every other screen any key stops the loop, which
     * exits the MIDlet.
     */
    protected final void keyPressed(int keyCode) {
        if ((mapScreen != null) && showingMap) {
            mapScreen.keyPressed(keyCode);
        } else if (phoneSupported && !hasPointer && statusText.length() <= 0) {
            if (phoneSupported && !showingLoading && showMenu) {
                showMenu = !showMenu;
            }
        } else {
            stopped = true;
        }
    }

    /**
     * Only the map receives releases; the other screens act on presses alone.
     */
    protected final void keyReleased(int keyCode) {
        if ((mapScreen != null) && showingMap) {
            mapScreen.keyReleased(keyCode);
        }
    }

    /**
     * Stops the loop on the message screens or when status text is set; in any other case the
     * press is ignored.
     */
    public final void pointerPressed(int x, int y) {
        if (!phoneSupported || hasPointer || statusText.length() > 0) {
            stopped = true;
            return;
        }
    }

    public final String getSavedName() {
        return parkingMem;
    }

    /**
     * Opens the store for this call and closes it at the end. A non-null argument writes a key
     * record and then its value record; null clears the field and deletes each key and value pair
     * found under the key.
     */
    public final void setSavedName(byte[] stuff) {
        openStore();
        if (stuff != null) {
            // The stored value is the Base64 text of the glyph bytes, so any byte survives the UTF-8
            // record and getSavedName returns the same text after a restart.
            this.parkingMem = Base64.encode(stuff, 0);
            try {
                String s = "parking_mem";
                storeRecord(s);
                storeRecord(this.parkingMem);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            this.parkingMem = null;
            String s = "parking_mem";
            try {
                // Records are a flat key/value sequence: a key record is always followed by its
                // value record, so a match at id i deletes ids i and i + 1. Deleted ids are
                // skipped, as they are never reused.
                for (int i = 1; i < recordStore.getNextRecordID(); i++) {
                    byte[] buf;
                    try {
                        buf = new byte[recordStore.getRecordSize(i)];
                    } catch (InvalidRecordIDException deleted) {
                        continue;
                    }
                    int l = recordStore.getRecord(i, buf, 0);
                    String option = new String(buf, 0, l);
                    if (option.equals(s)) {
                        // found it
                        // delete this guy
                        // delete next guy
                        if (i + 1 < recordStore.getNextRecordID()) {
                            recordStore.deleteRecord(i);
                            recordStore.deleteRecord(i + 1);
                        }
                    }
                }
            } catch (Exception e) {
                // don't care
            }
        }
        closeStore();
    }

    /**
     * Static accessor; it returns null until the run loop has built the map.
     */
    public static MapScreen2 getMapScreen(NavCanvas canvas) {
        return canvas.mapScreen;
    }

    /**
     * Always returns null in this class.
     */
    public final String getStorageRoot() {
        return null;
    }

    // passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged.
        // Callers infer T as RuntimeException, so no throws clause is needed, and the declared
        // return type lets them write throw before the call to end flow analysis.
        throw (T) thrown;
    }
}
