package au.edu.jaltevex.desktopshibboleth.idp;

import java.util.Properties;

/**
 * Settings for asking an IdP directly, without a WAYF page: the IdP's SSO address and the SP's
 * SHIRE, target and provider id. Keys that are missing leave their fields null.
 */
public class IdpAuthenConfig {

	/**
	 * Property keys read by the constructor. None has a default, so each getter may return null.
	 */
	public static final String IDP_SSO_PROP = "idp.sso";
	public static final String SP_SHIRE_PROP = "sp.shire";
	public static final String SP_TARGET_PROP = "sp.target";
	public static final String SP_ID_PROP = "sp.id";

	private String idpSSO;
	private String spSHIRE;
	private String spTarget;
	private String spID;

	/**
	 * The values are read once, and later changes to prop are not seen.
	 */
	public IdpAuthenConfig(Properties prop) {
		idpSSO = prop.getProperty(IDP_SSO_PROP);
		spSHIRE = prop.getProperty(SP_SHIRE_PROP);
		spTarget = prop.getProperty(SP_TARGET_PROP);
		spID = prop.getProperty(SP_ID_PROP);
	}

	public String getIdpSSO() {
		return idpSSO;
	}

	public String getSpSHIRE() {
		return spSHIRE;
	}

	public String getSpTarget() {
		return spTarget;
	}

	public String getSpID() {
		return spID;
	}
}
