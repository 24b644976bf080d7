/*
 * Drives the no-argument SPAccessClient flow against a federation on port 18080, with a helper
 * thread standing in for the user at the password dialog. Before starting a login, tests set the
 * preferred IdP by id or by name in the shared SPAccessConfig; WAYFProcessor.chooseIdp tries the
 * id first, then the name. logInAt and closeLoginWindow are called before the blocking
 * accessSPService, so the helper is already waiting when the dialog shows.
 */
package au.edu.jaltevex.desktopshibboleth.sp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.GUIBasedAuth;

import java.security.GeneralSecurityException;

import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The interactive flow with a preferred IdP that asks for HTTP auth: LoginWindow asks for the
 * user name and password. Needs a display.
 */
public class InteractiveLoginTest {

	@ClassRule
	public static RunningFederation federation = new RunningFederation(18080);
	/**
	 * This is the object Config hands to SPAccessClient, so setting its fields here steers every
	 * login in the class.
	 */
	private static SPAccessConfig config = Config.getInstance().getSpAccessConfig();

	@BeforeClass
	public static void pointTheServiceAtTheFederation() throws Exception {
		// Plain HTTP, so no certificate prompt appears.
		config.setSPServiceURL("http://localhost:18080/secure/");
	}

	private static void logInAt(final String user, final String password) {
		DialogUser.meanwhile(new DialogUser.Part() {
			public void act() throws Exception {
				JDialog window = DialogUser.await(JPasswordField.class);
				// The label text must match exactly; type fills the field whose vertical centre is
				// closest to that label.
				DialogUser.type(window, "Username", user);
				DialogUser.type(window, "Password", password);
				DialogUser.click(window, "OK");
			}
		});
	}

	private static void closeLoginWindow() {
		DialogUser.meanwhile(new DialogUser.Part() {
			public void act() throws Exception {
				DialogUser.close(DialogUser.await(JPasswordField.class));
			}
		});
	}

	@Test(timeout = 60000)
	public void preferredIdpByIdAsksInTheLoginWindow() throws Exception {
		config.setPrefIdp(federation.get().idpId("basic"));
		config.setPrefIdpName(null);
		logInAt("alice", "wonderland");
		String page = new SPAccessClient().accessSPService();
		assertTrue(page, page.contains("Welcome, alice"));
	}

	@Test(timeout = 60000)
	public void preferredIdpByNameReleasesAttributesOnItsAutographPage() throws Exception {
		// The id is cleared because chooseIdp checks it before the name.
		config.setPrefIdp(null);
		config.setPrefIdpName("Autograph IdP");
		logInAt("bob", "builder");
		String page = new SPAccessClient().accessSPService();
		assertTrue(page, page.contains("Welcome, bob"));
	}

	@Test(timeout = 60000)
	public void closingTheLoginWindowFailsTheLogin() throws Exception {
		config.setPrefIdp(federation.get().idpId("basic"));
		config.setPrefIdpName(null);
		closeLoginWindow();
		try {
			new SPAccessClient().accessSPService();
			fail("login without credentials succeeded");
		} catch (GeneralSecurityException e) {
			// accessSPService wraps the failure, so the SSOAuthenFailureException is checked as
			// the cause of the GeneralSecurityException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSOAuthenFailureException);
		}
	}

	@Test(timeout = 60000, expected = CredentialsNotAvailableException.class)
	public void loginWindowClosedWithoutOkGivesNoCredentials() throws Exception {
		closeLoginWindow();
		// Called directly, with no login, to check that GUIBasedAuth treats a window closed
		// without OK as missing credentials.
		new GUIBasedAuth().getCredentials(new BasicScheme(), "localhost", 18080, false);
	}
}
