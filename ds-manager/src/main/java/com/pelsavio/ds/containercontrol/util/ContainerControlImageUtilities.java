/*
 * Recomputes and stores an action for each pairing of a container image with a host, and of an
 * image with a security profile. Each action comes from the image's malware result and
 * vulnerability counts, measured against that host's or profile's settings. The three
 * updateImageAction entry points run under the same UPDATE_CCTRL_IMAGE_ACTION lock and choose
 * which hosts, profiles and images to process. They pass these to helpers that call
 * updateHostImageAction or updateSecurityProfileImageAction for each owner, and those build a
 * ContainerControlThresholdConfiguration and call calculateAction for each image. Only new or
 * changed action rows are saved, and a change marks the affected hosts for update through
 * HostPeer. RequiresActionUpdate flags on images, hosts and profiles record pending work, which
 * isUpdateImageActionNeeded checks.
 */
package com.pelsavio.ds.containercontrol.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlHostPeer;
import com.pelsavio.ds.containercontrol.db.ContainerControlImage;
import com.pelsavio.ds.containercontrol.db.ContainerControlImagePeer;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfilePeer;
import com.pelsavio.ds.containercontrol.db.HostImageAction;
import com.pelsavio.ds.containercontrol.db.HostImageActionPeer;
import com.pelsavio.ds.containercontrol.db.SecurityProfileImageAction;
import com.pelsavio.ds.containercontrol.db.SecurityProfileImageActionPeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static methods and two nested value types; the logger is the only shared state.
 */
public class ContainerControlImageUtilities {

	/**
	 * These are the reason codes written to an action row's ActionReason. The combined code 6
	 * equals 2 plus 4, the sum of the two single reasons, and is used when both findings apply to
	 * one image.
	 */
	public final static Integer REASON_MALWARE_DETECTED = 2;
	public final static Integer REASON_VULNERABILITY_EXCEEDED_THRESHOLD = 4;
	public final static Integer REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED = 6;

	private static final Log log = LogFactory.getLog(ContainerControlImageUtilities.class);

	/**
	 * Update image actions only for specified host 
	 */
	public static void updateImageAction(Host host, Context context) {
		log.debug("Start to update image actions for host. HostID: "+host.getHostID()+", Hostname: "+host.getHostname());
		
		long startTime = System.currentTimeMillis();
		// Exceptions inside the lambda are caught and logged, so a failed update does not escape
		// the lock call. The code treats a false result as the lock not being obtained.
		boolean completed = Locks.withLockNoExceptions(Locks.LockInstance.UPDATE_CCTRL_IMAGE_ACTION, null, context, "update container control image action", () -> {
			try(TNTransaction transaction = context.beginTransaction();) {
				List<ContainerControlImage> cctrlImages = new ArrayList<ContainerControlImage>();
				// All images are loaded, flagged or not, because only this one host is refreshed;
				// the images' own RequiresActionUpdate flags are left untouched.
				cctrlImages = ContainerControlImagePeer.doSelect(new Criteria(), transaction);

				List<ContainerControlHost> cctrlHosts = new ArrayList<ContainerControlHost>();
				// The helper also clears this host's RequiresActionUpdate flag and saves it in the
				// same transaction.
				cctrlHosts.add(ContainerControlHostPeer.retrieveByHostID(host.getHostID(), transaction));
				updateImageActionWithCCtrlHosts(cctrlHosts, cctrlImages, transaction);

				// Nothing is committed unless this line is reached; an exception before it skips
				// the commit and is only logged.
				context.commit(transaction);
			} catch (Exception ex) {
				ContainerControlImageUtilities.log.error("Unable to update container control image action: ", ex);
			}
		});

		if (!completed) {
			log.error("Could not get lock on container control image action update.");
		}
		log.debug("Update image actions takes "+(System.currentTimeMillis()-startTime)+" ms.");
	}

	/**
	 * Update image actions only for specified security profile
	 */
	public static void updateImageAction(SecurityProfile securityProfile, Context context) {
		log.debug("Start to update image actions for SecurityProfile. SecurityProfileID: "+securityProfile.getSecurityProfileID()+", Name: "+securityProfile.getName());

		long startTime = System.currentTimeMillis();
		boolean completed = Locks.withLockNoExceptions(Locks.LockInstance.UPDATE_CCTRL_IMAGE_ACTION, null, context, "update container control image action", () -> {
			try(TNTransaction transaction = context.beginTransaction();) {
				List<ContainerControlImage> cctrlImages = new ArrayList<ContainerControlImage>();
				cctrlImages = ContainerControlImagePeer.doSelect(new Criteria(), transaction);

				List<ContainerControlSecurityProfile> cctrlSecurityProfiles = new ArrayList<ContainerControlSecurityProfile>();
				// Only this one profile is processed, against every image; the helper clears its
				// RequiresActionUpdate flag and leaves the image flags as they are.
				cctrlSecurityProfiles.add(ContainerControlSecurityProfilePeer.retrieveBySecurityProfileID(securityProfile.getSecurityProfileID(), transaction));
				updateImageActionWithCCrtlSecurityProfiles(cctrlSecurityProfiles, cctrlImages, transaction);

				context.commit(transaction);
			} catch (Exception ex) {
				ContainerControlImageUtilities.log.error("Unable to update container control image action: ", ex);
			}
		});

		if (!completed) {
			log.error("Could not get lock on container control image action update.");
		}
		log.debug("Update image actions take "+(System.currentTimeMillis()-startTime)+" ms.");
	}

	/**
	 * Update image actions for all hosts, security profiles and images
	 * which require an image action update
	 */
	public static void updateImageAction(Context context) {
		log.debug("Start to update image actions for scan results or configuration change");

		long startTime = System.currentTimeMillis();
		// Three separate transactions follow. A failure in one step is logged, and the later steps
		// still run with whatever cctrlImages holds at that point.
		boolean completed = Locks.withLockNoExceptions(Locks.LockInstance.UPDATE_CCTRL_IMAGE_ACTION, null, context, "update container control image action", () -> {
			List<ContainerControlImage> cctrlImages = new ArrayList<ContainerControlImage>();

			// Update image actions for hosts first.
			// We only update the hosts on which image actions have been requested for update
			try (TNTransaction transaction = context.beginTransaction();) {
				
				// We first get all container control images which have no change on image actions
				cctrlImages = ContainerControlImagePeer.doSelect(new Criteria().where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, false), transaction);

				// Only flagged hosts are selected, with doSelectForUpdate, inside this
				// transaction. They are paired with unflagged images only, because flagged images
				// are recomputed against every host in the third step.
				List<ContainerControlHost> cctrlHosts = ContainerControlHostPeer.doSelectForUpdate(new Criteria().where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, true), transaction);
				updateImageActionWithCCtrlHosts(cctrlHosts, cctrlImages, transaction);

				context.commit(transaction);
			} catch (Exception ex) {
				ContainerControlImageUtilities.log.error("Unable to update container control image action: ", ex);
			}

			// Then update image actions for security profiles
			try (TNTransaction transaction = context.beginTransaction();) {
				// This reuses the unflagged image list from the first transaction. If that first
				// select threw, the list is still the empty one created above.
				List<ContainerControlSecurityProfile> cctrlSecurityProfile = ContainerControlSecurityProfilePeer.doSelectForUpdate(new Criteria().where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, true), transaction);
				updateImageActionWithCCrtlSecurityProfiles(cctrlSecurityProfile, cctrlImages, transaction);

				context.commit(transaction);
			} catch (Exception ex) {
				ContainerControlImageUtilities.log.error("Unable to update container control image action: ", ex);
			}

			// Then update image actions for images
			cctrlImages.clear();
			try (TNTransaction transaction = context.beginTransaction();) {
				
				// We lock images now
				cctrlImages = ContainerControlImagePeer.doSelectForUpdate(new Criteria().where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, true), transaction);
				// Flagged images are paired with every host and profile; the helper clears the
				// images' flags but not the hosts' or profiles' flags.
				updateImageActionWithCCtrlImages(cctrlImages, transaction);

				context.commit(transaction);
			} catch (Exception ex) {
				ContainerControlImageUtilities.log.error("Unable to update container control image action: ", ex);
			}
		});

		// Errors from each of the three steps have already been logged inside the lambda; this
		// line covers only a false result from the lock call.
		if (!completed) {
			log.error("Could not get lock on container control image action update.");
		}
		log.debug("Update image actions take "+(System.currentTimeMillis()-startTime)+" ms.");
	}

	/**
	 * Checks whether any image, host or security profile requires an image action update
	 */
	public static boolean isUpdateImageActionNeeded(Context context) throws SQLException {
		// Uses a plain connection rather than a transaction, since only counts are read.
		try (TNConnection connection = context.beginConnection();) {
			// maxRowsForCount(1) caps the count at one row, so the > 0 test works as an existence
			// check.
			boolean imagesRequireUpdate = ContainerControlImagePeer.doCount(new Criteria()
 			   .where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, true)
 			   .maxRowsForCount(1), connection) > 0;

			boolean hostsRequireUpdate = ContainerControlHostPeer.doCount(new Criteria()
 			   .where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, true)
 			   .maxRowsForCount(1), connection) > 0;

			boolean securityProfilesRequireUpdate = ContainerControlSecurityProfilePeer.doCount(new Criteria()
 			   .where("RequiresActionUpdate", Where.Operator.EQUAL, Types.Type.BOOLEAN, true)
 			   .maxRowsForCount(1), connection) > 0;

			// All three counts run before the OR, so every table is queried on each call.
			return imagesRequireUpdate || hostsRequireUpdate || securityProfilesRequireUpdate;
		}
	}

	/**
	 * Update image actions for all hosts and security profiles using images in cctrlImages
	 */
	private static void updateImageActionWithCCtrlImages(List<ContainerControlImage> cctrlImages, TNTransaction transaction) throws Exception {
		
		// Get all hosts and security profiles
		List<ContainerControlSecurityProfile> cctrlSecurityProfiles = ContainerControlSecurityProfilePeer.doSelect(new Criteria(), transaction);
		// Every host and profile is loaded without a row lock, unlike the flagged selections in
		// updateImageAction(Context).
		List<ContainerControlHost> cctrlHosts = ContainerControlHostPeer.doSelect(new Criteria(), transaction);

		// Update security profiles first. 
		for (ContainerControlSecurityProfile cctrlSecurityProfile: cctrlSecurityProfiles) {

			boolean isUpdated = updateSecurityProfileImageAction(cctrlSecurityProfile, cctrlImages, transaction);
			if (isUpdated) {
				// A changed profile marks every host that uses it for update. The call is keyed by
				// the plain security profile ID, not the container control profile ID.
				HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(cctrlSecurityProfile.getSecurityProfileID(), transaction);
			}
		}

		// A set holds the host IDs so each changed host is marked once, in one call after the
		// loop; an empty set is still passed to requireUpdateOnHosts.
		Set<Integer> updatedHostIDs = new HashSet<Integer>();
		for (ContainerControlHost cctrlHost : cctrlHosts) {

			boolean isUpdated = updateHostImageAction(cctrlHost, cctrlImages, transaction);
			if (isUpdated) {
				updatedHostIDs.add(cctrlHost.getHostID());
			}
		}
		HostPeer.requireUpdateOnHosts(updatedHostIDs, transaction);

		for (ContainerControlImage cctrlImage: cctrlImages) {

			// Every image in the list has its flag cleared, whether or not any action row changed.
			cctrlImage.setRequiresActionUpdate(false);
			cctrlImage.save(transaction);
		}
	}

	/**
	 * Update image actions for hosts in cctrlHosts
	 */
	private static void updateImageActionWithCCtrlHosts(List<ContainerControlHost> cctrlHosts, List<ContainerControlImage> cctrlImages, TNTransaction transaction) throws Exception {

		Set<Integer> updatedHostIDs = new HashSet<Integer>();
		for (ContainerControlHost cctrlHost : cctrlHosts) {

			boolean isUpdated = updateHostImageAction(cctrlHost, cctrlImages, transaction);
			if (isUpdated) {
				updatedHostIDs.add(cctrlHost.getHostID());
			}
			// The flag is cleared for every processed host, changed or not, so the Context
			// overload's flagged-host select no longer returns it.
			cctrlHost.setRequiresActionUpdate(false);
			cctrlHost.save(transaction);
		}
		// One call after the loop marks all changed hosts at once.
		HostPeer.requireUpdateOnHosts(updatedHostIDs, transaction);
	}

	/**
	 * Update image actions for security profiles in cctrlSecurityProfiles
	 */
	private static void updateImageActionWithCCrtlSecurityProfiles(List<ContainerControlSecurityProfile> cctrlSecurityProfiles, List<ContainerControlImage> cctrlImages, TNTransaction transaction) throws Exception {

		for (ContainerControlSecurityProfile cctrlSecurityProfile: cctrlSecurityProfiles) {

			boolean isUpdated = updateSecurityProfileImageAction(cctrlSecurityProfile, cctrlImages, transaction);
			if (isUpdated) {
				// A changed profile marks every host that uses it, as in
				// updateImageActionWithCCtrlImages.
				HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(cctrlSecurityProfile.getSecurityProfileID(), transaction);
			}

			// The flag is cleared whether or not any row changed.
			cctrlSecurityProfile.setRequiresActionUpdate(false);
			cctrlSecurityProfile.save(transaction);
		}
	}

	/**
	 * Update image actions for a particular host
	 */
	private static boolean updateHostImageAction(ContainerControlHost cctrlHost, List<ContainerControlImage> cctrlImages, TNTransaction transaction) throws Exception {
		boolean isUpdated = false;
		
		// Loads only this host's existing rows for the images passed in, so rows for other images
		// are neither reused nor deleted here.
		List<HostImageAction> hostImageActions = HostImageActionPeer.doSelect(new Criteria()
				.where(new Where("ContainerControlHostID", cctrlHost.getContainerControlHostID()), Where.AND,
						new Where("ContainerControlImageID", Where.Operator.IN, Types.BIGINT, cctrlImages.stream().map(ContainerControlImage::getContainerControlImageID).toArray())), transaction);

		// A null result is treated as having no existing rows.
		if(hostImageActions==null) {
			hostImageActions = new ArrayList<>();
		}
		
		// Only state 0 computes actions; any other state deletes this host's rows for these images
		// instead.
		if (cctrlHost.getContainerControlState() == 0) {

			// create a map of existing host image actions for reuse
			Map<Long, HostImageAction> cctrlImageIDActionMap = new HashMap<Long, HostImageAction>();
			for (HostImageAction hostImageAction : hostImageActions) {
				cctrlImageIDActionMap.put(hostImageAction.getContainerControlImageID(), hostImageAction);
			}

			// run all container images
			for (ContainerControlImage cctrlImage: cctrlImages) {

				// get threshold configuration from host
				ContainerControlThresholdConfiguration cctrlThrConfig  = new ContainerControlThresholdConfiguration(cctrlHost.getMalwareDetectedAction(), cctrlHost.getVulExceedThresholdAction(),
						cctrlHost.getVulnerabilitiesThresholdDefCon1Count(), cctrlHost.getVulnerabilitiesThresholdCriticalCount(),
						cctrlHost.getVulnerabilitiesThresholdHighCount(), cctrlHost.getVulnerabilitiesThresholdMediumCount(),
						cctrlHost.getVulnerabilitiesThresholdLowCount(), cctrlHost.getVulnerabilitiesThresholdNegligibleCount(),
						cctrlHost.getVulnerabilitiesThresholdUnknownCount());

				// getOrDefault reuses the loaded row for this image or starts a new one. The new
				// object is constructed on every pass, even when a row exists.
				HostImageAction hostImageAction = cctrlImageIDActionMap.getOrDefault(cctrlImage.getContainerControlImageID(), new HostImageAction());
				ImageAction imageAction = calculateAction(cctrlThrConfig, cctrlImage);

				// On a reused row these setters write back the same IDs, so only Action and
				// ActionReason can make it modified.
				hostImageAction.setContainerControlHostID(cctrlHost.getContainerControlHostID());
				hostImageAction.setContainerControlImageID(cctrlImage.getContainerControlImageID());
				
				hostImageAction.setAction(imageAction.getAction());
				hostImageAction.setActionReason(imageAction.getActionReason());

				// check for update
				if (!hostImageAction.isNew() && !hostImageAction.isReallyModified()) {
					// An existing row whose action and reason come out unchanged is skipped, so it
					// does not set isUpdated or cause the host to be marked.
					continue;
				}

				isUpdated = true;
				hostImageAction.save(transaction);
			}
		} else {

			// Each deleted row counts as an update, so the host is marked. With no rows to delete,
			// the result stays false.
			for (HostImageAction hostImageAction : hostImageActions) {
				hostImageAction.delete(transaction);
				isUpdated = true;
			}
		}
		// True when at least one row was saved or deleted.
		return isUpdated;
	}

	/**
	 * Update image actions for a particular security profile 
	 */
	private static boolean updateSecurityProfileImageAction(ContainerControlSecurityProfile cctrlSecurityProfile, List<ContainerControlImage> cctrlImages, TNTransaction transaction) throws Exception {
		boolean isUpdated = false;

		// Loads only this profile's existing rows for the images passed in.
		List<SecurityProfileImageAction> securityProfileImageActions = SecurityProfileImageActionPeer.doSelect(new Criteria()
				.where(new Where("ContainerControlSecurityProfileID", cctrlSecurityProfile.getContainerControlSecurityProfileID()), Where.AND,
						new Where("ContainerControlImageID", Where.Operator.IN, Types.BIGINT, cctrlImages.stream()
								.map(img -> img.getContainerControlImageID())
								.toArray())), transaction);

		Map<Long, SecurityProfileImageAction> cctrlImageIDActionMap = new HashMap<Long, SecurityProfileImageAction>();
		// A null result is treated as having no existing rows.
		if (securityProfileImageActions == null) {
			securityProfileImageActions  = new ArrayList<SecurityProfileImageAction>();
		}
		
		// Only state 0 computes actions; any other state deletes this profile's rows for these
		// images.
		if (cctrlSecurityProfile.getContainerControlState() == 0) {
			for (SecurityProfileImageAction securityPrifileImageAction: securityProfileImageActions) {
				cctrlImageIDActionMap.put(securityPrifileImageAction.getContainerControlImageID(), securityPrifileImageAction);

			}
			for (ContainerControlImage cctrlImage: cctrlImages) {
				// Get threshold configuration
				ContainerControlThresholdConfiguration cctrlThrConfig  = new ContainerControlThresholdConfiguration(
						cctrlSecurityProfile.getMalwareDetectedAction(), cctrlSecurityProfile.getVulExceedThresholdAction(),
						cctrlSecurityProfile.getVulnerabilitiesThresholdDefCon1Count(), cctrlSecurityProfile.getVulnerabilitiesThresholdCriticalCount(),
						cctrlSecurityProfile.getVulnerabilitiesThresholdHighCount(), cctrlSecurityProfile.getVulnerabilitiesThresholdMediumCount(),
						cctrlSecurityProfile.getVulnerabilitiesThresholdLowCount(), cctrlSecurityProfile.getVulnerabilitiesThresholdNegligibleCount(),
						cctrlSecurityProfile.getVulnerabilitiesThresholdUnknownCount());
				// Reuses the loaded row for this image or starts a new one, exactly as in
				// updateHostImageAction.
				SecurityProfileImageAction securityProfileImageAction = cctrlImageIDActionMap.getOrDefault(cctrlImage.getContainerControlImageID(), new SecurityProfileImageAction());
				ImageAction imageAction = calculateAction(cctrlThrConfig, cctrlImage);

				securityProfileImageAction.setContainerControlSecurityProfileID(cctrlSecurityProfile.getContainerControlSecurityProfileID());
				securityProfileImageAction.setContainerControlImageID(cctrlImage.getContainerControlImageID());
				securityProfileImageAction.setAction(imageAction.getAction());
				securityProfileImageAction.setActionReason(imageAction.getActionReason());

				// Check for update
				if (!securityProfileImageAction.isNew() && !securityProfileImageAction.isReallyModified()) {
					// Unchanged existing rows are skipped, so the hosts using this profile are not
					// marked because of them.
					continue;
				}
				isUpdated = true;
				securityProfileImageAction.save(transaction);
			}
		} else {
			// Each deleted row marks the profile as updated, which leads the caller to mark the
			// hosts using it.
			for (SecurityProfileImageAction securityPrifileImageAction: securityProfileImageActions) {
				isUpdated = true;
				securityPrifileImageAction.delete(transaction);
			}
		}
		return isUpdated;
	}

	/**
	 * A level is checked only when its threshold is not -1, and it fails when the image count is
	 * strictly greater than the threshold; any one failing level is enough. For example, a High
	 * threshold of 0 with one High finding gives 0 < 1 and returns true, while a threshold of 5
	 * with 5 findings does not.
	 */
	private static boolean isVulnerabilityExceedThresholds(ContainerControlThresholdConfiguration cctrlThrConfig, ContainerControlImage  cctrlImage) {
		if ((cctrlThrConfig.getVulThrDefcon1Count() != -1 && cctrlThrConfig.getVulThrDefcon1Count() < cctrlImage.getVulnerabilityDefcon1Count().intValue()) || 
				(cctrlThrConfig.getVulThrCriticalCount() != -1 && cctrlThrConfig.getVulThrCriticalCount() < cctrlImage.getVulnerabilityCriticalCount().intValue()) || 
				(cctrlThrConfig.getVulThrHighCount() != -1 && cctrlThrConfig.getVulThrHighCount() < cctrlImage.getVulnerabilityHighCount().intValue()) || 
				(cctrlThrConfig.getVulThrMediumCount() != -1 && cctrlThrConfig.getVulThrMediumCount() < cctrlImage.getVulnerabilityMediumCount().intValue()) || 
				(cctrlThrConfig.getVulThrLowCount() != -1 && cctrlThrConfig.getVulThrLowCount() < cctrlImage.getVulnerabilityLowCount().intValue()) || 
				(cctrlThrConfig.getVulThrNegligibleCount() != -1 && cctrlThrConfig.getVulThrNegligibleCount() < cctrlImage.getVulnerabilityNegligibleCount().intValue()) || 
				(cctrlThrConfig.getVulThrUnknownCount() != -1 && cctrlThrConfig.getVulThrUnknownCount() < cctrlImage.getVulnerabilityUnknownCount().intValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Only the stored value 2 counts as detected; any other value returns false.
	 */
	private static boolean isMalwareDetected(ContainerControlImage  cctrlImage) {
		if (cctrlImage.getMalwareDetection().intValue() == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Each finding is evaluated only when its configured action is not 2, so an ignored finding
	 * cannot affect the action or the reason. For example, malware action 0 and vulnerability
	 * action 1 on an image with malware and an exceeded level give action 1 with reason 6. If the
	 * vulnerability action were 2 instead, the result would be action 0 with reason 2.
	 */
	private static ImageAction calculateAction(ContainerControlThresholdConfiguration cctrlThrConfig, ContainerControlImage cctrlImage) {
		boolean malwareFound = false;
		boolean vulThrExceeded = false;
		int malewareDetectedAction = cctrlThrConfig.getMalwareDetectedAction();
		int vulExceedThrAction = cctrlThrConfig.getVulExceedThresholdAction();

		// action 2 means the finding is ignored
		if (malewareDetectedAction != 2) {
			malwareFound = isMalwareDetected(cctrlImage);
		}
		if (vulExceedThrAction != 2) {
			vulThrExceeded = isVulnerabilityExceedThresholds(cctrlThrConfig,  cctrlImage);
		}

		if (malwareFound && vulThrExceeded) {
			// action 1 takes precedence over action 0, which takes precedence over action 2
			int action = 0;
			if (malewareDetectedAction == 1 || vulExceedThrAction == 1) {
				action = 1;
			} else if (malewareDetectedAction == 0 || vulExceedThrAction == 0) {
				action = 0;
			} else {
				action = 2;
			}

			// Whichever action wins, the reason is the combined code.
			return new ImageAction(action, REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED);

		} else if (malwareFound) {
			// Only malware counted, so the malware action is used unchanged.
			return new ImageAction(malewareDetectedAction, REASON_MALWARE_DETECTED);

		} else if (vulThrExceeded) {
			// Only the thresholds failed, so the vulnerability action is used unchanged.
			return new ImageAction(vulExceedThrAction, REASON_VULNERABILITY_EXCEEDED_THRESHOLD);
		}

		// When no finding counted, the result is action 2 with a null reason.
		return new ImageAction(2);
	}


	/**
	 * Holds one host's or profile's settings, with nulls replaced by defaults: 0 for both actions
	 * and -1 for every threshold level, which disables that level.
	 */
	private static class ContainerControlThresholdConfiguration {

		private int malwareDetectedAction = 0;
		private int vulExceedThresholdAction = 0;
		private int vulThrDefcon1Count = -1;
		private int vulThrCriticalCount = -1;
		private int vulThrHighCount = -1;
		private int vulThrMediumCount = -1;
		private int vulThrLowCount = -1;
		private int vulThrNegligibleCount = -1;
		private int vulThrUnknownCount = -1;

		/**
		 * A null value from the owner keeps the default above, so an owner with no thresholds set
		 * never exceeds any level.
		 */
		public ContainerControlThresholdConfiguration(Integer malwareDetectedAction, Integer vulExceedThresholdAction,
				Integer vulThrDefcon1Count, Integer vulThrCriticalCount, Integer vulThrHighCount,
				Integer vulThrMediumCount, Integer vulThrLowCount, Integer vulThrNegligibleCount, Integer vulThrUnknownCount) {
			if (malwareDetectedAction != null) {
				this.malwareDetectedAction = malwareDetectedAction;
			}
			if (vulExceedThresholdAction != null) {
				this.vulExceedThresholdAction = vulExceedThresholdAction;
			}
			if (vulThrDefcon1Count != null) {
				this.vulThrDefcon1Count = vulThrDefcon1Count;
			}
			if (vulThrCriticalCount != null) {
				this.vulThrCriticalCount = vulThrCriticalCount;
			}
			if (vulThrHighCount != null) {
				this.vulThrHighCount = vulThrHighCount;
			}
			if (vulThrMediumCount != null) {
				this.vulThrMediumCount = vulThrMediumCount;
			}
			if (vulThrLowCount != null) {
				this.vulThrLowCount = vulThrLowCount;
			}
			if (vulThrNegligibleCount != null) {
				this.vulThrNegligibleCount = vulThrNegligibleCount;
			}
			if (vulThrUnknownCount != null) {
				this.vulThrUnknownCount = vulThrUnknownCount;
			}
		}

		public int getMalwareDetectedAction() {
			return malwareDetectedAction;
		}

		public int getVulExceedThresholdAction() {
			return vulExceedThresholdAction;
		}

		public int getVulThrDefcon1Count() {
			return vulThrDefcon1Count;
		}

		public int getVulThrCriticalCount() {
			return vulThrCriticalCount;
		}

		public int getVulThrHighCount() {
			return vulThrHighCount;
		}

		public int getVulThrMediumCount() {
			return vulThrMediumCount;
		}

		public int getVulThrLowCount() {
			return vulThrLowCount;
		}

		public int getVulThrNegligibleCount() {
			return vulThrNegligibleCount;
		}

		public int getVulThrUnknownCount() {
			return vulThrUnknownCount;
		}
	}

	/**
	 * Holds the result of calculateAction. actionReason stays null when the one-argument
	 * constructor is used, which only the no-finding case does.
	 */
	private static class ImageAction {
		private int action = 0;
		private Integer actionReason = null;
		public ImageAction(int action, Integer actionReason) {
			this.action = action;
			this.actionReason = actionReason;
		}
		public ImageAction(int action) {
			this.action = action;
		}
		public int getAction() {
			return action;
		}

		public Integer getActionReason() {
			return actionReason;
		}
	}
}
