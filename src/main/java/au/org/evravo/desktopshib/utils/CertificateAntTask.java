/*
 * Ant task that passes its three attributes to CertificateDownloader and reports any failure as a
 * BuildException, so a failed download fails the build.
 */
package au.org.evravo.desktopshib.utils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CertificateAntTask extends Task {

	private String slcsUrl;
	private String output;
	private String passphrase;

	public void execute() throws BuildException {
		
		CertificateDownloader downloader = new CertificateDownloader();
		try {
			// A missing passphrase attribute makes toCharArray throw NullPointerException here; it
			// is caught below and wrapped like any other failure.
			downloader.downloadCertificates(slcsUrl, output, passphrase.toCharArray());
		} catch (Exception e) {
			throw new BuildException("Error downloading certificates: " + e.getMessage(), e);
		}
	}

	public void setSlcsUrl(String slcsUrl) {
		this.slcsUrl = slcsUrl;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
