/*
 * Exercises three static registries keyed by namespace: system-event viewers, looked up by the
 * simple name of the class they were registered for; HTML generators, found for a class or any
 * subclass; and default dashboard widget layouts. Each test registers under NS and then removes
 * everything NS registered, two of them in a finally block, so the static registries are left as
 * they were found. OTHER serves only to show that a class already claimed by one namespace is
 * refused to another.
 */
package com.pelsavio.ds.platform.objects.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.dranotix.persistence1.ReadablePropertiesMap;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * The registries the plug-ins fill through the platform managers and the screens read.
 */
class UiRegistriesTest {

    private static final Namespace NS = Namespace.getNamespace("com.pelsavio.ds.uitest");
    private static final Namespace OTHER = Namespace.getNamespace("com.pelsavio.ds.uitest2");

    /**
     * A bare type; its simple name "Target" is the key that viewer lookups use.
     */
    public static class Target extends ReadablePropertiesMap {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Stub viewer: every target can be viewed and its link is "open(" plus the ID. Only its
     * identity in the registry is checked.
     */
    static class TargetViewer extends AbstractSystemEventViewer<Target> {
        @Override
        public Target getStoredObject(Long targetID, TNSession session) {
            return new Target();
        }

        @Override
        public boolean canView(Long targetID, Target persistentObject, TNSession session) {
            return true;
        }

        @Override
        public String getViewLink(Long targetID, Target persistentObject, TNSession session) {
            return "open(" + targetID + ")";
        }
    }

    /**
     * Each generator returns its fixed text as link-list output, which lets two instances be told
     * apart.
     */
    static AbstractHtmlGenerator generator(String text) {
        return new AbstractHtmlGenerator() {
            @Override
            public String getLinkListOutput(Object object, Locale locale) {
                return text;
            }
        };
    }

    @Test
    void aViewerRegisteredForAClassOpensEventsWhoseTargetTypeIsItsSimpleName() {
        TargetViewer viewer = new TargetViewer();
        // Registered by class, then found by the string "Target".
        AbstractSystemEventViewer.registerViewer(NS, Target.class, viewer);
        assertSame(viewer, AbstractSystemEventViewer.getViewer("Target"));
        // Removes every viewer NS registered, so the same lookup now returns null.
        AbstractSystemEventViewer.deregisterAllViewers(NS);
        assertNull(AbstractSystemEventViewer.getViewer("Target"));
    }

    @Test
    void htmlGeneratorsAreFoundForSubclassesAndBelongToOneNamespace() {
        AbstractHtmlGenerator g = generator("list");
        AbstractHtmlGenerator.registerGenerator(NS, ArrayList.class, g);
        try {
            // An anonymous subclass of ArrayList has no generator of its own; it is found through
            // ArrayList.
            assertSame(g, AbstractHtmlGenerator.getGenerator(new ArrayList<Object>() {
                private static final long serialVersionUID = 1L;
            }.getClass()));
            // ArrayList already belongs to NS, so registering it under OTHER throws.
            assertThrows(IllegalArgumentException.class,
                    () -> AbstractHtmlGenerator.registerGenerator(OTHER, ArrayList.class, generator("other")));
        } finally {
            AbstractHtmlGenerator.deregisterAllGenerators(NS);
        }
        // Once NS is deregistered, even ArrayList itself has no generator; this also shows the
        // refused OTHER registration left nothing behind.
        assertNull(AbstractHtmlGenerator.getGenerator(ArrayList.class));
    }

    @Test
    void aModulesDefaultWidgetPositionBelongsToTheRegisteringNamespace() {
        DashboardWidgetLayout layout = new DashboardWidgetLayout(new ModuleCode("UT", "uiTest", null, true, null), "history", 1, 2);
        DashboardWidgetLayout.registerLayout(NS, layout);
        try {
            // the component of the dashboard.layout setting: id,column,row
            assertEquals("com.pelsavio.ds.uitest:history,1,2", layout.toString());
            // A core layout's ID carries no prefix.
            assertEquals("core,0,0", new DashboardWidgetLayout(CoreNamespace.CNS, "core", 0, 0).toString());
        } finally {
            DashboardWidgetLayout.deregisterAllLayouts(NS);
        }
    }
}
