package com.dranotix.commoncore.util;

/**
 * The shell script parts that agent deployment scripts are built from: the Linux platform
 * detection (served as /software/deploymentscript/platform/linuxdetectscriptv1/), the generic
 * Linux download-and-install script, and the FIPS parts of the Linux and Windows scripts.
 */
public final class AgentDeploymentScript {

    private AgentDeploymentScript() {
    }

    /**
     * A bash script that defines platform_detect. After it runs, these are set:
     * <ul>
     * <li>linuxPlatform: the distribution's name as the manager knows it (empty when not
     * supported)</li>
     * <li>isRPM: 1 for RPM based distributions, 0 for Debian based ones (empty when not
     * supported)</li>
     * <li>runningPlatform and majorVersion: together the platform of the agent package path, e.g.
     * "RedHat_EL" and "8", "Ubuntu_" and "20.04", "amzn" and "2"</li>
     * <li>archType: the machine's architecture, e.g. "x86_64"</li>
     * </ul>
     */
    public static String getLinuxPlatformDetectionScript_v1() {
        StringBuilder s = new StringBuilder();
        s.append("#!/bin/bash\n");
        s.append("platform_detect() {\n");
        s.append("    linuxPlatform='';\n");
        s.append("    isRPM='';\n");
        s.append("    runningPlatform='';\n");
        s.append("    majorVersion='';\n");
        s.append("    archType=$(uname -m);\n");
        s.append("    if [[ ${archType} == i?86 ]]; then archType='i386'; fi\n");
        s.append("    if [[ -f /etc/os-release ]]; then\n");
        s.append("        . /etc/os-release\n");
        s.append("        osId=\"${ID}\"\n");
        s.append("        osVersion=\"${VERSION_ID}\"\n");
        s.append("    elif [[ -f /etc/redhat-release ]]; then\n");
        s.append("        osId='rhel'\n");
        s.append("        osVersion=$(sed -e 's/^[^0-9]*\\([0-9][0-9.]*\\).*$/\\1/' /etc/redhat-release)\n");
        s.append("    else\n");
        s.append("        return 0\n");
        s.append("    fi\n");
        s.append("    osMajor=\"${osVersion%%.*}\"\n");
        s.append("    case \"${osId}\" in\n");
        s.append("        rhel|redhat)\n");
        s.append("            linuxPlatform='RedHat'; isRPM=1; runningPlatform='RedHat_EL'; majorVersion=\"${osMajor}\";;\n");
        s.append("        centos)\n");
        s.append("            linuxPlatform='CentOS'; isRPM=1; runningPlatform='CentOS_'; majorVersion=\"${osMajor}\";;\n");
        s.append("        rocky|almalinux)\n");
        s.append("            linuxPlatform='RedHat'; isRPM=1; runningPlatform='RedHat_EL'; majorVersion=\"${osMajor}\";;\n");
        s.append("        ol|oracle)\n");
        s.append("            linuxPlatform='Oracle'; isRPM=1; runningPlatform='Oracle_OL'; majorVersion=\"${osMajor}\";;\n");
        s.append("        cloudlinux)\n");
        s.append("            linuxPlatform='CloudLinux'; isRPM=1; runningPlatform='CloudLinux_'; majorVersion=\"${osMajor}\";;\n");
        s.append("        amzn)\n");
        s.append("            linuxPlatform='Amazon'; isRPM=1; runningPlatform='amzn';\n");
        s.append("            if [[ \"${osMajor}\" == 201? ]]; then majorVersion='1'; else majorVersion=\"${osMajor}\"; fi;;\n");
        s.append("        sles|suse|opensuse*)\n");
        s.append("            linuxPlatform='SuSE'; isRPM=1; runningPlatform='SuSE_'; majorVersion=\"${osMajor}\";;\n");
        s.append("        ubuntu)\n");
        s.append("            linuxPlatform='Ubuntu'; isRPM=0; runningPlatform='Ubuntu_'; majorVersion=\"${osVersion}\";;\n");
        s.append("        debian)\n");
        s.append("            linuxPlatform='Debian'; isRPM=0; runningPlatform='Debian_'; majorVersion=\"${osMajor}\";;\n");
        s.append("        *)\n");
        s.append("            return 0;;\n");
        s.append("    esac\n");
        s.append("    if [[ -z \"${majorVersion}\" ]]; then linuxPlatform=''; isRPM=''; fi\n");
        s.append("    return 0\n");
        s.append("}\n");
        return s.toString();
    }

    /**
     * A bash script that detects the platform, downloads the matching agent package from the
     * manager and installs it.
     *
     * @param managerURL the manager's base URL (e.g. https://manager:4119/)
     * @param validateCertificate true to check the manager's certificate (curl without
     *            --insecure)
     */
    public static String getGenericLinuxAgentPackageDownloadInstallScript(String managerURL, boolean validateCertificate) {
        String url = managerURL == null ? "" : managerURL;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String curlOptions = validateCertificate ? "--silent --tlsv1.2" : "--silent --tlsv1.2 --insecure";
        StringBuilder s = new StringBuilder();
        s.append("#!/bin/bash\n\n");
        s.append("MANAGERURL='").append(url.replace("'", "")).append("'\n");
        s.append("CURLOPTIONS='").append(curlOptions).append("'\n\n");
        s.append("if [[ $(/usr/bin/id -u) -ne 0 ]]; then\n");
        s.append("    echo You are not running as the root user.  Please try again with root privileges.;\n");
        s.append("    logger -t You are not running as the root user.  Please try again with root privileges.;\n");
        s.append("    exit 1;\n");
        s.append("fi;\n\n");
        s.append("if ! type curl >/dev/null 2>&1; then\n");
        s.append("    echo \"Please install CURL before running this script.\"\n");
        s.append("    logger -t Please install CURL before running this script\n");
        s.append("    exit 1\n");
        s.append("fi\n\n");
        s.append("rm -f /tmp/PlatformDetection /tmp/agent.rpm /tmp/agent.deb\n");
        s.append("curl $MANAGERURL/software/deploymentscript/platform/linuxdetectscriptv1/ -o /tmp/PlatformDetection $CURLOPTIONS\n");
        s.append("curlRet=$?\n");
        s.append("if [[ $curlRet == 0 && -s /tmp/PlatformDetection ]]; then\n");
        s.append("    . /tmp/PlatformDetection\n");
        s.append("else\n");
        s.append("    echo \"Failed to download the agent installation support script.\"\n");
        s.append("    logger -t Failed to download the agent installation support script\n");
        s.append("    exit 1\n");
        s.append("fi\n\n");
        s.append("platform_detect\n");
        s.append("if [[ -z \"${linuxPlatform}\" ]] || [[ -z \"${isRPM}\" ]]; then\n");
        s.append("    echo Unsupported platform is detected\n");
        s.append("    logger -t Unsupported platform is detected\n");
        s.append("    exit 1\n");
        s.append("fi\n\n");
        s.append("if [[ $isRPM == 1 ]]; then package='agent.rpm'; else package='agent.deb'; fi\n");
        s.append("echo Downloading agent package...\n");
        s.append("curl -H \"Agent-Version-Control: on\" $MANAGERURL/software/agent/${runningPlatform}${majorVersion}/${archType}/$package -o /tmp/$package $CURLOPTIONS\n");
        s.append("curlRet=$?\n");
        s.append("if [[ $curlRet != 0 || ! -s /tmp/$package ]]; then\n");
        s.append("    echo \"Failed to download the agent package. Please check that the package is imported into the manager.\"\n");
        s.append("    logger -t Failed to download the agent package\n");
        s.append("    exit 1\n");
        s.append("fi\n\n");
        s.append(getLinuxAgentEnableFIPSDeploymentScript_Part());
        s.append("\necho Installing agent package...\n");
        s.append("if [[ $isRPM == 1 ]]; then\n");
        s.append("    rpm -ihv /tmp/agent.rpm\n");
        s.append("else\n");
        s.append("    dpkg -i /tmp/agent.deb\n");
        s.append("fi\n");
        s.append("rc=$?\n");
        s.append("if [[ ${rc} != 0 ]]; then\n");
        s.append("    echo Failed to install the agent package\n");
        s.append("    logger -t Failed to install the agent package\n");
        s.append("    exit 1\n");
        s.append("fi\n");
        s.append("echo Install the agent package successfully\n");
        return s.toString();
    }

    /**
     * The part of a Linux deployment script that, when the variable FIPS_MODE is 1 (set by the
     * script's caller for a manager in FIPS mode), leaves the marker file
     * /etc/ds_agent_fips_mode that tells the agent package to start in FIPS mode.
     */
    public static String getLinuxAgentEnableFIPSDeploymentScript_Part() {
        StringBuilder s = new StringBuilder();
        s.append("if [[ \"${FIPS_MODE}\" == \"1\" ]]; then\n");
        s.append("    echo Enabling FIPS mode for the agent...\n");
        s.append("    touch /etc/ds_agent_fips_mode\n");
        s.append("fi\n");
        return s.toString();
    }

    /**
     * The PowerShell part of a Windows deployment script that, when $env:FIPS_MODE is 1, leaves
     * the marker file that tells the agent installer to start in FIPS mode.
     */
    public static String getWindowsAgentEnableFIPSDeploymentScript_Part() {
        StringBuilder s = new StringBuilder();
        s.append("if ($env:FIPS_MODE -eq \"1\") {\r\n");
        s.append("    echo \"$(Get-Date -format T) - Enabling FIPS mode for the agent\"\r\n");
        s.append("    New-Item -ItemType File -Force -Path \"$env:ProgramData\\ds_agent_fips_mode\" | Out-Null\r\n");
        s.append("}\r\n");
        return s.toString();
    }
}
