package com.dranotix.manager.core.commandline.actions;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.commandline.ICommandAction;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.events.api.IEventStorage;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * "-action resetevents -type CODE": deletes the events of one module (or of all modules when no
 * type is given). Each module registers an EventResetter under its code (FW, DPI, IM, LI, AC,
 * CCTRL, ...).
 */
public class ResetEventsAction implements ICommandAction
{
    public static final String NAME = "resetevents";

    private static final ThingsByNamespace<EventResetter> resetters = new ThingsByNamespace<EventResetter>();

    private static volatile IEventStorage eventStorage = null;

    /**
     * Resets one module's events. The default empties the module's tables in the event store;
     * a module whose events live in its own tables overrides resetEvents and calls resetTables.
     */
    public static abstract class EventResetter
    {
        /** The code the -type option selects this resetter by. */
        public abstract String getCode();

        public void resetEvents(Context context) throws Exception
        {
            IEventStorage storage = eventStorage;
            if (storage == null)
            {
                throw new IllegalStateException("The event store is not started.");
            }
            storage.resetStore(context, getCode());
        }

        /**
         * Deletes every row of the tables of these persistent classes, in one transaction.
         */
        protected void resetTables(Class<?>[] classes, Context context) throws Exception
        {
            TNTransaction transaction = null;
            try
            {
                transaction = context.beginTransaction();
                for (Class<?> c : classes)
                {
                    PersistentObject<?> prototype = (PersistentObject<?>) c.getDeclaredConstructor().newInstance();
                    PersistentPeer.doDelete(prototype.getSchemaTable().getTableName(), null, transaction);
                }
                context.commit(transaction);
            }
            finally
            {
                context.rollback(transaction);
            }
        }
    }

    public static void registerEventResetter(Namespace namespace, EventResetter resetter)
    {
        resetters.addTo(namespace, resetter);
    }

    public static void deregisterEventResetters(Namespace namespace)
    {
        resetters.removeAllFrom(namespace);
    }

    /**
     * The event store that the default EventResetter empties; set by the start.
     */
    public static void setEventStorage(IEventStorage storage)
    {
        eventStorage = storage;
    }

    /**
     * The resetters for a code (case ignored), or all of them for a null code.
     */
    public static List<EventResetter> getEventResetters(String code)
    {
        List<EventResetter> found = new ArrayList<EventResetter>();
        for (EventResetter resetter : resetters.getAll())
        {
            if (code == null || resetter.getCode().equalsIgnoreCase(code))
            {
                found.add(resetter);
            }
        }
        return found;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getUsage()
    {
        return "[-type CODE]";
    }

    @Override
    public void execute(Map<String, String> options) throws Exception
    {
        String type = options.get("type");
        List<EventResetter> selected = getEventResetters(type);
        if (selected.isEmpty())
        {
            throw new IllegalArgumentException("Unknown event type: " + type);
        }
        Context context = Tenants.getT0SystemContext();
        for (EventResetter resetter : selected)
        {
            System.out.println("Resetting " + resetter.getCode().toUpperCase(Locale.ENGLISH) + " events");
            resetter.resetEvents(context);
        }
    }
}
