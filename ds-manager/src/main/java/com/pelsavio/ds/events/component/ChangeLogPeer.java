package com.pelsavio.ds.events.component;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.pelsavio.ds.events.db.ChangeLog;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Handles logic needed to grab the version from the jar or to handle the
 * interpretation of the version stored in the database 
 * 
 * All access should be through the instance() call
 * 
 */
public class ChangeLogPeer {
	
	///
	/// SINGLETON STUFF
	
	private static ChangeLogPeer versionPeer = new ChangeLogPeer();
	
	/**
	 * Protected, so a subclass can be installed through setInstanceForUnitTests.
	 */
	protected ChangeLogPeer() {
	}
	
	/**
	 * @return ChangeLogPeer singleton 
	 */
	public static ChangeLogPeer instance() {
		return versionPeer;
	}
	
	/**
	 * Special method only used for unit testing
	 * 
	 * @param instance
	 */
	public static void setInstanceForUnitTests(ChangeLogPeer instance) {
		versionPeer = instance;
	}
	
	/**
	 * Special method only used for unit testing
	 */
	public static void resetInstance() {
		versionPeer = new ChangeLogPeer();
	}
	///
	/// END OF SINGLETON STUFF

	private static final String DEVELOPER = "DEVELOPER";
		
	/**
	 * @Return String of the build version the system is currently running
	 */
	public String getBuildVersion()	{			// gather the version string from the built jar 
		// The version comes from the package's Implementation-Version. It is null when the package
		// or its manifest lacks one, and then DEVELOPER is returned.
		String result = null;
		Package packageObj = ChangeLogPeer.class.getPackage();
		if(packageObj != null) {
			result = packageObj.getImplementationVersion();
		}
		return (result != null) ? result : DEVELOPER;
	}
	
	public boolean isDeveloper() {
		String build = getBuildVersion();
		// SNAPSHOT builds count as developer builds too.
		return build.equals(DEVELOPER) || build.contains("SNAPSHOT");
	}
	
	/**
	 * @param session ITNSession to connect to the database to query the records
	 * @return String of the last install version, null if can't get one 
	 */
	public String getLastInstalledVersion(ITNSession session) throws SQLException {
		// A missing change log table gives null rather than an error.
		boolean schemaExists = PersistentPeer.tableExists(ChangeLog.getSchemaTableStatic(), session, true);
		if (!schemaExists)
			return null;	// no change log table
		
		Criteria criteria = new Criteria();
		criteria.addPropertiesToPopulate(new SchemaColumn[]{ChangeLog.VERSION});
		// Only schema change records count. The newest by log date wins, and only one row is
		// fetched.
		criteria.where(ChangeLog.TYPE, ChangeLog.Type.SCHEMA_CHANGE.getType());
		criteria.orderBy(ChangeLog.LOGDATE, false);
		criteria.setMaxRows(1);
		List<ChangeLog> results = PersistentPeer.doSelect(ChangeLog.class, criteria, session);
		if (results.size() >= 1) {
			return results.get(0).getVersion();
		}
		return null;	// no record of any schema changes
	}
	
	/**
	 * Log to database what the last version was. 
	 * @param session
	 */
	public void setLastInstalledVersion(ITNSession session) throws SQLException {
		// Records the running build version, possibly DEVELOPER. The next getLastInstalledVersion
		// then returns it.
		ChangeLog changeLog = new ChangeLog();
		changeLog.setLogDate(new Date());
		changeLog.setVersion(getBuildVersion());
		changeLog.setType(ChangeLog.Type.SCHEMA_CHANGE);
		changeLog.setDescription("Schema updated for new version detected");
		changeLog.save(session);
	}
}
