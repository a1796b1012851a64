package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app calls (its own *.example services, Douban, OMDb): it
 * answers on this machine, over http (port 80) and https (port 443), every host name that the
 * run's hosts file (-Djdk.net.hosts.file) points at 127.0.0.1. A request for http(s)://HOST/PATH
 * is answered with the file ROOT/HOST/PATH of the folder given to it (404 when there is none); the
 * query string is not part of the file name. POSTs are answered the same way and are kept, with
 * their headers and body, for a test to read. The https key comes from the key store named by
 * -Dstandin.keystore (password "changeit"), whose certificate the run trusts through
 * -Djavax.net.ssl.trustStore.
 */
public class StandInServer {

    /** A request the server received. */
    public static class Request {
        public final String method, host, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            headers = ex.getRequestHeaders();
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final File root;
    private final List<HttpServer> servers = new ArrayList<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(File root) {
        this.root = root;
    }

    /** Starts both listeners on 127.0.0.1 (or -Dstandin.address), serving the files under root. */
    public static StandInServer start(File root) throws Exception {
        StandInServer s = new StandInServer(root);
        HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 80), 16);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 16);
        https.setHttpsConfigurator(httpsConfigurator());
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", s::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            s.servers.add(server);
        }
        return s;
    }

    /** TLS with the certificate of -Dstandin.keystore, which the test run trusts. */
    public static HttpsConfigurator httpsConfigurator() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return new HttpsConfigurator(ssl);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** The kept requests to a path, oldest first. */
    public List<Request> requestsTo(String path) {
        List<Request> out = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        Request r = new Request(ex, body.toByteArray());
        requests.add(r);
        File f = new File(new File(root, r.host), r.path);
        if (f.isDirectory()) f = new File(f, "index.html");
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            // Any method, not only GET, POST and HEAD, is looked up as a file the same way; a
            // missing file gets a 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String type = Files.probeContentType(f.toPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        // a HEAD answer carries the length of the body it leaves out, as real servers' do
        if ("HEAD".equals(r.method)) ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        // Range headers are never read, so a found file always answers 200 in full, and a ranged
        // read relies on DefaultDataSource skipping the start of a 200 answer.
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
