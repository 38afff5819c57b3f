/*
 * Turns the XML of one OSSEC rule set into three outputs held in a Result: a rulescript copy of
 * the XML, a metadata list of name=value defaults, and a GDL form with one row per rule.
 * parseOSSECRules reads every rule into a RuleSummary and fills the shared Statistics counters.
 * markupOSSECRule then sorts the summaries by id and writes the rulescript first, the metadata
 * next and the GDL last. The rules form a tree through their if_sid or if_matched_sid lists. Rules
 * with more than one parent are listed again in a separate grid.
 */
package com.pelsavio.ds.loginspection.test;

import com.dranotix.commoncore.util.StringUtilities;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.ds.utils.io.XPathHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateLogInspectionContent {
	
	/**
	 * Parses the rules, checks each one and then builds the Result; any rule it can't handle
	 * aborts the whole set with an exception. Counters in s are added to and never reset, so one
	 * Statistics object can total many calls, and rules is counted even when parsing later fails.
	 */
	public static Result parseOSSECRules(String xml, Statistics s) throws Throwable{
		s.rules++;
		// Input that already holds "<%" markers can't be told apart from the expressions
		// printRuleScript inserts.
		if (xml.contains("<%")){
			throw new Exception("The XML already contains rulescript, it can not be parsed");
		}
		
		if (xml.contains("no_log")){
			s.noLogRuleCount++;
		}

		// The wrapper lets a fragment with several top-level elements, such as sibling var and
		// rule elements, parse as one document.
		Document d = StringUtilities.parseXmlFile("<root>" + xml + "</root>", false);
		
		HashMap<String,String> varMap = new HashMap<String,String>();
		
		// Keys get a "$" prefix so an attribute value written as a variable reference can be
		// looked up as it stands.
		NodeList vars = XPathHelper.selectNodeList(d, "*//var");
		
		for (int i=0;i<vars.getLength();i++){
			Node v = vars.item(i);
			String name = "$" + getAttributeString(v, "name");
			varMap.put(name, v.getTextContent());
		}
		
		
		NodeList rules = XPathHelper.selectNodeList(d, "*//rule");
		
		Set<Integer> allIds = new HashSet<Integer> ();
		List<RuleSummary> allRules = new ArrayList<RuleSummary>();
		
		for (int i=0;i<rules.getLength();i++){
			s.xmlRuleCount++;
			
			
			Node r = rules.item(i);
			
			
			RuleSummary rs = new RuleSummary();
			allRules.add(rs);
			
			// A missing id or level attribute fails in getAttributeString, and a non-numeric one
			// throws NumberFormatException.
			Integer id = Integer.valueOf(getAttributeString(r, "id"));
			rs.id = id;
			allIds.add(id);
			
			int level = Integer.parseInt(getAttributeString(r, "level"));
			rs.level = level;
			
			String decoded_as = getElementString(r, "decoded_as");
			rs.decoded_as = decoded_as;
			
			String if_sid = getElementString(r, "if_sid");
			String if_matched_sid = getElementString(r, "if_matched_sid");
			String if_group = getElementString(r, "if_group");
			String if_matched_group = getElementString(r, "if_matched_group");
			String if_level = getElementString(r, "if_level");
			
			
			//Multiple <description> tags are joined into one description
			String description = "";
			// The limit applies to the joined text: parts of 50 and 40 characters make 90, so the
			// second part throws.
			NodeList descriptionNodes = XPathHelper.selectNodeList(r, "./description");
			for (int x=0;x<descriptionNodes.getLength();x++){
				Node desNode = descriptionNodes.item(x);
				description += desNode.getTextContent();
				if (description.length() > 80){
					throw new Exception("Description too long for rule id: " + id);
				}
			}
			rs.description = description;
			
			
			// Element.getAttribute returns "" for an absent attribute, so an empty string means
			// unset here and in the counters and output below.
			String timeframe = ((Element) r).getAttribute("timeframe");
				if (varMap.containsKey(timeframe)){
					timeframe = varMap.get(timeframe);
				}
			rs.timeframe = timeframe;
			
			if (timeframe.length() > 0){
				s.timeframeRuleCount++;
			}
			
			String frequency = ((Element) r).getAttribute("frequency");
				if (varMap.containsKey(frequency)){
					frequency = varMap.get(frequency);
				}
			rs.frequency = frequency;
				
			if (frequency.length() > 0){
				s.frequencyRuleCount++;
			}
			
			String ignore = ((Element) r).getAttribute("ignore");
				if (varMap.containsKey(ignore)){
					ignore = varMap.get(ignore);
				}
			rs.ignore = ignore;
				
			if (ignore.length() > 0){
				s.ignoreRuleCount++;
			}
			
			
			String[] ifsNames = new String[]{"if_sid","if_matched_sid","if_group","if_matched_group","if_level"};
			String[] ifs = new String[]{if_sid, if_matched_sid, if_group, if_matched_group, if_level};
			
			int ifDefined = 0;
			
			// At most one of the five if conditions may be present; a second one throws and marks
			// the rule in multiIfRuleCount.
			for (int y=0;y<ifs.length;y++){
				if (ifs[y] != null){
					if (ifDefined>0){
						s.multiIfRuleCount++;
						throw new Exception("Unable to create content for this rule: Multiple If Conditions for: " + ifsNames[y] + " on rule id: " + id);
					}
					ifDefined++;
				}
			}
				
			if (ifDefined > 0){
				s.ifRuleCount++;
				
				// With at most one condition set, the concatenation holds only that one sid list;
				// "1002, 1003" gives {1002, 1003}. For if_group, if_matched_group or if_level no
				// sid is added, so dependents stays empty and the rule is placed as a top-level
				// rule.
				String[] if_sidParts = ((((if_sid != null) ? if_sid : "")+ "," + ((if_matched_sid != null) ? if_matched_sid : ""))).split(",");
				Set<Integer> sidSet = new HashSet<Integer>();
				
				for (String if_sidPart : if_sidParts){
					if_sidPart = if_sidPart.trim();
					if (if_sidPart.length() > 0){
						try{
							sidSet.add(Integer.valueOf(if_sidPart));
						}
						catch(Exception ex){
							throw new Exception("If sid parse error: rule id: " + id + "\nif_sid: " + if_sid +  "\nif_matched_sid: " + if_matched_sid + "\nNot a number: " + if_sidPart);
						}
					}
				}
				
				rs.dependents = sidSet;
				
				if (sidSet.size() > 1){
					s.multiDependencyRuleCount++;
				}
				
			}
			
		}
		
		//verify all dependent ids are contained in the allrules set
		for (RuleSummary ruleSummary : allRules){
			// Counts each missing dependency, so a rule with two unknown parents adds 2.
			for (Integer dependencyID : ruleSummary.dependents){
				if (!allIds.contains(dependencyID)){
					s.unsatisfiedDependencyRuleCount++;
				}
			}
		}
		
		
		return markupOSSECRule(xml, allRules, s);
		
		
	}
	
	
	
	
	/**
	 * Sentinel parent ids: NO_PARENT selects rules without dependents, and MULTI_PARENT makes
	 * printGDLWithParent list the rules that have several parents.
	 */
	static Integer NO_PARENT = 0;
	static Integer MULTI_PARENT = -1;
	
	private static Result markupOSSECRule(String xml, List<RuleSummary> allRules, Statistics s) throws Throwable{
		
		// Sorting by id fixes the order of the metadata lines and of the GDL rows.
		Collections.sort(allRules);
		
		Result r = new Result();
		
		// The order matters: writeMetadata throws unless its name already occurs in the
		// rulescript, and the GDL cell spans use d.maxDepthForRule, which only the metadata walk
		// sets.
		printRuleScript(r, allRules, xml);
		
		Depth d = new Depth();
		d.maxDepthForRule = 0;
		
		//After printing the rulescript, metadata for rules with no parent is printed first, then for rules with multiple parents
		printMetadataWithParent(r, allRules, NO_PARENT, 0, s, d);
		printMetadataWithParent(r, allRules, MULTI_PARENT, 0, s, d);
		
		
		// Joins the distinct per-rule decoded_as values in id order, for example "sshd, pam";
		// duplicates are repeated.
		String decoded_as_set = new String();
		for (RuleSummary rs : allRules){
			if (rs.decoded_as != null && rs.decoded_as.length() > 0){
				
				if (decoded_as_set.length() > 0){
					decoded_as_set = decoded_as_set + ", ";
				}
				decoded_as_set = decoded_as_set + rs.decoded_as;
			}
		}
		
		
		if (decoded_as_set.length() > 0){
			r.writeGDL("<Control type=\"label\" text=\"This rule matches events decoded as: " + XMLWriter.escapeXML(decoded_as_set) + "\" />");
			r.writeGDL("<br />");
			r.writeGDL("<br />");
		}
		
		
		
		r.writeGDL("<Grid padding=\"2\">");
		printGDLWithParent(r, allRules, NO_PARENT, 0, s, d);
		r.writeGDL("</Grid>");
		
		
		// The second grid is written only when some rule has more than one dependency.
		boolean multiParentRulesPresent = false;
		for (RuleSummary rs : allRules){
			if (rs.isMultiParent()){
				multiParentRulesPresent = true;
				break;
			}
		}
		
		if (multiParentRulesPresent){
			r.writeGDL("<br />");
			r.writeGDL("<br />");
			
			r.writeGDL("<Grid padding=\"2\">");
			printGDLWithParent(r, allRules, MULTI_PARENT, 0, s, d);
			r.writeGDL("</Grid>");
		}
		
		
		return r;
		
	}
	
	
	/**
	 * Suffixes tested against the growing rulescript buffer. The attribute ones include the
	 * leading space and opening quote, so a match means the value starts at the next character.
	 */
	private static final String RULE_START = "<rule";
	private static final String TIMEFRAME = " timeframe=\"";
	private static final String IGNORE = " ignore=\"";
	private static final String ID = " id=\"";
	private static final String LEVEL = " level=\"";
	private static final String FREQUENCY = " frequency=\"";
	private static final String DESCRIPTION = "<description>";
	private static final String STRIP_ALERT_BY_EMAIL =  "<options>alert_by_email</options>";
	private static final String STRIP_NO_ALERT = " noalert=\"1\"";

	/**
	 * Text removed from the output wherever it starts right after the cursor.
	 */
	private static final String[] STRIP = new String[]{STRIP_ALERT_BY_EMAIL, STRIP_NO_ALERT};
	
	
	/**
	 * Copies the XML one character at a time and checks after each one which suffix the output now
	 * ends with. A rule's id attribute must come before its level, timeframe, frequency and ignore
	 * attributes and before its description, or the method throws.
	 */
	private static void printRuleScript(Result r, List<RuleSummary> allRules, String xml) throws Exception{
		
		RuleSummary rule = null;
		boolean descriptionPrinted = false;
		
		char[] c = xml.toCharArray();
		for (int i=0;i<c.length;i++){
		
			r.writeRuleScript(c[i]);
			
			String currentString = r.getRuleScript();
			
			if (currentString.endsWith(RULE_START)){
				rule = null;
				descriptionPrinted = false;
			}
			else if (currentString.endsWith(ID)){
				// Looks ahead to the closing quote without moving i, so the id digits are still
				// copied as they are. The id then selects the matching summary for the attributes
				// that follow.
				int x = i;
				StringBuffer idBuffer = new StringBuffer();
				while (true){
					x++;
					char n = c[x];
					if (n == '"'){
						break;
					}
					idBuffer.append(n);
				}
				
				Integer id = Integer.valueOf(idBuffer.toString());
				for (RuleSummary rs : allRules){
					if (ObjectUtils.equals(rs.id,id)){
						rule = rs;
						break;
					}
				}
				
			}
			else if (currentString.endsWith(LEVEL) || currentString.endsWith(TIMEFRAME) || currentString.endsWith(FREQUENCY) || currentString.endsWith(IGNORE)){
				//consume the attribute value, it is replaced by a metadata reference
				while(true){
					if (c[i+1] == '"'){
						break;
					}
					i++;
				}
				
				// The inner loop leaves i just before the closing quote, so the old value is never
				// copied and the quote is copied on the next pass.
				if (rule != null){
					
					if (currentString.endsWith(LEVEL)){
						// For rule 5 at level 3 this writes <%= metadata.l5.equals("-1") ? "3" :
						// metadata.l5 %>, so the default metadata value -1 keeps the rule's own
						// level.
						r.writeRuleScript("<%= metadata.l" + rule.id + ".equals(\"-1\") ? \"" + rule.level + "\" : metadata.l" + rule.id + " %>");
					}
					
					else if (currentString.endsWith(TIMEFRAME)){
						r.writeRuleScript("<%= metadata.t" + rule.id + " %>");
					}
					else if (currentString.endsWith(FREQUENCY)){
						r.writeRuleScript("<%= metadata.f" + rule.id + " %>");
					}
					else if (currentString.endsWith(IGNORE)){
						r.writeRuleScript("<%= metadata.i" + rule.id + " %>");
					}
					
				}
				else{
					throw new Exception ("Reached attribute without an ID matched");
				}
			}
			else if (currentString.endsWith(DESCRIPTION)){
				//consume the description text, the joined description is written instead
				while(true){
					// Skips up to the next '<', so only text without markup is replaced. The
					// joined description then stands in for all description elements of the rule.
					if (c[i+1] == '<'){
						break;
					}
					i++;
				}
				
				if (rule == null){
					throw new Exception ("Reached attribute without an ID matched");
				}
				
				r.writeRuleScript(XMLWriter.escapeXML(rule.getDescription()));
				descriptionPrinted = true;
			}
			
			
			//Strip out complete matches
			for (String s : STRIP){
				
				// A match moves i past the whole string; with noalert="1" right after the cursor,
				// those 12 characters plus the leading space are never copied.
				if (((i+1) < c.length) && xml.substring(i+1).startsWith(s)){
					
					//Advance the cursor forward, just suppress the text
					for (int x=0;x<s.length();x++){
						i++;
					}
					
				}
				
			}
			
			// Once the joined text is written, any later description element is dropped whole. The
			// loop stops before the second '>', which closes the end tag.
			if (descriptionPrinted && (i+1) < c.length){
				if (xml.substring(i+1).startsWith(DESCRIPTION)){
					//skip any further description element, including its closing tag
					boolean first = true;
					while(true){
						
						if (c[i+1] == '>'){
							if (first){
								first = false;
							}
							else{
								
								break;
							}
						}
						
						i++;
					}
					i++;//get past the >
				}
			}

			
		}
		
		
	}
	
	/**
	 * Walks the dependency tree depth first from parentID and writes metadata for each rule it
	 * reaches. It records the deepest level in both s.maxDepth and d.maxDepthForRule.
	 */
	private static void printMetadataWithParent(Result r, List<RuleSummary> allRules, Integer parentID, int depth, Statistics s, Depth d) throws Exception{
		
		if (depth > s.maxDepth){
			s.maxDepth = depth;
		}
		if (depth > d.maxDepthForRule){
			d.maxDepthForRule = depth;
		}
		
		for (RuleSummary rs : allRules){

			if (rs.matchesParentID(parentID)){

				
				// "-1" is the level placeholder that the rulescript expression maps back to the
				// rule's own level.
				r.writeMetadata("l" + rs.id, "-1");
				
				if (rs.timeframe.length() > 0){
					r.writeMetadata("t" + rs.id, rs.timeframe);
				}
				
				if (rs.frequency.length() > 0){
					r.writeMetadata("f" + rs.id, rs.frequency);
				}
				
				if (rs.ignore.length() > 0){
					r.writeMetadata("i" + rs.id, rs.ignore);
				}
				
				printMetadataWithParent(r, allRules, rs.id, depth+1, s, d);
			}
		}
	}
	
	/**
	 * Writes one Row per rule reached from parentID, indented by one 10-wide Cell per depth level.
	 */
	private static void printGDLWithParent(Result r, List<RuleSummary> allRules, Integer parentID, int depth, Statistics s, Depth d){
		
		// In the MULTI_PARENT pass, every rule with several dependencies is listed at depth 0
		// under a heading that names its parents.
		boolean listingMultiParentRules = ObjectUtils.equals(MULTI_PARENT, parentID);
				
		for (RuleSummary rs : allRules){
			
			if (rs.matchesParentID(parentID) || (listingMultiParentRules && rs.isMultiParent())){
				
				
				if (listingMultiParentRules){
					StringBuilder ids = new StringBuilder();
					Object[] idArray = rs.dependents.toArray();
					// The ids come from a HashSet, so their order isn't fixed.
					for (int i=0;i<rs.dependents.size();i++){
						
						if (i>0){
							ids.append(", ");
						}
						
						ids.append(idArray[i]);
					}
					
					r.writeGDL("<Row>");
					r.writeGDL("<Cell cellSpan=\"" + (d.maxDepthForRule + 1) + "\"><br /></Cell>");
					r.writeGDL("</Row>");
					r.writeGDL("<Row>");
					r.writeGDL("<Cell cellSpan=\"" + (d.maxDepthForRule + 1) + "\"><Control type=\"label\" text=\"The following rule must match one of: " + ids.toString() + "\" /></Cell>");
					r.writeGDL("</Row>");
				
				}
				
				
				
				
				r.writeGDL("<Row>");
				
				for (int i=0;i<depth;i++){
					r.writeGDL("<Cell width=\"10\"> </Cell>");
				}
				
				// Every row totals maxDepthForRule + 1 cells: with a maximum of 2 at depth 1, that
				// is one indent cell, a span of 1 and the level cell.
				r.writeGDL("<Cell cellSpan=\"" + (d.maxDepthForRule - depth) + "\"><Control type=\"label\" text=\"" + rs.id + " - " + XMLWriter.escapeXML(rs.getDescription()) + "\" /></Cell>");
				
				
				r.writeGDL("<Cell>");
				// In the tree, a multi-parent rule only points to its full row in the lower grid.
				if (rs.isMultiParent() && !listingMultiParentRules){
					r.writeGDL("<Control type=\"label\" text=\"(See Below)\" />");
				}
				else{
					r.writeGDL("<Control type=\"level\" value=\"metadata.l" + rs.id + "\" default=\"" + rs.level + "\">");
					r.writeGDL("</Control>");
				}
				r.writeGDL("</Cell>");
				
				r.writeGDL("</Row>");
				
				if (rs.timeframe.length() > 0 || rs.frequency.length() > 0 || rs.ignore.length() > 0){
					//We need to add a subrow with metadata controls.
					
					
					
					
					r.writeGDL("<Row>");
					
					for (int i=0;i<depth;i++){
						r.writeGDL("<Cell width=\"10\"> </Cell>");
					}
					
					// The extra 1 covers the level cell, so this sub-row keeps the same width as
					// the rule row.
					r.writeGDL("<Cell cellSpan=\"" + (d.maxDepthForRule - depth + 1) + "\">");
					
						r.writeGDL("<Grid padding=\"2\">");
						
						if (rs.frequency.length() > 0){
							//frequency should be before timeframe
							r.writeGDL("<Row>");
								
								r.writeGDL("<Cell width=\"10\"> </Cell>");
								r.writeGDL("<Cell>");
									r.writeGDL("<Control type=\"label\" text=\"Frequency (1 to 128): \" /></Cell><Cell><Control type=\"textbox\" style=\"width:40px;\" value=\"metadata.f" + rs.id + "\" validationType=\"Numeric\" validationMessage=\"Frequency must be between 1 and 128\" validationMin=\"1\" validationMax=\"128\" />");
								r.writeGDL("</Cell>");
							r.writeGDL("</Row>");
						}
						
						
						if (rs.timeframe.length() > 0){
							r.writeGDL("<Row>");
							
								r.writeGDL("<Cell width=\"10\"> </Cell>");
								r.writeGDL("<Cell>");
									r.writeGDL("<Control type=\"label\" text=\"Time Frame (1 to 86400): \" /></Cell><Cell><Control type=\"textbox\" style=\"width:40px;\" value=\"metadata.t" + rs.id + "\" validationType=\"Numeric\" validationMessage=\"Timeframe must be between 1 and 86400\" validationMin=\"1\" validationMax=\"86400\" />");
								r.writeGDL("</Cell>");
							r.writeGDL("</Row>");
						}
						
						if (rs.ignore.length() > 0){
							r.writeGDL("<Row>");
							
								r.writeGDL("<Cell width=\"10\"> </Cell>");
								r.writeGDL("<Cell>");
									r.writeGDL("<Control type=\"label\" text=\"Ignore (1 to 86400): \" /></Cell><Cell><Control type=\"textbox\" style=\"width:40px;\" value=\"metadata.i" + rs.id + "\" validationType=\"Numeric\" validationMessage=\"Ignore must be between 1 and 86400\" validationMin=\"1\" validationMax=\"86400\" />");
								r.writeGDL("</Cell>");
							r.writeGDL("</Row>");
						}
					
						
						
						r.writeGDL("</Grid>");
					
					r.writeGDL("</Cell>");
					
					r.writeGDL("</Row>");
					
					
				}
				
				
				// Children of a multi-parent rule are printed only under its entry in the lower
				// grid.
				if (listingMultiParentRules || !rs.isMultiParent()){
					//Now print all children
					printGDLWithParent(r, allRules, rs.id, depth+1, s, d);
				}
				
				
			}
		}
	}
	
	
	
	
	
	/**
	 * Facts read from one rule element, ordered by id.
	 */
	private static class RuleSummary implements Comparable<RuleSummary>{
		Integer id;
		String description;
		int level;
		String timeframe;
		String frequency;
		String ignore;
		String decoded_as;
		
		/**
		 * Parent rule ids from if_sid or if_matched_sid; empty means a top-level rule.
		 */
		Set<Integer> dependents = new HashSet<Integer>();
		
		@Override
		public int compareTo(RuleSummary another){
			return this.id.compareTo(another.id);
		}
		
		
		public boolean isMultiParent(){
			if (dependents.size() > 1){
				return true;
			}
			
			return false;
		}
		
		/**
		 * Empty dependents match only NO_PARENT. A single parent must equal parentID, and with
		 * several parents any one of them matches.
		 */
		public boolean matchesParentID(Integer parentID){
			if (dependents.isEmpty()){
				return parentID.equals(NO_PARENT);
			}
			else if (dependents.size() > 1){
				for (Integer x : dependents){
					//matches one of them is OK
					if (x.equals(parentID)){
						return true;
					}
				}
			}
			else{
				return parentID.equals(dependents.toArray()[0]);
			}
			
			return false;
		}
		
		
		/**
		 * Trims and drops one trailing period, so " Login failed. " becomes "Login failed".
		 */
		public String getDescription(){
			String d = description.trim();
			if (d.endsWith(".")){
				d = d.substring(0, d.length()-1);
			}
			
			return d;
		}
	}
	
	
	
	/**
	 * Running counters shared across parseOSSECRules calls; toString prints them as an aligned
	 * report.
	 */
	public static class Statistics{
		int rules = 0;//how many rule items in file
		int xmlRuleCount = 0;//how many rule tags
		int ifRuleCount = 0;//how many rules have If *
		int multiDependencyRuleCount = 0;
		int multiIfRuleCount = 0;
		int unsatisfiedDependencyRuleCount = 0;
		/**
		 * Deepest tree level reached in any rule set, with top-level rules at 0.
		 */
		int maxDepth = 0;
		int timeframeRuleCount = 0;
		int frequencyRuleCount = 0;
		int ignoreRuleCount = 0;
		int noLogRuleCount = 0;

		
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("Rules Processed:            " + rules + "\n");
			sb.append("OSSEC XML Rule Elements:    " + xmlRuleCount + "\n");
			sb.append("  - Contain IFs:            " + ifRuleCount + "\n");
			sb.append("  - Multiple IFs:           " + multiIfRuleCount + "\n");
			sb.append("  - Multi-SID Dependency:   " + multiDependencyRuleCount + "\n");
			sb.append("  - Unsatisfied Dependency: " + unsatisfiedDependencyRuleCount + "\n");
			sb.append("  - Max Depth:              " + maxDepth + "\n");
			sb.append("  - Uses Time Frame:        " + timeframeRuleCount + "\n");
			sb.append("  - Uses Frequency:         " + frequencyRuleCount + "\n");
			sb.append("  - Uses Ignore:            " + ignoreRuleCount + "\n");
			sb.append("  - Uses No Log:            " + noLogRuleCount + "\n");
			
			return sb.toString();
		}
		
	}
	
	/**
	 * Accumulates the three outputs of one rule set.
	 */
	public static class Result{
		
		StringBuilder rulescript = new StringBuilder();
		StringBuilder metadata = new StringBuilder();
		StringBuilder gdl = new StringBuilder();
		
		/**
		 * Same pairs as the metadata text, keyed by name; a repeated name keeps the last value.
		 */
		HashMap<String,String> metadataMap = new HashMap<String,String>();
		
		void writeGDL(String s){
			gdl.append(s);
			gdl.append("\n");
		}
		
		void writeRuleScript(char c){
			rulescript.append(c);
		}
		void writeRuleScript(String s){
			rulescript.append(s);
		}
		/**
		 * Appends a name=value line. It throws unless the name occurs somewhere in the rulescript
		 * written so far.
		 */
		void writeMetadata(String n, String v) throws Exception{
			metadata.append(n + "=" + v);
			
			metadata.append("\n");
			
			metadataMap.put(n, v);
			
			
			//verify that the metadata name is present in the rulescript
			
			if (!rulescript.toString().contains(n)){
				throw new Exception("Metadata not present in rulescript for: " + n + "\nRuleScript: " + getRuleScript());
			}
		}
		
		
		public String getGDL(){
			return gdl.toString();
		}
		
		public String getRuleScript(){
			return rulescript.toString();
		}
		
		public String getMetadata(){
			return metadata.toString();
		}
		
		public Map<String,String> getMetadataMap(){
			return metadataMap;
		}
		
	}
	
	/**
	 * Mutable holder, so recursive calls can raise the maximum that printGDLWithParent reads
	 * later.
	 */
	private static class Depth{
		int maxDepthForRule = 0;
	}
	
	
	/**
	 * A missing attribute makes getNamedItem return null, and the call then fails with
	 * NullPointerException.
	 */
	private static String getAttributeString(Node n, String a){
		return n.getAttributes().getNamedItem(a).getNodeValue();
	}
	/**
	 * Returns the text of the first matching child element, or null when there is none;
	 * parseOSSECRules uses null to mean the condition is absent.
	 */
	private static String getElementString(Node n, String e) throws Exception{
		Node sn  = XPathHelper.selectSingleNode(n, "./" + e);
		if (sn != null){
			return sn.getTextContent();
		}
		return null;
	}
	
}
