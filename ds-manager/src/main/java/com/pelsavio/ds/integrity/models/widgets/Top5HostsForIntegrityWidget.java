package com.pelsavio.ds.integrity.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;

public class Top5HostsForIntegrityWidget extends BaseHostCountWidget {

   /**
    * Loads at most five hosts for the widget's time, host and tag filters. Each host links to its
    * integrity events, and [HOSTID] is the placeholder for that host's ID.
    */
   @Override
   protected void onLoad() throws Exception {

      // Get the top five hosts for this widget
      hostCounts = IntegrityCounterUtilities.getCounterHostsIntegrity(getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), rm.getLocale(), getConnection());
      
      // Link to the integrity events of the host
      setScreenPath("IntegrityEvents", "from=" + from.getTime() + "&to=" + to.getTime() + "&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]");      
   }
   
}
