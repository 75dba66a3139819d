/*
 * Holds the raw image URL and the word-filter flag in one shared instance created lazily by
 * getInstance. Every caller, including PreferenceStorage.readPreferences, receives and changes
 * that same object, so a setting changed in one place is seen by the searches in MainMIDLet at
 * once.
 */
package com.jallenia.me.dictionary;

/**
 * Utility class for holding Midlet preference info. from configuration.
 */
public final class Preferences {

        private Preferences() {
        }
        private String rawDataUrl;
        private boolean filterEnabled = false;
        private static Preferences instance = null;

        public static final Preferences getInstance() {
                if (instance == null) {
                        instance = new Preferences();
                }
                return instance;
        }

        /**
         * Raw image data repository url.
         */
        public final String getRawDataUrl() {
                return rawDataUrl;
        }

        public final void setRawDataUrl(String url) {
                this.rawDataUrl = url;
        }

        /**
         * Barrons word filtering state.
         */
        public final boolean isFilterEnabled() {
                return filterEnabled;
        }

        public final void setFilterEnabled(boolean filterState) {
                this.filterEnabled = filterState;
        }
}
