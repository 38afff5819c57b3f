/*
 * Subtype of IDBSession for TN sessions that adds no methods.
 */
package com.dranotix.persistence1;

public interface ITNSession extends IDBSession {

}
