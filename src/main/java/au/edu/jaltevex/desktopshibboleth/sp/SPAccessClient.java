/*
 * Drives a login to a service provider through a graph of processors that all share one
 * HttpClient, then returns the page text the chain produces. The no-argument accessSPService
 * starts from the configured SP URL and uses the interactive credential provider. The IDP variant
 * first rebuilds the client and loads the WAYF page through getAvailableIDPs, then starts the
 * chain from that page with a fixed username and password. Each successful run stores the SSO
 * step's credentials in lastCredentials, and postData reuses the same client afterwards, so state
 * the client keeps, such as cookies, carries into later posts.
 */
package au.edu.jaltevex.desktopshibboleth.sp;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;
import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;
import au.edu.jaltevex.desktopshibboleth.utils.SSOProfileNotFoundException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.CredentialHandler;
import au.edu.jaltevex.desktopshibboleth.utils.authen.PreAuth;
import au.edu.jaltevex.desktopshibboleth.utils.processor.AssertControlProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.AutographProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.DummySPACProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.PreAuthSSOProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.PreAuthWAYFProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.SPACProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.SSOProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.WAYFProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.ssl.InteractiveHttpsClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.util.ParserException;

public class SPAccessClient {

	private SPAccessConfig spConfig;
	/**
	 * Shared by every processor and by postData; replaced each time getHttpClient runs, so objects
	 * holding the old client keep the old session state.
	 */
	private HttpClient client;
	private Logger logger = Logger.getLogger(getClass());
	/**
	 * Stays null until an accessSPService call completes without an exception.
	 */
	private Credentials lastCredentials;
	
	
	public SPAccessClient() throws IOException, GeneralSecurityException {
		SPAccessConfig certConfig = Config.getInstance().getSpAccessConfig();
		intCertConfig(certConfig);
	}
	
	/**
	 * Only sp.url is read from the file, so the proxy settings and IdP preferences keep their
	 * defaults (null and 0) and getHttpClient sets no proxy.
	 */
	public SPAccessClient(String certConfigFile) throws FileNotFoundException, IOException, GeneralSecurityException {
	
		SPAccessConfig certConfig = new SPAccessConfig();
		Properties c_properties = new Properties();
		 
		FileInputStream in = new FileInputStream(certConfigFile);
		try {
			c_properties.load(in);
		} finally {
			// Closed in finally so the file handle is released even when load throws.
			in.close();
		}
		certConfig.setSPServiceURL(c_properties.getProperty("sp.url"));
				
		intCertConfig(certConfig);
		
	}
	
	public SPAccessClient(SPAccessConfig certConfig) throws IOException, GeneralSecurityException {
		intCertConfig(certConfig);
	}

	private void intCertConfig(SPAccessConfig config) throws IOException, GeneralSecurityException {
		
		// Must be assigned before getHttpClient, which reads the proxy settings from spConfig.
		spConfig = config;
		
		client = getHttpClient();
	}
	
	public String accessSPService() throws IOException, GeneralSecurityException {
		// Drops credentials stored by an earlier run so a new login is not answered with old ones.
		client.getState().clearCredentials();
		client.getParams().setParameter(
				"http.authentication.credential-provider", 
				CredentialHandler.getInstance().getCredentialProvider());
		
		String spData = null;
				
		SPACProcessor spAccConProcessor = new SPACProcessor(client);
		WAYFProcessor wayfProcessor = new WAYFProcessor(client);
		AutographProcessor autographProcessor = new AutographProcessor(client);
		SSOProcessor ssoProcessor = new SSOProcessor(client);
		AssertControlProcessor samlProcessor = new AssertControlProcessor(client);
		
		// Registers each processor's possible successors; the assertion processor is registered on
		// the access-control, SSO and autograph steps, and which successor runs is decided inside
		// the processors.
		spAccConProcessor.addNextProcessor(wayfProcessor);
		spAccConProcessor.addNextProcessor(samlProcessor);
		wayfProcessor.addNextProcessor(ssoProcessor);
		wayfProcessor.addNextProcessor(autographProcessor);
		autographProcessor.addNextProcessor(samlProcessor);
		ssoProcessor.addNextProcessor(samlProcessor);
		
		
		try{
			// The chain starts from the configured SP URL with no earlier page text.
			spAccConProcessor.setInput(spConfig.getSPServiceURL(), null);
			spData = spAccConProcessor.execute();
			
			logger.debug("--------------------------------SP DATA-------------------------------\n" + spData);
		}catch(SSOProfileNotFoundException e){
			logger.error("Fail to locate the profile for the IdP", e);
			throw new GeneralSecurityException("Fail to locate the profile for the IdP", e);
		}catch(SSOAuthenFailureException e){
			logger.error("Fail to authenticate with the IdP", e);
			throw new GeneralSecurityException("Fail to authenticate with the IdP", e);
		}catch (Exception e) {
			logger.error("Fail to connect to the SP service", e);
			throw new GeneralSecurityException("Fail to connect to the SP service", e);
		}
		
		// Only reached when the chain succeeded.
		lastCredentials = ssoProcessor.getLastCredentials();
		
		return spData;

	}
	
	public String accessSPService(IDP idp, String username, char[] password) throws IOException, GeneralSecurityException {
		// A fresh client discards cookies and credentials from any earlier session.
		client = getHttpClient();
		
		// The returned list is discarded; the call only issues the SP request on the new client.
		this.getAvailableIDPs();
		// PreAuth receives the username at index 0 and the password at index 1.
		Object[] data = new Object[2];
		data[0] = username;
		data[1] = password;
		client.getParams().setParameter(
				"http.authentication.credential-provider", 
				new PreAuth(data));
		
		String spData = null;
				
		// Built from the page address and text stored in the IDP's WayfData rather than from the
		// client, so no setInput call is made before execute.
		DummySPACProcessor spAccConProcessor = new DummySPACProcessor(idp.getData().getOutUri(), idp.getData().getOutText());
		PreAuthWAYFProcessor wayfProcessor = new PreAuthWAYFProcessor(client, idp);
		AutographProcessor autographProcessor = new AutographProcessor(client);
		PreAuthSSOProcessor ssoProcessor = new PreAuthSSOProcessor(client, idp, username, password);
		AssertControlProcessor samlProcessor = new AssertControlProcessor(client);
		
		spAccConProcessor.addNextProcessor(wayfProcessor);
		spAccConProcessor.addNextProcessor(samlProcessor);
		wayfProcessor.addNextProcessor(ssoProcessor);
		wayfProcessor.addNextProcessor(autographProcessor);
		autographProcessor.addNextProcessor(samlProcessor);
		ssoProcessor.addNextProcessor(samlProcessor);
		
		try{
			spData = spAccConProcessor.execute();
			
			logger.debug("--------------------------------SP DATA-------------------------------\n" + spData);
		}catch(SSOProfileNotFoundException e){
			logger.error("Fail to locate the profile for the IdP", e);
			throw new GeneralSecurityException("Fail to locate the profile for the IdP", e);
		}catch(SSOAuthenFailureException e){
			logger.error("Fail to authenticate with the IdP", e);
			throw new GeneralSecurityException("Fail to authenticate with the IdP", e);
		}catch (Exception e) {
			logger.error("Fail to connect to the SP service", e);
			throw new GeneralSecurityException("Fail to connect to the SP service", e);
		}
		
		lastCredentials = ssoProcessor.getLastCredentials();
		
		return spData;

	}
	
	/**
	 * A proxy is set only when the host is non-null and the port is above 0; with the default port
	 * 0 the client connects directly. Proxy credentials are added only when both username and
	 * password are non-null.
	 */
	private HttpClient getHttpClient() throws IOException, GeneralSecurityException {
		HttpClient client = new InteractiveHttpsClient();
		// Uses the RFC 2109 cookie rules for every request this client makes.
		client.getParams().setCookiePolicy("rfc2109");
		
		//use proxy
		if(spConfig.getProxyHost() != null && spConfig.getProxyPort() > 0) {
			client.getHostConfiguration().setProxy(spConfig.getProxyHost(), spConfig.getProxyPort());
			
			//Authenticate on the proxy if necessary
			if(spConfig.getProxyUsername() != null && spConfig.getProxyPass() != null) { 
				client.getState().setProxyCredentials(null,
						spConfig.getProxyHost(),
						new UsernamePasswordCredentials(spConfig.getProxyUsername(), spConfig.getProxyPass()));
            }
		}
		
		return client;
	}
	
	/**
	 * Issues a GET to the SP URL, follows redirects, parses the WAYF form from the final page and
	 * returns one IDP per select option, sorted by name. A ParserException is logged, not
	 * rethrown, so the list built so far is returned; other IOExceptions propagate.
	 */
	public List<IDP> getAvailableIDPs() throws IOException, GeneralSecurityException {
		logger.debug("------------------------------SP SERVICE PROCESSOR---------------------------");
		
		HttpMethod method = null;
		List<IDP> idps = new ArrayList<IDP>();
		try {
			method = new HttpGetMethod(spConfig.getSPServiceURL());
			method.setFollowRedirects(true);
			
			logger.debug("Connect to the SP Service");
			// The response status is not checked; whatever body came back is parsed.
			client.executeMethod(method);
						
			method.setDoAuthentication(true);
			String outText = method.getResponseBodyAsString();
			// With redirects followed, this is the address of the page actually received, which
			// relative form actions are resolved against.
			String outUri = method.getURI().toString();
			
			WayfData data = HtmlParser.parseWayfData(outText);
			data.setOutText(outText);
			data.setOutUri(outUri);
			// resolve the WAYF form action against the page address
			data.setLocation(PreAuthWAYFProcessor.getFullFormLocation(new URI(outUri), data.getLocation()));
			
			// The same WayfData object is passed to every IDP built here.
			for(OptionTag tag : data.getOptions())
				idps.add(new IDP(tag.getOptionText().trim(), tag.getValue(), data));
		
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(idps, new Comparator<IDP>() {
				@Override
				public int compare(IDP o1, IDP o2) {
					return o1.getName().compareTo(o2.getName());
				}
				
			});
		} catch (ParserException e) {
			logger.error("Fail to connect to the SP service", e);
		}
		finally {
			// method is null only if building the GET request threw.
			if (method != null) {
				method.releaseConnection();
			}
		}
		return idps;
	}
	
	/**
	 * Posts the pairs through the shared client, so session state from the last accessSPService
	 * call applies; the body is read before the connection is released in finally, which runs even
	 * when the request fails.
	 */
	public String postData(String uri, NameValuePair[] data) throws HttpException, IOException, GeneralSecurityException {
		PostMethod postmethod = new PostMethod(uri);
		postmethod.setRequestBody(data);
		
		postmethod.setDoAuthentication(true);
		
		try {
			client.executeMethod(postmethod);

			return postmethod.getResponseBodyAsString();
		} finally {
			postmethod.releaseConnection();
		}
	}
	
	/**
	 * Null before the first successful accessSPService call.
	 */
	public Credentials getLastCredentials() {
		return lastCredentials;
	}
}
