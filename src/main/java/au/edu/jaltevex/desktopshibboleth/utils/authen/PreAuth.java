/*
 * Answers HTTP authentication challenges from a stored credential array instead of asking the
 * user. Only one attempt is allowed per instance. The first getCredentials call sets the attempt
 * flag and builds credentials. A second call is taken to mean the server rejected them and throws
 * PreAuthException. NTLM reads a username, password and char[] domain from indexes 0 to 2. RFC
 * 2617 schemes read a username and a char[] password from indexes 0 and 1.
 */
package au.edu.jaltevex.desktopshibboleth.utils.authen;

import java.io.IOException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;

/**
 * Implement CredentialsProvider interface. Use when store username and pass in config
 *
 */
public class PreAuth extends NonHtmlAuth{
		
	/**
	 * Array of stored login values, read by position in getCredentials.
	 */
	private Object[] authenData; 
	
	public PreAuth(Object[] authen){
		this.authenData = authen;
	}
		
	 public Credentials getCredentials(
			    final AuthScheme authscheme,
			    final String host,
			    int port,
			    boolean proxy) throws CredentialsNotAvailableException
	 {
		if (isAttempt){ //if already attempt to return creds, throw exception to prevent infinite loop
			// PreAuthException is an Error, so it is not caught by the IOException handler below
			// and reaches the caller unwrapped.
			throw new PreAuthException("Wrong username/password combination");
		}
		
		// Set before the null-scheme check, so even a call that returns null uses up the single
		// attempt.
		attempt(); //call this to set a flag to prevent can be called again
		
		if (authscheme == null) {
			return null;
		  }
		   
		  	  try {		  		  		
				if (authscheme instanceof NTLMScheme) {			
					  // Index 2 must hold a char[], or the cast throws ClassCastException.
					  lastCredentials = new NTCredentials(
							authenData[0].toString(), authenData[1].toString(),
							host, new String((char[])authenData[2]));
					  return lastCredentials;
				} 
				else if (authscheme instanceof RFC2617Scheme) {
					// Here index 1 must be a char[]; under NTLM the same slot is read through
					// toString instead.
					lastCredentials = new UsernamePasswordCredentials(
							authenData[0].toString(), new String((char[])authenData[1]));			
					return lastCredentials;		  	  	
				} 
				else {
					throw new CredentialsNotAvailableException(
			        "Unsupported authentication scheme: " +
			          authscheme.getSchemeName());
				}
			  } catch (IOException e) {
			      // Unsupported schemes end up here too, because CredentialsNotAvailableException
			      // is an IOException in this library.
			      throw new CredentialsNotAvailableException(e.getMessage(), e);
			}
			  
	 }
}
