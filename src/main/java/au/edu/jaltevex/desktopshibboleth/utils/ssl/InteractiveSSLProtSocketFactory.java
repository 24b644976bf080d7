/*
 * Builds one TLS SSLContext at construction and passes every createSocket call to that context's
 * socket factory. Key managers come from the JKS keystore when its path is set, and otherwise none
 * are used. Trust comes from the JKS truststore, or from Java's default trust when the path is
 * blank, through TrustManagerFactory.init(null). The X509TrustManager found is wrapped in
 * AskingTrustManager, which asks it first and, on a CertificateException, shows a yes/no dialog on
 * the thread doing the handshake. Only Yes lets the handshake go on, and failures while loading a
 * store surface as exceptions from the constructor.
 */
package au.edu.jaltevex.desktopshibboleth.utils.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.log4j.Logger;

/**
 * SSL sockets with client keys from the keystore and trust from the truststore, or Java's
 * defaults where a path is blank. A server chain that this trust rejects is shown to the user,
 * and the connection goes on only if the user accepts it.
 */
public class InteractiveSSLProtSocketFactory implements SSLProtocolSocketFactory {

	private Logger logger = Logger.getLogger(InteractiveSSLProtSocketFactory.class);
	private SSLSocketFactory factory;

	public InteractiveSSLProtSocketFactory(String keystorePath, char[] keystorePassword, String truststorePath)
			throws IOException, GeneralSecurityException {
		KeyManager[] keyManagers = null;
		if (!isBlank(keystorePath)) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password opens the keystore file and unlocks its private keys.
			kmf.init(load(keystorePath, keystorePassword), keystorePassword);
			keyManagers = kmf.getKeyManagers();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The truststore is loaded with a null password, so KeyStore reads it without checking its
		// integrity.
		tmf.init(isBlank(truststorePath) ? null : load(truststorePath, null));
		X509TrustManager trust = null;
		// If several X509TrustManagers come back, the last one in the array is kept.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				trust = (X509TrustManager) tm;
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// With null key managers no client certificate is offered; the null SecureRandom leaves
		// the context on its default source of randomness.
		context.init(keyManagers, new TrustManager[] { new AskingTrustManager(trust) }, null);
		factory = context.getSocketFactory();
	}

	private static boolean isBlank(String s) {
		// Whitespace-only paths count as blank, so a value of "  " behaves like a missing
		// property.
		return s == null || s.trim().length() == 0;
	}

	private static KeyStore load(String path, char[] password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("JKS");
		// The stream is closed in finally even when load throws, for example on a wrong password
		// or a file that is not JKS.
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		return store;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// Creating an unconnected socket first lets connect take the timeout from params; a
		// timeout of 0 waits without limit, and a local port of 0 binds any free port.
		Socket socket = factory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes the one underneath.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}

	/**
	 * Asks the user about a server chain that the configured trust rejects.
	 */
	private class AskingTrustManager implements X509TrustManager {
		private X509TrustManager trust;

		AskingTrustManager(X509TrustManager trust) {
			this.trust = trust;
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				// A chain that the configured trust accepts passes without any dialog.
				trust.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				logger.debug("Server certificate not trusted: " + e.getMessage());
				// chain[0] is the server's own certificate; the handshake waits until the user
				// answers.
				int answer = JOptionPane.showConfirmDialog(null,
						"The server's certificate is not trusted.\n"
						+ "Subject: " + chain[0].getSubjectX500Principal().getName() + "\n"
						+ "Issuer: " + chain[0].getIssuerX500Principal().getName() + "\n"
						+ "Do you want to connect anyway?",
						"Untrusted certificate", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer != JOptionPane.YES_OPTION) {
					// Rethrowing the original exception ends the handshake with the wrapped
					// manager's reason.
					throw e;
				}
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client chains are never put to the user; they go straight to the wrapped manager.
			trust.checkClientTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return trust.getAcceptedIssuers();
		}
	}
}
