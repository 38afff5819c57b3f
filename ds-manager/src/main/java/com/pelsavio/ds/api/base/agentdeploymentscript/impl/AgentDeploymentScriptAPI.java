/*
 * Builds an agent deployment script as text for an API request. generateAgentDeploymentScript
 * checks the platform. It looks up the optional manager and relay proxies only when activation is
 * requested, then passes their address strings and masked credential strings to either the
 * Unix-like builder or the Windows builder. The Unix-like path writes the shared proxy variables
 * and a dsa_control activation block into two StringBuilders. One of three platform methods then
 * appends its own download, verification and install steps and splices the activation block in at
 * its own point. Both builders call dsaControlArgs for the activation arguments, and nothing is
 * kept between calls.
 */
package com.pelsavio.ds.api.base.agentdeploymentscript.impl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.agentdeploymentscript.contract.IAgentDeploymentScriptAPI;
import com.pelsavio.ds.api.base.agentdeploymentscript.objects.AgentDeploymentScript;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds no fields, so each request's data lives only in the local builders and strings of a single
 * call chain.
 */
public class AgentDeploymentScriptAPI implements
    IAgentDeploymentScriptAPI {

    /**
     * Rejects a null request body or a null platform with a BadRequestException keyed
     * error.platform.null before anything else runs. The returned value is whatever withScriptBody
     * gives back once the script text is attached.
     */
    @Override
    public AgentDeploymentScript generateAgentDeploymentScript(final HttpServletRequest request, final AgentDeploymentScript agentDeploymentScript) throws Exception {
        if (agentDeploymentScript == null || agentDeploymentScript.getPlatform() == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.platform.null"));
        }

        // The user context is read from a request attribute that some earlier request handling
        // must have set; later calls dereference it without a null check, for the proxy lookups
        // and for the tenant query string and activation arguments.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // The proxy strings start empty, not null, because every builder tests them with
        // equals("") or isEmpty(). An empty URL means that no proxy section and no proxy
        // dsa_control command are written.
        Proxy dsmProxy = null;
        Proxy relayProxy = null;
        String dsmProxyURL = "";
        String dsmProxyCredential = "";
        String relayProxyURL = "";
        String relayProxyCredential = "";

        AgentDeploymentScript.Platform platform = agentDeploymentScript.getPlatform();

        //if no agent activation is required, skip retrieving credentials
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            // Each proxy ID is optional. A null ID skips the lookup and leaves that proxy's URL
            // and credential empty, so activation can use one proxy, both or neither.
            Integer dsmProxyID = agentDeploymentScript.getDsmProxyID();
            if (dsmProxyID != null) {
                // A secondary connection is opened only for this lookup, and try-with-resources
                // closes it before the address is formatted. A missing row surfaces as
                // ObjectNotFoundSQLException, which is turned into a client error.
                try (TNSession session = context.beginConnection(Context.suggestSecondaryConnectionName())) {
                    dsmProxy = ProxyPeer.retrieveByPK(dsmProxyID, session);
                } catch (ObjectNotFoundSQLException ex) {
                    // The resource carries the requested ID as a message argument, so the error
                    // names the proxy that could not be found instead of failing with a server
                    // error.
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.proxy.invalid", new Object[]{dsmProxyID}));
                }

                if (dsmProxy != null) {
                    dsmProxyURL = dsmProxy.getAddress() + ":" + dsmProxy.getPort();
                    String userName = dsmProxy.getUserName();
                    if (userName != null && !userName.isEmpty()){
                        // Only the user name comes from the stored proxy. The password part is
                        // always the fixed mask, and the emitted script asks whoever runs it to
                        // put in the real value. User "svc" yields "svc:########", and a null or
                        // empty user leaves the credential empty, so no credential lines are
                        // written.
                        dsmProxyCredential = dsmProxy.getUserName() + ":########";
                    }
                }
            }

            // The relay proxy is resolved the same way as the manager proxy but goes into separate
            // strings, which the scripts emit as RELAY_PROXY_* variables and dsa_control -y and -w
            // options.
            Integer relayProxyID = agentDeploymentScript.getRelayProxyID();
            if (relayProxyID != null) {
                try (TNSession session = context.beginConnection(Context.suggestSecondaryConnectionName())) {
                    relayProxy = ProxyPeer.retrieveByPK(relayProxyID, session);
                } catch (ObjectNotFoundSQLException ex) {
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.proxy.invalid", new Object[]{relayProxyID}));
                }

                if (relayProxy != null) {
                    relayProxyURL = relayProxy.getAddress() + ":" + relayProxy.getPort();
                    String userName = relayProxy.getUserName();
                    if (userName != null && !userName.isEmpty()){
                        relayProxyCredential = relayProxy.getUserName() + ":########";
                    }
                }
            }
        }


        // Linux, Solaris and AIX share one builder because their scripts share the proxy variables
        // and the activation block, while Windows gets a PowerShell script of its own.
        if (platform.equals(AgentDeploymentScript.Platform.LINUX)
                || platform.equals(AgentDeploymentScript.Platform.SOLARIS)
                || platform.equals(AgentDeploymentScript.Platform.AIX)) {
            return agentDeploymentScript.withScriptBody(generateUnixLikeDeploymentScript(agentDeploymentScript, context, dsmProxyURL, dsmProxyCredential, relayProxyURL, relayProxyCredential));
        } else if (platform.equals(AgentDeploymentScript.Platform.WINDOWS)) {
            return agentDeploymentScript.withScriptBody(generateWindowsAgentDeploymentScript(agentDeploymentScript, context, dsmProxyURL, dsmProxyCredential, relayProxyURL, relayProxyCredential));
        } else {
            // Any other platform value gets a BadRequestException with no message resource, unlike
            // the null-platform case above.
            throw new BadRequestException();
        }
    }

    /**
     * Writes the bash header, proxy variables, proxy exports and ACTIVATIONURL into
     * deploymentScripts, and builds the dsa_control commands separately in activationScripts. The
     * platform method then appends the rest and decides where activationScripts goes, because
     * Linux runs it at top level while Solaris and AIX nest it inside their install-success
     * branch. The returned string is deploymentScripts alone; activationScripts reaches the output
     * only through the platform method.
     */
    private String generateUnixLikeDeploymentScript (AgentDeploymentScript agentDeploymentScript,
                                                                UserContext context,
                                                                String dsmProxyURL,
                                                                String dsmProxyCredential,
                                                                String relayProxyURL,
                                                                String relayProxyCredential) {
        StringBuilder deploymentScripts = new StringBuilder();
        StringBuilder activationScripts = new StringBuilder();

        String dsmBaseURL = ManagerGlobals.getUrlPrefix();
        String activationURL = "dsm://"+ManagerGlobals.getHeartbeatHostname(true)+":"+ManagerGlobals.getHeartbeatPort(true)+"/";


        AgentDeploymentScript.Platform platform = agentDeploymentScript.getPlatform();
        // The escaped quotes come out as \" in the Java string, so when the message is placed
        // inside an echo "..." in bash the words deployment scripts keep literal double quotes.
        String curlFailErrorMessage ="TLS certificate validation for the agent package download has failed. "
            + "Please check that your Deep Security Manager TLS certificate is signed by a trusted root certificate authority. "
            + "For more information, search for \\\"deployment scripts\\\" in the Deep Security Help Center.";

        // Every Unix-like script starts with a bash shebang, even for Solaris and AIX, because the
        // generated code relies on [[ ]] and function syntax.
        deploymentScripts.append("#!/bin/bash\n\n");

        // proxy settings for downloading agent package
        if (!dsmProxyURL.equals("")) {
            // These variables are written only when a proxy was found. The proxy lookups run only
            // when activation is required, so without activation the URLs are empty and none of
            // these blocks appear.
            deploymentScripts.append("# PROXY_ADDR_PORT and PROXY_CREDENTIAL define proxy for software download and Agent activation\n");
            deploymentScripts.append("PROXY_ADDR_PORT='").append(dsmProxyURL).append("'\n");
            if (!dsmProxyCredential.isEmpty()) {
                deploymentScripts.append("# Change to correct credential for the proxy\n");
                deploymentScripts.append("PROXY_CREDENTIAL='").append(dsmProxyCredential).append("'\n\n");
            }
        }

        // relay proxy for agent activation
        if (!relayProxyURL.equals("")) {
            deploymentScripts.append("# RELAY_PROXY_ADDR_PORT and RELAY_PROXY_CREDENTIAL define proxy for Agent and Relay communication\n");
            // The relay variables are declared here at the top so that the activation block,
            // appended later, can refer to $RELAY_PROXY_ADDR_PORT and $RELAY_PROXY_CREDENTIAL.
            deploymentScripts.append("RELAY_PROXY_ADDR_PORT='").append(relayProxyURL).append("'\n");
            if (!relayProxyCredential.isEmpty()) {
                deploymentScripts.append("# Change to correct credential for relay proxy\n");
                deploymentScripts.append("RELAY_PROXY_CREDENTIAL='").append(relayProxyCredential).append("'\n\n");
            }

        }

        // Everything from here to the end of this block concerns activation. A script built
        // without activation only downloads and installs the package.
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            // Agent activation proxy settings
            if (!dsmProxyURL.equals("")) {
                // Exporting HTTP_PROXY and HTTPS_PROXY makes the proxy apply to child processes
                // such as the later curl downloads. The form with PROXY_CREDENTIAL is chosen only
                // when a user name was stored.
                deploymentScripts.append("# HTTP_PROXY is exported for compatibility purpose, remove it if it is not needed in your environment \n");

                if (!dsmProxyCredential.isEmpty()) {
                    deploymentScripts.append("export HTTP_PROXY=http://$PROXY_CREDENTIAL@$PROXY_ADDR_PORT/\n");
                    deploymentScripts.append("export HTTPS_PROXY=http://$PROXY_CREDENTIAL@$PROXY_ADDR_PORT/\n");
                } else {
                    deploymentScripts.append("export HTTP_PROXY=http://$PROXY_ADDR_PORT/\n");
                    deploymentScripts.append("export HTTPS_PROXY=http://$PROXY_ADDR_PORT/\n");
                }
                deploymentScripts.append("\n");
            }

            // ACTIVATIONURL is defined once and used by the dsa_control activation line through
            // $ACTIVATIONURL, while the commented example line spells out the URL itself.
            deploymentScripts.append("ACTIVATIONURL='").append(activationURL).append("'\n");


            // generating dsa_control script
            String spaces = platform.equals(AgentDeploymentScript.Platform.LINUX) ? "" : "            ";
            // The indentation is empty for Linux, where the block is appended at top level, and
            // twelve spaces for Solaris and AIX, where it lands inside nested if branches. It only
            // affects readability.
            activationScripts.append("\n");
            activationScripts.append(spaces + "sleep 15\n");
            // The 15-second sleep and the -r call come first in the block, and the proxy and relay
            // settings follow, so that they are in place before the final activation command runs.
            activationScripts.append(spaces + "/opt/ds_agent/dsa_control -r\n");
            if (!dsmProxyURL.equals("")) {
                activationScripts.append(spaces + "/opt/ds_agent/dsa_control -x dsm_proxy://$PROXY_ADDR_PORT/\n");
                if (!dsmProxyCredential.isEmpty()) {
                    activationScripts.append(spaces + "/opt/ds_agent/dsa_control -u $PROXY_CREDENTIAL\n");
                }
            }
            if (!relayProxyURL.equals("")) {
                activationScripts.append(spaces + "/opt/ds_agent/dsa_control -y relay_proxy://$RELAY_PROXY_ADDR_PORT/\n");
                if (!relayProxyCredential.isEmpty()) {
                    activationScripts.append(spaces + "/opt/ds_agent/dsa_control -w $RELAY_PROXY_CREDENTIAL\n");
                }
            }

            // The first dsaControlArgs call uses $ACTIVATIONURL and is the command that runs. The
            // second is prefixed with '# ', so it stays a comment showing the full URL as an
            // example.
            activationScripts.append(spaces + "/opt/ds_agent/dsa_control");
            activationScripts.append(dsaControlArgs(false, agentDeploymentScript, activationURL, context));
            activationScripts.append("\n" + spaces + "# /opt/ds_agent/dsa_control");
            activationScripts.append(dsaControlArgs(true, agentDeploymentScript, activationURL, context));

        }

        // Append platform specific sections.
        if (platform.equals(AgentDeploymentScript.Platform.LINUX)) {
            // Each platform method gets the same two builders, and after this call
            // deploymentScripts holds the finished script.
            generateLinuxDeploymentScript(agentDeploymentScript, context, deploymentScripts, activationScripts,
                dsmBaseURL,
                curlFailErrorMessage);
        } else if (platform.equals(AgentDeploymentScript.Platform.SOLARIS)) {
            generateSolarisDeploymentScript(agentDeploymentScript, context, deploymentScripts, activationScripts,
                dsmBaseURL,
                curlFailErrorMessage);
        } else if (platform.equals(AgentDeploymentScript.Platform.AIX)) {
            generateAIXDeploymentScript(agentDeploymentScript, context, deploymentScripts, activationScripts,
                dsmBaseURL,
                curlFailErrorMessage);
        }

        // activationScripts is never returned directly; if a platform method does not append it,
        // the activation commands are lost.
        return deploymentScripts.toString();

    }

    /**
     * Emits the Linux flow: root and curl checks, platform detection, package download, format
     * check, optional signature check and install, then the activation block at top level. Each
     * failure path echoes, logs through logger -t and exits 1, except the certificate failure
     * during detection-script download, which also exits 1 but with its own message.
     */
    private void generateLinuxDeploymentScript(AgentDeploymentScript agentDeploymentScript,
                                                UserContext context,
                                                StringBuilder deploymentScripts,
                                                StringBuilder activationScripts,
                                                String dsmBaseURL,
                                               String curlFailErrorMessage) {

        deploymentScripts.append("MANAGERURL='");
        deploymentScripts.append(dsmBaseURL);
        deploymentScripts.append("'\n");

        // CURLOPTIONS holds the flags shared by both curl calls. Adding --insecure per call rather
        // than here keeps the variable the same whether or not certificates are checked.
        deploymentScripts.append("CURLOPTIONS='--silent --tlsv1.2'\n");

        // Both variables start empty so that the later check after platform_detect can tell when
        // detection set neither one.
        deploymentScripts.append("linuxPlatform='';\n");
        deploymentScripts.append("isRPM='';\n");


        // ===========Deployment scripts content starts here ========================
        deploymentScripts.append("\nif [[ $(/usr/bin/id -u) -ne 0 ]]; then\n");
        deploymentScripts.append("    echo You are not running as the root user.  Please try again with root privileges.;\n");
        deploymentScripts.append("    logger -t You are not running as the root user.  Please try again with root privileges.;\n");
        deploymentScripts.append("    exit 1;\n");
        deploymentScripts.append("fi;\n\n");

        // Stale files from an earlier run are removed so that the -s size tests below cannot
        // mistake an old download for a new one.
        deploymentScripts.append("rm -f /tmp/PlatformDetection\n");
        deploymentScripts.append("rm -f /tmp/agent.*\n\n");

        // curl is required for every download, so the script stops at once if it is missing
        // instead of failing later with a less clear message.
        deploymentScripts.append("if ! type curl >/dev/null 2>&1; then\n");
        deploymentScripts.append("    echo \"Please install CURL before running this script.\"\n");
        deploymentScripts.append("    logger -t Please install CURL before running this script\n");
        deploymentScripts.append("    exit 1\n");
        deploymentScripts.append("fi\n\n");

        //platform detection
        if (agentDeploymentScript.isValidateDigitalSignatureRequired().equals(Boolean.TRUE)) {
            //hard code the script within DSA package
            deploymentScripts.append(com.dranotix.commoncore.util.AgentDeploymentScript.getLinuxPlatformDetectionScript_v1());
        } else {
            //use the deployment script of the imported DSM package
            if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE) {
                // With signature validation on, the detection script is embedded from the shared
                // helper instead of being fetched. Otherwise it is downloaded, and --insecure is
                // added only when certificate validation is not required.
                deploymentScripts.append("CURLOUT=$(eval curl $MANAGERURL/software/deploymentscript/platform/linuxdetectscriptv1/ -o /tmp/PlatformDetection $CURLOPTIONS;)\n");
            } else {
                deploymentScripts.append("curl $MANAGERURL/software/deploymentscript/platform/linuxdetectscriptv1/ -o /tmp/PlatformDetection $CURLOPTIONS --insecure\n");
            }

            // In bash, an assignment from a command substitution returns the status of that
            // substitution, so curlRet holds curl's exit code for both the CURLOUT form and the
            // plain form.
            deploymentScripts.append("curlRet=$?\n");
            deploymentScripts.append("\n");

            // The detection script is sourced only if curl succeeded and the file is not empty, so
            // that its platform_detect function is defined in this shell.
            deploymentScripts.append("if [[ $curlRet == 0 && -s /tmp/PlatformDetection ]]; then\n");
            deploymentScripts.append("    . /tmp/PlatformDetection\n");
            // curl exits with 60 when it cannot verify the server certificate, so that case gets
            // the detailed certificate message instead of the generic download failure.
            deploymentScripts.append("elif [[ $curlRet -eq 60 ]]; then\n");
            deploymentScripts.append("    echo \"");
            deploymentScripts.append(curlFailErrorMessage);
            deploymentScripts.append("\"\n");
            deploymentScripts.append("    logger -t ");
            deploymentScripts.append(curlFailErrorMessage);
            deploymentScripts.append("\n");
            deploymentScripts.append("    exit 1;\n"); //return code 1
            deploymentScripts.append("else\n");
            deploymentScripts.append("    echo \"Failed to download the agent installation support script.\"\n");
            deploymentScripts.append("    logger -t Failed to download the Deep Security Agent installation support script\n");
            deploymentScripts.append("    exit 1\n");
            deploymentScripts.append("fi\n");
        }

        /*
         * After platform_detect, the variables
         * runningPlatform
         * majorVersion
         * archType
         *
         * are used to build the package URL
         */
        deploymentScripts.append("\n");
        // platform_detect comes from the embedded or sourced detection script. It must set
        // linuxPlatform and isRPM, or the check below exits as unsupported.
        deploymentScripts.append("platform_detect\n");
        deploymentScripts.append("if [[ -z \"${linuxPlatform}\" ]] || [[ -z \"${isRPM}\" ]]; then\n");
        deploymentScripts.append("    echo Unsupported platform is detected\n");
        deploymentScripts.append("    logger -t Unsupported platform is detected\n");
        deploymentScripts.append("    exit 1\n");
        deploymentScripts.append("fi\n\n");

        deploymentScripts.append("echo Downloading agent package...\n");

        // isRPM equal to 1 selects the RPM package and any other non-empty value selects the
        // Debian package. The file name also picks the /tmp path that the later checks read.
        deploymentScripts.append("if [[ $isRPM == 1 ]]; then package='agent.rpm'\n");
        deploymentScripts.append("    else package='agent.deb'\n");
        deploymentScripts.append("fi\n");

        // Add query string of tenantID if it is a tenant
        String queryString = context.isT0() ? "?tenantID=" : "?tenantID=" + context.getTenantInfo().getID();

        // The query string always carries tenantID, with an empty value for the primary tenant. A
        // tenant with ID 7 gives "?tenantID=7", and the primary tenant gives "?tenantID=". The
        // path comes from the detection variables, and the header turns on agent version control.
        if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE) {
            deploymentScripts.append("curl -H \"Agent-Version-Control: on\" " +
                    "$MANAGERURL/software/agent/${runningPlatform}${majorVersion}/${archType}/$package" + queryString + " -o /tmp/$package $CURLOPTIONS\n");
        } else {
            deploymentScripts.append("curl -H \"Agent-Version-Control: on\" " +
                    "$MANAGERURL/software/agent/${runningPlatform}${majorVersion}/${archType}/$package" + queryString + " -o /tmp/$package $CURLOPTIONS --insecure\n");
        }
        deploymentScripts.append("curlRet=$?\n");
        // A zero curl exit alone is not trusted. The file must also be non-empty and reported by
        // the file command as RPM or Debian, otherwise isPackageDownloaded stays 'No' and the
        // install branch below reports a failed download.
        deploymentScripts.append("isPackageDownloaded='No'\n");
        deploymentScripts.append("if [ $curlRet -eq 0 ];then\n");
        deploymentScripts.append("    if [[ $isRPM == 1 && -s /tmp/agent.rpm ]]; then\n");
        deploymentScripts.append("        file /tmp/agent.rpm | grep \"RPM\";\n");
        deploymentScripts.append("        if [ $? -eq 0 ]; then\n");
        deploymentScripts.append("            isPackageDownloaded='RPM'\n");
        deploymentScripts.append("        fi\n");
        deploymentScripts.append("    elif [[ -s /tmp/agent.deb ]]; then\n");
        deploymentScripts.append("        file /tmp/agent.deb | grep \"Debian\";\n");
        deploymentScripts.append("        if [ $? -eq 0 ]; then\n");
        deploymentScripts.append("            isPackageDownloaded='DEB'\n");
        deploymentScripts.append("        fi\n");
        deploymentScripts.append("    fi\n");
        deploymentScripts.append("fi\n");


        // update deployment scripts for FIPS mode
        deploymentScripts.append(com.dranotix.commoncore.util.AgentDeploymentScript.getLinuxAgentEnableFIPSDeploymentScript_Part());
        deploymentScripts.append("\n");

        deploymentScripts.append("echo Installing agent package...\n");

        // rc starts at 1 so that the shared rc check after the branches fails unless an install
        // command actually succeeded.
        deploymentScripts.append("rc=1\n");
        deploymentScripts.append("if [[ ${isPackageDownloaded} = 'RPM' ]]; then\n");
        if (agentDeploymentScript.isValidateDigitalSignatureRequired().equals(Boolean.TRUE)) {
            deploymentScripts.append("    output=$(rpm --checksig /tmp/agent.rpm)\n");
            deploymentScripts.append("    rc=$?\n");
            // The RPM check fails when rpm exits non-zero, or when its output contains neither
            // "pgp" nor "signatures". For example, output with only digest checks and no pgp entry
            // is rejected.
            deploymentScripts.append("    if [[ ${rc} != 0 ]] || [[ ${output} != *\"pgp\"* &&  ${output} != *\"signatures\"* ]]; then\n");
            deploymentScripts.append("        echo The digital signature on the agent installer is invalid.\n");
            deploymentScripts.append("        exit 1\n");
            deploymentScripts.append("    fi\n");
        }
        deploymentScripts.append("    rpm -ihv /tmp/agent.rpm\n");
        deploymentScripts.append("    rc=$?\n");
        deploymentScripts.append("elif [[ ${isPackageDownloaded} = 'DEB' ]]; then\n");
        if (agentDeploymentScript.isValidateDigitalSignatureRequired().equals(Boolean.TRUE)) {
            deploymentScripts.append("    output=$(dpkg-sig --verify /tmp/agent.deb)\n");
            deploymentScripts.append("    rc=$?\n");
            // For Debian packages the check requires dpkg-sig to exit 0 and print GOODSIG;
            // anything else stops the script before dpkg runs.
            deploymentScripts.append("    if [[ ${rc} != 0 ]] || [[ ${output} != *\"GOODSIG\"* ]] ; then\n");
            deploymentScripts.append("        echo The digital signature on the agent installer is invalid.\n");
            deploymentScripts.append("        exit 1\n");
            deploymentScripts.append("    fi\n");
        }
        deploymentScripts.append("    dpkg -i /tmp/agent.deb\n");
        deploymentScripts.append("    rc=$?\n");
        deploymentScripts.append("else\n");
        deploymentScripts.append("    echo Failed to download the agent package. Please make sure the package is imported in the Deep Security Manager\n");
        deploymentScripts.append("    logger -t Failed to download the agent package. Please make sure the package is imported in the Deep Security Manager\n");
        deploymentScripts.append("    exit 1\n");
        deploymentScripts.append("fi\n");
        // A single rc check covers both package types, because each branch sets rc from its
        // install command.
        deploymentScripts.append("if [[ ${rc} != 0 ]]; then\n");
        deploymentScripts.append("    echo Failed to install the agent package\n");
        deploymentScripts.append("    logger -t Failed to install the agent package\n");
        deploymentScripts.append("    exit 1\n");
        deploymentScripts.append("fi\n\n");
        deploymentScripts.append("echo Install the agent package successfully\n");


        // On Linux the activation block runs after the success message and at top level, since
        // every failure above has already exited.
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            deploymentScripts.append(activationScripts);
        }
    }

    /**
     * Emits a Solaris script in which every step sits inside nested if branches: a curl presence
     * check, OS and architecture detection, curl version, root and platform checks, then download,
     * gzip check and install through IPS (p5p) or SVR4 (pkg). Most failures call log and then
     * false instead of exit, so the script's last status is non-zero. A certificate failure exits
     * 2.
     */
    private void generateSolarisDeploymentScript(AgentDeploymentScript agentDeploymentScript,
                                                UserContext context,
                                                StringBuilder deploymentScripts,
                                                StringBuilder activationScripts,
                                                 String dsmBaseURL,
                                                 String curlFailErrorMessage) {

        StringBuilder curlOptions = new StringBuilder();

        // The options end in "-o " so that the package path appended later in the download command
        // becomes curl's output file.
        if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE && agentDeploymentScript.isValidateCertificateRequired() != null){
            curlOptions.append(" --silent --tlsv1.2 -o ");
        } else {
            curlOptions.append(" --insecure --silent --tlsv1.2 -o ");
        }

        // Automated installation parameters
        StringBuilder generateAdminFile = new StringBuilder();
        // These lines become an echo that writes an answer file named admin, which pkgadd -a reads
        // so that the SVR4 install runs without prompts. The doubled backslashes turn into \n
        // sequences that echo -e expands into separate lines.
        generateAdminFile.append("echo -e \"mail=\\n");
        generateAdminFile.append("instance=overwrite\\n");
        generateAdminFile.append("partial=nocheck\\n");
        generateAdminFile.append("runlevel=quit\\n");
        generateAdminFile.append("idepend=nocheck\\n");
        generateAdminFile.append("rdepend=quit\\n");
        generateAdminFile.append("space=quit\\n");
        generateAdminFile.append("setuid=nocheck\\n");
        generateAdminFile.append("conflict=quit\\n");
        generateAdminFile.append("action=nocheck\\n");
        generateAdminFile.append("proxy=\\n");
        generateAdminFile.append("basedir=default\" > admin;");

        deploymentScripts.append("# Download Solaris agent package for current Solaris platform and architecture\n");
        deploymentScripts.append("# Install Solaris agent if downloading is successful\n");
        // /opt/csw/bin is added to PATH so that a curl installed there is found by the type curl
        // check and by the download.
        deploymentScripts.append("PATH=$PATH:/opt/csw/bin\n");

        deploymentScripts.append("SOURCEURL='");
        deploymentScripts.append(dsmBaseURL);
        deploymentScripts.append("/';\n");
        deploymentScripts.append("AGENTSEGMENT='software/agent/';\n");
        deploymentScripts.append("CURL='curl ';\n");
        deploymentScripts.append("CURL_OPTIONS='");
        deploymentScripts.append(curlOptions);
        deploymentScripts.append("';\n");

        // Add query string of tenantID if it is a tenant
        String queryString = context.isT0() ? "?tenantID=" : "?tenantID=" + context.getTenantInfo().getID();

        deploymentScripts.append("CURL_HEADER='-H \"Agent-Version-Control: on\" ';\n");
        // The query string is single-quoted, so it is stored literally; it becomes part of the URL
        // when the download command is evaluated.
        deploymentScripts.append("CURL_QUERYSTRING='" + queryString + "';\n");

        // The minimum curl is 7.34. The script compares major and minor numbers separately and
        // rejects an older curl, since TLS 1.2 is forced in the options.
        Integer curlSolarisMajorMinVersion = 7;
        Integer curlSolarisMinorMinVersion = 34;
        deploymentScripts.append("CURL_MAJOR_MIN=");
        deploymentScripts.append(curlSolarisMajorMinVersion);
        deploymentScripts.append(";\n");
        deploymentScripts.append("CURL_MINOR_MIN=");
        deploymentScripts.append(curlSolarisMinorMinVersion);
        deploymentScripts.append(";\n");
        deploymentScripts.append("");
        deploymentScripts.append("P5P_FILENAME='agent.p5p.gz';\n");
        deploymentScripts.append("PKG_FILENAME='agent.pkg.gz';\n");
        deploymentScripts.append("P5P_PACKAGE=\"/tmp/${P5P_FILENAME}\";\n");
        deploymentScripts.append("PKG_PACKAGE=\"/tmp/${PKG_FILENAME}\";\n");
        // version is the uname -r release such as 5.11. isP5P starts at 1 and support at 0, so an
        // unrecognised release or update is reported as unsupported.
        deploymentScripts.append("platform='Solaris_';\nversion=`uname -r`;\n");
        deploymentScripts.append("arch='';\nisP5P=1;\nsupport=0;\n\n");

        // Function to format the output string.
        deploymentScripts.append("function log() {\n");
        //The following output will be stored in installation log for customer to trouble shooting.
        deploymentScripts.append("    echo \"$1\";\n");
        //The following output will also be stored in /var/adm/messages for debugging, but doesn't be recorded in installation log.
        deploymentScripts.append("    logger -p user.err -t ds-agent \"$1\";");
        deploymentScripts.append("  # /var/adm/messages\n");
        deploymentScripts.append("}\n\n");

        // Main script
        deploymentScripts.append("if type curl > /dev/null 2>&1; then\n");
        // For 5.11 the update number is the second dot field of uname -v. Updates 0 to 3 get no
        // suffix and update 4 gets _U4, while any other update leaves support at 0.
        deploymentScripts.append("    if [ \"`uname`\" == \"SunOS\" ]; then\n");
        deploymentScripts.append("        case ${version} in\n");
        deploymentScripts.append("            \"5.11\")\n");
        deploymentScripts.append("                update=`uname -v | cut -d \".\" -f 2`;\n");
        deploymentScripts.append("                case ${update} in\n");
        deploymentScripts.append("                    \"0\" | \"1\" | \"2\" | \"3\")\n");
        deploymentScripts.append("                        update='';\n");
        deploymentScripts.append("                        support=1;\n");
        deploymentScripts.append("                        ;;\n");
        deploymentScripts.append("                    \"4\")\n");
        deploymentScripts.append("                        update='_U4';\n");
        deploymentScripts.append("                        support=1;\n");
        deploymentScripts.append("                        ;;\n");
        deploymentScripts.append("                esac\n");
        deploymentScripts.append("                ;;\n");
        deploymentScripts.append("            \"5.10\")\n");
        // For 5.10 the update such as u8 is pulled from /etc/release, and the older SVR4 package
        // is used by clearing isP5P. Updates u4 to u6 map to _U5, and u7 to u11 map to _U7.
        deploymentScripts.append("                update=`paste -s /etc/release | /usr/sfw/bin/ggrep -o 's[0-9]*._u[0-9]*wos' | sed 's/.*\\(u[0-9]*\\).*/\\1/g'`;\n");
        deploymentScripts.append("                isP5P=0;\n");
        deploymentScripts.append("                case ${update} in\n");
        deploymentScripts.append("                    \"u4\" | \"u5\" | \"u6\")\n");
        deploymentScripts.append("                        update='_U5';\n");
        deploymentScripts.append("                        support=1;\n");
        deploymentScripts.append("                        ;;\n");
        deploymentScripts.append("                    \"u7\" | \"u8\" | \"u9\" | \"u10\" | \"u11\")\n");
        deploymentScripts.append("                        update='_U7';\n");
        deploymentScripts.append("                        support=1;\n");
        deploymentScripts.append("                        ;;\n");
        deploymentScripts.append("                esac\n");
        deploymentScripts.append("                ;;\n");
        deploymentScripts.append("        esac\n");
        // The architecture segment comes from isainfo output. Neither sparc nor amd64 leaves arch
        // empty, which is later reported as unsupported.
        deploymentScripts.append("        if [[ \"`isainfo`\" == *\"sparc\"* ]]; then\n");
        deploymentScripts.append("            arch='/sparc/';\n");
        deploymentScripts.append("        elif [[ \"`isainfo`\" == *\"amd64\"* ]]; then\n");
        deploymentScripts.append("            arch='/x86_64/';\n");
        deploymentScripts.append("        fi\n");
        deploymentScripts.append("    fi\n\n");
        // The major and minor numbers are cut from curl --version. For "curl 7.29.0" they are 7
        // and 29; 7 equals the minimum and 29 is below 34, so the version check below rejects it.
        deploymentScripts.append("    curl_major=\"`curl --version | paste -s - | sed 's/curl \\([0-9]*\\)\\..*/\\1/g'`\";\n");
        deploymentScripts.append("    curl_minor=\"`curl --version | paste -s - | sed 's/curl [0-9]*\\.\\([0-9]*\\)\\..*/\\1/g'`\";\n");
        deploymentScripts.append("    if [ -z \"${curl_major}\" ] || [ -z \"${curl_minor}\" ]; then\n");
        deploymentScripts.append("        log \"The version of curl you are using does not support TLS 1.2, which is required to install an agent using a deployment script. Upgrade to curl ${CURL_MAJOR_MIN}.${CURL_MINOR_MIN}.0 or later.\";\n");
        deploymentScripts.append("        false;\n");
        // Both numbers are compared as integers, so 8.0 passes on the major test and 7.34 or later
        // passes on the minor test.
        deploymentScripts.append("    elif [ ${curl_major} -lt ${CURL_MAJOR_MIN} ] || ([ ${curl_major} -eq ${CURL_MAJOR_MIN} ] && [ ${curl_minor} -lt ${CURL_MINOR_MIN} ]); then\n");
        deploymentScripts.append("        log \"The version of curl you are using does not support TLS 1.2, which is required to install an agent using a deployment script. Upgrade to curl ${CURL_MAJOR_MIN}.${CURL_MINOR_MIN}.0 or later.\";\n");
        deploymentScripts.append("        false;\n");
        deploymentScripts.append("    elif [ \"`/usr/bin/id | sed 's/.*uid=\\([0-9]*\\).*/\\1/g'`\" != \"0\" ]; then\n");
        deploymentScripts.append("        log \"You are not running as the root user. Please try again with root privileges.\";\n");
        deploymentScripts.append("        false;\n");
        // The platform is accepted only when the release and update case set support and isainfo
        // produced an architecture.
        deploymentScripts.append("    elif [ ${support} -eq 0 ] || [ -z \"${arch}\" ]; then\n");
        deploymentScripts.append("        log \"Unsupported platform is detected.\";\n");
        deploymentScripts.append("        false;\n");
        deploymentScripts.append("    else\n\n");
        deploymentScripts.append("        if [ ${isP5P} -eq 1 ]; then\n");
        // The command is built by concatenating variables. For release 5.11, update 4 and amd64 it
        // reads curl, the header, SOURCEURL, software/agent/Solaris_5.11_U4/x86_64/agent.p5p.gz,
        // the query string, then the options ending in -o followed by /tmp/agent.p5p.gz.
        deploymentScripts.append("            downloadAction=$CURL$CURL_HEADER$SOURCEURL$AGENTSEGMENT$platform$version$update$arch$P5P_FILENAME$CURL_QUERYSTRING$CURL_OPTIONS$P5P_PACKAGE;\n");
        deploymentScripts.append("            rm -rf \"${P5P_PACKAGE}\";\n");
        deploymentScripts.append("        else\n");
        deploymentScripts.append("            downloadAction=$CURL$CURL_HEADER$SOURCEURL$AGENTSEGMENT$platform$version$update$arch$PKG_FILENAME$CURL_QUERYSTRING$CURL_OPTIONS$PKG_PACKAGE;\n");
        deploymentScripts.append("            rm -rf \"${PKG_PACKAGE}\";\n");
        deploymentScripts.append("        fi\n\n");

        deploymentScripts.append("        echo \"Downloading agent package ...\";\n");
        deploymentScripts.append("        echo \"$downloadAction\";\n");
        // eval is needed so that the quoted header inside CURL_HEADER is parsed as one -H argument
        // rather than split at the spaces inside the quotes.
        deploymentScripts.append("        eval ${downloadAction};\n");
        deploymentScripts.append("        CURLEXIT=$?;\n");

        // The exit-code-60 check with exit 2 is emitted only when certificate validation is on,
        // since with --insecure curl does not verify the certificate.
        if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE) {    // Test if curl error occurs if TLS certificate validation fails. If so, prompt with a detailed message
            deploymentScripts.append("        if [[ $CURLEXIT -eq 60 ]]; then\n");
            deploymentScripts.append("            log \"");
            deploymentScripts.append(curlFailErrorMessage);
            deploymentScripts.append("\"\n");
            deploymentScripts.append("            exit 2;\n"); //return code 2
            deploymentScripts.append("        fi\n");
        }

        deploymentScripts.append("        echo \"Installing agent package ...\";\n\n");

        deploymentScripts.append("        isPackageDownloaded='No'\n");
        // As on Linux, a zero curl exit is confirmed by a non-empty file that the file command
        // reports as gzip before any install branch runs.
        deploymentScripts.append("        if [ $CURLEXIT -eq 0 ];then\n");
        deploymentScripts.append("            if [ ${isP5P} -eq 1 ] && [ -s \"${P5P_PACKAGE}\" ]; then\n");
        deploymentScripts.append("                file ${P5P_PACKAGE} | grep \"gzip\";\n");
        deploymentScripts.append("                if [ $? -eq 0 ]; then\n");
        deploymentScripts.append("                    isPackageDownloaded='P5P'\n");
        deploymentScripts.append("                fi\n");
        deploymentScripts.append("            elif [ -s \"${PKG_PACKAGE}\" ]; then\n");
        deploymentScripts.append("                file ${PKG_PACKAGE} | grep \"gzip\";\n");
        deploymentScripts.append("                if [ $? -eq 0 ]; then\n");
        deploymentScripts.append("                    isPackageDownloaded='PKG'\n");
        deploymentScripts.append("                fi\n");
        deploymentScripts.append("            fi\n");
        deploymentScripts.append("        fi\n");

        // rc starts at 1 so that the success check fails if neither package type was downloaded.
        deploymentScripts.append("        rc=1;\n");
        deploymentScripts.append("        if [ ${isPackageDownloaded} = 'P5P' ]; then\n");
        deploymentScripts.append("            rm -rf \"/tmp/dsa_repo\" \"/tmp/agent.p5p\";\n");
        deploymentScripts.append("            gunzip -f \"${P5P_PACKAGE}\";\n");
        deploymentScripts.append("            mkdir -p \"/tmp/dsa_repo\";\n");
        // The p5p archive is unpacked into a fresh local repository, which is registered as a
        // publisher just long enough to install ds-agent.
        deploymentScripts.append("            /bin/pkgrepo create \"/tmp/dsa_repo\";\n");
        deploymentScripts.append("            /bin/pkgrecv -s \"/tmp/agent.p5p\" -d \"/tmp/dsa_repo\" '*';\n");
        deploymentScripts.append("            /bin/pkg set-publisher -g \"/tmp/dsa_repo\" pelsavio;\n");
        deploymentScripts.append("            /bin/pkg install ds-agent;\n");
        // rc is taken right after pkg install, before unset-publisher runs, so the cleanup step's
        // status cannot hide an install failure.
        deploymentScripts.append("            rc=$?;\n");
        deploymentScripts.append("            /bin/pkg unset-publisher pelsavio;\n");
        deploymentScripts.append("        elif [ ${isPackageDownloaded} = 'PKG' ]; then\n");
        deploymentScripts.append("            rm -rf \"/tmp/agent.pkg\";\n");
        deploymentScripts.append("            ");
        // The admin answer file is written just before pkgadd, in the current directory, which is
        // where pkgadd -a admin reads it from.
        deploymentScripts.append(generateAdminFile);
        deploymentScripts.append("\n");
        deploymentScripts.append("            gunzip -f \"${PKG_PACKAGE}\";\n");
        deploymentScripts.append("            pkgadd -a admin -G -d \"/tmp/agent.pkg\" ds-agent;\n");
        deploymentScripts.append("            rc=$?;\n");
        deploymentScripts.append("        else\n");
        deploymentScripts.append("            log \"Failed to download the agent package. Please make sure the package is imported in the Deep Security Manager.\";\n");
        deploymentScripts.append("            false;\n");
        deploymentScripts.append("        fi\n\n");

        // The activation block is spliced in after the success echo and inside this branch, so it
        // runs only after a successful install. This is why it was indented for non-Linux
        // platforms.
        deploymentScripts.append("        if [ ${rc} -eq 0 ]; then\n");
        deploymentScripts.append("            echo \"Install the agent package successfully.\";\n");
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            deploymentScripts.append(activationScripts);
        }
        deploymentScripts.append("\n");
        deploymentScripts.append("        else\n");
        deploymentScripts.append("            log \"Failed to install the agent package.\";\n");
        deploymentScripts.append("            false;\n");
        deploymentScripts.append("        fi\n");
        deploymentScripts.append("    fi\n");
        deploymentScripts.append("else\n");
        deploymentScripts.append("    log \"Please install CURL before running this script.\";\n");
        deploymentScripts.append("    false;\n");
        deploymentScripts.append("fi\n");

    }

    /**
     * Emits an AIX script that downloads a gzipped bff package and installs it with installp. The
     * download fragment is built once and written twice: first with platform AIX, then, on
     * failure, with the older name that includes version and release. The curl, version and root
     * checks match the Solaris ones, and the activation block follows a successful install.
     */
    private void generateAIXDeploymentScript(
        AgentDeploymentScript agentDeploymentScript, UserContext
                                                context, StringBuilder deploymentScripts,
                                             StringBuilder activationScripts,
                                             String dsmBaseURL,
                                             String curlFailErrorMessage) {

        StringBuilder curlOptions = new StringBuilder();

        if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE && agentDeploymentScript.isValidateCertificateRequired() != null){
            curlOptions.append(" --silent --tlsv1.2 -o ");
        } else {
            curlOptions.append(" --insecure --silent --tlsv1.2 -o ");
        }
        StringBuilder agentDownload = new StringBuilder();


        // The fragment runs the download and then ends with file piped to grep, so the status read
        // after it is grep's. The check that follows fails when the file is not gzip even if curl
        // exited 0. The escaped quotes keep the URL together as one argument when eval runs.
        agentDownload.append("            downloadAction=$CURL$CURL_HEADER\\\"$SOURCEURL$AGENTSEGMENT$platform$arch$FILENAME$CURL_QUERYSTRING\\\"$CURL_OPTIONS$PACKAGE;\n");
        agentDownload.append("            rm -rf \"${PACKAGE}\";\n");
        agentDownload.append("            echo \"$downloadAction\";\n");
        agentDownload.append("            eval ${downloadAction};\n");
        agentDownload.append("            CURLEXIT=$?;\n");
        if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE) {
            // On AIX, curl exit 35, a TLS handshake failure, is also treated as a certificate
            // problem and exits 2 with the same detailed message.
            agentDownload.append("            if [[ $CURLEXIT -eq 60 ]] || [[ $CURLEXIT -eq 35 ]]; then\n");
            agentDownload.append("                log \"");
            agentDownload.append(curlFailErrorMessage);
            agentDownload.append("\"\n");
            agentDownload.append("                exit 2;\n"); //return code 2
            agentDownload.append("            fi\n");
        }
        agentDownload.append("            file $PACKAGE | grep \"gzip\";\n");

        deploymentScripts.append("SOURCEURL='");
        deploymentScripts.append(dsmBaseURL);
        deploymentScripts.append("/';\n");
        deploymentScripts.append("AGENTSEGMENT='software/agent/';\n");
        deploymentScripts.append("CURL='curl ';\n");
        deploymentScripts.append("CURL_OPTIONS='");
        deploymentScripts.append(curlOptions);
        deploymentScripts.append("';\n");

        Integer curlAixMajorMinVersion = 7;
        Integer curlAixMinorMinVersion = 34;

        deploymentScripts.append("CURL_MAJOR_MIN=");
        deploymentScripts.append(curlAixMajorMinVersion);
        deploymentScripts.append(";\n");
        deploymentScripts.append("CURL_MINOR_MIN=");
        deploymentScripts.append(curlAixMinorMinVersion);
        deploymentScripts.append(";\n");
        deploymentScripts.append("FILENAME='agent.bff.gz';\n");
        deploymentScripts.append("PACKAGE=\"/tmp/${FILENAME}\";\n");

        // version and release come from uname -v and -r. For AIX 7.1 that is 7 and 1, giving the
        // older platform name AIX_7.1.
        deploymentScripts.append("platform='AIX';\n");
        deploymentScripts.append("version=`uname -v`;\n");
        deploymentScripts.append("release=`uname -r`;\n");

        // Add query string for tenantID and OS version if it is a tenant

        String queryString = String.format("?tenantID=%s&aixVersion=${version}&aixRelease=${release}",
            context.isT0() ? "" : context.getTenantInfo().getID());

        // The query string is double-quoted, so ${version} and ${release} expand now. This happens
        // before the 7.2 fix below changes release, so the server sees the real release. A tenant
        // with ID 7 on AIX 7.2 sends "?tenantID=7&aixVersion=7&aixRelease=2".
        deploymentScripts.append("CURL_HEADER='-H \"Agent-Version-Control: on\" ';\n");
        deploymentScripts.append("CURL_QUERYSTRING=\"" + queryString + "\";\n");

        // On 7.2, release is changed to 1 only for building old_platform, so the fallback download
        // asks for the AIX_7.1 package.
        deploymentScripts.append("if [ ${version} -eq \"7\" ] && [ ${release} -eq \"2\" ]; then\n");
        deploymentScripts.append("    # Special case for AIX 7.2 for DS9.0 agent. AIX7.1 and AIX7.2 both use the same AIX7.1 package\n");
        deploymentScripts.append("    release=1;\n");
        deploymentScripts.append("fi\n");
        deploymentScripts.append("old_platform=${platform}_${version}.${release};\n");
        deploymentScripts.append("arch='/powerpc/';\n");

        // Function to format the output string.
        deploymentScripts.append("function log() {\n");
        //The following output will be stored in installation log for customer to trouble shooting.
        deploymentScripts.append("    echo \"$1\";\n");
        //The following output will also be stored in /var/adm/messages for debugging, but doesn't be recorded in installation log.
        deploymentScripts.append("    logger -p user.err -t ds-agent \"$1\";");
        deploymentScripts.append("  # /var/adm/messages\n");
        deploymentScripts.append("}\n\n");

        // Main script
        deploymentScripts.append("if type curl > /dev/null 2>&1; then\n");

        deploymentScripts.append("    curl_major=\"`curl --version | paste -s - | sed 's/curl \\([0-9]*\\)\\..*/\\1/g'`\";\n");
        deploymentScripts.append("    curl_minor=\"`curl --version | paste -s - | sed 's/curl [0-9]*\\.\\([0-9]*\\)\\..*/\\1/g'`\";\n");
        deploymentScripts.append("    if [ -z \"${curl_major}\" ] || [ -z \"${curl_minor}\" ]; then\n");
        deploymentScripts.append("        log \"The version of curl you are using does not support TLS 1.2, which is required to install an agent using a deployment script. Upgrade to curl ${CURL_MAJOR_MIN}.${CURL_MINOR_MIN}.0 or later.\";\n");
        deploymentScripts.append("        false;\n");
        deploymentScripts.append("    elif [ ${curl_major} -lt ${CURL_MAJOR_MIN} ] || ([ ${curl_major} -eq ${CURL_MAJOR_MIN} ] && [ ${curl_minor} -lt ${CURL_MINOR_MIN} ]); then\n");
        deploymentScripts.append("        log \"The version of curl you are using does not support TLS 1.2, which is required to install an agent using a deployment script. Upgrade to curl ${CURL_MAJOR_MIN}.${CURL_MINOR_MIN}.0 or later.\";\n");
        deploymentScripts.append("        false;\n");
        deploymentScripts.append("    elif [ \"`/usr/bin/id | sed 's/.*uid=\\([0-9]*\\).*/\\1/g'`\" != \"0\" ]; then\n");
        deploymentScripts.append("        log \"You are not running as the root user. Please try again with root privileges.\";\n");
        deploymentScripts.append("        false;\n");
        deploymentScripts.append("    else\n");

        deploymentScripts.append("        echo \"Downloading agent package ...\";\n\n");


        deploymentScripts.append("            # First Try to download with new package name\n");
        // The first attempt uses platform AIX with no version in the path, and the same fragment
        // is reused for the retry so both attempts check curl and gzip the same way.
        deploymentScripts.append(agentDownload);

        // Either a non-gzip result or a non-zero curl exit triggers the retry with the versioned
        // platform name. A second failure exits 1.
        deploymentScripts.append("        if  [[ $? -ne 0 ]] || [[ $CURLEXIT -ne 0 ]]; then\n");
        deploymentScripts.append("            # Download with the new package name failed. Try with the old package name;\n");
        deploymentScripts.append("            platform=$old_platform;\n");
        deploymentScripts.append(agentDownload);


        deploymentScripts.append("            if  [[ $? -ne 0 ]] || [[ $CURLEXIT -ne 0 ]]; then\n");
        deploymentScripts.append("                log \"Failed to download agent package\";\n");
        deploymentScripts.append("                exit 1;\n");
        deploymentScripts.append("            fi\n");



        deploymentScripts.append("        fi\n");


        deploymentScripts.append("        echo \"Installing agent package ...\";\n\n");

        deploymentScripts.append("        rc=1;\n");
        // The installp return code is kept in rc before the unpacked bff is removed, so the
        // cleanup does not change the result.
        deploymentScripts.append("        gunzip -f \"${PACKAGE}\";\n");
        deploymentScripts.append("        /usr/sbin/installp -a -d /tmp/agent.bff ds_agent;\n");
        deploymentScripts.append("        rc=$?;\n");
        deploymentScripts.append("        rm -rf \"/tmp/agent.bff\";\n");
        deploymentScripts.append("        if [ ${rc} -eq 0 ]; then\n");
        deploymentScripts.append("            echo \"Install the agent package successfully.\";\n");
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            deploymentScripts.append(activationScripts);
        }
        deploymentScripts.append("\n");
        deploymentScripts.append("        else\n");
        deploymentScripts.append("            log \"Failed to install the agent package.\";\n");
        deploymentScripts.append("            false;\n");
        deploymentScripts.append("        fi\n");
        deploymentScripts.append("    fi\n");
        deploymentScripts.append("else\n");
        deploymentScripts.append("    log \"Please install CURL before running this script.\";\n");
        deploymentScripts.append("    false;\n");
        deploymentScripts.append("fi\n");
    }


    /**
     * Emits a PowerShell script that checks for Administrator rights, logs to a transcript,
     * downloads the MSI that matches the process bitness, optionally checks its signature,
     * installs it, and optionally activates it with dsa_control. Lines end in CRLF. Proxy data
     * comes from the same masked strings as the Unix-like scripts, but the manager proxy
     * credential is split into user and password variables.
     */
    private String generateWindowsAgentDeploymentScript (
        AgentDeploymentScript agentDeploymentScript,
        UserContext context,
        String dsmProxyURL,
        String dsmProxyCredential,
        String relayProxyURL,
        String relayProxyCredential) {
        String agentType = "agent";
        String agent = "Agent";

        StringBuilder deploymentScripts = new StringBuilder();

        // When ProductInfo reports product ID VP, the script has no <powershell> wrapper tags, the
        // install uses the product's own silent option, and activation waits longer.
        boolean scriptsForVP = ProductInfo.isProductID("VP");

        String dsmBaseURL = ManagerGlobals.getUrlPrefix();
        String activationURL = "dsm://"+ManagerGlobals.getHeartbeatHostname(true)+":"+ManagerGlobals.getHeartbeatPort(true)+"/";


        if (!scriptsForVP) {
            deploymentScripts.append("<powershell>\r\n");
        }

        // #requires stops the script on PowerShell older than 4.0, matching the comment it writes
        // and the cmdlets used below.
        deploymentScripts.append("#requires -version 4.0\r\n\r\n");
        deploymentScripts.append("# PowerShell 4 or up is required to run this script\r\n");

        //description of the script
        deploymentScripts.append("# This script detects platform and architecture.  It then downloads and installs the relevant Deep Security Agent package\r\n\r\n");

        //verify that the user associated with the script is running with an elevated role
        deploymentScripts.append("if (-NOT ([Security.Principal.WindowsPrincipal] [Security.Principal.WindowsIdentity]::GetCurrent()).IsInRole([Security.Principal.WindowsBuiltInRole] \"Administrator\")) {\r\n");
        deploymentScripts.append("   Write-Warning \"You are not running as an Administrator. Please try again with admin privileges.\"\r\n");
        deploymentScripts.append("   exit 1\r\n");
        deploymentScripts.append("}\r\n");
        deploymentScripts.append("\r\n");

        deploymentScripts.append("$managerUrl=\"") .append(dsmBaseURL).append( "/\"\r\n");
        deploymentScripts.append("\r\n");

        deploymentScripts.append("$env:LogPath = \"$env:appdata\\Trend Micro\\Deep Security Agent\\installer\"\r\n");
        deploymentScripts.append("New-Item -path $env:LogPath -type directory\r\n");
        deploymentScripts.append("Start-Transcript -path \"$env:LogPath\\dsa_deploy.log\" -append\r\n");
        deploymentScripts.append("\r\n");

        deploymentScripts.append("echo \"$(Get-Date -format T) - DSA download started\"\r\n");
        // A pointer size of 8 bytes means a 64-bit PowerShell process, which gets the x86_64 MSI;
        // otherwise the i386 MSI is downloaded.
        deploymentScripts.append("if ( [intptr]::Size -eq 8 ) { \r\n");
        deploymentScripts.append("   $sourceUrl=-join($managerUrl, \"software/agent/Windows/x86_64/agent.msi\") }\r\n");

        deploymentScripts.append("else {\r\n");
        deploymentScripts.append("   $sourceUrl=-join($managerUrl, \"software/agent/Windows/i386/agent.msi\") }\r\n");
        deploymentScripts.append("echo \"$(Get-Date -format T) - Download Deep Security Agent Package\" $sourceUrl\r\n\r\n");

        // $ACTIVATIONURL is defined only when activation is requested, which is also the only case
        // in which the activation lines below use it.
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            // activation URL used by dsa_control after DSA is installed
            deploymentScripts.append("$ACTIVATIONURL=\"") .append(activationURL).append( "\"\r\n");
        }
        if (!dsmProxyURL.equals("")) {
            deploymentScripts.append("\r\n");
            deploymentScripts.append("# Proxy_Addr_Port and Proxy_User/Proxy_Password define proxy for software download and Agent activation\r\n");
            deploymentScripts.append("$Proxy_Addr_Port=\"").append(dsmProxyURL).append("\"\r\n");
            if (!dsmProxyCredential.isEmpty()) {
                // The credential is always "user:########" when it is not empty, so splitting on
                // ':' gives the user in element 0 and the mask in element 1. For "svc:########"
                // the script gets $Proxy_User="svc" and $Proxy_Password="########".
                String[] credential = dsmProxyCredential.split(":");
                String user = credential[0];
                String pass = credential[1];
                deploymentScripts.append("$Proxy_User=\"").append(user).append("\"\r\n");
                deploymentScripts.append( "# Change to correct password\r\n");
                deploymentScripts.append("$Proxy_Password=\"").append(pass).append("\"\r\n");
            }
        }

        if (!relayProxyURL.equals("")) {
            deploymentScripts.append("\r\n");
            deploymentScripts.append("# Relay_Proxy_Addr_Port and Relay_Proxy_UserPass define proxy for Agent and Relay communication\r\n");
            deploymentScripts.append("$Relay_Proxy_Addr_Port=\"").append(relayProxyURL).append("\"\r\n");
            // The relay credential stays joined as one user:password value, because dsa_control -w
            // later takes it whole.
            if (!relayProxyCredential.isEmpty()) {
                deploymentScripts.append("# Change to correct password\r\n");
                deploymentScripts.append("$Relay_Proxy_UserPass=\"").append(relayProxyCredential).append("\"\r\n");
            }
        }

        deploymentScripts.append("\r\n");
        deploymentScripts.append("$WebClient = New-Object System.Net.WebClient\r\n");
        // The download goes through the manager proxy only when one was set, and the credentials
        // are attached only when a user name exists.
        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE && !dsmProxyURL.equals("")) {
            deploymentScripts.append("$WebProxy = New-Object System.Net.WebProxy($Proxy_Addr_Port, $true)\r\n");
            if (!dsmProxyCredential.isEmpty()) {
                deploymentScripts.append("$WebProxy.Credentials = New-Object Net.NetworkCredential($Proxy_User,$Proxy_Password, \"\")\r\n");
            }
            deploymentScripts.append("$WebClient.Proxy = $WebProxy\r\n");
        }

        // The primary tenant sends an empty tenantID, and other tenants send their numeric ID as
        // text, which matches the Unix query strings.
        String tenantID = context.isT0() ? "" : context.getTenantInfo().getID().toString();

        deploymentScripts.append("\r\n# Add agent version control info\r\n");
        deploymentScripts.append("$WebClient.Headers.Add(\"Agent-Version-Control\", \"on\")\r\n");
        deploymentScripts.append("$WebClient.QueryString.Add(\"tenantID\", \""+tenantID+"\")\r\n");
        // The Windows version and product type are sent so the server can pick a package for the
        // host, and the agent version control header is added as on the other platforms.
        deploymentScripts.append("$WebClient.QueryString.Add(\"windowsVersion\", (Get-CimInstance Win32_OperatingSystem).Version)\r\n");
        deploymentScripts.append("$WebClient.QueryString.Add(\"windowsProductType\", (Get-CimInstance Win32_OperatingSystem).ProductType)\r\n");
        deploymentScripts.append("\r\n");

        deploymentScripts.append("[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12;\r\n");

        // With certificate validation on, a WebException during download ends the script with exit
        // code 2 and the certificate message. This mirrors exit 2 on the Solaris and AIX
        // certificate failures.
        if (agentDeploymentScript.isValidateCertificateRequired() == Boolean.TRUE) {
            deploymentScripts.append("\r\n");
            deploymentScripts.append("Try\r\n");
            deploymentScripts.append("{\r\n");
            deploymentScripts.append("     $WebClient.DownloadFile($sourceUrl,  \"$env:temp\\agent.msi\")\r\n");
            deploymentScripts.append("} Catch [System.Net.WebException]\r\n");
            deploymentScripts.append("{\r\n");
            deploymentScripts.append("      echo \" Please check that your Deep Security Manager TLS certificate is signed by a trusted root certificate authority.\"\r\n");
            deploymentScripts.append("      exit 2;\r\n");  //return code 2
            deploymentScripts.append("}\r\n");
        } else {
            // Without validation, every server certificate is accepted for the rest of the
            // PowerShell session before the download runs.
            deploymentScripts.append("[Net.ServicePointManager]::ServerCertificateValidationCallback = {$true}\r\n");
            deploymentScripts.append("$WebClient.DownloadFile($sourceUrl,  \"$env:temp\\agent.msi\")\r\n");
        }

        deploymentScripts.append("\r\n");
        // A zero-length agent.msi is treated as a failed download, since the server may answer
        // without sending a package.
        deploymentScripts.append("if ( (Get-Item \"$env:temp\\agent.msi\").length -eq 0 ) {\r\n");
        deploymentScripts.append("    echo \"Failed to download the Deep Security Agent. Please check if the package is imported into the Deep Security Manager. \"\r\n exit 1\r\n");
        deploymentScripts.append("}\r\n");
        deploymentScripts.append("echo \"$(Get-Date -format T) - Downloaded File Size:\" (Get-Item \"$env:temp\\");
        deploymentScripts.append(agentType);
        deploymentScripts.append(".msi\").length\r\n");
        // The signature check requires Authenticode status Valid. Any other status, such as
        // NotSigned, stops the script before msiexec runs.
        if (agentDeploymentScript.isValidateDigitalSignatureRequired().equals(Boolean.TRUE)) {
            deploymentScripts.append("\r\n");
            deploymentScripts.append("if ( (Get-AuthenticodeSignature \"$env:temp\\agent.msi\").Status -ne \"Valid\" ) {\r\n");
            deploymentScripts.append("    echo \"The digital signature of Deep Security Agent is invalid.\"\r\n");
            deploymentScripts.append("    exit 1\r\n");
            deploymentScripts.append("}\r\n");
        }
        // update deployment scripts for FIPS mode
        deploymentScripts.append(com.dranotix.commoncore.util.AgentDeploymentScript.getWindowsAgentEnableFIPSDeploymentScript_Part());
        deploymentScripts.append("\r\n");

        deploymentScripts.append("echo \"$(Get-Date -format T) - DSA install started\"\r\n");
        // msiexec is started with -Wait and -PassThru, so the script blocks until the install
        // finishes and prints its exit code. The verbose log goes next to the transcript.
        if (!scriptsForVP) {
            // for normal DSA installation
            deploymentScripts.append("echo \"$(Get-Date -format T) - Installer Exit Code:\" (Start-Process -FilePath msiexec -ArgumentList \"/i $env:temp\\");
            deploymentScripts.append(agentType);
            deploymentScripts.append(".msi /qn ADDLOCAL=ALL /l*v `\"$env:LogPath\\dsa_install.log`\"\" -Wait -PassThru).ExitCode \r\n");
        } else {
            // for vp installation
            deploymentScripts.append("& msiexec /i \"$env:temp\\").append(agentType).append(".msi\" /qn ").
                append(ProductInfo.getInstance().getAgentSlientInstallOption());
        }

        if (agentDeploymentScript.isActivationRequired() == Boolean.TRUE) {
            // The configured install path is passed through unescapeJava, so Java escape sequences
            // stored in the product setting, such as doubled backslashes, become the real
            // characters of the command prefix.
            String agentSilentInstallPath = StringEscapeUtils.unescapeJava(ProductInfo.getInstance().getAgentSlientInstallPath());
            // Activate the Agent through dsa_control
            deploymentScripts.append("echo \"$(Get-Date -format T) - DSA activation started\"\r\n");
            deploymentScripts.append("\r\n");
            // A fixed sleep, 50 seconds normally and 70 for VP, gives the agent service time to
            // start before dsa_control runs, because the install call above does not wait for the
            // service.
            if (!scriptsForVP) {
                // for normal DSA installation
                deploymentScripts.append("Start-Sleep -s 50\r\n");
            } else {
                // for vp installation
                deploymentScripts.append("Start-Sleep -s 70\r\n");
            }

            // As in the Unix block, -r comes first and the proxy settings follow, so that they are
            // set before the activation call at the end.
            deploymentScripts.append(agentSilentInstallPath).append(agent).append("\\dsa_control\" -r\r\n");
            if (!dsmProxyURL.equals("")) {
                // proxy settings
                deploymentScripts.append(agentSilentInstallPath).append(agent).append("\\dsa_control\" -x ([string]::Format(\"dsm_proxy://{0}/\", $Proxy_Addr_Port))\r\n");
                if (!dsmProxyCredential.isEmpty()) {
                    deploymentScripts.append(agentSilentInstallPath).append(agent).append("\\dsa_control\" -u ([string]::Format(\"{0}:{1}\", $Proxy_User, $Proxy_Password))\r\n");
                }
            }

            if (!relayProxyURL.equals("")) {
                deploymentScripts.append(agentSilentInstallPath).append(agent).append("\\dsa_control\" -y ([string]::Format(\"relay_proxy://{0}/\", $Relay_Proxy_Addr_Port))\r\n");
                if (!relayProxyCredential.isEmpty()) {
                    deploymentScripts.append(agentSilentInstallPath).append(agent).append("\\dsa_control\" -w $Relay_Proxy_UserPass\r\n");
                }
            }

            // The first activation line uses $ACTIVATIONURL and runs. The second starts with '#',
            // so it stays a PowerShell comment showing the full URL.
            deploymentScripts.append(agentSilentInstallPath).append(agent).append("\\dsa_control\"");
            deploymentScripts.append(dsaControlArgs(false, agentDeploymentScript, activationURL, context));

            deploymentScripts.append("\r\n#").append(agentSilentInstallPath).append(agent).append("\\dsa_control\"");
            deploymentScripts.append(dsaControlArgs(true, agentDeploymentScript, activationURL, context));
        }

        deploymentScripts.append("\r\n");
        deploymentScripts.append("Stop-Transcript\r\n");
        deploymentScripts.append("echo \"$(Get-Date -format T) - DSA Deployment Finished\"\r\n");
        // The closing tag pairs with the opening <powershell> written only for non-VP products, so
        // the wrapper is either complete or absent.
        if (!scriptsForVP) {
            deploymentScripts.append("</powershell>");
        }

        return deploymentScripts.toString();
    }

    /**
     * Builds the argument tail for a dsa_control activation line. The tenant GUID, the activation
     * token and the optional policy, relay group and computer group IDs are added as quoted
     * key:value pairs. For example, with the short URL, GUID g, token t and policy 3 it returns:
     * -a $ACTIVATIONURL "tenantID:g" "token:t" "policyid:3".
     */
    private String dsaControlArgs(boolean useFullActivationURL, AgentDeploymentScript details, String activationURL, UserContext context) {
        String tenantID = context.getTenantInfo().getTenantGUID();
        String activationToken = "";
        // The primary tenant takes its token from the system setting for agent-initiated
        // activation, while other tenants use their own tenant password.
        if (context.getTenantInfo().isT0()) {
            activationToken = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.agentInitiatedActivationPrimaryTenantPassword);
        } else {
            activationToken = context.getTenantInfo().getTenantPassword();
        }

        Integer policyID = details.getPolicyID();
        Integer relayGroupID = details.getRelayGroupID();
        Integer computerGroupID = details.getComputerGroupID();

        StringBuilder args = new StringBuilder();
        // true places the literal URL in the argument, which is used for the commented example
        // line. false refers to the ACTIVATIONURL variable defined in the script.
        if (useFullActivationURL) {
            args.append(" -a ").append(activationURL);
        } else {
            args.append(" -a $ACTIVATIONURL");
        }
        // An empty GUID or token is left out entirely rather than written as an empty quoted pair,
        // so the arguments contain only values that are set.
        if (!tenantID.isEmpty()) {
            args.append(" ").append("\"tenantID:").append(tenantID).append("\"");
        }
        if (!activationToken.isEmpty()) {
            args.append(" ").append("\"token:").append(activationToken).append("\"");
        }
        // The three group and policy IDs are optional in the request, and each null ID leaves its
        // pair out, so dsa_control gets only the assignments the caller asked for.
        if (policyID != null) {
            args.append(" ").append("\"policyid:").append(policyID).append("\"");
        }
        if (relayGroupID != null) {
            args.append(" ").append("\"relaygroupid:").append(relayGroupID).append("\"");
        }
        if (computerGroupID != null) {
            args.append(" ").append("\"groupid:").append(computerGroupID).append("\"");
        }

        return args.toString();
    }

}
