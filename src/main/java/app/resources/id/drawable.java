package app.resources.id;

/** The helper library's bitmaps, linked into the app's resources. */
public final class drawable {
    public static final int fail = cc.fenlabex.printbai.R.drawable.fail;
    public static final int success = cc.fenlabex.printbai.R.drawable.success;

    private drawable() {
    }
}
