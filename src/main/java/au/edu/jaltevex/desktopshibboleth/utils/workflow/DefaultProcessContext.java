/*
 * In-memory process context that keeps each act's data in a table keyed by act name, plus a list
 * of executed acts kept in the order addTrace was called.
 */
package au.edu.jaltevex.desktopshibboleth.utils.workflow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DefaultProcessContext implements ProcessContext {

	Hashtable<String, ActData> data = new Hashtable<String, ActData>();

	List<Act> trace = new ArrayList<Act>();

	public Hashtable<String, ActData> getData() {
		return data;
	}

	public ActData addActData(String actName, ActData actData) {
		// Returns the data previously stored under this name, or null; a repeated name replaces
		// the earlier entry, and Hashtable throws NullPointerException on a null name or null
		// data.
		return data.put(actName, actData);
	}

	public ActData getData(String actName) {
		return data.get(actName);
	}

	public Act[] getTrace() {

		Act[] _trace = new Act[trace.size()];
		// The array is sized exactly to the list, so toArray fills and returns it in trace order.
		return trace.toArray(_trace);
	}

	public void addTrace(Act a) {
		if (trace == null) {
			trace = new ArrayList<Act>();
			trace.add(a);
		} else {
			trace.add(a);
		}
	}
}
