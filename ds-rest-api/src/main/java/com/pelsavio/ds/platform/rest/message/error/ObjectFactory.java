/*
 * JAXB registry whose factory method returns a new, empty ErrorMessage for unmarshalling.
 */
package com.pelsavio.ds.platform.rest.message.error;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    
     public ErrorMessage createError() {
        return new ErrorMessage();
    }
    
}
