/*
 * Checked exception that HtmlParser's file-based methods throw when a Parser cannot be built,
 * carrying the cause.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

public class HtmlParseException extends Exception {
	public HtmlParseException() {
	}

	public HtmlParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public HtmlParseException(String message) {
		super(message);
	}

	public HtmlParseException(Throwable cause) {
		super(cause);
	}
}
