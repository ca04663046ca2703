/*
 * Unchecked exception whose getMessage always prefixes the given text with "Build GuideFragment
 * failed: ".
 */
package cc.fenlabex.library.widget.guide;

class GuideException extends RuntimeException {

    private final String message;

    public GuideException(String message) {
        this.message =  message;
    }

    @Override
    public String getMessage() {
        return "Build GuideFragment failed: " + message;
    }
}
