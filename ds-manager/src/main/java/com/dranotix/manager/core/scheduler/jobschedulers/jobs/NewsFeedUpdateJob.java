package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads the news feed from the location the "newsFeedURL" property names: a JSON list of entries, each with
 * an ID, a title, a link, a date (milliseconds), whether it is critical and the deployment types it is meant
 * for. The entries the registered visibility checker lets through (all when none is registered, those for
 * "all" otherwise) are kept for the console (/rest/newsfeed).
 */
public class NewsFeedUpdateJob extends Job {

    public static final String NEWS_FEED_URL_PROPERTY = "newsFeedURL";

    /**
     * Decides which entries this deployment shows, from the deployment types an entry is meant for.
     */
    public interface NewsFeedEntryVisibilityChecker {
        boolean isVisible(Collection<String> deploymentTypes);
    }

    /**
     * One entry of the feed.
     */
    public static class NewsFeedEntry {
        private final long id;
        private final String title;
        private final String link;
        private final Date date;
        private final boolean critical;

        public NewsFeedEntry(long id, String title, String link, Date date, boolean critical) {
            this.id = id;
            this.title = title;
            this.link = link;
            this.date = date;
            this.critical = critical;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }

        public Date getDate() {
            return date;
        }

        public boolean isCritical() {
            return critical;
        }
    }

    private static volatile NewsFeedEntryVisibilityChecker visibilityChecker;
    private static volatile List<NewsFeedEntry> entries = Collections.emptyList();
    private static volatile boolean communicationError;

    public static void registerVisibilityChecker(NewsFeedEntryVisibilityChecker checker) {
        visibilityChecker = checker;
    }

    public static void deregisterVisibilityChecker() {
        visibilityChecker = null;
    }

    /**
     * The entries of the last feed read, newest first.
     */
    public static List<NewsFeedEntry> getEntries() {
        return entries;
    }

    /**
     * Whether the last read of the feed failed.
     */
    public static boolean hasCommunicationError() {
        return communicationError;
    }

    public NewsFeedUpdateJob(ILimitedContext context) {
        super(context);
    }

    static boolean isVisible(Collection<String> deploymentTypes) {
        NewsFeedEntryVisibilityChecker checker = visibilityChecker;
        if (checker != null) {
            return checker.isVisible(deploymentTypes);
        }
        return deploymentTypes.isEmpty() || deploymentTypes.contains("all");
    }

    /**
     * The visible entries of a feed, newest first.
     */
    static List<NewsFeedEntry> parse(JsonNode feed) {
        List<NewsFeedEntry> list = new ArrayList<NewsFeedEntry>();
        for (JsonNode node : feed) {
            List<String> types = new ArrayList<String>();
            if (node.has("deploymentTypes")) {
                for (JsonNode type : node.get("deploymentTypes")) {
                    types.add(type.asText());
                }
            }
            if (isVisible(types)) {
                list.add(new NewsFeedEntry(node.path("id").asLong(), node.path("title").asText(), node.path("link").asText(),
                        new Date(node.path("date").asLong()), node.path("critical").asBoolean()));
            }
        }
        list.sort((a, b) -> b.getDate().compareTo(a.getDate()));
        return list;
    }

    @Override
    protected void onRun() {
        String location = ManagerGlobals.getProperty(NEWS_FEED_URL_PROPERTY);
        if (location == null || location.trim().isEmpty()) {
            return;
        }
        try {
            URLConnection connection = new URL(location.trim()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try (InputStream in = connection.getInputStream()) {
                entries = Collections.unmodifiableList(parse(new ObjectMapper().readTree(in)));
            }
            communicationError = false;
        } catch (Exception ex) {
            log.warn("Unable to read the news feed from " + location, ex);
            communicationError = true;
            setFailed(true);
        }
    }
}
