/*
 * Holds the AgentEntity objects read from a GetEntitys reply; parsing adds them one at a time
 * through addEntity.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Response;

import java.util.ArrayList;
import java.util.Collection;

public class GetEntitysResponse extends Response {

  private ArrayList<AgentEntity> entitys = new ArrayList<AgentEntity>();
  
  public GetEntitysResponse() {
	super();	
  }
  
  public void addEntity(AgentEntity entity) {
	  entitys.add(entity); 
  }
  
  public Collection<AgentEntity> getEntitys() {
	  // Returns the internal list itself, so any change a caller makes to it changes this
	  // response.
	  return entitys;
  }
  
  public void removeAllEntitys() {
	  entitys.clear();
  }
  
  /**  
   * Appends the given entities to the ones already held.
   * @param entitys collection
   */
  public void setEntitys(Collection<AgentEntity> entitys) {
	  this.entitys.addAll(entitys);
  }	  
}
