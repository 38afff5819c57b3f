/*
 * Lookup helpers that return the names of deep packet inspection rules whose rule XML contains a
 * given text, either a literal or a regular expression. Each method opens a connection from the
 * context and loads every PayloadFilter2 row with an empty Criteria. It fetches each rule's XML
 * over that same connection and tests it. The connection is closed in finally, even when a query
 * throws.
 */
package com.pelsavio.ds.network.scripts;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkScripts {
	
	public static List<String> findDPIRulesWithString(
			String search, Context context)
		throws Exception
	{
		List<String> names = new ArrayList<String>();
		
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			// The empty Criteria selects all rules, so matching happens in memory, one rule XML at
			// a time.
			List<PayloadFilter2> rules = PayloadFilter2Peer.doSelect(new Criteria(), connection);
			for (PayloadFilter2 rule : rules) {
				String xml = rule.getRuleXML(connection);
				// A case-sensitive literal substring test; the position found is only compared
				// against -1.
				int index = xml.indexOf(search);
				if (index != -1) {
					names.add(rule.getName());
				}
			}
		} finally {
		    context.close(connection);
		}
		
		return names;
	}
	
	public static List<String> findDPIRulesWithPattern(
			String patstring, Context context)
		throws Exception
	{
		// The pattern is compiled before the connection opens, so an invalid pattern fails without
		// touching the database.
		Pattern pat = Pattern.compile(patstring);
		List<String> names = new ArrayList<String>();
		
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			List<PayloadFilter2> rules = PayloadFilter2Peer.doSelect(new Criteria(), connection);
			for (PayloadFilter2 rule : rules) {
				String xml = rule.getRuleXML(connection);
				Matcher m = pat.matcher(xml);
				// find succeeds on a match anywhere in the XML; the pattern need not cover the
				// whole string.
				if (m.find()) {
					names.add(rule.getName());
				}
			}
		} finally {
		    context.close(connection);
		}
		
		return names;
	}
	
}
