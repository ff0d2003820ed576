package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import com.symetix.mobile.Main;
import com.symetix.mobile.NavCanvas;

/**
 * Test helper: runs the real MIDlet in the headless emulator of this JVM and sends keys to it as
 * the phone does.
 */
final class Phone {
    /**
     * Soft and arrow keys use the emulator's negative codes. STAR and POUND are the character
     * codes of '*' and '#', as digits are of '0'..'9'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            STAR = 42, POUND = 35;

    /** The Update-URL of the next start: a closed port of this machine unless a test serves the feed. */
    static String feed = "http://127.0.0.1:1";

    final Main midlet;
    final NavCanvas canvas;

    /**
     * Sets up the headless emulator once per JVM, with the keys-only device and the JSR-75 file
     * system holding emulator-fs/.
     */
    static void device() throws Exception {
        // The emulator can be started only once per JVM, hence the guard.
        if (DeviceFactory.getDevice() == null) {
            File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/nullmaps/babylon");
            root.mkdirs();
            for (File desc : new File("emulator-fs/nullmaps/babylon").listFiles()) {
                // The fixtures replace any copies left from earlier runs.
                Files.copy(desc.toPath(), new File(root, desc.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "-d", "org/microemu/device/default/nopointer.xml"});
        }
    }

    /** Starts the feed stand-in of stubs/ on a free port of 127.0.0.1 and points the next start at it. */
    static Process serveFeed() throws Exception {
        // Port 0 lets the server bind a free port; the single-file launcher runs the source as it
        // is.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FeedServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        feed = "http://" + line.substring(line.indexOf("127.0.0.1"));
        return server;
    }

    static void stopFeed(Process server) {
        server.destroy();
        // Later starts must see the closed port again.
        feed = "http://127.0.0.1:1";
    }

    /** Starts the MIDlet as the emulator does, with Update-URL set as the JAD sets it. */
    static Phone launch() throws Exception {
        device();
        // Update-URL must be set before startApp, since that is where the MIDlet reads the
        // attribute.
        Object jad = get(MIDletBridge.getMicroEmulator(), "jad");
        ((Manifest) jad).getMainAttributes().putValue("Update-URL", feed);
        // The constructor runs with a fresh context on this thread, so the new MIDlet gets its own
        // context; it is cleared afterwards.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Main midlet = new Main();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return new Phone(midlet, (NavCanvas) get(midlet, "canvas"));
    }

    /** Starts the MIDlet and waits past the splash for the keypad. */
    static Phone start() throws Exception {
        Phone phone = launch();
        // This waits up to 300 × 50 ms = 15 s, then returns either way; callers' asserts catch a
        // start that did not finish.
        for (int i = 0; i < 300 && !(Boolean) get(phone.canvas, "showingMap"); i++) {
            Thread.sleep(50);
        }
        return phone;
    }

    private Phone(Main midlet, NavCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    MapScreen2 screen() throws Exception {
        return (MapScreen2) get(canvas, "mapScreen");
    }

    void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        sync();
    }

    /** Releases the key, unless the press has ended the MIDlet. */
    void release(int code) throws Exception {
        // A null context means the MIDlet has ended, and a release would then fail.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            sync();
        }
    }

    /** Presses and releases each key in turn. */
    Phone keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
            release(code);
        }
        return this;
    }

    /** Types a digit key's letter by multi-tap: the key pressed taps times, then the commit delay. */
    Phone tap(int digit, int taps) throws Exception {
        for (int i = 0; i < taps; i++) {
            // The digit's key code is its character, for example 2 gives 50.
            keys('0' + digit);
        }
        // The pause is long enough for the last letter to be committed before the next key.
        Thread.sleep(900);
        return this;
    }

    void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The runnable runs on the event thread after the key queued before it, so the await
        // returns once the key is handled. It gives up after 5 s.
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        // The extra 60 ms covers work the handler started.
        Thread.sleep(60);
    }

    /** Waits up to 5 s for the network state of the canvas. */
    void awaitFeed(int state) throws Exception {
        // This waits up to 100 × 50 ms = 5 s and does not fail if the state never comes.
        for (int i = 0; i < 100 && canvas.state != state; i++) {
            Thread.sleep(50);
        }
    }

    int state() throws Exception {
        return (Short) get(screen(), "state");
    }

    /** The text of the map header: the name of the object under the crosshair, or null. */
    byte[] header() throws Exception {
        Thread.sleep(100);
        return ((GlyphData) get(screen(), "destination")).shortData;
    }

    NavMap map() throws Exception {
        return screen().getModel();
    }

    MapView view() throws Exception {
        return MapScreen2.getMapView(screen()).getMap();
    }

    /** The route as NavMap keeps it for drawing: graph nodes from the destination back. */
    short[] route() throws Exception {
        // Only the first pathLength entries of routeNodes make up the route.
        short[] nodes = new short[(Integer) get(map(), "pathLength")];
        System.arraycopy(get(map(), "routeNodes"), 0, nodes, 0, nodes.length);
        return nodes;
    }

    /** Whether the screen, painted now, shows the colour. */
    boolean shows(int rgb) throws Exception {
        Thread.sleep(300);
        // The 176 × 220 image is painted off-screen.
        Image image = Image.createImage(176, 220);
        screen().paint(image.getGraphics());
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for (int pixel : pixels) {
            // Alpha is masked off, so only the colour counts.
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Ends the MIDlet as the platform does and waits for its threads. */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        if (canvas != null) {
            ((Thread) get(canvas, "runThread")).join(5000);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so superclasses are searched too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Glyph bytes of a text, in the byte order of the fonts (digits, Latin, Cyrillic, space). */
    static byte[] glyphs(String text) {
        String order = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                + "абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
        byte[] out = new byte[text.length()];
        for (int i = 0; i < out.length; i++) {
            char c = text.charAt(i);
            // A glyph is 32 plus the index in the order: '0' → 32, 'a' → 42, 'A' → 68. Values
            // above 127 wrap, so the space's 160 becomes -96, and a character not in the order
            // gives 31.
            out[i] = (byte) (c == ' ' ? 160 : 32 + order.indexOf(c));
        }
        return out;
    }
}
