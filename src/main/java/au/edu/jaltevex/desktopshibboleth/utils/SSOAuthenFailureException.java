/*
 * Subtype of SSOException signalling a failed SSO authentication; each constructor passes its
 * message and cause straight to SSOException.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOException;

public class SSOAuthenFailureException extends SSOException{
	public SSOAuthenFailureException() {
	}

	public SSOAuthenFailureException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSOAuthenFailureException(String message) {
		super(message);
	}

	public SSOAuthenFailureException(Throwable cause) {
		super(cause);
	}
}
