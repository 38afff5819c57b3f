package com.pelsavio.ds.integrity.util;

import com.google.gson.Gson;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityEventAttribute;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for integrity monitoring: friendly display values for attributes, a check of
 * whether the module is on with rules assigned, and JSON conversion of event attributes.
 */
public class IntegrityUtilities {

    /** logger */
    protected static final Log log = LogFactory.getLog(IntegrityUtilities.class);

    /** list of timestamp attribute names */
    private static Set<String> timestampAttributes = null;

    static {
        // Entries must be lowercase, because attribute names are lowercased before lookup. Values
        // of these attributes are read as epoch milliseconds in decimal strings.
        timestampAttributes = new HashSet<String>();
        timestampAttributes.add("created");
        timestampAttributes.add("lastmodified");
        timestampAttributes.add("lastaccesed");
        timestampAttributes.add("passwordexpiry");
        timestampAttributes.add("passwordlastchanged");
    }

    /**
     * Passes no time zone or format, so timestamps always use the locale's 24-hour pattern and the
     * JVM default time zone.
     */
    public static void setFriendlyValues(Entity entity, Locale locale) {
    	setFriendlyValues(entity, locale, null, null);
    }
    
    /**
     * Fills each attribute's friendly value. A non-empty friendly value from the agent is kept,
     * and a null value becomes an empty friendly value. A timestamp attribute is shown as a date
     * only if its value parses as a long and the date format is a valid pattern. For example,
     * "60000" is one minute after the epoch.
     */
    public static void setFriendlyValues(Entity entity, Locale locale, TimeZone tz, Integer timeFormat) {
        if (entity == null) {
            return;
        }

        if (entity.getSummaryAttributeList() == null) {
            return;
        }

        String lowercaseName = null;
        String value = null;
        String agentDefinedFriendlyValue = null;
        String dateTimeString = null;
        for (Attribute2 attribute : entity.getSummaryAttributeList()) {

        	// Don't overwrite friendly value set by agent
        	agentDefinedFriendlyValue = attribute.getFriendlyValue();
        	if (agentDefinedFriendlyValue != null && agentDefinedFriendlyValue.length() != 0) continue;
        	
            value = attribute.getValue();
            if (value == null) {
                attribute.setFriendlyValue("");
                continue;
            } else {
                // Set before parsing so the raw value remains when the parse below fails.
                attribute.setFriendlyValue(value);
            }

            // getName() must not be null here.
            lowercaseName = attribute.getName().toLowerCase();

            if (timestampAttributes.contains(lowercaseName)) {
            	dateTimeString = null;
                try {
                    Date d = new Date(Long.parseLong(value));
                    // The user-specific format needs both tz and timeFormat. If either is missing,
                    // the locale pattern is used with the JVM default time zone.
                    if (tz != null && timeFormat != null) {
                    	dateTimeString = DateUtilities.getDatetimeWithSeconds(
                    			tz, timeFormat, locale, d);
                    } else {
	                    DateFormat dateFormatter = new SimpleDateFormat(PlatformResources.FORMAT_DATETIMEWS_24HOUR.getString(locale), locale);
	                    dateTimeString = dateFormatter.format(d);
                    }
                    attribute.setFriendlyValue(dateTimeString);
                } catch (IllegalArgumentException ex) {
                    // a value that is no long, or a date format that is no pattern (its text missing)
                    log.error("Unable to parse long date for: " + lowercaseName, ex);
                }
            }
        }
    }

    /**
     * Same rules as the Entity overload, so keep the two in step. A null array does nothing.
     */
    public static void setFriendlyValues(IntegrityEventAttribute[] attributes, Locale locale, TimeZone tz, Integer timeFormat) {
        if (attributes == null) {
            return;
        }

        String lowercaseName = null;
        String value = null;
        String agentDefinedFriendlyValue = null;
        String dateTimeString = null;
        for (IntegrityEventAttribute attribute : attributes) {

        	// Don't overwrite friendly value set by agent
        	agentDefinedFriendlyValue = attribute.getFriendlyValue();
        	if (agentDefinedFriendlyValue != null && agentDefinedFriendlyValue.length() != 0) continue;
        	
            value = attribute.getValue();
            if (value == null) {
                attribute.setFriendlyValue("");
                continue;
            } else {
                attribute.setFriendlyValue(value);
            }

            lowercaseName = attribute.getName().toLowerCase();

            if (timestampAttributes.contains(lowercaseName)) {
            	dateTimeString = null;
                try {
                    Date d = new Date(Long.parseLong(value));
                    if (tz != null && timeFormat != null) {
                    	dateTimeString = DateUtilities.getDatetimeWithSeconds(
                    			tz, timeFormat, locale, d);
                    } else {
	                    DateFormat dateFormatter = new SimpleDateFormat(PlatformResources.FORMAT_DATETIMEWS_24HOUR.getString(locale), locale);
	                    dateTimeString = dateFormatter.format(d);
                    }
                    attribute.setFriendlyValue(dateTimeString);
                } catch (IllegalArgumentException ex) {
                    // a value that is no long, or a date format that is no pattern (its text missing)
                    log.error("Unable to parse long date for: " + lowercaseName, ex);
                }
            }
        }
    }

    /**
     * Returns true only when the module is not off and at least one rule is assigned. The host's
     * state takes precedence over the profile chain, and with neither the result is false. session
     * must not be null. Only SQLException is caught at this level, so other exceptions from the
     * state lookups reach the caller.
     */
    public static boolean isIntegrityMonitoringOnAndConfigured(List<IntegritySecurityProfile> integritySecurityProfileChain,
            IntegrityHost integrityHost, TNSession session) {

        boolean isIMOnandConfigured = false;
        try {
            // Step 1 - Is Integrity Monitoring on? (state 2 means off)
            boolean isIMOn = false;
            if (integrityHost != null) {
                if (integrityHost.getEffectiveSystemIntegrityState(integritySecurityProfileChain, null, session.getContext()) != 2) {
                    isIMOn = true;
                }
            } else if (integritySecurityProfileChain != null) {
                if (IntegritySecurityProfile.getEffectiveSystemIntegrityState(integritySecurityProfileChain, session.getContext()) != 2) {
                    isIMOn = true;
                }
            }

            // Step 2 - Do we have any rules assigned to the host or security profile?
            if (isIMOn) {
                // Check the host first
                if (integrityHost != null) {
                    Criteria crit = new Criteria();
                    crit.where("HostID", integrityHost.getHostID());
                    isIMOnandConfigured = HostIntegrityRulePeer.doCount(crit, session) > 0;
                }

                // Then the security profile
                if (!isIMOnandConfigured && integritySecurityProfileChain != null && integritySecurityProfileChain.size() > 0) {
                    try {
                        LinkedList<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(
                                integritySecurityProfileChain.get(0).getSecurityProfileID(), session);
                        Criteria crit = new Criteria();
                        crit.setWhere(new Where("securityprofileintegrityrules", "SecurityProfileID", Where.IN, Types.INTEGER,
                                chain.toArray()));

                        isIMOnandConfigured = SecurityProfileIntegrityRulePeer.doCount(crit, session) > 0;
                    } catch (Exception ex) {
                        // Any failure in the profile count leaves the result false.
                        log.error("Could not determine if IM is configured.", ex);
                    }
                }
            }

        } catch (SQLException e) {
            // Reached only from the host steps, so the result stays false.
            log.warn("Could not determine if there were rules assigned to the IM module", e);
        }

        return isIMOnandConfigured;

    }

    /**
     * A utility method that determines if the application is running in
     * developer or editor mode. If it is, we can raise errors even if its not
     * 100% necessary.
     *
     * @return true in developer or editor mode
     */
    public static boolean raiseDegenerateRuleErrors() {
        Globals g = Globals.get();
        return g.isEditorMode() || g.isDeveloperMode();
    }
    
    /**
     * Create JSON string from IntegrityEventAttribute array.
     * 
     * @param attributeArray attribute array 
     * @return JSON string for attribute array.
     */
    public static String getAttributesJsonFromAttributeList(IntegrityEventAttribute[] attributeArray) {
    	// Null and empty both give "" rather than "[]". getAttributesFromJson maps "" back to an
    	// empty array.
    	if (attributeArray != null && attributeArray.length > 0) {
    		Gson gson = new Gson();
    		return gson.toJson(attributeArray);
    	} else {
    		return "";
    	}
    }
    
    /**
     * Create JSON string from Attribute2 list.
     * 
     * @param attributeList attribute list
     * @return JSON string for the attributes, or an empty string.
     */
    public static String getAttributesJsonFromAttribute2List(List<Attribute2> attributeList) {
    	// An empty list yields a zero-length array and so an empty string. Name, value and
    	// friendly value are carried over.
    	if (attributeList == null) return "";
    	IntegrityEventAttribute[] attributeArray = new IntegrityEventAttribute[attributeList.size()];
    	for (int i = 0; i < attributeList.size(); i++) {
    		Attribute2 oldAttribute2 = attributeList.get(i);
    		IntegrityEventAttribute newAttribute = new IntegrityEventAttribute(
    				oldAttribute2.getName(), oldAttribute2.getValue(), oldAttribute2.getFriendlyValue());
    		attributeArray[i] = newAttribute;
    	}
    	return getAttributesJsonFromAttributeList(attributeArray);
    }
    
    /**
     * Convert from json attributeJson string to java array.
     * 
     * @param attributesJson json attribute string
     * @return java array representation of json attribute.
     */
    public static IntegrityEventAttribute[] getAttributesFromJson(String attributesJson) {
    	// Null or empty input gives a zero-length array, not null.
    	if (attributesJson != null && ! attributesJson.isEmpty()) {
    		Gson gson = new Gson();
    		IntegrityEventAttribute[] attributeArray = gson.fromJson(attributesJson, IntegrityEventAttribute[].class);
    		return attributeArray;
    	} else {
    		return new IntegrityEventAttribute[0];
    	}
    }

}
