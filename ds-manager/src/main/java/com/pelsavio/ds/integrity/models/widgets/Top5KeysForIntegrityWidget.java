/*
 * Dashboard widget that loads up to five integrity key counts for the widget's time, host and tag
 * filters. Each key links to the IntegrityEvents screen for the same time range, searched by exact
 * summaryKey match using the [LINKTEXT] token.
 */
package com.pelsavio.ds.integrity.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseKeyCountWidget;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;

public class Top5KeysForIntegrityWidget extends BaseKeyCountWidget {
      
   @Override
   protected void onLoad() throws Exception {

      // Get the top five keys for this widget
      keyCounts = IntegrityCounterUtilities.getCounterIntegrityKeys(getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), rm.getLocale(), getConnection());
      
      // Add link
      setScreenPath(screenPathForHostFilter("IntegrityEvents", "from=" + from.getTime() + "&to=" + to.getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryKey&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]"));
   }
   
}
