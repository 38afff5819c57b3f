/*
 * Saves a contact through ObjectSaveCommand, which gets CONTACT_CREATE and CONTACT_UPDATE as the
 * two rights to check. validate hands the contact the roles that
 * AdministratorRolePeer.getListOfEqualOrLesserRoles returns, so the contact's role is checked
 * against that list. audit records a create or an update, depending on the flag the base class
 * passes in.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.Contact;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a contact (CONTACT_CREATE for a new one, CONTACT_UPDATE otherwise); its role must be one the administrator may hand out.
 */
public class ContactSaveCommand extends ObjectSaveCommand<Contact> {

    public ContactSaveCommand(Contact contact, ILimitedContext context) {
        super(contact, Rights.Right.CONTACT_CREATE, Rights.Right.CONTACT_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate(AdministratorRolePeer.getListOfEqualOrLesserRoles(transaction));
    }

    @Override
    protected void audit(boolean created, TNTransaction transaction) throws Exception {
        if (created) {
            object.auditCreated(transaction);
        } else {
            object.auditUpdated(transaction);
        }
    }
}
