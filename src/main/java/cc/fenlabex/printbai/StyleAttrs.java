package cc.fenlabex.printbai;

/**
 * The custom view attributes, in the order the views read them by position (res/values/
 * attrs_common.xml): Menu for SubMenuView and MCheckBox, point for PointLayout.
 */
public final class StyleAttrs {
    public static final int[] Menu = R.styleable.Menu;
    public static final int[] point = R.styleable.point;

    private StyleAttrs() {
    }
}
