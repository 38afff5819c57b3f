/*
 * Empty JAXB root element addActivationCodeResponse with no fields or content.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "addActivationCodeResponse")
public class AddActivationCodeResponse {
}
