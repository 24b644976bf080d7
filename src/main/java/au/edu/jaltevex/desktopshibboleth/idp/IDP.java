/*
 * Holds an identity provider's display name, provider identifier and WayfData record, all set once
 * in the constructor and read only through getters.
 */
package au.edu.jaltevex.desktopshibboleth.idp;

import au.edu.jaltevex.desktopshibboleth.sp.WayfData;

public class IDP {
	private String name ;
	private String providerId ; 
	private WayfData data ; 
	public IDP(String name , String providerId , WayfData data){
		this.name = name;
		this.providerId = providerId ;
		this.data = data ;
	}
	public String getName() {
		return name;
	}
	public String getProviderId() {
		return providerId;
	}
	public WayfData getData() {
		return data;
	}
	
	
	
}
