// FeedServer: a stand-in for the deals feed server, which cannot be had here.
// It answers the one request the MIDlet sends (HOST.md section 9):
//   GET /update/?query=SPAMLIST&project=<p>
// with one line per live deal of project p, read from a data file (default: deals.txt next to
// this source file), and 404 for any other path, query or project.
// Run from the repository root: java stubs/FeedServer.java <port> [dataFile]
// Port 0 picks a free port; the bound address is printed as "listening on 127.0.0.1:PORT".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {
    private static Path dataFile;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/FeedServer.java <port> [dataFile]");
            System.exit(2);
        }
        String source = System.getProperty("jdk.launcher.sourcefile", "stubs/FeedServer.java");
        dataFile = args.length > 1 ? Paths.get(args[1]) : Paths.get(source).toAbsolutePath().resolveSibling("deals.txt");
        if (!Files.isReadable(dataFile)) {
            System.err.println("cannot read data file " + dataFile);
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "method not allowed\n");
            } else if (!("/update/".equals(path) || "/update".equals(path)) || !"SPAMLIST".equals(query.get("query"))) {
                send(ex, 404, "unknown request\n");
            } else {
                String body = spamList(query.getOrDefault("project", ""));
                if (body == null) {
                    send(ex, 404, "unknown project\n");
                } else {
                    send(ex, 200, body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The feed lines for a project, or null if the data file has no deal of that project. */
    private static String spamList(String project) throws IOException {
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE); // yyyyMMdd
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        boolean known = false;
        int n = 0;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // project|name|alive_date|short_spam|long_spam
            String[] f = line.trim().split("\\|", 5);
            if (f.length < 5 || !f[0].equals(project)) {
                continue;
            }
            known = true;
            if (!f[2].isEmpty() && f[2].compareTo(today) < 0) {
                continue; // alive date has passed
            }
            out.append(++n).append("|name=").append(f[1]).append("|alive_date=").append(f[2])
               .append("|short_spam=").append(f[3]).append("|long_spam=").append(f[4]).append('\n');
        }
        return known ? out.toString() : null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=us-ascii");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
