/*
 * Backs the editor-mode properties dialog for one port list, identified by the portListID
 * parameter, where 0 means a new list. processRequest rejects non-editor requests, works out the
 * edit right, and loads or creates the current port list. It then runs check-out or
 * cancel-check-out, and either saves the posted fields on SAVE or CHECKIN or loads the form from
 * the stored list. Finally it fills the current list's summary fields from all checked-out object
 * records, which isEditable reads to block edits on a checked-in list.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

public class AdvancedPortListPropertiesBean extends ScreenBean  {

	/**
	 * Holds the create right for a new list or the update right for an existing one, as set in
	 * processRequest.
	 */
	private boolean editable = false;
	/**
	 * Zero marks a new list; isNew calls equals on it, so it must not be null.
	 */
	private Integer portListID = 0;

	private String name = "";
	private String description = "";
	/**
	 * Held in the escaped database form; getItems unescapes it for the page.
	 */
	private String items = "";
    private PortList currentPortList = null;
	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 540;

	@Override
	public boolean processRequest() throws ModelException {
		
		if (!isEditorMode()) {
			throw new ModelException("Editors only");
		}
		this.portListID = getParameterAsInteger("portListID");
		// Which right applies depends on isNew, so portListID must be read before this.
		this.editable = can(isNew() ?
					Rights.Right.PORT_LIST_CREATE :
					Rights.Right.PORT_LIST_UPDATE);

		TNConnection con = null;
		try {
			con = this.context.beginConnection();
			this.portListID = getParameterAsInteger("portListID");
            // Loaded before any command so that isEditable and the summary step at the end have an
            // object even when a later save fails.
            this.currentPortList = PortListPeer.createOrRetrievePortList(this, con);
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			this.context.close(con);
		}
		
        // The command may arrive either as a regular command or through the editorModeCommand
        // parameter.
        if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT")) {
            TNTransaction t = null;
            try {
                t = this.context.beginTransaction();

                this.portListID = getParameterAsInteger("portListID");
                List<PortList> checkedInPortLists = new ArrayList<PortList>();
                // The source control helper takes a list, so the single port list is wrapped in
                // one.
                checkedInPortLists.add(PortListPeer.retrieveByPK(this.portListID, t));
                SourceControlUtilities.checkOutOne(checkedInPortLists, t);
                onloadPostOpener(); /* This will refresh the list, to reflect the last saved changes */
                this.context.commit(t);
            } catch (Exception e) {
                this.log.error("Error unable to " + "check out" + ": ", e);
                // The exception's raw message is shown, not a localized fallback.
                setMessage(ScreenBean.Severity.ERROR, e.getMessage());
            } finally {
                // Rollback is called on every path, including after a successful commit and with t
                // still null if beginTransaction failed.
                this.context.rollback(t);
            }
        } else if (isCommand("CANCELCHECKOUT") || getParameterAsString("editorModeCommand").equals("CANCELCHECKOUT")) {
            if (isEditorMode()) {
                TNTransaction t = null;
                try {
                    t = this.context.beginTransaction();

                    this.portListID = getParameterAsInteger("portListID");
                    List<PortList> checkedOutPortLists = new ArrayList<PortList>();
                    checkedOutPortLists.add(PortListPeer.retrieveByPK(this.portListID, t));
                    SourceControlUtilities.cancelCheckOutOne(checkedOutPortLists, t);
                    onloadPostOpener(); /* This will refresh the list, to reflect the last saved changes */
                    this.context.commit(t);
                } catch (Exception e) {
                    this.log.error("Error unable to " + "cancel check out" + ": ", e);
                    setMessage(ScreenBean.Severity.ERROR, e.getMessage());
                } finally {
                    this.context.rollback(t);
                }
            }
        }
		
		if (isPostback()) {
        	this.portListID = getParameterAsInteger("portListID");

            this.name = getParameterAsString("name");
            this.description = getParameterAsString("description");

            // Escaped here and unescaped in getItems, so the text field round-trips through the
            // stored form.
            this.items = StringUtilities.escapeListStringForDB(getParameterAsString("items"));

            if (isCommand("SAVE") || isCommand("CHECKIN")) {
				// Without the right, the save is not attempted and only the rights message is
				// shown.
				if (this.editable) {
					TNTransaction connection = null;
					try {
						connection = this.context.beginTransaction();
						PortList portList;
						if (isNew()) {
							portList = new PortList();
						}
						else {
							portList = PortListPeer.retrieveByPK(portListID, connection);
						}
						// A missing TBUID gets a fresh GUID and a missing version becomes "0", for
						// new and existing lists alike.
						if (isEditorMode()) {
							if (portList.getTBUID().length() == 0) {
								portList.setTBUID((new GUIDGenerator()).toString());
							}
							if (portList.getVersion().length() == 0) {
								portList.setVersion("0");
							}
						}
						portList.setName(this.name);
						portList.setDescription(description);
						portList.setItems(items);

						// Validation happens before save, and a ValidationException is shown with
						// its localized text below.
						portList.validate();
						portList.save(connection);
						if (isNew()) {
							portList.auditCreated(connection);
						}
						else {
							portList.auditUpdated(connection);
						}
						// Only an existing list can already be in use by hosts, so hosts are
						// flagged for update, and the host scheduler is poked, only when editing.
						if (!isNew()) {
							HostPeer.requireUpdateOnAllHostsUsingPortList(portList.getPortListID(), connection);
						}
						this.context.commit(connection);

						// Replaces the list loaded at the start so the summary step at the end
						// describes the saved object.
						this.currentPortList = portList;	
						
						if (!isNew()) {
							pokeScheduler(JobScheduler.Type.HOST);
						}

						onloadPostOpener("PORT_LIST_CREATED", String.valueOf(portList.getPortListID()));

						// A CLOSE argument closes the dialog after saving; otherwise the form
						// stays open and is marked unchanged.
						if ("CLOSE".equals(getArgumentsAsString())) {
							onloadClose();
						} else {
							setChanged(false);
						}
						
						if (isCommand("CHECKIN")) {
							onloadCustom("openCheckInDialog();");
						}

					} catch (ValidationException ex) {
						setMessage(ScreenBean.Severity.ERROR, ex.getMessage(this.locale));
					} catch (Exception e) {
						// A constraint violation is reported as the name already being in use, as
						// a warning rather than an error.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
							setMessage(ScreenBean.Severity.WARNING, this.rm.getString("error.portListNameInUse"));
						}
						else {
							this.log.error("Unable to save: ", e);
							if (isNew()) {
								setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(this.locale));
							} else {
								setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(this.locale));
							}
						}
					} finally {
						this.context.rollback(connection);
					}
				}
				else {
	                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
				}
            }
		}
        else {
        	TNConnection con1 = null;
            try {
            	con1 = this.context.beginConnection();

            	this.portListID = getParameterAsInteger("portListID");
                // A new list gets a unique name built from the default text, with empty items and
                // description.
                if (isNew()) {
                	this.name = PortListPeer.getUniqueName(this.rm.getString("portListProperties.new.name"), con1);
                	this.items = "";
                }
                else {
	                PortList portList = PortListPeer.retrieveByPK(portListID, con1);
	                this.name = portList.getName();
	                this.description = portList.getDescription();
	                this.items = portList.getItems();
                }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                this.context.close(con1);
            }                
        }
        
        // Runs on every request and needs currentPortList to be set. Passing every checked-out
        // object record lets the summary mark this list's version-control state.
        TNConnection con1 = null;
        try {
        	con1 = this.context.beginConnection();
            this.currentPortList.populateSummaryFields(this.locale, CheckedOutObjectPeer.doSelect(new Criteria(), con1));
        } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
        } finally {
                this.context.close(con1);
        }
		
        // all's well
		return true;
	}

	public Integer getPortListID() {
		return portListID;
	}
	
	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}
	
	public String getItems() {
		return StringUtilities.unescapeListString(this.items);
	}

    @Override
    public String getTitle() {
    	return this.rm.format("advancedPortListProperties.title", new Object[] { this.name });
    }
	
	/**
	 * Only an ID of 0 counts as new; any other value, including a negative one, is treated as an
	 * existing list.
	 */
	public boolean isNew() {
		if (this.portListID.equals(0)) {
			return true;
		}
		else {
			return false;
		}
	}
	
    public PortList getCurrentPortList() {
    	return this.currentPortList;
    }

    /**
     * Editing needs the right and, when a list is loaded, that the list is not checked in; with no
     * list loaded, the right alone decides.
     */
    public boolean isEditable() {
    	if (!this.editable) {
    		return false;
    	}
    	else if (this.currentPortList == null) {
    		return true;
    	}
    	else {
    		if (this.currentPortList.isSummaryVersionControlCheckedIn()) {
    			return false;
    		}
    		else {
    			return true;
    		}
    	}
    }
}
