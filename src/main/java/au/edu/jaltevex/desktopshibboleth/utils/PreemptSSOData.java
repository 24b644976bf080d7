/*
 * Holds one IdP id and the values to submit to it; addData replaces both together, and both stay
 * null until it is first called.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

public class PreemptSSOData {

    String idp;
    Object[] data;

    public Object[] getValues() {
        return data;
    }

    public String getIdp() {
        return idp;
    }

    public void addData(String idp, Object[] data) {
        this.idp = idp;
        this.data = data;
    }
}
