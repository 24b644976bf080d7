/*
 * Finishes a Shibboleth login from the page that carries the SAML assertion form. process reads
 * the SAMLResponse and TARGET inputs of the page's first form, resolves that form's action against
 * the page address, and takes the resource address from the first client cookie whose name starts
 * with _shibstate_. It posts both inputs to the action, then fetches the resource address on the
 * same HttpClient, following redirects. The result becomes the output that execute hands on.
 * setInput must run first, because the action is resolved against inUri.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.htmlparser.util.ParserException;

public class AssertControlProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(AssertControlProcessor.class);
	public AssertControlProcessor() {
	}

	public AssertControlProcessor(HttpClient client) {
		super(client);
	}

	public AssertControlProcessor(HttpClient client, String input) {
		super(client, input);
	}

	@Override
	protected void process() throws SSOAuthenFailureException {
		logger.debug("------------------------------SAML PROCESSOR---------------------------");

		logger.debug(inText);
		String samlResponse=null,postUrl=null;
		PostMethod postMethod = null;
		String redirectUrl=null;
		String cookie=null;
		try{
		samlResponse = getHTMLParam("SAMLResponse",inText);
		cookie = getHTMLParam("TARGET",inText);
		// A page that only mentions SAMLResponse has no assertion to post.
		if (samlResponse == null || cookie == null) {
			throw new SSOAuthenFailureException("No SAMLResponse or TARGET in the IdP's answer");
		}
		// Trimmed so whitespace around the input values is not posted.
		samlResponse = samlResponse.trim();
		cookie = cookie.trim();
		// Relative actions resolve against inUri: an action "x/y" on a page at ".../a/b" becomes
		// ".../a/x/y", while "/x" keeps only the page's scheme and host.
		postUrl = getFullFormLocation(inText).toString();
		}catch(ParserException e){
			throw new SSOAuthenFailureException("Unable to parse SAML response: " + e.getMessage(),e);
		}
		catch(MalformedURLException e){
			throw new SSOAuthenFailureException("Unable to parse SAML post form location: " + e.getMessage(),e);
		}
		//retrieve redirect url from cookies
		if (client.getState().getCookies()!=null){
			// Only the first matching cookie is used; the loop stops once its value is decoded.
			for (Cookie c : client.getState().getCookies()){
				if (c.getName().startsWith("_shibstate_")){
					try{
						// The cookie value is URL-encoded. UTF-8 is supported on every Java
						// platform, so the catch below is not expected to run.
						redirectUrl = URLDecoder.decode(c.getValue(),"UTF-8");
						break;
					}catch (UnsupportedEncodingException e){
						throw new RuntimeException(e);
					}
					
				}
			}
		}
		// IllegalStateException is unchecked, so it propagates out of execute without being
		// wrapped in an HtmlProcessingException.
		if (redirectUrl==null){
			throw new IllegalStateException("Can't find redirectUrl in Shibboleth cookie");
		}
		
		logger.debug("SAML Response:\n"+samlResponse);
		logger.debug("url to post: "+postUrl+"\n\n");
		//post to the given url
		try {
			postMethod = new PostMethod(postUrl);
			NameValuePair[] data = {
					new NameValuePair("TARGET", cookie),
					new NameValuePair("SAMLResponse", samlResponse)
			};
			postMethod.setRequestBody(data);
			// The POST runs before the GET on the same client, so any cookies its response sets
			// are sent with the resource request.
			client.executeMethod(postMethod);
			logger.debug("Post response: \n"+postMethod.getResponseBodyAsString());
			logger.debug("Redirect to ..................:\t" + redirectUrl);
		} catch (Exception e) {
			logger.error("Fail to post",e);
			throw new SSOAuthenFailureException("Fail to post the SAML response: " + e.getMessage(), e);
		}
		finally{
			if (postMethod!=null){
				postMethod.releaseConnection();
			}
		}
		
		///retrieve the protected resouce finally
		//redirect url comes from cookie, we assume it's ok	
		HttpMethod getMethod=null;
		try {
			getMethod = new HttpGetMethod(redirectUrl);
			getMethod.setFollowRedirects(true);
			client.executeMethod(getMethod);
			// Both values must be non-null, or execute throws; the URI is read after redirects
			// have been followed.
			outText = getMethod.getResponseBodyAsString();
			outUri = getMethod.getURI().toString();
		} catch (Exception e) {
			logger.error("Fail to redirect",e);
			throw new SSOAuthenFailureException("Fail to fetch the resource: " + e.getMessage(), e);
		}
		finally{
			if (getMethod!=null){
				getMethod.releaseConnection();
			}
		}
		
	}

	@Override
	/*  
	 * Executable only when the text carries a SAML response.
	 */
	public boolean isExecutable(String input) {
		if (input.indexOf("SAMLResponse")>-1){
			return true;
		}
		return false;
	}

}
