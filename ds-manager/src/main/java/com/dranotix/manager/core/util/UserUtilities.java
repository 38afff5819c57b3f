/*
 * Reads the members of the chosen directory groups over LDAP and works out how the local
 * administrators and contacts must change to match them. preSync fills masterList (unique ID to
 * claiming group, directory entry and raw ID), then compares it with every stored administrator
 * and contact, filling the six insert, update and delete lists and the rename flags. doSync later
 * writes those lists within a caller's transaction, so preSync must run first on the same
 * instance. The public connection fields may be set before preSync; when serverAddress is still
 * null, they are all loaded from the directory.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.SSOGroup;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.UserSSOGroupComparator;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.crypto.Crypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.ldap.InitialLdapContext;

/**
 * Synchronizes administrators and contacts with the user groups of a directory: preSync reads
 * the members of the chosen groups and works out which accounts to add, change and remove (for a
 * preview); doSync applies that.
 * <p>
 * A group's sync type says what its members become: 1 administrators (with the group's role,
 * locked or not), 2 contacts; 0 leaves it out. A user in several groups is taken by the group
 * with the lowest priority number. Accounts are recognized by the directory's unique ID of the
 * user.
 */
public class UserUtilities
{
    /**
     * Values of an SSOGroup's sync type, compared with getSyncType in preSync and the two compare
     * methods.
     */
    public static final int SYNC_NONE = 0;
    public static final int SYNC_ADMINISTRATOR = 1;
    public static final int SYNC_CONTACT = 2;

    /** The directory user attributes read. */
    static final String[] USER_ATTRIBUTES = { "objectGUID", "entryUUID", "sAMAccountName", "uid", "cn", "displayName", "mail",
        "telephoneNumber", "mobile", "pager" };

    /**
     * The administrator spared from adminDeleteList even when no chosen administrator group holds
     * it any more; null spares none.
     */
    public Integer administratorID;
    public Integer administratorRoleID;
    public boolean administratorLocked;
    /**
     * Null at preSync makes fillFromDirectory load this and every connection and role field below
     * from the directory; once set, all of them are used as they stand. It also becomes
     * directoryName.
     */
    public String serverAddress;
    public int serverPort;
    public String namingContext;
    public Integer accessMethod;
    public String serverAcct;
    public String serverPass;
    /**
     * 0 gives every synchronized account administratorRoleID; any other value uses the group's own
     * role, falling back to administratorRoleID when the group has none (see roleOf).
     */
    public int syncRoleMode;

    /** The users found, by unique ID: the group that takes each and its directory entry. */
    public Hashtable<String, Object[]> masterList = new Hashtable<String, Object[]>();

    /**
     * Filled by compareAdministrators and compareContacts, each sorted by role ID with null
     * counted as 0, and written by doSync.
     */
    public List<Administrator> adminInsertList = new ArrayList<Administrator>();
    public List<Administrator> adminDeleteList = new ArrayList<Administrator>();
    public List<Administrator> adminUpdateList = new ArrayList<Administrator>();
    public List<Contact> contactInsertList = new ArrayList<Contact>();
    public List<Contact> contactDeleteList = new ArrayList<Contact>();
    public List<Contact> contactUpdateList = new ArrayList<Contact>();

    /** An account to add or change got another name, because its own was taken. */
    public boolean adminInsertRenameFlag;
    /**
     * Set when an existing account renamed to its directory name had to take a numbered suffix;
     * the contact flags below mean the same for contacts.
     */
    public boolean adminUpdateRenameFlag;
    public boolean contactInsertRenameFlag;
    public boolean contactUpdateRenameFlag;

    /** Told of the steps, or null. */
    public Progress progress;

    /**
     * The server address at preSync time, stamped on each new administrator and contact.
     */
    private String directoryName = "";

    /**
     * The unique ID in the form LDAP filters take it ("\\a1\\b2..."), which also names it in
     * the wizard's forms; "" for null.
     */
    public static String encodeGUID(byte[] uniqueID)
    {
        // A null ID encodes to "", so it matches no key that a real ID produces.
        if (uniqueID == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : uniqueID)
        {
            // Each byte becomes a backslash and two lowercase hex digits of its 0..255 value; e.g.
            // bytes 0x0A, 0xFF give "\0a\ff".
            sb.append('\\').append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void report(String key)
    {
        if (progress != null)
        {
            // The key is looked up in the core resource bundle; with no progress object nothing
            // happens.
            progress.setMessage(ManagerGlobals.getCoreSystemDefaultRM().getString(key));
        }
    }

    /**
     * Reads the members of the groups to synchronize and fills the lists of changes. Connection
     * values not set yet are taken from the directory.
     */
    public void preSync(List<SSOGroup> groups, Directory directory, TNSession session) throws Exception
    {
        // Runs first because every connection value used below may come from the directory.
        fillFromDirectory(directory, session);
        directoryName = serverAddress == null ? "" : serverAddress;

        List<SSOGroup> chosen = new ArrayList<SSOGroup>();
        for (SSOGroup group : groups)
        {
            // Only groups that are both selected and given a sync type other than none are read.
            if (Boolean.TRUE.equals(group.getSelected()) && group.getSyncType() != SYNC_NONE)
            {
                chosen.add(group);
            }
        }
        // With the containsKey check further down, the group that comes first in this order claims
        // a user who belongs to several groups.
        Collections.sort(chosen, new UserSSOGroupComparator(UserSSOGroupComparator.BY_PRIORITY));

        report("ssoWizard.step5.readingDirectory");
        // The user context is passed to the connection only when the session's context is one;
        // otherwise null is passed.
        UserContext userContext = session.getContext() instanceof UserContext ? (UserContext) session.getContext() : null;
        InitialLdapContext ldap;
        try
        {
            ldap = NamingUtilities.getLDAPContext(serverAddress, serverPort, namingContext, accessMethod, serverAcct, serverPass,
                    directory.isCertificateMode(), userContext);
        }
        catch (Exception e)
        {
            // Any connection failure becomes a validation error naming the server address.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryConnectionFailed").setFormatObjects(serverAddress));
        }
        try
        {
            for (SSOGroup group : chosen)
            {
                // The group is located by its unique ID under either attribute; if several entries
                // match, the members of each are read.
                Set<NamingUtilities.ResultNode> groupNodes = NamingUtilities.getNodes(ldap,
                        uniqueIDFilter(group.getUniqueID()),
                        new String[] { "cn" });
                for (NamingUtilities.ResultNode groupNode : groupNodes)
                {
                    // Members are user, person or inetOrgPerson entries whose memberOf equals the
                    // group entry's name, escaped so characters such as parentheses cannot alter
                    // the filter.
                    String filter = "(&(|(objectClass=user)(objectClass=person)(objectClass=inetOrgPerson))(memberOf="
                            + escapeFilterValue(groupNode.getName()) + "))";
                    for (NamingUtilities.ResultNode user : NamingUtilities.getNodes(ldap, filter, USER_ATTRIBUTES))
                    {
                        byte[] uniqueID = uniqueIDOf(user);
                        // Users without a readable unique ID are skipped, and a user already
                        // claimed by an earlier group keeps that group.
                        if (uniqueID != null && !masterList.containsKey(encodeGUID(uniqueID)))
                        {
                            masterList.put(encodeGUID(uniqueID), new Object[] { group, user, uniqueID });
                        }
                    }
                }
            }
        }
        finally
        {
            // Closed in finally so a failed search does not leave the connection open.
            ldap.close();
        }

        report("ssoWizard.step5.comparing");
        // Both comparisons only read masterList, each filling its own lists.
        compareAdministrators(session);
        compareContacts(session);
    }

    private void fillFromDirectory(Directory directory, TNSession session) throws Exception
    {
        if (serverAddress == null)
        {
            serverAddress = directory.getServerAddress();
            serverPort = directory.getServerPort();
            namingContext = directory.getNamingContext();
            accessMethod = directory.getAccessMethod();
            serverAcct = directory.getUserID();
            // A stored password is decrypted with the manager's private key for the session; a
            // null or empty one gives "".
            serverPass = directory.getPassword() == null || directory.getPassword().isEmpty() ? ""
                : Crypt.decrypt(directory.getPassword(), ManagerGlobals.getPrivateKey(session));
            syncRoleMode = directory.getSyncRoleMode();
            administratorRoleID = directory.getAdministratorRoleID();
            administratorLocked = directory.isAdministratorLocked();
        }
    }

    /** The unique ID of a user entry: objectGUID (bytes) or entryUUID (text of a UUID). */
    static byte[] uniqueIDOf(NamingUtilities.ResultNode user)
    {
        // objectGUID is used only when it comes back as bytes; otherwise entryUUID is tried.
        Object value = user.getAttributeAsObject("objectGUID");
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        value = user.getAttributeAsObject("entryUUID");
        if (value != null)
        {
            try
            {
                UUID uuid = UUID.fromString(value.toString());
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(16);
                // A UUID text becomes 16 bytes, most significant half first; e.g.
                // "00112233-4455-6677-8899-aabbccddeeff" gives bytes 00 11 22 ... ee ff.
                buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
                return buffer.array();
            }
            catch (IllegalArgumentException e)
            {
                // Text that is not a UUID is kept as its UTF-8 bytes, so the user still gets a
                // stable key.
                return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The search filter that finds a directory entry by its unique ID (objectGUID or entryUUID). */
    public static String uniqueIDFilter(byte[] uniqueID)
    {
        // Both alternatives are given in one filter so the same ID finds the entry whichever
        // attribute holds it.
        return "(|(objectGUID=" + encodeGUID(uniqueID) + ")(entryUUID=" + uuidOf(uniqueID) + "))";
    }

    private static String uuidOf(byte[] uniqueID)
    {
        // IDs that are not 16 bytes long, such as the UTF-8 fallback of uniqueIDOf, get "-" in the
        // entryUUID part.
        if (uniqueID == null || uniqueID.length != 16)
        {
            return "-";
        }
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(uniqueID);
        // Reverses the packing in uniqueIDOf, so those 16 bytes turn back into
        // "00112233-4455-6677-8899-aabbccddeeff".
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    /** Escapes a value for an LDAP search filter (RFC 4515). */
    static String escapeFilterValue(String value)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            // Each character is handled on its own, so the backslashes this adds are never escaped
            // again; e.g. "R&D (East)" becomes "R&D \28East\29".
            switch (c)
            {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String loginNameOf(NamingUtilities.ResultNode user)
    {
        // The candidate attributes are passed as one semicolon-joined string, with the entry's RDN
        // as the fallback value.
        return user.getAttributeAsString("sAMAccountName;uid;cn", user.getRDN());
    }

    private static String fullNameOf(NamingUtilities.ResultNode user)
    {
        return user.getAttributeAsString("displayName;cn", user.getRDN());
    }

    private void compareAdministrators(TNSession session) throws Exception
    {
        List<Administrator> all = AdministratorPeer.doSelect(new Criteria(), session);
        // Taken names are kept lower-cased so clashes are found regardless of case.
        Set<String> usernames = new HashSet<String>();
        for (Administrator administrator : all)
        {
            usernames.add(administrator.getUsername().toLowerCase());
        }
        Set<String> found = new HashSet<String>();
        for (Administrator administrator : all)
        {
            // Administrators without a unique ID are left alone: they are neither deleted nor
            // updated.
            if (administrator.getUniqueID() == null)
            {
                continue;
            }
            Object[] entry = masterList.get(encodeGUID(administrator.getUniqueID()));
            SSOGroup group = entry == null ? null : (SSOGroup) entry[0];
            // An administrator whose user is in no chosen group, or only in a contact group, is
            // deleted unless it is administratorID.
            if (group == null || group.getSyncType() != SYNC_ADMINISTRATOR)
            {
                if (administratorID == null || !administratorID.equals(administrator.getAdministratorID()))
                {
                    adminDeleteList.add(administrator);
                }
                continue;
            }
            // Marks the user as matched so the insert loop below does not create a second account
            // for it.
            found.add(encodeGUID(administrator.getUniqueID()));
            NamingUtilities.ResultNode user = (NamingUtilities.ResultNode) entry[1];
            boolean changed = false;
            String username = loginNameOf(user);
            // A change of case alone is not a rename. The old name leaves the taken set first, so
            // it cannot clash with itself; e.g. directory login "jdoe" while another administrator
            // holds "JDoe" becomes "jdoe (2)" and sets the flag.
            if (!username.equalsIgnoreCase(administrator.getUsername()))
            {
                usernames.remove(administrator.getUsername().toLowerCase());
                String unique = uniqueName(username, usernames);
                adminUpdateRenameFlag |= !unique.equals(username);
                administrator.setUsername(unique);
                usernames.add(unique.toLowerCase());
                changed = true;
            }
            // The compound assignment keeps changed true once any field differs.
            changed |= setIfDifferent(administrator.getName(), fullNameOf(user), v -> administrator.setName(v));
            changed |= setIfDifferent(administrator.getEmailAddress(), user.getAttributeAsString("mail", ""), v -> administrator.setEmailAddress(v));
            // A null role from roleOf leaves the current role as it is.
            Integer roleID = roleOf(group);
            if (roleID != null && !roleID.equals(administrator.getAdministratorRoleID()))
            {
                administrator.setAdministratorRoleID(roleID);
                changed = true;
            }
            if (changed)
            {
                adminUpdateList.add(administrator);
            }
        }
        // Users of administrator groups that matched no existing account become new
        // administrators.
        for (Object[] entry : masterList.values())
        {
            SSOGroup group = (SSOGroup) entry[0];
            byte[] uniqueID = (byte[]) entry[2];
            if (group.getSyncType() != SYNC_ADMINISTRATOR || found.contains(encodeGUID(uniqueID)))
            {
                continue;
            }
            NamingUtilities.ResultNode user = (NamingUtilities.ResultNode) entry[1];
            String username = loginNameOf(user);
            // Names of accounts added earlier in this loop are already in the set, so two new
            // users with the same login get distinct names.
            String unique = uniqueName(username, usernames);
            adminInsertRenameFlag |= !unique.equals(username);
            usernames.add(unique.toLowerCase());
            Administrator administrator = new Administrator();
            administrator.setUsername(unique);
            administrator.setName(fullNameOf(user));
            administrator.setDescription("");
            administrator.setEmailAddress(user.getAttributeAsString("mail", ""));
            administrator.setPhoneNumber(user.getAttributeAsString("telephoneNumber", ""));
            administrator.setMobileNumber(user.getAttributeAsString("mobile", ""));
            administrator.setPagerNumber(user.getAttributeAsString("pager", ""));
            administrator.setAdministratorRoleID(roleOf(group));
            // New administrators are active unless their group locks accounts.
            administrator.setActive(!group.isLockAccount());
            administrator.setUniqueID(uniqueID);
            administrator.setDirectoryName(directoryName);
            // The directory signs the user in; the local password is random and never told.
            administrator.setPassword(HashService.hash(UUID.randomUUID().toString()));
            administrator.setTimeAdminCreated(new Date());
            administrator.setLastPasswordChange(new Date());
            adminInsertList.add(administrator);
        }
        // Lists are ordered by role ID ascending, with null counted as 0.
        Collections.sort(adminInsertList, (a, b) -> compareRole(a.getAdministratorRoleID(), b.getAdministratorRoleID()));
        Collections.sort(adminUpdateList, (a, b) -> compareRole(a.getAdministratorRoleID(), b.getAdministratorRoleID()));
        Collections.sort(adminDeleteList, (a, b) -> compareRole(a.getAdministratorRoleID(), b.getAdministratorRoleID()));
    }

    private void compareContacts(TNSession session) throws Exception
    {
        List<Contact> all = ContactPeer.doSelect(new Criteria(), session);
        // Contacts are matched and de-duplicated by full name, not by login name.
        Set<String> names = new HashSet<String>();
        for (Contact contact : all)
        {
            names.add(contact.getName().toLowerCase());
        }
        Set<String> found = new HashSet<String>();
        for (Contact contact : all)
        {
            if (contact.getUniqueID() == null)
            {
                continue;
            }
            Object[] entry = masterList.get(encodeGUID(contact.getUniqueID()));
            SSOGroup group = entry == null ? null : (SSOGroup) entry[0];
            if (group == null || group.getSyncType() != SYNC_CONTACT)
            {
                // Unlike administrators, no contact is spared from deletion.
                contactDeleteList.add(contact);
                continue;
            }
            found.add(encodeGUID(contact.getUniqueID()));
            NamingUtilities.ResultNode user = (NamingUtilities.ResultNode) entry[1];
            boolean changed = false;
            String name = fullNameOf(user);
            // A change of case alone does not rename the contact; otherwise the old name is
            // released before a free one is chosen, as for administrators.
            if (!name.equalsIgnoreCase(contact.getName()))
            {
                names.remove(contact.getName().toLowerCase());
                String unique = uniqueName(name, names);
                contactUpdateRenameFlag |= !unique.equals(name);
                contact.setName(unique);
                names.add(unique.toLowerCase());
                changed = true;
            }
            changed |= setIfDifferent(contact.getEmailAddress(), user.getAttributeAsString("mail", ""), v -> contact.setEmailAddress(v));
            Integer roleID = roleOf(group);
            if (roleID != null && !roleID.equals(contact.getAdministratorRoleID()))
            {
                contact.setAdministratorRoleID(roleID);
                changed = true;
            }
            if (changed)
            {
                contactUpdateList.add(contact);
            }
        }
        for (Object[] entry : masterList.values())
        {
            SSOGroup group = (SSOGroup) entry[0];
            byte[] uniqueID = (byte[]) entry[2];
            if (group.getSyncType() != SYNC_CONTACT || found.contains(encodeGUID(uniqueID)))
            {
                continue;
            }
            NamingUtilities.ResultNode user = (NamingUtilities.ResultNode) entry[1];
            // The new contact's name comes from displayName, then cn, then the RDN, made unique
            // against existing and newly added contacts.
            String name = fullNameOf(user);
            String unique = uniqueName(name, names);
            contactInsertRenameFlag |= !unique.equals(name);
            names.add(unique.toLowerCase());
            Contact contact = new Contact();
            contact.setName(unique);
            contact.setDescription("");
            contact.setEmailAddress(user.getAttributeAsString("mail", ""));
            contact.setPhoneNumber(user.getAttributeAsString("telephoneNumber", ""));
            contact.setMobileNumber(user.getAttributeAsString("mobile", ""));
            contact.setPagerNumber(user.getAttributeAsString("pager", ""));
            contact.setAdministratorRoleID(roleOf(group));
            contact.setUniqueID(uniqueID);
            contact.setDirectoryName(directoryName);
            contactInsertList.add(contact);
        }
        Collections.sort(contactInsertList, (a, b) -> compareRole(a.getAdministratorRoleID(), b.getAdministratorRoleID()));
        Collections.sort(contactUpdateList, (a, b) -> compareRole(a.getAdministratorRoleID(), b.getAdministratorRoleID()));
        Collections.sort(contactDeleteList, (a, b) -> compareRole(a.getAdministratorRoleID(), b.getAdministratorRoleID()));
    }

    private static int compareRole(Integer a, Integer b)
    {
        // Null IDs count as 0; e.g. comparing null with 3 gives a negative result, so entries
        // without a role sort first.
        return Integer.compare(a == null ? 0 : a.intValue(), b == null ? 0 : b.intValue());
    }

    /** The group's role; in the one-role mode, the role chosen for all. */
    private Integer roleOf(SSOGroup group)
    {
        // Mode 0, or a group without a role, yields the directory-wide administratorRoleID, which
        // may itself be null.
        if (syncRoleMode == 0 || group.getRoleID() == null)
        {
            return administratorRoleID;
        }
        return group.getRoleID();
    }

    private static boolean setIfDifferent(String current, String value, java.util.function.Consumer<String> setter)
    {
        // A null current value counts as "", so null versus "" is no change; value must not be
        // null, which the "" defaults of the callers ensure.
        if (value.equals(current == null ? "" : current))
        {
            return false;
        }
        setter.accept(value);
        return true;
    }

    /** The name, or the name with " (2)", " (3)", ... when it is taken (compared ignoring case). */
    static String uniqueName(String name, Set<String> takenLowerCase)
    {
        if (!takenLowerCase.contains(name.toLowerCase()))
        {
            return name;
        }
        // E.g. "Ann" with "ann" and "ann (2)" taken returns "Ann (3)"; the loop ends because the
        // set is finite.
        int n = 2;
        while (takenLowerCase.contains((name + " (" + n + ")").toLowerCase()))
        {
            n++;
        }
        return name + " (" + n + ")";
    }

    /** Applies the changes that preSync worked out. */
    public void doSync(TNTransaction transaction) throws Exception
    {
        for (Administrator administrator : adminDeleteList)
        {
            // The audit record is written before the row is deleted, while the administrator still
            // exists.
            administrator.auditDeleted(transaction);
            AdministratorPeer.doDelete(new Where(Administrator.ADMINISTRATORID, administrator.getAdministratorID()), transaction);
        }
        for (Administrator administrator : adminUpdateList)
        {
            // Updates and inserts are audited after save, so the audit follows the stored state.
            administrator.save(transaction);
            administrator.auditUpdated(transaction);
        }
        for (Administrator administrator : adminInsertList)
        {
            administrator.save(transaction);
            administrator.auditCreated(transaction);
        }
        // Contacts follow administrators in the same delete, update and insert order, all in the
        // caller's transaction.
        for (Contact contact : contactDeleteList)
        {
            contact.auditDeleted(transaction);
            ContactPeer.doDelete(new Where(Contact.CONTACTID, contact.getContactID()), transaction);
        }
        for (Contact contact : contactUpdateList)
        {
            contact.save(transaction);
            contact.auditUpdated(transaction);
        }
        for (Contact contact : contactInsertList)
        {
            contact.save(transaction);
            contact.auditCreated(transaction);
        }
    }
}
