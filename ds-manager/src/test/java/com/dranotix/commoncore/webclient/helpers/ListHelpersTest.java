/*
 * Exercises the list helpers against a small in-memory table of hosts, so every expected result
 * can be traced by hand from the five rows. Search2 is checked alone, both as a memory match and
 * as the Where clause it builds for the database. AdvancedSearch2 is fed request parameters and
 * then split: bars with a database column end up in getWhere(), and the rest stay for filter() on
 * the list. Helpers2 runs the request through processRequest, then preSelect before the query and
 * postSelect after it. When sorting is done in memory, postSelect also does grouping and paging,
 * and it changes the list in place.
 */
package com.dranotix.commoncore.webclient.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The list screens' search, sorting, grouping and paging, as Helpers2 runs them around a select.
 */
class ListHelpersTest {

    /**
     * Plain row type for the in-memory lists; the test expects the column name summaryStatus to be
     * read through getSummaryStatus, as the filter results below show.
     */
    public static class Row {
        private final Integer id;
        private final String name;
        private final String status;

        Row(Integer id, String name, String status) {
            this.id = id;
            this.name = name;
            this.status = status;
        }

        public Integer getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSummaryStatus() {
            return status;
        }
    }

    /**
     * Returns a new modifiable list on each call because filter and postSelect remove and reorder
     * elements in place, which the fixed-size list from Arrays.asList would not allow; statuses
     * are Online for 1 and 3, Offline for 2 and 5, Warning for 4.
     */
    private static List<Row> rows() {
        return new ArrayList<>(Arrays.asList(new Row(1, "web01", "Online"), new Row(2, "db01", "Offline"), new Row(3, "web02", "Online"),
                new Row(4, "mail", "Warning"), new Row(5, "web03", "Offline")));
    }

    @Test
    void searchTypesMatchWithoutCaseAndWithWildcards() {
        // LIKE is a case-insensitive contains match, so WEB finds web01; NOT LIKE is its negation.
        assertTrue(Search2.isValueIncluded("LIKE", "WEB", "web01", false));
        assertFalse(Search2.isValueIncluded("NOT LIKE", "web", "web01", false));
        // A star works as a wildcard for EQUAL only while the fourth argument is false; set to
        // true, the same query no longer matches.
        assertTrue(Search2.isValueIncluded("EQUAL", "web*", "web01", false));
        assertFalse(Search2.isValueIncluded("EQUAL", "web*", "web01", true));
        // The IN list is split at commas and trimmed, and each item is compared without case, so
        // "mail, db01" holds DB01.
        assertTrue(Search2.isValueIncluded("IN", "mail, db01", "DB01", false));
        assertTrue(Search2.isValueIncluded("NOT IN", "mail, db01", "web01", false));
    }

    @Test
    void databaseSearchEscapesLikeCharactersAndFindsNullsForNotSearches() {
        // Percent and underscore in the query are escaped with a backslash, then the value is
        // wrapped in percent signs for a contains match: 50%_a becomes %50\%\_a% with the escape
        // flag set.
        Where like = Search2.buildWhere("hosts", "Name", Types.VARCHAR, "LIKE", "50%_a", false);
        assertEquals(Where.LIKE_CASE_INSENSITIVE, like.getOperator());
        assertEquals("%50\\%\\_a%", like.getValue());
        assertTrue(like.hasEscape());

        // NOT EQUAL is built as an OR with IS NULL, so rows whose column is null still count as
        // not equal to x.
        Where notEqual = Search2.buildWhere("hosts", "Name", Types.VARCHAR, "NOT EQUAL", "x", false);
        assertEquals(Where.OR, notEqual.getConnector());
        assertEquals(Where.NOT_EQUAL_CASE_INSENSITIVE, notEqual.getWhere1().getOperator());
        assertEquals(Where.IS_NULL, notEqual.getWhere2().getOperator());

        // For an INTEGER column the IN text is parsed into numbers, and the uneven spacing in "1,
        // 2,3" still yields 1, 2, 3.
        Where in = Search2.buildWhere("hosts", "HostID", Types.INTEGER, "IN", "1, 2,3", false);
        assertEquals(Where.IN, in.getOperator());
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(in.getValues()));

        // not a number: the search falls back to memory
        assertNull(Search2.buildWhere("hosts", "HostID", Types.INTEGER, "EQUAL", "abc", false));
    }

    @Test
    void advancedSearchReadsBarsAndSurvivesStoreAndConfigure() {
        AdvancedSearch2<Row> search = new AdvancedSearch2<>();
        // The name column has a database mapping; summaryStatus has none, so that bar can only run
        // in memory.
        search.addSearchColumnMap("name", "hosts", "Name", Types.VARCHAR);
        search.addSearchColumnMap("summaryStatus");
        search.setNumberOfAdvancedSearchBars(2);
        // Each bar's fields carry the suffix _0 or _1; the plus in NOT+EQUAL is read as a space,
        // which is why NOT EQUAL comes back after the store round trip.
        ParametersImpl request = new ParametersImpl(
                "searchOpen=true&searchActive_0=true&searchColumn_0=name&searchType_0=LIKE&searchQuery_0=web"
                        + "&searchActive_1=true&searchColumn_1=summaryStatus&searchType_1=NOT+EQUAL&searchQuery_1=offline");
        assertTrue(search.processRequest(request));
        assertTrue(search.isOpen());
        assertEquals(2, search.getActiveSearchCriterias().size());
        // the name bar is searched by the database, the status bar in memory
        assertEquals(Where.LIKE_CASE_INSENSITIVE, search.getWhere().getOperator());
        assertTrue(search.isObjectSearchType());

        // in memory only the status bar applies (the database did the name bar)
        List<Row> list = rows();
        // Only the status bar runs here: Offline rows 2 and 5 are dropped and 1, 3, 4 remain; row
        // 4 (mail) staying shows the name bar is not applied again.
        search.filter(list);
        assertEquals(Arrays.asList(1, 3, 4), ids(list));

        // storeConfig writes the bars under the name set just before; the parameters go through
        // toString and are parsed again, and the second search gets the same column maps and bar
        // count before configure reads them.
        ParametersImpl stored = new ParametersImpl();
        search.setName("mine");
        search.storeConfig(stored);
        AdvancedSearch2<Row> again = new AdvancedSearch2<>();
        again.addSearchColumnMap("name", "hosts", "Name", Types.VARCHAR);
        again.addSearchColumnMap("summaryStatus");
        again.setNumberOfAdvancedSearchBars(2);
        again.configure("mine", true, new ParametersImpl(stored.toString()));
        assertEquals("offline", again.getSearchCriterias()[1].getSearchQueryValue());
        assertEquals("NOT EQUAL", again.getSearchCriterias()[1].getSearchTypeValue());
        // After configure, an empty request is expected to return false, where the filled request
        // above returned true.
        assertFalse(again.processRequest(new ParametersImpl("")));
    }

    @Test
    void converterWorksOnTheCurrentCriterion() {
        AdvancedSearch2<Row> search = new AdvancedSearch2<>();
        search.setNumberOfAdvancedSearchBars(2);
        // No column is mapped here, so both bars start out as memory searches on summaryStatus.
        search.processRequest(new ParametersImpl("searchActive_0=true&searchColumn_0=summaryStatus&searchQuery_0=on"
                + "&searchActive_1=true&searchColumn_1=summaryStatus&searchQuery_1=line"));
        List<String> seen = new ArrayList<>();
        // The callback runs once per active bar in order; getQuery and setCustomWhere act on
        // whichever bar is current, so each bar gets its own Where.
        search.forEachActiveCriterion(() -> {
            seen.add(search.getQuery());
            search.setCustomWhere(new Where("hosts", "HostID", Where.IS_NOT_NULL));
        });
        assertEquals(Arrays.asList("on", "line"), seen);
        // With every bar given a custom Where, no memory search is left, and the two Where clauses
        // are joined by AND.
        assertFalse(search.isObjectSearchType());
        assertEquals(Where.AND, search.getWhere().getConnector());
    }

    @Test
    void databaseSortAndPageGoIntoTheCriteria() {
        Sorting2<Row> sorting = new Sorting2<>();
        sorting.addDefaultSortColumnMap("name", "hosts", "Name", Types.VARCHAR);
        Paging2 paging = new Paging2();
        // Sort parameters carry the table prefix mainTable, while paging_offset does not; the 10
        // passed here is the page size that later shows up as the limit.
        Helpers2.processRequest(new ParametersImpl("mainTable_sortAsc=false&paging_offset=10"), sorting, paging, null, new Grouping2(),
                "mainTable", "name", true, 10, "", "");
        // The request asks for descending order against an ascending default, so the sorting
        // counts as changed.
        assertTrue(sorting.isChanged());
        assertFalse(sorting.isAsc());
        Criteria crit = new Criteria();
        Helpers2.preSelect(crit, sorting, paging, null, new Grouping2());
        assertTrue(crit.isUsingLimitAndOffset());
        // a new sort order starts again from the first page
        assertEquals(0, crit.getOffset());
        assertEquals(10, crit.getLimit());
        // The sort column has a database mapping, so the order goes into the criteria instead of
        // being done in memory.
        assertTrue(crit.getOrderBy() != null);
    }

    @Test
    void memorySortGroupAndPageByGroups() {
        Sorting2<Row> sorting = new Sorting2<>();
        // A comparator instead of a database column makes this sort a memory sort.
        sorting.addDefaultSortColumnMap("name", (a, b) -> a.getName().compareTo(b.getName()));
        Grouping2 grouping = new Grouping2();
        Paging2 paging = new Paging2();
        // Page size 2 together with grouping by summaryStatus makes a page hold two groups, not
        // two rows.
        Helpers2.processRequest(new ParametersImpl("mainTable_groupByColumnName=summaryStatus"), sorting, paging, null, grouping, "mainTable",
                "name", true, 2, "", "");
        assertTrue(grouping.isChanged());
        grouping.setAbsoluteOrder(Arrays.asList("Warning"));
        Criteria crit = new Criteria();
        Helpers2.preSelect(crit, sorting, paging, null, grouping);
        // A memory sort needs the whole result, so preSelect sets no limit or offset.
        assertFalse(crit.isUsingLimitAndOffset());

        List<Row> list = rows();
        // Groups are Warning (4), Offline (2, 5) and Online (1, 3), so the total is 3; the first
        // page holds Warning, then Offline, with db01 before web03 by name.
        Helpers2.postSelect(list, crit, sorting, paging, null, grouping, null);
        // Warning first (absolute order), then Offline; two groups per page; rows sorted by name
        assertEquals(3, paging.getTotal());
        assertEquals(Arrays.asList(4, 2, 5), ids(list));
        assertEquals("Warning", grouping.getGroups().get(0).getName());
        // The next page starts at group offset 2; on the first page there is no back action.
        assertEquals("pagingSetOffset(2);post('','');", paging.getOnnext());
        assertEquals("", paging.getOnback());
    }

    @Test
    void pagingStaysInsideTheTotal() {
        Paging2 paging = new Paging2();
        paging.setPageSize(20);
        // The offset is set before the total, yet reading it back after setTotal shows it pulled
        // inside the range.
        paging.setOffset(60);
        paging.setTotal(45);
        // With 45 items and 20 per page the last page starts at 40, so offset 60 becomes 40; from
        // is 1-based (41), to stops at the total (45), and there is no next page.
        assertEquals(40, paging.getOffset());
        assertEquals(41, paging.getFrom());
        assertEquals(45, paging.getTo());
        assertEquals("", paging.getOnnext());
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            list.add(i);
        }
        // page cuts the list down to the current page, items 40 through 44.
        paging.page(list);
        assertEquals(5, list.size());
        assertEquals(Integer.valueOf(40), list.get(0));
    }

    /**
     * Keeps list order so that assertions check both membership and ordering.
     */
    private static List<Integer> ids(List<Row> list) {
        List<Integer> ids = new ArrayList<>();
        for (Row r : list) {
            ids.add(r.getID());
        }
        return ids;
    }
}
