package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.utils.FormData;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;
import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;
import au.edu.jaltevex.desktopshibboleth.utils.HttpPostMethod;
import au.edu.jaltevex.desktopshibboleth.utils.IdpListConfig;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;
import au.edu.jaltevex.desktopshibboleth.utils.SSOProfileNotFoundException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.NonHtmlAuth;
import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOForm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;
import org.htmlparser.util.ParserException;

/**
 * Processor is able to handles SSO. Post with pre-provided username and password
 *
 */
public class PreAuthSSOProcessor extends SSOProcessor {
	private Logger logger = Logger.getLogger(PreAuthSSOProcessor.class);
	private IDP idp;
	private boolean done;
	private String username;
	private char[] password;

	public PreAuthSSOProcessor() {

	}

	public PreAuthSSOProcessor(HttpClient client, IDP idp, String username, char[] password) {
		super(client);
		this.idp = idp;
		this.username = username;
		this.password = password;
	}

	public PreAuthSSOProcessor(HttpClient client) {
		super(client);
	}

	/*
	 * If the processor has been done before, simple pass the htmlText throught
	 * If the credential provider has not attempted a login yet, log in with the preset username and password
	 */
	@Override
	protected void process() throws SSOException {
		logger.debug("------------------------------SSO PROCESSOR---------------------------");

		if (done) {
			outText = inText;
			outUri = inUri;
			return;
		}

		// Assumes the client has a NonHtmlAuth stored under this parameter; without one, the cast
		// or the call fails.
		NonHtmlAuth credentialProvider = (NonHtmlAuth) client.getParams().getParameter("http.authentication.credential-provider");
		
		// When the credential provider has already logged in, the page is passed on unchanged so
		// the login is not repeated.
		if (credentialProvider.hasAuthAttempt()) {
			//the credentials from IdP list window has been used to login already
			outText = inText;
			outUri = inUri;
			return;
		}
		
		preemptLogin();
		
		
		// outText and outUri come from preemptLogin: the page after login and its address.

		if (outText == null || outUri == null) {
			throw new SSOAuthenFailureException("Fail to authenticate.");
		}
	}

	public void preemptLogin() throws SSOAuthenFailureException {
		SSOForm form = null;
		try {
			// A form profile stored for this IdP takes priority; parsing the page is only the
			// fallback.
			form = IdpListConfig.getInstance().getSSOForm(idp.getProviderId());
		} catch (SSOProfileNotFoundException profileException) {
			logger.debug("Can't load form data for id: " + idp.getName()
					+ ". Try to use default form.");

			FormData formData = null;
			try {
				FormData[] results = HtmlParser.parseFormData(inText);
				// With several forms, the first whose action contains j_security_check is chosen;
				// if none does, the login fails.
				if (results.length != 1) {
					// multiple forms - find the first with presence of j_security_check
					// in URL
					for (FormData f : results) {
						if (f.getLocation().contains("j_security_check")) {
							formData = f;
							break;
						}
					}
				} else {
					// single form
					formData = results[0];
				}
			} catch (ParserException parseException) {
				throw new RuntimeException("Unable to retrieve logging form from IdP: "
						+ parseException.getMessage(), parseException);
			}
			if (formData == null) {
				throw new SSOAuthenFailureException("No login form on the IdP page " + inUri);
			}

			form = new SSOForm("");
			URL postUrl = null;
			try {
				URL url = new URL(inUri);
				postUrl = new URL(url, formData.getLocation());
			} catch (MalformedURLException e) {
				throw new IllegalStateException("Invalid inUri: " + inUri);
			}

			for (NameValuePair nvp : formData.constructParams()) {
				// The parameter name is stored as both key and value, so the field names are
				// posted unchanged. Hidden fields take none of the username and password.
				if (!formData.isHiddenInput(nvp.getName())) {
					form.addParam(nvp.getName(), nvp.getName());
				}
			}

			form.setTarget(postUrl.toString());

		}

		Hashtable<String, String> formData = form.getFormData();
		// The order is username then password, matched to the form keys by position.
		Object[] values = new Object[] { username, password };

		// A mismatch is only a warning; extra keys or values are left out of the post.
		if (values.length != formData.size()) {
			logger.warn("Wrong sso values for " + idp.getName());
		}

		// posting
		try {
			HttpPostMethod post = new HttpPostMethod(form.getTarget());
			NameValuePair[] data = new NameValuePair[Math.min(values.length, formData.size())];
			// The fields in the order they were added: the profile's, or the login page's.
			Enumeration<String> keys = Collections.enumeration(form.getDisplayNames());
			for (int i = 0; keys.hasMoreElements() == true && i != data.length; i++) {
				String display = keys.nextElement();
				String param = formData.get(display);
				if (values[i] instanceof char[]) {
					data[i] = new NameValuePair(param, new String((char[]) values[i]));
				} else {
					data[i] = new NameValuePair(param, values[i].toString());
				}
			}
			post.setRequestBody(data);
			String redirectURL = null;
			try {
				client.executeMethod(post);
				// A Location header is followed manually; without one the body must hold a
				// SAMLResponse, otherwise the login counts as failed.
				if (post.getResponseHeader("Location") != null) {
					redirectURL = post.getResponseHeader("Location").getValue();
					HttpMethod getMethod = null;
					try {
						getMethod = new HttpGetMethod(redirectURL);
						getMethod.setFollowRedirects(true);
						client.executeMethod(getMethod);
						outText = getMethod.getResponseBodyAsString();
						outUri = getMethod.getURI().toString();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (getMethod != null) {
							getMethod.releaseConnection();
						}
					}
				} else {
					outText = post.getResponseBodyAsString();
					outUri = post.getURI().toString();
					// the response must carry a SAML token
					String samlResponse = getHTMLParam("SAMLResponse", outText);
					if (samlResponse == null) {
						throw new SSOAuthenFailureException("Fail to log in to IdP");
					}
				}
				if (redirectURL == null && outText == null) {
					logger.error("..........Fail to login ..............................");
				}
			} catch (Exception e) {
				throw new SSOAuthenFailureException("Fail to log in to IdP: " + e.getMessage(), e);
			} finally {
				if (post != null) {
					post.releaseConnection();
				}
			}

		} catch (IOException e) {
			throw new SSOAuthenFailureException("Fail to log in to IdP: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isExecutable(String input) {
		return true;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
	
	public Credentials getLastCredentials(){
		return ((NonHtmlAuth) client.getParams().getParameter("http.authentication.credential-provider")).getLastCredentials();
	}


}
