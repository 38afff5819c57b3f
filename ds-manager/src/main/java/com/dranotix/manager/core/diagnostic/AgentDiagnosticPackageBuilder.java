package com.dranotix.manager.core.diagnostic;

import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.protocol.session.AgentCommsTransportOverDB;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractDiagnosticReporter;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a computer's diagnostic package: what the manager knows about the computer (its
 * configuration, the manager, its latest events) and the package its agent makes on request.
 * The agent is asked through the agent protocol, directly or, where the manager may not contact
 * the agent, at the agent's next heartbeat; the package is then polled for until maxWait.
 */
public class AgentDiagnosticPackageBuilder implements AutoCloseable
{
    private static final Log log = LogFactory.getLog(AgentDiagnosticPackageBuilder.class);

    private final ManagerDiagnosticPackageBuilder writer;
    private final long maxBytes;
    private final Integer hostID;
    /** ms */
    private final long maxWait;
    private final int maxLogs;
    /** ms */
    private final long sleep;
    private final Context context;

    private CommandProtocolSession session = null;
    private boolean agentDiagnosticPackageLoaded = false;

    /**
     * @param maxBytes largest agent package accepted
     * @param maxWait seconds to wait for the agent's package (the diagnostic settings' unit)
     * @param maxLogs most events of each kind added
     * @param sleep seconds between two polls of the agent
     */
    public AgentDiagnosticPackageBuilder(File file, long maxBytes, Integer hostID, long maxWait, int maxLogs, long sleep,
            Context context) throws IOException
    {
        this.writer = new ManagerDiagnosticPackageBuilder(context, file, null);
        this.maxBytes = maxBytes;
        this.hostID = hostID;
        this.maxWait = maxWait * 1000L;
        this.maxLogs = maxLogs;
        this.sleep = sleep * 1000L;
        this.context = context;
    }

    private Host loadHost(TNConnection connection) throws SQLException
    {
        Host host = HostPeer.retrieveByPK(hostID, connection);
        if (host == null)
        {
            throw new SQLException("Computer " + hostID + " not found");
        }
        return host;
    }

    public void addSystemProperties() throws IOException
    {
        writer.addSystemProperties();
    }

    /** The computer as stored by the manager. */
    public void addHostConfiguration() throws IOException, SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            writer.addEntry("manager/hostconfiguration.txt", loadHost(connection).toString());
        }
    }

    /** The manager's version and nodes. */
    public void addManagerInformation() throws IOException, SQLException
    {
        writer.addEntry("manager/managerinformation.txt",
                "version=" + Version.productVersionString() + "\n" + writer.describeManagerNodes());
    }

    /** What the manager reports about the computer: its summary status as shown in the console. */
    public void addReports() throws IOException, SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            Host host = loadHost(connection);
            StringBuilder sb = new StringBuilder();
            sb.append("name=").append(host.getName()).append('\n');
            sb.append("agentStateCode=").append(host.getAgentStateCode()).append('\n');
            sb.append("stateCode=").append(host.getStateCode()).append('\n');
            sb.append("lastAgentCommunication=").append(host.getLastAgentCommunication()).append('\n');
            writer.addEntry("manager/report.txt", sb.toString());
        }
    }

    /** The computer's latest events of each module, maxLogs of each. */
    public void addEvents() throws IOException, SQLException
    {
        List<IHostInformation> hosts = new ArrayList<IHostInformation>();
        try (TNConnection connection = context.beginConnection())
        {
            hosts.add(loadHost(connection));
        }
        for (AbstractDiagnosticReporter reporter : AbstractDiagnosticReporter.getAllDiagnostics())
        {
            for (int i = 0; i < reporter.getNumberOfEventFiles(); i++)
            {
                AbstractDiagnosticReporter.FileInfo info = reporter.getEventFile(context, i, hostID, maxLogs, hosts, log);
                if (info != null)
                {
                    writer.addEntry("manager/events/" + info.getName(), info.getContent());
                }
            }
        }
    }

    /**
     * Asks the agent to make a package of these sections (IDFL, SYSI, PROC, SAPI, LOGS, DUMP,
     * DRVR). False when the agent cannot be asked or refuses.
     */
    public boolean requestAgentDiagnostic(List<String> sections) throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            Host host = loadHost(connection);
            session = host.getAllowDSMToAgentComms() ? new CommandProtocolSession(host, true, context)
                    : new CommandProtocolSession(new AgentCommsTransportOverDB(host, context), context);
            session.connect();
            return session.requestDiagnosticPackage(sections);
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.warn("Unable to request a diagnostic package from computer " + hostID, e);
            return false;
        }
    }

    /**
     * Polls the agent until its package is ready or maxWait has passed, and adds it.
     */
    public void addAgentDiagnostic() throws IOException
    {
        if (session == null)
        {
            return;
        }
        long deadline = System.currentTimeMillis() + maxWait;
        try
        {
            while (true)
            {
                byte[] agentPackage = session.retrieveDiagnosticPackage(maxBytes);
                if (agentPackage != null)
                {
                    writer.addEntry("agent/agentdiagnostic.zip", agentPackage);
                    agentDiagnosticPackageLoaded = true;
                    return;
                }
                if (System.currentTimeMillis() + sleep > deadline)
                {
                    writer.addEntry("agent/README.txt", "The agent did not deliver its package within " + maxWait + " ms.");
                    return;
                }
                Thread.sleep(sleep);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.warn("Unable to retrieve the diagnostic package of computer " + hostID, e);
        }
    }

    public boolean isAgentDiagnosticPackageLoaded()
    {
        return agentDiagnosticPackageLoaded;
    }

    @Override
    public void close() throws IOException
    {
        if (session != null)
        {
            session.disconnect();
            session = null;
        }
        writer.close();
    }
}
