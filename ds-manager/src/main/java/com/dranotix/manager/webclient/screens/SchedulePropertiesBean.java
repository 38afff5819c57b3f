/*
 * Backs the screen that shows and edits a single schedule. processRequest loads or creates the
 * schedule. On a postback it copies the submitted fields into it, and on a SAVE command it runs a
 * save command and reports the outcome as screen messages. On first display of a new schedule it
 * fills in default values instead. For an existing schedule that is not closing, it then queries
 * static, namespace-keyed registries of reference finders to collect hosts, security profiles,
 * settings and other objects that refer to the schedule, and the getters expose all of this to the
 * page.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScheduleSaveCommand;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.PersistentReadableObject;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractReferenceFinder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SchedulePropertiesBean extends ScreenBean {

	/**
	 * Shared by every instance of the bean; each finder's results are kept as a separate group
	 * instead of being merged.
	 */
	private static final ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject,Schedule>> registeredScheduleLookups =
		new ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject,Schedule>>();
	
	/**
	 * The host, security profile and settings registries below are merged into one de-duplicated
	 * list per registry.
	 */
	private static final ThingsByNamespace<AbstractReferenceFinder<LightHost,Schedule>> registeredHostLookups =
		new ThingsByNamespace<AbstractReferenceFinder<LightHost,Schedule>>();
	
	private static final ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile,Schedule>> registeredSecurityProfileLookups =
		new ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile,Schedule>>();
	
	private static final ThingsByNamespace<AbstractReferenceFinder<String,Schedule>> registeredSettingsLookups =
		new ThingsByNamespace<AbstractReferenceFinder<String,Schedule>>();
    
	/**
	 * Finders are grouped by namespace, and the deregister methods remove a namespace's finders
	 * all at once; there is no removal of a single finder.
	 */
	public static void registerScheduleLookup(Namespace namespace, AbstractReferenceFinder<? extends PersistentReadableObject,Schedule> lookup) {
		registeredScheduleLookups.addTo(namespace, lookup);
	}
	
	public static void deregisterAllScheduleLookups(Namespace namespace) {
		registeredScheduleLookups.removeAllFrom(namespace);
	}

	public static void registerHostLookup(Namespace namespace, AbstractReferenceFinder<LightHost,Schedule> lookup) {
		registeredHostLookups.addTo(namespace, lookup);
	}
	
	public static void deregisterAllHostLookups(Namespace namespace) {
		registeredHostLookups.removeAllFrom(namespace);
	}
	
	public static void registerSecurityProfileLookup(Namespace namespace, AbstractReferenceFinder<LightSecurityProfile,Schedule> lookup) {
		registeredSecurityProfileLookups.addTo(namespace, lookup);
	}
	
	public static void deregisterAllSecurityProfileLookups(Namespace namespace) {
		registeredSecurityProfileLookups.removeAllFrom(namespace);
	}
	
	public static void registerSettingsLookup(Namespace namespace, AbstractReferenceFinder<String,Schedule> lookup) {
		registeredSettingsLookups.addTo(namespace, lookup);
	}
	
	public static void deregisterAllSettingsLookups(Namespace namespace) {
		registeredSettingsLookups.removeAllFrom(namespace);
	}

	/**
	 * Null until processRequest loads it, and most getters dereference it, so they must only be
	 * called after processRequest.
	 */
	private Schedule theSchedule = null;
	private List<LightSecurityProfile> securityProfiles=null;
    /**
     * Holds one inner list per finder that found something. It stays null, like hosts,
     * securityProfiles and settingsList, for a new schedule or when the screen is closing.
     */
    private List<List<? extends PersistentReadableObject>> referringObjects=null;
    private List<LightHost> hosts=null;
    private List<Rights> rightlist = new ArrayList<Rights>();
    private List<String> settingsList = null;

    // dialog constants
    
    /** the default dialog width in pixels */
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    /** the default dialog height in pixels */
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    
	@Override
	public boolean processRequest() throws ModelException {

		// The connection is used only to load the schedule and is closed in the finally block even
		// if loading fails; any failure is rethrown as a ModelException.
		try {
			TNConnection con = null;
			try {
				con = context.beginConnection();
				// The bean itself is passed in, so the peer works from this request to decide
				// whether to create a schedule or retrieve one.
				theSchedule = SchedulePeer.createOrRetrieveSchedule(this, con);
			} finally {
				context.close(con);
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}

		rightlist.add(Rights.Right.SCHEDULE_UPDATE);
		
		// Submitted fields overwrite the loaded schedule before any command is checked, so every
		// postback carries the edited values, not only SAVE.
		if (isPostback()) {
			theSchedule.readParameters(this);
            if (isCommand("SAVE")) {
                try {
                	ScheduleSaveCommand saveCommand = new ScheduleSaveCommand(theSchedule, context);
                	saveCommand.execute();
                	// The ID is read from the saved result, so the opener receives it for a newly
                	// created schedule as well.
                	onloadPostOpener("SCHEDULE_CREATED", String.valueOf(saveCommand.getSaved().getScheduleID()));
                
		            // With the argument "CLOSE" the dialog closes after saving; otherwise it stays
		            // open and is marked unchanged.
		            if ("CLOSE".equals(getArgumentsAsString())) {
		                onloadClose();
		            } else {
		                // Clear out the 'changed' flag
		                setChanged(false);
		            }
		            
                } catch (AuthorizationException ae) {
                	setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));

                 } catch (ValidationException ex) {
                	 setMessage(Severity.ERROR, ex.getMessage(locale));
                	 
                } catch (Exception e) {
                    // A constraint violation is shown as a name-in-use warning and is not logged.
                    // Other failures are logged, and isNew picks the message: a failed first save
                    // reports that the schedule could not be created.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.scheduleNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        if (isNew())
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        else
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                    }
                }
            }
		} else {
			TNConnection con = null;
			try {
				con = context.beginConnection();
				if (isNew()) {
					// Derives a unique name from the localized default, checked against the
					// database on the same connection.
					theSchedule.setName(SchedulePeer.getUniqueName(rm.getString("scheduleProperties.new.name"), con));
					theSchedule.setHourOfWeek("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
				}
			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			} finally {
				context.close(con);
			}
		}
		
		// load the objects referring to this schedule
		TNConnection con = null;
		
		try {
			// These lookups run only for a saved schedule and are skipped when the screen is
			// closing, leaving the lists null.
			if(!isClosing() && !isNew()) {
				con = context.beginConnection();
				referringObjects =
					getRgisteredScheduleLookupsFromFinder(registeredScheduleLookups.getAll(),
                        theSchedule, locale, con);
				hosts =getAllDistinctRegisteredItemsFromFinders(
						registeredHostLookups.getAll(), theSchedule, locale, con);
				securityProfiles = getAllDistinctRegisteredItemsFromFinders(
						registeredSecurityProfileLookups.getAll(), theSchedule, locale,con);
				settingsList = getAllDistinctRegisteredItemsFromFinders(
						registeredSettingsLookups.getAll(), theSchedule, locale,con);
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(con);
		}
		
		return true;
	}
	
	/**
	 * Queries each finder in turn and drops null or empty results, so the outer list never has
	 * more entries than there are finders. For example, finders returning [a, b], null and [c]
	 * give [[a, b], [c]].
	 */
	private ArrayList<List<? extends PersistentReadableObject>> getRgisteredScheduleLookupsFromFinder(
			Collection<AbstractReferenceFinder<? extends PersistentReadableObject,Schedule>> finders,
            Schedule theSchedule, Locale locale, TNConnection con) throws SQLException {
		ArrayList<List<? extends PersistentReadableObject>> lookups = new ArrayList<List<? extends PersistentReadableObject>>();
		List<? extends PersistentReadableObject> foundObjects = null;
		for (AbstractReferenceFinder<? extends PersistentReadableObject, Schedule> finder : finders) {
			foundObjects = finder.getObjectsReferringTo(theSchedule, locale, con);
			if(foundObjects!=null && !foundObjects.isEmpty())
				lookups.add(foundObjects);
        }
		return lookups;
	}
	
	/**
	 * Merges every finder's results through a HashSet, so items that are equal are kept once and
	 * the original order is lost. For example, [h1, h2] and [h2, h3] give three items in no
	 * defined order.
	 */
	private <T> List<T> getAllDistinctRegisteredItemsFromFinders(
			Collection<AbstractReferenceFinder<T, Schedule>> finders,
			Schedule theSchedule, Locale locale, TNConnection con) throws SQLException {
		List<T> items=null;
		Set<T> itemSet = new HashSet<T>();
		for (AbstractReferenceFinder<T, Schedule> finder : finders) {
			items = finder.getObjectsReferringTo(theSchedule, locale, con);
			if (items!=null && !items.isEmpty()) {
				itemSet.addAll(items);
			}
		}
		// Returns an empty list, never null, when no finder finds anything.
		return new ArrayList<T>(itemSet);
	}
	
    public Integer getScheduleID() {
    	return theSchedule.getScheduleID();
    }

	public String getName() {
		return theSchedule.getName();
	}

    public String getDescription() {
        return theSchedule.getDescription();
    }

    public String getHourOfWeek() {
        return theSchedule.getHourOfWeek();
    }

	@Override
	public String getTitle() {
		// The schedule's current name, including one just read from a postback, is inserted into
		// the localized title pattern.
		return rm.format("scheduleProperties.title", new Object[] { theSchedule.getName() });
	}

	public boolean isNew() {
		return theSchedule.isNew();
	}
	
    public List<List<? extends PersistentReadableObject>> getReferringObjects() {
        return referringObjects;
    }
    
    public List<LightSecurityProfile> getSecurityProfiles() {
		return securityProfiles;
	}
	
	public List<LightHost> getHosts() {
		return hosts;
	}
	
	public List<Rights> getRightlist() {
		return rightlist;
	}

	public List<String> getSettingsList() {
		return settingsList;
	}
}
