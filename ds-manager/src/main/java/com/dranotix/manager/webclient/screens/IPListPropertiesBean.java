/*
 * Backs the properties screen of one IP list. It loads or creates the list, applies posted fields,
 * and saves on the SAVE command. For a stored list it also gathers the objects, hosts, security
 * profiles and settings that refer to it. Other code adds reference finders to three static
 * registries keyed by namespace, so registrations are shared by all instances, and each request
 * runs every registered finder. Getters serve the page and are meaningful only after
 * processRequest; the reference lists stay null for new lists or when the screen is closing.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.IPListSaveCommand;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.settings.Settings;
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

import java.util.ArrayList;
import java.util.List;

public class IPListPropertiesBean extends ScreenBean {

    /**
     * Finders for general objects; each finder's non-empty result becomes its own group in
     * referringObjects.
     */
    private static final ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject, IPList>> registeredIPListLookups =
            new ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject, IPList>>();
    /**
     * Unlike the general finders, host and security-profile finders have their results merged into
     * one flat list each.
     */
    private static final ThingsByNamespace<AbstractReferenceFinder<LightHost, IPList>> registeredHostLookups =
            new ThingsByNamespace<AbstractReferenceFinder<LightHost, IPList>>();
    private static final ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile, IPList>> registeredSecurityProfileLookups =
            new ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile, IPList>>();

    public static void registerIPListLookup(Namespace namespace, AbstractReferenceFinder<? extends PersistentReadableObject, IPList> lookup) {
        registeredIPListLookups.addTo(namespace, lookup);
    }

    /**
     * Removes every finder registered under the namespace, not just one.
     */
    public static void deregisterAllIPListLookups(Namespace namespace) {
        registeredIPListLookups.removeAllFrom(namespace);
    }

    public static void registerHostLookup(Namespace namespace, AbstractReferenceFinder<LightHost, IPList> lookup) {
        registeredHostLookups.addTo(namespace, lookup);
    }

    public static void deregisterAllHostLookups(Namespace namespace) {
        registeredHostLookups.removeAllFrom(namespace);
    }

    public static void registerSecurityProfileLookup(Namespace namespace, AbstractReferenceFinder<LightSecurityProfile, IPList> lookup) {
        registeredSecurityProfileLookups.addTo(namespace, lookup);
    }

    public static void deregisterAllSecurityProfileLookups(Namespace namespace) {
        registeredSecurityProfileLookups.removeAllFrom(namespace);
    }

    private IPList theIPList = null;
    private List<List<? extends PersistentReadableObject>> referringObjects = null;
    private List<LightHost> hosts = null;
    private List<LightSecurityProfile> securityProfiles = null;
    private List<String> settingsList = null;

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 650;

    public IPListPropertiesBean() {
    }

    @Override
    public boolean processRequest() throws ModelException {
        // This connection is only used for loading and is closed before the posted parameters are
        // read and the save command runs.
        try (TNConnection connection = context.beginConnection()) {
            theIPList = IPListPeer.createOrRetrieveIPList(this, connection);
            // A new list on first display gets a unique default name from the resource bundle and
            // empty items; on postback the posted values are applied instead.
            if (!isPostback() && isNew()) {
                theIPList.setName(IPListPeer.getUniqueName(rm.getString("iPListProperties.new.name"), connection));
                theIPList.setItems("");
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }

        if (isPostback()) {
            // Posted fields are applied before any command is checked, so a save sees the user's
            // edits.
            theIPList.readParameters(this);
            if (isCommand("SAVE")) {
                try {
                    IPListSaveCommand saveCommand = new IPListSaveCommand(theIPList, context);
                    saveCommand.execute();
                    // Tells the opening window the saved list's id, for both new and existing
                    // lists.
                    onloadPostOpener("IP_LIST_CREATED", String.valueOf(saveCommand.getSaved().getIPListID()));
                    // The argument CLOSE closes the dialog after saving; otherwise it stays open
                    // with its changed flag cleared.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                } catch (AuthorizationException ae) {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.iPListNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        if (isNew()) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                }
            }
        }

        // Reference lookups run only for a stored list on a screen that is not closing.
        if (!isClosing() && !isNew()) {
            try (TNConnection connection = context.beginConnection()) {
                referringObjects = new ArrayList<List<? extends PersistentReadableObject>>();
                List<? extends PersistentReadableObject> foundObjects = null;
                for (AbstractReferenceFinder<? extends PersistentReadableObject, IPList> finder : registeredIPListLookups.getAll()) {
                    foundObjects = finder.getObjectsReferringTo(theIPList, locale, connection);
                    // Null or empty results are dropped, so every group in referringObjects holds
                    // at least one object.
                    if (foundObjects != null && !foundObjects.isEmpty()) {
                        referringObjects.add(foundObjects);
                    }
                }

                hosts = new ArrayList<LightHost>();
                List<LightHost> foundHosts = null;
                for (AbstractReferenceFinder<LightHost, IPList> finder : registeredHostLookups.getAll()) {
                    foundHosts = finder.getObjectsReferringTo(theIPList, locale, connection);
                    if (foundHosts != null && !foundHosts.isEmpty()) {
                        hosts.addAll(foundHosts);
                    }
                }

                securityProfiles = new ArrayList<LightSecurityProfile>();
                List<LightSecurityProfile> foundSecurityProfiles = null;
                for (AbstractReferenceFinder<LightSecurityProfile, IPList> finder : registeredSecurityProfileLookups.getAll()) {
                    foundSecurityProfiles = finder.getObjectsReferringTo(theIPList, locale, connection);
                    if (foundSecurityProfiles != null && !foundSecurityProfiles.isEmpty()) {
                        securityProfiles.addAll(foundSecurityProfiles);
                    }
                }

                // Finds settings whose value is the list's reference string, for example
                // IPLISTID:7 for the list with id 7.
                settingsList = Settings.settingUsingValue("IPLISTID:" + theIPList.getIPListID(), true, true, true, connection);
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            }
        }
        return true;
    }

    public Integer getIPListID() {
        return theIPList.getIPListID();
    }

    public String getName() {
        return theIPList.getName();
    }

    public String getDescription() {
        return theIPList.getDescription();
    }

    public String getItems() {
        return theIPList.getItems();
    }

    @Override
    public String getTitle() {
        // The title uses the list's name, which for a new list is the generated default.
        return rm.format("iPListProperties.title", new Object[]{theIPList.getName()});
    }

    public boolean isNew() {
        return theIPList.isNew();
    }

    /**
     * The required right depends on state: create for a new list, update for a stored one.
     */
    public boolean canEdit() {
        if (isNew()) {
            return can(Rights.Right.IP_LIST_CREATE);
        } else {
            return can(Rights.Right.IP_LIST_UPDATE);
        }
    }

    public List<List<? extends PersistentReadableObject>> getReferringObjects() {
        return referringObjects;
    }

    public List<String> getSettingsList() {
        return settingsList;
    }

    public List<LightHost> getHosts() {
        return hosts;
    }

    public List<LightSecurityProfile> getSecurityProfiles() {
        return securityProfiles;
    }
}
