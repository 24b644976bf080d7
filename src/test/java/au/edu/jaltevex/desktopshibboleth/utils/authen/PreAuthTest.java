/*
 * Tests PreAuth as an HttpClient credentials provider built from an array of user name, password
 * and, for NTLM, domain.
 */
package au.edu.jaltevex.desktopshibboleth.utils.authen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.junit.Test;

public class PreAuthTest {

	@Test
	public void givesItsCredentialsOnlyOnce() throws Exception {
		// The password goes in as a char array and comes out of the Basic credentials as the
		// string wonderland.
		PreAuth auth = new PreAuth(new Object[] { "alice", "wonderland".toCharArray() });
		UsernamePasswordCredentials credentials = (UsernamePasswordCredentials) auth.getCredentials(new BasicScheme(), "idp", 443, false);
		assertEquals("alice", credentials.getUserName());
		assertEquals("wonderland", credentials.getPassword());
		assertTrue(auth.hasAuthAttempt());
		// A second call on the same PreAuth throws PreAuthException; reaching fail would mean it
		// gave out credentials twice.
		try {
			auth.getCredentials(new BasicScheme(), "idp", 443, false);
			fail("second attempt allowed");
		} catch (PreAuthException expected) {
		}
	}

	@Test
	public void ntlmTakesTheDomainAndHost() throws Exception {
		// Here the password is a String and the domain a char array; the NT host is taken from the
		// host argument, idp.
		PreAuth auth = new PreAuth(new Object[] { "alice", "wonderland", "CAMPUS".toCharArray() });
		NTCredentials credentials = (NTCredentials) auth.getCredentials(new NTLMScheme(), "idp", 443, false);
		assertEquals("alice", credentials.getUserName());
		assertEquals("CAMPUS", credentials.getDomain());
		assertEquals("idp", credentials.getHost());
		assertEquals(credentials, auth.getLastCredentials());
	}
}
