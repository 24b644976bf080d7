package au.edu.jaltevex.desktopshibboleth.utils.processor;

import au.edu.jaltevex.desktopshibboleth.utils.FormData;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;
import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.ParserException;

/**
 * Base of the processor chain: process() fills outText and outUri from inText, and execute() then
 * hands the result to the one next processor that accepts it.
 */
public abstract class DefaultProcessor implements Processor {
	protected HttpClient client;
	protected String inText;
	protected String inUri;
	protected String outText;
	protected String outUri;
	protected List<Processor> nextProcessors = new ArrayList<Processor>();

	public DefaultProcessor() {
	}

	public DefaultProcessor(HttpClient client) {
		this.client = client;
	}

	public DefaultProcessor(HttpClient client, String input) {
		this.client = client;
		inText = input;
	}

	@Override
	public void setHttpClient(HttpClient theclient) {
		client = theclient;
	}

	@Override
	public void setInput(String url, String text) {
		this.inText = text;
		this.inUri = url;
	}

	@Override
	public void addNextProcessor(Processor p) {
		nextProcessors.add(p);
	}

	public void removeNextProcess(Processor p) {
		nextProcessors.remove(p);
	}

	@Override
	public String execute() throws HtmlProcessingException {
		String finalResult = null;
		this.process();

		// Each process() must set both outputs; a null on either stops the chain here.
		if (outText == null || outUri == null) {
			throw new HtmlProcessingException(this
					+ ": Output text and uri after processing cannot be null");
		}
		
		int processing_count = 0;
		// Every next processor is asked, not just the first; one match continues the chain, none
		// returns this processor's own output, and more than one is an error, but only after all
		// of them have already run.
		for (Processor p : nextProcessors) {
			if (p.isExecutable(outText)) {
				processing_count++;
				p.setInput(outUri, outText);
				finalResult = p.execute();
			}
		}

		if (processing_count > 1) {
			throw new HtmlProcessingException(
					"More than one html processors have been called "
							+ "to process one text");
		} else if (processing_count == 0) {
			finalResult = outText;
		}
		return finalResult;
	}

	protected abstract void process() throws HtmlProcessingException;

	/**
	 * get the string under starting tag and end tag, only return the first match
	 * @param startTag
	 * @param endTag
	 * @param input
	 * @return if matched, return string, otherwise return null
	 */
	protected String getHTMLParam(String startTag, String endTag, String input) {
		if (input.indexOf(startTag) < 0) {
			return null;
		}

		// Example: startTag "<b>", endTag "</b>", input "x<b>hi</b>" returns "hi".
		String result = input.substring(input.indexOf(startTag)
				+ startTag.length());
		if (result.indexOf(endTag) < 0) {
			return null;
		}
		int endIndex = result.indexOf(endTag);
		return result.substring(0, endIndex);

	}
	
	/**
	 * Looks only in the first form of the input; returns null when no input has the given name or
	 * the input has no form.
	 */
	protected String getHTMLParam(String tagName,String input) throws ParserException{
		FormData[] forms = HtmlParser.parseFormData(input);
		FormData fd = forms.length > 0 ? forms[0] : null;
		if (fd!=null){
			for(InputTag inputTag:fd.getInputList()){
	    		if (tagName.equals(inputTag.getAttribute("name"))){
	    			return inputTag.getAttribute("value");
	    		}
	    	}
		}
		return null;
	}
	
	protected URL getFullFormLocation(String input) throws ParserException, MalformedURLException{
		FormData fd = HtmlParser.parseFormData(input)[0];
		URL url = new URL(inUri);

		// A relative action such as "/Shibboleth.sso/SAML/POST" is resolved against the page URL,
		// taking its scheme and host.
		return new URL(url, fd.getLocation());
	}
	
	public static String getFullFormLocation(URI uri,String formLoc){
		// Resolved as a link on the page: "/x" against its scheme and host, "x" against its
		// directory.
		try {
			return new URI(uri, formLoc, true).toString();
		} catch (URIException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected String autoSubmit(FormData form) throws HtmlProcessingException {
		String formResult = null;
		String formmethod = form.getMethod();
		String uri = form.getLocation();

		// A form without a method is treated as GET; POST forms are not sent and give null. A GET
		// that fails throws.
		if (formmethod == null || formmethod.equalsIgnoreCase("GET")) {
			HttpMethod method = null;
			try {
				method = new HttpGetMethod(uri);
				method.setFollowRedirects(true);
				method.setQueryString(form.getParams());

				client.executeMethod(method);
				method.setDoAuthentication(true);
				formResult = method.getResponseBodyAsString();
			} catch (Exception e) {
				throw new HtmlProcessingException("Fail to submit the form to " + uri + ": " + e.getMessage(), e);
			}finally{
				if (method != null) {
					method.releaseConnection();
				}
			}
		}

		return formResult;
	}

}
