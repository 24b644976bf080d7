/*
 * Holds the settings for reaching a service provider: its URL, a preferred IdP id and name, and an
 * optional proxy host, port and login. The Properties constructor reads only the three keys named
 * by the constants, so proxy values can be set only through setters. SPAccessClient reads these
 * values when it builds its HTTP client.
 */
package au.edu.jaltevex.desktopshibboleth.sp;

import java.util.Properties;

public class SPAccessConfig {

	/**
	 * Keys the Properties constructor looks up; a missing key leaves its field null.
	 */
	public static final String SP_SERVICE_URL_PROP = "sp.url";
	public static final String IDP_ID_PREFENCE = "idp.pref";
	public static final String IDP_NAME_PREFENCE = "idp.pref.name";

	private String spServiceURL;
	private String prefIdp;
	private String prefIdpName;
	private String proxyHost;
	/**
	 * 0 until set; getHttpClient treats any value not above 0 as no proxy.
	 */
	private int proxyPort;
	private String proxyUsername;
	private String proxyPass;
	
	public SPAccessConfig(){
		
	}
	
	public SPAccessConfig(String spURL) {
		spServiceURL = spURL;
	}
	
	public SPAccessConfig(String spURL, String prefIdp) {
		spServiceURL = spURL;
		this.prefIdp = prefIdp;
	}
	
	public SPAccessConfig(String spURL, String prefIdp, String prefIdpName) {
		spServiceURL = spURL;
		this.prefIdp = prefIdp;
		this.prefIdpName = prefIdpName;
	}
	
	public SPAccessConfig(Properties prop) {
		spServiceURL = prop.getProperty(SP_SERVICE_URL_PROP);
		prefIdp = prop.getProperty(IDP_ID_PREFENCE);
		prefIdpName = prop.getProperty(IDP_NAME_PREFENCE);
	}
	
	public String getSPServiceURL() {
		return spServiceURL;
	}
	
	public void setSPServiceURL(String spAddress) {
		this.spServiceURL = spAddress;
	}
	
	public String getPrefIdp() {
		return prefIdp;
	}
	
	public void setPrefIdp(String prefIdp) {
		this.prefIdp = prefIdp;
	}

	public String getPrefIdpName() {
		return prefIdpName;
	}

	public void setPrefIdpName(String prefIdpName) {
		this.prefIdpName = prefIdpName;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}
	
}
