package com.dranotix.manager.core.diagnostic;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * A diagnostic package whose entries are encrypted with AES-256 under a password the
 * administrator chooses, so that the logs can be sent to support over untrusted channels.
 */
public class EncryptedDiagnosticPackage
{
    /**
     * The password must be at least as long as an administrator's password has to be, and must
     * mix letters with digits or other characters.
     */
    public static void validatePassword(String password, int minimumLength) throws ValidationException
    {
        if (password == null || password.isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.diagnosticPasswordRequired"));
        }
        if (password.length() < minimumLength)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.diagnosticPasswordTooShort",
                    new Object[] { Integer.valueOf(minimumLength) }));
        }
        boolean letter = false;
        boolean other = false;
        for (char c : password.toCharArray())
        {
            if (Character.isLetter(c))
            {
                letter = true;
            }
            else if (!Character.isWhitespace(c))
            {
                other = true;
            }
        }
        if (!letter || !other)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.diagnosticPasswordTooSimple"));
        }
    }

    /**
     * Parameters of one entry: deflated, and AES-256 encrypted when a password is given.
     */
    static ZipParameters entryParameters(String fileName, String password)
    {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip(fileName);
        if (password != null && !password.isEmpty())
        {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
        }
        return parameters;
    }
}
