/*
 * Lets a user in editor mode view and change the editor account name and password, which are
 * stored as hidden system settings. A first request loads the stored name into the form and leaves
 * the password blank. A postback checks the pair, saves both settings in one transaction and
 * closes the dialog.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

public class ChangeEditorAccountBean extends ModalBean {
    
    private String editorname = "";
    private String editorpass = "";

    public static final int DIALOG_DEFAULT_WIDTH = 360;
    public static final int DIALOG_DEFAULT_HEIGHT = 190;

    @Override
    public boolean processRequest() throws ModelException {
        // Outside editor mode nothing is read or written; the dialog shows only the rights error.
        if (!Globals.get().isEditorMode()) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        } 

        if (isPostback()) {
            TNTransaction tranasction = null;
            try {
                tranasction = this.context.beginTransaction();
                
                editorname = getParameterAsString("editorname");
                editorpass = getParameterAsString("editorpass");
                // Missing parameters become empty strings so the length checks below never see
                // null.
                if(editorname == null){
                    editorname = "";
                }
                if(editorpass == null){
                    editorpass = "";
                }

                // An empty name clears the account: the password is forced to empty and both
                // settings are saved blank. A name with an empty password is rejected before
                // anything is saved.
                if(editorname.length() == 0){
                    editorpass = "";
                }else if(editorpass.length() == 0){
                    throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
                }

                Settings.saveSystemSetting(SystemSettingHidden.editorUsername, editorname, null, tranasction);
                Settings.saveSystemSetting(SystemSettingHidden.editorPassword, editorpass, null, tranasction);
                onloadClose();
                
                this.context.commit(tranasction);

            } catch (ValidationException ex) {
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage(this.locale));
            } catch (Exception ex) {
                ChangeEditorAccountBean.log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(this.locale));
            } finally {
                // The rollback in finally runs on every path, so after a validation failure or
                // other exception neither setting is left half saved.
                this.context.rollback(tranasction);
            }
        } else {
            // The password is never loaded back, so the form always opens with an empty password
            // field.
            editorname = "";
            editorpass = "";
            try{
                Setting usernameSetting = Settings.loadSystemSetting(SystemSettingHidden.editorUsername, this.context);
                // A missing setting leaves the name empty.
                if(usernameSetting != null){
                    editorname =  usernameSetting.getValueAsString();
                }
            }catch(Exception ex){
                ChangeEditorAccountBean.log.error("Error unable to load editor username: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(this.locale));
        	}
        }  
        
        return true;
    }

    public String getUsername() {
        return editorname;
    }
    
    public String getPassword() {
        return editorpass;
    }

}
