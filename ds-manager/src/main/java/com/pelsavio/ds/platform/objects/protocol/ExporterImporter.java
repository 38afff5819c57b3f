package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A module's part of exporting and importing policies and rules (XML); modules register theirs
 * (ProtocolManager). By default a module exports and imports nothing.
 */
public abstract class ExporterImporter {

    /**
     * @return the objects of the policies' export that belong to the module
     */
    public List<PersistentObjectExportList> getProfileComponentsForSecurityProfiles(List<? extends ISecurityProfile> profiles,
                    RequiredCommonObjects requiredCommonObjects, TNSession session) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * @return the module's objects that the example policies need
     */
    public List<PersistentObjectExportList> getComponentsForExampleSecurityProfiles(TNSession session) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * Exports objects of a class the module owns.
     *
     * @return true when the module exported them, false when the class is not the module's
     */
    @SuppressWarnings("rawtypes")
    public boolean export(Class exportType, List<? extends TNPersistentObject> objectsToExport, XMLWriter xmlWriter, TNSession session)
                    throws Exception {
        return false;
    }

    /**
     * @return the classes an import of the type brings in, the module's part
     */
    @SuppressWarnings("rawtypes")
    public Set<Class<? extends PersistentObject<?>>> getClassesForImport(Class importType) {
        return Collections.emptySet();
    }

    /**
     * @return every object the module can import
     */
    public LinkedHashSet<TNPersistentObject> getAllImportableObjectsTN() {
        return new LinkedHashSet<>();
    }

    /**
     * @return the names of the module's rules whose references an import checks
     */
    public Set<String> getCheckForReferencedRulesRuleNames() {
        return Collections.emptySet();
    }

    /**
     * @return true when the rule of the name and TBUID is referenced in a way the import cannot
     *         keep
     */
    public boolean failsCheckForReferencedRulesReferenceCount(String ruleName, String tbuid, Context context) throws SQLException {
        return false;
    }
}
