/*
 * Holds a findPath result: the enclosing parent's index, or -1 at the searched level, and the
 * node's index within its own list.
 */
package cc.fenlabex.printbai.ui.home.consumable;

public class TreePosition {

    private int parentIndex;
    private int index;

    public TreePosition(int parentIndex, int index, int depth) {
        this.parentIndex = parentIndex;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public TreePosition setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
        return this;
    }

    public int getParentIndex() {
        return parentIndex;
    }

}
