/*
 * Builds the reply object for the GetSSLCredentialInfo command and describes how a digester should
 * fill it from the reply XML. getResponse supplies an empty GetSSLCredentialInfoResponse, and
 * getProtocolDigesterSets returns one set for each SSLCredential element under
 * Message/Response/SSLCredentials. That set creates an SSLCredential, copies six attributes onto
 * its properties, names validate as the method to call, and names addSSLCredential as the method
 * that hands the object to the response.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.IResponse;
import com.pelsavio.ds.platform.objects.protocol.IResponseFactory;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 *
 * The type Get SSL credential info response factory
 */
public class GetSSLCredentialInfoResponseFactory implements IResponseFactory {

    /**
     * Instantiates a new Get SSL credential info response factory.
     */
    public GetSSLCredentialInfoResponseFactory() {
        super();
    }

    public String getCommandName() {
        // This string matches the cmd attribute that GetSSLCredentialInfoRequest writes, so a
        // reply can be paired with its request.
        return COMMAND_GET_SSLCREDENTIAL_INFO;
    }

    public IResponse getResponse() {
        // A new response is made on every call, so credentials added while parsing one reply never
        // show up in another.
        return new com.pelsavio.ds.network.core.protocol.objects.GetSSLCredentialInfoResponse();
    }

    public List<ProtocolDigesterSet> getProtocolDigesterSets() {
        List<ProtocolDigesterSet> returnList = new ArrayList<>();

        {
            // Only one set is returned, so only SSLCredential elements under
            // Message/Response/SSLCredentials are turned into objects; other elements get no
            // mapping here.
            ProtocolDigesterSet sslSet = new ProtocolDigesterSet();
            sslSet.objectCreatePattern = "Message/Response/SSLCredentials/SSLCredential";
            sslSet.objectCreateClass = SSLCredential.class;

            // Attribute and property names are identical here except type, which goes to
            // credentialType; renaming a property on either side breaks the mapping.
            sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredentials/SSLCredential", "name", "name"));
            sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredentials/SSLCredential", "identifier", "identifier"));
            sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredentials/SSLCredential", "passphrase", "passphrase"));
            sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredentials/SSLCredential", "credential", "credential"));
            sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredentials/SSLCredential", "id", "id"));
            sslSet.setPropertiesMappings.add(new ProtocolDigesterSet.SetPropertiesMapping("Message/Response/SSLCredentials/SSLCredential", "type", "credentialType"));

            // All three patterns name the same element, so the create, validate and add steps each
            // apply once per SSLCredential element.
            sslSet.callMethodPattern = "Message/Response/SSLCredentials/SSLCredential";
            sslSet.callMethodName = "validate";
            
            sslSet.setNextPattern = "Message/Response/SSLCredentials/SSLCredential";
            // This must match the method name on GetSSLCredentialInfoResponse, which appends each
            // credential to its list.
            sslSet.setNextMethodName = "addSSLCredential";
            returnList.add(sslSet);
        }
        
        return returnList;
    }

    /** The Constant COMMAND_GET_SSLCREDENTIAL_INFO. */
    public static final String COMMAND_GET_SSLCREDENTIAL_INFO = "GetSSLCredentialInfo";

}
