/*
 * Builds the assignment filter drop-down from the AssignableCollectionModelBean in the request,
 * using one ViewFilterTag with one ViewFilterItemTag per filter option. Choosing an option posts
 * CHANGEASSIGNFILTER with that option's value.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.AssignableCollectionModelBean;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssignFilterTag extends TagSupport {

    protected static final Log log = LogFactory.getLog(AssignFilterTag.class);
    
    private static final long serialVersionUID = 1L;
    /**
     * Passed unchanged to the nested ViewFilterTag; defaults to an empty string rather than null.
     */
    private String onopen = "";

    public void setOnopen(String s) {
        this.onopen = s;
    }

    public int doStartTag() throws JspException {
        try {
            Object o = pageContext.getRequest().getAttribute("model");
            if (o != null && o instanceof AssignableCollectionModelBean) {
                AssignableCollectionModelBean model = (AssignableCollectionModelBean) o;

                List<AssignableCollectionModelBean.AssignFilterOption> list = model.getAssignFilterOptions();

                // The caption is the first option marked selected; with none selected it falls
                // back to the first option, and an empty list leaves it as "". For options A, B
                // (selected), C the caption is B.
                String selectedName = "";
                for (AssignableCollectionModelBean.AssignFilterOption option : list) {
                    if (option.isSelected()) {
                        selectedName = option.getName();
                        break;
                    }
                }

                if (selectedName.length() == 0 && list.size() > 0) {
                    selectedName = list.get(0).getName();
                }

                ViewFilterTag vf = new ViewFilterTag();
                vf.setPageContext(pageContext);
                vf.setParent(this);
                vf.setId("assignFilter2");
                vf.setText(selectedName);
                vf.setOnopen(onopen);
                vf.setWidth(model.width.viewMenuLarge());
                vf.doStartTag();

                for (AssignableCollectionModelBean.AssignFilterOption option : list) {

                    ViewFilterItemTag vfi = new ViewFilterItemTag();
                    vfi.setPageContext(pageContext);
                    // Items are parented to the filter tag, not to this tag, and vf.doEndTag runs
                    // only after every item has been started.
                    vfi.setParent(vf);
                    vfi.setText(option.getName());
                    vfi.setOnclick("post('CHANGEASSIGNFILTER','" + option.getValue() + "');");
                    vfi.doStartTag();
                }
                vf.doEndTag();
            } else {
                // Any other model, or no model at all, writes nothing but this warning.
                log.warn("Use of assignFilter2 without an AssignableCollectionModelBean");
            }

        } catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }

        return EVAL_BODY_INCLUDE;
    }
}
