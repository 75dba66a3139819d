/*
 * Persists the preferences as one record in the "PreferenceStore" record store, which the
 * constructor opens and creates if absent. The record holds the raw data URL written with writeUTF
 * followed by the filter flag written with writeBoolean, and reading must follow that same order.
 * If opening fails the error is only printed and recordStore stays null, which close then skips.
 */
package com.jallenia.me.dictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Utility class for storing/retriving MIDlet preferences info. in @RecordStore
 */
public final class PreferenceStorage {

        private RecordStore recordStore;

        public PreferenceStorage() {
                try {
                        recordStore = RecordStore.openRecordStore("PreferenceStore", true);
                } catch (RecordStoreException rse) {
                        System.err.println(rse);
                }
        }

        final void close() throws RecordStoreException {
                if (recordStore != null) {
                        recordStore.closeRecordStore();
                }
        }

        public final Preferences readPreferences() throws RecordStoreException, IOException {
                // Only record 1 is used; on an empty store getRecord throws, which callers treat
                // as no saved preferences.
                byte[] data = recordStore.getRecord(1);
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                // Fills the shared instance rather than a new object, so readers see one set of
                // values.
                Preferences preferences = Preferences.getInstance();
                // read blob
                preferences.setRawDataUrl(dataInput.readUTF());
                preferences.setFilterEnabled(dataInput.readBoolean());
                return preferences;
        }

        public final void savePreferences(Preferences preference) throws IOException, RecordStoreException {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeUTF(preference.getRawDataUrl());
                dataOutput.writeBoolean(preference.isFilterEnabled());
                byte[] buf = byteOutput.toByteArray();
                // The first save adds the record, which gets ID 1 in a new store; later saves
                // overwrite record 1.
                if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(buf, 0, buf.length);
                } else {
                        recordStore.setRecord(1, buf, 0, buf.length);
                }
        }
}
