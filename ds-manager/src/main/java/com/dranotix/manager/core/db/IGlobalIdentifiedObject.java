package com.dranotix.manager.core.db;

/**
 * A security element known by its global ID (TBUID) as well as its database ID, as detection
 * rules name the elements they recommend.
 */
public interface IGlobalIdentifiedObject
{
    Integer getObjectID();

    String getTBUID();
}
