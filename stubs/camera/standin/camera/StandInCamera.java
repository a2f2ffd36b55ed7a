/*
 * Stand-in for the dash camera (a device; not the camera's own software). It answers the app's
 * HTTP commands (/xaccma.cgi?cmd=...&arg=..., file data through ?data=...&arg=..., firmware
 * upload to /xaccma.firm) from its own state and a MediaFolder, and while a session is open it
 * sends a status record about once a second, and JPEG frames during live view or playback, over
 * UDP to the port that SessionOpen named. The model name it reports is handed to it at start.
 * Its state: the settings, mode, live view, recording, clock, battery level, card capacity,
 * Wi-Fi name and password, and the firmware version, which an uploaded image can change.
 *
 * Run on its own: mvn -q exec:java -Dexec.mainClass=standin.camera.StandInCamera -Dexec.args="[port] [folder]"
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.galrotra.daction360.activity.CameraConnection;

public class StandInCamera {
    private static final String[][] DEFAULTS = {
        {"OperationMode", "DriveRec"}, {"ExpoComp", "0"}, {"WdrEna", "On"}, {"WdrEnaDrv", "High"},
        {"WdrEnaPrk", "Low"}, {"WdrEnaAct", "Off"}, {"ManualPreRec", "On"}, {"VideoRes", "2880-27p"},
        {"JpegRes", "2880"}, {"Lang", "ENG"}, {"AccSensitivity", "0.5"}, {"ShockRecTime", "30"},
        {"ParkingVideoRes", "1440-27p"}, {"ParkingSensitivity", "0.1"}, {"ParkingRecTime", "30"},
        {"ParkingWaitTime", "60"}, {"ParkingSwitchTime", "0"}, {"PartitionPattern", "Default"},
        {"LiveViewImageQuality", "Normal"}, {"BuzzerLevel", "On50"}, {"AudioMode", "On"},
        {"ParkingLEDMode", "On"}, {"ParkingTemplateMode", "Off"}, {"FulltimeRecStat", "On"},
        {"ShockRecStat", "Off"}, {"ParkingRecStat", "Off"}};
    private static final long CAPACITY = 32L * 1024 * 1024 * 1024;

    private final String model;
    private String firmwareVersion;
    private final MediaFolder media;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private String ssid = "CAMERA-0001";
    private String password = "12345678";
    private long clockOffset = 0;
    private long capacity = CAPACITY;
    private int battery = 85;

    private HttpServer server;
    private DatagramSocket udp;
    private ScheduledExecutorService ticker;
    private int tick = 0;

    private InetAddress sessionAddress;
    private int sessionPort;
    private String mode = "Rec";
    private boolean liveView = false;
    private long recordingSince = -1;
    private String streamingPath;
    private long streamPosition = 0;
    private long streamStartedAt = -1;
    private volatile boolean aborted = false;
    private volatile int downloads = 0;
    private volatile long transferRate = 0;
    private long firmwareReceived = 0;

    public StandInCamera(String model, String firmwareVersion, File mediaRoot) {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.media = new MediaFolder(mediaRoot, model);
        for (String[] setting : DEFAULTS) settings.put(setting[0], setting[1]);
    }

    /** Starts serving on the given port (0 for any free one) and returns the port. */
    public int start(int port) throws IOException {
        media.prepare();
        udp = new DatagramSocket();
        // The server listens only on the loopback address, so only programs on this machine can
        // reach this stub, unlike the camera, which the app reaches over the camera's own Wi-Fi
        // network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(this::sendEvents, 200, 200, TimeUnit.MILLISECONDS);
        return server.getAddress().getPort();
    }

    public void stop() {
        if (ticker != null) ticker.shutdownNow();
        if (server != null) server.stop(0);
        if (udp != null) udp.close();
    }

    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized boolean isSessionOpen() {
        return sessionAddress != null;
    }

    /** A smaller card, or a full one: the free space is the capacity less the media on it. */
    public synchronized void setCapacity(long bytes) {
        capacity = bytes;
    }

    /** The battery level in percent that the status records carry. */
    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    /** "Rec", "Set" or "Play", as the last SetCameraMode left it. */
    public synchronized String getMode() {
        return mode;
    }

    public synchronized long getFirmwareReceived() {
        return firmwareReceived;
    }

    public MediaFolder getMedia() {
        return media;
    }

    /** Bytes a second at which file data goes out, as over a slow Wi-Fi link; 0 for no limit. */
    public void setTransferRate(long bytesPerSecond) {
        transferRate = bytesPerSecond;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/xaccma.firm")) {
                receiveFirmware(exchange);
                return;
            }
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            if (!path.equals("/xaccma.cgi")) {
                send(exchange, 404, new byte[0], "text/plain");
            } else if (query.containsKey("data")) {
                sendData(exchange, query.get("data"), query.get("arg"));
            } else {
                String xml = command(query.get("cmd"), query.get("arg"), exchange.getRemoteAddress().getAddress());
                send(exchange, 200, xml.getBytes("UTF-8"), "text/xml");
            }
        } catch (IOException e) {
            // The app went away in the middle of a reply, or a transfer was aborted.
        } finally {
            exchange.close();
        }
    }

    /** Answers one xaccma.cgi command with the XML reply. */
    synchronized String command(String cmd, String arg, InetAddress client) throws IOException {
        if (cmd == null) return reply("", false);
        switch (cmd) {
            case "CheckConnection":
                return reply(cmd, client.equals(sessionAddress));
            case "SessionOpen":
                sessionAddress = client;
                sessionPort = Integer.parseInt(arg);
                return reply(cmd, true);
            case "SessionClose":
                sessionAddress = null;
                liveView = false;
                return reply(cmd, true);
            case "GetCameraInfo":
                return reply(cmd, true, "Model", model, "Version", firmwareVersion);
            case "SetCameraMode":
                mode = arg;
                streamStartedAt = -1;
                return reply(cmd, true, cmd, arg);
            case "GetManualRecStat":
                return reply(cmd, true, "ManualRecStat", recordingSince >= 0 ? "On" : "Off");
            case "GetRecElapsedTime":
                return reply(cmd, true, "RecElapsedTime", String.valueOf(recordSeconds()));
            case "StartRec":
                // Refused while recording, and when the card has less than a second of video left.
                if (recordingSince >= 0 || capacity - used() < 30L * 1024 * 1024) return reply(cmd, false);
                recordingSince = System.currentTimeMillis();
                return reply(cmd, true);
            case "StopRec":
                if (recordingSince < 0) return reply(cmd, false);
                media.addClip("MANUAL", recordingSince, (int) Math.max(1, Math.min(recordSeconds(), 10)));
                recordingSince = -1;
                return reply(cmd, true);
            case "S2Control":
                if (capacity - used() < 2L * 1024 * 1024) return reply(cmd, false);
                media.addPhoto(now());
                return reply(cmd, true);
            case "StartLiveview":
            case "StopLiveview":
                liveView = cmd.equals("StartLiveview");
                return reply(cmd, true);
            case "GetDateTime":
                return reply(cmd, true, "DateTime", MediaFolder.format("yyyyMMdd'T'HHmmss", now()));
            case "SetDateTime":
                try {
                    clockOffset = MediaFolder.utc("yyyyMMdd'T'HHmmss").parse(arg).getTime() - System.currentTimeMillis();
                } catch (Exception e) {
                    return reply(cmd, false);
                }
                return reply(cmd, true, "DateTime", arg);
            case "GetNetworkInfo":
                return reply(cmd, true, "SSID", ssid, "Password", password);
            case "SetNetworkInfo":
                String[] network = arg.split(",");
                if (network.length != 2) return reply(cmd, false);
                ssid = network[0];
                password = network[1];
                return reply(cmd, true, "SSID", ssid, "Password", password);
            case "SetDefault":
                for (String[] setting : DEFAULTS) settings.put(setting[0], setting[1]);
                return reply(cmd, true);
            case "FormatMedia":
                for (String folder : MediaFolder.FOLDERS) {
                    for (String path : media.list(folder)) media.file(path).delete();
                }
                return reply(cmd, true);
            case "GetFileList":
                List<String> files = media.list(arg.split(",")[0].replace("/", ""));
                return reply(cmd, true, "FileList", files.toArray(new String[0]));
            case "GetFileInfo":
                if (!media.file(arg).isFile()) return reply(cmd, false);
                return reply(cmd, true, arg, media.info(arg));
            case "DeleteFile":
                return reply(cmd, media.file(arg).delete());
            case "GetFileNumber":
                return reply(cmd, true, "FileNumber", String.valueOf(media.list(arg.replace("/", "")).size()));
            case "GetFolderCapacity":
                return reply(cmd, true, "FolderCapacity", String.valueOf(capacity));
            case "GetFolderRemaining":
                return reply(cmd, true, "FolderRemaining", String.valueOf(capacity - used()));
            case "AbortDownload":
                aborted = downloads > 0;
                return reply(cmd, true);
            case "GetDownloadStat":
                return reply(cmd, true, "DownloadStat", downloads > 0 ? "On" : "Off");
            case "StartFulltimeRec":
            case "StopFulltimeRec":
                settings.put("FulltimeRecStat", cmd.startsWith("Start") ? "On" : "Off");
                return reply(cmd, true);
            case "SetStreamingPath":
                if (!media.file(arg).isFile()) return reply(cmd, false);
                streamingPath = arg;
                streamPosition = 0;
                return reply(cmd, true);
            case "StartMovieStreaming":
            case "SeekMovieStreaming":
                if (streamingPath == null) return reply(cmd, false);
                streamPosition = Long.parseLong(arg);
                if (cmd.startsWith("Start") || streamStartedAt >= 0) streamStartedAt = System.currentTimeMillis();
                return reply(cmd, true);
            case "ControlMovieStreaming":
                if (arg.equals("Pause") && streamStartedAt >= 0) {
                    streamPosition = streamPosition();
                    streamStartedAt = -1;
                } else if (arg.equals("Resume") && streamingPath != null) {
                    streamStartedAt = System.currentTimeMillis();
                }
                return reply(cmd, true);
            case "StopMovieStreaming":
                streamStartedAt = -1;
                streamPosition = 0;
                return reply(cmd, true);
            case "GetStreamingStat":
                return reply(cmd, true, "StreamingStat", streamStartedAt >= 0 ? "On" : "Off");
            default:
                // Every other setting: a Get returns what the last Set stored.
                String key = cmd.length() > 3 ? cmd.substring(3) : cmd;
                if (!settings.containsKey(key)) return reply(cmd, false);
                // A camera that is recording takes no setting.
                if (cmd.startsWith("Set") && recordingSince >= 0) return reply(cmd, false);
                if (cmd.startsWith("Set") && arg != null) settings.put(key, arg);
                return reply(cmd, true, key, settings.get(key));
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long recordSeconds() {
        return recordingSince < 0 ? 0 : (System.currentTimeMillis() - recordingSince) / 1000;
    }

    private long streamPosition() {
        return streamStartedAt < 0 ? streamPosition : streamPosition + System.currentTimeMillis() - streamStartedAt;
    }

    private long used() {
        long used = 0;
        for (String folder : MediaFolder.FOLDERS) {
            for (String path : media.list(folder)) used += media.file(path).length();
        }
        return used;
    }

    /**
     * The reply XML. Values come as name, value pairs; a String[] value gives several unnamed
     * values and a Map named ones.
     */
    private static String reply(String operation, boolean ok, Object... arguments) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xaccma><output>");
        xml.append("<result>").append(ok ? "OK" : "NG").append("</result>");
        xml.append("<operation name=\"").append(escape(operation)).append("\">");
        for (int i = 0; ok && i + 1 < arguments.length; i += 2) {
            xml.append("<argument name=\"").append(escape((String) arguments[i])).append("\">");
            Object value = arguments[i + 1];
            if (value instanceof String[]) {
                for (String v : (String[]) value) xml.append("<value>").append(escape(v)).append("</value>");
            } else if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    xml.append("<value name=\"").append(escape((String) e.getKey())).append("\">")
                        .append(escape((String) e.getValue())).append("</value>");
                }
            } else {
                xml.append("<value>").append(escape((String) value)).append("</value>");
            }
            xml.append("</argument>");
        }
        return xml.append("</operation></output></xaccma>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** File data: Original, Thumbnail or Range_<first>_<last> of a card path. */
    private void sendData(HttpExchange exchange, String path, String arg) throws IOException {
        File file = media.file(path);
        if (!file.isFile() || arg == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        if (arg.equals("Thumbnail")) {
            send(exchange, 200, media.thumbnail(path), "image/jpeg");
            return;
        }
        long first = 0, length = file.length();
        if (arg.startsWith("Range_")) {
            String[] range = arg.split("_");
            first = Long.parseLong(range[1]);
            length = Math.min(Long.parseLong(range[2]), file.length() - 1) - first + 1;
        }
        synchronized (this) {
            downloads++;
            aborted = false;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, length);
            OutputStream out = exchange.getResponseBody();
            in.seek(first);
            byte[] buffer = new byte[32 * 1024];
            long left = length;
            while (left > 0) {
                // AbortDownload cuts the body short; the app sees the transfer break off.
                if (aborted) throw new IOException("aborted");
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
                if (transferRate > 0) pause(n * 1000L / transferRate);
            }
            out.close();
        } finally {
            synchronized (this) {
                downloads--;
            }
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * The firmware upload: taken in setting mode, refused otherwise or when empty. An image that
     * names its version (FirmwareServer's header) becomes the version the camera reports.
     */
    private void receiveFirmware(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[32 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
        boolean accepted;
        synchronized (this) {
            accepted = exchange.getRequestMethod().equals("POST") && mode.equals("Set") && body.size() > 0;
            if (accepted) firmwareReceived = body.size();
            Matcher header = Pattern.compile("^FIRMWARE (\\d+\\.\\d+\\.\\d+)\n").matcher(body.toString("US-ASCII"));
            if (accepted && header.find()) firmwareVersion = header.group(1);
        }
        send(exchange, accepted ? 200 : 400, reply("UpdateFirmware", accepted).getBytes("UTF-8"), "text/xml");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Every 200 ms: a frame during live view or playback, and every fifth time a status record. */
    private void sendEvents() {
        try {
            InetAddress address;
            int port;
            byte[] frame = null;
            byte[] status = null;
            synchronized (this) {
                if (sessionAddress == null) return;
                address = sessionAddress;
                port = sessionPort;
                long position = streamPosition();
                // Live view stays asked for across mode changes; frames go out in Rec mode.
                if (liveView && mode.equals("Rec")) {
                    // Live view frames in this stub are a fixed-colour picture with a white bar
                    // that moves each tick, unlike the camera, whose live view frames show what
                    // its lens sees.
                    frame = MediaFolder.jpeg(MediaFolder.draw(320, 160, 0x5A, tick));
                } else if (streamStartedAt >= 0 && media.file(streamingPath).isFile()) {
                    // Playback frames in this stub are drawn pictures coloured from the clip's
                    // file name, not frames taken from the clip's recorded data as the camera
                    // plays them.
                    frame = media.frame(streamingPath, (int) (position / 1000), 320, 160);
                }
                if (tick++ % 5 == 0) status = status(position);
            }
            if (frame != null) udp.send(new DatagramPacket(frame, frame.length, address, port));
            if (status != null) udp.send(new DatagramPacket(status, status.length, address, port));
        } catch (Exception e) {
            // A failed send is dropped, as over the air.
        }
    }

    /**
     * A 64-byte status record (big-endian): state at 0 (1 recording loop, 8 manual recording,
     * 13 setting mode, 9 playback, 10 playing), battery percent at 1, remaining photos at 12,
     * remaining video seconds at 16 and the playback position in ms at 52.
     */
    private byte[] status(long position) {
        ByteBuffer record = ByteBuffer.allocate(64);
        int state = mode.equals("Set") ? 13 : mode.equals("Play") ? (streamStartedAt >= 0 ? 10 : 9)
            : (recordingSince >= 0 ? 8 : 1);
        long free = capacity - used();
        record.put(0, (byte) state);
        record.put(1, (byte) battery);
        record.putInt(12, (int) Math.min(free / (2 * 1024 * 1024), 9999));
        record.putInt(16, (int) (free / (30 * 1024 * 1024)));
        record.putInt(52, (int) (mode.equals("Play") ? position : 0));
        return record.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "target/standin-camera");
        StandInCamera camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", folder);
        port = camera.start(port);
        System.out.println("Stand-in camera at 127.0.0.1:" + port + ", media in " + folder.getAbsolutePath());
    }
}
