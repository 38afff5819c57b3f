/*
 * Checks the ui1 helpers from the outside: HTML and JavaScript-literal encoding, the HTML a
 * Datatable2Tag renders from a grouped and sorted list, its CSV export, and the links in a
 * TreeviewItem tree. Each test builds its own inputs and shares no state with the others. In the
 * table test the list is grouped through Grouping2 first, the grouping and sorting are set on the
 * tag, and the column definitions reach the tag only as the argument of render or exportCsv.
 */
package com.dranotix.ui1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.ui1.encoding.EncodingUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Encoding and the data table's HTML.
 */
class Ui1RenderingTest {

    /**
     * Row bean for the table tests; the expected HTML and CSV show getName, getAlertIcon and getID
     * being read through the column properties "name" and "alertIcon" and the "[ID]" placeholder.
     */
    public static class Item {
        private final int id;
        private final String name;
        private final String alertIcon;

        Item(int id, String name, String alertIcon) {
            this.id = id;
            this.name = name;
            this.alertIcon = alertIcon;
        }

        public int getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAlertIcon() {
            return alertIcon;
        }
    }

    @Test
    void encodingRoundTrips() {
        // All five characters are escaped, the apostrophe as the numeric reference &#39; rather
        // than a named entity.
        assertEquals("&lt;b&gt;&amp;&quot;&#39;", EncodingUtilities.encodeHTML("<b>&\"'"));
        // The result is wrapped in single quotes, with the apostrophe, double quotes, < and >
        // written as \x hex escapes and the newline as \n, so the literal holds no raw </script>.
        String js = EncodingUtilities.encodeJavascriptSingleQuoteLiteral("it's </script>\n\"x\"");
        assertEquals("'it\\x27s \\x3C/script\\x3E\\n\\x22x\\x22'", js);
        // Unescaping the quoted literal gives back the exact input, quotes and newline included.
        assertEquals("it's </script>\n\"x\"", EncodingUtilities.unescapeJavascript(js));
        // A null input yields the empty string rather than an exception.
        assertEquals("", EncodingUtilities.encodeHTML(null));
    }

    @Test
    void tableShowsGroupsSortAndRows() {
        // The name "b<1>" carries markup so that the cell check further down can see it escaped.
        List<Item> list = new ArrayList<>(Arrays.asList(new Item(1, "b<1>", "on.svg"), new Item(2, "a", "off.svg"), new Item(3, "c", "on.svg")));
        BooleanGroupProvider provider = new BooleanGroupProvider("Alert", "On", "Off");
        // Each row registers its icon as true when it is on.svg and false otherwise, so on.svg is
        // added twice, once for each of items 1 and 3.
        for (Item i : list) {
            provider.addIconToTextMap(i.getAlertIcon(), "on.svg".equals(i.getAlertIcon()));
        }
        Grouping2 grouping = new Grouping2();
        grouping.setColumnName("alertIcon");
        grouping.setGroupProvider(provider);
        // Grouping by alertIcon puts items 1 and 3 under "On" and item 2 under "Off".
        grouping.group(list);
        // With an ascending sort on name, the header shows &#9650; and its click handler asks for
        // the reverse order, false.
        Sorting2<Item> sorting = new Sorting2<>();
        sorting.setColumnName("name");
        sorting.setAsc(true);

        Datatable2Column name = new Datatable2Column();
        name.setProperty("name");
        name.setText("Name");
        Datatable2Column icon = new Datatable2Column();
        icon.setProperty("alertIcon");
        icon.setType("icon");
        icon.setSortable(false);

        // No table ID is set, so the expected markup uses mainTable as the prefix of the hidden
        // field and of the sort call.
        Datatable2Tag table = new Datatable2Tag();
        table.setList(list);
        table.setGrouping(grouping);
        table.setSorting(sorting);
        table.setOndblclick("doOpen([ID]);");
        String html = table.render(Arrays.asList(name, icon));

        assertTrue(html.contains("id=\"mainTable_groupByColumnName\" name=\"mainTable_groupByColumnName\" value=\"alertIcon\""));
        assertTrue(html.contains("onclick=\"ui1TableSort('mainTable','name',false);\""), html);
        assertTrue(html.contains("Name &#9650;"));
        // "Alert: Off" comes before "Alert: On", with the icon in the header
        assertTrue(html.indexOf("Alert: Off") < html.indexOf("Alert: On"));
        // The On group holds two rows, items 1 and 3, hence the count (2), with its 16 by 16 icon
        // before the label.
        assertTrue(html.contains("<img src=\"on.svg\" width=\"16\" height=\"16\" alt=\"\" /> Alert: On <span class=\"ui1_group_count\">(2)</span>"), html);
        assertTrue(html.contains("<td>b&lt;1&gt;</td>"));
        // "[ID]" is replaced per row, so row 3 gets doOpen(3).
        assertTrue(html.contains("ondblclick=\"doOpen(3);\""));
    }

    @Test
    void tableExportsItsRowsAsCsv() throws Exception {
        // "a, b" holds a comma and must come out quoted; "=sum" starts with "=" and is expected
        // with a leading apostrophe so a spreadsheet does not read it as a formula.
        List<Item> list = Arrays.asList(new Item(1, "a, b", "on.svg"), new Item(2, "=sum", "off.svg"));
        Datatable2Column name = new Datatable2Column();
        name.setProperty("name");
        name.setText("Name");
        Datatable2Tag table = new Datatable2Tag();
        table.setList(list);
        java.io.StringWriter out = new java.io.StringWriter();
        // With one column the output is the header "Name" and then one line per row, each ended by
        // \n.
        table.exportCsv(new com.pelsavio.ds.utils.io.CsvWriter(out), Arrays.asList(name));
        assertEquals("Name\n\"a, b\"\n'=sum\n", out.toString());
    }

    @Test
    void treeItemsKnowTheirFamily() {
        TreeviewItem root = new TreeviewItem();
        root.setHiddenRoot(true);
        TreeviewItem a = new TreeviewItem();
        a.setId("a");
        TreeviewItem b = new TreeviewItem();
        b.setId("b");
        root.addChild(a);
        a.addChild(b);
        // getAll counts the hidden root as well (root, a, b gives 3), while getAllDescendants
        // leaves the root out (a and b gives 2); find also reaches the grandchild b through a.
        assertEquals(3, root.getAll().size());
        assertEquals(2, root.getAllDescendants().getItems().size());
        assertEquals(a, b.getParent());
        assertEquals(b, root.find("b"));
    }
}
