/*
 * Drives the packaged dictionary MIDlet end to end inside a headless MicroEmulator and checks its
 * screens, commands, stored preferences and image fetching. A JDK HttpServer, started once per
 * class, serves files from whatever directory repository currently names and logs each requested
 * path in requests, so a test can tell whether a search went to the network and which image it
 * loaded. Before each test the MIDlet is launched afresh, the search form awaited and the request
 * log cleared. Tests act only through helpers that poll the current Displayable by title or class
 * name, invoke commands by label, and read the canvas's scroll offsets by reflection.
 */
package com.jallenia.me.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import com.sun.net.httpserver.HttpServer;

/**
 * The suite's jobs, each run on target/dictionary.jar as MicroEmulator runs it: screens are read and
 * commands given through the emulator's DisplayAccess, images are fetched over HTTP from stubs/rawdata.
 */
public class MainMIDLetTest {

        /**
         * Matched against a screen's title; CANVAS is instead matched against a class simple name,
         * which name() falls back to for untitled screens.
         */
        private static final String SEARCH_FORM = "English to Bengali Dictionary";
        private static final String CANVAS = "ImageCanvas";
        //-- the raw-data repository at the suite's Default-Rawdata-URL, and the paths asked of it
        private static HttpServer server;
        /**
         * Static and read on every request, so reassigning it mid-test changes what the next fetch
         * returns; start() sets it back for each test.
         */
        private static File repository;
        /**
         * A Vector is synchronized, which matters because the server's handler thread appends
         * while the test thread reads and clears.
         */
        private static Vector requests = new Vector();
        /**
         * Last image canvas accepted by image(); it is passed as the stale screen so the next
         * image() waits for a different canvas. JUnit builds a new instance per test, so it starts
         * null.
         */
        private Displayable canvas;

        @BeforeClass
        public static void serveRawData() throws Exception {
                // Port 8000 on loopback matches the default URL asserted in the stored
                // preferences; backlog 0 lets the system choose its default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
                server.createContext("/", exchange -> {
                        // The request path is resolved under repository, e.g. "/A/ABACK.PNG"
                        // becomes stubs/rawdata/A/ABACK.PNG.
                        File file = new File(repository, exchange.getRequestURI().getPath());
                        requests.addElement(exchange.getRequestURI().getPath());
                        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                        // A missing file gets 404; a length of -1 tells HttpServer there is no
                        // body, so writing the empty array afterwards sends nothing.
                        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                        exchange.getResponseBody().write(body);
                        exchange.close();
                });
                server.start();
        }

        @AfterClass
        public static void stopServer() {
                server.stop(0);
        }

        @Before
        public void start() throws Exception {
                repository = new File("stubs/rawdata");
                Headless.main(new String[]{"--quiet", "--impl", "org.microemu.cldc.file.FileSystem", "target/dictionary.jar"});
                await(SEARCH_FORM);
                // Cleared only after the search form is up, so the log holds just the requests
                // made by the test body.
                requests.clear();
        }

        @Test
        public void startShowsSearchFormAndStoresDefaultPreferences() throws Exception {
                Form form = form(SEARCH_FORM);
                assertEquals("Search text", form.get(0).getLabel());
                assertEquals("[Search, Exit, Settings, About]", commands().toString());
                // The first run is expected to have stored the server URL with the filter off.
                assertPreferences("http://localhost:8000/", false);
        }

        @Test
        public void searchShowsFirstEntryStartingWithTheWordInAnyCase() throws Exception {
                search("aBa");
                // Mixed-case input "aBa" still has to land on the first entry starting with those
                // letters.
                image("/A/ABACK.PNG");
        }

        @Test
        public void searchRules() throws Exception {
                // An empty search should do nothing; the sleep gives the MIDlet time to act before
                // checking that only the text field remains.
                search("");
                Thread.sleep(200);
                assertEquals(1, form(SEARCH_FORM).size());
                search("zzz");
                // Searching for the same missing word twice must leave exactly one "not found"
                // item on the form, and neither search may touch the network.
                search("zzz");
                Form form = form(SEARCH_FORM);
                assertEquals(2, form.size());
                assertEquals("Word not found !", ((StringItem) form.get(1)).getText());
                assertTrue(requests.isEmpty());
        }

        @Test
        public void nextStepsThroughTheEntriesUpToTheLastOfTheIndex() throws Exception {
                search("aba");
                image("/A/ABACK.PNG");
                command("Next");
                image("/A/ABANDON.PNG");
                command("Next");
                image("/A/ABASE.PNG");
                // A third Next at the end of the index must fetch nothing (still three requests)
                // and leave the same canvas current.
                command("Next");
                Thread.sleep(200);
                assertEquals(3, requests.size());
                assertTrue(canvas == await(CANVAS));
        }

        @Test
        public void backReturnsToTheFormWithoutNotFoundAndSearchStartsAfresh() throws Exception {
                // Leaves a "not found" item on the form, which Back later has to have removed
                // (size back to 1).
                search("zzz");
                search("aba");
                image("/A/ABACK.PNG");
                command("Next");
                image("/A/ABANDON.PNG");
                command("Back");
                assertEquals(1, form(SEARCH_FORM).size());
                search("aba");
                image("/A/ABACK.PNG");
        }

        @Test
        public void imageThatCannotBeLoadedShowsErrorAlert() throws Exception {
                search("aba");
                image("/A/ABACK.PNG");
                // Pointing at a nonexistent directory makes the handler answer 404 for the next
                // fetch.
                repository = new File("missing");
                command("Next");
                await("Error");
                command("OK");
                // Dismissing the alert returns to the canvas that was already showing.
                assertTrue(canvas == await(CANVAS));
                command("Back");
                // While the repository is still missing, a fresh search also ends in an Error
                // alert rather than a canvas.
                search("aba");
                await("Error");
                command("OK");
                repository = new File("stubs/rawdata");
                search("aba");
                image("/A/ABACK.PNG");
        }

        @Test
        public void imageCanvasScrollsWithinTheImage() throws Exception {
                search("aba");
                Canvas image = (Canvas) image("/A/ABACK.PNG");
                // The most negative offsets the test expects: the canvas height less 600 and width
                // less 400; a 240x320 canvas gives bottom -280 and right -160.
                int bottom = image.getHeight() - 600, right = image.getWidth() - 400;
                // x is still 0 here, so substring(2) drops "0," and leaves y; negating it gives
                // the size of one downward step.
                int down = -Integer.parseInt(scroll(Canvas.KEY_NUM8, 1).substring(2));
                // After one step right, x alone has changed, and its negation is one horizontal
                // step.
                int across = -Integer.parseInt(scroll(Canvas.KEY_NUM6, 1).split(",")[0]);
                assertTrue(down > 0 && down < -bottom && across > 0 && across < -right);
                // Ten DOWN presses must clamp y at bottom while x keeps its one-step value.
                assertEquals(-across + "," + bottom, scroll(image.getKeyCode(Canvas.DOWN), 10));
                // One NUM4 press undoes the single horizontal step.
                assertEquals("0," + bottom, scroll(Canvas.KEY_NUM4, 1));
                assertEquals("0," + (bottom + down), scroll(Canvas.KEY_NUM2, 1));
                assertEquals("0,0", scroll(image.getKeyCode(Canvas.UP), 10));
                assertEquals(right + ",0", scroll(image.getKeyCode(Canvas.RIGHT), 10));
                // A single LEFT press is expected to bring x back to 0 from the far right edge.
                assertEquals("0,0", scroll(image.getKeyCode(Canvas.LEFT), 1));
                display().pointerPressed(100, 100);
                display().pointerDragged(80, 70);
                // Dragging from (100,100) to (80,70) moves the offset by the pointer delta.
                assertEquals("-20,-30", scroll(0, 0));
                display().pointerDragged(200, 60);
                // x cannot go above 0, so it clamps there while y reaches -40.
                assertEquals("0,-40", scroll(0, 0));
                // A size change is expected to reset the offset to the origin.
                display().sizeChanged();
                assertEquals("0,0", scroll(0, 0));
        }

        @Test
        public void settingsSaveStoresAndAppliesAtOnceAndAfterRestart() throws Exception {
                command("Settings");
                Form settings = form("Settings");
                // Index 1 is the filter-off choice stored by default; index 0 turns the filter on,
                // as the save below shows.
                assertEquals(1, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
                assertEquals("http://localhost:8000/", ((TextField) settings.get(1)).getString());
                assertEquals("The valid roots found are:\n", ((StringItem) settings.get(2)).getText());
                // The root list's heading is followed by at least one root entry.
                assertTrue(settings.size() > 3);
                command("Cancel");
                await(SEARCH_FORM);
                command("Settings");
                ((ChoiceGroup) form("Settings").get(0)).setSelectedIndex(0, true);
                command("Save");
                await("Confirmation");
                await(SEARCH_FORM);
                assertPreferences("http://localhost:8000/", true);
                // Exit and Start from the launcher restart the MIDlet, so the selection read back
                // comes from the record store.
                command("Exit");
                await("Launcher");
                command("Start");
                await(SEARCH_FORM);
                command("Settings");
                assertEquals(0, ((ChoiceGroup) form("Settings").get(0)).getSelectedIndex());
        }

        @Test
        public void failedReadAndSaveWarnAndKeepTheOldValues() throws Exception {
                // With the store opened and closed here first, Save is expected to show a Warning
                // and keep the old values; ABACK below shows the filter stayed off.
                RecordStore.openRecordStore("PreferenceStore", false).closeRecordStore();
                command("Settings");
                ((ChoiceGroup) form("Settings").get(0)).setSelectedIndex(0, true);
                command("Save");
                await("Warning");
                command("OK");
                await("Settings");
                command("Cancel");
                search("aba");
                image("/A/ABACK.PNG");
        }

        @Test
        public void barronsFilterSearchesOnlyTheGreWords() throws Exception {
                saveSettings(0, "http://localhost:8000/");
                search("aba");
                // With the filter on, the first match for "aba" is ABASE rather than ABACK.
                image("/A/ABASE.PNG");
                command("Next");
                command("Back");
                search("abandon");
                Thread.sleep(200);
                assertEquals(2, form(SEARCH_FORM).size());
                // "abandon" is not found under the filter, and Next fetched nothing, so ABASE is
                // the only request.
                assertEquals(1, requests.size());
        }

        @Test
        public void localRawDataIsReadFromTheMemoryCard() throws Exception {
                File card = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/rawdata/A");
                card.mkdirs();
                // Only ABACK is copied, so stepping to the next entry must fail with an Error
                // alert.
                Files.copy(new File("stubs/rawdata/A/ABACK.PNG").toPath(), new File(card, "ABACK.PNG").toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                saveSettings(1, "file:///e/rawdata/");
                search("aba");
                await(CANVAS);
                // A local URL must not cause any HTTP request.
                assertTrue(requests.isEmpty());
                command("Next");
                await("Error");
                command("OK");
                await(CANVAS);
                command("Back");
                await(SEARCH_FORM);
                Vector warnings = new Vector();
                // Collects messages at WARN or above while exiting; the test expects none once the
                // local image has been read.
                LoggerAppender appender = event -> {
                        if (event.getLevel() >= LoggingEvent.WARN) {
                                warnings.addElement(event.getMessage());
                        }
                };
                Logger.addAppender(appender);
                command("Exit");
                await("Launcher");
                Logger.removeAppender(appender);
                assertEquals("[]", warnings.toString());
        }

        @Test
        public void aboutShowsNameVersionScaledIconAndAddress() throws Exception {
                // The icon is expected to be square at two thirds of the form width, e.g. 240
                // gives 160x160.
                int width = await(SEARCH_FORM).getWidth() * 2 / 3;
                command("About");
                Form about = form("About");
                assertEquals("English to Bengali Dictionary (v1.0.0)", ((StringItem) about.get(0)).getText());
                assertEquals(width + "x" + width, ((ImageItem) about.get(1)).getImage().getWidth() + "x"
                                + ((ImageItem) about.get(1)).getImage().getHeight());
                assertEquals("http://dictionary.example/", ((StringItem) about.get(2)).getText());
                command("OK");
                await(SEARCH_FORM);
        }

        @Test
        public void exitClosesTheStoreAndReturnsToTheLauncher() throws Exception {
                // The test's own handle; after Exit, getNumRecords must throw
                // RecordStoreNotOpenException, showing the store was closed.
                RecordStore store = RecordStore.openRecordStore("PreferenceStore", false);
                command("Exit");
                await("Launcher");
                try {
                        store.getNumRecords();
                        fail("record store still open");
                } catch (javax.microedition.rms.RecordStoreNotOpenException expected) {
                }
        }

        //-- helpers

        private void saveSettings(int filter, String url) throws Exception {
                command("Settings");
                Form settings = form("Settings");
                ((ChoiceGroup) settings.get(0)).setSelectedIndex(filter, true);
                ((TextField) settings.get(1)).setString(url);
                command("Save");
                // Waits for the search form directly, so the Confirmation screen shown in between
                // is skipped by the polling.
                await(SEARCH_FORM);
        }

        private void assertPreferences(String url, boolean filter) throws Exception {
                // Record 1 holds the URL as UTF then the filter flag; joining them with a space
                // lets one assertEquals check both.
                byte[] record = RecordStore.openRecordStore("PreferenceStore", false).getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                assertEquals(url + " " + filter, in.readUTF() + " " + in.readBoolean());
        }

        private void search(String text) throws Exception {
                ((TextField) form(SEARCH_FORM).get(0)).setString(text);
                command("Search");
        }

        /** Waits for a new image canvas, fetched from the given path. */
        private Displayable image(String path) throws Exception {
                // The first call in a test passes null, so any canvas is accepted; later calls
                // need a new one.
                canvas = await(CANVAS, canvas);
                // lastElement throws if nothing was requested, which also fails the test.
                assertEquals(path, requests.lastElement());
                return canvas;
        }

        private Displayable await(String name) throws Exception {
                return await(name, null);
        }

        /** Waits until the screen of that name, other than the stale one, is current. */
        private Displayable await(String name, Displayable stale) throws Exception {
                // Polls every 25 ms for up to 200 rounds, about five seconds, until a screen with
                // that name that is not the stale one is current.
                for (int i = 0; i < 200 && (display().getCurrent() == stale || !name.equals(name(display().getCurrent()))); i++) {
                        Thread.sleep(25);
                }
                // Reached on a match or after the timeout; these assertions report which condition
                // failed.
                assertEquals(name, name(display().getCurrent()));
                assertTrue(display().getCurrent() != stale);
                return display().getCurrent();
        }

        private Form form(String title) throws Exception {
                return (Form) await(title);
        }

        private static String name(Displayable d) {
                // Titled screens are named by their title, untitled ones such as the image canvas
                // by class simple name.
                return d == null ? null : d.getTitle() != null ? d.getTitle() : d.getClass().getSimpleName();
        }

        private DisplayAccess display() {
                // Looked up on each call, so after a restart it reaches the new MIDlet instance.
                return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        }

        private Vector commands() {
                Vector labels = new Vector();
                Vector commands = display().getCurrentUI().getCommandsUI();
                for (int i = 0; i < commands.size(); i++) {
                        labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
                }
                return labels;
        }

        private void command(String label) {
                Vector labels = commands();
                assertTrue(label + " is not on " + name(display().getCurrent()) + " " + labels, labels.contains(label));
                // Labels were built in the order of getCommandsUI, so the label's index picks the
                // matching CommandUI; with duplicate labels the first wins.
                CommandUI command = (CommandUI) display().getCurrentUI().getCommandsUI().elementAt(labels.indexOf(label));
                // Delivers the command as if the user had chosen it on the current screen.
                display().commandAction(command.getCommand(), display().getCurrent());
        }

        /** Releases the key so many times, then gives the image canvas's offset "x,y" once the events are handled. */
        private String scroll(int key, int times) throws Exception {
                for (int i = 0; i < times; i++) {
                        display().keyReleased(key);
                }
                // A marker queued with callSerially runs on the display's event thread after the
                // key events, so once it counts down their effects are in place.
                final CountDownLatch handled = new CountDownLatch(1);
                display().getDisplay().callSerially(handled::countDown);
                handled.await();
                // getDeclaredField finds only fields declared on the canvas's own class;
                // setAccessible lets their private values be read.
                Field x = canvas.getClass().getDeclaredField("offsetX"), y = canvas.getClass().getDeclaredField("offsetY");
                x.setAccessible(true);
                y.setAccessible(true);
                return x.getInt(canvas) + "," + y.getInt(canvas);
        }
}
