/*
 * Applies log inspection decoder metadata entries from a security update, matching each element to
 * stored metadata by TBUID and linking it to a decoder through the decoder applier's TBUID-to-ID
 * map. That map must already hold the decoders from the same update, so the decoder applier's
 * apply has to run first or new decoders' metadata goes unlinked. Entries are saved only when
 * committing, and the applier reports zero objects and no change information, so it adds nothing
 * to progress or the change summary.
 */
package com.pelsavio.ds.loginspection.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Vulnerability Subscription Event log inspection decoder metadata applier
 */
public class LogInspectionDecoderMetadataApplier extends ApplierBaseImpl implements IApplier
{
    List<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas = null;
    LogInspectionDecoderApplier logInspectionDecoderApplier = null;

    public LogInspectionDecoderMetadataApplier( LogInspectionDecoderApplier logInspectionDecoderApplier )
    {
        this.logInspectionDecoderApplier = logInspectionDecoderApplier;
    }
    
    public void loadDatabaseObjects( TNConnection connection ) throws SQLException
    {
        this.logInspectionDecoderMetadatas = LogInspectionDecoderMetadataPeer.doSelect( new Criteria(), connection );
    }

    public void parseNodes( Document vsuXML ) throws Exception
    {
        nodes = vsuXML.getElementsByTagName( "LogInspectionDecoderMetadata" );
    }

    /**
     * Both this and getInspectedObjectsCount report zero whatever the number of elements.
     */
    public float getNodeCount()
    {
        return 0;
    }

    /**
     * New TBUIDs are always created; a known TBUID is updated only when the element's UserEditable
     * flag is false, so an element flagged editable leaves the stored entry untouched.
     */
    public void apply( ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction ) throws ValidationException, Exception
    {
        int nodesLength = nodes.getLength();

        for (int i=0; i<nodesLength; i++)
        {
            Element e = (Element) nodes.item( i );
            String tbuid = getString( e, "TBUID" );

            if( !TBUIDtoIDMap.containsKey( tbuid ) )
            {
                createOrUpdate( context, e, ApplierBaseImpl.Mode.CREATE, transaction );
            }
            else if( !getBool( e, "UserEditable" ) )
            {
                createOrUpdate( context, e, ApplierBaseImpl.Mode.UPDATE, transaction );
            }
        }
    }

    private void createOrUpdate( ApplierContext context, Element e, Mode mode, TNTransaction transaction ) throws Exception
    {
        String tbuid = getString( e, "TBUID" );
        String version = getString( e, "Version" );
        String logInspectionDecoderTBUID = getString( e, "LogInspectionDecoderTBUID" );

        LogInspectionDecoderMetadata irm;
        if( ApplierBaseImpl.Mode.CREATE.equals( mode ) )
        {
            irm = new LogInspectionDecoderMetadata();
            irm.setTBUID( tbuid );
        }
        else
        {
            irm = (LogInspectionDecoderMetadata) TBUIDtoObjMap.get( tbuid );
            // An unchanged version without fullUpdate leaves the stored entry as it is, including
            // its decoder link.
            if (irm.getVersion().equals( version ) && !fullUpdate)
            {
                return;
            }
        }
        irm.setVersion( version );

        // Look for matching LogInspectionDecoder if provided
        irm.setLogInspectionDecoderID( null );
        // The link was just cleared, so an entry whose decoder TBUID is empty or not in the
        // decoder map ends up unlinked instead of keeping an old decoder ID.
        if( logInspectionDecoderTBUID.length() > 0 && logInspectionDecoderApplier.getTBUIDtoIDMap().containsKey( logInspectionDecoderTBUID ) )
        {
            irm.setLogInspectionDecoderID( (Integer) logInspectionDecoderApplier.getTBUIDtoIDMap().get( logInspectionDecoderTBUID ) );
        }
        irm.setName( getString( e, "Name" ) );
        irm.setValue( getString( e, "Value" ) );
        irm.setUserEditable( getBool( e, "UserEditable" ) );

        if( context.isCommit() )
        {
            irm.save( transaction );
        }
        
        // Only created entries are added to the maps; updated ones are already there.
        if( ApplierBaseImpl.Mode.CREATE.equals( mode ) )
        {
            TBUIDtoIDMap.put( tbuid, irm.getLogInspectionDecoderMetadataID() );
            TBUIDtoObjMap.put(tbuid, irm);
        }
    }

    public float getInspectedObjectsCount()
    {
        return 0;
    }

    public List<LogInspectionDecoderMetadata> getAllObjects()
    {
        return logInspectionDecoderMetadatas;
    }
    
    public ChangeInformationSet getEmptyChangeInformationSet( ILimitedContext context )
    {
        return null;
    }

    public String getChangeInformationKey()
    {
        return null;
    }

    public RequireUpdateOnReturnData getRequireUpdateOn( TNConnection connection ) throws Exception
    {
        return null;
    }
}
