/*
 * Fetches inUri with an HTTP GET through the shared HttpClient, following redirects, and stores
 * the response body in outText and the final address in outUri. Any exception is logged and
 * rethrown as HtmlProcessingException, and the connection is released in every case.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.log4j.Logger;

public class SPACProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(SPACProcessor.class);

	public SPACProcessor(){		
	}
	
	public SPACProcessor(HttpClient client, String acContent) {
		super(client, acContent);
	}

	public SPACProcessor(HttpClient client) {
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
			// Both outputs are read inside the try because the finally block releases the
			// connection, after which the body can no longer be read.
			outText = method.getResponseBodyAsString();
			outUri = method.getURI().toString();

		}catch(Exception e){
			logger.error("Fail to connect to the SP service", e);
			throw new HtmlProcessingException("Fail to connect to the SP service: " + e.getMessage(), e);
		}finally{
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	@Override
	public boolean isExecutable(String input) {
		return true;
	}
}
