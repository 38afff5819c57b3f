/*
 * Checks a host's TPM boot measurements against the last stored ones and records what changed.
 * updateTPMRegisters first checks that both the vCenter API and the host's ESX version are 5.1 or
 * later, then queries the attestation report and encodes its PCR digests into one string stored on
 * the VirtualESX record. When that string differs, compareRegisters pairs old and new registers by
 * PCR number and builds a text delta from the TpmLog rows stored on the previous run and the event
 * log in the new report. The host's TpmLog rows are then replaced, and the outcome is recorded as
 * a system event or an active host error.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.TpmLog;
import com.dranotix.manager.core.db.TpmLogPeer;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.apputils.VersionUtil;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityActiveHostError;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.vmware.vim25.HostTpmAttestationReport;
import com.vmware.vim25.HostTpmBootSecurityOptionEventDetails;
import com.vmware.vim25.HostTpmCommandEventDetails;
import com.vmware.vim25.HostTpmDigestInfo;
import com.vmware.vim25.HostTpmEventDetails;
import com.vmware.vim25.HostTpmEventLogEntry;
import com.vmware.vim25.HostTpmOptionEventDetails;
import com.vmware.vim25.HostTpmSoftwareComponentEventDetails;
import com.vmware.vim25.ManagedObjectReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.util.ObjectUtilities;

public class IntegrityTPMChangeMonitor implements VirtualUtilities.ITPMChangeMonitor {

	protected static final Log log = LogFactory.getLog(IntegrityTPMChangeMonitor.class);

	/**
	 * Message resources for the per-entry lines that getLogDelta builds; each line is prefixed
	 * with four spaces there.
	 */
	private static Resource eventLogAdded = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventLog.added");
	private static Resource eventLogChanged = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventLog.changed");
	private static Resource eventLogDeleted = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventLog.deleted");

	private static Resource eventLogOneEntry = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventLog.oneEntry");
	private static Resource eventLogOneComponent = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventLog.oneComponent");

	/**
	 * Detail formats picked in getLogEntries by the runtime subclass of the event details.
	 */
	private static Resource detailsSoftwareComponent = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventDetails.softwareComponent");
	private static Resource detailsOption = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventDetails.option");
	private static Resource detailsCommand = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventDetails.command");
	private static Resource detailsBootSecurityOption = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.eventDetails.bootSecurityOption");

	/**
	 * Formatted with the PCR number, the old and new digests as printed by printDigest, and the
	 * log delta text.
	 */
	private static Resource oneRegister = new Resource(IntegrityPluginConstants.NAMESPACE, "tpm.registersChanged.oneRegister");
		
	@Override
	public VirtualUtilities.TPMResult updateTPMRegisters(Host host, ManagedObjectReference hostManagedObjectReference, VirtualESX esx, boolean forceSystemEvent, VirtualConnection connection, TNSession session) {
		
		log.debug("updateTPMRegisters");
		
		ActiveHostErrorUtilityObject helper = null;
		try {
			
			// A vCenter that does not list API 5.1 is not queried at all: a disabled event is
			// saved, TPM is switched off on the ESX record and stored registers are left alone.
			List<String> versions = VersionUtil.getSupportedVersions(connection);
			if(!VersionUtil.isApiVersionSupported(versions, "5.1")) {
				log.debug("vCenter does not support TPM");
				Resource version = new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityTpmCheckDisabled");					
				SystemEventPeer.saveEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_CHECK_DISABLED, Host.class, host.getHostID(), host.getName(), version, host.getEventOrigin(), session);
				esx.setTpmEnabled(Boolean.FALSE);
				return new VirtualUtilities.TPMResult(true, 1, version);
			}
			
			GenericVersion gver = host.getEsxVersion();
			GenericVersion compareVersion = new GenericVersion(5,1,0);
			// Example: a host reporting 5.0.0 compares below 5.1.0 and takes the same disabled
			// path as an old vCenter.
			if (gver.compareTo( compareVersion ) < 0) {
				log.debug("ESX does not support TPM");
				Resource version = new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityTpmCheckDisabled");					
				SystemEventPeer.saveEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_CHECK_DISABLED, Host.class, host.getHostID(), host.getName(), version, host.getEventOrigin(), session);
				esx.setTpmEnabled(Boolean.FALSE);
				return new VirtualUtilities.TPMResult(true, 1, version);
			}
			
			// Created only after both version checks, so in the catch block a null helper means
			// the failure came before the report query and no active error is raised.
			helper = new ActiveHostErrorUtilityObject(host, session);
			
			HostTpmAttestationReport report = connection.getConnection().getService().queryTpmAttestationReport(hostManagedObjectReference);
			log.debug("TPM report = " + report);
			// A null or unreliable report returns early without touching the stored register
			// string or the TpmLog rows.
			if(report == null || !report.isTpmLogReliable()) {
				log.debug("TPM report is unreliable");
				Resource status = new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityTpmResultsUnreliable");					
				SystemEventPeer.saveEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_RESULTS_UNRELIABLE, Host.class, host.getHostID(), host.getName(), status, host.getEventOrigin(), session);
				return new VirtualUtilities.TPMResult(false, 1, status);
			}
			
			List<Register> newRegisterList = new ArrayList<>();
			for(HostTpmDigestInfo digest : report.getTpmPcrValues()) {
				newRegisterList.add(new Register(digest));
			}
			if(newRegisterList.isEmpty()) {
				log.debug("Empty TPM registers");
				// Thrown so the catch block clears the stored registers and logs and records the
				// TPM error.
				throw new Exception("Empty TPM registers");
			}
			
			esx.setTpmLastDate(new Date());
			log.debug("Set last TPM date");
			
			Resource status = new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityTpmRegistersLoaded");
			helper.updateActiveHostErrorsOnSuccessAndUpdateHost(IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_ERROR, null, status, true, true);
			
			String newEncoded = encodeRegisters(newRegisterList);
			String oldEncoded = esx.getTpmRegisterValues();
			List<Register> oldRegisterList = decodeRegisters(oldEncoded);
			log.trace("newEncoded = " + newEncoded);
			log.trace("oldEncoded = " + oldEncoded);
			
			// Compares the whole encoded strings, so the same digests in the same PCR order count
			// as unchanged and the stored logs are not rewritten.
			if(ObjectUtilities.equal(newEncoded, oldEncoded)) {
				log.debug("TPM register values unchanged");
				Alerts.poke(session.getContext());
				if(forceSystemEvent) {
					SystemEventPeer.saveEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_LOADED, Host.class, host.getHostID(), host.getName(), PlatformResources.BLANK, host.getEventOrigin(), session);
				}
				return new VirtualUtilities.TPMResult(false, 0, status);
			}
			
			// Stored before the comparison runs; if a later step throws, the catch block
			// overwrites it with an empty string.
			esx.setTpmRegisterValues(newEncoded);
			log.debug("Stored new TPM register values");
			
			// Must run before the delete below, because compareRegisters reads the previous run's
			// TpmLog rows from the table to build the delta.
			String difference = compareRegisters(host, report, oldRegisterList, newRegisterList, session);
			log.trace("difference = " + difference);
			
			List<TpmLog> logList = getLogEntries(report.getTpmEvents(), host.getHostID(), -1, session);
			// Replaces all of the host's rows with the full log from this report, numbered across
			// every PCR by passing -1.
			TpmLogPeer.doDelete(new Where("HostID", host.getHostID()), session);
			for(TpmLog tpmlog : logList) {
				tpmlog.save(session);
			}
			log.debug("Stored TPM logs");
			
			// Registers differed but no log delta text was produced, for example when there were
			// no stored logs for the changed PCR, so no event is recorded.
			if(difference.isEmpty()) {
				log.debug("Empty difference string");
				Alerts.poke(session.getContext());
				return new VirtualUtilities.TPMResult(false, 0, status);
			}
			
			Resource statusDifference = new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityTpmRegistersChanged").setFormatObjects(new Object[]{"\n\n" + difference});
			// With no previous registers this counts as a first load and only a loaded event is
			// saved; otherwise a registers-changed active host error is raised.
			if(oldRegisterList.isEmpty()) {
				SystemEventPeer.saveEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_LOADED, Host.class, host.getHostID(), host.getName(), statusDifference, host.getEventOrigin(), session);
			}
			else {
				helper.updateActiveHostErrorsOnErrorAndUpdateHost(IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED, null, statusDifference, true, "");
			}
			Alerts.poke(session.getContext());
			// The returned resource gets an empty format argument instead of the difference text.
			return new VirtualUtilities.TPMResult(true, 1, statusDifference.setFormatObjects(new Object[]{""}));
		}
		catch(Throwable ex) {
		
			// Clearing the stored string makes the next call decode no old registers, so that run
			// is handled as a first load.
			esx.setTpmRegisterValues("");
			try {
				TpmLogPeer.doDelete(new Where("HostID", host.getHostID()), session);
			}
			catch (SQLException e) {
				log.error("Could not delete old TPM logs", e);
			}
			Resource error = new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityTpmError").setFormatObjects(new Object[]{ex.getMessage()});
			try {
				// SQL failures here and in the log delete are logged and not rethrown, so the
				// method still returns the error result.
				if(helper != null && esx.isTpmAlertsEnabled()) {
					helper.updateActiveHostErrorsOnErrorAndUpdateHost(IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_ERROR, null, error, true, "");
				}
			}
			catch (SQLException e) {
				log.error("Could not update active host error", e);
			}
			Alerts.poke(session.getContext());
			return new VirtualUtilities.TPMResult(true, 2, error);
		}
	}
	
	/**
	 * One PCR number with its digest bytes; an empty digest marks a register that is absent or
	 * could not be parsed.
	 */
	protected static class Register {
		
		private int index = 0;
		private List<Byte> digest = new ArrayList<>();

		public Register(int number) {
			this.index = number;
		}

		/**
		 * The digest is copied into a boxed list so registers compare by content with list
		 * equality.
		 */
		public Register(HostTpmDigestInfo pcr) {
			this.index = pcr.getPcrNumber();
			// The binding returns the digest as an array, or null when the host sent none.
			if (pcr.getDigestValue() != null) {
				this.digest = new ArrayList<>(Arrays.asList(ArrayUtils.toObject(pcr.getDigestValue())));
			}
		}

		/**
		 * Parses one item of the stored form, e.g. "3:0A:FF" gives index 3 and bytes 0x0A, 0xFF;
		 * any parse error, including an empty string, leaves an empty digest, so decodeRegisters
		 * drops it.
		 */
		public Register(String encoded) {
			try {
				String[] parts = encoded.split(":");
				if(parts.length < 1) {
					return;
				}
				this.index = Integer.parseInt(parts[0]);
				for(int n = 1; n < parts.length; n++) {
					// Masking keeps values 0 to 255 in one byte; 255 becomes byte -1, which "%02X"
					// prints back as FF.
					this.digest.add((byte)(Integer.parseInt(parts[n], 16) & 0xFF));
				}
			}
			catch(Throwable ex) {
				this.digest.clear();
			}
		}

		public int getIndex() {
			return this.index;
		}

		public List<Byte> getDigest() {
			return this.digest;
		}

		public boolean hasDigest() {
			return !this.digest.isEmpty();
		}

		/**
		 * Produces the form the String constructor reads, e.g. index 3 with bytes 0x0A, 0xFF gives
		 * "3:0A:FF".
		 */
		public String encode() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.index);
			for(Byte b : this.digest) {
				sb.append(":" + String.format("%02X", b));
			}
			return sb.toString();
		}
		
		/**
		 * Pads to width two, e.g. 7 gives " 7".
		 */
		public String printIndex() {
			return String.format("%2d", this.index);
		}

		/**
		 * Space-separated hex bytes with the leading space dropped, e.g. "0A FF"; an empty digest
		 * gives an empty string.
		 */
		public String printDigest() {
			StringBuilder sb = new StringBuilder();
			for(Byte b : this.digest) {
				sb.append(" " + String.format("%02X", b));
			}
			String s = sb.toString();
			if(!s.isEmpty()) {
				s = s.substring(1);
			}
			return s;
		}
	}
	
	/**
	 * Joins encoded registers with "|", skipping those without a digest, e.g. "3:0A:FF|4:01".
	 */
	private static String encodeRegisters(List<Register> registerList) {
		StringBuilder sb = new StringBuilder();
		for(Register register : registerList) {
			if(register.hasDigest()) {
				sb.append("|" + register.encode());
			}
		}
		String s = sb.toString();
		if(!s.isEmpty()) {
			s = s.substring(1);
		}
		return s;
	}
	
	/**
	 * Inverse of encodeRegisters; an empty string yields an empty list because its single part
	 * fails to parse.
	 */
	private static List<Register> decodeRegisters(String encoded) {
		List<Register> registerList = new ArrayList<>();
		String[] parts = encoded.split("\\|");
		for(String part : parts) {
			Register register = new Register(part);
			if(register.hasDigest()) {
				registerList.add(register);
			}
		}
		return registerList;
	}
	
	/**
	 * Pairs registers by PCR number, and uses that number when querying old logs. A missing side
	 * becomes an empty-digest register, so it differs unless the other side has no digest either.
	 */
	private static String compareRegisters(Host host, HostTpmAttestationReport report, List<Register> oldRegisterList, List<Register> newRegisterList, TNSession session) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// Collects each PCR number once, old ones first and then new ones, so the output follows
		// that order.
		List<Integer> indexList = new ArrayList<>();
		for(Register register : oldRegisterList) {
			if(!indexList.contains(register.getIndex())) {
				indexList.add(register.getIndex());
			}
		}
		for(Register register : newRegisterList) {
			if(!indexList.contains(register.getIndex())) {
				indexList.add(register.getIndex());
			}
		}
		for(int n : indexList) {

			Register oldRegister = findRegister(oldRegisterList, n);

			Register newRegister = findRegister(newRegisterList, n);

			// Compares the boxed byte lists element by element; a register missing on one side has
			// an empty list.
			if(!ObjectUtils.equals(oldRegister.getDigest(), newRegister.getDigest())) {

				String oldString = oldRegister.printDigest();
				String newString = newRegister.printDigest();

				Criteria criteria = new Criteria();
				criteria.where("HostID", host.getHostID());
				criteria.where("PcrIndex", n);
				criteria.orderBy("LogIndex", Types.Type.INTEGER, true);
				// Previous entries for this PCR in their stored order; they are still present
				// because the delete in updateTPMRegisters runs after this method.
				List<TpmLog> oldLog = TpmLogPeer.doSelect(criteria, session);

				// New entries filtered to this PCR; their LogIndex restarts at 0, unlike the
				// stored rows, but only order and field matching are used.
				List<TpmLog> newLog = getLogEntries(report.getTpmEvents(), host.getHostID(), n, session);
				
				String logDelta = getLogDelta(oldLog, newLog, session);
				// A changed register contributes a line only when its event log shows a
				// difference.
				if(!logDelta.isEmpty()) {
					sb.append(oneRegister.format(session.getLocale(), n, oldString, newString, logDelta) + "\n");
				}
			}
		}
		return sb.toString();
	}
	
	private static Register findRegister(List<Register> registerList, int index) {
		for(Register register : registerList) {
			if(register.getIndex() == index) {
				return register;
			}
		}
		return new Register(index);
	}

	// a requestedIndex of -1 selects the entries of every PCR
	private static List<TpmLog> getLogEntries(HostTpmEventLogEntry[] entryList, Integer hostID, int requestedIndex, TNSession session) {
		List<TpmLog> resultList = new ArrayList<>();
		int index = 0;
		for(HostTpmEventLogEntry entry : entryList) {
			if(requestedIndex != -1 && entry.getPcrIndex() != requestedIndex) {
				continue;
			}
			HostTpmEventDetails d = entry.getEventDetails();
			TpmLog log = new TpmLog();
			log.setHostID(hostID);
			log.setLogIndex(index++);
			log.setPcrIndex(entry.getPcrIndex());
			log.setLogClass(d.getClass().getSimpleName());
			StringBuilder sb = new StringBuilder();
			// The data hash becomes uppercase hex pairs separated by single spaces, the same form
			// that getLogDelta compares.
			for(Byte b : d.getDataHash()) {
				if(sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(String.format("%02X", b));
			}
			log.setDataHash(sb.toString());
			// Only software component events set a component name; subclasses not listed here get
			// neither a name nor details.
			if(d instanceof HostTpmSoftwareComponentEventDetails) {
				HostTpmSoftwareComponentEventDetails details = (HostTpmSoftwareComponentEventDetails)d;
				log.setComponentName(details.getComponentName());
				log.setDetails(detailsSoftwareComponent.format(session.getLocale(), details.getVibName(), details.getVibVendor(), details.getVibVersion()));
			}
			else if(d instanceof HostTpmOptionEventDetails) {
				HostTpmOptionEventDetails details = (HostTpmOptionEventDetails)d;
				log.setDetails(detailsOption.format(session.getLocale(), details.getBootOptions(), details.getOptionsFileName()));
			}
			else if(d instanceof HostTpmCommandEventDetails) {
				HostTpmCommandEventDetails details = (HostTpmCommandEventDetails)d;
				log.setDetails(detailsCommand.format(session.getLocale(), details.getCommandLine()));
			}
			else if(d instanceof HostTpmBootSecurityOptionEventDetails) {
				HostTpmBootSecurityOptionEventDetails details = (HostTpmBootSecurityOptionEventDetails)d;
				log.setDetails(detailsBootSecurityOption.format(session.getLocale(), details.getBootSecurityOption()));
			}
			resultList.add(log);
		}
		return resultList;
	}
		
	/**
	 * Returns nothing when either side has no entries. Otherwise each new entry is matched to old
	 * entries with the same host, PCR, class and component name: an equal hash means unchanged, a
	 * candidate without an equal hash is reported as changed against the first candidate, and no
	 * candidate means added. Old entries with no candidate in the new list are reported as
	 * deleted.
	 */
	private static String getLogDelta(List<TpmLog> oldList, List<TpmLog> newList, TNSession session) {
		
		if(oldList.isEmpty()) {
			return "";
		}
		if(newList.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		for(TpmLog newLog : newList) {

			// Entries for these two component names are left out of the delta in both directions.
			if(newLog.getComponentName().equals("state.tgz") || newLog.getComponentName().equals("imgdb.tgz")) {
				continue;
			}
			log.trace("newLog = " + newLog);
			
			List<TpmLog> matchList = findPotentialMatches(newLog, oldList);
			log.trace("potentialMatchList size = " + matchList.size());
			
			TpmLog matchLog = null;
			for(TpmLog candidate : matchList) {
				log.trace("potentialMatch = " + candidate);
				// Only whether some candidate has an equal hash matters; which one ends up in
				// matchLog does not.
				if(ObjectUtils.equals(candidate.getDataHash(), newLog.getDataHash())) {
					matchLog = candidate;
				}
			}
			log.trace("match = " + matchLog);

			if(matchLog != null) continue;
			
			if(!matchList.isEmpty()) {
				TpmLog oldLog = matchList.get(0);
				log.trace("oldLog = " + oldLog);
				// Entries without a component name use the shorter format without the name.
				if(oldLog.getComponentName().isEmpty()) {
					String oldString = eventLogOneEntry.format(session.getLocale(), oldLog.getDetails(), oldLog.getDataHash());
					String newString = eventLogOneEntry.format(session.getLocale(), newLog.getDetails(), newLog.getDataHash());
					sb.append("    " + eventLogChanged.format(session.getLocale(), oldLog.getLogClass(), oldString, newString) + "\n");
				}
				else {
					String oldString = eventLogOneComponent.format(session.getLocale(), oldLog.getComponentName(), oldLog.getDetails(), oldLog.getDataHash());
					String newString = eventLogOneComponent.format(session.getLocale(), newLog.getComponentName(), newLog.getDetails(), newLog.getDataHash());
					sb.append("    " + eventLogChanged.format(session.getLocale(), oldLog.getLogClass(), oldString, newString) + "\n");
				}
			}
			else {
				if(newLog.getComponentName().isEmpty()) {
					String newString = eventLogOneEntry.format(session.getLocale(), newLog.getDetails(), newLog.getDataHash());
					sb.append("    " + eventLogAdded.format(session.getLocale(), newLog.getLogClass(), newString) + "\n");
				}
				else {
					String newString = eventLogOneComponent.format(session.getLocale(), newLog.getComponentName(), newLog.getDetails(), newLog.getDataHash());
					sb.append("    " + eventLogAdded.format(session.getLocale(), newLog.getLogClass(), newString) + "\n");
				}
			}
		}
		
		// The second pass only finds old entries with no candidate at all; changed ones were
		// already reported in the first pass.
		for(TpmLog oldLog : oldList) {

			if(oldLog.getComponentName().equals("state.tgz") || oldLog.getComponentName().equals("imgdb.tgz")) {
				continue;
			}
			log.trace("oldLog = " + oldLog);

			List<TpmLog> matchList = findPotentialMatches(oldLog, newList);
			log.trace("potentialMatchList size = " + matchList.size());
			
			if(!matchList.isEmpty()) continue;
			
			if(oldLog.getComponentName().isEmpty()) {
				String oldString = eventLogOneEntry.format(session.getLocale(), oldLog.getDetails(), oldLog.getDataHash());
				sb.append("    " + eventLogDeleted.format(session.getLocale(), oldLog.getLogClass(), oldString) + "\n");
			}
			else {
				String oldString = eventLogOneComponent.format(session.getLocale(), oldLog.getComponentName(), oldLog.getDetails(), oldLog.getDataHash());
				sb.append("    " + eventLogDeleted.format(session.getLocale(), oldLog.getLogClass(), oldString) + "\n");
			}
		}
		
		return sb.toString();
	}

	private static List<TpmLog> findPotentialMatches(TpmLog newLog, List<TpmLog> oldList) {
		List<TpmLog> resultList = new ArrayList<>();
		for(TpmLog oldLog : oldList) {
			if(findPotentialMatch(newLog, oldLog)) {
				resultList.add(oldLog);
			}
		}
		return resultList;
	}
	
	/**
	 * ObjectUtils.equals treats two nulls as equal, so entries that both lack a component name can
	 * match.
	 */
	private static boolean findPotentialMatch(TpmLog newLog, TpmLog oldLog) {
		if(newLog == null) return false;
		if(oldLog == null) return false;
		if(!ObjectUtils.equals(newLog.getHostID(), oldLog.getHostID())) return false;
		if(!ObjectUtils.equals(newLog.getPcrIndex(), oldLog.getPcrIndex())) return false;
		if(!ObjectUtils.equals(newLog.getLogClass(), oldLog.getLogClass())) return false;
		if(!ObjectUtils.equals(newLog.getComponentName(), oldLog.getComponentName())) return false;
		return true;
	}
}
