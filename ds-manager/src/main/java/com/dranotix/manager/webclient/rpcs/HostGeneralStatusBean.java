/*
 * Builds the XML reply for one host's general status request. The inherited processRequest loads
 * the host and calls loadData with a read-only connection. It then closes that connection and
 * calls writeXML, so the PopulatedSingleHost and HostStatus built in loadData are what writeXML
 * reads. writeXML emits one HostStatus element whose attributes cover agent summary fields,
 * permission flags, and optional cloud, VM and ESX details. It then renders hoststatus.jsp into a
 * nested StatusHTML element by capturing the JSP output through StringResponseWrapper; the bean
 * itself is handed to that dispatch, and getHostStatus and getContext expose its state to the
 * screen.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.BaseCommonServlet;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.IHostStatusProvider;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HostGeneralStatusBean extends HostStatusBean implements IHostStatusProvider {
	
	/**
	 * Stays null until loadData runs, so writeXML depends on the base class calling loadData
	 * first.
	 */
	private PopulatedSingleHost populatedSingleHost = null;
	private HostStatus hostStatus = null;
	
	@Override
	public void loadData(TNSession con) throws Exception {
		populatedSingleHost = new PopulatedSingleHost(host, con);
		// Built from the same populated host, so the JSP screen sees the data that was loaded in
		// this request.
		hostStatus = new HostStatus(populatedSingleHost, false, servletContext, rm, "#ffffff", context);
	}

	@Override
	public void writeXML(XMLWriter xmlWriter) {
		TNConnection connection = null;
		try {
			// The connection used by loadData is closed before writeXML is called, so a new
			// connection is opened here; of the checks below, only canUpgradeAppliance takes it.
			connection = context.beginConnection();
			xmlWriter.writeStartElement("HostStatus");
			xmlWriter.writeAttributeString("summaryMergedAgentVersion", host.getSummaryMergedAgentVersion());
			xmlWriter.writeAttributeString("summaryAgentFingerprint", host.getSummaryAgentFingerprint());
			xmlWriter.writeAttributeString("summaryApplianceAgentFingerprint", host.getSummaryApplianceAgentFingerprint());
			xmlWriter.writeAttributeString("summaryAgentReportedHostType", host.getSummaryAgentReportedHostType());
			xmlWriter.writeAttributeString("summaryLastModified", host.getSummaryLastModified());
			xmlWriter.writeAttributeString("summaryMergedLastSuccessfulUpdate", host.getSummaryMergedLastSuccessfulUpdate());
			// The upgrade target and schedule attributes are written only when the
			// agentSoftwareUpgrade feature is enabled, so readers of this XML must cope with their
			// absence.
			if(enabled("agentSoftwareUpgrade")) {
				xmlWriter.writeAttributeString("summaryAgentUpgradeToVersion", host.getSummaryAgentUpgradeToVersion());
				xmlWriter.writeAttributeString("summaryAgentUpgradeScheduleName", host.getSummaryAgentUpgradeScheduleName());
			}

			xmlWriter.writeAttributeString("isAgentActivated", Boolean.toString(host.isAgentActivated()));
			xmlWriter.writeAttributeString("isApplianceAgentActivated", Boolean.toString(host.isApplianceAgentActivated()));
			xmlWriter.writeAttributeString("isAgentUpgradeInProgress", Boolean.toString(host.isAgentUpgradeInProgress()));
			xmlWriter.writeAttributeString("isDSVA", Boolean.toString(host.isDSVA()));

			xmlWriter.writeAttributeString("lastIPUsed", host.getLastIPUsed());

			// Set various state booleans depending on this Hosts status

			xmlWriter.writeAttributeString("canCheckStatus", Boolean.toString(host.canCheckStatus(context)));
			// Most permission checks take the user context, so the flags reflect what this user
			// may do as well as the host's state.
			xmlWriter.writeAttributeString("canUpdateNow", Boolean.toString(host.canUpdateNow(context)));
			xmlWriter.writeAttributeString("canCancelUpdate", Boolean.toString(host.canCancelUpdate(context)));
			xmlWriter.writeAttributeString("canActivate", Boolean.toString(host.canActivate(context)));
			xmlWriter.writeAttributeString("canActivateAppliance", Boolean.toString(host.canActivateAppliance()));
			xmlWriter.writeAttributeString("canDeactivate", Boolean.toString(host.canDeactivate(context)));
			xmlWriter.writeAttributeString("canDeactivateAppliance", Boolean.toString(host.canDeactivateAppliance()));
			xmlWriter.writeAttributeString("canDeactivateApplianceProtection", Boolean.toString(host.canDeactivateApplianceProtection(context)));
			xmlWriter.writeAttributeString("canDeactivateInGuestProtection", Boolean.toString(host.canDeactivateInGuestProtection()));
			xmlWriter.writeAttributeString("canUpgrade", Boolean.toString(host.canUpgrade()));
			xmlWriter.writeAttributeString("canUpgradeAppliance", Boolean.toString(host.canUpgradeAppliance(connection)));
			xmlWriter.writeAttributeString("canCancelUpgrade", Boolean.toString(host.canCancelUpgrade()));
			xmlWriter.writeAttributeString("canDeploy", Boolean.toString(host.canDeploy()));
			xmlWriter.writeAttributeString("canUndeploy", Boolean.toString(host.canUndeploy()));

			// Write the host's icon
			xmlWriter.writeAttributeString("computerIcon", populatedSingleHost.getHost().getIcon());
			
			// Write cloud specific tags
			CloudInstance cloudInstance = populatedSingleHost.getCloudInstance();
			// Cloud attributes are written only for hosts with a cloud instance; a null IP
			// address, DNS name or availability zone becomes an empty string, while the other
			// values are passed as returned.
			if(cloudInstance != null) {
				xmlWriter.writeAttributeString("cloudInstance.guestFullName", cloudInstance.getName());
				xmlWriter.writeAttributeString("cloudInstance.operatingSystem", cloudInstance.getSummaryOperatingSystem());
				xmlWriter.writeAttributeString("cloudInstance.ipAddress", cloudInstance.getIpAddress() == null ? "" : cloudInstance.getIpAddress());
				xmlWriter.writeAttributeString("cloudInstance.dnsName", cloudInstance.getDnsName() == null ? "" : cloudInstance.getDnsName());
				xmlWriter.writeAttributeString("cloudInstance.instanceId", cloudInstance.getInstanceID());
				xmlWriter.writeAttributeString("cloudInstance.imageId", cloudInstance.getImageID());
				xmlWriter.writeAttributeString("cloudInstance.type", cloudInstance.getTypeString());
				xmlWriter.writeAttributeString("cloudInstance.virtualizationType", cloudInstance.getVirtualizationTypeString());
				// The power state is localized by building a resource key from the state string;
				// for example, a state string of running gives the key
				// all.cloudInstance.powerState.running.
				xmlWriter.writeAttributeString("cloudInstance.powerState", rm.getString("all.cloudInstance.powerState." + cloudInstance.getStateString()));
				xmlWriter.writeAttributeString("cloudInstance.availabilityZone", cloudInstance.getAvailabilityZone() == null ? "" : cloudInstance.getAvailabilityZone());
			}
			
			// Write any data required for a Virtual Machine
			VirtualVM virtualVM = populatedSingleHost.getVirtualVM();
			if(virtualVM != null) {
				xmlWriter.writeAttributeString("vm.guestFullName", virtualVM.getGuestFullName());
				xmlWriter.writeAttributeString("vm.numCPU", virtualVM.getSummaryNumCPU());
				xmlWriter.writeAttributeString("vm.memorySizeMB", virtualVM.getSummaryMemorySizeMB());
				xmlWriter.writeAttributeString("vm.toolsStatus", virtualVM.getSummaryToolsStatus());
                xmlWriter.writeAttributeString("vm.ipAddress", virtualVM.getIPAddress());
                xmlWriter.writeAttributeString("vm.dnsName", virtualVM.getDNSName());
                // The VM's power state comes from the host's summary rather than from the
                // VirtualVM record; the ESX branch below does the same.
                xmlWriter.writeAttributeString("vm.powerState", host.getSummaryVirtualPowerState());
                xmlWriter.writeAttributeString("vm.notes", virtualVM.getSummaryAnnotation());
			}
			
			// Write any data required for a VMware ESX Server
			VirtualESX virtualESX = populatedSingleHost.getVirtualESX();
			if(virtualESX != null) {
				xmlWriter.writeAttributeString("esx.vendor", virtualESX.getVendor());
				xmlWriter.writeAttributeString("esx.model", virtualESX.getModel());
				xmlWriter.writeAttributeString("esx.cpuCount", virtualESX.getSummaryCPUCount());
				xmlWriter.writeAttributeString("esx.cpuModel", virtualESX.getCPUModel());
				xmlWriter.writeAttributeString("esx.numberOfNICs", virtualESX.getSummaryNumberOfNICs());
                xmlWriter.writeAttributeString("esx.powerState", host.getSummaryVirtualPowerState());
                xmlWriter.writeAttributeString("esx.virtualMachineCount", virtualESX.getSummaryVMCount());
                xmlWriter.writeAttributeString("esx.vmotionEnabled", virtualESX.getSummaryVMotion());
			}

			// The connection is released before the JSP dispatch so it is not held while the page
			// renders; nulling it means the finally block does not receive the same connection
			// again.
			context.close(connection);
			connection = null;
			// StatusHTML is nested inside HostStatus; the two end-element calls below close
			// StatusHTML first and then HostStatus.
			xmlWriter.writeStartElement("StatusHTML");
			try {
				// The wrapper collects the JSP output in memory so it can be embedded as text
				// inside the XML instead of going straight to the client.
				StringResponseWrapper wrapper = new StringResponseWrapper(response);
				// The JSP reads the user context from this request attribute.
				request.setAttribute("context", context);
				BaseCommonServlet.dispatch(servletContext, request, wrapper,
						"/screens/hoststatus.jsp", rm, coreRM, this);
				xmlWriter.writeString(wrapper.toString());
			} catch (Exception ex) {
				// On any dispatch failure, a localized error text replaces the screen and the
				// elements are still closed, so the reply stays well-formed XML.
				log.error("Unable to dispatch to the screen");
				xmlWriter.writeString(rm.getString("error.unableToLoadStatus"));
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
		} catch (SQLException ex) {
			log.error("Could not write XML", ex);
			return;
		} finally {
			context.close(connection);
		}
	}

	/**
	 * A response wrapper that keeps everything written through getWriter in a char buffer so it
	 * can be read back with toString.
	 */
	public static class StringResponseWrapper extends
			HttpServletResponseWrapper {

		// Buffer output in a char array
		private CharArrayWriter output = new CharArrayWriter();

		// returns written output in a string
		public String toString() {
			return output.toString();
		}

		// Wrap the given response so that written output is captured
		public StringResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		public PrintWriter getWriter() {
			// Each call returns a new PrintWriter over the same buffer; a PrintWriter built on a
			// Writer adds no buffer of its own, so text reaches the char array as it is written.
			return (new PrintWriter(output));
		}

		/**
		 * Overridden to do nothing, so an included page cannot change the content type of the
		 * wrapped response.
		 */
		public void setContentType(String type) {
		};

	}

	/**
	 * This method is called by the host status screen to render host state
	 */
	public HostStatus getHostStatus() {
		// Returns null if loadData has not run.
		return hostStatus;
	}

	/**
	 * Fetch the user context for this RPC call
	 * @return The context for this user
	 */
	public UserContext getContext() {
		return context;
	}

}
