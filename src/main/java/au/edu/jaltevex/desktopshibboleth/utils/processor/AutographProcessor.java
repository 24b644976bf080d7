/*
 * Submits the first form of a page containing the word Autograph. process parses the form, sends
 * it through autoSubmit, and uses the form's action as the output address.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.utils.FormData;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;
import org.htmlparser.util.ParserException;

public class AutographProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(WAYFProcessor.class);
	

	public AutographProcessor() {
	}

	public AutographProcessor(HttpClient client, String input) {
		super(client, input);
	}

	public AutographProcessor(HttpClient client) {
		super(client);
	}

	@Override
	protected void process() throws HtmlProcessingException {
		logger.debug("------------------------------AUTOGRAPH PROCESSOR---------------------------");

		//auto-submit
		FormData form;
		try {
			form = HtmlParser.parseFormData(inText)[0];
			logger.debug("AUTO FORM LOCATION="+form.getLocation());
			// autoSubmit sends only GET or method-less forms. For a POST form it returns null, and
			// execute then throws.
			outText = autoSubmit(form);
			outUri = form.getLocation();
		} catch (ParserException e) {
			
			// A parse failure is only logged; outText and outUri stay unset, so execute throws.
			logger.error("Fail to parse autograph form",e);
		}
	}

	@Override
	public boolean isExecutable(String input) {
		if (input.indexOf("Autograph")>-1){
			return true;
		}
		return false;
	}

}
