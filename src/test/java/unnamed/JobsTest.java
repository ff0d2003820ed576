/*
 * Drives the MIDlet end to end through Phone. Each test launches or starts it in the headless
 * emulator, sends key codes, and checks what reflection reads from the running objects: the
 * screen's state number, the header glyphs, the map view, the route nodes or the painted colours.
 * Tests that need the deals feed call serveFeed before start and stopFeed in a finally, so that
 * later starts point at the closed port again. Each test either ends the MIDlet with stop or
 * checks that its run thread has ended.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** One test a job, through the MIDlet as a user drives it with the phone's keys. */
public class JobsTest {

    /**
     * Waits up to 3 seconds for the canvas's runThread. It returns true only if the thread has
     * finished by then, and false if the MIDlet's loop is still running.
     */
    private static boolean ended(Phone phone) throws Exception {
        Thread run = (Thread) get(phone.canvas, "runThread");
        run.join(3000);
        return !run.isAlive();
    }

    @Test
    public void startShowsTheSplashThenTheKeypad() throws Exception {
        // launch returns straight away, so the canvas still has its loading flag set and no map
        // screen exists yet. start then launches again and polls showingMap, up to 300 times at 50
        // ms each.
        Phone phone = launch();
        assertTrue((Boolean) get(phone.canvas, "showingLoading"));
        assertNull(phone.screen());
        phone = start();
        assertEquals(2, phone.state());
        // The keypad wheel must hold three rows of three cells each.
        SpinWheel keypad = MapScreen2.getKeypad(phone.screen());
        for (int row = 0; row < 3; row++) {
            assertEquals(3, ((WidgetGroup) keypad.items.elementAt(row)).getChildCount());
        }
        // paused and resumed by the platform, the screen goes on working
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        // After the resume, SOFT_RIGHT must still reach a map view, and holding RIGHT for 500 ms
        // must move its centre to the right.
        int x = phone.keys(SOFT_RIGHT).view().getCenterX();
        phone.press(RIGHT);
        Thread.sleep(500);
        phone.release(RIGHT);
        assertTrue(phone.view().getCenterX() > x);
        phone.stop();
    }

    @Test
    public void aTouchPhoneGetsItsNoticeAndAnyKeyEnds() throws Exception {
        // device() runs first so that the emulator exists. The keys-only device is saved here and
        // put back in finally, so the tests after this one run on it again.
        device();
        Device keysOnly = DeviceFactory.getDevice();
        // Replaces the nopointer device with one built by DeviceImpl from its default location as
        // a J2SEDevice.
        DeviceFactory.setDevice(DeviceImpl.create(DeviceImpl.getEmulatorContext(), getClass().getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        try {
            Phone phone = launch();
            // After more than 4 seconds there is still no map screen. A single FIRE press must
            // then end the run thread.
            Thread.sleep(4500);
            assertNull(phone.screen());
            phone.keys(FIRE);
            assertTrue(ended(phone));
        } finally {
            DeviceFactory.setDevice(keysOnly);
        }
    }

    @Test
    public void theMapPansZoomsAndNamesTheObjectUnderTheCrosshair() throws Exception {
        // start plus SOFT_RIGHT reaches state 1. shows paints the screen into a 176x220 image and
        // looks for the exact RGB value.
        Phone phone = start().keys(SOFT_RIGHT);
        assertEquals(1, phone.state());
        assertTrue(phone.shows(0x9DB8E8));
        int x = phone.view().getCenterX();
        // Holding RIGHT for 1000 ms must move the centre by more than 50.
        phone.press(RIGHT);
        Thread.sleep(1000);
        phone.release(RIGHT);
        assertTrue(phone.view().getCenterX() > x + 50);
        int zoom = phone.view().getZoom();
        // STAR lowers the zoom value, and POUND must bring it back to exactly the earlier value.
        phone.keys(STAR);
        assertTrue(phone.view().getZoom() < zoom);
        phone.keys(POUND);
        assertEquals(zoom, phone.view().getZoom());
        // centerOn puts the crosshair on a map point. header sleeps 100 ms before it reads
        // destination, so the name has time to update.
        phone.view().centerOn(400, 225);
        assertArrayEquals(glyphs("Мода"), phone.header());
        // destination holds two texts for the same object: shortData is shown in the header, and
        // longData holds the longer name.
        assertArrayEquals(glyphs("Одежда"), ((GlyphData) get(phone.screen(), "destination")).longData);
        // a marker with no face: its symbol is drawn and the crosshair on it names its object
        phone.view().centerOn(1500, 400);
        assertArrayEquals(glyphs("Банкомат 3"), phone.header());
        assertTrue(phone.shows(0x2E8B57));
        phone.stop();
    }

    @Test
    public void aCategoryListCentresTheMapOnTheChosenObject() throws Exception {
        // From the keypad, UP, LEFT, FIRE opens state 11. FIRE on the first entry returns to state
        // 1, centred at x 900 on floor 1.
        Phone phone = start().keys(UP, LEFT, FIRE);
        assertEquals(11, phone.state());
        phone.keys(FIRE);
        assertEquals(1, phone.state());
        assertArrayEquals(glyphs("Кафе"), phone.header());
        assertEquals(1, phone.map().getCurrentFloor());
        assertEquals(900, phone.view().getCenterX());

        // shops by sub-category down to a shop, then "show all" of that sub-category
        phone.keys(SOFT_LEFT, UP, FIRE);
        assertEquals(12, phone.state());
        phone.keys(SOFT_LEFT);
        assertEquals(5, phone.state());
        phone.keys(FIRE, FIRE);
        assertEquals(1, phone.state());
        assertArrayEquals(glyphs("Мода"), phone.header());
        assertEquals(0, phone.map().getCurrentFloor());
        // The colour 0x60D060 must be absent after one shop is picked, and present after the
        // show-all path, which also sets the zoom to 10.
        assertFalse(phone.shows(0x60D060));
        phone.keys(SOFT_LEFT, UP, FIRE, SOFT_LEFT, SOFT_LEFT);
        assertEquals(1, phone.state());
        assertEquals(10, phone.view().getZoom());
        assertTrue(phone.shows(0x60D060));
        phone.stop();
    }

    @Test
    public void searchNarrowsTheListByMultiTapTyping() throws Exception {
        // FIRE opens state 6 with 13 visible entries. tap(9, 1) then tap(2, 3) types the first
        // letter of key 9 and the third of key 2, which leaves one entry. FIRE opens that entry on
        // the map.
        Phone phone = start().keys(FIRE);
        assertEquals(6, phone.state());
        Palette list = (Palette) get(phone.screen(), "poiMenu");
        assertEquals(13, ((java.util.Vector) get(list, "visibleIndexes")).size());
        phone.tap(9, 1).tap(2, 3);
        assertEquals(1, ((java.util.Vector) get(list, "visibleIndexes")).size());
        phone.keys(FIRE);
        assertEquals(1, phone.state());
        assertArrayEquals(glyphs("WC"), phone.header());
        phone.stop();
    }

    @Test
    public void aRouteJoinsObjectsOnTwoFloorsAndIsReset() throws Exception {
        // This key path opens state 8. The following presses pick both ends, and SOFT_LEFT shows
        // the route. route() lists the nodes from the destination back, and this is the same chain
        // that RulesTest expects for route(0, 2).
        Phone phone = start().keys(SOFT_RIGHT, SOFT_RIGHT, DOWN, FIRE);
        assertEquals(8, phone.state());
        phone.keys(FIRE, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
        phone.keys(SOFT_LEFT);
        assertEquals(1, phone.state());
        assertArrayEquals(glyphs("Мода"), phone.header());
        assertArrayEquals(new short[] {7, 5, 0, 2, 1}, phone.route());

        // the same object at both ends has no route
        phone.keys(SOFT_RIGHT, DOWN, FIRE, FIRE, FIRE, DOWN, FIRE, FIRE, SOFT_LEFT);
        assertEquals(8, phone.state());
        // Picking the same object for both ends stays in state 8 with overlayVisible set. FIRE
        // then hides the overlay.
        assertTrue((Boolean) get(phone.screen(), "overlayVisible"));
        phone.keys(FIRE);
        assertFalse((Boolean) get(phone.screen(), "overlayVisible"));

        // This path returns to state 1 with a route of length 0.
        phone.keys(SOFT_RIGHT, DOWN, DOWN, FIRE);
        assertEquals(1, phone.state());
        assertEquals(0, phone.route().length);
        phone.stop();
    }

    @Test
    public void theNearestWcIsRoutedFromTheChosenOrigin() throws Exception {
        // DOWN, FIRE reaches state 8. FIRE, FIRE picks the origin before SOFT_LEFT routes to a WC.
        Phone phone = start().keys(DOWN, FIRE);
        assertEquals(8, phone.state());
        phone.keys(FIRE, FIRE, SOFT_LEFT);
        assertEquals(1, phone.state());
        assertArrayEquals(glyphs("Мода"), phone.header());
        // the WC on the same floor, listed after the other one, is the nearer
        assertArrayEquals(new short[] {16, 1}, phone.route());
        phone.stop();
    }

    @Test
    public void theParkingPlaceIsKeptAcrossRestartsAndCleared() throws Exception {
        // device() must run before the record stores are deleted, because MIDletBridge needs the
        // emulator. Deleting them makes the test start with no saved place.
        device();
        MIDletBridge.getRecordStoreManager().deleteStores();
        Phone phone = start().keys(DOWN, RIGHT, FIRE);
        assertEquals(14, phone.state());
        // tap(2, 1) types one letter, and holding '1' for 1100 ms adds the digit. Saving sets
        // getSavedName, and the next FIRE clears it.
        phone.keys(FIRE).tap(2, 1);
        phone.press('1');
        Thread.sleep(1100);
        phone.release('1');
        phone.keys(FIRE, DOWN, FIRE);
        assertNotNull(phone.canvas.getSavedName());
        phone.keys(FIRE);
        assertNull(phone.canvas.getSavedName());
        // A second name is typed and saved the same way. stop ends the MIDlet, so the next start
        // must read the name back from the record store.
        phone.keys(UP, FIRE).tap(2, 2);
        phone.press('2');
        Thread.sleep(1100);
        phone.release('2');
        phone.keys(FIRE, DOWN, FIRE);
        phone.stop();

        // After the restart the field shows "b2" as it was typed, while the map header reads "B2".
        phone = start().keys(DOWN, RIGHT, FIRE);
        MultiTapInput name = MapScreen2.getParkingField(phone.screen());
        assertArrayEquals(glyphs("b2"), name.getText());
        phone.keys(DOWN, FIRE);
        assertEquals(1, phone.state());
        assertArrayEquals(glyphs("B2"), phone.header());
        // This path clears the saved place again.
        phone.keys(SOFT_LEFT, DOWN, RIGHT, FIRE, FIRE);
        assertNull(phone.canvas.getSavedName());

        // A name typed as key 9 tapped four times is not saved: showMessage is set and
        // getSavedName stays null.
        phone.keys(UP, FIRE).tap(9, 4).keys(FIRE, DOWN, FIRE);
        assertTrue((Boolean) get(phone.screen(), "showMessage"));
        assertNull(phone.canvas.getSavedName());
        phone.stop();
    }

    @Test
    public void dealsAreFetchedListedOpenedAndShownOnTheMap() throws Exception {
        // serveFeed must run before start, because launch copies the feed URL into the JAD's
        // Update-URL.
        Process server = serveFeed();
        try {
            Phone phone = start();
            // awaitFeed gives up after 5 s without failing, so the assertions below are what catch
            // a missed fetch.
            phone.awaitFeed(2);
            phone.keys(RIGHT, FIRE);
            assertEquals(13, phone.state());
            // The feed gives four deals, and the first is named Кафе. FIRE opens it at state 17,
            // and SOFT_LEFT shows it on the map.
            SpamEntry[] deals = phone.screen().entries;
            assertEquals(4, deals.length);
            assertArrayEquals(glyphs("Кафе"), deals[0].name);
            phone.keys(FIRE);
            assertEquals(17, phone.state());
            phone.keys(SOFT_LEFT);
            assertEquals(1, phone.state());
            assertArrayEquals(glyphs("Кафе"), phone.header());
            phone.stop();
        } finally {
            stopFeed(server);
        }
        // With the server stopped, the next start uses the closed port. The canvas must then reach
        // state 4, and the deals screen still opens at state 13.
        Phone phone = start();
        phone.awaitFeed(4);
        phone.keys(RIGHT, FIRE);
        assertEquals(13, phone.state());
        assertEquals(4, phone.canvas.state);
        phone.stop();
    }

    @Test
    public void anObjectShowsItsInfoText() throws Exception {
        Process server = serveFeed();
        try {
            Phone phone = start();
            phone.awaitFeed(2);
            phone.keys(UP, LEFT, FIRE, FIRE, FIRE);
            assertEquals(4, phone.state());
            ScrollBar text = MapScreen2.getInfoBox(phone.screen());
            // The info text must equal this .desc file with its first 8 bytes dropped. The file
            // name is the Base64 of glyphs("Кафе"), as RulesTest checks.
            byte[] desc = Files.readAllBytes(new File("emulator-fs/nullmaps/babylon/il5zYw==.desc").toPath());
            assertArrayEquals(Arrays.copyOfRange(desc, 8, desc.length), (byte[]) get(text, "text"));
            phone.keys(FIRE, DOWN);
            // FIRE then DOWN must scroll the text by exactly one mainFont line height.
            assertEquals(phone.canvas.mainFont.lineHeight, get(text, "scrollOffset"));
            // back from the route grid it opened, then back again to the map
            phone.keys(FIRE, DOWN, DOWN, FIRE);
            assertEquals(8, phone.state());
            phone.keys(SOFT_RIGHT, SOFT_RIGHT);
            assertEquals(1, phone.state());
            phone.stop();
        } finally {
            stopFeed(server);
        }
    }

    @Test
    public void theFloorMenuSwitchesFloors() throws Exception {
        // SOFT_RIGHT twice and FIRE opens state 16. DOWN, FIRE then switches to floor 1.
        Phone phone = start().keys(SOFT_RIGHT, SOFT_RIGHT, FIRE);
        assertEquals(16, phone.state());
        phone.keys(DOWN, FIRE);
        assertEquals(1, phone.state());
        assertEquals(1, phone.map().getCurrentFloor());
        phone.stop();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        // Both the quit entry of the menu and SOFT_LEFT on the keypad must end the MIDlet, which
        // is checked through its run thread.
        Phone phone = start().keys(SOFT_RIGHT, SOFT_RIGHT, UP, FIRE);
        assertTrue(ended(phone));
        phone = start().keys(SOFT_LEFT);
        assertTrue(ended(phone));
    }
}
