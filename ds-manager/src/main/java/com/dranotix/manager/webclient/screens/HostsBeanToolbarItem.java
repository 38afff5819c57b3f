/*
 * Holds an immutable toolbar entry with its text, tooltip, icon, onclick script and
 * trailing-spacer flag. It also holds a visibility tester that decides, per context, whether the
 * entry is shown. Entries order by altitude, ascending, so sorting a list puts lower altitudes
 * first. The nested factory collects the same values through setters and builds entries. When no
 * tester was set, the factory substitutes an always-visible one, so items it builds always have a
 * tester for isVisible.
 */
package com.dranotix.manager.webclient.screens;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class HostsBeanToolbarItem implements Comparable<HostsBeanToolbarItem> {
    private final String id;
    private final int altitude;
    private final Resource text;
    private final Resource tooltip;
    private final String icon;
    private final String onClick;
    private final boolean trailingSpacer;
    private final AbstractVisibilityTester visibilityTester;

    public HostsBeanToolbarItem(String id, int altitude, Resource text, Resource tooltip, String icon, String onClick, boolean trailingSpacer, AbstractVisibilityTester visibilityTester) {
        this.id = id;
        this.altitude = altitude;
        this.text = text;
        this.tooltip = tooltip;
        this.icon = icon;
        this.onClick = onClick;
        this.trailingSpacer = trailingSpacer;
        this.visibilityTester = visibilityTester;
    }

    public String getId() {
        return id;
    }

    public int getAltitude() {
        return altitude;
    }

    public Resource getText() {
        return text;
    }

    public Resource getTooltip() {
        return tooltip;
    }

    public String getIcon() {
        return icon;
    }

    public String getOnClick() {
        return onClick;
    }

    public boolean getTrailingSpacer() {
        return trailingSpacer;
    }

    /**
     * Delegates to the tester given at construction.
     */
    public boolean isVisible(ILimitedContext context) {
        return visibilityTester.isVisible(context);
    }

    /**
     * Orders by altitude only, so two items with equal altitude compare as 0 even if their other
     * fields differ. For example, altitudes 10 and 20 give a negative result.
     */
    @Override
    public int compareTo(HostsBeanToolbarItem o) {
        return Integer.valueOf(altitude).compareTo(o.getAltitude());
    }


    /**
     * Mutable builder: each set call overwrites a field, and unset fields keep Java defaults
     * (null, 0, false). One factory can build several items, each taking the values current at
     * that call.
     */
    public static class ToolbarItemFactory {
        private String id;
        private int altitude;
        private Resource text;
        private Resource tooltip;
        private String icon;
        private String onClick;
        private boolean trailingSpacer;
        private AbstractVisibilityTester visibilityTester;

        public void setId(String id) {
            this.id = id;
        }

        public void setAltitude(int altitude) {
            this.altitude = altitude;
        }

        public void setText(Resource text) {
            this.text = text;
        }

        public void setTooltip(Resource tooltip) {
            this.tooltip = tooltip;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setOnClick(String onClick) {
            this.onClick = onClick;
        }

        public void setTrailingSpacer(boolean trailingSpacer) {
            this.trailingSpacer = trailingSpacer;
        }

        public void setVisibilityTester(AbstractVisibilityTester visibilityTester) {
            this.visibilityTester = visibilityTester;
        }

        public HostsBeanToolbarItem createToolbarItem() {
            // The substitute tester is stored in the factory's field, so later items from the same
            // factory reuse it.
            if (visibilityTester == null) {
                visibilityTester = new AbstractVisibilityTester() {

                    @Override
                    public boolean isVisible(ILimitedContext context) {
                        return true;
                    }

                    // Both overloads report visible, whatever the license flag or context.
                    @Override
                    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
                        return true;
                    }
                };
            }
            return new HostsBeanToolbarItem(id, altitude, text, tooltip, icon, onClick, trailingSpacer, visibilityTester);
        }
    }
}
