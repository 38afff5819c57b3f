/*
 * Checks that the core QueryGroup.fromJson reads the JSON Gson writes for an array of REST smart
 * folder QueryGroup objects. The REST classes carry full names because the core package has
 * classes with the same simple names.
 */
package com.pelsavio.manager.core.smartfolders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.List;

import org.junit.jupiter.api.Test;

class QueryGroupTest {

    @Test
    void readsTheQueryJsonThatTheRestApiStores() {
        // SmartFoldersAPI stores the Gson form of the REST QueryGroup[] as the folder's query
        com.pelsavio.ds.platform.rest.object.smartfolder.Query query = new com.pelsavio.ds.platform.rest.object.smartfolder.Query();
        query.setKey(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.AWS_TAG);
        query.setOperator(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.EQUALS);
        query.setValue("env");
        query.setSecondaryOperator(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.CONTAINS);
        query.setSecondaryValue("prod");
        com.pelsavio.ds.platform.rest.object.smartfolder.QueryGroup group = new com.pelsavio.ds.platform.rest.object.smartfolder.QueryGroup();
        group.getQuery().add(query);
        group.setComparison(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison.OR);
        // fromJson returns a list, so one group written as an array reads back as a list of size
        // one.
        String json = new Gson().toJson(new com.pelsavio.ds.platform.rest.object.smartfolder.QueryGroup[] { group });

        List<QueryGroup> groups = QueryGroup.fromJson(json);

        assertEquals(1, groups.size());
        assertEquals(Model.Comparison.OR, groups.get(0).getComparison());
        Query read = groups.get(0).getQuery().get(0);
        assertEquals(Model.Key.AWS_TAG, read.getKey());
        assertEquals(Model.Operator.EQUALS, read.getOperator());
        assertEquals("env", read.getValue());
        assertEquals(Model.Operator.CONTAINS, read.getSecondaryOperator());
        // Every field set above, secondary operator and value included, must survive into the core
        // classes.
        assertEquals("prod", read.getSecondaryValue());
        // An empty string gives an empty list, not null or an exception.
        assertTrue(QueryGroup.fromJson("").isEmpty());
    }
}
