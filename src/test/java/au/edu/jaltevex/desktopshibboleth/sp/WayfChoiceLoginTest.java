package au.edu.jaltevex.desktopshibboleth.sp;

import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The interactive flow as shipped: no preferred IdP, so the user picks one on the WAYF, and the
 * login-page IdP listed in idp-list.properties is logged in through SSOLoginForm. Needs a display
 * and port 8080, where the shipped settings point.
 */
public class WayfChoiceLoginTest {

	@ClassRule
	public static RunningFederation federation = new RunningFederation(8080);

	@Test(timeout = 60000)
	public void userPicksTheIdpThenFillsInItsLoginForm() throws Exception {
		DialogUser.meanwhile(new DialogUser.Part() {
			public void act() throws Exception {
				// With only a few options JOptionPane offers a combo box, which marks the WAYF
				// choice dialog.
				JDialog choice = DialogUser.await(JComboBox.class);
				DialogUser.choose(choice, "Login Page IdP");
				DialogUser.click(choice, "OK");
				// Then SSOLoginForm appears; its labels are the profile's display names.
				JDialog form = DialogUser.await(JPasswordField.class);
				DialogUser.type(form, "Username", "bob");
				DialogUser.type(form, "Password", "builder");
				DialogUser.click(form, "OK");
			}
		});
		// Blocks on the modal dialogs while the part above answers them.
		String page = new SPAccessClient().accessSPService();
		assertTrue(page, page.contains("Welcome, bob"));
	}
}
