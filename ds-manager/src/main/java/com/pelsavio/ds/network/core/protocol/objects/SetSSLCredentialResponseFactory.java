/*
 * Tells the protocol layer how to read a SetSSLCredential reply. It names the command and builds a
 * new SetSSLCredentialResponse on each call. Its single digester set creates an SSLCredential at
 * Message/Response/SSLCredential, copies that element's attributes onto it and calls its validate
 * method. It then passes the credential to the response through setSSLCredential.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.IResponse;
import com.pelsavio.ds.platform.objects.protocol.IResponseFactory;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Class SetSSLCredentialResponseFactory.
 */
public class SetSSLCredentialResponseFactory implements IResponseFactory {

    /**
     * This is the same string the SetSSLCredentialRequest constructor sets as its cmd.
     */
    public static final String COMMAND_SET_SSLCREDENTIAL = "SetSSLCredential";

    public String getCommandName() {
        return COMMAND_SET_SSLCREDENTIAL;
    }

    public IResponse getResponse() {
        // Each call returns a new response, and the parsed credential is attached to it through
        // the set-next step.
        return new SetSSLCredentialResponse();
    }

    public List<ProtocolDigesterSet> getProtocolDigesterSets() {
        List<ProtocolDigesterSet> returnList = new ArrayList<ProtocolDigesterSet>();
        ProtocolDigesterSet sslSet = new ProtocolDigesterSet();

        // SSL Credential object
        sslSet.objectCreatePattern = "Message/Response/SSLCredential";
        // The object created for each matching element; its setters must fit the property names
        // mapped below.
        sslSet.objectCreateClass = SSLCredential.class;
        // Each mapping copies an attribute of the SSLCredential element onto the property of the
        // same name; the type attribute goes to credentialType.
        sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredential",
                "name", "name"));
        sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredential",
                "identifier", "identifier"));
        sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredential",
                "passphrase", "passphrase"));
        sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredential",
                "credential", "credential"));
        sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredential",
                "id", "id"));
        sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredential",
                "type", "credentialType"));

        // Uses the same pattern as the create and set-next steps, so it acts on the same
        // SSLCredential element.
        sslSet.callMethodPattern = "Message/Response/SSLCredential";
        sslSet.callMethodName = "validate";

        // SSL Credential set next
        sslSet.setNextPattern = "Message/Response/SSLCredential";
        // Names the SetSSLCredentialResponse setter that receives the parsed credential, so
        // renaming that setter breaks this mapping.
        sslSet.setNextMethodName = "setSSLCredential";

        // The list holds only this one set.
        returnList.add(sslSet);
        return returnList;
    }
}
