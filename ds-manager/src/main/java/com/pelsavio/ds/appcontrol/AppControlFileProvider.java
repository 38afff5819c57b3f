/*
 * Serves application control ruleset downloads to agents and builds the files they fetch.
 * processRequest picks a request by its filename and URI shape. send parses the tenant and ruleset
 * out of the "<id>-<tenant>-<version>" name and, under the tenant's ruleset update lock, has
 * getRulesetFiles build temporary files under a per-ruleset create lock through
 * createRulesetFiles. That method writes the AES-GCM encrypted JSON of the rules, zips it into a
 * package, records sizes, SHA-256 hashes and key material on the ruleset, and saves it. send
 * deletes the files after each response, and getUpdateSources lists the manager URLs agents
 * download from.
 */
package com.pelsavio.ds.appcontrol;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.protocol.objects.UpdateSource;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.webclient.AgentServlet;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openide.filesystems.FileUtil;

public class AppControlFileProvider implements AgentServlet.FileProvider {

    /**
     * The two kinds of served file; each carries the content type set on the response and also
     * keys the map returned by getRulesetFiles.
     */
    enum FileType {
        RULESET_PACKAGE("application/x-zip-compressed"),
        RULESET_FILE("application/octet-stream");

        private final String contentType;

        private FileType(String contentType) {
            this.contentType = contentType;
        }

        String getContentType() {
            return contentType;
        }
    }


    private static final Log log = LogFactory.getLog(AppControlFileProvider.class);
    /**
     * Scheme for every manager URL built in getManagerURLs.
     */
    private static String DSM_URL_SCHEME = "https";

    /**
     * Returns true once it has answered the request itself, false to leave the request to other
     * handling.
     */
    @Override
    public boolean processRequest(String uri, String filename, AdvancedHttpServletRequest request, HttpServletResponse response, UserContext context) {
        // Any name ending "ac.zip" is treated as a package request, whatever the URI.
        if (filename.endsWith("ac.zip")) {
            send(FileType.RULESET_PACKAGE, filename, response);
            return true;
        } else if (filename.endsWith(".json") && uri.matches(".*/\\w*.ac/\\d+-\\w+-\\d+.json$")) {
            send(FileType.RULESET_FILE, filename, response);
            return true;
        }
        return false;
    }

    /**
     * Both files are built on every request, but only the one for the requested type is sent; the
     * reference lets the finally block see whatever files the lock callback produced.
     */
    private void send(FileType type, String filename, HttpServletResponse response) {
        /*
         * We use AtomicReference just for the consideration of finally block - it does not actually provides any synchronisation/atomic ness.
         */
        AtomicReference<Map<FileType, File>> rulesetFilesReference = new AtomicReference<>(Collections.emptyMap());
        // NumberFormatException is an IllegalArgumentException, so a badly formed number in the
        // name that reaches these handlers gives 400, the same as a name that doesn't match the
        // pattern; a stale version gives 410 and anything else 500.
        try {
            Context tenantContext = getContextFromFilename(filename);

            /*
             * Lock the ruleset lock while fetching the ruleset.
             * This will ensure that while clients download existing package, no new ruleset updates are made.
             * So, as long as there is client that downloads a package, no new update is possible.
             */
            AppControlRulesetUtilities.withRulesetUpdateLock(tenantContext, "retrieve ruleset data to serve", () -> {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Lock " + AppControlPluginConstants.RULESET_UPDATE_LOCK + " obtained, now creating ruleset files", new Exception());
                    }

                    // Looking up the ruleset inside the lock means the version check and the file
                    // build see the same version.
                    AppControlRuleset ruleset = getRulesetFromFilename(filename, tenantContext);
                    // With forceCreate false, the files are rebuilt only when either one is
                    // missing.
                    rulesetFilesReference.set(getRulesetFiles(ruleset, tenantContext, false));
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            response.setContentType(type.getContentType());
            // Picks the single file matching the requested type out of the pair.
            sendFile(rulesetFilesReference.get().get(type), response);
        } catch (GoneException e) {
            response.setStatus(HttpServletResponse.SC_GONE);
        } catch (IllegalArgumentException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            log.error("Failed to get ruleset file", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Runs on error paths too; the reference starts as an empty map, so nothing is deleted
            // when no files were created.
            for (File toDelete : rulesetFilesReference.get().values()) {
                toDelete.delete();
            }
        }
    }

    private void sendFile(File sourceFile, HttpServletResponse response) {
        response.setContentLength((int) sourceFile.length());
        try (InputStream is = new FileInputStream(sourceFile);
             OutputStream os = response.getOutputStream();) {
            response.setStatus(HttpServletResponse.SC_OK);
            FileUtil.copy(is, os);
        } catch (IOException e) {
            log.error("failed to send file", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * For example, ruleset 12 of the primary tenant at version 3 gives "12-primary-3.ac.zip".
     */
    public static String getPackageFilename(AppControlRuleset ruleset, Context context) {
        return String.format("%d-%s-%d.ac.zip", ruleset.getRulesetID(), getTenantID(context), ruleset.getVersion());
    }

    /**
     * Hyphens become underscores so the hyphen-separated name fields stay parseable, and an empty
     * GUID becomes "primary"; getContextFromFilename reverses both steps.
     */
    private static String getTenantID(ILimitedContext context) {
        String candidate = context.getTenantInfo().getTenantGUID().replace("-", "_");
        return candidate.isEmpty() ? "primary" : candidate;
    }

    /**
     * For example "primary.ac/12-primary-3.json", the path that processRequest accepts for JSON
     * files.
     */
    public static String getPackageItemFilename(AppControlRuleset ruleset, ILimitedContext context) {
        return String.format("%s.ac/%s", getTenantID(context), getRulesetFilename(ruleset, context));
    }

    public static String getRulesetFilename(AppControlRuleset ruleset, ILimitedContext context) {
        return String.format("%d-%s-%d.json", ruleset.getRulesetID(), getTenantID(context), ruleset.getVersion());
    }

    /**
     * @param ruleset the ruleset to obtain files for
     * @param context the context of the ruleset
     * @return a map of FileType to the {@link File} being accessed
     */
    public static Map<FileType, File> getRulesetFiles(AppControlRuleset ruleset, Context context, boolean forceCreate) throws Exception {
        // Both files go in the temp folder under the published name plus a suffix from a new
        // GUIDGenerator; the caller owns the returned files and must delete them, as send does.
        File packageFile = new File(FolderUtilities.getTempFolder(true), getPackageFilename(ruleset, context) + "-" + new GUIDGenerator());
        File rulesetFile = new File(FolderUtilities.getTempFolder(true), getRulesetFilename(ruleset, context) + "-" + new GUIDGenerator());

        // A missing file, or forceCreate, rebuilds both files together so the package and the JSON
        // always come from one build.
        if (forceCreate || !packageFile.exists() || !rulesetFile.exists()) {
            try {
                // The create lock is taken per ruleset ID, so builds of one ruleset don't overlap
                // while other rulesets are not held up.
                Locks.withLock(AppControlPluginConstants.CREATE_RULESET_PACKAGE_LOCK, ruleset.getRulesetID().intValue(), context, "create package", () -> {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Lock " + AppControlPluginConstants.CREATE_RULESET_PACKAGE_LOCK + " obtained, now creating ruleset files", new Exception());
                        }

                        createRulesetFiles(packageFile, rulesetFile, ruleset, context);
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                });
            } catch (Throwable t) {
                // On any failure both partial files are removed before the rethrow, so no
                // half-built file outlives the call.
                packageFile.delete();
                rulesetFile.delete();
                throw sneakyThrow(t);
            }

        }
        Map<FileType, File> files = new HashMap<>();
        files.put(FileType.RULESET_PACKAGE, packageFile);
        files.put(FileType.RULESET_FILE, rulesetFile);
        return files;
    }

    /**
     * Parse the filename to get the tenant context it belongs to.
     */
    private Context getContextFromFilename(String filename) throws SQLException, NumberFormatException {
        // Group 1 is the ruleset ID, group 2 the tenant (uppercase hex with underscores, or
        // "primary"), group 3 the version; the trailing ".*" admits both ".ac.zip" and ".json".
        // For example "12-primary-3.json" yields the empty tenant GUID.
        Pattern p = Pattern.compile("^([0-9]*)-([0-9A-F_]*|primary)-([0-9]*).*");
        Matcher m = p.matcher(filename);
        if (m.matches()) {
            // Undoes the underscore substitution made by getTenantID.
            String tenantGUID = m.group(2).replace("_", "-");
            if ("primary".equals(tenantGUID)) {
                tenantGUID = "";
            }

            SystemContext tenantContext = Tenants.getTenantSystemContextByGUID(tenantGUID);
            return tenantContext;
        } else {
            throw new IllegalArgumentException("filename does not match the required pattern");
        }
    }

    /**
     * The digit groups may match empty text, so a name like "-primary-3.json" passes the pattern
     * but fails in Long.valueOf with NumberFormatException.
     */
    static AppControlRuleset getRulesetFromFilename(String filename, Context tenantContext) throws SQLException, NumberFormatException {
        Pattern p = Pattern.compile("^([0-9]*)-([0-9A-F_]*|primary)-([0-9]*).*");
        Matcher m = p.matcher(filename);
        if (m.matches()) {
            Long rulesetID = Long.valueOf(m.group(1));
            int version = Integer.parseInt(m.group(3));
            try (TNConnection c = tenantContext.beginConnection();) {
                AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, c);
                // A request for any version other than the current one raises GoneException, which
                // send answers with 410.
                if (ruleset.getVersion() != version) {
                    throw new GoneException();
                }
                return ruleset;
            }
        } else {
            throw new IllegalArgumentException("package filename does not match the required pattern");
        }
    }

    /**
     * Deleting first makes the zip start as a new file rather than have the entry added to an
     * existing archive, and truncates nothing by surprise.
     */
    private static void createRulesetFiles(File packageFile, File rulesetFile, AppControlRuleset ruleset, Context context) throws IOException, SQLException, GeneralSecurityException, DecoderException, ZipException {
        packageFile.delete();
        rulesetFile.delete();

        // The JSON is written before the zip is built because the zip entry is copied from it.
        try (OutputStream os = new FileOutputStream(rulesetFile);) {
            writeRuleset(ruleset, context, os);
        }

        ZipFile zf = new ZipFile(packageFile);
        ZipParameters parameters = new ZipParameters();
        // Method 8 is deflate. A fixed entry time keeps the package bytes, and so their hash,
        // independent of when the package was built.
        parameters.setCompressionMethod(8);
        parameters.setCompressionLevel(5);
        // zip4j 1.3.3 stamps an entry added from a stream with the current time, so the entry is
        // added from a copy of the file whose modification time is fixed. The copy bears the bare
        // "<id>-<tenant>-<version>.json" name, which becomes the entry name, in a directory of
        // its own.
        File entryDirectory = new File(rulesetFile.getPath() + ".d");
        File entryFile = new File(entryDirectory, AppControlFileProvider.getRulesetFilename(ruleset, context));
        entryDirectory.mkdirs();
        try {
            Files.copy(rulesetFile.toPath(), entryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            entryFile.setLastModified(0L);
            zf.addFile(entryFile, parameters);
        } finally {
            entryFile.delete();
            entryDirectory.delete();
        }

        // Size and hash cover the encrypted bytes exactly as the agent downloads them.
        ruleset.setSize(rulesetFile.length());
        // Setting the hash is what makes later builds of this version reuse the stored key and IV
        // in encrypt; with the same key, IV and rules, AES-GCM yields the same ciphertext, so a
        // rebuilt file still matches this hash.
        ruleset.setHash(CredentialManager.getFingerprint(rulesetFile, "SHA-256", false));
        ruleset.setHashAlgorithm("sha256");

        // The package hash is taken from the finished zip, after the entry is added.
        String fingerprint = CredentialManager.getFingerprint(packageFile, "SHA-256", false);
        log.debug("Fingerprint for " + packageFile.getAbsolutePath() + " is " + fingerprint);
        ruleset.setPackageSize(packageFile.length());
        ruleset.setPackageHash(fingerprint);
        ruleset.setPackageHashAlgorithm("sha256");

        // This save also persists the key and IV that encrypt sets for a version it builds first.
        try (TNConnection connection = context.beginConnection(Context.suggestSecondaryConnectionName(), false)) {
            ruleset.save(connection);
        }
    }

    /**
     * Builds {"rules":[...]} with one object per rule of this ruleset ID and version, in the order
     * retrieveOrderedFromRulesetVersion returns them; fileName and path are left out when null.
     */
    public static void writeRuleset(AppControlRuleset ruleset, ILimitedContext context, OutputStream os) throws SQLException, GeneralSecurityException, DecoderException, UnsupportedEncodingException, IOException {
        JsonArray rules = new JsonArray();
        try (TNConnection connection = context.beginConnection(Context.suggestSecondaryConnectionName(), false);) {
            boolean fileRuleset = ruleset.isFileRuleset();

            List<AppControlRule> dbRules = AppControlRulePeer.retrieveOrderedFromRulesetVersion(ruleset.getRulesetID(), ruleset.getVersion(), connection);
            for (AppControlRule r : dbRules) {
                JsonObject ruleObject = new JsonObject();
                ruleObject.addProperty("sha256", r.getSha256());

                if (r.getFileName() != null)
                    ruleObject.addProperty("fileName", r.getFileName());

                if (r.getPath() != null)
                    ruleObject.addProperty("path", r.getPath());

                // For example, a rule of size 0 gets "size":0 in a file ruleset but no size
                // property in any other ruleset; a null size is always left out.
                if (r.getSize() != null && /* don't add size 0 if it's not a file ruleset */(fileRuleset || r.getSize() != 0)) {
                    ruleObject.addProperty("size", r.getSize());
                }

                ruleObject.addProperty("action", r.getAction());

                // Every rule is written with decisionLogID 0.
                ruleObject.addProperty("decisionLogID", 0L);
                rules.add(ruleObject);
            }
        }
        JsonObject rulesetObject = new JsonObject();
        rulesetObject.add("rules", rules);
        // On first use, and for each new version, this stores a new key and IV on the ruleset; the
        // caller must save the ruleset to keep them.
        byte[] encrypted = encrypt(ruleset, rulesetObject.toString().getBytes("UTF-8"));
        // Java's GCM cipher appends its authentication tag to the ciphertext, so the written bytes
        // are ciphertext followed by the tag.
        os.write(encrypted);
        os.flush();
    }

    private static byte[] encrypt(AppControlRuleset ruleset, byte[] json) throws GeneralSecurityException, DecoderException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");       // default security provider will do

        // A null or empty key means none has been stored yet, and an empty hash means this version
        // has not been built yet, so a new 256-bit key and 12-byte IV are generated; a version is
        // never encrypted with another version's key and IV. The agent reads both from the same
        // policy that names the version.
        boolean useNewKey = ruleset.getKey() == null || ruleset.getKey().isEmpty() || ruleset.getHash() == null || ruleset.getHash().isEmpty();
        byte[] encKey = null;
        GCMParameterSpec params = null;
        // A 12-byte buffer that is filled randomly for a new key or replaced by the stored IV.
        byte[] iv = new byte[12];

        if (useNewKey) {
            Random random = new SecureRandom();
            encKey = new byte[32];
            random.nextBytes(encKey);
            random.nextBytes(iv);
        } else {
            // Stored key and IV are hex strings, decoded back to bytes; DecoderException is thrown
            // if either is not valid hex.
            encKey = Hex.decodeHex(ruleset.getKey().toCharArray());
            iv = Hex.decodeHex(ruleset.getIV().toCharArray());
        }

        // A 128-bit tag adds 16 bytes to the output, so 100 bytes of JSON encrypt to 116.
        params = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), params);
        byte[] encrypted = cipher.doFinal(json);

        if (useNewKey) {
            ruleset.setEncryptionAlgorithm("aes-256-gcm");
            ruleset.setKey(Hex.encodeHexString(encKey));
            // cipher.getIV() returns the IV given in params, so the stored IV is the one that was
            // used.
            ruleset.setIV(Hex.encodeHexString(cipher.getIV()));
        }

        return encrypted;
    }

    /**
     * Makes one UpdateSource per manager URL, each with proxy ID 0, priority 16 and "ruleset" as
     * what it has; an empty URL list gives no sources.
     */
    public static Collection<UpdateSource> getUpdateSources(ILimitedContext context) {
        return getManagerURLs(context).stream()
                .map(url -> {
                    UpdateSource updateSource = new UpdateSource();
                    updateSource.setUrl(url);
                    updateSource.setProxyid(0);
                    updateSource.setPriority(16);
                    updateSource.setHas("ruleset");

                    return updateSource;
                })
                .collect(Collectors.toList());
    }

    private static List<String> getManagerURLs(ILimitedContext context) {
        String loadBalancerManagerHostname = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.systemLoadBalancerManagerHostname);
        int loadBalancerManagerPort = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemLoadBalancerManagerPort);

        if (loadBalancerManagerHostname != null && !loadBalancerManagerHostname.isEmpty()) {
            return Collections.singletonList(String.format("%s://%s:%d/", DSM_URL_SCHEME, loadBalancerManagerHostname,
                    loadBalancerManagerPort));
        } else {
            // Without a load balancer, URLs come from the manager node table in the primary
            // database.
            try (T0Connection t0Connection = context.beginT0Connection(Context.suggestSecondaryConnectionName());) {
                Criteria crit = new Criteria();
                crit.addPropertyToPopulate(ManagerNode.MANAGERURL);
                crit.addPropertyToPopulate(ManagerNode.MANAGERPORT);
                crit.addPropertyToPopulate(ManagerNode.ALTERNATEURL);
                List<ManagerNode> managerNodes = ManagerNodePeer.doSelect(crit, t0Connection);
                List<String> uniqueDsmUrls = new ArrayList<>();
                // The set drops duplicates when nodes share a URL or an alternate URL equals a
                // node's own URL.
                Set<String> dsmUrlSet = new HashSet<>();

                for (ManagerNode managerNode : managerNodes) {
                    String url = new URL(DSM_URL_SCHEME, managerNode.getManagerHostname(), managerNode.getManagerPort(), "").toExternalForm();
                    url = formatURLforAgent(url);
                    dsmUrlSet.add(url);

                    String alternateUrl = managerNode.getAlternateURL();

                    if (alternateUrl != null && !alternateUrl.isEmpty()) {
                        dsmUrlSet.add(formatURLforAgent(alternateUrl));
                    }
                }

                uniqueDsmUrls.addAll(dsmUrlSet);

                // Shuffling gives a different order on each call, spreading agents over the
                // managers.
                Collections.shuffle(uniqueDsmUrls);
                return uniqueDsmUrls;
            } catch (MalformedURLException | SQLException e) {
                log.error("Failed building manager URL list - application control rulesets will not be distributed", e);
                return Collections.emptyList();
            }
        }
    }

    private static String formatURLforAgent(String url) {
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        return url;
    }

    /**
     * Rethrows any throwable unchecked, so lock callbacks can propagate checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Unchecked so it can pass out of the lock callbacks; send maps it to 410 Gone.
     */
    private static class GoneException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public GoneException() {
        }
    }
}
