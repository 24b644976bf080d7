/*
 * Runs sign-in with an identity provider and the follow-up query for the user's attributes.
 * authenWithIdp links three processors on one shared HttpClient and runs the chain. When the
 * returned page carries a SAMLResponse form field, it Base64-decodes and parses that field, tells
 * registered listeners, and pulls out the subject's name identifier. The parsed response is kept
 * in a field, so queryShibAttributes works only after a successful authenWithIdp. It reuses that
 * name identifier in a SAML 1.0 attribute query sent over SOAP and flattens the returned
 * attributes into a list. Failures are logged or printed and reach callers as null results, not
 * exceptions.
 */
package au.edu.jaltevex.desktopshibboleth.idp;

import au.edu.jaltevex.desktopshibboleth.event.DataRetrivalListener;
import au.edu.jaltevex.desktopshibboleth.event.IdpAuthenSuccessEvent;
import au.edu.jaltevex.desktopshibboleth.gui.SSOLoginForm;
import au.edu.jaltevex.desktopshibboleth.utils.Config;
import au.edu.jaltevex.desktopshibboleth.utils.FormData;
import au.edu.jaltevex.desktopshibboleth.utils.HtmlParser;
import au.edu.jaltevex.desktopshibboleth.utils.HttpGetMethod;
import au.edu.jaltevex.desktopshibboleth.utils.authen.CredentialHandler;
import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOException;
import au.edu.jaltevex.desktopshibboleth.utils.processor.AssertControlProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.AutographProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.IDPDirectAuthenProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.processor.SSOProcessor;
import au.edu.jaltevex.desktopshibboleth.utils.ssl.InteractiveHttpsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.log4j.Logger;
import org.htmlparser.util.ParserException;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeQuery;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLBinding;
import org.opensaml.SAMLBindingFactory;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLStatement;
import org.opensaml.SAMLSubject;
import org.opensaml.SAMLSubjectStatement;

public class IdpClient {
	/**
	 * Supplies the IdP identifier, the attribute authority endpoint and the SP identifier used in
	 * attribute queries; intCertConfig sets it from either constructor.
	 */
	private IdpAuthenConfig idpConfig  ; 
	
	private HtmlParser parser  ;  
	/**
	 * One client is handed to every processor and to the login form, so cookies and session state
	 * stored by one step are sent again in the next.
	 */
	private HttpClient client  ; 
	
	private Logger logger = Logger.getLogger(getClass()) ; 
	
	/**
	 * Filled by addListener; each entry gets its own IdpAuthenSuccessEvent after an authentication
	 * response parses.
	 */
	private List<DataRetrivalListener> listeners = new ArrayList<DataRetrivalListener>();
	
	/**
	 * Parsed authentication response from the last processSAMLResponse call; it is null before
	 * that or after a parse failure, and getNameIdentifier and the listener events read it.
	 */
	private SAMLResponse samlAuthenResponse ;
	/**
	 * Reply to the last attribute query; getAttributes reads only this field.
	 */
	private SAMLResponse samlAttributeResponse ;
	/**
	 * Takes the IdP settings from the shared Config instance.
	 */
	public IdpClient() throws IOException, GeneralSecurityException {
		IdpAuthenConfig idpConfig = Config.getInstance().getIdpConfig() ; 
		
		intCertConfig(idpConfig) ;
	
	}
	
	public IdpClient(IdpAuthenConfig idpConfig) throws IOException, GeneralSecurityException {
		intCertConfig(idpConfig) ;
	
	}
	
	/**
	 * Both constructors go through here, so each instance gets its own parser and client; the
	 * declared IOException and GeneralSecurityException pass straight out to the caller.
	 */
	private void intCertConfig(IdpAuthenConfig idpAuthenConfig) throws IOException, GeneralSecurityException {
		this.idpConfig = idpAuthenConfig;
		
		this.parser = new HtmlParser() ;  
		this.client = new InteractiveHttpsClient() ; 
		// RFC 2109 cookie handling lets session cookies set by the identity provider be stored and
		// resent on later requests from this client.
		client.getParams().setCookiePolicy("rfc2109");
	
		// Commons HttpClient asks the provider registered under this parameter for credentials
		// when a server demands authentication.
		client.getParams().setParameter("http.authentication.credential-provider", CredentialHandler.getInstance().getCredentialProvider());
	}
	
	public void accessSP(){
		SAMLNameIdentifier nameID = null ; 
		
		IDPDirectAuthenProcessor ipdAuthenProcessor = new IDPDirectAuthenProcessor(client, idpConfig) ;
		SSOProcessor ssoProcessor = new SSOProcessor(client) ; 
		AutographProcessor autographProcessor = new AutographProcessor(client) ; 
		
		ipdAuthenProcessor.addNextProcessor(ssoProcessor) ;
		ssoProcessor.addNextProcessor(autographProcessor) ;
		
		
		AssertControlProcessor samlProcessor = new AssertControlProcessor(client) ; 
		ssoProcessor.addNextProcessor(samlProcessor) ;
		
		
		
	}
	
	/**
	 * Returns the subject's name identifier, or null when the chain throws, the final page has no
	 * SAMLResponse field, or the response holds no authentication statement.
	 */
	public SAMLNameIdentifier authenWithIdp(){
		SAMLNameIdentifier nameID = null ; 
		
		IDPDirectAuthenProcessor ipdAuthenProcessor = new IDPDirectAuthenProcessor(client, idpConfig) ;
		SSOProcessor ssoProcessor = new SSOProcessor(client) ; 
		AutographProcessor autographProcessor = new AutographProcessor(client) ; 
		
		// The chain is direct IdP login, then SSO handling, then the autograph step; execute is
		// called only on the head processor.
		ipdAuthenProcessor.addNextProcessor(ssoProcessor) ;
		ssoProcessor.addNextProcessor(autographProcessor) ;
		
		
		try {
			String idpResponse = ipdAuthenProcessor.execute() ; 
			logger.debug("------------IDP Response----------------\n" + idpResponse) ;
		
			// Only a page that contains a SAMLResponse field is parsed; any other page leaves
			// nameID null.
			if(idpResponse.indexOf("SAMLResponse") > -1){
				nameID = processSAMLResponse(idpResponse) ; 
				
			}
		} catch (Exception e) {
			logger.error("Fail to connect to the IDP" , e);
			
		} 
		logger.debug(nameID) ;
		return nameID ; 
	}
	
	private SAMLNameIdentifier processSAMLResponse(String spResponse){
		SAMLNameIdentifier nameID = null ; 
		if(spResponse.indexOf("SAMLResponse")>-1){
			////////////
			// get the SAML FORM INFO FROM THE SP
			//////////
			String samlResponse =getParam("name=\"SAMLResponse\" value=\"", "\" />", spResponse) ;
			samlResponse = samlResponse.trim() ;
			
			//////
			// DECODE THE SAMLResponse 
			/////
			
			try{
				// The form value is Base64 text; it is decoded to bytes and parsed as a SAML
				// response. On a SAMLException no response is kept and no name identifier returned.
				this.samlAuthenResponse = new SAMLResponse(new ByteArrayInputStream(Base64.decodeBase64(samlResponse.getBytes())));
				
			}catch(SAMLException e){
				e.printStackTrace() ; 
				this.samlAuthenResponse = null ;
				return null ;
			}
			// Listeners hear about the response only after a successful parse, and before the name
			// identifier is looked up.
			notifyResponseSAML(spResponse);
			
			
			nameID = getNameIdentifier() ; 
		}
		
		return nameID ; 
		
	}

	
	/**
	 * Needs samlAuthenResponse from an earlier authenWithIdp; without it, or without a name
	 * identifier, a NullPointerException is caught below and null is returned.
	 */
	public List<SAMLAttribute> queryShibAttributes(){
		
		try{
			SAMLNameIdentifier nameId_ = getNameIdentifier() ;
			// A new identifier is built with the same format, name and qualifier rather than
			// passing the one held by the authentication response.
			SAMLNameIdentifier nameId = new SAMLNameIdentifier() ;
			nameId.setFormat(nameId_.getFormat()) ;
			nameId.setName(nameId_.getName()) ;
			nameId.setNameQualifier(nameId_.getNameQualifier()) ;
			
			SAMLSubject subject = new SAMLSubject(nameId, null, null, null) ; 
			// The SP identifier is sent as the query's resource, and the null designator
			// collection names no particular attributes.
			SAMLAttributeQuery query = new SAMLAttributeQuery(subject, idpConfig.getSpID(), null) ; 
	
			String uri = "urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding" ;
			SAMLBinding binding = SAMLBindingFactory.getInstance(uri) ; 
			
			// The call blocks until the attribute authority replies; the reply replaces
			// samlAttributeResponse before getAttributes reads it.
			samlAttributeResponse = binding.send(idpConfig.getIdpAA(), new SAMLRequest (query)); 
			return getAttributes() ; 
		}catch(Exception e){
			e.printStackTrace() ; 
			
		}
		return null ; 
	}

	/**
	 * Each listener receives a separate event wrapping the stored authentication response.
	 */
	private void notifyResponseSAML(String resultStr){
		for(DataRetrivalListener l : listeners){
			l.processEvent(new IdpAuthenSuccessEvent(samlAuthenResponse));
		}
	}
	
	/**
	 * Returns the text after the first startTag up to the next endTag; if endTag does not follow,
	 * endIndex is -1 and substring throws StringIndexOutOfBoundsException.
	 */
	private String getParam(String startTag , String endTag , String input){
		String result = input.substring(input.indexOf(startTag) + startTag.length()) ; 
		int endIndex = result.indexOf(endTag) ; 
		return result.substring(0,endIndex) ; 
	}
	
	
	
	
	/**
	 * Opens the login window for the configured IdP identifier and passes it the shared client, so
	 * any login it performs uses the same cookie state.
	 */
	private void processSSOLogin(String htmlPage) throws SSOException{
		logger.debug("Presentation phase") ; 
		logger.debug(htmlPage) ;
		this.idpConfig.getIdpAA() ; 
		SSOLoginForm loginForm = new SSOLoginForm(this.idpConfig.getIdpID() ,   this.client) ; 
		loginForm.createAndShowGUI();
		
	}
	
	/**
	 * Parses a form out of the page and submits it through autoSubmit; a ParserException is
	 * printed and yields null.
	 */
	private String handleAutoGraph(HttpClient client,String html , URI uri){
		logger.debug("----------------------------PROCESS AUTOGRAPH----------------------------") ; 
		try {
			logger.debug(html) ; 
			logger.debug("\n\n---------------------------------------------------------------------\n") ; 
			FormData form = parser.parseFormData(html) ; 
			logger.debug("AUTO FORM LOCATION=" + form.getLocation()) ; 
			
			String formResult = this.autoSubmit(client, form) ; 
			return formResult ;
		} catch (ParserException e) {
			e.printStackTrace();
		}
			
		return null ;
	}
	
	/**
	 * Submits only forms whose method is GET or absent, sending the form parameters as the query
	 * string and following redirects; any other method, or an exception, returns null.
	 */
	private String autoSubmit(HttpClient client , FormData form){
		String formResult = null  ; 
		String formmethod = form.getMethod() ; 
		String uri = form.getLocation() ; 
		if(formmethod == null  || formmethod.equalsIgnoreCase("GET")){
			HttpMethod method = null; 
			 
			try { 
				method = new HttpGetMethod(uri);
				method.setFollowRedirects(true);  
				method.setQueryString(form.getParams());
				client.executeMethod(method);
				method.setDoAuthentication(true);
				formResult = method.getResponseBodyAsString() ;
				
			} catch (Exception e) {
				e.printStackTrace() ; 
			} finally{
				// The connection goes back to the client whether or not the request succeeded.
				if (method != null) {
					method.releaseConnection();
				}
			} 
		}//end of if 
		return formResult ; 
	}
	
	//process assertion element as class : org.opensaml.SAMLAssertion
	private SAMLNameIdentifier getNameIdentifier(){
		Iterator assertions = samlAuthenResponse.getAssertions();
		if (assertions == null || !assertions.hasNext()) {
		    logger.debug("No assertions");
		    return null ;
		} 
		while (assertions.hasNext()) {
		    SAMLAssertion assertion = (SAMLAssertion)assertions.next();
		    logger.debug("\n--------------- SAML ASSERTION ---------------") ; 
		    logger.debug(assertion.toString()) ; 
		    logger.debug("----------------------------------------------\n") ; 
		    logger.debug("\nReceived an assertion issued by: " +assertion.getIssuer());
		    Iterator statements = assertion.getStatements();
		    if (statements == null || !statements.hasNext()) {
		    	logger.debug("There are no statements in the assertion");
		    	continue;
		    } 
		    while (statements.hasNext()) {
		    	SAMLStatement statement = (SAMLStatement)statements.next();
		    	
		    	
		    	if (statement instanceof SAMLAuthenticationStatement) {
		    		SAMLAuthenticationStatement authenStmt =(SAMLAuthenticationStatement)statement;
		    		SAMLNameIdentifier nameId  = authenStmt.getSubject().getNameIdentifier() ; 
		    		logger.debug(nameId) ;
		    		return nameId ; 
		    		
		    		
		    	}else{
		    		logger.debug("Skipping non-authentiation statement");
		    		
		    	}
		    } 
		    
		}	
		return null ; 
	}
	
	/**
	 * Flattens every attribute of every attribute statement, across all assertions, into one list
	 * in document order, keeping duplicates. Returns null when there is no response or no
	 * assertions, and an empty list when the assertions hold no attributes.
	 */
	private List<SAMLAttribute> getAttributes(){
		List<SAMLAttribute> attrs = new ArrayList<SAMLAttribute>();
		if (samlAttributeResponse == null) return null  ; 
		Iterator assertions = samlAttributeResponse.getAssertions(); 
		if (assertions == null || !assertions.hasNext()) {
		    return  null ;
		}
		while (assertions.hasNext()) {
		    SAMLAssertion assertion = (SAMLAssertion)assertions.next();
		    logger.debug("\nReceived an assertion issued by: " +
				   assertion.getIssuer());
		    Iterator statements = assertion.getStatements();
		    
		    if (statements == null || !statements.hasNext()) {
		    	logger.debug("There are no statements in the assertion");
		    	continue;
		    }
		    while (statements.hasNext()) {
			    SAMLStatement statement = (SAMLStatement)statements.next();
			    if (!(statement instanceof SAMLAttributeStatement)) {
			    	logger.debug("Skipping non-attribute statement");
			    	
			    } else {
				    logger.debug("\nAttribute statement:");
				    SAMLSubject subject =((SAMLSubjectStatement)statement).getSubject();
				    logger.debug("  Subject: " +subject.getNameIdentifier().getName());
				    Iterator attributes = ((SAMLAttributeStatement)statement).getAttributes();
				    if (attributes == null || !attributes.hasNext()) {
				    	logger.debug("There are no attributes");
				    	continue;
				    }
				    // Counts restart for each statement and only number the attributes in the log.
				    int count = 0;
				    while (attributes.hasNext()) {
					    SAMLAttribute attribute = (SAMLAttribute)attributes.next();
					    attrs.add(attribute) ; 
					    logger.debug("\n--------------- SAML ATTRIBUTE ---------------") ; 
					    
					    logger.debug("----------------------------------------------\n") ; 
					    count++;
					    logger.debug("\n  Attribute #" + count + ":");
					    logger.debug("     Name:      " + attribute.getName());
					    logger.debug("     Namespace: " +attribute.getNamespace());
					    Iterator values = attribute.getValues();
					    if (values == null || !values.hasNext()) {
					    	logger.debug("There are no attribute values");  
					    	continue;
					    } 
					    while (values.hasNext()) {
						    logger.debug("     Value    : " +values.next());
					    } 
				    }
			    }
		    }
		}
		return attrs ; 
	}
	
	/**
	 * A listener added after authentication does not get the earlier event, and one added twice is
	 * notified twice.
	 */
	public void addListener(DataRetrivalListener l){
		this.listeners.add(l) ; 
	}

	/**
	 * Gives other code the shared client, together with whatever cookies the earlier steps stored.
	 */
	public HttpClient getClient() {
		return client;
	}

	
	
}
