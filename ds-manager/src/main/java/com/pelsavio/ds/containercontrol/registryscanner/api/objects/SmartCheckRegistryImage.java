/*
 * Maps one scanned image of a registry from the scanner's JSON. The top-level fields identify the
 * image (id, registry, repository, tag, digest) and give its scan status. The findings field nests
 * the results two levels deep: ImageFindings holds a malware count and a VulnerabilityFindings,
 * which in turn holds total and unresolved ImageFindingCounts. Every class here ignores unknown
 * members, and every field, the counts included, is a boxed or reference type that stays null when
 * the scanner omits it. A reader therefore walks getFindings(), getVulnerabilities(),
 * getUnresolved() and then a severity getter, checking each step for null.
 */
package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image of a registry with the findings of its last scan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartCheckRegistryImage {

    @JsonProperty("id")
    private String id;

    @JsonProperty("registry")
    private String registry;

    @JsonProperty("repository")
    private String repository;

    @JsonProperty("tag")
    private String tag;

    /**
     * Read as plain text. Nothing here checks its format or whether it is present.
     */
    @JsonProperty("digest")
    private String digest;

    /**
     * Status is free text. No set of values is enforced here, so an unfamiliar status is kept as
     * it is.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Null when the reply has no "findings" member, so getFindings() must be null-checked before
     * its counts are read.
     */
    @JsonProperty("findings")
    private ImageFindings findings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ImageFindings getFindings() {
        return findings;
    }

    public void setFindings(ImageFindings findings) {
        this.findings = findings;
    }

    /**
     * What the scan found: the number of malware findings and the vulnerability counts.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageFindings {

        /**
         * Integer rather than int, so a missing malware count reads as null, which is distinct
         * from a reported 0.
         */
        @JsonProperty("malware")
        private Integer malware;

        @JsonProperty("vulnerabilities")
        private VulnerabilityFindings vulnerabilities;

        public Integer getMalware() {
            return malware;
        }

        public void setMalware(Integer malware) {
            this.malware = malware;
        }

        public VulnerabilityFindings getVulnerabilities() {
            return vulnerabilities;
        }

        public void setVulnerabilities(VulnerabilityFindings vulnerabilities) {
            this.vulnerabilities = vulnerabilities;
        }
    }

    /**
     * Vulnerability counts in total and of those not yet resolved.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VulnerabilityFindings {

        /**
         * total and unresolved share the same seven-severity ImageFindingCounts shape, and either
         * one can be null independently of the other.
         */
        @JsonProperty("total")
        private ImageFindingCounts total;

        @JsonProperty("unresolved")
        private ImageFindingCounts unresolved;

        public ImageFindingCounts getTotal() {
            return total;
        }

        public void setTotal(ImageFindingCounts total) {
            this.total = total;
        }

        public ImageFindingCounts getUnresolved() {
            return unresolved;
        }

        public void setUnresolved(ImageFindingCounts unresolved) {
            this.unresolved = unresolved;
        }
    }

    /**
     * Counts by severity; a severity the scanner left out is null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageFindingCounts {

        /**
         * Adding these counts needs nulls treated as 0. For example, {"high":2,"low":1} should sum
         * to 3. Unboxing any of the five null fields into an int throws NullPointerException.
         */
        @JsonProperty("defcon1")
        private Integer defcon1;

        @JsonProperty("critical")
        private Integer critical;

        @JsonProperty("high")
        private Integer high;

        @JsonProperty("medium")
        private Integer medium;

        @JsonProperty("low")
        private Integer low;

        @JsonProperty("negligible")
        private Integer negligible;

        @JsonProperty("unknown")
        private Integer unknown;

        public Integer getDefcon1() {
            return defcon1;
        }

        public void setDefcon1(Integer defcon1) {
            this.defcon1 = defcon1;
        }

        public Integer getCritical() {
            return critical;
        }

        public void setCritical(Integer critical) {
            this.critical = critical;
        }

        public Integer getHigh() {
            return high;
        }

        public void setHigh(Integer high) {
            this.high = high;
        }

        public Integer getMedium() {
            return medium;
        }

        public void setMedium(Integer medium) {
            this.medium = medium;
        }

        public Integer getLow() {
            return low;
        }

        public void setLow(Integer low) {
            this.low = low;
        }

        public Integer getNegligible() {
            return negligible;
        }

        public void setNegligible(Integer negligible) {
            this.negligible = negligible;
        }

        public Integer getUnknown() {
            return unknown;
        }

        public void setUnknown(Integer unknown) {
            this.unknown = unknown;
        }
    }
}
