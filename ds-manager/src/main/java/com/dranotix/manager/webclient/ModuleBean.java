/*
 * Base for a module's settings screen shown for one host or one security profile. loadData reads
 * the licence flag and the shared settings, then calls a per-level hook and fills
 * moduleStateSetting with the module's own state as its value and the state inherited through the
 * security profile chain as its default. doSave runs the subclass validation, writes only the
 * shared settings that changed, then calls the matching per-level save hook. Both methods pick
 * their branch with isForHost and isForSecurityProfile, and read the current host, profile and
 * chain, so that level state must already be loaded before they run. The state accessors throw at
 * global level.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

public abstract class ModuleBean extends MajorFeatureModelBean
{
    /**
     * Set by loadData and false until then; isEditable ANDs it in and isFeatureLicensed returns
     * it.
     */
    protected boolean                 featureLicensed;
    /**
     * Holds the module state: value is the host's or profile's own state, default is the inherited
     * state used for the "inherited" label.
     */
    protected AdvancedSetting         moduleStateSetting;
    protected HostExtension           hostExtension;
    protected SecurityProfileExtension securityProfileExtension;
    protected ModuleCode               moduleCode;

    /* ================================================================================ */
    public ModuleBean( IHostSettingInfo moduleStateSetting, ModuleCode moduleCode, Namespace namespace )
    {
        // settingsList is an inherited field that has already been initialised by the superclass
        // constructors when this line runs, so the wrapper can be built against it here.
        this.moduleStateSetting = new AdvancedSetting( moduleStateSetting, settingsList );
        this.moduleCode = moduleCode;
        // Kept so loadData can fetch the host and profile extensions scoped to this namespace.
        this.namespace = namespace;
    }

    /* ================================================================================ */
    @Override protected void loadData()
    {
        // Checked on every load; the result also makes the screen read-only through isEditable.
        this.featureLicensed = ManagerGlobals.isLicensed( moduleCode, this.context );

        // Load all the other settings that are not specific to host-level settings or security profile-level settings.
        try ( TNConnection connection = this.context.beginConnection() )
        {
            // For each setting, the stored value and default are loaded before setPreviousValue
            // takes its snapshot, so isChanged in doSave compares against what was shown; swapping
            // these steps would make every loaded value look changed.
            for ( AdvancedSetting setting : this.settingsList )
            {
                this.loadSettingString( setting, connection );
                this.loadDefaultString( setting, connection );
                setting.setPreviousValue();
                setting.getHostSettingInfo().loadNameMap( connection );
            }

            // Host level wins; at global level neither branch runs, so both extensions stay null
            // and moduleStateSetting gets no value or default from here.
            if ( this.isForHost() )
            {
                this.hostExtension = this.getCurrentHost().getExtension( this.namespace );

                // A host need not belong to a security profile, in which case
                // securityProfileExtension stays null for the hook.
                if ( this.getCurrentSecurityProfile() != null )
                {
                    this.securityProfileExtension = this.getCurrentSecurityProfile().getExtension( this.namespace );
                }

                // Load host-level-specific settings here
                this.loadDataFromHostExtension( connection );

                // Get the Module State setting for a host (and inherited state from the host's Security Profile).
                final ModuleStatusProvider< Host > provider = this.getHostModuleStatusProvider();
                // The value comes from the host itself, while the default is computed over the
                // whole chain, most specific profile first, and formatted with the screen locale.
                this.moduleStateSetting.setValue( provider.getValue( this.getCurrentHost(), this.context ) );
                this.moduleStateSetting.setDefault( provider.getInheritedValue( this.getSecurityProfileChain(), this.context ), this.locale );
            }
            else if ( this.isForSecurityProfile() )
            {
                // At profile level the chain is non-empty once loading succeeded, so the first
                // element is the profile being edited.
                this.securityProfileExtension = this.getCurrentSecurityProfile().getExtension( this.namespace );

                // Load security-profile-level-specific settings here
                this.loadDataFromSecurityProfileExtension( connection );

                // Get the Module State setting for a security profile (and inherited state from the security profile chain).
                final ModuleStatusProvider< SecurityProfile > provider = this.getSecurityProfileModuleStatusProvider();
                this.moduleStateSetting.setValue( provider.getValue( this.getCurrentSecurityProfile(), this.context ) );
                this.moduleStateSetting.setDefault( provider.getInheritedValue( this.getSecurityProfileChain(), this.context ), this.locale );
            }
        }
        catch ( Exception ex )
        {
            // Any failure is logged and swallowed: the try-with-resources has already closed the
            // connection, and the screen renders with whatever was loaded before the error.
            log.error( "Error unable to load: ", ex );
        }

    } // loadData

    /* ================================================================================ */
    /**
     * Override this method to load host-level-specific settings.
     * It is called from loadData with an open connection.
     */
    protected void loadDataFromHostExtension( TNSession session ) throws SQLException
    {
    }

    /* ================================================================================ */
    /**
     * Override this method to load security-profile-level-specific settings.
     * It is called from loadData with an open connection.
     */
    protected void loadDataFromSecurityProfileExtension( TNSession session ) throws SQLException
    {
    }

    /* ================================================================================ */
    @Override public boolean isEditable()
    {
        // Even a user with update rights gets a read-only screen when the module is not licensed.
        return super.isEditable() && this.featureLicensed;
    }

    /* ================================================================================ */
    @Override protected void doSave( TNTransaction transaction ) throws Exception
    {
        // On validation failure the error message is already set and nothing is written; doSave
        // returns normally, so callers see no exception.
        if ( !this.validateSettings( transaction ) )
        {
            return;
        }

        // Save all the settings that are not specific to host-level or security-profile-level.
        for ( AdvancedSetting setting : this.settingsList )
        {
            // Only settings whose value differs from the snapshot taken in loadData are written.
            if ( setting.isChanged() )
            {
                this.saveSetting( setting, transaction );
            }
        }

        // Save host-level or security-profile-level -specific settings
        if ( this.isForHost() )
        {
            // Per-level data is saved after the shared settings, in the same transaction.
            this.doSaveToHostExtension( transaction, this.getCurrentHost() );
        }
        else if ( this.isForSecurityProfile() )
        {
            this.doSaveToSecurityProfileExtension( transaction, this.getCurrentSecurityProfile() );
        }

    } //doSave

    /* ================================================================================ */
    private boolean validateSettings( TNSession session )
    {
        try
        {
            // Only ValidationException is turned into a screen message; runtime exceptions from
            // the subclass propagate to the caller.
            this.doValidateSettings( session );
        }
        catch ( ValidationException ex )
        {
            // The message is resolved in the screen locale before it is shown.
            this.setMessage( ScreenBean.Severity.ERROR, ex.getMessage( this.locale ) );
            return false;
        }

        return true;
    }

    /* ================================================================================ */
    /**
     * Implement this method to validate host-level or security-profile-level -specific settings
     */
    protected abstract void doValidateSettings( TNSession session ) throws ValidationException;

    /* ================================================================================ */
    /**
     * Override this method to save host-level-specific settings.
     */
    protected void doSaveToHostExtension( TNTransaction transaction, Host currentHost ) throws SQLException, ValidationException
    {
    }

    /* ================================================================================ */
    /**
     * Override this method to save security-profile-level-specific settings.
     */
    protected void doSaveToSecurityProfileExtension( TNTransaction transaction, SecurityProfile currentSecurityProfile ) throws SQLException, ValidationException
    {
    }

    //----------------------------------------------------------------------------------
    @Override protected IHostSettingInfo getAutoApplyRecommendedSetting()
    {
        // Modules supply no auto-apply setting here; callers get null.
        return null;
    }

    /* ================================================================================ */
    @Override public SecurityConfigurationElementAssignmentAction.ElementType [] getHostRecommendationTypes()
    {
        // Modules supply no recommendation types here; callers get null.
        return null;
    }

    /* ================================================================================ */
    @Override public String getRecommendationObjectName()
    {
        return null;
    }

    /* ================================================================================ */
    @Override public String getRecommendationPluralObjectName()
    {
        return null;
    }

    /* ================================================================================ */
    @Override public boolean isFeatureLicensed()
    {
        return this.featureLicensed;
    }

    /* ================================================================================ */
    protected ModuleStatusProvider< ? > getModuleStatusProvider()
    {
        // Chooses the provider by level; the element-id accessors below go through here, so they
        // work only on host or profile screens.
        if ( this.isForHost() )
        {
            return this.getHostModuleStatusProvider();
        }
        if ( this.isForSecurityProfile() )
        {
            return this.getSecurityProfileModuleStatusProvider();
        }
        // Reached at global level, where no module state exists.
        throw new IllegalStateException( "not for host, not for security profile" );
    }

    /* ================================================================================ */
    public String getModuleConfigurationStateElementId()
    {
        return this.getElementID( this.getModuleStatusProvider().getSettingInfo() );
    }

    /* ================================================================================ */
    public String getCurrentModuleStateValue()
    {
        return this.moduleStateSetting.getValue();
    }

    /* ================================================================================ */
    public String getModuleInheritedStateElementId()
    {
        // Appends a fixed suffix to the state element id, so an id "X" yields "XInheritedState".
        return this.getElementID( this.getModuleStatusProvider().getSettingInfo() ) + "InheritedState";
    }

    /* ================================================================================ */
    public String getInheritedModuleStateString()
    {
        // Returns a "default" or "inherited" label around the inherited state, chosen by level and
        // whether a parent profile exists.
        return this.getInheritedString( this.moduleStateSetting );
    }

    /* ================================================================================ */
    public String getInheritedModuleStateValue()
    {
        return this.moduleStateSetting.getDefault();
    }

    /* ================================================================================ */
    public abstract ModuleStatusProvider< Host > getHostModuleStatusProvider();

    /* ================================================================================ */
    public abstract ModuleStatusProvider< SecurityProfile > getSecurityProfileModuleStatusProvider();

} //ModuleBean
