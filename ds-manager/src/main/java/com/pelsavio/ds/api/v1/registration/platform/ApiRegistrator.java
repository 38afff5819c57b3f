/*
 * Adds thirty-five platform resource classes to a caller-owned set. They cover administrators and
 * roles, agent setup, AWS, GCP and vCenter connectors, computers and groups, reusable lists,
 * policies, reports, schedules, tasks and scripts, sessions, settings and tenants. Only the set
 * changes. Set.add skips a class already present, so a repeat call leaves the set as it was.
 */
package com.pelsavio.ds.api.v1.registration.platform;

import com.pelsavio.ds.api.base.administrator.impl.AdministratorAPI;
import com.pelsavio.ds.api.base.administratorrole.impl.AdministratorRoleAPI;
import com.pelsavio.ds.api.base.agentcertificateissuers.impl.AgentCertificateIssuersAPI;
import com.pelsavio.ds.api.base.agentdeploymentscript.impl.AgentDeploymentScriptAPI;
import com.pelsavio.ds.api.base.agentversioncontrol.impl.AgentVersionControlAPI;
import com.pelsavio.ds.api.base.awsconnectors.impl.AWSConnectorAPI;
import com.pelsavio.ds.api.base.awsconnectorsettings.impl.AwsConnectorSettingsAPI;
import com.pelsavio.ds.api.base.certificate.impl.CertificateAPI;
import com.pelsavio.ds.api.base.computer.impl.ComputerAPI;
import com.pelsavio.ds.api.base.computergroup.impl.ComputerGroupAPI;
import com.pelsavio.ds.api.base.computeridentity.impl.ComputerIdentityAPI;
import com.pelsavio.ds.api.base.contact.impl.ContactAPI;
import com.pelsavio.ds.api.base.directorylist.impl.DirectoryListAPI;
import com.pelsavio.ds.api.base.eventbasedtask.impl.EventBasedTaskAPI;
import com.pelsavio.ds.api.base.fileextensionlist.impl.FileExtensionListAPI;
import com.pelsavio.ds.api.base.filelist.impl.FileListAPI;
import com.pelsavio.ds.api.base.gcpconnector.action.impl.GCPConnectorActionAPI;
import com.pelsavio.ds.api.base.gcpconnector.impl.GCPConnectorAPI;
import com.pelsavio.ds.api.base.iplist.impl.IPListAPI;
import com.pelsavio.ds.api.base.microserviceapikey.impl.MicroserviceAPIKeyAPI;
import com.pelsavio.ds.api.base.policy.impl.PolicyAPI;
import com.pelsavio.ds.api.base.portlist.impl.PortListAPI;
import com.pelsavio.ds.api.base.reporttemplate.impl.ReportTemplateAPI;
import com.pelsavio.ds.api.base.schedule.impl.ScheduleAPI;
import com.pelsavio.ds.api.base.scheduledtask.impl.ScheduledTaskAPI;
import com.pelsavio.ds.api.base.script.impl.ScriptAPI;
import com.pelsavio.ds.api.base.session.impl.SessionAPI;
import com.pelsavio.ds.api.base.setting.impl.SettingAPI;
import com.pelsavio.ds.api.base.sns.impl.SNSConfigurationAPI;
import com.pelsavio.ds.api.base.sns.impl.SNSStatusAPI;
import com.pelsavio.ds.api.base.storageserver.impl.StorageServerAPI;
import com.pelsavio.ds.api.base.tenant.impl.TenantAPI;
import com.pelsavio.ds.api.base.vcenterconnector.action.impl.VCenterConnectorActionAPI;
import com.pelsavio.ds.api.base.vcenterconnector.impl.VCenterConnectorAPI;
import com.pelsavio.ds.api.base.xdrregistration.impl.XdrRegistrationAPI;

import java.util.Set;

/**
 * Registers with API version v1 the platform resources (the API plug-in's own package). ApiApplication calls registerClasses for each API
 * package that a plug-in has registered.
 */
public class ApiRegistrator {

    /**
     * There are no instances; the class offers only the static method below.
     */
    private ApiRegistrator() {
    }

    /**
     * The caller must pass a mutable set. An unmodifiable one throws UnsupportedOperationException
     * on the first add, before any class goes in.
     */
    public static void registerClasses(Set<Class<?>> classes) {
        // Entries run in case-sensitive order of simple class names. That puts AWSConnectorAPI
        // before AdministratorAPI ('W' is 87, 'd' is 100) and AwsConnectorSettingsAPI after
        // AgentVersionControlAPI. A new class goes where that order places it.
        classes.add(AWSConnectorAPI.class);
        classes.add(AdministratorAPI.class);
        classes.add(AdministratorRoleAPI.class);
        classes.add(AgentCertificateIssuersAPI.class);
        classes.add(AgentDeploymentScriptAPI.class);
        classes.add(AgentVersionControlAPI.class);
        classes.add(AwsConnectorSettingsAPI.class);
        classes.add(CertificateAPI.class);
        classes.add(ComputerAPI.class);
        classes.add(ComputerGroupAPI.class);
        classes.add(ComputerIdentityAPI.class);
        classes.add(ContactAPI.class);
        classes.add(DirectoryListAPI.class);
        classes.add(EventBasedTaskAPI.class);
        classes.add(FileExtensionListAPI.class);
        classes.add(FileListAPI.class);
        classes.add(GCPConnectorAPI.class);
        // The connector's action API is a separate class that needs its own add. GCPConnectorAPI
        // sorts first because, after the shared prefix, 'P' precedes 'c'.
        classes.add(GCPConnectorActionAPI.class);
        classes.add(IPListAPI.class);
        classes.add(MicroserviceAPIKeyAPI.class);
        classes.add(PolicyAPI.class);
        classes.add(PortListAPI.class);
        classes.add(ReportTemplateAPI.class);
        // Both SNS classes come from the same package, yet each is added separately. Uppercase 'N'
        // places them ahead of ScheduleAPI.
        classes.add(SNSConfigurationAPI.class);
        classes.add(SNSStatusAPI.class);
        classes.add(ScheduleAPI.class);
        classes.add(ScheduledTaskAPI.class);
        classes.add(ScriptAPI.class);
        classes.add(SessionAPI.class);
        classes.add(SettingAPI.class);
        classes.add(StorageServerAPI.class);
        classes.add(TenantAPI.class);
        classes.add(VCenterConnectorAPI.class);
        // This pairs with VCenterConnectorAPI above, the same way GCPConnectorActionAPI pairs with
        // GCPConnectorAPI. Leaving either out removes only that one class from the set.
        classes.add(VCenterConnectorActionAPI.class);
        classes.add(XdrRegistrationAPI.class);
    }
}
