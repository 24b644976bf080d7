/*
 * Serializable state shared across acts: per-act data looked up by act name, and an ordered trace
 * of acts run.
 */
package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import java.io.Serializable;

public interface ProcessContext extends Serializable {

	public Act[] getTrace();

	public void addTrace(Act currentAct);

	public ActData getData(String actName);

	public ActData addActData(String actName, ActData actData);
}
