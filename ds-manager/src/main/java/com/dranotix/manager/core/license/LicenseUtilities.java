package com.dranotix.manager.core.license;

import com.dranotix.manager.core.db.ActivationCode;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Activation code handling: normalizing the typed code, checking it and refreshing a stored
 * license.
 * <p>
 * Whether a code is genuine, and which modules, dates and seats it grants, can only be read with
 * the issuer's data, and this build holds none. So a code that is well formed is still refused as
 * not genuine, and a license update (which asks the issuer's license server) is refused too. No
 * code, setting or date passes these checks; a license exists only where the issuer grants one.
 */
public class LicenseUtilities
{
    private static final Log log = LogFactory.getLog(LicenseUtilities.class);

    /** Lengths of the dash-separated groups of an activation code, as the input boxes take it. */
    static final int[] GROUP_LENGTHS = { 2, 4, 5, 5, 5, 5, 5 };

    private static int codeLength()
    {
        int length = 0;
        for (int groupLength : GROUP_LENGTHS)
        {
            length += groupLength;
        }
        return length;
    }

    /**
     * Drops spaces and dashes, upper-cases the code and puts the dashes back between the groups.
     * A code of the wrong length comes back without dashes, so that the check in activate refuses
     * it.
     */
    public static String composeACDash(String activationCode)
    {
        if (activationCode == null)
        {
            return null;
        }
        String plain = activationCode.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
        if (plain.length() != codeLength())
        {
            return plain;
        }
        StringBuilder sb = new StringBuilder();
        int at = 0;
        for (int i = 0; i < GROUP_LENGTHS.length; i++)
        {
            if (i > 0)
            {
                sb.append('-');
            }
            sb.append(plain, at, at + GROUP_LENGTHS[i]);
            at += GROUP_LENGTHS[i];
        }
        return sb.toString();
    }

    /**
     * True when the code has the activation code layout: seven groups of letters and digits of
     * the lengths in GROUP_LENGTHS.
     */
    public static boolean isWellFormed(String activationCode)
    {
        if (activationCode == null)
        {
            return false;
        }
        String[] groups = activationCode.trim().split("-", -1);
        if (groups.length != GROUP_LENGTHS.length)
        {
            return false;
        }
        for (int i = 0; i < groups.length; i++)
        {
            if (groups[i].length() != GROUP_LENGTHS[i] || !groups[i].matches("[A-Za-z0-9]+"))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a code against the application names it may be for. Returns normally only for a
     * genuine code granted for one of those names; see the class comment for why none is.
     *
     * @param checkExpiry refuse a code whose license has ended
     * @param allowTrial accept a trial code
     */
    public static void activate(ActivationCode activationCode, Set<String> validApplicationNames, boolean checkExpiry,
            boolean allowTrial, TNSession session) throws LicenseException
    {
        verify(activationCode, validApplicationNames);
    }

    /**
     * Form used when several codes are entered at once: returns the application name the code
     * grants, or null when it needs a module that none of activatedApplicationNames licenses yet
     * (the caller retries it after the others).
     */
    public static String activate(ActivationCode activationCode, boolean checkExpiry, boolean allowTrial,
            Collection<String> activatedApplicationNames, TNTransaction transaction) throws LicenseException
    {
        verify(activationCode, null);
        return null;
    }

    private static void verify(ActivationCode activationCode, Set<String> validApplicationNames)
        throws LicenseException
    {
        String code = activationCode == null ? null : activationCode.getActivationCode();
        if (!isWellFormed(code))
        {
            throw new LicenseException(LicenseException.INVALID_ACTIVATION_CODE);
        }
        // The issuer's data that proves a code genuine is not part of this build.
        log.warn("Activation code " + code + " cannot be verified; it is refused.");
        throw new LicenseException(LicenseException.INVALID_ACTIVATION_CODE);
    }

    /**
     * True when the code's license ended before now. A code with no end date has not expired.
     */
    public static boolean isLicenseExpired(ActivationCode activationCode)
    {
        Date expires = activationCode.getExpirationDate();
        return expires != null && expires.before(new Date());
    }

    /**
     * Asks the issuer's license server for the current state of the code. That server is not
     * reachable from this build, so the update is refused.
     */
    public static void updateLicense(ActivationCode activationCode, boolean force, TNConnection connection)
        throws LicenseException
    {
        log.warn("License update for " + activationCode.getActivationCode() + " refused: no license server.");
        throw new LicenseException(LicenseException.UPDATE_FAILED);
    }
}
