/*
 * Handles the SAML metadata upload dialog: on postback it reads the first uploaded file, strips
 * any byte-order mark, decodes it as UTF-8 and caches the text under the samlMetadataGUID request
 * parameter plus ".metadata", then closes. No XML validation happens here;
 * SAMLIdentityProviderPropertiesBean reads that key and validates on IMPORT.
 */
package com.dranotix.manager.webclient.screens;

import com.amazonaws.util.IOUtils;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Controller class for the {@code samlMetadata} screen.
 */
public class SAMLMetadataBean extends ModalBean {
    public static final int DIALOG_DEFAULT_WIDTH = 500;
    public static final int DIALOG_DEFAULT_HEIGHT = 180;
    public static final String SCREEN_SETTING_KEY = "SAMLMetadata.";

    private String samlMetadataGUID;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRequest() throws ModelException {

        // The GUID is read on every request, including the first, so the cache key always matches
        // the one the caller passed.
        samlMetadataGUID = getParameterAsString("samlMetadataGUID");

        if (isPostback()) {
            try {
                List<FileItem> fileItemList = getFileItems();
                // An empty file list or a first item with an empty name both mean no file was
                // chosen.
                if (fileItemList.isEmpty()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "samlMetadata.error.noFileSelected"));
                }
                FileItem fileItem = fileItemList.get(0);
                if (fileItem.getName().isEmpty()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "samlMetadata.error.noFileSelected"));
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (BOMInputStream in = new BOMInputStream(fileItem.getInputStream())) {
                    IOUtils.copy(in, out);
                }
                Security.setCachedObject(context, samlMetadataGUID + ".metadata", out.toString("UTF-8"));
                onloadClose();
            } catch (ValidationException ex) {
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
            } catch (Exception ex) {
                // Unexpected failures are logged in full while the user sees only a generic
                // message; the dialog stays open.
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }
        }
        return true;
    }

    public String getSAMLMetadataGUID() {
        return samlMetadataGUID;
    }
}
