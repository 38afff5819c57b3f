package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * A rule that tags objects: the compiled auto tag rules of a tenant and the built-in rules
 * plug-ins register with {@link TaggingSystem#registerTaggingRule}. For each object, the tagging
 * system calls {@link #preMatch} (for all objects of a batch), then {@link #preMatchComplete},
 * then {@link #match} and, when it matched, {@link #getNewTagSetID} with the object's current tag
 * set.
 */
public interface ITaggingRule extends Serializable {

    /**
     * Whether the object meets the rule's criteria.
     */
    boolean match(ITagableObject object, InterpreterContext interpreterContext, TNSession session) throws SQLException;

    /**
     * The tag set an object the rule matched gets, given the one it has (null for none).
     */
    Integer getNewTagSetID(Integer baseTagSetID, TNSession session) throws SQLException;

    /**
     * How many objects the rule may tag at most; null for no limit.
     */
    Integer getAbsoluteMatchCount();

    /**
     * Adds to a query of objects the conditions of the rule that can be checked in the database.
     *
     * @param matchAll - when true, the conditions select the objects the rule does NOT apply to
     */
    void addToCriteria(Criteria crit, String objectTable, String objectPrimaryKeyColumn, Types.Type objectPKType, String tagSetColumn,
            boolean matchAll, ITNSession session) throws Exception;

    /**
     * The comment recorded in the history of the objects the rule tags; null for none.
     */
    Integer getCommentID();

    /**
     * The BeanShell function bodies of a scripted rule; null for others.
     */
    List<String> getFnBodies();

    /**
     * The auto tag rule's ID; 0 for built-in rules.
     */
    Integer getID();

    /**
     * Rules run in ascending order.
     */
    Integer getOrder();

    /**
     * The administrator the rule tags as (recorded in the history); null for the system.
     */
    UserInfo getUserInfo();

    /**
     * Whether the rule applies to objects logged from now on.
     */
    boolean isFuture();

    boolean isUsesBeanshell();

    /**
     * Reloads what the rule knows of the computers it applies to, after groups or policies changed.
     */
    void reloadSecurity(List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, TNSession session) throws SQLException;

    /**
     * Called for each object of a batch before any is matched.
     */
    void preMatch(ITagableObject object, TNSession session) throws SQLException;

    /**
     * Called once all objects of a batch went through {@link #preMatch}.
     */
    void preMatchComplete(TNSession session) throws SQLException;
}
