<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/addresses.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PacketFilterPropertiesBean" %><%
	PacketFilterPropertiesBean model = (PacketFilterPropertiesBean) request.getAttribute("model");
	String k = "packetFilterProperties.";
	String ns = "com.pelsavio.ds.network--";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("packetFilterID", model.getPacketFilterID()) %>
<% if (model.isAutoAssign()) { %><%= hidden("autoAssign", "true") %><% } %>
<%= hidden("newSourceOrDest", "") %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "action"), select("filterAction", model.getFilterAction(),
	PacketFilter.FILTER_ACTION_ALLOW, rm.getString(k + "action.allow"), PacketFilter.FILTER_ACTION_DENY, rm.getString(k + "action.deny"),
	PacketFilter.FILTER_ACTION_FORCE_ALLOW, rm.getString(k + "action.forceAllow"), PacketFilter.FILTER_ACTION_BYPASS, rm.getString(k + "action.bypass"),
	PacketFilter.FILTER_ACTION_LOG_ONLY, rm.getString(k + "action.logOnly"))) %>
<%= field(rm.getString(k + "priority"), select("priority", model.getPriority(), 0, "0", 1, "1", 2, "2", 3, "3", 4, "4")) %>
<%= field(rm.getString(k + "direction"), select("packetDirection", model.getPacketDirection(),
	PacketFilter.PACKET_DIRECTION_INCOMING, rm.getString(k + "direction.incoming"), PacketFilter.PACKET_DIRECTION_OUTGOING, rm.getString(k + "direction.outgoing"))) %>
<%= field(rm.getString(k + "frameType"), select("frameType", model.getFrameType(),
	PacketFilter.FRAME_TYPE_ANY, rm.getString(k + "frameType.any"), PacketFilter.FRAME_TYPE_IP, "IP", PacketFilter.FRAME_TYPE_IPV4, "IPv4", PacketFilter.FRAME_TYPE_IPV6, "IPv6",
	PacketFilter.FRAME_TYPE_ARP, "ARP", PacketFilter.FRAME_TYPE_REVARP, "REVARP", PacketFilter.FRAME_TYPE_OTHER, rm.getString(k + "frameType.other"))
	+ " " + text("frame", model.getFrameHex()) + " " + check("frameNot", model.isFrameNot(), rm.getString(k + "not"))) %>
<%= field(rm.getString(k + "protocol"), select("protocolType", model.getProtocolType(),
	PacketFilter.PROTOCOL_TYPE_ANY, rm.getString(k + "protocol.any"), PacketFilter.PROTOCOL_TYPE_ICMP, "ICMP", PacketFilter.PROTOCOL_TYPE_ICMPV6, "ICMPv6",
	PacketFilter.PROTOCOL_TYPE_IGMP, "IGMP", PacketFilter.PROTOCOL_TYPE_GGP, "GGP", PacketFilter.PROTOCOL_TYPE_TCP, "TCP", PacketFilter.PROTOCOL_TYPE_PUP, "PUP",
	PacketFilter.PROTOCOL_TYPE_UDP, "UDP", PacketFilter.PROTOCOL_TYPE_IDP, "IDP", PacketFilter.PROTOCOL_TYPE_ND, "ND", PacketFilter.PROTOCOL_TYPE_RAW, "RAW",
	PacketFilter.PROTOCOL_TYPE_TCP_UDP, "TCP+UDP", PacketFilter.PROTOCOL_TYPE_OTHER, rm.getString(k + "protocol.other"))
	+ " " + number("protocol", model.getProtocol()) + " " + check("protocolNot", model.isProtocolNot(), rm.getString(k + "not"))) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "source")) %></legend>
<table>
<%= field(rm.getString(k + "ip"), ipFields("source", model.getSourceIPType(), model.getSourceIP(), model.getSourceIPMask(), model.getSourceIPRangeFrom(), model.getSourceIPRangeTo(),
	model.getSourceIPListID(), model.getSourceSingleIP(), model.getSourceIPs(), model.isSourceIPNot(), model.getIPLists(), rm)) %>
<%= field(rm.getString(k + "mac"), macFields("source", model.getSourceMACType(), model.getSourceMAC(), model.getSourceMACListID(), model.getSourceMACs(), model.isSourceMACNot(), model.getMACLists(), rm)) %>
<%= field(rm.getString(k + "port"), portFields("source", model.getSourcePortType(), model.getSourcePorts(), model.getSourcePortListID(), model.isSourcePortNot(), model.getPortLists(), rm)) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "destination")) %></legend>
<table>
<%= field(rm.getString(k + "ip"), ipFields("destination", model.getDestinationIPType(), model.getDestinationIP(), model.getDestinationIPMask(), model.getDestinationIPRangeFrom(), model.getDestinationIPRangeTo(),
	model.getDestinationIPListID(), model.getDestinationSingleIP(), model.getDestinationIPs(), model.isDestinationIPNot(), model.getIPLists(), rm)) %>
<%= field(rm.getString(k + "mac"), macFields("destination", model.getDestinationMACType(), model.getDestinationMAC(), model.getDestinationMACListID(), model.getDestinationMACs(), model.isDestinationMACNot(), model.getMACLists(), rm)) %>
<%= field(rm.getString(k + "port"), portFields("destination", model.getDestinationPortType(), model.getDestinationPorts(), model.getDestinationPortListID(), model.isDestinationPortNot(), model.getPortLists(), rm)) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "specificFlags")) %></legend>
<table>
<%	int flags = model.getTcpFlags();
	StringBuilder tcp = new StringBuilder(check("anyFlags", model.isAnyFlags(), rm.getString(k + "anyFlags")));
	String[] flagNames = { "URG", "ACK", "PSH", "RST", "SYN", "FIN" };
	int[] flagValues = { PacketFilter.TCP_FLAG_URG, PacketFilter.TCP_FLAG_ACK, PacketFilter.TCP_FLAG_PSH, PacketFilter.TCP_FLAG_RST, PacketFilter.TCP_FLAG_SYN, PacketFilter.TCP_FLAG_FIN };
	for (int i = 0; i < flagNames.length; i++) {
		tcp.append(" <input type=\"checkbox\" class=\"tcpFlag\" value=\"").append(flagValues[i]).append("\"").append((flags & flagValues[i]) != 0 ? " checked=\"checked\"" : "").append(" onclick=\"tcpFlagsChanged();\"/>").append(flagNames[i]);
	}
	tcp.append(hidden("tcpFlags", flags)).append(" ").append(check("tcpNot", model.isTcpNot(), rm.getString(k + "not"))); %>
<%= field(rm.getString(k + "tcpFlags"), tcp.toString()) %>
<%= field(rm.getString(k + "icmp"), h(rm.getString(k + "icmpType")) + " " + number("icmpType", model.getIcmpType()) + " " + h(rm.getString(k + "icmpCode")) + " " + number("icmpCode", model.getIcmpCode())
	+ " " + check("icmpNot", model.isIcmpNot(), rm.getString(k + "not"))) %>
</table>
<script type="text/javascript">
function tcpFlagsChanged() {
	var boxes = document.querySelectorAll('input.tcpFlag'), v = 0;
	for (var i = 0; i < boxes.length; i++) { if (boxes[i].checked) { v += parseInt(boxes[i].value, 10); } }
	document.getElementById('tcpFlags').value = v;
	setChanged();
}
</script>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "options")) %></legend>
<table>
<%= field(rm.getString(k + "schedule"), select("scheduleID", model.getSchedules(), "scheduleID", "name", model.getScheduleID(), rm.getString(k + "none"))
	+ " " + openButton(rm.getString(k + "newSchedule"), "ScheduleProperties.screen")) %>
<%= field(rm.getString(k + "ruleContext"), select("ruleContextID", model.getRuleContexts(), "ruleContextID", "name", model.getRuleContextID(), rm.getString(k + "none"))
	+ " " + openButton(rm.getString(k + "newRuleContext"), ns + "RuleContextProperties.screen")) %>
<%= field("", check("alert", model.isAlert(), rm.getString(k + "alert"))) %>
<%= field("", check("disabledLog", model.isDisabledLog(), rm.getString(k + "disabledLog"))) %>
<%= field("", check("includePacketData", model.isIncludePacketData(), rm.getString(k + "includePacketData"))) %>
</table>
</fieldset>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, model.getSecurityProfiles(), model.getHosts(), null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
