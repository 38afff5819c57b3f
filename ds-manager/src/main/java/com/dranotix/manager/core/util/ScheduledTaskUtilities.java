package com.dranotix.manager.core.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The task type choices of the scheduled task screens. A choice's value is
 * "namespace:type number" (for example "CNS:3"), so that plug-ins' task types can share numbers.
 */
public class ScheduledTaskUtilities
{
    /** A task type choice taken apart. */
    public static class SelectedTaskTypeInfo
    {
        public final Namespace namespace;
        public final int type;

        public SelectedTaskTypeInfo(Namespace namespace, int type)
        {
            this.namespace = namespace;
            this.type = type;
        }
    }

    /** The value of the choice of this task type. */
    public static String getSelectOptionValue(Namespace namespace, int type)
    {
        return (namespace == null ? CoreNamespace.CNS : namespace).getNamespace() + ":" + type;
    }

    /**
     * Takes a choice's value apart; a value without a namespace is of the core, and one that
     * does not parse is the core's type 0 (none).
     */
    public static SelectedTaskTypeInfo parseSelectOptionValue(String value)
    {
        if (value == null || value.trim().isEmpty())
        {
            return new SelectedTaskTypeInfo(CoreNamespace.CNS, 0);
        }
        String namespaceName = null;
        String typeText = value.trim();
        int at = typeText.lastIndexOf(':');
        if (at >= 0)
        {
            namespaceName = typeText.substring(0, at);
            typeText = typeText.substring(at + 1);
        }
        Namespace namespace = namespaceName == null || namespaceName.isEmpty() ? CoreNamespace.CNS : Namespace.getNamespace(namespaceName);
        int type;
        try
        {
            type = Integer.parseInt(typeText.trim());
        }
        catch (NumberFormatException e)
        {
            type = 0;
        }
        return new SelectedTaskTypeInfo(namespace == null ? CoreNamespace.CNS : namespace, type);
    }

    /** The options of the scheduled task types visible in the session, the given one selected. */
    public static String getTypeSelectOptions(Namespace selectedNamespace, int selectedType, TNSession session)
    {
        return getTypeSelectOptions(selectedNamespace, selectedType, true, session);
    }

    /**
     * The options of the visible task types of one kind, in name order.
     *
     * @param scheduled true for scheduled task types, false for the event-based ones
     */
    static String getTypeSelectOptions(Namespace selectedNamespace, int selectedType, boolean scheduled, TNSession session)
    {
        final Locale locale = session.getLocale();
        final Collator collator = Collator.getInstance(locale);
        List<AbstractTaskType> types = new ArrayList<AbstractTaskType>();
        for (AbstractTaskType taskType : AllTaskTypes.getAll())
        {
            if ((taskType instanceof AbstractScheduledTaskType) == scheduled && taskType.isVisible(session))
            {
                types.add(taskType);
            }
        }
        Collections.sort(types, new Comparator<AbstractTaskType>()
        {
            @Override
            public int compare(AbstractTaskType a, AbstractTaskType b)
            {
                return collator.compare(a.getNameResource().getString(locale), b.getNameResource().getString(locale));
            }
        });
        Namespace selected = selectedNamespace == null ? CoreNamespace.CNS : selectedNamespace;
        StringBuilder html = new StringBuilder();
        for (AbstractTaskType taskType : types)
        {
            Namespace namespace = namespaceOf(taskType);
            boolean isSelected = taskType.getType() == selectedType && selected.equals(namespace);
            html.append("<option value=\"").append(StringEscapeUtils.escapeHtml4(getSelectOptionValue(namespace, taskType.getType())))
                .append("\"").append(isSelected ? " selected=\"true\"" : "").append(">")
                .append(StringEscapeUtils.escapeHtml4(taskType.getNameResource().getString(locale))).append("</option>");
        }
        return html.toString();
    }

    private static Namespace namespaceOf(AbstractTaskType taskType)
    {
        for (Namespace namespace : AllTaskTypes.getNamespaces())
        {
            if (AllTaskTypes.getTaskOfType(taskType.getType(), namespace) == taskType)
            {
                return namespace;
            }
        }
        return CoreNamespace.CNS;
    }

    /**
     * The options of a task type's time limits (in minutes, shown in hours); 0 for none. The
     * current limit is selected, and offered even when it is not one of the type's.
     */
    public static String getTimeoutOptionsHTML(int timeout, int[] timeoutOptions, ResourceManager rm, Locale locale)
    {
        List<Integer> options = new ArrayList<Integer>();
        if (timeoutOptions != null)
        {
            for (int option : timeoutOptions)
            {
                options.add(Integer.valueOf(option));
            }
        }
        if (!options.contains(Integer.valueOf(timeout)))
        {
            options.add(Integer.valueOf(timeout));
            Collections.sort(options);
        }
        StringBuilder html = new StringBuilder();
        for (Integer option : options)
        {
            String label = option.intValue() == 0 ? rm.getString("all.scheduledTasks.timeout.never")
                : new Resource(CoreNamespace.CNS, "all.scheduledTasks.timeout.option").format(locale, new Object[] { Integer.valueOf(option.intValue() / 60) });
            html.append("<option value=\"").append(option).append("\"").append(option.intValue() == timeout ? " selected=\"true\"" : "")
                .append(">").append(StringEscapeUtils.escapeHtml4(label)).append("</option>");
        }
        return html.toString();
    }
}
