package cc.fenlabex.printbai.ui.home.text.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragTextViewTest {

    private DragTextView serialText(String text, String increment) {
        DragTextView view = new DragTextView(RuntimeEnvironment.getApplication(), "TEXT");
        view.setText(text);
        view.setContent(text);
        view.setSerialNumber(true);
        view.setIncrement(increment);
        return view;
    }

    @Test
    public void serialGroupsStepOnEachRefresh() {
        DragTextView view = serialText("No.[009]-[AZ]-[y]", "1");
        view.refresh();
        assertEquals("No.[010]-[BA]-[z]", view.getText().toString());
        view.refresh();
        assertEquals("No.[011]-[BB]-[a]", view.getText().toString());

        DragTextView byTen = serialText("[95]", "10");
        byTen.refresh();
        assertEquals("[105]", byTen.getText().toString());
    }
}
