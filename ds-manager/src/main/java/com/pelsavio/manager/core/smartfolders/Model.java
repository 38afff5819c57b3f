package com.pelsavio.manager.core.smartfolders;

/**
 * The terms of smart folder queries as the manager stores them (as JSON, by constant name). The
 * names are those of the REST API's model, which converts to and from these by name.
 */
public class Model {

    public static enum Comparison {
        AND, OR
    }

    public static enum Operator {
        EQUALS, NOT_EQUALS, CONTAINS, DOES_NOT_CONTAIN, ANY_VALUE, IN_RANGE, NOT_IN_RANGE, OLDER_THAN, MORE_RECENTLY_THAN, NEVER,
        BEFORE, AFTER, VERSION_OLDER_THAN, VERSION_OLDER_THAN_OR_EQUAL_TO, VERSION_NEWER_THAN, VERSION_NEWER_THAN_OR_EQUAL_TO
    }

    public static enum Key {
        GENERAL_HOST_NAME, GENERAL_DISPLAY_NAME, GENERAL_GROUP_NAME, GENERAL_OS, GENERAL_IP, GENERAL_POLICY, GENERAL_AGENT_ACTIVATED,
        GENERAL_DOCKER_RUNNING, GENERAL_COMPUTER_TYPE, GENERAL_LAST_RECOMMENDATION_RUN_TIME, GENERAL_LAST_AGENT_COMMUNICATION,
        GENERAL_AGENT_OFFLINE, GENERAL_HOST_CREATION_TIME, GENERAL_HOST_TASKS, GENERAL_AGENT_VERSION,
        AWS_TAG, AWS_SECURITY_GROUP, AWS_SECURITY_GROUP_ID, AWS_AMI_ID, AWS_ACCOUNT_ID, AWS_ACCOUNT_ALIAS, AWS_REGION_ID, AWS_REGION_NAME,
        AWS_VPC_ID, AWS_SUBNET_ID, AWS_DIRECTORY_ID,
        AZURE_SUBSCRIPTION_NAME, AZURE_RESOURCE_GROUP, AZURE_LOCATION,
        GCP_LABEL, GCP_NETWORK_TAG,
        VCENTER_NAME, VCENTER_DATACENTER, VCENTER_FOLDER, VCENTER_ESX_HOST, VCENTER_CUSTOM_ATTRIBUTE,
        VCLOUD_NAME, VCLOUD_DATACENTER, VCLOUD_APPLICATION,
        DIRECTORY_NAME, DIRECTORY_FOLDER
    }

    /**
     * The units of the time keys' secondary value.
     */
    public static enum TimeUnitValue {
        MINUTES(60L * 1000), HOURS(60L * 60 * 1000), DAYS(24L * 60 * 60 * 1000), WEEKS(7L * 24 * 60 * 60 * 1000);

        private final long millis;

        TimeUnitValue(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }
}
