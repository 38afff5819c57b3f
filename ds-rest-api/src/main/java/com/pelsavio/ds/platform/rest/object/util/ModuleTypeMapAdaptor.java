/*
 * JAXB adapter that converts between a map keyed by the ModuleType enum and one keyed by that
 * enum's XML string. Values pass through unchanged. marshal maps each key with getXmlValue and
 * unmarshal maps it back with fromXmlValue; each call builds a new HashMap and leaves its input
 * untouched.
 */
package com.pelsavio.ds.platform.rest.object.util;

import com.pelsavio.ds.platform.rest.object.DescribeLicenseStatusResponse;
import com.pelsavio.ds.platform.rest.object.DescribeLicenseStatusResponse.ModuleType;
import com.pelsavio.ds.platform.rest.object.LicenseStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class ModuleTypeMapAdaptor extends XmlAdapter<Map<String, LicenseStatus>, Map<DescribeLicenseStatusResponse.ModuleType, LicenseStatus>> {

	@Override
	public Map<String, LicenseStatus> marshal(Map<ModuleType, LicenseStatus> map) throws Exception {
		Map<String, LicenseStatus> result = new HashMap<String, LicenseStatus>();
		// A null map or a null key throws here. If two keys give the same XML string, the entry
		// iterated last wins.
		for (Entry<ModuleType, LicenseStatus> entry : map.entrySet()){
			result.put(entry.getKey().getXmlValue(), entry.getValue());
		}
		return result;
	}

	@Override
	public Map<ModuleType, LicenseStatus> unmarshal(Map<String, LicenseStatus> moduleStatusMap) throws Exception {
		Map<ModuleType, LicenseStatus> result = new HashMap<ModuleType, LicenseStatus>();
		for (Entry<String, LicenseStatus> entry : moduleStatusMap.entrySet()){
			// Keys that fromXmlValue resolves to the same ModuleType collapse into one entry, and
			// the last one iterated wins.
			result.put(ModuleType.fromXmlValue(entry.getKey()), entry.getValue());
		}
		return result;
	}
}
