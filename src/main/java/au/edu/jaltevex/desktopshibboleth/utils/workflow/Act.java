/*
 * Contract for one named workflow step that takes a process context and returns the context to
 * pass on.
 */
package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import org.springframework.beans.factory.BeanNameAware;

public interface Act extends BeanNameAware {

	ProcessContext execute(ProcessContext data) throws Exception;
	
	ErrorHandler getErrorHandler();

	String getBeanName();
}
