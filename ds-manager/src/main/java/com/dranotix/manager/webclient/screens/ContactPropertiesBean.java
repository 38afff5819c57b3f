/*
 * Backs a dialog that shows, creates and edits a contact. processRequest checks the view right,
 * reads contactID (0 means new) and loads the current contact. A postback then reads the form and,
 * on SAVE, checks name uniqueness and saves with an audit entry in one transaction. A first load
 * instead fills the fields from the stored contact or from defaults. Finally it loads the
 * administrator role list unless the dialog is closing and sets an info message for directory
 * contacts. The fields carry state between these steps and feed the getters the page reads.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;
import java.util.Locale;

public class ContactPropertiesBean extends ScreenBean {
	
	/**
	 * 0 marks a new contact, which is what isNew tests.
	 */
	private Integer contactID = 0;
	private String name = "";
	private String description = "";
	private String phoneNumber = "";
	private String mobileNumber = "";
	private String pagerNumber = "";
	private String emailAddress = "";
	/**
	 * Held as "language_country", e.g. "en_US", and split back into its two parts on save.
	 */
	private String localeString = null;
	
	/**
	 * Stays 0 on a new contact when the user lacks the update right.
	 */
	private Integer administratorRoleID = 0;
	private boolean enableReportPDFPassword = false;
	private String reportPDFPassword = "";
	
	/**
	 * Loaded at most once per request, either during SAVE or in the final loading block.
	 */
	private List<AdministratorRole> administratorRoles = null;
	
	private Contact currentContact = null;
	
	public static final int DIALOG_DEFAULT_WIDTH = 490;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;

	public boolean processRequest() throws ModelException, AuthenticationException {
		if(!can(Rights.Right.CONTACT_VIEW)) {
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		}
		
		// Read first because isNew, and therefore whether to load from the database, depends on
		// it.
		contactID = getParameterAsInteger("contactID");
		
		try {
			// A blank Contact stands in for new contacts so isDirectory and the directory check
			// below can always be called.
			currentContact = new Contact();
			if (!isNew()) {
				TNConnection con = null;
				try {
					con = context.beginConnection();
					currentContact = ContactPeer.retrieveByPK(contactID, con);
				} finally {
					context.close(con);
				}
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}
		
		if (isPostback()) {
			contactID = getParameterAsInteger("contactID");
			description = getParameterAsString("description");
			
			localeString = getParameterAsString("locale");

			// Report PDF password
			enableReportPDFPassword = getParameterAsBoolean("enableReportPDFPassword");
			reportPDFPassword = getParameterAsString("reportPDFPassword");

			// Directory fields
			if (currentContact.isDirectoryContact()) {
				// Like read-only, but ignore any new values
				name = currentContact.getName();
				phoneNumber = currentContact.getPhoneNumber();
				mobileNumber = currentContact.getMobileNumber();
				pagerNumber = currentContact.getPagerNumber();
				emailAddress = currentContact.getEmailAddress();
			} else {
				// Read user entered values
				name = getParameterAsString("name");
				phoneNumber = getParameterAsString("phoneNumber");
				mobileNumber = getParameterAsString("mobileNumber");
				pagerNumber = getParameterAsString("pagerNumber");
				emailAddress = getParameterAsString("emailAddress");
			}

			// If cannot update, then on new, keep the ZERO admin role ID; otherwise, force to current admin role ID
			if (!can(Rights.Right.CONTACT_UPDATE)) {
				if (!isNew()) {
					administratorRoleID = currentContact.getAdministratorRoleID();
				}
			} else {
				administratorRoleID = getParameterAsInteger("administratorRoleID");
			}
			// A freshly created role overrides whatever role ID the form or the rights rule
			// produced, using the command argument as the new ID.
			if (isCommand("ADMINISTRATOR_ROLE_CREATED")) {
				administratorRoleID = getArgumentsAsInteger();
			}
			

			if (isCommand("SAVE")) {
				// Creating needs the create right and editing needs the update right; otherwise an
				// error message is set and nothing is saved.
				if ((isNew() && can(Rights.Right.CONTACT_CREATE)) 
						|| (!isNew() && can(Rights.Right.CONTACT_UPDATE))) {
					
					TNTransaction connection = null;
					try {
						connection = context.beginTransaction();
						
						// Check for unique name
						Criteria crit = new Criteria();
						crit.where("Name", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, name);
						if (!isNew()) {
							crit.where(Where.AND, new Where("ContactID", Where.NOT_EQUAL, Types.INTEGER, contactID));
						}
						if (ContactPeer.doCount(crit, connection) > 0) {
							setMessage(Severity.WARNING, rm.getString("error.contactNameInUse"));
						} else {

							Contact contact;
							if (isNew()) {
								contact = new Contact();
							} else {
								// Re-read inside the transaction instead of reusing
								// currentContact.
								contact = ContactPeer.retrieveByPK(contactID, connection);
							}
							contact.setName(name);
							contact.setDescription(description);
							contact.setPhoneNumber(phoneNumber);
							contact.setMobileNumber(mobileNumber);
							contact.setPagerNumber(pagerNumber);
							contact.setEmailAddress(emailAddress);
							
							contact.setAdministratorRoleID(administratorRoleID);
							
							contact.setEnableReportPDFPassword(enableReportPDFPassword);
							if (enableReportPDFPassword) {
								// An empty password field keeps the stored password, so leaving it
								// blank means unchanged.
								if (reportPDFPassword.length() == 0) {
									reportPDFPassword = contact.getReportPDFPassword();
								}
								contact.setReportPDFPassword(reportPDFPassword);
							} else {
								// Turning the option off clears the stored password.
								contact.setReportPDFPassword("");
							}
							
							// For example, "en_US" gives language "en" and country "US"; the
							// contact is only changed when either part differs.
							String[] localeArray = localeString.split("_");
							String newLanguage = localeArray[0];
							String newCountry = localeArray[1];
							if (!(newLanguage.equals(contact.getLanguage())) || (!newCountry.equals(contact.getCountry()))) {
								if (log.isDebugEnabled()) {
									log.debug("Contact (" + contactID + ") switching to " + newLanguage + "_" + newCountry);
								}
								contact.setLanguage(newLanguage);
								contact.setCountry(newCountry);
							}
							
							if (administratorRoles == null) {
								administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection);
							}
							// A ValidationException here skips save and commit and is shown to the
							// user as an error.
							contact.validate(administratorRoles);
							contact.save(connection);
							if (isNew()) {
								contact.auditCreated(connection);
							} else {
								contact.auditUpdated(connection);
							}
							context.commit(connection);

							// Update the list in the opener
							onloadPostOpener();
							
							// check if exiting dialog
							if ("CLOSE".equals(getArgumentsAsString())) {
								onloadClose();
							} else {
								setChanged(false);
							}							
						}
					} catch (ValidationException ex) {
						setMessage(Severity.ERROR, ex.getMessage(rm.getLocale()));
					} catch (Exception e) {
						// A constraint violation from the database gets the same name-in-use
						// warning as the count check above.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
							setMessage(Severity.WARNING, rm.getString("error.contactNameInUse"));
						} else {
							log.error("Unable to save: ", e);
							if (isNew()) {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
							} else {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
							}							
						}
					} finally {
						// Runs on every path out of the try, so a transaction left uncommitted by
						// the name-in-use branch or an exception is rolled back.
						context.rollback(connection);
					}
					
				} else {
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
			}
		} else {
			// First load, not a postback: fields come from defaults or from the stored contact.
			TNConnection con = null;
			try {
				con = context.beginConnection();
				contactID = getParameterAsInteger("contactID");
				if (isNew()) {
					// The default name is made unique starting from a localized base name, and the
					// locale defaults to the context's.
					name = ContactPeer.getUniqueName(rm.getString("contactProperties.new.name"), con);
					Locale defaultLocale = context.getDefaultLocale();
					localeString = defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
				} else {
					Contact contact = ContactPeer.retrieveByPK(contactID, con);
					name = contact.getName();
					description = contact.getDescription();

					phoneNumber = contact.getPhoneNumber();
					mobileNumber = contact.getMobileNumber();
					pagerNumber = contact.getPagerNumber();
					emailAddress = contact.getEmailAddress();
					localeString = contact.getLanguage() + "_" + contact.getCountry();
					administratorRoleID = contact.getAdministratorRoleID();
					enableReportPDFPassword = contact.getEnableReportPDFPassword();
					if (enableReportPDFPassword) {
						// Users without the update right see a mask instead of the stored
						// password.
						if (!can()) {
							reportPDFPassword = "********";
						} else {
							reportPDFPassword = contact.getReportPDFPassword();
						}
					}
				}

			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			} finally {
				context.close(con);
			}
		}

		
		TNConnection con = null;
		try {
			con = context.beginConnection();
	
			// The role list is not loaded when the dialog is closing.
			if (!isClosing()) {
				if (administratorRoles == null) {
					administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(con);
				}
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(con);
		}
		
		// Message
		if (getMessageText().length() == 0) {
			if (isDirectory()) {
				setMessage(Severity.INFO, rm.getString("contactProperties.isSynchronized"));
			}
		}
		
		return true;
	}
	
	/**
	 * Shorthand for the contact update right, also used to decide whether the password is masked.
	 */
	public boolean can() {
		return can(Rights.Right.CONTACT_UPDATE);
	}
	
	public Integer getContactID() {
		return this.contactID;
	}
	
	public String getEmailAddress() {
		return this.emailAddress;
	}

	public String getMobileNumber() {
		return this.mobileNumber;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getPagerNumber() {
		return this.pagerNumber;
	}
	
	public String getPhoneNumber() {
		return this.phoneNumber;
	}
	
	public String getAdministratorRoleID() {
		return String.valueOf(this.administratorRoleID);
	}

	public boolean isDirectory() {
		return currentContact.isDirectoryContact();
	}

	public boolean getEnableReportPDFPassword() {
		return enableReportPDFPassword;
	}
	public String getReportPDFPassword() {
		return reportPDFPassword;
	}

	public String getLocale() {
		return localeString;
	}
	
	public List<AdministratorRole> getAdministratorRoles() {
		return this.administratorRoles;
	}

	public String getTitle() {
		return rm.format("contactProperties.title", new Object[] {name});
	}

	public boolean isNew() {
		return contactID.equals(0);
	}
	
	public String getLanguageOptions() {
		return LocaleUtilities.getLocaleOptions(getLocale());
	}

	public boolean isSingleUser() {
		return ManagerGlobals.isSingleUser();
	}
	
}
