/*
 * Checks that AutoURIFixer.autoURIFix removes each .. segment together with the segment before it,
 * while keeping host, port and query; in /a/b/c/../../d both b and c go.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import static org.junit.Assert.assertEquals;

import org.apache.commons.httpclient.URI;
import org.junit.Test;

public class AutoURIFixerTest {

	@Test
	public void dropsEachDotDotSegmentWithTheOneBeforeIt() throws Exception {
		URI fixed = AutoURIFixer.autoURIFix(new URI("http://host:8080/a/b/../c/d/../e?x=1", true));
		assertEquals("http://host:8080/a/c/e?x=1", fixed.toString());
		fixed = AutoURIFixer.autoURIFix(new URI("http://host:8080/a/b/c/../../d", true));
		assertEquals("http://host:8080/a/d", fixed.toString());
	}
}
