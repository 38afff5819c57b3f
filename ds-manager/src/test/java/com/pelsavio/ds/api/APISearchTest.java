/*
 * Creates its own PostgreSQL database once, builds only the IPList schema there, saves five lists
 * in one committed transaction and keeps their generated IDs. The tests then call IPListAPI
 * directly, passing a proxy HttpServletRequest whose only content is the caller's UserContext as
 * an attribute. The setup fills ids before any test runs, and neither test writes, so the tests
 * see the same five rows in any order. After all tests, tenant T0's persistence is shut down.
 */
package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dranotix.manager.core.db.IPList;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.api.base.iplist.impl.IPListAPI;
import com.pelsavio.ds.api.base.iplist.objects.IPLists;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A search of the /api (here the IP lists of IPListAPI) runs the filter's criteria as one query:
 * string tests with or without wildcards, maxItems, and paging below an ID, which comes back in ID
 * order with the IDs nearest the given one.
 */
class APISearchTest {

    /**
     * The database is dropped and created again on every run, so rows from an earlier run never
     * remain; the name is concatenated into SQL and must stay a plain identifier.
     */
    private static final String DB = "ds_test_g2_api";
    private static UserContext user;
    /**
     * ids[i] holds the generated ID of names[i]; the paging checks use ids[4] (epsilon) and ids[3]
     * (delta) as bounds.
     */
    private static final int[] ids = new int[5];

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // Connects to the postgres maintenance database, since PostgreSQL cannot drop a database
        // from a connection to that same database.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        Globals.init(settings);
        SystemContext context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { IPList.class };
        // Only the IPList class is passed, so the schema holds just the table this test searches.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
        String[] names = { "alpha", "beta", "gamma", "delta", "epsilon" };
        // Each list gets items 10.0.0.<i>; its ID is read after save, and the rows are committed
        // before any test reads them.
        try (TNTransaction t = context.beginTransaction()) {
            for (int i = 0; i < names.length; i++) {
                IPList list = new IPList();
                list.setName(names[i]);
                list.setItems("10.0.0." + i);
                list.save(t);
                ids[i] = list.getIPListID();
            }
            t.commit();
        }
        user = new UserContext(TenantInfo.getT0(), RoleInfo.NO_ROLE, UserInfo.NO_USER, Locale.US, "", "", null, TimeZone.getDefault(), 24);
    }

    @AfterAll
    static void shutdown() {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * A fresh attribute map is built for each call, so attributes one API call sets never reach
     * the next; every method other than getAttribute and setAttribute returns null.
     */
    private static HttpServletRequest request() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("com.pelsavio.ds.api.UserContext", user);
        return (HttpServletRequest) Proxy.newProxyInstance(APISearchTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        default:
                            return null;
                    }
                });
    }

    /**
     * Keeps the returned order, so assertArrayEquals checks the order as well as the names.
     */
    private static String[] names(IPLists lists) {
        return lists.list().stream().map(l -> l.getName()).toArray(String[]::new);
    }

    /**
     * A null test or wildcards argument leaves that setting unset, so the API applies its default.
     */
    private static SearchCriteria name(SearchCriteria.StringTest test, String value, Boolean wildcards) {
        return new SearchCriteria().withFieldName("name").withStringTest(test).withStringValue(value).withStringWildcards(wildcards);
    }

    @Test
    void searchesRunTheFilterAsOneQueryInIdOrder() throws Exception {
        IPListAPI api = new IPListAPI();

        // With no filter, all five lists come back in ID order, which here is insertion order.
        assertArrayEquals(new String[] { "alpha", "beta", "gamma", "delta", "epsilon" }, names(api.listIPLists(request())));
        // wildcards by default
        assertArrayEquals(new String[] { "alpha", "beta", "gamma", "delta" },
                names(api.searchIPLists(request(), new SearchFilter().withSearchCriteria(name(null, "%a", null)))));
        // "%a" matches the names ending in "a" (alpha, beta, gamma, delta); NOT_EQUAL inverts the
        // match and leaves only epsilon.
        assertArrayEquals(new String[] { "epsilon" },
                names(api.searchIPLists(request(), new SearchFilter().withSearchCriteria(name(SearchCriteria.StringTest.NOT_EQUAL, "%a", true)))));
        // without wildcards "%" is a plain character
        assertEquals(0, api.searchIPLists(request(), new SearchFilter().withSearchCriteria(name(null, "%a", false))).size());
        // With wildcards off, EQUAL is an exact match, so only gamma is found.
        assertArrayEquals(new String[] { "gamma" },
                names(api.searchIPLists(request(), new SearchFilter().withSearchCriteria(name(SearchCriteria.StringTest.EQUAL, "gamma", false)))));

        // a page of two, and the two below the last ID, still in ID order
        assertArrayEquals(new String[] { "alpha", "beta" }, names(api.searchIPLists(request(), new SearchFilter().withMaxItems(2))));
        // IDs below ids[4] match alpha to delta; maxItems 2 keeps the two nearest the bound, gamma
        // and delta, and these still come back in ascending ID order.
        SearchFilter below = new SearchFilter().withMaxItems(2)
                .withSearchCriteria(new SearchCriteria().withIDTest(SearchCriteria.IDTest.LESS_THAN).withIDValue(ids[4]));
        assertArrayEquals(new String[] { "gamma", "delta" }, names(api.searchIPLists(request(), below)));
        // The criteria are combined: IDs from ids[3] give delta and epsilon, and the name test
        // then drops epsilon, leaving delta.
        SearchFilter from = new SearchFilter()
                .withSearchCriteria(new SearchCriteria().withIDTest(SearchCriteria.IDTest.GREATER_THAN_OR_EQUAL).withIDValue(ids[3]))
                .withSearchCriteria(name(null, "%a", null));
        assertArrayEquals(new String[] { "delta" }, names(api.searchIPLists(request(), from)));
    }

    @Test
    void criteriaThatNameNoFieldOrLackTheirValueAreBadRequests() {
        IPListAPI api = new IPListAPI();
        // Refused in turn: a criterion on the field "items", a name criterion without a value, and
        // an ID test without an ID value.
        assertThrows(BadRequestException.class, () -> api.searchIPLists(request(),
                new SearchFilter().withSearchCriteria(new SearchCriteria().withFieldName("items").withStringValue("x"))));
        assertThrows(BadRequestException.class, () -> api.searchIPLists(request(),
                new SearchFilter().withSearchCriteria(new SearchCriteria().withFieldName("name"))));
        assertThrows(BadRequestException.class, () -> api.searchIPLists(request(),
                new SearchFilter().withSearchCriteria(new SearchCriteria().withIDTest(SearchCriteria.IDTest.EQUAL))));
        // A maxItems of 0 is refused as well, not taken as an empty page.
        assertThrows(BadRequestException.class, () -> api.searchIPLists(request(), new SearchFilter().withMaxItems(0)));
    }
}
