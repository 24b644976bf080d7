/*
 * Contract for one link of the processing chain: execute processes the input set by setInput, then
 * runs each next processor whose isExecutable accepts the output.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import org.apache.commons.httpclient.HttpClient;

public interface Processor {

	/**
	 * 
	 * @return processed text
	 */
	public String execute() throws HtmlProcessingException;
	
	public void setHttpClient(HttpClient client);

	public void setInput(String url, String text);
	
	public boolean isExecutable(String input);
	
	public void addNextProcessor(Processor p);
}
