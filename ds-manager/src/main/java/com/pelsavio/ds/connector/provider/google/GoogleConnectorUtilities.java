/*
 * Static helpers for a Google Cloud connector that turn resource URLs and names returned by Google
 * APIs into plain values, map failures to ConnectorException codes, and check label, tag and
 * project ID formats. Machine type, zone and project number are pulled out of URLs by precompiled
 * regexes, and custom machine names are parsed for their two numbers. Operating system detection
 * runs in two passes: an exact pass that matches license URLs by image project segment and builds
 * a name with a version, then a fuzzy keyword pass used only when the exact pass finds nothing.
 * Error mapping tests HTTP status, exception type and message text in a fixed order, and the first
 * matching rule wins. No mutable state is shared, since every helper is static and creates its own
 * matchers and formatters.
 */
package com.pelsavio.ds.connector.provider.google;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.cloudresourcemanager.model.Project;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;

public class GoogleConnectorUtilities {

	protected static final Log log = LogFactory.getLog(GoogleConnectorUtilities.class);

	/**
	 * Reason codes and message fragments that the error helpers below compare against Google error
	 * details or response bodies, always ignoring case.
	 */
	protected static final String ERROR_ACCESS_NOT_CONFIGURED = "accessNotConfigured";
	protected static final String ERROR_MSG_INVALID_JWT_SIGNATURE = "Invalid JWT Signature";
	protected static final String ERROR_MSG_ROBOT_IS_DISABLED = "Robot is disabled";
	protected static final String ERROR_MSG_SERVICE_ACCT_INVALID = "Not a valid email or user ID.";
	protected static final String ERROR_INVALID_GRANT = "invalid_grant";
	protected static final String ERROR_NOT_FOUND = "notFound";

	/**
	 * Display names that OS detection returns as they are, or uses as the prefix before a version
	 * is appended.
	 */
	protected static final String OS_MICROSOFT_WINDOWS = "Microsoft Windows";
	protected static final String OS_UBUNTU = "Ubuntu Linux";
	protected static final String OS_CENT_OS = "CentOS";
	protected static final String OS_OPEN_SUSE = "Open SUSE";
	protected static final String OS_CORE_OS = "CoreOS";
	protected static final String OS_RED_HAT_ENTERPRISE = "Red Hat Enterprise";
	protected static final String OS_SUSE_ENTERPRISE = "SUSE Enterprise Server";
	protected static final String OS_DEBIAN = "Debian";
	protected static final String OS_FREE_BSD_UNIX = "FreeBSD Unix";
	protected static final String OS_ALMALINUX = "AlmaLinux";
	protected static final String OS_ROCKYLINUX = "Rocky Linux";

	/**
	 * Milliseconds plus an ISO offset; XXX accepts both a literal Z and forms like +01:00.
	 */
	private static final String PATTERN_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/**
	 * Group 1 is the machine type name after /machineTypes/; the optional tail lets the URL go on
	 * with a slash or query part, which is dropped, e.g. .../machineTypes/custom-4-8192/x gives
	 * custom-4-8192.
	 */
	private static final Pattern PATTERN_MACHINE_TYPE_URL = Pattern.compile(".+/machineTypes/([0-9a-zA-Z-]+)([/?].*)*");
	/**
	 * Matches any name containing custom-<digits>-<digits>; group 1 feeds getCustomCpuCount and
	 * group 2 getCustomMemorySize. The greedy leading .* means the last custom- occurrence is the
	 * one captured.
	 */
	private static final Pattern PATTERN_MACHINE_CPU_MEMORY = Pattern.compile(".*custom-([0-9]+)-([0-9]+).*");

	/**
	 * A slash must follow the number, so a path that ends right after projects/123 does not match.
	 */
	private static final Pattern PATTERN_PROJECT_NUMBER_FROM_PATH = Pattern.compile(".*projects/([0-9]+)/.*");

	/**
	 * Used with matches(), so the zone must be the final segment; a trailing slash or query makes
	 * getZoneName return null.
	 */
	private static final Pattern PATTERN_ZONE_ID = Pattern.compile(".*zones/([0-9a-zA-Z-]+)");

	/**
	 * Each exact OS pattern keys on an image project segment followed later by /licenses/; group 1
	 * is the license name that the matching format method parses for a version.
	 */
	private static final Pattern PATTERN_OS_WINDOWS_URL = Pattern.compile(".+/windows-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_DEBIAN = Pattern.compile(".+/debian-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_CENTOS = Pattern.compile(".+/centos-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_COREOS = Pattern.compile(".+/coreos-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_UBUNTU = Pattern.compile(".+/ubuntu-os-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_UBUNTU_GKE = Pattern.compile(".+/ubuntu-os-gke-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_CONTAINER_OPTIMIZED = Pattern.compile(".+/cos-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_RHEL = Pattern.compile(".+/rhel-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_RHEL_SAP = Pattern.compile(".+/rhel-sap-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_SUSE = Pattern.compile(".+/suse-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_SUSE_SAP = Pattern.compile(".+/suse-sap-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_OPEN_SUSE = Pattern.compile(".+/opensuse-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_FREE_BSD = Pattern.compile(".+/freebsd-org-cloud-dev/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_ALMALINUX = Pattern.compile(".+/almalinux-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");
	private static final Pattern PATTERN_OS_ROCKYLINUX = Pattern.compile(".+/rocky-linux-cloud/.+/licenses/([0-9a-zA-Z-]+)([/?].*)*");

	/**
	 * Checked through isPatternMatched, which uses find(), so an ID that merely contains sys- and
	 * 26 digits also counts.
	 */
	private static final Pattern PATTERN_AUTO_GENERATED_PROJECT_ID = Pattern.compile("sys-[0-9]{26}");

	/**
	 * Fuzzy patterns are case-sensitive lowercase keywords and need at least one character on each
	 * side, so a keyword at the very start or end of the URL does not match.
	 */
	private static final Pattern PATTERN_OS_FUZZY_WINDOWS = Pattern.compile(".+windows.+");
	private static final Pattern PATTERN_OS_FUZZY_DEBIAN = Pattern.compile(".+debian.+");
	private static final Pattern PATTERN_OS_FUZZY_CENTOS = Pattern.compile(".+centos.+");
	private static final Pattern PATTERN_OS_FUZZY_COREOS = Pattern.compile(".+coreos.+");
	private static final Pattern PATTERN_OS_FUZZY_UBUNTU = Pattern.compile(".+ubuntu.+");
	private static final Pattern PATTERN_OS_FUZZY_REDHAT = Pattern.compile(".+rhel.+");
	private static final Pattern PATTERN_OS_FUZZY_SUSE = Pattern.compile(".+suse.+");
	private static final Pattern PATTERN_OS_FUZZY_FREEBSD= Pattern.compile(".+freebsd.+");
	private static final Pattern PATTERN_OS_FUZZY_ALMALINUX= Pattern.compile(".+almalinux.+");
	private static final Pattern PATTERN_OS_FUZZY_ROCKYLINUX= Pattern.compile(".+rocky.+");

	/**
	 * Anchored with ^ and $, so even under find() the whole key must conform; uppercase letters
	 * fail and no length limit is applied.
	 */
	private static final Pattern PATTERN_VALID_GCP_LABEL_KEY = Pattern.compile("^[\\p{Ll}\\p{Lo}][\\p{Ll}\\p{Lo}\\d\\-\\_]*$");
	/**
	 * Also anchored, so a value with any uppercase letter or other symbol fails the whole check.
	 */
	private static final Pattern PATTERN_VALID_GCP_LABEL_VALUE = Pattern.compile("^[\\p{Ll}\\p{Lo}\\d\\-\\_]*$");

	/**
	 * One to 63 characters starting with a lowercase ASCII letter; longer tags must end with a
	 * letter or digit, so web-1 and a pass while web- and 1web fail.
	 */
	private static final Pattern PATTERN_VALID_GCP_TAG = Pattern.compile("^[a-z]([-a-z0-9]{0,61}[a-z0-9])?$");

	/**
	 * Returns null for blank input or a URL with no /machineTypes/ segment; the input is trimmed
	 * before matching.
	 */
	public static String getMachineTypeNameFromURL(final String machineTypeURL) {
		if (StringUtils.isBlank(machineTypeURL)) {
			return null;
		}

		Matcher matcher = PATTERN_MACHINE_TYPE_URL.matcher(machineTypeURL.trim());
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * For custom-4-8192 this returns 4; a name without a custom-N-M part gives null.
	 */
	public static Integer getCustomCpuCount(final String machineTypeName) {
		return getMachineTypeInformation(machineTypeName, 1);
	}

	/**
	 * Same parse as getCustomCpuCount but reads the second number, e.g. 8192 for custom-4-8192.
	 */
	public static Integer getCustomMemorySize(final String machineTypeName) {
		return getMachineTypeInformation(machineTypeName, 2);
	}

	/**
	 * group picks which captured number to return. A digit run beyond the int range makes
	 * Integer.valueOf throw NumberFormatException instead of returning null.
	 */
	private static Integer getMachineTypeInformation(final String machineTypeName, int group) {
		if (StringUtils.isBlank(machineTypeName)) {
			return null;
		}
		Matcher matcher = PATTERN_MACHINE_CPU_MEMORY.matcher(machineTypeName.trim());

		if (matcher.matches()) {
			String value = matcher.group(group);
			return Integer.valueOf(value);
		}
		return null;
	}

	/**
	 * True exactly when the custom count getters would return numbers, since all three use the
	 * same pattern on the trimmed name.
	 */
	public static boolean isCustomMachineType(final String machineTypeName) {
		if (StringUtils.isBlank(machineTypeName)) {
			return false;
		}

		Matcher matcher = PATTERN_MACHINE_CPU_MEMORY.matcher(machineTypeName.trim());
		return matcher.matches();
	}

	/**
	 * Detect operating system by license URLs
	 */
	public static String getOperatingSystem(final List<String> licenseURLs) {
		// A null list gives null, while an empty list or one with no recognizable URL gives an
		// empty string.
		if (licenseURLs == null) {
			return null;
		}
		// Starts empty so any non-null result is longer and replaces it; among several matches the
		// longest name wins, so a name with a version beats the bare name, and ties keep the
		// earlier URL.
		String selectedResult = "";
		for (String url : licenseURLs) {
			// Null here means the URL was blank or matched no exact pattern.
			String result = getOperatingSystem(url);
			if (result != null && result.length() > selectedResult.length()) {
				selectedResult = result;
			}
		}
		
		//trying fuzzy match: if matched nothing using exactly match, then try partially match from lower case
		if (StringUtils.isBlank(selectedResult)) {
			// Unlike the exact pass, the fuzzy pass keeps the first URL in list order that yields
			// a name.
			for (String url : licenseURLs) {
				selectedResult = getOperatingSystemFuzzy(url);
				if (StringUtils.isNotEmpty(selectedResult)) {
					break;
				}
			}
		}
		
		// The fuzzy loop can leave selectedResult null; isEmpty treats null and empty alike, and
		// an empty list also ends up here.
		if (StringUtils.isEmpty(selectedResult)) {
			if (log.isDebugEnabled()) {
				log.debug("Could not matches OS from URLs:" + StringUtils.join(licenseURLs.toArray(), ","));
			}
			return "";
		}
		return selectedResult;
	}
	
	/**
	 * Detect operating system from one license URL
	 */
	public static String getOperatingSystem(final String licenseURL) {
		// Patterns are tried in a fixed order and the first match returns; blank input or no match
		// gives null.
		if (StringUtils.isBlank(licenseURL)) {
			return null;
		}
		// One builder per call, handed to the chosen format method, which appends the OS name and
		// then an optional version.
		StringBuilder sb = new StringBuilder();

		Matcher matcher = PATTERN_OS_WINDOWS_URL.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatWindowsStr(sb, matcher);
		}

		matcher = PATTERN_OS_UBUNTU.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatUbuntuStr(sb, matcher);
		}

		matcher = PATTERN_OS_UBUNTU_GKE.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatUbuntuGkeStr(sb, matcher);
		}

		matcher = PATTERN_OS_DEBIAN.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatDebianStr(sb, matcher);
		}

		matcher = PATTERN_OS_CENTOS.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatCentosStr(sb, matcher);
		}

		matcher = PATTERN_OS_CONTAINER_OPTIMIZED.matcher(licenseURL.trim());
		if (matcher.matches()) {
			// Fixed name with no version; the license name in group 1 is not read.
			sb.append("Google Container-Optimized OS");
			return sb.toString();
		}

		matcher = PATTERN_OS_SUSE.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatSuseStr(sb, matcher);
		}

		matcher = PATTERN_OS_COREOS.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatCoreosStr(sb, matcher);
		}

		matcher = PATTERN_OS_RHEL.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatRhelStr(sb, matcher);
		}

		matcher = PATTERN_OS_RHEL_SAP.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatRhelSapStr(sb, matcher);
		}

		matcher = PATTERN_OS_OPEN_SUSE.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatOpenSuseStr(sb, matcher);
		}

		matcher = PATTERN_OS_SUSE_SAP.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatSuseSapStr(sb, matcher);
		}

		matcher = PATTERN_OS_FREE_BSD.matcher(licenseURL.trim());
		if (matcher.matches()) {
			// Returned without parsing any version from the license name.
			return OS_FREE_BSD_UNIX;
		}

		matcher = PATTERN_OS_ALMALINUX.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatAlmaLinuxStr(sb, matcher);
		}

		matcher = PATTERN_OS_ROCKYLINUX.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return formatRockyLinuxStr(sb, matcher);
		}

		return null;
	}

	/**
	 * Appends the SUSE enterprise name, then the one- or two-digit version from a license named
	 * sles-sap-N, e.g. sles-sap-12-byos gives " 12"; any other license name leaves the bare name.
	 */
	private static String formatSuseSapStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_SUSE_ENTERPRISE);

		// SUSE Enterprise Server
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("sles-sap-([0-9]{1,2})(-.+)*");

		// Reassigning the parameter is local, so the caller's URL matcher is unchanged; the same
		// holds in every format method below.
		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * The version sits before -sap, e.g. rhel-8-sap-ha gives " 8".
	 */
	private static String formatRhelSapStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_RED_HAT_ENTERPRISE);
		// Red Hat Enterprise
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("rhel-([0-9]{1,2})-sap(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * For rhel-9-byos this appends " 9"; three or more leading digits fail the {1,2} bound and
	 * leave just the name.
	 */
	private static String formatRhelStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_RED_HAT_ENTERPRISE);
		// Red Hat Enterprise
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("rhel-([0-9]{1,2})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * The version token may be letters or digits up to 20 chars, e.g. coreos-stable gives "
	 * stable".
	 */
	private static String formatCoreosStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_CORE_OS);
		// CoreOS
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("coreos-([0-9a-zA-Z]{1,20})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * For sles-12-sp5 the pattern captures 12 and the -sp5 tail is ignored.
	 */
	private static String formatSuseStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_SUSE_ENTERPRISE);
		// SUSE Enterprise Server
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("sles-([0-9]{1,2})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * Both patterns are tried on the same license name: opensuse-42-x appends " 42" and
	 * opensuse-leap-15 appends " 15 Leap"; the first needs digits right after opensuse-, so a leap
	 * name matches only the second.
	 */
	private static String formatOpenSuseStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_OPEN_SUSE);
		// Open SUSE
		Pattern pattern;
		String osStr = matcher.group(1);
		pattern = Pattern.compile("opensuse-([0-9]{1,2})(-.+)*");
		Pattern pattern2 = Pattern.compile("opensuse-leap-([0-9]{1,3})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}

		matcher = pattern2.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1) + " " + "Leap");
		}
		return sb.toString();
	}

	/**
	 * For almalinux-9-x the captured token is 9, appended after a space.
	 */
	private static String formatAlmaLinuxStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_ALMALINUX);
		// AlmaLinux
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("almalinux-([0-9a-zA-Z]{1,20})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * For rocky-linux-8-x the captured token is 8, appended after a space.
	 */
	private static String formatRockyLinuxStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_ROCKYLINUX);
		// Rocky Linux
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("rocky-linux-([0-9a-zA-Z]{1,20})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * The token may be a word as well as a number, e.g. centos-stream gives " stream".
	 */
	private static String formatCentosStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_CENT_OS);
		// CentOS
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("centos-([0-9a-zA-Z]{1,20})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * For debian-11-x the captured token is 11; anything after the next hyphen is ignored.
	 */
	private static String formatDebianStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_DEBIAN);
		// Debian
		String osStr = matcher.group(1);
		Pattern pattern = Pattern.compile("debian-([0-9a-zA-Z]{1,20})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * Two separate checks: ubuntu-2004-lts appends " 2004" and ubuntu-minimal-2204-lts appends "
	 * 2204"; the first needs digits right after ubuntu-, so at most one of them appends.
	 */
	private static String formatUbuntuStr(StringBuilder sb, Matcher matcher) {
		Pattern pattern;
		sb.append(OS_UBUNTU);

		// Ubuntu Linux
		String osStr = matcher.group(1);
		pattern = Pattern.compile("ubuntu-([0-9]{1,4})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}

		pattern = Pattern.compile("ubuntu-minimal-([0-9]{1,4})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * For ubuntu-gke-1804-x this appends " 1804" after the shared name.
	 */
	private static String formatUbuntuGkeStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_UBUNTU);

		// Ubuntu Linux
		String osStr = matcher.group(1);
		Pattern pattern;

		pattern = Pattern.compile("ubuntu-gke-([0-9]{1,4})(-.+)*");

		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
		}
		return sb.toString();
	}

	/**
	 * Adds " Server" when the license name contains -server-, then a hyphen-prefixed four-digit
	 * number and an optional -rN; windows-server-2012-r2-dc gives the Windows name plus " Server
	 * 2012 R2".
	 */
	private static String formatWindowsStr(StringBuilder sb, Matcher matcher) {
		sb.append(OS_MICROSOFT_WINDOWS);

		String osStr = matcher.group(1);
		if (osStr.contains("-server-")) {
			sb.append(" Server");
		}
		// Greedy .+ backtracks from the end, so the last hyphen-prefixed four-digit run is the one
		// captured.
		Pattern pattern = Pattern.compile(".+-([0-9]{4})(-r([0-9]))*.*");
		matcher = pattern.matcher(osStr);
		if (matcher.matches()) {
			sb.append(" " + matcher.group(1));
			// group(3) is null when no -rN suffix was present, which is the case that skips the R
			// part.
			if (matcher.groupCount() == 3 && matcher.group(3) != null) {
				sb.append(" R" + matcher.group(3));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Fuzzy detect operating system by one license URL
	 */
	public static String getOperatingSystemFuzzy(final String licenseURL) {
		// Returns the first keyword hit in a fixed order, so a URL containing both windows and
		// debian reports OS_MICROSOFT_WINDOWS; a URL containing opensuse also contains suse and
		// maps to OS_SUSE_ENTERPRISE. Blank input gives null.
		if (StringUtils.isBlank(licenseURL)) {
			return null;
		}

		Matcher matcher = PATTERN_OS_FUZZY_WINDOWS.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_MICROSOFT_WINDOWS;
		}

		matcher = PATTERN_OS_FUZZY_DEBIAN.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_DEBIAN;
		}

		matcher = PATTERN_OS_FUZZY_CENTOS.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_CENT_OS;
		}

		matcher = PATTERN_OS_FUZZY_COREOS.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_CORE_OS;
		}

		matcher = PATTERN_OS_FUZZY_UBUNTU.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_UBUNTU;
		}

		matcher = PATTERN_OS_FUZZY_REDHAT.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_RED_HAT_ENTERPRISE;
		}

		matcher = PATTERN_OS_FUZZY_SUSE.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_SUSE_ENTERPRISE;
		}

		matcher = PATTERN_OS_FUZZY_FREEBSD.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_FREE_BSD_UNIX;
		}

		matcher = PATTERN_OS_FUZZY_ALMALINUX.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_ALMALINUX;
		}

		matcher = PATTERN_OS_FUZZY_ROCKYLINUX.matcher(licenseURL.trim());
		if (matcher.matches()) {
			return OS_ROCKYLINUX;
		}

		return null;
	}

	/**
	 * For .../projects/p/zones/zone-a this returns zone-a; blank input or a non-matching URL gives
	 * null.
	 */
	public static String getZoneName(final String zoneURL) {
		if (StringUtils.isBlank(zoneURL)) {
			return null;
		}
		Matcher matcher = PATTERN_ZONE_ID.matcher(zoneURL.trim());
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Null input gives null, and unparseable text is logged at debug level and also gives null.
	 */
	public static Date parseTimestampStr(final String googleTimeStampStr) {
		if (googleTimeStampStr == null) {
			return null;
		}

		// Created per call because SimpleDateFormat keeps mutable state and is not thread-safe.
		// DateFormat.parse(String) may stop before the end, so trailing text after a valid prefix
		// is ignored.
		SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN_TIMESTAMP);

		try {
			return dateFormat.parse(googleTimeStampStr);
		} catch (ParseException e) {
			log.debug("Could not parse the timestamp : " + googleTimeStampStr + " using pattern : " + PATTERN_TIMESTAMP);
		}
		return null;
	}

	/**
	 * True for a 403 whose error details include an entry with reason accessNotConfigured,
	 * ignoring case.
	 */
	protected static boolean isAPINotEnabledError(GoogleJsonResponseException googleException) {
		return matchErrorCode(googleException, HttpStatus.SC_FORBIDDEN,
				error -> ERROR_ACCESS_NOT_CONFIGURED.equalsIgnoreCase(error.getReason()));
	}

	/**
	 * reasonCode must be non-null, since equalsIgnoreCase is called on it for each error entry.
	 */
	protected static boolean matchErrorCode(GoogleJsonResponseException googleException, int statusCode,
			final String reasonCode) {
		return matchErrorCode(googleException, statusCode,
				error -> reasonCode.equalsIgnoreCase(error.getReason()));
	}

	/**
	 * True on the first error entry the predicate accepts; a null exception, a different status,
	 * or missing details or error list all give false.
	 */
	protected static boolean matchErrorCode(GoogleJsonResponseException googleException, int statusCode,
			Predicate<GoogleJsonError.ErrorInfo> lambda) {
		if (googleException != null) {
			// Check Error Reason
			if (googleException.getStatusCode() == statusCode && googleException.getDetails() != null) {
				List<GoogleJsonError.ErrorInfo> errors = googleException.getDetails().getErrors();
				if (errors != null) {
					for (GoogleJsonError.ErrorInfo error : errors) {
						if (lambda.test(error)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Chooses the status and body to classify: the JSON exception's own, else those of an
	 * HttpResponseException that is the direct cause, else 0 and the throwable's message. cause
	 * must be non-null.
	 */
	public static ConnectorException generateConnectorException(Throwable cause) {
		if (cause instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException googleException = (GoogleJsonResponseException) cause;
			return generateConnectorException(googleException, googleException.getStatusCode(), googleException.getContent());
		}
		// Only one level of cause is inspected; deeper nesting falls through to code 0.
		if (cause.getCause() instanceof HttpResponseException) {
			HttpResponseException httpResponseException = (HttpResponseException) cause.getCause();
			// The wrapped exception, not the outer one, is passed on as cause, so the type checks
			// that follow see an HttpResponseException.
			return generateConnectorException(httpResponseException, httpResponseException.getStatusCode(), httpResponseException.getContent());
		}
		return generateConnectorException(cause, 0, cause.getMessage());
	}

	/**
	 * Rules run in order and the first hit wins: any 403 becomes GOOGLE_API_FORBIDDEN whatever the
	 * type, then a JSON 404 not-found, then any other JSON exception becomes GOOGLE_API_ERROR, so
	 * the 400 invalid_grant checks only reach a plain HttpResponseException.
	 */
	public static ConnectorException generateConnectorException(final Throwable cause, final int code, final String message) {
		if (code == HttpStatus.SC_FORBIDDEN) {
			return new ConnectorException(message, cause, GoogleConnectorExceptionErrorCode.GOOGLE_API_FORBIDDEN);
		}
		if (isResourceNotFound(cause, code, message)) {
			return new ConnectorException(message, cause, GoogleConnectorExceptionErrorCode.GOOGLE_RESOURCE_NOT_FOUND);
		}
		if (cause instanceof GoogleJsonResponseException) {
			return new ConnectorException(message, cause, GoogleConnectorExceptionErrorCode.GOOGLE_API_ERROR);
		}
		// The three credential branches pass true as the extra ConnectorException argument, which
		// no other branch does.
		if (isServiceAccountDisabled(cause, code, message)) {
			return new ConnectorException(message, cause, GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_DISABLED, true);
		}
		if (isServiceAccountKeyInvalid(cause, code, message)) {
			return new ConnectorException(message, cause, GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_KEY_INVALID, true);
		}
		if (isServiceAccountInvalid(cause, code, message)) {
			return new ConnectorException(message, cause, GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_INVALID, true);
		}
		// Transport types are checked only after the HTTP rules; IOException comes last among them
		// because SocketTimeoutException, NoHttpResponseException and SSLHandshakeException are
		// its subclasses.
		if (cause instanceof SocketTimeoutException || cause instanceof NoHttpResponseException) {
			return new ConnectorException(message, cause, ConnectorExceptionErrorCode.CONNECTION_TIMEOUT);
		}
		if (cause instanceof SSLHandshakeException) {
			return new ConnectorException(message, cause, ConnectorExceptionErrorCode.SSL_HANDSHAKE_ERROR);
		}
		if (cause instanceof SQLException) {
			return new ConnectorException(message, cause, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
		}
		// An HttpResponseException, itself an IOException, that matched no earlier rule also lands
		// here.
		if (cause instanceof IOException) {
			return new ConnectorException(message, cause, ConnectorExceptionErrorCode.IO_ERROR);
		}
		// An existing ConnectorException is returned as is, keeping its code; anything else
		// becomes UNKNOWN_ERROR.
		return cause instanceof ConnectorException ? (ConnectorException) cause
				: new ConnectorException(message, cause, ConnectorExceptionErrorCode.UNKNOWN_ERROR);
	}

	/**
	 * Each service account check needs an HttpResponseException, status 400 and invalid_grant in
	 * the message; they differ only in the second fragment. containsIgnoreCase returns false for a
	 * null message.
	 */
	public static boolean isServiceAccountDisabled(Throwable e, final int code, final String message) {
		return e instanceof HttpResponseException && HttpStatus.SC_BAD_REQUEST == code
				&& StringUtils.containsIgnoreCase(message, ERROR_INVALID_GRANT)
				&& StringUtils.containsIgnoreCase(message, ERROR_MSG_ROBOT_IS_DISABLED);
	}

	public static boolean isServiceAccountKeyInvalid(Throwable e, final int code, final String message) {
		return e instanceof HttpResponseException && HttpStatus.SC_BAD_REQUEST == code
				&& StringUtils.containsIgnoreCase(message, ERROR_INVALID_GRANT)
				&& StringUtils.containsIgnoreCase(message, ERROR_MSG_INVALID_JWT_SIGNATURE);
	}

	public static boolean isServiceAccountInvalid(Throwable e, final int code, final String message) {
		return e instanceof HttpResponseException && HttpStatus.SC_BAD_REQUEST == code
				&& StringUtils.containsIgnoreCase(message, ERROR_INVALID_GRANT)
				&& StringUtils.containsIgnoreCase(message, ERROR_MSG_SERVICE_ACCT_INVALID);
	}

	/**
	 * Needs the JSON exception type, status 404 and notFound somewhere in the body, ignoring case.
	 */
	public static boolean isResourceNotFound(Throwable e, final int code, final String message) {
		return e instanceof GoogleJsonResponseException && HttpStatus.SC_NOT_FOUND == code
				&& StringUtils.containsIgnoreCase(message, ERROR_NOT_FOUND);
	}

	/**
	 * Writes one line per project as Project <id> : <status> <message>, in the map's iteration
	 * order; entries with a null project, exception, details or message are skipped, and a null or
	 * empty map gives an empty string.
	 */
	public static String formatGoogleResponseExceptionMessages(final Map<Project, GoogleJsonResponseException> exceptionPerProject) {
		if (MapUtils.isEmpty(exceptionPerProject)) {
			return StringUtils.EMPTY;
		}
		// Longer messages are cut to 130 chars and get "...", so a 200-char message shows as 133
		// characters.
		int maxStringLimit = 130;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Project, GoogleJsonResponseException> entry : exceptionPerProject.entrySet()) {
			Project project = entry.getKey();
			GoogleJsonResponseException exception = entry.getValue();
			if (project != null && exception != null && exception.getDetails() != null && exception.getDetails().getMessage() != null) {
				// The newline goes before each entry after the first one written, so skipped
				// entries leave no blank lines and there is no trailing newline.
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append("Project " + project.getProjectId() + " : ");
				sb.append(exception.getStatusCode()).append(" ");
				String message = exception.getDetails().getMessage();
				if (message.length() > maxStringLimit) {
					message = StringUtils.substring(message, 0, maxStringLimit);
					message += "...";
				}
				sb.append(message);
			}

		}
		return sb.toString();
	}

	/**
	 * For projects/123456/zones/z this returns 123456; blank input, no match, or a number too
	 * large for a long, caught as NumberFormatException, gives null.
	 */
	public static Long getProjectNumberFromResourcePath(String resourcePath){
        if(StringUtils.isNotBlank(resourcePath)) {
            Matcher matcher = PATTERN_PROJECT_NUMBER_FROM_PATH.matcher(resourcePath);
            if(matcher.matches() && StringUtils.isNotBlank(matcher.group(1))) {
            	try {
            		return Long.valueOf(matcher.group(1));
            	}catch(NumberFormatException nfe) {
            		return null;
            	}
            }
        }
        return null;
    }

	/**
	 * Uses find(), so an unanchored pattern matches any substring, while anchored ones act as full
	 * matches. A null input throws NullPointerException from matcher().
	 */
	public static boolean isPatternMatched(String input, Pattern p) {
		Matcher m = p.matcher(input);
		return m.find();
	}

	/**
	 * Both key and value must pass; with debug on, each pattern is also evaluated once more just
	 * for the log lines.
	 */
	public static boolean isValidGoogleComputeInstanceLabelFormat(String key, String val) {
		if (log.isDebugEnabled()) {
			log.debug("isValidGoogleComputeInstanceLabelFormat(); - key : " + key + " is valid ? : " + isPatternMatched(key, PATTERN_VALID_GCP_LABEL_KEY));
			log.debug("isValidGoogleComputeInstanceLabelFormat(); - val : " + val + " is valid ? : " + isPatternMatched(val, PATTERN_VALID_GCP_LABEL_VALUE));
		}
		// Key must be Letter (Lowercase letter (including other letters) and
		// Other letter), and can include hyphen, underscore and numeric. Must starts
		// with Letter
		// Value can be empty string, or can include Letter, hyphen, underscore and
		// numeric.
		return isPatternMatched(key, PATTERN_VALID_GCP_LABEL_KEY) && isPatternMatched(val, PATTERN_VALID_GCP_LABEL_VALUE);
	}

	/**
	 * Same debug-then-check flow as the label check, using the anchored tag pattern over the whole
	 * string.
	 */
	public static boolean isValidGoogleComputeInstanceTagFormat(String tag) {
		if (log.isDebugEnabled()) {
			log.debug("isValidGoogleComputeInstanceTagFormat(); - tag : " + tag + " is valid ? : "
					+ isPatternMatched(tag, PATTERN_VALID_GCP_TAG));
		}

		return isPatternMatched(tag, PATTERN_VALID_GCP_TAG);
	}
	
	/**
	 * Blank IDs are rejected first, which also keeps null out of isPatternMatched.
	 */
	public static boolean isAutoGeneratedProjectID(String projectID) {
		if (StringUtils.isBlank(projectID)) {
			return false;
		}
		return isPatternMatched(projectID, PATTERN_AUTO_GENERATED_PROJECT_ID);
	}
}
