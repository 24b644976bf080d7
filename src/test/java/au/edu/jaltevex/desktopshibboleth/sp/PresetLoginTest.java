package au.edu.jaltevex.desktopshibboleth.sp;

import static org.junit.Assert.assertTrue;

import au.edu.jaltevex.desktopshibboleth.utils.Config;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The interactive flow with preset login values: no dialog at all, the login-page IdP is logged
 * in through its profile with the preset values.
 */
public class PresetLoginTest {

	@ClassRule
	public static RunningFederation federation = new RunningFederation(8080);

	@Test(timeout = 60000)
	public void presetValuesLogInWithoutAnyDialog() throws Exception {
		// Port 8080 because the login-page profile in idp-list.properties points there.
		String idp = federation.get().idpId("form");
		Config.getInstance().getSpAccessConfig().setPrefIdp(idp);
		// Values in the order of the profile's display names: user, then password as a char[]. No
		// dialog is answered here, so any dialog would block until the timeout.
		Config.getInstance().getPreemptSSOData().addData(idp, new Object[] { "alice", "wonderland".toCharArray() });
		String page = new SPAccessClient().accessSPService();
		assertTrue(page, page.contains("Welcome, alice"));
	}
}
