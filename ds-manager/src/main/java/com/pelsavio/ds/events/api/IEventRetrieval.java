package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface IEventRetrieval {
    public EventProperties retrieveByEventKey(EventType type, Number eventKey, ITNSession tnSession) throws SQLException;
    public List<EventProperties> doSelect(EventType type, Criteria where, ITNSession tnSession) throws SQLException;
    /**
     * The named properties are left out of each returned EventProperties.
     */
    public List<EventProperties> doSelectExcludeProperties(EventType type, Criteria where, ITNSession tnSession, String... properties) throws SQLException;
    public int doCount(EventType type, Criteria where, ITNSession tnSession) throws SQLException;
    public Date getMinDate(EventType type, ITNSession tnSession) throws SQLException;
    /**
     * Results are ordered by date for the given foreign key.
     */
    public List<EventProperties> getHistoriesByFkOrderedByDate(EventType type, Number foreignKey, ITNSession tnSession) throws SQLException;
    public List<EventProperties> getPayloadLogDatas(List<Long> lPayloadDatas, ITNSession tnSession) throws SQLException;
    public long getLatestID(EventType type, Number tenantID, ITNSession tnSession) throws SQLException;
	/**
	 * Same as getLatestID but limited to one host.
	 */
	public long getLatestIDForHost(EventType eventType, Integer hostId, ITNSession tnSession) throws SQLException;

    /**
     * runs the given sql statement to retrieve a resultset which is then passed to the consumer.
     */
    public void runSelectQuery(String sql, IResultSetConsumer consumer, ITNSession tnSession) throws Exception;

    /**
     * Runs the given sql statement based on the provided catalog to get a resultset passed to the consumer
     * (see runSelectQuery(String,IResultSetConsumer,ITNSession))
     */
    public void runSelectQuery(String sql, IResultSetConsumer consumer, ITNSession tnSession, String catalog) throws Exception;
}
