/*
 * Lets a module add and remove menu content under the platform's namespace. Top navigation levels
 * and handlers for several menu groups go to MenuFactory, and a visibility condition for the
 * actions tab goes to ActionsMenuLevel. MenuFactory takes the item first and the namespace second,
 * the reverse of the other registries. Most handler kinds can be removed one by one or all at once
 * through deregisterAll, but top navigation levels can be removed only through
 * deregisterModuleTopNavBarMenuLevels.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.util.MenuFactory;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.ActionsMenuLevel;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

public class MenuManager extends AbstractManager {

    /**
     * Protected, so subclasses can construct it as well as classes in this package.
     */
    protected MenuManager(Platform platform) {
        super(platform);
    }

    /**
     * Removal takes the level again, with the namespace. deregisterAll makes no call for these
     * levels, so a module has to remove each level it added itself.
     */
    public void registerModuleTopNavBarMenuLevels(MenuLevel moduleTopNavBarMenuLevel) {
    	MenuFactory.addTopNavBarMenuLevel(moduleTopNavBarMenuLevel, platform.getNamespace());
    }
    
    public void deregisterModuleTopNavBarMenuLevels(MenuLevel moduleTopNavBarMenuLevel) {
    	MenuFactory.removeTopNavBarMenuLevel(moduleTopNavBarMenuLevel, platform.getNamespace());
    }
    
    /**
     * General, module, common-rules, common-lists and common-other handlers each have a paired add
     * and remove call below, plus a bulk removal in deregisterAll.
     */
    public void registerMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addMenuHandler(module, platform.getNamespace());
    }
    
    public void deregisterMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.removeMenuHandler(module, platform.getNamespace());
    }
    
    public void registerModuleMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addModuleMenuHandler(module, platform.getNamespace());
    }
    
    public void deregisterModuleMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.removeModuleMenuHandler(module, platform.getNamespace());
    }
    
    public void registerCommonRulesMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addCommonRulesMenuHandler(module, platform.getNamespace());
    }
    
    public void deregisterCommonRulesMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.removeCommonRulesMenuHandler(module, platform.getNamespace());
    }

    public void registerCommonListsMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addCommonListsMenuHandler(module, platform.getNamespace());
    }
    
    public void deregisterCommonListsMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.removeCommonListsMenuHandler(module, platform.getNamespace());
    }

    public void registerCommonOtherMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addCommonOtherMenuHandler(module, platform.getNamespace());
    }
    
    public void deregisterCommonOtherMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.removeCommonOtherMenuHandler(module, platform.getNamespace());
    }
    
    /**
     * Events handlers have no single-handler removal here; they are removed only by
     * removeAllEventsMenuHandlers in deregisterAll.
     */
    public void registerEventsMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addEventsMenuHandler(module, platform.getNamespace());
    }
    
    public void deregisterAdministrationMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.removeAdministrationMenuHandler(module, platform.getNamespace());
    }
    
    /**
     * Forwards to addAdministrationMenuHandlers, whose name is plural even though it is given one
     * handler. The handler is removed singly above or all at once in deregisterAll.
     */
    public void registerAdministrationMenuHandler(AbstractMenuHandler module) {
    	MenuFactory.addAdministrationMenuHandlers(module, platform.getNamespace());
    }
    
    /**
     * There is no call to remove one tester. ActionsMenuLevel.deregisterVisibilityCondition in
     * deregisterAll takes only the namespace.
     */
    public void registerActionsTabVisibilityCondition(AbstractVisibilityTester visibilityTester) {
        ActionsMenuLevel.registerVisibilityCondition(platform.getNamespace(), visibilityTester);
    }
    
    @Override
	public void deregisterAll() {
    	MenuFactory.removeAllMenuHandlers(platform.getNamespace());
    	MenuFactory.removeAllModuleMenuHandlers(platform.getNamespace());
    	MenuFactory.removeAllCommonRulesMenuHandlers(platform.getNamespace());
    	MenuFactory.removeAllCommonListsMenuHandlers(platform.getNamespace());
    	MenuFactory.removeAllCommonOtherMenuHandlers(platform.getNamespace());
    	MenuFactory.removeAllEventsMenuHandlers(platform.getNamespace());
    	MenuFactory.removeAllAdministrationMenuHandlers(platform.getNamespace());
		ActionsMenuLevel.deregisterVisibilityCondition(platform.getNamespace());
	}
}
