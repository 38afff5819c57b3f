/*
 * Serves the contact endpoints by translating between the API Contact object and the database
 * Contact record. Each handler first reads the caller's UserContext from the request attribute
 * "com.pelsavio.ds.api.UserContext". Search builds a query from the filter, selects rows,
 * post-filters them, fills summary fields and converts each row. Create and modify both go through
 * save, which copies only the fields the caller set and runs a save command. Describe and modify
 * load the record through get, which turns a missing row into NotFoundException. Delete runs a
 * delete command and treats a missing row as success.
 */
package com.pelsavio.ds.api.base.contact.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ContactDeleteCommand;
import com.dranotix.manager.core.command.ContactSaveCommand;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.contact.contract.IContactAPI;
import com.pelsavio.ds.api.base.contact.objects.Contacts;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ContactAPI
extends API<Integer>
implements IContactAPI {
    /**
     * Passes the contact table to the base class, then registers each filterable field as a pair:
     * the name used in a SearchFilter and the contact field it is matched against. For example,
     * "roleID" is matched against AdministratorRoleID, and the method chosen sets whether a field
     * is compared as a string, a number or a boolean.
     */
    public ContactAPI() {
        super(Contact.getSchemaTableStatic());
        this.addStringSearchColumn("name", "Name");
        this.addStringSearchColumn("description", "Description");
        this.addStringSearchColumn("phoneNumber", "PhoneNumber");
        this.addStringSearchColumn("mobileNumber", "MobileNumber");
        this.addStringSearchColumn("pagerNumber", "PagerNumber");
        this.addStringSearchColumn("emailAddress", "EmailAddress");
        this.addNumericSearchColumn("roleID", "AdministratorRoleID");
        this.addBooleanSearchColumn("reportPDFPasswordEnabled", "EnableReportPDFPassword");
    }
    @Override
    public Contacts listContacts(HttpServletRequest request) throws Exception {
        // Listing is a search with a null filter, so getFilteredCriteria and filterPostProcess
        // must handle null as "no filtering".
        return this.searchContacts(request, null);
    }
    @Override
    public Contacts searchContacts(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Try-with-resources closes the connection after the return value is built, and also when
        // any step throws.
        try (TNConnection connection = context.beginConnection();){
            Criteria criteria = this.getFilteredCriteria(searchFilter, context);
            List<Contact> dbContacts = ContactPeer.doSelect(criteria, connection);
            // This count is taken before post-filtering, while ResponseItemCount is set after it.
            // If 10 rows are selected and post-processing removes 3, the attributes are 10 and 7.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbContacts.size());
            // Runs before summary fields are filled and before conversion, so rows it removes are
            // never populated or returned. The raw List cast lets the list of database records be
            // passed to the generic base method.
            this.filterPostProcess(searchFilter, (List)dbContacts);
            ContactPeer.populateSummaryFields(dbContacts, context);
            Contacts responseList = new Contacts();
            for (Contact dbContact : dbContacts) {
                responseList.add(this.convert(dbContact));
            }
            request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
            return responseList;
        }
    }
    @Override
    public com.pelsavio.ds.api.base.contact.objects.Contact describeContact(HttpServletRequest request, Integer contactID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // get throws NotFoundException for a null or unknown ID, so this call either converts a
        // loaded record or fails with 404.
        return this.convert(this.get(contactID, context));
    }
    @Override
    public com.pelsavio.ds.api.base.contact.objects.Contact createContact(HttpServletRequest request, com.pelsavio.ds.api.base.contact.objects.Contact requestContact) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing body is rejected before any database record is created.
        if (requestContact == null) {
            throw new BadRequestException();
        }
        // A fresh record is handed to save, so any field the caller leaves null keeps the record's
        // default.
        return this.save(new Contact(), requestContact, context);
    }
    @Override
    public com.pelsavio.ds.api.base.contact.objects.Contact modifyContact(HttpServletRequest request, Integer contactID, com.pelsavio.ds.api.base.contact.objects.Contact requestContact) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestContact == null) {
            throw new BadRequestException();
        }
        // The existing record is loaded first, so an unknown ID fails with NotFoundException
        // before any field is changed. save then overwrites only the fields that were sent.
        Contact dbContact = this.get(contactID, context);
        return this.save(dbContact, requestContact, context);
    }
    @Override
    public void deleteContact(HttpServletRequest request, Integer contactID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null ID gives BadRequestException here, whereas get answers a null ID with
        // NotFoundException.
        if (contactID == null) {
            throw new BadRequestException();
        }
        ContactDeleteCommand command = new ContactDeleteCommand(contactID, context);
        // A not-found failure is swallowed, so deleting an ID that does not exist returns
        // normally. Any other SQLException is rethrown unchanged, and exceptions not caught here
        // pass straight through.
        try {
            command.execute();
        }
        catch (ObjectNotFoundSQLException objectNotFoundSQLException) {
        }
        catch (SQLException sQLException) {
            throw sQLException;
        }
    }
    /**
     * Opens its own connection, loads the row by primary key and fills its summary fields from the
     * core resource manager before the connection closes. A missing row is reported as
     * NotFoundException.
     */
    private Contact get(Integer contactID, Context context) throws SQLException {
        if (contactID == null) {
            throw new NotFoundException();
        }
        try (TNConnection connection = context.beginConnection();){
            Contact dbContact = ContactPeer.retrieveByPK(contactID, connection);
            dbContact.populateSummaryFields(ManagerGlobals.getCoreRM(connection));
            return dbContact;
        }
        catch (ObjectNotFoundSQLException objectNotFoundSQLException) {
            throw new NotFoundException(objectNotFoundSQLException);
        }
    }
    /**
     * Applies patch semantics: each setter runs only when the request value is non-null, so
     * omitted fields are left untouched. The record is persisted only once every field has been
     * applied.
     */
    private com.pelsavio.ds.api.base.contact.objects.Contact save(Contact dbContact, com.pelsavio.ds.api.base.contact.objects.Contact contactUpdater, Context context) throws Exception {
        if (contactUpdater.getName() != null) {
            dbContact.setName(contactUpdater.getName());
        }
        if (contactUpdater.getDescription() != null) {
            dbContact.setDescription(contactUpdater.getDescription());
        }
        if (contactUpdater.getPhoneNumber() != null) {
            dbContact.setPhoneNumber(contactUpdater.getPhoneNumber());
        }
        if (contactUpdater.getMobileNumber() != null) {
            dbContact.setMobileNumber(contactUpdater.getMobileNumber());
        }
        if (contactUpdater.getPagerNumber() != null) {
            dbContact.setPagerNumber(contactUpdater.getPagerNumber());
        }
        if (contactUpdater.getEmailAddress() != null) {
            dbContact.setEmailAddress(contactUpdater.getEmailAddress());
        }
        if (contactUpdater.getRoleID() != null) {
            dbContact.setAdministratorRoleID(contactUpdater.getRoleID());
        }
        // If the flag is true, a password is required; {reportPDFPasswordEnabled: true} with no
        // password throws ValidationException before the save command runs, so nothing is stored.
        // If the flag is false, the stored password is overwritten even when one was sent. A null
        // flag leaves both the flag and the password as they were.
        if (contactUpdater.isReportPDFPasswordEnabled() != null) {
            if (contactUpdater.isReportPDFPasswordEnabled()) {
                dbContact.setEnableReportPDFPassword(true);
                if (contactUpdater.getReportPDFPassword() == null) {
                    throw new ValidationException(PlatformResources.ERROR_MISSING_REPORT_PDF_PASSWORD);
                }
                dbContact.setReportPDFPassword(contactUpdater.getReportPDFPassword());
            } else {
                dbContact.setEnableReportPDFPassword(false);
                dbContact.setReportPDFPassword("");
            }
        }
        if (contactUpdater.getLocale() != null) {
            // The locale string is parsed once, and its country and language are stored in two
            // separate fields.
            Locale locale = LocaleUtilities.parseLocale(contactUpdater.getLocale().getLocaleString());
            dbContact.setCountry(locale.getCountry());
            dbContact.setLanguage(locale.getLanguage());
        }
        try {
            // An AuthorizationException from the save command becomes ForbiddenException, matching
            // the 403 the contract declares. Any other exception propagates unchanged.
            new ContactSaveCommand(dbContact, context).execute();
        }
        catch (AuthorizationException ex) {
            throw new ForbiddenException();
        }
        // The response is built from the record after the command ran, so it shows the stored
        // state rather than echoing the request.
        return this.convert(dbContact);
    }
    private com.pelsavio.ds.api.base.contact.objects.Contact convert(Contact contact) {
        // Copies the enabled flag but never the PDF password itself, so a response never reveals
        // it. The stored locale is turned back into the API enum through its language tag.
        return new com.pelsavio.ds.api.base.contact.objects.Contact().withID(contact.getContactID()).withName(contact.getName()).withDescription(contact.getDescription()).withRoleID(contact.getAdministratorRoleID()).withLocale(com.pelsavio.ds.api.base.common.enums.Locale.forLocaleString(contact.getLocale().toLanguageTag())).withPhoneNumber(contact.getPhoneNumber()).withMobileNumber(contact.getMobileNumber()).withPagerNumber(contact.getPagerNumber()).withEmailAddress(contact.getEmailAddress()).withReportPDFPasswordEnabled(contact.getEnableReportPDFPassword());
    }
}
