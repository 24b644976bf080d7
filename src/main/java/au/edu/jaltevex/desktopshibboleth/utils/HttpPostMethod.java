/*
 * PostMethod variant whose String constructor and setURI resolve ".." segments with AutoURIFixer
 * before the URI is set.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpPostMethod extends PostMethod {

	public HttpPostMethod() {
		super();
	}

	public HttpPostMethod(String uri) throws URIException {
		super(AutoURIFixer.autoURIFix(new URI(uri)).toString());
	}

	/**
	 * A URIException is printed and the previous URI kept.
	 */
	@Override
	public void setURI(URI uri) {
		try {
			URI newUri = AutoURIFixer.autoURIFix(uri);
			super.setURI(newUri);
		} catch (URIException e) {
			e.printStackTrace();
		}
	}

}
