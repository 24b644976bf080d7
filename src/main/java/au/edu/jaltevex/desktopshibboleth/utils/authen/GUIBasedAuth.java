/*
 * Prompts the user for HTTP authentication credentials through a modal login dialog. The HTTP
 * client calls getCredentials, which clears any earlier input and checks the scheme. For NTLM or
 * RFC 2617 schemes, popupDialog blocks on a LoginWindow until it closes. The dialog's OK button
 * calls setAuthen to fill userName and passWord. The result is wrapped in the matching Credentials
 * type and kept in lastCredentials.
 */
package au.edu.jaltevex.desktopshibboleth.utils.authen;

import java.io.IOException;

import javax.swing.JFrame;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.log4j.Logger;

/**
 * Auth provider. Pop up a window asking for credential
 *
 */
public class GUIBasedAuth extends NonHtmlAuth{
	
	/**
	 * Filled only by setAuthen and cleared at the start of every getCredentials call, so a null
	 * here after the dialog means OK was not pressed.
	 */
	private String userName;
	private String passWord;
	private String domain;	
	/**
	 * Invisible owner for the modal dialog, disposed after each prompt.
	 */
	private JFrame mainFrame = new JFrame(); 
	private Logger logger = Logger.getLogger(getClass());
	
	public void setAuthen(String usr, String pass){
		this.userName = usr;
		this.passWord = pass;
	 }

	 /**
	  * Shows the modal login dialog and marks that an attempt has been made. A dialog closed
	  * without OK gives no credentials.
	  */
	 private void popupDialog(String host, int port, String realm) throws CredentialsNotAvailableException{
		LoginWindow loginWindow = new LoginWindow(mainFrame, this);
		loginWindow.setIdpText(host + ":" + port);
		loginWindow.setRealmText(realm);
		// The dialog is modal, so this call blocks until the user presses OK or closes the window.
		loginWindow.setVisible(true);
		// The attempt flag is set whether or not the user entered anything.
		attempt();
		if (userName == null) {
			mainFrame.dispose();
			throw new CredentialsNotAvailableException("No login given for " + host + ":" + port);
		}
	 }
	 
	 /*
	  * (non-Javadoc)
	  * @see org.apache.commons.httpclient.auth.CredentialsProvider#getCredentials(org.apache.commons.httpclient.auth.AuthScheme, java.lang.String, int, boolean)
	  */
	 public Credentials getCredentials(
	    final AuthScheme authscheme,
	    final String host,
	    int port,
	    boolean proxy) throws CredentialsNotAvailableException
	 {		
	   // Without this reset, values from an earlier prompt would survive a cancelled dialog and
	   // pass the null check in popupDialog.
	   userName=null;
	   passWord=null;
	   
	    // A null scheme yields no credentials rather than a prompt.
	    if (authscheme == null) {
	        return null;
	    }
	    try {
	      if (authscheme instanceof NTLMScheme) {
	        logger.debug(host + ":" + port + " requires Windows authentication");
	        // NTLM has no realm, so the dialog's domain field starts empty.
	        popupDialog(host, port, "");
	        mainFrame.dispose();
	        lastCredentials = new NTCredentials(userName, passWord, host, domain);
	        return lastCredentials;
	      } else if (authscheme instanceof RFC2617Scheme) {
	        logger.debug(
	          host + ":" + port + " requires authentication with the realm '" + authscheme.getRealm() + "'");
	        popupDialog(host, port, authscheme.getRealm());
	        mainFrame.dispose();
	        lastCredentials = new UsernamePasswordCredentials(userName, passWord);
	        return lastCredentials;
	      } else {
	        // Any other scheme is rejected without showing a dialog.
	        throw new CredentialsNotAvailableException(
	          "Unsupported authentication scheme: " + authscheme.getSchemeName());
	      }
	    } catch (IOException e) {
	      // In this HTTP library CredentialsNotAvailableException is itself an IOException, so a
	      // cancelled dialog or unsupported scheme is rewrapped here with the same message.
	      throw new CredentialsNotAvailableException(e.getMessage(), e);
	    }
	  }
}
