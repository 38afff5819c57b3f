/*
 * Drives the MAC list properties dialog for both new and existing lists. Each request loads or
 * creates the list, fills defaults on a new list's first display, and on postback copies the
 * submitted fields into it. A SAVE command then runs the save command and reports the outcome as a
 * message or an opener notification. For a saved list that is not closing, it also loads the
 * packet filters that use the list as source or destination. The getters read this state, so
 * processRequest must run before the page uses them.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.MACListSaveCommand;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilterPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

/**
 * ScreenBean for displaying the properties for the selected MAC list
 *
 * @see MACListsBean
 */
public class MACListPropertiesBean extends ScreenBean {
    private MACList theMACList = null;
    private List<LightPacketFilter> packetFilters = null;

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 590;

    @Override
    public boolean processRequest() throws ModelException {

        try (TNConnection tnConnection = context.beginConnection()){
            // theMACList is set only here, so every getter below fails with a null reference if
            // processRequest has not run first.
            theMACList = MACListPeer.createOrRetrieveMACList(this, tnConnection);
            // Defaults are applied only on a new list's first display; on a postback they would
            // overwrite what the user submitted.
            if (!isPostback() && isNew()) {
                theMACList.setName(MACListPeer.getUniqueName(rm.getString("mACListProperties.new.name"), tnConnection));
                // An empty string, not null, gives a new list an empty item set from the start.
                theMACList.setItems("");
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }

        if (isPostback()) {
            theMACList.readParameters(this);

            if (isCommand("SAVE")) {
                try {
                    MACListSaveCommand saveCommand = new MACListSaveCommand(theMACList, context);
                    saveCommand.execute();
                    // The opener gets the saved list's ID, so it can refresh or select the new
                    // entry.
                    onloadPostOpener("MAC_LIST_CREATED", String.valueOf(saveCommand.getSaved().getMACListID()));
                    // The argument "CLOSE" closes the dialog after a successful save; otherwise
                    // the dialog stays open and is marked unchanged.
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
                    // An integrity violation is shown as a name clash warning, so a duplicate name
                    // does not show up as a generic failure.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.mACListNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        // isNew picks the wording, so a failed create and a failed update give
                        // different fallback messages.
                        if (isNew()) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                }
            }
        }

        // Load Packet Filters
        if (!isClosing() && !isNew()) {
            // A new list has no ID to match yet, and a closing dialog renders nothing, so
            // packetFilters stays null in both cases.
            try (TNConnection tnConnection = context.beginConnection()){

                Criteria crit = new Criteria();
                // A filter is matched when this list is its source or its destination, and
                // setDistinct makes sure a filter that uses it on both sides appears once.
                crit.where(new Where("SourceMACListID", theMACList.getMACListID()), Where.OR,
                        new Where("DestinationMACListID", theMACList.getMACListID()));
                crit.orderBy("packetfilters", PacketFilter.getSchemaTableStatic().get("Name"), true);
                crit.setDistinct();
                packetFilters = LightPacketFilterPeer.doSelect(crit, tnConnection); // packet filters that use this MAC list as source or destination

            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            }
        }
        return true;
    }



    public Integer getMACListID() {
        return theMACList.getMACListID();
    }

    public String getName() {
        return theMACList.getName();
    }

    public String getDescription() {
        return theMACList.getDescription();
    }

    public String getItems() {
        return theMACList.getItems();
    }

    public String getTitle() {
        return rm.format("mACListProperties.title", theMACList.getName());
    }

    public boolean isNew() {
        return theMACList.isNew();
    }

    /**
     * New lists need the create right and existing ones the update right, so editing follows the
     * action a save would perform.
     */
    public boolean canEdit() {
        if (isNew()) {
            return can(NetworkPluginConstants.MAC_LIST_CREATE);
        }
        return can(NetworkPluginConstants.MAC_LIST_UPDATE);
    }

    /**
     * Returns null for new lists and for closing dialogs, because the lookup is skipped then.
     */
    public List<LightPacketFilter> getPacketFilters() {
        return packetFilters;
    }

}
