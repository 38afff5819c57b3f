/*
 * Registers how each sortable column of the integrity rule, integrity event and entity lists is
 * ordered, by adding one entry per column key to a Sorting2 instance. Most keys get a comparator,
 * most of which compare display strings ignoring case; the other keys are mapped to a table and
 * column name instead of a comparator. Entries added with addDefaultSortColumnMap mark the columns
 * used as the default sort.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.pelsavio.ds.events.api.eventattributes.IntegrityEventAttributes;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;

public class IntegritySortingDefinitions {

   public static void setSortingForIntegrityRules(Sorting2<IntegrityRule> sorting) {

      //this is the default sort for all of the object instances
      sorting.addDefaultSortColumnMap("fullName", (o1, o2) -> (o1.getFullName().compareToIgnoreCase(o2.getFullName())));
      // fullName and summaryDescription are the default columns for rules; every entry below is an
      // extra sortable column.
      sorting.addDefaultSortColumnMap("summaryDescription", (o1, o2) -> (o1.getSummaryDescription().compareToIgnoreCase(o2.getSummaryDescription())));


      //custom sorts
      sorting.addSortColumnMap("icon",(o1, o2) -> (o1.getSummaryIconTooltip().compareToIgnoreCase(o2.getSummaryIconTooltip())));
      sorting.addSortColumnMap("controlCheck",(o1, o2) -> (o1.getControlChecked().compareToIgnoreCase(o2.getControlChecked())));
      // Recommendation status order is delegated to IntegrityRule.compareRecommendation instead of
      // the icon's text.
      sorting.addSortColumnMap("summaryRecommendationStatusIcon",(o1, o2) -> (o1.compareRecommendation(o2)));
      sorting.addSortColumnMap("summaryVersionControlIcon",(o1, o2) -> (o1.getSummaryVersionControlIconTooltip().compareToIgnoreCase(o2.getSummaryVersionControlIconTooltip())));
      // Severity, tags, both issue dates, version and alert are mapped to columns of
      // IntegrityRule's table by name rather than to a comparator.
      sorting.addSortColumnMap("summarySeverityHTML", IntegrityRule.getSchemaTableStatic(), "Severity");
      sorting.addSortColumnMap("tags", IntegrityRule.getSchemaTableStatic(), "Tags");

      sorting.addSortColumnMap("summaryType",(o1,o2) -> {return o1.getSummaryType().compareToIgnoreCase(o2.getSummaryType());});
      sorting.addSortColumnMap("summaryIssued", IntegrityRule.getSchemaTableStatic(), "Issued");
      sorting.addSortColumnMap("summaryOriginallyIssued", IntegrityRule.getSchemaTableStatic(), "OriginalIssue");
      sorting.addSortColumnMap("version", IntegrityRule.getSchemaTableStatic(), "Version");
      sorting.addSortColumnMap("alertIcon", IntegrityRule.getSchemaTableStatic(), "Alert");
      sorting.addSortColumnMap("summaryRecommendable",(o1,o2) -> {return o1.getSummaryRecommendable().compareToIgnoreCase(o2.getSummaryRecommendable());});
      // Minimum agent versions are parsed into AgentVersion and ordered by its compareTo, because
      // plain text order would put "10.0" before "9.5".
      sorting.addSortColumnMap("summaryMinimumAgentVersion",(o1,o2) -> {
         AgentVersion v1 = new AgentVersion(o1.getSummaryMinimumAgentVersion());
         AgentVersion v2 = new AgentVersion(o2.getSummaryMinimumAgentVersion());
         return  v1.compareTo(v2);
      });

   }

   public static void setSortingForIntegrityEvents(Sorting2<IntegrityJSONEvent> sorting) {
      // Log date is the default column and, like Rank, is mapped to a column of the
      // integrityevents table along with the column type given by IntegrityEventAttributes.
      sorting.addDefaultSortColumnMap("summaryLogDate", "integrityevents", "LogDate",IntegrityEventAttributes.getType("LogDate"));
      // The remaining event columns compare their summary strings ignoring case.
      sorting.addSortColumnMap("summaryHostname",(o1,o2) -> o1.getSummaryHostname().compareToIgnoreCase(o2.getSummaryHostname()));
      sorting.addSortColumnMap("summaryReason",(o1,o2) -> o1.getSummaryReason().compareToIgnoreCase(o2.getSummaryReason()));
      sorting.addSortColumnMap("summaryChange",(o1,o2) -> o1.getSummaryChange().compareToIgnoreCase(o2.getSummaryChange()));
      sorting.addSortColumnMap("summaryRank", "integrityevents", "Rank",IntegrityEventAttributes.getType("Rank"));
      sorting.addSortColumnMap("summarySeverity",(o1,o2) -> o1.getSummarySeverity().compareToIgnoreCase(o2.getSummarySeverity()));
      sorting.addSortColumnMap("summaryType",(o1,o2) -> o1.getSummaryType().compareToIgnoreCase(o2.getSummaryType()));
      sorting.addSortColumnMap("summaryKey",(o1,o2) -> o1.getSummaryKey().compareToIgnoreCase(o2.getSummaryKey()));
      sorting.addSortColumnMap("summaryUser",(o1,o2) -> o1.getSummaryUser().compareToIgnoreCase(o2.getSummaryUser()));
      sorting.addSortColumnMap("summaryProcess",(o1,o2) -> o1.getSummaryProcess().compareToIgnoreCase(o2.getSummaryProcess()));
      // Tags are ordered by the text of their HTML form.
      sorting.addSortColumnMap("summaryTagsHTML",(o1,o2) -> o1.getTagsHTML().compareToIgnoreCase(o2.getTagsHTML()));
      sorting.addSortColumnMap("summaryOrigin",(o1,o2) -> o1.getSummaryOrigin().compareToIgnoreCase(o2.getSummaryOrigin()));
   }

   public static void setSortingForEntities(Sorting2<Entity> sorting) {
      // Type and key are mapped to the Entity table's Type and Keyy columns.
      sorting.addSortColumnMap("type", Entity.getSchemaTableStatic(), "Type");
      sorting.addSortColumnMap("key", Entity.getSchemaTableStatic(), "Keyy");
      // Fingerprint dates go through DateUtilities.nullSafeDateCompare, so entities without a
      // fingerprint date can still be ordered.
      sorting.addSortColumnMap("summaryFingerPrinted",(o1,o2) -> DateUtilities.nullSafeDateCompare(o1.getFingerPrinted(), o2.getFingerPrinted()));
      sorting.addSortColumnMap("summaryIMRuleName",(o1,o2) -> o1.getSummaryIMRuleName().compareToIgnoreCase(o2.getSummaryIMRuleName()));
   }
}
