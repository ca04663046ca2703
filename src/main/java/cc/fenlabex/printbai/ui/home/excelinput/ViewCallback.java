/*
 * Empty interface that declares no methods, so implementing it requires nothing of a class.
 */
package cc.fenlabex.printbai.ui.home.excelinput;

public interface ViewCallback {

}
