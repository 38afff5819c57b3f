package com.dranotix.manager.core.util;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * The logo of the console (an SVG image): the product's own, or one that the primary tenant's
 * administrators imported, kept as logo.svg in the manager's folder. Pages load it as
 * "Logo-checksum.image", so that a new logo gets a new address and browsers may cache each.
 */
public class LogoUtilities
{
    private static final String DEFAULT_LOGO = "logo.svg";
    private static final String CUSTOM_LOGO_FILE = "logo.svg";

    private static volatile byte[] defaultLogo;

    private static File getCustomLogoFile()
    {
        return new File(FolderUtilities.getRootFolder(), CUSTOM_LOGO_FILE);
    }

    /** The logo in force: the imported one, else the product's. */
    public static byte[] getBytes() throws IOException
    {
        File custom = getCustomLogoFile();
        if (custom.isFile())
        {
            return Files.readAllBytes(custom.toPath());
        }
        return getDefaultLogo();
    }

    private static byte[] getDefaultLogo() throws IOException
    {
        byte[] logo = defaultLogo;
        if (logo == null)
        {
            try (InputStream in = LogoUtilities.class.getResourceAsStream(DEFAULT_LOGO))
            {
                if (in == null)
                {
                    throw new IOException("The default logo is missing");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                logo = out.toByteArray();
            }
            defaultLogo = logo;
        }
        return logo;
    }

    /** The address pages load the logo from. */
    public static String getPath(ILimitedContext context)
    {
        CRC32 crc = new CRC32();
        try
        {
            crc.update(getBytes());
        }
        catch (IOException e)
        {
            crc.update(0);
        }
        return "Logo-" + Long.toHexString(crc.getValue()) + ".image";
    }

    /**
     * Makes the image the logo of the console. Only the primary tenant sets it, and only an SVG
     * image is taken.
     */
    public static void set(byte[] svg, ILimitedContext context) throws IOException
    {
        if (!context.isT0())
        {
            throw new IllegalStateException("Only the primary tenant sets the logo");
        }
        String text = new String(svg, StandardCharsets.UTF_8);
        if (!text.contains("<svg"))
        {
            throw new IOException("The logo is not an SVG image");
        }
        Files.write(getCustomLogoFile().toPath(), svg);
    }

    /** Whether an imported logo is in force (so that the product's can be restored). */
    public static boolean canReset()
    {
        return getCustomLogoFile().isFile();
    }

    /** Restores the product's logo. */
    public static void reset(ILimitedContext context) throws IOException
    {
        if (!context.isT0())
        {
            throw new IllegalStateException("Only the primary tenant sets the logo");
        }
        Files.deleteIfExists(getCustomLogoFile().toPath());
    }
}
