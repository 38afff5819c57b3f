package com.dranotix.persistence1;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Holds either SchemaColumns, which also sets the column names, or bare column names, which leaves
 * schemaColumns null. Only the criteria can change after construction.
 */
public class Select implements ITableAnalyser {

    public static class SelectHelper {
        /**
         * One processor per table name, shared by all Selects; registering again for the same
         * table replaces the earlier one.
         */
        private static Map<String, Function<Criteria, Criteria>> criteriaProcessorMap = new HashMap<>();

        /**
         * Applied only by the SelectHelper factories; setCriteria and the private constructors
         * bypass it.
         */
        private static Criteria applyCriteriaProcessor(String tableName, Criteria criteria) {
            Function<Criteria, Criteria> criteriaProcessor = criteriaProcessorMap.get(tableName);
            if (criteriaProcessor != null) {
                return criteriaProcessor.apply(criteria);
            } else {
                return criteria;
            }
        }
        public static void registerCriteriaProcessor(String tableName, Function<Criteria, Criteria> processor) {
            criteriaProcessorMap.put(tableName, processor);
        }
        public static Select create(SchemaColumn<?> column) {
            // A fresh empty Criteria still goes through the table's processor.
            return create(new SchemaColumn<?>[]{column}, new Criteria());
        }
        public static Select create(SchemaColumn<?> column, Where where) {
            return create(new SchemaColumn<?>[]{column}, where.criteria());
        }
        public static Select create(SchemaColumn<?>[] columns, Where where) {
            return create(columns, where.criteria());
        }
        public static Select create(SchemaColumn<?> column, Criteria criteria) {
            return create(new SchemaColumn<?>[]{column}, criteria);
        }
        public static Select create(SchemaColumn<?>[] columns, Criteria criteria) {
            // The table name comes from the first column only, so an empty array throws.
            return new Select(columns, applyCriteriaProcessor(columns[0].getTableName(), criteria));
        }
        public static Select create(String tableName, String column) {
            return create(tableName, new String[]{column}, new Criteria());
        }
        public static Select create(String tableName, String column, Where where) {
            return create(tableName, new String[]{column}, where.criteria());
        }
        public static Select create(String tableName, String[] columns, Where where) {
            return create(tableName, columns, where.criteria());
        }
        public static Select create(String tableName, String column, Criteria criteria) {
            return create(tableName, new String[]{column}, criteria);
        }
        public static Select create(String tableName, String[] columns, Criteria criteria) {
            return new Select(tableName, columns, applyCriteriaProcessor(tableName, criteria));
        }
    }
    private final String tableName;
    private final List<String> columnNames;
    private final List<SchemaColumn<?>> schemaColumns;
    private Criteria criteria;

    private Select(SchemaColumn<?> column) {
        this(new SchemaColumn<?>[]{column}, new Criteria());
    }

    private Select(SchemaColumn<?> column, Where where) {
        this(new SchemaColumn<?>[]{column}, where.criteria());
    }

    private Select(SchemaColumn<?>[] columns, Where where) {
        this(columns, where.criteria());
    }

    private Select(SchemaColumn<?> column, Criteria criteria) {
        this(new SchemaColumn<?>[]{column}, criteria);
    }

    private Select(SchemaColumn<?>[] columns, Criteria criteria) {
        this.tableName = columns[0].getTableName();
        this.criteria = criteria;
        // Arrays.asList is a view, so later writes into the caller's array show through this list.
        schemaColumns = Collections.unmodifiableList(Arrays.asList(columns));
        columnNames = schemaColumns.stream().map(SchemaColumn::getName).collect(Collectors.toList());
    }

    private Select(String tableName, String column) {
        this(tableName, new String[]{column}, new Criteria());
    }

    private Select(String tableName, String[] columns, Where where) {
        this(tableName, columns, where.criteria());
    }

    private Select(String tableName, String column, Where where) {
        this(tableName, new String[]{column}, where.criteria());
    }

    private Select(String tableName, String column, Criteria criteria) {
        this(tableName, new String[]{column}, criteria);
    }

    private Select(String tableName, String[] columns, Criteria criteria) {
        this.tableName = tableName;
        this.criteria = criteria;
        // Name-based selects have no SchemaColumns, so getSchemaColumns returns null.
        schemaColumns = null;
        columnNames = Collections.unmodifiableList(Arrays.asList(columns));
    }

    public String getTableName() {
        return tableName;
    }

    public List<SchemaColumn<?>> getSchemaColumns() {
        return schemaColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String[] getColumnsAsStrings() {
        return columnNames.toArray(new String[columnNames.size()]);
    }

    @Override
    public void addTables(HashSet<String> tables) {
        // Collects this select's table plus any tables named inside its criteria.
        tables.add(this.tableName);
        if (criteria != null) {
            criteria.addTables(tables);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Select)) {
            return false;
        }

        if (this == object) {
            return true;
        }

        Select other = (Select) object;

        // Criteria takes part in equality, so setCriteria changes both equals and hashCode; do not
        // mutate a Select while it is a map or set key.
        return new EqualsBuilder()
                .append(tableName, other.tableName)
                .append(columnNames, other.columnNames)
                .append(schemaColumns, other.schemaColumns)
                .append(criteria, other.criteria)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the two consistent.
        HashCodeBuilder h = new HashCodeBuilder(149, 73);
        h.append(tableName);
        h.append(columnNames);
        h.append(schemaColumns);
        h.append(criteria);
        return h.hashCode();
    }
}
