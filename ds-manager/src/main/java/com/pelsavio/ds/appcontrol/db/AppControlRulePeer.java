/*
 * Static query helpers for AppControlRule rows, which are stored in the "acrules" table and scoped
 * by ruleset ID and ruleset version. Most lookups share one visibility test: a row belongs to
 * version v when it was added at or before v and was either never deleted or deleted after v.
 * Every call forwards the caller's TNSession to the generic PersistentPeer methods through the
 * local doSelect, doCount and doUpdate wrappers. The FileRuleInfo overloads unpack their hash,
 * path, size and file name and delegate to the string overloads. populateSummaryFields loads all
 * administrators once and passes the same lookup map to each rule.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AppControlRulePeer extends PersistentPeer
{

    /**
     * Passes a fresh AppControlRule as the prototype to the generic primary-key lookup and casts
     * the result back to AppControlRule.
     */
    public static AppControlRule retrieveByPK( Long primaryKeyID, TNSession session ) throws SQLException
    {
        return (AppControlRule)PersistentPeer.retrieveByPK( new AppControlRule(), primaryKeyID, session );
    }
    
    /**
     * Filters on the ruleset only, with no version test, so rows from every version are returned,
     * including rows already marked deleted.
     */
    public static List<AppControlRule> retrieveFromRuleset( Long rulesetID, TNSession session ) throws SQLException
    {
        return doSelect( AppControlRule.RULESETID.eq( rulesetID ), session );
    }
    
    public static List<AppControlRule> retrieveFromRulesetVersion( Long rulesetID, Integer version, TNSession session ) throws SQLException
    {
        // Visibility test: RULESETVERSION <= version and (DELETEDVERSION > version or
        // DELETEDVERSION is null). For example, a rule added at 3 and deleted at 5 is returned for
        // versions 3 and 4, but not for 2 or 5.
        Where where = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) );
        return doSelect( where, session );
    }
    
    public static List<AppControlRule> retrieveOrderedFromRulesetVersion( Long rulesetID, Integer version, TNSession session ) throws SQLException
    {
        // Same visibility test as above, with the results ordered by rule ID so repeated calls
        // return rows in a stable order.
        Criteria crit = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().orderBy( AppControlRule.ACRULEID, true );
        return doSelect( crit, session );
    }
    
    public static List<AppControlRule> retrieveOrderedFromRulesetVersionAndSha256( Long rulesetID, Integer version, String sha256, TNSession session ) throws SQLException
    {
        // The hash is compared case-insensitively, so upper-case and lower-case hex spellings of
        // the same SHA-256 match the same rows.
        Criteria crit = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().orderBy( AppControlRule.ACRULEID, true );
        return doSelect( crit, session );
    }
    
    public static List<AppControlRule> retrieveDistinctSha256sFromRulesetVersion( Long rulesetID, Integer version, TNSession session ) throws SQLException
    {
        // With setDistinct and only the SHA256 column populated, each returned object carries one
        // distinct hash among the visible rules. Its other fields are not loaded and should not be
        // read.
        Criteria crit = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().setDistinct().addPropertiesToPopulate( new SchemaColumn[]{ AppControlRule.SHA256 } );
        return doSelect( crit, session );
    }
    
    /**
     * Adds the rule ID to the visibility test. The result is null when that rule is absent from
     * this ruleset or not visible at this version; otherwise the first matching row is returned.
     */
    public static AppControlRule retrieveFromRulesetVersion( Long rulesetID, Integer version, Long ruleID, TNSession session ) throws SQLException
    {
        Where where = AppControlRule.ACRULEID.eq( ruleID ).and( AppControlRule.RULESETID.eq( rulesetID ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) );
        List<AppControlRule> result = doSelect( where, session );
        if( !result.isEmpty() ) {
            return result.get( 0 );
        } else {
            return null;
        }
    }
    
    /**
     * Finds rules added after the given version that are still undeleted. For example, with
     * version 4, a rule added at 5 is included, while a rule added at 5 and deleted at 6 is not.
     * Only ACRULEID is loaded, so the stream below reads nothing else from each row.
     */
    public static List<Long> retrieveNewlyCreatedRuleIDs( Long rulesetID, Integer version, TNSession session ) throws SQLException
    {
        Where where = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.RULESETVERSION.where( Where.Operator.GREATER_THAN, version ) ).and( AppControlRule.DELETEDVERSION.isNull() );
        List<AppControlRule> rules = doSelect( where.criteria().addPropertiesToPopulate( new SchemaColumn[]{ AppControlRule.ACRULEID } ), session );
        return rules.stream().map( obj -> obj.getRuleID() ).collect( Collectors.toList() );
    }
    
    public static int countFromRulesetVersion( Long rulesetID, Integer version, TNSession session ) throws SQLException
    {
        // Counts rows using the same visibility test as retrieveFromRulesetVersion, so the count
        // matches the size of that list for the same arguments.
        Where where = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) );
        return doCount( where.criteria(), session );
    }

    /**
     * Applies the given column values to every rule visible at the version and returns the row
     * count reported by doUpdate.
     */
    public static int updateFromRulesetVersion(Long rulesetID, Integer version, Values values, TNSession session) throws SQLException {
        Where where = AppControlRule.RULESETID.eq(rulesetID)
                .and(AppControlRule.RULESETVERSION.where(Where.Operator.LESS_THAN_OR_EQUAL_TO, version))
                .and(AppControlRule.DELETEDVERSION.where(Where.Operator.GREATER_THAN, version).or(AppControlRule.DELETEDVERSION.isNull()));

        return doUpdate( values, where, session );
    }

    public static int updateFromRuleIDs(Collection<Long> ruleIDs, Values values, TNSession session) throws SQLException {
        // A single ID is matched with a plain equality test; two or more IDs use an IN clause over
        // the whole collection.
        Where where = ruleIDs.size() == 1 ? AppControlRule.ACRULEID.eq(ruleIDs.iterator().next()) : AppControlRule.ACRULEID.in(ruleIDs);
        return doUpdate( values, where, session );
    }

    /**
     * Converts the Where to a Criteria so that both overloads share one select path.
     */
    public static List<AppControlRule> doSelect( Where where, TNSession session ) throws SQLException
    {
        return doSelect(where.criteria(), session);
    }
    
    public static List<AppControlRule> doSelect( Criteria criteria, TNSession session ) throws SQLException
    {
        // Selects by entity class, while doUpdate and doDelete below name the "acrules" table
        // directly.
        return PersistentPeer.doSelect( AppControlRule.class, criteria, session );
    }
    
    public static int doCount( Criteria criteria, TNSession session ) throws SQLException
    {
        return PersistentPeer.doCount( AppControlRule.class, criteria, session );
    }
    
    public static int doUpdate( Values values, Where where, TNSession session ) throws SQLException
    {
        // Returns the number of rows the generic update reports as changed.
        return PersistentPeer.doUpdate( "acrules", values, where, session );
    }
    
    public static void doDelete( Where where, TNSession session ) throws SQLException
    {
        PersistentPeer.doDelete( "acrules", where, session );
    }

    /**
     * Attaches administrator-based summary data to each rule in place, using one administrator
     * query for the whole list instead of one per rule.
     */
    public static void populateSummaryFields( List<AppControlRule> ruleList, TNSession session )
    {
        Map<Integer, Administrator> administratorMap = new HashMap<Integer, Administrator>();
        try
        {
            // An empty Criteria has no filter, so every administrator is loaded and keyed by ID in
            // the map.
            List<Administrator> administratorList = AdministratorPeer.doSelect( new Criteria(), session );
            for( Administrator administrator : administratorList )
            {
                administratorMap.put( administrator.getAdministratorID(), administrator );
            }
        }
        catch( SQLException e )
        {
            // ignore errors
        }
        
        for( AppControlRule rule : ruleList ) 
        {
            rule.populateSummaryFields( administratorMap, session );
        }
    }
    
    public static boolean doesRuleExist( Long rulesetID, Integer version, String sha256, String path, Long size, String fileName, TNSession session ) throws SQLException
    {
        // Full match on hash (case-insensitive), path, size and file name, combined with the
        // visibility test. Only the ID column is requested, with at most one row, and any non-zero
        // count means the rule exists.
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.PATH.eq( path ) ).and( AppControlRule.SIZE.eq( size ) ).and( AppControlRule.FILENAME.eq( fileName ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().addPropertyToPopulate( AppControlRule.ACRULEID ).maxRows( 1 );
        return doCount( criteria, session ) != 0;
    }

    public static AppControlRule retrieveRule( Long rulesetID, Integer version, String sha256, String path, Long size, String fileName, TNSession session ) throws SQLException
    {
        // Uses the same criteria as doesRuleExist but loads the full row, returning the first
        // match or null.
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.PATH.eq( path ) ).and( AppControlRule.SIZE.eq( size ) ).and( AppControlRule.FILENAME.eq( fileName ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().maxRows( 1 );
        List<AppControlRule> result = doSelect( criteria, session );
        if( !result.isEmpty() ) {
            return result.get( 0 );
        } else {
            return null;
        }
    }
    
    @Deprecated
    public static AppControlRule retrieveRuleDetails( Long rulesetID, Integer version, String sha256, String path, Long size, String fileName, TNSession session ) throws SQLException
    {
        // Populates only action, rule ID, last change date and last change user; all other fields
        // of the returned rule are left unloaded.
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.PATH.eq( path ) ).and( AppControlRule.SIZE.eq( size ) ).and( AppControlRule.FILENAME.eq( fileName ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().addPropertiesToPopulate( new SchemaColumn[]{ AppControlRule.ACTION, AppControlRule.ACRULEID, AppControlRule.LASTCHANGEDATE, AppControlRule.LASTCHANGEUSER } ).maxRows( 1 );
        List<AppControlRule> result = doSelect( criteria, session );
        if( !result.isEmpty() ) {
            return result.get( 0 );
        } else {
            return null;
        }
    }
    
    public static AppControlRule retrieveFromDeletedVersion( Long rulesetID, Integer deletedVersion, String sha256, String path, Long size, String fileName, TNSession session ) throws SQLException
    {
        // Matches rows deleted at exactly deletedVersion and added before it, i.e. rows visible at
        // deletedVersion - 1 but gone at deletedVersion. With deletedVersion 5, a rule added at 3
        // and deleted at 5 matches; one added and deleted at 5 does not.
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN, deletedVersion ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.EQUAL, deletedVersion ) ).and( AppControlRule.PATH.eq( path ) ).and( AppControlRule.SIZE.eq( size ) ).and( AppControlRule.FILENAME.eq( fileName ) ).criteria().maxRows( 1 );
        List<AppControlRule> result = doSelect( criteria, session );
        if( !result.isEmpty() ) {
            return result.get( 0 );
        } else {
            return null;
        }
    }
    
    public static boolean doesRuleExist( Long rulesetID, Integer version, FileRuleInfo ruleInfo, TNSession session ) throws SQLException
    {
        // ruleInfo must be non-null, because its getters are called before any query runs.
        return doesRuleExist( rulesetID, version, ruleInfo.getSha256(), ruleInfo.getPath(), ruleInfo.getSize(), ruleInfo.getFileName(), session );
    }

    public static AppControlRule retrieveRule( Long rulesetID, Integer version, FileRuleInfo ruleInfo, TNSession session ) throws SQLException
    {
        return retrieveRule( rulesetID, version, ruleInfo.getSha256(), ruleInfo.getPath(), ruleInfo.getSize(), ruleInfo.getFileName(), session );
    }
    
    public static AppControlRule retrieveRuleDetails( Long rulesetID, Integer version, FileRuleInfo ruleInfo, TNSession session ) throws SQLException
    {
        return retrieveRuleDetails( rulesetID, version, ruleInfo.getSha256(), ruleInfo.getPath(), ruleInfo.getSize(), ruleInfo.getFileName(), session );
    }

    /**
     * A hash-only rule has null path and null file name. Size is not constrained here, so a row
     * with a size but no path or name still counts.
     */
    public static boolean doesRuleExist( Long rulesetID, Integer version, String sha256, TNSession session ) throws SQLException
    {
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.PATH.isNull() ).and( AppControlRule.FILENAME.isNull() ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().addPropertyToPopulate( AppControlRule.ACRULEID ).maxRows( 1 );
        return doCount( criteria, session ) != 0;
    }
    
    public static boolean doesBlockHashRuleExist( Long rulesetID, Integer version, String sha256, TNSession session ) throws SQLException
    {
        // Stricter than the hash-only check: path, size and file name must all be null, and the
        // action must be "block".
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.PATH.isNull() ).and( AppControlRule.SIZE.isNull() ).and( AppControlRule.FILENAME.isNull() ).and( AppControlRule.ACTION.eq( "block" ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().addPropertyToPopulate( AppControlRule.ACRULEID ).maxRows( 1 );
        return doCount( criteria, session ) != 0;
    }

    public static boolean doesGlobalRuleExist( Long rulesetID, Integer version, String sha256, TNSession session ) throws SQLException
    {
        // Ignores path, size and file name, so any visible block rule with this hash, whether
        // hash-only or file-specific, makes the result true.
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.ACTION.eq( "block" ) ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().addPropertyToPopulate( AppControlRule.ACRULEID ).maxRows( 1 );
        return doCount( criteria, session ) != 0;
    }
    
    public static AppControlRule retrieveRule( Long rulesetID, Integer version, String sha256, TNSession session ) throws SQLException
    {
        // Uses the same hash-only criteria as the matching doesRuleExist overload (null path and
        // file name, any size) but returns the first full row or null.
        Criteria criteria = AppControlRule.RULESETID.eq( rulesetID ).and( AppControlRule.SHA256.eqCaseInsensitive( sha256 ) ).and( AppControlRule.PATH.isNull() ).and( AppControlRule.FILENAME.isNull() ).and( AppControlRule.RULESETVERSION.where( Where.Operator.LESS_THAN_OR_EQUAL_TO, version ) ).and( AppControlRule.DELETEDVERSION.where( Where.Operator.GREATER_THAN, version ).or( AppControlRule.DELETEDVERSION.isNull() ) ).criteria().maxRows( 1 );
        List<AppControlRule> result = doSelect( criteria, session );
        if( !result.isEmpty() ) {
            return result.get( 0 );
        } else {
            return null;
        }
    }
}
