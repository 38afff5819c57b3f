/*
 * Describes a wizard's button bar: labels for the standard buttons, flags that disable or switch
 * them, and any extra buttons the wizard adds.
 */
package com.dranotix.manager.webclient;

import java.util.List;

public interface IWizardButtons {
	public String getBackLabel();
	public String getNextLabel();
	public String getCloseLabel();
	public String getCancelLabel();
	
	public boolean isBackDisabled();
	public boolean isNextDisabled();
	public boolean isCancelDisabled();
	public boolean isClose();
	
	public boolean isNextAndClose();
	
	public List<IWizardButton> getExtraButtons();
	
	/**
	 * Extra buttons carry their own label, action and width.
	 */
	public static interface IWizardButton {
		public String getLabel();
		public String getAction();
		public int getWidth();
	}
}
