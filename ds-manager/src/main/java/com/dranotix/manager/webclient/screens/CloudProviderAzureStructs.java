/*
 * Groups plain field-only data holders for Azure setup: a status page, a created application with
 * its credentials and status, and tenants that each carry a list of subscriptions flagged as
 * added. The holders are non-static inner classes, so each instance needs an enclosing
 * CloudProviderAzureStructs instance.
 */
package com.dranotix.manager.webclient.screens;

import java.util.List;

public class CloudProviderAzureStructs {

    class AzureCSStatusPage {
        public String version;
        public String status;

        AzureCSStatusPage() {
        }
    }

    class AzureCSApplication {
        public int status;
        public String message;
        public String id;
        public String name;
        public String password;

        AzureCSApplication() {
        }
    }

    class AzureCSTenant {
        public String name;
        public String id;
        public String domain;
        public List<AzureCSSubscription> azureCSSubscriptionList;

        AzureCSTenant() {
        }
    }

    class AzureCSSubscription {
        public String name;
        public String id;
        public boolean added;

        AzureCSSubscription() {
        }
    }
}
