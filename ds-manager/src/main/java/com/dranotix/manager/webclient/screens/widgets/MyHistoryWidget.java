/*
 * Lists the current administrator's most recent sign-in attempts, both successful and failed, from
 * system events. It selects events of the two sign-in types targeting this user, newest first, and
 * keeps at most 50. Date text, status text, event ID and success flag are stored in four parallel
 * arrays at the same index. A page walks them with the indexed getters from 0 up to getSize(), and
 * before onLoad runs the arrays are empty and the size is zero.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;

import java.util.List;

public class MyHistoryWidget extends BaseWidget {
    
    /** the username of the current administrator */
    private String administratorUsername = "";
    /** the count string */
    private String count = "";
    /** the size of the array */
    private int size = 0;
    /** the array containing the date strings */
    private String[] dateArray = new String[0];
    /** the array containing the status strings */
    private String[] statusArray = new String[0];
    /** the array containing the event IDs */
    private long[] eventIDArray = new long[0];
    /** the array of boolean showing success in sign in or not */
    private boolean[] successArray = new boolean[0];
    
    
    protected void onLoad() throws Exception {
        Administrator administrator = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), getConnection());
        administratorUsername = administrator.getUsername();
        // The criteria are (Number = signed in OR Number = authentication failed) AND TargetID =
        // the current user ID.
        Where w1 = new Where("Number", Integer.valueOf(SystemEvent.Type.ADMINISTRATOR_SIGNED_IN.getNumber()));
        Where w2 = new Where("Number", Integer.valueOf(SystemEvent.Type.AUTHENTICATION_FAILED.getNumber()));
        Where w3 = new Where("TargetID", context.getUserInfo().getID());
        Criteria criteria = new Criteria(new Where(w1, Where.OR, w2)).where(Where.AND, w3);
        // Sorting by Time descending means the cap below keeps the newest attempts. All matching
        // rows are still fetched before the list is cut.
        List<SystemEvent> events = SystemEventPeer.doSelect(criteria.orderBy(SystemEvent.getSchemaTableStatic().get("Time"), false), getConnection());
        
        int icount = events.size();
        // With 73 matching events, for example, the arrays hold 50 entries and the count shows 50.
        if (icount > 50) { 
            icount = 50;
        }
        dateArray = new String[icount];
        statusArray = new String[icount];
        eventIDArray = new long[icount];
        successArray = new boolean[icount];
        if (icount > 0) {
            for (int i = 0; i < icount; i++) {
                SystemEvent event = events.get(i);
                dateArray[i] = DateUtilities.getDatetime(context, event.getTime());
                // Only the two event types are selected, so any event that is not a sign-in is an
                // authentication failure.
                if (event.getNumber().intValue() == SystemEvent.Type.ADMINISTRATOR_SIGNED_IN.getNumber()) {
                    statusArray[i] = rm.getString("all.widget.myHistory.success");
                    successArray[i] = true;
                } else {
                    statusArray[i] = rm.getString("all.widget.myHistory.failure");
                    successArray[i] = false;
                }
                eventIDArray[i] = event.getSystemEventID();
            }
        }
        // `count` holds the localized text for the entry total, and `size` holds the same total as
        // an int for loops.
        count = getLocalizedString(icount);
        size = icount;
    }
    
    /***
     * publics 
     */
    public String getAdministratorUsername() {
        return administratorUsername;
    }

    public String getCount() {
        return count;
    }
    
    public String getCountString() {
        // The count text is parsed back into an Integer to serve as the message argument.
        return rm.format("all.widget.myHistory.attemptCount", new Object[]{Integer.valueOf(count)});
    }
    
    public String getViewEventsString() {
        return rm.format("all.widget.myHistory.viewEvents", new Object[]{administratorUsername});
    }
    
    /**
     * Like the other indexed getters, this needs 0 <= i < getSize(); any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getDate(int i) {
        return dateArray[i];
    }

    public String getStatus(int i) {
        return statusArray[i];
    }
    
    public long getEventID(int i) {
        return eventIDArray[i];
    }
    
    public String getIcon(int i) {
        // Successful sign-ins get the green icon and failures get the red one.
        if (successArray[i]) {
            return PlatformAssetPaths.ICON_GREEN.getPath();
        }
        return PlatformAssetPaths.ICON_RED.getPath();
    }
    
    public int getSize() {
        return size;
    } 
}
