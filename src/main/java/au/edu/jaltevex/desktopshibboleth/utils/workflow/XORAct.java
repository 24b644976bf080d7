package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import java.util.List;

public class XORAct extends DefaultAct {

	public static String XOR_EXEC_BRANCH = "xor_exec_branch";
	List<Act> activities;

	public ProcessContext execute(ProcessContext ctx) throws Exception {

		ctx = super.execute(ctx);
		// the branch to run is named in this act's data under XOR_EXEC_BRANCH
		String nextAct = (String) ctx.getData(this.getBeanName()).getData(XOR_EXEC_BRANCH);
		// This act's data must already be in the context under its bean name. Every act whose name
		// matches runs, in list order; if none matches, nothing runs.
		for (Act a : activities) {
			if (a.getBeanName().equals(nextAct))
				ctx = a.execute(ctx);
		}
		return ctx;
	}

	public void setActs(List<Act> acts) {
		this.activities = acts;
	}
}
