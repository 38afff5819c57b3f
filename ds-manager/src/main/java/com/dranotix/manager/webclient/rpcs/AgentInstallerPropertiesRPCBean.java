/*
 * Reports whether the stored file of an agent installer is signed, replying with one SignatureInfo
 * XML element that holds localized text and an icon path. The installer named by the "id"
 * parameter is loaded on a T0 connection and its bytes are passed to the signature check. Each
 * validation exception maps to its own message: a signed file gets the check icon, an unsigned
 * file or a missing or expired timestamp gets the warning icon, and a modified file or any other
 * failure gets the error icon. A modified file also records a system event. The whole body is
 * synchronized on the static log, so these requests run one at a time.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.general.exceptions.FileNotSignedValidationException;
import com.dranotix.manager.core.general.exceptions.TimestampExpiredValidationException;
import com.dranotix.manager.core.general.exceptions.TimestampMissingValidationException;
import com.dranotix.manager.core.util.JarFileUtilities;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.utils.io.XMLWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentInstallerPropertiesRPCBean extends RPCBean {

	/**
	 * Besides being a logger, this object is the monitor that serializes every processRequest call
	 * of this class.
	 */
	protected static final Log progressLog = LogFactory.getLog(AgentInstallerPropertiesRPCBean.class);

	@Override
	public boolean processRequest() throws ModelException {
		try {
			synchronized( progressLog ) {
				T0Connection t0Connection = null;
	
				Integer id = this.getParameterAsInteger("id");
				String signatureText = "";
				String signatureIcon = "";
				
				try {
					t0Connection = context.beginT0Connection();
					AgentInstaller installer = AgentInstallerPeer.retrieveByPK(id,t0Connection);
					byte[] file = installer.getAgentFile(t0Connection);
					// The installer's name is passed along with the bytes. The signer name is read
					// from the result below.
					JarFileUtilities.JarFileResult result = JarFileUtilities.verifySignature(file, installer.getName(), false);
					// The signer name becomes argument 0 of the localized "signedBy" message.
					signatureText = new Resource(CoreNamespace.CNS,"agentInstallerProperties.signature.signedBy").format(this.context,new Object[]{result.getSigningName()});
					signatureIcon = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
				}
				catch (FileNotSignedValidationException ex) {
					signatureText = new Resource(CoreNamespace.CNS,"agentInstallerProperties.signature.notSigned").getString(context);
					signatureIcon = PlatformAssetPaths.ICON_WARNING.getEffectivePath();
				}
				catch (TimestampExpiredValidationException ex) {
					signatureText = new Resource(CoreNamespace.CNS,"agentInstallerProperties.signature.timestampExpired").getString(context);
					signatureIcon = PlatformAssetPaths.ICON_WARNING.getEffectivePath();
				}
				catch (TimestampMissingValidationException ex) {
					signatureText = new Resource(CoreNamespace.CNS,"agentInstallerProperties.signature.timestampMissing").getString(context);
					signatureIcon = PlatformAssetPaths.ICON_WARNING.getEffectivePath();
				}
				catch (AgentInstallerModifiedValidationException ex) {
					// The event actor is the user name for T0 contexts and the tenant name
					// otherwise, and the event is filed under the tenant's GUID.
					ex.saveSystemEvent(context.isT0() ? context.getUserInfo().getUsername() : context.getTenantInfo().getTenantName(), 
							"${all.systemEvents.descriptions.fileModifiedActionCheckProperties}", 
							"NA",context.getTenantInfo().getTenantGUID());
					signatureText = new Resource(CoreNamespace.CNS,"agentInstallerProperties.signature.invalid").getString(context);
					signatureIcon = PlatformAssetPaths.ICON_ERROR.getEffectivePath();
				}
				catch (Exception ex) {
					// Lookup or load failures, such as an unknown id, land here and are reported
					// as an invalid signature instead of failing the RPC.
					signatureText = new Resource(CoreNamespace.CNS,"agentInstallerProperties.signature.invalid").getString(context);
					signatureIcon = PlatformAssetPaths.ICON_ERROR.getEffectivePath();
				}
				finally {
					// Runs on every path, so the connection is closed before any XML is written.
					context.close(t0Connection);
				}
				
				XMLWriter xml = new XMLWriter(false);
				xml.writeStartElement("SignatureInfo");
				// Both values are HTML-encoded before they go into the attributes.
				xml.writeAttributeString("signatureText",EncodingUtilities.encodeHTML(signatureText));
				xml.writeAttributeString("signatureIcon",EncodingUtilities.encodeHTML(signatureIcon));
				xml.writeEndElement();
				
				response.getWriter().println(xml.toString());
			}
		}
		catch (Exception ex) {
			// Only failures outside the signature check reach here, for example while writing the
			// response.
			throw new ModelException("Error on rpc",ex);
		}
		
		return true;
	}
}
