/*
 * An empty XML root element updateHostResponse that carries no fields back to the caller.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateHostResponse")
public class UpdateHostResponse {
}
