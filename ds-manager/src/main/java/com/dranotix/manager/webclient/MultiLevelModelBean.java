/*
 * Base for screens that can be shown for one host, one security profile or the global level. init
 * reads the level from request parameters, with hostID taking precedence, and formHiddenInputs
 * writes the same parameters back so the next request keeps the level. The final processRequest
 * always runs load before the subclass's processMultiLevelRequest. load checks view rights, then
 * reads the host and its profile chain, or the profile chain alone, over a read-only connection,
 * and sets the editable flag from update rights. The level tests, getters and label helpers read
 * the fields that load fills in.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.upgradetasks.MigrateRelayGroupUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Override this class if you are implementing a screen that can be located at
 * the host, SecurityProfile, or global levels.
 * processMultiLevelRequest is equivalent to processRequest.
 */
public abstract class MultiLevelModelBean extends ScreenBean
{
    /**
     * False until load runs; then it reflects the update right for the level actually shown.
     */
    private boolean editable = false;
    /**
     * When set, this decides the level; securityProfileID is then derived from the host during
     * load.
     */
    private Integer hostID = null;
    private Host currentHost = null;
    /**
     * Filled from the populated host and used to compute combined host statuses.
     */
    private Host protectionStatusHost = null;
    /**
     * For host screens load overwrites it with the host's own profile id, which may be null.
     */
    private Integer securityProfileID = null;
    /**
     * Index 0 is the most specific profile and the last is the root; null until load runs and
     * empty for a host without a profile.
     */
    private List<SecurityProfile> securityProfileChain = null;
    private boolean embedded = false;

    /* ================================================================================ */
    @Override public void init( Namespace namespace,
                              AdvancedHttpServletRequest request,
                              HttpServletResponse response,
                              ServletContext servletContext,
                              ResourceManager resourceManager,
                              ResourceManager coreResourceManager,
                              UserContext context )
    {
        super.init( namespace, request, response, servletContext, resourceManager, coreResourceManager, context );
        // A missing parameter is treated as null, which means no host level.
        this.hostID = this.getParameterAsInteger( "hostID" );
        // If we're getting a hostID, don't bother getting a securityProfileID, to avoid cases which should never occur
        // in normal operation, where both hostID and securityProfileID are set, and we don't know which one to trust.
        if ( this.hostID == null )
        {
            this.securityProfileID = this.getParameterAsInteger( "securityProfileID" );
        }
        // embedded stays false unless the parameter is present.
        if ( !isParameterNull( "embedded" ) )
        {
            this.embedded = this.getParameterAsBoolean( "embedded" );
        }
    }

    /* ================================================================================ */
    @Override public void formHiddenInputs( Map< String, String > map )
    {
        super.formHiddenInputs( map );
        // Only the level's id is written; after load both ids can be set for a host screen, but
        // echoing only hostID lets the next request derive the profile again.
        if ( this.hostID != null )
        {
            map.put( "hostID", String.valueOf( this.hostID ) );
        }
        else if ( this.securityProfileID != null )
        {
            map.put( "securityProfileID", String.valueOf( this.securityProfileID ) );
        }
        // Always written, so the next screen keeps the embedded flag even when it is false.
        map.put( "embedded", String.valueOf( this.embedded ) );
    }

    /* ================================================================================ */
    /**
     * Equivalent to processRequest.
     *
     * @throws com.dranotix.commoncore.webclient.util.ModelException
     * @throws com.dranotix.commoncore.webclient.util.AuthenticationException
     */
    @SuppressWarnings( "JavadocReference" )
    public abstract boolean processMultiLevelRequest() throws ModelException, AuthenticationException;

    /**
     * Whether the licence covers the screen's module; true for screens that belong to no licensed
     * module.
     */
    public boolean isFeatureLicensed()
    {
        // Screens tied to a licensed module override this.
        return true;
    }

    /* ================================================================================ */
    @Override final public boolean processRequest() throws ModelException, AuthenticationException
    {
        // load runs first so the subclass sees the host, chain and editable flag; the method is
        // final so subclasses cannot skip it.
        load();
        return processMultiLevelRequest();
    }

    /* ================================================================================ */
    private void load() throws ModelException, AuthenticationException
    {
        if ( this.hostID != null )
        {
            // Rights are checked before any database read; a failed check throws
            // AuthenticationException.
            if ( canViewHost( this.hostID ) )
            {
                TNConnection connection = null;
                try
                {
                    connection = this.context.beginConnection();
                    // The connection is read-only because load only reads.
                    connection.setReadOnly( true );
                    this.currentHost = HostPeer.retrieveByPK( this.hostID, connection );
                    // The raw host is replaced by the populated host, and its protection-status
                    // host is kept beside it.
                    PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost( this.currentHost, connection );
                    this.currentHost = populatedSingleHost.getHost();
                    this.protectionStatusHost = populatedSingleHost.getProtectionStatusHost();
                    // Using protection-status-host allows computation of combined hosts statuses.
                    this.securityProfileID = this.currentHost.getSecurityProfileID();
                    // A fresh list is built on every load, so a reload never appends to an old
                    // chain.
                    this.securityProfileChain = new ArrayList<>();
                    if ( this.securityProfileID != null )
                    {
                        SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK( this.securityProfileID, connection );
                        // Walks parent ids up to the root; for example profile 7 with parent 3,
                        // whose parent is null, gives the chain [7, 3].
                        while ( securityProfile != null )
                        {
                            this.securityProfileChain.add( securityProfile );
                            if ( securityProfile.getParentSecurityProfileID() != null )
                            {
                                securityProfile = SecurityProfilePeer.retrieveByPK( securityProfile.getParentSecurityProfileID(), connection );
                            }
                            else
                            {
                                securityProfile = null;
                            }
                        }
                        // This is the order we want: a chain of SecurityProfiles that starts with most-specific (current) settings
                        // and works up to the root of the tree, inheriting along the way. The first one is the one that a
                        // host/protection-status-host's settings are based on. Subsequent settings are inherited.
                    }
                }
                catch ( Exception e )
                {
                    // Any failure while reading becomes a ModelException that names the host id.
                    throw new ModelException( "Could not find host id: " + this.hostID, e );
                }
                finally
                {
                    // Closed on every path, including when beginConnection failed and connection
                    // is still null.
                    this.context.close( connection );
                }

                // Decided only after a successful read, by the host-update right for this host.
                this.editable = canWithHost( Rights.QualifiedRight.HOST_UPDATE, this.hostID );
            }
            else
            {
                // Unlike the profile branch, no custom error message is placed on the request
                // here.
                throw new AuthenticationException( "Invalid access, not allowed to view host id: " + this.hostID );
            }
        }
        else if ( this.securityProfileID != null )
        {
            // A failed view check skips the database entirely and goes to the error branch below.
            if ( canViewSecurityProfile( this.securityProfileID ) )
            {
                TNConnection connection = null;
                try
                {
                    connection = this.context.beginConnection();
                    connection.setReadOnly( true );
                    this.securityProfileChain = new ArrayList<>();
                    SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK( this.securityProfileID, connection );
                    while ( securityProfile != null )
                    {
                        // Only the first, current profile is populated with summary counts;
                        // ancestors are added as fetched.
                        if ( this.securityProfileChain.isEmpty() )
                        {
                            PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile( securityProfile, connection );
                            this.securityProfileChain.add( populatedSingleSecurityProfile.getSecurityProfile() );
                            // PopulatedSingleSecurityProfile has replaced SecurityProfile with a version that has non-null
                            // counts in a SecurityProfileSummary.
                        }
                        else
                        {
                            this.securityProfileChain.add( securityProfile );
                        }
                        if ( securityProfile.getParentSecurityProfileID() != null )
                        {
                            securityProfile = SecurityProfilePeer.retrieveByPK( securityProfile.getParentSecurityProfileID(), connection );
                        }
                        else
                        {
                            securityProfile = null;
                        }
                    }
                    // This is the order we want: a chain of SecurityProfiles that starts with most-specific (current) settings
                    // and works up to the root of the tree, inheriting along the way.

                }
                catch ( Exception e )
                {
                    // Any read failure becomes a ModelException naming the profile id.
                    throw new ModelException( "Could not find security profile id: " + this.securityProfileID, e );
                }
                finally
                {
                    this.context.close( connection );
                }

                // Needs the profile-update right for this profile.
                this.editable = canWithSecurityProfile( Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, this.securityProfileID );
            }
            else
            {
                // The custom message is set on the request before the exception is thrown.
                this.request.setAttribute( "__ModelExceptionCustomErrorMessage", PlatformResources.ERROR_FALLBACK_RIGHTS.getString( locale ) );
                throw new AuthenticationException( "Invalid access, not allowed to view security profile id: " + this.securityProfileID );
            }
        }
        else
        {
            // At global level the settings-update right decides editability.
            this.editable = this.canGlobalRight();
        }
    }

    /* ================================================================================ */
    public boolean canGlobalRight() throws ModelException
    {
        return this.can( Rights.Right.SETTINGS_UPDATE );
    }

    /* ================================================================================ */
    /**
     * Reloads data if something has changed in the database.
     *
     * @throws com.dranotix.commoncore.webclient.util.ModelException
     * @throws com.dranotix.commoncore.webclient.util.AuthenticationException
     */
    public void reload() throws ModelException, AuthenticationException
    {
        // Reruns the same checks and reads, replacing the host, chain and editable flag; an access
        // failure throws as on the first load.
        load();
    }

    /* ================================================================================ */
    public Integer getHostID()
    {
        return this.hostID;
    }

    /* ================================================================================ */
    public Integer getSecurityProfileID()
    {
        return this.securityProfileID;
    }

    /* ================================================================================ */
    public boolean isEditable()
    {
        return this.editable;
    }

    /* ================================================================================ */
    public boolean isRelayDataUpgradeDone()
    {
        // Checks whether the relay group migration task has run for the current tenant in the
        // post-upgrade registry.
        return UpgradeTaskRunner.hasTaskRun( UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), this.context, this.context.getTenantInfo().getID(),
                                             MigrateRelayGroupUpgradeTask.class );
    }

    /* ================================================================================ */
    public boolean isForHost()
    {
        return this.hostID != null;
    }

    /* ================================================================================ */
    public boolean isForSecurityProfile()
    {
        // Returns false on host screens even after load has filled securityProfileID from the
        // host.
        return (this.hostID == null) && (this.securityProfileID != null);
    }

    /* ================================================================================ */
    public boolean isForGlobal()
    {
        // Checks both ids, so it is true only when neither parameter was given.
        return (this.securityProfileID == null) && (this.hostID == null);
    }

    /* ================================================================================ */
    public boolean isEmbedded()
    {
        return this.embedded;
    }

    /* ================================================================================ */
    public String getAssignQuery()
    {
        // A host screen with id 12 gives "hostID=12", a profile screen with id 5 gives
        // "securityProfileID=5", and the global level gives an empty string.
        if ( this.hostID != null )
        {
            return "hostID=" + this.hostID;
        }
        else if ( this.securityProfileID != null )
        {
            return "securityProfileID=" + this.securityProfileID;
        }
        else
        {
            return "";
        }
    }

    /* ================================================================================ */
    public Host getCurrentHost()
    {
        return this.currentHost;
    }

    /* ================================================================================ */
    public Host getProtectionStatusHost()
    {
        return this.protectionStatusHost;
    }

    /* ================================================================================ */
    public SecurityProfile getCurrentSecurityProfile()
    {
        // Null before load, at global level, or for a host without a profile.
        if ( this.securityProfileChain == null )
        {
            return null;
        }
        else if ( this.securityProfileChain.isEmpty() )
        {
            return null;
        }
        return this.securityProfileChain.get( 0 );
    }

    /* ================================================================================ */
    public List<SecurityProfile> getSecurityProfileChain()
    {
        // Returns a new list each call, so callers cannot change the stored chain, though the
        // profile objects are shared.
        List<SecurityProfile> copy = new ArrayList<>();
        if ( this.securityProfileChain != null )
        {
            copy.addAll( this.securityProfileChain );
        }
        return copy;
    }

    /* ================================================================================ */
    public String getInheritedString()
    {
        // A root profile shows the "default" label; every other level, host screens included,
        // shows "inherited".
        if ( this.isForSecurityProfile() && this.getCurrentSecurityProfile().getParentSecurityProfileID() == null )
        {
            return PlatformResources.DEFAULT.getString( this.locale );
        }
        else
        {
            return PlatformResources.INHERITED.getString( this.locale );
        }
    }

    /* ================================================================================ */
    protected String getInheritedString( AdvancedSetting setting )
    {
        // Uses the default format for a host with no profile and for a root profile, and the
        // inherited format otherwise, each around the setting's default value formatted for the
        // locale.
        if ( this.isForHost() && this.getCurrentHost().getSecurityProfileID() == null )
        {
            return PlatformResources.DEFAULT_FORMAT.format( this.locale, new Object[]{ setting.getHostSettingInfo().formatString( this.locale, setting.getDefault() ) } );
        }
        if ( this.isForSecurityProfile() && this.getCurrentSecurityProfile().getParentSecurityProfileID() == null )
        {
            return PlatformResources.DEFAULT_FORMAT.format( this.locale, new Object[]{ setting.getHostSettingInfo().formatString( this.locale, setting.getDefault() ) } );
        }
        return PlatformResources.INHERITED_FORMAT.format( this.locale, new Object[]{ setting.getHostSettingInfo().formatString( this.locale, setting.getDefault() ) } );
    }
}
