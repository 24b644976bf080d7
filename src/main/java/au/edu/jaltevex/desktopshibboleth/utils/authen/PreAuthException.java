package au.edu.jaltevex.desktopshibboleth.utils.authen;

/**
 * Throw this exception if something wrong happens with the pre-auth process.
 *
 */
public class PreAuthException extends Error{
	
	private static final long serialVersionUID = 7989519169716438604L;

	/**
	 * Extends Error, so catch blocks for Exception do not stop it from ending the login.
	 */
	public PreAuthException(String message){
		super(message);
	}

}
