/*
 * Request for the ScanForChanges command that carries optional integrity rule IDs and writes
 * itself as XML.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Request;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.Collection;

public class ScanForChangesRequest extends Request
{
    
	private Collection<Integer> integrityRuleIDs = null;

    public ScanForChangesRequest() 
    {
        super();
        setCmd("ScanForChanges");
    }
	
	public Collection<Integer> getIntegrityRuleIDs()
	{
		return integrityRuleIDs;
	}

	public void setIntegrityRuleIDs(Collection<Integer> integrityRuleIDs)
	{
		this.integrityRuleIDs = integrityRuleIDs;
	}

	public void writeBean(XMLWriter xmlWriter) 
    {
        xmlWriter.writeStartElement("Request"); 
        xmlWriter.writeAttributeString("cmd", getCmd());
         
        xmlWriter.writeStartElement("ScanForChanges");
		// IDs are joined with commas and the trailing comma is cut off, so [3, 7, 12] gives
		// "3,7,12"; a null or empty collection writes no attribute at all.
		if (integrityRuleIDs != null && integrityRuleIDs.size() > 0)
		{
			String idString = "";
			for (Integer id : integrityRuleIDs)
			{
				idString += String.valueOf(id) + ",";
			}
			idString = idString.substring(0, idString.length() - 1);
			xmlWriter.writeAttributeString("integrityRuleIDs", idString);
		}

        // Closes ScanForChanges, then Request, in reverse order of the two start elements.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }
    
}
