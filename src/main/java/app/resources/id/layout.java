package app.resources.id;

/** The helper library's layouts, linked into the app's resources. */
public final class layout {
    public static final int dialog_download = cc.fenlabex.printbai.R.layout.dialog_download;
    public static final int dialog_loading = cc.fenlabex.printbai.R.layout.dialog_loading;
    public static final int dialog_web = cc.fenlabex.printbai.R.layout.dialog_web;

    private layout() {
    }
}
