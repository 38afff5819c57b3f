package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Downloads a software package (an agent installer or its readme) from the download location that the
 * "softwareUpdateDownloadURL" property names. Packages are found there by file name, under the language of
 * the locale when the location has the placeholder "{language}".
 */
public class SoftwareUpdateDownloadJob extends Job {

    public static final String DOWNLOAD_URL_PROPERTY = "softwareUpdateDownloadURL";

    private final String fileName;
    private final Locale locale;
    private final File target;

    public SoftwareUpdateDownloadJob(String fileName, Locale locale, File target, ILimitedContext context) {
        super(context);
        this.fileName = fileName;
        this.locale = locale;
        this.target = target;
    }

    /**
     * Where a package of that name is downloaded from.
     *
     * @throws MalformedURLException when no download location is set, or it does not make a URL
     */
    public static URL getDownloadUrl(String fileName, Locale locale) throws MalformedURLException {
        String base = ManagerGlobals.getProperty(DOWNLOAD_URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            throw new MalformedURLException("No software download location is set (" + DOWNLOAD_URL_PROPERTY + ")");
        }
        base = base.trim().replace("{language}", (locale == null ? Locale.ENGLISH : locale).getLanguage());
        if (!base.endsWith("/")) {
            base += "/";
        }
        return new URL(new URL(base), fileName);
    }

    public File getTarget() {
        return target;
    }

    @Override
    protected void onRun() {
        try {
            URLConnection connection = getDownloadUrl(fileName, locale).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(300000);
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            log.warn("Unable to download " + fileName, ex);
            setFailed(true);
        }
    }
}
