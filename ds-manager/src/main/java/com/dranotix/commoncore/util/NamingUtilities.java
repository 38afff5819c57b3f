/*
 * Opens JNDI LDAP connections to a directory server and reads entries from them. getLDAPContext
 * builds the connection environment, picks the TLS socket factory and, for StartTLS, negotiates
 * before binding. The reading methods open a context through it and close it when done, except
 * getNodes, which searches a context the caller opened and still owns. During each connect the
 * caller's UserContext sits in the CONNECTING thread-local, where ReportingSocketFactory's trust
 * check looks it up to accept certificates the manager already trusts. Other helpers recognise
 * certificate name-mismatch failures and fetch a server certificate with the openssl tool.
 */
package com.dranotix.commoncore.util;

import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Reads a directory (Active Directory or another LDAP server) for the host and group
 * synchronization. Access methods 0 to 2 are plain LDAP, 3 is LDAP over TLS, 4 is LDAP with
 * StartTLS. When the certificate mode is on, a server certificate that this manager does not
 * trust fails the connection with a CertificateException whose message is "CERTIFICATE=" and the
 * certificate in Base64, so that the user can be asked to accept it.
 */
public class NamingUtilities {

    private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(NamingUtilities.class);

    public static final int ACCESS_LDAPS = 3;
    public static final int ACCESS_STARTTLS = 4;

    private static final String CERTIFICATE_PREFIX = "CERTIFICATE=";

    /** The context of the connection being opened on this thread: its trusted certificates are trusted too. */
    private static final ThreadLocal<UserContext> CONNECTING = new ThreadLocal<>();

    /**
     * One entry of the directory and the attributes read with it.
     */
    public static class ResultNode {
        private final String name;
        private final Attributes result;

        public ResultNode(String name, Attributes result) {
            this.name = name;
            this.result = result;
        }

        /**
         * @return the distinguished name of the entry
         */
        public String getName() {
            return name;
        }

        public Attributes getResult() {
            return result;
        }

        /**
         * @return the value of the relative distinguished name ("host1" of "CN=host1,OU=x")
         */
        public String getRDN() {
            // LdapName keeps RDNs right to left, so the last index is the leftmost one.
            // "CN=host1,OU=x" gives index 1, "CN=host1", and its value "host1". An empty name is
            // returned as it is.
            try {
                LdapName dn = new LdapName(name);
                return dn.size() == 0 ? name : String.valueOf(dn.getRdn(dn.size() - 1).getValue());
            } catch (NamingException | IllegalArgumentException e) {
                // For a name the parser refuses, the text after the first '=' is taken, up to the
                // first comma when that comma lies after it, else to the end. "CN=a" gives "a",
                // and a name without '=' comes back whole.
                int eq = name.indexOf('=');
                int comma = name.indexOf(',');
                return eq < 0 ? name : name.substring(eq + 1, comma > eq ? comma : name.length());
            }
        }

        /**
         * @param names the attribute, or alternatives separated by ';' of which the first present
         *            one counts
         */
        public Object getAttributeAsObject(String names) {
            // Only the first value of the first attribute that has any is returned.
            List<Object> values = getAttributeAsArray(names);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String getAttributeAsString(String names, String defaultValue) {
            Object o = getAttributeAsObject(names);
            return o == null ? defaultValue : o.toString();
        }

        public List<Object> getAttributeAsArray(String names) {
            // "defaultNamingContext;rootDomainNamingContext" tries the first name, then the
            // second. An attribute that is present but empty is passed over like an absent one.
            for (String n : names.split(";")) {
                List<Object> values = getAttributeValues(result, n.trim());
                if (values != null && !values.isEmpty()) {
                    return values;
                }
            }
            return null;
        }
    }

    private NamingUtilities() {
    }

    /**
     * @return the values of the attribute, or null when it is absent
     */
    public static List<Object> getAttributeValues(Attributes attributes, String name) {
        // An empty name asks for nothing and gets null, as an absent attribute does.
        if (attributes == null || name.isEmpty()) {
            return null;
        }
        Attribute a = attributes.get(name);
        if (a == null) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        try {
            NamingEnumeration<?> e = a.getAll();
            while (e.hasMore()) {
                values.add(e.next());
            }
        } catch (NamingException e) {
            // A failure while enumerating keeps the values read so far.
            return values;
        }
        return values;
    }

    public static InitialLdapContext getLDAPContext(String address, int port, String namingContext, Integer accessMethod, String user, String password,
            boolean certificateMode, UserContext context) throws NamingException, IOException {
        // A null access method means plain LDAP.
        int method = accessMethod == null ? 1 : accessMethod;
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The naming context becomes the URL path, so every search below uses it as the base.
        // Empty, null or "n/a" leaves the path off, and spaces are escaped as %20 for the URL.
        String base = namingContext == null || namingContext.isEmpty() || "n/a".equals(namingContext) ? "" : "/" + namingContext.replace(" ", "%20");
        env.put(Context.PROVIDER_URL, (method == ACCESS_LDAPS ? "ldaps://" : "ldap://") + StringUtilities.getHostNameForPortConcat(address) + ":" + port + base);
        // objectGUID and objectSid come back as byte arrays rather than strings, which keeps their
        // binary values intact.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        // JNDI timeouts are in milliseconds: 30 s to connect and 120 s to wait for a reply.
        env.put("com.sun.jndi.ldap.connect.timeout", "30000");
        env.put("com.sun.jndi.ldap.read.timeout", "120000");
        env.put(Context.REFERRAL, "follow");
        if (method == ACCESS_LDAPS) {
            // JNDI takes a class name here and calls that class's static getDefault, so each
            // factory class hands out its shared SSLSocketFactory that way.
            env.put("java.naming.ldap.factory.socket", certificateMode ? ReportingSocketFactory.class.getName() : SystemSocketFactory.class.getName());
        }
        boolean bind = user != null && !user.isEmpty();
        // With StartTLS no credentials go into the initial environment. They are added after
        // negotiate, so the bind travels over the TLS session.
        if (method != ACCESS_STARTTLS && bind) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        // Set before connecting so the trust check, running on this thread, can see the caller's
        // context. It is removed in finally so a reused thread never carries it into a later
        // connection.
        CONNECTING.set(context);
        try {
            InitialLdapContext ctx = new InitialLdapContext(env, null);
            if (method == ACCESS_STARTTLS) {
                try {
                    StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
                    // The same choice of factory as for LDAPS: the reporting one in certificate
                    // mode, else the JVM default.
                    tls.negotiate(certificateMode ? ReportingSocketFactory.getDefault() : SystemSocketFactory.getDefault());
                    if (bind) {
                        ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, user);
                        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
                        // reconnect(null) performs the bind with the credentials just added to the
                        // environment.
                        ctx.reconnect(null);
                    }
                } catch (NamingException | IOException | RuntimeException e) {
                    // A context that failed TLS or the bind is closed before the error propagates.
                    // A failure to close is kept as a suppressed exception rather than hiding the
                    // original.
                    try {
                        ctx.close();
                    } catch (NamingException c) {
                        e.addSuppressed(c);
                    }
                    throw e;
                }
            }
            return ctx;
        } finally {
            CONNECTING.remove();
        }
    }

    /**
     * @return the root entry (the root DSE) of the server
     */
    public static ResultNode getRootNode(String address, int port, Integer accessMethod, String user, String password, boolean certificateMode,
            UserContext context) throws NamingException, IOException {
        InitialLdapContext ctx = getLDAPContext(address, port, "", accessMethod, user, password, certificateMode, context);
        try {
            // The root DSE is read at the empty name of a context opened with no base. "*" and "+"
            // ask for all user and operational attributes, and the naming-context attributes are
            // named as well.
            Attributes attributes = ctx.getAttributes("", new String[] { "*", "+", "namingContexts", "defaultNamingContext", "rootDomainNamingContext", "supportedControl" });
            return new ResultNode("", attributes);
        } finally {
            ctx.close();
        }
    }

    /**
     * @return the naming context that searches start from: the server's default one, or its first
     */
    public static String getNamingContext(String address, int port, Integer accessMethod, String user, String password, boolean certificateMode,
            UserContext context) throws NamingException, IOException {
        ResultNode root = getRootNode(address, port, accessMethod, user, password, certificateMode, context);
        // defaultNamingContext is preferred, then rootDomainNamingContext, then the first
        // namingContexts value. The result is an empty string when the server names none.
        String nc = root.getAttributeAsString("defaultNamingContext;rootDomainNamingContext", null);
        if (nc == null) {
            List<Object> contexts = root.getAttributeAsArray("namingContexts");
            nc = contexts == null || contexts.isEmpty() ? "" : contexts.get(0).toString();
        }
        return nc;
    }

    /**
     * @return the entries below the naming context that the filter finds, with the attributes
     *         asked for
     */
    public static Set<ResultNode> getNodes(InitialLdapContext ctx, String searchFilter, String[] attributes) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        // A HashSet, so results come back in no fixed order.
        Set<ResultNode> nodes = new HashSet<>();
        // The empty name searches from the context's own base, the naming context given when it
        // was opened.
        NamingEnumeration<SearchResult> results = ctx.search("", searchFilter, controls);
        try {
            while (results.hasMore()) {
                SearchResult r = results.next();
                nodes.add(new ResultNode(r.getNameInNamespace(), r.getAttributes()));
            }
        } finally {
            // The enumeration is closed here, but the context stays open for the caller to close.
            results.close();
        }
        return nodes;
    }

    /**
     * @return the first entry that the filter finds, or null
     */
    public static ResultNode getOneNode(String address, int port, String namingContext, Integer accessMethod, String user, String password,
            String searchFilter, boolean certificateMode, UserContext context) throws NamingException, IOException {
        InitialLdapContext ctx = getLDAPContext(address, port, namingContext, accessMethod, user, password, certificateMode, context);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // At most one entry is asked of the server.
            controls.setCountLimit(1);
            NamingEnumeration<SearchResult> results = ctx.search("", searchFilter, controls);
            try {
                if (results.hasMore()) {
                    SearchResult r = results.next();
                    return new ResultNode(r.getNameInNamespace(), r.getAttributes());
                }
                return null;
            } finally {
                results.close();
            }
        } finally {
            ctx.close();
        }
    }

    /**
     * @return whether the entry has one of the attributes (alternatives separated by ';')
     */
    public static boolean isValidAttribute(String address, int port, String namingContext, Integer accessMethod, String user, String password,
            ResultNode node, String attribute, boolean certificateMode, UserContext context) throws NamingException, IOException {
        if (node == null) {
            return false;
        }
        // The entry's name is its full DN, so it is read from the server's root.
        InitialLdapContext ctx = getLDAPContext(address, port, "", accessMethod, user, password, certificateMode, context);
        try {
            // All alternatives are asked for at once, and the lookup then keeps the first that has
            // a value.
            Attributes attributes = ctx.getAttributes(new LdapName(node.getName()), attribute.split(";"));
            return new ResultNode(node.getName(), attributes).getAttributeAsObject(attribute) != null;
        } finally {
            ctx.close();
        }
    }

    /**
     * @return whether a certificate failure says that the server's name is not the certificate's
     */
    public static boolean isCertificateSubjectNotMatch(String message) {
        if (message == null) {
            return false;
        }
        // Lowered with Locale.ROOT so the match does not depend on the default locale. The phrases
        // cover the wordings a failed host name check may carry.
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("no subject alternative") || m.contains("doesn't match") || m.contains("does not match") || m.contains("subject name mismatch");
    }

    public static boolean isExceptionRelatedToCertificateSubjectNotMatch(Exception ex) {
        // Walks the cause chain, stopping at a cause that refers to itself. A NamingException's
        // root cause is checked by a recursive walk of its own chain.
        for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof CertificateException && isCertificateSubjectNotMatch(t.getMessage())) {
                return true;
            }
            if (t instanceof NamingException && ((NamingException) t).getRootCause() != null
                    && isExceptionRelatedToCertificateSubjectNotMatch(new Exception(((NamingException) t).getRootCause()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server's certificate as the openssl tool receives it, for FIPS mode, in which the JVM
     * refuses chains that it cannot complete.
     *
     * @return the certificate, or null when none could be read
     */
    public static X509Certificate getCertificateByOpenSSL(String address, int port, Integer accessMethod, UserContext context) {
        // For method 4, "-starttls ldap" makes openssl upgrade a plain LDAP connection first.
        // Otherwise it expects TLS from the start.
        String command = "openssl s_client -connect " + StringUtilities.getHostNameForPortConcat(address) + ":" + port
                + (accessMethod != null && accessMethod == ACCESS_STARTTLS ? " -starttls ldap" : "");
        try {
            ExecUtilities.ExecResult result = ExecUtilities.exec(command, null);
            String out = result.getIn();
            // Output without a PEM marker means no certificate was received. The first certificate
            // openssl prints is the server's own.
            if (out.indexOf("-----BEGIN CERTIFICATE-----") < 0) {
                return null;
            }
            return KeyUtilities.certFromPEM(out);
        } catch (IOException e) {
            log.warn("Could not read the certificate of " + address + ":" + port + " with openssl: " + e.getMessage());
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Verifies servers with the JVM's trusted authorities.
     */
    public static class SystemSocketFactory extends SocketFactory {
        private static final SystemSocketFactory INSTANCE = new SystemSocketFactory();
        /**
         * The JVM's default SSL factory, checked against its default trusted authorities.
         */
        private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

        /**
         * JNDI and StartTLS both reach the delegate through this static method. The createSocket
         * overrides pass straight through to it.
         */
        public static SSLSocketFactory getDefault() {
            return INSTANCE.delegate;
        }

        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }
    }

    /**
     * Verifies servers with the JVM's trusted authorities and reports an untrusted certificate in
     * the failure ("CERTIFICATE=" and the certificate in Base64).
     */
    public static class ReportingSocketFactory extends SocketFactory {
        private static final ReportingSocketFactory INSTANCE = new ReportingSocketFactory();
        private final SSLSocketFactory delegate;

        ReportingSocketFactory() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store loads the JVM's default trusted authorities.
                tmf.init((KeyStore) null);
                X509TrustManager system = null;
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        // When the factory offers several X509 trust managers, the last one is
                        // used.
                        system = (X509TrustManager) tm;
                    }
                }
                final X509TrustManager trusted = system;
                X509TrustManager reporting = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        trusted.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            trusted.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            // The handshake runs on the connecting thread, so CONNECTING holds the
                            // caller's context. A leaf certificate that DSMTrustManager reports as
                            // explicitly trusted for that context passes despite failing the
                            // system check.
                            if (CONNECTING.get() != null && new DSMTrustManager(CONNECTING.get()).isExplicitlyTrusted(chain[0])) {
                                return;
                            }
                            // The leaf's DER is returned in Base64 after "CERTIFICATE=" so the
                            // caller can show it for acceptance. The original failure stays as the
                            // cause, where isExceptionRelatedToCertificateSubjectNotMatch can find
                            // it.
                            throw new CertificateException(CERTIFICATE_PREFIX + Base64.getEncoder().encodeToString(chain[0].getEncoded()), e);
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return trusted.getAcceptedIssuers();
                    }
                };
                SSLContext ssl = SSLContext.getInstance("TLS");
                // No key managers are given, so no client certificate is offered. Only the server
                // check changes.
                ssl.init(null, new TrustManager[] { reporting }, SecurityUtilities.getSecureRandom());
                delegate = ssl.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Thrown while the shared instance is built during class initialisation, so a JVM
                // without TLS fails when this class is first used.
                throw new IllegalStateException("TLS is not available", e);
            }
        }

        public static SSLSocketFactory getDefault() {
            return INSTANCE.delegate;
        }

        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }
    }
}
