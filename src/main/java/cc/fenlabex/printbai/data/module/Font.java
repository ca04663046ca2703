package cc.fenlabex.printbai.data.module;

import java.util.List;

/**
 * The font list as the server sends it: the fonts stand under "data".
 */
public class Font {

    private List<FontBean> data;

    public List<FontBean> getData() {
        return data;
    }
}
