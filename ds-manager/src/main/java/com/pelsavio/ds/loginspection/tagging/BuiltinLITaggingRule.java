package com.pelsavio.ds.loginspection.tagging;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.tagging.ITaggingRule;
import com.dranotix.manager.core.tagging.InterpreterContext;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Built-in tagging rule to process OSSEC groups. Group names get added as default tags
 *
 */
public class BuiltinLITaggingRule implements ITaggingRule {

    private static final long serialVersionUID = 1L;
    protected static final Log log = LogFactory.getLog(BuiltinLITaggingRule.class);

    /**
     * Set only when match returns true. A failed match leaves the previous value in place, so
     * getNewTagSetID must follow a true match for the same object.
     */
    String lastGroups = "";

    /**
     * Determine whether this tagging rule supports a specific type of entry
     * in the tagging_* tables. The tagType is from
     * TagableObject's getTagableObjectType() method.
     *
     * @param tagType The type of the tagable object
     * @return True, if the tagType matches the type managed by this class.
     */
    public boolean matchType(int tagType) {
        // Only objects whose tagable type code is 16 are handled.
        return (tagType == 16);
    }

    /**
     * Evaluate an individual ITaggableObject to see if it matches the
     * tagging criteria for this ITaggingRule. If a match fails for a
     * database error, the database error will be thrown immediately.
     *
     * @param taggableObject The object to evaluate against criteria for this class.
     * @param interpreterContext Optional map of variables to use in performing match.
     *                           Primarily for fields from 3rd party data feeds.
     * @param tsession The database connection
     * @return True, if the target object matches
     * @throws SQLException on database error in performing lookups
     */
    public boolean match(ITagableObject taggableObject, InterpreterContext interpreterContext, TNSession tsession) throws SQLException {
        // The type check runs before the settings lookup, so other object types never cause a
        // database read.
        if (!matchType(taggableObject.getTagableObjectType())) {
            return false;
        }
    	
    	// don't process if not enabled in settings
    	if (!Settings.loadSystemSettingAsBoolean(LogInspectionSettingEditable.logInspectionApplyTagsToGroups, tsession)) {
    		return false;
    	}

    	// if have groups, save the groups for this object
    	String groups = taggableObject.getStringValueForProperty("OSSEC_Groups");

    	// Null or empty OSSEC_Groups means no match and no stored groups.
    	if (!StringUtils.isEmpty(groups)){
    		lastGroups = groups;
    		return true;
    	}else{
    		return false;
    	}
    }

   
    /**
     * Provide a new TagSetID based on the original one and any changes.
     * @param baseTagSetID The original TagSetID, based on the original TagSets
     *                     and any previous TagingRules; use the
     *                     TaggingUtilities.getTagSetIDForTagIDs()
     *                     and TaggingUtilities.updateTagSetID()
     *                     methods to merge your changes with this TagSetID.
     * @param con The database connection
     * @return The new TagSetID, or baseTagSetID if there are no groups.
     * @throws SQLException on database error
     */
    public Integer getNewTagSetID(Integer baseTagSetID, TNSession con) throws SQLException
    {
    	// With no stored groups the incoming tag set is returned unchanged.
    	if (lastGroups.length() == 0){
    		return baseTagSetID;
    	}
    	
    	ResourceManager rm = ResourceManager.getInstance(con.getDefaultLocale(), LogInspectionPluginConstants.NAMESPACE);
  
        Set<Integer> tagsIDsToAdd = new HashSet<Integer>();
    	// For example, "web, ,sshd" yields the keys "web" and "sshd"; entries that are blank after
    	// trimming are skipped.
    	for (String s : lastGroups.split(",")){
    		s = s.trim();

    		if (s.length() > 0){
    			
    			// get i18n-ed tag name
    	    	String tagName =  rm.getString("all.logInspectionGroups." + s, false);
    			if (tagName.length() == 0){ // if no tag translation use key value as tag name
    				tagName = s;
    			}
    			
                // create the tag if doesn't already exist
    			try {
    				// The set collapses groups that resolve to the same tag ID. A
    				// ValidationException is only logged, so one bad name does not stop the
    				// remaining groups.
    				Integer tagID = TaggingUtilities.getOrCreateTagIDFor(tagName, true, con);
    				tagsIDsToAdd.add(tagID);
    			}catch(ValidationException ex){
    				log.warn("Unable to create tag for log inspection group: " + s + " tag name: " + tagName);
    			}

    		}
    	}
            	    	    			            	
        // add to tag set
        Integer tagSetIDToAdd = TaggingUtilities.getTagSetIDForTagIDs(tagsIDsToAdd, con);
        // Merges the group tags into the tag set that earlier rules produced.
        return TaggingUtilities.updateTagSetID(baseTagSetID, tagSetIDToAdd, null, con);

    }

    /**
     * If an object is flagged with this tag, how many tagging rules
     * does the resulting tag set get to match?
     *
     * @return always null.
     */
    public Integer getAbsoluteMatchCount() {
        // Returns null rather than a count.
        return null;
    }

    /**
     * This is a trivial implementation that ignores the parameters and
     * adds nothing to the criteria.
     *
     * @param crit the server-side Criteria that you will pass to the Factory.select method.
     * @param objectTable the table of the objects being looked up.
     * @param objectPrimaryKeyColumn A column name that uniquely identifies the object
     *                               being looked up.
     * @param objectPKType The data type of the objectPrimaryKeyColumn.
     * @param tagSetColumn The column that contains the tag set ID.
     * @param matchAll If true, match all objects to which this TagRule DOES NOT apply.
     *                 If false, match only ones to which it does apply.
     * @param tsession The database connection
     * @throws Exception on error while adding criteria
     */
    public void addToCriteria(Criteria crit,
                              String objectTable,
                              String objectPrimaryKeyColumn,
                              Types.Type objectPKType,
                              String tagSetColumn,
                              boolean matchAll,
                              ITNSession tsession) throws Exception {
    	
        // not supported
    }

    public Integer getCommentID() {
        // not applicable because not persisted
        return null;
    }

    public List<String> getFnBodies() {
        return null;
    }

    /**
     * Returns 0, unlike the other non-persisted getters, which return null.
     */
    public Integer getID() {
        // not applicable because not persisted
        return 0;
    }

    public Integer getOrder() {
    	// process last so during getNewTagSetID have update tagSetID from other rules
        return 99999;
    }

    public UserInfo getUserInfo() {
        // not applicable because not persisted
        return null;
    }

	/**
	 * This tagging rule is always a Future rule.
	 */
	public boolean isFuture(){
		return true;
	}

    @Override
    public boolean isUsesBeanshell()
    {
        return false;
    }
    
    public void reloadSecurity(List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, TNSession con)
    	throws SQLException {
    	// no-op
    }
    
    /**
     * Processing done before match is called on each object; nothing is needed here.
     * @param taggableObject
     * @param con
     * @throws java.sql.SQLException
     */
    public void preMatch(ITagableObject taggableObject, TNSession con) throws SQLException {
    	// no-op
    }

  /**
   * Processing done after match has been called on the objects; nothing is needed here.
   * @param con
   * @throws java.sql.SQLException
   */
    public void preMatchComplete(TNSession con) throws SQLException {
        // no-op
	}

  


}
