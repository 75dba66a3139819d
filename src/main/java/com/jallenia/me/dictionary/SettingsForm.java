/*
 * Lets the user edit the two preferences: a popup choice for the filter flag, where index 0 is On
 * and 1 is Off, and a URL text field, followed by the file system roots as a guide for writing a
 * file URL. The constructor fills the fields from the store; Save copies them into the shared
 * Preferences and persists them, and Cancel returns to the previous screen unchanged. On a failed
 * save the old values are put back so memory matches what is still stored.
 */
package com.jallenia.me.dictionary;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {

        private PreferenceStorage store = null;
        private Preferences preferences = null;
        private TextField urlField = null;
        private ChoiceGroup filterChoice = null;
        private Command saveCommand = null;
        private Command cancelCommand = null;
        private Display display;
        private Displayable previous;

        public SettingsForm(Display display, Displayable previous, PreferenceStorage store) {
                super("Settings");
                this.display = display;
                this.previous = previous;
                this.store = store;
                loadPreferences();
        }

        private void loadPreferences() {
                String url;
                try {
                        preferences = store.readPreferences();
                        url = preferences.getRawDataUrl();
                } catch (Exception e) {
                        System.err.println(e.getMessage());
                        // On a read failure the URL field shows the exception message, and the
                        // shared instance supplies the filter flag.
                        url = e.getMessage();
                        preferences = Preferences.getInstance();
                }
                //- form items
                filterChoice = new ChoiceGroup("Barron's GRE word filtering.", Choice.POPUP, new String[]{"On", "Off"}, null);
                // A new choice starts at index 0, On, so only the Off case needs an explicit
                // selection.
                if (!preferences.isFilterEnabled()) {
                        filterChoice.setSelectedIndex(1, true);
                }
                this.append(filterChoice);
                urlField = new TextField("Raw data URL", url, 100, TextField.URL);
                this.append(urlField);
                // Each root is appended as plain text after the fields.
                Enumeration fileRoots = FileSystemRegistry.listRoots();
                this.append("The valid roots found are:" + "\n");
                while (fileRoots.hasMoreElements()) {
                        String root = (String) fileRoots.nextElement();
                        this.append(root + "\n");
                }
                this.setCommandListener(this);
                saveCommand = new Command("Save", Command.SCREEN, 1);
                this.addCommand(saveCommand);
                cancelCommand = new Command("Cancel", Command.CANCEL, 2);
                this.addCommand(cancelCommand);
        }

        public final void commandAction(Command c, Displayable d) {
                if (c == saveCommand) {
                        if (preferences == null) {
                                preferences = Preferences.getInstance();
                        }
                        // The old values are kept so a failed save can restore them.
                        String url = preferences.getRawDataUrl();
                        boolean filterEnabled = preferences.isFilterEnabled();

                        preferences.setRawDataUrl(urlField.getString());
                        // Any selection other than index 0 stores false.
                        preferences.setFilterEnabled(filterChoice.getSelectedIndex() == 0);
                        try {

                                store.savePreferences(preferences);
                                Alert alert = new Alert("Confirmation");
                                alert.setString("Settings saved.");
                                // Confirmation closes after 1000 ms and returns to the previous
                                // screen.
                                alert.setTimeout(1000);
                                alert.setType(AlertType.CONFIRMATION);
                                display.setCurrent(alert, previous);

                        } catch (Exception e) {
                                preferences.setRawDataUrl(url);
                                preferences.setFilterEnabled(filterEnabled);
                                // The warning stays until dismissed and returns to this form so
                                // the user can try again.
                                Alert alert = new Alert("Warning");
                                alert.setString("Settings save failed!");
                                alert.setType(AlertType.WARNING);
                                alert.setTimeout(Alert.FOREVER);
                                display.setCurrent(alert, this);
                        }

                } else if (c == this.cancelCommand) {
                        display.setCurrent(previous);
                }

        }
}
