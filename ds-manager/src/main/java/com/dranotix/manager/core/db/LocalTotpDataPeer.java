/*
 * Stores and reads administrators' local multi-factor secrets and code counters.
 * enableMfaAndStoreSecret replaces any old row with one holding the encrypted secret, then marks
 * the administrator as using local TOTP. disableMfaAndClearSecret deletes the row and sets the
 * type to none, while getSecret, getTotpCounter and updateTotpCounter read and advance the stored
 * data. Secrets are Base64-encoded and then encrypted with the key from
 * ManagerGlobals.getPrivateKey on the way in, and decrypted and decoded on the way out; crypto
 * failures surface as SQLException. The methods that change state take a TNTransaction, so the row
 * and the administrator are saved together.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Queries of the administrators' local multi-factor sign-in data.
 */
public class LocalTotpDataPeer
{
    /**
     * Only static methods; no instances are made.
     */
    private LocalTotpDataPeer()
    {
    }

    public static List<LocalTotpData> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return PersistentPeer.doSelect(LocalTotpData.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        PersistentPeer.doDelete(LocalTotpData.TABLE_NAME, where, session);
    }

    private static LocalTotpData retrieveByAdministratorID(Integer administratorID, TNSession session) throws SQLException
    {
        // A null ID returns null without a query.
        if (administratorID == null)
        {
            return null;
        }
        List<LocalTotpData> found = doSelect(new Criteria().where(LocalTotpData.ADMINISTRATORID, administratorID), session);
        // AdministratorID is unique, so at most one row comes back; an empty result means there is
        // no data.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Turns local multi-factor sign-in on for the administrator, storing the shared secret
     * (encrypted) and the counter of the code that confirmed it; saves the administrator.
     */
    public static void enableMfaAndStoreSecret(Administrator administrator, byte[] secret, long totpCounter, TNTransaction transaction)
        throws SQLException
    {
        // Deleting first keeps a second enable from colliding with the unique AdministratorID key;
        // the new row then starts from the counter of the confirming code.
        doDelete(new Where(LocalTotpData.ADMINISTRATORID, administrator.getAdministratorID()), transaction);
        LocalTotpData data = new LocalTotpData();
        data.setAdministratorID(administrator.getAdministratorID());
        // The secret is encrypted before saving, so this path stores only the encrypted text.
        data.setSecret(encrypt(secret, transaction));
        data.setTotpCounter(totpCounter);
        // The row is saved before the administrator's MFA type changes, both in the same
        // transaction.
        data.save(transaction);
        administrator.setMfaType(Administrator.MFAType.LOCAL_TOTP);
        administrator.save(transaction);
    }

    /**
     * Turns multi-factor sign-in off for the administrator and forgets the secret; saves the
     * administrator.
     */
    public static void disableMfaAndClearSecret(Administrator administrator, TNTransaction transaction) throws SQLException
    {
        // The row goes first, so no secret is left once the type is NONE.
        doDelete(new Where(LocalTotpData.ADMINISTRATORID, administrator.getAdministratorID()), transaction);
        administrator.setMfaType(Administrator.MFAType.NONE);
        administrator.save(transaction);
    }

    /**
     * The administrator's shared secret, or null when there is none.
     */
    public static byte[] getSecret(Integer administratorID, TNTransaction transaction) throws SQLException
    {
        LocalTotpData data = retrieveByAdministratorID(administratorID, transaction);
        // Both no row and an empty stored Secret, the column's default, mean there is no secret.
        if (data == null || data.getSecret().isEmpty())
        {
            return null;
        }
        try
        {
            // Reverses encrypt: decrypts with the same key back to the Base64 text, then decodes
            // it to the original bytes.
            return Base64.decodeBase64(Crypt.decrypt(data.getSecret(), ManagerGlobals.getPrivateKey(transaction)));
        }
        catch (Exception e)
        {
            // Any decryption or decoding failure becomes an SQLException naming the administrator,
            // with the cause attached.
            throw new SQLException("The multi-factor secret of administrator " + administratorID + " cannot be decrypted", e);
        }
    }

    /**
     * The counter of the last code accepted (0 for none).
     */
    public static long getTotpCounter(Integer administratorID, TNTransaction transaction) throws SQLException
    {
        LocalTotpData data = retrieveByAdministratorID(administratorID, transaction);
        // No row reads as counter 0.
        return data == null ? 0L : data.getTotpCounter();
    }

    public static void updateTotpCounter(Integer administratorID, long totpCounter, TNTransaction transaction) throws SQLException
    {
        // A single update of TotpCounter alone, selected by AdministratorID; when the
        // administrator has no row, no row changes.
        PersistentPeer.doUpdate(LocalTotpData.TABLE_NAME, new Values().add(LocalTotpData.TOTPCOUNTER, Types.BIGINT, Long.valueOf(totpCounter)),
            new Where(LocalTotpData.ADMINISTRATORID, administratorID), transaction);
    }

    private static String encrypt(byte[] secret, TNSession session) throws SQLException
    {
        try
        {
            // Base64-encodes the bytes so Crypt gets text; getSecret undoes the two steps in
            // reverse order.
            return Crypt.encrypt(Base64.encodeBase64String(secret), ManagerGlobals.getPrivateKey(session));
        }
        catch (Exception e)
        {
            // Wrapped as SQLException so callers handle one checked exception type.
            throw new SQLException("The multi-factor secret cannot be encrypted", e);
        }
    }
}
