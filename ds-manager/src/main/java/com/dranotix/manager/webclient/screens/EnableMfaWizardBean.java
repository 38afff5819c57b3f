/*
 * Drives a wizard that turns on time-based one-time-password sign-in for one administrator
 * account. Each request rebuilds its state from request parameters (account ID, generated secret,
 * cached QR image key, show-key flag), checks rights and loads the account. On a postback, BACK or
 * NEXTORFINISH moves the step. Moving to the QR step creates a random base32 secret once and
 * renders an otpauth URI as a QR image through the graph cache. Moving to the success step checks
 * the typed code against that secret and stores the secret only if the code is valid.
 * configureButtons then sets the buttons for the resulting step.
 */
package com.dranotix.manager.webclient.screens;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.images.Graph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.LocalTotpDataPeer;
import com.dranotix.manager.core.security.OtpGenerator;
import com.dranotix.manager.core.security.OtpValidationResponse;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.awt.Color;
import java.awt.Graphics2D;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EnableMfaWizardBean extends WizardModelBean {
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    public static final int QR_IMAGE_SIZE = 185;

    /**
     * Null until processRequest reads it from the request; also used by the rights check and both
     * account lookups.
     */
    Integer administratorID = null;

    /**
     * Carried between requests as the "sharedSecret" parameter; empty or null means no secret has
     * been generated yet.
     */
    String sharedSecret = "";
    String authCode = "";
    /**
     * Key returned by GraphCache.render for the QR image, carried between requests like the
     * secret.
     */
    String qrImageKey = "";
    boolean showSecretKey = false;

    /**
     * Step indexes compared with getStep() + 1, so their order must match the order the wizard
     * steps through.
     */
    public static final int SCREEN_LANDING = 0;
    public static final int SCREEN_QR = 1;
    public static final int SCREEN_AUTH_CODES = 2;
    public static final int SCREEN_SUCCESS = 3;
    public static final int SCREEN_CLOSE = 4;

    @Override
    public boolean processRequest() throws ModelException {
        administratorID = getParameterAsInteger("administratorID");
        sharedSecret = getParameterAsString("sharedSecret");
        qrImageKey = getParameterAsString("qrImageKey");
        showSecretKey = getParameterAsBoolean("showSecretKey");
        Administrator administrator;

        // Access needs ADMINISTRATOR_UPDATE or a request for the signed-in user's own ID. A
        // missing administratorID never equals the user's ID. Returning true after setting the
        // message still renders the page, but with no step change.
        if (!can(Rights.Right.ADMINISTRATOR_UPDATE) && !context.getUserInfo().getID().equals(administratorID)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        try {
            try (
                TNConnection connection = context.beginConnection()
            )
            {
                // Retrieve the user account and reject externally managed accounts.
                administrator = AdministratorPeer.retrieveByPK(administratorID, connection);
                if (administrator.isExternal()) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    return true;
                }
            }
        } catch (SQLException ex) {
            // A lookup failure ends the request with a generic message; the wizard does not run
            // without the account.
            log.error("Failed to load administrator: ", ex);
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            return true;
        }

        // Only a postback can move the wizard; a first load just renders the current step.
        if (isPostback()) {

            parseParameters();

            if (isCommand("BACK")) {
                back();
            } else if (isCommand("NEXTORFINISH")) {
                try {
                    // The step being moved to, for example landing (0) plus one gives the QR step
                    // (1).
                    int willShow = getStep() + 1;

                    if (willShow == SCREEN_QR) {
                        //generate random secret key if we haven't already generated one
                        if (sharedSecret == null || sharedSecret.length() == 0) {
                            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                            // 20 bytes give 160 random bits, which standard base32 writes as 32
                            // characters.
                            byte [] randomData = new byte[20];
                            sr.nextBytes(randomData);
                            sharedSecret = OtpGenerator.base32Encode(randomData);

                            String userName = administrator.getUsername();
                            // Example: user "ops" in a tenant named "east" becomes "ops@east"; an
                            // empty tenant name leaves the user name unchanged.
                            if (!context.getTenantInfo().isT0()) {
                                //Outside the primary tenant, the tenant name is appended to the user name.
                                String tenantName = context.getTenantInfo().getTenantName();
                                if (tenantName.length() > 0) {
                                    userName = userName + "@"+tenantName;
                                }
                            }

                            // Rendered before next(), so a failure here skips next() and the
                            // wizard stays on the landing step.
                            generateQrImage(userName, sharedSecret);
                        }
                        next();
                    }
                    if (willShow == SCREEN_AUTH_CODES) {
                        next();
                    }
                    else if (willShow == SCREEN_SUCCESS) {
                        // Kept in the field so the code the user typed can be shown again after a
                        // failed check.
                        authCode = getParameterAsString("authCode");
                        // Validation and storage both use the raw secret bytes, not the base32
                        // text.
                        byte[] sharedSecretBytes = OtpGenerator.base32Decode(sharedSecret);
                        // The response also carries the matching counter, which is stored with the
                        // secret below.
                        OtpValidationResponse otpReponse = OtpGenerator.validateTotp(authCode, sharedSecretBytes, 6, 10, 0L);

                        // Throwing skips next(), so the user stays on the code step; the catch
                        // below shows the localized message.
                        if (!otpReponse.isValid()) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "enableMfaWizard.authCodeInvalid"));
                        } else {
                            try {
                                try (
                                    TNTransaction transaction = context.beginTransaction()
                                )
                                {
                                    // Retrieve the user account and save MFA settings.
                                    administrator = AdministratorPeer.retrieveByPK(administratorID, transaction);
                                    LocalTotpDataPeer.enableMfaAndStoreSecret(administrator, sharedSecretBytes, otpReponse.getTotpCounter(), transaction);
                                    administrator.auditUpdated(transaction);
                                    context.commit(transaction);
                                }
                            } catch (Exception ex) {
                                log.error("Failed to save MFA setting for administrator " + administratorID, ex);
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                                // On save failure the method returns at once with the current
                                // step's buttons, skipping next(), so the user can retry the code.
                                return configureButtons(getStep());
                            }

                            next();
                        }

                    } else if (willShow == SCREEN_CLOSE) {
                        // The wizard does not advance past success; this branch instead sets up
                        // the opener notifications and closes the dialog.
                        onloadPostOpenerOpener();
                        onloadPostOpener();
                        onloadClose();
                    }
                } catch (ValidationException ve) {
                    // Validation errors show their localized text; any other failure is logged and
                    // shown as a generic message.
                    setMessage(ScreenBean.Severity.ERROR, ve.getMessage(locale));
                } catch (Exception ex) {
                    log.error("Failed to enable MFA: ", ex);
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                }
            }
        }

        // Buttons are set from the step reached after any move made above.
        return configureButtons(getStep());
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Integer getAdministratorID() {
        return administratorID;
    }

    public String getQrImageKey() {
        return qrImageKey;
    }

    public boolean getShowSecretKey() {
        return showSecretKey;
    }

    /**
     * Maps a step index to a button setup. SCREEN_CLOSE and any other index leave the buttons
     * unchanged. It always returns true, so callers can return it as the processRequest result.
     */
    private boolean configureButtons(int buttonsForScreen) {
        if (buttonsForScreen == SCREEN_LANDING) {
            setButtonState(0,1,1);
        } else if (buttonsForScreen == SCREEN_QR) {
            setButtonState(1,1,1);
        } else if (buttonsForScreen == SCREEN_AUTH_CODES) {
            setButtonState(1,3,1);
        } else if (buttonsForScreen == SCREEN_SUCCESS) {
            setButtonStateClose();
        }

        return true;
    }

    private void generateQrImage(String accountName, String secret) throws Exception {
        // Example: "ops@east" becomes "ops%40east". URLEncoder uses form encoding and turns spaces
        // into "+", which the next line replaces with "%20" for use inside a URI.
        accountName = URLEncoder.encode(accountName,"UTF-8");  // URL Encode
        accountName = accountName.replaceAll("\\+", "%20"); // Encode spaces as %20 instead of "+"

        String issuer = URLEncoder.encode(rm.getString("enableMfaWizard.appName"),"UTF-8");
        issuer = issuer.replaceAll("\\+", "%20");

        String otpUrl = "otpauth://totp/" +accountName +"?secret=" +secret  + "&issuer=" + issuer;
        // The secret is used as the graph key. The key GraphCache.render returns is kept so later
        // requests can refer to the rendered image.
        QRGraph qrGraph = new QRGraph(secret, locale, otpUrl);
        qrImageKey = GraphCache.render(qrGraph, context);
    }

    /**
     * Graph subclass that draws a square QR code of a given string; its key, width and height are
     * fields inherited from Graph.
     */
    static class QRGraph extends Graph
    {
        private static final long serialVersionUID = 1L;

        private String toEncode = "";

        public QRGraph(String key, Locale locale, String toEncode)
        {
            super(locale);
            this.key = key;
            this.toEncode = toEncode;
            // Square image, QR_IMAGE_SIZE pixels on each side.
            width = QR_IMAGE_SIZE;
            height = QR_IMAGE_SIZE;
        }

        protected void render(Graphics2D g2) throws Exception
        {
            QRCodeWriter qrWriter = new QRCodeWriter();
            Map<EncodeHintType, Object> hintMap = new HashMap<>();
            // Level H is the highest QR error correction, recovering about 30 percent of damaged
            // modules.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Requesting the graph's size makes ZXing scale the modules so the matrix has at least
            // that many cells per side; the loop below can then draw one pixel per cell.
            BitMatrix bitMatrix = qrWriter.encode(toEncode, BarcodeFormat.QR_CODE, this.getWidth(), this.getHeight(), hintMap);

            int matrixWidth = bitMatrix.getWidth();
            int matrixHeight = bitMatrix.getHeight();

            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, matrixWidth, matrixWidth);
            g2.setColor(Color.BLACK);

            // i is the x coordinate and j the y coordinate; each set cell is painted as a single
            // black pixel.
            for (int i = 0; i < matrixWidth; i++) {
                for (int j = 0; j < matrixHeight; j++) {
                    if (bitMatrix.get(i, j)) {
                        //(x,y,width, height)
                        g2.fillRect(i, j, 1, 1);
                    }
                }
            }
        }

        /**
         * Beyond Graph's own equality, two QR graphs are equal only if they encode the same text.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (!super.equals(obj))
            {
                return false;
            }
            if (!(obj instanceof QRGraph))
            {
                return false;
            }
            return toEncode.equals(((QRGraph)obj).toEncode);
        }
    }
}
