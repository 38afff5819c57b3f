/*
 * Builds the GetEntitys request. writeBean writes a Request element that carries the command, with
 * a nested EntityState element holding lastEntityID and, when set, a limit.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Request;
import com.pelsavio.ds.utils.io.XMLWriter;

public class GetEntitysRequest extends Request {

  /**
   * Defaults to 0, so a request with no value set writes lastEntityID="0".
   */
  private long lastEntityID = 0;
  /**
   * -1 is the unset marker: writeBean then leaves out the limit attribute. For example,
   * setLimit(50) writes limit="50".
   */
  private int limit = -1;

  public GetEntitysRequest() {
    super();
    this.setCmd(GetEntitiesResponseFactory.COMMAND_GET_ENTITYS);
  }

  public long getLastEntityID() {
    return lastEntityID;
  }

  public void setLastEntityID(long lastEntityID) {
    this.lastEntityID = lastEntityID;
  }
  
  public int getLimit() {
	  return limit;
  }
  
  public void setLimit(int limit) {
	  this.limit = limit;
  }
  
  @Override
  public void writeBean(XMLWriter xmlWriter) {
    xmlWriter.writeStartElement("Request");
    xmlWriter.writeAttributeString("cmd", this.getCmd());
    xmlWriter.writeStartElement("EntityState");
    xmlWriter.writeAttributeString("lastEntityID", String.valueOf(lastEntityID));
    if ( limit != -1 ) {
    	xmlWriter.writeAttributeString("limit", String.valueOf(limit));
    }
    // The first end closes EntityState and the second closes Request, so the two starts and two
    // ends must stay paired.
    xmlWriter.writeEndElement();
    xmlWriter.writeEndElement();
  }

}
