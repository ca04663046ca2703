/*
 * Pairs an integer resource value with a title string for one menu entry, through plain getters
 * and setters with no checks.
 */
package cc.fenlabex.printbai.data.module;

/**
 * <pre>
 *     desc   :菜单实体类
 * </pre>
 */

public class Menu {
    private int res;
    private String title;

    public int getRes() {
        return res;
    }

    public String getTitle() {
        return title;
    }

    public void setRes(int res) {
        this.res = res;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
