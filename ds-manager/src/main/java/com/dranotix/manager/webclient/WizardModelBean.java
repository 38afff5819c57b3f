package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * This class is extended by ModelBeans that represent multistep "wizards"
 * To do: a way to add additional buttons
 * a way to add complete function of buttons?
 * to validate form?
 */
public abstract class WizardModelBean
        extends BaseWizardBean
        implements IWizardButtons
{

    /** The current step */
    private int step = 0;

    /**
     * The icon of the wizard's title bar (an asset path); "" for none.
     */
    public String getTitleIcon()
    {
        return "";
    }

    /**
     * The log the wizard writes to: its own class's.
     */
    protected org.apache.commons.logging.Log getLog()
    {
        return org.apache.commons.logging.LogFactory.getLog(getClass());
    }
    /** The GUID for this wizard series */
    private String guid = "";

    /**
     * Get the current step
     */
    public int getStep()
    {
        // The current step is sent as the "step" hidden input and read back by parseParameters.
        return step;
    }

    /**
     * Manually set the current step
     */
    public void setStep(int step)
    {
        this.step = step;
    }

    /**
     * Set the GUID
     */
    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    /**
     * Get the GUID
     */
    public String getGuid()
    {
        return guid;
    }

    /**
     * Advance to the next step
     */
    public void next()
    {
        step++;
    }

    /**
     * Step back one
     */
    public void back()
    {
        step--;
    }

    /**
     * Step back n steps
     */
    public void back(int n)
    {
        // Steps are not range-checked and can go negative. The page map lookup in processRequest
        // decides whether a step exists.
        step = step - n;
    }

    @Override
    public void formHiddenInputs(Map<String, String> map)
    {
        super.formHiddenInputs(map);
        // Step and guid round-trip through the form so each postback resumes the same wizard and
        // step.
        map.put("step", String.valueOf(getStep()));
        map.put("guid", getGuid());
    }

    /**
     * Return a mapping of step->WizardPage objects
     */
    public Map<Integer, WizardPage> getPageMap()
    {
        // On a postback processRequest calls get on this map, so a subclass that accepts postbacks
        // must override this method.
        return null;
    }

    @Override
    public boolean processRequest()
            throws AuthenticationException, ModelException
    {
        // The rights check runs before any hook. On failure an error message is set and true is
        // returned without touching the step.
        Rights right = globalRight();

        if (right != null)
        {
            // we don't know anything about rights, leave it to sub-model-beans
            if (!can(right))
            {
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                return true;
            }
        }

        preProcessRequest();

        // what page is it?
        WizardPage currentPage = null;

        if (!isPostback())
        {
            // The first request asks notPostback for the starting page. Its default returns null,
            // which ends the wizard at once.
            currentPage = notPostback(currentPage);
        }
        else
        {
            // Subclass parameters are loaded before the page lookup, so they can adjust state
            // first.
            loadPostbackParameters();

            // get the current page
            currentPage = getPageMap().get(getStep());

            if (currentPage == null)
            {
                throw new ModelException("Could not find page for current step: " + getStep());
            }

            // Any other command leaves the page unchanged, so the same step is shown again.
            if (isCommand("BACK"))
            {
                currentPage = currentPage.doBack();
            }
            else if (isCommand("NEXTORFINISH"))
            {
                currentPage = currentPage.doNextOrFinish();
            }
        }

        // A null page means the wizard has finished.
        if (currentPage == null) // wizard done
        {
            // use previous setMessage() to set appropriate message
            return true;
        }
        else // wizard not done yet
        {
            // save the state after the postback or going forward.
            setStep(currentPage.getStep());

            // Button codes are 1 or 0 for back, 3 for finish, 1 for next and 0 for none, and
            // cancel is 1 or 0. Finish takes the next button's place when both apply.
            setButtonState(currentPage);

            // display step page
            return postProcessRequest(currentPage);
        }
    }

    public void parseParameters()
    {
        if (!isParameterNull("step"))
        {
            // A missing step starts at 0 and a missing guid becomes "".
            setStep(getParameterAsInt("step"));
        }
        else
        {
            setStep(0);
        }

        if (!isParameterNull("guid"))
        {
            setGuid(getParameterAsString("guid"));
        }
        else
        {
            setGuid("");
        }
    }

    protected void setButtonState(WizardPage page)
    {
        setButtonState(
                page.hasBack() ? 1 : 0,
                page.hasFinish() ? 3 : (page.hasNext() ? 1 : 0),
                page.hasCancel() ? 1 : 0);
    }

    /**
     * Handle the non-postback step
     *
     * @param wp the current WizardPage
     * @return the new current page
     */
    protected WizardPage notPostback(WizardPage wp)
            throws ModelException
    {
        return null;
    }

    /**
     * On a postback, load parameters
     */
    protected void loadPostbackParameters()
            throws ModelException
    {
    }

    /**
     * Prepare the request
     */
    protected void preProcessRequest()
            throws ModelException
    {
    }

    /**
     * Take care of any actions after the current step has been determined
     *
     * @param wp the current page the the wizard is on
     * @return true if the display must now be set
     */
    protected boolean postProcessRequest(WizardPage wp)
            throws ModelException
    {
        return true;
    }

    /**
     * Get the right required to run the modelbean.
     *
     * @return null if no right is applicable
     */
    protected Rights globalRight()
    {
        return null;
    }

    /**
     * Cache an object
     *
     * @param key unique (to this wizard service) key to the object
     * @param object the object to cache
     */
    public void cache(String key, Object object)
    {
        // Entries are keyed as guid + "." + key, so guid "g1" and key "hosts" give "g1.hosts".
        // Caching null removes the entry.
        if (object == null)
        {
            Security.removeCachedObject(context, getGuid() + "." + key);
        }
        else
        {
            Security.setCachedObject(context, getGuid() + "." + key, object);
        }
    }

    /**
     * Load an object
     *
     * @param key unique (to this wizard service) key to the object
     * @return the object
     */
    public Object load(String key)
    {
        // Uses the same key scheme as cache(), which WizardThread and WizardPage share, so all
        // three see the same entries for one guid.
        return Security.getCachedObject(context, getGuid() + "." + key);
    }

    /**
     * An IWizardButtons implementation that returns an empty list
     */
    @Override
    public List<IWizardButton> getExtraButtons()
    {
        return Collections.emptyList();
    }

    /**
     * A wizard thread
     */
    public static class WizardThread
            extends DSMLogThread
    {

        /** The GUID that indetifies the wizard */
        protected String guid = null;
        /** The UserContext */
        protected UserContext context = null;
        /** The Locale */
        protected Locale locale = null;
        /** The ResourceManager */
        protected ResourceManager rm = null;

        /**
         * The full constructor
         *
         * @param guid the id of the wizard
         * @param rm the ResourceManager
         * @param context the UserContext
         */
        public WizardThread(String guid, ResourceManager rm, UserContext context)
        {
            // The locale is taken from the context once, and the context must not be null.
            super(context);
            this.guid = guid;
            this.rm = rm;
            this.context = context;
            this.locale = context.getLocale();
        }

        /**
         * Cache an object
         *
         * @param key unique (to this wizard service) key to the object
         * @param object the object to cache
         */
        public void cache(String key, Object object)
        {
            if (object == null)
            {
                Security.removeCachedObject(context, guid + "." + key);
            }
            else
            {
                Security.setCachedObject(context, guid + "." + key, object);
            }
        }

        /**
         * Load an object
         *
         * @param key unique (to this wizard service) key to the object
         * @return the object
         */
        public Object load(String key)
        {
            return Security.getCachedObject(context, guid + "." + key);
        }
    }
}
