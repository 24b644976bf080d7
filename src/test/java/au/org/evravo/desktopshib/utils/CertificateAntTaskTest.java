/*
 * Runs the default target of certificates.xml through the Ant API, with slcs.url set to the HTTPS
 * SLCS login page on port 18081 and output set to a temporary file. It then loads that file as a
 * JKS truststore with password changeit.
 */
package au.org.evravo.desktopshib.utils;

import static org.junit.Assert.assertTrue;

import au.edu.jaltevex.desktopshibboleth.sp.RunningFederation;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.ClassRule;
import org.junit.Test;

import stubs.Federation;

/**
 * certificates.xml run by Ant against the stand-in's SLCS page.
 */
public class CertificateAntTaskTest {

	@ClassRule
	public static RunningFederation federation = new RunningFederation(18080);

	@Test
	public void antTaskWritesEachIdpCertificateIntoTheTruststore() throws Exception {
		File output = File.createTempFile("truststore", ".jks");
		try {
			Project project = new Project();
			project.init();
			project.setUserProperty("slcs.url", "https://localhost:18081/SLCS/login");
			project.setUserProperty("output", output.getPath());
			ProjectHelper.configureProject(project, new File("certificates.xml"));
			project.executeTarget(project.getDefaultTarget());

			KeyStore truststore = KeyStore.getInstance("JKS");
			truststore.load(new FileInputStream(output), "changeit".toCharArray());
			// Each IdP's alias is expected to be its certificate subject: CN=localhost, then OU=
			// followed by the IdP's key, the first element of its Federation.IDPS row.
			for (String[] idp : Federation.IDPS) {
				assertTrue(idp[0], truststore.containsAlias("CN=localhost, OU=" + idp[0]));
			}
		} finally {
			output.delete();
		}
	}
}
