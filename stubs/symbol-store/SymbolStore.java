/*
 * Stand-in for the symbol store that the plugin uploads ProGuard mapping files to: an HTTPS server on
 * 127.0.0.1:443 that takes POST /v2/store/proguard as multipart form data with the fields app, token,
 * id and file, files the mapping as <store dir>/<app>/<id>/mapping.txt and answers 200; 400 when a
 * field is missing, 500 when the file cannot be stored.
 *
 * Usage: java SymbolStore.java KEYSTORE PASSWORD STORE_DIR   (KEYSTORE: PKCS12 with the server's key pair)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SymbolStore {

    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Path storeDir = Paths.get(args[2]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/store/proguard", exchange -> {
            try {
                exchange.sendResponseHeaders(store(exchange, storeDir), -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Symbol store listening on 127.0.0.1:443, storing into " + storeDir);
    }

    static int store(HttpExchange exchange, Path storeDir) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) return 405;
        Map<String, String> fields = parseMultipart(
            exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody());
        String app = fields.get("app");
        String id = fields.get("id");
        String mapping = fields.get("file");
        if (app == null || fields.get("token") == null || id == null || mapping == null) return 400;
        try {
            Path dir = Files.createDirectories(storeDir.resolve(app).resolve(id));
            Files.write(dir.resolve("mapping.txt"), mapping.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            System.out.println("Could not store mapping: " + e);
            return 500;
        }
        System.out.printf("Stored mapping.txt {app=%s, token=%s, id=%s, bytes=%d}%n",
            app, fields.get("token"), id, mapping.length());
        return 200;
    }

    /** Form fields of a multipart body by name; values keep their bytes as ISO-8859-1 text. */
    static Map<String, String> parseMultipart(String contentType, InputStream body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return fields;
        String delimiter = "\r\n--" + contentType.substring(at + "boundary=".length()).replace("\"", "");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.transferTo(bytes);
        String text = "\r\n" + bytes.toString(StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            Matcher name = PART_NAME.matcher(part.substring(0, headersEnd));
            if (name.find()) fields.put(name.group(1), part.substring(headersEnd + 4));
        }
        return fields;
    }
}
