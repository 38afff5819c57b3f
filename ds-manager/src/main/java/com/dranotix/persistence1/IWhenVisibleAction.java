/*
 * Action with no arguments, passed to IDBSession's performWhenChangesVisible methods.
 */
package com.dranotix.persistence1;

public interface IWhenVisibleAction {
	void doAction();
}
