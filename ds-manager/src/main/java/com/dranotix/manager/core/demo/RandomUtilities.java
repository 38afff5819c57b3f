package com.dranotix.manager.core.demo;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random values for the demo data: numbers, names and addresses that look like real traffic.
 */
public class RandomUtilities
{
    static final String[] PROGRAM_NAMES = { "sshd", "sudo", "su", "cron", "httpd", "nginx", "postfix", "named", "smbd",
            "vsftpd", "kernel", "systemd", "mysqld", "sqlservr.exe", "svchost.exe", "lsass.exe", "explorer.exe" };

    static final String[] USER_NAMES = { "root", "admin", "administrator", "backup", "jsmith", "mjones", "operator",
            "guest", "webadmin", "dbadmin", "svc_deploy", "support" };

    /** A whole number from min to max, both included. max below min gives min. */
    public static int randomInt(int min, int max)
    {
        if (max <= min)
        {
            return min;
        }
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /** True in about percent out of 100 calls. */
    public static boolean percentChance(int percent)
    {
        return randomInt(1, 100) <= percent;
    }

    public static String randomProgramName()
    {
        return PROGRAM_NAMES[randomInt(0, PROGRAM_NAMES.length - 1)];
    }

    public static String randomUsername()
    {
        return USER_NAMES[randomInt(0, USER_NAMES.length - 1)];
    }

    /** A MAC address of a locally administered unicast interface, as AA:BB:CC:DD:EE:FF. */
    public static String randomMAC()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++)
        {
            int b = randomInt(0, 255);
            if (i == 0)
            {
                b = (b | 0x02) & 0xfe;
            }
            if (i > 0)
            {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * A public IPv4 address: not private, loopback, link-local, multicast or reserved.
     */
    public static String randomExternalIP()
    {
        while (true)
        {
            int a = randomInt(1, 223);
            int b = randomInt(0, 255);
            if (isExternal(a, b))
            {
                return a + "." + b + "." + randomInt(0, 255) + "." + randomInt(1, 254);
            }
        }
    }

    static boolean isExternal(int a, int b)
    {
        if (a == 10 || a == 127 || a == 0 || a >= 224)
        {
            return false;
        }
        if (a == 172 && b >= 16 && b <= 31)
        {
            return false;
        }
        if ((a == 192 && b == 168) || (a == 169 && b == 254) || (a == 100 && b >= 64 && b <= 127))
        {
            return false;
        }
        return true;
    }

    /** A port number: half the time a well-known service port, else a registered or dynamic one. */
    public static int randomPort()
    {
        if (percentChance(50))
        {
            int[] common = { 21, 22, 23, 25, 53, 80, 110, 135, 139, 143, 443, 445, 993, 1433, 3306, 3389, 8080 };
            return common[randomInt(0, common.length - 1)];
        }
        return randomInt(1024, 65535);
    }
}
