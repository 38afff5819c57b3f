/*
 * Reports the state of the Progress object named by the guid parameter as one Progress XML
 * element. Once the task is complete, the object is removed from ProgressPool if it was marked for
 * auto-deregistration.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.utils.io.XMLWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProgressBean extends RPCBean { 

	protected static final Log progressLog = LogFactory.getLog(ProgressBean.class);
	
	public boolean processRequest() throws ModelException
	{
		try {
			String guid = getParameterAsString("guid");
			
			// An unknown guid yields null, so the reply carries the defaults below: empty texts,
			// sequence 0, no percent and complete false.
			Progress progress = ProgressPool.getProgress(guid);
			
			String message = "";
			String description="";
			int sequence = 0;
			// -1 marks an unknown percentage and is written as an empty percent attribute.
			float percent = -1;
			boolean complete = false;
			boolean deregister = false;
			
			if (progress != null) {
				message = progress.getMessage();
				description = progress.getDescription();
				sequence = progress.getSequence();
				percent = progress.getPercent();
				complete = progress.isComplete();
				deregister = progress.isAutoDeregister();
			}
			
			if (progressLog.isDebugEnabled()) {
				progressLog.debug("Progress for: "+guid+" -- "+message);
			}
	
			XMLWriter xml = new XMLWriter(false);
			xml.writeStartElement("Progress");
			// The message and description are HTML-encoded before they go into the XML.
			xml.writeAttributeString("message", EncodingUtilities.encodeHTML(message));
			xml.writeAttributeString("description", EncodingUtilities.encodeHTML(description));
			xml.writeAttributeString("sequence", String.valueOf(sequence));
			if (percent == -1)
				xml.writeAttributeString("percent", "");
			else
				xml.writeAttributeString("percent", String.valueOf(percent));
			xml.writeAttributeString("complete", String.valueOf(complete));
			xml.writeEndElement();

			// Write progress XML to client
			response.getWriter().println(xml.toString());
			
			// Clear up this progress object once it is complete
			if (complete && deregister) {
				ProgressPool.deregister(guid);			
			}
		} catch (Exception ex) {
			// Any failure, including one while writing the response, is wrapped in a
			// ModelException.
			throw new ModelException("Error on rpc", ex);
		}
		
		return true;
	}

}
