/*
 * Reads the keystore path, its password and the truststore path from Properties once, when the
 * object is built.
 */
package au.edu.jaltevex.desktopshibboleth.utils.ssl;

import java.util.Properties;

/**
 * Key and trust stores for HTTPS connections. A blank or missing path means Java's default.
 */
public class SSLConfig {

	public static final String KEYSTORE_PROP = "ssl.keystore";
	public static final String KEYSTORE_PASSWORD_PROP = "ssl.keystore.password";
	public static final String TRUSTSTORE_PROP = "ssl.truststore";

	private String keystore;
	private char[] keystorePassword;
	private String truststore;

	public SSLConfig(Properties prop) {
		keystore = prop.getProperty(KEYSTORE_PROP);
		// A missing password becomes an empty char array rather than null, so the keystore load
		// always receives an array.
		keystorePassword = prop.getProperty(KEYSTORE_PASSWORD_PROP, "").toCharArray();
		truststore = prop.getProperty(TRUSTSTORE_PROP);
	}

	public String getKeystore() {
		return keystore;
	}

	public char[] getKeystorePassword() {
		return keystorePassword;
	}

	public String getTruststore() {
		return truststore;
	}
}
