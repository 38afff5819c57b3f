/*
 * Holds a table definition: its name, columns, declared indices, temporary flag, partitioning
 * settings, and the names of unrecognized indices recorded per column. asPartition derives a table
 * for a single partition that shares the master's columns and gives each index a name suffixed for
 * that partition. getAllSchemaIndices builds the index list to use for a given DBInstance. It
 * renames the indices for that database and may append a constant "1" column for null-search
 * indices. It then either drops single-column foreign-key indices or generates them, depending on
 * an override flag and on whether the database indexes foreign keys itself.
 * getSchemaIndices(DBInstance) also filters out deprecated indices.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaTable {
    private static final Log log = LogFactory.getLog(SchemaTable.class);
    /**
     * Static and shared by every table; the default returns the same value, 60*24*7 = 10080, for
     * any table name until setPartitionDurationProvider replaces it.
     */
    private static IPartitionDurationProvider partitionDurationProvider = tableName -> 60 * 24 * 7;
    private String tableName;
    private SchemaColumn<?>[] schemaColumns;
    private SchemaIndex[] schemaIndices;
    private final boolean temporaryTable;
    private final boolean createIndicesforForeignKeysIfNecessary;
    private String partitioningCriteriaColumnName;
    private final String masterTableName;
    private IRetentionPeriodProvider retentionPeriodProvider;
    private SchemaTable linkedPartitions;
    private Map<String, String> unrecognizedIndicesPerColumn;

    public SchemaTable(String tableName, SchemaColumn<?>... schemaColumns) {
        this(tableName, schemaColumns, null);
    }

    public SchemaTable(String tableName, SchemaColumn<?>[] schemaColumns, SchemaIndex[] schemaIndices) {
        this(tableName, schemaColumns, schemaIndices, true);
    }
    
    public SchemaTable(String tableName, SchemaColumn<?>[] schemaColumns, SchemaIndex[] schemaIndices,
            boolean createIndicesforForeignKeysIfNecessary) {
        this(tableName, schemaColumns, schemaIndices, createIndicesforForeignKeysIfNecessary, false);
    }
    
    public SchemaTable(String tableName, SchemaColumn<?>[] schemaColumns, SchemaIndex[] schemaIndices,
            boolean createIndicesforForeignKeysIfNecessary, boolean temporary) {
        this(tableName, schemaColumns, schemaIndices, createIndicesforForeignKeysIfNecessary, temporary, "");
    }

    /**
     * The public constructors pass an empty master name; asPartition passes the master's name. Any
     * non-null index array, even an empty one, is rejected for a temporary table. For master
     * tables schemaColumns must be non-null because it is iterated.
     */
    private SchemaTable(String tableName, SchemaColumn<?>[] schemaColumns, SchemaIndex[] schemaIndices,
            boolean createIndicesforForeignKeysIfNecessary,
            boolean temporary, String masterTableName) {
        this.tableName = tableName;
        this.schemaColumns = schemaColumns;
        this.schemaIndices = schemaIndices;
        this.createIndicesforForeignKeysIfNecessary = createIndicesforForeignKeysIfNecessary;
        this.temporaryTable = temporary;
        this.partitioningCriteriaColumnName = "";
        this.masterTableName = masterTableName;
        this.retentionPeriodProvider = null;
        this.linkedPartitions = null;
        this.unrecognizedIndicesPerColumn = new HashMap<>();
        if (this.schemaIndices != null && temporary) {
            throw new UnsupportedOperationException("The use of indices and temp tables is not supported.");
        }
        // partitions share their columns with the master table, so only master tables reinitialize them
        if (masterTableName.isEmpty()) {
            for (SchemaColumn<?> column : schemaColumns) {
                column.reinitialize(tableName);
            }
        }
    }

    /**
     * A non-empty name makes isPartitionTable true; an empty string turns partitioning off again.
     */
    public SchemaTable withPartition(String partitioningCriteria) {
        this.partitioningCriteriaColumnName = partitioningCriteria;
        return this;
    }

    public SchemaTable withPartition(SchemaColumn<?> partitioningCriteriaColumn) {
        return withPartition(partitioningCriteriaColumn.getName());
    }

    public SchemaTable withRetentionPeriod(IRetentionPeriodProvider provider) {
        retentionPeriodProvider = provider;
        return this;
    }

    public IRetentionPeriodProvider getRetentionPeriod() {
        return retentionPeriodProvider;
    }

    public SchemaTable withLinkedPartitions(SchemaTable relatedTable) {
        linkedPartitions = relatedTable;
        return this;
    }

    public SchemaTable getLinkedPartitions() {
        return linkedPartitions;
    }

    /**
     * Example: on table "events", asPartition("events_2") turns index "idx_events" into
     * "idx_events_2", because every occurrence of the table name is removed from the partition
     * name before the rest is appended. Null indices stay null. The new table keeps the
     * partitioning column but not the retention provider or the linked partitions. A table that is
     * not partitioned logs a warning and returns itself.
     */
    public SchemaTable asPartition(String partitionName) {
        if (isPartitionTable()) {
            int idxCount = (schemaIndices == null ? 0 : schemaIndices.length);
            SchemaIndex[] partitionIndices = (schemaIndices == null ? null : new SchemaIndex[idxCount]);
            for (int i = 0; i < idxCount; i++) {
                String indexName = schemaIndices[i].getIndexName();
                indexName = indexName + partitionName.replace(tableName, "");
                partitionIndices[i] = new SchemaIndex(indexName, schemaIndices[i]);
            }
            return new SchemaTable(partitionName, schemaColumns, 
                    partitionIndices, createIndicesforForeignKeysIfNecessary,
                    temporaryTable, tableName)
                    .withPartition(partitioningCriteriaColumnName);
        } else {
            log.warn("Cannot get partition " + partitionName + "; " + tableName + " has no partitions.");
        }
        return this;
    }

    public SchemaColumn<?>[] getSchemaColumns() {
        return schemaColumns;
    }

    /**
     * Linear search that ignores case; the first match wins, and null is returned when nothing
     * matches, including for a null name.
     */
    public SchemaColumn getSchemaColumn(String columnName) {
        for (SchemaColumn<?> c : schemaColumns) {
            if (c.getName().equalsIgnoreCase(columnName)) {
                return c; 
            }
        }
        return null;
    }

    public SchemaColumn get(String columnName) {
        return getSchemaColumn(columnName);
    }

    public SchemaColumn get(String columnName, boolean throwOnNull) {
        SchemaColumn<?> column = getSchemaColumn(columnName);
        if (column == null && throwOnNull) {
            throw new IllegalArgumentException("Unknown column name: " + columnName);
        }
        return column;
    }

    public void setSchemaColumns(SchemaColumn<?>[] schemaColumns) {
        this.schemaColumns = schemaColumns;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString(){
        return this.getTableName();
    }

    public String toStringSummary(){
        StringBuilder summary = new StringBuilder();

        summary.append("TABLE_NAME: ");
        summary.append(tableName);
        summary.append("\n");

        if(schemaColumns != null){
            for(SchemaColumn<?> c : schemaColumns){
                summary.append(c.toStringSummary());
                summary.append("\n");
            }
        }

        if(schemaIndices != null){
            for(SchemaIndex i : schemaIndices){
                summary.append(i.toStringSummary());
                summary.append("\n");
            }
        }

        return summary.toString();
    }

    public SchemaIndex[] getSchemaIndices() {
        return schemaIndices;
    }

    /**
     * The HashSet merges indices that SchemaIndex.equals treats as equal, such as names that
     * differ only in case, and the result does not keep the order of getAllSchemaIndices.
     */
    public SchemaIndex[] getSchemaIndices(DBInstance dbInstance) {
        Set<SchemaIndex> nonDeprecatedIndexes = new HashSet<>();
        for (SchemaIndex schemaIndex : getAllSchemaIndices(dbInstance)) {
            if (!schemaIndex.isDeprecated()) {
                nonDeprecatedIndexes.add(schemaIndex);
            }
        }
        return nonDeprecatedIndexes.toArray(new SchemaIndex[nonDeprecatedIndexes.size()]);
    }

    public SchemaIndex[] getAllSchemaIndices(DBInstance dbInstance) {
        return getAllSchemaIndices(dbInstance, this.createIndicesforForeignKeysIfNecessary);
    }
    
    /**
     * A null index array is replaced in the field itself, so after this call getSchemaIndices()
     * returns an empty array instead of null.
     */
    public SchemaIndex[] getAllSchemaIndices(DBInstance dbInstance, boolean createIndicesforForeignKeysIfNecessaryOverride) {
        if (schemaIndices == null) {
            schemaIndices = new SchemaIndex[0];
        }
        boolean addColumnExpressionToIndicies = dbInstance.addColumnExpressionToIndicies();
        boolean addColumnExpressionToNullableFK = dbInstance.addColumnExpressionToNullableFK();
        SchemaIndex[] results = new SchemaIndex[schemaIndices.length];

        // Each result is a copy under the name adjusted for the database. A copy shares its column
        // array with the declared index, but setColumns below gives only the copy a new array, so
        // the declared indices are not altered.
        for (int i = 0; i < results.length; i++) {
            results[i] = new SchemaIndex(dbInstance.getDatabaseIdentifier(schemaIndices[i].getIndexName()), schemaIndices[i]);
        }
            
        // Example: a null-search index on (a) becomes (a, "1") when the database accepts column
        // expressions in indices.
        if (addColumnExpressionToIndicies && results != null) {
            for (SchemaIndex si : results) {
                if (si.isOptimizeForNullSearches()) {
                    List<SchemaIndex.Column> l = new ArrayList<>();
                    for (SchemaIndex.Column c : si.getColumns()) {
                        l.add(c);    
                    }
                    l.add(new SchemaIndex.Column("1", true));
                    si.setColumns(l);
                }
            }
        }

        // When indices are not being generated and the DBInstance reports automatic index creation
        // for foreign keys, declared indices whose only column is a foreign key are dropped; the
        // name match here is case-sensitive, and multi-column indices are kept.
        if (!createIndicesforForeignKeysIfNecessaryOverride && dbInstance.automaticIndexCreationForForeignKeys() && !temporaryTable) {
            ArrayList<SchemaIndex> allIndices = new ArrayList<>();
            if (results != null) {
                Set<String> foreignKeys = new HashSet<>();
                for (SchemaColumn<?> sc : schemaColumns) {
                    if (sc.isForeignKey()) {
                        foreignKeys.add(sc.getName());
                    }
                }
                for (SchemaIndex index : results) {
                    if (index.getColumns().length != 1 || !foreignKeys.contains(index.getColumns()[0].getColumnName())) {
                        allIndices.add(index);
                    }
                }
                results = allIndices.toArray(new SchemaIndex[allIndices.size()]);
            }
        }

        // Generates one non-unique index for each foreign-key column that is either not unique or
        // whose unique constraint the database does not index automatically. Generated indices are
        // added after the declared ones without checking for duplicates. results is replaced only
        // when at least one index was added.
        if (createIndicesforForeignKeysIfNecessaryOverride &&
                !dbInstance.automaticIndexCreationForForeignKeys() && !temporaryTable) {
            ArrayList<SchemaIndex> allIndices = new ArrayList<>();
            if (results != null) {
                allIndices.addAll(Arrays.asList(results));
            }
            boolean addedAtLeastOne = false;
            for (SchemaColumn<?> sc : schemaColumns) {
                if (sc.isForeignKey() && (SchemaColumn.UniqueType.NOT_UNIQUE.equals(sc.getUniqueType()) ||
                        !dbInstance.automaticIndexCreationForUniqueConstraints()
                )) {
                    boolean partitioned = !masterTableName.isEmpty();
                    String tableNameForIndex = partitioned ? masterTableName : tableName;
                    // Example: master "orders", partition "orders_p1", foreign key "customer_id"
                    // gives "orders_customer_id" plus "_p1" if getDatabaseIdentifier leaves the
                    // names unchanged. An unpartitioned table gets no suffix.
                    String indexName = dbInstance.getDatabaseIdentifier(
                            dbInstance.getDatabaseIdentifier(tableNameForIndex).toLowerCase() +
                                    "_" + dbInstance.getDatabaseIdentifier(sc.getName()).toLowerCase());
                    if (partitioned) {
                        indexName += tableName.replace(getMasterTableName(), "");
                    }
                    // The extra "1" column is added only for nullable INTEGER foreign keys marked
                    // for null searches, and only when the database supports that expression on
                    // nullable foreign keys.
                    if (addColumnExpressionToNullableFK && sc.isOptimizeForNullSearches() &&
                            sc.getType().equals(Types.INTEGER) && sc.isAllowNull()) {
                        allIndices.add(new SchemaIndex(indexName,
                                false,
                                new SchemaIndex.Column[]{
                                        new SchemaIndex.Column(dbInstance.sqlIdentifier(sc.getName()), true),
                                        new SchemaIndex.Column("1", true)
                                }, false));

                    } else {
                        allIndices.add(new SchemaIndex(indexName,
                                false,
                                new SchemaIndex.Column[]{
                                        new SchemaIndex.Column(dbInstance.sqlIdentifier(sc.getName()), true)
                                }, false));
                    }
                    addedAtLeastOne = true;
                }
            }
            if (addedAtLeastOne) {
                results = allIndices.toArray(new SchemaIndex[0]);
            }
        }
        return results;
    }

    public void setSchemaIndices(SchemaIndex[] schemaIndices) {
        this.schemaIndices = schemaIndices;
    }

    public boolean isTemporary() {
        return this.temporaryTable;
    }

    /**
     * Whether a table counts as partitioned depends only on a non-empty partitioning column name,
     * not on the master name.
     */
    public boolean isPartitionTable() {
        return !this.partitioningCriteriaColumnName.isEmpty();
    }

    public String getPartitioningCriteriaColumnName() {
        return partitioningCriteriaColumnName;
    }

    public String getMasterTableName() {
        return this.masterTableName;
    }

    public static IPartitionDurationProvider getPartitionDurationProvider() {
        return partitionDurationProvider;
    }

    /**
     * A null provider is rejected; the provider is static, so setting it changes the duration for
     * every table.
     */
    public static void setPartitionDurationProvider(IPartitionDurationProvider partitionDurationProvider) {
        if (partitionDurationProvider == null)
            throw new IllegalArgumentException("Null partition duration provider");
        SchemaTable.partitionDurationProvider = partitionDurationProvider;
    }

    /**
     * Keys are lowercased so that lookups ignore case; a second index recorded for the same column
     * overwrites the first.
     */
    public void addUnrecognizedIndexForColumn(String columnName, String indexName) {
        this.unrecognizedIndicesPerColumn.put(columnName.toLowerCase(), indexName);
    }

    public String getUnrecognizedIndexPerColumn(String columnName) {
        if (unrecognizedIndicesPerColumn == null) {
            return null;
        }
        return unrecognizedIndicesPerColumn.get(columnName.toLowerCase());
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SchemaTable)) {
            return false;
        }
        if (this == object) {
            return true;
        }
        SchemaTable other = (SchemaTable) object;
        // Arrays are compared element by element, and linkedPartitions is compared through its own
        // equals. The retention provider and the unrecognized-index map are not compared.
        return new EqualsBuilder()
                .append(tableName, other.tableName)
                .append(schemaColumns, other.schemaColumns)
                .append(schemaIndices, other.schemaIndices)
                .append(temporaryTable, other.temporaryTable)
                .append(createIndicesforForeignKeysIfNecessary, other.createIndicesforForeignKeysIfNecessary)
                .append(partitioningCriteriaColumnName, other.partitioningCriteriaColumnName)
                .append(masterTableName, other.masterTableName)
                .append(linkedPartitions, other.linkedPartitions)
                .isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(13, 31);
        h.append(tableName);
        h.append(schemaColumns);
        h.append(schemaIndices);
        h.append(partitioningCriteriaColumnName);
        h.append(masterTableName);
        return h.hashCode();
    }

}
