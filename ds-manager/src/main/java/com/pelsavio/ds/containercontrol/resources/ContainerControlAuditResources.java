/*
 * Defines the audit label Resources for container control, each keyed inside the plugin namespace,
 * and maps a stored integer action value onto one of them. Every action setting and every
 * vulnerability threshold has two keys, a short form and a long form. Four further labels name the
 * possible action values. getActionResource is the only logic: callers pass the raw action value,
 * possibly null, and get back the DETECT, BLOCK, ALLOW or INHERITED label.
 */
package com.pelsavio.ds.containercontrol.resources;

import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Optional;

public class ContainerControlAuditResources {
    /**
     * This is one of two keys here that stop at the audit prefix plus one segment; every other key
     * goes on past a property segment.
     */
    public static final Resource CONTAINERCONTROL = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.containerControl");

    /**
     * Like CONTAINERCONTROL, this key has no property segment and no LONG_ counterpart.
     */
    public static final Resource CONTAINERCONTROL_CONFIGS = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.containerControlConfigs");
    /**
     * Action property labels, one for each condition: unscanned images, privileged container,
     * malware detected and vulnerability count over threshold. Each has a LONG_ twin below whose
     * key differs only by an extra long segment after property.
     */
    public static final Resource UNSCANNED_IMAGES_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.unscannedImagesAction");
    public static final Resource PRIVILEGED_CONTAINER_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.privilegedContainerAction");
    public static final Resource MALWARE_DETECTED_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.malwareDetectedAction");
    public static final Resource VUL_EXCEED_THRESHOLD_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.vulnerabilityExceedThresholdAction");
    /**
     * One threshold label per severity level, seven in all from defcon1 down to unknown. The LONG_
     * set below repeats the same seven levels in the same order.
     */
    public static final Resource VUL_THRESHOLD_DEFCON1 = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.defcon1");
    public static final Resource VUL_THRESHOLD_CRITICAL = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.critical");
    public static final Resource VUL_THRESHOLD_HIGH = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.high");
    public static final Resource VUL_THRESHOLD_MEDIUM = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.medium");
    public static final Resource VUL_THRESHOLD_LOW = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.low");
    public static final Resource VUL_THRESHOLD_NEGLIGIBLE = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.negligible");
    public static final Resource VUL_THRESHOLD_UNKNOWN= new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.threshold.vulnerability.unknown");
    
    /**
     * Long forms of the eleven property labels above, with the same names behind a LONG_ prefix.
     * Keep the two sets in step when adding a property or severity level.
     */
    public static final Resource LONG_UNSCANNED_IMAGES_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.unscannedImagesAction");
    public static final Resource LONG_PRIVILEGED_CONTAINER_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.privilegedContainerAction");
    public static final Resource LONG_MALWARE_DETECTED_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.malwareDetectedAction");
    public static final Resource LONG_VUL_EXCEED_THRESHOLD_ACTION = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.vulnerabilityExceedThresholdAction");
    public static final Resource LONG_VUL_THRESHOLD_DEFCON1 = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.defcon1");
    public static final Resource LONG_VUL_THRESHOLD_CRITICAL = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.critical");
    public static final Resource LONG_VUL_THRESHOLD_HIGH = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.high");
    public static final Resource LONG_VUL_THRESHOLD_MEDIUM = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.medium");
    public static final Resource LONG_VUL_THRESHOLD_LOW = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.low");
    public static final Resource LONG_VUL_THRESHOLD_NEGLIGIBLE = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.negligible");
    public static final Resource LONG_VUL_THRESHOLD_UNKNOWN = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.long.threshold.vulnerability.unknown");

    /**
     * These label the action values themselves rather than properties, and they are the only four
     * values getActionResource can return.
     */
    public static final Resource ALLOW = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.allow");
    public static final Resource BLOCK = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.block");
    public static final Resource DETECT = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.detect");
    public static final Resource INHERITED = new Resource(ContainerControlPluginConstants.NAMESPACE, "all.audit.property.inherited");
    
    /**
     * Maps an integer action value to its label through a fixed switch: 0 gives DETECT, 1 gives
     * BLOCK and 2 gives ALLOW. Any other number, negative or above 2, falls to INHERITED, so an
     * unrecognised value yields a label instead of an exception.
     */
    public static final Resource getActionResource(Integer enumValue) {
        // Switching on a null Integer would throw when it is unboxed, so null is first replaced by
        // -1, which no case matches. For example, a null input becomes -1 and returns INHERITED.
        int actionEnumValue = Optional.ofNullable(enumValue).orElse(-1);
        switch (actionEnumValue) {
        case 0:
            return DETECT;
        case 1:
            return BLOCK;
        case 2:
            return ALLOW;
        // This branch catches the -1 from a null input as well as any out-of-range number, for
        // example 3 or -5.
        default:
            return INHERITED;
        }
    }

}
