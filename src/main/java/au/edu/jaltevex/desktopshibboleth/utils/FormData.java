/*
 * Holds one HTML form's method, action location and input tags, and turns the inputs into
 * name/value pairs for an HTTP request body; getParams and constructParams build the same pairs
 * the same way, and isHiddenInput checks whether a named input is hidden.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.htmlparser.tags.InputTag;

public class FormData {
    /**
     * Slots are positional; HtmlParser leaves a slot null where the form's matching node was not
     * an InputTag.
     */
    protected InputTag[] inputList;
    protected String method;
    protected String location;

    public FormData(String method, String location, InputTag[] inputList) {
        this.inputList = inputList;
        this.method = method;
        this.location = location;
    }

    public NameValuePair[] getParams() {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (InputTag tag : inputList) {
            // Inputs without a name attribute are skipped; a named input with no value attribute
            // gets a null value. Order follows inputList, and duplicate names each give a pair.
            if (tag.getAttribute("name") != null) {
                NameValuePair pair = new NameValuePair(tag.getAttribute("name"),tag.getAttribute("value"));
                list.add(pair);
            }
        }
        NameValuePair[] p = new NameValuePair[list.size()];
        return list.toArray(p);
    }

    public InputTag[] getInputList() {
        return inputList;
    }

    public void setInputList(InputTag[] inputList) {
        this.inputList = inputList;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }


	/**
	 * Same result as getParams: one pair per named input, in inputList order.
	 */
	public NameValuePair[] constructParams() {
		 List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		            for (InputTag inputTag : inputList) {
		                if (inputTag.getAttribute("name") != null) {
		                    pairs.add( new NameValuePair(
		                                inputTag.getAttribute("name"), inputTag.getAttribute("value")));
		                }
		            }
		            NameValuePair[] pairsArray = new NameValuePair[pairs.size()];
		            return pairs.toArray(pairsArray);
	}

	/**
	 * True as soon as any input with this name has a type attribute equal to "hidden" ignoring
	 * case; with duplicate names one hidden match is enough. False when no input matches.
	 */
	public boolean isHiddenInput(String inputName) {
		for (InputTag inputTag : inputList) {
            if (inputTag.getAttribute("name") != null) {
            	if (inputTag.getAttribute("name").equals(inputName)) {
            		String[] types = new String[]{"type", "TYPE", "Type"};
            		for (int i = 0; i < types.length; i ++) {
            			if (inputTag.getAttribute(types[i]) != null) {
            				if (inputTag.getAttribute(types[i])
            						.equalsIgnoreCase("hidden")) {
            					return true;
            				}
            			}	
            		}
            	}
            }
        }
		return false;
	}

}
