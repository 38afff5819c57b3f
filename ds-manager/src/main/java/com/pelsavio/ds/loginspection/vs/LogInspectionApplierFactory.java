/*
 * Builds the log inspection appliers for a security update run, gated by a license check, and
 * supplies its one parser. The rule and decoder appliers receive the same two audit ID sets, so
 * both record the hosts and security profiles that need updating into the sets the caller passed
 * in. Each metadata applier is built around the applier whose TBUID map it reads.
 */
package com.pelsavio.ds.loginspection.vs;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.IApplier;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LogInspectionApplierFactory implements IApplierFactory
{
    public List<IApplier> getAppliers( IApplier portListApplier, Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit, boolean licenseCheck, ILimitedContext context)
    {
        List<IApplier> returnList = new ArrayList<IApplier>();
        // With licenseCheck false the update permission is never consulted; with it true and no
        // permission, the list comes back empty and nothing is applied.
        if( !licenseCheck || ManagerGlobals.canUpdate( LogInspectionPluginConstants.LI, context ) )
        {
            LogInspectionRuleApplier logInspectionRuleApplier= new LogInspectionRuleApplier( updateSecurityProfileIDsToAudit, updateHostIDsToAudit );
            LogInspectionRuleMetadataApplier logInspectionRuleMetadataApplier = new LogInspectionRuleMetadataApplier(logInspectionRuleApplier);
            LogInspectionDecoderApplier logInspectionDecoderApplier= new LogInspectionDecoderApplier( updateSecurityProfileIDsToAudit, updateHostIDsToAudit );
            LogInspectionDecoderMetadataApplier logInspectionDecoderMetadataApplier = new LogInspectionDecoderMetadataApplier(logInspectionDecoderApplier);
            // Each metadata applier is added right after the applier it depends on.
            returnList.add( logInspectionRuleApplier );
            returnList.add( logInspectionRuleMetadataApplier );
            returnList.add( logInspectionDecoderApplier );
            returnList.add( logInspectionDecoderMetadataApplier );
        }
        return returnList;
    }
    
    public List<ISecurityUpdateParser> getParsers()
    {
        List<ISecurityUpdateParser> returnList = new ArrayList<ISecurityUpdateParser>();
        returnList.add( new LogInspectionSecurityUpdateParser() );

        return returnList;
    }
  
}
