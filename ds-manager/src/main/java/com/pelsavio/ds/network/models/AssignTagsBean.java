/*
 * Dialog that writes one tag string to the Tags column of several application types or DPI rules,
 * which it selects by a comma-separated list of IDs. processRequest requires editor mode and
 * resolves typeString to a Type. On postback it checks the update right for that type. It refuses
 * the whole batch if any selected item is checked in. Otherwise it updates all matching rows in a
 * single statement through one connection.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;

/**
 *
 * Assigns tags to a comma separated list of objects of a given type ({@link Type})
 */
public class AssignTagsBean extends ModalBean {
    /**
     * Raw comma-delimited IDs from the request, kept so the dialog can re-render them.
     */
    private String ids = "";
    private String tags = "";
    private String typeString = "";

    public static final int DIALOG_DEFAULT_WIDTH = 400;
    public static final int DIALOG_DEFAULT_HEIGHT = 150;

    /**
     * The supported target kinds; each one maps to a table ID column in processRequest and to an
     * update right in getRight.
     */
    private static enum Type {
        DPIRULE,
        APPLICATIONTYPE,
    };

    public boolean processRequest() throws ModelException {

       // Checked before anything else, so a non-editor gets an exception even on first display.
       if (!this.isEditorMode()) {
           throw new ModelException("Editors only");
       }

        tags = this.getParameterAsString("tags");
        ids = this.getParameterAsString("ids");
        typeString = this.getParameterAsString("typeString");

        Type type;
        // Matching ignores case, e.g. "dpiRule" resolves to DPIRULE; any other value, including an
        // empty one, throws.
        if (Type.APPLICATIONTYPE.name().equalsIgnoreCase(typeString)) {
            type = Type.APPLICATIONTYPE;
        }
        else if (Type.DPIRULE.name().equalsIgnoreCase(typeString)) {
            type = Type.DPIRULE;
        }
        else {
            throw new ModelException("Invalid type: " + typeString);
        }

        if (this.isPostback()) {

            TNConnection connection = null;

            try {
                connection = context.beginConnection();

                // Lacking the right leaves the dialog open with a rights error and changes
                // nothing.
                if (can(getRight(type))) {
                    Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
                    // The sanitized value replaces the field, so a re-render shows what was
                    // stored.
                    tags = TagUtilities.sanitizeTag(tags);
                    Values values = new Values();
                    Where whereInIDs;
                    switch (type) {
                    case APPLICATIONTYPE:
                        // The same Where is used for the select and the update, so the checked-in
                        // test covers exactly the rows that get written.
                        whereInIDs = new Where("ConnectionTypeID", Where.IN, Types.INTEGER, idsa);
                        List<ConnectionType> connectionTypes = ConnectionTypePeer.doSelect(new Criteria(whereInIDs), connection);
                        // Summary fields are filled before the loop reads
                        // isSummaryVersionControlCheckedIn.
                        ConnectionTypePeer.populateSummaryFields(connectionTypes,locale,PortListPeer.doSelect(new Criteria(),connection),CheckedOutObjectPeer.doSelect(new Criteria(), connection),null, connection);
                        for(ConnectionType connectionType:connectionTypes) {
                            // A single checked-in item aborts the whole batch before any write,
                            // and the dialog stays open.
                            if(connectionType.isSummaryVersionControlCheckedIn()) {
                                log.error("Error unable to perform operation because at least one of the items is checked in.");
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CHECK_IN.getString(locale));
                                return true;
                            }
                        }
                        // Replaces the Tags value of every matched row with the same string rather
                        // than adding to it.
                        values.add("Tags", Types.VARCHAR, tags);
                        ConnectionTypePeer.doUpdate(values, whereInIDs, connection);
                        break;
                    case DPIRULE:
                        whereInIDs = new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, idsa);
                        List<PayloadFilter2> payloadFilters = PayloadFilter2Peer.doSelect(new Criteria(whereInIDs), connection);
                        // The same steps as the APPLICATIONTYPE case, using payload-filter rows
                        // and their summary data.
                        PayloadFilter2Peer.populateSummaryFields(payloadFilters,SchedulePeer.doSelect(new Criteria(),connection),ConnectionTypePeer.doSelect(new Criteria(),connection),CheckedOutObjectPeer.doSelect(new Criteria(),connection),null, null,null, connection);
                        for(PayloadFilter2 payloadFilter2:payloadFilters) {
                            if(payloadFilter2.isSummaryVersionControlCheckedIn()) {
                                log.error("Error unable to perform operation because at least one of the items is checked in.");
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CHECK_IN.getString(locale));
                                return true;
                            }
                        }
                        values.add("Tags", Types.VARCHAR, tags);
                        PayloadFilter2Peer.doUpdate(values, whereInIDs, connection);
                        break;
                    }

                    // Closes the dialog only after the update has run without an exception.
                    onloadClose();
                }
                else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }

            } catch (Exception ex) {
                // Failures are logged and reported, and the dialog stays open; the finally block
                // still closes the connection.
                log.error("Error unable to perform operation: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            } finally {
                context.close(connection);
            }
        }
        return true;
    }

    /**
     * Maps each Type to the right that processRequest checks; the default case throws for any Type
     * that has no case here.
     */
    private Rights getRight(Type type) throws ModelException {
        Rights result = null;
        switch (type) {
        case APPLICATIONTYPE:
            result = NetworkPluginConstants.CONNECTION_TYPE_UPDATE;
            break;
        case DPIRULE:
            result = NetworkPluginConstants.PAYLOAD_FILTER_UPDATE;
            break;
        default:
            throw new ModelException("Unknown type: " + type);
        }
        return result;
    }

    public String getIds() {
        return ids;
    }

    public String getTags() {
        return tags;
    }
    public String getTypeString() {
        return typeString;
    }

}
