package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.gui.SSOLoginForm;
import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.PreemptSSOLogin;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.NonHtmlAuth;
import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;

/**
 * Processor that handles SSO on the IdP's own login page: with the preset values from the config,
 * or with the values the user types into the IdP's login form.
 */
public class SSOProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(SSOProcessor.class);
	private String idpID;
	private boolean done;

	public SSOProcessor() {
	}

	public SSOProcessor(HttpClient client) {
		super(client);
	}

	/*
	 * If the processor has been done before, or the credential provider has already logged in,
	 * the page is passed through; otherwise the login page of idpID is filled in.
	 */
	@Override
	protected void process() throws SSOException {
		logger.debug("------------------------------SSO PROCESSOR---------------------------");

		// The client must hold a NonHtmlAuth under this key. Any other object, or none, fails
		// here.
		NonHtmlAuth credentialProvider = (NonHtmlAuth) client.getParams().getParameter("http.authentication.credential-provider");
		// Once marked done, or once HTTP auth has been tried, no login is made and the page passes
		// through unchanged.
		if (done || credentialProvider.hasAuthAttempt()) {
			outText = inText;
			outUri = inUri;
			return;
		}

		// Preset values take priority, and when they are set no form is shown.
		if (Config.getInstance().getPreemptSSOData().getValues() != null) {
			PreemptSSOLogin login = new PreemptSSOLogin(idpID, client);
			login.preemptLogin();
			outText = login.getOutText();
		} else {
			SSOLoginForm form = new SSOLoginForm(idpID, client);
			form.createAndShowGUI();
			outText = form.getOutText();
		}
		outUri = inUri;

		// A null page, for example from a form closed without OK, is reported as a failure rather
		// than passed on.
		if (outText == null) {
			throw new SSOAuthenFailureException("Fail to authenticate.");
		}
	}

	@Override
	public boolean isExecutable(String input) {
		// Accepts any page; process decides whether to log in.
		return true;
	}

	/**
	 * Must be set before process runs, since it names the IdP whose login page is filled in.
	 */
	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public Credentials getLastCredentials() {
		return ((NonHtmlAuth) client.getParams().getParameter("http.authentication.credential-provider")).getLastCredentials();
	}
}
