package au.edu.jaltevex.desktopshibboleth.utils.authen;

import au.edu.jaltevex.desktopshibboleth.utils.Config;

/**
 * This class controls the credential provider
 *
 */
public class CredentialHandler {
	
	private static CredentialHandler me = null;
	private NonHtmlAuth defaultProvider; //the default credential provider for the application
	private PreAuth preAuthProvider;
	
	/**
	 * The singleton getter
	 */
	public static CredentialHandler getInstance(){
		if (me == null){
			me = new CredentialHandler();
		}
		return me;
	}
	
	/**
	 * Picks the provider once per process: preset SSO values from the config give a PreAuth,
	 * otherwise the user is prompted through GUIBasedAuth.
	 */
	private CredentialHandler(){
		Object[] data = Config.getInstance().getPreemptSSOData().getValues();
		// A null array means no preset credentials are configured.
		if (data != null){
			defaultProvider = new PreAuth(data);
		}
		else{
			defaultProvider = new GUIBasedAuth();
		}
	}
	
	/**
	 * @return the default credential provider
	 */
	public NonHtmlAuth getCredentialProvider(){
		return defaultProvider;
	}
}
