/*
 * Static helpers that run one SSL credential command against an agent through a
 * CommandProtocolSession. Each builds a Message holding a single request, sends its XML over HTTP
 * and checks the first response's command name and code. On failure the agent's code and message
 * go into the session's error fields before an exception is thrown. On success the command is
 * removed from the session's requested list and the parsed credential data is returned. Both
 * methods clear the session's error state first, so those fields only describe the latest call.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.protocol.exceptions.ProtocolAgentOperationException;
import com.dranotix.manager.core.protocol.objects.Message;
import com.dranotix.manager.core.protocol.objects.Response;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkSessionUtilities {
    protected static final Log log = LogFactory.getLog(NetworkSessionUtilities.class);

    /**
     * Returns the credentials the agent reports, and throws when the reply names another command,
     * carries a nonzero code or holds no credential collection.
     */
    public static Collection<SSLCredential> getSSLCredentialInfo(CommandProtocolSession session) throws ProtocolException {
	if (log.isTraceEnabled()) {
	    log.trace("Entering getSSLCredentialInfo()");
	}

	// Clears the error code and message left by an earlier call, so a failure here is not mixed
	// with stale values.
	session.resetErrorCodeAndMessage();
	
	Iterator it = null; // will be used to walk the response from server
	Response response = null;
	
	Message message = new Message();
	GetSSLCredentialInfoRequest request = new GetSSLCredentialInfoRequest();
	
	message.addRequest(request);
	
	HttpRequest httpRequest = new HttpRequest();
	
	httpRequest.setContent(message.toXMLString());        
	
	Message responseMessage = session.sendHttpMessage(httpRequest, 1);
	
	Collection responses = responseMessage.getResponses();

	it = responses.iterator();
	// Only the first response is read; if the response list is empty, next() throws
	// NoSuchElementException.
	response = (Response) it.next();
	// The command name check also guards the cast to GetSSLCredentialInfoResponse further down.
	if (!"GetSSLCredentialInfo".equals(response.getCmd())) {
	    throw new ProtocolException("Invalid Response name.");
	} else if (response.getCode() != 0) {
	    // Callers read these session fields after the exception; a null agent message leaves the
	    // cleared message in place.
	    session.m_lastErrorCode = response.getCode();
	    if(response.getMessage() != null) {
	        session.m_lastErrorMessage = response.getMessage();
	    }
	    throw new ProtocolAgentOperationException("Unable to get SSL credential info. " + response.getMessage());
	}
	
	Collection<SSLCredential> result = ((GetSSLCredentialInfoResponse) response).getSSLCredentials();
	
	// A zero code with no credential collection still counts as a failure, but only the message is
	// recorded, so the error code stays as reset.
	if (result == null) {
	    if(response.getMessage() != null) {
	        session.m_lastErrorMessage = response.getMessage();
	    }
	    throw new ProtocolAgentOperationException("Did not get SSL credentials back from the agent. " + response.getMessage());
	}	
	// Reached only on success, so a failed command stays in the session's requested list.
	session.removeRequestedCommand("GetSSLCredentialInfo");
							  
	// The guard means the per-credential strings are built only when debug logging is on; entries
	// are numbered from 1.
	if (log.isDebugEnabled()) {
	    log.debug("Successfully got SSL credentials (size: " + result.size() + ") back from agent, result info:");
	    int i = 1;
	    for(SSLCredential cred : result) {
		log.debug("Credential : " + i++);
		log.debug("type:\t\t" + cred.getCredentialType());
		log.debug("id:\t\t\t" + cred.getId());
		log.debug("name:\t\t" + cred.getName());
		log.debug("identifier:\t" + cred.getIdentifier());
		log.debug("details:\t\t" + cred.getDetails());
		log.debug("name:\t\t" + cred.getName());
	    }
	}
	return result;	
    }

    /**
     * Sends one credential to the agent and returns the credential object parsed from the agent's
     * reply rather than credentialToSend; checks and error recording follow getSSLCredentialInfo.
     */
    public static SSLCredential setSSLCredential(CommandProtocolSession session, SSLCredential credentialToSend)
            throws ProtocolException {
        if (log.isTraceEnabled()) {
            log.trace("Entering setSSLCredentialInfo()");
        }
        session.resetErrorCodeAndMessage();

        Iterator it = null; // will be used to walk the response from server
        Response response = null;
        Message message = new Message();
        SetSSLCredentialRequest request = new SetSSLCredentialRequest();
        
        request.setSSLCredential(credentialToSend);
        message.addRequest(request);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContent(message.toXMLString());
        Message responseMessage = session.sendHttpMessage(httpRequest, 1);
        Collection responses = responseMessage.getResponses();
        it = responses.iterator();
        // Only the first response is used, as in getSSLCredentialInfo.
        response = (Response) it.next();
        if (!"SetSSLCredential".equals(response.getCmd())) {
            throw new ProtocolException("Invalid Response name.");
        } else if (response.getCode() != 0) {
            session.m_lastErrorCode = response.getCode();
            if (response.getMessage() != null) {
                session.m_lastErrorMessage = response.getMessage();
            }
            // Unlike the get path, the exception text is the agent's message alone, with no
            // prefix.
            throw new ProtocolAgentOperationException(response.getMessage());
        }

        // The cast relies on the SetSSLCredential name check above.
        SSLCredential result = ((SetSSLCredentialResponse) response).getSSLCredential();
        if (result == null) {
            if (response.getMessage() != null) {
                session.m_lastErrorMessage = response.getMessage();
            }
            throw new ProtocolAgentOperationException(
                    "Did not get SSL credentials back from the agent. " + response.getMessage());
        }

        // Runs only after every check has passed, so a failed set leaves the command in the
        // requested list.
        session.removeRequestedCommand("SetSSLCredential"); 

        if (log.isDebugEnabled()) {
            log.debug("Successfully set SSL credential on agent, result info:");
            log.debug("type:\t\t" + result.getCredentialType());
            log.debug("id:\t\t\t" + result.getId());
            log.debug("name:\t\t" + result.getName());
            log.debug("identifier:\t" + result.getIdentifier());
            log.debug("details:\t\t" + result.getDetails());
            log.debug("name:\t\t" + result.getName());
        }
        return result;
    }

}
