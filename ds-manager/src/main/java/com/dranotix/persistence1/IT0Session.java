/*
 * Subtype of IDBSession for T0 sessions that adds no methods.
 */
package com.dranotix.persistence1;

public interface IT0Session extends IDBSession {

}
