/*
 * Runs a three-step wizard that tests a connection to a virtualization server or its NSX endpoint,
 * a directory server, or a cloud account, captures the server certificate when the connection
 * fails on trust, and lets the user add it to the trust manager. The first request creates a GUID,
 * starts ImportThread and runs a client-side progress monitor; the thread caches an error message,
 * a success flag and a certificate. A NEXTORFINISH postback at step 0 loads those values. Step 1
 * trusts the certificate and, for a directory, turns on certificate mode. Step 2 closes the
 * dialog.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.core.util.OpenSSLUtilities;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.exceptions.CloudSSLException;
import com.pelsavio.manager.core.cloud.service.CloudService;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.FailedLoginException;

import org.apache.axis.AxisFault;
import org.apache.commons.codec.binary.Base64;

public class CertificateWizardBean extends WizardModelBean  {

	private static final String ERRORMESSAGE = "ErrorMessage";
	private static final String SUCCESS ="Success";
    private static final String SERVERCERTIFICATE ="ServerCertificate";
    
	/**
	 * Identifier fields stay 0 when their parameter is absent; only values above 0 select a
	 * target. More than one may be set, and ImportThread then tests each in turn.
	 */
	private Integer virtualID = 0;
	private Integer directoryID = 0;
	//0 = ignore NSX
	//1 = NSX by manager
	//2 = NSX by agent
	private Integer certificateUpdateMode = 0; 
	private Integer cloudID = 0;
	
	//Only set when certificateUpdateMode is 2
	private String nsxAddress = ""; 
	/**
	 * nsxAddress and nsxPort are read from the request only in mode 2, where ImportThread connects
	 * to them instead of the NSX settings stored on the Virtual record.
	 */
	private Integer nsxPort = 0; 
	
	private String customNextOnclick = "";
	
	/**
	 * Filled only by tidy when it receives a message, which also moves the wizard to step 2.
	 */
	private String errorMsg = "";
	private boolean success = true;
	/**
	 * Loaded from the cache at steps 0 and 1; getServerCertificate and getServerCertificateDecoder
	 * read it for the page.
	 */
	private X509Certificate serverCertificate = null;
	
	public static final int DIALOG_DEFAULT_WIDTH = 750;
	public static final int DIALOG_DEFAULT_HEIGHT = 485;
	
	@Override
	public boolean processRequest() throws ModelException {
		
		// The identifiers are read on every request, postbacks included, so the page must keep
		// sending them back.
		if(!isParameterNull("virtualID")) {
			this.virtualID = this.getParameterAsInteger("virtualID");
		}
		if(!isParameterNull("directoryID")) {
			this.directoryID = this.getParameterAsInteger("directoryID");
		}
		if(!isParameterNull("cloudID")) {
            this.cloudID = this.getParameterAsInteger("cloudID");
        }
		
		// The update mode is read only for a virtual or cloud target; for a directory-only run it
		// stays 0.
		if (this.virtualID > 0 || this.cloudID > 0) {
			certificateUpdateMode = this.getParameterAsInteger("certificateUpdateMode");
			if (certificateUpdateMode == 2) { //2 = NSX by agent
				nsxAddress = this.getParameterAsString("nsxAddress");
				nsxPort = this.getParameterAsInteger("nsxPort");
			}
		}
		
		if (isPostback()) {
			parseParameters();
			
			if (isCommand("NEXTORFINISH")) {
				// The step 0 postback comes after the background thread has finished: the progress
				// entry is removed from the pool and the results the thread cached are taken over.
				if (getStep() == 0) {
					ProgressPool.deregister(getGuid());
					String errorMessage = (String) load(ERRORMESSAGE);
					success = (Boolean) load(SUCCESS);
					serverCertificate = (X509Certificate) load(SERVERCERTIFICATE);
					// An error message ends the wizard at once, since tidy moves to step 2 with
					// it. With no error and no certificate the connection test passed, so next()
					// runs twice and step 1, the trust confirmation, is skipped. With a
					// certificate, next() runs once and the user lands on step 1.
					if (errorMessage != null) {
						return tidy(errorMessage);
					} else if (serverCertificate == null) {
						this.next();
					}
					this.next();
				} else if (getStep() == 1) {
					// Loaded from the cache again, because the step 1 postback does not pass
					// through the step 0 branch that fills this field.
					serverCertificate = (X509Certificate) load(SERVERCERTIFICATE);
					DSMTrustManager.addCertificate(serverCertificate, true, this.context);

					// The certificate is already trusted at this point, so a failure in the
					// directory update only clears success and does not undo the trust.
					if(directoryID > 0) {
						TNConnection connection = null;
						try {
							connection = this.context.beginConnection();

							Directory directory = DirectoryPeer.retrieveByPK(directoryID, connection);
							
							// Certificate mode is saved only when it is not already on, so a
							// directory that is already set needs no write.
							if (!directory.isCertificateMode()) {
								directory.setCertificateMode(true);
								directory.save(connection);
							}
							
						} catch (Exception ex) {
							CommonBean.log.error("Unable to enable certificate mode for directory " + directoryID, ex);
							success = false;
						} finally {
							this.context.close(connection);
						}
					}
					
					this.next();
				} else if (getStep() == 2) {
					onloadClose();
				}
			}
			
		} else {
			// A first, non-postback request starts at step 0 with a new GUID, which keys the
			// thread's progress entry.
			this.setStep(0);
			this.setGuid(new GUIDGenerator().toString());
			
			startImportThread();
		}
		
		return tidy(null);
	}

	/**
	 * Both return paths of processRequest go through here, so the button state always matches the
	 * final step. A non-null message is stored for display and forces step 2; steps 0 and 1 differ
	 * only in the middle value passed to setButtonState.
	 */
	private boolean tidy(String msg) throws ModelException {
		
		if (msg != null) {
			errorMsg = msg;
			this.setStep(2);
		} 
		
        if (this.getStep() == 0) {
            this.setButtonState(0, 0, 1);
        } else if (getStep() == 1) {
            this.setButtonState(0, 1, 1);
        } else if (getStep() == 2){
            this.setButtonStateClose();
        } 
        
        return true;
		
	}
	
	public Integer getVirtualID() {
		return this.virtualID;
	}
	public Integer getDirectoryID() {
		return this.directoryID;
	}	
	public Integer getCertificateUpdateMode() {
		return this.certificateUpdateMode;
	}
	public String getServerCertificate() {
		
		try {
			// Gives the page the DER encoding as Base64 text; when no certificate is held,
			// getEncoded fails on null and the catch returns an empty string.
			return new String(Base64.encodeBase64(serverCertificate.getEncoded()));
		} catch (Exception ex) {
			return "";
		}
	}
	
	public CertificateDecoder getServerCertificateDecoder() {
		// A new decoder is built on every call from whatever certificate the field holds at that
		// moment.
		return new CertificateDecoder(serverCertificate, rm, this.context);
	}	
	public String getCustomNextOnclick() {
		return this.customNextOnclick;
	}
	public Integer getCloudID() {
        return this.cloudID;
    }

	public boolean getSuccess() {
		return success;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Start the Import thread
	 */
	private void startImportThread() {
		// The thread gets the target values and the GUID, not the bean; its results come back
		// through cache calls that the step 0 postback reads with load.
		ImportThread t = new ImportThread(this.virtualID, this.directoryID, this.cloudID, this.certificateUpdateMode, this.getGuid(), this.nsxAddress, this.nsxPort, this.rm, this.context);
		// As a daemon thread it does not keep the JVM running if shutdown comes while a connection
		// test is still pending.
		t.setDaemon(true);
		t.start();
		// The client-side script startImportProgressMonitor runs on page load to follow the
		// thread's progress.
		this.onloadCustom("startImportProgressMonitor();");
	}
	
	
	/**
	 * Runs the connection tests away from the request thread. The blocks run in the order virtual,
	 * directory, cloud. Each block catches its own exception, so a later block still runs after an
	 * earlier one failed. All blocks write to one set of result locals, so a later block can
	 * replace values set by an earlier one.
	 */
	public static class ImportThread extends WizardThread {

		private Integer virtualID = null;
		private Integer directoryID = null;
        private Integer cloudID = null;
		//0 = ignore NSX
		//1 = manager
		//2 = agent
		private Integer certificateUpdateMode = null;
		private String nsxAddress = "";
		private Integer nsxPort =null;
		
        
		public ImportThread(Integer virtualID, Integer directoryID, Integer cloudID, Integer certificateUpdateMode,
				        		String guid, String nsxAddress, Integer nsxPort, ResourceManager rm, UserContext context) {
			super(guid, rm, context);
			this.virtualID = virtualID;
			this.directoryID = directoryID;
            this.cloudID = cloudID;
			this.certificateUpdateMode = certificateUpdateMode;
			this.nsxAddress = nsxAddress;
			this.nsxPort = nsxPort;
		}
		
		/**
		 * The outer finally caches the three results and marks progress complete even if a block
		 * throws an unchecked exception, so step 0 finds entries to load.
		 */
		public void run() {
			
			Progress progress = null;
			String _errorMessage = null;
			// _success starts true and is cleared by any failed connection test, even one that
			// yields a certificate the user can trust.
			boolean _success = true;
			X509Certificate _serverCertificate = null;
			
			
			try {
				
		        // register a progress bean for the progress modal popup
		        progress = ProgressPool.getInstance(this.guid);
				
				if (this.virtualID > 0) {
					String serverAddress = "";
					int serverPort = 0;
					String userid = "";
					String password = "";
					
	            	// try-with-resources closes the database connection; the connection tests
	            	// below run while it is still open.
	            	try (TNConnection connection = this.context.beginConnection()) {
	    				Virtual virtual = VirtualPeer.retrieveByPK(this.virtualID, connection);
	    				
	    				if (certificateUpdateMode == 1) { //1 = by manager
    						serverAddress = virtual.getNSXAddress();
    						serverPort = virtual.getNSXPort();
    						userid = virtual.getNSXUserID();
    						// The stored NSX password is decrypted with the manager's private key,
    						// read over the same database connection.
    						password = Crypt.decrypt(virtual.getNSXPassword(), ManagerGlobals.getPrivateKey(connection));

                            //test NSX connection
                            try{
                                // A FailedLoginException is caught and dropped, so the test counts
                                // as passed and no certificate or error is recorded. An
                                // NSXException with error code 8 causes one retry with 2 instead
                                // of 1 as the fifth argument; any other NSXException goes to the
                                // outer catch.
                                VirtualUtilities.getNSXVersion(serverAddress, serverPort, userid, password, 1, context);
                            } catch(FailedLoginException ex){
                                // ignore exception.
                            } catch (NSXException ex) {
                                if (ex.getErrorCode() == 8) {
                                    try{
                                        VirtualUtilities.getNSXVersion(serverAddress, serverPort, userid, password, 2, context);
                                    } catch(FailedLoginException e){
                                        // ignore exception.
                                    }
                                } else {
                                    throw ex;
                                }
                            }
    					} else if (certificateUpdateMode == 2) { //2= info sent to agent
    						// Mode 2 tests the address and port from the request with credentials
    						// fixed in code. The same rules as mode 1 apply: a dropped login
    						// failure and one retry on error code 8.
    						serverAddress = this.nsxAddress;
    						serverPort = this.nsxPort;
    						userid = "testuser";
    						password = "12345";

                            //test NSX connection
                            try{
                                VirtualUtilities.getNSXVersion(serverAddress, serverPort, userid, password, 1, context);
                            } catch(FailedLoginException ex){
                                // ignore exception.
                            } catch (NSXException ex) {
                                if (ex.getErrorCode() == 8) {
                                    try{
                                        VirtualUtilities.getNSXVersion(serverAddress, serverPort, userid, password, 2, context);
                                    } catch(FailedLoginException e){
                                        //do nothing. e.g. testuser is invalid in the first place
                                    }
                                } else {
                                    throw ex;
                                }
                            }

    					} else {
    						serverAddress = virtual.getServerAddress();
    						serverPort = virtual.getServerPort();
    						userid = virtual.getUserID();
    						password = Crypt.decrypt(virtual.getPassword(), ManagerGlobals.getPrivateKey(connection));
    						// Otherwise the virtualization server itself is tested with its stored
    						// address and decrypted credentials; any failure to connect goes to
    						// the catch below.
    						VirtualUtilities.openConnection(serverAddress, serverPort, userid, password, this.context);
    					}
    					

	            	} catch (Exception ex) {
	            		_success = false;
	            		
                        String msgDetail = ex.getMessage();
                        // Falls back to toString when getMessage is null, so the logged reason
                        // still names the exception class.
                        String reason = (msgDetail == null ? ex.toString() : msgDetail);
	    		        
						// A CertificateException whose message starts with CERTIFICATE= carries
						// the server certificate. The text after that 12-character prefix is
						// Base64-decoded and parsed. It is looked for in three places: an
						// AxisFault's detail under an SSLHandshakeException, thrown directly, or
						// two causes deep under an SSLHandshakeException.
						if(ex instanceof AxisFault){
							Throwable rootCause = ((AxisFault)ex).detail;
							if (rootCause instanceof SSLHandshakeException){
								if (rootCause.getCause() instanceof CertificateException) {
									String certificateString = rootCause.getCause().getMessage();
									if (certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
										certificateString = certificateString.substring("CERTIFICATE=".length());
										_serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
									}
								} 
							}
						} else if (ex instanceof CertificateException) {
						    String certificateString = ex.getMessage();
						    if(certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
			                    certificateString = certificateString.substring("CERTIFICATE=".length());
			                    _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
			                }else if(certificateString != null && ManagerGlobals.isFIPSMode() && certificateString.contains("Unable to find certificate chain")){
			                	// in FIPS mode, fetch the NSX certificate with OpenSSL
			                	if(this.certificateUpdateMode == 1 || this.certificateUpdateMode == 2) {
			                	    // In FIPS mode, when the message reports no certificate chain,
			                	    // the certificate is fetched through OpenSSL, but only in NSX
			                	    // modes 1 and 2; a null result leaves nothing captured.
			                	    X509Certificate certificate = OpenSSLUtilities.getX509Certificate(serverAddress, serverPort, false, this.context);
			                    	if (certificate != null) {
			                    		_serverCertificate = certificate;
			                    	}
			    			 	}
			              	}
			            } else if(ex.getCause() instanceof SSLHandshakeException) {
							if (ex.getCause().getCause() instanceof CertificateException) {
							    CertificateException certEx = (CertificateException)ex.getCause().getCause();
							    String certificateString = certEx.getMessage();
							    if(certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
				                    certificateString = certificateString.substring("CERTIFICATE=".length());
				                    _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
				                }else if(certificateString != null && ManagerGlobals.isFIPSMode() && certificateString.contains("No issuer certificate for certificate")){
				                	// in FIPS mode, fetch the server certificate with OpenSSL when not connecting to NSX
				                	if(this.certificateUpdateMode != 1 && this.certificateUpdateMode != 2) {
				                	    // This is the opposite of the direct-exception case: the
				                	    // OpenSSL fetch on the missing-issuer message is used only
				                	    // outside modes 1 and 2, that is, for the virtualization
				                	    // server itself.
				                	    X509Certificate certificate = OpenSSLUtilities.getX509Certificate(serverAddress, serverPort, false, this.context);
				                    	if (certificate != null) {
				                    		_serverCertificate = certificate;
				                    	}
				    			 	}
				              	}
			                }
						}
	    		        
	    		        // no certificate could be extracted from the exception
	    		        if (_serverCertificate == null) {
	    		        	// With no certificate captured the failure is final: the message names
	    		        	// the NSX or virtualization address depending on the mode, and the
	    		        	// step 0 postback ends the wizard with it.
	    		        	CommonBean.log.warn("Could not connect with " + serverAddress + " Reason:" + reason);
	    		        	if(certificateUpdateMode == 1 || certificateUpdateMode == 2) {
	    		        		_errorMessage = this.rm.format("error.unableToEstablishNSXConnection", new Object[]{serverAddress});
	    		        	} else {
	    		        		_errorMessage = this.rm.format("error.unableToEstablishVirtualConnection", new Object[]{serverAddress});
	    		        	}
	    		        }
	            	}
				} 
				
				
				// Runs even if the virtual block failed, and writes to the same result variables.
				if (this.directoryID > 0) {
					String serverAddress = "";
					int serverPort = 0;
					Integer accessMethod = 0;
					String userid = "";
					String password = "";
					
	            	// Address, port and access method are declared outside the try so the catch
	            	// can use them for the OpenSSL fetch and the message; if the record lookup
	            	// fails they keep their initial empty values.
	            	try (TNConnection connection = this.context.beginConnection()) {
	    				Directory directory = DirectoryPeer.retrieveByPK(this.directoryID, connection);
	    				
	    				serverAddress = directory.getServerAddress();
	    				serverPort = directory.getServerPort();
	    				accessMethod = directory.getAccessMethod();
	    				userid = directory.getUserID();
	    				password = Crypt.decrypt(directory.getPassword(), ManagerGlobals.getPrivateKey(connection));
	    				
	                    // test the connection. this will throw an exception if there is a problem
	                	NamingUtilities.getRootNode(serverAddress, serverPort, accessMethod, userid, password, true, this.context);

	            	} catch (Exception ex) {
	            		_success = false;
	            		
		        	    CommonBean.log.error("Unable to connect to the computer "+serverAddress+" on port "+serverPort+":"+ex.toString(), ex);
		        	    
		        	    // reason starts empty and is filled from resource strings chosen by the
		        	    // exception type; it becomes the third argument of the final message.
		        	    String reason = "";
		        	    // A CommunicationException is classified by its root cause: unknown host,
		        	    // refused connection, TLS handshake, or an I/O error when the access
		        	    // method is 4.
		        	    if(ex instanceof CommunicationException) {
		        	    	Throwable rootCause = ((CommunicationException)ex).getRootCause();
		        	    	if(rootCause instanceof UnknownHostException) {
		        	    		reason = this.rm.getString("error.unknownHostException");
		        	    	} else if (rootCause instanceof ConnectException) {
		        	    		reason = this.rm.getString("error.connectException");
		        	    	} else if (rootCause instanceof SSLHandshakeException){
	        	    			reason = this.rm.getString("error.sslHandshakeException"); // reason should be included into result message.
		        	    		// The CertificateException message decides the outcome. The
		        	    		// prefixed form yields the certificate. In FIPS mode the
		        	    		// missing-issuer form triggers an OpenSSL fetch. A subject
		        	    		// mismatch adds an explanation to reason. Any other message, or a
		        	    		// null one, is only logged.
		        	    		if (rootCause.getCause() instanceof CertificateException) {
					    			String certificateString = rootCause.getCause().getMessage();
					    			if(certificateString == null) { // unexpected exception, log it
		        	                    CommonBean.log.error("Unexpected certificateException: ", rootCause.getCause());
		        	                }else if(certificateString.startsWith("CERTIFICATE=")) {
			                            //get certificate to display in jsp
			                            certificateString = certificateString.substring("CERTIFICATE=".length());
			                            _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
				        	        }else if(ManagerGlobals.isFIPSMode() && certificateString.contains("No issuer certificate for certificate")){
			                            // in FIPS mode, fetch the directory certificate with OpenSSL
			                            X509Certificate certificate = NamingUtilities.getCertificateByOpenSSL(serverAddress, serverPort, accessMethod, this.context);
			                            if (certificate != null) {
			                                _serverCertificate = certificate;
			                            }
			                        }else if(NamingUtilities.isCertificateSubjectNotMatch(certificateString)){
			                            // The server address (IP Address or host name) of the LDAP directory isn't the same as it in the SSL certificate.
			                            reason = reason + ". " + this.rm.getString("error.unableToEstablishDirectoryConnection.IPNotMatchCertificate");
			                        }else{ // unexpected exception, log it
		        	                    CommonBean.log.error("Unexpected certificateException: ", rootCause.getCause());
					    			}
		        	    		}
		        	    	} else if (rootCause instanceof IOException && accessMethod == 4) {
		        	    		// ssl via startTLS
		        	    		reason = this.rm.getString("error.connectExceptionStartTLS");
		        	    	}
		        	    } else if(ex instanceof SSLHandshakeException){
	        	    		// A bare SSLHandshakeException is handled like the wrapped case, but
	        	    		// without the subject-mismatch check and without logging other
	        	    		// messages.
	        	    		reason = this.rm.getString("error.sslHandshakeException"); // reason should be included into result message.
		        	    	if (ex.getCause() instanceof CertificateException) {
				    			String certificateString = ex.getCause().getMessage();
			        	    	if(certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
			                        //get certificate to display in jsp
			                        certificateString = certificateString.substring("CERTIFICATE=".length());
			                        _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
			        	    	}else if(certificateString != null && ManagerGlobals.isFIPSMode() && certificateString.contains("No issuer certificate for certificate")){
		        	    			// in FIPS mode, fetch the directory certificate with OpenSSL
		        	    			X509Certificate certificate = NamingUtilities.getCertificateByOpenSSL(serverAddress, serverPort, accessMethod, this.context);
		        	    			if (certificate != null) {
		        	    				_serverCertificate = certificate;
		        	    			}
		        	    		}
		        	    	}
		        	    } else if(ex instanceof AuthenticationException){
		        	    	reason = this.rm.getString("error.authenticationException");
		        	    }
	    			    
	    		        // no certificate could be extracted from the exception
	    			    if (_serverCertificate == null) {
	    		        	// Built only when no certificate was captured, from address, port and
	    		        	// reason; a captured certificate sends the user to the trust step
	    		        	// instead.
	    		        	_errorMessage = this.rm.format("error.unableToEstablishDirectoryConnection", new Object[]{serverAddress, serverPort, reason});
	    		        }

	            	} 
			    	
				} // end if directoryID > 0
				
				// The cloud test is done by CloudService, which is given only the cloud ID and the
				// context; the database is used here just to read the provider name.
				if(this.cloudID > 0) {
				    String cloudProviderName = "";
                    
                    TNConnection connection = null;
                    try {
                        connection = this.context.beginConnection();
                        Cloud cloudObject = CloudPeer.retrieveByPK(this.cloudID, connection);
                        cloudProviderName = cloudObject.getName();
                        
                        // test the connection. this will throw an exception if there is a problem
                        this.context.close(connection);
                        connection = null;
                        CloudService.getInstance().testCloudAccountConnection(this.cloudID, this.context);
                    } catch (Exception ex) {
                        _success = false;

                        String msgDetail = ex.getMessage();
                        String reason = (msgDetail == null ? ex.toString() : msgDetail);

                        // Only a CloudException wrapping a ValidationException that wraps a
                        // CloudSSLException is searched. The certificate text is read from the
                        // CloudSSLException's own cause.
                        if(ex instanceof CloudException && ex.getCause() instanceof ValidationException){
                            ValidationException valEx = (ValidationException)ex.getCause();
                            if (valEx.getCause() instanceof CloudSSLException) {
                                String certificateString = valEx.getCause().getCause().getMessage();
                                if(certificateString.startsWith("CERTIFICATE=")) {
                                    //get certificate to display in jsp
                                    certificateString = certificateString.substring("CERTIFICATE=".length());
                                    _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                                }
                            }
                        }

                        //no certificate could be extracted from the exception
                        if (_serverCertificate == null) {
                            // The log names the cloud ID, while the user message names the
                            // provider, which stays empty if the record lookup itself failed.
                            CommonBean.log.warn("Could not connect with " + this.cloudID + " Reason:" + reason);
                            _errorMessage = this.rm.format("error.unableToEstablishCloudProviderConnection", new Object[]{cloudProviderName});
                        }

                    } finally {
                        this.context.close(connection);
                    }
				}// end if cloudID

			} finally {
				// Cached under the same keys that the step 0 postback loads; _serverCertificate
				// stays null when no certificate was recovered.
				this.cache(ERRORMESSAGE, _errorMessage);
				this.cache(SUCCESS, _success);
				this.cache(SERVERCERTIFICATE, _serverCertificate);
				
				// progress stays null if getInstance threw; otherwise setComplete tells the page
				// monitor that the results are ready.
				if (progress != null) {
					progress.setComplete();
				}
		        
			}
		}

		
	}	
}
