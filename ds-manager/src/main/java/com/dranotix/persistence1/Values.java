package com.dranotix.persistence1;

import java.util.ArrayList;

/**
 * Values is the array list to hold all of the values for the update.
 */
public class Values {

    /**
     * Keeps insertion order, so values come out in the order of the add calls.
     */
    private final ArrayList<Value> values = new ArrayList<Value>();

    @Override
    public String toString() {
        return String.valueOf(values);
    }

    /**
     * Add a value that would be in the SET part of an update statement
     * @param column Column name (for parameterized insert statements)
     * @param type represents the type
     * @param value the value to insert.
     */
    public Values add(String column, Types.Type type, 
            Object value) {
        // The table is left null.
        return add(null, column, type, value);
    }

    /**
     * Add a value that would be in the SET part of an update statement
     * @param table Table name (for parameterized insert statements)
     * @param column Column name (for parameterized insert statements)
     * @param type represents the type
     * @param value the value to insert.
     */
    public Values add(String table, String column, Types.Type type, 
            Object value) {
        values.add(new Value(table, column, type, value));
        // Returns this so that calls can be chained.
        return this;
    }

    /**
     * Add a value that would be in the SET part of an update statement
     * @param column the schema column giving table, name and type
     * @param value the value to insert.
     */
    public <T> Values add(SchemaColumn<T> column, T value) {
        values.add(new Value(column, value));
        return this;
    }

    /**
     * Add a value that is setup externally.
     * @param v already constructed value.
     */
    public <T> Values add(Value<?> v) {
        values.add(v);
        return this;
    }

    /**
     * A single value for a column.
     */
    public static class Value<T> {

        /**
         * Fields are public and can be changed after construction.
         */
        public String table;
        public String column;
        public Types.Type type;
        public T value;
        
        public Value(String table, String column, 
                Types.Type type, T value) {
            this.table = table;
            this.column = column;
            this.type = type;
            this.value = value;
        }

        /**
         * Table, name and type are copied from the column at construction. Later changes to the
         * column are not seen.
         */
        public Value(SchemaColumn<T> column, T value) {
            this.table = column.getTableName();
            this.column = column.getName();
            this.type = column.getType();
            this.value = value;
        }
        
        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }

        public Types.Type getType() {
            return type;
        }

        public T getValue() {
            return value;
        }

        @Override
        public String toString() {
            // super.toString gives the class name and identity hash.
            return String.format("%s={%s, %s, %s, %s}", super.toString(), table, column, type, value);
        }

    }
    
    /**
     * Returns the live list, so changes to it change this Values.
     */
    public ArrayList<Value> getValues() {
        return values;
    }

}
