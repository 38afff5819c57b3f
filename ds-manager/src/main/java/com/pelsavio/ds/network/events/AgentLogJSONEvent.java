/*
 * Base class for agent log events that are rendered as JSON, with fixed codes for traffic
 * direction, flow, Ethernet frame type, IP protocol, action, payload flags and log location.
 * Subclasses supply each raw field through the abstract getters. The base class keeps a set of
 * display strings for a summary view, and each summary getter calls validateSummaryFieldsPopulated
 * before returning its field. It also renders note bytes as readable text and picks where the
 * summary tags come from.
 */
package com.pelsavio.ds.network.events;

import com.dranotix.commoncore.util.HexStringUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.Date;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses decide where each value comes from; only the note formatting, the summary getters and
 * the tag selection are shared.
 */
public abstract class AgentLogJSONEvent extends JSONEvent{

    protected static final Log log = LogFactory.getLog(AgentLogJSONEvent.class);
    protected String hex = "";   
    protected byte hexBytes[];

    // values for direction field
    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;

    // values for flow field
    public static final int FLOW_UNKNOWN      = -1;
    public static final int FLOW_FORWARD      = 0;
    public static final int FLOW_REVERSE      = 1;

    // values for frame field
    public static final int FRAME_UNKNOWN      = -1;
    /**
     * These are Ethernet EtherType values, which is why they are written in hex.
     */
    public static final int FRAME_IP           = 0x0800;
    public static final int FRAME_ARP          = 0x0806;
    public static final int FRAME_REVARP       = 0x8035;
    public static final int FRAME_NETBEUI      = 0x8191;
    public static final int FRAME_IPv6         = 0x86DD;

    // values for protocol field
    public static final int PROTOCOL_NA      = -1;
    /**
     * Standard IP protocol numbers; ICMPv6 is 58, written here as 0x3a.
     */
    public static final int PROTOCOL_ICMP    = 1;
    public static final int PROTOCOL_ICMPv6  = 0x3a;
    public static final int PROTOCOL_IGMP    = 2;
    public static final int PROTOCOL_GGP     = 3;
    public static final int PROTOCOL_TCP     = 6;
    public static final int PROTOCOL_PUP     = 12;
    public static final int PROTOCOL_UDP     = 17;
    public static final int PROTOCOL_IDP     = 22;
    public static final int PROTOCOL_ND      = 77;
    public static final int PROTOCOL_RAW     = 255;

    // values for action field
    public static final int ACTION_UNKNOWN   = 0;
    public static final int ACTION_BLOCK     = 1;
    public static final int ACTION_DELETE    = 4;
    public static final int ACTION_INSERT    = 3;
    public static final int ACTION_LOG       = 6;
    public static final int ACTION_REPLACE   = 5;
    public static final int ACTION_RESET     = 2;
    /**
     * Unlike the action codes 0 to 6, these two values are single bits above that range.
     */
    public static final int ACTION_WOULDHAVE = 0x80;
    public static final int ACTION_FAILOPEN = 0x100;

    // bit values for dataFlags column
    public static final int PAYLOAD_FLAG_TRUNCATED  = 0x01; //data was truncated
    public static final int PAYLOAD_FLAG_OVERFLOW   = 0x02; // buffer overflowed
    public static final int PAYLOAD_FLAG_SUPPRESSED = 0x04; // payload was suppressed
    
    // bit values for data flags
    public static final int PAYLOAD_FLAG_HAVE_DATA     = 0x08; // contains payload bytes
    public static final int PAYLOAD_FLAG_REF_DATA      = 0x10; // contains a reference to the payload bytes
    public static final int PAYLOAD_FLAG_RAW_DATA      = 0x20; // contains raw payload data


    // location of this log
    public static final int LOCATION_AGENT = 1;
    public static final int LOCATION_APPLIANCE = 2;

    protected static final String ACTION_STRING = "ActionString";
    protected static final String DIRECTION_STRING = "DirectionString";
    protected static final String FLOW_STRING = "FlowString";
    protected static final String FRAME_STRING = "FrameString";
    protected static final String PROTOCOL_STRING = "ProtocolString";
    protected static final String INTERFACETYPE_STRING = "InterfaceTypeString";
    
    /**
     * Every summary string starts out empty, so a getter returns "" for any field that is never
     * set.
     */
    protected String summaryIconTooltip = "";
    protected String summaryEndLogDate = "";
    protected String summaryDestinationPort = "";
    protected String summaryDestinationIP = "";
    protected String summarySourcePort = "";
    protected String summarySourceIP = "";
    protected String summaryFlags = "";
    protected String summaryProtocol = "";
    protected String summaryFrame = "";
    protected String summaryFlow = "";
    protected String summaryDirection = "";
    protected String summaryAction = "";
    /**
     * Both existence flags start false, and their getters return them without calling
     * validateSummaryFieldsPopulated.
     */
    protected boolean hostIdExists =false;
    protected boolean summaryFilterIdExists = false;
    protected String summaryRepeatCount = "";
    protected String summaryRank = "";
    protected String summaryInterfaceType = "";

    public abstract boolean isRawPacketDataAvailable();

    @Override
    public abstract Integer getHostID() ;
    public abstract Date getLogDate();

    public abstract String getHostName();

    public abstract int getDirection() ;

    public abstract int getFlow() ;
    public abstract int getFrame() ;

    public abstract String getInterface();
    public abstract String getSourceMAC();
    public abstract String getDestinationMAC();
    public abstract int getProtocol() ;
    public abstract String getFlags();
    public abstract String getSourceIP();
    public abstract int getSourcePort() ;
    public abstract String getDestinationIP();
    public abstract int getDestinationPort() ;
    public abstract int getPacketSize() ;
    public abstract int getAction() ;
    public abstract int getStatus() ;
    public abstract byte[] getNote();
    public abstract int getDataFlags() ;
    public abstract Integer getDataIndex(); 
    public abstract int getRepeatCount() ;
    public abstract Date getEndLogDate() ;
    public abstract Short getHostAssetValue();
    public abstract Integer getRank();
    public abstract Long getDriverTime();
    public abstract Integer getInterfaceID();
    public abstract int getPositionInBuffer();
    public abstract long getPositionInStream();
    public abstract Long getAgentLogDataID();
    public abstract String getHostAgentGUID();
    public abstract String getTags();
    public abstract String getIcon();
    
    //container data ports
    public abstract String getProcessID();
    public abstract String getThreadID();
    public abstract String getProcessName();
    public abstract String getContainerID();
    public abstract String getContainerName();
    public abstract String getRepoDigest();
    public abstract String getImageName();
    public abstract String getImageID();
    public abstract String getPodID();

    public abstract Integer getInterfaceType() ;

    /**
     * An empty or null note gives an empty string instead of quotes or brackets.
     */
    public String getNoteString(){
        return prettyPrintHexByteArray(getNote()) ;
    }

    /**
     * The parameter hides the hexBytes field, so only the bytes passed in are read. Example: bytes
     * 0x48 0x69 give "Hi" in double quotes; bytes 0x48 0x0A give the hex text of both bytes
     * followed by " (H.)".
     */
    protected String prettyPrintHexByteArray(byte[] hexBytes){
        if(hexBytes==null || hexBytes.length==0 ){
            return "";
        }else{
            // The initial sizes are only starting capacities; both builders grow for longer notes.
            StringBuilder ascii = new StringBuilder(16);
            StringBuilder hexString = new StringBuilder(32);
            boolean containsNonPrintableChars = false;
            String printableHex = "";
            for(int i=0;i<hexBytes.length;i++){
                // The hex text is built for every byte, but it is only used when some byte is not
                // printable.
                hexString.append(HexStringUtilities.toHex(hexBytes[i]));
                // Java bytes are signed, so any value from 0x80 to 0xFF is negative and also shows
                // as a dot.
                if (hexBytes[i] >= 32 &&  hexBytes[i]<=126){
                    ascii.append(Character.toString((char)hexBytes[i]));
                }else{ 
                    ascii.append(".");
                    containsNonPrintableChars = true;
                }
            }
            // Printable-only data is shown as a quoted string, and anything else is shown as hex
            // with the dotted ASCII in brackets, so control and high bytes are never printed raw.
            if (containsNonPrintableChars){
                printableHex = hexString + " (" + ascii + ")";
            }else{
                printableHex = "\"" + ascii.toString() + "\"";
            }
            return printableHex ;
        }
    }


    public abstract void populateHex(byte data[]);

    /**
     * Each summary getter follows the same pattern of calling validateSummaryFieldsPopulated first
     * and then returning its field.
     */
    public String getSummaryIconTooltip() {
        validateSummaryFieldsPopulated();
        return summaryIconTooltip;
    }

    public String getSummaryEndLogDate() {
        validateSummaryFieldsPopulated();
        return summaryEndLogDate;
    }

    public String getSummaryDestinationPort() {
        validateSummaryFieldsPopulated();
        return summaryDestinationPort;
    }

    public String getSummaryDestinationIP() {
        validateSummaryFieldsPopulated();
        return summaryDestinationIP;
    }

    public String getSummarySourcePort() {
        validateSummaryFieldsPopulated();
        return summarySourcePort;
    }

    public String getSummarySourceIP() {
        validateSummaryFieldsPopulated();
        return summarySourceIP;
    }

    public String getSummaryFlags() {
        validateSummaryFieldsPopulated();
        return summaryFlags;
    }

    public String getSummaryProtocol() {
        validateSummaryFieldsPopulated();
        return summaryProtocol;
    }

    public String getSummaryFrame() {
        validateSummaryFieldsPopulated();
        return summaryFrame;
    }

    public String getSummaryFlow() {
        validateSummaryFieldsPopulated();
        return summaryFlow;
    }

    public String getSummaryDirection() {
        validateSummaryFieldsPopulated();
        return summaryDirection;
    }

    public String getSummaryAction() {
        validateSummaryFieldsPopulated();
        return summaryAction;
    }
    
    public String getSummaryRepeatCount() {
        validateSummaryFieldsPopulated();
        return summaryRepeatCount;
    }
    
    public String getSummaryRank() {
        validateSummaryFieldsPopulated();
        return summaryRank;
    }
    
    public String getSummaryInterfaceType() {
        validateSummaryFieldsPopulated();
        return summaryInterfaceType;
    }
    
    /**
     * Plain flag read with no validation call, unlike the summary string getters.
     */
    public boolean hostIdExists() {
        return hostIdExists;
    }

    public boolean summaryFilterIdExists() {
        return summaryFilterIdExists;
    }
    
    abstract public  byte[] getAgentLogData(); 

    abstract public String getAgentLogDataAsHex() ;

    /**
     * Only for event forwarding, and only when the event already has a non-empty tag string, is
     * that string used as is; every other case calls populateTags with the provider and session.
     */
    void setSummaryTags(TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException{
        if (forEventForwarding && !StringUtils.isEmpty(getTags())) {
            summaryTags = getTags();
        } else {
            populateTags(tg, session);
        }
    } 

}
