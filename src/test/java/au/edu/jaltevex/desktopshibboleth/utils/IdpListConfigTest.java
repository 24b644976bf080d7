/*
 * Tests IdpListConfig lookups by IdP address. A listed address, found despite the spaces around
 * it, gives the idp-federation-level2 profile with its two field names and a j_security_check
 * target under that address. An unlisted address throws SSOProfileNotFoundException.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import static org.junit.Assert.assertEquals;

import au.edu.jaltevex.desktopshibboleth.utils.authen.SSOForm;

import org.junit.Test;

public class IdpListConfigTest {

	@Test
	public void listedIdpHasTheFormOfItsProfile() throws Exception {
		SSOForm form = IdpListConfig.getInstance().getSSOForm(" http://localhost:8080/idp/form ");
		assertEquals("idp-federation-level2", form.getName());
		assertEquals(2, form.getFormData().size());
		assertEquals("j_username", form.getFormData().get("Username"));
		assertEquals("j_password", form.getFormData().get("Password"));
		assertEquals("http://localhost:8080/idp/form/j_security_check", form.getTarget());
	}

	@Test(expected = SSOProfileNotFoundException.class)
	public void idpThatIsNotListedHasNoProfile() throws Exception {
		IdpListConfig.getInstance().getSSOForm("http://localhost:8080/idp/basic");
	}
}
