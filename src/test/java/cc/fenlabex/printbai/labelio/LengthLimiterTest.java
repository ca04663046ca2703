/*
 * Checks that LengthLimiter.limit keeps an EditText's text between a minimum and a maximum length,
 * and that a second call on the same field replaces the earlier bounds.
 */
package cc.fenlabex.printbai.labelio;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LengthLimiterTest {

    @Test
    public void lengthStaysWithinMinAndMax() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        LengthLimiter.limit(RuntimeEnvironment.getApplication(), edit, 1, 3);
        edit.setText("ab");
        // Appending three characters to "ab" would make five, but with a maximum of 3 only "c" is
        // kept, which leaves "abc".
        edit.getText().append("cde");
        assertEquals("abc", edit.getText().toString());
        edit.getText().delete(1, 3);
        // Removing the last character would leave zero characters, which is below the minimum of
        // 1, so the text stays "a".
        edit.getText().delete(0, 1);
        assertEquals("a", edit.getText().toString());
        // a second call (the next barcode type) replaces the limit instead of adding one
        LengthLimiter.limit(RuntimeEnvironment.getApplication(), edit, 1, 30);
        // With the new maximum of 30, "a" plus "bcde" keeps all five characters; had the old limit
        // of 3 still applied, it would stop at three.
        edit.getText().append("bcde");
        assertEquals(5, edit.getText().length());
    }
}
