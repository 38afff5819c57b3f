/*
 * Signs in to a vCloud endpoint with basic credentials and, unless only a test is asked for, pages
 * through the organization's virtual machine records to build a three-level tree: organization,
 * virtual data centers, machines. retrieveCloudObjects normalizes the address, opens the session
 * and maps transport failures to the cloud exceptions. readVirtualMachines reuses the session
 * token and the same HTTP client for each page. document turns every response into a parsed XML
 * document or a cloud exception, releasing the request's connection either way. The session
 * request must come first, since the token header it returns is what each query sends.
 */
package com.pelsavio.manager.core.cloud.api.impl;

import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.cloud.api.ICloudServiceProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudClientException;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.exceptions.CloudSSLException;
import com.pelsavio.manager.core.cloud.exceptions.CloudServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * vCloud organizations, reached over the vCloud REST API: the user (user@organization) opens a
 * session, and the organization's virtual machines are read with a records query, grouped by
 * virtual data center. The server's certificate must be one the manager trusts; otherwise the
 * failure names the certificate so that the administrator can accept it.
 */
public class CloudServiceProviderVCloudImpl implements ICloudServiceProvider {
    /**
     * Sent as Accept on every request; it asks for XML at API version 5.5.
     */
    static final String ACCEPT = "application/*+xml;version=5.5";
    /**
     * Header that carries the session token: it is read from the sessions response and sent back
     * on each query.
     */
    static final String AUTHORIZATION_HEADER = "x-vcloud-authorization";
    /**
     * Records asked for per query page; a page with fewer records than this is taken as the last.
     */
    static final int PAGE_SIZE = 128;

    @Override
    public CloudData retrieveCloudObjects(CloudProviderData data, boolean testOnly, ILimitedContext context) throws CloudException {
        // Only the address and the user are required; a missing password is sent as empty.
        if (StringUtils.isBlank(data.getCloudProviderEndpoint()) || StringUtils.isBlank(data.getUserId())) {
            throw new CloudClientException("The vCloud address and user are required");
        }
        String base = data.getCloudProviderEndpoint().endsWith("/") ? data.getCloudProviderEndpoint() : data.getCloudProviderEndpoint() + "/";
        if (!base.endsWith("api/")) {
            base = base + "api/";
        }
        // The client is closed by try-with-resources on every exit, including the exception paths
        // below.
        try (DSMHttpClientWithProxy client = CloudSupportingServices.getInstance().createHttpClient(context,
                new DSMTrustManager(context).getSSLConnectionFactory())) {
            HttpPost login = new HttpPost(base + "sessions");
            // Basic credentials are user:password in UTF-8, Base64 encoded; for user "admin@org"
            // with a null password the encoded text is "admin@org:".
            String credentials = data.getUserId() + ":" + StringUtils.defaultString(data.getUserPassword());
            login.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            login.setHeader("Accept", ACCEPT);
            HttpResponse response = client.execute(login);
            // document checks the status before the token is looked for, so a refused sign-in
            // surfaces as a refusal rather than as a missing token.
            Document session = document(response, login);
            Header token = response.getFirstHeader(AUTHORIZATION_HEADER);
            if (token == null) {
                throw new CloudServiceException("vCloud gave no session token");
            }
            CloudData top = new CloudData(null);
            Element sessionElement = session.getDocumentElement();
            // The organization's ID and name are both the session element's org attribute; an
            // absent attribute gives an empty string.
            top.setId(sessionElement.getAttribute("org"));
            top.setName(sessionElement.getAttribute("org"));
            top.setType(CloudResourceType.VCLOUD_ORGANIZATION);
            // A test stops after signing in: the organization node is returned with no children
            // read.
            if (!testOnly) {
                readVirtualMachines(client, base, token.getValue(), top);
            }
            return top;
        } catch (SSLHandshakeException e) {
            Throwable cause = e.getCause();
            // Only a certificate failure whose message carries the CERTIFICATE= prefix becomes
            // CloudSSLException, with that failure kept as the cause so its message reaches the
            // caller; any other handshake failure is a client error. This catch must stay before
            // the IOException one, since SSLHandshakeException is an IOException.
            if (cause instanceof CertificateException && String.valueOf(cause.getMessage()).startsWith("CERTIFICATE=")) {
                throw new CloudSSLException("The vCloud server's certificate is not trusted", cause);
            }
            throw new CloudClientException("TLS with the vCloud server failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CloudClientException("Unable to reach vCloud: " + e.getMessage(), e);
        } catch (SQLException e) {
            throw new CloudClientException("Unable to read the proxy for cloud connections", e);
        }
    }

    /**
     * Groups machines by the href of their virtual data center, creating each data center node the
     * first time a machine names it, so a data center with no machines never appears.
     */
    private void readVirtualMachines(DSMHttpClientWithProxy client, String base, String token, CloudData top) throws IOException, CloudException {
        Map<String, CloudData> dataCenters = new HashMap<String, CloudData>();
        // Pages are numbered from 1; the loop ends only through the return below or an exception.
        for (int page = 1;; page++) {
            HttpGet get = new HttpGet(base + "query?type=vm&format=records&pageSize=" + PAGE_SIZE + "&page=" + page);
            get.setHeader("Accept", ACCEPT);
            get.setHeader(AUTHORIZATION_HEADER, token);
            Document records = document(client.execute(get), get);
            // Matched by local name in any namespace, which relies on the namespace-aware parser
            // set up in document.
            NodeList vms = records.getElementsByTagNameNS("*", "VMRecord");
            for (int i = 0; i < vms.getLength(); i++) {
                Element vm = (Element) vms.item(i);
                // Template virtual machines are skipped and create no data center.
                if ("true".equalsIgnoreCase(vm.getAttribute("isVAppTemplate"))) {
                    continue;
                }
                String dataCenterHref = vm.getAttribute("vdc");
                CloudData dataCenter = dataCenters.get(dataCenterHref);
                if (dataCenter == null) {
                    dataCenter = new CloudData(top);
                    dataCenter.setId(dataCenterHref);
                    // The name falls back to the last path segment of the href when vdcName is
                    // empty: ".../vdc/abc" gives "abc".
                    dataCenter.setName(StringUtils.defaultIfEmpty(vm.getAttribute("vdcName"), StringUtils.substringAfterLast(dataCenterHref, "/")));
                    dataCenter.setType(CloudResourceType.VCLOUD_VIRTUAL_DATA_CENTER);
                    dataCenters.put(dataCenterHref, dataCenter);
                }
                // Each machine is created with its data center as parent; its ID is its href, and
                // absent attributes give empty strings.
                CloudData machine = new CloudData(dataCenter);
                machine.setId(vm.getAttribute("href"));
                machine.setName(vm.getAttribute("name"));
                machine.setType(CloudResourceType.VCLOUD_VIRTUAL_MACHINE);
                machine.setAttribute("OperatingSystem", vm.getAttribute("guestOs"));
                machine.setAttribute("VirtualApplication", vm.getAttribute("containerName"));
            }
            // Stops on a short page or once the pages read cover the reported total. With total
            // 300, page 1 covers 128, page 2 covers 256, and page 3 returns 44 records, under 128,
            // so it stops. With total 256, page 2 reaches 256 and no empty third page is asked
            // for. A missing or non-numeric total counts as Integer.MAX_VALUE, leaving only the
            // short-page test.
            if (vms.getLength() < PAGE_SIZE || page * PAGE_SIZE >= NumberUtils.toInt(records.getDocumentElement().getAttribute("total"), Integer.MAX_VALUE)) {
                return;
            }
        }
    }

    /**
     * The finally releases the request's connection on every path, including the refusals and
     * parse failures.
     */
    private static Document document(HttpResponse response, HttpRequestBase request) throws IOException, CloudException {
        try {
            // A response without an entity gives an empty body, which then fails to parse and is
            // reported as an unreadable answer.
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            // 401 and 403 mean the user was refused and map to a client error; any other status
            // outside 200 to 299 is a service error naming the status line and URI.
            if (status == 401 || status == 403) {
                throw new CloudClientException("vCloud refused the user");
            }
            if (status / 100 != 2) {
                throw new CloudServiceException("vCloud answered " + response.getStatusLine() + " for " + request.getURI());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The parser rejects documents with a DOCTYPE declaration; that failure also ends as
            // an unreadable answer.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (IOException | CloudException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudServiceException("Unreadable answer from vCloud", e);
        } finally {
            request.releaseConnection();
        }
    }
}
