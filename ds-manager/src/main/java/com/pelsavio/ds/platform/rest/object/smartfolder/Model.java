/*
 * Holds the enums used by the smart folder objects: Key, each constant tied to one KeyGroup, plus
 * Operator, Comparison, KeyGroup, ValidationType and
 * RecommendationScanLastRunTimeSecondardyValues. Every constant carries a text equal to its own
 * name, and each enum's toString returns that text, so printed values match name().
 * Key.getKeyFromString turns a name into a Key, and getGroupForKey returns a Key's group.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

public class Model {

    /**
     * Each constant pairs its text with a KeyGroup; the 41 constants run in group blocks, 15
     * GENERAL, 11 AWS, 3 AZURE, 2 GCP, 5 VCENTER, 3 VCLOUD and 2 ACTIVE_DIRECTORY, so ordinal()
     * follows that order.
     */
    public static enum Key {
        GENERAL_HOST_NAME("GENERAL_HOST_NAME", KeyGroup.GENERAL),
        GENERAL_DISPLAY_NAME("GENERAL_DISPLAY_NAME", KeyGroup.GENERAL),
        GENERAL_GROUP_NAME("GENERAL_GROUP_NAME", KeyGroup.GENERAL),
        GENERAL_OS("GENERAL_OS", KeyGroup.GENERAL),
        GENERAL_IP("GENERAL_IP", KeyGroup.GENERAL),
        GENERAL_POLICY("GENERAL_POLICY", KeyGroup.GENERAL),
        GENERAL_AGENT_ACTIVATED("GENERAL_AGENT_ACTIVATED", KeyGroup.GENERAL),
        GENERAL_DOCKER_RUNNING("GENERAL_DOCKER_RUNNING", KeyGroup.GENERAL),
        GENERAL_COMPUTER_TYPE("GENERAL_COMPUTER_TYPE", KeyGroup.GENERAL),
        GENERAL_LAST_RECOMMENDATION_RUN_TIME("GENERAL_LAST_RECOMMENDATION_RUN_TIME", KeyGroup.GENERAL),
        GENERAL_LAST_AGENT_COMMUNICATION("GENERAL_LAST_AGENT_COMMUNICATION", KeyGroup.GENERAL),
        GENERAL_AGENT_OFFLINE("GENERAL_AGENT_OFFLINE", KeyGroup.GENERAL),
        GENERAL_HOST_CREATION_TIME("GENERAL_HOST_CREATION_TIME", KeyGroup.GENERAL),
        GENERAL_HOST_TASKS("GENERAL_HOST_TASKS", KeyGroup.GENERAL),
        GENERAL_AGENT_VERSION("GENERAL_AGENT_VERSION",KeyGroup.GENERAL),
        
        AWS_TAG("AWS_TAG", KeyGroup.AWS),
        AWS_SECURITY_GROUP("AWS_SECURITY_GROUP", KeyGroup.AWS),
        AWS_SECURITY_GROUP_ID("AWS_SECURITY_GROUP_ID", KeyGroup.AWS),
        AWS_AMI_ID("AWS_AMI_ID", KeyGroup.AWS),
        AWS_ACCOUNT_ID("AWS_ACCOUNT_ID", KeyGroup.AWS),
        AWS_ACCOUNT_ALIAS("AWS_ACCOUNT_ALIAS", KeyGroup.AWS),
        AWS_REGION_ID("AWS_REGION_ID", KeyGroup.AWS),
        AWS_REGION_NAME("AWS_REGION_NAME", KeyGroup.AWS),
        AWS_VPC_ID("AWS_VPC_ID", KeyGroup.AWS),
        AWS_SUBNET_ID("AWS_SUBNET_ID", KeyGroup.AWS),
        AWS_DIRECTORY_ID("AWS_DIRECTORY_ID", KeyGroup.AWS),
        
        AZURE_SUBSCRIPTION_NAME("AZURE_SUBSCRIPTION_NAME", KeyGroup.AZURE),
        AZURE_RESOURCE_GROUP("AZURE_RESOURCE_GROUP", KeyGroup.AZURE),
        AZURE_LOCATION("AZURE_LOCATION", KeyGroup.AZURE),

        GCP_LABEL("GCP_LABEL", KeyGroup.GCP),
        GCP_NETWORK_TAG("GCP_NETWORK_TAG", KeyGroup.GCP),
        
        VCENTER_NAME("VCENTER_NAME", KeyGroup.VCENTER),
        VCENTER_DATACENTER("VCENTER_DATACENTER", KeyGroup.VCENTER),
        VCENTER_FOLDER("VCENTER_FOLDER", KeyGroup.VCENTER),
        VCENTER_ESX_HOST("VCENTER_ESX_HOST", KeyGroup.VCENTER),
        VCENTER_CUSTOM_ATTRIBUTE("VCENTER_CUSTOM_ATTRIBUTE", KeyGroup.VCENTER),
        
        VCLOUD_NAME("VCLOUD_NAME", KeyGroup.VCLOUD),
        VCLOUD_DATACENTER("VCLOUD_DATACENTER", KeyGroup.VCLOUD),
        VCLOUD_APPLICATION("VCLOUD_APPLICATION", KeyGroup.VCLOUD),
        
        DIRECTORY_NAME("DIRECTORY_NAME", KeyGroup.ACTIVE_DIRECTORY),
        DIRECTORY_FOLDER("DIRECTORY_FOLDER", KeyGroup.ACTIVE_DIRECTORY);
        
        /**
         * Cached once because values() returns a fresh clone of the array on every call;
         * getKeyFromString scans this copy instead.
         */
        private final static Key[] copyOfKeys = Key.values();
        private final String text;
        /**
         * Assigned only in the constructor.
         */
        private KeyGroup keyGroup;

        /**
         * Linear, case-sensitive scan comparing name(), not text; it returns null instead of
         * throwing when nothing matches. E.g. "AWS_TAG" gives AWS_TAG, while "aws_tag" or null
         * gives null, where Key.valueOf would throw.
         */
        public static Key getKeyFromString(String string) {
            for (Key key : copyOfKeys) {
                if (key.name().equals(string)) {
                    return key;
                }
            }
            return null;
        }

        private Key(String text, KeyGroup keyGroup) {
            this.text = text;
            this.keyGroup = keyGroup;
        }

        public KeyGroup getKeyGroup() {
            return keyGroup;
        }

        /**
         * Returns text, which equals name() for every constant declared here.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }
    
    /**
     * A null key throws NullPointerException on the first line, before the check; a Key whose
     * group is null throws IllegalStateException naming that key.
     */
    public static KeyGroup getGroupForKey(Key key) {
        KeyGroup result = key.getKeyGroup();
        if (result == null) {
            throw new IllegalStateException("Unknown Smart Folder Key : " + key);
        }
        return result;
    }
    
    /**
     * ordinal() and compareTo follow this declaration order, from EQUALS to
     * VERSION_NEWER_THAN_OR_EQUAL_TO, so inserting a constant shifts the ordinals of those after
     * it.
     */
    public static enum Operator {
        EQUALS("EQUALS"),
        NOT_EQUALS("NOT_EQUALS"),
        CONTAINS("CONTAINS"),
        DOES_NOT_CONTAIN("DOES_NOT_CONTAIN"),
        ANY_VALUE("ANY_VALUE"),
        IN_RANGE("IN_RANGE"),
        NOT_IN_RANGE("NOT_IN_RANGE"),
        OLDER_THAN ("OLDER_THAN"), 
        MORE_RECENTLY_THAN ("MORE_RECENTLY_THAN"),
        NEVER ("NEVER"), 
        BEFORE ("BEFORE"),
        AFTER ("AFTER"),
        VERSION_OLDER_THAN("VERSION_OLDER_THAN"),
        VERSION_OLDER_THAN_OR_EQUAL_TO("VERSION_OLDER_THAN_OR_EQUAL_TO"),
        VERSION_NEWER_THAN("VERSION_NEWER_THAN"),
        VERSION_NEWER_THAN_OR_EQUAL_TO("VERSION_NEWER_THAN_OR_EQUAL_TO");
       
        private final String text;

        private Operator(String text) {
            this.text = text;
        }

        /**
         * JAXB maps enum constants by name() unless told otherwise, so this text affects string
         * building such as toString output, not the XML value.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Only AND and OR; CreateSmartFolderRequest and SmartFolder each hold one value and print it
     * as Group-Comparison.
     */
    public static enum Comparison {
        
        AND("AND"), 
        OR("OR");

        private final String text;

        private Comparison(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Constants are listed in the same order as the Key blocks that reference them.
     */
    public static enum KeyGroup {
        GENERAL("GENERAL"),
        AWS("AWS"),
        AZURE("AZURE"),
        GCP("GCP"),
        VCENTER("VCENTER"),
        VCLOUD("VCLOUD"),
        ACTIVE_DIRECTORY("ACTIVE_DIRECTORY");

        private final String text;

        private KeyGroup(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
    
    /**
     * Three constants whose text equals their name; nothing in this class reads them.
     */
    public static enum ValidationType {
        
        CREATE("CREATE"),
        PREVIEW("PREVIEW"),
        UPDATE("UPDATE");
        
        private final String text;

        private ValidationType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
    
    /**
     * Declared as DAYS, MINUTES, HOURS, WEEKS, so ordinal() and compareTo do not follow unit size;
     * don't rely on ordinal order to rank units.
     */
    public static enum RecommendationScanLastRunTimeSecondardyValues {
        DAYS("DAYS"),
        MINUTES("MINUTES"),
        HOURS("HOURS"),
        WEEKS("WEEKS");      
        
        private final String text;

        private RecommendationScanLastRunTimeSecondardyValues(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
}
