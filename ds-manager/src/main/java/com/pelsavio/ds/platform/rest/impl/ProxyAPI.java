/*
 * Serves REST list, create, describe, modify and delete calls for proxies. Listing and describing
 * need only an authenticated session, while create, modify and delete each need their matching
 * proxy right. Create and modify both go through save, which copies only the non-null request
 * fields onto a database Proxy, encrypts any password with the manager's private key and persists
 * through ProxySaveCommand. convert maps a row back to the REST form and leaves the password out.
 * Listing either pages through all proxies or returns the single proxy for a named default role.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.ProxyDeleteCommand;
import com.dranotix.manager.core.command.ProxySaveCommand;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IProxyAPI;
import com.pelsavio.ds.platform.rest.object.proxies.CreateProxyRequest;
import com.pelsavio.ds.platform.rest.object.proxies.CreateProxyResponse;
import com.pelsavio.ds.platform.rest.object.proxies.DescribeProxyResponse;
import com.pelsavio.ds.platform.rest.object.proxies.ListProxiesResponse;
import com.pelsavio.ds.platform.rest.object.proxies.ModifyProxyRequest;
import com.pelsavio.ds.platform.rest.object.proxies.ModifyProxyResponse;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

public class ProxyAPI extends AuthorizedAPI implements IProxyAPI {

    /**
     * When defaultType is set, the paging arguments are ignored and the response holds zero or one
     * proxy. "host" resolves the agent update proxy ID through the connection. "manager" and
     * "manager-cloud" are allowed only in a T0 context. Any other value gives a 400 with a
     * localized message.
     */
    @Override
    public ListProxiesResponse listProxies(String sessionID, Integer id, String op, Integer maxItems, String defaultType) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

        try (TNConnection connection = context.beginConnection()) {
            if (defaultType != null) {
                Proxy proxy;
                switch (defaultType) {
                    case "host":
                        // A null ID means there is no agent update proxy, so the list comes back
                        // empty instead of a lookup failing.
                        Integer agentUpdateProxyID = ProxyPeer.getAgentUpdateProxyID(connection);
                        proxy = agentUpdateProxyID == null ? null : ProxyPeer.retrieveByPK(agentUpdateProxyID, connection);
                        break;
                    case "manager":
                        // Outside T0 these roles are refused with a plain 400, not with a
                        // not-found or forbidden response.
                        if (!context.isT0()) {
                            throw new BadRequestException();
                        }
                        proxy = ProxyPeer.getManagerUpdateProxy();
                        break;
                    case "manager-cloud":
                        if (!context.isT0()) {
                            throw new BadRequestException();
                        }
                        proxy = ProxyPeer.getManagerCloudProxy();
                        break;
                    default:
                        throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
                }
                return proxy == null ? new ListProxiesResponse() : new ListProxiesResponse().withProxies(convert(proxy));
            } else {
                // Without defaultType, rows are streamed and converted while the connection is
                // still open. The raw List cast lets the mapped stream pass to withProxies.
                Criteria criteria = cappedPagingCriteria(Proxy.PROXYID, op, id, maxItems, context);
                return new ListProxiesResponse()
                        .withProxies((List) ProxyPeer.doStream(criteria, connection)
                                .map(proxy -> convert(proxy))
                                .collect(Collectors.toList()));
            }
        }
    }

    /**
     * Starts from a new Proxy, so any field the request omits keeps the Proxy object's initial
     * value.
     */
    @Override
    public CreateProxyResponse createProxy(String sessionID, CreateProxyRequest request) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.PROXY_CREATE);
        if (request == null || request.getProxy() == null) {
            throw new BadRequestException();
        }
        return new CreateProxyResponse()
                .withProxy(save(new Proxy(), request.getProxy(), context));
    }

    /**
     * An unknown ID surfaces as 404 through get.
     */
    @Override
    public DescribeProxyResponse describeProxy(String sessionID, int proxyID) throws Exception {
        UserContext context = authenticate(sessionID);
        try (TNConnection connection = context.beginConnection()) {
            return new DescribeProxyResponse()
                    .withProxy(convert(get(proxyID, connection)));
        }
    }

    /**
     * The row is loaded and its connection closed before save, which persists through
     * ProxySaveCommand using the context. Fields absent from the request keep their stored values.
     */
    @Override
    public ModifyProxyResponse modifyProxy(String sessionID, int proxyID, ModifyProxyRequest request) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.PROXY_UPDATE);
        if (request == null || request.getProxy() == null) {
            throw new BadRequestException();
        }
        Proxy instance;
        try (TNConnection connection = context.beginConnection()) {
            instance = get(proxyID, connection);
        }
        return new ModifyProxyResponse()
                .withProxy(save(instance, request.getProxy(), context));
    }

    /**
     * Both the JAX-RS and the persistence not-found exceptions are caught, so a repeated delete of
     * the same ID returns normally.
     */
    @Override
    public void deleteProxy(String sessionID, int proxyID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.PROXY_DELETE);
        try {
            new ProxyDeleteCommand(Integer.valueOf(proxyID), context).execute();
        } catch (NotFoundException | ObjectNotFoundSQLException ignored) {
            // Deleting a proxy that does not exist is not an error
        }
    }

    /**
     * Uses the caller's open connection and turns the persistence not-found exception into a
     * JAX-RS NotFoundException.
     */
    private Proxy get(int proxyID, TNConnection connection) throws SQLException {
        try {
            return ProxyPeer.retrieveByPK(proxyID, connection);
        } catch (ObjectNotFoundSQLException ex) {
            throw new NotFoundException(ex);
        }
    }

    /**
     * Each field is applied only when it is non-null, so a request can change one field without
     * resending the others. This method has no way to clear a field.
     */
    private com.pelsavio.ds.platform.rest.object.proxies.Proxy save(Proxy instance, com.pelsavio.ds.platform.rest.object.proxies.Proxy update, Context context) throws Exception {
        if (update.getName() != null) {
            instance.setName(update.getName());
        }
        if (update.getDescription() != null) {
            instance.setDescription(update.getDescription());
        }
        if (update.getAddress() != null) {
            instance.setAddress(update.getAddress());
        }
        // The port is an Integer in the REST form but is stored as a string that convert parses
        // back. For example, 8080 is stored as "8080" and returned as 8080.
        if (update.getPort() != null) {
            instance.setPort(String.valueOf(update.getPort()));
        }
        if (update.isAuthenticated() != null) {
            instance.setRequireAuthentication(update.isAuthenticated());
        }
        if (update.getProtocol() != null) {
            // The protocol enum is stored by its value and mapped back with Protocol.forValue in
            // convert.
            instance.setProtocol(update.getProtocol().getValue());
        }
        if (update.getUsername() != null) {
            instance.setUserName(update.getUsername());
        }
        if (update.getPassword() != null) {
            // The password is stored only in encrypted form, using the private key obtained for
            // this context, and convert never returns it.
            instance.setPassword(Crypt.encrypt(update.getPassword(), ManagerGlobals.getPrivateKey(context)));
        }
        // The response is converted from the in-memory instance after the save command runs, not
        // reread from the database.
        new ProxySaveCommand(instance, context).execute();
        return convert(instance);
    }

    /**
     * A null stored port stays null instead of being parsed. The password field is not copied into
     * the REST object.
     */
    private com.pelsavio.ds.platform.rest.object.proxies.Proxy convert(Proxy proxy) {
        return new com.pelsavio.ds.platform.rest.object.proxies.Proxy()
                .withID(proxy.getProxyID())
                .withName(proxy.getName())
                .withDescription(proxy.getDescription())
                .withAddress(proxy.getAddress())
                .withPort(proxy.getPort() == null ? null : Integer.valueOf(proxy.getPort()))
                .withProtocol(com.pelsavio.ds.platform.rest.object.proxies.Proxy.Protocol.forValue(proxy.getProtocol()))
                .withAuthenticated(proxy.isRequireAuthentication())
                .withUsername(proxy.getUserName());
    }

}
