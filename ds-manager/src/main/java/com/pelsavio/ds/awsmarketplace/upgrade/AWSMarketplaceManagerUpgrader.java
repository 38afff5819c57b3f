/*
 * Upgrades the manager from the newest matching software update entry in the T0 database. It looks
 * up the entry, downloads and signature-checks the package, unpacks it into a fixed directory and
 * writes an installer properties file and a bash script. It then shuts down the manager core and
 * starts the script without waiting. The same entry lookup also backs the version queries that
 * decide whether an upgrade is offered. The order matters: the script must be fully written before
 * the core shuts down, and the core must be down before the script runs.
 */
package com.pelsavio.ds.awsmarketplace.upgrade;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.ZipUtilities;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.command.AgentInstallerStoreCommand;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.manager.core.upgrade.UpgradeUtilities;
import com.dranotix.manager.core.util.JarFileUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePlugin;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plugs into UpgradeUtilities as a manager upgrader; the static helpers are also callable without
 * an instance.
 */
public class AWSMarketplaceManagerUpgrader implements UpgradeUtilities.ManagerUpgrader {
	public static Log log = LogFactory.getLog(AWSMarketplaceManagerUpgrader.class);

	@Override
	public void performUpgrade(UpgradeUtilities.UpgradeNodeType nodeType) throws Exception {
		log.info("Beginning Upgrade...");

		// Fixed download path; if the signature check fails, the file is deleted before the
		// exception is rethrown, so nothing is ever extracted from an unverified archive.
		File downloaded = new File("/tmp/dsminstaller.zip");

		//Grab installer from download page
		String version = downloadSignedPackage(downloaded);

		try {
			// The signer name, certificate summary and signing date are only logged; any failure
			// in verification or in building the message takes the delete-and-rethrow path.
			JarFileUtilities.JarFileResult result = JarFileUtilities.verifySignature(downloaded, true);
			log.info("Verified signature on DSM installer package signed by " + result.getSigningName() + ", certificate [" + getCertInfo(result.getSigningCertificate())
					+ "], signed on " + result.getSigningDate().toString());
		} catch (Exception e) {
			log.error("Error validating signature of DSM install package", e);
			downloaded.delete();
			throw e;
		}

		File upgradeTmp = new File("/opt/dsm/upgrade");

		// Clearing the old directory keeps leftovers from an earlier upgrade from being picked up
		// by the file-name scan below.
		if (upgradeTmp.exists()) {
			log.info("Found existing upgrade directory. Deleting...");
			FileUtils.deleteDirectory(upgradeTmp);
		}

		// Only the last path element is created, so the parent directory must already exist.
		upgradeTmp.mkdir();
		try (ZipFile zipFile = new ZipFile(downloaded)) {
			ZipUtilities.extractAllFiles(upgradeTmp, zipFile);
		}

		//Set up execution variables
		File managerInstaller = null;
		File osUpdateScript = null;
		File osUpdatePkgList = null;

		//Locate the extracted installer, OS update script and package list
		for (File file : upgradeTmp.listFiles()) {
			if (file.getName().contains("Manager")) {
				managerInstaller = file;
				managerInstaller.setExecutable(true);
			} else if (file.getName().contains("osUpdate")) {
				osUpdateScript = file;
				osUpdateScript.setExecutable(true);
			} else if (file.getName().contains("aws-mp-ec2-package-list.txt")) {
				osUpdatePkgList = file;
			}
		}

		//Generate installer.properties for this install
		File installerPropFile = new File(upgradeTmp, "installer.properties");

		// The installer reads this file through -varfile; the final-node flag is written only for
		// the control node.
		try (PrintWriter pw = new PrintWriter(installerPropFile)) {
			pw.println("UpgradeVerificationScreen.OneClickUpgrade=True");

			if (nodeType.equals(UpgradeUtilities.UpgradeNodeType.CONTROL_NODE)) {
				pw.println("UpgradeVerificationScreen.OneClickUpgradeFinalNode=True");
			}
		}

		//Create a shell script to kick off the installer and to leave behind a log file
		File upgradeScript = new File(upgradeTmp, "upgrade.sh");
		File upgradeLogFile = new File(upgradeTmp, "upgrade.log");

		try (PrintWriter pw = new PrintWriter(upgradeScript)) {
			pw.println("#!/bin/bash");
			pw.println();
			pw.println("echo \"$(date)\" > " + upgradeLogFile.getAbsolutePath());
			if (managerInstaller != null) {
				// The installer name must contain the entry's version, e.g. version 20.0.1 with an
				// installer whose name lacks "20.0.1" aborts here, before Core.shutdown, so the
				// half-written script is never run.
				if (!managerInstaller.getName().contains(version)) {
					String msg = "Version of the zip archive and the installer don't match, aborting installation. " + "Archive version: " + version
							+ ", installer name: " + managerInstaller.getName();

					log.error(msg);
					throw new Exception(msg);
				}

				// Runs quietly in console mode and appends its output to the log, which the
				// earlier echo truncated and stamped with the date.
				pw.println(managerInstaller.getAbsolutePath() + " -q -console -varfile " + installerPropFile.getAbsolutePath() + " >> "
						+ upgradeLogFile.getAbsolutePath() + " 2>&1");
				pw.println();
			} else {
				log.info("No DSM Installer package detected, this probably indicates an OS only update was sent.");
			}

			// The OS update runs only when both the script and the package list were found; sed
			// strips carriage returns so a CRLF-ended script runs under bash, and the machine
			// reboots afterwards.
			if (osUpdateScript != null && osUpdatePkgList != null) {
				pw.println("sed -i 's/\\r//' " + osUpdateScript.getAbsolutePath());
				pw.println(osUpdateScript.getAbsolutePath() + " '" + osUpdatePkgList.getAbsolutePath() + "' >> " + upgradeLogFile.getAbsolutePath() + " 2>&1");
				pw.println("shutdown -r now");
			}
		}

		//Shut down the manager before running the upgrade
		Core.shutdown();

		//Start the upgrade script without waiting for it
		log.info("Running upgrade script");
		// The process is started and not waited on, since the manager has already been shut down.
		upgradeScript.setExecutable(true);
		Runtime.getRuntime().exec(upgradeScript.getAbsolutePath());

	}

	private static String getCertInfo(X509Certificate cert) {
		// Formats the certificate as "subject / issuer / SN serial" for the log line.
		return cert.getSubjectDN().toString() + " / " + cert.getIssuerDN().toString() + " / SN " + cert.getSerialNumber().toString();
	}

	/**
	 * Download the signed Manager package of the latest marketplace update.
	 * @param downloaded		destination filename of the downloaded package
	 * @return					version of the installer package
	 * @throws Exception		if unable to download required file
	 */
	@SuppressWarnings("resource")
	private static String downloadSignedPackage(File downloaded) throws Exception {
		// The connection is closed when the try block exits; the returned version is what the
		// installer name is checked against.
		SystemContext context = Tenants.getT0SystemContext();

		try (T0Connection con = context.beginT0Connection();) {
			SoftwareUpdateEntry softwareUpdateEntry = getLatestMarketplaceEntry(con);
			if (softwareUpdateEntry == null) {
				throw new Exception("Did not find any applicable update packages");
			}

			URL downloadUrl = SoftwareUpdateDownloadJob.getDownloadUrl(softwareUpdateEntry.getFileName(), Locale.ENGLISH);
			AgentInstallerStoreCommand.download(downloadUrl, downloaded, softwareUpdateEntry.getFileName(), context);

			return softwareUpdateEntry.getVersion();
		}
	}

	/**
	 * Keeps entries whose Platform equals either the license mode's feed key or the current
	 * platform and whose AgentType is -2. It reduces them through getLatestVersionMap and then
	 * keeps the highest version. Example: map values 20.0.1 and 20.0.5 give 20.0.5, because the
	 * comparison returns 1 only for a strictly greater version. It returns null when the map is
	 * empty or all its values are null.
	 */
	private static SoftwareUpdateEntry getLatestMarketplaceEntry(T0Session con) throws Exception {
		Criteria awsManagerCrit = new Criteria();
		LicenseMode licenseMode = LicenseMode.loadFromSystemSetting(con);
		final String currentPlatform = AWSMarketplacePlugin.getCurrentPlatform();

		//Match the license mode's platform or the current platform
		awsManagerCrit.where(Where.Connector.AND,
				new Where(new Where("Platform", licenseMode.getSoftwarePlatformFeedKey()), Where.OR, new Where(
						"Platform", currentPlatform)));
		//Agent type -2, for AWS managers
		awsManagerCrit.where(Where.Connector.AND, new Where("AgentType", Integer.valueOf(-2)));

		List<SoftwareUpdateEntry> updateEntryList = SoftwareUpdateEntryPeer.doSelect(awsManagerCrit, con);
		Map<String, SoftwareUpdateEntry> convertList = SoftwareUpdateEntryPeer.getLatestVersionMap(updateEntryList);
		if (convertList.size() == 0) {
			return null;
		}

		SoftwareUpdateEntry latestSoftwareUpdateEntry = null;
		for (Map.Entry<String, SoftwareUpdateEntry> entry : convertList.entrySet()) {
			// Null entries are skipped so that one bad row does not stop the search.
			if (entry == null || entry.getValue() == null) {
				continue;
			}
			if (latestSoftwareUpdateEntry == null
					|| StringUtilities.compareSoftwareVersionStrings(entry.getValue().getVersion(), latestSoftwareUpdateEntry.getVersion()) == 1) {
				latestSoftwareUpdateEntry = entry.getValue();
			}
		}
		return latestSoftwareUpdateEntry;
	}

	/**
	 * Opens and closes its own T0 connection for callers that do not hold one.
	 */
	public static String getLatestMarketplaceUpdate() throws Exception {
		SystemContext context = Tenants.getT0SystemContext();

		try (T0Connection con = context.beginT0Connection();) {
			return getLatestMarketplaceUpdate(con);
		}
	}

	public static String getLatestMarketplaceUpdate(T0Session con) throws Exception {
		SoftwareUpdateEntry softwareUpdateEntry = getLatestMarketplaceEntry(con);
		return (softwareUpdateEntry == null) ? null : softwareUpdateEntry.getVersion();
	}

	public static boolean isUpdateAvailable(T0Session con) throws Exception {
		String managerVersion = Version.productVersionString();
		String updateVersion = getLatestMarketplaceUpdate(con);

		// Returns true only for -1, i.e. the running version is older; e.g. manager 20.0.1 against
		// update 20.0.5 gives true, while equal versions give false.
		int compareResult = StringUtilities.compareSoftwareVersionStrings(managerVersion, updateVersion);
		return (compareResult == -1);
	}

	public static boolean showUpgrade(Context context) throws Exception {

		// isT0 is checked first, so for a non-T0 context the update lookup and the running-upgrade
		// check are skipped, though the connection is still opened.
		try (T0Connection con = context.beginT0Connection()) {
			return (context.isT0() && isUpdateAvailable(con) && !UpgradeUtilities.isUpgradeRunning(con));
		}
	}

	@Override
	public short getUpgradeTriggerType() {
		// Fixed trigger type code reported to the upgrade framework.
		return 4;
	}

}
