package com.pelsavio.ds.platform.objects.vs;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Applies one kind of object of a security update (rules, lists ...): it reads the update's
 * elements of its kind, compares them with the database, and creates, updates or removes objects.
 */
public interface IApplier {

    /**
     * Reads the update's elements of the applier's kind.
     */
    void parseNodes(Document vsuXML) throws Exception;

    /**
     * @return how many of the update's elements the applier inspects
     */
    float getNodeCount();

    /**
     * @return how many of them it has inspected so far
     */
    float getInspectedObjectsCount();

    /**
     * Loads the objects of its kind that are in the database.
     */
    void loadDatabaseObjects(TNConnection connection) throws SQLException;

    /**
     * @return the objects of its kind after the apply
     */
    List<?> getAllObjects();

    /**
     * @return the key its change set is kept under
     */
    String getChangeInformationKey();

    /**
     * @return an empty change set of its kind
     */
    ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context);

    /**
     * Creates, updates and removes its objects, recording the changes in the context's
     * information.
     *
     * @param totalObjects the elements all appliers inspect, for the progress
     * @param otherObjectsInspected the elements the appliers before it inspected
     */
    void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction) throws Exception;

    /**
     * @return the hosts and policies to update after the apply
     */
    RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception;

    /**
     * The hosts and policies whose agents need the changed objects.
     */
    public static class RequireUpdateOnReturnData {
        public Set<Integer> hostIDs = new HashSet<>();
        public Set<Integer> securityProfileIDs = new HashSet<>();
    }
}
