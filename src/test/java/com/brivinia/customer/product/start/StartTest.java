/*
 * Runs Start end to end for each start type, profile and protocol, with the customer centre
 * replaced by a MockRestServiceServer bound to the shared RestTemplate. Each test sets system
 * properties, then either runs Spring Boot in this thread or starts Tomcat on its own thread and
 * waits on a latch that the after callback releases. The before and after callbacks copy the
 * configuration they receive, so tests can check what Start loaded. Servers are left running, so
 * each test uses its own port.
 */
package com.brivinia.customer.product.start;

import com.brivinia.customer.product.start.example.ExampleApplication;
import com.brivinia.customer.product.start.utils.RestTemplateUtils;

import java.io.File;
import java.net.URI;
import java.net.http.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.springframework.boot.ssl.*;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;

import static com.brivinia.customer.product.start.SpringProfile.*;
import static com.brivinia.customer.product.start.StartProtocol.*;
import static com.brivinia.customer.product.start.StartType.*;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class StartTest {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The webapp tests compare the root page to this exact text, trailing newline included.
     */
    static final String INDEX = "<h1>demo</h1>\n";

    /**
     * Any centre request with no matching expectation fails, and expectations must be met in the
     * order they are declared.
     */
    MockRestServiceServer center = MockRestServiceServer.bindTo(RestTemplateUtils.rt).build();
    Map<String, String> before = new HashMap<>();
    Map<String, String> after = new HashMap<>();
    /**
     * Released by after; the Tomcat tests wait on it because the server runs on another thread.
     */
    CountDownLatch started = new CountDownLatch(1);

    @BeforeEach
    void setUp() {
        // System properties outlive a test, so the product id key and any server.ssl settings left
        // by earlier tests are removed first.
        System.getProperties().keySet().removeIf(k -> k.toString().matches(Start.SYS_CUSTOMER_PRODUCT_ID_KEY + "|server\\.ssl.*"));
        System.setProperty("appName", "demo");
        System.setProperty("productId", "42");
        // Under the test profile, the config URL is built from this host, as the expectations
        // below show.
        System.setProperty("server", "localhost:9");
    }

    boolean before(String productId, String projectEnName, Map<String, String> sysConfig) {
        before.putAll(sysConfig);
        // Returning true lets the start go on once the configuration has been recorded.
        return true;
    }

    void after(String productId, String projectEnName, Map<String, String> sysConfig) {
        after.putAll(sysConfig);
        started.countDown();
    }

    void expect(String url, String body) {
        center.expect(requestTo(url)).andRespond(withSuccess(body, MediaType.APPLICATION_JSON));
    }

    void expectReport(String productId) {
        // In every test here, the report goes to the same centre host whatever the profile; only
        // the productId differs.
        expect("http://center.vendor.example/startup?productId=" + productId + "&appName=demo&version=1.0.0", "ok");
    }

    String refusal(StartOption option) {
        // Returns the message of the RuntimeException thrown by run; the test fails if none is
        // thrown.
        return assertThrows(RuntimeException.class, () -> new Start(option).run(this::before, null)).getMessage();
    }

    void startTomcat(StartOption option, StartBefore startBefore) {
        // run does not return while Tomcat serves, so it runs on its own thread.
        new Thread(() -> new Start(option).run(startBefore, this::after)).start();
    }

    static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void springBootUnderTestFetchesConfigAndReports() throws Exception {
        System.setProperty("spring.profiles.active", "test");
        System.setProperty("startType", "SPRING_BOOT");
        expect("http://localhost:9/config?productId=42&appName=demo", "{\"server.port\":\"18081\"}");
        expectReport("42");
        // Runs in this thread; the centre's config is applied before the application starts, so it
        // listens on 18081.
        Start.startWithSpringBoot(this::before, this::after, ExampleApplication.class, new String[0]);
        // before receives exactly the centre's JSON, and after receives the same map.
        assertEquals(Map.of("server.port", "18081"), before);
        assertEquals(before, after);
        // A 404 still shows a server on the port from the centre config; the example application
        // maps no root page.
        assertEquals(404, get(CLIENT, "http://localhost:18081/").statusCode());
        // Fails unless the config fetch and the startup report were both made, in that order.
        center.verify();
    }

    @Test
    void localSpringBootStartsWithoutConfigAndReports() throws Exception {
        System.setProperty("spring.profiles.active", "prod");
        System.setProperty("startType", "LOCAL_SPRING_BOOT");
        System.setProperty("server.port", "18082");
        // No config request is expected: LOCAL_SPRING_BOOT only reports, with an empty productId
        // even though productId is set.
        expectReport("");
        Start.startWithSpringBoot(this::before, this::after, ExampleApplication.class, new String[0]);
        assertEquals(404, get(CLIENT, "http://localhost:18082/").statusCode());
        center.verify();
    }

    @Test
    void localHttpServesWebappWithLocalConfig() throws Exception {
        startTomcat(new StartOption(prod, LOCAL, HTTP), this::before);
        // false means after never ran within thirty seconds, for example because startup failed on
        // the other thread.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertEquals(INDEX, get(CLIENT, "http://localhost:18083/").body());
    }

    @Test
    void onlineHttpUnderTestServesWebappWithCenterConfigAndReports() throws Exception {
        // For the GET on 18084 to succeed, the port and webapp directory from this reply must
        // reach the system properties that TomcatWeb reads.
        expect("http://localhost:9/config?productId=42&appName=demo", "{\"server.port\":\"18084\",\"webapp.dir\":\"src/test/webapp\"}");
        expectReport("42");
        startTomcat(new StartOption(test, ONLINE, HTTP), this::before);
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertEquals(INDEX, get(CLIENT, "http://localhost:18084/").body());
        // verify is retried until it passes, because the centre calls are made on the server
        // thread.
        await().untilAsserted(center::verify);
    }

    @Test
    void httpsServesWebappWithConfiguredKeystore() throws Exception {
        File keystore = new File("target/keystore.p12");
        // Deleted first because keytool fails when the alias it adds already exists.
        keystore.delete();
        // Creates a self-signed key pair for localhost; the SAN entry lets the client's host-name
        // check pass, and waitFor returns once keytool exits.
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", keystore.getPath(), "-storepass", "secret").start().waitFor();
        System.setProperty("server.ssl.key-store", keystore.getPath());
        System.setProperty("server.ssl.key-store-password", "secret");
        //LOCAL的端口已被占用，StartBefore换一个
        startTomcat(new StartOption(prod, LOCAL, HTTPS), (productId, projectEnName, sysConfig) -> { System.setProperty("server.port", "18085"); return true; });
        KeyStore trusted = KeyStore.getInstance(keystore, "secret".toCharArray());
        // Trusts only the generated certificate, so the handshake succeeds only against this
        // Tomcat.
        HttpClient client = HttpClient.newBuilder().sslContext(SslBundle.of(SslStoreBundle.of(null, null, trusted)).createSslContext()).build();
        // Retried with exceptions ignored, since connections fail until the other thread's Tomcat
        // has bound the port.
        assertEquals(INDEX, await().ignoreExceptions().until(() -> get(client, "https://localhost:18085/").body(), Objects::nonNull));
    }

    @Test
    void prodStartsOnlyWhenCenterAcceptsThisMachine() {
        // The check URL carries the address that ProductValidation picks for this machine.
        String check = "http://center.vendor.example/app/check?ip=" + ProductValidation.getPublicNetIP();
        expect(check, "false");
        // A "false" reply makes the prod start throw before any config request.
        assertEquals("应用校验失败！", refusal(new StartOption(prod, ONLINE, HTTP)));
        center.verify();
        center.reset();
        // With the product id key set to 42, the prod config is fetched from the config host with
        // that id.
        System.setProperty(Start.SYS_CUSTOMER_PRODUCT_ID_KEY, "42");
        expect(check, "true");
        expect("http://config.vendor.example/config?productId=42&appName=demo", "{\"a\":\"b\"}");
        //StartBefore返回false：不启动，也不回调客户中心
        new Start(new StartOption(prod, SPRING_BOOT, HTTP)).run((productId, projectEnName, sysConfig) -> !before(productId, projectEnName, sysConfig), null);
        // before still received the centre's config, so the config fetch comes before the hook.
        assertEquals(Map.of("a", "b"), before);
        center.verify();
    }

    @Test
    void refusedStarts() {
        // dev is refused even though productId and appName are still set.
        assertEquals("不支持以dev启动", refusal(new StartOption(dev, LOCAL, HTTP)));
        System.clearProperty("productId");
        assertEquals("使用test启动项目，但System中确没有读取到productId!", refusal(new StartOption(test, LOCAL, HTTP)));
        System.clearProperty("appName");
        // No centre expectation is set, so the missing name must be caught before the app check
        // call.
        assertEquals("没有设置项目名称！！！", refusal(new StartOption()));
        // None of the refused starts reached the before hook.
        assertTrue(before.isEmpty());
    }
}
