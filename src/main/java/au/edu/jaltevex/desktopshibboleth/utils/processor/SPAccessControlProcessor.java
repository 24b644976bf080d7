/*
 * Fetches inUri with an HTTP GET on the shared HttpClient, follows redirects, and saves the
 * response body to outText and the final URI to outUri. Every exception becomes an
 * HtmlProcessingException that carries the original as its cause, and the connection is released
 * in the finally block.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.log4j.Logger;

public class SPAccessControlProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(SPAccessControlProcessor.class);

	public SPAccessControlProcessor(){		
	}
	
	public SPAccessControlProcessor(HttpClient client, String acContent) {
		super(client, acContent);
	}

	public SPAccessControlProcessor(HttpClient client) {
		super(client);
	}
	
	@Override
	protected void process() throws HtmlProcessingException {
		logger.debug("------------------------------SP SERVICE PROCESSOR---------------------------");

		HttpMethod method = null;
		try{
			method=new HttpGetMethod(inUri);
			method.setFollowRedirects(true);
			logger.debug("Connect to the SP Service");
			client.executeMethod(method);
			method.setDoAuthentication(true);
			outText = method.getResponseBodyAsString();
			// After any redirects have been followed, this is the last address reached, so it may
			// differ from inUri.
			outUri = method.getURI().toString();

		}catch(Exception e){
			logger.error("Fail to connect to the SP service", e);
			throw new HtmlProcessingException("Fail to connect to the SP service: " + e.getMessage(), e);
		}finally{
			// If the constructor throws, method is still null here.
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	@Override
	public boolean isExecutable(String input) {
		// Returns true for any input, including null, since the input is never inspected.
		return true;
	}
}
