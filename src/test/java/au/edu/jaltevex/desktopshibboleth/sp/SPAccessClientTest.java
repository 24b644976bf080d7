/*
 * Gives each test a new SPAccessClient built from its own SPAccessConfig, aimed at the federation
 * on port 18080, rather than the config shared through Config. The idp helper finds an IdP by the
 * name shown on the WAYF list, so each test chooses its login path by name: HTTP basic auth, a
 * login page or an autograph page. User and password are passed in directly, so no dialog is
 * needed.
 */
package au.edu.jaltevex.desktopshibboleth.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.utils.authen.PreAuthException;

import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The non-interactive jobs against the stand-in federation on port 18080, whose login-page IdP
 * has no profile in idp-list.properties.
 */
public class SPAccessClientTest {

	@ClassRule
	public static RunningFederation federation = new RunningFederation(18080);
	private SPAccessClient client;

	@Before
	public void createClient() throws Exception {
		client = new SPAccessClient(new SPAccessConfig("http://localhost:18080/secure/"));
	}

	private IDP idp(String name) throws Exception {
		for (IDP idp : client.getAvailableIDPs()) {
			if (idp.getName().equals(name)) {
				return idp;
			}
		}
		throw new AssertionError(name + " not on the WAYF page");
	}

	@Test
	public void listsTheWayfIdpsSortedByName() throws Exception {
		List<IDP> idps = client.getAvailableIDPs();
		// The federation offers exactly three IdPs, and the list comes back in name order.
		assertEquals(3, idps.size());
		assertEquals("Autograph IdP", idps.get(0).getName());
		assertEquals("Basic Auth IdP", idps.get(1).getName());
		assertEquals("Login Page IdP", idps.get(2).getName());
		assertEquals(federation.get().idpId("basic"), idps.get(1).getProviderId());
	}

	@Test
	public void logsInThroughHttpBasicAuth() throws Exception {
		String page = client.accessSPService(idp("Basic Auth IdP"), "alice", "wonderland".toCharArray());
		assertTrue(page, page.contains("Welcome, alice"));
		// getLastCredentials gives back the credentials the provider last handed out, here those
		// built from the user name passed in.
		assertEquals("alice", ((UsernamePasswordCredentials) client.getLastCredentials()).getUserName());
	}

	@Test
	public void logsInOnTheIdpsOwnLoginPageWithoutAProfile() throws Exception {
		String page = client.accessSPService(idp("Login Page IdP"), "bob", "builder".toCharArray());
		assertTrue(page, page.contains("Welcome, bob"));
	}

	@Test(expected = GeneralSecurityException.class)
	public void wrongPasswordOnTheLoginPageFails() throws Exception {
		// A login page that refuses the password ends in a GeneralSecurityException, while a
		// refused basic auth, below, ends in a PreAuthException.
		client.accessSPService(idp("Login Page IdP"), "bob", "wrong".toCharArray());
	}

	@Test(expected = PreAuthException.class)
	public void wrongPasswordOnBasicAuthEndsTheLogin() throws Exception {
		client.accessSPService(idp("Basic Auth IdP"), "alice", "wrong".toCharArray());
	}

	@Test
	public void postsDataInTheSessionOfTheLogin() throws Exception {
		client.accessSPService(idp("Autograph IdP"), "bob", "builder".toCharArray());
		// The post goes through the same client, whose session from the Autograph IdP login lets
		// the SP name bob as the poster.
		String answer = client.postData("http://localhost:18080/secure/", new NameValuePair[] { new NameValuePair("note", "hello") });
		assertTrue(answer, answer.contains("Posted for bob: {note=hello}"));
	}
}
