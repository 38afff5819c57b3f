package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.IntegrityEventAttributes;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Collection of static inner classes useful for retrieving IntegrityEvent objects dynamically
 * from the database.
 */
public class IntegritySelectionUtilities {

    /**
     * The IntegrityEventHelper class extends the nested SelectionHelper class within the standard SelectionUtilities class
     * and implements the abstract methods defined therein.
     * This IntegrityEventHelper provides methods for retrieving IntegrityEvents.
     */
    public static class IntegrityEventHelper extends SelectionUtilities.SelectionHelper {

        /**
         * Default constructor for the IntegrityEventHelper class.
         * @param properties a list of properties that can be filtered against for this Selection Helper.
         */
        public IntegrityEventHelper(List<SelectionUtilities.PropertySet> properties) {
            // The arguments are positional for SelectionHelper. The ID column, tag set column and
            // table name must match the integrityevents table. The screen path ends in a parameter
            // name with no value after it.
            super(
                8,
                EventType.INTEGRITY,
                "IntegrityEventID",
                IntegrityEventAttributes.getType("IntegrityEventID"),
                "TagSetID",
                "integrityevents",
                properties,
                new ScreenPath(IntegrityPluginConstants.NAMESPACE, "IntegrityEventViewer", 
                    "integrityEventID="),
                    false
            );
        }

        /**
         * Retrieves IntegrityEvent objects by criteria
         * See {@link IntegrityEventPeer#doSelect(Criteria, TNSession)}
         * @param criteria the filter by which to retrieve integrity events
         * @param session the session
         * @return the IntegrityEvent objects that satisfy the supplied criteria
         * @throws SQLException
         */
        public List<? extends ITagableObject> doSelect(Criteria criteria, DBSession session) throws SQLException {
            // The DBSession is cast to TNSession, so a session of any other type throws
            // ClassCastException.
            return IntegrityEventPeer.doSelect(criteria, (TNSession) session);
        }

        /**
         * Retrieves a count of IntegrityEvent objects by criteria
         * See {@link IntegrityEventPeer#doCount(Criteria, TNSession)}
         * @param criteria the filter by which to retrieve a count of integrity events
         * @param session the session
         * @return a count of IntegrityEvent objects that satisfy the supplied criteria
         * @throws SQLException
         */
        public int doCount(Criteria criteria, DBSession session) throws SQLException {
            // The same TNSession cast as doSelect applies here.
            return IntegrityEventPeer.doCount(criteria, (TNSession) session);
        }
    }
}
