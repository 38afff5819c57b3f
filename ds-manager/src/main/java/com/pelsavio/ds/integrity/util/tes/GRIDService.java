package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.grid.services.level_0.FileIdentifier;
import com.pelsavio.grid.services.level_0.IsTrueResult;
import com.pelsavio.grid.util.GRIDUtilities;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of the GRID file reputation service (its level-0 SOAP file service, at the host that
 * GRIDUtilities names, which the defaultGRIDServiceHostOverride setting can point elsewhere). It
 * asks whether files, by SHA-1, are known good, and keeps the manager node's "failed to contact
 * GRID" flag (which raises the GRID service offline alert) and the GRID contact system events up
 * to date.
 */
public class GRIDService {

    protected static final Log log = LogFactory.getLog(GRIDService.class);

    static final String NAMESPACE = "http://grid.pelsavio.com/services/level-0";

    /**
     * The flags GRIDFacade keeps for a hash: 0 not known, 1 known good, 2 known and not good.
     */
    public static final int FLAG_NOT_KNOWN = 0;
    public static final int FLAG_KNOWN_GOOD = 1;
    public static final int FLAG_KNOWN_NOT_GOOD = 2;

    private static final int TIMEOUT_MS = 30 * 1000;

    private static volatile Context systemContext;

    /**
     * Whether the last call reached the service; null before the first call.
     */
    private static Boolean lastContactSucceeded;

    public static void init(Context context) {
        systemContext = context;
    }

    /**
     * The flag of each hash, in the order given. The integrity license must be in force.
     */
    public static int[] isFilesGood(String[] sha1Hashes, TNSession session) throws RemoteException, LicenseException, ServiceException {
        if (!ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, session.getContext())) {
            throw new LicenseException(LicenseException.EXPIRED);
        }
        FileIdentifier[] ids = new FileIdentifier[sha1Hashes.length];
        for (int i = 0; i < sha1Hashes.length; i++) {
            ids[i] = new FileIdentifier(sha1Hashes[i], null, null);
        }
        Object[] answers = invoke(session.getContext(), "isFilesKnownGood", ids, IsTrueResult[].class);
        return toFlags(answers, sha1Hashes.length);
    }

    /**
     * Whether the service answers a (harmless) request now.
     */
    public static boolean canPing(TNSession session) {
        try {
            invoke(session.getContext(), "isFilesKnown", new FileIdentifier[0], boolean[].class);
            return true;
        } catch (Exception e) {
            log.debug("GRID service can't be reached", e);
            return false;
        }
    }

    /**
     * Yes gives FLAG_KNOWN_GOOD, No FLAG_KNOWN_NOT_GOOD, and NotKnown, a missing answer or a short
     * reply FLAG_NOT_KNOWN.
     */
    static int[] toFlags(Object[] answers, int count) {
        int[] flags = new int[count];
        for (int i = 0; i < count; i++) {
            Object answer = (answers != null && i < answers.length) ? answers[i] : null;
            if (IsTrueResult.Yes.equals(answer)) {
                flags[i] = FLAG_KNOWN_GOOD;
            } else if (IsTrueResult.No.equals(answer)) {
                flags[i] = FLAG_KNOWN_NOT_GOOD;
            } else {
                flags[i] = FLAG_NOT_KNOWN;
            }
        }
        return flags;
    }

    private static Object[] invoke(ILimitedContext context, String operation, FileIdentifier[] ids, Class<?> returnClass)
        throws RemoteException, ServiceException {
        Call call = (Call) new Service().createCall();
        // The program holds no GRID API key, so the level-0 service is asked with an empty one.
        call.setTargetEndpointAddress(GRIDUtilities.getGRIDFileServiceEndPoint(context, ""));
        call.setOperationName(new QName(NAMESPACE, operation));
        call.setTimeout(TIMEOUT_MS);
        QName fileIdentifierType = new QName(NAMESPACE, "fileIdentifier");
        QName isTrueResultType = new QName(NAMESPACE, "isTrueResult");
        call.registerTypeMapping(FileIdentifier.class, fileIdentifierType,
            new BeanSerializerFactory(FileIdentifier.class, fileIdentifierType),
            new BeanDeserializerFactory(FileIdentifier.class, fileIdentifierType));
        call.registerTypeMapping(IsTrueResult.class, isTrueResultType,
            new EnumSerializerFactory(IsTrueResult.class, isTrueResultType),
            new EnumDeserializerFactory(IsTrueResult.class, isTrueResultType));
        call.addParameter("fileID", XMLType.SOAP_ARRAY, FileIdentifier[].class, ParameterMode.IN);
        call.setReturnType(XMLType.SOAP_ARRAY, returnClass);
        try {
            Object result = call.invoke(new Object[] { ids });
            recordContact(true);
            if (result instanceof boolean[]) {
                return new Object[0];
            }
            return (Object[]) result;
        } catch (RemoteException e) {
            recordContact(false);
            throw e;
        }
    }

    /**
     * On a change between reaching and not reaching the service: sets the manager node's "failed
     * to contact GRID" flag and records a GRID contact system event.
     */
    static synchronized void recordContact(boolean succeeded) {
        if (lastContactSucceeded != null && lastContactSucceeded.booleanValue() == succeeded) {
            return;
        }
        lastContactSucceeded = Boolean.valueOf(succeeded);
        Context context = systemContext;
        if (context == null) {
            return;
        }
        try (T0Connection connection = context.beginT0Connection()) {
            Values values = new Values().add(ManagerNode.FAILEDTOCONTACTGRID.getName(), Types.BOOLEAN, Boolean.valueOf(!succeeded));
            ManagerNodePeer.doUpdate(values, new Where(ManagerNode.MANAGERNODEID.getName(), ManagerGlobals.getManagerNodeID()), connection);
            SystemEventPeer.saveEvent(succeeded ? IntegrityPluginConstants.GRID_CONTACT_SUCCESSED : IntegrityPluginConstants.GRID_CONTACT_FAILED,
                PlatformResources.BLANK, context);
            Alerts.poke(context);
        } catch (SQLException e) {
            log.error("Could not record the GRID contact state", e);
        }
    }
}
