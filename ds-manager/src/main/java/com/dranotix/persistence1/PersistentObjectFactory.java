/*
 * Creates instances of persistent object classes reflectively through their no-argument
 * constructors. The instance method turns any failure into an SQLException with the original cause
 * attached. The static helpers rethrow reflective failures as RuntimeException, so callers need no
 * checked-exception handling.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

/**
 * Factory utility class to create new instances of given PersistentObjects.
 * Several helper functions to do this because it gets so verbose.
 */
public class PersistentObjectFactory<T extends PersistentReadableObject> implements IPersistentObjectFactory<T>{
    private final Class<T> clazz;
    public PersistentObjectFactory(Class<T> clazz) {
        this.clazz = clazz;
    }
    @Override
    @SuppressWarnings("unchecked")
    public T newInstance() throws SQLException{
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw (SQLException) new SQLException("Unable to find object").initCause(e);
        }
    }
    public static PersistentObject uncheckedNewPO(Class<? extends PersistentObject> po) {
        try {
            return po.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
    public static PersistentReadableObject<?> uncheckedNewPRO(Class<? extends PersistentReadableObject<?>> pro) {
        try {
            return pro.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Builds a throwaway instance only to read its schema table, failing with RuntimeException as
     * uncheckedNewPRO does.
     */
    public static SchemaTable uncheckedSchemaTable(Class<? extends PersistentReadableObject<?>> pro) {
        return uncheckedNewPRO(pro).getSchemaTable();
    }
}
