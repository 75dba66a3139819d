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
                byte[] data = null;
                DataInputStream datainputstream = null;
                Preferences obj = null;
                try {
                        data = recordStore.getRecord(1);
                        datainputstream = new DataInputStream(new ByteArrayInputStream(data));
                        obj = Preferences.getInstance();
                        // read blob
                        obj.setRawDataUrl(datainputstream.readUTF());
                        obj.setFilterEnabled(datainputstream.readBoolean());
                        return obj;
                } finally {
                }
        }

        public final void savePreferences(Preferences preference) throws IOException, RecordStoreException {
                DataOutputStream datoutputstream = null;
                byte[] buf = null;
                try {
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        datoutputstream = new DataOutputStream(bytearrayoutputstream);
                        datoutputstream.writeUTF(preference.getRawDataUrl());
                        datoutputstream.writeBoolean(preference.isFilterEnabled());
                        buf = bytearrayoutputstream.toByteArray();
                        int i = buf.length;
                        if (recordStore.getNumRecords() == 0) {
                                recordStore.addRecord(buf, 0, i);
                        } else {
                                recordStore.setRecord(1, buf, 0, i);
                        }
                } finally {
                }
        }
}
