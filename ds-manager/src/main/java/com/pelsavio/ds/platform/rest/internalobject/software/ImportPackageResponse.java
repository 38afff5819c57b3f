/*
 * Response bound to the ImportPackageResponse root element, adding nothing to PackageResponse.
 */
package com.pelsavio.ds.platform.rest.internalobject.software;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ImportPackageResponse")
public class ImportPackageResponse extends PackageResponse {
}
