/*
 * Adapts seven kinds of stored network-plugin records (packet and payload log events, packet,
 * payload and stateful filters, MAC lists and connection types) to the AbstractSystemEventViewer
 * contract, one nested class per kind. For a system event's target ID, each viewer loads the
 * record through its peer's retrieveByPK and decides whether the session may view it. It also
 * builds a JavaScript windowOpenScreen call that opens the matching screen in the plugin
 * namespace, passing the ID as a query parameter plus two window numbers. The two log viewers keep
 * the Long ID and check host visibility; the five configuration viewers narrow the ID to an
 * Integer and return true from canView without any check.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.models.PacketFilterPropertiesBean;
import com.pelsavio.ds.network.models.PayloadFilter2PropertiesBean;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

import java.sql.SQLException;

/**
 * Holds the viewers as static nested classes, so each one can be created on its own without an
 * instance of this class.
 */
public final class NetworkSystemEventViewers {


    public static final class PacketLogViewer extends AbstractSystemEventViewer<PacketLogJSONEvent> {

        public PacketLogViewer() {
        }

        public String getViewLink(Long targetID, PacketLogJSONEvent persistentObject, TNSession session) {
            // The screen name and the parameter name are literal text that must match the screen
            // being opened; String.valueOf on a null Long gives the text null. For example,
            // targetID 42 makes the string end with 'packetLogID=42', true, 460, 710);.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'PacketLogViewer', 'packetLogID="+String.valueOf(targetID)+"', true, " + String.valueOf(460) + ", " + String.valueOf(710) + ");";
        }

        public PacketLogJSONEvent getStoredObject(Long targetID, TNSession connection) throws SQLException {
            // Log records are looked up by the Long ID unchanged, unlike the filter viewers below,
            // which narrow it to an Integer first.
            return PacketLogPeer.retrieveByPK(targetID, connection);
        }

        public boolean canView(Long targetID, PacketLogJSONEvent pl, TNSession connection) {
            // Dereferences pl, so the record must already be loaded and non-null; the session
            // context and the record's host ID decide visibility.
            if(!Security.canViewHost(connection.getContext(), pl.getHostID())) {
                return false;
            }
            return true;
        }
    };

    public static final class PayloadLogViewer extends AbstractSystemEventViewer<PayloadLogJSONEvent> {

        public PayloadLogViewer() {
        }

        public String getViewLink(Long targetID, PayloadLogJSONEvent persistentObject, TNSession session) {
            // Same form as the packet log link, but with its own screen and parameter name; for
            // targetID 7 it ends with 'payloadLogID=7', true, 460, 670);.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'PayloadLogViewer', 'payloadLogID="+String.valueOf(targetID)+"', true, " + String.valueOf(460) + ", " + String.valueOf(670) + ");";
        }
        
        public PayloadLogJSONEvent getStoredObject(Long targetID, TNSession connection) throws SQLException {
            return PayloadLogPeer.retrieveByPK(targetID, connection);
        }

        public boolean canView(Long targetID, PayloadLogJSONEvent pl, TNSession connection) {
            // The same host-visibility rule as packet logs: a payload log stays hidden unless the
            // session may view its host.
            if(!Security.canViewHost(connection.getContext(), pl.getHostID())) {
                return false;
            }
            
            return true;
        }
    };


    public static final class PacketFilterViewer extends AbstractSystemEventViewer<PacketFilter> {

        public PacketFilterViewer() {
        }

        public String getViewLink(Long targetID, PacketFilter persistentObject, TNSession session) {
            // The first window number comes from PacketFilterPropertiesBean for the session
            // locale, so it can differ per user, while the second stays fixed at 710.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'PacketFilterProperties', 'packetFilterID="+String.valueOf(targetID)+"', true, " + String.valueOf(PacketFilterPropertiesBean.getWidth(session.getLocale())) + ", " + String.valueOf(710) + ");";
        }

        public PacketFilter getStoredObject(Long targetID, TNSession connection) throws SQLException {
            // Filter tables use Integer keys, so SystemEvent.targetIDLongToInteger converts the
            // event's Long target ID before the lookup.
            return PacketFilterPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), connection);
        }

        public boolean canView(Long targetID, PacketFilter persistentObject, TNSession connection) {
            // No per-object or per-host check is made here, so every caller is allowed to view.
            return true;
        }
    };



    public static final class PayloadFilter2Viewer extends AbstractSystemEventViewer<PayloadFilter2> {

        public PayloadFilter2Viewer() {
        }

        public String getViewLink(Long targetID, PayloadFilter2 persistentObject, TNSession session) {
            // Like the packet filter link, but the locale-based number comes from
            // PayloadFilter2PropertiesBean and the second number is 705.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'PayloadFilter2Properties', 'payloadFilter2ID="+String.valueOf(targetID)+"', true, " + String.valueOf(PayloadFilter2PropertiesBean.getWidth(session.getLocale())) + ", " + String.valueOf(705) + ");";
        }

        public PayloadFilter2 getStoredObject(Long targetID, TNSession connection) throws SQLException {
            // Narrows the Long ID to the Integer key that PayloadFilter2Peer expects.
            return PayloadFilter2Peer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), connection);
        }

        public boolean canView(Long targetID, PayloadFilter2 persistentObject, TNSession connection) {
            return true;
        }
    };


    public static final class StatefulFilterViewer extends AbstractSystemEventViewer<StatefulFilter> {

        public StatefulFilterViewer() {
        }

        public String getViewLink(Long targetID, StatefulFilter persistentObject, TNSession session) {
            // Both window numbers are fixed here; for targetID 3 the string ends with
            // 'statefulFilterID=3', true, 460, 640);.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'StatefulFilterProperties', 'statefulFilterID="+String.valueOf(targetID)+"', true, " + String.valueOf(460) + ", " + String.valueOf(640) + ");";
        }

        public StatefulFilter getStoredObject(Long targetID, TNSession connection) throws SQLException {
            return StatefulFilterPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), connection);
        }

        public boolean canView(Long targetID, StatefulFilter persistentObject, TNSession connection) {
            return true;
        }
    };


    public static final class MACListViewer extends AbstractSystemEventViewer<MACList> {

        public MACListViewer() {
        }

        public String getViewLink(Long targetID, MACList persistentObject, TNSession session) {
            // The parameter name is case-sensitive text and must match what the MACListProperties
            // screen reads.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'MACListProperties', 'mACListID="+String.valueOf(targetID)+"', true, " + String.valueOf(460) + ", " + String.valueOf(590) + ");";
        }

        public MACList getStoredObject(Long targetID, TNSession connection) throws SQLException {
            return MACListPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), connection);
        }

        public boolean canView(Long targetID, MACList persistentObject, TNSession connection) {
            return true;
        }
    };


    public static final class ConnectionTypeViewer extends AbstractSystemEventViewer<ConnectionType> {

        public ConnectionTypeViewer() {
        }

        public String getViewLink(Long targetID, ConnectionType persistentObject, TNSession session) {
            // For targetID 9 the string ends with 'connectionTypeID=9', true, 700, 540);.
            return "windowOpenScreen('"+NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'ConnectionTypeProperties', 'connectionTypeID="+String.valueOf(targetID)+"', true, " + String.valueOf(700) + ", " + String.valueOf(540) + ");";
        }

        public ConnectionType getStoredObject(Long targetID, TNSession connection) throws SQLException {
            return ConnectionTypePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), connection);
        }

        public boolean canView(Long targetID, ConnectionType persistentObject, TNSession connection) {
            return true;
        }
    };
};
