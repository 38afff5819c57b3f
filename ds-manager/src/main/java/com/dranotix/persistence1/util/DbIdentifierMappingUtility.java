/*
 * Builds lookups from source-database identifiers to target-database identifiers for the tables
 * and columns of the given persistent-object classes. For each class it creates an instance only
 * to read its schema table, and each DBInstance turns logical table and column names into its own
 * identifiers. Pairs go into a map keyed "table" or "column". An empty class array yields an empty
 * map.
 */
package com.dranotix.persistence1.util;

import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.db.DBInstance;

import java.util.HashMap;
import java.util.Map;

public class DbIdentifierMappingUtility {
    public static Map<String, Map<String, String>> map(Class<? extends PersistentObject<?>>[] pos, String srcDb, String tarDb) {
        DBInstance srcInstance = Persistence1Interface.getDBInstance(srcDb);
        DBInstance dstInstance = Persistence1Interface.getDBInstance(tarDb);
        
        Map<String, Map<String, String>> result = new HashMap<>();
        
        for(int i=0; i<pos.length; i++) {
            SchemaTable table = PersistentObjectFactory.uncheckedNewPO(pos[i]).getSchemaTable();
            
            String tableName = table.getTableName();
            String srcTableName = srcInstance.getDatabaseIdentifier(tableName);
            String dstTableName = dstInstance.getDatabaseIdentifier(tableName);
            
            // Every table is recorded, even when both identifiers match; a later class with the
            // same table name overwrites the earlier pair.
            result.computeIfAbsent("table", k->new HashMap<>()).put(srcTableName, dstTableName);
            
            SchemaColumn<?>[] columns = table.getSchemaColumns();
            for(int col=0; col<columns.length; col++) {
                SchemaColumn<?> column = columns[col];
                
                String columnName = column.getName();
                String srcColumnName = srcInstance.getDatabaseIdentifier(columnName);
                String dstColumnName = dstInstance.getDatabaseIdentifier(columnName);
                
                // Only differing column identifiers are recorded, so the result lacks a "column"
                // map when none differ.
                if(!srcColumnName.equals(dstColumnName)) {
                    // The key joins the source table and column identifiers with a comma, keeping
                    // equal column names in different tables apart.
                    result.computeIfAbsent("column", k->new HashMap<>()).put(srcTableName + "," + srcColumnName, dstColumnName);
                }
            }
        }
        
        return result;
    }
}
