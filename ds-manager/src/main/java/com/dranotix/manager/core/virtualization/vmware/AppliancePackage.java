package com.dranotix.manager.core.virtualization.vmware;

import com.dranotix.commoncore.general.AgentVersion;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One extracted appliance offered for download (ApplianceServlet): its OVF, its disks and how
 * far their download has come. Packages are kept by GUID for an hour after their last use.
 */
public class AppliancePackage
{
    /** How long a package stays in the cache after its last update, ms. */
    static final long EXPIRY_MS = 60L * 60 * 1000;

    private static final Map<String, AppliancePackage> CACHE = new ConcurrentHashMap<>();

    private String guid;
    private String ovf = "";
    private File baseDir;
    private File[] vmdkFiles = new File[0];
    private String[] urlsToVMDK = new String[0];
    private long totalBytes;
    private long bytesDownloaded;
    private int percentageDownloaded;
    private int vmdkFilesComplete;
    private AgentVersion applianceVersion;
    private volatile long lastUpdate = System.currentTimeMillis();

    /** The cached package with the GUID, or null (also when it expired). */
    public static AppliancePackage getAppliancePackage(String guid)
    {
        purgeExpired();
        return guid == null ? null : CACHE.get(guid);
    }

    /** Caches the package under its GUID. */
    public static void setAppliancePackage(AppliancePackage ap)
    {
        purgeExpired();
        ap.update();
        CACHE.put(ap.getGuid(), ap);
    }

    static void purgeExpired()
    {
        long now = System.currentTimeMillis();
        CACHE.values().removeIf(ap -> now - ap.lastUpdate > EXPIRY_MS);
    }

    /** Marks the package used now and works out the share downloaded. */
    public void update()
    {
        lastUpdate = System.currentTimeMillis();
        percentageDownloaded = totalBytes <= 0 ? 0 : (int) Math.min(100L, (bytesDownloaded * 100L) / totalBytes);
    }

    /** A file of the extracted appliance by its name (in the base directory); null without a base directory. */
    public File getFile(String fileName)
    {
        return baseDir == null || fileName == null ? null : new File(baseDir, fileName);
    }

    /** The disk with the name, or null when the package has none of that name. */
    public File getVMDKFile(String fileName)
    {
        for (File f : vmdkFiles)
        {
            if (f.getName().equals(fileName))
            {
                return f;
            }
        }
        return null;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public String getOvf()
    {
        return ovf;
    }

    public void setOvf(String ovf)
    {
        this.ovf = ovf == null ? "" : ovf;
    }

    public File getBaseDir()
    {
        return baseDir;
    }

    public void setBaseDir(File baseDir)
    {
        this.baseDir = baseDir;
    }

    public File[] getVMDKFiles()
    {
        return vmdkFiles;
    }

    public void setVMDKFiles(File[] vmdkFiles)
    {
        this.vmdkFiles = vmdkFiles == null ? new File[0] : vmdkFiles;
    }

    public String[] getUrlsToVMDK()
    {
        return urlsToVMDK;
    }

    public void setUrlsToVMDK(String[] urlsToVMDK)
    {
        this.urlsToVMDK = urlsToVMDK == null ? new String[0] : urlsToVMDK;
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes)
    {
        this.totalBytes = totalBytes;
    }

    public long getBytesDownloaded()
    {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded)
    {
        this.bytesDownloaded = bytesDownloaded;
    }

    public int getPercentageDownloaded()
    {
        return percentageDownloaded;
    }

    public void setPercentageDownloaded(int percentageDownloaded)
    {
        this.percentageDownloaded = percentageDownloaded;
    }

    public int getVMDKFilesComplete()
    {
        return vmdkFilesComplete;
    }

    public void setVMDKFilesComplete(int vmdkFilesComplete)
    {
        this.vmdkFilesComplete = vmdkFilesComplete;
    }

    /** Whether every disk was downloaded once. */
    public boolean isComplete()
    {
        return vmdkFiles.length > 0 && vmdkFilesComplete >= vmdkFiles.length;
    }

    public AgentVersion getApplianceVersion()
    {
        return applianceVersion;
    }

    public void setApplianceVersion(AgentVersion applianceVersion)
    {
        this.applianceVersion = applianceVersion;
    }
}
