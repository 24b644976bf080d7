/*
 * Builds an HttpClient whose host configuration points at the given URL. It fills in the default
 * port when the URL has none and picks a socket factory by protocol.
 */
package au.edu.jaltevex.desktopshibboleth.utils.authen;

import au.edu.jaltevex.desktopshibboleth.utils.ssl.InteractiveSSLProtSocketFactory;
import au.edu.jaltevex.desktopshibboleth.utils.ssl.SSLProtocolSocketFactory;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Various utilities
 *
 */
public class Util {
	/**
	 * Create a httpclient based on the supplied url
	 */
	public static HttpClient createHttpClient(String keystorePath, char[] keystorePassword, String truststorePath, URL url){
		Protocol protocol = null;
		// URL.getPort returns -1 when the URL names no port, which is replaced by 80 or 443 below.
		int port = url.getPort();
		//first determine which protocol socket factory
		if (url.getProtocol().equals("http")){
			if(port == -1){
				port =80;
			}
			protocol = new Protocol("http", new DefaultProtocolSocketFactory(), port);
		}
		else if (url.getProtocol().equals("https")){
			if(port == -1){
				port =443;
			}
			try{
				// Uses the keystore and truststore for HTTPS. If the factory cannot be built, the
				// stack trace is printed and protocol stays null.
				SSLProtocolSocketFactory psf = new InteractiveSSLProtSocketFactory(keystorePath, keystorePassword, truststorePath);
				protocol = new Protocol("https", psf, port);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		HttpClient client = new HttpClient();
		// For any protocol other than http or https, protocol is still null here.
		client.getHostConfiguration().setHost(url.getHost(), port, protocol);
		return client;
	}

}
