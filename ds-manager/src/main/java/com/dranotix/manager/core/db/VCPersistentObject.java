package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * A security element under version control: the rules, decoders, application types and their
 * metadata that the vendor's rule updates deliver and the rule lab checks out and in. Each has a
 * Name, a TBUID (the vendor's global ID of the element, "" for the customer's own) and a Version
 * ("" or "0" until the element is first released).
 */
public abstract class VCPersistentObject extends TNPersistentObject
{
    public static final String NAME = "Name";
    public static final String TBUID = "TBUID";
    public static final String VERSION = "Version";

    public static final Resource VERSION_CONTROL_NEW = new Resource(CoreNamespace.CNS, "all.versionControl.new");
    public static final Resource VERSION_CONTROL_CHECKED_OUT = new Resource(CoreNamespace.CNS, "all.versionControl.checkedOut");
    public static final Resource VERSION_CONTROL_CHECKED_IN = new Resource(CoreNamespace.CNS, "all.versionControl.checkedIn");

    private static final AssetPath ICON_NEW = new AssetPath(CoreNamespace.CNS, "images/icons/version_new.svg");
    private static final AssetPath ICON_CHECKED_OUT = new AssetPath(CoreNamespace.CNS, "images/icons/version_checked_out.svg");
    private static final AssetPath ICON_CHECKED_IN = new AssetPath(CoreNamespace.CNS, "images/icons/version_checked_in.svg");

    private boolean summaryVersionControlNew;
    private boolean summaryVersionControlCheckedOut;
    private boolean summaryVersionControlCheckedIn;
    private String summaryVersionControlIcon = "";
    private String summaryVersionControlIconTooltip = "";

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tbuid)
    {
        setProperty(TBUID, tbuid);
    }

    public String getVersion()
    {
        return getPropertyAsString(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    /**
     * The ID of the element that assignments, overrides and recommendations refer to.
     */
    public abstract Integer getObjectID();

    /**
     * The name of the ID column; the primary key unless a subclass says otherwise.
     */
    public String getIDColumn()
    {
        SchemaColumn<?> key = getPrimaryKeySchemaColumn();
        return key == null ? null : key.getName();
    }

    public Integer getID()
    {
        String column = getIDColumn();
        Number id = column == null ? null : getPropertyAsNumber(column);
        return id == null ? null : Integer.valueOf(id.intValue());
    }

    /**
     * Whether the element is the vendor's (delivered with a TBUID) rather than the customer's own.
     */
    public boolean isAuthoritative()
    {
        String tbuid = getTBUID();
        return tbuid != null && tbuid.length() > 0;
    }

    /**
     * The name of the element's type in the web services.
     */
    public String getWebServiceValue()
    {
        return getClass().getSimpleName();
    }

    /**
     * The localized name of the element's type.
     */
    public String getObjectName(ITimeZoneAndLocaleProvider provider)
    {
        return new Resource(CoreNamespace.CNS, "all.objects." + getClass().getSimpleName()).getString(provider.getLocale());
    }

    /**
     * Checks the element before it is saved; nothing beyond the column checks by default.
     */
    public void validate() throws ValidationException
    {
    }

    /**
     * The text audited in place of encrypted content: a SHA-256 digest, so that a change shows
     * without the content.
     */
    public String digestEncryptedXML(String encryptedXML)
    {
        if (encryptedXML == null || encryptedXML.isEmpty())
        {
            return "";
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptedXML.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("SHA-256:");
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The version control state shown in the rule lists: new (never released), checked out (among
     * the checked out objects of the rule lab, by class name and TBUID) or checked in.
     */
    public void populateSummaryFiledsForVersionControl(Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        String version = getVersion();
        summaryVersionControlNew = version == null || version.isEmpty() || "0".equals(version);
        summaryVersionControlCheckedOut = CheckedOutObjectPeer.isObjectCheckedOut(getClass().getSimpleName(), getTBUID(), checkedOutObjects);
        summaryVersionControlCheckedIn = !summaryVersionControlNew && !summaryVersionControlCheckedOut;
        Resource state;
        String icon;
        if (summaryVersionControlCheckedOut)
        {
            state = VERSION_CONTROL_CHECKED_OUT;
            icon = ICON_CHECKED_OUT.getEffectivePath();
        }
        else if (summaryVersionControlNew)
        {
            state = VERSION_CONTROL_NEW;
            icon = ICON_NEW.getEffectivePath();
        }
        else
        {
            state = VERSION_CONTROL_CHECKED_IN;
            icon = ICON_CHECKED_IN.getEffectivePath();
        }
        summaryVersionControlIcon = icon;
        summaryVersionControlIconTooltip = state.getString(locale);
    }

    public boolean isSummaryVersionControlNew()
    {
        return summaryVersionControlNew;
    }

    public boolean isSummaryVersionControlCheckedOut()
    {
        return summaryVersionControlCheckedOut;
    }

    public boolean isSummaryVersionControlCheckedIn()
    {
        return summaryVersionControlCheckedIn;
    }

    public String getSummaryVersionControlIcon()
    {
        return summaryVersionControlIcon;
    }

    public String getSummaryVersionControlIconTooltip()
    {
        return summaryVersionControlIconTooltip;
    }
}
