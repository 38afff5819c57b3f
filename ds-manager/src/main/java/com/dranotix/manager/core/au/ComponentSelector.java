package com.dranotix.manager.core.au;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A row of the component update wizard: one component with its current version, whether an
 * update is waiting for it, and whether the administrator selected it.
 */
public class ComponentSelector implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ComponentSignature.AuComponent component;
    private String name;
    private String currentVer = "";
    private Date lastUpdate = ComponentInfo.getEpochdate();
    private boolean needUpdate = false;
    private boolean selected = false;
    private boolean disabled = false;

    public ComponentSelector(ComponentSignature.AuComponent component, Locale locale)
    {
        this.component = component;
        this.name = component.getNameStr().getString(locale);
    }

    /** The components the manager and its relays update. */
    public static Set<ComponentSignature.AuComponent> getDsmSel()
    {
        return EnumSet.allOf(ComponentSignature.AuComponent.class);
    }

    /** The components a virtual appliance updates: its malware patterns and engine. */
    public static Set<ComponentSignature.AuComponent> getDsvaSel()
    {
        return EnumSet.complementOf(EnumSet.of(ComponentSignature.AuComponent.DsruPtn));
    }

    /**
     * One row per component of the set, with the newest version the tenant's computers have. A
     * component needs an update while some computer lacks that version; such rows start selected.
     * The rule update row is filled in by the wizard from the security updates.
     */
    public static List<ComponentSelector> getList(Set<ComponentSignature.AuComponent> selection, TNSession session) throws SQLException
    {
        Locale locale = session.getContext().getLocale();
        List<ComponentInfo> infos = ComponentInfo.getList(session);
        ComponentInfo.populateiAuUpdateRate(infos, session);
        List<ComponentSelector> list = new ArrayList<ComponentSelector>();
        for (ComponentSignature.AuComponent component : selection)
        {
            ComponentSelector selector = new ComponentSelector(component, locale);
            for (ComponentInfo info : infos)
            {
                if (info.equals(component))
                {
                    if (ComponentInfo.newer(info.getLatestVer(), selector.currentVer))
                    {
                        selector.currentVer = info.getLatestVer();
                    }
                    if (info.getLastUpdateDate().after(selector.lastUpdate))
                    {
                        selector.lastUpdate = info.getLastUpdateDate();
                    }
                    selector.needUpdate |= info.getNeedDeployed() > 0;
                }
            }
            if (component == ComponentSignature.AuComponent.DsruPtn)
            {
                selector.needUpdate = !com.dranotix.manager.core.vs.SecurityUpdateUtilities.isLatestUpdateApplied(session);
            }
            selector.selected = selector.needUpdate;
            list.add(selector);
        }
        Collections.sort(list, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return list;
    }

    public ComponentSignature.AuComponent getComponent() { return component; }

    public int getKlass() { return component.getKlass(); }

    public int getType() { return component.getType(); }

    public int getId() { return component.getId(); }

    public String getName() { return name; }

    public String getCurrentVer() { return currentVer; }

    public void setCurrentVer(String currentVer) { this.currentVer = currentVer; }

    public Date getLastUpdate() { return lastUpdate; }

    public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }

    public boolean isNeedUpdate() { return needUpdate; }

    public void setNeedUpdate(boolean needUpdate) { this.needUpdate = needUpdate; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected && !disabled; }

    public boolean isDisabled() { return disabled; }

    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    /** Equal to its AuComponent, or to another row of the same component. */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ComponentSignature.AuComponent)
        {
            return o == component;
        }
        return o instanceof ComponentSelector && ((ComponentSelector) o).component == component;
    }

    @Override
    public int hashCode()
    {
        return component.hashCode();
    }
}
