/*
 * Shows a dialog with a summary of a certificate, found in a per-context cache under the GUID
 * passed as a request parameter, and on postback adds that certificate to the trust manager and
 * closes. The postback branch runs first, so a failed save keeps the dialog open with an error and
 * the next branch renders the same certificate again; a successful save marks the dialog as
 * closing, which skips the rendering.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.SSLCertificate;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;

import java.security.cert.X509Certificate;

public class CertificatePromptBean extends ModalBean {

	
	public static final int DIALOG_DEFAULT_WIDTH = 800;
	public static final int DIALOG_DEFAULT_HEIGHT = 500;	
	
	private String certificateGUID = null;
	private String certificateHTML = "";
	
	@Override
	public boolean processRequest() throws ModelException {
		
		// The GUID is read on every request, postbacks included, so the form must send it back for
		// the cache lookup to find the certificate.
		certificateGUID = getParameterAsString("certificateGUID");
		X509Certificate certificate = null;
		
		if(isPostback())
		{
			try {
				certificate = (X509Certificate)Security.getCachedObject(this.context, certificateGUID);
				DSMTrustManager.addCertificate(certificate, true, this.context);
			    onloadClose();
			} catch (Exception ex) {
				CertificatePromptBean.log.error("Could not save certificate", ex);
	        	setMessage(ScreenBean.Severity.ERROR, ex.getMessage());				
			}
		}
		
		if(!isClosing())
		{
			try {
				certificate = (X509Certificate)Security.getCachedObject(this.context, certificateGUID);
				
				SSLCertificate sslCert = new SSLCertificate();
				sslCert.setCertificate(certificate);
				sslCert.populateSummaryFields(this.rm, this.context);
				
				// On failure certificateHTML keeps its empty default, so the page shows only the
				// error message.
				certificateHTML = sslCert.getSummaryHTML();
			} catch (Exception ex) {
				CertificatePromptBean.log.error("Could not load data", ex);
	        	setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
			}						
		}
		
        return true;
	}
	
	public String getCertificateGUID() {
		return certificateGUID;
	}

	public String getCertificateHTML() {
		return certificateHTML;
	}
	
	
}
