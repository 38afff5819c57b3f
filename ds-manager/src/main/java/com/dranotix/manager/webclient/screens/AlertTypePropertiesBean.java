/*
 * Edit dialog for a single alert type configuration, located by the "alertTypeID" parameter. On
 * first display it reads the flags and severity from the database. On postback it takes them from
 * the form and, for SAVE by a user holding ALERT_TYPE_UPDATE, stores them through
 * AlertTypeSaveCommand, refreshes the parent windows, and closes when the argument is "CLOSE".
 * Unless the dialog is closing, every request then reloads the record to derive display-only
 * state: the summary name and description, whether "alert always" is offered, whether the alert
 * can be switched off or dismissed, and an info message for alerts that cannot be disabled.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.command.AlertTypeSaveCommand;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

public class AlertTypePropertiesBean extends ScreenBean
    {
    /*
     * Properties from the alert type
     */
    private Integer alertTypeConfigurationID = 0;
    private String summaryName = "";
    private String summaryDescription = "";
    private boolean alertOn = true;
    /**
     * Severity is held as the enum's int value, defaulting to WARNING.
     */
    private int severity = AbstractAlertType.Severity.WARNING.getValue();
    private boolean notifyStart = true;
    private boolean notifyEnd = false;
    private boolean notifyChange = false;
    private boolean alertOnModifiable = true;
    private boolean alertAlways = false;
    private boolean showAlertAlways = false;
    private boolean dismissible = false;

    //screen description
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 690;

    @Override
    public boolean processRequest () throws ModelException
        {
        if(isPostback())
	    {
	    // Form values are read before the command check, so a postback that is not a save still
	    // redisplays what the user entered.
	    alertTypeConfigurationID = getParameterAsInteger("alertTypeID");
	    alertOn = getParameterAsBoolean("alertOn");
	    severity = getParameterAsInt("severity");
	    notifyStart = getParameterAsBoolean("notifyStart");
	    notifyEnd = getParameterAsBoolean("notifyEnd");
	    notifyChange = getParameterAsBoolean("notifyChange");
	    alertAlways = getParameterAsBoolean("alertAlways");
	    if (isCommand("SAVE"))
		{
		// Without the right, nothing is stored and an error message is shown; the submitted values
		// stay on screen.
		if (can(Rights.Right.ALERT_TYPE_UPDATE))
		    {
		    try
			{
			AlertTypeConfiguration alertTypeConfiguration;
			// The connection is closed right after the lookup; the save command works from the
			// context.
			try(TNConnection c = context.beginConnection())
			    {
			    alertTypeConfiguration = AlertTypeConfigurationPeer.retrieveByPK(alertTypeConfigurationID,c);
			    }
			AbstractAlertType alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);
			// Checked again on save, so a posted alertOn=false cannot switch off an alert whose
			// type is not disablable.
			alertOnModifiable = alertType.isDisablable();
			//force alert on state to true if the alert cannot be disabled
			if (!alertOnModifiable)
			    {
			    alertOn = true;
			    }
			//set the fields from the UI
			alertTypeConfiguration.setAlertOn(alertOn);
			alertTypeConfiguration.setSeverity(severity);
			alertTypeConfiguration.setNotifyStart(notifyStart);
			alertTypeConfiguration.setNotifyEnd(notifyEnd);
			alertTypeConfiguration.setNotifyChange(notifyChange);
			alertTypeConfiguration.setAlertAlways(alertAlways);
			//save to DB
			new AlertTypeSaveCommand(alertTypeConfiguration,context).execute();
			//refresh the status on the parent window
			onloadRefreshStatus();
			//refresh the parent windows
			onloadPostOpenerOpener();
			// The status, the opener's opener and the opener are all refreshed before the dialog
			// decides whether to close.
			onloadPostOpener();
			//we are done
			if("CLOSE".equals(getArgumentsAsString()))
			    {
			    onloadClose();
			    }
			else
			    { 
			    //reset the fact that we have changed something
			    setChanged(false);
			    }
			} catch(ValidationException ex) 
			    {
			    // Validation problems show their localized text; any other failure is logged and
			    // shown with the generic save-error text, and the dialog stays open in both cases.
			    setMessage(ScreenBean.Severity.ERROR,ex.getMessage(locale));
			    } catch (Exception e)
				{
				log.error("Unable to save: ",e);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
				}
		    }
		else
		    {
		    setMessage(ScreenBean.Severity.ERROR,PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
		    }
		}
	    }
	else
	    {
	    //load everything from the DB
	    try(TNConnection connection = context.beginConnection())
		{
		// On first display the values come from the stored record, not from the request.
		alertTypeConfigurationID = getParameterAsInteger("alertTypeID");
		AlertTypeConfiguration alertTypeConfiguration = AlertTypeConfigurationPeer.retrieveByPK(alertTypeConfigurationID,connection);
		alertOn = alertTypeConfiguration.getAlertOn();
		severity = alertTypeConfiguration.getSeverity();
		notifyStart = alertTypeConfiguration.getNotifyStart();
		notifyEnd = alertTypeConfiguration.getNotifyEnd();
		notifyChange = alertTypeConfiguration.getNotifyChange();
		alertAlways = alertTypeConfiguration.getAlertAlways();
		} catch(Exception ex){
		throw new ModelException("Error loading data",ex);
		}
	    }
	try(TNConnection con = context.beginConnection())
	    {
	    // The display state is loaded only if the dialog is not about to close.
	    if (!isClosing())
		{
		AlertTypeConfiguration alertTypeConfiguration = AlertTypeConfigurationPeer.retrieveByPK(alertTypeConfigurationID,con);
		AbstractAlertType alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);
		if(alertType==null)
		    {
		    log.error("Did not find an alert type for alert type configuration "+alertTypeConfiguration.getAlertTypeConfigurationID());
		    // Thrown here and wrapped below as a ModelException, so the page fails rather than
		    // showing a dialog with no alert type.
		    throw new Exception("Missing alert type definition");
		    }
		//can this alert be set to "alert always"?
		if (alertType.canBeAlertAlways())
		    {
		    // The field starts as false and is only ever switched on.
		    showAlertAlways = true;
		    }
		//populate summary fields
		alertTypeConfiguration.populateSummaryFields(rm);
		summaryName = alertTypeConfiguration.getSummaryName();
		summaryDescription = alertTypeConfiguration.getSummaryDescription();
		//can this alert be turned off?
		alertOnModifiable = alertType.isDisablable();
		//can this alert be dismissed?
		dismissible = alertType.isDismissible();
		// The info message is added only when no other message, such as a save error, has already
		// been set, so it never hides that message.
		if(!alertOnModifiable && getMessageText().length()<=0)
		    {
		    //should we show an information message?
		    String infoMessageKey = alertType.getNoDisableInfoWarningResourceKey();
		    if(infoMessageKey!=null)
			{
			// The text is looked up in the alert type's own resource namespace, in the current
			// locale.
			ResourceManager rmForAlert = ResourceManager.getInstance(rm.getLocale(),alertType.getNamespace());
			setMessage(ScreenBean.Severity.INFO,rmForAlert.getString(infoMessageKey));
			}
		    }
		}
	    } catch(Exception ex)
	    {
	    throw new ModelException("Error loading data",ex);
	    }
        return true;
        }

    /*
     * The title contains the alert name, which is only known once the
     * alert info is loaded
     */
    @Override
    public String getTitle()
	{
	// The title embeds summaryName, which is empty until the record has been loaded.
	return rm.format("alertTypeProperties.title",new Object[]{summaryName});
	}
	
    public boolean isAlertOn()
	{
	return alertOn;
	}

    public Integer getAlertTypeConfigurationID()
	{
	return alertTypeConfigurationID;
	}

    public boolean isNotifyChange()
	{
	return notifyChange;
	}

    public boolean isNotifyEnd()
	{
	return notifyEnd;
	}

    public boolean isNotifyStart()
	{
	return notifyStart;
	}

    public int getSeverity()
	{
	return severity;
	}

    public String getSummaryDescription()
	{
	return summaryDescription;
	}


    public String getSummaryName()
	{
	return summaryName;
	}

    public boolean isNew() 
	{
	// The dialog only edits existing configurations, so it never reports a new record.
	return false;
	}

    /**
     * Reflects the alert type's isDisablable value as set during the last load or save.
     */
    public boolean alertOnModifiable()
	{
	return alertOnModifiable;
	}
    public boolean isAlertAlways()
	{
	return alertAlways;
	}
    public boolean isShowAlertAlways()
	{
	return showAlertAlways;
	}
    public boolean isDismissible()
	{
	return dismissible;
	}
    }
