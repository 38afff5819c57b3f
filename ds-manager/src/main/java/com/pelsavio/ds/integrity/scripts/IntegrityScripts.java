package com.pelsavio.ds.integrity.scripts;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for running useful scripts
 */
public class IntegrityScripts
{
	protected static final Log log = LogFactory.getLog(IntegrityScripts.class);

    /**
     * Find integrity rules that have a certain string in their XML
     * Use this for finding references to specific URLs/paths/etc.
     * The string is matched in its entirety.  No regex / wildcard / etc
     * 
     * @param string
     * 		The string to look for
     * @param context
     * 		The Context to search in
     * @return The names of the matching rules
     */
    public static List<String> findIntegrityRulesWithString(String string, Context context) throws Exception
    {
    	List<String> names = new ArrayList<String>();
    	TNConnection connection = null;
    	
		try
		{
			connection = context.beginConnection();
			
	    	// Loads every rule in the context, then fetches each rule's XML over the same
	    	// connection, so the cost grows with the number of rules.
	    	List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria(), connection);

	    	for(IntegrityRule rule : rules)
	    	{
	    		String xml = rule.getRuleXML(connection);
	    		// A case-sensitive plain substring test. An empty search string matches every
	    		// rule, and a null one throws NullPointerException.
	    		if(xml.indexOf(string) != -1)
	    			names.add(rule.getName());
	    	}
	    
		} finally {
			context.close(connection);
		}
    	
    	return names;
    }

    /**
     * Find integrity rules whose XML matches the given regex pattern.
     * 
     * @param patstring String to convert to a regex
     * @param context The context
     * @return The names of the matching rules
     * @throws Exception
     */
    public static List<String> findIntegrityRulesWithPattern(String patstring, Context context) throws Exception
    {
    	// Compiled before any connection is opened, so an invalid pattern throws
    	// PatternSyntaxException without touching the database.
    	Pattern pat = Pattern.compile(patstring);
    	List<String> names = new ArrayList<String>();
    	TNConnection connection = null;
    	
		try
		{
			connection = context.beginConnection();
			
	    	List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria(), connection);

	    	for(IntegrityRule rule : rules)
	    	{
	    		String xml = rule.getRuleXML(connection);
	    		Matcher m = pat.matcher(xml);
	    		// find() accepts a match anywhere in the XML; the pattern does not have to cover
	    		// the whole document.
	    		if(m.find())
	    			names.add(rule.getName());
	    	}
	    
		} finally {
			context.close(connection);
		}
    	
    	return names;
    }

    /**
     * Return the contents of all integrity rules for a Context
     * @param context	The Context to get rules for
     * @return			Full text of all rules for given Context
     * @throws Exception
     */
    public static String dumpAllIntegrityRuleContents(Context context) throws Exception
    {
    	TNConnection connection = null;
    	
		try
		{
			connection = context.beginConnection();
			
	    	List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria(), connection);

	    	StringBuilder sb = new StringBuilder();
	    	String ls = System.getProperty("line.separator");
	    	
	    	// For two rules the output starts with "Number of Integrity Rules: 2", followed by a
	    	// dashed header block with name and version, then the XML, for each rule.
	    	sb.append("Number of Integrity Rules: " + rules.size() + ls);
	    	for(IntegrityRule rule : rules)
	    	{
	    		sb.append("-----" + ls);
	    		sb.append(rule.getName() + ls);
	    		sb.append("Version: " + rule.getVersion() + ls);
	    		sb.append("-----" + ls);
	    		sb.append(ls);
	    		sb.append(rule.getRuleXML(connection));
	    		sb.append(ls);
	    	}
	    	
	    	return sb.toString();
    	
		} catch (Exception e) {
			// Logged and rethrown, so the caller still receives the original exception.
			log.error("Caught exception dumping contents.", e);
			throw e;
			
		} finally {
			context.close(connection);
		}
    }
}
