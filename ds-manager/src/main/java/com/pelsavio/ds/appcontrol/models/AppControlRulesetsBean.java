/*
 * Backs the list screen of application-control rulesets, excluding global-hash rulesets from every
 * query it runs. preProcessRequest rejects users without the ruleset view right. setupHelpers sets
 * the searchable columns, the number of advanced search bars, the column comparators and the
 * grouping locale. processCommands handles DELETE by passing the selected IDs to a single delete
 * command and turning each kind of failure into a screen message. doSelect narrows the criteria it
 * receives, and populateSummaryFields fills display fields on the loaded list. The search,
 * sorting, paging and grouping helpers are created once per bean and handed out by getters.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.DBCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.RulesetDeleteCommand;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class AppControlRulesetsBean extends DBCollectionModelBean<AppControlRuleset> implements IMultiColumnSearch<AppControlRuleset> {

    public static final String SCREEN_SETTING_KEY = "appControlRulesets.";
  
    private AdvancedSearch2<AppControlRuleset> search;
    private Sorting2<AppControlRuleset>        sorting;
    private Paging2                            paging;
    private Grouping2                          grouping;
    
    public AppControlRulesetsBean() {
        // The search helper is given this bean, which implements IMultiColumnSearch for rulesets.
        search = new AdvancedSearch2<AppControlRuleset>(this);
        sorting = new Sorting2<AppControlRuleset>();
        paging = new Paging2();
        grouping = new Grouping2();
    }

    protected void preProcessRequest() throws ModelException {
        // Throws a ModelException with the localized rights fallback text. This happens whenever
        // the caller lacks the ruleset view permission.
        if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_VIEW)) {
            throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        }
    }

    protected void setupHelpers() {
        // A missing license only sets a license-severity message. Setup carries on, so the helpers
        // are still configured.
        if (!isFeatureLicensed()) {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }
        // These three search columns match the "name", "description" and "summaryType" sort keys
        // registered by setSortingForAppControlRulesets.
        search.addSearchColumnMap("name");
        search.addSearchColumnMap("description");
        search.addSearchColumnMap("summaryType");
        // The bar count is read from a hidden system setting in the current context each time
        // setup runs.
        search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
        AppControlSortingDefinitions.setSortingForAppControlRulesets(sorting);
        grouping.setLocale(locale);
    }

    protected void processCommands() {
        if (isCommand("DELETE")) {
            try {
                // The command arguments are the selected ruleset IDs, and all of them go to one
                // RulesetDeleteCommand.
                Long[] ids = getArgumentsAsLongs();
                Command deleteCommand = new RulesetDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            } catch (AuthorizationException ex) {
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (ValidationException ex) {
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
            } catch (Exception e) {
                // A constraint violation becomes a warning with the ruleset-in-use text and is not
                // logged. Any other failure is logged and reported with the generic
                // unable-to-delete error.
                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                    setMessage(ScreenBean.Severity.WARNING, rm.getString("error.rulesetInUse"));
                } else {
                    log.error("Error unable to delete: ", e);
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        }
    }

    protected List<AppControlRuleset> doSelect(Criteria crit, TNSession session) throws SQLException {
        // The NOT_EQUAL condition on TYPE is ANDed onto the incoming criteria, so global-hash
        // rulesets stay hidden whatever the user searched for. This changes the caller's Criteria
        // object.
        crit.and(new Where(AppControlRuleset.TYPE, Where.NOT_EQUAL, AppControlRuleset.RULESET_TYPE_GLOBAL_HASH));
        return AppControlRulesetPeer.doSelect(crit, session);
    }

    protected void populateSummaryFields(TNSession session) throws SQLException {
        // The loaded list is passed to the peer, which fills summary fields using the same
        // session.
        AppControlRulesetPeer.populateSummaryFields(list, session);
    }

    protected SystemEventType getExportSystemEventType() {
        return null;
    }

    @Override
    protected Integer getID(AppControlRuleset obj) {
        return null;
    }

    @Override
    protected String getName(AppControlRuleset obj) {
        return obj.getName();
    }

    protected Class<AppControlRuleset> getObjectClass() {
        return AppControlRuleset.class;
    }

    public Sorting2<AppControlRuleset> getSorting() {
        return sorting;
    }

    @Override
    public AdvancedSearch2<AppControlRuleset> getSearch() {
        return search;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    public String getDefaultSortColumn() {
        return "fullName";
    }

    public boolean getDefaultSortAscending() {
        return true;
    }

    public String getDefaultGroupByColumn() {
        return "";
    }

    @Override
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    public boolean implementsASearchConverter() {
        return false;
    }

    /**
     * The license check uses the AC constant of the app-control plugin against the bean's context.
     */
    public boolean isFeatureLicensed() {
        return ManagerGlobals.isLicensed(AppControlPluginConstants.AC, context);
    }
    
}
