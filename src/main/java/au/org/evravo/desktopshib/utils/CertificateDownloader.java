/*
 * Builds a JKS truststore from the certificate chains presented by every identity provider listed
 * on an SLCS login page. A recording trust manager is installed as the JVM's default HTTPS socket
 * factory. Each origin option is then submitted in its own fresh conversation, so each
 * connection's handshake hands that server's chain to the manager. Once the loop ends, every
 * collected certificate is written into a keystore at the output path. The trust manager must be
 * installed before any request, because saveTrustStore reads its recorded chains.
 */
package au.org.evravo.desktopshib.utils;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;
import javax.net.ssl.HttpsURLConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class CertificateDownloader {

	private static final Logger logger = Logger.getLogger(CertificateDownloader.class);

	/**
	 * Set only by trustAllHttpsCertificates and read by saveTrustStore; saveTrustStore throws
	 * NullPointerException if called before it is set.
	 */
	private TrustManager tm;

	public static void main(String[] args) throws Exception {

		CertificateDownloader downloader = new CertificateDownloader();
		downloader.downloadCertificates("https://slcs.example/SLCS/login", "src/main/config/truststore.jks", "changeit".toCharArray());
	}

	public void downloadCertificates(String slcsUrl, String output, char[] passphrase) throws Exception {

		// Must come before the first request so that every handshake, including the one for the
		// login page itself, goes through the recording manager.
		this.trustAllHttpsCertificates();

		WebConversation wc = new WebConversation();

		WebRequest req = new GetMethodWebRequest(slcsUrl);
		WebResponse resp = wc.getResponse(req);
		// Assumes the page's first form has an "origin" select; with no forms this throws
		// ArrayIndexOutOfBoundsException.
		WebForm form = resp.getForms()[0];

		// submitting each origin makes the SSL handshake with that IdP, whose chain the trust manager records
		for (String option : form.getOptionValues("origin")) {

			try {
				System.out.println("Downloading certificate for " + option);
				// The form is taken from the current response, because the finally block replaces
				// resp after every option.
				WebForm f = resp.getForms()[0];
				f.setParameter("origin", option);
				f.submit();

			} catch (Exception e) {

				// Only unreachable hosts are logged; any other exception for an option is
				// swallowed, and the loop moves on with whatever chains were already recorded.
				if (e instanceof NoRouteToHostException) {
					logger.error("Can't download certificate for IdP with ID " + option + ". Error: " + e.getMessage());
				}
				
			} finally {
				// A new conversation for the next option keeps cookies and state from the previous
				// submission out of it; this also refetches the login page each time.
				wc = new WebConversation();
				wc.clearContents();
				req = new GetMethodWebRequest(slcsUrl);
				resp = wc.getResponse(req);
			}
		}
		this.saveTrustStore(output, passphrase);
	}

	private void saveTrustStore(String file, char[] passphrase) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {

		List<X509Certificate[]> allCerts = ((AcceptAllTrustManager) tm).certificates;

		KeyStore truststore = KeyStore.getInstance("JKS");
		// Loading with null input creates an empty keystore.
		truststore.load(null, null);

		for (X509Certificate[] certs : allCerts) {

			for (X509Certificate cc : certs) {
				// The subject DN is used as the alias, so a certificate whose subject matches one
				// already stored is skipped. For example, an intermediate shared by two IdP chains
				// is stored only once, from the first chain recorded.
				String alias = cc.getSubjectDN().getName();

				if (!truststore.containsAlias(alias)) {
					truststore.setCertificateEntry(alias, cc);
				}
			}
		}

		truststore.store(new FileOutputStream(new File(file)), passphrase);
	}

	/**
	 * Accepts every certificate and keeps each server chain it is shown.
	 */
	public static class AcceptAllTrustManager implements TrustManager, X509TrustManager {

		/**
		 * Grows by one chain per server handshake, so the same chain can appear several times.
		 */
		List<X509Certificate[]> certificates = new ArrayList<X509Certificate[]>();

		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isServerTrusted(java.security.cert.X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(java.security.cert.X509Certificate[] certs) {
			return true;
		}

		/**
		 * Records the chain and never throws, so every server certificate is accepted.
		 */
		public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
			certificates.add(certs);
		}

		public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
		}
	}

	private void trustAllHttpsCertificates() throws Exception {

		javax.net.ssl.TrustManager[] trustAllCerts;

		trustAllCerts = new javax.net.ssl.TrustManager[1];
		tm = new AcceptAllTrustManager();
		trustAllCerts[0] = tm;

		javax.net.ssl.SSLContext sc;

		sc = javax.net.ssl.SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, null);
		// This default applies to HttpsURLConnection instances created afterwards anywhere in the
		// JVM, not only to this downloader.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}
