/*
 * Starts one federation for the whole class, with the SP address on port 18081, the second port
 * RunningFederation passes to Federation. A daemon thread, started once, plays the user: it waits
 * for any showing dialog holding a JOptionPane, counts it in prompts and clicks the button
 * labelled with the current answer. Each test puts a truststore into the shared Config before
 * logging in. It then compares prompts with the count taken just before its own login, so tests do
 * not depend on each other's counts.
 */
package au.edu.jaltevex.desktopshibboleth.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.authen.Util;
import au.edu.jaltevex.desktopshibboleth.utils.ssl.SSLConfig;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Logins over HTTPS, where each IdP has its own self-signed certificate: trusted through
 * ssl.truststore, or else accepted or refused by the user. Needs a display.
 */
public class HttpsLoginTest {

	private static final String SP = "https://localhost:18081/secure/";
	@ClassRule
	public static RunningFederation federation = new RunningFederation(18080);
	/**
	 * Volatile because the test thread writes it while the answering thread reads it.
	 */
	private static volatile String answer = "No";
	private static final AtomicInteger prompts = new AtomicInteger();

	@BeforeClass
	public static void answerCertificatePrompts() {
		DialogUser.meanwhile(new DialogUser.Part() {
			public void act() throws Exception {
				// When await gives up after 30 seconds without a prompt, the IllegalStateException
				// is swallowed and the loop waits again, so the thread runs until the JVM exits.
				while (true) {
					try {
						JDialog prompt = DialogUser.await(JOptionPane.class);
						prompts.incrementAndGet();
						DialogUser.click(prompt, answer);
					} catch (IllegalStateException none) {
					}
				}
			}
		});
	}

	private static void trust(String truststore) {
		Properties settings = new Properties();
		settings.setProperty(SSLConfig.TRUSTSTORE_PROP, truststore);
		Config.getInstance().setSslConfig(new SSLConfig(settings));
	}

	private static String logIn() throws Exception {
		SPAccessClient client = new SPAccessClient(new SPAccessConfig(SP));
		for (IDP idp : client.getAvailableIDPs()) {
			if (idp.getName().equals("Basic Auth IdP")) {
				return client.accessSPService(idp, "alice", "wonderland".toCharArray());
			}
		}
		throw new AssertionError("no Basic Auth IdP");
	}

	@Test(timeout = 60000)
	public void truststoreWithTheCertificatesLogsInWithoutPrompt() throws Exception {
		trust(federation.get().getTrustStore().getPath());
		int before = prompts.get();
		String page = logIn();
		assertTrue(page, page.contains("Welcome, alice"));
		assertEquals(before, prompts.get());
	}

	@Test(timeout = 60000)
	public void untrustedCertificatesAcceptedByTheUserLogIn() throws Exception {
		// An empty path counts as blank in InteractiveSSLProtSocketFactory, so Java's default
		// trust applies and rejects the federation's self-signed certificates, which brings up
		// prompts.
		trust("");
		answer = "Yes";
		int before = prompts.get();
		String page = logIn();
		assertTrue(page, page.contains("Welcome, alice"));
		// Checks only that some prompt was answered, not how many.
		assertTrue(prompts.get() > before);
	}

	@Test(timeout = 60000)
	public void untrustedCertificateRefusedByTheUserFails() throws Exception {
		trust("");
		answer = "No";
		// The no-argument SPAccessClient reads the SP address from Config, so it is set there.
		Config.getInstance().setSpAccessConfig(new SPAccessConfig(SP));
		int before = prompts.get();
		try {
			new SPAccessClient().accessSPService();
			fail("refused certificate accepted");
		} catch (GeneralSecurityException expected) {
			// Exactly one prompt is expected: refusing the first rejected chain ends the login
			// with no further connections.
			assertEquals(before + 1, prompts.get());
		}
	}

	@Test(timeout = 60000)
	public void utilClientFetchesAPathOverHttps() throws Exception {
		// The GetMethod carries only a path, so the host, port and scheme come from the client
		// built with the SP URL.
		HttpClient client = Util.createHttpClient(null, null, federation.get().getTrustStore().getPath(), new URL(SP));
		GetMethod get = new GetMethod("/WAYF?shire=s&target=t&providerId=p");
		assertEquals(200, client.executeMethod(get));
		assertTrue(get.getResponseBodyAsString().contains("WAYF"));
	}
}
