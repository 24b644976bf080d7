package au.edu.jaltevex.desktopshibboleth.utils.ssl;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A socket factory for the https protocol of an HttpClient.
 */
public interface SSLProtocolSocketFactory extends SecureProtocolSocketFactory {
}
