package com.pelsavio.ds.events.entities.utilities;

import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.entities.PayloadLogData;
import com.pelsavio.ds.events.entities.history.AntiMalwareEventHistory;
import com.pelsavio.ds.events.entities.history.AppControlEventHistory;
import com.pelsavio.ds.events.entities.history.DeviceControlEventHistory;
import com.pelsavio.ds.events.entities.history.IntegrityEventHistory;
import com.pelsavio.ds.events.entities.history.LogInspectionEventHistory;
import com.pelsavio.ds.events.entities.history.PacketLogHistory;
import com.pelsavio.ds.events.entities.history.PayloadLogHistory;
import com.pelsavio.ds.events.entities.history.SystemEventHistory;
import com.pelsavio.ds.events.entities.history.WebReputationEventHistory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This utility allows the mapping of 
 * Events Names and History entity simple names to short codes.
 * 
 */
public class ObjectCodeMapper {
	/**
	 * Keys are EventType strings and history class simple names. Several keys share one code, so
	 * renaming a history class changes its key.
	 */
	private static Map<String, String> objectToCodeMap  = new HashMap<>();
	private static Map<String, Set<String>> codeToObjectsMap  = new HashMap<>();
	private static Set<String> systemCodes  = new HashSet<>();
	
	static final String AM = "am";                          // AM code map to AntiMalwareEvents
    static final String AC = "ac";                          // AC code map to AppControlEvents
    static final String IM = "im";                          // IM code map to IntegrityEvents
    static final String LI = "li";                          // LI code map to LogInspectionEvents
    static final String FW = "fw";                          // FW code map to PacketLogEvents
    static final String DPI = "dpi";                        // DPI code map to PayloadLogEvents
    static final String SYS = "sys";                        // SYS code map to SystemEvents
    static final String WRS = "wrs";                        // WRS code map to WebReputationEvents
    static final String SI = "si";                          // SI code map to SensorIndicatorEvents
	static final String CCTRL = "cctrl";					// CCTRL code map to ContainerControlEvents
	static final String DC = "dc";							// DC code map to DeviceControlEvents
	
	static{
		// Each code gets its EventType name and, where one exists, its history entity name.
		objectToCodeMap.put(EventType.ANTIMALWARE.toString(), AM);
		objectToCodeMap.put(AntiMalwareEventHistory.class.getSimpleName(), AM);
		
		objectToCodeMap.put(EventType.APPCONTROL.toString(), AC);
		objectToCodeMap.put(AppControlEventHistory.class.getSimpleName(), AC);
		
		objectToCodeMap.put(EventType.INTEGRITY.toString(), IM);
		objectToCodeMap.put(IntegrityEventHistory.class.getSimpleName(), IM);
		
		objectToCodeMap.put(EventType.LOGINSPECTION.toString(), LI);
		objectToCodeMap.put(LogInspectionEventHistory.class.getSimpleName(), LI);
		
		objectToCodeMap.put(EventType.PACKETLOG.toString(), FW);
		objectToCodeMap.put(PacketLogHistory.class.getSimpleName(), FW);
		
		objectToCodeMap.put(EventType.PAYLOADLOG.toString(), DPI);
		objectToCodeMap.put(PayloadLogHistory.class.getSimpleName(), DPI);
		// PayloadLogData also maps to dpi, so dpi ends up with three names.
		objectToCodeMap.put(PayloadLogData.class.getSimpleName(), DPI);
		
		// Only sys is placed in systemCodes, which getCoreCodes returns.
		systemCodes.add(SYS);
		objectToCodeMap.put(EventType.SYSTEM.toString(), SYS);
		objectToCodeMap.put(SystemEventHistory.class.getSimpleName(), SYS);
		// AGENT events share the sys code with SYSTEM events, so sys also has three names.
		objectToCodeMap.put(EventType.AGENT.toString(), SYS);
		
		objectToCodeMap.put(EventType.WEBREPUTATION.toString(), WRS);
		objectToCodeMap.put(WebReputationEventHistory.class.getSimpleName(), WRS);
		
		// SI and CCTRL have no history class here, so they map from the event type alone.
		objectToCodeMap.put(EventType.SENSORINDICATOR.toString(), SI);
		
		objectToCodeMap.put(EventType.CONTAINERCONTROL.toString(), CCTRL);
		
		objectToCodeMap.put(EventType.DEVICECONTROL.toString(), DC);
		objectToCodeMap.put(DeviceControlEventHistory.class.getSimpleName(), DC);
		
		// build up codeToObjectsMap from objectToCodeMap all ObjectNames that are mapped to a specific CODE.
		for (Map.Entry<String, String> objectToCode: objectToCodeMap.entrySet()){
			// Each code is a key only once, and all of its names collect in one set. For example,
			// "dc" maps to the DEVICECONTROL name and "DeviceControlEventHistory".
			codeToObjectsMap.computeIfAbsent(objectToCode.getValue(), k -> new HashSet<>()).add(objectToCode.getKey());
		}
	}
	
	/**
	 * @return the objectToCodeMap
	 */
	public static final Map<String, String> getObjectToCodeMap(){
		// This returns the live map, so changes made by a caller are seen by every user and are
		// not copied into codeToObjectsMap.
		return objectToCodeMap;
	}
	
	/**
	 * @return the codeToObjectsMap
	 */
	public static final Map<String, Set<String>> getCodeToObjectsMap(){
		return codeToObjectsMap;
	}
	
	/**
	 * @return the systemCodes
	 */
	public static Set<String> getCoreCodes(){
		return systemCodes;
	}
}
