/*
 * Callback taking a process context and a throwable, itself named as a Spring bean.
 */
package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import org.springframework.beans.factory.BeanNameAware;

public interface ErrorHandler extends BeanNameAware {

	public void handleError(ProcessContext ctx, Throwable t);
}
