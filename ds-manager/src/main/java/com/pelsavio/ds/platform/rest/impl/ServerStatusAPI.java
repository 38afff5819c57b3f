/*
 * Builds a binary status report about the current manager node and returns it as an octet-stream
 * response. getStatus authenticates the session and optionally writes a log header. Inside one
 * blob, it then writes the node's main status fields and lets each registered license-info
 * provider append its own fields. Providers live in a static list shared by all instances, which
 * the static register and deregister methods change while holding a lock on that list.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.util.NetUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.api.IServerStatusAPI;
import com.pelsavio.ds.platform.rest.internalobject.IServerLicenseMCPInfo;
import com.pelsavio.manager.core.util.mcp.Message;
import com.pelsavio.manager.core.util.mcp.MessageSLF2;
import com.pelsavio.manager.core.util.mcp.MessageSLFID;
import com.pelsavio.manager.core.util.mcp.MessageUniqueID;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerStatusAPI implements IServerStatusAPI {
    // log instance
    protected static final Log log =
            LogFactory.getLog(ServerStatusAPI.class);
    /**
     * Holds the providers whose fields are appended to every status report, in registration order.
     */
    private static List<IServerLicenseMCPInfo> licenseInfoList =
            new ArrayList<IServerLicenseMCPInfo>();
    private static final int SC_LOG_STATUS_REQUEST = 1701;

    /**
     * contains uses equals, so registering an equal provider twice adds it only once.
     */
    public static void registerLiceseMCPInfo(IServerLicenseMCPInfo McpInfo) {
        synchronized (licenseInfoList) {
            if (!licenseInfoList.contains(McpInfo)) {
                licenseInfoList.add(McpInfo);
            }
        }
    }

    /**
     * Removing a provider that was never registered leaves the list unchanged.
     */
    public static void deregisterLicenseMCPInfo(IServerLicenseMCPInfo McpInfo) {
        synchronized (licenseInfoList) {
            licenseInfoList.remove(McpInfo);
        }
    }

    /**
     * Returns the shared list itself rather than a copy, so callers see later registrations and
     * removals.
     */
    public static List<IServerLicenseMCPInfo> getAllRegisterLiscenseMCP() {
        return licenseInfoList;
    }

    @Override
    public Response getStatus(String sID, Integer header) throws Exception {
        // The session is resolved before any work. The resulting context supplies the database
        // connection and the default locale used for the language code.
        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
        try {
            Message message = new Message();
            // The same converted GUID is written both in the optional header and as the
            // SLF_ProductGUID field.
            String productGUID = Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID));
            // Only whether header is present matters; its value is never read.
            if (null != header) {
                message.pushHeader(Message.ActionType.AC_LOG, productGUID, "5.0");
            }

            // The main status fields must be written before the provider fields, and both must sit
            // between beginBlob and endBlob.
            message.beginBlob();
            setSeverstatusMainMessage(message, productGUID, context);
            setServerStatusLicenceInfo(message, context);
            message.endBlob();
            return Response.ok(message.getContent(), "application/octet-stream").build();
        } catch (Exception ex) {
            log.error("Failed to get Message.", ex);
            throw ex;
        }
    }

    /**
     * Matches on the first word or the first two words of the platform string. "Microsoft Windows
     * Server" gives the Windows NT code, "Red Hat Enterprise Linux" gives the Red Hat code, and a
     * single word such as "Ubuntu" gives the unknown code.
     */
    private int mapPlatformCode(String platformStr) {
        final String[] part = platformStr.split(" ");
        // single-word platform names have no second part
        final String firstTwo = part.length > 1 ? part[0] + " " + part[1] : part[0];
        if ("Microsoft Windows".equals(firstTwo) || "Windows".equals(part[0])) {
            return MessageSLF2.SLF_PLATFORM_WIN_NT.getCode();
        } else if ("RedHat".equals(part[0]) || "Red Hat".equals(firstTwo)) {
            return MessageSLF2.SLF_PLATFORM_LINUX_REDHAT.getCode();
        }
        return MessageSLF2.SLF_PLATFORM_UNKNOWN.getCode();
    }

    /**
     * Loads the row for this manager node by ManagerGlobals.managerNodeID and pushes its identity,
     * time, status, network and product fields. Nested groups are opened with true and must be
     * closed with false in reverse order. The connection is handed to context.close in the finally
     * block whether or not a step failed.
     */
    private void setSeverstatusMainMessage(Message message, String productGUID, UserContext context) throws Exception {
        TNConnection tnConnection = null;
        try {
            tnConnection = context.beginConnection();
            Criteria selectCurrentManagerNode = new Criteria();
            selectCurrentManagerNode.setWhere(new Where(ManagerNode.MANAGERNODEID, Where.Operator.EQUAL, ManagerGlobals.managerNodeID));
            List<ManagerNode> managers = ManagerNodePeer.doSelectFromTNSession(selectCurrentManagerNode, tnConnection);
            // With no row for the current node there is nothing to report, so the call fails
            // rather than sending a partial message.
            if (managers.isEmpty()) {
                log.error("Failed to get Managers.");
                throw new Exception();
            }
            ManagerNode manager = managers.get(0);

            Calendar c = Calendar.getInstance();
            // Calendar offsets are in milliseconds and are negated here, so a zone two hours east
            // of UTC gives 7200000 ms, which becomes -120 minutes. Daylight saving time is handled
            // the same way.
            short timeZoneInMins = (short) (-c.get(Calendar.ZONE_OFFSET) / 60000);
            short daylightSavingInMins = (short) (-c.get(Calendar.DST_OFFSET) / 60000);

            Date now = new Date();
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            // Both strings format the same instant. The pattern ends with the zone offset, and
            // cutting at 19 characters keeps only "yyyy-MM-dd HH:mm:ss" for both the local time
            // and the UTC time.
            String localDate = formatDate.format(now).substring(0, 19);
            SimpleDateFormat formatDateUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            formatDateUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcDate = formatDateUTC.format(now).substring(0, 19);

            // Logs the values pushed below, but each is computed again by a separate call. The
            // status is logged as the literals 2 and 1, while the message carries the MessageSLFID
            // codes.
            if (log.isDebugEnabled()) {
                log.debug("SLF_MsgType: " + SC_LOG_STATUS_REQUEST);
                log.debug("SLF_ProductGUID: " + productGUID);
                log.debug("SLF_ProductID: " + ProductInfo.getInstance().getSLFProductID());
                log.debug("SLF_LogVersion: " + 1);
                log.debug("SLF_LogMinorVersion: " + 4);
                log.debug("SLF_ComputerName: " + manager.getName());
                log.debug("SLF_LogGenUTCDatetime: " + utcDate);
                log.debug("SLF_LogGenLocalDatetime: " + localDate);
                log.debug("SLF_TimeZoneInMins: " + timeZoneInMins);
                log.debug("SLF_DaylightSavingInMins: " + daylightSavingInMins);
                log.debug("SLF_Status: " + (manager.isOffline() ? 2 : 1));
                log.debug("SLF_IPAddressList: " + manager.getLastIPUsed());
                log.debug("SLF_MACAddressList: " + NetUtilities.getMACAddressList());
                log.debug("SLF_ProductVersion: " + ProductInfo.getInstance().getProductMajor() + "." + ProductInfo.getInstance().getProductMinor());
                log.debug("SLF_MenuVersion: " + ProductInfo.getInstance().getTMCMMenuVersion());
                log.debug("SLF_ProductBuildNumber: " + new Version().getBuildNumber());
                log.debug("SLF_ProductLanguageCode: " + ManagerInfoAPI.convertLanguageCode(context.getDefaultLocale()));
                log.debug("SLF_ProductPlatformCode: " + mapPlatformCode(manager.getPlatform()));
                log.debug("SLF_ServicePack: " + Integer.toString(ProductInfo.getInstance().getProductServicePack()));
            }

            message.push(MessageUniqueID.SLF_MsgType.getCode(), SC_LOG_STATUS_REQUEST, false);
            message.push(MessageUniqueID.SLF_ProductGUID.getCode(), productGUID);
            message.push(MessageUniqueID.SLF_ProductID.getCode(), (int) ProductInfo.getInstance().getSLFProductID(), false);
            message.push(MessageUniqueID.SLF_LogVersion.getCode(), (short) 1, false);
            message.push(MessageUniqueID.SLF_LogMinorVersion.getCode(), (short) 4, false);
            message.push(MessageUniqueID.SLF_ComputerName.getCode(), manager.getName());
            message.push(MessageUniqueID.SLF_LogGenUTCDatetime.getCode(), utcDate);
            message.push(MessageUniqueID.SLF_LogGenLocalDatetime.getCode(), localDate);
            message.push(MessageUniqueID.SLF_TimeZoneInMins.getCode(), timeZoneInMins, true);
            message.push(MessageUniqueID.SLF_DaylightSavingInMins.getCode(), daylightSavingInMins, true);
            message.push(MessageUniqueID.SLF_Status.getCode(), (short) (manager.isOffline()
                    ? MessageSLFID.STATUS_PRODUCT_INACTIVE.getCode()
                    : MessageSLFID.STATUS_PRODUCT_ACTIVE.getCode()), true);
            message.push(MessageUniqueID.SLF_PrivateAttribute_CM35.getCode(), "".getBytes());

            // Network details go in an Info group nested inside CommonInfo.
            message.pushGroup(MessageUniqueID.SLF_CommonInfo.getCode(), true);
            message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
            message.push(MessageUniqueID.SLF_IPAddressList.getCode(), manager.getLastIPUsed());
            message.push(MessageUniqueID.SLF_MACAddressList.getCode(), NetUtilities.getMACAddressList());
            message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
            message.pushGroup(MessageUniqueID.SLF_CommonInfo.getCode(), false);

            // Product details go in a separate Info group nested inside ProductInfo.
            message.pushGroup(MessageUniqueID.SLF_ProductInfo.getCode(), true);
            message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
            message.push(MessageUniqueID.SLF_ProductVersion.getCode(), ProductInfo.getInstance().getProductMajor() + "." + ProductInfo.getInstance().getProductMinor());
            message.push(MessageUniqueID.SLF_MenuVersion.getCode(), ProductInfo.getInstance().getTMCMMenuVersion());
            message.push(MessageUniqueID.SLF_ProductBuildNumber.getCode(), new Version().getBuildNumber(), false);
            message.push(MessageUniqueID.SLF_ProductLanguageCode.getCode(), ManagerInfoAPI.convertLanguageCode(context.getDefaultLocale()), false);
            message.push(MessageUniqueID.SLF_ProductPlatformCode.getCode(), mapPlatformCode(manager.getPlatform()), false);

            // The service pack number is sent as a string. The service-pack build number and the
            // patch build number are fixed at zero, and the patch name is always empty.
            message.push(MessageUniqueID.SLF_ServicePack.getCode(), Integer.toString(ProductInfo.getInstance().getProductServicePack()));

            message.push(MessageUniqueID.SLF_ServicePackBuildNumber.getCode(), 0, false);
            message.push(MessageUniqueID.SLF_Patch.getCode(), "");
            message.push(MessageUniqueID.SLF_PatchBuildNumber.getCode(), 0, false);
            message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
            message.pushGroup(MessageUniqueID.SLF_ProductInfo.getCode(), false);
        } catch (Exception ex) {
            log.error("Failed to get Message.", ex);
            throw ex;
        } finally {
            context.close(tnConnection);
        }
    }

    /**
     * Each registered provider appends its own fields to the same message in list order, after the
     * main status and before the blob is closed.
     */
    private void setServerStatusLicenceInfo(Message message, UserContext context) throws Exception {
        for (IServerLicenseMCPInfo mcpInfo : getAllRegisterLiscenseMCP()) {
            mcpInfo.setServerStatusLicenceMCPInfo(message, context);
        }
    }
}
