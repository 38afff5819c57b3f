/*
 * Holds the back, next, cancel and close button states of a wizard screen as integer codes, and
 * turns them into the disabled flags and localized labels a page reads. The next slot doubles as
 * the finish button: codes 0 and 1 mean a disabled or enabled Next, and 2 and 3 a disabled or
 * enabled Finish. Subclasses change states through setButtonState or setButtonStateClose, and the
 * labels use the inherited locale.
 */
package com.dranotix.manager.webclient;

import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * Base implementation for the back, next, finish, and cancel button states in a
 * wizard screen. These states are encoded in the base class for all wizards so
 * there is one place to manage the integers and related label settings.
 *
 */
public abstract class BaseWizardBean extends ScreenBean {

    /**
     * Defaults are back disabled, next enabled as Next, cancel enabled and close off.
     */
    private int backButtonState = BUTTON_STATE_NO_BACK;
    private int nextButtonState = BUTTON_STATE_NEXT;
    private int cancelButtonState = BUTTON_STATE_CANCEL;
    private int closeButtonState = BUTTON_STATE_NO_CLOSE;
    
    public static final int BUTTON_STATE_NO_BACK = 0;
    public static final int BUTTON_STATE_BACK = 1;

    public static final int BUTTON_STATE_NO_NEXT = 0;
    public static final int BUTTON_STATE_NEXT = 1;

    public static final int BUTTON_STATE_NO_FINISH = 2;
    public static final int BUTTON_STATE_FINISH = 3;

    public static final int BUTTON_STATE_NO_CANCEL = 0;
    public static final int BUTTON_STATE_CANCEL = 1;
    
    public static final int BUTTON_STATE_NO_CLOSE = 0;
    public static final int BUTTON_STATE_CLOSE = 1;

    /**
     * Leaves the close state untouched; nextState may be any of the four next/finish codes.
     */
    public void setButtonState(int backState, int nextState, int cancelState) {
        this.backButtonState = backState;
        this.nextButtonState = nextState;
        this.cancelButtonState = cancelState;
    }
    
    /**
     * Set button to close, makes "next" button hidden
     */
    public void setButtonStateClose() {
        // After this call isNextAndClose stays false until setButtonState sets the next state back
        // to BUTTON_STATE_NEXT.
        this.closeButtonState = BUTTON_STATE_CLOSE;
        this.nextButtonState = BUTTON_STATE_NO_NEXT;
    }
    

    public String getBackLabel() {
        StringBuilder sb = new StringBuilder();
        sb.append("< ").append(PlatformResources.BUTTON_BACK.getString(this.locale));
        return sb.toString();
    }

    public String getNextLabel() {
        String strVal;
        // Both finish codes show the Finish label, even when disabled; codes 0 and 1 give the Next
        // label followed by ' >'.
        if (nextButtonState == BUTTON_STATE_FINISH || nextButtonState == BUTTON_STATE_NO_FINISH) {
            strVal = PlatformResources.BUTTON_FINISH.getString(this.locale);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PlatformResources.BUTTON_NEXT.getString(this.locale)).append(" >");
            strVal = sb.toString();
        }
        return strVal;
    }
    
    public String getCloseLabel() {
        return PlatformResources.BUTTON_CLOSE.getString(this.locale);
    }
    
    public String getCancelLabel() {
        return PlatformResources.BUTTON_CANCEL.getString(this.locale);
    }

    public boolean isBackDisabled() {
        return (backButtonState == BUTTON_STATE_NO_BACK);
    }

    /**
     * A disabled Finish (2) also counts as a disabled next button, so both this method and
     * isFinishDisabled return true for it.
     */
    public boolean isNextDisabled() {
        return (nextButtonState == BUTTON_STATE_NO_NEXT || nextButtonState == BUTTON_STATE_NO_FINISH);
    }

    public boolean isFinishDisabled() {
        return (nextButtonState == BUTTON_STATE_NO_FINISH);
    }

    public boolean isCancelDisabled() {
        return (cancelButtonState == BUTTON_STATE_NO_CANCEL);
    }
    
    public boolean isClose() {
        return (closeButtonState == BUTTON_STATE_CLOSE);
    }
    
    public boolean isNextAndClose() {
        return (nextButtonState == BUTTON_STATE_NEXT && closeButtonState == BUTTON_STATE_CLOSE);
    }
    
    public int getCloseButtonState() {
        return closeButtonState;
    }


}
