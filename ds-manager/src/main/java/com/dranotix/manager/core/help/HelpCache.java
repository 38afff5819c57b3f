package com.dranotix.manager.core.help;

import com.dranotix.manager.core.db.HelpArticle;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The help articles of each locale, read once from the help article table. A locale without
 * articles of its own gets those of its language, and then the English ones.
 */
public class HelpCache
{
    public static final Locale FALLBACK_LOCALE = Locale.US;

    private static final Map<String, List<HelpArticle>> articlesByLocale = new ConcurrentHashMap<String, List<HelpArticle>>();

    public static List<HelpArticle> getHelpArticlesForLocale(Locale locale, T0Session session) throws SQLException
    {
        String key = locale.toString();
        List<HelpArticle> articles = articlesByLocale.get(key);
        if (articles == null)
        {
            articles = Collections.unmodifiableList(readHelpArticlesForLocale(locale, session));
            articlesByLocale.put(key, articles);
        }
        return articles;
    }

    /**
     * The articles read again from the database, for a caller that changes them (the search sets
     * their scores).
     */
    static List<HelpArticle> readHelpArticlesForLocale(Locale locale, T0Session session) throws SQLException
    {
        List<HelpArticle> articles = load(locale.toString(), session);
        if (articles.isEmpty() && !locale.getCountry().isEmpty())
        {
            articles = load(locale.getLanguage(), session);
        }
        if (articles.isEmpty() && !locale.equals(FALLBACK_LOCALE))
        {
            articles = load(FALLBACK_LOCALE.toString(), session);
        }
        return articles;
    }

    private static List<HelpArticle> load(String locale, T0Session session) throws SQLException
    {
        Criteria criteria = new Criteria().where("Locale", locale);
        return PersistentPeer.doSelect(HelpArticle.class, criteria, session);
    }

    /**
     * Forgets the cached articles, e.g. after a help package was installed.
     */
    public static void clear()
    {
        articlesByLocale.clear();
    }
}
