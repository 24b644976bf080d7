/*
 * Starts a login at the configured IdP without a WAYF page. process sends a GET to the IdP SSO
 * address with shire, target and providerId from the IdpAuthenConfig, follows redirects, and keeps
 * the reply body and address as output. Only the two-argument constructor sets idpConfig, which
 * process reads.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.idp.IdpAuthenConfig;
import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

/**
 * directly send request to the target IDP without WAYF page
 */
public class IDPDirectAuthenProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(SPACProcessor.class);
	private IdpAuthenConfig idpConfig;

	public IDPDirectAuthenProcessor() {
	}

	public IDPDirectAuthenProcessor(HttpClient client, IdpAuthenConfig idpConfig) {
		// No input text is set; the first page comes from the request in process.
		super(client, null);
		this.idpConfig = idpConfig;
	}

	@Override
	protected void process() {
		logger.debug("------------------------------IDP PROCESSOR---------------------------");

		HttpGetMethod method = null;
		try {
			method = new HttpGetMethod(idpConfig.getIdpSSO());

			NameValuePair[] data = { new NameValuePair("shire", idpConfig.getSpSHIRE()),
					new NameValuePair("target", idpConfig.getSpTarget()),
					new NameValuePair("providerId", idpConfig.getSpID()) };

			method.setQueryString(data);
			method.setFollowRedirects(true);
			client.getParams().setCookiePolicy("rfc2109");
			client.executeMethod(method);
			method.setDoAuthentication(true);

			outText = method.getResponseBodyAsString();
			outUri = method.getURI().toString();

		} catch (Exception e) {
			// Errors are only logged; outText and outUri then stay null, and execute throws.
			logger.error("Fail to authenticate with IDP", e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}

	}

	@Override
	public boolean isExecutable(String input) {
		// Accepts any page.
		return true;
	}
}
