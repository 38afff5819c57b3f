/*
 * Abstract base for dashboard widgets that hold a list of counted integrity rules, which a
 * subclass fills and the getter returns.
 */
package com.pelsavio.ds.integrity.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.integrity.util.CounterIntegrityRule;

import java.util.List;

public abstract class BaseCounterIntegrityRuleWidget extends BaseDataLinkWidget {
   
   /**
    * Stays null until a subclass loads it.
    */
   protected List<CounterIntegrityRule> counterIntegrityRules = null;

   @SuppressWarnings("unused")
   public List<CounterIntegrityRule> getCounterIntegrityRules() {
      return counterIntegrityRules;
   }

}
