/*
 * Read-only view over the PayloadFilter2 schema table that loads a subset of its columns and
 * exposes them as typed getters. getPropertiesSupported names the eight columns the view supports.
 * Each getter reads one of those columns by the same name through the base class's property
 * accessors, so the names must match exactly.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.commoncore.util.FlagUtilities;
import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.network.db.PayloadFilter2;

public class LightRecommendationPayloadFilter2 extends  PersistentViewObject
                                                   implements IGlobalIdentifiedObject {
	
	public SchemaTable getSchemaTable(){
		return PayloadFilter2.getSchemaTableStatic();
	}
	
	public Integer getPayloadFilter2ID(){
		return getPropertyAsInteger("PayloadFilter2ID");
	}
	
	/**
	 * Returns the same PayloadFilter2ID column, so the global object identifier is the filter's
	 * own key.
	 */
	public Integer getObjectID() {
		return getPropertyAsInteger("PayloadFilter2ID");
	}
	
	public String getTBUID(){
		return getPropertyAsString("TBUID");
	}
	
	public String getRequiresTBUIDs() {
		return getPropertyAsString("RequiresTBUIDs");
	}
	
	public int getRecommendationsMode() {
		return getPropertyAsInteger("RecommendationsMode");
	}
	
	public Integer getConnectionTypeID() {
		return getPropertyAsInteger("ConnectionTypeID");
	}
	
	public boolean getAssignByDefault() {
		return getPropertyAsBoolean("AssignByDefault");
	}
	
	public int getType() {
		return getPropertyAsInteger("Type");
	}
	
	public String getFlags() {
		return getPropertyAsString("Flags");
	}
	
	/**
	 * Derived from the Flags string by looking up the named flag key, not from a column of its
	 * own.
	 */
	public boolean getFlagRequiresDependentFilterForAssignment() {
		return FlagUtilities.getFlag(getFlags(), "REQDEPENDENTFORASSIGNMENT");
	}

	/**
	 * Every column name read by the getters above appears in this list.
	 */
	@Override
	public String[] getPropertiesSupported() {
		return new String[] {
			"PayloadFilter2ID",
			"TBUID",
			"RequiresTBUIDs",
			"RecommendationsMode",
			"ConnectionTypeID",
			"AssignByDefault",
			"Type",
			"Flags"
		};
	}
}
