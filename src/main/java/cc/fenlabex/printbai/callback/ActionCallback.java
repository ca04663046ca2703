/*
 * Callback for an action run with no arguments or result.
 */
package cc.fenlabex.printbai.callback;

public interface ActionCallback {
    void run();
}
