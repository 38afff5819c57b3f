/*
 * Turns batches of network agent log events, packet (firewall) records and payload (intrusion
 * prevention) records, into syslog messages and forwards them, counting the outcomes for
 * telemetry. processList routes a batch by its first element to processAgentLog. For each event,
 * processAgentLog looks up the host's syslog server, derives an event ID, name and severity, and
 * builds a details string with the private append helpers. Every helper, and sanatize, reads the
 * event format from the shared syslogServer field, so processAgentLog must assign that field
 * before calling them. Format 0 yields plain uppercase syslog fields, format 3 yields LEEF fields
 * split by the tab delimiter, and every other format uses the CEF header, with format 2 also
 * adding custom-field labels.
 */
package com.pelsavio.ds.network.notifications;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.Syslogger;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.db.settings.NetworkSettingHidden;
import com.pelsavio.ds.network.events.AgentLogJSONEvent;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;

public class NetworkEventNotificationSender extends EventNotificationSender {

    private static final long serialVersionUID = 1L;
    
    /**
     * Separator written before each LEEF field in place of the space used by the other formats;
     * the same value is passed to the LEEF header and common-extension builders, so every LEEF
     * part uses one delimiter.
     */
    private Syslogger.LEEFDelimiterCharacter delimiterCharacterForLEEF = Syslogger.LEEFDelimiterCharacter.TAB;

    public NetworkEventNotificationSender(String feature, TNSession con, IDSTelemetry telemetryPublisher) throws Exception {
        super(feature, con, telemetryPublisher);
    }
    
    /**
     * The sender accepts only the two type codes 2 and 4; any other code is rejected.
     */
    @Override
    public boolean runOnType(int type) {
        return type == 4 || type == 2;
    }

    /**
     * Escapes a value through Syslogger.sanitizeExtensionValue for the format of the current
     * syslogServer. It therefore depends on processAgentLog having set that field for the event
     * being built.
     */
    public String sanatize(String original) {
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        String sanatizedValue = "";
        // In the plain syslog format, fields are separated by spaces, so spaces inside a value
        // become underscores first, keeping each value one token: "eth 0" becomes "eth_0".
        if (eventFormat == 0) {
            sanatizedValue = Syslogger.sanitizeExtensionValue(original.replaceAll(" ", "_"));
        } else {
            sanatizedValue = Syslogger.sanitizeExtensionValue(original);
        }
        return sanatizedValue;
    }
    

    /**
     * Dispatch looks only at the first item, so a batch is handled as one type and must not mix
     * event classes; the unchecked cast relies on that.
     */
    @Override
    public void processList(List<? extends ITagableObject> items, TNSession session) throws Exception {
        // An empty batch returns before get(0) could throw.
        if (items.isEmpty()) {
            return;
        }

        if (items.get(0) instanceof AgentLogJSONEvent) {
            processAgentLog((List<AgentLogJSONEvent>) items, session);
        } else {
            log.warn("Unhandled object type " + items.get(0).getClass().getName());
        }
    }

    /**
     * Maps a filter action code to its display word. Bit 0x80 marks log-only, so it is masked off
     * first: 0x81 becomes 1, which gives "Deny" for a firewall event and "Block" otherwise, and
     * 0x86 becomes 6, giving "Log". Zero and any value above 6 give "Unknown".
     */
    private String getFilterActionToString(int action, boolean isFirewall) {
        action &= ~0x80; //clear out log only bit.
        switch (action) {
        case 1:
            return isFirewall ? "Deny" : "Block"; // Discard is referred to as 'Deny' in firewall logs and 'Block' otherwise
        case 2:
            return "Reset";
        case 3:
            return "Insert";
        case 4:
            return "Delete";
        case 5:
            return "Replace";
        case 6:
            return "Log";
        default:
            return "Unknown";
        }
    }

    /**
     * Adds the CEF interface fields. The frame-type key is not fixed text but is read from a
     * localized resource in the system default locale, so the key written depends on that
     * resource.
     */
    private void appendInterfaceInfoCEF(StringBuilder message, AgentLogJSONEvent evt) {
        String keyDsFrameType = new Resource(NetworkPluginConstants.NAMESPACE, "settings.forwardLogs.CustomTag.FrameType").getString(ManagerGlobals.getSystemDefaultLocale());
        message.append(" dmac=");
        message.append(sanatize(evt.getDestinationMAC()));

        message.append(" smac=");
        message.append(sanatize(evt.getSourceMAC()));

        message.append(" " + keyDsFrameType + "=");
        message.append(sanatize(evt.getSummaryFrame()));
    }
    
    /**
     * Adds the same three interface values as the CEF variant, but each field is led by the LEEF
     * delimiter and uses the LEEF key names dstMAC and srcMAC.
     */
    private void appendInterfaceInfoLEEF(StringBuilder message, AgentLogJSONEvent evt) {
        String keyDsFrameType = new Resource(NetworkPluginConstants.NAMESPACE, "settings.forwardLogs.CustomTag.FrameType").getString(ManagerGlobals.getSystemDefaultLocale());
        message.append(delimiterCharacterForLEEF.getValue() + "dstMAC=");
        message.append(sanatize(evt.getDestinationMAC()));

        message.append(delimiterCharacterForLEEF.getValue() + "srcMAC=");
        message.append(sanatize(evt.getSourceMAC()));

        message.append(delimiterCharacterForLEEF.getValue() + keyDsFrameType + "=");
        message.append(sanatize(evt.getSummaryFrame()));
    }

    /**
     * Adds plain-syslog interface fields. Both IN= and OUT= are always written, but only one gets
     * the interface name: direction 0 fills IN, and any other direction fills OUT, leaving the
     * other key empty.
     */
    private void appendInterfaceInfoSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        String ifaceName = evt.getInterface();
        ifaceName = ifaceName.replace(" " , "_"); // keep interface names containing spaces as a single token

        message.append(" IN=");
        if (evt.getDirection() == 0) {
            message.append(sanatize(ifaceName));
        }

        message.append(" OUT=");
        if (evt.getDirection() != 0) {
            message.append(sanatize(ifaceName));
        }

        // Each MAC is cut to 24 characters. Each of the two low frame bytes is printed in full:
        // frame 0x0800 gives "08" and "00", so the field ends ":08:00".
        message.append(String.format(" MAC=%.24s:%.24s:%02x:%02x",
                evt.getDestinationMAC(),
                evt.getSourceMAC(),
                (evt.getFrame() >> 8) & 0xff,
                evt.getFrame() & 0xff));

    }

    /**
     * Adds source, destination and, for payload events only, the forwarded-for address. The XFF
     * value is trimmed, and it is written only when the trimmed text is non-empty.
     */
    private void appendIPsSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        String summarySourceIP = evt.getSummarySourceIP();
        String summaryDestinationIP = evt.getSummaryDestinationIP();
        String xff = null;
        if(evt instanceof PayloadLogJSONEvent)
        {
        	xff = ((PayloadLogJSONEvent)evt).getForwardedSrcString().trim();
        }
        
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        // The plain format always writes SRC and DST, even when the value is "N/A". The LEEF and
        // CEF branches below drop any address equal to "N/A", ignoring case.
        if (eventFormat == 0) {
            message.append(" SRC=");
            message.append(sanatize(summarySourceIP));

            message.append(" DST=");
            message.append(sanatize(summaryDestinationIP));
            
            if(StringUtils.isEmpty(xff) == false)
            {
            	message.append(" XFF=");
            	message.append(sanatize(xff));
            }
            
        } else if (eventFormat == 3) {

            if (summarySourceIP.compareToIgnoreCase("N/A") != 0) {
                message.append(delimiterCharacterForLEEF.getValue() + "src=");
                message.append(sanatize(summarySourceIP));
            }

            if (summaryDestinationIP.compareToIgnoreCase("N/A") != 0) {
                message.append(delimiterCharacterForLEEF.getValue() + "dst=");
                message.append(sanatize(summaryDestinationIP));
            }
            
            if(StringUtils.isEmpty(xff) == false)
            {
            	message.append(delimiterCharacterForLEEF.getValue() + "xff=");
            	message.append(sanatize(xff));
            }
            
        } else {

            if (summarySourceIP.compareToIgnoreCase("N/A") != 0) {
                message.append(" src=");
                message.append(sanatize(summarySourceIP));
            }

            if (summaryDestinationIP.compareToIgnoreCase("N/A") != 0) {
                message.append(" dst=");
                message.append(sanatize(summaryDestinationIP));
            }
            
            if(StringUtils.isEmpty(xff) == false)
            {
            	message.append(" xff=");
            	message.append(sanatize(xff));
            }
        }
    }

    /**
     * Writes the packet size. The plain format uses one LEN field, while the other formats name
     * the field in or out by direction: direction 0 gives in=, anything else gives out=.
     */
    private void appendLengthSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        if (eventFormat == 0) {
            message.append(" LEN=");
            message.append(evt.getPacketSize());
        } else if (eventFormat == 3) {

            if (evt.getDirection() == 0) {
                message.append(delimiterCharacterForLEEF.getValue() + "in=");
            } else {
                message.append(delimiterCharacterForLEEF.getValue() + "out=");
            }
            message.append(evt.getPacketSize());

        } else {

            if (evt.getDirection() == 0) {
                message.append(" in=");
            } else {
                message.append(" out=");
            }
            message.append(evt.getPacketSize());
        }
    }

    /**
     * Reads fragmentation markers from the space-separated flags string and writes them per
     * format. For formats other than 2 and 3, flags "DF=1 MF FLAG:0" append " DF FRAG=0 MF
     * FLAG:0". For formats 2 and 3 the markers are gathered into one cs3 value and a label, and
     * the FLAG token adds nothing.
     */
    private void appendFragFlagsSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        boolean dontFrag = false;
        boolean moreFrag = false;
        boolean flag = false;
        String flagStr = "";
        String cs3 = "";
        boolean c3valueset = false;

        //DF=1 MF FLAG:0
        String[] flags = evt.getFlags().split(" ");

        for (String f : flags) {
            // Tokens are matched by prefix, so "DF=1" must lead its token, and any token starting
            // with "MF" or "FLAG" also counts.
            if (f.startsWith("DF=1")) {
                dontFrag = true;
            }
            if (f.startsWith("MF")) {
                moreFrag = true;
            }
            if (f.startsWith("FLAG")) {
                flag = true;
                flagStr = f;
            }
        }

        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        // The cs3 key prefix is built up front, but it is appended only if DF or MF set
        // c3valueset, so a packet without those markers emits no cs3 field at all.
        if (eventFormat == 2) {
            cs3 = cs3 + " cs3=";
        } else if (eventFormat == 3) {
            cs3 = cs3 + delimiterCharacterForLEEF.getValue() + "cs3=";
        }

        if (dontFrag) {
            if (eventFormat != 2 && eventFormat != 3) {
                message.append(" DF FRAG=0");
            } else {
                // DF contributes "DF 0" and MF contributes "MF ", concatenated in that order after
                // the key.
                cs3 = cs3 + "DF 0";
                c3valueset = true;
            }
        }

        if (moreFrag) {
            if (eventFormat != 2 && eventFormat != 3) {
                message.append(" MF");
            } else {
                cs3 = cs3 + "MF ";
                c3valueset = true;
            }
        }

        if (flag) {
            if (eventFormat != 2 && eventFormat != 3) {
                message.append(" " + flagStr);
            } else {
                cs3 = cs3 + "";
            }
        }

        // The cs3 field and its label are only emitted for formats 2 and 3; other formats already
        // wrote their tokens directly above.
        if (c3valueset) {
            if (eventFormat == 2) {
                cs3 = cs3 + " cs3Label=Fragmentation Bits";
                message.append(cs3);
            } else if (eventFormat == 3) {
                cs3 = cs3 + delimiterCharacterForLEEF.getValue() + "cs3Label=Fragmentation Bits";
                message.append(cs3);
            }
        }
    }

    /**
     * Writes the protocol name. The plain format writes PROTO even for "N/A", while LEEF and CEF
     * omit the field when the protocol is "N/A".
     */
    private void appendProtocolSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        String summaryProtocol = evt.getSummaryProtocol();
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        if (eventFormat == 0) {
            message.append(" PROTO=");
            message.append(sanatize(summaryProtocol));
        } else if (eventFormat == 3) {
            if (summaryProtocol.compareToIgnoreCase("N/A") != 0) {
                message.append(delimiterCharacterForLEEF.getValue() + "proto=");
                message.append(sanatize(summaryProtocol));
            }
        } else {
            if (summaryProtocol.compareToIgnoreCase("N/A") != 0) {
                message.append(" proto=");
                message.append(sanatize(summaryProtocol));
            }
        }
    }

    /**
     * Writes source and destination ports with the same rule as the addresses: the plain format
     * always writes both, and the other formats skip any port equal to "N/A".
     */
    private void appendPortsSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        String summarySourcePort = evt.getSummarySourcePort();
        String summaryDestinationPort = evt.getSummaryDestinationPort();
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        if (eventFormat == 0) {
            message.append(" SPT=");
            message.append(sanatize(summarySourcePort));

            message.append(" DPT=");
            message.append(sanatize(summaryDestinationPort));
        } else if (eventFormat == 3) {
            if (summarySourcePort.compareToIgnoreCase("N/A") != 0) {
                message.append(delimiterCharacterForLEEF.getValue() + "srcPort=");
                message.append(sanatize(summarySourcePort));
            }

            if (summaryDestinationPort.compareToIgnoreCase("N/A") != 0) {
                message.append(delimiterCharacterForLEEF.getValue() + "dstPort=");
                message.append(sanatize(summaryDestinationPort));
            }
        } else {
            if (summarySourcePort.compareToIgnoreCase("N/A") != 0) {
                message.append(" spt=");
                message.append(sanatize(summarySourcePort));
            }

            if (summaryDestinationPort.compareToIgnoreCase("N/A") != 0) {
                message.append(" dpt=");
                message.append(sanatize(summaryDestinationPort));
            }
        }
    }

    /**
     * Only TCP events get a flags field. The value is the flags string with the DF=1, MF and FLAG
     * fragmentation markers removed and the ends trimmed, so it carries just the TCP flags. Labels
     * follow only for formats 2 and 3.
     */
    private void appendTCPFlagsSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        // protocol 6 is TCP
        if (evt.getProtocol() == 6) {
            if (eventFormat == 0) {
                message.append(" TCPFLAGS=");
            } else if (eventFormat == 3) {
                message.append(delimiterCharacterForLEEF.getValue() + "cs2=");
            } else {
                message.append(" cs2=");
            }

            message.append(sanatize(evt.getFlags().replace("DF=1", "").replace("MF", "").replace("FLAG", "").trim()));

            if (eventFormat == 2) {
                message.append(" cs2Label=TCP Flags");
            } else if (eventFormat == 3) {
                message.append(delimiterCharacterForLEEF.getValue() + "cs2Label=TCP Flags");
            }
        }
    }

    /**
     * ICMP details are recognised by "Code:" in the flags text, not by protocol number. The plain
     * format uppercases the text and turns colons into equals signs, so "Type:8 Code:0" becomes
     * "TYPE=8 CODE=0". Other formats strip the labels and fragmentation markers into cs4, giving
     * "8 0".
     */
    private void appendICMPSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        if (evt.getFlags().contains("Code:")) {
            if (eventFormat == 0) {
                message.append(" ");
                message.append(sanatize(evt.getFlags().toUpperCase().replace(":", "=")));
            } else if (eventFormat == 3) {
                message.append(delimiterCharacterForLEEF.getValue() + "cs4=");
                message.append(sanatize(evt.getFlags().replaceAll("Code:", "").replaceAll("Type:", "").replace("DF=1", "").replace("MF", "").replace("FLAG", "").trim()));
                message.append(delimiterCharacterForLEEF.getValue() + "cs4Label=ICMP");
            } else {
                message.append(" cs4=");
                message.append(sanatize(evt.getFlags().replaceAll("Code:", "").replaceAll("Type:", "").replace("DF=1", "").replace("MF", "").replace("FLAG", "").trim()));
                message.append(" cs4Label=ICMP");
            }
        }
    }

    /**
     * Appends the repeat count as the last field of the common block, with the key spelled per
     * format.
     */
    private void appendRepeatCountSyslog(StringBuilder message, AgentLogJSONEvent evt) {
        int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();
        if (eventFormat == 0) {
            message.append(" CNT=");
        } else if (eventFormat == 3) {
            message.append(delimiterCharacterForLEEF.getValue() + "cnt=");
        } else {
            message.append(" cnt=");
        }
        message.append(evt.getRepeatCount());
    }

    /**
     * Builds and sends one message per event and keeps per-kind counters. When the hidden setting
     * is on, the whole batch is first stored through the packet or payload peer, chosen by the
     * first element, and each item is cast to that class. The same setting later gates attaching
     * raw packet data.
     */
    private void processAgentLog(List<? extends AgentLogJSONEvent> agentLogs, TNSession session) throws Exception {

        if (agentLogs.isEmpty()) {
            return;
        }
        boolean sendPacketDataViaDSMSyslog = Settings.loadSystemSettingAsBoolean(NetworkSettingHidden.sendPacketDataViaDSMSyslog, session);
        if (sendPacketDataViaDSMSyslog) {
            if (agentLogs.get(0) instanceof PacketLogJSONEvent) {
                List<PacketLogJSONEvent> packetlogs = new ArrayList<PacketLogJSONEvent>();
                for (AgentLogJSONEvent agentlog : agentLogs) {
                    packetlogs.add((PacketLogJSONEvent) agentlog);
                }
                PacketLogPeer.addPacketLogData(packetlogs, session);
            } else if (agentLogs.get(0) instanceof PayloadLogJSONEvent) {
                List<PayloadLogJSONEvent> payloadlogs = new ArrayList<PayloadLogJSONEvent>();
                for (AgentLogJSONEvent agentlog : agentLogs) {
                    payloadlogs.add((PayloadLogJSONEvent) agentlog);
                }
                PayloadLogPeer.addPayloadLogData(payloadlogs, session);
            }
        }

        // Counters are kept apart for packet and payload events so that each event type gets its
        // own telemetry record at the end.
        int payloadSuccessCounter = 0, packetSuccessCounter = 0;
        int payloadFailureCounter = 0, packetFailureCounter = 0;
        int payloadSkippedCounter = 0, packetSkippedCounter = 0;
        int payloadConnectExceptionCount = 0, packetConnectExceptionCount = 0;
        
        for (AgentLogJSONEvent event : agentLogs) {
            // The server is resolved per event from the event's host ID and stored in the shared
            // field, which every helper called below reads. Events whose host has no server are
            // skipped and are not counted in any counter.
            syslogServer = getSyslogServer(syslogCode, event.getHostID(), session);
            if (syslogServer == null) {
                continue;
            }

            int eventFormat = syslogServer.getSyslogConfiguration().getEventFormat();

            IDAndName idAndName = null;
            String summaryReason = "";
            Syslogger.CEFSeverity cefSev = Syslogger.CEFSeverity.CEF_SEV_LOW;
            Syslogger.LEEFSeverity leefSev = Syslogger.LEEFSeverity.LEEF_SEV_LOW;
            boolean isFirewall = false;
            boolean isRule = false;
            boolean logOnly = false;

            if (event instanceof PayloadLogJSONEvent) {
                PayloadLogJSONEvent payloadLog = (PayloadLogJSONEvent) event;
                summaryReason = payloadLog.getSummaryReason();

                // An event is treated as rule-based when it carries a filter ID; the rule-less
                // path may take its default ID from the status.
                isRule = (payloadLog.getPayloadFilterID() != null);

                int defaultID;
                // For a payload event without a rule and with a negative status, the status
                // magnitude becomes the default ID, so status -3 gives ID 3; every other payload
                // event defaults to 10.
                if (!isRule && payloadLog.getStatus() < 0) {
                    defaultID = Math.abs(payloadLog.getStatus());
                } else {
                    defaultID = 10;
                }

                idAndName = parseSummaryReason(event.getSummaryReason(), defaultID, 0);

                cefSev = Syslogger.CEFSeverity.CEF_SEV_LOW;
                leefSev = Syslogger.LEEFSeverity.LEEF_SEV_LOW;

                // A missing severity leaves sev at 1 and raises both severities to medium-low. A
                // given severity maps as follows: 4 or more is critical, 3 is high, 2 is medium,
                // and 1 or less stays low. For example, severity 3 gives high.
                int sev = 1;
                if (payloadLog.getSeverity() != null)
                    sev = payloadLog.getSeverity();
                else {
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_MEDIUM_LOW;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM_LOW;
                }

                if (sev >= 4) {
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_CRITICAL;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_CRITICAL;
                } else if (sev >= 3) {
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_HIGH;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_HIGH;
                } else if (sev >= 2) {
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_MEDIUM;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM;
                }

                if (payloadLog.isDetectionOnly()) {
                    logOnly = true;
                }
            } else if (event instanceof PacketLogJSONEvent) {
                PacketLogJSONEvent packetLog = (PacketLogJSONEvent) event;
                summaryReason = packetLog.getSummaryReason();

                isRule = (packetLog.getPacketFilterID() != null);

                int defaultID;
                // For a packet event, a rule-less positive status becomes the default ID with
                // medium-low severity; action 1 gives ID 21, medium-low; anything else gives ID 20
                // with no severity.
                if (!isRule && packetLog.getStatus() > 0) {
                    defaultID = packetLog.getStatus();
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_MEDIUM_LOW;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM_LOW;
                } else if (packetLog.getAction() == 1) {
                    defaultID = 21;
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_MEDIUM_LOW;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM_LOW;
                } else {
                    defaultID = 20;
                    cefSev = Syslogger.CEFSeverity.CEF_SEV_NO;
                    leefSev = Syslogger.LEEFSeverity.LEEF_SEV_NO;
                }

                idAndName = parseSummaryReason(event.getSummaryReason(), defaultID, 0);

                isFirewall = true;
                // 0x80 marks a log-only action
                if ((packetLog.getAction() & 0x80) == 128) {
                    logOnly = true;
                }
            }

            StringBuilder details = new StringBuilder();

            if (isFirewall) {
                // REASON and host identity only for the plain syslog format
                if (eventFormat == 0) {
                    // REASON is cut to 128 characters by %.128s after the "PKT:" prefix is added
                    // for rule hits, so a long reason loses its tail, not the prefix.
                    details.append(String.format("REASON=%.128s", (isRule ? "PKT:" : "") + sanatize(summaryReason)));
                    appendHostIdentity(details, event.getHostID());
                }

                String formatStr = "";
                if (eventFormat == 0) {
                    formatStr = " ACT=%.32s";
                } else if (eventFormat == 3) {
                    formatStr = delimiterCharacterForLEEF.getValue() + "act=%.32s";
                } else {
                    formatStr = " act=%.32s";
                }
                // The action text is cut to 32 characters after the "IDS:" prefix is added for
                // log-only events; a log-only discard (0x81) on a firewall event prints
                // "IDS:Deny".
                details.append(String.format(formatStr, sanatize((logOnly ? "IDS:" : "") + getFilterActionToString(event.getAction(), isFirewall))));

                // parse the rest of the params
                if (eventFormat == 0) {
                    appendInterfaceInfoSyslog(details, event);
                } else if (eventFormat == 3) {
                    appendInterfaceInfoLEEF(details, event);
                } else {
                    appendInterfaceInfoCEF(details, event);
                }

                appendIPsSyslog(details, event);
                appendLengthSyslog(details, event);
                appendFragFlagsSyslog(details, event);
                appendProtocolSyslog(details, event);
                appendPortsSyslog(details, event);
                appendTCPFlagsSyslog(details, event);
                appendICMPSyslog(details, event);
                appendRepeatCountSyslog(details, event);
            } else {
                // REASON and host identity only for the plain syslog format
                if (eventFormat == 0) {
                    // Payload REASON is followed by the flow direction: flow 0 prints FWD and any
                    // other value prints REV.
                    details.append(String.format("REASON=%.128s %s", (isRule ? "PLD:" : "") + sanatize(summaryReason), (event.getFlow() == 0) ? "FWD" : "REV"));
                    appendHostIdentity(details, event.getHostID());

                }

                // parse the rest of the params
                if (eventFormat == 0) {
                    appendInterfaceInfoSyslog(details, event);
                } else if (eventFormat == 3) {
                    appendInterfaceInfoLEEF(details, event);
                } else {
                    appendInterfaceInfoCEF(details, event);
                }

                appendIPsSyslog(details, event);
                appendLengthSyslog(details, event);
                appendFragFlagsSyslog(details, event);
                appendProtocolSyslog(details, event);
                appendPortsSyslog(details, event);
                appendTCPFlagsSyslog(details, event);
                appendICMPSyslog(details, event);
                appendRepeatCountSyslog(details, event);

                // For payload events the action field comes after the common network fields,
                // unlike the firewall branch where it precedes them.
                String formatStr = "";
                if (eventFormat == 0) {
                    formatStr = " ACT=%.32s";
                } else if (eventFormat == 3) {
                    formatStr = delimiterCharacterForLEEF.getValue() + "act=%.32s";
                } else {
                    formatStr = " act=%.32s";
                }
                details.append(String.format(formatStr, sanatize((logOnly ? "IDS:" : "") + getFilterActionToString(event.getAction(), isFirewall))));

                // STATUS is written only for statuses below -1, so statuses of -1 and above add no
                // field.
                if (event.getStatus() < -1) {
                    if (eventFormat == 0) {
                        details.append(" STATUS=");
                    } else if (eventFormat == 3) {
                        details.append(delimiterCharacterForLEEF.getValue() + "cn2=");
                    } else {
                        details.append(" cn2=");
                    }

                    details.append(event.getStatus());

                    if (eventFormat == 2) {
                        details.append(" cn2Label=DPI Reason");
                    } else if (eventFormat == 3) {
                        details.append(delimiterCharacterForLEEF.getValue() + "cn2Label=DPI Reason");
                    }
                }

                // POS and SPOS give the match position in the buffer and in the stream; both are
                // always written for non-firewall events, with labels for formats 2 and 3 only.
                if (eventFormat == 0) {
                    details.append(" POS=");
                } else if (eventFormat == 3) {
                    details.append(delimiterCharacterForLEEF.getValue() + "cn3=");
                } else {
                    details.append(" cn3=");
                }
                details.append(event.getPositionInBuffer());

                if (eventFormat == 2) {
                    details.append(" cn3Label=DPI Packet Position");
                } else if (eventFormat == 3) {
                    details.append(delimiterCharacterForLEEF.getValue() + "cn3Label=DPI Packet Position");
                }

                if (eventFormat == 0) {
                    details.append(" SPOS=");
                } else if (eventFormat == 3) {
                    details.append(delimiterCharacterForLEEF.getValue() + "cs5=");
                } else {
                    details.append(" cs5=");
                }
                details.append(event.getPositionInStream());
                if (eventFormat == 2) {
                    details.append(" cs5Label=DPI Stream Position");
                } else if (eventFormat == 3) {
                    details.append(delimiterCharacterForLEEF.getValue() + "cs5Label=DPI Stream Position");
                }

                // A note is written only when its byte array is present and non-empty; the text
                // form is escaped and cut to 64 characters.
                if (event.getNote() != null) {
                    int byteCount = event.getNote().length;
                    if (byteCount != 0) {
                        String note = event.getNoteString();
                        String keyStr = "";
                        if (eventFormat == 0) {
                            keyStr = " NOTE";
                        } else if (eventFormat == 3) {
                            keyStr = delimiterCharacterForLEEF.getValue() + "cs1";
                        } else {
                            keyStr = " cs1";
                        }

                        details.append(String.format("%s=%.64s", keyStr, sanatize(note)));

                        if (eventFormat == 2) {
                            details.append(" cs1Label=DPI Note");
                        } else if (eventFormat == 3) {
                            details.append(delimiterCharacterForLEEF.getValue() + "cs1Label=DPI Note");
                        }
                    }
                }

                // This branch also handles agent log types other than packet events, so the FLAGS
                // field is restricted to payload events by this check.
                if (event instanceof PayloadLogJSONEvent) {
                    if (eventFormat == 0) {
                        details.append(" FLAGS=");
                    } else if (eventFormat == 3) {
                        details.append(delimiterCharacterForLEEF.getValue() + "cs6=");
                    } else {
                        details.append(" cs6=");
                    }

                    details.append(sanatize(String.valueOf(event.getDataFlags())));

                    if (eventFormat == 2) {
                        details.append(" cs6Label=DPI Flags");
                    } else if (eventFormat == 3) {
                        details.append(delimiterCharacterForLEEF.getValue() + "cs6Label=DPI Flags");
                    }
                }

            }

            // Raw packet data is attached only in formats 2 and 3, and only when the hidden
            // setting is on and the event reports the data as available.
            if (eventFormat == 2 || eventFormat == 3) {
                if (sendPacketDataViaDSMSyslog) {
                    if (event.isRawPacketDataAvailable() == true) {
                        log.trace("Raw Packet Data is available. Send Agent packet data to syslogger.");
                        String hexData = event.getAgentLogDataAsHex();
                        // convert hexadecimal to base64
                        byte[] decoded = Hex.decode(hexData);
                        byte[] encoded64 = Base64.encodeBase64(decoded);
                        String keyDsPacketData = new Resource(NetworkPluginConstants.NAMESPACE, "settings.forwardLogs.CustomTag.PacketData").getString(ManagerGlobals.getSystemDefaultLocale());
                        if (eventFormat == 2) {
                            details.append(" " + keyDsPacketData + "=");
                        } else if (eventFormat == 3) {
                            details.append(delimiterCharacterForLEEF.getValue() + keyDsPacketData + "=");
                        }
                        // Equals signs in the Base64 text are escaped as "\=" so padding is not
                        // read as a key/value separator: "AQI=" is written as "AQI\=".
                        details.append(new String(encoded64).replace("=", "\\="));
                    } else {
                        log.trace("Raw Packet Data is not available.");
                    }
                }
            }

            String message = null;
            // The plain format sends only the details behind a fixed prefix. LEEF and CEF messages
            // need the parsed ID and name for their headers, followed by the common extensions and
            // then the details.
            if (eventFormat == 0) {
                message = "dsa_mpnp: " + details.toString();
            } else if (eventFormat == 3 && idAndName != null) {
                StringBuilder messageBuilder = new StringBuilder();
                Syslogger.appendHeaderLEEF(messageBuilder, idAndName.id, delimiterCharacterForLEEF, false);

                String eventCategory = "";
                String eventName = idAndName.name;
                String eventDescription = idAndName.name;

                // The LEEF category follows the event kind: packet events are Firewall and every
                // other event is Intrusion Prevention; the parsed name serves as both event name
                // and description.
                if (isFirewall) {
                    eventCategory = "Firewall";
                } else {
                    eventCategory = "Intrusion Prevention";
                }

                Syslogger.appendCommonExtensionsLEEF(messageBuilder, event, eventCategory, eventName, eventDescription, leefSev, delimiterCharacterForLEEF, session);

                messageBuilder.append(details.toString());
                message = messageBuilder.toString();

            } else if (idAndName != null) {
                StringBuilder messageBuilder = new StringBuilder();

                Syslogger.appendHeaderCEF(messageBuilder, idAndName.id, idAndName.name, cefSev, false);
                Syslogger.appendCommonExtensionsCEF(messageBuilder, event, session);

                messageBuilder.append(details.toString());
                message = messageBuilder.toString();
            }
            // A send marks the server status 1 and counts a success for the event's kind. A
            // failure marks it 0 and counts a failure, and the exception is only logged, so the
            // loop continues.
            try {
                logger.log(syslogServer, event.getLogDate(), message);
                syslogServer.setStatus(1, session);
                //Count only if syslog event is sent successfully
                if (isFirewall) {
                    packetSuccessCounter++;
                } else {
                    payloadSuccessCounter++;
                }
            } catch (Exception ex) {
                log.debug("Could not send syslog message", ex);
                //Count only if syslog event is unable to send successfully
                if (isFirewall) {
                    packetFailureCounter++;
                } else {
                    payloadFailureCounter++;
                }
                syslogServer.setStatus(0, session);
                
                // Stop forwarding the remaining events once network exceptions reach the skip threshold
                if (isNetworkException(ex)) {
                    if (isFirewall) {
                        packetConnectExceptionCount++;
                        if (skipForwardingRemainingEvents(packetConnectExceptionCount)) {
                            packetSkippedCounter = (agentLogs.size()-packetSuccessCounter-packetFailureCounter);
                            log.warn("The number of network exceptions attempting to connect to the Syslog Server reached the skip threshold (" + getSkipThreshold() + "). "
                                    + "This likely indicates a syslog server configuration issue. Skip attempting to forward " + packetSkippedCounter + " " + 
                                    event.getPropertyAsString("EventType") + "(s) to Syslog.", ex);
                            break;
                        }    
                    } else {
                        payloadConnectExceptionCount++;
                        if (skipForwardingRemainingEvents(payloadConnectExceptionCount)) {
                            payloadSkippedCounter = (agentLogs.size()-payloadSuccessCounter-payloadFailureCounter);
                            log.warn("The number of network exceptions attempting to connect to the Syslog Server reached the skip threshold (" + getSkipThreshold() + "). "
                                    + "This likely indicates a syslog server configuration issue. Skip attempting to forward " + payloadSkippedCounter + " " + 
                                    event.getPropertyAsString("EventType") + "(s) to Syslog.", ex);
                            break;
                        }    
                    }    
                }
            }
        }
        //Publish metric event
        publishEventForwarderTelemetryEvent(EventForwarderTelemetryEvent.ForwarderType.SYSLOG, session.getTenantInfo().getTenantGUID(), EventType.PACKETLOG, 
                packetSuccessCounter, packetFailureCounter, packetSkippedCounter);
        // Telemetry is published for both event types on every call, including all-zero counts for
        // the type not present in the batch.
        publishEventForwarderTelemetryEvent(EventForwarderTelemetryEvent.ForwarderType.SYSLOG, session.getTenantInfo().getTenantGUID(), EventType.PAYLOADLOG, 
                payloadSuccessCounter, payloadFailureCounter, payloadSkippedCounter);
        
    }
}
