/**
 * Stand-in for the game SDK's HTTP server (the API paths in Constants, the ones the code passes to
 * CommonJsonTransaction, and the PV statistics image), for the example and the tests. A small
 * com.sun.net.httpserver server on 127.0.0.1 at a free port; point the SDK at it with the system
 * property gamesdk.server = getUrl().
 *
 * Every API answer is {"code","msg","data"} computed from the request: params come from the query
 * (GET) or the form body (POST). When the server has an app key, every /api/ request must carry
 * apiToken = lower-case hex MD5 of (the other params as sorted "key=urlencoded-value" pairs joined
 * with "&", then "&key=" + appKey); a missing or wrong one answers code 1011 "sign error".
 * Recommend lists, the spot ad, the notice, the lottery and the silent-download list come from
 * data.json beside this class, where "{server}" becomes this server's URL.
 * Besides the API it serves /icon.png (a small plain PNG), /download/APPID.apk (64 KiB of
 * {@link #apkBytes(String)}, with Range support), /pv.gif (records the report, answers a 1x1 GIF),
 * /page.html (a plain page for the web view), /h5pay.html (the WeChat H5 pay page) and /notify/
 * (pay notifications).
 */
package com.evrovan.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GameSdkServer {

    /** Size of every served apk. */
    public static final int APK_SIZE = 64 * 1024;
    /** Order status the server answers for an unpaid order (below 20 is unpaid). */
    public static final int STATUS_UNPAID = 10;
    /** Order status of an order a test marked paid. */
    public static final int STATUS_PAID = 20;

    private static final byte[] GIF_1X1 = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1,
            0, 0, 2, 2, 'D', 1, 0, ';' };

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<String> log = new CopyOnWriteArrayList<String>();
    private final List<Map<String, String>> pvReports = new CopyOnWriteArrayList<Map<String, String>>();
    private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private final Set<String> paid = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    private final AtomicInteger orderSeq = new AtomicInteger();

    private volatile String appKey;
    private volatile String menuHideChannel = "";
    private volatile String paymentHideChannel = "";
    private volatile int registerCode = 0;
    private volatile long downloadChunkDelayMs = 0;
    private volatile String lastOrderId;

    private HttpServer server;
    private ExecutorService executor;
    private String data;

    /** A server that does not check apiToken. */
    public GameSdkServer() {
        this(null);
    }

    /** A server that checks every /api/ request's apiToken against appKey (null: no check). */
    public GameSdkServer(String appKey) {
        this.appKey = appKey;
    }

    public synchronized GameSdkServer start() throws IOException {
        if (server != null) {
            return this;
        }
        data = readData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GameSdkServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain; charset=utf-8",
                            ("server error: " + e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** "http://127.0.0.1:PORT" (no trailing slash). */
    public synchronized String getUrl() {
        if (server == null) {
            throw new IllegalStateException("server not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** Hide channels of the config answer's menus ("1" hides the float menu); "" or null: none. */
    public void setMenuHideChannel(String hideChannel) {
        this.menuHideChannel = hideChannel == null ? "" : hideChannel;
    }

    /** Hide channels of the config answer's payment, e.g. "16" or "10,16"; "" or null: none. */
    public void setPaymentHideChannel(String hideChannel) {
        this.paymentHideChannel = hideChannel == null ? "" : hideChannel;
    }

    /** 0 (default): registration succeeds; any other code: registration answers that code. */
    public void setRegisterCode(int code) {
        this.registerCode = code;
    }

    /** Pause between 4 KiB chunks of a download (0, the default: none), so a run can pause one. */
    public void setDownloadChunkDelay(long millis) {
        this.downloadChunkDelayMs = millis;
    }

    /** From now on orderStatus answers status 20 (paid) for this order. */
    public void markPaid(String orderId) {
        paid.add(orderId);
    }

    /** The order id the last payment request made, or null. */
    public String lastOrderId() {
        return lastOrderId;
    }

    /** Every request so far, in order, as "METHOD path?query|body" (raw query and body; " Range: ..." when sent). */
    public List<String> getLog() {
        return new ArrayList<String>(log);
    }

    /** The params of every /pv.gif request so far (query and, for a POST, body; last value wins). */
    public List<Map<String, String>> getPvReports() {
        return new ArrayList<Map<String, String>>(pvReports);
    }

    /** The user id the server gives a device: "u" + the first 10 hex digits of md5(deviceId). */
    public static String uidFor(String deviceId) {
        return "u" + md5(deviceId).substring(0, 10);
    }

    /** The bytes of /download/APPID.apk: APK_SIZE bytes, the same for the same appId. */
    public static byte[] apkBytes(String appId) {
        byte[] bytes = new byte[APK_SIZE];
        int seed = appId.hashCode();
        for (int i = 0; i < bytes.length; i++) {
            seed = seed * 1103515245 + 12345;
            bytes[i] = (byte) (seed >>> 16);
        }
        return bytes;
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        log.add(method + " " + path + "?" + (rawQuery == null ? "" : rawQuery) + "|" + body
                + (range == null ? "" : " Range: " + range));

        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(rawQuery, params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(body, params);
        }

        if (path.startsWith("/api/")) {
            serveApi(exchange, path, params);
        } else if (path.equals("/pv.gif")) {
            pvReports.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(params)));
            send(exchange, 200, "image/gif", GIF_1X1);
        } else if (path.equals("/icon.png")) {
            send(exchange, 200, "image/png", iconPng());
        } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
            serveApk(exchange, path.substring("/download/".length(), path.length() - ".apk".length()));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html; charset=utf-8", page(params).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/h5pay.html")) {
            send(exchange, 200, "text/html; charset=utf-8", h5PayPage(params).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/notify/")) {
            send(exchange, 200, "text/plain; charset=utf-8", "success".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveApi(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        JsonObject reply;
        if (appKey != null && !signatureOk(params)) {
            reply = envelope(1011, "sign error", null);
        } else {
            reply = answer(path, params);
        }
        if (reply == null) {
            send(exchange, 404, "application/json; charset=utf-8",
                    gson.toJson(envelope(404, "no such api: " + path, null)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The reply for an API path, or null when the path is unknown. */
    private JsonObject answer(String path, Map<String, String> p) {
        switch (path) {
        case "/api/dj/v1/device/register":
        case "/api/dj/device/registerBySource":
            return register(p);
        case "/api/dj/v1/device/getDeviceInfo": {
            String deviceId = p.get("deviceId");
            String uid = deviceId == null ? null : devices.get(deviceId);
            if (uid == null) {
                return envelope(1013, "device not registered", null);
            }
            return ok(deviceInfo(uid, deviceId));
        }
        case "/api/dj/v1/device/record": {
            JsonObject d = new JsonObject();
            d.addProperty("recorded", true);
            d.addProperty("deviceId", p.get("deviceId"));
            return ok(d);
        }
        case "/api/dj/v1/app/config": {
            JsonObject menus = new JsonObject();
            menus.addProperty("hideChannel", menuHideChannel);
            JsonObject payment = new JsonObject();
            payment.addProperty("hideChannel", paymentHideChannel);
            JsonObject d = new JsonObject();
            d.add("menus", menus);
            d.add("payment", payment);
            return ok(d);
        }
        case "/api/dj/v1/sgpush/register": {
            JsonObject d = new JsonObject();
            d.addProperty("registered", true);
            d.addProperty("deviceId", p.get("deviceId"));
            return ok(d);
        }
        case "/api/dj/v1/preheat/get":
            return ok(gameList("pageList", "preheat"));
        case "/api/dj/v1/activity/recommendList":
            return ok(gameList("contents", "recommendList"));
        case "/api/dj/v1/activity/recommendMore":
            return ok(gameList("contents", "recommendMore"));
        case "/api/dj/v1/activity/inscreen":
            return ok(gameList("contents", "inscreen"));
        case "/api/dj/game/push":
            return ok(gameList("contents", "push"));
        case "/api/dj/v1/activity/notice":
            return ok(dataObject("notice"));
        case "/api/dj/v1/lottery/get":
        case "/api/dj/lottery/detail":
            return ok(dataObject("lottery"));
        case "/api/dj/lottery/history": {
            JsonObject d = new JsonObject();
            d.add("list", new JsonArray());
            return ok(d);
        }
        case "/api/dj/lottery/lucky": {
            JsonObject d = new JsonObject();
            d.addProperty("lucky", false);
            d.addProperty("prize", "");
            return ok(d);
        }
        case "/api/dj/lottery/contentInfo": {
            JsonObject d = new JsonObject();
            d.addProperty("saved", true);
            return ok(d);
        }
        case "/api/dj/v1/payment/alipay":
        case "/api/dj/v1/payment/weixin":
        case "/api/dj/v1/payment/weixinAWFT":
        case "/api/dj/v1/payment/weixinWap":
            return pay(path.substring(path.lastIndexOf('/') + 1), p);
        case "/api/dj/v1/payment/orderStatus": {
            String orderId = p.get("orderId");
            if (orderId == null || (!orders.containsKey(orderId) && !paid.contains(orderId))) {
                return envelope(2001, "order not found", null);
            }
            JsonObject d = new JsonObject();
            d.addProperty("orderId", orderId);
            d.addProperty("status", paid.contains(orderId) ? STATUS_PAID : STATUS_UNPAID);
            return ok(d);
        }
        default:
            return null;
        }
    }

    private JsonObject register(Map<String, String> p) {
        if (registerCode != 0) {
            return envelope(registerCode, "register refused (" + registerCode + ")", null);
        }
        String deviceId = p.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return envelope(1002, "deviceId missing", null);
        }
        String uid = uidFor(deviceId);
        devices.put(deviceId, uid);
        return ok(deviceInfo(uid, deviceId));
    }

    private static JsonObject deviceInfo(String uid, String deviceId) {
        JsonObject d = new JsonObject();
        d.addProperty("uid", uid);
        d.addProperty("deviceid", deviceId);
        return d;
    }

    // ---------------------------------------------------------------- payment

    private static final class Order {
        final long amountFen;
        final String product;

        Order(long amountFen, String product) {
            this.amountFen = amountFen;
            this.product = product;
        }
    }

    private JsonObject pay(String channel, Map<String, String> p) {
        long amountFen;
        try {
            amountFen = Math.round(Double.parseDouble(p.get("amount")));
        } catch (RuntimeException e) {
            return envelope(1001, "bad amount: " + p.get("amount"), null);
        }
        if (amountFen <= 0) {
            return envelope(1001, "bad amount: " + p.get("amount"), null);
        }
        String product = p.get("productName") == null ? "" : p.get("productName");
        String user = p.get("userId") == null ? "" : p.get("userId");
        String orderId = "SG" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%04d", orderSeq.incrementAndGet());
        orders.put(orderId, new Order(amountFen, product));
        lastOrderId = orderId;

        JsonObject d = new JsonObject();
        d.addProperty("orderId", orderId);
        switch (channel) {
        case "alipay":
            d.addProperty("params", alipayParams(orderId, amountFen, product, user));
            break;
        case "weixin": {
            JsonObject params = new JsonObject();
            params.addProperty("orderInfo", weixinOrderInfo(orderId, amountFen, product, user));
            d.add("params", params);
            break;
        }
        case "weixinAWFT": {
            JsonObject params = new JsonObject();
            params.addProperty("services", "pay.weixin.wappay");
            params.addProperty("token_id", md5("wft|" + orderId + "|" + amountFen));
            d.add("params", params);
            break;
        }
        default: // weixinWap
            d.addProperty("params", getUrl() + "/h5pay.html?orderId=" + orderId);
            break;
        }
        return ok(d);
    }

    /**
     * The Alipay order string: 13 "&"-separated key="value" parts, with sign and sign_type at
     * parts 7 and 8 (AlipayFragment moves those two to the end before paying).
     */
    private String alipayParams(String orderId, long amountFen, String product, String user) {
        String subject = plain(product);
        String[][] parts = {
                { "partner", "2088000000000000" },
                { "seller_id", "stand-in@pay.example" },
                { "out_trade_no", orderId },
                { "subject", subject },
                { "body", subject + " / " + plain(user) },
                { "total_fee", String.format(Locale.US, "%d.%02d", amountFen / 100, amountFen % 100) },
                { "notify_url", getUrl() + "/notify/alipay" },
                { "sign", "" },
                { "sign_type", "MD5" },
                { "service", "mobile.securitypay.pay" },
                { "payment_type", "1" },
                { "_input_charset", "utf-8" },
                { "it_b_pay", "30m" } };
        StringBuilder unsigned = new StringBuilder();
        for (String[] part : parts) {
            if (!part[0].startsWith("sign")) {
                unsigned.append(unsigned.length() == 0 ? "" : "&").append(part[0]).append("=\"").append(part[1]).append('"');
            }
        }
        parts[7][1] = md5(unsigned.toString());
        StringBuilder sb = new StringBuilder();
        for (String[] part : parts) {
            sb.append(sb.length() == 0 ? "" : "&").append(part[0]).append("=\"").append(part[1]).append('"');
        }
        return sb.toString();
    }

    private String weixinOrderInfo(String orderId, long amountFen, String product, String user) {
        String info = "appId=stand-in-ipaynow"
                + "&mhtOrderNo=" + orderId
                + "&mhtOrderName=" + urlEncode(product)
                + "&mhtOrderAmt=" + amountFen
                + "&mhtOrderDetail=" + urlEncode(user)
                + "&mhtCurrencyType=156"
                + "&payChannelType=13"
                + "&notifyUrl=" + urlEncode(getUrl() + "/notify/weixin")
                + "&mhtSignType=MD5";
        return info + "&mhtSignature=" + md5(info);
    }

    /** Text safe inside an Alipay part: no "&" and no quotes. */
    private static String plain(String s) {
        return s.replace("&", " ").replace("\"", "'");
    }

    // ---------------------------------------------------------------- data file

    private String readData() throws IOException {
        InputStream in = GameSdkServer.class.getResourceAsStream("data.json");
        if (in == null) {
            throw new IOException("data.json not found beside " + GameSdkServer.class.getName());
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private JsonObject dataFile() {
        return JsonParser.parseString(data.replace("{server}", getUrl())).getAsJsonObject();
    }

    private JsonObject dataObject(String name) {
        JsonElement e = dataFile().get(name);
        return e == null || !e.isJsonObject() ? new JsonObject() : e.getAsJsonObject();
    }

    /** {listKey: [the games whose appIds the data file's list `name` holds]}. */
    private JsonObject gameList(String listKey, String name) {
        JsonObject file = dataFile();
        Map<String, JsonObject> games = new HashMap<String, JsonObject>();
        for (JsonElement g : file.getAsJsonArray("games")) {
            games.put(g.getAsJsonObject().get("appId").getAsString(), g.getAsJsonObject());
        }
        JsonArray list = new JsonArray();
        JsonElement ids = file.get(name);
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                JsonObject game = games.get(id.getAsString());
                if (game != null) {
                    list.add(game);
                }
            }
        }
        JsonObject d = new JsonObject();
        d.add(listKey, list);
        return d;
    }

    // ---------------------------------------------------------------- files and pages

    private void serveApk(HttpExchange exchange, String appId) throws IOException {
        byte[] bytes = apkBytes(appId);
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length());
            int dash = spec.indexOf('-');
            try {
                from = Integer.parseInt(spec.substring(0, dash).trim());
            } catch (RuntimeException e) {
                from = 0;
            }
            if (from >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            if (from > 0) {
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            }
        }
        int length = bytes.length - from;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        OutputStream out = exchange.getResponseBody();
        for (int off = from; off < bytes.length; off += 4096) {
            out.write(bytes, off, Math.min(4096, bytes.length - off));
            out.flush();
            long delay = downloadChunkDelayMs;
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        out.close();
    }

    private static String page(Map<String, String> params) {
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            rows.append("<li>").append(html(e.getKey())).append(" = ").append(html(e.getValue())).append("</li>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stand-in page</title></head><body>"
                + "<h1>Stand-in page</h1><ul>" + rows + "</ul>"
                + "<p id=\"cookie\"></p><p id=\"dl\"></p>"
                + "<script>document.getElementById('cookie').textContent = document.cookie;"
                + "function updateDlStatus(status, appId) {"
                + "document.getElementById('dl').textContent = appId + ' ' + status; }"
                + "</script></body></html>";
    }

    private String h5PayPage(Map<String, String> params) {
        String orderId = params.get("orderId") == null ? "" : params.get("orderId");
        Order order = orders.get(orderId);
        String amount = order == null ? "?" : String.format(Locale.US, "%d.%02d", order.amountFen / 100, order.amountFen % 100);
        String product = order == null ? "" : order.product;
        String q = "?orderId=" + urlEncode(orderId);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>微信支付</title></head><body>"
                + "<h1>微信支付 (stand-in)</h1><p>订单 " + html(orderId) + "</p><p>" + html(product) + " ￥" + amount + "</p>"
                + "<p><a id=\"done\" href=\"http://g.game.example/order/wallet/result.html" + q + "\">完成</a></p>"
                + "<p><a id=\"done_dev\" href=\"http://dev.g.game.example/order/wallet/result.html" + q + "\">完成 (dev)</a></p>"
                + "</body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 48x48 plain PNG: an orange square with a white border. */
    private static byte[] iconPng() throws IOException {
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                boolean border = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
                raw.write(0xff);
                raw.write(border ? 0xff : 0x6a);
                raw.write(border ? 0xff : 0x00);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        writeInt(out, content.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---------------------------------------------------------------- helpers

    private boolean signatureOk(Map<String, String> params) {
        String token = params.get("apiToken");
        if (token == null) {
            return false;
        }
        SortedSet<String> pairs = new TreeSet<String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!"apiToken".equals(e.getKey())) {
                pairs.add(e.getKey() + "=" + urlEncode(e.getValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String pair : pairs) {
            sb.append(sb.length() == 0 ? "" : "&").append(pair);
        }
        sb.append("&key=").append(appKey);
        return md5(sb.toString()).equals(token);
    }

    private JsonObject ok(JsonObject data) {
        return envelope(0, "ok", data);
    }

    private static JsonObject envelope(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(key), urlDecode(value));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
