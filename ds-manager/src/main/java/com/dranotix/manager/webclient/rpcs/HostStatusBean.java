/*
 * Shared base for host status requests. processRequest checks that the user may view the host,
 * then loads it over a read-uncommitted, read-only connection. It lets the subclass load further
 * data over that connection, closes it, and prints whatever the subclass's writeXML produces.
 * Subclasses that show recommendations call loadRecommendationData during loading and
 * writeRecommendation while writing.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

public abstract class HostStatusBean extends RPCBean
{
	protected Integer hostID;
	protected Host host = null;
	protected String recommendationDateString = "";
	protected String recommendationStatusString = "";
	protected String recommendationActionString = "";
	protected String recommendationActionNote = "";

	/**
	 * Final so that subclasses cannot change the order of the steps: check permission, load the
	 * host, loadData, close the connection, then writeXML.
	 */
	public final boolean processRequest() throws ModelException
	{
		hostID = getParameterAsInteger("hostID");

		// The permission check runs before any connection is opened.
		if(!canViewHost(hostID))
			throw new ModelException("Unable to view this host");

		TNConnection connection = null;
		try {
			// Host status data is read with a read-uncommitted, read-only connection
			connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
			connection.setReadOnly(true);
			// If the host no longer exists, this throws ObjectNotFoundSQLException. That is logged
			// at debug level below, nothing is written to the response, and the method still
			// returns true.
			host = HostPeer.retrieveByPK(hostID, connection);
			
			loadData(connection);

			// Closed before writeXML, so any database access during writing needs its own
			// connection.
			context.close(connection);
			connection = null;
			
			XMLWriter xml = new XMLWriter(false);
			writeXML(xml);
			response.getWriter().println(xml.toString());
		} catch (ObjectNotFoundSQLException ex) {
			log.debug("Exception caught in host status bean, ignoring, the object has likely been deleted.", ex);
		} catch (Exception ex) {
			throw new ModelException("Error on rpc", ex);
		} finally {
			// The connection is non-null here only when an exception skipped the normal close
			// above.
			if (connection!=null)
				context.close(connection);
		}
		return true;
	}

	/**
	 * Requires host to be loaded already; it fills the three recommendation strings that
	 * writeRecommendation later emits.
	 */
	protected void loadRecommendationData(TNSession session) throws SQLException
	{
		host.populateRecommendationSummaryFields(session);
		host.cacheChildHostForCans(session);

		recommendationDateString = host.getSummaryMergedLastDetectionEngineExecution();
		// Generate the info string.
		String recommendationInfoString = RecommendationUtilities.generateRecommendationInfoString(getHostRecommendationTypes(), host.getHostID(), host.getSecurityProfileID(), locale, session);
		// The info string is split on #. For example, A#B#C#D gives status A, action B and note C,
		// while A#B#C gives status A, action B and an empty note. Because split drops trailing
		// empty parts, A#B# yields only two parts and falls through to the last branch.
		String[] parts = recommendationInfoString.split("#");

		if (parts.length == 3) {
			recommendationStatusString = parts[0];
			recommendationActionString = parts[1];
			recommendationActionNote = "";
		} else if (parts.length == 4) {
			recommendationStatusString = parts[0];
			recommendationActionString = parts[1];
			recommendationActionNote = parts[2];
		} else {
			// Any other part count keeps the whole string as the status and clears the action and
			// note.
			recommendationStatusString = recommendationInfoString;
			recommendationActionString = "";
			recommendationActionNote = "";
		}
	}

	/**
	 * Adds attributes to the element that is currently open, so the caller must have started one.
	 * If loadRecommendationData was not called, the three text attributes are empty strings.
	 */
	public void writeRecommendation(XMLWriter xmlWriter)
	{
		xmlWriter.writeAttributeString("canMakeRecommendations", Boolean.toString(host.canMakeRecommendations(context)));
		xmlWriter.writeAttributeString("canClearRecommendations", Boolean.toString(host.canClearRecommendations(context)));
		xmlWriter.writeAttributeString("canCancelRecommendations", Boolean.toString(host.canCancelRecommendations(context)));
		xmlWriter.writeAttributeString("recommendationDateString", recommendationDateString);
		xmlWriter.writeAttributeString("recommendationStatusString", recommendationStatusString);
		xmlWriter.writeAttributeString("recommendationActionString", recommendationActionString);
		xmlWriter.writeAttributeString("recommendationActionNote", recommendationActionNote);
	}

	/**
	 * Returns null unless a subclass overrides it; the value is passed unchanged to
	 * generateRecommendationInfoString.
	 */
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes()
	{
		return null;
	}

	public abstract void loadData(TNSession con) throws Exception;

	public abstract void writeXML(XMLWriter xmlWriter);
}
