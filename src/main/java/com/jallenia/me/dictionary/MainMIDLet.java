/*
 * Runs the dictionary app: startApp loads the A to Z index resources plus a "barrons" list into
 * dictionaryCache, and the search form's commands drive the rest. A search upper-cases the text,
 * prefixes a comma and calls findMatch, which scans one cached index from searchOffset and returns
 * the text after the comma up to the next comma. That text names an image loaded on a background
 * task and shown in an ImageCanvas. query and searchOffset are shared by Search, Next and Back, so
 * Next continues after the previous match and Back rewinds, and static accessors give the task
 * classes access to private state.
 */
package com.jallenia.me.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * Simple MIDlet to search words in local dictionary.
 */
public class MainMIDLet extends MIDlet implements CommandListener {

        /**
         * Assigned in startApp, so it is null before then; showImage and showError both depend on
         * it.
         */
        private Display display;
        private PreferenceStorage store;
        private Preferences preferences;
        //-- form components
        private Form searchForm;
        private TextField searchField;
        private StringItem notFoundItem;
        //-- next image navigation.
        private Command nextCommand = null;
        //-- not found message flag. 
        private boolean notFoundShown = false;
        //-- form commands
        private Command searchCommand;
        private Command exitCommand;
        private Command settingsCommand;
        private Command aboutCommand;
        //-- image canvas components
        private Command backCommand;
        private ImageCanvas imageCanvas;
        //-- cached dictionaries, as Hashtable of (Key:filename, Value:[,wordzImages]*)
        private Hashtable dictionaryCache = new Hashtable();
        /**
         * Index where the next findMatch starts; -1 means no later occurrence of the current
         * query, and Back or a failed first load puts it back to 0.
         */
        private int searchOffset = 0;
        /**
         * Comma-prefixed, upper-cased search text, kept so Next can search for it again.
         */
        private String query;
        //---constuctor
        public MainMIDLet() {
                //-- setup search form
                searchForm = new Form("English to Bengali Dictionary");
                searchField = new TextField("Search text", null, 20, TextField.ANY);
                searchForm.append(searchField);
                // Appended only when a search finds nothing and deleted again by Back;
                // notFoundShown stops it being appended twice.
                notFoundItem = new StringItem(":-( ", "Word not found !");
                searchForm.setCommandListener(this);
                searchCommand = new Command("Search", Command.ITEM, 1);
                searchForm.addCommand(searchCommand);
                settingsCommand = new Command("Settings", Command.SCREEN, 2);
                searchForm.addCommand(settingsCommand);
                aboutCommand = new Command("About", Command.SCREEN, 4);
                searchForm.addCommand(aboutCommand);
                exitCommand = new Command("Exit", Command.EXIT, 1);
                searchForm.addCommand(exitCommand);
                //--image canvas commands
                backCommand = new Command("Back", Command.BACK, 1);
                nextCommand = new Command("Next", Command.SCREEN, 2);
                //-- setup preferences info.
                store = new PreferenceStorage();
                try {
                        preferences = store.readPreferences();
                } catch (Exception e) {
                        System.err.print(e.getMessage());
                }

                //-- setup missing preference (if not load from RMS)
                if (preferences == null) {
                        // Reached when no record could be read, e.g. on first run with an empty
                        // store, so the default URL comes from the application property and is
                        // saved for next time.
                        preferences = Preferences.getInstance();
                        preferences.setRawDataUrl(getAppProperty("Default-Rawdata-URL"));
                        try {
                                store.savePreferences(preferences);
                        } catch (Exception ex) {
                                System.err.println(ex.getMessage());
                        }
                }
        }

        /**
         * Called by the platform and also directly by Exit and by the task classes on a
         * SecurityException; the store is closed before the platform is notified.
         */
        public void destroyApp(boolean unconditional) {
                searchForm = null;
                try {
                        store.close();
                } catch (RecordStoreException rse) {
                        System.err.println(rse.getMessage());
                }
                store = null;
                this.notifyDestroyed();
        }

        public void pauseApp() {
        }

        public void startApp() {
                display = Display.getDisplay(this);
                display.setCurrent(searchForm);
                //--load dictionaries
                try {
                        // Loads 26 letter indexes, /A.txt to /Z.txt, then /barrons.txt, all kept
                        // in memory; an IOException stops the loop there and the remaining files
                        // are never loaded.
                        for (char r = 'A'; r <= 'Z'; ++r) {
                                loadDictionary(String.valueOf(r), "/", ".txt");
                        }
                        //-- load restricted word list
                        loadDictionary("barrons", "/", ".txt");
                } catch (IOException ioe) {
                }
        }

        /**
         * Loads a dictionary resource into the cache.
         */
        private void loadDictionary(String index, String path, String fileSuffix)
                        throws IOException {
                // Each byte read is cast straight to char, so the resource is read as single-byte
                // text.
                InputStream is = getClass().getResourceAsStream(path + index + fileSuffix);
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = is.read()) != -1) {
                        sb.append((char) c);
                }
                dictionaryCache.put(index, sb.toString());
                is.close();
        }

        /**
         * Find next match, returns null on nothing found.
         */
        private String findMatch() {
                String dictionary;
                int matchStartIdx, matchEndIdx;
                if (!preferences.isFilterEnabled()) {
                        // The query starts with the added comma, so charAt(1) is the first
                        // character typed and picks the index, e.g. ",CAT" uses key "C"; anything
                        // outside A to Z finds no index and yields null.
                        dictionary = (String) dictionaryCache.get(String.valueOf(query.charAt(1)));
                } else {
                        dictionary = (String) dictionaryCache.get("barrons");
                }
                if (dictionary == null) {
                        return null;
                }
                // The leading comma anchors matches at entry starts, but only the prefix is
                // compared, so ",CAT" also matches ",CATTLE".
                matchStartIdx = dictionary.indexOf(query, searchOffset);
                if (matchStartIdx == -1) {
                        return null;
                }
                matchEndIdx = dictionary.indexOf(',', matchStartIdx + 1);
                //-- the last entry ends at the end of the index
                if (matchEndIdx == -1) {
                        matchEndIdx = dictionary.length();
                }
                // Skips the comma and stops at the next one; e.g. index ",CAT,DOG" with query
                // ",CAT" from offset 0 gives start 0, end 4 and result "CAT".
                String wordz = dictionary.substring(matchStartIdx + 1, matchEndIdx);
                if (wordz != null) {
                        // In the example above no ",CAT" follows index 4, so searchOffset becomes
                        // -1 and Next then does nothing.
                        searchOffset = dictionary.indexOf(query, matchEndIdx);
                }
                return wordz;
        }

        public void commandAction(Command c, Displayable d) {
                if (c == exitCommand) {
                        destroyApp(false);
                } else if (c == searchCommand) {
                        query = searchField.getString();
                        if (query != null && query.length() > 0) {
                                //-- entries start with a comma separator
                                query = ",".concat(query.toUpperCase());
                                // Starts from the current searchOffset, which only Back and a
                                // failed image load put back to 0.
                                String wordz = findMatch();
                                if (wordz == null) {
                                        //-- word not found 
                                        if (notFoundShown == false) {
                                                searchForm.append(notFoundItem);
                                                notFoundShown = true;
                                        }
                                        return;
                                }

                                //--process task in background
                                Thread thread = new Thread(new ImageLoadRetryTask(this, wordz));
                                thread.start();
                        }
                } // back from image canvas
                else if (c == backCommand) {
                        imageCanvas = null;
                        display.setCurrent(searchForm);
                        searchOffset = 0;
                        if (notFoundShown) {
                                // Index 1 is notFoundItem, since the text field is item 0 and
                                // nothing else is appended to this form.
                                searchForm.delete(1);
                        }
                        notFoundShown = false;
                } // find next command invoked from imageCanvas.
                else if (c == nextCommand) {
                        //-- check for next image set
                        if (searchOffset == -1) {
                                return;
                        }
                        String wordz = findMatch();
                        if (wordz == null) {
                                return;
                        }
                        //--process in background
                        Thread thread = new Thread(new ImageLoadTask(this, wordz));
                        thread.start();
                } // settings form command
                else if (c == settingsCommand) {
                        // Built anew each time so it reads the preferences currently in the store.
                        SettingsForm settingsForm = new SettingsForm(display, searchForm, store);
                        display.setCurrent(settingsForm);
                } // about form
                else if (c == aboutCommand) {
                        // Items are appended before showing it: the name, the icon scaled to two
                        // thirds of the search form's width, and a hyperlink item; an icon that
                        // fails to load only leaves out the image.
                        Form aboutForm = new AboutForm("About", display, searchForm);
                        StringItem appNameString = new StringItem(null, "English to Bengali Dictionary (v1.0.0)", StringItem.PLAIN);
                        appNameString.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                        appNameString.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        aboutForm.append(appNameString);
                        try {
                                Image appIcon = Image.createImage("/" + getAppProperty("MIDlet-Icon"));
                                Image scaledIcon = ImageUtils.scaleImage(appIcon, (int) (searchForm.getWidth() * (2.0f / 3.0f)));
                                aboutForm.append(new ImageItem(null, scaledIcon, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null, Item.PLAIN));
                        } catch (IOException ioe) {
                                ioe.printStackTrace();
                        }
                        StringItem urlItem = new StringItem(null, "http://dictionary.example/", Item.HYPERLINK);
                        urlItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                        aboutForm.append(urlItem);
                        display.setCurrent(aboutForm);
                }
        }

        static void resetSearchOffset(MainMIDLet midlet, int offset) {
                midlet.searchOffset = 0;
        }

        static Form getSearchForm(MainMIDLet midlet) {
                return midlet.searchForm;
        }

        /**
         * Show image on ImageCanvas
         */
        static void showImage(MainMIDLet midlet, String imageName)
                        throws IOException {
                Image image;
                String url;
                //load image local file
                url = midlet.preferences.getRawDataUrl();
                // A raw URL that is not a file URL is swapped for the Default-Rawdata-URL
                // application property, so the setting only takes effect for file URLs.
                if (!url.startsWith("file")) {
                        url = midlet.getAppProperty("Default-Rawdata-URL");
                }
                // The matched word gets ".PNG" added, e.g. "CAT" loads C/CAT.PNG under the chosen
                // URL.
                image = ImageUtils.loadImage(url, imageName + ".PNG");
                // show images
                midlet.imageCanvas = new ImageCanvas(image, (int) (midlet.searchForm.getWidth() * 2.0f / 3.0f), (int) (midlet.searchForm.getHeight() * 3.0f / 4.0f));
                // The canvas above received two thirds of the form width and three quarters of its
                // height and scales them again, e.g. width 240 gives 160 and then a scroll step of
                // 106.
                midlet.imageCanvas.addCommand(midlet.backCommand);
                midlet.imageCanvas.addCommand(midlet.nextCommand);
                // Back and Next pressed on the canvas come back to this MIDlet's commandAction.
                midlet.imageCanvas.setCommandListener(midlet);
                midlet.display.setCurrent(midlet.imageCanvas);
        }

        static ImageCanvas getImageCanvas(MainMIDLet midlet) {
                return midlet.imageCanvas;
        }

        /**
         * The alert stays until dismissed and then shows next; the retry task passes the search
         * form and the Next task the current canvas.
         */
        static void showError(MainMIDLet midlet, String errorMsg, Displayable next) {
                Alert alert = new Alert("Error");
                alert.setString(errorMsg);
                alert.setType(AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                midlet.display.setCurrent(alert, next);
        }
}
