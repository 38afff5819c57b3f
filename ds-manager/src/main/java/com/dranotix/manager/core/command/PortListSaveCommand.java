package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a port list (PORT_LIST_CREATE for a new one, PORT_LIST_UPDATE otherwise); the computers that
 * use a changed list are updated. In editor mode a list that rule updates deliver (it has a TBUID)
 * is marked checked out, so that it is kept when it is edited.
 */
public class PortListSaveCommand extends ObjectSaveCommand<PortList> {

    private final boolean editorMode;

    public PortListSaveCommand(PortList portList, boolean editorMode, ILimitedContext context) {
        super(portList, Rights.Right.PORT_LIST_CREATE, Rights.Right.PORT_LIST_UPDATE, context);
        this.editorMode = editorMode;
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        if (editorMode && object.getTBUID() != null && object.getTBUID().length() > 0) {
            CheckedOutObjectPeer.markObjectCheckedOut(PortList.class.getSimpleName(), object.getTBUID(), transaction);
        }
        if (!created) {
            HostPeer.requireUpdateOnAllHostsUsingPortList(object.getPortListID(), transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
