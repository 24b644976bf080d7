/*
 * Signals a failure of SSO authentication as an HtmlProcessingException, so handlers of that type
 * also catch it. Each constructor forwards to the matching superclass constructor.
 */
package au.edu.jaltevex.desktopshibboleth.utils.authen;

import au.edu.jaltevex.desktopshibboleth.utils.processor.HtmlProcessingException;

/**
 * Exception happens with SSO authentication.
 *
 */
public class SSOException extends HtmlProcessingException {

	
	public SSOException() {
		super();
		
	}

	
	public SSOException(String arg0) {
		super(arg0);
		
	}

	
	public SSOException(Throwable arg0) {
		super(arg0);
		
	}

	
	public SSOException(String arg0, Throwable arg1) {
		super(arg0, arg1);
		
	}

}
