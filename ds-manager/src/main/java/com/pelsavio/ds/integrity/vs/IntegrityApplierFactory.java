/*
 * Builds the integrity-rule appliers and parsers for a security update. If the license check is
 * skipped or the context may update the IM plugin, getAppliers returns the rule applier followed
 * by a metadata applier built around it; otherwise it returns an empty list. getParsers returns
 * one new integrity parser on each call.
 */
package com.pelsavio.ds.integrity.vs;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.IApplier;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IntegrityApplierFactory implements IApplierFactory
{
	@Override
	public List<IApplier> getAppliers(IApplier portListApplier, Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit, boolean licenseCheck, ILimitedContext context)
	{
		List<IApplier> returnList = new ArrayList<IApplier>();

		if (!licenseCheck || ManagerGlobals.canUpdate(IntegrityPluginConstants.IM, context))
		{
			IntegrityRuleApplier integrityRuleApplier = new IntegrityRuleApplier(updateSecurityProfileIDsToAudit, updateHostIDsToAudit);
			// The metadata applier is given the same rule applier instance that goes into the
			// list, so both share one object.
			IntegrityRuleMetadataApplier integrityRuleMetadataApplier = new IntegrityRuleMetadataApplier(integrityRuleApplier);

			returnList.add(integrityRuleApplier);
			returnList.add(integrityRuleMetadataApplier);
		}

		return returnList;
	}

	@Override
	public List<ISecurityUpdateParser> getParsers()
	{
		List<ISecurityUpdateParser> returnList = new ArrayList<ISecurityUpdateParser>();

		returnList.add(new IntegritySecurityUpdateParser());

		return returnList;
	}
}
