/*
 * Builds two tree models for the help screen: an index of the help articles visible for the
 * request locale and, when a search string was posted, a tree of up to ten search hits.
 * processRequest picks the node to select first, then opens one T0 connection for both the article
 * list and the search. It builds the index through recursive addHelpForParent calls, and it scores
 * each hit as a share of the highest score. addHelpForParent reads each article file and leaves
 * out articles whose body text ends up empty. When the page opens on a given article, it also
 * records that node's ancestors in an admin setting through addToViewstate. The getters expose the
 * results once processRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.HelpArticle;
import com.dranotix.manager.core.help.Help;
import com.dranotix.manager.core.help.HelpCache;
import com.dranotix.manager.core.help.HelpSearcher;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the model class for the help article index tree and help article
 * search results tree.
 */
public class HelpIndexBean extends ScreenBean
{
    /**
     * Id of the index node to highlight: the posted value, "article_<id>" for a requested article,
     * or "index" for the root.
     */
    private String indexSelected = "";
    private TreeviewItem indexRoot = null;
    private String searchSelected = "";
    private TreeviewItem searchRoot = null;
    /**
     * An empty search means no search tree is built, so searchRoot stays null and searchSelected
     * stays empty.
     */
    private String search = "";
    private String encodedSearch = "";
    /**
     * Query string appended to article links so the article page receives the search term; empty
     * when there is no search.
     */
    private String fullQS = "";

    @Override
    public boolean processRequest() throws ModelException
    {

        //set indexSelected
        if (isPostback())
        {
            // On postback the client's current selection is kept instead of being recomputed.
            indexSelected = getParameterAsString("index_selected");
        } else if (getParameterAsInteger("helpArticleID") != null)
        {
            // Matches the ids built in addHelpForParent, e.g. helpArticleID=42 gives "article_42",
            // so the requested article starts selected.
            indexSelected = "article_" + getParameterAsString("helpArticleID");
        } else
        {
            indexSelected = "index";
        }

        //set search things
        if (isPostback())
        {

            // The search term is read only on postback; a first request never builds the search
            // tree.
            search = getParameterAsString("search");
            if (search.length() > 0)
            {

                try
                {
                    // Java guarantees UTF-8 support, so the catch is not expected to run; if it
                    // did, encodedSearch would stay "" and fullQS would become "?search=".
                    encodedSearch = URLEncoder.encode(search, "UTF-8");
                } catch (UnsupportedEncodingException uee)
                {
                    log.error("Unable to encode: ", uee);
                }

                // For example, "disk quota" encodes to "disk+quota", giving "?search=disk+quota".
                fullQS = "?search=" + encodedSearch;
            }
        }

        T0Connection con = null;
        try
        {
            //get list articles visible for locale
            con = context.beginT0Connection();
            // The list is flat; the parent and child structure is rebuilt from each article's
            // parent id in addHelpForParent.
            List<HelpArticle> helpArticles = HelpCache.getHelpArticlesForLocale(locale, con);


            //create head help node
            TreeviewItem index = new TreeviewItem();
            index.setId("index");
            index.setText(rm.getString("helpIndex.index"));
            index.setHref("#");
            index.setTarget("");
            index.setIcon(PlatformAssetPaths.ICON_HELP.getEffectivePath());
            index.setOnclick("");
            index.setRoot(true);

            //process root help articles
            addHelpForParent(null, index, helpArticles);

            // The null parent passed above selects top-level articles, and the recursion has
            // filled every level before the root is published.
            indexRoot = index;


            if (search.length() > 0)
            {

                //create search results tree root
                TreeviewItem searchResults = new TreeviewItem();
                searchResults.setId("searchresults");
                searchResults.setText(rm.getString("helpIndex.searchResults"));
                searchResults.setHref("#");
                searchResults.setTarget("");
                searchResults.setIcon(PlatformAssetPaths.ICON_HELP_SEARCH.getEffectivePath());
                searchResults.setOnclick("");
                searchResults.setRoot(true);

                //get search results
                ArrayList<HelpArticle> searchResultsHelpArticles = new ArrayList<HelpArticle>();
                // searchHelp fills the list with matching articles and returns the highest score,
                // which later normalizes each hit; the index location comes from the locale's help
                // path with an empty filename.
                int maxScore = HelpSearcher.searchHelp(servletContext.getRealPath(HelpArticle.getPath(locale.toString(), "")), searchResultsHelpArticles, search, context, con);

                //process search results
                int matches = 0;
                // Caps the tree at ten hits; the loop uses continue rather than break, so later
                // hits are just skipped.
                int max = 10;
                for (HelpArticle helpArticle : searchResultsHelpArticles)
                {
                    if (matches >= max)
                    {
                        continue;
                    }

                    //set url for first result
                    if (matches == 0)
                    {
                        // The first hit becomes the selected node, and its article is loaded into
                        // the article frame on page load with the search query string attached.
                        searchSelected = "searchArticle_" + helpArticle.getHelpArticleID();
                        onloadCustom("goTo('" + helpArticle.getRelativeURL() + fullQS + "')");
                    }

                    //calculate percent
                    float matchPer = 0;
                    boolean hasScore = false;
                    // A max score of zero or less leaves the percentage off the label, which also
                    // avoids dividing by zero.
                    if (maxScore > 0)
                    {
                        // For example, score 30 with a max score of 40 gives 0.75, shown as "75% -
                        // Title" because the formatter keeps no fraction digits.
                        matchPer = (float) helpArticle.getScore() / (float) maxScore;
                        hasScore = true;
                    }

                    //create node for current match
                    TreeviewItem node = new TreeviewItem();
                    node.setId("searchArticle_" + helpArticle.getHelpArticleID());
                    NumberFormat pf = NumberFormat.getPercentInstance(locale);
                    pf.setMinimumFractionDigits(0);
                    pf.setMaximumFractionDigits(0);
                    node.setText((hasScore ? pf.format(matchPer) + " - " : "") + helpArticle.getTitle());
                    node.setHref(helpArticle.getRelativeURL() + fullQS);
                    node.setTarget("helpArticle");
                    node.setIcon(helpArticle.getIcon());
                    node.setOnclick("");
                    node.setOpen(false);
                    searchResults.addChild(node);
                    matches++;
                }

                //no matches
                if (matches == 0)
                {
                    // Placeholder child so an empty search still shows a node under the results
                    // root.
                    TreeviewItem noSearchResults = new TreeviewItem();
                    noSearchResults.setId("noSearchResults");
                    noSearchResults.setText(rm.getString("helpIndex.noSearchResults"));
                    noSearchResults.setHref("#");
                    noSearchResults.setTarget("");
                    searchResults.addChild(noSearchResults);
                }

                //set search results tree root
                searchRoot = searchResults;
            }
        } catch (Exception ex)
        {
            // Any failure, including a rethrown visibility-editing error, surfaces as a
            // ModelException; the finally block still closes the connection.
            throw new ModelException("Error loading data", ex);
        } finally
        {
            context.close(con);
        }

        return true;
    }

    /**
     * Loops through help articles and add them as children to the specified tree
     * node.
     */
    private void addHelpForParent(Integer parentID, TreeviewItem nodeToAddTo, List<HelpArticle> helpArticles)
            throws Exception
    {

        // Each call scans the whole flat list and picks the articles whose parent is parentID.
        for (HelpArticle helpArticle : helpArticles)
        {
            // A null parentID matches only top-level articles; otherwise Integer.equals compares
            // ids by value.
            if ((parentID == null && helpArticle.getParentHelpArticleID() == null) || (parentID != null && parentID.equals(helpArticle.getParentHelpArticleID())))
            {

                boolean include = true; //should the current help article be added to the tree

                //only consider filenames that had length
                if (helpArticle.getFilename().isEmpty() == false)
                {
                    //read the contents of the help article file
                    String helpHTML = "";
                    // If the file does not exist, helpHTML stays "", the body pattern finds
                    // nothing, pageContent stays "", and the article is left out.
                    File helpArticleFile = new File(servletContext.getRealPath(helpArticle.getPath()));
                    if (helpArticleFile.exists())
                    {
                        //read file
                        BufferedReader in = null;
                        try
                        {
                            in = new BufferedReader(new InputStreamReader(new FileInputStream(servletContext.getRealPath(helpArticle.getPath())), "UTF-8"));
                            String line;
                            StringBuilder sb = new StringBuilder();
                            // Lines are joined with spaces because the body pattern below has no
                            // DOTALL flag, so '.' would not cross line breaks.
                            while ((line = StringUtilities.readLine(in)) != null)
                            {
                                sb.append(line);
                                sb.append(" ");
                            }
                            helpHTML = sb.toString();
                        } finally
                        {
                            if (in != null)
                            {
                                in.close();
                            }
                        }
                        //remove content that should not be shown
                        try
                        {
                            // Visibility editing can strip sections; a failure is logged with the
                            // filename and rethrown, which aborts the whole index build.
                            helpHTML = Help.editHelpPageVisibility(helpHTML, servletContext.getRealPath(HelpArticle.getPath(locale.toString(), "")), context);
                        } catch (Exception e)
                        {
                            log.error("Error while editing visibility of help page: " + helpArticle.getFilename());
                            throw e;
                        }
                    }
                    //get content (inside body tag)
                    String pageContent = "";
                    // The greedy group runs to the last closing body tag and is case-insensitive,
                    // so "<BODY class=x>" also matches.
                    Pattern bodyPattern = Pattern.compile("<body[^>]*>(.*)?<\\/body>", Pattern.CASE_INSENSITIVE);
                    Matcher bodyMatcher = bodyPattern.matcher(helpHTML);
                    if (bodyMatcher.find())
                    {
                        pageContent = bodyMatcher.group(1).trim();

                        //keyword the content
                        pageContent = Help.keywordAString(pageContent).trim();
                    }
                    //is the help article empty and not be shown in the list
                    if (pageContent.isEmpty())
                    {
                        // An excluded article's children are dropped as well, because the
                        // recursion below runs only for included articles.
                        include = false;
                    }
                }

                if (include)
                {

                    //add help article to tree
                    TreeviewItem node = new TreeviewItem();
                    node.setId("article_" + helpArticle.getHelpArticleID());
                    node.setText(helpArticle.getTitle());

                    //no help file so this might just be a folder
                    if (helpArticle.getFilename().length() == 0)
                    {
                        // An article with no filename is always included and acts as a folder node
                        // that links nowhere.
                        node.setHref("#");
                        node.setTarget("");
                    } else
                    {
                        node.setHref(helpArticle.getRelativeURL());
                        // Article links open in the frame named "helpArticle", the same target
                        // used for search hits.
                        node.setTarget("helpArticle");
                    }
                    node.setIcon(helpArticle.getIcon());
                    node.setOnclick("");
                    node.setOpen(false);
                    // The node is attached before the ancestor walk and the recursion, so its
                    // parent chain already reaches the root.
                    nodeToAddTo.addChild(node);


                    //open the node
                    if (!isPostback() && getParameterAsInteger("helpArticleID") != null && getParameterAsInteger("helpArticleID").equals(helpArticle.getHelpArticleID()))
                    {
                        // On a first request for this article, each ancestor up to the "index"
                        // root is appended to the viewstate so the tree shows expanded to it; the
                        // node itself is not added.
                        TreeviewItem cnode = node;
                        while (cnode.getParent() != null)
                        {
                            cnode = cnode.getParent();
                            addToViewstate(cnode.getId());
                        }
                    }

                    //recursively process children of the current help article
                    addHelpForParent(helpArticle.getHelpArticleID(), node, helpArticles);
                }
            }
        }
    }

    /**
     * Keeps a comma-separated list of node ids in the namespaced "help.viewstate" admin setting
     * and appends the item only if it is not already listed.
     */
    private void addToViewstate(String item)
    {
        String oldViewstate = this.getAdministratorSettingAsString(new AdminSettingKey(namespace, "help.viewstate"));
        // An empty setting splits into a single "", which matches no id, so the first item is
        // written without a leading comma: "" becomes "index", then "index,article_3".
        String[] oldViewstateItems = oldViewstate.split(",");


        boolean found = false;
        for (String s : oldViewstateItems)
        {
            // Exact string match, so an id already present is never written twice.
            if (s.equals(item))
            {
                found = true;
            }
        }

        if (!found)
        {
            this.setAdministratorSettingAsString(new AdminSettingKey(namespace, "help.viewstate"), oldViewstate + (!oldViewstate.isEmpty() ? "," : "") + item);
        }
    }

    public String getSearchSelected()
    {
        // Empty when there was no search or no hit.
        return searchSelected;
    }

    public TreeviewItem getSearchRoot()
    {
        // Null unless a non-empty search was posted.
        return searchRoot;
    }

    public String getIndexSelected()
    {
        return indexSelected;
    }

    public TreeviewItem getIndexRoot()
    {
        return indexRoot;
    }

    public String getSearch()
    {
        return search;
    }
}
