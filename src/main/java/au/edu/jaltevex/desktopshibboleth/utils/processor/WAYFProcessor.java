package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.sp.SPAccessConfig;
import au.edu.jaltevex.desktopshibboleth.sp.WayfData;
import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.log4j.Logger;
import org.htmlparser.tags.OptionTag;

/**
 * Chooses the home IdP on the WAYF page it is handed: the configured preference, or else the
 * user's choice, then submits the WAYF form as PreAuthWAYFProcessor does.
 */
public class WAYFProcessor extends PreAuthWAYFProcessor {
	private Logger logger = Logger.getLogger(WAYFProcessor.class);

	public WAYFProcessor(HttpClient client) {
		super(client, null);
	}

	@Override
	protected void process() {
		try {
			WayfData data = HtmlParser.parseWayfData(inText);
			data.setLocation(getFullFormLocation(new URI(inUri), data.getLocation()));
			idp = chooseIdp(data);
		} catch (Exception e) {
			logger.error("Fail to read the WAYF page", e);
			return;
		}
		if (idp != null) {
			super.process();
		}
	}

	/**
	 * The option whose value is idp.pref, else the one whose text is idp.pref.name, else the one
	 * the user picks; null if the user cancels.
	 */
	private IDP chooseIdp(WayfData data) {
		SPAccessConfig config = Config.getInstance().getSpAccessConfig();
		OptionTag[] options = data.getOptions();
		String[] names = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			names[i] = options[i].getOptionText().trim();
			if (options[i].getValue().equals(config.getPrefIdp())) {
				return new IDP(names[i], options[i].getValue(), data);
			}
		}
		for (int i = 0; i < options.length; i++) {
			if (names[i].equals(config.getPrefIdpName())) {
				return new IDP(names[i], options[i].getValue(), data);
			}
		}
		Object name = JOptionPane.showInputDialog(null, "Please choose your identity provider",
				"Identity provider", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		for (int i = 0; i < options.length; i++) {
			if (names[i].equals(name)) {
				return new IDP(names[i], options[i].getValue(), data);
			}
		}
		return null;
	}
}
