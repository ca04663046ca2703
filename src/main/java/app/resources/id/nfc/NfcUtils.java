package app.resources.id.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

/**
 * NFC helpers.
 */
public class NfcUtils {

    /**
     * @return the NDEF messages a tag intent carries, or null when it carries none
     */
    public static NdefMessage[] getNdefMessages(Intent intent) {
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw == null) {
            return null;
        }
        NdefMessage[] messages = new NdefMessage[raw.length];
        for (int i = 0; i < raw.length; i++) {
            messages[i] = (NdefMessage) raw[i];
        }
        return messages;
    }
}
