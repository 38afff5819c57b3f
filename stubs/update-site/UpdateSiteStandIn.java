/*
 * Software download site stand-in, for the manager's "softwareUpdateDownloadURL": serves the
 * packages of a folder and the software inventory (inventory.xml) that lists them, in the form
 * that the manager's software check reads (ProcessSoftwareUpdateInventoryCommand):
 *
 *   <Inventory><Software fileName=".." title=".." platform=".." version=".." agentType=".."
 *       releaseDate="yyyy-MM-dd" signed="true|false"/>...</Inventory>
 *
 * Each package is read at request time: kind, platform and version from its name
 * (Kind-Platform-Version[.arch].ext, e.g. Agent-RedHat_EL7-20.0.0-1234.x86_64.zip), the release
 * date from the file's time, "signed" from whether the package (a zip) carries a JAR signature.
 * Files are served by their name, whatever path is in front of it (so a {language} folder in the
 * setting works too).
 *
 *   java stubs/update-site/UpdateSiteStandIn.java <port> <folder of packages>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateSiteStandIn {

    static final String INVENTORY = "inventory.xml";

    /** Kind-Platform-Version[.arch].ext */
    static final Pattern PACKAGE = Pattern.compile("([A-Za-z]+)(?:-Core)?-(.+?)-(\\d+(?:\\.\\d+)*(?:-\\d+)?)(?:\\.([A-Za-z0-9_]+))?\\.([a-z]+)");

    /** The manager's package kinds (AgentType) by the first word of the name; agent zips are of kind 6, other agents 0. */
    static final Map<String, Integer> KINDS = Map.of("Agent", 0, "Gateway", 1, "FilterDriver", 2, "Appliance", 3, "Relay", 4,
            "KernelSupport", 7, "Help", 8, "Manager", -2);

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !new File(args[1]).isDirectory()) {
            System.err.println("usage: UpdateSiteStandIn <port> <folder of packages>");
            System.exit(2);
        }
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("Download site on http://127.0.0.1:" + server.getAddress().getPort() + "/ for the packages of " + folder.getAbsolutePath());
    }

    static void serve(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String type = "application/octet-stream";
        if (INVENTORY.equals(name)) {
            body = inventory(folder).getBytes(StandardCharsets.UTF_8);
            type = "application/xml; charset=UTF-8";
        } else {
            File file = new File(folder, name);
            if (name.isEmpty() || name.startsWith(".") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The inventory of the packages in the folder now. */
    static String inventory(File folder) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Inventory>\n");
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (File file : files) {
            Matcher m = PACKAGE.matcher(file.getName());
            if (!m.matches() || !KINDS.containsKey(m.group(1))) {
                continue;
            }
            int kind = KINDS.get(m.group(1));
            if (kind == 0 && m.group(5).equals("zip") && !m.group(2).startsWith("AIX")) {
                kind = 6;
            }
            String platform = m.group(4) == null ? m.group(2) : m.group(2) + " " + m.group(4);
            xml.append("  <Software fileName=\"").append(escape(file.getName()))
                    .append("\" title=\"").append(escape(file.getName().substring(0, file.getName().lastIndexOf('.'))))
                    .append("\" platform=\"").append(escape(platform))
                    .append("\" version=\"").append(m.group(3).replace('-', '.'))
                    .append("\" agentType=\"").append(kind)
                    .append("\" releaseDate=\"").append(day.format(new Date(file.lastModified())))
                    .append("\" signed=\"").append(signed(file)).append("\"/>\n");
        }
        return xml.append("</Inventory>\n").toString();
    }

    /** Whether the file is a zip with a JAR signature (META-INF/*.SF). */
    static boolean signed(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                String entry = e.nextElement().getName().toUpperCase();
                if (entry.startsWith("META-INF/") && entry.endsWith(".SF")) {
                    return true;
                }
            }
        } catch (IOException notAZip) {
            // a package that is not a zip carries no JAR signature
        }
        return false;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
