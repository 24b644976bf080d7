/*
 * Shows a modal dialog with one labelled field per display name of the IdP's SSOForm profile and
 * waits for the user. On OK it collects the entered values in field order and hands them to
 * PreemptSSOLogin.preemptLogin, keeping the resulting page as outText. createAndShowGUI must run
 * before getOutText. Because the dialog is modal, setVisible blocks until OK disposes it or the
 * window is closed. The ok flag, set only by the OK listener, tells the two endings apart.
 */
package au.edu.jaltevex.desktopshibboleth.gui;

import au.edu.jaltevex.desktopshibboleth.utils.IdpListConfig;
import au.edu.jaltevex.desktopshibboleth.utils.PreemptSSOLogin;
import au.edu.jaltevex.desktopshibboleth.utils.SSOProfileNotFoundException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOForm;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.httpclient.HttpClient;

/**
 * Modal login form for an IdP with its own login page, built from the IdP's profile in
 * idp-list.properties. On OK the values are posted as PreemptSSOLogin posts preset values.
 */
public class SSOLoginForm {

	private String idpID;
	private HttpClient client;
	private String outText;
	/**
	 * Set by the button listener on the event thread and read after setVisible returns; stays
	 * false when the dialog is closed from its title bar, so no login is posted.
	 */
	private boolean ok;

	public SSOLoginForm(String idpID, HttpClient client) {
		this.idpID = idpID;
		this.client = client;
	}

	public void createAndShowGUI() throws SSOProfileNotFoundException {
		SSOForm form = IdpListConfig.getInstance().getSSOForm(idpID);
		// The null owner is cast so the JDialog constructor is picked; true makes the dialog
		// modal.
		final JDialog dialog = new JDialog((JDialog) null, "SSO Authentication", true);
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		List<JTextField> inputs = new ArrayList<JTextField>();
		// Same order as PreemptSSOLogin pairs values with parameters.
		Enumeration<String> keys = Collections.enumeration(form.getDisplayNames());
		while (keys.hasMoreElements()) {
			String display = keys.nextElement();
			String param = form.getFormData().get(display);
			// A parameter whose name contains "pass" in any letter case, e.g. "j_Password", gets a
			// masked field, and its value is later read as a char array rather than a String.
			JTextField input = param.toLowerCase().indexOf("pass") > -1 ? new JPasswordField(15) : new JTextField(15);
			fields.add(new JLabel(display));
			fields.add(input);
			inputs.add(input);
		}
		JButton loginBtn = new JButton("OK");
		loginBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ok = true;
				dialog.dispose();
			}
		});
		((JPanel) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.getContentPane().add(new JLabel("Please login to " + form.getName()), BorderLayout.NORTH);
		dialog.getContentPane().add(fields, BorderLayout.CENTER);
		dialog.getContentPane().add(loginBtn, BorderLayout.SOUTH);
		dialog.pack();
		SpringUtilities.centerScreen(dialog);
		// Blocks here until OK disposes the dialog or the user closes it.
		dialog.setVisible(true);

		if (ok) {
			Object[] values = new Object[inputs.size()];
			for (int i = 0; i < values.length; i++) {
				JTextField input = inputs.get(i);
				// Index i matches the i-th display name, so the values keep the profile's order;
				// password fields give char arrays, the others give strings.
				values[i] = input instanceof JPasswordField ? ((JPasswordField) input).getPassword() : input.getText();
			}
			PreemptSSOLogin login = new PreemptSSOLogin(idpID, client);
			login.preemptLogin(values);
			outText = login.getOutText();
		}
	}

	/**
	 * The page after login, or null if the form was closed without OK.
	 */
	public String getOutText() {
		return outText;
	}
}
