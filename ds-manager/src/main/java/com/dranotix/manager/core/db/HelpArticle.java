package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;

/**
 * A page (or a chapter, with no file) of the online help of one locale, kept in the primary
 * tenant's database so that the help index can be shown and searched. The pages are files under
 * help/&lt;locale&gt;/ in the web application; ParentHelpArticleID builds the chapter tree. The search
 * score is not stored: HelpSearcher sets it on the articles it finds.
 */
public class HelpArticle extends T0PersistentObject
{
    public static final String TABLE_NAME = "helparticles";
    public static final String HELPARTICLEID = "HelpArticleID";
    public static final String LOCALE = "Locale";
    public static final String PARENTHELPARTICLEID = "ParentHelpArticleID";
    public static final String TITLE = "Title";
    public static final String FILENAME = "Filename";
    public static final String SORTORDER = "SortOrder";

    /** The folder of the help pages in the web application. */
    public static final String HELP_FOLDER = "help";

    public static final AssetPath ICON_CHAPTER = new AssetPath(CoreNamespace.CNS, "images/icons/help_chapter.svg");

    public static final AssetPath ICON_PAGE = new AssetPath(CoreNamespace.CNS, "images/icons/help_page.svg");

    private transient int score = 0;


    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HELPARTICLEID),
            new SchemaColumn(LOCALE, Types.VARCHAR, "", false, 32),
            new SchemaColumn(PARENTHELPARTICLEID, Types.INTEGER, null, true),
            new SchemaColumn(TITLE, Types.VARCHAR, "", false, 1000).naming(),
            new SchemaColumn(FILENAME, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(SORTORDER, Types.INTEGER, Integer.valueOf(0), false) });
    }

    public HelpArticle()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.helpArticle";
    }

    public Integer getHelpArticleID()
    {
        return getPropertyAsInteger(HELPARTICLEID);
    }

    public void setHelpArticleID(Integer helpArticleID)
    {
        setProperty(HELPARTICLEID, helpArticleID);
    }

    public String getLocale()
    {
        return getPropertyAsString(LOCALE);
    }

    public void setLocale(String locale)
    {
        setProperty(LOCALE, locale);
    }

    public Integer getParentHelpArticleID()
    {
        return getPropertyAsInteger(PARENTHELPARTICLEID);
    }

    public void setParentHelpArticleID(Integer parentHelpArticleID)
    {
        setProperty(PARENTHELPARTICLEID, parentHelpArticleID);
    }

    public String getTitle()
    {
        return getPropertyAsString(TITLE);
    }

    public void setTitle(String title)
    {
        setProperty(TITLE, title);
    }

    public String getFilename()
    {
        return getPropertyAsString(FILENAME);
    }

    public void setFilename(String filename)
    {
        setProperty(FILENAME, filename);
    }

    public int getSortOrder()
    {
        Integer value = getPropertyAsInteger(SORTORDER);
        return value == null ? 0 : value.intValue();
    }

    public void setSortOrder(int sortOrder)
    {
        setProperty(SORTORDER, sortOrder);
    }


    /**
     * The path of a help file of the locale in the web application ("help/en_US/file.html");
     * an empty file name gives the locale's folder.
     */
    public static String getPath(String locale, String filename)
    {
        String path = HELP_FOLDER + "/" + locale + "/";
        return filename == null ? path : path + filename;
    }

    /**
     * The path of this article's file in the web application.
     */
    public String getPath()
    {
        return getPath(getLocale(), getFilename());
    }

    /**
     * The URL of the article's page, relative to the web application.
     */
    public String getRelativeURL()
    {
        return getPath();
    }

    /**
     * True for a chapter (an article without a page of its own).
     */
    public boolean isChapter()
    {
        return getFilename() == null || getFilename().length() == 0;
    }

    public String getIcon()
    {
        return (isChapter() ? ICON_CHAPTER : ICON_PAGE).getEffectivePath();
    }

    /**
     * How well the article matched the last search (0 when it was not searched).
     */
    public int getScore()
    {
        return score;
    }

    public void setScore(int score)
    {
        this.score = score;
    }

    public String toString()
    {
        return getTitle();
    }
}
