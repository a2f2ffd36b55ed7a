/*
 * Stand-in for the dash camera's memory card (a device; not the camera's own software).
 * A folder on this machine holding VIDEO, EVENT, MANUAL, PARKING, PHOTO and LOGDATA, with
 * JPG photos, QuickTime (motion JPEG) MOV clips and NMEA .LOG files named as the app expects:
 * eight-digit stems such as /VIDEO/00000001.MOV beside /VIDEO/00000001.LOG, and day logs
 * /LOGDATA/G_yyMMdd.LOG. A clip's log starts with the camera's KEY=value header; a clip holds the
 * camera's user data in moov/udta (moov first, so it lies in the file's first kilobytes); a photo
 * holds an EXIF Model and DateTime when the folder is given the camera's model.
 */
package standin.camera;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MediaFolder {
    public static final String[] FOLDERS = {"VIDEO", "EVENT", "MANUAL", "PARKING", "PHOTO", "LOGDATA"};
    /** Side of the square photos and clip frames, the camera's low resolution. */
    static final int SIZE = 1440;
    private static final double LATITUDE = 35.681236;
    private static final double LONGITUDE = 139.767125;
    /** An RMC sentence with a valid fix: latitude, N or S, longitude, E or W. */
    private static final Pattern FIX = Pattern.compile("\\$..RMC,[^,]*,A,(\\d+\\.\\d+),([NS]),(\\d+\\.\\d+),([EW]),.*");

    private final File root;
    private final String model;

    public MediaFolder(File root) {
        this(root, null);
    }

    public MediaFolder(File root, String model) {
        this.root = root;
        this.model = model;
    }

    public File getRoot() {
        return root;
    }

    /**
     * Creates the folders and, when the card holds no media yet, a few sample recordings dated
     * within the last day.
     */
    public void prepare() throws IOException {
        for (String folder : FOLDERS) new File(root, folder).mkdirs();
        if (nextStem() > 1) return;
        long now = System.currentTimeMillis();
        addClip("VIDEO", now - 6 * 3600000L, 3);
        addClip("VIDEO", now - 5 * 3600000L, 3);
        addClip("EVENT", now - 4 * 3600000L, 2);
        addClip("PARKING", now - 3 * 3600000L, 2);
        addPhoto(now - 2 * 3600000L);
        addPhoto(now - 3600000L);
        long start = now - 6 * 3600000L;
        File dayLog = new File(root, "LOGDATA/G_" + format("yyMMdd", start) + ".LOG");
        Files.write(dayLog.toPath(), nmea(start, 60).getBytes("US-ASCII"));
        dayLog.setLastModified(start);
    }

    /** Absolute card paths ("/FOLDER/NAME") of the files in a folder, by name. */
    public List<String> list(String folder) {
        List<String> paths = new ArrayList<>();
        String[] names = new File(root, folder).list();
        if (names == null) return paths;
        Arrays.sort(names);
        for (String name : names) paths.add("/" + folder + "/" + name);
        return paths;
    }

    public File file(String path) {
        return new File(root, path);
    }

    /** A new photo in PHOTO, as the shutter takes it. */
    public String addPhoto(long time) throws IOException {
        String stem = String.format(Locale.US, "%08d", nextStem());
        File file = new File(root, "PHOTO/" + stem + ".JPG");
        Files.write(file.toPath(), exif(jpeg(draw(SIZE, SIZE, stem.hashCode(), 0)), model, time));
        file.setLastModified(time);
        return "/PHOTO/" + stem + ".JPG";
    }

    /** A new clip of the given seconds (one frame a second) with its GPS log. */
    public String addClip(String folder, long time, int seconds) throws IOException {
        String stem = String.format(Locale.US, "%08d", nextStem());
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < seconds; i++) frames.add(jpeg(draw(SIZE, SIZE, stem.hashCode(), i)));
        File clip = new File(root, folder + "/" + stem + ".MOV");
        Files.write(clip.toPath(), quickTime(frames, SIZE, SIZE, Arrays.asList("VIDEO", "EVENT", "PARKING", "MANUAL").indexOf(folder)));
        clip.setLastModified(time);
        File log = new File(root, folder + "/" + stem + ".LOG");
        // The header: record number, start time (UTC), exposure and trigger sensitivity as set by default.
        String header = String.format(Locale.US, "RNO=%s\nUTC=%s\nEXP=0\nTRS=%s\nPRT=1\n", stem,
            format("yyyy.MM.dd HH:mm:ss", time), folder.equals("PARKING") ? "0.1" : "0.5");
        Files.write(log.toPath(), (header + nmea(time, seconds)).getBytes("US-ASCII"));
        log.setLastModified(time);
        return "/" + folder + "/" + stem + ".MOV";
    }

    private int nextStem() {
        int max = 0;
        for (String folder : FOLDERS) {
            for (String path : list(folder)) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                String stem = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
                if (stem.matches("\\d{8}")) max = Math.max(max, Integer.parseInt(stem));
            }
        }
        return max + 1;
    }

    /** The named values GetFileInfo reports for a file. */
    public Map<String, String> info(String path) throws IOException {
        File file = file(path);
        String name = file.getName();
        String type = name.substring(name.lastIndexOf('.') + 1);
        String folder = path.split("/")[1];
        byte[] data = Files.readAllBytes(file.toPath());
        Map<String, String> info = new LinkedHashMap<>();
        info.put("type", type);
        info.put("size", String.valueOf(file.length()));
        info.put("capture_date", format("yyyyMMdd'T'HHmmss", file.lastModified()));
        int[] size = jpegSize(data);
        info.put("width", String.valueOf(size[0]));
        info.put("height", String.valueOf(size[1]));
        info.put("record_mode", folder);
        info.put("record_time", String.valueOf(type.equals("MOV") ? duration(data) : 0));
        double[] position = position(file);
        info.put("caputure_latitude", String.valueOf(position[0]));
        info.put("caputure_longitude", String.valueOf(position[1]));
        return info;
    }

    /**
     * Where a file was taken: a clip's first valid fix in the LOG beside it, a photo's EXIF GPS;
     * 0, 0 (no position to the app) for neither.
     */
    private static double[] position(File file) throws IOException {
        File log = new File(file.getPath().replaceFirst("\\.MOV$", ".LOG"));
        if (file.getName().endsWith(".MOV") && log.isFile()) {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.US_ASCII)) {
                Matcher fix = FIX.matcher(line);
                if (fix.matches()) return new double[]{degrees(fix.group(1), fix.group(2)), degrees(fix.group(3), fix.group(4))};
            }
        } else if (file.getName().endsWith(".JPG")) {
            try {
                GpsDirectory gps = ImageMetadataReader.readMetadata(file).getFirstDirectoryOfType(GpsDirectory.class);
                GeoLocation location = gps == null ? null : gps.getGeoLocation();
                if (location != null) return new double[]{location.getLatitude(), location.getLongitude()};
            } catch (ImageProcessingException e) {
                // No readable EXIF: no position.
            }
        }
        return new double[]{0, 0};
    }

    /** An NMEA (d)ddmm.mmmm value and its hemisphere as signed degrees. */
    private static double degrees(String value, String hemisphere) {
        double number = Double.parseDouble(value);
        double degrees = (int) (number / 100) + number % 100 / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }

    /** A small square JPEG of the photo, or of a clip's first frame. */
    public byte[] thumbnail(String path) throws IOException {
        byte[] data = Files.readAllBytes(file(path).toPath());
        int start = indexOf(data, new byte[]{(byte) 0xFF, (byte) 0xD8}, 0);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, Math.max(start, 0), data.length));
        BufferedImage small = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, 160, 160, null);
        g.dispose();
        return jpeg(small);
    }

    /** The frame of a clip at the given second, or a plain picture when the file is no clip. */
    public byte[] frame(String path, int second, int width, int height) throws IOException {
        return jpeg(draw(width, height, file(path).getName().substring(0, 8).hashCode(), second));
    }

    static String format(String pattern, long time) {
        return utc(pattern).format(new Date(time));
    }

    /** The camera's stamps and clock are all in UTC. */
    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** A two-tone picture whose colour comes from seed and whose bar moves with step. */
    static BufferedImage draw(int width, int height, int seed, int step) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((seed & 0xFF) / 255f, 0.5f, 0.8f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect((step * width / 8) % width, height / 3, width / 8, height / 3);
        g.dispose();
        return image;
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Width and height from the first JPEG start-of-frame marker. */
    private static int[] jpegSize(byte[] data) {
        for (int i = 0; i + 8 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xC0) {
                ByteBuffer b = ByteBuffer.wrap(data, i + 5, 4);
                int height = b.getShort() & 0xFFFF;
                return new int[]{b.getShort() & 0xFFFF, height};
            }
        }
        return new int[]{0, 0};
    }

    /** Seconds from the movie header (timescale, duration). */
    private static long duration(byte[] data) {
        int i = indexOf(data, "mvhd".getBytes(), 0);
        if (i < 0) return 0;
        ByteBuffer b = ByteBuffer.wrap(data, i + 16, 8);
        int scale = b.getInt();
        return b.getInt() / Math.max(scale, 1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** NMEA RMC sentences, one a second, driving east from the sample position. */
    static String nmea(long start, int seconds) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < seconds; i++) {
            long time = start + i * 1000L;
            double lat = LATITUDE + i * 0.00005, lon = LONGITUDE + i * 0.0001;
            String body = String.format(Locale.US, "GPRMC,%s.000,A,%02d%07.4f,N,%03d%07.4f,E,10.5,90.0,%s,,,A",
                format("HHmmss", time), (int) lat, (lat - (int) lat) * 60, (int) lon, (lon - (int) lon) * 60,
                format("ddMMyy", time));
            int sum = 0;
            for (char c : body.toCharArray()) sum ^= c;
            text.append(String.format(Locale.US, "$%s*%02X\n", body, sum));
        }
        return text.toString();
    }

    /**
     * A JPEG with an APP1 EXIF segment holding Model and DateTime (big-endian TIFF, one IFD), or
     * the JPEG as it is without a model.
     */
    static byte[] exif(byte[] jpeg, String model, long time) throws IOException {
        if (model == null) return jpeg;
        byte[] name = (model + "\0").getBytes("US-ASCII");
        byte[] date = (format("yyyy:MM:dd HH:mm:ss", time) + "\0").getBytes("US-ASCII");
        byte[] tiff = concat("MM".getBytes(), shorts(42), ints(8), shorts(2), shorts(0x0110, 2), ints(name.length, 38),
            shorts(0x0132, 2), ints(date.length, 38 + name.length), ints(0), name, date);
        byte[] app1 = concat("Exif".getBytes(), new byte[2], tiff);
        return concat(Arrays.copyOf(jpeg, 2), shorts(0xFFE1, app1.length + 2), app1, Arrays.copyOfRange(jpeg, 2, jpeg.length));
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    /**
     * A QuickTime movie of motion JPEG frames, one a second, with the camera's user data in
     * moov/udta: record mode (0 VIDEO, 1 EVENT, 2 PARKING, 3 MANUAL) at tag 1298 first, orientation
     * (EXIF code 1) at 1299 and the default lens calibration record (80 bytes) at 1301.
     */
    static byte[] quickTime(List<byte[]> frames, int width, int height, int recordMode) throws IOException {
        byte[] ftyp = box("ftyp", "qt  ".getBytes(), ints(0), "qt  ".getBytes());
        ByteArrayOutputStream mdatBody = new ByteArrayOutputStream();
        for (byte[] frame : frames) mdatBody.write(frame);
        byte[] udta = box("udta", box("cmtg", ints(1298, recordMode)), box("cmtg", ints(1299, 1)),
            box("cmtg", ints(1301), floats(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 40, 0.5f, 0.5f, 0.5f, 0.5f, 1, 1, 0, 0)));
        // moov comes before mdat; its length does not depend on the chunk offset written into it.
        int dataOffset = ftyp.length + moov(frames, width, height, 0, udta).length + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp);
        out.write(moov(frames, width, height, dataOffset, udta));
        out.write(box("mdat", mdatBody.toByteArray()));
        return out.toByteArray();
    }

    private static byte[] moov(List<byte[]> frames, int width, int height, int dataOffset, byte[] udta) throws IOException {
        int count = frames.size();
        int duration = count * 1000;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000), shorts(0x100), new byte[10], matrix,
            ints(0, 0, 0, 0, 0, 0, 2));
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, duration, 0, 0), shorts(0, 0, 0, 0), matrix,
            ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, duration), shorts(0, 0));
        byte[] hdlr = box("hdlr", ints(0), "mhlr".getBytes(), "vide".getBytes(), ints(0, 0, 0), new byte[1]);
        byte[] vmhd = box("vmhd", ints(1), shorts(0x40, 0x8000, 0x8000, 0x8000));
        byte[] dinf = box("dinf", box("dref", ints(0, 1), box("alis", ints(1))));
        byte[] entry = box("jpeg", new byte[6], shorts(1, 0, 0), ints(0, 0, 512), shorts(width, height),
            ints(72 << 16, 72 << 16, 0), shorts(1), new byte[32], shorts(24, 0xFFFF));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] frame : frames) sizes.write(ints(frame.length));
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, count, 1000)),
            box("stsc", ints(0, 1, 1, count, 1)), box("stsz", ints(0, 0, count), sizes.toByteArray()),
            box("stco", ints(0, 1, dataOffset)));
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl))), udta);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.size() + 8);
        data.writeBytes(type);
        body.writeTo(data);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] floats(float... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (float v : values) b.putFloat(v);
        return b.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 2);
        for (int v : values) b.putShort((short) v);
        return b.array();
    }
}
