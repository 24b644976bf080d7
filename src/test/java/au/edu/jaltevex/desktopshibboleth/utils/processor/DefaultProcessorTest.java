/*
 * Tests DefaultProcessor chaining through Step, which sets fixed output and accepts inputs
 * containing its word. execute runs a processor, passes its output to the single successor that
 * accepts it, and returns the last output.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import static org.junit.Assert.assertEquals;

import org.apache.commons.httpclient.URI;
import org.junit.Test;

public class DefaultProcessorTest {

	/** Accepts texts that contain its word and answers its output. */
	private static class Step extends DefaultProcessor {
		private String word;
		private String output;
		/**
		 * Counts process calls, so a test can show that a successor which did not accept was never
		 * run.
		 */
		int runs;

		Step(String word, String output) {
			this.word = word;
			this.output = output;
		}

		protected void process() {
			runs++;
			outText = output;
			outUri = "http://host/page";
		}

		public boolean isExecutable(String input) {
			return input.contains(word);
		}
	}

	@Test
	public void theOneMatchingSuccessorCarriesOn() throws Exception {
		// An empty word matches any input; of first's successors only wayf accepts WAYF page, even
		// though other was added first.
		Step first = new Step("", "WAYF page");
		Step wayf = new Step("WAYF", "signed in");
		Step other = new Step("Autograph", "released");
		first.addNextProcessor(other);
		first.addNextProcessor(wayf);
		assertEquals("signed in", first.execute());
		assertEquals(0, other.runs);
	}

	@Test
	public void withoutAMatchingSuccessorTheOwnOutputIsTheResult() throws Exception {
		Step first = new Step("", "protected page");
		first.addNextProcessor(new Step("WAYF", "signed in"));
		assertEquals("protected page", first.execute());
	}

	@Test(expected = HtmlProcessingException.class)
	public void moreThanOneMatchingSuccessorIsAnError() throws Exception {
		Step first = new Step("", "WAYF page");
		first.addNextProcessor(new Step("WAYF", "a"));
		// Both successors accept WAYF page, one by WAYF and one by page, so execute throws instead
		// of picking one.
		first.addNextProcessor(new Step("page", "b"));
		first.execute();
	}

	@Test(expected = HtmlProcessingException.class)
	public void nullOutputStopsTheChain() throws Exception {
		new Step("", null).execute();
	}

	@Test
	public void formLocationIsResolvedAgainstThePage() throws Exception {
		URI page = new URI("http://host:8080/WAYF/page?x=1", true);
		// A leading / replaces the whole page path, a relative location replaces only the last
		// segment, and the page's query is dropped.
		assertEquals("http://host:8080/post", DefaultProcessor.getFullFormLocation(page, "/post"));
		assertEquals("http://host:8080/WAYF/post", DefaultProcessor.getFullFormLocation(page, "post"));
		assertEquals("http://host:8080/WAYF", DefaultProcessor.getFullFormLocation(new URI("http://host:8080/", true), "/WAYF"));
	}
}
