/*
 * Subtype of SSOException that IdpListConfig.getSSOForm throws when an IdP id has no profile or
 * its profile file cannot be read; constructors pass message and cause to SSOException.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOException;

public class SSOProfileNotFoundException extends SSOException{
	public SSOProfileNotFoundException() {
	}

	public SSOProfileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSOProfileNotFoundException(String message) {
		super(message);
	}

	public SSOProfileNotFoundException(Throwable cause) {
		super(cause);
	}
}
