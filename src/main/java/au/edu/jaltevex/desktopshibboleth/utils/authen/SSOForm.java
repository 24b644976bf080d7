package au.edu.jaltevex.desktopshibboleth.utils.authen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Represent a html form.
 *
 */
public class SSOForm {

	//A hashtable containing data for the form
	//The param displayName represents the display of the object in the pop up form
	//and the param paramName is the name of the param in the form
	//Example: "User Name", "j_username" => "User Name" is the key, "j_username" is the value
	private Hashtable<String, String> formData = new Hashtable<String, String>();
	//the display names in the order their params were added, which the Hashtable does not keep
	private List<String> displayNames = new ArrayList<String>();
	
	private String target; //target for the form action
	private String name; //name of the form
	private String method; //the method to submit this form. Possibles values get and post
	/**
	 * A single shared instance, so calling addParam on it changes the default form for every
	 * caller.
	 */
	public static final SSOForm DEFAULT_FORM = new SSOForm("Default form"); 
	
	static{
		// Keys are display labels, so two parameters with the same label overwrite each other;
		// Hashtable throws NullPointerException for a null label or name.
		DEFAULT_FORM.addParam("User Name", "j_username");
		DEFAULT_FORM.addParam("Password", "j_password");
		// A null target is stored as is; callers must handle it.
		DEFAULT_FORM.setTarget(null);
		DEFAULT_FORM.setMethod("post");
	}
	
	public SSOForm(String name){
		this.name = name;
	}
	
	
	public String getName() {
		return name;
	}

	
	/**
	 * Adds a parameter to the internal data store of the form,
	 * that is being extracted
	 * @param displayName the disply name of the parameter to show on the pop up form
	 * @param paramName the name of the parameter to pass to the server
	 */	 
	public void addParam(String displayName, String paramName){
		if (!formData.containsKey(displayName)) {
			displayNames.add(displayName);
		}
		formData.put(displayName, paramName);
	}
	
	/**
	 * The display names of the params in the order they were added.
	 */
	public List<String> getDisplayNames() {
		return displayNames;
	}
	
	/**
	 * Returns the live table, so changes made to it alter this form.
	 */
	public Hashtable<String, String> getFormData() {
		return formData;
	}

	
	public void setFormData(Hashtable<String, String> formData) {
		this.formData = formData;
		this.displayNames = new ArrayList<String>(formData.keySet());
	}

	
	public String getTarget() {
		return target;
	}

	
	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * For example "{User Name=j_username, Password=j_password},target=null"; the entry order
	 * follows Hashtable iteration.
	 */
	public String toString(){
		return this.formData + ",target=" + this.target; 
	}
	
	public String getMethod() {
		return method;
	}


	public void setMethod(String method) {
		this.method = method;
	}
}
