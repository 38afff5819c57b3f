/*
 * Applies the log inspection decoders carried in a security update to the database, matching each
 * update element to a stored decoder by TBUID. loadDatabaseObjects and parseNodes must run before
 * apply, and apply before deleteNonExistant, because the deletion step removes each stored decoder
 * whose TBUID apply did not record. Database writes happen only when the applier context is
 * committing, yet added, updated and removed decoders are recorded in the change information
 * either way. When a decoder is created, rewritten or deleted, every host and security profile
 * holding a log inspection rule assignment is added to the shared audit ID sets.
 */
package com.pelsavio.ds.loginspection.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.manager.core.vs.ApplierDeleteNonExistantBaseImpl;
import com.dranotix.manager.core.vs.IApplierDelayedAudit;
import com.dranotix.manager.core.vs.IApplierDeleteNonExistant;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Vulnerability Subscription Event log inspection decoder applier
 */
public class LogInspectionDecoderApplier extends ApplierDeleteNonExistantBaseImpl implements IApplierDeleteNonExistant, IApplierDelayedAudit
{
    protected final static Log log = LogFactory.getLog( LogInspectionDecoderApplier.class );
    public static final String INFORMATION_KEY = "LogInspectionDecoderApplier";

    /**
     * Running lists across apply and deleteNonExistant, mirrored into the change information set
     * stored under INFORMATION_KEY.
     */
    List<LogInspectionDecoder> added = new ArrayList<LogInspectionDecoder>();
    List<LogInspectionDecoder> updated = new ArrayList<LogInspectionDecoder>();
    List<LogInspectionDecoder> removed = new ArrayList<LogInspectionDecoder>();

    /**
     * Every stored decoder, loaded by loadDatabaseObjects; apply appends newly created ones on
     * commit, so later name checks and deleteNonExistant see them too.
     */
    List<LogInspectionDecoder> logInspectionDecoders = null;
    /**
     * TBUIDs seen in the update; apply adds to it without ever clearing it, and deleteNonExistant
     * deletes stored decoders whose TBUID is absent.
     */
    Set<String> logInspectionDecoderTBUIDsPresent = new HashSet<String>();
    /**
     * A float so it can be summed with the float progress totals; reset at the start of each
     * apply.
     */
    float inspectedObjects = 0;

    /**
     * Decoders saved during the current apply, rebuilt on each call and left empty when not
     * committing.
     */
    List<LogInspectionDecoder> toAuditCreated = null;
    List<LogInspectionDecoder> toAuditUpdated = null;
    /**
     * Shared with the caller and with the rule applier; this class only adds IDs to them.
     */
    Set<Integer> updateSecurityProfileIDsToAudit = null;
    Set<Integer> updateHostIDsToAudit = null;

    public LogInspectionDecoderApplier( Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit )
    {
        this.updateSecurityProfileIDsToAudit = updateSecurityProfileIDsToAudit;
        this.updateHostIDsToAudit = updateHostIDsToAudit;
    }

    public void loadDatabaseObjects( TNConnection connection ) throws SQLException
    {
        this.logInspectionDecoders = LogInspectionDecoderPeer.doSelect( new Criteria(), connection );
    }

    public void parseNodes( Document vsuXML ) throws Exception
    {
        nodes = vsuXML.getElementsByTagName( "LogInspectionDecoder" );
    }

    /**
     * Each element counts as one inspected object; elements whose TBUID is not yet mapped are
     * created, the rest updated. The host and profile sweep runs at most once, after the loop, and
     * only if some createOrUpdate call reported a change.
     */
    public void apply( ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction ) throws ValidationException, Exception
    {
        inspectedObjects = 0;
        toAuditCreated = new ArrayList<LogInspectionDecoder>();
        toAuditUpdated = new ArrayList<LogInspectionDecoder>();
        boolean changedDecoders = false;
        int nodesLength = nodes.getLength();

        for (int i=0; i<nodesLength; i++)
        {
            inspectedObjects += 1;
            Element e = (Element) nodes.item( i );
            String tbuid = getString( e, "TBUID" );
            logInspectionDecoderTBUIDsPresent.add( tbuid );
            // Progress is this applier's count plus objects inspected by earlier appliers, so the
            // third element after 10 others reports 13 of totalObjects.
            context.updateProgress( inspectedObjects + otherObjectsInspected, totalObjects, new Resource( LogInspectionPluginConstants.NAMESPACE, "all.vs.logInspectionDecoder" ),
                getString( e, "Identifier" ) + " - " + getString( e, "Name" ) );

            if (!TBUIDtoIDMap.containsKey( tbuid ))
            {
                if( createOrUpdate( context, e, tbuid, ApplierBaseImpl.Mode.CREATE, transaction ) )
                    changedDecoders = true;
            }
            else
            {
                if( createOrUpdate( context, e, tbuid, ApplierBaseImpl.Mode.UPDATE, transaction ) )
                    changedDecoders = true;
            }
        }
        
        if( changedDecoders )
            addAllLogInspectionHostsAndProfiles( transaction );
    }
    
    /**
     * Returns true when the decoder was created or its fields were rewritten, which makes apply
     * mark assigned hosts and profiles for audit; returns false only for an update whose version
     * is unchanged while fullUpdate is off.
     */
    private boolean createOrUpdate( ApplierContext applierContext, Element e, String tbuid, ApplierBaseImpl.Mode mode, TNTransaction transaction ) throws Exception
    {
        String version = getString( e, "Version" );
        String name = getString( e, "Name" );
        String minimumAgentVersion = getString( e, "MinimumAgentVersion" );

        if ( minimumAgentVersion == null )
        {
            minimumAgentVersion = ""; // MinimumAgentVersion is nullable, but is stored as non-nullable.
        }

        boolean nameDifferent = false;
        LogInspectionDecoder lad;
        if( ApplierBaseImpl.Mode.CREATE.equals( mode ) )
        {
            lad = new LogInspectionDecoder();
            lad.setTBUID( tbuid );
            nameDifferent = true;
        }
        else
        {
            lad = (LogInspectionDecoder) TBUIDtoObjMap.get( tbuid );
            // With the same version only the decoder XML is compared, and it is written only when
            // the text differs and the context is committing; the call still returns false, so no
            // audit sweep follows.
            if (lad.getVersion().equals( version ) && !fullUpdate)
            {
                // Same version: only refresh the decoder XML if it changed
                if( applierContext.isCommit() )
                {
                    String oldXML = lad.getRawDecoderXML( transaction );
                    String newXML = getString( e, "DecoderXML" );
                    if( !oldXML.equals( newXML ) )
                    {
                        lad.setRawDecoderXML( newXML, applierContext.getContext() );
                        lad.save( transaction );
                    }
                }
                return false;
            }
            // On update, renaming other decoders is only needed when the incoming name differs
            // from the stored one; a create always checks.
            nameDifferent = !lad.getName().equals( name );
        }
        
        lad.setIdentifier( getString( e, "Identifier" ) );
        lad.setVersion( getString( e, "Version" ) );
        lad.setName( name );
        lad.setDescription( getString( e, "Description" ) );
        lad.setType( getInt( e, "Type" ) );
        lad.setRawDecoderXML( getString( e, "DecoderXML" ), applierContext.getContext() );
        lad.setRawGDL( getString( e, "GDL" ) );
        lad.setIssued( getDate( e, "Issued" ) );
        lad.setConfidential( getBool( e, "Confidential" ) );
        lad.setSource( getString( e, "Source" ) );
        lad.setMinimumAgentVersion( minimumAgentVersion );
        lad.setMinimumManagerVersion( getString( e, "MinimumManagerVersion" ) );
        lad.setRequiresConfiguration( getBool( e, "RequiredConfiguration" ) );
        lad.setTags( getString( e, "Tags" ) );

        // Save only when committing
        if( applierContext.isCommit() )
        {
            // Make name unique if necessary
            if( nameDifferent )
            {
                 // Any other stored decoder already holding the incoming name gets '*' prefixed
                 // and a unique name from the peer, then is saved and audited, so the incoming
                 // decoder keeps the name from the update. On create every match is renamed; on
                 // update the decoder itself is skipped by comparing IDs.
                 for( LogInspectionDecoder existingRule : logInspectionDecoders )
                 {
                     if( existingRule.getName().equals( name ) )
                     {
                         if( !ApplierBaseImpl.Mode.UPDATE.equals( mode ) || !existingRule.getLogInspectionDecoderID().equals( lad.getLogInspectionDecoderID() ) )
                         {
                             // Always prepend to the existing name to avoid ever creating the same name repeatedly
                             existingRule.setName( LogInspectionDecoderPeer.getUniqueName( "*" + existingRule.getName(), transaction ) );
                             existingRule.save( transaction );
                             existingRule.auditUpdated( transaction );
                         }
                     }
                 }
            }

            // Saved after the renames, so its name no longer clashes with a stored one.
            lad.save( transaction );
            if( ApplierBaseImpl.Mode.CREATE.equals( mode ) )
            {
                toAuditCreated.add( lad );
                // Added to the stored list so later elements in the same apply treat its name as
                // taken.
                logInspectionDecoders.add( lad );
            }
            else
            {
                toAuditUpdated.add( lad );
            }
        }

        // Map entries are added even when not committing, so later elements with the same TBUID
        // take the update path.
        if( ApplierBaseImpl.Mode.CREATE.equals( mode ) )
        {
            TBUIDtoIDMap.put( tbuid, lad.getLogInspectionDecoderID() );
            TBUIDtoObjMap.put(tbuid, lad);
            added.add( lad );
            applierContext.getInfo().getApplierInformationSet( INFORMATION_KEY ).added.add( lad );
        }
        else
        {
            updated.add( lad );
            applierContext.getInfo().getApplierInformationSet( INFORMATION_KEY ).updated.add( lad );
        }

        return true;
    }

    public float getInspectedObjectsCount()
    {
        return inspectedObjects;
    }

    public List<LogInspectionDecoder> getAllObjects()
    {
        return logInspectionDecoders;
    }

    public Set<String> getTBUIDsPresent()
    {
        return logInspectionDecoderTBUIDsPresent;
    }

    /**
     * Deletes each stored decoder with a non-empty TBUID that apply did not see, each in its own
     * connection; decoders with an empty TBUID are never deleted here. Outside commit mode nothing
     * is deleted, yet the decoder is still reported as removed. A decoder whose delete throws is
     * logged and left out of the removed lists; the sweep runs if at least one got through.
     */
    public void deleteNonExistant( ApplierContext applierContext )
    {
        Context context = applierContext.getContext();
        if( log.isDebugEnabled() )
        {
            log.debug( "Deleting Non-Existant Log Inspection Rules" );
        }

        // Determine if we must reassign hosts/security profiles
        boolean decoderDeleted = false;
        
        for( LogInspectionDecoder o : logInspectionDecoders )
        {
            String tbuid = o.getTBUID();
            if( tbuid.length() > 0 && !logInspectionDecoderTBUIDsPresent.contains( tbuid ) )
            {
                try
                {
                    TNConnection con = null;
                    try
                    {
                        con = context.beginConnection();
                        if( applierContext.isCommit() )
                        {
                            if( log.isDebugEnabled() )
                            {
                                log.debug( "Delete Log Inspection Rule from rollback: " + o.getName() );
                            }
                            o.auditDeleted( con );
                            LogInspectionDecoderPeer.doDelete( o, con );
                        }
                    }
                    finally
                    {
                        // Closed in finally so a failed audit or delete does not leave the
                        // connection open.
                        context.close( con );
                    }
                    
                    decoderDeleted = true;
                    removed.add( o );
                    applierContext.getInfo().getApplierInformationSet( INFORMATION_KEY ).removed.add( o );
                }
                catch( Exception ex )
                {
                    log.warn( "Unable to delete log inspection rule with tbuid '" + tbuid + "': " + ex.getMessage() );
                    if( log.isDebugEnabled() )
                    {
                        log.debug("Unable to delete log inspection rule, stack trace.", ex );
                    }
                }
            }
        }
        
        // Audit impacted hosts/security profiles
        TNConnection con = null;
        // The sweep uses a separate connection opened after all deletions, closed in finally
        // whether or not it ran.
        try
        {
            con = context.beginConnection();
            if (decoderDeleted)
            {
                addAllLogInspectionHostsAndProfiles( con );
            }
        }
        catch( SQLException ex )
        {
            log.warn( "Unable to record required update for hosts/securityprofiles: " + ex.getMessage() );
        }
        finally
        {
            context.close( con );
        }
    }

    /**
     * Adds the ID of every host and every security profile with any log inspection rule
     * assignment, not only those tied to changed decoders, to the shared audit sets. Errors are
     * logged and swallowed, so a failed sweep never aborts apply or deletion, though the sets may
     * then be only partly filled.
     */
    private void addAllLogInspectionHostsAndProfiles( TNSession session )
    {
        try
        {
            // Hosts
            List<HostLogInspectionRule> ruleAssignments = HostLogInspectionRulePeer.doSelect( new Criteria(), session );
            for( HostLogInspectionRule ruleAssignment : ruleAssignments )
            {
                updateHostIDsToAudit.add( ruleAssignment.getHostID() );
            }

            // SecurityProfiles
            List<SecurityProfileLogInspectionRule> securityProfileAssignments = SecurityProfileLogInspectionRulePeer.doSelect( new Criteria(), session );
            for( SecurityProfileLogInspectionRule securityProfileAssignment : securityProfileAssignments )
            {
                updateSecurityProfileIDsToAudit.add( securityProfileAssignment.getSecurityProfileID() );
            }
        }
        catch (Exception ex)
        {
            log.warn( "Unable to record required update for hosts/securityprofiles: " + ex.getMessage() );
            if( log.isDebugEnabled() )
            {
                log.debug( "Unable to record required update for hosts/securityprofiles, stack trace.", ex );
            }
        }
    }

    public List<LogInspectionDecoder> getDatabaseObjects()
    {
        return logInspectionDecoders;
    }

    public List<LogInspectionDecoder> getToAuditCreated()
    {
        return toAuditCreated;
    }

    public List<LogInspectionDecoder> getToAuditUpdated()
    {
        return toAuditUpdated;
    }

    public ChangeInformationSet getEmptyChangeInformationSet( ILimitedContext context )
    {
        ChangeInformationSet<LogInspectionDecoder> returnSet = new ChangeInformationSet<LogInspectionDecoder>( new Resource( LogInspectionPluginConstants.NAMESPACE,
            "all.objects.LogInspectionDecoder" ) );
        // Visibility follows whether the log inspection feature is visible in the given context.
        returnSet.setVisible( ManagerGlobals.isVisible( LogInspectionPluginConstants.LI, context ) );
        return returnSet;
    }

    public String getChangeInformationKey()
    {
        return INFORMATION_KEY;
    }

    public IApplier.RequireUpdateOnReturnData getRequireUpdateOn( TNConnection connection ) throws Exception
    {
        return null;
    }
}
