package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Locale;

/**
 * A WizardPage for multipart 'wizard' steps.
 */
public abstract class WizardPage
        extends DSMLogThread
{

    /** The wizard this page represents */
    protected WizardModelBean bean = null;
    /** The GUID that identifies this wizard */
    protected String guid = null;
    /** The UserContext */
    protected UserContext context = null;
    /** The locale of this UserContext */
    protected Locale locale = null;
    /** A ResourceManager */
    protected ResourceManager rm = null;

    /**
     * The minimum set of information required
     * @param bean the WizardModelBean of which this is a page
     * @param guid the id of the wizard service
     * @param rm the ResourceManager
     * @param context the UserContext
     */
    public WizardPage(WizardModelBean bean, String guid, ResourceManager rm, UserContext context)
    {
        // The locale is captured once here, so a later change in the context's locale is not seen
        // by this page.
        super(context);
        this.bean = bean;
        this.guid = guid;
        this.rm = rm;
        this.context = context;
        this.locale = context.getLocale();
    }

    /**
     * Return the step this page belows
     * @return the step
     */
    abstract public int getStep();

    /**
     * Process a BACK command
     * @return the new (probably, previous) page
     */
    abstract public WizardPage doBack()
            throws ModelException;

    /**
     * Process a NEXTORFINISH command
     * @return the new (probably, next) page
     */
    abstract public WizardPage doNextOrFinish()
            throws ModelException;

    /** Terse true */
    public boolean hasNext()
    {
        return true;
    }

    /** Terse true */
    public boolean hasCancel()
    {
        return true;
    }

    /** Terse false */
    public boolean hasFinish()
    {
        // When this returns true, the button bar shows finish in place of next.
        return false;
    }

    /** Terse true */
    public boolean hasBack()
    {
        return true;
    }

    /** An empty run() from the superclass */
    public void run()
    {
    }

    /**
     * Get a message for the page
     */
    public String getMessageString()
    {
        return null;
    }

    /** Cache an object */
    public void cache(String key, Object object)
    {
        // The key format matches WizardModelBean.cache, so a page and its bean share entries under
        // one guid. Caching null removes the entry.
        if (object == null)
        {
            Security.removeCachedObject(context, guid + "." + key);
        }
        else
        {
            Security.setCachedObject(context, guid + "." + key, object);
        }
    }

    /** Load a cached object */
    public Object load(String key)
    {
        return Security.getCachedObject(context, guid + "." + key);
    }

    /** Load a cached object, default to an object */
    public Object load(String key, Object def)
    {
        // The default is returned only when nothing is cached, and it is not stored. Because
        // cache(null) removes entries, a stored null cannot occur.
        Object obj = Security.getCachedObject(context, guid + "." + key);
        if (obj == null)
        {
            obj = def;
        }
        return obj;
    }
}
