/*
 * Renders a wizard's navigation buttons as HTML from inside a JSP page. doStartTag reads labels,
 * disabled flags and extra buttons from the screen given to setScreen, and takes the button width
 * from an optional "model" request attribute. It writes a wrapper div with the extra buttons
 * floated left, followed by either next/close buttons (when the screen reports close) or
 * back/next/cancel. Most primary buttons come with a hidden, disabled "fake" twin that has the
 * same label and width. setScreen must be called before the tag runs, because screen starts null
 * and is used without a check.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.IWizardButtons;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class WizardButtonsTag extends TagSupport {
	/**
	 * Both setScreen overloads store into this field, so a WizardModelBean must itself be an
	 * IWizardButtons.
	 */
	private IWizardButtons screen = null;
	/**
	 * Script text placed before wizardNext() or wizardClose() in the onclick handlers, joined with
	 * ";".
	 */
	private String onnext = null;
	/**
	 * Chooses the cancel handler: smartClose() when true, window.close() otherwise.
	 */
	private boolean modal = false;

	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();

			// The default width of 80px applies when the request has no "model" attribute.
			int width = 80;
			Object modelAttribute = pageContext.getRequest().getAttribute("model");
			if (modelAttribute != null) {
				// A non-ScreenBean attribute throws ClassCastException here, which the catch below
				// rethrows as a JspTagException.
				ScreenBean model = (ScreenBean) modelAttribute;
				width = model.width.button() ;
			}

			// Without this, the handler would read "null;wizardNext();". The empty string is also
			// kept in the field.
			if (onnext == null) {
				onnext = "";
			}
			out.println();
			out.print("<div class=\"wizardButtons\">");
			out.print("<div class=\"wizardExtraButtons\" style=\"float:left\">");
			// Extra buttons use their own width, not the shared width.
			for ( IWizardButtons.IWizardButton button: screen.getExtraButtons() ) {
				out.write("<input class=\"btn small\" type=\"submit\" onclick=\"" + button.getAction() + "\" value=\"" + button.getLabel() + "\" style=\"width:" + button.getWidth() + "px;\" />");
			}
			out.print("</div>");
			if (screen.isClose()) {
				// The finish button appears beside close only when isNextAndClose is also true.
				if(screen.isNextAndClose()){
					out.write("<input class=\"btn small primary\" id=\"finish\" name=\"finish\" type=\"submit\" value=\"" + screen.getNextLabel() + "\" onclick=\"" + onnext + ";wizardNext();\" style=\"width:" + width + "px;\" " + (screen.isNextDisabled() ? "disabled=\"disabled\"" : "") + " />" +
							"<input class=\"btn small primary\" id=\"fakeFinish\" name=\"fakeFinishe\" type=\"button\" value=\"" + screen.getNextLabel() + "\" style=\"width:" + width + "px;display:none;\" disabled=\"disabled\" />");
				}
				out.write("<input class=\"btn small primary\" id=\"close\" name=\"close\" type=\"submit\" value=\"" + screen.getCloseLabel() + "\" onclick=\"" + onnext + ";wizardClose();\" style=\"width:" + width + "px;\"  />" +
						"<input class=\"btn small primary\" id=\"fakeClose\" name=\"fakeClose\" type=\"button\" value=\"" + screen.getCloseLabel() + "\" style=\"width:" + width + "px;display:none;\" disabled=\"disabled\" />");
			} else {
				String backNextStyle = "";
				// Back and next are hidden only when both are disabled. If only back is disabled,
				// both stay visible and back is greyed out.
				if (screen.isBackDisabled() && screen.isNextDisabled()) {
					backNextStyle = "display:none;";
				}
				out.write("<input class=\"btn small\" id=\"back\" name=\"back\" type=\"button\" value=\"" + screen.getBackLabel() + "\" onclick=\"wizardBack();\" style=\"" + backNextStyle + "width:" + width + "px;\" " + (screen.isBackDisabled() ? "disabled=\"disabled\"" : "") + " />" +
						"<input class=\"btn small\" id=\"fakeBack\" name=\"fakeBack\" type=\"button\" value=\"" + screen.getBackLabel() + "\" style=\"width:" + width + "px;display:none;\" disabled=\"disabled\" />");

				out.write("<input class=\"btn small primary\" id=\"finish\" name=\"finish\" type=\"submit\" value=\"" + screen.getNextLabel() + "\" onclick=\"" + onnext + ";wizardNext();\" style=\"" + backNextStyle + "width:" + width + "px;\" " + (screen.isNextDisabled() ? "disabled=\"disabled\"" : "") + " />" +
						"<input class=\"btn small primary\" id=\"fakeFinish\" name=\"fakeFinish\" type=\"button\" value=\"" + screen.getNextLabel() + "\" style=\"width:" + width + "px;display:none;\" disabled=\"disabled\" />");

				// Cancel has no hidden twin and is never hidden, only disabled.
				out.write("<input class=\"btn small\" id=\"cancel\" name=\"cancel\" type=\"button\" value=\"" + screen.getCancelLabel() + "\" onclick=\"" + (modal ? "smartClose();" : "window.close();") + "\" style=\"width:" + width + "px;\" " + (screen.isCancelDisabled() ? "disabled=\"disabled\"" : "") + " />");
			}
			out.println("</div>");
		}
		catch (Exception ex) {
			// Any failure, including an unset screen or an I/O error, leaves as a JspTagException
			// that keeps the message and the cause.
			throw new JspTagException(ex.getMessage(), ex);
		}

		return javax.servlet.jsp.tagext.Tag.SKIP_BODY;
	}

	public int doEndTag() {
		return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
	}

	public String getOnnext() {
		return onnext;
	}

	public void setOnnext(String onnext) {
		this.onnext = onnext;
	}

	public void setScreen(IWizardButtons screen) {
		this.screen = screen;
	}

	public void setScreen(WizardModelBean screen) {
		this.screen = screen;
	}

	public boolean getModal() {
		return this.modal;
	}

	public void setModal(boolean modal) {
		this.modal = modal;
	}
}
