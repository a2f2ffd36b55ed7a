/*
 * Stand-in for the camera maker's web server (a remote service; not the maker's own site). It
 * serves the firmware update check, a JSON object {"version", "detail", "url"} at
 * /fw/update.json, the zip holding firmware.bin at /fw/firmware.zip, and a plain home page. The
 * app reaches it through the "FirmwareServer" setting (http://127.0.0.1:<port>).
 *
 * Run on its own: java -cp target/classes standin.camera.FirmwareServer [port] [version x.y.z]
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FirmwareServer {
    public static final int DEFAULT_PORT = 18360;

    private final String version;
    private HttpServer server;

    public FirmwareServer(String version) {
        this.version = version;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The version as the app counts it: x * 10000 + y * 100 + z. */
    public long getVersionNumber() {
        String[] parts = version.split("\\.");
        return Long.parseLong(parts[0]) * 10000 + Long.parseLong(parts[1]) * 100 + Long.parseLong(parts[2]);
    }

    /** The firmware image: a header naming the version, then a fixed pattern. */
    public byte[] getFirmware() {
        byte[] image = new byte[256 * 1024];
        byte[] header = ("FIRMWARE " + version + "\n").getBytes();
        for (int i = 0; i < image.length; i++) image[i] = i < header.length ? header[i] : (byte) (i * 31);
        return image;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String home = "http://127.0.0.1:" + server.getAddress().getPort();
            if (path.equals("/fw/update.json")) {
                String json = "{\"version\": " + getVersionNumber() + ", \"detail\": \"Firmware " + version
                    + "<br>Stand-in release notes.\", \"url\": \"" + home + "/fw/notes.html\"}\n";
                send(exchange, json.getBytes("UTF-8"), "application/json");
            } else if (path.equals("/fw/firmware.zip")) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("firmware.bin"));
                    out.write(getFirmware());
                    out.closeEntry();
                }
                send(exchange, zip.toByteArray(), "application/zip");
            } else {
                String page = "<html><body><p>Firmware " + version + "</p></body></html>\n";
                send(exchange, page.getBytes("UTF-8"), "text/html");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FirmwareServer server = new FirmwareServer(args.length > 1 ? args[1] : "1.2.0");
        port = server.start(port);
        System.out.println("Stand-in firmware server at http://127.0.0.1:" + port);
    }
}
