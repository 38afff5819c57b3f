/*
 * Builds the container control configuration sent to an agent for one host.
 * getSecurityConfigurationComponents resolves each effective setting through the host's security
 * profile chain and fills one ContainerControlProtocolObject wrapped in a
 * ContainerControlConfigurationElement. It then attaches three image lists. The three private list
 * builders share one pattern: take action rows either from the effective security profile (host
 * state -1) or from the host's own rows, keep one action code (2 for allow, 0 for detect, 1 for
 * block), and join each row to its image by ID to get the digest. getFeatureState separately
 * builds the on/off feature element keyed by the plugin's module code.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Feature;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlImage;
import com.pelsavio.ds.containercontrol.db.ContainerControlImagePeer;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.containercontrol.db.HostImageAction;
import com.pelsavio.ds.containercontrol.db.HostImageActionPeer;
import com.pelsavio.ds.containercontrol.db.SecurityProfileImageAction;
import com.pelsavio.ds.containercontrol.db.SecurityProfileImageActionPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static builders and a logger, so callers use the class without creating an instance
 * and no state carries over between calls.
 */
public class ContainerControlProtocolObjectFactory {
    private static final Log log = LogFactory.getLog(ContainerControlProtocolObjectFactory.class);

    /**
     * Each effective getter is called twice, once for the null test and once for the value, so it
     * runs twice per setting against the same chain and context. A null result skips the setter
     * and leaves the protocol object's own default for that field. For an inheriting host, an
     * empty chain or a chain with no effective profile makes each image list null rather than
     * empty. SQLException from any of the three list queries propagates to the caller.
     */
    public static ConfigurationSet getSecurityConfigurationComponents(ContainerControlHost cctrlHost, List<ContainerControlSecurityProfile> cctrlSecurityProfilesInChain, TNSession session) throws SQLException {
        ConfigurationSet securityConfigComponents = new ConfigurationSet();
        ContainerControlProtocolObject protocolObject = new ContainerControlProtocolObject();
        // The element is created around protocolObject before any setter runs, and only the
        // element is added to the returned set.
        ContainerControlConfigurationElement cctrlConfigElement = new ContainerControlConfigurationElement(protocolObject);

        /* populate the ContainerControlProtocolObject */
        if (cctrlHost.getEffectiveUnscannedImagesAction(cctrlSecurityProfilesInChain, session.getContext()) != null) {
            // The unscanned-images action is passed through as returned, with no mapping of its
            // value.
            protocolObject.setUnscannedImageAction(cctrlHost.getEffectiveUnscannedImagesAction(cctrlSecurityProfilesInChain, session.getContext()));
        }

        /* privileged container action 1 means block */
        if (cctrlHost.getEffectivePrivilegedContainerAction(cctrlSecurityProfilesInChain, session.getContext()) != null
                && cctrlHost.getEffectivePrivilegedContainerAction(cctrlSecurityProfilesInChain, session.getContext()).intValue() == 1) {
            // Only an effective value of exactly 1 turns blocking on; null, 0 or any other number
            // leave the flag at the object's default.
            protocolObject.setBlockPrivilegedContainer(true);
        }

        // The digest-only, image-load and image-import settings follow the same rule: copied
        // through when non-null, otherwise left unset.
        if (cctrlHost.getEffectiveForceDigestOnly(cctrlSecurityProfilesInChain, session.getContext()) != null) {
            protocolObject.setForceDigestOnly(cctrlHost.getEffectiveForceDigestOnly(cctrlSecurityProfilesInChain, session.getContext()));
        }

        if (cctrlHost.getEffectiveBlockImageLoad(cctrlSecurityProfilesInChain, session.getContext()) != null) {
            protocolObject.setBlockImageLoad(cctrlHost.getEffectiveBlockImageLoad(cctrlSecurityProfilesInChain, session.getContext()));
        }

        if (cctrlHost.getEffectiveBlockImageImport(cctrlSecurityProfilesInChain, session.getContext()) != null) {
            protocolObject.setBlockImageImport(cctrlHost.getEffectiveBlockImageImport(cctrlSecurityProfilesInChain, session.getContext()));
        }

        /* the Allow Images list */
        protocolObject.setAllowImage(getAllowImageList(cctrlHost, cctrlSecurityProfilesInChain, session));

        /* the Detect Images list */
        protocolObject.setDetectImage(getDetectImageList(cctrlHost, cctrlSecurityProfilesInChain, session));

        /* the Block Images list */
        protocolObject.setBlockImage(getBlockImageList(cctrlHost, cctrlSecurityProfilesInChain, session));

        // Exactly one element is added, so the returned set always holds a single container
        // control element.
        securityConfigComponents.elements.add(cctrlConfigElement);
        return securityConfigComponents;
    }

    /**
     * Needs no database access: true maps to FEATURE_ON and false to FEATURE_OFF, and the Feature
     * is wrapped in an element typed by Feature.class.
     */
    public static ConfigurationElement getFeatureState(boolean isFeatureOn) {
        Feature f = new Feature(ContainerControlPluginConstants.CCTRL.getModuleCodeString(), isFeatureOn ? Feature.FEATURE_ON : Feature.FEATURE_OFF);
        return new ConfigurationElement(Feature.class, f);
    }

    /**
     * Collects the digests of images whose action code is 2. It returns null, not an empty list,
     * when the host inherits (state -1) and either the chain is empty or no effective profile is
     * found. It returns an empty list when no action rows match. Allow entries carry only a
     * digest, with no reason.
     */
    private static List<ContainerControlAllowImageProtocolObject> getAllowImageList(ContainerControlHost cctrlHost, List<ContainerControlSecurityProfile> cctrlSecurityProfilesInChain, TNSession session) throws SQLException {
        List<ContainerControlAllowImageProtocolObject> imageProtocolObjectList = new ArrayList<>();

        /* inherits the image actions from related security profile */
        if (cctrlHost.getContainerControlState() == -1) {
            // The empty-chain case is tested before the effective-profile lookup, so the log tells
            // "nothing to inherit from" apart from "chain gave no effective profile".
            if (cctrlSecurityProfilesInChain.isEmpty()) {
                log.error("Can not find inherited security profile for host: HostID = " + cctrlHost.getHostID() + ", Hostname = " + cctrlHost.getHostname());
                return null;
            }

            ContainerControlSecurityProfile cctrlSecurityProfile = cctrlHost.getEffectiveContainerControlSecurityProfile(cctrlSecurityProfilesInChain);
            if (cctrlSecurityProfile == null) {
                log.error("Can not find effective security profile for host: HostID = " + cctrlHost.getHostID() + ", Hostname = " + cctrlHost.getHostname());
                return null;
            }

            // Both filters are joined with AND, so only rows of the effective profile that also
            // have action code 2 are selected.
            Where cctrlSecurityProfileIDFilter = new Where("ContainerControlSecurityProfileID",
                    cctrlSecurityProfile.getContainerControlSecurityProfileID());
            Where cctrlImageActionFilter = new Where("Action", Integer.valueOf(2));
            List<SecurityProfileImageAction> imageActions = SecurityProfileImageActionPeer.doSelect(new Criteria().where(
                    cctrlSecurityProfileIDFilter, Where.Connector.AND, cctrlImageActionFilter), session);

            /* we need images with the digest ID */
            List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(new Criteria(), session);
            // The whole image table is loaded once and indexed by image ID, so each action row
            // needs a map lookup instead of its own query. A repeated image ID would keep the last
            // image put.
            Map<Long, ContainerControlImage> imageIDMap = new HashMap<>();

            for (ContainerControlImage image: images) {
                imageIDMap.put(image.getContainerControlImageID(), image);
            }

            for (SecurityProfileImageAction imageAction : imageActions) {
                ContainerControlAllowImageProtocolObject imageProtocolObject = new ContainerControlAllowImageProtocolObject();
                ContainerControlImage image = imageIDMap.get(imageAction.getContainerControlImageID());
                // An action row that points to an image missing from the table is logged and
                // skipped. The rest of the list is still built, so the result can be shorter than
                // the number of matching rows.
                if (image == null) {
                    log.error("Can not find the ContainerControlImage for SecurityProfileImageAction: SecurityProfileImageActionID = "
                            + imageAction.getSecurityProfileImageActionID() + ", ContainerControlImageID = "
                            + imageAction.getContainerControlImageID());
                    continue;
                }

                // Only the digest is copied; the action row's reason is not used for allow
                // entries.
                imageProtocolObject.setDigest(image.getImageDigest());
                imageProtocolObjectList.add(imageProtocolObject);
            }
        } else {
            /* custom image actions of specific containerControl host */
            Where cctrlHostIDFilter = new Where("ContainerControlHostID",
                    cctrlHost.getContainerControlHostID());
            // This branch covers every state other than -1. It reads rows keyed by the host's own
            // ContainerControlHostID, so the security profile chain plays no part in it.
            Where cctrlImageActionFilter = new Where("Action", Integer.valueOf(2));
            List<HostImageAction> imageActions = HostImageActionPeer.doSelect(new Criteria().where(
                    cctrlHostIDFilter, Where.Connector.AND, cctrlImageActionFilter), session);

            /* we need images with digest ID */
            List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(new Criteria(), session);
            Map<Long, ContainerControlImage> imageIDMap = new HashMap<>();

            for (ContainerControlImage image: images) {
                imageIDMap.put(image.getContainerControlImageID(), image);
            }

            // Same join as the profile branch, but over HostImageAction rows; a dangling image ID
            // is logged with the HostImageActionID and skipped.
            for (HostImageAction imageAction : imageActions) {
                ContainerControlAllowImageProtocolObject imageProtocolObject = new ContainerControlAllowImageProtocolObject();
                ContainerControlImage image = imageIDMap.get(imageAction.getContainerControlImageID());
                if (image == null) {
                    log.error("Can not find the ContainerControlImage for HostImageAction: HostImageActionID = "
                            + imageAction.getHostImageActionID() + ", ContainerControlImageID = "
                            + imageAction.getContainerControlImageID());
                    continue;
                }

                imageProtocolObject.setDigest(image.getImageDigest());
                imageProtocolObjectList.add(imageProtocolObject);
            }
        }

        // Reached by both branches. An empty list here means no matching rows, or every matching
        // row pointed to a missing image.
        return imageProtocolObjectList;
    }

    /**
     * Follows the same steps as the allow list, but selects action code 0 and copies each row's
     * reason. Example: a host-level row with action 0 and image ID 7, where image 7 is in the
     * table, yields one entry with image 7's digest and that row's reason. The same
     * null-versus-empty rules apply.
     */
    private static List<ContainerControlDetectImageProtocolObject> getDetectImageList(ContainerControlHost cctrlHost, List<ContainerControlSecurityProfile> cctrlSecurityProfilesInChain, TNSession session) throws SQLException {
        List<ContainerControlDetectImageProtocolObject> imageProtocolObjectList = new ArrayList<>();

        /* inherits the image actions from related security profile */
        if (cctrlHost.getContainerControlState() == -1) {
            if (cctrlSecurityProfilesInChain.isEmpty()) {
                log.error("Can not find inherited security profile for host: HostID = " + cctrlHost.getHostID() + ", Hostname = " + cctrlHost.getHostname());
                return null;
            }

            ContainerControlSecurityProfile cctrlSecurityProfile = cctrlHost.getEffectiveContainerControlSecurityProfile(cctrlSecurityProfilesInChain);
            if (cctrlSecurityProfile == null) {
                log.error("Can not find effective security profile for host: HostID = " + cctrlHost.getHostID() + ", Hostname = " + cctrlHost.getHostname());
                return null;
            }

            Where cctrlSecurityProfileIDFilter = new Where("ContainerControlSecurityProfileID",
                    cctrlSecurityProfile.getContainerControlSecurityProfileID());
            // Action code 0 is what separates detect entries from the allow (2) and block (1)
            // lists built from the same tables.
            Where cctrlImageActionFilter = new Where("Action", Integer.valueOf(0));
            List<SecurityProfileImageAction> imageActions = SecurityProfileImageActionPeer.doSelect(new Criteria().where(
                    cctrlSecurityProfileIDFilter, Where.Connector.AND, cctrlImageActionFilter), session);

            /* we need images with the digest ID */
            List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(new Criteria(), session);
            Map<Long, ContainerControlImage> imageIDMap = new HashMap<>();

            for (ContainerControlImage image: images) {
                imageIDMap.put(image.getContainerControlImageID(), image);
            }

            for (SecurityProfileImageAction imageAction : imageActions) {
                ContainerControlDetectImageProtocolObject imageProtocolObject = new ContainerControlDetectImageProtocolObject();
                ContainerControlImage image = imageIDMap.get(imageAction.getContainerControlImageID());
                if (image == null) {
                    log.error("Can not find the ContainerControlImage for SecurityProfileImageAction: SecurityProfileImageActionID = "
                            + imageAction.getSecurityProfileImageActionID() + ", ContainerControlImageID = "
                            + imageAction.getContainerControlImageID());
                    continue;
                }

                imageProtocolObject.setDigest(image.getImageDigest());
                // The reason comes from the action row, not from the image, so one image can carry
                // different reasons in different profiles or hosts.
                imageProtocolObject.setReason(imageAction.getActionReason());
                imageProtocolObjectList.add(imageProtocolObject);
            }
        } else {
            /* obtain the image actions of specific containerControl host */
            Where cctrlHostIDFilter = new Where("ContainerControlHostID",
                    cctrlHost.getContainerControlHostID());
            // Host-level rows with action code 0, used whenever the host does not inherit.
            Where cctrlImageActionFilter = new Where("Action", Integer.valueOf(0));
            List<HostImageAction> imageActions = HostImageActionPeer.doSelect(new Criteria().where(
                    cctrlHostIDFilter, Where.Connector.AND, cctrlImageActionFilter), session);

            /* we need images with the digest ID */
            List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(new Criteria(), session);
            Map<Long, ContainerControlImage> imageIDMap = new HashMap<>();

            for (ContainerControlImage image: images) {
                imageIDMap.put(image.getContainerControlImageID(), image);
            }

            for (HostImageAction imageAction : imageActions) {
                ContainerControlDetectImageProtocolObject imageProtocolObject = new ContainerControlDetectImageProtocolObject();
                ContainerControlImage image = imageIDMap.get(imageAction.getContainerControlImageID());
                if (image == null) {
                    log.error("Can not find the ContainerControlImage for HostImageAction: HostImageActionID = "
                            + imageAction.getHostImageActionID() + ", ContainerControlImageID = "
                            + imageAction.getContainerControlImageID());
                    continue;
                }

                imageProtocolObject.setDigest(image.getImageDigest());
                // As in the profile branch, the reason is taken from the HostImageAction row.
                imageProtocolObject.setReason(imageAction.getActionReason());
                imageProtocolObjectList.add(imageProtocolObject);
            }
        }

        return imageProtocolObjectList;
    }

    /**
     * Follows the same steps as the detect list, but selects action code 1 and copies each row's
     * digest and reason. For an inheriting host, an empty chain or no effective profile makes it
     * return null.
     */
    private static List<ContainerControlBlockImageProtocolObject> getBlockImageList(ContainerControlHost cctrlHost, List<ContainerControlSecurityProfile> cctrlSecurityProfilesInChain, TNSession session) throws SQLException {
        List<ContainerControlBlockImageProtocolObject> imageProtocolObjectList = new ArrayList<>();

        /* inherits the image actions from related security profile */
        if (cctrlHost.getContainerControlState() == -1) {
            if (cctrlSecurityProfilesInChain.isEmpty()) {
                log.error("Can not find inherited security profile for host: HostID = " + cctrlHost.getHostID() + ", Hostname = " + cctrlHost.getHostname());
                return null;
            }

            ContainerControlSecurityProfile cctrlSecurityProfile = cctrlHost.getEffectiveContainerControlSecurityProfile(cctrlSecurityProfilesInChain);
            if (cctrlSecurityProfile == null) {
                log.error("Can not find effective security profile for host: HostID = " + cctrlHost.getHostID() + ", Hostname = " + cctrlHost.getHostname());
                return null;
            }

            Where cctrlSecurityProfileIDFilter = new Where("ContainerControlSecurityProfileID",
                    cctrlSecurityProfile.getContainerControlSecurityProfileID());
            // Action code 1 marks block entries in SecurityProfileImageAction.
            Where cctrlImageActionFilter = new Where("Action", Integer.valueOf(1));
            List<SecurityProfileImageAction> imageActions = SecurityProfileImageActionPeer.doSelect(new Criteria().where(
                    cctrlSecurityProfileIDFilter, Where.Connector.AND, cctrlImageActionFilter), session);

            /* we need images with the digest ID */
            List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(new Criteria(), session);
            Map<Long, ContainerControlImage> imageIDMap = new HashMap<>();

            for (ContainerControlImage image: images) {
                imageIDMap.put(image.getContainerControlImageID(), image);
            }

            for (SecurityProfileImageAction imageAction : imageActions) {
                ContainerControlBlockImageProtocolObject imageProtocolObject = new ContainerControlBlockImageProtocolObject();
                ContainerControlImage image = imageIDMap.get(imageAction.getContainerControlImageID());
                if (image == null) {
                    log.error("Can not find the ContainerControlImage for SecurityProfileImageAction: SecurityProfileImageActionID = "
                            + imageAction.getSecurityProfileImageActionID() + ", ContainerControlImageID = "
                            + imageAction.getContainerControlImageID());
                    continue;
                }

                imageProtocolObject.setDigest(image.getImageDigest());
                // Block entries keep the row's reason alongside the digest, as detect entries do.
                imageProtocolObject.setReason(imageAction.getActionReason());
                imageProtocolObjectList.add(imageProtocolObject);
            }
        } else {
            /* obtain the image actions of specific containerControl host */
            Where cctrlHostIDFilter = new Where("ContainerControlHostID",
                    cctrlHost.getContainerControlHostID());
            // Host-level rows with action code 1, used when the host has its own image actions.
            Where cctrlImageActionFilter = new Where("Action", Integer.valueOf(1));
            List<HostImageAction> imageActions = HostImageActionPeer.doSelect(new Criteria().where(
                    cctrlHostIDFilter, Where.Connector.AND, cctrlImageActionFilter), session);

            /* we need images with the digest ID */
            List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(new Criteria(), session);
            Map<Long, ContainerControlImage> imageIDMap = new HashMap<>();

            for (ContainerControlImage image: images) {
                imageIDMap.put(image.getContainerControlImageID(), image);
            }

            for (HostImageAction imageAction : imageActions) {
                ContainerControlBlockImageProtocolObject imageProtocolObject = new ContainerControlBlockImageProtocolObject();
                ContainerControlImage image = imageIDMap.get(imageAction.getContainerControlImageID());
                if (image == null) {
                    log.error("Can not find the ContainerControlImage for HostImageAction: HostImageActionID = "
                            + imageAction.getHostImageActionID() + ", ContainerControlImageID = "
                            + imageAction.getContainerControlImageID());
                    continue;
                }

                imageProtocolObject.setDigest(image.getImageDigest());
                imageProtocolObject.setReason(imageAction.getActionReason());
                imageProtocolObjectList.add(imageProtocolObject);
            }
        }

        // Empty when no host or profile rows have action code 1 or none of their images are found.
        return imageProtocolObjectList;
    }
}
