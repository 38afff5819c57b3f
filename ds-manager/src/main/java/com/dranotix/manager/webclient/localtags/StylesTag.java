/*
 * Writes the head markup that loads a page's styles, in this order: an IE compatibility meta tag,
 * an HTML5 shim script for old IE, the bootstrap stylesheet, any extra files, the locale's styles
 * folder link, then any custom files. The locale comes from the user context of the request's
 * "model" CommonBean, or from the system default when there is no model. Under CSS cascading,
 * later links override earlier ones, so custom files can override the locale styles, and those can
 * override bootstrap and the extra files.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.webclient.CSAServlet;
import com.dranotix.manager.webclient.CommonBean;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StylesTag extends TagSupport {

    protected static final Log log = LogFactory.getLog(StylesTag.class);

    private static final long serialVersionUID = 1L;

    /**
     * Comma-separated file paths, each turned into a link through CSAServlet.getFileLink. Both
     * lists are empty by default, and an empty list writes no links.
     */
    private String customStyleFiles = "";
    private String extraStyleFiles = "";

    @Override
    public int doStartTag() throws JspException {
        try {
            HttpServletRequest request = ((HttpServletRequest) pageContext.getRequest());
            CommonBean model = (CommonBean) request.getAttribute("model");
            Locale locale = null;
            if (model == null) {
                locale = ManagerGlobals.getSystemDefaultLocale();
            }
            else {
                UserContext context = model.context;
                locale = context.getLocale();
            }
            JspWriter out = pageContext.getOut();
            out.println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" >");
            out.println("	<!--[if lt IE 9]>");
            out.println("		<script src=\"lib/bootstrap/html5.js\" type=\"text/javascript\"></script>");
            out.println("	<![endif]-->");
            writeLinkTag(out, CSAServlet.getFileLink("lib/bootstrap/bootstrap.css"));

            // StringTokenizer skips empty tokens, so "a.css,,b.css" yields two links and a
            // trailing comma adds none.
            StringTokenizer st = new StringTokenizer(extraStyleFiles, ",");
            while (st.hasMoreTokens()) {
                writeLinkTag(out, CSAServlet.getFileLink(st.nextToken()));
            }
            writeLinkTag(out, CSAServlet.getFolderLink("styles", locale));

            st = new StringTokenizer(customStyleFiles, ",");
            while (st.hasMoreTokens()) {
                writeLinkTag(out, CSAServlet.getFileLink(st.nextToken()));
            }
        }
        catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
        return SKIP_BODY;
    }

    private void writeLinkTag(JspWriter out, String href) throws IOException {
        out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(href);
        out.write("\" />\n");
    }

    @Override
    public int doEndTag() {
        return EVAL_PAGE;
    }

    public void setExtraStyleFiles(String extraStyleFiles) {
        // A null attribute keeps the empty default, because building a StringTokenizer over null
        // would throw.
        if (extraStyleFiles != null) {
            this.extraStyleFiles = extraStyleFiles;
        }
    }

    public void setCustomStyleFiles(String customStyleFiles) {
        if (customStyleFiles != null) {
            this.customStyleFiles = customStyleFiles;
        }
    }

}
