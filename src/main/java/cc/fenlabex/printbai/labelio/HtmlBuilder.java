/*
 * Assembles a small HTML page as a string. It holds the given title, an inline stylesheet that
 * sets the version line to 20px and other divs to 16px, a bold line of str_version_name followed
 * by version, and one div per entry of args, in order.
 */
package cc.fenlabex.printbai.labelio;

import android.content.Context;

import cc.fenlabex.printbai.R;

public class HtmlBuilder {
    public static String buildHtml(Context context, String version, String title, String[] args) {
        StringBuffer sbHtml = new StringBuffer();
        sbHtml.append("<html>");
        sbHtml.append("<head>");
        sbHtml.append("<title>").append(title).append("</title>");
        sbHtml.append("<mate charset=\"utf-8\">");
        sbHtml.append("<style type=\"text/css\">\n" +
                "div{font-size:16px}" +
                "#version{font-size:20px;}"+
                "</style>");
        sbHtml.append("</head>");
        sbHtml.append("<body>");
        sbHtml.append("<div id=\"version\">");
        sbHtml.append("<b>").append(context.getString(R.string.str_version_name) + version).append("</b>");
        sbHtml.append("</div>");
        // Entries are appended verbatim, so markup inside one is rendered as HTML. A null args
        // throws here.
        for (String arg : args) {
            sbHtml.append("<div>").append(arg).append("</div>");
        }
        sbHtml.append("</body>");
        sbHtml.append("</html>");
        return sbHtml.toString();
    }
}
