/*
 * Answers a WAYF page by naming the IdP given at construction, then reshapes the chain that
 * follows. process sets the IdP's provider id as the home IdP on its WayfData. connectToIDP
 * submits that data and follows one Location redirect by rebuilding its address. If the reply
 * contains Autograph, only AutographProcessors are kept. Otherwise, if no HTTP auth attempt was
 * made, only SSOProcessors are kept; if one was made, SSOProcessors are marked done. Next
 * processors must be added before execute, because process edits their list.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.idp.IDP;
import au.edu.jaltevex.desktopshibboleth.sp.WayfData;
import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;
import au.edu.jaltevex.desktopshibboleth.utils.HttpPostMethod;
import au.edu.jaltevex.desktopshibboleth.utils.SSOAuthenFailureException;
import au.edu.jaltevex.desktopshibboleth.utils.authen.NonHtmlAuth;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.log4j.Logger;

/**
 * post with WAYF
 *
 */
public class PreAuthWAYFProcessor extends DefaultProcessor {
	private Logger logger = Logger.getLogger(PreAuthWAYFProcessor.class);
	protected IDP idp;

	public PreAuthWAYFProcessor(HttpClient client,IDP idp){
		super(client);
		this.idp = idp;
	}
	
	@Override
	public boolean isExecutable(String input) {
		// Matches "wayf" or "WAYF" anywhere in the text, but not other casings such as "Wayf".
		if (input.indexOf("wayf")>-1||input.indexOf("WAYF")>-1){
			return true;
		}
		return false;
	}

	@Override
	protected void process() throws HtmlProcessingException {
		logger.debug("------------------------------WAYF PROCESSOR---------------------------");

	      
	      try {
	    	  WayfData data = idp.getData();
	    	  data.setHomeIDP(idp.getProviderId());
			connectToIDP(data);
		} catch (HtmlProcessingException e) {
			// Already the declared type, so it is passed on unwrapped; anything else is wrapped,
			// including the RuntimeException from a failed redirect.
			throw e;
		} catch (Exception e) {
			throw new HtmlProcessingException("Fail to connect to the IdP: " + e.getMessage(), e);
		}

	}
	
	private void connectToIDP(WayfData data)throws HttpException, IOException, SSOAuthenFailureException {
		String url = data.getLocation();
		NameValuePair[] pairs = data.constructParams();
		
		logger.debug("Attempt to connect to "+url);
		
		// Preemptive mode sends the client's credentials with the first request instead of waiting
		// for a 401 challenge.
		client.getParams().setAuthenticationPreemptive(true);

		HttpMethod method = null;
		int status;
		// GET is matched case-insensitively; a null or any other method posts the data.
		if (data.getMethod()!=null&&data.getMethod().toLowerCase().equals("get")) {
			method = new HttpGetMethod(url);
			method.setFollowRedirects(true);
			method.setQueryString(pairs);
		} else {
			method = new HttpPostMethod(url);
			for (NameValuePair nvp : pairs) {
				// These three parameters are never posted, while the GET branch sends every pair.
				if ("session".equals(nvp.getName())||"permanent".equals(nvp.getName())||"cache".equals(nvp.getName())) {
					continue;
				}
				((HttpPostMethod) method).addParameter(nvp);
			}
		}

		client.getParams().setCookiePolicy("rfc2109");
		try {
			method.setDoAuthentication(true);
			client.executeMethod(method);
			
			if (method.getResponseHeader("Location") == null) {
				outText = method.getResponseBodyAsString();
				outUri = method.getURI().toString();
				status = method.getStatusCode();
			} else {
				String redirectURL = method.getResponseHeader("Location")
						.getValue();
	
				HttpMethod getMethod = null;
				try {
					// The part from the last "entityID" onward is decoded once. The part before it
					// is decoded twice and, if that exposes another "entityID", cut there and
					// stripped of a trailing "?". The two are then joined with "&". A Location
					// without "entityID" makes substring throw, which ends in the RuntimeException
					// below.
					int index = redirectURL.lastIndexOf("entityID");
					String entityId = java.net.URLDecoder
							.decode(redirectURL.substring(index));
					String host = redirectURL.substring(0, index);
					host = java.net.URLDecoder.decode(host);
					host = java.net.URLDecoder.decode(host);
					
					index = host.lastIndexOf("entityID");
					if (index>-1){
						host =host.substring(0, index);
						if (host.endsWith("?")){
							host = host.substring(0,host.length() - 1);
						}
					}
					
					getMethod = new HttpGetMethod(new URI(host + "&" + entityId));
					getMethod.setFollowRedirects(true);
					client.executeMethod(getMethod);
					outText = getMethod.getResponseBodyAsString();
					outUri = getMethod.getURI().toString();
					status = getMethod.getStatusCode();
				} catch (Exception e) {
					throw new RuntimeException("Can't follow IdP redirect:"+e.getMessage(),e);
				} finally {
					if (getMethod!=null){
						getMethod.releaseConnection();
					}
				}
			}
			
			
			
			// An IdP that still asks for HTTP auth was given no credentials, or refused them.
			if (status == HttpStatus.SC_UNAUTHORIZED) {
				throw new SSOAuthenFailureException("Fail to authenticate with the IdP at " + outUri);
			}
			//if the authentication has been completed, then navigation to SSOProcess is not needed
			//We should remove it to avoid double sso.
			if (outText.indexOf("Autograph")>-1){
				logger.debug("Autograph detected");
				// Removals are collected and applied after the loop, since removing from the list
				// while iterating it would throw ConcurrentModificationException.
				Set<Processor> removeProcs = new HashSet<Processor>();
				for (Processor proc:nextProcessors){
					if (!(proc instanceof AutographProcessor)){
						removeProcs.add(proc);
					}
				}
				
				nextProcessors.removeAll(removeProcs);
			} else{
				
				NonHtmlAuth credentialProvider = (NonHtmlAuth) client.getParams().getParameter("http.authentication.credential-provider");
				
				// With no attempt, the IdP answered with its own login page rather than an HTTP
				// challenge. Only SSOProcessors stay, and each is given the home IdP id.
				if(!credentialProvider.hasAuthAttempt()){
					logger.debug("Customized SSO login page detected");
					
					Set<Processor> removeProcs = new HashSet<Processor>();
					for (Processor proc:nextProcessors){
						if (!(proc instanceof SSOProcessor)){
							removeProcs.add(proc);
						} else{
							((SSOProcessor)proc).setIdpID(data.getHomeIDP());
						}
					}
					
					nextProcessors.removeAll(removeProcs);
				}else{
					// Credentials were already tried, so each SSOProcessor is marked done; a
					// PreAuthSSOProcessor marked done passes its input through unchanged.
					for (Processor proc:nextProcessors){
						if ((proc instanceof SSOProcessor)){
							((SSOProcessor)proc).setDone(true);
						}
					}
					
				}
				
			}
			
			
		}
		finally{
			// Releases the first request; the redirect GET is released in its own finally block.
			method.releaseConnection();
		}


	}
}
