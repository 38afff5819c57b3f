/*
 * Drives a two-step wizard that tests a connection to a DDAn API service and, when the server's
 * certificate is not trusted, offers that certificate for acceptance. The service configuration
 * comes from the context cache under the configKey parameter. A background TestThread runs the
 * test and stores its certificate, success message and error message with cache(); the next
 * postback reads them back with load(). Step 0 shows the test and any certificate. Accepting the
 * certificate adds it to the trust manager and reruns the test; otherwise the wizard moves on to
 * the step 1 summary, whose finish closes the popup.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.ddan.DDAnAPI;
import com.pelsavio.manager.core.ddan.DDAnAPIService;
import com.pelsavio.manager.core.ddan.DDAnResponseException;

import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;

public class DDAnAPIServiceCertificateWizardBean extends WizardModelBean {
    /**
     * Keys under which the test thread caches its results and the bean loads them back.
     */
    private static final String SUCCESSMESSAGE = "SuccessMessage";
    private static final String ERRORMESSAGE = "ErrorMessage";
    private static final String SERVERCERTIFICATE = "ServerCertificate";

    public static final int    DIALOG_DEFAULT_WIDTH = 750;
    public static final int    DIALOG_DEFAULT_HEIGHT = 485;

    private String					                configKey = null;
    private DDAnAPIService.DDAnAPIServiceConfig		config = null;
    private X509Certificate			            	certificate = null;
    /**
     * Detail text for the summary page; the message header holds only a title.
     */
    private String                                  summaryString = "";

    /**
     * Returns true after setting the button state. A missing configuration aborts the request with
     * ModelException.
     */
    public boolean processRequest()
            throws ModelException
    {
        configKey = getParameterAsString("configKey");
        config = (DDAnAPIService.DDAnAPIServiceConfig) Security.getCachedObject(context, configKey);
        // The configuration must already be cached under configKey before the wizard opens.
        if (config == null)
            throw new ModelException("Unable to load DDAn API Service configuration");

        if (isPostback()) {
            parseParameters();
            if (isCommand("NEXTORFINISH"))
            {
                if (getStep() == 0)
                {
                    //postback from the connection test / certificate page
                    ProgressPool.deregister(getGuid());

                    certificate = (X509Certificate) load(DDAnAPIServiceCertificateWizardBean.SERVERCERTIFICATE);
                    // A certificate was offered and the serverCertificate field came back
                    // non-empty, so the certificate is trusted and the test runs again, staying on
                    // step 0.
                    if (null != certificate && getParameterAsString("serverCertificate").length() > 0)
                    {
                        DSMTrustManager.addCertificate(certificate, true, context);
                        certificate = null;
                        startTestThread();
                        return tidy();
                    }

                    // A certificate was offered but not accepted, so the wizard remains on step 0.
                    if (null != certificate)
                        return tidy();

                    // With no certificate, whichever of the success or error message the thread
                    // set becomes the summary; the other one was cached as null.
                    String successMessage = (String)load(DDAnAPIServiceCertificateWizardBean.SUCCESSMESSAGE);
                    if (null != successMessage)
                        setSuccess(successMessage);
                    String errorMessage = (String)load(DDAnAPIServiceCertificateWizardBean.ERRORMESSAGE);
                    if (null != errorMessage)
                        setError(errorMessage);
                    next(); //skip the progress page and go directly to the summary page.
                }
                else if (getStep() == 1)
                {
                    //postback from summary page.
                    onloadClose(); //tell them to close the popup
                }
            }
        } else {
            //First time loading the page
            setStep(0);
            // A fresh GUID for each opening keeps this run's progress and cached results apart
            // from other runs.
            setGuid(new GUIDGenerator().toString());
            // The URL may contain only letters, digits and : / . - _; anything else skips the test
            // and goes straight to the summary with an error. A URL containing a space or a '?'
            // fails this check, for example.
            if (ValidationUtilities.stringContainsOnlyAlphaNumericCharacters(config.getUrl(), new char[]{':','/','.','-','_'}))
            {
                onloadCustom("startProgressMonitor();");
                startTestThread();
            }
            else
            {
                setError(rm.getString("dDAnAPIServiceCertificateWizard.input.invalid"));
                next();
            }
        }
        return tidy();
    }

    /**
     * The button state depends only on the step and on whether a certificate is waiting for
     * acceptance.
     */
    private boolean tidy()
            throws ModelException {
        if (getStep() == 0) {
            //Showing the connection test / certificate page
            if (certificate != null)
                setButtonState(0, 1, 1);
            else
                setButtonState(0, 0, 0);
        } else {
            setButtonStateClose();
        }
        return true;
    }

    /**
     * The message header becomes a fixed success title, while msg itself goes to the summary text.
     */
    private void setSuccess(String msg) {
        setMessage(ScreenBean.Severity.CHECK, rm.getString("dDAnAPIServiceCertificateWizard.title.success"));
        summaryString = msg;
    }

    private void setError(String msg) {
        setMessage(SEVERITY_ERROR, rm.getString("dDAnAPIServiceCertificateWizard.title.error"));
        summaryString = msg;
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * Returns the Base64 of the certificate's encoded form. With no certificate held, the call
     * fails and an empty string is returned.
     */
    public String getCertificate()
    {
        try
        {
            return new String(Base64.encodeBase64(certificate.getEncoded()));
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public CertificateDecoder getCertificateDecoder()
    {
        return new CertificateDecoder(certificate, rm, context);
    }

    public String getSummaryString() {
        return summaryString;
    }

    /**
     * Each test run starts a new daemon thread and has the page start its progress monitor on
     * load.
     */
    public void startTestThread() {
        TestThread thread = new TestThread(config, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startProgressMonitor();");
    }

    /**
     * Runs one connection test off the request thread; its fields hold only this run's outcome.
     */
    public static class TestThread extends WizardModelBean.WizardThread
    {
        private DDAnAPIService.DDAnAPIServiceConfig		config = null;
        private X509Certificate			        	certificate = null;
        private String                                  successMessage = null;
        private String                                  errorMessage = null;

        public TestThread(DDAnAPIService.DDAnAPIServiceConfig config,
                          String guid,
                          ResourceManager rm,
                          UserContext context) {
            super(guid, rm, context);
            this.config = config;
        }

        /**
         * At most one of certificate, successMessage and errorMessage ends up non-null, and that
         * is the one the postback acts on.
         */
        public void run() {
            Progress progress = ProgressPool.getInstance(guid);
            try
            {
                DDAnAPI ddanAPI = DDAnAPIService.getInstance().getDDAnAPI(config, context);
                ddanAPI.testConnection();
                successMessage = rm.format("dDAnAPIServiceCertificateWizard.response.success", new Object[]{config.getUrl()});
            } catch (Throwable ex) {
                if (CommonBean.log.isDebugEnabled())
                    CommonBean.log.debug("Failed to test connection", ex);
                Throwable rootCause = ex.getCause();
                // An untrusted server shows up as an SSL handshake failure whose cause is a
                // CertificateException. When that message starts with CERTIFICATE=, the rest is
                // the server certificate in Base64, which is decoded here so the user can review
                // it.
                if (rootCause instanceof SSLHandshakeException && rootCause.getCause() instanceof CertificateException) {
                    String message = rootCause.getCause().getMessage();
                    if (message.startsWith("CERTIFICATE=")) {
                        String certificateString = message.substring("CERTIFICATE=".length());
                        certificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                    }
                }

                // When a certificate was recovered, no error is reported, so the page offers the
                // certificate instead.
                if (certificate == null)
                {
                    // A ConnectException cause, an error response from the service and any other
                    // failure each get their own message; only the last is logged at error level.
                    if (rootCause instanceof ConnectException)
                    {
                        errorMessage = rm.format("dDAnAPIServiceCertificateWizard.response.error", new Object[]{rm.getString("dDAnAPIServiceCertificateWizard.response.error.connection")});
                    } else if (ex instanceof DDAnResponseException) {
                        DDAnResponseException theEx = (DDAnResponseException) ex;
                        errorMessage = rm.format("dDAnAPIServiceCertificateWizard.response.error", new Object[]{theEx.getReasonResource().getString(locale)});
                    } else {
                        errorMessage = rm.getString("dDAnAPIServiceCertificateWizard.response.error.other");
                        CommonBean.log.error("Failed to test connection: " + ex.getMessage());
                    }
                }
            } finally {
                //Store the result in global cache
                cache(DDAnAPIServiceCertificateWizardBean.SERVERCERTIFICATE, certificate);
                cache(DDAnAPIServiceCertificateWizardBean.SUCCESSMESSAGE, successMessage);
                cache(DDAnAPIServiceCertificateWizardBean.ERRORMESSAGE, errorMessage);
                // Progress is completed last, so the page sees completion only after the results
                // are cached.
                if (progress != null)
                    progress.setComplete();
            }
        }
    }
}
