/*
 * Tests HtmlParser against one fixed page with two forms. The first is a posting WAYF form with a
 * hidden shire field and an origin select, and the second is a search form. The page is read as
 * WayfData from a string or a temporary file, and as FormData for every form.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.edu.jaltevex.desktopshibboleth.sp.WayfData;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.Test;

public class HtmlParserTest {

	private static final String WAYF = "<html><body><h1>WAYF</h1>"
			+ "<form method=\"post\" action=\"/WAYF\"><input type=\"hidden\" name=\"shire\" value=\"http://sp/shire\" />"
			+ "<select name=\"origin\"><option value=\"urn:a\">IdP A</option><option value=\"urn:b\"> IdP B </option></select>"
			+ "<input type=\"submit\" value=\"Select\"/></form>"
			+ "<form method=\"get\" action=\"/search\"><input type=\"text\" name=\"q\"/></form></body></html>";

	@Test
	public void readsTheFirstFormOfAWayfPage() throws Exception {
		WayfData data = HtmlParser.parseWayfData(WAYF);
		assertEquals("post", data.getMethod());
		assertEquals("/WAYF", data.getLocation());
		assertEquals("origin", data.getSelectName());
		assertEquals(2, data.getOptions().length);
		assertEquals("urn:b", data.getOptions()[1].getValue());
		// No home IdP is chosen yet, so constructParams gives null rather than an empty array.
		assertNull(data.constructParams());

		data.setHomeIDP("urn:b");
		// After setHomeIDP the parameters are the hidden field, then the select's name with the
		// chosen value, then cache=false appended last.
		NameValuePair[] params = data.constructParams();
		assertEquals(3, params.length);
		assertEquals(new NameValuePair("shire", "http://sp/shire"), params[0]);
		assertEquals(new NameValuePair("origin", "urn:b"), params[1]);
		assertEquals(new NameValuePair("cache", "false"), params[2]);
	}

	@Test
	public void readsAWayfPageFromAFile() throws Exception {
		File file = File.createTempFile("wayf", ".html");
		FileWriter writer = new FileWriter(file);
		writer.write(WAYF);
		writer.close();
		WayfData data = new HtmlParser().parseWayfDataFromHTMLFile(file.getPath());
		assertEquals("IdP A", data.getOptions()[0].getOptionText());
		file.delete();
	}

	@Test
	public void readsEveryFormInDocumentOrder() throws Exception {
		FormData[] forms = HtmlParser.parseFormData(WAYF);
		assertEquals(2, forms.length);
		assertEquals("/search", forms[1].getLocation());
		// The text input q has no value attribute, yet it still counts as the second form's first
		// parameter.
		assertEquals("q", forms[1].getParams()[0].getName());
	}
}
