/*
 * Callback that receives a query's result set, as passed by runSelectQuery in the retrieval API.
 */
package com.pelsavio.ds.events.api;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface IResultSetConsumer {
    public void accept(ResultSet results) throws SQLException, IOException;
}
