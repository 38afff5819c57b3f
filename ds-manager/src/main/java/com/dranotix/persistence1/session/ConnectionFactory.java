package com.dranotix.persistence1.session;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens a connection on demand.
 */
@FunctionalInterface
interface ConnectionFactory {
    /**
     * Called by the lazy sessions whenever their connection field is null.
     */
    Connection openConnection() throws SQLException;
}
