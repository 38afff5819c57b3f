/*
 * Selects registry scanners whose FirstReportReceived column is false and fetches each one's image
 * scan results through a scanner client. It stores every reported image whose digest is not yet
 * recorded, then marks the scanner as having received its first report. Scanners are handled one
 * after another, each in its own transaction. A failure before commit leaves that scanner's flag
 * false, so a later run selects it again. After the loop, a telemetry event records the job's
 * total run time.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.ContainerControlImage;
import com.pelsavio.ds.containercontrol.db.ContainerControlImagePeer;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistryImage;
import com.pelsavio.ds.containercontrol.registryscanner.util.RegistryScannerClient;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlJobTelemetryEvent;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.apache.commons.lang3.time.StopWatch;

// Retrieves the first image scan report from registry scanners that have not reported yet
public class RegistryScannerFirstReportRetrieveJob extends Job
{
	/**
	 * Fixed to the default scanner type. Every selected scanner is asked for a client of this one
	 * type.
	 */
	private ContainerControlPluginConstants.SCANNER_TYPE scannerType = ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE;
	
	public RegistryScannerFirstReportRetrieveJob( ILimitedContext in_context )
	{
		super(in_context);
	}

	protected void onRun()
	{
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();
		
		List<RegistryScanner> scanners = new ArrayList<>();
		
		// If the select fails, the error is logged and scanners stays the empty list, so no
		// scanner is processed and only the telemetry is published.
		try(TNConnection conn = context.beginConnection()) {
			final Criteria criteria = new Criteria();
			criteria.where(new Where("FirstReportReceived", Where.EQUAL, Types.BOOLEAN, Boolean.FALSE));
			scanners = RegistryScannerPeer.doSelect(criteria, conn);
		}
		catch (SQLException e)
		{
			log.error("Failed to select all registered registry scanners", e);
		}
		
		// retrieve all images from each scanner
		for( RegistryScanner scanner : scanners )
		{
			List<SmartCheckRegistryImage> registryImages = null;
			// registryImages stays null in two cases, and both are logged. One is when no client
			// can be made for scannerType. The other is when login or result retrieval throws.
			try (RegistryScannerClient client = RegistryScannerClient.getScannerClient(scannerType, scanner, context))
			{
				try {
					client.login();
					registryImages = client.getImageScanResult();
				} catch (Exception e) {
					log.warn("Unable to get first report", e);
				}
			} catch (UnsupportedDataTypeException e) {
				log.warn(String.format( "Scanner type (%s) is not suppoerted", scannerType.getValue()), e);
			}
			
			// A null result skips the scanner without touching the database, so its flag stays
			// false for a retry. An empty list is not null: it saves no images but still marks the
			// first report received.
			if( registryImages == null )
			{
				continue;
			}
			
			try(TNTransaction tran = context.beginTransaction())
			{
				// Save new image list into DB
				Date reportReceivedDate = new Date();
				// One timestamp, taken once before the loop, is shared by every image saved here
				// and by the scanner's last report date.
				for( SmartCheckRegistryImage registryImage : registryImages )
				{
					// An image already stored under this digest is left as it is: it is neither
					// updated nor given this scanner's ID.
					ContainerControlImage existingRecord = ContainerControlImagePeer.retrieveByImageDigest(registryImage.getDigest(), tran);
					if( existingRecord != null )
						continue;
					// insert into db
					ContainerControlImage cctrlImage = convertToPersistentObject(registryImage);
					cctrlImage.setReceiveReportTime(reportReceivedDate);
					cctrlImage.setRegistryScannerID(scanner.getRegistryScannerID());
					
					cctrlImage.setRequiresActionUpdate(true);
					
					// A validation or save failure for one image is logged and the loop goes on.
					// The other images and the scanner update can still commit.
					try {
						cctrlImage.validate();
						cctrlImage.save(tran);
					} catch (ValidationException | SQLException ex) {
						log.warn( String.format("Failed to save image data for scanner(%d), image digest(%s) with exception: ",
								scanner.getRegistryScannerID(), cctrlImage.getImageDigest()), ex);
					}
				}

				// Update the last report received date in registry scanner table. Keep scanner status as it is
				scanner.setLastReportReceiveDate(reportReceivedDate);
				// The scanner is validated with the new date but before the flag is set. Any
				// exception from here through commit goes to the catch below, so the flag is not
				// committed.
				scanner.validate(tran);
				scanner.setFirstReportReceivedFlag(Boolean.TRUE);
				scanner.save(tran);
				tran.commit();
			}
			catch( Exception e )
			{
				log.warn( String.format("Failed to receive first image report for scanner(%d). Will wait until retry.",
						scanner.getRegistryScannerID()));
			}
		}

		stopwatch.stop();
		
		DSTelemetry.getInstance().publishTelemetryEvent(
				new ContainerControlJobTelemetryEvent.Builder()
					.withTenantGuid(this.context.getTenantInfo().getTenantGUID())
					.withJobType(RegistryScannerFirstReportRetrieveJob.class.getSimpleName())
					.withThreadName(Thread.currentThread().getName())
					.withDuration(stopwatch.getTime())
					.withManagerNodeID(ManagerGlobals.getManagerNodeID())
					);
	}
 
	/**
	 * Copies only the fields that are non-null in the report. Any digest, malware or count left
	 * null keeps whatever value a new ContainerControlImage starts with.
	 */
	private ContainerControlImage convertToPersistentObject( SmartCheckRegistryImage registryImage )
	{
		ContainerControlImage cctrlImage = new ContainerControlImage();
		
		if( registryImage.getDigest() != null )
			cctrlImage.setImageDigest(registryImage.getDigest());
		if( registryImage.getFindings() != null )
		{
			SmartCheckRegistryImage.ImageFindings findings = registryImage.getFindings();
			if( findings.getMalware() != null )
			{
				// The malware count maps to a code: zero becomes 1 and any positive count becomes
				// 2. For example, a count of 3 stores 2.
				if( findings.getMalware() == 0 )
					cctrlImage.setMalwareDetection(1);
				else if( findings.getMalware() > 0 )
					cctrlImage.setMalwareDetection(2);
				else // negative values are stored as -1
					cctrlImage.setMalwareDetection(-1);
			}
			// Vulnerability counts are read only from the unresolved group, and only when both it
			// and its parent are present.
			if( findings.getVulnerabilities() != null && findings.getVulnerabilities().getUnresolved() != null )
			{
				SmartCheckRegistryImage.ImageFindingCounts unresolved = findings.getVulnerabilities().getUnresolved();
				if( unresolved.getDefcon1() != null )
					cctrlImage.setVulnerabilityDefcon1Count(unresolved.getDefcon1());
				if( unresolved.getCritical() != null )
					cctrlImage.setVulnerabilityCriticalCount(unresolved.getCritical());
				if( unresolved.getHigh() != null )
					cctrlImage.setVulnerabilityHighCount(unresolved.getHigh());
				if( unresolved.getMedium() != null )
					cctrlImage.setVulnerabilityMediumCount(unresolved.getMedium());
				if( unresolved.getLow() != null )
					cctrlImage.setVulnerabilityLowCount(unresolved.getLow());
				if( unresolved.getNegligible() != null )
					cctrlImage.setVulnerabilityNegligibleCount(unresolved.getNegligible());
				if( unresolved.getUnknown() != null )
					cctrlImage.setVulnerabilityUnknownCount(unresolved.getUnknown());
			}
		}
		
		return cctrlImage;
	}
}
