/*
 * Lazily creates one shared configuration. The first getInstance call reads
 * desktop-shibboleth.properties from the classpath and builds the SSL, IdP-authentication and
 * SP-access settings from that one Properties object. The PreemptSSOData holder exists from
 * construction onward, and setters let callers replace any part afterwards.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import au.edu.jaltevex.desktopshibboleth.idp.IdpAuthenConfig;
import au.edu.jaltevex.desktopshibboleth.sp.SPAccessConfig;
import au.edu.jaltevex.desktopshibboleth.utils.ssl.SSLConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    private static Config me = null;
    
    private SSLConfig sslConfig = null;

    private IdpAuthenConfig idpConfig = null;
    
    private SPAccessConfig spAccessConfig = null;
    
    private PreemptSSOData preemptSSOData = null;

    private Config() {
        // Created here rather than from the file, so it is present even when loading the
        // properties fails.
        preemptSSOData = new PreemptSSOData();
    }

    public static Config getInstance() {
        if (me == null) {
            me = new Config();
            me.loadPropertiesFile("desktop-shibboleth.properties");            
        }
        return me;
    }

    private void loadPropertiesFile(String resource) {
        InputStream in = this.getClass().getClassLoader()
                .getResourceAsStream(resource);
        Properties prop = new Properties();
        // An IOException while reading is only printed; the three settings then stay null and
        // getInstance still returns the instance.
        try {
            prop.load(in);
            loadConfig(prop);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three settings read from the same Properties, so their keys share one file.
     */
    private void loadConfig(Properties prop) {
        sslConfig = new SSLConfig(prop);
        idpConfig = new IdpAuthenConfig(prop);
        spAccessConfig = new SPAccessConfig(prop);
    }

    public SSLConfig getSslConfig() {
        return sslConfig;
    }    

    public IdpAuthenConfig getIdpConfig() {
        return idpConfig;
    }

    public SPAccessConfig getSpAccessConfig() {
        return spAccessConfig;
    }

    public void setSslConfig(SSLConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    public void setIdpConfig(IdpAuthenConfig idpConfig) {
        this.idpConfig = idpConfig;
    }

    public void setSpAccessConfig(SPAccessConfig spAccessConfig) {
        this.spAccessConfig = spAccessConfig;
    }

    public PreemptSSOData getPreemptSSOData() {
        return preemptSSOData;
    }

    public void setPreemptSSOData(PreemptSSOData preemptSSOData) {
        this.preemptSSOData = preemptSSOData;
    }
    
    
}
