/*
 * Runs a two-step wizard that creates a SAML identity provider: step 0 takes a metadata file
 * upload, step 1 takes the name, description and a choice to open the roles page afterwards. The
 * uploaded XML is held in the context cache under one fixed key between requests; each postback
 * revalidates it to refresh the entity ID returned by getEntityID, and a first, non-postback
 * request clears it. processMetadata reads and checks the upload, validate runs the model's checks
 * on an unsaved provider, and saveData does the full validation and saves through
 * SAMLIdentityProviderSaveCommand. The whole wizard requires the create right.
 */
package com.dranotix.manager.webclient.screens;

import com.amazonaws.util.IOUtils;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SAMLIdentityProviderSaveCommand;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Controller bean for the {@code samlIdentityProviderWizard} screen.
 */
public class SAMLIdentityProviderWizardBean extends WizardModelBean {

    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    public static final int STEP_METADATA = 0;
    public static final int STEP_NAME = 1;

    private static final String SAML_METADATA_XML_CACHE_KEY = "saml.metadataXML";

    /**
     * Message for a required field left blank; it is built once per bean by the initializer and
     * given the field label as a format argument when thrown.
     */
    private Resource missingInput;
    {
        missingInput = new Resource(CoreNamespace.CNS, "samlIdentityProviderWizard.error.missingInput");
    }

    private String name;
    private String description;
    private String entityID;
    private boolean openRoles;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRequest() throws ModelException {

        // Without the create right only an error message is set; step handling and button state
        // are skipped.
        if (!Security.can(context, Rights.Right.SAML_IDENTITY_PROVIDER_CREATE)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }
        if (isPostback()) {
            try {
                // A cached XML that no longer validates is removed, so the user has to upload
                // again.
                String metadataXML = (String) Security.getCachedObject(context, SAML_METADATA_XML_CACHE_KEY);
                if (metadataXML != null) {
                    entityID = validate(metadataXML, false).getEntityID();
                }
            } catch (ValidationException e) {
                Security.removeCachedObject(context, SAML_METADATA_XML_CACHE_KEY);
                setMessage(ScreenBean.Severity.ERROR, e.getMessage(locale));
                return true;
            }

            name = getParameterAsString("name");
            description = getParameterAsString("description");
            openRoles = getParameterAsBoolean("openRoles");
            // The step comes from the form; any value other than 0 or 1 falls back to the metadata
            // step.
            setStep(getParameterAsInt("step"));

            switch (getStep()) {
                case STEP_METADATA:
                case STEP_NAME:
                    break;
                default:
                    setStep(STEP_METADATA);
            }

            // BACK keeps the cached metadata, so processMetadata later lets the user continue from
            // step 0 without uploading again.
            if (isCommand("BACK")) {
                switch (getStep()) {
                    case STEP_METADATA:
                        break;
                    default:
                        setStep(STEP_METADATA);
                }
            } else if (isCommand("CANCEL")) {
                onloadClose();
            } else if (isCommand("NEXTORFINISH")) {
                try {
                    switch (getStep()) {
                        case STEP_METADATA:
                            // The step advances only if processMetadata did not throw; a bad
                            // upload keeps the user on step 0 with the error shown.
                            processMetadata();
                            setStep(STEP_NAME);
                            break;
                        case STEP_NAME:
                            if (StringUtils.isEmpty(name)) {
                                throw new ValidationException(missingInput.setFormatObjects(new Object[] { rm.getString("samlIdentityProviderWizard.name") }));
                            }
                            // The cache entry is removed only after a successful save, so a failed
                            // save keeps the metadata for another try.
                            saveData();
                            Security.removeCachedObject(context, SAML_METADATA_XML_CACHE_KEY);
                            // With openRoles the administration menu preference is set to "roles"
                            // and the opener forwarded to the roles section; otherwise the opener
                            // is just refreshed. Either way the dialog closes.
                            if (openRoles) {
                                setAdministratorSettingAsString(new AdminSettingKey(CoreNamespace.CNS,
                                                 "menu.preference." + MenuLevel.ADMINISTRATION_INDEX.toString()),
                                                 "roles");
                                onloadForwardOpenerTo("Application.screen?#administration_roles");
                            } else {
                                onloadPostOpener();
                            }
                            onloadClose();
                            break;
                        default:
                            setStep(STEP_METADATA);
                    }
                } catch (ValidationException ex) {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                } catch (Exception ex) {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
                }
            }
        } else {
            Security.removeCachedObject(context, SAML_METADATA_XML_CACHE_KEY);
        }

        if (getStep() == STEP_METADATA) {
            // The middle value at the name step depends on the create right, 3 with it and 2
            // without.
            setButtonState(0, 1, 1);
        } else if (getStep() == STEP_NAME) {
            setButtonState(1,
                    Security.can(context, Rights.Right.SAML_IDENTITY_PROVIDER_CREATE) ? 3 : 2,
                    1);

        }
        return true;
    }

    /**
     * Takes the first uploaded file into the cache. An empty file list, or a first item with an
     * empty name, counts as no upload: accepted when metadata is already cached, as after BACK,
     * and rejected otherwise.
     */
    private void processMetadata() throws ValidationException {
        List<FileItem> fileItemList = getFileItems();

        if (fileItemList.isEmpty()) {
            if (Security.getCachedObject(context, SAML_METADATA_XML_CACHE_KEY) == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "samlMetadata.error.noFileSelected"));
            }
            return;
        }

        FileItem fileItem = fileItemList.get(0);
        if (fileItem.getName().isEmpty()) {
            if (Security.getCachedObject(context, SAML_METADATA_XML_CACHE_KEY) == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "samlMetadata.error.noFileSelected"));
            }
            return;
        }

        // The upload's byte size is checked against the size the tenant's database reports for the
        // METADATAXML column, and that limit is put in the message.
        if (fileItem.getSize() > SAMLIdentityProvider.METADATAXML.getSize(Persistence1.getDBInstance(context.getTenantInfo()))) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlIdentityProvider.metadataXMLTooLong",
                                                            new Object[]{Integer.valueOf(SAMLIdentityProvider.METADATAXML.getSize(Persistence1.getDBInstance(context.getTenantInfo())))}));
        }
        try {
             ByteArrayOutputStream out = new ByteArrayOutputStream();
            // BOMInputStream drops a leading byte-order mark before the bytes are decoded as
            // UTF-8, so the string begins with the XML itself.
            try (InputStream in = new BOMInputStream(fileItem.getInputStream())) {
                IOUtils.copy(in, out);
            }
            String metadataXML = out.toString("UTF-8");
            // The XML is cached only after it validates, so a bad file leaves any earlier cached
            // metadata in place.
            entityID = validate(metadataXML, false).getEntityID();
            Security.setCachedObject(context, SAML_METADATA_XML_CACHE_KEY, metadataXML);
        } catch (UnsupportedEncodingException e) {
            // This should never happen as UTF-8 should always be supported.
            throw new RuntimeException("Caught impossible exception", e);
        } catch (IOException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, ""));
        }
    }

    /**
     * Builds an unsaved provider from the XML and runs its validate. With full false the name is
     * fixed to "test", so only the metadata is judged before a name exists; with full true the
     * entered name and description are checked too.
     */
    private SAMLIdentityProvider validate(String metadataXML, boolean full) throws ValidationException {
        SAMLIdentityProvider identityProvider = new SAMLIdentityProvider();
        if (full) {
            identityProvider.setName(getName());
            identityProvider.setDescription(getDescription());
        } else {
            identityProvider.setName("test");
        }
        identityProvider.setMetadataXML(metadataXML);
        identityProvider.validate(context);
        return identityProvider;
    }

    /**
     * Validates fully and saves. Authorization failures become the rights message and other
     * unexpected failures the unable-to-save message, both as ValidationException so
     * processRequest shows localized text; an incoming ValidationException is rethrown unchanged
     * rather than wrapped.
     */
    private void saveData() throws ValidationException {
        SAMLIdentityProvider identityProvider = validate((String) Security.getCachedObject(context, SAML_METADATA_XML_CACHE_KEY), true);
        try {
            new SAMLIdentityProviderSaveCommand(identityProvider, context).execute();
        } catch (AuthorizationException e) {
            throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS, e);
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE, e);
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEntityID() {
        return entityID;
    }
}
