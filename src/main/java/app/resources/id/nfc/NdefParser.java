package app.resources.id.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

/**
 * Splits an NDEF message into its records.
 */
public class NdefParser {

    public static List<NdefRecord> parseRecords(NdefMessage message) {
        return Arrays.asList(message.getRecords());
    }
}
