import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.sp.SPAccessClient;

/**
 * Logs in to the SP named by sp.url in desktop-shibboleth.properties and prints the protected
 * page. With an IdP name, user and password it lists the WAYF's IdPs and logs in through that
 * one; without arguments it runs the interactive flow.
 */
public class SPLogin {

	public static void main(String[] args) throws Exception {
		SPAccessClient client = new SPAccessClient();
		String page = null;
		if (args.length == 0) {
			page = client.accessSPService();
		} else {
			// Every IdP on the WAYF is printed, not just the match. If no name equals args[0],
			// page stays null and "null" is printed.
			for (IDP idp : client.getAvailableIDPs()) {
				System.out.println("IdP: " + idp.getName() + " (" + idp.getProviderId() + ")");
				if (idp.getName().equals(args[0])) {
					// args[1] and args[2] are read only on a name match, so a missing user or
					// password fails only then.
					page = client.accessSPService(idp, args[1], args[2].toCharArray());
				}
			}
		}
		System.out.println(page);
		// Ends the JVM even if Swing threads from the login dialogs are still alive.
		System.exit(0);
	}
}
