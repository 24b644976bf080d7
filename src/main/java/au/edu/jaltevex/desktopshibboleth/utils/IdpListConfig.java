/*
 * Lazily loads one shared IdP list from idp/idp-list.properties and builds SSO login forms from
 * per-IdP profile files. Each key ending in ".id" maps its value, the IdP id, to the key's prefix,
 * the profile name. getSSOForm looks an id up, reads idp/<profile>.properties, and fills an
 * SSOForm with the profile's input fields, target and method.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOForm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class IdpListConfig {

    private static IdpListConfig me = null;
    
    private Properties prop;
    
    private Hashtable<String, String> idpList;

    private Logger log = Logger.getLogger(IdpListConfig.class);
    
    private IdpListConfig() {
    	idpList = new Hashtable<String, String>();
    }

    public static IdpListConfig getInstance() {
        if (me == null) {
            me = new IdpListConfig();
            // The file must be loaded first because loadIdpList reads prop.
            me.loadPropertiesFile("idp" + "/" + "idp-list.properties");
            me.loadIdpList();
        }
        return me;
    }

    private void loadPropertiesFile(String resource) {
        InputStream in = this.getClass().getClassLoader()
                .getResourceAsStream(resource);
        prop = new Properties();
        try {
            prop.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Example: the entry "uni.id=idp1" stores idp1 -> uni. If two keys share a value, the one
     * enumerated last wins, and Hashtable enumeration order is not fixed.
     */
    private void loadIdpList() {
    	String postfix = ".id";
    	Enumeration keys = prop.keys();
    	while (keys.hasMoreElements()) {
    		String key = keys.nextElement().toString();
    		String value = prop.getProperty(key);
    		if (key.endsWith(postfix)) {
    			idpList.put(value, key.substring(0, key.length() - postfix.length()));
    		}
    	}
    		
    }
    
    public String getProperty(String s) {
    	return prop.getProperty(s);
    }
    
    public SSOForm getSSOForm(String idpID) 
    	throws SSOProfileNotFoundException {
    	log.debug("Using idpID = " + idpID);
    	// The id is trimmed before lookup, so stray spaces around it still match.
    	String idp = idpList.get(idpID.trim());
    	if (idp == null) {
    		throw new SSOProfileNotFoundException(
    				"Your idp is not listed in the idp.properties file.\n" 
    				+ "Since it uses a customized SSO html, it must be specified in this file.\n"
    				+ "See idp-federation-level2.properties for an example.");
    	}
    	SSOForm form = new SSOForm(idp);
    	log.debug("loading..." + "idp" + "/" + idp + ".properties"); 
    	InputStream in = this.getClass().getClassLoader()
            .getResourceAsStream("idp" + "/" + idp + ".properties");
    	if (in == null) {
    		throw new SSOProfileNotFoundException(
    				"Cannot read " + "idp" + "/" + idp + ".properties");
    	}
    	Properties _prop = new Properties();
    	try {
    		_prop.load(in);
    		in.close();
    		
    		// Counts every key starting with "input.", expecting a display and a name key per
    		// index: input.1.display, input.1.name, input.2.display and input.2.name give 4, so
    		// indices 1 and 2 are added in that order; an odd count rounds down.
    		int params = 0;
    		Set inputSet = _prop.keySet();
    		String prefix = "input.";
    		for (Object o : inputSet) {
    			if (o.toString().startsWith(prefix)) {
    				params ++;
    			}
    		}
    	
    		for (int i = 1; i <= params / 2; i++) {
    			// A missing key for an index passes null to addParam.
    			form.addParam(_prop.getProperty(prefix + i + ".display"),
    					_prop.getProperty(prefix + i + ".name"));
    		}
    		form.setTarget(_prop.getProperty("target"));
    		form.setMethod(_prop.getProperty("method"));
    	} catch (IOException e) {
    		throw new SSOProfileNotFoundException(
    				"Cannot read " + "idp" + "/" + idp + ".properties");
    	}
    	return form;
    }
}
