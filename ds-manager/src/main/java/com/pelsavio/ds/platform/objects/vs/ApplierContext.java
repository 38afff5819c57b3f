package com.pelsavio.ds.platform.objects.vs;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * What the appliers of one application of a security update share: the context it is applied in,
 * the update's document, whether it is applied or only previewed (not committed), the changes
 * found so far, and the progress shown to the administrator.
 */
public class ApplierContext {
    private final Context context;
    private final Document document;
    private final ApplierInformation info;
    private final boolean commit;
    private final boolean detectOnly;
    private final Progress progress;
    private final ResourceManager rm;
    private Map<String, Integer> tbuidSeverityMap = new HashMap<>();

    /**
     * @param commit false for a preview, which changes nothing
     * @param detectOnly whether new rules of the update are set to detect only
     * @param progress where the progress is shown, or null
     * @param rm the strings of the administrator the progress is shown to, or null for the
     *        context's locale
     */
    public ApplierContext(Document document, ApplierInformation info, boolean commit, boolean detectOnly, Progress progress,
                    ResourceManager rm, Context context) {
        this.rm = rm;
        this.context = context;
        this.document = document;
        this.info = info;
        this.commit = commit;
        this.detectOnly = detectOnly;
        this.progress = progress;
    }

    public Context getContext() {
        return context;
    }

    public Document getDocument() {
        return document;
    }

    public ApplierInformation getInfo() {
        return info;
    }

    public boolean isCommit() {
        return commit;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    /**
     * Shows how far the appliers have come: the object being inspected and the share done.
     */
    public void updateProgress(float inspectedObjects, float totalObjects, Resource objectType, String objectName) {
        if (progress == null) {
            return;
        }
        if (totalObjects > 0) {
            progress.setPercent(Math.min(1.0f, inspectedObjects / totalObjects));
        }
        progress.setMessage(objectType.getString(getLocale()) + (objectName == null ? "" : ": " + objectName));
    }

    /**
     * Shows a step that is not about one object.
     */
    public void updateProgressWithResource(Resource message) {
        if (progress != null) {
            progress.setMessage(message.getString(getLocale()));
        }
    }

    private Locale getLocale() {
        return rm != null ? rm.getLocale() : context.getLocale();
    }

    /**
     * Hands the severities the vulnerability information gives the update's rules (by TBUID).
     */
    public void setTBUIDSeverityMap(Map<String, Integer> tbuidSeverityMap) {
        this.tbuidSeverityMap = tbuidSeverityMap == null ? new HashMap<String, Integer>() : tbuidSeverityMap;
    }

    /**
     * @return the severity of the rule, or null when the vulnerability information gives none
     */
    public Integer getSeverityForTBUID(String tbuid) {
        return tbuidSeverityMap.get(tbuid);
    }
}
