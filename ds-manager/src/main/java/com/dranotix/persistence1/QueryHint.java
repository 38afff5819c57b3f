package com.dranotix.persistence1;

/**
 * Base class for defining hints to the RDBMS that customize query
 * execution.  Available hints depend on the RDBMS and the type of the query
 * (MERGE, DELETE, SELECT, ...).  Hint comments in Oracle, for example,
 * are defined as /&#42;+ MANY_HINTS_HERE &#42;/.  Immediately after
 * the SELECT, DELETE, INSERT, UPDATE, or MERGE keyword.
 * 
 * The syntax of the hints are RDBMS-specific.  Not all hints are relevant
 * for all RDBMS, so they may be ignored.
 * 
 * Each subclass must override equals and hashcode
 */
public abstract class QueryHint {
}
