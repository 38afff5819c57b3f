package com.dranotix.manager.core.configuration;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An environment variable given to the agents. Variables are set for the whole tenant, for a
 * policy (inherited by its child policies) and for a computer (on top of its policy's). At each
 * level a variable either has its own value (NORMAL), takes its parent level's value (INHERITED)
 * or removes the parent's variable (REMOVED).
 * <p>
 * Each level keeps only its own entries, in the setting environmentVariables, one per line:
 * "+name=value" for a value and "-name" for a removal, URL-encoded.
 */
public class EnvironmentVariable
{
    public enum State
    {
        NORMAL, INHERITED, REMOVED
    }

    static final int MAX_NAME_LENGTH = 254;
    static final int MAX_VALUE_LENGTH = 4000;

    private final String name;
    private String value;
    private State state;
    private EnvironmentVariable parent;

    /** A new variable with its own value and no parent. */
    public EnvironmentVariable(String name, String value, ILimitedContext context)
    {
        this(name, value, State.NORMAL, null);
    }

    EnvironmentVariable(String name, String value, State state, EnvironmentVariable parent)
    {
        this.name = name == null ? "" : name.trim();
        this.value = value == null ? "" : value;
        this.state = state;
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    /** The variable's own value (not what it inherits). */
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    public State getState()
    {
        return state;
    }

    /**
     * A variable without a parent cannot inherit; INHERITED then keeps it as it was.
     */
    public void setState(State state)
    {
        if (state == State.INHERITED && parent == null)
        {
            return;
        }
        this.state = state;
    }

    /** The same variable one level up, or null when it is set at this level only. */
    public EnvironmentVariable getParent()
    {
        return parent;
    }

    public boolean isInherited()
    {
        return state == State.INHERITED;
    }

    public boolean isRemoved()
    {
        return state == State.REMOVED;
    }

    /** The value the agent gets: its own, the parent's when inherited, and "" when removed. */
    public String getEffectiveValue()
    {
        switch (state)
        {
        case INHERITED:
            return parent == null ? "" : parent.getEffectiveValue();
        case REMOVED:
            return "";
        default:
            return value;
        }
    }

    /** An id of the name that is safe in a URL: the hex SHA-1 of the name. */
    public String getNameHash()
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name must start with a letter or underscore and hold only letters, digits and
     * underscores; names and values have a maximum length.
     */
    public void validate() throws ValidationException
    {
        if (name.isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.environmentVariableNameRequired"));
        }
        if (name.length() > MAX_NAME_LENGTH || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.environmentVariableNameInvalid",
                    new Object[] { name }));
        }
        if (value.length() > MAX_VALUE_LENGTH)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.environmentVariableValueTooLong",
                    new Object[] { Integer.valueOf(MAX_VALUE_LENGTH) }));
        }
    }

    public static EnvironmentVariable findVariable(List<EnvironmentVariable> list, String nameHash)
    {
        if (list == null || nameHash == null)
        {
            return null;
        }
        for (EnvironmentVariable variable : list)
        {
            if (variable.getNameHash().equals(nameHash))
            {
                return variable;
            }
        }
        return null;
    }

    /**
     * The variables of a level: the tenant's when both IDs are null, a policy's, or a computer's
     * (its policy is read from the computer). The parent level's variables come first, in their
     * order, then the level's own new ones.
     */
    public static List<EnvironmentVariable> getList(Integer securityProfileID, Integer hostID, ILimitedContext context)
        throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            return getList(securityProfileID, hostID, connection);
        }
    }

    static List<EnvironmentVariable> getList(Integer securityProfileID, Integer hostID, TNSession session)
        throws SQLException
    {
        List<EnvironmentVariable> parentList;
        String own;
        if (hostID != null)
        {
            Host host = HostPeer.retrieveByPK(hostID, session);
            Integer hostProfileID = host == null ? securityProfileID : host.getSecurityProfileID();
            parentList = getList(hostProfileID, null, session);
            own = ownValue(Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.environmentVariables, hostID,
                    hostProfileID, session));
        }
        else if (securityProfileID != null)
        {
            SecurityProfile profile = SecurityProfilePeer.retrieveByPK(securityProfileID, session);
            parentList = getList(profile == null ? null : profile.getParentSecurityProfileID(), null, session);
            own = ownValue(Settings.loadSecurityProfileSetting(SystemSettingEditable.environmentVariables, securityProfileID,
                    session));
        }
        else
        {
            parentList = new ArrayList<EnvironmentVariable>();
            own = Settings.loadSystemSettingAsString(SystemSettingEditable.environmentVariables, session);
        }
        return merge(parentList, own);
    }

    private static String ownValue(Setting setting)
    {
        if (setting == null || setting.isInherited() || setting.getValue() == null)
        {
            return "";
        }
        return setting.getValue().toString();
    }

    /**
     * A level's list from its parent's and its own stored entries. A parent variable that was
     * removed is not passed further down.
     */
    static List<EnvironmentVariable> merge(List<EnvironmentVariable> parentList, String own)
    {
        Map<String, EnvironmentVariable> byName = new LinkedHashMap<String, EnvironmentVariable>();
        for (EnvironmentVariable p : parentList)
        {
            if (!p.isRemoved())
            {
                byName.put(p.getName(), new EnvironmentVariable(p.getName(), "", State.INHERITED, p));
            }
        }
        for (String line : own == null ? new String[0] : own.split("\n"))
        {
            if (line.length() < 2)
            {
                continue;
            }
            if (line.charAt(0) == '+' && line.indexOf('=') > 0)
            {
                String n = decode(line.substring(1, line.indexOf('=')));
                String v = decode(line.substring(line.indexOf('=') + 1));
                EnvironmentVariable inherited = byName.get(n);
                byName.put(n, new EnvironmentVariable(n, v, State.NORMAL, inherited == null ? null : inherited.getParent()));
            }
            else if (line.charAt(0) == '-')
            {
                String n = decode(line.substring(1));
                EnvironmentVariable inherited = byName.get(n);
                if (inherited != null)
                {
                    byName.put(n, new EnvironmentVariable(n, "", State.REMOVED, inherited.getParent()));
                }
            }
        }
        return new ArrayList<EnvironmentVariable>(byName.values());
    }

    /**
     * The entries a level stores: its own values and its removals of a parent's variable.
     */
    static String serialize(List<EnvironmentVariable> list)
    {
        StringBuilder sb = new StringBuilder();
        for (EnvironmentVariable v : list)
        {
            if (v.getState() == State.NORMAL)
            {
                sb.append('+').append(encode(v.getName())).append('=').append(encode(v.getValue())).append('\n');
            }
            else if (v.getState() == State.REMOVED && v.getParent() != null)
            {
                sb.append('-').append(encode(v.getName())).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Stores a level's list; variables left out of the list are no longer set at this level.
     */
    public static void saveList(List<EnvironmentVariable> list, Integer securityProfileID, Integer hostID,
            ILimitedContext context) throws SQLException
    {
        String value = serialize(list);
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            if (hostID != null)
            {
                Settings.saveHostSetting(SystemSettingEditable.environmentVariables, hostID, value, null, transaction);
            }
            else if (securityProfileID != null)
            {
                Settings.saveSecurityProfileSetting(SystemSettingEditable.environmentVariables, securityProfileID, value, null,
                        transaction);
            }
            else
            {
                Settings.saveSystemSetting(SystemSettingEditable.environmentVariables, value, null, transaction);
            }
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }

    private static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            return s;
        }
    }
}
