package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.RPCBean;
import com.pelsavio.ds.platform.objects.AdminSettingKey;

public class AdministratorSettingSaveBean extends RPCBean {
	
	public AdministratorSettingSaveBean() {
	}
	
	/**
	 * Function implemented for actually doing the work of an RPC class.
	 * 
	 * @return true if rpc request should continue, false if further processing should be aborted.
	 */
	@Override
	public boolean processRequest() throws ModelException {
		
		try {
			String encoded = getParameterAsString("key");
			String rID = getParameterAsString("rID");
			String value = getParameterAsString("value");
			
			// Don't let a request forgery through
			if ( encoded.length() > 0 && rID.equals(context.getRID()) ) {
				AdminSettingKey key = AdminSettingKey.decode(encoded);
				setAdministratorSettingAsString(key, value);
			}
		}
		catch (Exception ex) {
			log.error("Error on rpc call for AdministratorSettingSave", ex);
			throw new ModelException("Error on rpc", ex);
		}

		return true;
	}

}
