/*
 * Checked exception for a failed processing step; execute throws it when a step leaves no output
 * or when more than one next processor accepts it.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

public class HtmlProcessingException extends Exception {

    public HtmlProcessingException() {
        super();
    }

    public HtmlProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public HtmlProcessingException(String message) {
        super(message);
    }

    public HtmlProcessingException(Throwable cause) {
        super(cause);
    }

}
