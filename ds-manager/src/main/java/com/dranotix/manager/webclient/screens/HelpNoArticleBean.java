package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

/**
 * This model class displays the help content for when a filename could not be
 * found for a help article.
 */
public class HelpNoArticleBean extends ScreenBean
{
    /**
     * Nothing to load. The page content is static, so this always succeeds.
     */
    @Override
    public boolean processRequest() throws ModelException
    {
        return true;
    }
}
