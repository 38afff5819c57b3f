package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An encapsulation of a command used to save a mac list object to the database.
 */
public class MACListSaveCommand extends TransactionalCommand implements ISaveCommand
{
    protected final static Log log  = LogFactory.getLog(MACListSaveCommand.class);

    private boolean isNew     = false;
    private MACList theMACList = null;

    /**
     * Construct a MACListSaveCommand to save the specified mac list object.
     *
     * @param theMACList The mac list object being saved.
     * @param context the Context this save should be performed in.
     */
    public MACListSaveCommand(MACList theMACList, ILimitedContext context)
    {
        super(context);
        this.theMACList    = theMACList;
        // This is captured before the save, so isNew() and authorize() reflect insert versus
        // update even after the row is stored.
        this.isNew             = this.theMACList.isNew();
    }

    /**
     * Return the saved mac list object.
     *
     * @return com.pelsavio.ds.network.db.MACList
     */
    public MACList getSaved()
    {
        return theMACList;
    }

    /**
     * Returns true if this was a save from an insert.
     *
     * @return boolean
     */
    public boolean isNew()
    {
        return isNew;
    }

    /**
     * This method is invoked by the Command parent class as the authorization
     * step. Do not call this directly.
     *
     * @exception com.dranotix.manager.core.command.AuthorizationException
     *            if not authorized.
     */
    protected void authorize() throws AuthorizationException
    {
        // Inserts need MAC_LIST_CREATE and updates need MAC_LIST_UPDATE. Holding one of them does
        // not grant the other.
        if(isNew() && (!can(NetworkPluginConstants.MAC_LIST_CREATE)))
            throw new AuthorizationException();
        else if((!isNew()) && (!can(NetworkPluginConstants.MAC_LIST_UPDATE)))
            throw new AuthorizationException();
    }

    /**
     * This method is invoked by the TransactionalCommand parent class.
     * Do not call this directly.
     *
     * @param transaction The Transaction this command is running inside.
     * @exception SQLException
     * @exception Exception
     */
    protected void transactionBody(TNTransaction transaction) throws SQLException, Exception
    {
        try
        {
            /* Do some error checking */
            this.theMACList.validate();

            /* Check if the mac list name is in use */
            Criteria crit = new Criteria().where("Name", theMACList.getName() );
            // The list's own ID is excluded, so saving an existing list under its current name
            // does not count as a clash. For example, list 4 renamed to "Lab" clashes only with a
            // different list named "Lab".
            crit.where(Where.AND,new Where("MACListID",
                            Where.NOT_EQUAL, Types.INTEGER,
                            theMACList.getMACListID()) );
            // Any nonzero count means another list already has this name, and nothing is saved.
            int count = MACListPeer.doCount(crit,transaction);
            if (count != 0)
            {
                ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.mACListNameInUse" ));
                throw ve;
            }

            /* save the MACList */
            this.theMACList.save(transaction);

            // Auditing happens only after a successful save, as a create or an update according to
            // isNew.
            if(isNew())
            {
                this.theMACList.auditCreated(transaction);
            }
            else
            {
                this.theMACList.auditUpdated(transaction);
            }
            
            /* set the flag to get all the hosts updated */
            if(!isNew())
            {
                // Only updates flag the hosts using this list. New lists trigger no host update
                // and no scheduler poke.
                NetworkHostPeer.requireUpdateOnAllHostsUsingMACList(theMACList.getMACListID(),transaction);
            }

        }
        catch(Exception e)
        {
            // Validation errors pass through unlogged, and all other failures are logged before
            // being rethrown.
            if(!(e instanceof ValidationException))
            {
                log.error("Unable to save: ", e);
            }
            throw e;
        }
    }

    
    /**
     * Pokes the host scheduler after an existing mac list has been updated.
     */
    protected void postTransactionBody()
    {
        // Unlike the connection type commands, this pokes only the host scheduler and does not
        // call Alerts.poke.
        if(!isNew())
        {
            this.pokeScheduler(JobScheduler.Type.HOST);
        }
    }    
    
  
}
