package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.TNPersistentObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>The purpose of AgentLogData is to allow us us to talk about firewall and Intrusion Prevention System events without talking about the
 * alert table rows they might be associated with.</p>
 * <p>In the case of Firewall Events the Alert table and its child tables might not exist if Event Viewer is disabled.</p>.
 */
public abstract class AgentLogData extends TNPersistentObject {

  /** The log. */
  protected static final Log log = LogFactory.getLog(AgentLogData.class);

  /**
   *  returns the data field
   * @return byte[] byte array
   */
  public abstract byte[] getData();

  /**
   * sets the data field
   * @param data .
   */
  public abstract void setData(final byte[] data);

  /**
   * gets the data index
   * @return Integer data index
   */
  public abstract Integer getDataIndex();

  /**
   * sets the data index
   * @param dataIndex .
   */
  public abstract void setDataIndex(final Integer dataIndex);

  /**
   * gets the Host id
   * @return Integer hostid
   */
  public abstract Integer getHostID();

  /**
   * sets the host id
   * @param hostID .
   */
  public abstract void setHostID(final Integer hostID);

  /**
   * gets the agent log data id
   * @return Long agent log data id
   */
  public abstract Long getAgentLogDataID();

  /**
   * sets the agent log data id
   * @param agentLogDataID .
   */
  public abstract void setAgentLogDataID(final long agentLogDataID);

  /**
   * sets the agent log data id
   * @param agentLogDataID .
   */
  public abstract void setAgentLogDataID(final Long agentLogDataID);
}
