/*
 * Drives the view and edit screen for one SAML identity provider: after a visibility and
 * view-right check it loads the provider by the samlIdentityProviderID parameter, or starts a
 * blank one when that ID is 0, then on postback applies the submitted fields and runs the SAVE,
 * EXPORT or IMPORT command. Imported metadata arrives as a cached string keyed by samlMetadataGUID
 * plus ".metadata", the same key pattern SAMLMetadataBean stores uploads under. The first,
 * non-postback request creates that GUID and seeds the entry with the provider's current XML.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.SAMLIdentityProviderSaveCommand;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderCertificate;
import com.dranotix.manager.core.db.SAMLIdentityProviderPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SAMLUtilities;
import com.dranotix.manager.core.util.SAMLVisibilityTester;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Backing bean for the <code>samlIdentityProviderProperties</code> screen.
 */
public class SAMLIdentityProviderPropertiesBean extends ScreenBean {
    /**
     * The unique key pertaining to this bean.
     */
    public static final String SCREEN_SETTING_KEY = "samlIdentityProviderProperties.";

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * The current SAMLIdentityProviderID.
     */
    private Long samlIdentityProviderID = 0L;

    /**
     * The current SAMLIdentityProvider.
     */
    private SAMLIdentityProvider samlIdentityProvider = null;

    /**
     * The samlMetadata GUID used as the cache key prefix for imported metadata.
     */
    private String samlMetadataGUID = null;

    /**
     * A tracking variable to determine whether the metadata changed.
     */
    private boolean metaDataChanged = false;


    /**
     * @see ScreenBean#processRequest()
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // Both SAML feature visibility and the view right are required; failing either aborts the
        // request with an exception instead of showing a message.
        if (!SAMLVisibilityTester.getInstance().isVisible(context) || !can(Rights.Right.SAML_IDENTITY_PROVIDER_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // Get the parameters that are critical to the page's loading, and the parameters that are important to the
        // page's editing.
        samlIdentityProviderID = getParameterAsLongObj("samlIdentityProviderID");

        // Any failure while loading, including the lookup by primary key, becomes a
        // ModelException, so the screen never renders without a provider.
        try (TNConnection connection = context.beginConnection()) {
            samlIdentityProvider = new SAMLIdentityProvider();

            // Load the current SAMLIdentityProvider if the samlIdentityProviderID is non-zero.
            // Otherwise, generate a new samlIdentityProvider.
            if (isNew()) {
                samlIdentityProvider = new SAMLIdentityProvider();
            } else {
                samlIdentityProvider = SAMLIdentityProviderPeer.retrieveByPK(samlIdentityProviderID, connection);
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }

        // Apply the submitted values only on a postback.
        if (isPostback()) {
            // Name and description are applied on every postback, whatever the command, so the
            // in-memory provider carries unsaved form edits.
            samlIdentityProvider.setName(getParameterAsString("name"));
            samlIdentityProvider.setDescription(getParameterAsString("description"));
            samlMetadataGUID = getParameterAsString("samlMetadataGUID");

            // The cached value is either the XML seeded on first load or a file stored by
            // SAMLMetadataBean under the same GUID. Only a non-empty value that differs from the
            // provider's XML replaces it and sets metaDataChanged, so an untouched entry gives
            // IMPORT nothing to do.
            String metadataXML = (String) Security.getCachedObject(context, samlMetadataGUID + ".metadata");
            if (StringUtils.isNotEmpty(metadataXML) && !samlIdentityProvider.getMetadataXML().equals(metadataXML)) {
                metaDataChanged = true;
                samlIdentityProvider.setMetadataXML(metadataXML);
            }

            if (isCommand("SAVE")) {
                // A new provider (ID 0) needs the create right and an existing one the update
                // right; canEdit applies the same test.
                if ((isNew() && can(Rights.Right.SAML_IDENTITY_PROVIDER_CREATE)) || (!isNew() && can(Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE))) {
                    try {
                        // On success the opener is refreshed and the dialog closed; on failure an
                        // error message is set and the dialog stays open.
                        new SAMLIdentityProviderSaveCommand(samlIdentityProvider, context).execute();

                        onloadPostOpener();
                        onloadClose();
                    } catch (ValidationException ex) {
                        setMessage(SEVERITY_ERROR, ex.getMessage(locale));
                    } catch (Exception ex) {
                        setMessage(SEVERITY_ERROR, ex.getMessage());
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("EXPORT")) {
                // Returns doExport's result at once, so the summary fields below are not populated
                // for an export.
                return doExport(SAMLIdentityProviderPropertiesBean.SCREEN_SETTING_KEY, ExportType.XML, (encoding, os) -> os.write(samlIdentityProvider.getMetadataXML().getBytes(encoding)));
            } else if (isCommand("IMPORT") && metaDataChanged) {
                try {
                    // This only updates the in-memory provider and flags the page changed; nothing
                    // is stored until SAVE. A ModelException here comes from setProviderDates and
                    // is reported as invalid metadata.
                    samlIdentityProvider.validate(context);
                    setProviderDates();
                    setChanged(true);
                } catch (ValidationException e){
                    setMessage(SEVERITY_ERROR,
                            rm.format("error.samlIdentityProvider.updateFailed", new Object[]{e.getMessage(locale)}));
                } catch (ModelException e){
                    setMessage(SEVERITY_ERROR,
                            rm.format("error.samlIdentityProvider.updateFailed",
                                    new Object[]{rm.getString("error.samlIdentityProvider.metadataXMLIsInvalid")}));
                }
            }
        } else {
            // The fresh GUID keys this screen's metadata cache entry, seeded with the current XML
            // so later postbacks compare against it.
            samlMetadataGUID = new GUIDGenerator().toString();
            Security.setCachedObject(context, samlMetadataGUID + ".metadata", samlIdentityProvider.getMetadataXML());
        }


        // Attempt to populate the extended fields.
        //
        // A failure here doesn't invalidate the page, which can still load, so it is ignored.
        try (TNConnection connection = context.beginConnection()) {
            samlIdentityProvider.populateSummaryFields(connection);
        } catch (Exception e) {
            // Ignored; the summary fields are optional.
        }

        return true;
    }

    /**
     * Stamps the provider as updated now and sets its valid-until date to the latest expiry among
     * the certificates read from its metadata: given two certificates, the one expiring later
     * wins. With no certificates the existing valid-until date stays. Any failure is wrapped in a
     * ModelException.
     */
    private void setProviderDates() throws ModelException{
        try {
            samlIdentityProvider.setUpdated(new Date());

            List<SAMLIdentityProviderCertificate> certificateList = SAMLUtilities.getCertificatesFromMetadata(samlIdentityProvider);

            Date validUntil = null;
            for (SAMLIdentityProviderCertificate certificate: certificateList) {
                Date certExpiry = certificate.getValidUntil();
                if (validUntil == null || certExpiry.after(validUntil)) {
                    validUntil = certExpiry;
                }
            }

            if (validUntil != null) {
                samlIdentityProvider.setValidUntil(validUntil);
            }
        } catch (Exception ex) {
            throw new ModelException("Could not determine Valid Until Date", ex);
        }
    }

    // PROPERTY METHODS (JAVADOC IMPLIED)

    public Long getSAMLIdentityProviderID() {
        return samlIdentityProviderID;
    }

    public SAMLIdentityProvider getSAMLIdentityProvider() {
        return samlIdentityProvider;
    }

    public String getSAMLMetadataGUID() {
        return samlMetadataGUID;
    }

    @Override
    public String getTitle(){
        return rm.format("sAMLIdentityProviderProperties.title", new Object[]{samlIdentityProvider.getName()});
    }

    public boolean isNew() {
        // An ID of 0 marks a provider that has not been saved yet.
        return samlIdentityProviderID.equals(0L);
    }

    public boolean canEdit() {
        return (isNew() && can(Rights.Right.SAML_IDENTITY_PROVIDER_CREATE)) || (!isNew() && can(Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE));
    }

}
