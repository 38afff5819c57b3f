/*
 * Backs the editor-only detection rules list, with search, sorting, paging and grouping whose
 * choices are kept as administrator settings. Every request first sets up those helpers and saves
 * changed state. It then runs at most one command: duplicate, delete, check out, cancel check out,
 * enable, disable, or applying or saving a named search. Each database command runs in its own
 * transaction that is rolled back in finally. The page of rules, joined with their detection
 * expressions and enriched with summary fields, is loaded last, so it already reflects the
 * command.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.db.DetectionRule;
import com.dranotix.manager.core.db.DetectionRulePeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.vs.VSUVersion;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.List;

public class DetectionRulesBean extends ScreenBean {

  /**
   * Filled only at the end of processRequest; it stays null if loading fails, because a
   * ModelException is thrown instead.
   */
  private List<DetectionRule> list = null;
  private AdvancedSearch2<DetectionRule> search = new AdvancedSearch2<DetectionRule>();
  private Sorting2<DetectionRule> sorting = new Sorting2<DetectionRule>();
  private Paging2 paging = new Paging2();
  private Grouping2 grouping = new Grouping2();
  public static final String SCREEN_SETTING_KEY = "detectionRules.";

  public DetectionRulesBean() {
  }

  @SuppressWarnings("unchecked")
  public boolean processRequest() throws ModelException {
    // Non-editors are rejected before any setting is read or written.
    if (isEditorMode()) {
      // editors may proceed
    } else {
      throw new ModelException("Editors only");
    }
    
    // setup search, sorting, paging, grouping
    search.addSearchColumnMap("name", "detectionrules", "Name", Types.VARCHAR);
    search.addSearchColumnMap("summaryExpressionName");
    search.addSearchColumnMap("version", "detectionrules", "Version", Types.VARCHAR);
    search.addSearchColumnMap("summaryIsEnabled");
    search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
    SortingDefinitions.setSortingForDetectionRules(sorting);
    grouping.setLocale(locale);    
    // The stored sort column, direction, group column and search are passed as the starting state.
    // Their fallbacks are "name", ascending, the page-size setting, no grouping and an empty
    // search.
    Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"), getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortAsc"), true), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "search"), ""));

    // save application state
    if (sorting.isChanged()) {
      setAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
      setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
    }
    if (grouping.isChanged()) {
      setAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
    }
    saveSearch(search, new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "search"));

    // Copies each selected rule in one transaction; a failure on any id discards all copies.
    if (isCommand("DUPLICATE")) {
      TNTransaction t = null;
      try {
        t = context.beginTransaction();
        Integer[] ids = getArgumentsAsIntegers();
        String selected = "";
        for (Integer id : ids) {
          DetectionRule detectionRule = DetectionRulePeer.retrieveByPK(id, t);
          // Each copy is marked new and given a unique name, a fresh GUID and version "0". Version
          // "0" means the copy passes the deletability check in the DELETE branch.
          detectionRule.setNew(true);
          detectionRule.setName(DetectionRulePeer.getUniqueName(detectionRule.getName(), t));
          detectionRule.setTBUID(new GUIDGenerator().toString());
          detectionRule.setVersion("0");
          detectionRule.save(t);
          // Builds a comma list of the new ids; copies 12 and 15 give "12,15" and the script
          // mainTableSelectItems([12,15]).
          if (selected.isEmpty()) {
          } else {
            selected = selected + ",";
          }
          selected = selected + detectionRule.getDetectionRuleID();
        }
        onloadCustom("mainTableSelectItems([" + selected + "])");
        context.commit(t);
      } catch (Exception e) {
        log.error("Error unable to create new item: ", e);
        setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
      } finally {
        // Being in finally, the rollback also runs on every error path, discarding partial work
        // made before commit.
        context.rollback(t);
      }
    } else if (isCommand("DELETE")) {
      TNTransaction t = null;
      try {
        t = context.beginTransaction();
        Integer[] ids = getArgumentsAsIntegers();
        
        Criteria crit = new Criteria();
        crit.where("DetectionRuleID", Where.IN, Types.INTEGER, ids);
        List<DetectionRule> detectionRules = DetectionRulePeer.doSelect(crit, t);
        
        // Host recommendations are removed for every selected rule before any version check. If
        // one rule fails the check, the exception leads to the rollback, which discards these
        // removals as well.
        HostRecoMemQuery.deleteHostRecommendationForDetectionRules(detectionRules, t);
        
        for (DetectionRule detectionRule : detectionRules) {
          // only rules without a released version can be deleted
          if (!((detectionRule.getVersion().length() <= 0) || ("0".equals(detectionRule.getVersion())))) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleNotAbleToDelete"));
          }
          detectionRule.delete(t);
        }
        // The detection engine is refreshed inside the same transaction, before commit.
        DetectionEngineFactory.refresh(true, VSUVersion.getCurrentVSUVersion(t), t);
        context.commit(t);
      } catch (Exception e) {
        // An integrity constraint violation is shown as the rule-in-use warning without logging;
        // other failures are logged and reported generically.
        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
          setMessage(ScreenBean.Severity.WARNING, rm.getString("error.detectionRuleInUse"));
        } else {
          log.error("Error unable to delete: ", e);
          setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
        }
      } finally {
        context.rollback(t);
      }
    } else if (isCommand("CHECKOUT")) {
      if (isEditorMode()) {
        TNTransaction t = null;
        try {
          t = context.beginTransaction();
          Integer[] ids = getArgumentsAsIntegers();
          Criteria crit = new Criteria();
          crit.where("DetectionRuleID", Where.IN, Types.INTEGER, ids);
          List<DetectionRule> detectionRules = DetectionRulePeer.doSelect(crit, t);
          // Summary fields are filled from all checked-out objects so the check-in flag can be
          // read. Only rules currently checked in are passed on, and the rest are skipped
          // silently.
          DetectionRulePeer.populateSummaryFields(detectionRules, locale, CheckedOutObjectPeer.doSelect(new Criteria(), t));
          List<DetectionRule> checkedInDetectionRules = new ArrayList<DetectionRule>();
          for (DetectionRule detectionRule : detectionRules) {
            if (detectionRule.isSummaryVersionControlCheckedIn()) {
              checkedInDetectionRules.add(detectionRule);
            }
          }
          SourceControlUtilities.checkOutOne(checkedInDetectionRules, t);
          context.commit(t);
        } catch (Exception e) {
          log.error("Error unable to check out: ", e);
          // The raw exception message is shown to the user as the error text.
          setMessage(ScreenBean.Severity.ERROR, e.getMessage());
        } finally {
          context.rollback(t);
        }
      }
    } else if (isCommand("CANCELCHECKOUT")) {
      if (isEditorMode()) {
        TNTransaction t = null;
        try {
          t = context.beginTransaction();
          Integer[] ids = getArgumentsAsIntegers();
          List<DetectionRule> detectionRules = DetectionRulePeer.doSelect(new Criteria().where("DetectionRuleID", Where.IN, Types.INTEGER, ids), t);
          // Mirrors CHECKOUT: only rules that are currently checked out have their checkout
          // cancelled.
          DetectionRulePeer.populateSummaryFields(detectionRules, locale, CheckedOutObjectPeer.doSelect(new Criteria(), t));
          List<DetectionRule> checkedOutDetectionRules = new ArrayList<DetectionRule>();
          for (DetectionRule detectionRule : detectionRules) {
            if (detectionRule.isSummaryVersionControlCheckedOut()) {
              checkedOutDetectionRules.add(detectionRule);
            }
          }
          SourceControlUtilities.cancelCheckOutOne(checkedOutDetectionRules, t);
          context.commit(t);
        } catch (Exception e) {
          log.error("Error unable to cancel out: ", e);
          setMessage(ScreenBean.Severity.ERROR, e.getMessage());
        } finally {
          context.rollback(t);
        }
      }
    } else if (isCommand("ENABLERULES") || isCommand("DISABLERULES")) {
      if (isEditorMode()) {
        TNTransaction t = null;
        try {
          Integer[] ids = getArgumentsAsIntegers();
          t = context.beginTransaction();
          Values values = new Values();
          // DISABLERULES writes Disabled=true and ENABLERULES writes false, in one bulk update
          // over all selected ids.
          Boolean val = isCommand("DISABLERULES") ? Boolean.TRUE : Boolean.FALSE;
          values.add("Disabled", Types.BOOLEAN, val);
          Where w = new Where("DetectionRuleID", Where.IN, Types.INTEGER, ids);
          DetectionRulePeer.doUpdate(values, w, t);
          // The engine refresh follows the update in the same transaction, as in DELETE.
          DetectionEngineFactory.refresh(true, VSUVersion.getCurrentVSUVersion(t), t);
          context.commit(t);
        } catch (Exception ex) {
          log.error("Error unable to enable or disable rules: ", ex);
          this.setMessage(Severity.ERROR, rm.getString("error.unableToEnableDisable"));
        } finally {
          context.rollback(t);
        }
      }
    } else if (isCommand("CHANGESEARCH")) {
      // Loads the named saved search into the search helper for the list query below.
      String name = getArgumentsAsString();
      applySearch(name, search, new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY));
    } else if (isCommand("SAVESEARCH" + SCREEN_SETTING_KEY)) {
      String name = getArgumentsAsString();
      saveSearch(name, search, new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY));
    }

    TNConnection con = null;
    try {
      con = context.beginConnection();
      Criteria crit = new Criteria();
      // The join lets the expression name column sort and filter alongside rule columns.
      crit.join(DetectionExpression.class);

      // preSelect shapes the criteria from the helpers before the query, and postSelect finishes
      // the list after it. This pairing keeps the helpers consistent with the rows returned.
      Helpers2.preSelect(crit, sorting, paging, search, grouping);
      list = DetectionRulePeer.doSelect(crit, con);
      DetectionRulePeer.populateSummaryFields(list, locale, CheckedOutObjectPeer.doSelect(new Criteria(), con));
      Helpers2.postSelect(list, crit, sorting, paging, search, grouping, context);
    } catch (Exception ex) {
      // Any load failure becomes a ModelException; the connection is still closed in finally.
      throw new ModelException("Error loading data", ex);
    } finally {
      context.close(con);
    }
    
    return true;
  }
  
  // getters
  public List<DetectionRule> getList() {
    return list;
  }

  public Sorting2<DetectionRule> getSorting() {
    return sorting;
  }

  public AdvancedSearch2<DetectionRule> getSearch() {
    return search;
  }

  public Paging2 getPaging() {
    return paging;
  }

  public Grouping2 getGrouping() {
    return grouping;
  }

  /**
   * Returns the same prefix used to build every setting key on this screen.
   */
  public String getSettingKey() {
    return SCREEN_SETTING_KEY;
  }
}
