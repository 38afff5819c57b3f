/*
 * Names the web reputation event table and its columns, adding them to the host, tag, origin, log
 * date, asset value, rank and unique ID names inherited from its interfaces. getType looks a
 * property up in the web reputation event schema table.
 */
package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.WebReputationEvent;

public class WebReputationEventAttributes extends EventAttributes implements HostIdAttributes, TagAttributes, OriginAttributes, HostAttributes, LogDateAttributes, HostAssetValueAttributes, RankAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 			= "webreputationevents";

	public static final String WEBREPUTATIONEVENTID = "WebReputationEventID";
	public static final String URL 					= "URL";
	public static final String RISK 				= "Risk";
	public static final String RISKLEVEL 			= "RiskLevel";
	public static final String DETECTONLY 			= "DetectOnly";
	public static final String DETECTIONCATEGORY 	= "DetectionCategory";
	public static final String TARGETIP 			= "TargetIP";
	
    /**
     * The table is always the web reputation event schema, so callers pass only the property.
     */
    public static final Types.Type getType(String property) {
        return getType(WebReputationEvent.getSchemaTableStatic(), property);
    }
}
