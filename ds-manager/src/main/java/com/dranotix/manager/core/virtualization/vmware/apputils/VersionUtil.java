package com.dranotix.manager.core.virtualization.vmware.apputils;

import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.vmware.vim25.AboutInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The vSphere API versions a vCenter speaks.
 */
public class VersionUtil
{
    private VersionUtil()
    {
    }

    /** The API version of the connected vCenter (as its AboutInfo gives it), as a list. */
    public static List<String> getSupportedVersions(VirtualConnection connection)
    {
        List<String> versions = new ArrayList<>();
        AboutInfo about = connection.getAboutInfo();
        if (about != null && about.getApiVersion() != null)
        {
            versions.add(about.getApiVersion());
        }
        return versions;
    }

    /** Whether one of the versions is the wanted one or newer. */
    public static boolean isApiVersionSupported(List<String> versions, String wanted)
    {
        GenericVersion w = new GenericVersion(wanted);
        for (String v : versions)
        {
            if (v != null && new GenericVersion(v).compareTo(w) >= 0)
            {
                return true;
            }
        }
        return false;
    }
}
