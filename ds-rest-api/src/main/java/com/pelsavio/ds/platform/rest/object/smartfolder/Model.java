/*
 * Model holds the fixed vocabularies used to build smart folder queries: comparisons that join
 * queries, operators, keys and key groups, validation types, and the time units for a secondary
 * value. Each enum constant stores a text equal to its own constant name and returns that text
 * from toString. For every constant shown, toString and name() therefore give the same string.
 * getGroupForKey sorts every Key into one KeyGroup through an explicit switch.
 * Key.getKeyFromString turns a name back into a Key.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

public class Model {

    // Comparisons

    public static enum Comparison {
        /**
         * QueryGroup, QueryGroupSummary and ParentSmartFolderSummary use these values to say how
         * their queries are joined.
         */
        AND("AND"),
        OR("OR");

        /**
         * Each constant passes its own name as text. Changing one text would make toString differ
         * from name(), and getKeyFromString matches on name().
         */
        private final String text;

        Comparison(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };

    // Operators

    public static enum Operator {
        /**
         * Query uses this one enum for both its main operator and its secondary operator.
         */
        EQUALS("EQUALS"),
        NOT_EQUALS("NOT_EQUALS"),
        CONTAINS("CONTAINS"),
        DOES_NOT_CONTAIN("DOES_NOT_CONTAIN"),
        ANY_VALUE( "ANY_VALUE"),
        IN_RANGE("IN_RANGE"),
        NOT_IN_RANGE("NOT_IN_RANGE"),
        OLDER_THAN("OLDER_THAN"),
        MORE_RECENTLY_THAN("MORE_RECENTLY_THAN"),
        NEVER("NEVER"),
        BEFORE("BEFORE"),
        AFTER("AFTER"),
        VERSION_OLDER_THAN("VERSION_OLDER_THAN"),
        VERSION_OLDER_THAN_OR_EQUAL_TO("VERSION_OLDER_THAN_OR_EQUAL_TO"),
        VERSION_NEWER_THAN("VERSION_NEWER_THAN"),
        VERSION_NEWER_THAN_OR_EQUAL_TO("VERSION_NEWER_THAN_OR_EQUAL_TO");

        private final String text;

        Operator(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };

    // Keys

    public static enum Key {
        GENERAL_HOST_NAME("GENERAL_HOST_NAME"),
        GENERAL_DISPLAY_NAME("GENERAL_DISPLAY_NAME"),
        GENERAL_GROUP_NAME("GENERAL_GROUP_NAME"),
        GENERAL_OS("GENERAL_OS"),
        GENERAL_IP("GENERAL_IP"),
        GENERAL_POLICY("GENERAL_POLICY"),
        GENERAL_AGENT_ACTIVATED("GENERAL_AGENT_ACTIVATED"),
        GENERAL_DOCKER_RUNNING("GENERAL_DOCKER_RUNNING"),
        GENERAL_COMPUTER_TYPE("GENERAL_COMPUTER_TYPE"),
        GENERAL_LAST_RECOMMENDATION_RUN_TIME("GENERAL_LAST_RECOMMENDATION_RUN_TIME"),
        GENERAL_LAST_AGENT_COMMUNICATION("GENERAL_LAST_AGENT_COMMUNICATION"),
        GENERAL_AGENT_OFFLINE("GENERAL_AGENT_OFFLINE"),
        GENERAL_HOST_CREATION_TIME("GENERAL_HOST_CREATION_TIME"),
        GENERAL_HOST_TASKS("GENERAL_HOST_TASKS"),
        GENERAL_AGENT_VERSION("GENERAL_AGENT_VERSION"),
        AWS_TAG("AWS_TAG"),
        AWS_SECURITY_GROUP("AWS_SECURITY_GROUP"),
        AWS_SECURITY_GROUP_ID("AWS_SECURITY_GROUP_ID"),
        AWS_AMI_ID("AWS_AMI_ID"),
        AWS_ACCOUNT_ID("AWS_ACCOUNT_ID"),
        AWS_ACCOUNT_ALIAS("AWS_ACCOUNT_ALIAS"),
        AWS_REGION_ID("AWS_REGION_ID"),
        AWS_REGION_NAME("AWS_REGION_NAME"),
        AWS_VPC_ID("AWS_VPC_ID"),
        AWS_SUBNET_ID("AWS_SUBNET_ID"),
        AWS_DIRECTORY_ID("AWS_DIRECTORY_ID"),
        AZURE_SUBSCRIPTION_NAME("AZURE_SUBSCRIPTION_NAME"),
        AZURE_RESOURCE_GROUP("AZURE_RESOURCE_GROUP"),
        AZURE_LOCATION("AZURE_LOCATION"),
        GCP_LABEL("GCP_LABEL"),
        GCP_NETWORK_TAG("GCP_NETWORK_TAG"),
        VCENTER_NAME("VCENTER_NAME"),
        VCENTER_DATACENTER("VCENTER_DATACENTER"),
        VCENTER_FOLDER("VCENTER_FOLDER"),
        VCENTER_ESX_HOST("VCENTER_ESX_HOST"),
        VCENTER_CUSTOM_ATTRIBUTE("VCENTER_CUSTOM_ATTRIBUTE"),
        VCLOUD_NAME("VCLOUD_NAME"),
        VCLOUD_DATACENTER("VCLOUD_DATACENTER"),
        VCLOUD_APPLICATION("VCLOUD_APPLICATION"),
        DIRECTORY_NAME("DIRECTORY_NAME"),
        DIRECTORY_FOLDER("DIRECTORY_FOLDER");

        private final String text;
        /**
         * Cached once because values() returns a fresh copy of the array on every call. Without
         * the cache, each lookup would allocate a new array.
         */
        private final static Key[] copyOfKeys = values();
        /**
         * Scans the keys in order and compares name() exactly and case-sensitively. For example,
         * "AWS_TAG" returns AWS_TAG, but "aws_tag" gets no match. A null argument also matches
         * nothing, because equals(null) is false. Unlike Enum.valueOf, this method does not throw.
         */
        public static Key getKeyFromString(String key) {
            for(Key searchKey : copyOfKeys) {
                if(searchKey.name().equals(key)) {
                    return searchKey;
                }
            }

            // Reached for any string that names no Key, so callers must check for null.
            return null;
        }

        Key(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };

    // Key Groups

    public static enum KeyGroup {
        GENERAL("GENERAL"),
        AWS("AWS"),
        AZURE("AZURE"),
        GCP("GCP"),
        VCENTER("VCENTER"),
        VCLOUD("VCLOUD"),
        ACTIVE_DIRECTORY("ACTIVE_DIRECTORY");

        private final String text;

        KeyGroup(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };

    // Validation Types

    /**
     * This contains the enum definitions for validation types.
     */

    public static enum ValidationType {
        /**
         * Used when creating.
         */
        CREATE("CREATE"),

        /**
         * Used when previewing the result of query.
         */
        PREVIEW("PREVIEW"),

        /**
         * Used when updating.
         */
        UPDATE("UPDATE");

        private final String text;

        ValidationType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };

    /**
     * Given a key, returns a corresponding smart folder key group to which the key belongs to.
     * @param key The smart folder key.
     * @return The key group.
     */
    public static Model.KeyGroup getGroupForKey(Key key) {
        // Every case that breaks assigns a group, and the default throws. So the null start value
        // is never returned.
        Model.KeyGroup keyGroup = null;
        // A null key makes the enum switch throw NullPointerException before any case is tried.
        switch (key) {
        case GENERAL_DISPLAY_NAME:
        case GENERAL_HOST_NAME:
        case GENERAL_GROUP_NAME:
        case GENERAL_OS:
        case GENERAL_IP:
        case GENERAL_POLICY:
        case GENERAL_AGENT_ACTIVATED:
        case GENERAL_DOCKER_RUNNING:
        case GENERAL_COMPUTER_TYPE:
        case GENERAL_LAST_RECOMMENDATION_RUN_TIME:
        case GENERAL_LAST_AGENT_COMMUNICATION:
        case GENERAL_AGENT_OFFLINE:
        case GENERAL_HOST_CREATION_TIME:
        case GENERAL_HOST_TASKS:
        case GENERAL_AGENT_VERSION:
            keyGroup = Model.KeyGroup.GENERAL;
            break;
        case AWS_TAG:
        case AWS_SECURITY_GROUP:
        case AWS_SECURITY_GROUP_ID:
        case AWS_AMI_ID:
        case AWS_ACCOUNT_ID:
        case AWS_ACCOUNT_ALIAS:
        case AWS_REGION_ID:
        case AWS_REGION_NAME:
        case AWS_VPC_ID:
        case AWS_SUBNET_ID:
        case AWS_DIRECTORY_ID:
            keyGroup = Model.KeyGroup.AWS;
            break;
        case AZURE_SUBSCRIPTION_NAME:
        case AZURE_RESOURCE_GROUP:
        case AZURE_LOCATION:
            keyGroup = Model.KeyGroup.AZURE;
            break;
        case GCP_LABEL:
        case GCP_NETWORK_TAG:
            keyGroup = Model.KeyGroup.GCP;
            break;
        case VCENTER_NAME:
        case VCENTER_DATACENTER:
        case VCENTER_FOLDER:
        case VCENTER_ESX_HOST:
        case VCENTER_CUSTOM_ATTRIBUTE:
            keyGroup = Model.KeyGroup.VCENTER;
            break;
        case VCLOUD_NAME:
        case VCLOUD_DATACENTER:
        case VCLOUD_APPLICATION:
            keyGroup = Model.KeyGroup.VCLOUD;
            break;
        // Both DIRECTORY_ keys map to ACTIVE_DIRECTORY, whose text does not match the key prefix.
        // Changes must follow this switch, not the names.
        case DIRECTORY_NAME:
        case DIRECTORY_FOLDER:
            keyGroup = Model.KeyGroup.ACTIVE_DIRECTORY;
            break;
        // Every Key constant shown is listed above, so this is reached only by a constant added to
        // Key without a case here. Such a key would make this method throw IllegalStateException.
        default:
            throw new IllegalStateException("Unknown Smart Folder Key");
        }
        return keyGroup;
    }

    // Secondary values of the last recommendation scan time query

    public static enum RecommendationScanLastRunTimeSecondardyValues {
        /**
         * The constants are not declared in order of length: MINUTES comes after DAYS. Comparing
         * them with ordinal() or compareTo does not follow duration.
         */
        DAYS("DAYS"),
        MINUTES("MINUTES"),
        HOURS("HOURS"),
        WEEKS("WEEKS");

        private final String text;

        RecommendationScanLastRunTimeSecondardyValues(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    };
}
