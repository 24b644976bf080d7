/*
 * Extends FormData's method, action location and input tags with the WAYF select field, its IdP
 * options, the chosen home IdP and the page text and address it was read from. constructParams
 * turns it into POST pairs, but only once setHomeIDP has chosen an IdP; printInfo logs the same
 * data.
 */
package au.edu.jaltevex.desktopshibboleth.sp;

import au.edu.jaltevex.desktopshibboleth.utils.FormData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.OptionTag;

/**
 *
 * Form data of a WAYF page: the IdP options, the select field name and the
 * chosen home IdP, plus the page text and address it was read from.
 *
 */
public class WayfData extends FormData {
	OptionTag[] options;
	String selectName;
	String homeIDP;
	/**
	 * The logger category is the literal text given here, not the class object.
	 */
	Logger logger = Logger.getLogger("WayfData.class");

	private String outText;
	private String outUri;

	public WayfData(String method, String location, String selectName, OptionTag[] options,
			InputTag[] inputList) {
		super(method, location, inputList);
		this.options = options;
		this.selectName = selectName;
	}
	
	public OptionTag[] getOptions() {
		return options;
	}

	public void setOptions(OptionTag[] options) {
		this.options = options;
	}
	
	public String getSelectName() {
		return selectName;
	}

	public void setSelectName(String selectName) {
		this.selectName = selectName;
	}

	public void printInfo(){
		logger.debug("Method: " + method);
		logger.debug("Location: " + location);
		logger.debug("INPUT LIST");

		// input
		for(InputTag in : inputList){
			String name = in.getAttribute("name");
			String value = in.getAttribute("value");

			logger.debug(name + "=" + value);
		}
		
		logger.debug("OPTION LIST");
		
		// option
		for(OptionTag opt :options){
			String optionText = opt.getOptionText();
			String value = opt.getValue();
			logger.debug(optionText + "=" + value);
		}
	}
	
	@Override
	public NameValuePair[] constructParams() {
		// Returns null, not an empty array, until a home IdP is set, so callers must check before
		// posting.
		if(homeIDP == null)
			return null;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		
		// Inputs without a name attribute are skipped; a named input whose name equals selectName
		// is still sent, giving two pairs with that name.
		for (InputTag inputTag : inputList) {
			if (inputTag.getAttribute("name") != null) {
				pairs.add(new NameValuePair(inputTag.getAttribute("name"), inputTag.getAttribute("value")));
			}
		}

		// The chosen IdP and cache=false follow the form inputs; for an input a=1, select origin
		// and home IdP X the result is a=1, origin=X, cache=false.
		pairs.add(new NameValuePair(selectName, homeIDP));
		pairs.add(new NameValuePair("cache", "false"));
		
		NameValuePair[] pairsArray = new NameValuePair[pairs.size()]; 
		return  pairs.toArray(pairsArray);
	}

	public String getHomeIDP() {
		return homeIDP;
	}

    public void setHomeIDP(String homeIDP) {
		this.homeIDP = homeIDP;
	}

	public String getOutText() {
		return outText;
	}

	public void setOutText(String outText) {
		this.outText = outText;
	}

	public String getOutUri() {
		return outUri;
	}

	public void setOutUri(String outUri) {
		this.outUri = outUri;
	}
}
