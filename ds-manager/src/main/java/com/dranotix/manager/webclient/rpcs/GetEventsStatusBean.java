/*
 * Writes one GetEventsStatus element whose canGetEventsNow attribute comes straight from the host
 * at write time, so loadData has nothing to load.
 */
package com.dranotix.manager.webclient.rpcs;

import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

public class GetEventsStatusBean extends HostStatusBean {

	public GetEventsStatusBean() {
	}

	@Override
	public void loadData(TNSession con) throws SQLException {
	}

	@Override
	public void writeXML( XMLWriter xmlWriter ) {

		xmlWriter.writeStartElement( "GetEventsStatus" );
		xmlWriter.writeAttributeString( "canGetEventsNow", Boolean.toString(this.host.canGetEventsNow(this.context)) );
		xmlWriter.writeEndElement();
	}
}
