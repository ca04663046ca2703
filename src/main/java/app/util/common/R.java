package app.util.common;

/** The helper library's resources, linked into the app's own. */
public final class R {
    public static final int bg_transparent = cc.fenlabex.printbai.R.drawable.bg_transparent;

    private R() {
    }
}
