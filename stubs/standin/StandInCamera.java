package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Wi-Fi dashcam at 192.168.1.254, its HTTP side (plain JVM code). It listens on
 * 127.0.0.1 (system property camera.http.port, default 18254) and is reached as the JVM's HTTP
 * proxy (http.proxyHost=127.0.0.1, http.proxyPort=that port), so requests arrive in absolute form
 * and are routed on the URI's port and path:
 * <ul>
 * <li>port 80, path "/", ?custom=1&amp;cmd=N[&amp;par=V][&amp;str=S]: the commands of Constant plus
 * 3033 (segment length 0..4), 4001 (thumbnail) and 4003 (delete /CARDV/MOVIE|PHOTO/name), answered
 * as XML &lt;Function&gt;&lt;Cmd&gt;N&lt;/Cmd&gt;&lt;Status&gt;0&lt;/Status&gt;...&lt;/Function&gt;
 * (the file listing, cmd=3015, as &lt;LIST&gt;&lt;ALLFile&gt;&lt;File&gt;...);</li>
 * <li>port 80, /CARDV/MOVIE/name and /CARDV/PHOTO/name: the file; ?del=1 deletes it,
 * ?custom=1&amp;cmd=4001 gives its thumbnail;</li>
 * <li>port 8080, /mnt/extsd/{video,sos,photo}/name: the file; .../.thumb/base_net.jpg its thumbnail.</li>
 * </ul>
 * State is real: recording, video/photo mode, the clock, the settings (by command number), the card
 * in or out, and the files in folder()/CARDV/{MOVIE,PHOTO}, seeded with a few generated JPEG photos
 * and small motion-JPEG clips (one with SOS in its name). While recording, the camera refuses
 * settings, mode, date/time, restore and format (the app stops recording before each). start() also
 * starts the device side of the camera SDK's UDP link, {@link CameraLink}.
 */
public class StandInCamera {

    public static final String FIRMWARE = "STANDIN-DVR-V1.0.0";
    static final int OK = 0, FAIL = -1, NO_CARD = -2, BUSY = -3;

    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /** Settings: {cmd, default par, number of choices (par 0..n-1)}. 2003 is read back by 3033. */
    private static final int[][] SETTINGS = {
            {2002, 0, 2},   // 分辨率 1080p / 720p
            {2003, 2, 5},   // 循环录像 1/2/3/5/10 分钟
            {2004, 0, 2},   // HDR
            {2006, 0, 2},   // 移动侦测
            {2007, 1, 2},   // 录音
            {2008, 1, 2},   // 日期水印
            {2011, 2, 4},   // 重力感应 off/low/mid/high
            {2020, 0, 2},   // ADAS
            {2021, 0, 2},   // 停车监控
            {2022, 1, 3},   // 音量 low/mid/high
    };

    private final File folder, movieDir, photoDir;
    private final Map<Integer, String> settings = new TreeMap<>();
    private boolean recording, photoMode, cardIn = true;
    private Duration clockOffset = Duration.ZERO;
    private HttpServer server;
    private ExecutorService executor;
    private CameraLink link;

    private StandInCamera(File folder) throws IOException {
        this.folder = folder;
        movieDir = new File(folder, "CARDV/MOVIE");
        photoDir = new File(folder, "CARDV/PHOTO");
        boolean seed = !movieDir.isDirectory() && !photoDir.isDirectory();
        movieDir.mkdirs();
        photoDir.mkdirs();
        resetSettings();
        if (seed) {
            seed();
        }
    }

    /** Starts the camera on folder (null: a new temp dir), seeding it when it holds no card yet. */
    public static StandInCamera start(File folder) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("standin-camera").toFile();
        }
        final StandInCamera camera = new StandInCamera(folder);
        int port = Integer.getInteger("camera.http.port", 18254);
        camera.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        camera.server.createContext("/", camera::handle);
        camera.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-camera-http");
            t.setDaemon(true);
            return t;
        });
        camera.server.setExecutor(camera.executor);
        camera.server.start();
        camera.link = CameraLink.start(Integer.getInteger("un.link.port", 18255));
        return camera;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (link != null) {
            link.stop();
        }
    }

    public static void main(String[] args) throws IOException {
        final StandInCamera camera = start(args.length > 0 ? new File(args[0]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("Stand-in camera: HTTP proxy 127.0.0.1:" + camera.port()
                + ", UDP link port " + Integer.getInteger("un.link.port", 18255) + ", card " + camera.folder());
        System.out.println("Try: curl -x 127.0.0.1:" + camera.port() + " 'http://192.168.1.254/?custom=1&cmd=3014'");
    }

    // ---- what a test may read or change ----

    public int port() {
        return server.getAddress().getPort();
    }

    public File folder() {
        return folder;
    }

    public synchronized void setCardIn(boolean in) {
        cardIn = in;
        if (!in) {
            recording = false;
        }
    }

    public synchronized boolean isCardIn() {
        return cardIn;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized boolean isPhotoMode() {
        return photoMode;
    }

    /** The par last accepted for setting command cmd (e.g. 2002 -> "0" = 1080p), null if none. */
    public synchronized String setting(int cmd) {
        return settings.get(cmd);
    }

    /** The camera's clock (the phone's clock shifted by what SET_DATE / SET_TIME set). */
    public synchronized LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (uri.getPort() == 8080) {
                extsd(ex, path);
            } else if ("4001".equals(q.get("cmd"))) {
                thumbnail(ex, cardFile("/".equals(path) ? q.get("str") : path));
            } else if (q.containsKey("cmd")) {
                int cmd = Integer.parseInt(q.get("cmd"));
                String body = cmd == 3015 ? listing() : command(cmd, q.get("par"), q.get("str"));
                send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (q.containsKey("del")) {
                send(ex, 200, "text/xml; charset=UTF-8", function(0, delete(path), "").getBytes(StandardCharsets.UTF_8));
            } else {
                file(ex, cardFile(path));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Port 8080: /mnt/extsd/{video,sos,photo}/name and /mnt/extsd/{dir}/.thumb/base_net.jpg. */
    private void extsd(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");   // "", "mnt", "extsd", dir, name | ".thumb", thumb
        if (p.length < 5 || !"extsd".equals(p[2])) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String card = "/CARDV/" + ("photo".equals(p[3]) ? "PHOTO" : "MOVIE") + "/";
        if (p.length == 6 && ".thumb".equals(p[4]) && p[5].endsWith("_net.jpg")) {
            String base = p[5].substring(0, p[5].length() - "_net.jpg".length());
            File found = null;
            File dir = "photo".equals(p[3]) ? photoDir : movieDir;
            for (File f : files(dir)) {
                if (f.getName().split("\\.")[0].equals(base)) {
                    found = cardFile(card + f.getName());
                }
            }
            thumbnail(ex, found);
        } else {
            file(ex, cardFile(card + p[4]));
        }
    }

    private synchronized String command(int cmd, String par, String str) throws IOException {
        switch (cmd) {
            case 3014:  // 状态: Status[1] = 1 while recording
                return function(cmd, OK, "<Status>" + (recording ? 1 : 0) + "</Status>");
            case 3024:  // 卡状态
                return function(cmd, OK, "<Value>" + (cardIn ? 1 : 0) + "</Value>");
            case 3012:  // 版本
                return function(cmd, OK, "<String>" + FIRMWARE + "</String>");
            case 3033:  // 循环录像时长 0..4
                return function(cmd, OK, "<Value>" + settings.get(2003) + "</Value>");
            case 2001:  // 录像 par=1 start, par=0 stop
                if ("0".equals(par)) {
                    recording = false;
                    return function(cmd, OK, "");
                }
                if (!"1".equals(par) || photoMode) {
                    return function(cmd, FAIL, "");
                }
                if (!cardIn) {
                    return function(cmd, NO_CARD, "");
                }
                recording = true;
                return function(cmd, OK, "");
            case 3001:  // 模式 par=0 photo, par=1 video
                if (recording) {
                    return function(cmd, BUSY, "");
                }
                if (!"0".equals(par) && !"1".equals(par)) {
                    return function(cmd, FAIL, "");
                }
                photoMode = "0".equals(par);
                return function(cmd, OK, "");
            case 1001:  // 拍照, only in photo mode
                if (!photoMode) {
                    return function(cmd, FAIL, "");
                }
                if (!cardIn) {
                    return function(cmd, NO_CARD, "");
                }
                takePhoto();
                return function(cmd, OK, "");
            case 3005:  // 日期 yyyy-MM-dd
            case 3006:  // 时间 HH:mm:ss
                if (recording) {
                    return function(cmd, BUSY, "");
                }
                try {
                    LocalDateTime now = clock();
                    LocalDateTime set = cmd == 3005
                            ? LocalDateTime.of(LocalDate.parse(str, DATE), now.toLocalTime())
                            : LocalDateTime.of(now.toLocalDate(), LocalTime.parse(str, TIME));
                    clockOffset = Duration.between(LocalDateTime.now(), set);
                    return function(cmd, OK, "");
                } catch (RuntimeException malformed) {
                    return function(cmd, FAIL, "");
                }
            case 3011:  // 恢复默认设置
                if (recording) {
                    return function(cmd, BUSY, "");
                }
                resetSettings();
                return function(cmd, OK, "");
            case 3010:  // 格式化
                if (!cardIn) {
                    return function(cmd, NO_CARD, "");
                }
                if (recording) {
                    return function(cmd, BUSY, "");
                }
                for (File f : files(movieDir)) {
                    f.delete();
                }
                for (File f : files(photoDir)) {
                    f.delete();
                }
                return function(cmd, OK, "");
            case 4003:  // 删除 str=/CARDV/MOVIE/name
                return function(cmd, delete(str), "");
        }
        for (int[] s : SETTINGS) {
            if (s[0] == cmd) {
                if (recording) {
                    return function(cmd, BUSY, "");
                }
                try {
                    int v = Integer.parseInt(par);
                    if (v >= 0 && v < s[2]) {
                        settings.put(cmd, par);
                        return function(cmd, OK, "");
                    }
                } catch (NumberFormatException bad) {
                    // refused below
                }
                return function(cmd, FAIL, "");
            }
        }
        return function(cmd, FAIL, "");
    }

    private static String function(int cmd, int status, String more) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function><Cmd>" + cmd + "</Cmd><Status>" + status
                + "</Status>" + more + "</Function>";
    }

    /** cmd=3015: one ALLFile per file, videos then photos; empty when the card is out. */
    private synchronized String listing() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>");
        if (cardIn) {
            List<File> all = new ArrayList<>(files(movieDir));
            all.addAll(files(photoDir));
            for (File f : all) {
                String fpath = "/CARDV/" + f.getParentFile().getName() + "/" + f.getName();
                LocalDateTime time = LocalDateTime.ofInstant(
                        java.time.Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
                xml.append("<ALLFile><File><NAME>").append(esc(f.getName())).append("</NAME><FPATH>")
                        .append(esc(fpath)).append("</FPATH><SIZE>").append(f.length()).append("</SIZE><TIME>")
                        .append(LIST_TIME.format(time)).append("</TIME></File></ALLFile>");
            }
        }
        return xml.append("</LIST>").toString();
    }

    private synchronized int delete(String cardPath) {
        if (!cardIn) {
            return NO_CARD;
        }
        File f = cardFile(cardPath);
        return f != null && f.delete() ? OK : FAIL;
    }

    /** /CARDV/MOVIE/name or /CARDV/PHOTO/name -> the file on the card, null if absent or no card. */
    private synchronized File cardFile(String cardPath) {
        String[] p = cardPath == null ? new String[0] : cardPath.split("/");
        if (!cardIn || p.length != 4 || !"CARDV".equals(p[1])) {
            return null;
        }
        File dir = "MOVIE".equals(p[2]) ? movieDir : "PHOTO".equals(p[2]) ? photoDir : null;
        File f = dir == null ? null : new File(dir, p[3]);
        return f != null && f.isFile() ? f : null;
    }

    private static List<File> files(File dir) {
        File[] list = dir.listFiles(File::isFile);
        List<File> files = new ArrayList<>(Arrays.asList(list == null ? new File[0] : list));
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /** The file with its length; a Range request (a download resuming) gets 206 and that part. */
    private static void file(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mov") ? "video/quicktime" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).split("-", -1);
            int from = r[0].isEmpty() ? 0 : Integer.parseInt(r[0].trim());
            int to = r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1].trim()), data.length - 1);
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
            return;
        }
        send(ex, 200, type, data);
    }

    /** A 160x120 JPEG of the photo, or of a clip's first frame. */
    private static void thumbnail(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage src = ImageIO.read(f);
        BufferedImage thumb = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        if (src != null) {
            g.drawImage(src, 0, 0, 160, 120, null);
        } else {
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 160, 120);
        }
        g.dispose();
        send(ex, 200, "image/jpeg", jpeg(thumb));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                q.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the card's contents ----

    private void resetSettings() {
        for (int[] s : SETTINGS) {
            settings.put(s[0], String.valueOf(s[1]));
        }
    }

    /** Three photos and three short clips (the last locked as SOS), dated by their names. */
    private void seed() throws IOException {
        String[] photos = {"20240101_121000.JPG", "20240101_121100.JPG", "20240101_121200.JPG"};
        String[] videos = {"20240101_120000.MOV", "20240101_120300.MOV", "20240101_120600_SOS.MOV"};
        for (int i = 0; i < photos.length; i++) {
            write(new File(photoDir, photos[i]), jpeg(picture(320, 240, i, 0)), photos[i]);
        }
        for (int i = 0; i < videos.length; i++) {
            ByteArrayOutputStream clip = new ByteArrayOutputStream();
            for (int frame = 0; frame < 48; frame++) {
                // A clip is 48 JPEGs written back to back, not a QuickTime container, although
                // file() labels any .mov name video/quicktime. ImageIO.read in thumbnail() decodes
                // only the first of them, which is why a clip's thumbnail is its first frame.
                clip.write(jpeg(picture(160, 120, i + 3, frame)));
            }
            write(new File(movieDir, videos[i]), clip.toByteArray(), videos[i]);
        }
    }

    /** TAKE_PHOTO: a new JPEG named and dated by the camera's clock. */
    private void takePhoto() throws IOException {
        LocalDateTime now = clock();
        String base = NAME.format(now);
        File f = new File(photoDir, base + ".JPG");
        for (int n = 1; f.exists(); n++) {
            f = new File(photoDir, base + "_" + n + ".JPG");
        }
        write(f, jpeg(picture(320, 240, files(photoDir).size(), 0)), null);
        f.setLastModified(now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    private static void write(File f, byte[] data, String datedName) throws IOException {
        Files.write(f.toPath(), data);
        if (datedName != null) {
            LocalDateTime t = LocalDateTime.parse(datedName.substring(0, 15), NAME);
            f.setLastModified(t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
    }

    /** A plain picture: a gradient in a colour per seed with a bar that moves with the frame. */
    private static BufferedImage picture(int w, int h, int seed, int frame) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((seed * 0.17f) % 1f, 0.6f, 0.9f);
        g.setPaint(new GradientPaint(0, 0, c, w, h, c.darker().darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect((frame * w / 48) % w, h / 3, w / 8, h / 3);
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
