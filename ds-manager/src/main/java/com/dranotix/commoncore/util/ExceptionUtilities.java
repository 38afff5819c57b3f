package com.dranotix.commoncore.util;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

/**
 * Classifies database errors by the class of their SQLState (its first two characters), looking
 * through the causes of the exception.
 */
public class ExceptionUtilities {

    private ExceptionUtilities() {
    }

    /**
     * @return true when the exception, or one of its causes, is a constraint violation (a
     *         duplicate key or a broken foreign key)
     */
    public static boolean isIntegrityConstraintViolation(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SQLIntegrityConstraintViolationException) {
                return true;
            }
            if (t instanceof SQLException && hasStateClass((SQLException) t, "23")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIntegrityConstraintViolation(SQLException e) {
        return isIntegrityConstraintViolation((Exception) e);
    }

    public static boolean isConnectionException(SQLException e) {
        return hasStateClass(e, "08");
    }

    public static boolean isInsufficientResources(SQLException e) {
        return hasStateClass(e, "53");
    }

    public static boolean isInvalidTransactionInitiation(SQLException e) {
        return hasStateClass(e, "0B");
    }

    public static boolean isInvalidTransactionState(SQLException e) {
        return hasStateClass(e, "25");
    }

    public static boolean isInvalidTransactionTermination(SQLException e) {
        return hasStateClass(e, "2D");
    }

    public static boolean isSyntaxError(SQLException e) {
        return hasStateClass(e, "42");
    }

    private static boolean hasStateClass(SQLException e, String stateClass) {
        for (SQLException s = e; s != null; s = s.getNextException()) {
            String state = s.getSQLState();
            if (state != null && state.startsWith(stateClass)) {
                return true;
            }
        }
        return false;
    }
}
