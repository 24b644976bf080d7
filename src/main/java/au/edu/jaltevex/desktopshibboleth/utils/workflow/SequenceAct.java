/*
 * Composite step that traces itself, then runs each child in list order, feeding each returned
 * context to the next.
 */
package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import java.util.List;

public class SequenceAct extends DefaultAct {

	List<Act> activities;

	public ProcessContext execute(ProcessContext ctx) throws Exception {

		ctx = super.execute(ctx);
		// Throws NullPointerException if setActs was never called.
		for (Act a : activities) {
			ctx = a.execute(ctx);
		}
		return ctx;
	}

	public List<Act> getActs() {
		return activities;
	}

	public void setActs(List<Act> acts) {
		this.activities = acts;
	}
}
