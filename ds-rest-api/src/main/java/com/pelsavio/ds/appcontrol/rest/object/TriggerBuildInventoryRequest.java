/*
 * Declares the request that names hosts to build an inventory for. Host IDs are gathered with
 * addHost or set as a whole list, and a flag says whether a ruleset should also be created.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TriggerBuildInventoryRequest {
  private List<Integer> hostIDs;

  /**
   * As a primitive, the flag reads false whenever it is not supplied.
   */
  private boolean createRuleset = false;
  

  /**
   * Creates the list on the first call. Until then getHostIDs returns null.
   */
  public void addHost(Integer hostID) {
    if ( this.hostIDs == null ) {
      this.hostIDs = new ArrayList<Integer>();
    }
    
    this.hostIDs.add(hostID);
  }

  
  @XmlElement
  public List<Integer> getHostIDs() {
    return hostIDs;
  }

  public void setHostIDs(List<Integer> hostIDs) {
    this.hostIDs = hostIDs;
  }

  @XmlElement
  public boolean getCreateRuleset() {
    return createRuleset;
  }

  public void setCreateRuleset(boolean createRuleset) {
    this.createRuleset = createRuleset;
  }
  
  
}
