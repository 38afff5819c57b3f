/*
 * Shows and edits one host group's name and description in a dialog. A group ID in the request is
 * first checked for view access, and failure raises an AuthenticationException. The edit right is
 * then checked for that group. A postback without that right only sets an error message. A SAVE
 * postback updates, validates and audits the group in one transaction after checking that no
 * sibling already uses the name. A plain request loads the group for display. With no ID, a
 * localized placeholder name is shown and editing stays off.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

public class HostGroupPropertiesBean extends ScreenBean {

    /**
     * Reassigned from the request on every call, so the 0 never reaches any other code.
     */
    private Integer hostGroupID = 0;
    private String name = "";
    private String description = "";
    private boolean canEditFlag = false;
    private boolean isExternal = false;

    public boolean processRequest() throws ModelException, AuthenticationException {
        // Null when the parameter is absent, which selects the placeholder branch below.
        this.hostGroupID = getParameterAsInteger("hostGroupID");

        if (null != this.hostGroupID) {
            boolean bCanView = false;
            TNConnection session = null;
            try {
            	session = context.beginConnection();
            	bCanView = canViewHostGroup(this.hostGroupID, session);
            	if (!bCanView) {
            		throw new AuthenticationException(
							"Invalid access, this user(" + context.getUserInfo()
									+ ") is not allowed to the page");
            	}
            	
            } catch (AuthenticationException ex) {
            	// Rethrown as is so the generic catch below does not wrap an access failure as a
            	// ModelException.
            	throw ex;
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(session);
            }
          }        
        
        if (this.hostGroupID != null) {
            // Only checked when an ID is present; with a null ID the flag stays false, so any
            // postback gets the rights error.
            this.canEditFlag = canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, this.hostGroupID);
        }
        if (isPostback()) {
            if (!this.canEditFlag) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
                return true;
            }
            if (isCommand("SAVE")) {
                TNTransaction connection = null;
                try {
                    connection = context.beginTransaction();
                    this.name = this.getParameterAsString("name");
                    this.description = this.getParameterAsString("description");

                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(this.hostGroupID, connection);
                    hostGroup.setName(this.name);
                    hostGroup.setDescription(this.description);
                    // Field validation runs before the uniqueness check, so its errors are
                    // reported first.
                    hostGroup.validate(connection);
                    
                    Criteria criteria = new Criteria();
                    // Matches names case-insensitively among groups sharing this parent; for
                    // example, renaming to "Web" is rejected if a sibling is named "web".
                    criteria.where("Name", Where.EQUAL_CASE_INSENSITIVE,Types.VARCHAR, hostGroup.getName());
                    // A top-level group needs IS NULL, because an equality test never matches a
                    // null parent column in SQL.
                    if(hostGroup.getParentHostGroupID()==null) {
                    	criteria.where(Where.AND, new Where("ParentHostGroupID",Where.IS_NULL));
                    }
                    else {
                    	criteria.where(Where.AND, new Where("ParentHostGroupID", hostGroup.getParentHostGroupID()));
                    }
                    // Excludes the group itself, so saving it with its own unchanged name passes.
                    criteria.where(Where.AND, new Where("HostGroupID", Where.NOT_EQUAL,Types.INTEGER,this.hostGroupID));

                    if (HostGroupPeer.doCount(criteria, connection)>0)
                    {
                    	throw new ValidationException (new Resource(CoreNamespace.CNS, "error.groupNameMustBeUnique", new Object[]{hostGroup.getName()}));
                    }

                    // Save, then audit, then commit; a failure at any step leaves nothing
                    // committed.
                    hostGroup.save(connection);
                    hostGroup.auditUpdated(connection);
                    context.commit(connection);
                    // The opener window is signalled after the commit; the argument "CLOSE" also
                    // closes the dialog, otherwise the form is marked unchanged.
                    onloadPostOpener();
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                    return true;
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                    return true;
                } catch (Exception ex) {
                    log.error("Error unable to perform operation: ", ex);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(this.locale));
                    return true;
                } finally {
                    // Runs on every path, including after a successful commit.
                    context.rollback(connection);
                }
            }
        } else if (this.hostGroupID != null) {
            TNConnection con = null;
            try {
                con = context.beginConnection();
                HostGroup hostGroup = HostGroupPeer.retrieveByPK(this.hostGroupID, con);
                this.name = hostGroup.getName();
                this.description = hostGroup.getDescription();
                // The external flag is loaded only on a plain request, not on postback.
                this.isExternal = hostGroup.getExternal();

            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(con);
            }
        } else {
            this.name = PlatformResources.HOSTGROUP_NULL.getString(this.locale);
            this.description = "";
        }
        return true;
    }

    public Integer getHostGroupID() {
        return this.hostGroupID;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean canEdit() {
        return this.canEditFlag;
    }

    public boolean isExternal() {
        return this.isExternal;
    }

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

}
