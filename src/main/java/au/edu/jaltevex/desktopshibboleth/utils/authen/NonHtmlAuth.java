package au.edu.jaltevex.desktopshibboleth.utils.authen;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.auth.CredentialsProvider;

/**
 * Implement CredentialProvider. Use for SSO authentication
 *
 */
public abstract class NonHtmlAuth implements CredentialsProvider{
	/**
	 * Set by attempt() and never cleared in this class; PreAuth relies on it to refuse a second
	 * request.
	 */
	protected boolean isAttempt=false; //controls auth process
	/**
	 * Null until getCredentials first returns credentials.
	 */
	protected Credentials lastCredentials; //last credential to return
	
	/**
	 * @return true if one attempt is made
	 */
	public boolean hasAuthAttempt(){
		return isAttempt;
	}
	
	/**
	 * Call this to set a flag indicates that an attempt has been made.
	 */
	public void attempt(){
		this.isAttempt=true;
	}
	
	/**
	 * @return the last credentials object
	 */
	public Credentials getLastCredentials(){
		return lastCredentials;
	}
}
