package au.edu.jaltevex.desktopshibboleth.gui;

import java.awt.Window;

/**
 * Layout helpers for the login windows.
 */
public class SpringUtilities {

	/**
	 * Centres the window on the screen.
	 */
	public static void centerScreen(Window window) {
		// Call after pack, because centring uses the window's current size.
		window.setLocationRelativeTo(null);
	}
}
