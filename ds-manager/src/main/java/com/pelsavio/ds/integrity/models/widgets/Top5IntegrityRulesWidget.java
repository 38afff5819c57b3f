package com.pelsavio.ds.integrity.models.widgets;

import com.pelsavio.ds.integrity.util.CounterIntegrityRule;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;
import com.pelsavio.ds.integrity.util.IntegrityOptionsFilter;

public class Top5IntegrityRulesWidget extends BaseCounterIntegrityRuleWidget {
   
   /**
    * Loads the top five rules with default integrity options. The link then searches summaryReason
    * for an exact match on each rule's link text.
    */
   @Override
   protected void onLoad() throws Exception {

      // Get the top five rules for this widget
      counterIntegrityRules = IntegrityCounterUtilities.getCounterIntegrityRules(getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), new IntegrityOptionsFilter(), rm.getLocale(), getConnection());

      // Show the rule label in the dashboard instead of just showing the summary reason.
      for(CounterIntegrityRule counterRule : counterIntegrityRules) {
         // The link text is the localized rule label, a space, then the rule text.
         counterRule.setLinkText(rm.getString("all.integrityEvent.integrityRule") + " " + counterRule.getText());
      }
      
      // Add link
      setScreenPath(screenPathForHostFilter("IntegrityEvents", "from=" + from.getTime() + "&to=" + to.getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]"));
   }
   
}
