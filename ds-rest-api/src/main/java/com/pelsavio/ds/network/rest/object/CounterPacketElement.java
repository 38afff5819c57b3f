/*
 * Packet counter entry with no added fields; it only gives JAXB its own root name.
 */
package com.pelsavio.ds.network.rest.object;

import com.pelsavio.ds.platform.rest.object.util.CounterElement;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterPacketElement")
public class CounterPacketElement extends CounterElement {

}
