package au.edu.jaltevex.desktopshibboleth.utils;

import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOForm;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

public class PreemptSSOLogin {

	private HttpClient client;

	private String outText;

	private String idpID;
	private Logger log = Logger.getLogger(PreemptSSOLogin.class);
	public PreemptSSOLogin(String idpID, HttpClient client) {
		this.idpID = idpID;
		this.client = client;
	}

	public String getOutText() {
		return outText;
	}

	/**
	 * Posts the preset values to the IdP's login target, then follows the Location header to fetch
	 * the resulting page into outText.
	 */
	public void preemptLogin() 
		throws SSOProfileNotFoundException{
		preemptLogin(Config.getInstance().getPreemptSSOData().getValues());
	}

	/**
	 * Posts the given values, in the order of the form's parameters.
	 */
	public void preemptLogin(Object[] values) 
		throws SSOProfileNotFoundException{
		SSOForm form = IdpListConfig.getInstance()
				.getSSOForm(idpID);
		Hashtable<String, String> formData = form.getFormData();
		// A count mismatch is only logged; the post still goes ahead with the pairs that have both.
		if (values.length != formData.size()) {
			log.error("Wrong sso values for " + idpID);
		}
		try {
			// The target's ".." segments are resolved by HttpPostMethod.
			HttpPostMethod post = new HttpPostMethod(form.getTarget());
			NameValuePair[] data = new NameValuePair[Math.min(values.length, formData.size())];
			Enumeration<String> keys = Collections.enumeration(form.getDisplayNames());
			int i = 0;
			// Values are paired with parameters by position in the profile file's order.
			while (keys.hasMoreElements() && i < data.length) {
				String display = keys.nextElement();
				String param = formData.get(display);
				// char[] values are turned into strings; other values use toString().
				if (values[i] instanceof char[]) {
					data[i] = new NameValuePair(param, new String((char[])values[i]));
				} else {
					data[i] = new NameValuePair(param, values[i].toString());
				}
				i++;
			}
			post.setRequestBody(data);
			
			/*
			 * Response page will be redirected page, so it should be followed to
			 * capture target page.
			 */
			String redirectURL = null;
			try {
				client.executeMethod(post);
				Header locationHeader = post
						.getResponseHeader("Location");
				if (locationHeader != null) {
					redirectURL = locationHeader.getValue();
				}
				if (redirectURL == null) {
					log
							.error("..........Fail to login ..............................");
				}
			} catch (Exception e) 
            { e.printStackTrace();}
	        finally {
	            // Releases the connection so the client can reuse it for the following GET.
	            if (post != null)
	                post.releaseConnection();
	        }
			// Without a redirect the login failed, and outText stays null.
			if (redirectURL == null) {
				return;
			}
		
			HttpMethod getMethod = null;
	        try 
			{
				getMethod = new HttpGetMethod(redirectURL);
	            // Follows further redirects so outText holds the final page.
	            getMethod.setFollowRedirects(true);
	            client.executeMethod(getMethod);
	            outText = getMethod.getResponseBodyAsString();
		    } catch (Exception e) 
			{ e.printStackTrace();}
		    finally {
		            if (getMethod != null)
		                getMethod.releaseConnection();
		    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
