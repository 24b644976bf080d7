/*
 * Ends a chain with whatever output it already holds. process does nothing, so execute forwards
 * either the pair given to the two-argument constructor or the output left by an earlier run.
 */
package au.edu.jaltevex.desktopshibboleth.utils.processor;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;

/**
 * Pass-through processor for the SP protected service; its processing step does nothing.
 *
 */
public class DummySPACProcessor extends DefaultProcessor{
	private Logger logger = Logger.getLogger(DummySPACProcessor.class);
	
	public DummySPACProcessor(){
		
	}
	
	public DummySPACProcessor(String outUri,String outText){
		this.outUri = outUri;
		this.outText = outText;
	}
	
	public DummySPACProcessor(HttpClient client) {
		super(client);
	}

	@Override
	protected void process() {
		logger.debug("------------------------------DUMMY SP SERVICE PROCESSOR---------------------------");

	}

	@Override
	public boolean isExecutable(String input) {
		// Accepts any page.
		return true;
	}
	
}
