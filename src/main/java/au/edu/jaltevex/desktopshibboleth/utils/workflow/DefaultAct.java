/*
 * Base workflow step holding the bean name Spring assigns and an error handler. The shown
 * subclasses call super.execute first, so each step logs its name and appends itself to the
 * context trace before doing its own work.
 */
package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import org.apache.log4j.Logger;

public abstract class DefaultAct implements Act {

	private ErrorHandler errorHandler;
	
	private String beanName;
	
	private Logger log = Logger.getLogger(DefaultAct.class);

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setBeanName(String name) {
		this.beanName = name;
	}
	
	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	public String getBeanName() {
		return beanName;
	}
	
	public ProcessContext execute(ProcessContext ctx) throws Exception {
		
		log.debug("Executing "+beanName);
		ctx.addTrace(this);
		return ctx;
	}
}
