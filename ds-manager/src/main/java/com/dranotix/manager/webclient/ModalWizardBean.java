package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * ModalWizardBean is used to spawn forms that reside in a modal dialog.
 */
public abstract class ModalWizardBean extends FlowWizardModelBean
{
    /* ================================================================================ */
    @Override public void init(Namespace namespace, AdvancedHttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ResourceManager resourceManager, ResourceManager coreResourceManager, UserContext context)
    {
        // The base init runs first, so the bean is set up before the modalID parameter is read
        // from the request.
        super.init( namespace, request, response, servletContext, resourceManager, coreResourceManager, context );

        // Get the modalID parameter from the request and set the title for this modal dialog
        final String modalID = this.getParameterAsString( "modalID" );
        if ( modalID != null && modalID.length() > 0 )
        {
            // This calls super.onloadCustom because this class's own onloadCustom discards every
            // script. Calling this.onloadCustom here would drop the title without any error. The
            // modalID is request text, so it is encoded as a single-quoted JavaScript literal
            // before it goes into the script. A missing or empty modalID adds no script.
            super.onloadCustom( "setModalTitle(" + EncodingUtilities.encodeJavascriptSingleQuoteLiteral( modalID ) + ");" );
        }
    } //init

    /* ================================================================================ */
    @Override public void formHiddenInputs( Map<String,String> map )
    {
        // The base inputs are added first, so the modalID put below replaces any modalID entry the
        // base may have added.
        super.formHiddenInputs( map );

        // Get the modalID parameter from the request and pass it to the next screen.
        map.put( "modalID", this.getParameterAsString( "modalID" ) );
    } //formHiddenInputs

    /* ================================================================================ */
    // Need to close this form with smartClose.js, which is used for modal dialogs.
    @Override public void onloadClose()
    {
        // This goes through super.onloadCustom for the same reason as in init: the local
        // onloadCustom override does nothing.
        super.onloadCustom( "smartClose();" );
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadCustom; use onloadCustomForModal instead
    @Override public void onloadCustom( String script )
    {
        // Do nothing.
    }

    /* ================================================================================ */
    public void onloadCustomForModal( String script )
    {
        // This is the only way a subclass can queue onload script, because the inherited
        // onloadCustom is disabled here.
        super.onloadCustom( script );
    }

    /* ================================================================================ */
    @Override public void onloadRefreshStatus()
    {
        // Status refresh stays enabled for modal dialogs, unlike the disabled opener and
        // navigation actions below.
        super.onloadRefreshStatus();
    }

    /* ================================================================================ */
    @Deprecated // For the modal dialog context, do not allow onloadRefreshMenu.
    @Override public void onloadRefreshMenu()
    {
        // Do nothing
    }

    /* ================================================================================ */
    // For modal dialogs, we need to refresh the menu under the Security Profiles tab/section of the Main Interface.
    @Override public void onloadRefreshOpenerMenu()
    {
        // This refreshes the menu of the window that opened the dialog, through getModalOpener().
        // The dialog's own menu refresh, onloadRefreshMenu, is a no-op here.
        super.onloadCustom( "getModalOpener().parent.menu.post('REFRESH','');" );
    }

    /* ================================================================================ */
    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadPostOpener
    @Override public void onloadPostOpener()
    {
        // Do nothing
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadPostOpener
    @Override public void onloadPostOpener( String command, String arguments )
    {
        // Do nothing
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadPostOpenerOpener
    @Override public void onloadPostOpenerOpener()
    {
        // Do nothing.
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadPostOpenerScreenFrame
    @Override public void onloadPostOpenerScreenFrame()
    {
        // Do nothing.
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadForwardOpenerTo
    @Override public void onloadForwardOpenerTo( String url )
    {
        // Do nothing.
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadForwardTo
    @Override public void onloadForwardTo( String url )
    {
        // Do nothing.
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadCloseParent
    @Override public void onloadCloseParent()
    {
        // Do nothing.
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadCloseOpener
    @Override public void onloadCloseOpener()
    {
        // Do nothing.
    }

    /* ================================================================================ */
    @Deprecated // Do not allow users of this class to call onloadPostTopOpener
    @Override public void onloadPostTopOpener()
    {
        // Do nothing.
    }


}
