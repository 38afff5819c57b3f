/*
 * A two-step wizard that tests a connection using a TICAPIConfig fetched from the security object
 * cache by configKey. The first request starts a background TestThread under a new GUID. That
 * thread caches a server certificate, a success message or an error message, while the page runs a
 * progress monitor. On the first NEXTORFINISH the bean reads those results. A posted
 * serverCertificate trusts the cached certificate and reruns the test. Otherwise a cached
 * certificate is shown for acceptance, or the message is shown and the wizard moves to step 1,
 * where NEXTORFINISH closes it. tidy sets the buttons from the step and whether a certificate is
 * pending.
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
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.tic.TICAPIConfig;
import com.pelsavio.manager.core.tic.TICClient;
import com.pelsavio.manager.core.tic.TICResponseException;

import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;

/**
 * Wizard that tests the DDAn API service connection and lets the user accept the server certificate.
 */
public class TICAPICertificateWizardBean extends WizardModelBean {

    /**
     * Cache keys shared by TestThread, which stores the results, and processRequest, which loads
     * them.
     */
    private static final String SUCCESSMESSAGE = "SuccessMessage";
    private static final String ERRORMESSAGE = "ErrorMessage";
    private static final String SERVERCERTIFICATE = "ServerCertificate";

    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Exposed through getConfigKey so each postback finds the same cached configuration.
     */
    private String configKey = null;
    private TICAPIConfig config = null;
    /**
     * Non-null only while an untrusted certificate awaits acceptance. It drives the button states
     * and getCertificate.
     */
    private X509Certificate certificate = null;
    private String summaryString = "";


    @Override
    public boolean processRequest() throws ModelException {

        configKey = getParameterAsString("configKey");
        config = (TICAPIConfig)Security.getCachedObject(context, configKey);
        // A missing cache entry, for example a wrong key, aborts the request.
        if(config == null) {
            throw new ModelException("Unable to load DDAn API Service configuration");
        }

        if(isPostback()) {
            parseParameters();

            if(isCommand("NEXTORFINISH")) {
                if(0 == getStep()) {
                    // Drops the finished run's progress entry before either rerunning the test or
                    // moving on.
                    ProgressPool.deregister(getGuid());
                    if(getParameterAsString("serverCertificate").length() > 0) {
                        certificate = (X509Certificate)load(SERVERCERTIFICATE);
                        if(certificate != null) {
                            // The accepted certificate is trusted, then cleared so tidy disables
                            // the buttons while the rerun executes. The rerun reuses the GUID, and
                            // TestThread tolerates a missing Progress.
                            DSMTrustManager.addCertificate(certificate, true, context);
                        }
                        certificate = null;
                        startTestThread();
                    } else {
                        certificate = (X509Certificate)load(SERVERCERTIFICATE);
                        if(certificate != null) {
                            // A pending certificate keeps the wizard on step 0 with buttons
                            // enabled and skips next().
                            return tidy();
                        }
                        String s = (String)load(SUCCESSMESSAGE);
                        if(s != null) {
                            setSuccess(s);
                        }
                        // Error is applied after success, so if both were cached, the error's
                        // title and summary win.
                        s = (String)load(ERRORMESSAGE);
                        if(s != null) {
                            setError(s);
                        }

                        next();
                    }
                } else if (1 == getStep()) {
                    onloadClose();
                }
            }
        } else {
            // The first visit starts at step 0 with a fresh GUID that ties this wizard to its test
            // thread's progress and cached results.
            setStep(0);
            setGuid(new GUIDGenerator().toString());
            this.onloadCustom("startProgressMonitor();");
            startTestThread();
        }

        return tidy();
    }

    private boolean tidy() throws ModelException {
        // Update buttons
        if(0 == getStep()) {
            if(certificate != null) {
                setButtonState(0, 1, 1);
            } else {
                setButtonState(0, 0, 0);
            }
        } else {
            setButtonStateClose();
        }
        return true;
    }

    private void setSuccess(String msg) {
        this.setMessage(ScreenBean.Severity.CHECK, rm.getString("tICAPICertificateWizard.title.success"));
        summaryString = msg;
    }

    private void setError(String msg) {
        this.setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("tICAPICertificateWizard.title.error"));
        summaryString = msg;
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * Returns the Base64 of the DER encoding. When certificate is null, the exception is swallowed
     * and "" is returned.
     */
    public String getCertificate() {
        try {
            return new String(Base64.encodeBase64(certificate.getEncoded()));
        } catch(Exception e) {
        }
        return "";
    }

    public CertificateDecoder getCertificateDecoder() {
        return new CertificateDecoder(certificate, rm, context);
    }

    public String getSummaryString() {
        return summaryString;
    }

    protected void startTestThread() {
        TestThread thread = new TestThread(config, this.getGuid(), rm, context);
        // A daemon thread, so it never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        this.onloadCustom("startProgressMonitor();");
    }


    /**
     * Results are gathered in fields and published all at once from the finally block of run.
     */
    protected static class TestThread extends WizardModelBean.WizardThread {

        private TICAPIConfig config = null;
        private X509Certificate certificate = null;
        private String successMessage = null;
        private String errorMessage = null;

        public TestThread(TICAPIConfig config, String guid, ResourceManager rm, UserContext context) {
            super(guid, rm, context);
            this.config = config;
        }

        @Override
        public void run() {
            Progress progress = ProgressPool.getInstance(guid);
            try {
                // try-with-resources closes the connection, so success is recorded only after the
                // test returns without throwing.
                try(TNConnection connection = context.beginConnection(Context.suggestSecondaryConnectionName())) {
                    TICClient.testTicConnection(context, connection, config);

                    successMessage = rm.format("tICAPICertificateWizard.response.success", new Object[] { config.GetServerURL() });
                }
            } catch (Throwable ex) {
                if(CommonBean.log.isDebugEnabled()) {
                    CommonBean.log.debug("Failed to test connection", ex);
                }

                Throwable rootCause = ex.getCause();

                // An untrusted server is detected by a handshake failure caused by a
                // CertificateException whose message starts with "CERTIFICATE=". The remainder is
                // decoded from Base64 into a certificate.
                if(ex instanceof SSLHandshakeException && rootCause instanceof CertificateException) {
                    String message = rootCause.getMessage();
                    if(message != null && message.startsWith("CERTIFICATE=")) {
                        // The untrusted server certificate is carried in the exception message
                        String certificateString = message.substring("CERTIFICATE=".length());
                        certificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                    }
                }

                // Error text is built only when no certificate was recovered. A ConnectException
                // cause gives the connection text, a TICResponseException gives its localized
                // reason, and anything else gives generic text plus an error log.
                if(null == certificate) {
                    if(rootCause instanceof ConnectException) {
                        errorMessage = rm.format("tICAPICertificateWizard.response.error", new Object[] { rm.getString("tICAPICertificateWizard.response.error.connection") });
                    } else if (ex instanceof TICResponseException) {
                        TICResponseException theEx = (TICResponseException)ex;
                        errorMessage = rm.format("tICAPICertificateWizard.response.error", new Object[] { theEx.getReasonResource().getString(locale) });
                    } else {
                        errorMessage = rm.getString("tICAPICertificateWizard.response.error.other");
                        CommonBean.log.error("Failed to test connection: " + ex.getMessage());
                    }
                }

            } finally {
                // Caches all three values, nulls included, then marks progress complete so the
                // page's monitor can finish.
                this.cache(SERVERCERTIFICATE, certificate);
                this.cache(SUCCESSMESSAGE, successMessage);
                this.cache(ERRORMESSAGE, errorMessage);
                if(progress != null) {
                    progress.setComplete();
                }
            }
        }
    }
}
