/*
 * Carries an SSLCredential in a SetSSLCredential command and serialises it as a Request element
 * whose cmd attribute names the command, with the credential's own XML nested inside when one is
 * set.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Request;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * Class SetSSLCredentialRequest.
 */
public final class SetSSLCredentialRequest extends Request {

    private SSLCredential credential;

    public SetSSLCredentialRequest() {
        super();
        // Sets the command name that writeBean emits; it matches SetSSLCredentialResponseFactory's
        // command name.
        setCmd("SetSSLCredential");
    }

    public SSLCredential getSSLCredential() {
        return credential;
    }

    public void setSSLCredential(SSLCredential credential) {
        this.credential = credential;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("cmd", getCmd());
        // With no credential, the Request element is written empty.
        if (credential != null) {
            credential.writeBean(xmlWriter);
        }
        xmlWriter.writeEndElement();
    }
}
