package au.edu.jaltevex.desktopshibboleth.sp;

import org.junit.rules.ExternalResource;

import stubs.Federation;

/**
 * The stand-in federation, started before a test class and stopped after it.
 */
public class RunningFederation extends ExternalResource {

	private final int httpPort;
	private Federation federation;

	public RunningFederation(int httpPort) {
		this.httpPort = httpPort;
	}

	/**
	 * With a ClassRule the federation starts once per test class.
	 */
	protected void before() throws Exception {
		// HTTPS listens one port above HTTP, for example 18080 and 18081.
		federation = new Federation(httpPort, httpPort + 1);
		federation.start();
	}

	protected void after() {
		federation.stop();
	}

	public Federation get() {
		return federation;
	}
}
