/*
 * Connects container-control settings to the security profile framework. Each SecurityProfile
 * carries a ContainerControlSecurityProfile extension under the property key
 * "containercontrolsecurityprofiles", created on demand when missing. The plugin reads form
 * parameters into that extension, persists it, and turns its state into a summary label and light.
 * It also writes audit descriptions of the action and vulnerability threshold settings. A state of
 * -1 means inherited: the plugin walks up the profile chain to the first ancestor with an explicit
 * value and falls back to the global setting when there is none.
 */
package com.pelsavio.ds.containercontrol;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.containercontrol.resources.ContainerControlAuditResources;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Each override is a hook the SecurityProfile framework calls for this feature. Most hooks reach
 * the extension through securityProfile.getExtension with the plugin namespace and cast the result
 * to ContainerControlSecurityProfile.
 */
public class ContainerControlSecurityProfilePlugin extends SecurityProfile.SecurityProfilePlugin {
    protected static final Log  log = LogFactory.getLog(ContainerControlSecurityProfilePlugin.class);

    @Override
    public void populateSummaryFields(SecurityProfile securityProfile, ConfigurationInformationProvider cip,
                    boolean showInheritance,
                    ISecurityProfileChainData securityProfileChainData,
                    TNSession session) throws SQLException {
        // Delegates directly, so the summary rules live in populateSummaryCCTRL alone.
        populateSummaryCCTRL(securityProfile, cip, showInheritance, securityProfileChainData, session);
    }

    /**
     * Sets the feature summary from three parts: a localized tooltip, a GREEN or GREY light, and
     * an exception flag that is true when the profile sets its own value. For example, an explicit
     * state 2 gives tooltip Off, GREY, exception true; state 0 gives On, GREEN, exception true.
     */
    public void populateSummaryCCTRL(SecurityProfile securityProfile, ConfigurationInformationProvider cip,
                    boolean showInheritance,
                    ISecurityProfileChainData securityProfileChainData,
                    TNSession session) {
        Locale locale = session.getLocale();

        // When the pre-check fails, the method returns before setSummary, so no summary is written
        // for this feature.
        if (!securityProfile.passPreCheck(ContainerControlPluginConstants.CCTRL,
                        ContainerControlPluginConstants.FEATURE_ICON_CCTRL, session)) {
            return;
        }

        // Default settings
        boolean hasSummary = false;
        // Starts as true so that every explicit state, including unrecognized ones, counts as set
        // on this profile; only the inherited case (-1) clears it.
        boolean hasException = true;
        // Every branch of the switch below replaces this empty string, so setSummary never
        // receives it.
        String hasSummaryTooltip = "";
        // The cast assumes the extension stored under the namespace is a
        // ContainerControlSecurityProfile; any other type throws ClassCastException here.
        ContainerControlSecurityProfile model = (ContainerControlSecurityProfile) securityProfile.getExtension(ContainerControlPluginConstants.NAMESPACE);
        // State values: -1 inherited, 0 on, 2 off
        switch (model.getContainerControlState()) {
            // Values other than -1, 0 and 2 get the Unknown label, a grey light and the exception
            // flag.
            default: // Unknown
                hasSummaryTooltip = PlatformResources.UNKNOWN.getString(locale);
                break;
            case 0:
                hasSummary = true;
                hasSummaryTooltip = PlatformResources.ON.getString(locale);
                break;
            case 2:
                hasSummaryTooltip = PlatformResources.OFF.getString(locale);
                break;
            case -1:
                hasException = false;
                // A root profile has nothing to inherit from, so its label reads Default; a child
                // profile reads Inherited.
                if (securityProfile.getParentSecurityProfileID() == null) {
                    hasSummaryTooltip = PlatformResources.DEFAULT.getString(locale);
                } else {
                    hasSummaryTooltip = PlatformResources.INHERITED.getString(locale);
                }
                // Inherited: use whatever was set by the closest ancestor.
                switch (getInhertitedContainerControlState(securityProfile, securityProfileChainData, session)) {
                    case 0:
                        hasSummary = true;
                        if (showInheritance) {
                            hasSummaryTooltip = PlatformResources.ON.getString(locale);
                        }
                        break;
                    case 2:
                        if (showInheritance) {
                            hasSummaryTooltip = PlatformResources.OFF.getString(locale);
                        }
                         break;
                    // Any other resolved value, such as -1 coming back from the global setting,
                    // keeps the grey light and the Default or Inherited label.
                    default:
                        break;
                }
                break;
        }

        // The light is green only when the effective state, explicit or inherited, is 0.
        securityProfile.setSummary(ContainerControlPluginConstants.CCTRL,
                                   hasSummaryTooltip,
                                   hasSummary ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY,
                                   hasException,
                                   session);
    }

    /**
     * Walk up the policy chain to find the first ancestor whose container
     * control state is not inherited and return it.
     *
     * @param securityProfile
     * @param securityProfileChainData cache information
     * @param tnSession
     * @return the closest ancestor's state, or the global setting if no
     *         ancestor defines one.
     */
    private int getInhertitedContainerControlState(SecurityProfile securityProfile,
                    ISecurityProfileChainData securityProfileChainData,
                    TNSession tnSession) {

        // A root profile skips the chain lookup and goes straight to the global setting.
        if (securityProfile.getParentSecurityProfileID() != null) {
            // The list is read as this profile followed by its ancestors nearest first. An empty
            // or one-element list falls through to the global setting.
            List<SecurityProfile> policies = securityProfileChainData.getProfilesInChainOrder(securityProfile.getSecurityProfileID());

            // The first element is skipped because it is the profile being resolved, whose own
            // value is already known to be -1.
            boolean first = true;
            for (SecurityProfile current : policies) {
                if (first) {
                    first = false;
                    // Skip the first profile in the chain.
                    continue;
                } else {
                    ContainerControlSecurityProfile contSP = (ContainerControlSecurityProfile) current.getExtension(ContainerControlPluginConstants.NAMESPACE);
                    int value = contSP.getContainerControlState();
                    // The first ancestor with a value other than -1 wins. Example: for a chain
                    // [self -1, parent -1, grandparent 2, root 0], the loop returns 2 and never
                    // reads the root.
                    if (value != -1) {
                        // We found the parent value that has been set
                        return value;
                    }
                }
            }
        }

        // If we reach the top of the tree and nothing is defined, return
        // the global setting.
        return Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.containerControlState, tnSession);
    }

    @Override
    public void readParameters(final SecurityProfile securityProfile, IParameters parameters) {
        ContainerControlSecurityProfile model = (ContainerControlSecurityProfile) securityProfile.getExtension(ContainerControlPluginConstants.NAMESPACE);

        // A state parameter that is absent or null leaves the stored state unchanged.
        if (!parameters.isParameterNull("containerControlState")) {
            model.setContainerControlState(parameters.getParameterAsInt("containerControlState"));
        }

        // This check runs after the explicit state, so when both parameters are given the
        // inherited flag wins. Example: containerControlState=0 with
        // useInheritedContainerControlState=true stores -1.
        boolean useInheritedContainerControlState = parameters.getParameterAsBoolean("useInheritedContainerControlState");
        if (useInheritedContainerControlState) {
            model.setContainerControlState(-1);
        }
    }

    @Override
    public void runCustomActions(List<String> aCheckIDs, Host contextHost, TNSession tnSession) {

    }

    @Override
    public void addJoinForExtension(Criteria criteria) {
        // Joins the extension's persistent class into profile queries so the container-control
        // data is fetched together with the profile.
        criteria.join(ContainerControlSecurityProfile.class);
    }

    @Override
    public SecurityProfileExtension getExtension(SecurityProfile securityProfile) {
        // The extension is kept as a property of the SecurityProfile object.
        ContainerControlSecurityProfile model = null;

        // An existing property is reused, so repeated calls return the same model. A profile
        // without one gets a new model, which is stored under the same key, so the next call finds
        // it.
        if (securityProfile.containsProperty("containercontrolsecurityprofiles")) {
            model = (ContainerControlSecurityProfile) securityProfile.getProperty("containercontrolsecurityprofiles");
            // Re-links the stored model to this profile instance, since the profile object it
            // holds may not be the one passed in.
            model.setSecurityProfile(securityProfile);
        } else {
            model = createNewContainerControlSecurityProfile(securityProfile);
        }
        return model;
    }

    @Override
    public void saveExtension(SecurityProfile securityProfile, boolean newExtension, ITNSession tnSession) throws SQLException {
        // There are three cases: the property holds a model, the property holds null, or the
        // property is absent. A new model is created only when newExtension is true; otherwise
        // nothing is written.
        if (securityProfile.containsProperty("containercontrolsecurityprofiles")) {

            ContainerControlSecurityProfile model = (ContainerControlSecurityProfile) securityProfile.getProperty("containercontrolsecurityprofiles");

            if (model != null) {
                if (newExtension) {
                    // This only ever raises the new flag; an existing model is not reset to false
                    // when newExtension is false.
                    model.setNew(true);
                }
                //Make sure the persistentObject ID is the same as SecurityProfile object.
                if (!securityProfile.getSecurityProfileID().equals(model.getSecurityProfileID())) {
                    // Copies the profile's ID onto the model when the two differ, so the saved
                    // extension is keyed to this profile.
                    model.setSecurityProfileID(securityProfile.getSecurityProfileID());
                }
                // Links the model to this profile just before saving, as getExtension does when it
                // reads the property.
                model.setSecurityProfile(securityProfile);
                model.saveExtensionOnly(tnSession);
            } else if (newExtension) {

                // The key exists but maps to null; a fresh model is created and stored only for a
                // new extension. For an existing profile, no row is written.
                model = createNewContainerControlSecurityProfile(securityProfile);
                model.saveExtensionOnly(tnSession);
            }

        } else if (newExtension) {

            // When no model was ever loaded or created, nothing is saved for an existing profile;
            // only a new extension gets a default model.
            ContainerControlSecurityProfile model = createNewContainerControlSecurityProfile(securityProfile);
            model.saveExtensionOnly(tnSession);
        }
    }

    /**
     * Builds a model whose ID and profile link both point at the given profile, and registers it
     * in the profile's properties.
     */
    private ContainerControlSecurityProfile createNewContainerControlSecurityProfile(SecurityProfile securityProfile) {

        ContainerControlSecurityProfile model = new ContainerControlSecurityProfile();
        model.setSecurityProfileID(securityProfile.getSecurityProfileID());
        model.setSecurityProfile(securityProfile);
        // This must use the same key that getExtension and saveExtension look up; otherwise each
        // call would create a new model.
        securityProfile.getProperties().put("containercontrolsecurityprofiles", model);

        return model;
    }

    @Override
    public void populateBasePolicyForUpgrade(SecurityProfile aSecurityProfile,
            XMLWriter writer, TNSession tnSession)
            throws SQLException {
        // Copies the current global state into this profile's extension, so the profile keeps the
        // value the global setting held.
        ContainerControlSecurityProfile contSP = (ContainerControlSecurityProfile) aSecurityProfile.getExtension(ContainerControlPluginConstants.NAMESPACE);
        contSP.setContainerControlState(Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.containerControlState, tnSession));
        // After the copy, the global setting is saved back as its default string through the given
        // writer, so the global value is reset only after the profile has kept it.
        Settings.saveGlobalSetting(ContainerControlSettingEditable.containerControlState, ContainerControlSettingEditable.containerControlState.getDefaultString(), writer, tnSession);
    }

    @Override
    public void getFullDescriptionHeader(SecurityProfile securityProfile,
                    AuditBuilder summaryBuilder, boolean hideUnlicensedModulesAuditDescription,
                    TNSession tnSession) {
        // The header line is added only when ManagerGlobals reports the feature visible for this
        // context and license-hiding flag.
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensedModulesAuditDescription, tnSession.getContext())) {
            // Reuses the short tooltip that populateSummaryCCTRL stored, so the summary must be
            // populated before this line reads it.
            summaryBuilder.append(ContainerControlAuditResources.CONTAINERCONTROL, securityProfile.getSummaryTooltipShort(ContainerControlPluginConstants.CCTRL));
        }
    }

    @Override
    public void getFullDescriptionBody(SecurityProfile sp2, AuditBuilder auditableBuilder1,
                    Date aSnapshotDate, Document aSnapshot,
                    boolean hideUnlicensedModulesAuditDescription,
                    TNSession tnSession) throws Exception {
        // When visible, writes a configuration heading, then one labelled line per action and per
        // vulnerability threshold.
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensedModulesAuditDescription, tnSession.getContext())) {
            Locale locale = tnSession.getLocale();

            // This heading has no value; the appends that follow pair a label resource with a
            // localized value.
            auditableBuilder1.append(ContainerControlAuditResources.CONTAINERCONTROL_CONFIGS.getString(locale));
            ContainerControlSecurityProfile contSP = (ContainerControlSecurityProfile) sp2.getExtension(ContainerControlPluginConstants.NAMESPACE);
            // Each stored value goes through getActionResource and is localized with the session
            // locale before it is appended.
            auditableBuilder1.append(ContainerControlAuditResources.UNSCANNED_IMAGES_ACTION, ContainerControlAuditResources.getActionResource(contSP.getUnscannedImagesAction()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.PRIVILEGED_CONTAINER_ACTION, ContainerControlAuditResources.getActionResource(contSP.getPrivilegedContainerAction()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.MALWARE_DETECTED_ACTION, ContainerControlAuditResources.getActionResource(contSP.getMalwareDetectedAction()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_EXCEED_THRESHOLD_ACTION, ContainerControlAuditResources.getActionResource(contSP.getVulExceedThresholdAction()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_DEFCON1, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdDefCon1Count()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_CRITICAL, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdCriticalCount()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_HIGH, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdHighCount()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_MEDIUM, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdMediumCount()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_LOW, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdLowCount()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_NEGLIGIBLE, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdNegligibleCount()).getString(locale));
            auditableBuilder1.append(ContainerControlAuditResources.VUL_THRESHOLD_UNKNOWN, ContainerControlAuditResources.getActionResource(contSP.getVulnerabilitiesThresholdUnknownCount()).getString(locale));
            // The empty append ends the container-control block.
            auditableBuilder1.append("");
        }
    }

    @Override
    public void getFullDescriptionForOverrides(SecurityProfile securityProfile,
                    AuditBuilder summaryBuilder, Date aSnapshotDate,
                    Document aSnapshot, boolean hideUnlicensedModulesAuditDescription,
                    TNSession tnSession) throws Exception {

    }

    @Override
    public void getChangedDescriptionHeader(SecurityProfile newSecurityProfile,
                    SecurityProfile oldSecurityProfile, AuditBuilder auditableBuilder,
                    boolean hideUnlicensedModulesAuditDescription,
                    TNSession tnSession) {
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensedModulesAuditDescription, tnSession.getContext())) {
            // The old summary is passed before the new one; both are the short tooltips written by
            // populateSummaryCCTRL.
            auditableBuilder.appendIfChanged(ContainerControlAuditResources.CONTAINERCONTROL,
                                             oldSecurityProfile.getSummaryTooltipShort(ContainerControlPluginConstants.CCTRL),
                                             newSecurityProfile.getSummaryTooltipShort(ContainerControlPluginConstants.CCTRL));
        }
    }

    @Override
    public void getChangedDescriptionBody(SecurityProfile sp2, AuditBuilder auditableBuilder1,
                    Date aSnapshotDate, Document aSnapshot, SecurityProfile sp1,
                    Date fromVersion, Document fromSnapshot,
                    boolean hideUnlicensedModulesAuditDescription,
                    TNSession tnSession) throws Exception {
        // Uses the same visibility check as the other description hooks, so a hidden feature adds
        // no change lines either.
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensedModulesAuditDescription, tnSession.getContext())) {
            Locale locale = tnSession.getContext().getLocale();
            // sp1 is passed with fromVersion and fromSnapshot, so its values are the old side of
            // each comparison; sp2 supplies the new side.
            ContainerControlSecurityProfile sp1Props = (ContainerControlSecurityProfile) sp1.getExtension(ContainerControlPluginConstants.NAMESPACE);
            ContainerControlSecurityProfile sp2Props = (ContainerControlSecurityProfile) sp2.getExtension(ContainerControlPluginConstants.NAMESPACE);
            // Both sides are mapped to localized labels before being passed, so the comparison is
            // made on the label text, not on the raw numbers.
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_UNSCANNED_IMAGES_ACTION, ContainerControlAuditResources.getActionResource(sp1Props.getUnscannedImagesAction()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getUnscannedImagesAction()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_PRIVILEGED_CONTAINER_ACTION, ContainerControlAuditResources.getActionResource(sp1Props.getPrivilegedContainerAction()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getPrivilegedContainerAction()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_MALWARE_DETECTED_ACTION, ContainerControlAuditResources.getActionResource(sp1Props.getMalwareDetectedAction()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getMalwareDetectedAction()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_EXCEED_THRESHOLD_ACTION, ContainerControlAuditResources.getActionResource(sp1Props.getVulExceedThresholdAction()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulExceedThresholdAction()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_DEFCON1, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdDefCon1Count()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdDefCon1Count()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_CRITICAL, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdCriticalCount()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdCriticalCount()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_HIGH, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdHighCount()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdHighCount()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_MEDIUM, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdMediumCount()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdMediumCount()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_LOW, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdLowCount()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdLowCount()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_NEGLIGIBLE, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdNegligibleCount()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdNegligibleCount()).getString(locale));
            auditableBuilder1.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_UNKNOWN, ContainerControlAuditResources.getActionResource(sp1Props.getVulnerabilitiesThresholdUnknownCount()).getString(locale),
                                                                               ContainerControlAuditResources.getActionResource(sp2Props.getVulnerabilitiesThresholdUnknownCount()).getString(locale));
        }
    }

    @Override
    public void getChangedDescriptionOverrides(SecurityProfile newSecurityProfile, AuditBuilder newBuilder,
                    Date newSnapshotDate, Document newSnapshot, SecurityProfile oldSecurityProfile,
                    Date oldSnapshotDate, Document oldSnapshot,
                    boolean hideUnlicensedModulesAuditDescription,
                    TNSession tnSession) throws Exception {

    }

    @Override
    public void getRelatedForAudit(SecurityProfile sp, List<PersistentObject<ITNSession>> relatedBuffer, TNSession tnSession)
            throws SQLException {

    }
}
