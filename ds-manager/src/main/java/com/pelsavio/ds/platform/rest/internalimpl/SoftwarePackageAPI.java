/*
 * Handles authenticated requests to upload, list, import, export and delete agent installer
 * packages, and to start a software update inventory check. Every public method first resolves a
 * UserContext from the session id and then requires the MANAGE_UPDATE_VIEW right through
 * checkAuthorization. An upload is copied to a temp file with a sanitized name, validated on its
 * name, fingerprint, package format and jar signature, and then stored with
 * AgentInstallerStoreCommand. An import instead looks up a SoftwareUpdateEntry by title and stores
 * the installer from that entry's download URL. Listing and deletion both load installers and fill
 * their summary fields against the latest update entries before using them. Import, delete and
 * export report failures inside their response objects, while upload and list rethrow them.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.google.gson.Gson;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AgentInstallerDeleteCommand;
import com.dranotix.manager.core.command.AgentInstallerStoreCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ProcessSoftwareUpdateInventoryCommand;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.general.exceptions.FileExistsValidationException;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.core.util.JarFileUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.internal.api.ISoftwarePackageAPI;
import com.pelsavio.ds.platform.rest.internalobject.software.DeletePackagesRequest;
import com.pelsavio.ds.platform.rest.internalobject.software.ExportPackageRequest;
import com.pelsavio.ds.platform.rest.internalobject.software.ExportPackageResponse;
import com.pelsavio.ds.platform.rest.internalobject.software.ImportPackageRequest;
import com.pelsavio.ds.platform.rest.internalobject.software.ImportPackageResponse;
import com.pelsavio.ds.platform.rest.internalobject.software.PackageResponse;
import com.pelsavio.ds.platform.rest.internalobject.software.SoftwarePackageElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 *         This class defines the REST service for internal portal to the
 *         manager API for actions manipulating software packages.
 * 
 */
public class SoftwarePackageAPI implements ISoftwarePackageAPI
{
    private static final Log log = LogFactory.getLog( SoftwarePackageAPI.class );
    /**
     * Multipart form field that holds the uploaded files; parts sent under any other field name
     * are ignored by uploadSoftwarePackage.
     */
    private static final String UPLOADFILE_FIELD_NAME = "uploadedFile";


    /**
     * Processes each part under the upload field in turn: it reads the file name from the part
     * headers, saves the body to a temp file, validates it and stores it using its own T0
     * connection. The first failure ends the loop and propagates to the caller, so parts after it
     * are not processed. Returns the literal "done" once every part is stored.
     */
    @Override
    public String uploadSoftwarePackage( String sID, MultipartFormDataInput input ) throws Exception
    {
        UserContext context = AuthenticateHelper.getUserContext( sID, AllowType.ANY, true );
        checkAuthorization(context);
        
        // Overwritten for each part, so it only ever holds the name of the part being processed.
        String uploadedFileName = "";
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> inputParts = uploadForm.get( UPLOADFILE_FIELD_NAME );

        for( InputPart inputPart : inputParts ) {
            try {
                MultivaluedMap<String, String> header = inputPart.getHeaders();
                uploadedFileName = getFileName( header );

                // convert the uploaded file to InputStream
                InputStream inputStream = inputPart.getBody( InputStream.class, null );

                String tempDirectory = FolderUtilities.getTempFolder( true );
                // Any character other than ASCII letters, digits, dot or hyphen becomes an
                // underscore, so "my agent(1).jar" is saved as "my_agent_1_.jar". The unsanitized
                // name is still the one passed to validation and to the store command.
                String tempFileName = tempDirectory + uploadedFileName.replaceAll( "[^a-zA-Z0-9.-]", "_" );
                saveTempFile( inputStream, tempFileName );

                File tempFile = new File( tempFileName );

                // The try-with-resources closes the connection after the store finishes, and also
                // when validation or storing throws.
                try ( T0Connection connection = context.beginT0Connection() ) {
                    validateUploadFile( uploadedFileName, tempFile, connection );

                    // Receives the original uploaded name rather than the temp file name, so the
                    // stored installer keeps the name the client sent.
                    AgentInstallerStoreCommand storeCommand = new AgentInstallerStoreCommand( tempFile, uploadedFileName, "", false, 0, (short) -1, true, context );
                    storeCommand.execute();
                    AgentInstaller installer = storeCommand.getSavedAgentInstaller();
                    
                    // Turns a store that produced no saved installer into an exception, which the
                    // catch below logs and rethrows.
                    if (installer == null) {
                        throw new NullPointerException("Fail to get agent installer.");
                    }
                    
                    // Summary fields of the new installer are computed against every installer and
                    // the latest version of each update entry.
                    Map<String,SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap( connection );
                    List<AgentInstaller> allInstallers = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), connection);
                    installer.populateSummaryFields(allInstallers, latestEntries, connection);
                    
                } catch (Exception ex) {
                    // Logs the failure and rethrows the same exception, so the caller still sees
                    // the original error.
                    log.error( "Failed to store agent installer into database through REST API", ex );
                    throw ex;
                }
            } catch (IOException e) {
                // Covers failures while reading the part headers or body and while writing the
                // temp file.
                log.error( "Failed to store agent installer as temp file through REST API", e );
                throw e;
            }
        }

        return "done";
    }
    
    /**
     * Runs its checks in a fixed order. First the name, the platform and version parsed from it,
     * and the file fingerprint are checked together; then the installer type, taken from the file
     * name, decides which content checks apply. Types 6 and 7 must pass isLegoPackage, and types
     * 6, 7 and 8 must carry a jar signature with a signer name. Any failed check throws, which
     * stops the upload before anything is stored.
     */
    private void validateUploadFile(String uploadedFileName, File tempFile, T0Connection connection) throws Exception
    {
        try {
            String platform = StringUtilities.getPlatformFromInstallerName( uploadedFileName );
            String version = StringUtilities.getVersionFromInstallerName( uploadedFileName );
            // SHA1 fingerprint of the temp file's contents, so the name check also sees what was
            // actually uploaded.
            String fingerprint = CredentialManager.getFingerprint( tempFile, "SHA1", true );
            AgentInstallerPeer.validateInstallerName( uploadedFileName, platform, version, fingerprint, connection );
        } catch (FileExistsValidationException ex) {
            // Only a FileExistsValidationException removes the temp file here; other exceptions
            // from this block propagate and leave the file where it is.
            try {
                // Clean up the temp file before rethrowing
                tempFile.delete();
            } catch (Exception ignore) {
            }
            throw ex;
        }
        
        // The type comes from the file name alone, so the content checks that follow depend on how
        // the client named the file.
        int agentInstallerType = AgentInstallerPeer.getType(uploadedFileName);
        if ((agentInstallerType == 7 
                || agentInstallerType == 6) 
                && !AgentInstallerPeer.isLegoPackage( tempFile )) {
            throw new ValidationException( new Resource(CoreNamespace.CNS, "error.invalidInstallerFile").setFormatObjects(new Object[]{uploadedFileName}));
        }
        
        if (agentInstallerType == 7
                || agentInstallerType == 6 
                || agentInstallerType == 8) {
            // Any exception from verifySignature, including the ValidationException thrown for a
            // missing signer name, is replaced by the same invalid-installer error, so the caller
            // sees one message whatever the cause.
            try {
                JarFileUtilities.JarFileResult result = JarFileUtilities.verifySignature( tempFile, true );
                if (result.getSigningName() == null) {
                    throw new ValidationException( new Resource(CoreNamespace.CNS, "error.invalidInstallerFile").setFormatObjects(new Object[]{uploadedFileName}));
                }
            } catch (Exception ex) {
                throw new ValidationException( new Resource(CoreNamespace.CNS, "error.invalidInstallerFile").setFormatObjects(new Object[]{uploadedFileName}));
            }
        }
    }

    /**
     * Splits the Content-Disposition header on ';' and uses the first segment that starts with
     * "filename" once trimmed. That segment is split on '=', quotes are removed and
     * FilenameUtils.getName drops any directory part. For example, form-data; name="uploadedFile";
     * filename="C:\dir\a.jar" gives "C:\dir\a.jar" after the split, C:\dir\a.jar once the quotes
     * are gone, and finally a.jar. Returns "unknown" when no segment starts with filename.
     */
    private String getFileName( MultivaluedMap<String, String> header )
    {

        String[] contentDisposition = header.getFirst( "Content-Disposition" ).split( ";" );

        for( String filename : contentDisposition ) {
            if( (filename.trim().startsWith( "filename" )) ) {

                String[] name = filename.split( "=" );

                String finalFileName = FilenameUtils.getName( name[1].trim().replaceAll( "\"", "" ) );
                return finalFileName;
            }
        }
        return "unknown";
    }

    // save uploaded file to new location
    private void saveTempFile( InputStream inputStream, String tempFileName ) throws IOException
    {
        // The nested finally blocks close the output stream and then the input stream, even when
        // the copy fails. FileOutputStream replaces any file that already exists at this path.
        try {
            FileOutputStream fos = new FileOutputStream( tempFileName );
            try {
                // Copy buffer of 10 * 1024 = 10240 bytes.
                byte[] buffer = new byte[10 * 1024];
                int n;
                // read returns -1 at end of stream and may fill only part of the buffer, so only
                // the first n bytes are written each time.
                while( (n = inputStream.read( buffer )) != -1 ) {
                    fos.write( buffer, 0, n );
                }
            } finally {
                fos.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Runs the software update inventory check; on failure the error is
     * logged and a system event is saved.
     */
    @Override
    public boolean updateSoftwareInventory( String sID ) throws Exception
    {
        boolean result = false;
        UserContext context = AuthenticateHelper.getUserContext( sID, AllowType.ANY, true );
        checkAuthorization(context);
        
        // Runs the inventory command inside the try so that its failures give a false result
        // instead of an exception. Authentication and authorization failures above still throw.
        ProcessSoftwareUpdateInventoryCommand checkForSoftwareUpdateNowCommand = new ProcessSoftwareUpdateInventoryCommand( context, false );
        try {
            checkForSoftwareUpdateNowCommand.execute();
            result = true;
        } catch( Exception ex ) {
            String message = "";
            // A ValidationException's message is localized to the user's locale, while other
            // exceptions contribute their raw message.
            if( ex instanceof ValidationException ) {
                message = ((ValidationException) ex).getMessage( context.getLocale() );
            } else {
                message = ex.getMessage();
            }
            log.error( "Exception caught while processing software update inventory: " + message, ex );
            Resource reason = new Resource( CoreNamespace.CNS, "all.systemEvents.descriptions.softwareInventoryCheckFailed" );
            SystemEventPeer.saveEventLogOnException( SystemEvent.Type.INVENTORY_SOFTWARE_CHECK_FAILED, reason, context );
        }

        return result;
    }

    @Override
    public ImportPackageResponse importPackage( ImportPackageRequest request ) throws Exception
    {
        // The connection is opened by hand rather than with try-with-resources because the lambda
        // below must close it. Each path closes it exactly once: a failed lookup closes and
        // rethrows, a found entry closes in the lambda's finally block, and a missing entry closes
        // after the lambda.
        ImportPackageResponse response = new ImportPackageResponse();
        UserContext context = AuthenticateHelper.getUserContext( request.getSessionId(), AllowType.ANY, true );
        checkAuthorization(context);

        T0Connection t0Connection = context.beginT0Connection();

        Optional<SoftwareUpdateEntry> softwareUpdateEntry;
        try {
            softwareUpdateEntry = getSoftwareUpdateEntryByTitle( request, t0Connection );
        } catch( Exception e ) {
            context.close( t0Connection );
            throw e;
        }

        // Errors while storing are caught inside the lambda because the Consumer passed to
        // ifPresent cannot throw checked exceptions. They are reported through the response's
        // success flag and message instead.
        softwareUpdateEntry.ifPresent( s -> {
            try {
                storeAgentInstaller( context, t0Connection, s );
                response.setSuccess( true );
            } catch( Exception e ) {
                log.error( e );
                response.setSuccess( false );
                response.setMessage( e.getMessage() );
            } finally {
                context.close( t0Connection );
            }
        } );
        // When no entry matches the title, the response is returned without setSuccess being
        // called.
        if ( !softwareUpdateEntry.isPresent() ) {
            context.close( t0Connection );
        }
        return response;
    }

    /**
     * Fills the entry's summary fields from the installers keyed by full version and from the set
     * of updates applicable to them. It then builds the download URL from the entry's file name
     * and the connection's default locale, and stores an installer from that URL under the base
     * file name.
     */
    private void storeAgentInstaller( UserContext context, T0Connection t0Connection, SoftwareUpdateEntry s ) throws Exception
    {
        Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap( t0Connection );
        Map<String, AgentInstaller> installersByVersionKey = AgentInstallerPeer.getInstallersByFullVersionMap( t0Connection );
        Set<SoftwareUpdateEntry> applicableUpdates = SoftwareUpdateEntryPeer.getApplicableUpdates( installersByVersionKey.values(), latestEntries );

        s.populateSummaryFields( installersByVersionKey, applicableUpdates, t0Connection );
        URL downloadUrl = SoftwareUpdateDownloadJob.getDownloadUrl( s.getFileName(), t0Connection.getDefaultLocale() );
        AgentInstallerStoreCommand storeCommand = new AgentInstallerStoreCommand( downloadUrl, FilenameUtils.getName( s.getFileName() ), "", true,
                2, s.getReleaseType(), true, context );
        storeCommand.execute();
    }

    private Optional<SoftwareUpdateEntry> getSoftwareUpdateEntryByTitle( ImportPackageRequest request, T0Connection t0Connection ) throws SQLException
    {
        Criteria crit = new Criteria();
        // The title is trimmed before the match, so leading or trailing spaces in the request do
        // not prevent a match.
        crit.where( "TITLE", request.getSoftwareTitle().trim() );
        List<SoftwareUpdateEntry> softwareUpdateEntryList = SoftwareUpdateEntryPeer.doSelect( crit, t0Connection );
        // Only the first row returned is used when several entries share the title; no rows gives
        // an empty Optional.
        Optional<SoftwareUpdateEntry> softwareUpdateEntry = softwareUpdateEntryList.stream().findFirst();
        return softwareUpdateEntry;
    }

    @Override
    public String listPackages( String sID ) throws Exception
    {
        UserContext context = AuthenticateHelper.getUserContext( sID, AllowType.ANY, true );
        checkAuthorization(context);
        
        Criteria crit = new Criteria();
        List<SoftwarePackageElement> list = new ArrayList<SoftwarePackageElement>();
        // Stays null for contexts that are not T0, because the query block below runs only for T0
        // contexts.
        String result = null;
        if( context.isT0() ) {
            // Read-uncommitted isolation is used for this read-only listing.
            try( T0Connection connection = context.beginT0Connection( EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED )) {
                List<AgentInstaller> installersList = AgentInstallerPeer.doSelectNoAgentFile( crit, connection );

                // Need to get all installers set to make sure we include
                // the full installer in determining update status.
                List<AgentInstaller> fullInstallersList = AgentInstallerPeer.doSelectNoAgentFile( new Criteria(), connection );

                Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap( connection );
                // Fills the summary fields of the objects in installersList, using
                // fullInstallersList and the latest entries as reference.
                AgentInstallerPeer.populateSummaryFields( installersList, fullInstallersList, latestEntries, connection );

                // Null entries and online-help packages are dropped, and each remaining installer
                // is wrapped and added to the list that Gson serializes as a JSON array.
                installersList.stream().filter( i -> i != null)
                    .filter( i -> !i.isOnlineHelpPackage() )
                    .forEach( i -> {
                    SoftwarePackageElement e = wrapSoftwarePackageElement( i );
                    list.add( e );
                });

                Gson gson = new Gson();
                result = gson.toJson( list );
            } catch (Exception e) {
                log.error( e );
                throw e;
            }
        }

        return result;
    }

    /**
     * Shared by every public method right after authentication; users without MANAGE_UPDATE_VIEW
     * get a ModelException.
     */
    private void checkAuthorization(UserContext context) throws ModelException
    {
        if(!Security.can( context, Rights.Right.MANAGE_UPDATE_VIEW )) {
            throw new ModelException("Invalid access, this user is not allowed to do this action.");
        }
    }
    
    private SoftwarePackageElement wrapSoftwarePackageElement( AgentInstaller i )
    {
        SoftwarePackageElement e = new SoftwarePackageElement();
        e.setId( i.getAgentInstallerID() );
        e.setName( i.getName() );
        // The latest flag is true only when the summary state equals 0; every other value maps to
        // false.
        e.setLatest( i.getSummaryIsLatestState() == 0 );
        e.setPlatform( i.getPlatform() );
        e.setVersion( i.getVersion() );
        e.setImportDate( i.getDownloaded() );
        e.setDownloaded( i.getSummaryDownloaded() );
        return e;
    }

    /**
     * Fills summary fields for all installers, then keeps a map by id that supplies versions for
     * sorting kernel-support deletions. Every requested id is checked before anything is deleted,
     * and ids are grouped by agent type. Installers of other types are deleted first, then type 6,
     * then type 7 in version order. Installers that are in use are reported in the message while
     * success stays true. Any exception becomes a failure response, and the finally block closes
     * the connection on every return path.
     */
    @Override
    public PackageResponse deletePackages( DeletePackagesRequest request ) throws Exception
    {
        PackageResponse response = new PackageResponse();
        UserContext context = AuthenticateHelper.getUserContext( request.getSessionId(), AllowType.ANY, true );
        checkAuthorization(context);
        
        Criteria crit = new Criteria();
        List<Integer> agentInstallerList = new ArrayList<>();
        List<Integer> kernelSupportList = new ArrayList<>();
        List<Integer> otherInstallerList = new ArrayList<>();
        Map<Integer,AgentInstaller> installerMap = new HashMap<>();

        T0Connection connection = null;
        try {
            connection = context.beginT0Connection();

            List<AgentInstaller> installersList = AgentInstallerPeer.doSelectNoAgentFile( crit, connection );
            // Need to get all installers set to make sure we include the full
            // installer in determining update status.
            List<AgentInstaller> fullInstallersList = AgentInstallerPeer.doSelectNoAgentFile( new Criteria(), connection );
            Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap( connection );
            AgentInstallerPeer.populateSummaryFields( installersList, fullInstallersList, latestEntries, connection );

            // The isT0 test does not depend on the element, so for a context that is not T0 this
            // map stays empty.
            installersList.stream()
                .filter( i -> i != null)
                .filter( i -> !i.isOnlineHelpPackage() )
                .filter( i-> context.isT0() )
                .forEach( i -> installerMap.put( i.getAgentInstallerID(), i ));
            
            // The first id with no installer returns a failure before any deletion has happened.
            for (Integer id : request.getIds()) {
                AgentInstaller agentInstaller = AgentInstallerPeer.retrieveByPKNoAgentFile( id, connection );
                if (agentInstaller == null) {
                    response.setSuccess(false);
                    response.setMessage("AgentInstaller (id:"+id+") is not found");
                    return response;
                }
                
                if (agentInstaller.getAgentType() == 6) {
                    agentInstallerList.add( id );
                } else if (agentInstaller.getAgentType() == 7) {
                    kernelSupportList.add( id );
                } else {
                    otherInstallerList.add( id );
                }
            }

            // aipInUseMap is shared by both non-kernel batches, so it collects in-use entries from
            // both of them.
            Map<Integer, AgentInstaller> aipInUseMap = new HashMap<>();
            Map<Integer, AgentInstaller> kspInUseMap = new HashMap<>();
            if (!otherInstallerList.isEmpty()) {
                deleteInstallers( context, otherInstallerList, aipInUseMap );
            }
            if (!agentInstallerList.isEmpty()) {
                deleteInstallers( context, agentInstallerList, aipInUseMap );
            }
            // Called even when the list is empty, in which case it does nothing.
            deleteLegoKernelSupportPackages( context, kernelSupportList, installerMap, kspInUseMap );
            checkInstallerInUse( response, context, aipInUseMap, kspInUseMap );
            // Set after checkInstallerInUse, so a response can report success and still carry an
            // in-use message.
            response.setSuccess(true);

            return response;
        } catch (Exception e) {
            response.setMessage( e.getMessage() );
            response.setSuccess(false);
            return response;
        } finally {
            context.close( connection );
        }
    }

    /**
     * Runs one delete command for the whole id list and merges its in-use map into the caller's
     * map. The parameter name notwithstanding, it is used for all three id lists.
     */
    private void deleteInstallers( UserContext context, List<Integer> otherInstallerList, Map<Integer, AgentInstaller> aipInUseMap ) throws AuthorizationException, Exception
    {
        AgentInstallerDeleteCommand deleteCommand = new AgentInstallerDeleteCommand( otherInstallerList, context );
        deleteCommand.execute();
        aipInUseMap.putAll( deleteCommand.getInUseMap() );
    }

    /**
     * Sets one message: the combined message when both maps have entries, otherwise the message
     * for whichever map is not empty. When both maps are empty the message is left unchanged.
     */
    private void checkInstallerInUse( PackageResponse response, UserContext context, Map<Integer, AgentInstaller> aipInUseMap, Map<Integer, AgentInstaller> kspInUseMap )
    {
        if ( !aipInUseMap.isEmpty() && !kspInUseMap.isEmpty() ) {
            response.setMessage( new Resource( CoreNamespace.CNS, "error.installerPackageInUse" ).getString(  context.getLocale()) );
        } else if ( !aipInUseMap.isEmpty() ) {
            response.setMessage( new Resource( CoreNamespace.CNS, "error.agentInstallerInUse" ).getString(  context.getLocale()) );
        } else if ( !kspInUseMap.isEmpty() ) {
            response.setMessage( new Resource( CoreNamespace.CNS, "error.kernelSupportInUse" ).getString(  context.getLocale()) );
        }
    }

    private void deleteLegoKernelSupportPackages( UserContext context, List<Integer> kernelSupportList, Map<Integer, AgentInstaller> installerMap, Map<Integer, AgentInstaller> kspInUseMap ) throws AuthorizationException, Exception
    {
        if (!kernelSupportList.isEmpty()) {
            // Sort by version number first.
            Collections.sort( kernelSupportList, new Comparator<Integer>() {
                @Override
                public int compare( Integer o1, Integer o2 )
                {
                    AgentVersion v1 = new AgentVersion( installerMap.get(o1).getVersion() );
                    AgentVersion v2 = new AgentVersion( installerMap.get(o2).getVersion() );
                    return v1.compareTo( v2 );
                }
            } );
            deleteInstallers( context, kernelSupportList, kspInUseMap );
        }
    }
    
    @Override
    public ExportPackageResponse exportPackage( ExportPackageRequest request ) throws Exception
    {
        UserContext context = AuthenticateHelper.getUserContext( request.getSessionId(), AllowType.ANY, true);
        checkAuthorization(context);
        
        ExportPackageResponse response = new ExportPackageResponse();
        try(T0Connection t0Connection = context.beginT0Connection()) {
            int id = request.getExportPackageId();
            
            AgentInstaller fullPackage = AgentInstallerPeer.retrieveByPK( new Integer( id ), t0Connection );
            response.setFile( fullPackage.getAgentFile( t0Connection ));
            response.setFileName(fullPackage.getName());
            response.setSuccess( true );
            response.setMessage( "success" );
        } catch (Exception e) {
            log.error( e );
            // A modified-installer error also saves a system event, credited to the user name for
            // T0 contexts and to the tenant name otherwise, along with the tenant GUID.
            if (e instanceof AgentInstallerModifiedValidationException) {
                AgentInstallerModifiedValidationException ex = (AgentInstallerModifiedValidationException)e;
                ex.saveSystemEvent( context.isT0() ? context.getUserInfo().getUsername() : context.getTenantInfo().getTenantName(), "${all.systemEvents.descriptions.fileModifiedActionExportSoftwarePackage}", "NA",  context.getTenantInfo().getTenantGUID());
            }
            response.setSuccess( false );
            response.setMessage( e.getMessage() );
        }
        
        return response;
    }
}
