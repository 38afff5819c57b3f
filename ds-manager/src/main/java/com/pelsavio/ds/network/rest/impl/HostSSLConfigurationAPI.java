/*
 * Serves REST calls that create, list, describe, modify and delete the SSL configurations of one
 * host. Each call first authenticates the session and checks that the caller can view the host,
 * answering not-found if not. Calls that write also need the HOST_UPDATE right on the host. Create
 * and modify both run through save, which copies the request's non-null fields onto a
 * host-configuration record and a credential record, encrypts secrets and runs a save command. The
 * two convert overloads turn stored records back into REST objects. Ports are stored as a
 * comma-separated string, written by createPortsString and expanded by parsePortsString.
 */
package com.pelsavio.ds.network.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.network.core.command.SSLConfigurationDeleteCommand;
import com.pelsavio.ds.network.core.command.SSLConfigurationSaveCommand;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLCredentialPeer;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.network.rest.api.IHostSSLConfigurationAPI;
import com.pelsavio.ds.network.rest.object.sslconfiguration.CreateSSLConfigurationRequest;
import com.pelsavio.ds.network.rest.object.sslconfiguration.CreateSSLConfigurationResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.DescribeSSLConfigurationResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.ListSSLConfigurationsResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.ModifySSLConfigurationRequest;
import com.pelsavio.ds.network.rest.object.sslconfiguration.ModifySSLConfigurationResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.SSLConfiguration;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.ForbiddenException;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.impl.AuthorizedAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class HostSSLConfigurationAPI extends AuthorizedAPI implements IHostSSLConfigurationAPI {

    /** {@inheritDoc} */
    @Override
    public CreateSSLConfigurationResponse createSSLConfiguration(final String sID,
                                                                 final Integer hostID,
                                                                 final CreateSSLConfigurationRequest request) throws Exception {
        UserContext context = authenticate(sID);

        // Visibility is checked before the update right, so a caller who cannot view the host gets
        // the same not-found answer as for a host that does not exist, not a forbidden answer.
        if (!Security.canViewHost(context, hostID)) {
            throw new NotFoundException("Host with ID " + hostID + " not found");
        }

        if (!Security.canWithHost(context, Rights.QualifiedRight.HOST_UPDATE, hostID)) {
            throw new ForbiddenException("Not authorized to update host with ID " + hostID);
        }

        if (request == null || request.getSSLConfiguration() == null) {
            throw new BadRequestException("Request object cannot be null");
        }

        // A missing enabled flag means enabled on create only; save copies enabled only when it is
        // non-null, so without this default the new record would keep whatever the fresh
        // SSLHostConfiguration starts with.
        if (request.getSSLConfiguration().getEnabled() == null) {
            request.getSSLConfiguration().setEnabled(Boolean.TRUE);
        }

        // Fresh, empty config and credential records are handed to save, so every field the
        // request leaves null stays at its initial value. The connection is passed where save
        // expects a TNSession and is closed when the block ends.
        try (TNConnection connection = context.beginConnection()) {
            SSLHostConfiguration config = new SSLHostConfiguration();
            SSLCredential credential = new SSLCredential();
            return new CreateSSLConfigurationResponse().withSSLConfiguration(save(config,
                                                                                  credential,
                                                                                  request.getSSLConfiguration(),
                                                                                  hostID,
                                                                                  connection));
        }
    }

    /** {@inheritDoc} */
    @Override
    public ListSSLConfigurationsResponse listSSLConfigurations(final String sessionID,
                                                               final Integer hostID,
                                                               final Integer sslConfigurationID,
                                                               final String sslConfigurationIDOp,
                                                               final Integer maxItems) throws Exception {
        UserContext context = authenticate(sessionID);

        if (!Security.canViewHost(context, hostID)) {
            throw new NotFoundException("Host with ID " + hostID + " not found");
        }

        final ListSSLConfigurationsResponse response = new ListSSLConfigurationsResponse();

        try(final TNConnection con = context.beginConnection()) {
            // Paging runs on SSLHostConfigurationID with the caller's operator, value and item
            // limit; the extra HostID condition keeps rows of other hosts out of the page.
            Criteria criteria = cappedPagingCriteria(SSLHostConfiguration.getSchemaTableStatic().get("SSLHostConfigurationID"),
                    sslConfigurationIDOp,
                    sslConfigurationID,
                    maxItems,
                    context);
            List<SSLHostConfiguration> sslHostConfigurations =
                    SSLHostConfigurationPeer.doSelect(criteria.and(new Where("sslhostconfigurations", "HostID", Where.EQUAL, Types.Type.INTEGER, hostID)), con);
            // The same operator is passed again so the selected rows can be put back in the order
            // that operator calls for.
            fixPagingResultOrder(sslConfigurationIDOp, sslHostConfigurations);

            List<SSLConfiguration> sslConfigurations = new ArrayList<SSLConfiguration>(sslHostConfigurations.size());
            for (SSLHostConfiguration sslHostConfiguration : sslHostConfigurations) {
                // Each configuration's credential is fetched on its own by its SSLCredentialID, on
                // the same connection, so a page of n configurations costs n extra lookups.
                SSLCredential sslCredential = SSLCredentialPeer.retrieveByPK(sslHostConfiguration.getSSLCredentialID(), con);
                SSLConfiguration elem = convert(sslHostConfiguration, convert(sslCredential));
                sslConfigurations.add(elem);
            }
            response.setSSLConfigurations(sslConfigurations);
        }

        return response;
    }

    /** {@inheritDoc} */
    @Override
    public DescribeSSLConfigurationResponse describeSSLConfiguration(final String sID,
                                                                     final Integer hostID,
                                                                     final Integer sslConfigurationID) throws Exception {
        UserContext context = authenticate(sID);

        if (!Security.canViewHost(context, hostID)) {
            throw new NotFoundException("Host with ID " + hostID + " not found");
        }

        try(final TNConnection con = context.beginConnection()) {
            SSLHostConfiguration configuration =  SSLHostConfigurationPeer.retrieveByPK(sslConfigurationID, con);
            // A configuration that exists but belongs to another host is reported exactly like a
            // missing one, so an ID cannot be read through a host it does not belong to.
            if (configuration == null || !Objects.equals(hostID, configuration.getHostID())) {
                throw new NotFoundException("SSL configuration with ID " + sslConfigurationID + " not found");
            }
            SSLCredential credential = SSLCredentialPeer.retrieveByPK(configuration.getSSLCredentialID(), con);
            return new DescribeSSLConfigurationResponse().withSSLConfiguration(convert(configuration, convert(credential)));
        }
    }

    /** {@inheritDoc} */
    @Override
    public ModifySSLConfigurationResponse modifySSLConfiguration(final String sID,
                                                                 final Integer hostID,
                                                                 final Integer sslConfigurationID,
                                                                 final ModifySSLConfigurationRequest request) throws Exception {
        UserContext context = authenticate(sID);

        // Unlike create, the request is validated here before any host check, so a null body gives
        // bad-request even for a host the caller cannot see.
        if (request == null || request.getSSLConfiguration() == null) {
            throw new BadRequestException("Request object cannot be null");
        }

        if (!Security.canViewHost(context, hostID)) {
            throw new NotFoundException("Host with ID " + hostID + " not found");
        }

        if (!Security.canWithHost(context, Rights.QualifiedRight.HOST_UPDATE, hostID)) {
            throw new ForbiddenException("Not authorized to update host with ID " + hostID);
        }

        try(final TNConnection con = context.beginConnection()) {
            // The stored records are loaded and then changed in place by save, so only fields
            // present in the request change and all others keep their stored values.
            SSLHostConfiguration configuration =  SSLHostConfigurationPeer.retrieveByPK(sslConfigurationID, con);
            if (configuration == null || !Objects.equals(hostID, configuration.getHostID())) {
                throw new NotFoundException("SSL configuration with ID " + sslConfigurationID + " not found");
            }
            SSLCredential credential = SSLCredentialPeer.retrieveByPK(configuration.getSSLCredentialID(), con);
            return new ModifySSLConfigurationResponse().withSSLConfiguration(save(configuration, credential, request.getSSLConfiguration(), hostID, con));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteSSLConfiguration(final String sID, final Integer hostID, final Integer sslConfigurationID) throws Exception {
        UserContext context = authenticate(sID);

        if (!Security.canViewHost(context, hostID)) {
            throw new NotFoundException("Host with ID " + hostID + " not found");
        }

        if (!Security.canWithHost(context, Rights.QualifiedRight.HOST_UPDATE, hostID)) {
            throw new ForbiddenException("Not authorized to update host with ID " + hostID);
        }

        try {
            // The delete command is given the configuration ID, host ID and context; the
            // connection is opened around it for the length of the call.
            try (TNConnection con = context.beginConnection()) {
                new SSLConfigurationDeleteCommand(sslConfigurationID, hostID, context).execute();
            }
        }
        // if the object to delete is not found, don't throw the exception,
        // just proceed as if it was successfully deleted
        catch (ObjectNotFoundSQLException e) { }
    }


    /**
     * Copies the request onto the two records, field by field, only where the request value is
     * non-null, then saves both through one command and returns the saved state as a REST object.
     * Where two request fields conflict, the one applied later wins: allIPs over specificIP,
     * portListID over ports, identifier over privateKey. A ValidationException thrown here comes
     * before the save command, so nothing is written.
     */
    private SSLConfiguration save(SSLHostConfiguration configInstance,
                                  SSLCredential credentialInstance,
                                  SSLConfiguration sslConfiguration,
                                  Integer hostID,
                                  TNSession session) throws Exception {

        // Mode is reset to 0 on every save, create and modify alike, whatever the stored value
        // was.
        configInstance.setMode(0);

        if (sslConfiguration.getAllInterfaces() != null) {
            // Only true is accepted for allInterfaces; false is rejected with a validation error,
            // and null leaves the stored value unchanged.
            if (sslConfiguration.getAllInterfaces().equals(Boolean.TRUE)) {
                configInstance.setAllInterfaces(true);
            } else {
                throw new ValidationException(new Resource(Namespace.getNamespace("com.pelsavio.ds.network"), "sslHostConfiguration.api.error.allInterfacesFalseNotSupported"));
            }
        }

        if (sslConfiguration.getSpecificIP() != null) {
            configInstance.setSpecificIP(sslConfiguration.getSpecificIP());
            configInstance.setAllIPs(false);
        }

        // Applied after specificIP, so a request with both a specific IP and allIPs true ends with
        // allIPs true and the specific IP cleared to an empty string.
        if (Boolean.TRUE.equals(sslConfiguration.getAllIPs())) {
            configInstance.setAllIPs(true);
            configInstance.setSpecificIP("");
        }

        if (sslConfiguration.getDescription() != null) {
            configInstance.setDescription(sslConfiguration.getDescription());
        }

        if (sslConfiguration.getEnabled() != null) {
            configInstance.setEnabled(sslConfiguration.getEnabled());
        }

        if (sslConfiguration.getName() != null) {
            configInstance.setName(sslConfiguration.getName());
        }

        // An explicit port list gives port type 1 and clears any port list ID. For example, [80,
        // 443] is stored as "80,443".
        if (sslConfiguration.getPorts() != null) {
            configInstance.setPorts(createPortsString(sslConfiguration.getPorts()));
            configInstance.setPortListID(null);
            configInstance.setPortType(1);
        }

        // A port list ID gives port type 3 and clears the port string; since this runs after the
        // ports branch, a request with both ends as type 3.
        if (sslConfiguration.getPortListID() != null) {
            configInstance.setPortListID(sslConfiguration.getPortListID());
            configInstance.setPorts("");
            configInstance.setPortType(3);
        }

        if (sslConfiguration.getSSLCredential() != null) {
            if (sslConfiguration.getSSLCredential().getType() != null) {
                credentialInstance.setType(sslConfiguration.getSSLCredential().getType().getValue());
            }

            if (sslConfiguration.getSSLCredential().getName() != null) {
                credentialInstance.setName(sslConfiguration.getSSLCredential().getName());
            }

            if (sslConfiguration.getSSLCredential().getDetails() != null) {
                credentialInstance.setDetails(sslConfiguration.getSSLCredential().getDetails());
            }

            // The private key is stored only in encrypted form, using the manager's private key
            // for this session, and it clears the identifier, because the two are kept as
            // alternatives.
            if (sslConfiguration.getSSLCredential().getPrivateKey() != null) {
                String credentialsBlobString = sslConfiguration.getSSLCredential().getPrivateKey();
                credentialInstance.setCredential(Crypt.encrypt(credentialsBlobString, ManagerGlobals.getPrivateKey(session)));
                credentialInstance.setIdentifier("");
            }

            // An identifier clears the stored key. Because this runs after the private-key branch,
            // a request with both keeps the identifier and no key.
            if (sslConfiguration.getSSLCredential().getIdentifier() != null) {
                credentialInstance.setIdentifier(sslConfiguration.getSSLCredential().getIdentifier());
                credentialInstance.setCredential(null);
            }

            if (sslConfiguration.getSSLCredential().getPassphrase() != null) {
                credentialInstance.setPassphrase(Crypt.encrypt(sslConfiguration.getSSLCredential().getPassphrase(), ManagerGlobals.getPrivateKey(session)));
            }
        }

        SSLConfigurationSaveCommand command = new SSLConfigurationSaveCommand(configInstance, credentialInstance, hostID, session.getContext());
        command.execute();
        // The returned configuration is the one the command reports as saved, while the credential
        // view is built from the in-memory credential record set above.
        return convert((SSLHostConfiguration)command.getSaved(), convert(credentialInstance));
    }


    /**
     * Copies only ID, type, name, identifier and details; the encrypted key and passphrase are not
     * copied, so responses never carry them. The stored type number is mapped back through
     * Type.fromValue.
     */
    private com.pelsavio.ds.network.rest.object.sslconfiguration.SSLCredential convert(SSLCredential sslCredential) {
        return new com.pelsavio.ds.network.rest.object.sslconfiguration.SSLCredential()
                .withID(sslCredential.getSSLCredentialID())
                .withType(com.pelsavio.ds.network.rest.object.sslconfiguration.SSLCredential.Type.fromValue(sslCredential.getType()))
                .withName(sslCredential.getName())
                .withIdentifier(sslCredential.getIdentifier())
                .withDetails(sslCredential.getDetails());
    }

    /**
     * The stored port string is expanded through parsePortsString, so a stored "80-82" comes back
     * as [80, 81, 82], and a malformed string raises a ValidationException here.
     */
    private SSLConfiguration convert(SSLHostConfiguration sslHostConfiguration, com.pelsavio.ds.network.rest.object.sslconfiguration.SSLCredential sslCredentialElem) throws ValidationException {
        return new SSLConfiguration()
                .withID(sslHostConfiguration.getSSLHostConfigurationID())
                .withEnabled(sslHostConfiguration.getEnabled())
                .withName(sslHostConfiguration.getName())
                .withDescription(sslHostConfiguration.getDescription())
                .withPorts(parsePortsString(sslHostConfiguration.getPorts()))
                .withPortListID(sslHostConfiguration.getPortListID())
                .withSSLCredential(sslCredentialElem)
                .withAllInterfaces(sslHostConfiguration.getAllInterfaces())
                .withAllIPs(sslHostConfiguration.getAllIPs())
                .withSpecificIP(sslHostConfiguration.getSpecificIP());
    }

    /**
     * Joins the ports with commas and never writes ranges; an empty list gives an empty string.
     */
    static String createPortsString(List<Integer> ports) {
        return ports.stream().map(port -> port.toString()).collect(Collectors.joining(","));
    }

    static List<Integer> parsePortsString(String ports) throws ValidationException {
        // Empty pieces are dropped, so "" gives an empty list and "80,,443" gives [80, 443].
        List<String> portStrings = Arrays.asList(ports.split(",")).stream().filter(str -> !str.isEmpty()).collect(Collectors.toList());
        ArrayList<Integer> portList = new ArrayList<Integer>(portStrings.size());

        for (String portOrRange: portStrings) {
            // Each piece is one port or a start-end range. Tracing "22,80-82": "22" gives a single
            // part, so 22 is added; "80-82" gives two parts, so 80, 81 and 82 are added; the
            // result is [22, 80, 81, 82].
            String[] portSplit = portOrRange.split("-");
            if (portSplit.length == 1 && !portSplit[0].equals("")) {
                portList.add(Integer.valueOf(portSplit[0]));
                continue;
            }
            if (portSplit.length == 2) {
                // The end is raised by one because IntStream.range excludes its upper bound; this
                // keeps a range's last port in the list.
                IntStream.range(Integer.parseInt(portSplit[0]),
                                Integer.parseInt(portSplit[1])+1)
                         .forEach(i-> portList.add(Integer.valueOf(i)));
                continue;
            }
            // Any other split, such as the three parts of "1-2-3", fails validation for the whole
            // string.
            throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS);
        }
        return portList;
    }

}
