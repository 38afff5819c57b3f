/*
 * Gives static data access for rule context records by handing each query, count, update and
 * delete to the inherited persistence peer helpers, naming either the RuleContext class or the
 * rulecontexts table. It also writes collections to XML, derives a unique Name value from a
 * default, fills in summary text from a localized resource bundle, and turns a request's
 * ruleContextID parameter into either a fresh object or a loaded one.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class RuleContextPeer extends PersistentPeer {
	
	public static RuleContext retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException{
		// A blank RuleContext is passed in as the template that the inherited lookup fills, which
		// is why the result can be cast back to RuleContext.
		return (RuleContext)RuleContextPeer.retrieveByPK(new RuleContext(), primaryKeyID, session);

	} // End retrieveByPK(Integer primaryKeyID, TNSession session)

	
	public static List<RuleContext> doSelect(Criteria criteria, TNSession session) throws SQLException{
		return RuleContextPeer.doSelect(RuleContext.class, criteria, session);
	} // End doSelect(Criteria, TNSession)

	
	public static int doCount(Criteria criteria, TNSession session) throws SQLException{
		return RuleContextPeer.doCount(RuleContext.class, criteria, session);
	} // doCount(Criteria, TNSession)

	
   	
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException{
		// The table name is a literal here rather than a shared constant, so it must be kept in
		// step with the table RuleContext maps to; the same holds for doDelete.
		RuleContextPeer.doUpdate("rulecontexts", values, where, session);
	} // End doUpdate(Values, Where, TNSession)

	
	public static void doDelete(Where where, TNSession session) throws SQLException {
		RuleContextPeer.doDelete("rulecontexts", where, session);
	} // doDelete(Where, TNSession)

	/**
	 * Output persistent object fields in XML format.
	 * 
	 * @param items
	 *            Collection of persistent objects.
	 * @param writer
	 *            Writer receiving the xml representing the persistent objects.
	 * @param session
	 *            Session for SQL operations.
	 */
	public static void toXML(Collection<RuleContext> items, XMLWriter writer, ITNSession session) throws Exception {
		PersistentPeer.toXML(RuleContext.class, items, writer, session);
	}

	public static String getUniqueName(String defaultName, TNSession session) throws SQLException
    {
        // Uniqueness is checked against the Name column of RuleContext records, starting from the
        // given default.
        return PersistentPeer.getUniqueName(RuleContext.class, "Name", defaultName, session);
    }
	
	/**
	 * Sets a summary field for each of a list of rule contexts.
	 */
	public static void populateSummaryFields(List<RuleContext> ruleContexts, Locale locale) throws SQLException {
	    // The resource bundle is looked up once per call and shared by every item, so an empty
	    // list still fetches it but changes nothing.
	    ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
	    for (RuleContext rc : ruleContexts) {
	        rc.populateSummaryFields(rm);
	    }
	}

	public static RuleContext createOrRetrieveRuleContext(IParameters parameters, TNSession sess) throws SQLException {
		RuleContext returnRuleContext = null;
		// The parameter must be present, since equals is called on it directly; zero means a new,
		// unsaved context, and any other value is loaded by primary key.
		Integer ruleContextID = parameters.getParameterAsInteger("ruleContextID");
		if (ruleContextID.equals(new Integer(0))) {
			returnRuleContext = new RuleContext();
			
		} else {
			returnRuleContext = RuleContextPeer.retrieveByPK(ruleContextID, sess);
			
		}
		return returnRuleContext;
	}

}
