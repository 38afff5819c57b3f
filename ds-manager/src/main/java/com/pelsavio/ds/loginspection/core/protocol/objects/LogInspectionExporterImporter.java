/*
 * Plugs log inspection rules, their overrides and metadata, decoders and profile-to-rule links
 * into the platform's export and import framework. For a profile export it builds five typed
 * export lists around empty sets and has the security component provider fill those sets. XML
 * output is delegated to the peer classes of the two directly exportable types. Import support
 * lists the classes for each import type and sample instances of every importable type. A
 * referenced-rule check counts rule rows by TBUID through a connection opened from the given
 * context.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.ExporterImporter;
import com.pelsavio.ds.platform.objects.protocol.PersistentObjectExportList;
import com.pelsavio.ds.platform.objects.protocol.RequiredCommonObjects;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LogInspectionExporterImporter extends ExporterImporter {

    @Override
    public List<PersistentObjectExportList> getProfileComponentsForSecurityProfiles(final List<? extends ISecurityProfile> profiles, @SuppressWarnings("unused")RequiredCommonObjects requiredCommonObjects, final TNSession session) throws SQLException {
        // The same five set instances go both into the export lists and into the provider call, so
        // the returned lists are built from the sets that the fetch fills; the list order is rule,
        // override, metadata, metadata override, profile link.
        final List<PersistentObjectExportList> returnList = new ArrayList<PersistentObjectExportList>();
        final Set<LogInspectionRule> logInspectionRules = new HashSet<LogInspectionRule>();
        final Set<LogInspectionRuleOverride> logInspectionRuleOverrides = new HashSet<LogInspectionRuleOverride>();
        final Set<LogInspectionRuleMetadata> logInspectionRuleMetadatas = new HashSet<LogInspectionRuleMetadata>();
        final Set<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverride = new HashSet<LogInspectionRuleMetadataOverride>();
        final Set<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = new HashSet<SecurityProfileLogInspectionRule>();

        returnList.add(new PersistentObjectExportList(LogInspectionRule.class, logInspectionRules));
        returnList.add(new PersistentObjectExportList(LogInspectionRuleOverride.class, logInspectionRuleOverrides));
        returnList.add(new PersistentObjectExportList(LogInspectionRuleMetadata.class, logInspectionRuleMetadatas));
        returnList.add(new PersistentObjectExportList(LogInspectionRuleMetadataOverride.class, logInspectionRuleMetadataOverride));
        returnList.add(new PersistentObjectExportList(SecurityProfileLogInspectionRule.class, securityProfileLogInspectionRules));

        // The requiredCommonObjects argument is not used here; the profiles and session are passed
        // straight through to the provider.
        LogInspectionSecurityComponentProvider.fetchProfileComponentsForSecurityProfiles(profiles, securityProfileLogInspectionRules, logInspectionRules, logInspectionRuleOverrides, logInspectionRuleMetadatas,
                                                                                         logInspectionRuleMetadataOverride, true, session);

        return returnList;
    }

    @Override
    public boolean export(final Class exportType, final List<? extends TNPersistentObject> objectsToExport, final XMLWriter xmlWriter, final TNSession session) throws Exception {
        // Only these two types are written; for any other type nothing is written and false is
        // returned, telling the caller that this exporter did not handle it.
        if (exportType.equals(LogInspectionRule.class)) {
            // The unchecked cast assumes the list elements match exportType; a mismatch would show
            // up as a ClassCastException when the peer reads an element.
            exportLogInspectionRulesToXML((List<LogInspectionRule>) objectsToExport, xmlWriter, session);
            return true;
        } else if (exportType.equals(LogInspectionDecoder.class)) {
            exportLogInspectionDecodersToXML((List<LogInspectionDecoder>) objectsToExport, xmlWriter, session);
            return true;
        }
        return false;
    }

    @Override
    public List<PersistentObjectExportList> getComponentsForExampleSecurityProfiles(@SuppressWarnings("unused") final TNSession session) throws SQLException {
        // Always returns an empty list, so log inspection adds nothing to example security
        // profiles.
        final List<PersistentObjectExportList> returnList = new ArrayList<PersistentObjectExportList>();

        return returnList;
    }


    private static void exportLogInspectionRulesToXML(final List<LogInspectionRule> logInspectionRules, final XMLWriter xmlWriter, final TNSession session) throws Exception {
        LogInspectionRulePeer.toXML(logInspectionRules, xmlWriter, session);
    }

    private static void exportLogInspectionDecodersToXML(final List<LogInspectionDecoder> logInspectionDecoders, final XMLWriter xmlWriter, final TNSession session) throws Exception {
        LogInspectionDecoderPeer.toXML(logInspectionDecoders, xmlWriter, session);
    }

    /**
     * DSImport
     */
    public Set<Class<? extends PersistentObject<?>>> getClassesForImport(final Class importType) {
        Set<Class<? extends PersistentObject<?>>> classes = new HashSet<Class<? extends PersistentObject<?>>>();
        if (importType.equals(SecurityProfile.class)) {
            classes.add(LogInspectionRule.class);
            classes.add(LogInspectionRuleOverride.class);
            classes.add(LogInspectionRuleMetadata.class);
            classes.add(LogInspectionRuleMetadataOverride.class);
            classes.add(SecurityProfileLogInspectionRule.class);
        } else if (importType.equals(LogInspectionRule.class)) {
            classes.add(LogInspectionRule.class);
        } else if (importType.equals(LogInspectionDecoder.class)) {
            classes.add(LogInspectionDecoder.class);
        }
        return classes;
    }

    @Override
    public LinkedHashSet<TNPersistentObject> getAllImportableObjectsTN() {
        // A LinkedHashSet keeps insertion order, so callers iterating it see rules first, decoders
        // fifth and profile links last.
        LinkedHashSet<TNPersistentObject> importableObjects = new LinkedHashSet<TNPersistentObject>();
        importableObjects.add(new LogInspectionRule());
        importableObjects.add(new LogInspectionRuleOverride());
        importableObjects.add(new LogInspectionRuleMetadata());
        importableObjects.add(new LogInspectionRuleMetadataOverride());
        importableObjects.add(new LogInspectionDecoder());
        importableObjects.add(new SecurityProfileLogInspectionRule());
        return importableObjects;
    }

    @Override
    public Set<String> getCheckForReferencedRulesRuleNames() {
        Set<String> returnSet = new HashSet<String>();
        // The simple class name, "LogInspectionRule", is the only name returned and is the same
        // string that failsCheckForReferencedRulesReferenceCount compares ruleName against.
        returnSet.add(LogInspectionRule.class.getSimpleName());
        return returnSet;
    }

    @Override
    public boolean failsCheckForReferencedRulesReferenceCount(final String ruleName, final String tbuid, final Context context) throws SQLException {
        // Stays false for any rule name other than the LogInspectionRule simple name, without
        // opening a connection.
        boolean referencedRule = false;

        if (ruleName.equals(LogInspectionRule.class.getSimpleName())) {
            TNConnection connection = null;

            try {
                connection = context.beginConnection();
                final Criteria criteria = new Criteria().where("TBUID", tbuid);
                // The count is of LogInspectionRule rows whose TBUID column equals tbuid; true is
                // returned only when no such row exists, for example a count of 0 gives true and a
                // count of 1 gives false.
                final int count = LogInspectionRulePeer.doCount(criteria, connection);
                if (count == 0) {
                    referencedRule = true;
                }
            } finally {
                // Runs whether or not the count throws, so the connection opened above is handed
                // back to the context; if beginConnection itself throws, connection is still null
                // here.
                context.close(connection);
            }
        }
        return referencedRule;
    }

}
