/*
 * Holds a scan result that Jackson reads from JSON: the top-level Scan carries the id, link, name,
 * status and the source named by registry, repository and tag, and nests Details, Findings,
 * Vulnerabilities, Count, Scanners and ScannersResult for per-scanner outcomes and severity
 * counts. Every property is WRITE_ONLY, so Jackson fills the private fields when parsing but
 * leaves them out when a Scan is serialized. The classes have no setters or constructors, so the
 * fields are only set by deserialization, for example when WebhookEvent parses the scan embedded
 * in a webhook payload.
 */
package com.pelsavio.ds.api.base.smartcheck.objects;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * No ignoreUnknown setting is declared here, unlike WebhookEvent, so whether an unexpected JSON
 * key fails the parse depends on the ObjectMapper's FAIL_ON_UNKNOWN_PROPERTIES setting, which
 * Jackson turns on by default.
 */
public class Scan {

	/**
	 * WRITE_ONLY means the key is accepted from JSON but omitted from serialized output; every
	 * property in this file uses it.
	 */
	@JsonProperty(value = "id", access = JsonProperty.Access.WRITE_ONLY)
	private String id;

	@JsonProperty(value = "href", access = JsonProperty.Access.WRITE_ONLY)
	private String href;

	@JsonProperty(value = "name", access = JsonProperty.Access.WRITE_ONLY)
	private String name;

	@JsonProperty(value = "status", access = JsonProperty.Access.WRITE_ONLY)
	private ScanStatus status;

	@JsonProperty(value = "source", access = JsonProperty.Access.WRITE_ONLY)
	private Source source;

	@JsonProperty(value = "details", access = JsonProperty.Access.WRITE_ONLY)
	private Details details;

	/**
	 * Read from the top-level findings key, separate from Details.findings; both share the
	 * Findings type and either stays null when its key is absent.
	 */
	@JsonProperty(value = "findings", access = JsonProperty.Access.WRITE_ONLY)
	private Findings findings;

	public enum ScanStatus {
		@JsonProperty("pending")
		PENDING("pending"),
		@JsonProperty("in-progress")
		INPROGRESS("in-progress"),
		@JsonProperty("completed-with-findings")
		COMPLETED_WITH_FINDINGS("completed-with-findings"),
		@JsonProperty("completed-no-findings")
		COMPLETED_NO_FINDINGS("completed-no-findings"),
		@JsonProperty("failed")
		FAILED("failed");


		private final String value;

		ScanStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}


	}

	public String getId() {
		return id;
	}

	public String getHref() {
		return href;
	}

	public String getName() {
		return name;
	}

	public ScanStatus getStatus() {
		return status;
	}

	public Source getSource() {
		return source;
	}

	public Details getDetails() {
		return details;
	}

	public Findings getFindings() {
		return findings;
	}

	public static class Source {

		@JsonProperty(value = "registry", access = JsonProperty.Access.WRITE_ONLY)
		private String registry;

		@JsonProperty(value = "repository", access = JsonProperty.Access.WRITE_ONLY)
		private String repository;

		@JsonProperty(value = "tag", access = JsonProperty.Access.WRITE_ONLY)
		private String tag;

		@JsonProperty(value = "type", access = JsonProperty.Access.WRITE_ONLY)
		private String type;

		/**
		 * Boxed Boolean, so an absent key leaves null rather than false; check for null before
		 * unboxing.
		 */
		@JsonProperty(value = "insecureSkipVerify", access = JsonProperty.Access.WRITE_ONLY)
		private Boolean insecureSkipVerify;

		public String getRegistry() {
			return registry;
		}

		public String getRepository() {
			return repository;
		}

		public String getTag() {
			return tag;
		}

		public String getType() {
			return type;
		}

		public Boolean getInsecureSkipVerify() {
			return insecureSkipVerify;
		}
	}

	public static class Details {

		/**
		 * The pattern needs whole seconds followed by a zone written as Z or a numeric offset; a
		 * timestamp with fractional seconds does not match and fails the parse.
		 */
		@JsonProperty(value = "completed", access = JsonProperty.Access.WRITE_ONLY)
		@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
		private Date completed;

		@JsonProperty(value = "digest", access = JsonProperty.Access.WRITE_ONLY)
		private String digest;

		@JsonProperty(value = "findings", access = JsonProperty.Access.WRITE_ONLY)
		private Findings findings;

		public Date getCompleted() {
			return completed;
		}

		public String getDigest() {
			return digest;
		}

		public Findings getFindings() {
			return findings;
		}
	}

	public static class Findings {
		@JsonProperty(value = "scanners", access = JsonProperty.Access.WRITE_ONLY)
		private Scanners scanners;

		@JsonProperty(value = "vulnerabilities", access = JsonProperty.Access.WRITE_ONLY)
		private Vulnerabilities vulnerabilities;

		/**
		 * A plain count, unlike Scanners.malware, which holds that scanner's status and dates.
		 */
		@JsonProperty(value = "malware", access = JsonProperty.Access.WRITE_ONLY)
		private Integer malware;

		public Scanners getScanners() {
			return scanners;
		}

		public Vulnerabilities getVulnerabilities() {
			return vulnerabilities;
		}

		public Integer getMalware() {
			return malware;
		}
	}

	public static class Vulnerabilities {
		@JsonProperty(value = "total", access = JsonProperty.Access.WRITE_ONLY)
		private Count total;

		@JsonProperty(value = "unresolved", access = JsonProperty.Access.WRITE_ONLY)
		private Count unresolved;

		public Count getTotal() {
			return total;
		}

		public Count getUnresolved() {
			return unresolved;
		}
	}

	/**
	 * Each severity is a boxed Integer that stays null when its key is missing, so sums or
	 * comparisons must check for null before unboxing.
	 */
	public static class Count {
		@JsonProperty(value = "high", access = JsonProperty.Access.WRITE_ONLY)
		private Integer high;

		@JsonProperty(value = "medium", access = JsonProperty.Access.WRITE_ONLY)
		private Integer medium;

		@JsonProperty(value = "low", access = JsonProperty.Access.WRITE_ONLY)
		private Integer low;

		@JsonProperty(value = "negligible", access = JsonProperty.Access.WRITE_ONLY)
		private Integer negligible;

		@JsonProperty(value = "unknown", access = JsonProperty.Access.WRITE_ONLY)
		private Integer unknown;

		@JsonProperty(value = "critical", access = JsonProperty.Access.WRITE_ONLY)
		private Integer critical;

		@JsonProperty(value = "defcon1", access = JsonProperty.Access.WRITE_ONLY)
		private Integer defcon1;

		public Integer getHigh() {
			return high;
		}

		public Integer getMedium() {
			return medium;
		}

		public Integer getLow() {
			return low;
		}

		public Integer getNegligible() {
			return negligible;
		}

		public Integer getUnknown() {
			return unknown;
		}

		public Integer getCritical() {
			return critical;
		}

		public Integer getDefcon1() {
			return defcon1;
		}
	}

	public static class Scanners {

		@JsonProperty(value = "malware", access = JsonProperty.Access.WRITE_ONLY)
		private ScannersResult malware;

		@JsonProperty(value = "vulnerabilities", access = JsonProperty.Access.WRITE_ONLY)
		private ScannersResult vulnerabilities;

		public ScannersResult getMalware() {
			return malware;
		}

		public ScannersResult getVulnerabilities() {
			return vulnerabilities;
		}
	}

	public static class ScannersResult {
		@JsonProperty(value = "status", access = JsonProperty.Access.WRITE_ONLY)
		private ResultStatus status;

		/**
		 * Uses the same pattern as Details.completed, so it needs the same whole-second,
		 * zone-suffixed form.
		 */
		@JsonProperty(value = "date", access = JsonProperty.Access.WRITE_ONLY)
		@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
		private Date date;

		@JsonProperty(value = "updated", access = JsonProperty.Access.WRITE_ONLY)
		@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
		private Date updated;

		public enum ResultStatus {
			@JsonProperty("ok")
			OK("ok"),
			@JsonProperty("unavailable")
			UNAVAILABLE("unavailable");

			private final String value;

			ResultStatus(String value) {
				this.value = value;
			}

			public String getValue() {
				return value;
			}
		}

		public ResultStatus getStatus() {
			return status;
		}

		public Date getDate() {
			return date;
		}

		public Date getUpdated() {
			return updated;
		}
	}
}
