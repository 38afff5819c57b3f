/*
 * Answers a polling request about a host's components. loadData fetches the current component list
 * through the screen class of the same simple name and checks whether the user holds HOST_UPDATE
 * on the host. writeXML then reads those fields, so loadData has to run first. writeXML reports
 * whether update and rollback are allowed, and whether the client's copy is stale.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.manager.core.au.ComponentInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.List;

public class ComponentVerBean extends HostStatusBean {
		
		private List<ComponentInfo> componentInfoList = null;
		private boolean hasEditHostRight = false;

		public ComponentVerBean() {
		}

		// Get latest componentInfoList and check if any row has been updated/added/deleted.

		@Override
		public void loadData(TNSession con) throws Exception {
			componentInfoList = com.dranotix.manager.webclient.screens.ComponentVerBean.loadComponentInfoList(host, rm, con);
			hasEditHostRight = this.canWithHost(Rights.QualifiedRight.HOST_UPDATE, this.hostID);
		}

		@Override
		public void writeXML( XMLWriter xmlWriter ) {
			int previous_componentHash = this.getParameterAsInt("componentHash");
			// The client sends back the hash it last saw. Equal hashes give refresh="false", and
			// any change in the list gives "true".
			int componentHash = ComponentInfo.getComponentHash(componentInfoList);

			xmlWriter.writeStartElement( "ComponentVer" );
			// Each permission needs both the HOST_UPDATE right and the host's own permission for
			// the action.
			xmlWriter.writeAttributeString( "canComponentUpdate", Boolean.toString(hasEditHostRight && this.host.canComponentUpdate(this.context)) );
			xmlWriter.writeAttributeString( "canComponentRollback", Boolean.toString(hasEditHostRight && this.host.canComponentRollback(this.context)) );
			xmlWriter.writeAttributeString( "refresh", Boolean.toString(componentHash!=previous_componentHash));
			xmlWriter.writeEndElement();
	}
		
}
