/*
 * Tests of CommonJsonTransaction against the local GameSdkServer. Signed GET and POST parameters
 * arrive URL-encoded with an apiToken and parse into typed beans. Other codes, a non-JSON page and
 * an unreachable server reach onFailure with 2001, -3 and -1, and code 1013 triggers a second
 * device register. The file also tests MultiPartStringRequest bodies and PvTranscation reports.
 * Rec records whichever callback fires, and run() starts a transaction and waits until Rec's code
 * is set.
 */
package com.evrovan.wan.common.net;

import android.app.Application;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;

import com.evrovan.singlegame.sdk.bean.ConfigBean;
import com.evrovan.singlegame.sdk.bean.SingleGameDeviceInfo;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.evrovan.singlegame.sdk.SogouGamePlatformTest.waitFor;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CommonJsonTransactionTest {
    private GameSdkServer server;
    private Application app;

    /**
     * Rec is abstract, so each use is an anonymous subclass such as new Rec<ConfigBean>() {},
     * which carries its type argument in the class.
     */
    static abstract class Rec<T> extends CommonHttpCallback<T> {
        /**
         * code is volatile and written last in both callbacks. Once the test thread sees it
         * non-null, the msg and data written before it are visible too.
         */
        volatile Integer code;
        String msg;
        T data;

        @Override
        public void onSuccess(int code, String msg, T data) {
            this.msg = msg;
            this.data = data;
            this.code = code;
        }

        @Override
        public void onFailure(int code, String msg) {
            this.msg = msg;
            this.code = code;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        ULEventDispatcher.getInstance().eventsMap.clear();
        app = GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * kv holds alternating keys and values; an odd length throws at kv[i + 1]. After sending, the
     * method waits until either callback has set code.
     */
    private <T> Rec<T> run(Rec<T> rec, String path, boolean post, String... kv) throws Exception {
        CommonJsonTransaction<T> t = new CommonJsonTransaction<T>(path, rec);
        for (int i = 0; i < kv.length; i += 2) t.setParam(kv[i], kv[i + 1]);
        if (post) t.post(); else t.get();
        waitFor(() -> rec.code != null);
        return rec;
    }

    /**
     * Returns the first server log line that starts with start and contains part, or null.
     */
    private String logLine(String start, String part) {
        for (String line : server.getLog()) if (line.startsWith(start) && line.contains(part)) return line;
        return null;
    }

    @Test
    public void signedGetAndPostReachOnSuccessWithTypedData() throws Exception {
        server.setMenuHideChannel("3,5");
        Rec<ConfigBean> config = run(new Rec<ConfigBean>() {}, "/api/dj/v1/app/config", false, "q", "a b&c");
        assertEquals(0, (int) config.code);
        assertEquals("3,5", config.data.menus.hideChannel);
        // The value "a b&c" must arrive form-encoded in the query string as "a+b%26c".
        String get = logLine("GET /api/dj/v1/app/config?", "q=a+b%26c");
        // For a GET, the parameters and apiToken are in the query, and the logged line ends at "|"
        // with nothing after it.
        assertTrue(get, get.contains("apiToken=") && get.endsWith("|"));

        Rec<SingleGameDeviceInfo> reg = run(new Rec<SingleGameDeviceInfo>() {}, "/api/dj/v1/device/register", true, "deviceId", "dev 1&x");
        assertEquals(GameSdkServer.uidFor("dev 1&x"), reg.data.getUid());
        // The query before "|" is empty, so the POST's parameters were sent in the body.
        String post = logLine("POST /api/dj/v1/device/register?|", "deviceId=dev+1%26x");
        assertTrue(post, post.contains("apiToken="));
    }

    @Test
    public void otherCodesNonJsonAndNetworkErrorsReachOnFailure() throws Exception {
        // A JSON reply with code 2001 reaches onFailure with the server's message. The non-JSON
        // /page.html gives -3, and after server.stop the connection fails with -1, each with
        // HttpErrorUtil's message.
        Rec<Object> order = run(new Rec<Object>() {}, "/api/dj/v1/payment/orderStatus", false, "orderId", "none");
        assertEquals(2001, (int) order.code);
        assertEquals("order not found", order.msg);
        Rec<Object> page = run(new Rec<Object>() {}, "/page.html", false);
        assertEquals(-3, (int) page.code);
        assertEquals(HttpErrorUtil.getErrorMsg(-3), page.msg);
        server.stop();
        Rec<Object> down = run(new Rec<Object>() {}, "/api/dj/v1/app/config", false);
        assertEquals(-1, (int) down.code);
        assertEquals(HttpErrorUtil.getErrorMsg(-1), down.msg);
    }

    @Test
    public void multipartBodyCarriesEachAddedFile() throws Exception {
        File one = File.createTempFile("one", ".txt"), two = File.createTempFile("two", ".txt");
        Files.write(one.toPath(), "first".getBytes("utf-8"));
        Files.write(two.toPath(), "second".getBytes("utf-8"));
        // The request is only built, never sent; the test reads its body directly. Each part must
        // carry the file's name in a filename header line and its content between a blank line and
        // CRLF.
        MultiPartStringRequest request = new MultiPartStringRequest(1, server.getUrl() + "/upload", "file", null, null);
        request.addFileUpload("avatar", one);
        request.addFileUpload("log", two);
        String body = new String(request.getBody(), "utf-8");
        for (File f : new File[]{one, two}) {
            assertTrue(body, body.contains("filename=\"" + f.getName() + "\"\r\n"));
            assertTrue(body, body.contains("\r\n\r\n" + new String(Files.readAllBytes(f.toPath()), "utf-8") + "\r\n"));
        }
    }

    @Test
    public void code1013ReRegistersTheDevice() throws Exception {
        // A 1013 reply reaches onFailure, and the code also sends a new register POST, so the
        // register count in the log reaches two.
        Rec<Object> info = run(new Rec<Object>() {}, "/api/dj/v1/device/getDeviceInfo", false, "deviceId", "unknown");
        assertEquals(1013, (int) info.code);
        waitFor(() -> server.getLog().stream().filter(l -> l.startsWith("POST /api/dj/v1/device/register")).count() == 2);
    }

    @Test
    public void pvReportsCarryPcodeModuleOpTagAndEntries() throws Exception {
        // Three constructor forms: with a tag string, with an extra map, and with a leading map
        // and no op.
        new PvTranscation(app, "p1", "m1", "o1", "t1").get();
        new PvTranscation(app, "p2", "m2", "o2", Collections.singletonMap("k", "v w")).post();
        new PvTranscation(Collections.singletonMap("a", "1"), app, "p3", "m3").get();
        waitFor(() -> report("p3") != null && report("p2") != null && report("p1") != null);
        assertEquals("m1 o1 t1", report("p1").get("module") + " " + report("p1").get("op") + " " + report("p1").get("tag"));
        assertEquals("m2 o2 v w", report("p2").get("module") + " " + report("p2").get("op") + " " + report("p2").get("k"));
        assertEquals("m3 1", report("p3").get("module") + " " + report("p3").get("a"));
    }

    /**
     * Returns the first pv report the server received with this pcode, or null.
     */
    private Map<String, String> report(String pcode) {
        List<Map<String, String>> reports = server.getPvReports();
        for (Map<String, String> r : reports) if (pcode.equals(r.get("pcode"))) return r;
        return null;
    }
}
