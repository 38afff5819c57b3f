/*
 * Prepares the data for a support-case form. processRequest must run before any getter is read: it
 * fills every field from the signed-in administrator's record, hidden system settings and the EC2
 * instance metadata, and the getters then return those values unchanged. Contact details come from
 * the administrator, the subject and description start blank, and email is the default contact
 * method. The form's target address, organization id and per-field ids all come from hidden
 * settings read over one database connection. Any failure during loading is rethrown as a
 * ModelException.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.amazonaws.SdkClientException;
import com.amazonaws.util.EC2MetadataUtils;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.webclient.ModalBean;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.manager.core.salesforce.SalesforceCountries;

public class SalesforceSupportBean extends ModalBean {
	/**
	 * Values the contact-method field can take; processRequest selects the email value as the
	 * starting choice.
	 */
	public final static String CONTACT_METHOD_EMAIL = "Email";
	public final static String CONTACT_METHOD_PHONE = "Phone";

	private String adminName;
	private String adminEmail;
	private String adminPhone;
	private String contactMethod;
	private String subject;
	private String description;

	private String productCode;
	private String vmRegion;

	/**
	 * Target address, organization id and form field ids, all loaded from hidden system settings
	 * in processRequest and exposed by matching getters.
	 */
	private String salesforceURL;
	private String salesforceOrgID;
	private String salesforceProductNameFieldId;
	private String salesforceSourceIdFieldId;
	private String salesforceCaseSummaryFieldId;
	private String salesforceIssueCategoryFieldId;
	private String salesforceIssueSubcategoryFieldId;
	private String salesforceCountryFieldId;
	private String salesforcePreferredContactMethodFieldId;

    private String salesforceProductCodeFieldId;
    private String salesforceVMRegionFieldId;


	@Override
	public boolean processRequest() throws ModelException {
		try {
            try (final TNConnection cn = context.beginConnection()){
                // Looks up the administrator by the current user's id, so the form is prefilled
                // with the caller's own contact details.
                final Administrator currentAdmin = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), cn);

                // Line breaks are dropped so the name stays a single-line value.
                adminName = StringUtilities.dropNewLines(currentAdmin.getName());
                adminEmail = currentAdmin.getEmailAddress();
                adminPhone = currentAdmin.getPhoneNumber();
                // An empty phone number falls back to the mobile number, so a user with only a
                // mobile number still gets a phone value.
                if (adminPhone.isEmpty())
                    adminPhone = currentAdmin.getMobileNumber();
                // The form opens with email contact and a blank subject and description for the
                // user to fill in.
                contactMethod = CONTACT_METHOD_EMAIL;
                subject = "";
                description = "";

                productCode = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.productCode, cn);
                try {
                    // Region comes from the EC2 instance metadata; SdkClientException signals that
                    // the metadata could not be read.
                    vmRegion = EC2MetadataUtils.getEC2InstanceRegion();
                } catch (SdkClientException e) {
                    // Outside EC2 only developer mode falls back to a default region
                    if (!Globals.get().isDeveloperMode()) {
                        // The rethrown exception reaches the outer catch and is wrapped like any
                        // other failure.
                        throw e;
                    }
                    vmRegion = "us-east-1";
                }

				// Every setting is read through the same connection, which try-with-resources
				// closes whether loading finishes or throws.
				salesforceURL = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceWebToCaseURL2, cn);
                salesforceOrgID = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceWebToCaseOrgID, cn);
                salesforceProductNameFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceProductNameFieldId_AWS, cn);
                salesforceSourceIdFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceSourceIdFieldId_AWS, cn);
                salesforceCaseSummaryFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceCaseSummaryFieldId_AWS, cn);
                salesforceIssueCategoryFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceIssueCategoryFieldId_AWS, cn);
                salesforceIssueSubcategoryFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceIssueSubcategoryFieldId_AWS, cn);
                salesforceCountryFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceCountryFieldId_AWS, cn);
                salesforcePreferredContactMethodFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforcePreferredContactMethodFieldId_AWS, cn);

                salesforceProductCodeFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceProductCodeFieldId_AWS, cn);
                salesforceVMRegionFieldId = Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.salesforceVMRegionFieldId_AWS, cn);
            }
		} catch (Exception e) {
			// Connection, lookup, settings and region errors are all wrapped, so callers handle a
			// single ModelException type.
			throw new ModelException(e); 
		}
		// Success always returns true; failures leave through the exception instead.
		return true;
	}

	/**
	 * Built on each call from SalesforceCountries rather than stored in a field, so it needs no
	 * prior processRequest.
	 */
	public String[] getSalesforceCountries() {
		return SalesforceCountries.getCountryNames();
	}

	// Getter methods

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public String getContactMethod() {
		return contactMethod;
	}
	
	public String getAdminName() {
		return adminName;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public String getAdminPhone() {
		return adminPhone;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getVMRegion() {
		return vmRegion;
	}

	public String getSalesforceURL() {
		return salesforceURL;
	}

	public String getSalesforceOrgID() {
		return salesforceOrgID;
	}

	public String getSalesforceProductNameFieldId() {
		return salesforceProductNameFieldId;
	}

	public String getSalesforceSourceIdFieldId() {
		return salesforceSourceIdFieldId;
	}

	public String getSalesforceCaseSummaryFieldId() {
		return salesforceCaseSummaryFieldId;
	}

	public String getSalesforceIssueCategoryFieldId() {
		return salesforceIssueCategoryFieldId;
	}

	public String getSalesforceIssueSubcategoryFieldId() {
		return salesforceIssueSubcategoryFieldId;
	}

	public String getSalesforceCountryFieldId() {
		return salesforceCountryFieldId;
	}

	public String getSalesforcePreferredContactMethodFieldId() {
		return salesforcePreferredContactMethodFieldId;
	}

    public String getSalesforceProductCodeFieldId() {
		return salesforceProductCodeFieldId;
	}

    public String getSalesforceVMRegionFieldId() {
		return salesforceVMRegionFieldId;
	}

}
