/*
 * Request bound to the exportPackageRequest XML root element, holding one package ID.
 */
package com.pelsavio.ds.platform.rest.internalobject.software;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exportPackageRequest")
public class ExportPackageRequest extends WebServiceRequest {
	/**
	 * Primitive int, so an omitted ID reads as 0 rather than null.
	 */
	private int exportPackageId;
	
	public int getExportPackageId() {
		return exportPackageId;
	}
	public void setExportPackageId(int exportPackgeId){
		this.exportPackageId = exportPackgeId;
	}
}
