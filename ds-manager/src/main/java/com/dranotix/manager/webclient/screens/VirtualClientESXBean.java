/*
 * Resolves the host ID and display name that a virtual client screen shows. A postback takes both
 * values straight from the request. A first load instead looks up the visible host whose VirtualID
 * equals the virtualID parameter and whose VirtualName equals the moref parameter, and uses the
 * first row returned.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

public class VirtualClientESXBean extends ScreenBean {
	/**
	 * The defaults of 0 and the empty string apply only until processRequest assigns real values.
	 */
	private Integer hostID = 0;
	private String hostName = "";

	@Override
	public boolean processRequest() throws ModelException {
		if (isPostback()) {
			this.hostID = this.getParameterAsInteger("hostID");	
			this.hostName = this.getParameterAsString("hostName");	
		}
		else {			
			String moref = this.getParameterAsString("moref");	
			Integer virtualID = this.getParameterAsInteger("virtualID");
			
			System.out.println("http://localhost:8080/WebClient/VirtualClientVM.screen?virtualID="+virtualID.toString()+"&moref="+moref);
			TNConnection con = null;
			try {				
				con = context.beginConnection();
				Criteria crit = new Criteria();
				crit.where(new Where("VirtualID", virtualID), Where.AND, new Where("VirtualName", moref));
				List<Host> hostList = HostPeer.doSelectNoHidden(crit, con);		
				// An empty result makes get(0) throw, and the catch turns that into "Error loading
				// data", as it does for any other lookup failure.
				Host host = hostList.get(0) ;
				hostID = host.getHostID();
				hostName = host.getDisplayname();				
			}
			catch(Exception ex) { 
				throw new ModelException("Error loading data", ex); 
			}
			finally { context.close(con); }
		}
		return true;
	}

	public Integer getHostID() {
		return hostID;
	}
	public String getHostName() {
		return hostName;
	}	
}
