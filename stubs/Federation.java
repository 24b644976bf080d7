/*
 * Stand-in for a single sign-on federation, which cannot be had here: a service provider (SP), a
 * discovery page (WAYF), an SLCS login page and three identity providers (IdPs), one process on
 * the JDK's own HTTP server. Not part of the library; it only lets the library's flows run.
 *
 *   java stubs/Federation.java <httpPort> [httpsPort]
 *
 * Everything answers on http://localhost:<httpPort>/. Over HTTPS the SP, WAYF and SLCS pages
 * answer on <httpsPort> (default httpPort + 1) and the IdPs each on their own port after it, each
 * with its own self-signed certificate made with keytool at start.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Federation implements HttpHandler {

	/** The users every IdP knows, with their passwords. */
	public static final Map<String, String> USERS = new LinkedHashMap<String, String>();
	static {
		USERS.put("alice", "wonderland");
		USERS.put("bob", "builder");
	}

	/** The IdPs: key, name; their ids are http://localhost:<httpPort>/idp/<key>. */
	public static final String[][] IDPS = { { "basic", "Basic Auth IdP" }, { "form", "Login Page IdP" },
			{ "autograph", "Autograph IdP" } };

	private static final char[] PASS = "changeit".toCharArray();

	private final int httpPort;
	private final int httpsPort;
	private final File dir;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<String, String>> pending = new ConcurrentHashMap<String, Map<String, String>>();
	private final AtomicInteger states = new AtomicInteger();

	public Federation(int httpPort, int httpsPort) throws IOException {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.dir = Files.createTempDirectory("federation").toFile();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = Integer.parseInt(args[0]);
		Federation federation = new Federation(httpPort, args.length > 1 ? Integer.parseInt(args[1]) : httpPort + 1);
		federation.start();
		System.out.println("SP:   http://localhost:" + httpPort + "/secure/ and https://localhost:" + federation.httpsPort + "/secure/");
		System.out.println("SLCS: https://localhost:" + federation.httpsPort + "/SLCS/login");
		for (int i = 0; i < IDPS.length; i++) {
			System.out.println("IdP:  " + IDPS[i][1] + " " + federation.idpId(IDPS[i][0]) + " (https port " + federation.idpHttpsPort(i) + ")");
		}
		System.out.println("Users: " + USERS + "; truststore: " + federation.getTrustStore());
	}

	public String idpId(String key) {
		return "http://localhost:" + httpPort + "/idp/" + key;
	}

	private int idpHttpsPort(int index) {
		return httpsPort + 1 + index;
	}

	/** A JKS truststore (password changeit) holding the certificates of every HTTPS port. */
	public File getTrustStore() {
		return new File(dir, "truststore.jks");
	}

	public void start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		servers.add(HttpServer.create(new InetSocketAddress(loopback, httpPort), 0));
		String[] names = { "federation", IDPS[0][0], IDPS[1][0], IDPS[2][0] };
		List<Process> keytools = new ArrayList<Process>();
		for (String name : names) {
			String san = "federation".equals(name) ? "dns:localhost,dns:slcs.example" : "dns:localhost";
			keytools.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", name, "-keyalg", "EC", "-dname", "CN=localhost, OU=" + name, "-ext", "san=" + san,
					"-validity", "365", "-storetype", "PKCS12", "-keystore", new File(dir, name + ".p12").getPath(),
					"-storepass", "changeit").redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start());
		}
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		for (int i = 0; i < names.length; i++) {
			if (keytools.get(i).waitFor() != 0) {
				throw new IOException("keytool failed for " + names[i]);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(new File(dir, names[i] + ".p12"));
			keys.load(in, PASS);
			in.close();
			trust.setCertificateEntry(names[i], keys.getCertificate(names[i]));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASS);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, i == 0 ? httpsPort : idpHttpsPort(i - 1)), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
			servers.add(server);
		}
		OutputStream out = new FileOutputStream(getTrustStore());
		trust.store(out, PASS);
		out.close();
		for (HttpServer server : servers) {
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = params(ex);
			String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/secure")) {
				protectedPage(ex, base, path, params);
			} else if (path.equals("/WAYF")) {
				wayf(ex, base, params);
			} else if (path.equals("/Shibboleth.sso/Login")) {
				int idp = idpIndex(params.get("entityID"));
				String idpBase = ex instanceof HttpsExchange ? "https://localhost:" + idpHttpsPort(idp) : base;
				redirect(ex, idpBase + "/idp/" + IDPS[idp][0] + "/SSO?" + query(params, "shire", "target", "providerId"));
			} else if (path.equals("/Shibboleth.sso/SAML/POST")) {
				assertionConsumer(ex, params);
			} else if (path.equals("/SLCS/login")) {
				StringBuilder options = new StringBuilder();
				for (String[] idp : IDPS) {
					options.append("<option value=\"" + idpId(idp[0]) + "\">" + idp[1] + "</option>");
				}
				send(ex, 200, "<h1>SLCS login</h1><form method=\"get\" action=\"/SLCS/origin\">"
						+ "<select name=\"origin\">" + options + "</select><input type=\"submit\" value=\"Login\"/></form>");
			} else if (path.equals("/SLCS/origin")) {
				redirect(ex, "https://localhost:" + idpHttpsPort(idpIndex(params.get("origin"))) + "/");
			} else if (path.startsWith("/idp/")) {
				idp(ex, base, path, params);
			} else if (path.equals("/") && ex instanceof HttpsExchange && ex.getLocalAddress().getPort() > httpsPort) {
				send(ex, 200, "<h1>" + IDPS[ex.getLocalAddress().getPort() - httpsPort - 1][1] + "</h1>");
			} else {
				send(ex, 404, "<h1>Not found: " + path + "</h1>");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "<h1>Bad request: " + e + "</h1>");
		}
	}

	private void protectedPage(HttpExchange ex, String base, String path, Map<String, String> params) throws IOException {
		String user = sessions.get(String.valueOf(cookie(ex, "_shibsession")));
		if (user == null) {
			int state = states.incrementAndGet();
			ex.getResponseHeaders().add("Set-Cookie", "_shibstate_" + state + "=" + encode(base + path) + "; Path=/");
			redirect(ex, base + "/WAYF?shire=" + encode(base + "/Shibboleth.sso/SAML/POST") + "&target="
					+ encode("cookie:" + state) + "&providerId=" + encode("http://localhost:" + httpPort + "/shibboleth"));
		} else if (ex.getRequestMethod().equals("POST")) {
			send(ex, 200, "<h1>Protected page</h1><p>Posted for " + user + ": " + params + "</p>");
		} else {
			send(ex, 200, "<h1>Protected page</h1><p>Welcome, " + user + "</p>");
		}
	}

	private void wayf(HttpExchange ex, String base, Map<String, String> params) throws IOException {
		if (ex.getRequestMethod().equals("POST")) {
			idpIndex(params.get("origin"));
			redirect(ex, base + "/Shibboleth.sso/Login?" + query(params, "shire", "target", "providerId")
					+ "&entityID=" + encode(params.get("origin")));
			return;
		}
		StringBuilder page = new StringBuilder("<h1>WAYF: where are you from?</h1><form method=\"post\" action=\"/WAYF\">");
		for (String name : new String[] { "shire", "target", "providerId" }) {
			page.append(hidden(name, params.get(name)));
		}
		page.append("<select name=\"origin\">");
		for (String[] idp : IDPS) {
			page.append("<option value=\"" + idpId(idp[0]) + "\">" + idp[1] + "</option>");
		}
		send(ex, 200, page + "</select><input type=\"submit\" value=\"Select\"/></form>");
	}

	private void assertionConsumer(HttpExchange ex, Map<String, String> params) throws IOException {
		// Unlike a SAML consumer, this checks no signature or issuer. Only the user pair before
		// the first ; is read, and any user in USERS opens a session.
		String token = new String(Base64.getDecoder().decode(params.get("SAMLResponse")), StandardCharsets.UTF_8);
		String user = params(token.split(";")[0]).get("user");
		if (!USERS.containsKey(user)) {
			send(ex, 403, "<h1>Unknown user in assertion</h1>");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		ex.getResponseHeaders().add("Set-Cookie", "_shibsession=" + session + "; Path=/");
		// A SAML consumer sends the browser on to the TARGET resource; this one ignores TARGET and
		// answers 200 with its own page, so a client must fetch the resource itself.
		send(ex, 200, "<h1>Session opened for " + user + "</h1>");
	}

	private void idp(HttpExchange ex, String base, String path, Map<String, String> params) throws IOException {
		String key = path.split("/")[2];
		String name = IDPS[idpIndex(idpId(key))][1];
		if (key.equals("form")) {
			if (path.endsWith("/j_security_check")) {
				String user = params.get("j_username");
				if (valid(user, params.get("j_password"))) {
					// back to the SSO URL; the pending request is kept here, so its address needs no escapes
					ex.getResponseHeaders().add("Set-Cookie", "_idp_form=" + user + "; Path=/idp/form");
					redirect(ex, base + "/idp/form/SSO?request=" + cookie(ex, "_idp_request"));
				} else {
					loginPage(ex, name, "Login failed. ");
				}
				return;
			}
			if (params.containsKey("request")) {
				params = pending.get(params.get("request"));
			}
			if (USERS.containsKey(cookie(ex, "_idp_form"))) {
				assertion(ex, cookie(ex, "_idp_form"), key, params);
			} else {
				String request = UUID.randomUUID().toString();
				pending.put(request, params);
				ex.getResponseHeaders().add("Set-Cookie", "_idp_request=" + request + "; Path=/idp/form");
				loginPage(ex, name, "");
			}
			return;
		}
		String user = basicUser(ex);
		if (user == null) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + name + "\"");
			send(ex, 401, "<h1>Authorization required</h1>");
		} else if (key.equals("autograph") && !path.endsWith("/release")) {
			send(ex, 200, "<h1>Autograph: release your attributes to the service?</h1><form method=\"get\" action=\""
					+ base + "/idp/autograph/release\">" + hidden("shire", params.get("shire"))
					+ hidden("target", params.get("target")) + hidden("providerId", params.get("providerId"))
					+ "<input type=\"submit\" value=\"Release\"/></form>");
		} else {
			assertion(ex, user, key, params);
		}
	}

	private void loginPage(HttpExchange ex, String name, String message) throws IOException {
		send(ex, 200, "<h1>" + name + "</h1><p>" + message + "Please log in.</p><form method=\"post\" action=\"j_security_check\">"
				+ hidden("lt", UUID.randomUUID().toString()) + "<input type=\"text\" name=\"j_username\"/><input type=\"password\" name=\"j_password\"/>"
				+ "<input type=\"submit\" value=\"Login\"/></form>");
	}

	/** The signed-in answer: a form that posts the assertion to the SP's shire. */
	private void assertion(HttpExchange ex, String user, String key, Map<String, String> params) throws IOException {
		// Under the SAML POST profile, SAMLResponse holds a signed XML Response in base64; this
		// stub puts base64 of unsigned user=...;idp=... text there instead.
		String token = "user=" + encode(user) + ";idp=" + encode(idpId(key));
		send(ex, 200, "<form method=\"post\" action=\"" + params.get("shire") + "\">"
				+ hidden("TARGET", params.get("target"))
				+ hidden("SAMLResponse", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)))
				+ "<input type=\"submit\" value=\"Continue\"/></form>");
	}

	private String basicUser(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 && valid(pair[0], pair[1]) ? pair[0] : null;
	}

	private static boolean valid(String user, String password) {
		return user != null && password != null && password.equals(USERS.get(user));
	}

	private int idpIndex(String id) {
		for (int i = 0; i < IDPS.length; i++) {
			if (idpId(IDPS[i][0]).equals(id)) {
				return i;
			}
		}
		throw new IllegalArgumentException("unknown IdP " + id);
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\" />";
	}

	private static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String part : header.split("[;,]")) {
					String[] pair = part.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(name)) {
						return pair[1].replace("\"", "");
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST")) {
			params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		return params;
	}

	private static Map<String, String> params(String encoded) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].length() > 0) {
					params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
				}
			}
		}
		return params;
	}

	private static String query(Map<String, String> params, String... names) {
		StringBuilder query = new StringBuilder();
		for (String name : names) {
			query.append(query.length() > 0 ? "&" : "").append(name).append('=').append(encode(params.get(name)));
		}
		return query.toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
