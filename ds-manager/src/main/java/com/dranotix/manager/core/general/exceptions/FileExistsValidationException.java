package com.dranotix.manager.core.general.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A software package of this name (or with the same content) is already stored.
 */
public class FileExistsValidationException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    private final String fileName;

    public FileExistsValidationException(String fileName)
    {
        super(new Resource(CoreNamespace.CNS, "error.fileExists", new Object[] { fileName }));
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
