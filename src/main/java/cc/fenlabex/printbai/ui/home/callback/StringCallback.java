/*
 * Callback that receives a single string value.
 */
package cc.fenlabex.printbai.ui.home.callback;

public interface StringCallback {
    void onValue(String value);
}
