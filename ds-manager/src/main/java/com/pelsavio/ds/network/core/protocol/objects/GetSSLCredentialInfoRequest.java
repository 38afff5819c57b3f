package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Request;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * <p/>
 * The type Get SSL credential info request
 */
public final class GetSSLCredentialInfoRequest extends Request {

	/**
	 * Instantiates a new Get SSL credential info request.
	 */
	public GetSSLCredentialInfoRequest() {
    	// Same string as the response factory's command name, which pairs the reply with this
    	// request.
    	super.setCmd("GetSSLCredentialInfo");
    }

    public void writeBean(final XMLWriter xmlWriter) {
    	// The request carries no body, only the cmd attribute.
    	xmlWriter.writeStartElement("Request");
    	xmlWriter.writeAttributeString("cmd", getCmd());
        xmlWriter.writeEndElement(); // Request
    }
}
