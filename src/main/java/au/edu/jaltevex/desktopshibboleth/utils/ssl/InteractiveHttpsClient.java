package au.edu.jaltevex.desktopshibboleth.utils.ssl;

import au.edu.jaltevex.desktopshibboleth.utils.Config;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * HttpClient whose https connections go through an InteractiveSSLProtSocketFactory made from
 * Config's SSL settings. HttpClient looks protocols up by scheme, so the factory is registered
 * for every https address, redirects included.
 */
public class InteractiveHttpsClient extends HttpClient {

	public InteractiveHttpsClient() throws IOException, GeneralSecurityException {
		SSLConfig ssl = Config.getInstance().getSslConfig();
		SSLProtocolSocketFactory factory = new InteractiveSSLProtSocketFactory(
				ssl.getKeystore(), ssl.getKeystorePassword(), ssl.getTruststore());
		// Protocol registration is JVM-wide, so every HttpClient uses the factory from the most
		// recently constructed client. 443 is the default port.
		Protocol.registerProtocol("https", new Protocol("https", factory, 443));
	}
}
