/*
 * Background job for the Next command that loads and shows the next matched image; an IOException
 * raises an error alert that returns to the current canvas without touching the search offset, and
 * a SecurityException ends the app.
 */
package com.jallenia.me.dictionary;

import java.io.IOException;

final class ImageLoadTask implements Runnable {
        
        private final String imageName;
        private MainMIDLet midlet;
        
        ImageLoadTask(MainMIDLet midlet, String imageName) {
                this.midlet = midlet;
                this.imageName = imageName;
        }

        public final void run() {
                try {
                        MainMIDLet.showImage(midlet, imageName);
                } catch (IOException ioe) {
                        MainMIDLet.showError(midlet, ioe.getMessage(), MainMIDLet.getImageCanvas(midlet));
                } catch (SecurityException se) {
                        midlet.destroyApp(true);
                }
        }
        
}
