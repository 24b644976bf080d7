/*
 * GetMethod variant whose String constructor and setURI pass the URI through AutoURIFixer to
 * resolve ".." segments first; the URI constructor passes it on unchanged.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpGetMethod extends GetMethod{
	
	public HttpGetMethod() {
		super();
	}
	
    public HttpGetMethod(String uri) throws URIException {
        super(AutoURIFixer.autoURIFix(new URI(uri)).toString());
    }

    public HttpGetMethod(URI uri) throws URIException {
        super(uri.toString());
    }

    /**
     * If fixing throws URIException it is printed and super.setURI is not called, so the method
     * keeps its earlier URI.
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
