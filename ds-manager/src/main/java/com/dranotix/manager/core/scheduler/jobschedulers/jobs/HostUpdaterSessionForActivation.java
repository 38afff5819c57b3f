/*
 * Activation runs as a command in a host updater job: the ACTIVATE action of HostUpdaterJob runs
 * it first, and DEACTIVATE runs only the nested Deactivate. commandBody reads the session and host
 * from the job. It changes the host in memory, then saves it once, on one connection, after the
 * relay record and the post-activation callbacks. It spools its success and asks for an alert
 * poke, and the job applies both when it finishes. Plug-ins add or remove callbacks by namespace
 * through the static registry.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.protocol.exceptions.ProtocolAgentOperationException;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.Request;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.comms.nio.AgentProtCmdUris;
import com.pelsavio.ds.comms.ssl.CryptoUtil;
import com.pelsavio.ds.comms.ssl.X509CredentialSupplier;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

/**
 * Activates the agent of a host: tells it which manager (and tenant) it now belongs to, records its GUID,
 * hands it its credentials (recording its certificate) and the manager's CA certificate, and marks the host
 * managed and online. Then the plug-ins' post-activation callbacks reset what they keep for the host, since the
 * agent starts over.
 */
public class HostUpdaterSessionForActivation extends HostUpdaterCommand {

    /**
     * What the post-activation callbacks get.
     */
    public static class CallbackData {
        private final Host host;
        private final TNConnection connection;
        private final CommandProtocolSession session;

        public CallbackData(Host host, TNConnection connection, CommandProtocolSession session) {
            this.host = host;
            this.connection = connection;
            this.session = session;
        }

        public Host getHost() {
            return host;
        }

        public TNConnection getConnection() {
            return connection;
        }

        public CommandProtocolSession getSession() {
            return session;
        }
    }

    /**
     * Callbacks are kept per namespace, so deregisterCallbacks drops every callback one plug-in
     * added without touching the others.
     */
    private static final ThingsByNamespace<IVoidCallback<CallbackData, SQLException>> postActivationCallbacks = new ThingsByNamespace<IVoidCallback<CallbackData, SQLException>>();

    public static void registerCallback(Namespace namespace, IVoidCallback<CallbackData, SQLException> callback) {
        postActivationCallbacks.addTo(namespace, callback);
    }

    public static void deregisterCallbacks(Namespace namespace) {
        postActivationCallbacks.removeAllFrom(namespace);
    }

    /**
     * The Activate command: {@code <Request cmd="Activate"><Manager url="https://manager:4120/" tenantGUID="..."/></Request>}.
     */
    static Request createActivateRequest(String managerURL, String tenantGUID) {
        // An anonymous Request overrides writeBean to nest a Manager element, which the plain
        // Activate command does not carry.
        return new Request(Commands.ACTIVATE) {
            @Override
            public void writeBean(XMLWriter xmlWriter) {
                xmlWriter.writeStartElement("Request");
                xmlWriter.writeAttributeString("cmd", getCmd());
                xmlWriter.writeStartElement("Manager");
                xmlWriter.writeAttributeString("url", managerURL);
                // With a null tenant GUID the attribute is left out, so the request holds only the
                // manager URL.
                if (tenantGUID != null) {
                    xmlWriter.writeAttributeString("tenantGUID", tenantGUID);
                }
                xmlWriter.writeEndElement();
                xmlWriter.writeEndElement();
            }
        };
    }

    static String getManagerURL() {
        return "https://" + ManagerGlobals.getHeartbeatHostname(true) + ":" + ManagerGlobals.getHeartbeatPort(true) + "/";
    }

    /**
     * Hands the agent its credentials (a key and a certificate of the tenant's agent issuer naming its GUID) and
     * the manager's CA certificate, with which it connects to the manager's heartbeat port; its certificate, in
     * PEM.
     */
    static String sendCredentials(CommandProtocolSession session, String agentGUID, ILimitedContext context) throws Exception {
        TenantInfo tenant = context.getTenantInfo();
        // The T0 tenant passes a null tenant GUID to the issuer; any other tenant passes its own
        // GUID.
        String credentials = new X509CredentialSupplier().issueAgentCredentials(tenant.isT0() ? null : tenant.getTenantGUID(), agentGUID);
        post(session, AgentProtCmdUris.SET_AGENT_CRED, credentials);
        // The manager's CA certificate is sent only after the agent has accepted its credentials,
        // because a failed post throws before this line.
        post(session, AgentProtCmdUris.CA_CERT, CryptoUtil.encodeX509CertificateToPEM(ManagerGlobals.getCertificateAuthority().getCACertificate()));
        // The first certificate of the chain in the issued PEM is re-encoded on its own, and
        // commandBody stores it on the host.
        return CryptoUtil.encodeX509CertificateToPEM(CryptoUtil.getCertificateChainFromPEMChain(credentials).get(0));
    }

    private static void post(CommandProtocolSession session, String uri, String pem) throws ProtocolException {
        HttpRequest request = new HttpRequest("POST", uri, "HTTP/1.1");
        request.setContentType("binary/PEM");
        request.setContent(pem);
        HttpResponse response = session.sendHttpRequest(request);
        // Any status other than 200 throws, so the caller's later steps do not run.
        if (response.getResponseCode() != 200) {
            throw new ProtocolAgentOperationException("The agent answered " + uri + " with " + response.getResponseCode() + " "
                    + response.getResponseMessage());
        }
    }

    @Override
    public ActiveHostErrorType eventType() {
        return ActiveHostError.Type.ACTIVATE;
    }

    /**
     * An agent that the Activate request did not reach was never activated, so it has no agent-offline
     * error to report: the activation's own error tells that it was not reached.
     */
    @Override
    protected boolean flushErrorsOnError(HostUpdaterJob job, ErrorCode error) {
        // For a host that is not yet activated the answer is true without asking the superclass;
        // only an activated host uses the inherited rule.
        return !job.getHost().isAgentActivated() || super.flushErrorsOnError(job, error);
    }

    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        CommandProtocolSession session = job.getSession();
        Host host = job.getHost();
        session.sendRequest(createActivateRequest(getManagerURL(), job.context.getTenantInfo().getTenantGUID()));
        // The host is marked activating before the status refresh, so a failure in a later step
        // leaves it in that state rather than managed.
        host.setAgentStateCode(AgentStates.ACTIVATING_STATE.getCode());
        // The status is read after the Activate request so that the GUID recorded and named in the
        // credentials is the one the agent now reports.
        AgentStatus status = session.refreshAgentStatus();
        host.setAgentGUID(status.getGuid());
        host.setCertificate(sendCredentials(session, status.getGuid(), job.context));
        // A version or platform the agent leaves out keeps the value the host already had.
        if (status.getVersion() != null) {
            host.setAgentReportedVersion(status.getVersion());
        }
        if (status.getPlatform() != null) {
            host.setAgentReportedHostType(status.getPlatform());
        }
        host.setAgentCapabilities(Integer.valueOf(status.getCapabilities()));
        host.setAgentStateCode(AgentStates.MANAGED_ONLINE_STATE.getCode());
        // The last event ID restarts at 0, in line with the agent starting over after activation.
        host.setLastAgentEventID(Long.valueOf(0));

        // Callbacks run before the save, so changes they make to the host are saved with it. A
        // callback that throws SQLException skips the save and the success spool.
        try (TNConnection connection = job.context.beginConnection()) {
            HostUpdaterCommandCheckStatus.recordRelay(host, status, connection);
            CallbackData callbackData = new CallbackData(host, connection, session);
            for (IVoidCallback<CallbackData, SQLException> callback : postActivationCallbacks.getAll()) {
                callback.performVoidCallback(callbackData);
            }
            host.save(connection);
        }
        // Success is spooled only once the host is saved; the job applies it to the host's active
        // errors when it finishes.
        job.spoolActiveErrorsOnSuccess(ActiveHostError.Type.ACTIVATE, null, null);
        job.alertPokeForHostsRequired();
    }

    /**
     * Tells the agent that this manager no longer manages it.
     */
    public static class Deactivate extends HostUpdaterCommand {
        @Override
        protected void commandBody(HostUpdaterJob job) throws Exception {
            // Deactivate only changes the host in memory: it sets the deactivated state and an
            // empty GUID, and does not save.
            job.getSession().sendRequest(new Request(Commands.DEACTIVATE));
            job.getHost().setAgentStateCode(AgentStates.DEACTIVATED_STATE.getCode());
            job.getHost().setAgentGUID("");
        }
    }
}
