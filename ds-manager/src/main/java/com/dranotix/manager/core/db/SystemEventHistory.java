package com.dranotix.manager.core.db;

/**
 * The tag history of a system event (a row of the event storage's systemeventhistory table), as
 * the event viewer lists it.
 */
public class SystemEventHistory extends com.pelsavio.ds.events.entities.history.SystemEventHistory
{
    private static final long serialVersionUID = 1L;
}
