/*
 * Checks static content served by a running manager: content types, ETag revalidation, cache
 * headers and whether a session is needed. Requests go through RunningManager helpers. newClient
 * gives a client that has not signed in, and signedIn one that has. The asset, the joined style
 * sheets and scripts, and the logo are fetched without signing in. The graph and the zip download
 * are refused with 403 to a new client and served to a signed-in one. The graph test first saves a
 * dashboard widget so that a graph link exists.
 */
package com.dranotix.manager.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The static servlets: class-path assets with their ETag (AssetServlet), the joined style sheets
 * and scripts (CSAServlet, JSAServlet), the logo and the per-user graphs (ImageServlet), and the
 * session-bound zip downloads (ZIPServlet).
 */
class StaticServletsJobTest {

    /**
     * The logo's asset path; its .asvg suffix is served as image/svg+xml, and swapping the last
     * segment for nosuch gives the missing-resource case below.
     */
    private static final String LOGO_ASSET = "-com-dranotix-manager-core-util-logo.asvg";

    @Test
    void anAssetIsServedWithItsTypeAndRevalidatedByItsETag() throws Exception {
        HttpClient client = RunningManager.newClient();
        // The asset is fetched twice on the same client and only the second response is checked.
        RunningManager.get(client, LOGO_ASSET);
        HttpResponse<String> asset = RunningManager.get(client, LOGO_ASSET);
        assertEquals("image/svg+xml", asset.headers().firstValue("Content-Type").orElse(""));
        assertTrue(asset.body().contains("<svg"), asset.body());
        String etag = asset.headers().firstValue("ETag").orElseThrow();
        // Sending the returned ETag back in If-None-Match must give 304 Not Modified, so the tag
        // has to stay the same between requests for an unchanged asset.
        HttpResponse<String> again = client.send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/" + LOGO_ASSET))
                .header("If-None-Match", etag).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(304, again.statusCode());
        // A name with an encoded '!' (%21) is refused as malformed with 400, unlike a well-formed
        // name with no resource, which is 404.
        assertEquals(400, RunningManager.get(client, "bad%21name.asvg").statusCode());
        // A supported type whose resource does not exist is not found.
        assertEquals(404, RunningManager.get(client, "-com-dranotix-manager-core-util-nosuch.asvg").statusCode());
    }

    @Test
    void styleSheetsAndScriptsOfAFolderAreJoined() throws Exception {
        HttpClient client = RunningManager.newClient();
        // The style sheets of the styles folder for en_US come back as one sheet that opens with
        // the UTF-8 charset rule; .paging_bar is one rule expected among the joined files.
        HttpResponse<String> css = RunningManager.get(client, "styles-en_US-1.csa");
        assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        assertTrue(css.body().startsWith("@charset \"UTF-8\";"), css.body());
        assertTrue(css.body().contains(".paging_bar"), css.body());
        // The link of a locale without a country (as getFolderLink writes it for "en").
        HttpResponse<String> language = RunningManager.get(client, "styles-en-1.csa");
        assertEquals(200, language.statusCode());
        assertTrue(language.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        // The scripts link carries no locale; the one-year max-age lets browsers keep the joined
        // output.
        HttpResponse<String> js = RunningManager.get(client, "scripts-1.jsa");
        assertTrue(js.body().contains("function doSignOut("), js.body());
        assertTrue(js.headers().firstValue("Cache-Control").orElse("").contains("max-age=31536000"));
        // A folder that cannot be loaded is an error that is not kept in the browser's cache.
        HttpResponse<String> none = RunningManager.get(client, "nosuch-1.jsa");
        assertEquals(500, none.statusCode());
        assertFalse(none.headers().firstValue("Cache-Control").orElse("").contains("max-age"));

        // The help pages' visibility sheet hides, for this user, the blocks that do not apply.
        HttpResponse<String> visibility = RunningManager.get(RunningManager.signedIn(), "conditional_visibility.css");
        assertEquals(200, visibility.statusCode());
        // The match is on one exact rule text, spacing included, so any change to how the sheet is
        // formatted fails it.
        assertTrue(visibility.body().contains(".cv_not_t0 { display: none !important; }"), visibility.body());
    }

    @Test
    void theLogoIsPublicAndGraphsBelongToTheSession() throws Exception {
        // A new client gets the logo as SVG, so the logo needs no session.
        HttpResponse<String> logo = RunningManager.get(RunningManager.newClient(), "Logo-0.image");
        assertEquals("image/svg+xml", logo.headers().firstValue("Content-Type").orElse(""));
        assertTrue(logo.body().contains("<svg"), logo.body());

        HttpClient client = RunningManager.signedIn();
        // The form's hidden fields are read from the page and posted back with eventHistory=true
        // and command=SAVE, which adds a widget so the dashboard has a graph to find.
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "AddRemoveWidgets.screen").body());
        form.put("eventHistory", "true");
        form.put("command", "SAVE");
        RunningManager.post(client, "AddRemoveWidgets.screen", form);
        // Finds the first src attribute naming letters, then Graph_, then a .image path followed
        // by '?', and captures it without the '?'. For src="AbcGraph_7.image?", group 1 is
        // AbcGraph_7.image.
        Matcher graph = Pattern.compile("src=\"([A-Za-z]+Graph_[^\"]+\\.image)\\?\"").matcher(RunningManager.get(client, "Dashboard.screen").body());
        assertTrue(graph.find());
        HttpResponse<String> image = RunningManager.get(client, graph.group(1));
        assertEquals("image/svg+xml", image.headers().firstValue("Content-Type").orElse(""));
        assertTrue(image.body().contains("<svg"));
        // The same graph path from a new client is refused with 403, so a graph is bound to the
        // session that loaded the dashboard.
        assertEquals(403, RunningManager.get(RunningManager.newClient(), graph.group(1)).statusCode());
    }

    @Test
    void aZipDownloadNeedsASession() throws Exception {
        // Without a session the zip is refused. With one it is a 200 with an empty body here.
        assertEquals(403, RunningManager.get(RunningManager.newClient(), "diagnostic.zip").statusCode());
        HttpResponse<String> none = RunningManager.get(RunningManager.signedIn(), "diagnostic.zip");
        assertEquals(200, none.statusCode());
        assertEquals("", none.body());
    }
}
