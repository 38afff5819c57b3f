package com.dranotix.manager.core.help;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.manager.core.db.HelpArticle;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Full-text search of the help articles of the user's locale. The score of an article is the
 * number of times the search words occur in its visible text, a word in the title counting
 * TITLE_WEIGHT times; an article must contain every word to match.
 */
public class HelpSearcher
{
    private static final Log log = LogFactory.getLog(HelpSearcher.class);

    static final int TITLE_WEIGHT = 5;

    /**
     * Fills results with the matching articles, best first, and returns the best score (0 when
     * nothing matched).
     *
     * @param helpDirectory the folder of the locale's help pages
     */
    public static int searchHelp(String helpDirectory, ArrayList<HelpArticle> results, String search,
            ILimitedContext context, T0Session session) throws SQLException
    {
        Set<String> words = splitWords(search);
        if (words.isEmpty())
        {
            return 0;
        }
        List<HelpArticle> articles = HelpCache.readHelpArticlesForLocale(context.getLocale(), session);
        int maxScore = 0;
        for (HelpArticle article : articles)
        {
            String text;
            try
            {
                byte[] bytes = FileUtilities.getFileContents(new File(helpDirectory, article.getFilename()).getPath());
                String html = new String(bytes, StandardCharsets.UTF_8);
                text = Help.keywordAString(Help.editHelpPageVisibility(html, helpDirectory, context));
            }
            catch (Exception e)
            {
                log.debug("Help page not readable: " + article.getFilename(), e);
                continue;
            }
            int score = score(words, article.getTitle(), text);
            if (score > 0)
            {
                article.setScore(score);
                results.add(article);
                maxScore = Math.max(maxScore, score);
            }
        }
        results.sort(Comparator.comparingInt(HelpArticle::getScore).reversed());
        return maxScore;
    }

    /** The lower-cased words of the search, without duplicates. */
    static Set<String> splitWords(String search)
    {
        Set<String> words = new LinkedHashSet<String>();
        if (search != null)
        {
            for (String word : search.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_.-]+"))
            {
                if (!word.isEmpty())
                {
                    words.add(word);
                }
            }
        }
        return words;
    }

    /** 0 unless every word occurs in the title or the text. */
    static int score(Set<String> words, String title, String text)
    {
        String lowerTitle = title == null ? "" : title.toLowerCase(Locale.ROOT);
        String lowerText = text == null ? "" : text.toLowerCase(Locale.ROOT);
        int score = 0;
        for (String word : words)
        {
            int hits = count(lowerText, word) + TITLE_WEIGHT * count(lowerTitle, word);
            if (hits == 0)
            {
                return 0;
            }
            score += hits;
        }
        return score;
    }

    private static int count(String text, String word)
    {
        int n = 0;
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + word.length()))
        {
            n++;
        }
        return n;
    }
}
