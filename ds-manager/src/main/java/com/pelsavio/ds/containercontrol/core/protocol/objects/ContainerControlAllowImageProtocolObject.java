/*
 * Adds no fields or checks to ContainerControlImageProtocolObject; its type alone separates
 * allowed image entries from the others.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

public class ContainerControlAllowImageProtocolObject extends ContainerControlImageProtocolObject {
}
