/*
 * Stand-in for the vendor's servers (update.vendor.example and dl.vendor.example), which can't be
 * had here. One HTTPS server on 127.0.0.1 serves a folder, with a certificate for both names that
 * keytool makes at the start and the JVM's HTTPS clients trust; the JVM's https.proxyHost and
 * https.proxyPort send the app's requests through a CONNECT tunnel to it, so no URL in the app
 * changes.
 *   /getgoogle/getgoogle.php?av=&key=   the pack googleservicepack<av>_<key>.zip: its name, then its MD5
 *   /shuaji/NAME                        the file NAME of the folder (GET and HEAD)
 *   /getgoogle/<gms4|gms5|gms5_32>/update_info   JSON of the APK in that subfolder (read with aapt)
 * Anything the folder does not hold answers 404.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class VendorServer {
    private static final Pattern UPDATE_INFO = Pattern.compile("/getgoogle/(gms4|gms5|gms5_32)/update_info");
    private static final Pattern BADGING = Pattern.compile("name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'");

    private static SSLContext tls;

    private final File folder;
    private final HttpsServer server;
    private final ServerSocket tunnel;

    private VendorServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, server.getAddress().getAddress());
        daemon(this::acceptTunnels);
    }

    /** Serves folder and points the JVM's HTTPS proxy and trust at it. */
    public static VendorServer start(File folder) throws IOException {
        if (tls == null) {
            tls = certificate();
        }
        // HttpsURLConnections that keep the default factory now trust only this certificate, not
        // the JVM's usual CA store, so real public HTTPS hosts fail for them while this server
        // runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        VendorServer vendor = new VendorServer(folder);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(vendor.tunnel.getLocalPort()));
        return vendor;
    }

    public void stop() throws IOException {
        tunnel.close();
        server.stop(0);
    }

    /** A key and self-signed certificate for both host names, which the context also trusts. */
    private static SSLContext certificate() throws IOException {
        File store = File.createTempFile("vendor", ".p12");
        store.delete();
        char[] password = "vendor".toCharArray();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "vendor", "-alias", "vendor",
                    "-keyalg", "EC", "-dname", "CN=vendor.example", "-validity", "2",
                    "-ext", "SAN=dns:update.vendor.example,dns:dl.vendor.example").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    /** Answers each CONNECT and then passes the bytes both ways between the client and the server. */
    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> {
                    try (Socket c = client; Socket s = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
                        InputStream in = c.getInputStream();
                        int last = 0;
                        // The CONNECT head is read up to its empty line and then dropped. Every
                        // tunnel therefore leads to this local server, whatever host and port the
                        // client names, unlike a standard HTTP proxy, which connects to the target
                        // named on the CONNECT line.
                        for (int b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
                            last = last << 8 | b; // the request's head ends with an empty line
                        }
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        daemon(() -> pipe(s, c));
                        pipe(c, s);
                    } catch (IOException e) {
                        // the client went away
                    }
                });
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher update = UPDATE_INFO.matcher(path);
        if (path.equals("/getgoogle/getgoogle.php")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String name = "googleservicepack" + query.get("av") + "_" + query.get("key") + ".zip";
            File pack = new File(folder, name);
            send(exchange, pack.isFile() ? name + "\n" + md5(pack) + "\n" : null);
        } else if (path.startsWith("/shuaji/")) {
            sendFile(exchange, new File(folder, path.substring("/shuaji/".length())));
        } else if (update.matches()) {
            File[] apks = new File(folder, update.group(1)).listFiles((dir, name) -> name.endsWith(".apk"));
            send(exchange, apks == null || apks.length == 0 ? null : updateInfo(update.group(1), apks[0]));
        } else {
            send(exchange, null);
        }
    }

    private static String updateInfo(String build, File apk) throws IOException {
        Matcher badging = BADGING.matcher(aaptBadging(apk));
        if (!badging.find()) {
            return null;
        }
        return "{\"version_name\":\"" + badging.group(3) + "\",\"version_code\":" + badging.group(2)
                + ",\"url\":\"https://dl.vendor.example/shuaji/" + build + "/" + apk.getName()
                + "\",\"md5\":\"" + md5(apk) + "\",\"size\":\"" + apk.length() + "\"}";
    }

    private static String aaptBadging(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(aapt.getInputStream(), StandardCharsets.UTF_8))) {
            String first = out.readLine();
            return first == null ? "" : first;
        } finally {
            aapt.destroy();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, null);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
