package com.dranotix.manager.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ui.MenuItem;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The menu tree the console shows: an item that opens a screen runs linkTo with its path (the
 * menu screen opens the first such item on load), quotes in a path cannot break the script, and
 * a disabled item opens nothing.
 */
class MenuFactoryTest {

    @Test
    void itemsLinkToTheirScreens() {
        MenuItem root = MenuItem.named("root", null, "Computers", null, new ScreenPath(CoreNamespace.CNS, "Hosts", "all=true"));
        root.addChild(MenuItem.named("hg_5", 5, "It's mine", null, new ScreenPath(CoreNamespace.CNS, "Hosts", "hostGroupID=5&q=it's")));
        root.addChild(MenuItem.named("folder", null, "Folder", null, null));
        root.addChild(MenuItem.named("off", null, "Off", null, new ScreenPath(CoreNamespace.CNS, "Hosts", "")).setDisabled(true));

        TreeviewItem tree = MenuFactory.convert(root, Locale.ENGLISH);
        assertEquals("linkTo('Hosts.screen?all=true');", tree.getOnclick());
        TreeviewItem group = tree.find("hg_5");
        assertEquals(Integer.valueOf(5), group.getObjectID());
        assertEquals("linkTo('Hosts.screen?hostGroupID=5&q=it\\'s');", group.getOnclick());
        assertNull(tree.find("folder").getOnclick());
        assertNull(tree.find("off").getOnclick());
        assertTrue(tree.find("off").isTextDisabled());

        assertEquals("navigateTo('Hosts.screen?all=true');",
                MenuFactory.getNavigateTo(new ScreenPath(CoreNamespace.CNS, "Hosts", "all=true"), null));
    }
}
