/*
 * Modal Swing dialog that collects a username and password for GUIBasedAuth. The constructor
 * builds and lays out the components, centres the dialog and keeps the provider. The caller then
 * sets the host and realm text and shows it, which blocks. Pressing OK trims the entered text,
 * hands it to the provider through setAuthen and disposes the dialog, which ends the caller's
 * wait. Closing the window instead disposes it without calling setAuthen.
 */
package au.edu.jaltevex.desktopshibboleth.utils.authen;

import au.edu.jaltevex.desktopshibboleth.gui.SpringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

class LoginWindow extends JDialog {
	/**
	 * Provider that receives the entered credentials when OK is pressed.
	 */
	private GUIBasedAuth auth;
	
	/** Creates new login dialog */
	public LoginWindow(JFrame root, GUIBasedAuth auth) {
		// Passing true makes the dialog modal, which is what lets GUIBasedAuth read the result
		// right after setVisible returns.
		super(root, true);
		initComponents();		
		SpringUtilities.centerScreen(this); //centre the window in the screen
		this.auth = auth;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		usrnameLbl = new JLabel();
		passwdLbl = new JLabel();
		usernameTf = new JTextField();
		passwdTf = new JPasswordField();
		loginBtn = new JButton();
		wanningLbl = new JLabel();
		idpLoginLbl = new JLabel();
		domainLbl = new JLabel();
		domainTf = new JTextField();
		
		// Closing by the window button disposes the dialog without reaching setAuthen, so the
		// provider's username stays null and it treats the login as cancelled.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		
		usrnameLbl.setText("Username");		
		passwdLbl.setText("Password");
		loginBtn.setText("OK");
        // Routes the OK button to loginBtnActionPerformed.
        loginBtn.addActionListener(new ActionListener() {
        	
            public void actionPerformed(ActionEvent evt) {
                loginBtnActionPerformed(evt);
            }
        });
		wanningLbl.setText("SSO Authentication");
		idpLoginLbl.setText("Please login to");
		domainLbl.setText("Domain/Realm");
		
		// Uses the swing-layout GroupLayout, which needs every component placed in both the
		// horizontal and the vertical group.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, the OK button sits 107 pixels from the right. The labels form one column,
		// then a 46 pixel gap, then the text fields. The fields start at 137 pixels wide, can
		// stretch without limit and keep a 52 pixel right margin.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(loginBtn)
						.add(107, 107, 107))
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(wanningLbl, GroupLayout.PREFERRED_SIZE, 259, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(passwdLbl, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
							.add(usrnameLbl, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
							.add(domainLbl))
						.add(46, 46, 46)
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(layout.createSequentialGroup()
								.add(passwdTf, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
								.add(52, 52, 52))
							.add(GroupLayout.TRAILING, layout.createSequentialGroup()
								.add(layout.createParallelGroup(GroupLayout.TRAILING)
									.add(GroupLayout.LEADING, domainTf, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
									.add(usernameTf, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE))
								.add(52, 52, 52))))
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(idpLoginLbl, GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
						.addContainerGap())))
		);
		// Vertically the order is title (32 high), target label, domain row, username row,
		// password row, a 19 pixel gap, then the button. Each row is aligned on the text baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(wanningLbl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 32, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(idpLoginLbl)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 12, Short.MAX_VALUE)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(domainTf, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
					.add(domainLbl))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(usrnameLbl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 29, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
					.add(usernameTf, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(passwdLbl)
					.add(passwdTf, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.add(19, 19, 19)
				.add(loginBtn)
				.addContainerGap())
		);
		// Sizes the dialog to the layout's preferred sizes before the constructor centres it.
		pack();		
	}
	
	/**
	 * Passes the entered credentials to the auth provider and closes the dialog.
	 */
	private void loginBtnActionPerformed(ActionEvent evt){
		// Both values are trimmed, so "  bob " becomes "bob". A blank username becomes an empty
		// string rather than null, so the provider's cancel check does not catch it.
		auth.setAuthen(usernameTf.getText().trim(),
					   passwdTf.getText().trim());
        // Hiding and disposing the modal dialog releases the blocked setVisible call in the
        // provider.
        setVisible(false);
        this.dispose();
	}
	
	public void setIdpAndRealmText(String idp, String realm){
		// Appends to the current label text, so "Please login to" becomes "Please login to
		// host:443"; a second call would append again.
		idpLoginLbl.setText(idpLoginLbl.getText() + " " + idp);
		domainTf.setText(realm);
	}
	
	public void setRealmText(String realm){
		// Only prefills the domain field; the OK handler does not read it.
		domainTf.setText(realm);
	}
	
	public void setIdpText(String idp){
		// Appends the target to the label rather than replacing it, like setIdpAndRealmText.
		idpLoginLbl.setText(idpLoginLbl.getText() + " " + idp);
	}
		
	// Variables declaration
	private JLabel domainLbl;
	private JTextField domainTf;
	private JLabel idpLoginLbl;
	private JLabel usrnameLbl;
	private JLabel passwdLbl;
	private JLabel wanningLbl;
	private JButton loginBtn;
	private JPasswordField passwdTf;
	private JTextField usernameTf;
	// End of variables declaration
}
