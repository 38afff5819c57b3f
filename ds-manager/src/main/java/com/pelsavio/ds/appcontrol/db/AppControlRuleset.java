/*
 * Maps one application-control ruleset row in the acrulesets table to a persistent object. It
 * declares the row's columns and indexes, provides typed accessors, and sorts the integer type
 * code into file or hash and into local, shared or global. The static initializer builds the
 * schema table, reinitialize rebuilds it, and both schema getters rebuild it lazily if it is null.
 * Audit hooks record create, update and delete events and build localized text for name,
 * description and version. Callers must run populateSummaryFields before reading the summary
 * getters, because those fields are not columns and start out null.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.rest.object.RulesetSummary;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

public class AppControlRuleset extends TNPersistentObject implements ITNAuditable {
    public static final String TABLE_NAME = "acrulesets";

    /**
     * Type codes stored in TYPE. Each code is exactly one of file or hash, and one of local,
     * shared or global. Code 2 is the only global code, and no code is a global file ruleset.
     */
    public static final Integer RULESET_TYPE_LOCAL_FILE = 0;
    public static final Integer RULESET_TYPE_SHARED_FILE = 1;
    public static final Integer RULESET_TYPE_GLOBAL_HASH = 2;
    public static final Integer RULESET_TYPE_LOCAL_HASH = 3;
    public static final Integer RULESET_TYPE_SHARED_HASH = 4;

    public static final String GLOBAL_RULESET_DEFAULT_NAME = "Global Ruleset";

    /**
     * Display strings held only in memory. They are not in the schema, so after a load they stay
     * null until populateSummaryFields sets them.
     */
    private String summaryType, summaryCreated, summaryLastUpdated;

    public static final SchemaColumn<Long> ACRULESETID = new SchemaColumn<Long>( "ACRulesetID",Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);

    /**
     * HASH, IV and PACKAGEHASH are sized at 64 characters and the algorithm columns at 15. Their
     * setters below go through setStringPropertyNoTrim rather than setProperty.
     */
    public static final SchemaColumn<String> HASHALG = new SchemaColumn<String> ( "HashAlg", Types.VARCHAR, "", false, 15 );
    public static final SchemaColumn<Long> SIZE = new SchemaColumn<Long> ( "Size", Types.BIGINT, PersistentObject.long0, false );
    public static final SchemaColumn<String> HASH = new SchemaColumn<String> ( "Hash", Types.VARCHAR, "", false, 64);

    public static final SchemaColumn<String> ENCALG = new SchemaColumn<String> ( "EncAlg", Types.VARCHAR, "", false, 15);
    public static final SchemaColumn<String> ENCRYPTIONKEY = new SchemaColumn<String> ( "EncKey", Types.VARCHAR, "", false, 2000);
    public static final SchemaColumn<String> IV = new SchemaColumn<String> ( "IV", Types.VARCHAR, "", false, 64);

    public static final SchemaColumn<String> PACKAGEHASHALG = new SchemaColumn<String> ( "PackageHashAlg", Types.VARCHAR, "", false, 15 );
    public static final SchemaColumn<Long> PACKAGESIZE = new SchemaColumn<Long> ( "PackageSize", Types.BIGINT, PersistentObject.long0, false );
    public static final SchemaColumn<String> PACKAGEHASH = new SchemaColumn<String> ( "PackageHash", Types.VARCHAR, "", false, 64);

    /**
     * NAME is capped at 254 characters, the same figure validate reports in its too-long error.
     * DESCRIPTION is the only nullable text column, and both are declared with TrimOption(false).
     */
    public static final SchemaColumn<String> NAME = new SchemaColumn<String>( "Name", Types.VARCHAR, "", false, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String> ( "Description", Types.VARCHAR, null, true, ValidationUtilities.MAX_DESCRIPTION_LENGTH, new SchemaColumn.TrimOption(false) );
    public static final SchemaColumn<Integer> VERSION = new SchemaColumn<Integer>( "Version", Types.INTEGER, 0, false );

    /**
     * Kept in the table for the deprecated acruleset_shared index. isShared reads sharing from
     * TYPE, not from this column.
     */
    @Deprecated
    public static final SchemaColumn<Boolean> SHARED = new SchemaColumn<Boolean>("Shared", Types.BOOLEAN, false, false);

    /**
     * Both timestamps are nullable; populateSummaryFields turns a null into an empty string rather
     * than formatting it.
     */
    public static final SchemaColumn<Date> CREATED = new SchemaColumn<Date>("Created", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Date> LASTUPDATED = new SchemaColumn<Date>("LastUpdated", Types.TIMESTAMP, null, true);

    /**
     * Defaults to RULESET_TYPE_LOCAL_HASH (3). A row saved without setType therefore counts as a
     * local hash ruleset: isHashRuleset and isLocal return true, and the other tests return false.
     */
    public static final SchemaColumn<Integer> TYPE = new SchemaColumn<Integer>("Type", Types.INTEGER, RULESET_TYPE_LOCAL_HASH, false);

    static {
        // Builds the shared SchemaTable when the class loads, so the static getters see it before
        // any instance exists.
        initSchemaTable();
    }

    @Override
    public void reinitialize() {
        // Rebuilds the static index names and schema, replacing the table that every instance
        // shares.
        initSchemaTable();
    }

    private static String INDEX_SHARED;
    private static String INDEX_TYPE;
    private static SchemaTable schemaTable;

    /**
     * The index names are assigned first because the SchemaIndex constructors below take them as
     * arguments; if they were unset they would be passed as null.
     */
    private static void initSchemaTable() {
        INDEX_SHARED = "acruleset_shared";
        INDEX_TYPE = "acruleset_type";
        schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[] {
                ACRULESETID,
                HASHALG,
                SIZE,
                HASH,
                ENCALG,
                ENCRYPTIONKEY,
                IV,
                PACKAGEHASHALG,
                PACKAGESIZE,
                PACKAGEHASH,
                NAME,
                DESCRIPTION,
                VERSION,
                SHARED,
                CREATED,
                LASTUPDATED,
                TYPE
        }, new SchemaIndex[] {
                new SchemaIndex( INDEX_SHARED, false, new SchemaIndex.Column[] {
                        new SchemaIndex.Column(SHARED, true)
                }).deprecated(),
                new SchemaIndex( INDEX_TYPE, false, new SchemaIndex.Column[] {
                        new SchemaIndex.Column(TYPE, true)
                })
        });
    }

    @Override
    public SchemaTable getSchemaTable() {
        // Rebuilds the table on demand instead of returning null if the static field was never
        // set.
        if(schemaTable==null) initSchemaTable();
        return schemaTable;
    }

    public static SchemaTable getTableStatic() {
        if(schemaTable==null) initSchemaTable();
        return schemaTable;
    }

    // <editor-fold defaultstate="collapsed" desc="Getters and Setters">
    public Long getRulesetID() {
        return getProperty(ACRULESETID);
    }
    public String getHashAlgorithm() {
        return getProperty(HASHALG);
    }
    public void setHashAlgorithm(String hashAlg) {
        setStringPropertyNoTrim( HASHALG, hashAlg );
    }
    
    public Long getSize() { return getProperty(SIZE); }
    public void setSize( Long size ) { setProperty(SIZE, size); }
    public String getHash() {
        return getProperty(HASH);
    }
    public void setHash( String hash ) {
        setStringPropertyNoTrim( HASH, hash );
    }
    public String getIV() {
        return getProperty(IV);
    }
    public void setIV( String iv ) {
        setStringPropertyNoTrim( IV, iv );
    }
    public String getKey() {
        return getProperty(ENCRYPTIONKEY);
    }
    public void setKey( String key ) {
        setStringPropertyNoTrim( ENCRYPTIONKEY, key );
    }
    public String getEncryptionAlgorithm() {
        return getProperty(ENCALG);
    }
    public void setEncryptionAlgorithm( String encryptionAlgorithm ) {
        setStringPropertyNoTrim( ENCALG, encryptionAlgorithm );
    }

    public String getPackageHashAlgorithm() {
        return getProperty(PACKAGEHASHALG);
    }
    public void setPackageHashAlgorithm( String packageHashAlgorithm ) {
        setStringPropertyNoTrim( PACKAGEHASHALG, packageHashAlgorithm );
    }
    public Long getPackageSize() {
        return getProperty(PACKAGESIZE);
    }
    public void setPackageSize( Long packageSize ) {
        setProperty( PACKAGESIZE, packageSize );
    }
    public String getPackageHash() {
        return getProperty(PACKAGEHASH);
    }
    public void setPackageHash( String packageHash ) {
        setStringPropertyNoTrim( PACKAGEHASH, packageHash );
    }
    public String getName() {
        return getProperty(NAME);
    }
    public void setName(String name) {
        setProperty(NAME, name);
    }
    public String getDescription() {
        return getProperty(DESCRIPTION);
    }
    public void setDescription(String description) {
        setProperty(DESCRIPTION, description);
    }

    public int getVersion() {
        return getProperty(VERSION);
    }
    public void setVersion(int version) {
        setProperty(VERSION, version);
    }

    /**
     * Delegates to the static type tests so instance callers and code-only callers classify alike.
     * An unknown code, such as 7, gives false from every test.
     */
    public boolean isFileRuleset() {
        Integer type = getType();
        return isFileRulesetType(type);
    }

    public boolean isHashRuleset() {
        Integer type = getType();
        return isHashRulesetType(type);
    }

    public boolean isShared() {
        Integer type = getType();
        return isSharedRulesetType(type);
    }

    public boolean isLocal() {
        Integer type = getType();
        return isLocalRulesetType(type);
    }

    public boolean isGlobal() {
        Integer type = getType();
        return isGlobalRulesetType(type);
    }

    /**
     * Codes 2, 3 and 4 count as hash rulesets. isFileRulesetType covers 0 and 1, so the two tests
     * split the five codes between them.
     */
    public static boolean isHashRulesetType(Integer type) {
        return type == RULESET_TYPE_LOCAL_HASH
                || type == RULESET_TYPE_SHARED_HASH
                || type == RULESET_TYPE_GLOBAL_HASH;
    }

    public static boolean isFileRulesetType(Integer type) {
        return type == RULESET_TYPE_LOCAL_FILE
                ||  type == RULESET_TYPE_SHARED_FILE;
    }

    /**
     * Global (2) is neither local nor shared, so code that branches only on local and shared skips
     * it, as populateSummaryFields does.
     */
    public static boolean isLocalRulesetType(Integer type) {
        return type == RULESET_TYPE_LOCAL_FILE
                || type == RULESET_TYPE_LOCAL_HASH;
    }

    public static boolean isSharedRulesetType(Integer type) {
        return type == RULESET_TYPE_SHARED_FILE
                || type == RULESET_TYPE_SHARED_HASH;
    }

    public static boolean isGlobalRulesetType(Integer type) {
        return type == RULESET_TYPE_GLOBAL_HASH;
    }

    public Integer getType() {
        return getProperty(TYPE);
    }
    public void setType( Integer type ) {
        setProperty(TYPE, type);
    }

    /**
     * Writes only the deprecated SHARED column and leaves TYPE unchanged, so isShared gives the
     * same answer afterwards.
     */
    @Deprecated
    public void setSharedForTestingOnly(Boolean value) {
        setProperty(SHARED, value);
    }

    public Date getCreated() {
        return getProperty(CREATED);
    }

    public Date getLastUpdated() {
        return getProperty(LASTUPDATED);
    }

    // </editor-fold>

    public String getIcon() {
        // Resolves the icon inside the plugin's asset namespace. The result does not depend on any
        // of the ruleset's own fields.
        return new AssetPath(AppControlPluginConstants.NAMESPACE, "images/icons/app_control_ruleset.svg").getEffectivePath();
    }

    /**
     * Carries only the ID, name, description and version; type, hashes and dates are left out of
     * the summary.
     */
    public RulesetSummary getRulesetSummary() {
        return new RulesetSummary()
                .withRulesetID(getRulesetID())
                .withName(getName())
                .withDescription(getDescription())
                .withVersion(getVersion());
    }

    @Override
    public void auditCreated(TNSession session) throws SQLException {
        // Each audit event uses the current name as its label, so events written after a rename
        // show the new name.
        SystemEventPeer.savePersistentObjectEvent(AppControlPluginConstants.APP_CONTROL_RULESET_CREATED, this, getName(), session);
    }

    @Override
    public void auditUpdated(TNSession session) throws SQLException {
        SystemEventPeer.savePersistentObjectEvent(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATED, this, getName(), session);
    }

    @Override
    public void auditDeleted(TNSession session) throws SQLException {
        SystemEventPeer.savePersistentObjectEvent(AppControlPluginConstants.APP_CONTROL_RULESET_DELETED, this, getName(), session);
    }

    @Override
    public String getFullDescription(Date time, Document snapshot, boolean shortVersion, TNSession session) throws SQLException {
        // Builds the text from the current name, description and version only; the time, snapshot
        // and shortVersion arguments are not used.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(AuditBuilder.VERSION, getVersion());
        return builder.toString();
    }

    @Override
    public String getChangedDescription(Date time, Document snapshot, PersistentObject<?> oldObject, Date oldTime, Document oldSnapshot,
                                        boolean shortVersion, TNSession session) throws SQLException {
        // instanceof also rejects a null old object, so any comparison with a non-ruleset yields
        // an empty string. appendIfChanged compares each old and new pair; for example, a version
        // change from 3 to 4 with the same name and description produces only the version entry.
        if (oldObject instanceof AppControlRuleset) {
            AppControlRuleset old = (AppControlRuleset) oldObject;
            AuditBuilder builder = new AuditBuilder(session.getLocale());
            builder.appendIfChanged(AuditBuilder.NAME, old.getName(), getName());
            builder.appendIfChanged(AuditBuilder.DESCRIPTION, old.getDescription(), getDescription());
            builder.appendIfChanged(AuditBuilder.VERSION, old.getVersion(), getVersion());
            return builder.toString();
        }
        return "";
    }

    public void validate() throws ValidationException {
        // A name made only of spaces fails here because it is trimmed for the check. The checks
        // run in order, so a blank name reports the blank error and never reaches the length
        // check.
        if (getName() == null || getName().trim().isEmpty()) {
            throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetNameCanNotBeBlank"));
        }
        if (!ValidationUtilities.isValidName(getName())) {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(254));
        }
        // A null description passes, matching the nullable column; only a present description is
        // checked against MAX_DESCRIPTION_LENGTH.
        if (getDescription() != null && !ValidationUtilities.isValidDescription(getDescription())) {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(ValidationUtilities.MAX_DESCRIPTION_LENGTH));
        }
    }

    @Override
    @Deprecated
    public int save(ITNSession session) throws SQLException {
        // Adds nothing to the inherited save beyond the deprecation marker.
        return super.save(session);
    }

    public void populateSummaryFields(TNSession session) {
        final ResourceManager rm = ResourceManager.getInstance(session.getLocale(), AppControlPluginConstants.NAMESPACE);
        // Example: type 1 is shared and file, so it gets the sharedLegacy text, while type 3 gets
        // the local text. Type 2 matches neither branch, so summaryType keeps its earlier value,
        // which is null on a fresh object.
        if (isShared()) {
            if (isFileRuleset()) {
                summaryType = rm.getString("all.appControlRulesets.type.sharedLegacy");
            }
            else {
                summaryType = rm.getString("all.appControlRulesets.type.shared");
            }
        }
        else if (isLocal()) {
            if (isFileRuleset()) {
                summaryType = rm.getString("all.appControlRulesets.type.localLegacy");
            }
            else {
                summaryType = rm.getString("all.appControlRulesets.type.local");
            }
        }
        final Date created = getCreated();
        // Dates are formatted with the session passed in, and a missing date becomes an empty
        // string.
        summaryCreated = (created == null) ? "" : DateUtilities.getDatetime(session, created);
        final Date lastUpdated = getLastUpdated();
        summaryLastUpdated = (lastUpdated == null) ? "" : DateUtilities.getDatetime(session, lastUpdated);
    }

    public String getSummaryType() {
        return summaryType;
    }

    public String getSummaryCreated() {
        return summaryCreated;
    }

    public String getSummaryLastUpdated() {
        return summaryLastUpdated;
    }
}
