/*
 * Checks the rules behind the job tests directly on the classes: Base64, deal-line parsing,
 * multi-tap input, list filtering, text box and wheel ranges, the timer, routing on NavMap's
 * graph, ByteReader and floor loading. startPhone starts one MIDlet for the whole class and
 * stopPhone ends it. Tests borrow its map, fonts and screen objects. The graph-node and basePath
 * tests restore what they change in a finally, and the wheel test puts its selection back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.glyphs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the classes of a started MIDlet. */
public class RulesTest {
    /**
     * Shared by every test in the class, which JUnit runs in no order the tests can rely on, so a
     * test that changes the map or the screen affects the others.
     */
    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        phone.stop();
    }

    @Test
    public void base64RoundTripsEveryByteAndSkipsOtherCharacters() {
        // The lengths 253 to 256 cover every remainder mod 3. 253 leaves 1 byte padded with "==",
        // 254 leaves 2 padded with "=", 255 leaves none, and 256 leaves 1 again.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        for (int length = 0; length <= 3; length++) {
            byte[] part = new byte[length + 253];
            System.arraycopy(all, 0, part, 0, part.length);
            assertArrayEquals(part, Base64.decode(Base64.encode(part, 0), 0));
        }
        // The 4 glyph bytes encode as one full group of 4 characters, then "Yw" and "==" for the
        // last byte. decode must skip the space, CR and LF as well as the '=' and still return the
        // 4 bytes.
        assertEquals("il5zYw==", Base64.encode(glyphs("Кафе"), 0));
        assertArrayEquals(glyphs("Кафе"), Base64.decode(" il5z\r\nYw==\r", 0));
    }

    /**
     * Parses one feed line against the started map and main font.
     */
    private static SpamEntry deal(String line) throws Exception {
        return new SpamEntry(line, phone.map(), phone.canvas.mainFont);
    }

    @Test
    public void aDealLineIsReadOnlyInItsFormatAndForAnObjectOfTheMap() throws Exception {
        // This line has the fields in order: number, name, alive_date, short_spam, long_spam. The
        // name decodes to Кафе, which resolves to object index 2, and short_spam decodes to Кофе.
        // The line is accepted even though long_spam holds a '|'.
        SpamEntry deal = deal("7|name=il5zYw==|alive_date=20991231|short_spam=im1zYw==|long_spam=a|b");
        assertEquals(2, deal.index);
        assertArrayEquals(glyphs("Кофе"), deal.shortSpam);
        // Each of these lines breaks one rule: there is no leading number, the name is not an
        // object of the map, the fields are out of order, or long_spam is missing. Each must throw
        // IOException.
        String[] rejected = {
            "name=il5zYw==|alive_date=1|short_spam=|long_spam=",
            "1|name=WkZa|alive_date=1|short_spam=|long_spam=",
            "1|name=il5zYw==|short_spam=|alive_date=1|long_spam=",
            "1|name=il5zYw==|alive_date=1|short_spam=",
        };
        for (String line : rejected) {
            try {
                deal(line);
                fail(line);
            } catch (IOException expected) {
                // skipped by the fetcher
            }
        }
    }

    @Test
    public void multiTapCyclesLettersSwitchesAlphabetAndALongPressGivesTheDigit() throws Exception {
        // Expected text "2dа5": four taps of key 2 wrap past its letters to '2', key 3 gives 'd'
        // and is committed by the 600 ms sleep, key 2 after switchInputMode gives the Cyrillic
        // 'а', and key 5 held for 900 ms gives '5'.
        MultiTapInput input = new MultiTapInput(500, 800);
        input.setFont(phone.canvas.mainFont);
        for (int i = 0; i < 4; i++) {
            input.keyPressed(2);
            input.keyReleased(2);
        }
        input.keyPressed(3);
        input.keyReleased(3);
        Thread.sleep(600);
        assertTrue(input.poll());
        input.switchInputMode();
        input.keyPressed(2);
        input.keyReleased(2);
        input.keyPressed(5);
        Thread.sleep(900);
        input.poll();
        input.keyReleased(5);
        assertArrayEquals(glyphs("2dа5"), input.getText());
        assertTrue(input.deleteChar());
        assertArrayEquals(glyphs("2dа"), input.getText());
    }

    @Test
    public void theListFilterMatchesWordStartsIgnoringCase() {
        // The queries match word starts, ignoring case. "КА" matches Кафе, "2" matches both texts
        // that have a word "2", and "банкомат 2" matches across two words. "2 2" and the mid-word
        // "фе" match nothing.
        Palette list = new Palette(19);
        list.setFonts(phone.canvas.mainFont, phone.canvas.mainFont);
        list.accept(new byte[][] {glyphs("Кафе"), glyphs("Банкомат 2"), glyphs("Выход 2"), glyphs("Блинная")},
                null, null, null, null, 0);
        assertFilter(list, "КА", 0);
        assertFilter(list, "2", 1, 2);
        assertFilter(list, "банкомат 2", 1);
        assertFilter(list, "2 2", new int[0]);
        assertFilter(list, "фе", new int[0]);
        // sorted, each text keeps its own word starts
        list.accept(new byte[][] {glyphs("Кафе"), glyphs("Выход 2")}, new byte[][] {{}, {}}, new short[] {0, 1}, null, null, 0);
        // After sorting, Выход 2 is at position 0 and must still match "2", so each text keeps its
        // own word starts rather than those of its old index.
        list.sortItems();
        assertFilter(list, "2", 0);
    }

    @Test
    public void aTextBoxAndAWheelKeepTheirPlaceInRangeAndATimerBouncesUnlessLooping() throws Exception {
        ScrollBar text = MapScreen2.getInfoBox(phone.screen());
        // A text of 40 repeats is scrolled down once. setText with a short text must then reset
        // scrollOffset to 0.
        text.setBounds(0, 0, 100, 60, 4, 2, 2);
        text.setText(glyphs(new String(new char[40]).replace("\0", "Кафе и бар ")));
        text.keyPressed(Phone.DOWN);
        text.setText(glyphs("Кафе"));
        assertEquals(0, Phone.get(text, "scrollOffset"));

        SpinWheel wheel = (SpinWheel) Phone.get(phone.screen(), "actionPanel");
        // rescaleSelection from 12 to 13 items must map the last index 11 to the new last index
        // 12. The old selection is restored for the other tests.
        int selection = wheel.selection;
        wheel.selection = 11;
        SpinWheel.rescaleSelection(wheel, 12, 13);
        assertEquals(12, wheel.selection);
        wheel.selection = selection;

        // With looping off and rate 1, an update of 6000 after start(10, 5) must leave getSeconds
        // at 5.
        CountdownTimer timer = new CountdownTimer();
        timer.setLooping(false);
        timer.setRate(1);
        timer.start(10, 5);
        Thread.sleep(5);
        timer.update(6000);
        assertEquals(5, timer.getSeconds());
    }

    /**
     * Sets the query and compares visibleIndexes with the expected positions, in order. The query
     * is used as the assertion message, so a failure names it.
     */
    private static void assertFilter(Palette list, String query, int... shown) {
        list.setFilter(glyphs(query));
        Vector visible;
        try {
            visible = (Vector) Phone.get(list, "visibleIndexes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(query, shown.length, visible.size());
        for (int i = 0; i < shown.length; i++) {
            assertEquals(query, (short) shown[i], ((Short) visible.elementAt(i)).shortValue());
        }
    }

    @Test
    public void routesTakeTheShortestWayAndTheNearestObjectOfTheCategory() throws Exception {
        // route(0, 2) gives the chain the route job expects, and a route from 0 to itself returns
        // false. routeToCategory for category 104 gives a different nearest target from node 7
        // than from node 9.
        NavMap map = phone.map();
        assertTrue(map.route((short) 0, (short) 2));
        assertArrayEquals(new short[] {7, 5, 0, 2, 1}, phone.route());
        assertFalse(map.route((short) 0, (short) 0));
        assertTrue(map.routeToCategory((short) 7, (short) 104));
        assertArrayEquals(new short[] {12, 4}, phone.route());
        assertTrue(map.routeToCategory((short) 9, (short) 104));
        assertArrayEquals(new short[] {3, 0, 2, 1, 11}, phone.route());
    }

    @Test
    public void aReaderTakesItsWholeBlockFromAStreamThatGivesItInParts() {
        // Each SequenceInputStream hands over its bytes in two parts of 2. The reader must keep
        // reading until its block is full: 0, 0, 0, 7 must read as the big-endian int 7, and the
        // 4-byte block must hold the shorts 5 and 9.
        assertEquals(7, ByteReader.readBigEndianInt(parts(new byte[] {0, 0}, new byte[] {0, 7})));
        ByteReader reader = new ByteReader(parts(new byte[] {0, 5}, new byte[] {0, 9}), 4, true);
        assertEquals(5, reader.readShort());
        assertEquals(9, reader.readShort());
    }

    private static SequenceInputStream parts(byte[] first, byte[] second) {
        return new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(second));
    }

    @Test
    public void routesCrossLoopsAndANodeThatNothingReaches() throws Exception {
        NavMap map = phone.map();
        GraphNode[] graph = (GraphNode[]) Phone.get(map, "graphNodes");
        GraphNode node = graph[1];
        // node 1 becomes a hall joined to every node but 16, whose only way in was from node 1
        GraphNode hall = new GraphNode((short) 1, node.x, node.y, (byte) 0, (short) 16);
        // i is the next free edge slot. The edge to node 2 costs 1 and every other edge costs
        // 1000.
        for (short to = 0, i = 0; to < graph.length; to++) {
            if (to != 1 && to != 16) {
                hall.indices[i] = to;
                hall.values[i++] = (short) (to == 2 ? 1 : 1000);
            }
        }
        graph[1] = hall;
        try {
            // Even with the extra loops through the hall, 0 to 2 must give the same chain. Node 14
            // can no longer be reached, so route returns false. The original node is put back in
            // finally.
            assertTrue(map.route((short) 0, (short) 2));
            assertArrayEquals(new short[] {7, 5, 0, 2, 1}, phone.route());
            assertFalse(map.route((short) 0, (short) 14));
        } finally {
            graph[1] = node;
        }
    }

    @Test
    public void aFloorChangeAfterAFailedReloadLoadsTheFloor() throws Exception {
        NavMap map = phone.map();
        // basePath is pointed at a folder that does not exist, so loading floor 1 throws. After
        // basePath is restored, loading floor 1 and then floor 0 must both work.
        Field folder = Phone.field(NavMap.class, "basePath");
        Object path = folder.get(map);
        folder.set(map, "/maps/none/");
        try {
            map.loadFloor((short) 1, (byte) 0, null, 0);
            fail();
        } catch (RuntimeException expected) {
            // the level table cannot be read
        } finally {
            folder.set(map, path);
        }
        map.loadFloor((short) 1, (byte) 0, null, 0);
        assertEquals(1, map.getCurrentFloor());
        map.loadFloor((short) 0, (byte) 0, null, 0);
        assertEquals(0, map.getCurrentFloor());
    }

    @Test
    public void aShortPressBackOnTheKeypadMovesOneCellAfterASoftKeyLeftItHeld() throws Exception {
        // SOFT_RIGHT, a 600 ms wait, then SOFT_LEFT returns to the keypad at scroll offset 4. A
        // 300 ms press of RIGHT must then move it exactly one cell, to 5.
        phone.keys(Phone.SOFT_RIGHT);
        Thread.sleep(600);
        phone.keys(Phone.SOFT_LEFT);
        SpinWheel keypad = MapScreen2.getKeypad(phone.screen());
        assertEquals(4, keypad.getScrollOffset());
        phone.press(Phone.RIGHT);
        Thread.sleep(300);
        phone.release(Phone.RIGHT);
        assertEquals(5, keypad.getScrollOffset());
    }
}
