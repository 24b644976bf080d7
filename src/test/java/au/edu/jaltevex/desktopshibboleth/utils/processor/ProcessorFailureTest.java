/*
 * Runs single processors of the login chain against a federation on port 18080, started once for
 * the class by the RunningFederation rule. Each processor is fed a prepared page through setInput,
 * and execute is expected to throw. The failing inputs are an address with no listener (for the
 * shire or for the resource), an IdP page with no form, and a null address and page.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.sp.RunningFederation;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.PreAuth;

import java.net.ServerSocket;
import java.net.URLEncoder;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Steps of the login chain that fail end it with their own error, not a null page or a
 * NullPointerException.
 */
public class ProcessorFailureTest {

	@ClassRule
	public static RunningFederation federation = new RunningFederation(18080);

	/** An address where nothing listens. */
	private static String nowhere() throws Exception {
		// Port 0 asks the system for a free port; the socket is closed at once, so connections to
		// that port are normally refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://localhost:" + socket.getLocalPort() + "/";
	}

	/** Posts the IdP's signed-in answer to the shire, then fetches the resource of the state cookie. */
	private static void postAssertion(String shire, String resource) throws Exception {
		HttpClient client = new HttpClient();
		// The _shibstate_1 cookie holds the URL-encoded resource, matching the TARGET value
		// cookie:1 in the posted form.
		client.getState().addCookie(new Cookie("localhost", "_shibstate_1", URLEncoder.encode(resource, "UTF-8"), "/", null, false));
		AssertControlProcessor saml = new AssertControlProcessor(client);
		saml.setInput("http://localhost:18080/idp/basic/SSO", "<form method=\"post\" action=\"" + shire + "\">"
				+ "<input type=\"hidden\" name=\"TARGET\" value=\"cookie:1\" /><input type=\"hidden\" name=\"SAMLResponse\" value=\"dXNlcj1hbGljZQ==\" /></form>");
		saml.execute();
	}

	@Test(expected = SSOAuthenFailureException.class)
	public void assertionThatCannotBePostedFailsTheLogin() throws Exception {
		postAssertion(nowhere() + "Shibboleth.sso/SAML/POST", "http://localhost:18080/secure/");
	}

	@Test(expected = SSOAuthenFailureException.class)
	public void resourceThatCannotBeFetchedFailsTheLogin() throws Exception {
		postAssertion("http://localhost:18080/Shibboleth.sso/SAML/POST", nowhere() + "secure/");
	}

	@Test(expected = SSOAuthenFailureException.class)
	public void idpPageWithoutALoginFormFailsTheLogin() throws Exception {
		HttpClient client = new HttpClient();
		client.getParams().setParameter("http.authentication.credential-provider", new PreAuth(new Object[0]));
		PreAuthSSOProcessor sso = new PreAuthSSOProcessor(client, new IDP("Unlisted IdP", "http://localhost:18080/idp/none", null), "bob", "builder".toCharArray());
		// The page has no form at all, so there is nothing to fill in with bob's user name and
		// password.
		sso.setInput("http://localhost:18080/idp/none/SSO", "<html><body><h1>Service unavailable</h1></body></html>");
		sso.execute();
	}

	@Test(expected = HtmlProcessingException.class)
	public void serviceWithoutAnAddressFailsWithItsOwnError() throws Exception {
		SPAccessControlProcessor sp = new SPAccessControlProcessor(new HttpClient());
		// Both the page address and its text are null.
		sp.setInput(null, null);
		sp.execute();
	}
}
