/*
 * Background job for a new search that loads and shows the named image through MainMIDLet; a load
 * failure shows an error alert leading back to the search form and rewinds the search offset, and
 * a SecurityException ends the app.
 */
package com.jallenia.me.dictionary;

import java.io.IOException;

final class ImageLoadRetryTask implements Runnable {
        
        private final String imageName;
        private MainMIDLet midlet;
        
        ImageLoadRetryTask(MainMIDLet midlet, String imageName) {
                this.midlet = midlet;
                this.imageName = imageName;
        }

        public final void run() {
                try {
                        MainMIDLet.showImage(midlet, imageName);
                } catch (IOException ioe) {
                        MainMIDLet.showError(midlet, ioe.getMessage(), MainMIDLet.getSearchForm(midlet));
                        MainMIDLet.resetSearchOffset(midlet, 0);
                } catch (SecurityException se) {
                        midlet.destroyApp(true);
                }
        }
        
}
