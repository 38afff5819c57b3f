/*
 * Plugs App Control into the export and import framework with mostly empty answers. It contributes
 * no profile components and exports no objects. It gives no importable objects, but it names one
 * rule type for the referenced-rule checks, and those checks never fail.
 */
package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.Context;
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

public class AppControlExporterImporter extends ExporterImporter {

	@Override
	public List<PersistentObjectExportList> getProfileComponentsForSecurityProfiles(
			List<? extends ISecurityProfile> profiles, RequiredCommonObjects requiredCommonObjects, TNSession session)
			throws SQLException {
		// A new empty list for any input, so security profile exports carry no App Control
		// components.
		return new ArrayList<>();
	}

	@Override
	public boolean export(Class exportType, List<? extends TNPersistentObject> objectsToExport, XMLWriter xmlWriter,
			TNSession session) throws Exception {
		// Returning false reports that nothing was exported, whatever the type or objects passed
		// in.
		return false;
	}

	@Override
	public List<PersistentObjectExportList> getComponentsForExampleSecurityProfiles(TNSession session)
			throws SQLException {
		return new ArrayList<>();
	}

	@Override
	public Set<Class<? extends PersistentObject<?>>> getClassesForImport(Class importType) {
		Set<Class<? extends PersistentObject<?>>> classes = new HashSet<>();

		if (importType.equals(SecurityProfile.class)) {
		}

		return classes;
	}

	@Override
	public LinkedHashSet<TNPersistentObject> getAllImportableObjectsTN() {
		LinkedHashSet<TNPersistentObject> importableObjects = new LinkedHashSet<>();
		// A fresh empty set on each call, so callers may modify it without affecting later calls.
		return importableObjects;
	}

	@Override
	public Set<String> getCheckForReferencedRulesRuleNames() {
		Set<String> returnSet = new HashSet<String>();
		// This is the only rule name App Control adds to the referenced-rules check.
		returnSet.add("AppControlRule");
		return returnSet;
	}

    @Override
	public boolean failsCheckForReferencedRulesReferenceCount(String ruleName,
			String tbuid, Context context) throws SQLException {
		// Always false, so no App Control rule fails the reference count check, whatever its name
		// or tbuid.
		return false;
	}
}
