/*
 * Sets up how a "GetEntitys" reply is parsed. getResponse supplies an empty GetEntitysResponse.
 * getProtocolDigesterSets maps XML paths to objects: each Entity element becomes an AgentEntity
 * that is passed to the response's addEntity. Each nested Attribute element becomes an
 * AgentEntityAttribute that is passed to the enclosing entity's addEntityAttribute.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.IResponse;
import com.pelsavio.ds.platform.objects.protocol.IResponseFactory;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

public class GetEntitiesResponseFactory implements IResponseFactory {

  /**
   * GetEntitysRequest sets its cmd from this constant, so request and reply handling share the
   * same "Entitys" spelling.
   */
  public static final String COMMAND_GET_ENTITYS = "GetEntitys";

  public GetEntitiesResponseFactory() {
    // noop
  }

  public String getCommandName() {
    return COMMAND_GET_ENTITYS;
  }

  public IResponse getResponse() {
    return new GetEntitysResponse();
  }

  public List<ProtocolDigesterSet> getProtocolDigesterSets() {
    List<ProtocolDigesterSet> returnList = new ArrayList<ProtocolDigesterSet>();

    ProtocolDigesterSet entitySet = new ProtocolDigesterSet();
    entitySet.objectCreatePattern = "Message/Response/Entitys/Entity";
    entitySet.objectCreateClass = AgentEntity.class;
    entitySet.setPropertiesPattern = "Message/Response/Entitys/Entity";
    entitySet.setNextPattern = "Message/Response/Entitys/Entity";
    entitySet.setNextMethodName = "addEntity";
    entitySet.callMethodPattern = "Message/Response/Entitys/Entity";
    // validate runs on each AgentEntity once that element's properties have been set.
    entitySet.callMethodName = "validate";
    returnList.add(entitySet);

    // This set names no call method, so attribute objects get no validate call.
    ProtocolDigesterSet attSet = new ProtocolDigesterSet();
    attSet.objectCreatePattern = "Message/Response/Entitys/Entity/Attributes/Attribute";
    attSet.objectCreateClass = AgentEntityAttribute.class;
    attSet.setPropertiesPattern = "Message/Response/Entitys/Entity/Attributes/Attribute";
    attSet.setNextPattern = "Message/Response/Entitys/Entity/Attributes/Attribute";
    attSet.setNextMethodName = "addEntityAttribute";
    returnList.add(attSet);

    return returnList;
  }
}
