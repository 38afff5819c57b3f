/*
 * Forwards a message sent by the client to Javascript's info, warn or error method, chosen by the
 * integer level parameter, and reports the request as handled whatever the level.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.Javascript;
import com.dranotix.manager.webclient.RPCBean;

public class LogBean extends RPCBean { 

	public boolean processRequest() throws ModelException
	{
		int level = getParameterAsInt("level");
		String message = getParameterAsString("message");

		// 1 = info, 2 = warn, 3 = error; other levels are ignored
		switch (level)
		{
			case 1:
				Javascript.info(message);
				break;
			case 2:
				Javascript.warn(message);
				break;
			case 3:
				Javascript.error(message);
				break;
			default:
				break;
		}

		return true;
	}

}
