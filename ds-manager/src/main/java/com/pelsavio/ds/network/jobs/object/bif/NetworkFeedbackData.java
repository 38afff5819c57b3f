/*
 * Holds one network-feedback report as a JAXB-mapped tree and turns it into XML with a
 * NetworkFeedbackData root. Each top-level property is a small nested holder whose values are
 * written as attributes on its own child element, so a caller builds the holders, sets them here,
 * then marshals the object. The DefaultDPIRule holder also carries a list of per-rule DPIRule
 * entries whose counters are built up by repeated add calls.
 */
package com.pelsavio.ds.network.jobs.object.bif;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "NetworkFeedbackData")
public class NetworkFeedbackData {
	/**
	 * Each holder starts as null. JAXB leaves out an element whose property is null, so any holder
	 * never set here is absent from the output.
	 */
	private DefaultDPIRule defaultDPIRule = null;
	private CustomizedIPSRule customizedIPSRule = null;
	private AutoApplyIPSRuleAfterRecoScan autoApplyIPSRuleAfterRecoScan = null;
	private InterfaceIsolation interfaceIsolation = null;
	
	/**
	 * The event-count holders are written under the element names DPIEvent and FWEvent, not their
	 * field names.
	 */
	private FWEventLogCount fwEventLogCount = null;
	private IPSEventLogCount ipsEventLogCount = null;
	
	
	
	/**
	 * The mapping is on the getter, so the element name comes from this annotation and not from
	 * the field.
	 */
	@XmlElement(name = "DPIEvent")
	public NetworkFeedbackData.IPSEventLogCount getIPSEventLogCount() {
		return ipsEventLogCount;
	}

	public void setIPSEventLogCount(NetworkFeedbackData.IPSEventLogCount ipsEventLogCount) {		
		this.ipsEventLogCount = ipsEventLogCount;	
	}
	
	/**
	 * The Item root name applies only if this class is marshalled on its own. As a property of the
	 * report, its element is named by the outer getter.
	 */
	@XmlRootElement(name = "Item")
	public static class IPSEventLogCount {
		private long count = 0;
		
		public IPSEventLogCount() {};
		
		public IPSEventLogCount(long count) {
			this.count = count;
		}
			
		@XmlAttribute(name = "Count")
		public long getCount() {
			return count;
		}
		
		public void setCount(int count) {			
			this.count = count;
		}
	}
	
	@XmlElement(name = "FWEvent")
	public NetworkFeedbackData.FWEventLogCount getFWEventLogCount() {
		return fwEventLogCount;
	}

	public void setFWEventLogCount(NetworkFeedbackData.FWEventLogCount fwEventLogCount) {		
		this.fwEventLogCount = fwEventLogCount;	
	}
		
	@XmlRootElement(name = "Item")
	public static class FWEventLogCount {
		private long count = 0;
		
		public FWEventLogCount() {};
		
		public FWEventLogCount(long count) {
			this.count = count;
		}
			
		@XmlAttribute(name = "Count")
		public long getCount() {
			return count;
		}
		
		public void setCount(int count) {			
			this.count = count;
		}
	}
	
	@XmlElement(name = "DefaultDPIRule")
	public DefaultDPIRule getDefaultDPIRule() {
		return defaultDPIRule;
	}

	public void setDefaultDPIRule(DefaultDPIRule defaultDPIRule) {
		this.defaultDPIRule = defaultDPIRule;
	}

	/**
	 * Count and the DPIRule list are separate values. ruleCount is set by the caller and is never
	 * taken from the list size.
	 */
	public static class DefaultDPIRule {		
		private int ruleCount = 0;
		/**
		 * Starting with an empty list lets callers add rules straight away without a null check.
		 */
		private ArrayList<DPIRule> dpiRuleList = new ArrayList<DPIRule>();

		public DefaultDPIRule() {};
		
		/**
		 * Keeps the caller's list instance, so later changes to that list show up in this holder.
		 */
		public DefaultDPIRule(int ruleCount, ArrayList<DPIRule> dpiRuleList) {			
			this.ruleCount = ruleCount;
			this.dpiRuleList = dpiRuleList;
		}
		
		@XmlAttribute(name = "Count")
		public int getRuleCount() {
			return ruleCount;
		}
		
		public void setRuleCount(int count) {
			this.ruleCount = count;
		}
				
		/**
		 * Each list entry becomes its own repeated DPIRule element, written in list order.
		 */
		@XmlElement(name = "DPIRule")
		public ArrayList<DPIRule> getDPIRuleList() {
			return dpiRuleList;
		}
		
		public void setDPIRuleList(ArrayList<DPIRule> dpiRuleList) {
			this.dpiRuleList = dpiRuleList;
		}
	}
	
	/**
	 * The four counters start at zero and only grow through the add methods, since there are no
	 * setters for them. The id defaults to the empty string when the no-argument constructor is
	 * used.
	 */
	public static class DPIRule {
		private String id = "";
		private long detectHostCount = 0;
		private long preventHostCount = 0;
		private long detectEventCount = 0;
		private long preventEventCount = 0;
		
		public DPIRule() {};
		
		public DPIRule(String id, long detectHostCount, long preventHostCount, long detectEventCount, long preventEventCount) {
			this.id = id;
			this.detectHostCount = detectHostCount;
			this.preventHostCount = preventHostCount;
			this.detectEventCount = detectEventCount;
			this.preventEventCount = preventEventCount;
		}

		@XmlAttribute(name = "ID")
		public String getID() {
			return id;
		}
		
		@XmlAttribute(name = "DetectCount")
		public long getDetectHostCount() {
			return detectHostCount;
		}
		
		/**
		 * Adds to the running total instead of replacing it, so the caller can call this once per
		 * source and the sums add up.
		 */
		public void addDetectHostCount(long count) {			
			this.detectHostCount += count;
		}
		
		@XmlAttribute(name = "PreventCount")
		public long getPreventHostCount() {
			return preventHostCount;
		}
		
		public void addPreventHostCount(long count) {
			this.preventHostCount += count;			
		}
		
		@XmlAttribute(name = "DetectEventCount")
		public long getDetectEventCount() {
			return detectEventCount;
		}
		
		public void addDetectEventCount(long count) {			
			this.detectEventCount += count;
		}
		
		@XmlAttribute(name = "PreventEventCount")
		public long getPreventEventCount() {
			return preventEventCount;
		}
		
		public void addPreventEventCount(long count) {
			this.preventEventCount += count;			
		}
		
		/**
		 * Returns true only when all four counters are zero. For example, after new DPIRule("r",
		 * 0, 0, 0, 0) it is true, and after a following addDetectEventCount(3) it is false.
		 */
		public boolean isCountZero() {
			return (detectHostCount == 0 && 
					preventHostCount == 0 && 
					detectEventCount == 0 && 
					preventEventCount == 0);
		}
	}
	
	/**
	 * The element name says DPI while the property type says IPS. The XML name is the one that
	 * counts for the output.
	 */
	@XmlElement(name = "CustomizedDPIRule")
	public CustomizedIPSRule getCustomizedIPSRule() {
		return customizedIPSRule;
	}
	
	public void setCustomizedIPSRule(CustomizedIPSRule customizedIPSRule) {
		this.customizedIPSRule = customizedIPSRule;
	}
	
	@XmlRootElement(name = "Item")
	public static class CustomizedIPSRule {
		private int count = 0;		
		
		public CustomizedIPSRule () {};
		
		public CustomizedIPSRule (int count) {
			this.count = count;
		}

		@XmlAttribute(name = "Count")
		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	@XmlElement(name = "InterfaceIsolation")
	public InterfaceIsolation getInterfaceIsolation() {
		return interfaceIsolation;
	}
	
	public void setInterfaceIsolation(InterfaceIsolation interfaceIsolation) {
		this.interfaceIsolation = interfaceIsolation;
	}
	
	/**
	 * Enable and Client_Count both become attributes on the InterfaceIsolation element.
	 */
	@XmlRootElement(name = "Item")
	public static class InterfaceIsolation {
		private boolean enable = false;
		private int count = 0;
		
		public InterfaceIsolation(){};
		
		public InterfaceIsolation(boolean enable, int count) {
			this.enable = enable;
			this.count = count;
		}
		
		@XmlAttribute(name = "Enable")
		public boolean getEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		@XmlAttribute(name = "Client_Count")
		public int getCount() {
			return count;
		}
		
		public void setCount(int count) {
			this.count = count;
		}		
	}
		
	/**
	 * Written as AutoAssignDPIRuleAfterRecoScan, which differs from the property name.
	 */
	@XmlElement(name = "AutoAssignDPIRuleAfterRecoScan")
	public AutoApplyIPSRuleAfterRecoScan getAutoApplyIPSRuleAfterRecoScan() {
		return autoApplyIPSRuleAfterRecoScan;
	}
	
	public void setAutoApplyIPSRuleAfterRecoScan(AutoApplyIPSRuleAfterRecoScan autoApplyIPSRuleAfterRecoScan) {
		this.autoApplyIPSRuleAfterRecoScan = autoApplyIPSRuleAfterRecoScan;
	}
	
	@XmlRootElement(name = "Item")
	public static class AutoApplyIPSRuleAfterRecoScan {
		private int count = 0;	
		private boolean enable = false;
		
		public AutoApplyIPSRuleAfterRecoScan () {};
		
		/**
		 * The arguments come in the order enable, count, which is the reverse of the field
		 * declarations. Positional callers must follow this order.
		 */
		public AutoApplyIPSRuleAfterRecoScan (boolean enable, int count) {			
			this.count = count;
			this.enable = enable;
		}

		@XmlAttribute(name = "Enable")
		public boolean getEnable() {
			return enable;
		}
		
		public void setEnable(boolean enable) {
			this.enable = enable;
		}
		
		@XmlAttribute(name = "Client_Count")
		public int getCount() {
			return count;
		}
		
		public void setCount(int count) {
			this.count = count;
		}
	}	
}
