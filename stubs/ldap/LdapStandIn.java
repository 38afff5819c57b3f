/*
 * Directory server stand-in: UnboundID's in-memory LDAP server (com.unboundid:unboundid-ldapsdk)
 * serving the entries of an LDIF file on a local port, for the manager's directory sync (the
 * directory wizard, "synchronize now" of a directory and the directory-sync task). The base DN is
 * that of the file's first entry. Every entry with a userPassword can bind (simple bind); anonymous
 * reads are allowed. The file is read again when it changes: entries it no longer has are deleted,
 * new ones added and changed ones replaced, so the entries that stay keep their entryUUID.
 * The port also offers StartTLS, and a second port, when given, LDAP over TLS; both with a
 * self-signed certificate for localhost and 127.0.0.1 that the library's certificate tool makes at
 * start (for the SSO wizard's directory step, whose certificate prompt accepts it).
 * The schema is the standard one with Active Directory's parts that the SSO wizard reads: the
 * class group, and objectGUID (binary) and memberOf on every entry (AD's top). As AD does, the
 * server gives each entry the memberOf of the groups that name it as a member.
 *
 *   java -cp unboundid-ldapsdk-7.0.3.jar stubs/ldap/LdapStandIn.java <port> <file.ldif> [<ldaps-port>]
 */

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LdapStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("usage: LdapStandIn <port> <file.ldif> [<ldaps-port>]");
            System.exit(2);
        }
        File ldif = new File(args[1]);
        Map<DN, Entry> entries = read(ldif);
        DN base = entries.keySet().iterator().next();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("cn=schema",
                new Attribute("attributeTypes", "( 1.2.840.113556.1.4.2 NAME 'objectGUID' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
                        "( 1.2.840.113556.1.2.102 NAME 'memberOf' EQUALITY distinguishedNameMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.12 )"),
                new Attribute("objectClasses", "( 2.5.6.0 NAME 'top' ABSTRACT MUST objectClass MAY ( objectGUID $ memberOf ) )",
                        "( 1.2.840.113556.1.5.8 NAME 'group' SUP top STRUCTURAL MUST cn MAY ( member $ description ) )")))));
        File keyStore = File.createTempFile("ldap-stand-in", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        String pin = UUID.randomUUID().toString();
        ResultCode made = ManageCertificates.main(null, java.io.OutputStream.nullOutputStream(), System.err, "generate-self-signed-certificate", "--keystore", keyStore.getPath(),
                "--keystore-password", pin, "--keystore-type", "PKCS12", "--alias", "server-cert", "--subject-dn", "CN=localhost,OU=LdapStandIn",
                "--subject-alternative-name-dns", "localhost", "--subject-alternative-name-ip-address", "127.0.0.1");
        if (made != ResultCode.SUCCESS) {
            throw new IllegalStateException("No certificate made: " + made);
        }
        SSLUtil tls = new SSLUtil(new KeyStoreKeyManager(keyStore, pin.toCharArray(), "PKCS12", null), new TrustAllTrustManager());
        List<InMemoryListenerConfig> listeners = new ArrayList<>();
        listeners.add(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), tls.createSSLSocketFactory()));
        if (args.length == 3) {
            listeners.add(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), Integer.parseInt(args[2]), tls.createSSLServerSocketFactory(), null));
        }
        config.setListenerConfigs(listeners);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        for (Entry entry : entries.values()) {
            server.add(entry);
        }
        server.startListening();
        System.out.println("LDAP server on ldap://127.0.0.1:" + server.getListenPort("ldap") + "/" + base + " (StartTLS too)"
                + (args.length == 3 ? " and ldaps://127.0.0.1:" + server.getListenPort("ldaps") : "") + " with " + entries.size() + " entries of " + ldif);

        long modified = ldif.lastModified();
        while (true) {
            Thread.sleep(1000);
            if (ldif.lastModified() != modified) {
                modified = ldif.lastModified();
                try {
                    reload(server, read(ldif));
                } catch (Exception e) {
                    System.out.println("Not reloaded: " + e.getMessage());
                }
            }
        }
    }

    /** The entries of the file, by DN, in the file's order (parents first), members with their memberOf. */
    private static Map<DN, Entry> read(File ldif) throws Exception {
        Map<DN, Entry> entries = new LinkedHashMap<>();
        try (LDIFReader reader = new LDIFReader(ldif)) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                entries.put(entry.getParsedDN(), entry);
            }
        }
        for (Entry group : entries.values()) {
            String[] members = group.hasObjectClass("group") ? group.getAttributeValues("member") : null;
            for (String member : members == null ? new String[0] : members) {
                Entry entry = entries.get(new DN(member));
                if (entry != null) {
                    entry.addAttribute("memberOf", group.getDN());
                }
            }
        }
        return entries;
    }

    /** Brings the server's entries in line with the file's. */
    private static void reload(InMemoryDirectoryServer server, Map<DN, Entry> entries) throws Exception {
        int added = 0, changed = 0, deleted = 0;
        List<DN> present = new ArrayList<>();
        for (SearchResultEntry entry : server.search(server.getBaseDNs().get(0).toString(), SearchScope.SUB, "(objectClass=*)").getSearchEntries()) {
            present.add(entry.getParsedDN());
        }
        // children before their parents
        present.sort((a, b) -> b.getRDNs().length - a.getRDNs().length);
        for (DN dn : present) {
            if (!entries.containsKey(dn)) {
                server.delete(dn.toString());
                deleted++;
            }
        }
        for (Entry entry : entries.values()) {
            Entry current = server.getEntry(entry.getDN());
            if (current == null) {
                server.add(entry);
                added++;
                continue;
            }
            List<Modification> modifications = new ArrayList<>();
            for (Attribute attribute : entry.getAttributes()) {
                Attribute old = current.getAttribute(attribute.getName());
                if (old == null || !old.equals(attribute)) {
                    modifications.add(new Modification(ModificationType.REPLACE, attribute.getName(), attribute.getValueByteArrays()));
                }
            }
            for (Attribute attribute : current.getAttributes()) {
                if (!entry.hasAttribute(attribute.getName())) {
                    modifications.add(new Modification(ModificationType.DELETE, attribute.getName()));
                }
            }
            if (!modifications.isEmpty()) {
                server.modify(entry.getDN(), modifications);
                changed++;
            }
        }
        System.out.println("Reloaded: " + added + " added, " + changed + " changed, " + deleted + " deleted");
    }
}
