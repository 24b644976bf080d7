package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.sp.SPAccessConfig;
import au.edu.jaltevex.desktopshibboleth.sp.WayfData;
import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.htmlparser.tags.OptionTag;

/**
 * Chooses the home IdP on the WAYF page it is handed: the configured preference, or else the
 * user's choice, then submits the WAYF form as PreAuthWAYFProcessor does.
 */
public class WAYFProcessor extends PreAuthWAYFProcessor {

	public WAYFProcessor(HttpClient client) {
		// No IdP is given up front; process chooses one from each WAYF page.
		super(client, null);
	}

	@Override
	protected void process() throws HtmlProcessingException {
		try {
			WayfData data = HtmlParser.parseWayfData(inText);
			// The form action is made absolute against the page's address before it is submitted.
			data.setLocation(getFullFormLocation(new URI(inUri), data.getLocation()));
			idp = chooseIdp(data);
		} catch (Exception e) {
			throw new HtmlProcessingException("Fail to read the WAYF page: " + e.getMessage(), e);
		}
		// A null IdP means the user cancelled, so the WAYF form is not submitted.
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
		List<String> ids = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (OptionTag option : data.getOptions()) {
			ids.add(option.getValue());
			// Trimmed, so idp.pref.name matches option text padded by the page's markup.
			names.add(option.getOptionText().trim());
		}
		// The id is tried first. A null preference matches nothing and falls through, and with
		// duplicates the first option wins.
		int chosen = ids.indexOf(config.getPrefIdp());
		if (chosen < 0) {
			chosen = names.indexOf(config.getPrefIdpName());
		}
		if (chosen < 0) {
			// A cancelled dialog returns null, which indexOf maps to -1. The default names.get(0)
			// needs at least one option.
			chosen = names.indexOf(JOptionPane.showInputDialog(null, "Please choose your identity provider",
					"Identity provider", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0)));
		}
		return chosen < 0 ? null : new IDP(names.get(chosen), ids.get(chosen), data);
	}
}
