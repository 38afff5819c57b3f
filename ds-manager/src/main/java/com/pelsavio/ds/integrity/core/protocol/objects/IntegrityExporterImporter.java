package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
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

/**
 * Supplies the integrity-rule object types for security profile export and import.
 */
public class IntegrityExporterImporter extends ExporterImporter {

	@Override
	public List<PersistentObjectExportList> getProfileComponentsForSecurityProfiles(
			List<? extends ISecurityProfile> profiles,
			RequiredCommonObjects requiredCommonObjects,
			TNSession session) throws SQLException {

		List<PersistentObjectExportList> returnList = 
				new ArrayList<PersistentObjectExportList>();
        
        // HashSets keep one copy of each equal object, so a component reached from several
        // profiles is listed once. The five lists are built in this fixed order before the fetch
        // fills the sets.
        Set<IntegrityRule> integrityRules = new HashSet<IntegrityRule>();
        Set<IntegrityRuleOverride> integrityRuleOverrides = new HashSet<IntegrityRuleOverride>();
        Set<IntegrityRuleMetadata> integrityRuleMetadatas = new HashSet<IntegrityRuleMetadata>();
        Set<IntegrityRuleMetadataOverride> integrityRuleMetadataOverrides = new HashSet<IntegrityRuleMetadataOverride>();
        Set<SecurityProfileIntegrityRule> securityProfileIntegrityRules = new HashSet<SecurityProfileIntegrityRule>();

        returnList.add(new PersistentObjectExportList(IntegrityRule.class, integrityRules));
        returnList.add(new PersistentObjectExportList(IntegrityRuleOverride.class, integrityRuleOverrides));
        returnList.add(new PersistentObjectExportList(IntegrityRuleMetadata.class, integrityRuleMetadatas));
        returnList.add(new PersistentObjectExportList(IntegrityRuleMetadataOverride.class, integrityRuleMetadataOverrides));
        returnList.add(new PersistentObjectExportList(SecurityProfileIntegrityRule.class, securityProfileIntegrityRules));

        IntegritySecurityComponentProvider.fetchProfileComponentsForSecurityProfiles(
                profiles, securityProfileIntegrityRules, integrityRules, integrityRuleOverrides,
                integrityRuleMetadatas, integrityRuleMetadataOverrides, true, session);

		return returnList;
	}

	/**
	 * This method exports non-threat component objects to an XML doc.  
	 * 
	 *  @param exportType class of the objects to export.
	 *  @param objectsToExport list of objects to be exported.
	 *  @param xmlWriter objects will be converted to XML and written to this XMLWriter.
	 */
	public boolean export(Class exportType, List<? extends TNPersistentObject> objectsToExport, XMLWriter xmlWriter, TNSession session) throws Exception {
		// Integrity Rule call
		if (exportType.equals(IntegrityRule.class)) {
			exportIntegrityRulesToXML((List<IntegrityRule>) objectsToExport, xmlWriter, session);
			return true;
		}
		return false;
	}
	

	/**
	 * This method is used to fetch non-threat components for the example security profiles.
	 */
	public List<PersistentObjectExportList> getComponentsForExampleSecurityProfiles(TNSession session) throws SQLException {

		// This always returns an empty list, so example profiles contribute no integrity
		// components.
		return new ArrayList<PersistentObjectExportList>();
	}
	
	private static void exportIntegrityRulesToXML(List<IntegrityRule> integrityRules, XMLWriter xmlWriter, TNSession session) throws Exception {
		IntegrityRulePeer.toXML(integrityRules, xmlWriter, session);
	}
	
	/**
	 * gets the classes that must be imported during an import of the object type specified.
	 * 
	 * @param importType
	 */
	@SuppressWarnings("unchecked")
	public Set<Class<? extends PersistentObject<?>>> getClassesForImport(Class importType) {
		// A SecurityProfile import pulls in all five integrity types, and an IntegrityRule import
		// pulls in only rules. Any other type gives an empty set.
		Set<Class<? extends PersistentObject<?>>> classes = new HashSet<Class<? extends PersistentObject<?>>>();
        if (importType.equals(SecurityProfile.class)) {
	    	classes.add(IntegrityRule.class);
	    	classes.add(IntegrityRuleOverride.class);
	    	classes.add(IntegrityRuleMetadata.class);
	    	classes.add(IntegrityRuleMetadataOverride.class);
	    	classes.add(SecurityProfileIntegrityRule.class);
		}
        else if (importType.equals(IntegrityRule.class)) {
	    	classes.add(IntegrityRule.class);
		}

        return classes;		
	}

	
	/**
	 * used to retrieve an ordered set of all importable objects.
	 */
	public LinkedHashSet<TNPersistentObject> getAllImportableObjectsTN() {
		// LinkedHashSet keeps insertion order, so rules come before their overrides, metadata,
		// metadata overrides and profile links.
		LinkedHashSet<TNPersistentObject> importableObjects = new LinkedHashSet<TNPersistentObject>();
		
		importableObjects.add(new IntegrityRule());
		importableObjects.add(new IntegrityRuleOverride());
		importableObjects.add(new IntegrityRuleMetadata());
		importableObjects.add(new IntegrityRuleMetadataOverride());
		importableObjects.add(new SecurityProfileIntegrityRule());

		return importableObjects;
	}

    /**
     * This method is used during a rules import to allow the checking of external rule references.
     * Returns the names of the rule types to be checked.
     */
    @Override
    public Set<String> getCheckForReferencedRulesRuleNames() {
    	Set<String> returnSet = new HashSet<String>();
    	returnSet.add("IntegrityRule");
    	return returnSet;
    }


    /**
     * This method will be called when an import is performed. Returns true if no integrity
     * rule with the specified TBUID exists.
     * 
     * @param ruleName the internal name of the rule type, should be one of the types returned by getCheckForReferencedRulesRuleNames()
     * @param tbuid TBUID of the rule being checked
     * @param context
     */
    public boolean failsCheckForReferencedRulesReferenceCount(String ruleName, String tbuid, Context context) throws SQLException {
    	// Only "IntegrityRule" is checked. Any other name returns false, so it never fails the
    	// check. The result is true only when no rule with this TBUID exists. The connection is
    	// closed in finally, even when the count throws.
    	if(ruleName.equals("IntegrityRule")){
    		TNConnection connection = null;
    		try {
    			connection = context.beginConnection();
    			
    			return IntegrityRulePeer.doCount(new Criteria().where("TBUID", tbuid), connection) == 0;
    		}
    		finally {
   				context.close(connection);
    		}
    	}
    	return false;
    }



}
