/*
 * Imports one security update file and, when asked, applies it. The file is decrypted with every
 * private key the context may hold, and its version and available date are read from the decrypted
 * document. When apply is set, the update is applied before the store transaction is opened. That
 * transaction then stores the raw bytes as a VulnerabilityShieldUpdate and, if applying returned
 * information, a success system event. The result fields are set during the run and read
 * afterwards through the getters.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.pelsavio.ds.platform.objects.vs.ApplierInformation;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Date;

import org.w3c.dom.Document;

/**
 * Imports a security update file (MANAGE_UPDATE_COMPONENTS): it is decrypted (which checks it is
 * a genuine update), stored, and, with apply, applied to the tenant's rules (detect only when
 * asked) and recorded as the installed update. Licences stay in force: the update of a module the
 * tenant may not update leaves that module's rules alone.
 */
public class SecurityUpdateStoreCommand extends Command {

    /**
     * The file exactly as received; it is decrypted for reading but stored unchanged.
     */
    private final byte[] bytes;
    private final String fileName;
    private final boolean apply;
    private final boolean detectOnly;
    private final Progress progress;
    private final ResourceManager rm;
    /**
     * Null until executeBody reaches the store step.
     */
    private VulnerabilityShieldUpdate saved;
    /**
     * Stays null unless apply is set.
     */
    private ApplierInformation applierInformation;

    public SecurityUpdateStoreCommand(byte[] bytes, String fileName, boolean apply, boolean detectOnly, ILimitedContext context) {
        // Progress and resources are null here, so executeBody uses the core resource manager for
        // the context's locale.
        this(bytes, fileName, apply, detectOnly, null, null, context);
    }

    public SecurityUpdateStoreCommand(byte[] bytes, String fileName, boolean apply, boolean detectOnly, Progress progress, ResourceManager rm,
            ILimitedContext context) {
        super(context);
        this.bytes = bytes;
        this.fileName = fileName;
        this.apply = apply;
        this.detectOnly = detectOnly;
        this.progress = progress;
        this.rm = rm;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_UPDATE_COMPONENTS)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        Document decrypted = SecurityUpdateUtilities.decryptVSU(bytes, ManagerGlobals.getAllPossiblePrivateKeys(context));
        String version = SecurityUpdateUtilities.getVersionString(decrypted);
        Date available = SecurityUpdateUtilities.getAvailable(decrypted);
        // Suite is the major version of the running product, not a value read from the update.
        int suite = new Version(Version.productVersionString()).getMajorVersion();

        if (apply) {
            // The applier needs a full Context, so a limited context is replaced by its tenant's
            // system context.
            Context applyContext = context instanceof Context ? (Context) context : Tenants.getTenantSystemContext(context.getTenantInfo());
            ResourceManager resources = rm != null ? rm : ManagerGlobals.getCoreRM(context.getLocale());
            // Applying runs outside the transaction opened below, so an exception here stops the
            // command before anything is stored.
            applierInformation = SecurityUpdateApplier.apply(decrypted, true, detectOnly, true, false, progress, resources, applyContext);
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // The record keeps the detectOnly and apply flags along with the version, suite and
            // available date.
            saved = SecurityUpdateUtilities.storeVulnerabilityShieldUpdate(null, bytes, version, suite, available, detectOnly, apply, transaction);
            // The event is written only when applying returned information, and in the same
            // transaction as the record.
            if (apply && applierInformation != null) {
                SystemEventPeer.saveEvent(SystemEvent.Type.VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS, new Resource(CoreNamespace.CNS,
                        "all.applierInformation.past.2", applierInformation.getDecriptionObjectsToFormat(ChangeInformationSet.Tense.PAST,
                                context.getLocale())), transaction);
            }
            context.commit(transaction);
        } finally {
            // Reached on both paths, so a failure before commit leaves neither the record nor the
            // event.
            context.rollback(transaction);
        }
    }

    /** The stored update, after a run. */
    public VulnerabilityShieldUpdate getSaved() {
        return saved;
    }

    /** What applying changed; null when the update was only imported. */
    public ApplierInformation getApplierInformation() {
        return applierInformation;
    }

    /**
     * Only carried for callers; the run does not read it.
     */
    public String getFileName() {
        return fileName;
    }
}
