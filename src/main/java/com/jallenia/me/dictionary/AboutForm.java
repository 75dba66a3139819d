/*
 * Shows a titled form with one OK command; any command it receives returns the display to the
 * screen given at construction, while callers append their own items before showing it.
 */
package com.jallenia.me.dictionary;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Simple about form.
 */
public final class AboutForm extends Form implements CommandListener {

        private Command okCommand = new Command("OK", Command.OK, 1);
        private Display display = null;
        private Displayable previous = null;

        public AboutForm(String title, Display display, Displayable previous) {
                super(title);
                this.display = display;
                this.previous = previous;
                this.addCommand(okCommand);
                this.setCommandListener(this);
        }

        /**
         * Ignores which command fired, since OK is the only one added here.
         */
        public final void commandAction(Command c, Displayable d) {
                display.setCurrent(previous);
        }
}
