/*
 * Boots an application in one of several modes after loading environment settings and checking
 * that it may start. run first reads a profile-specific classpath file into three static URLs,
 * then requires an appName system property and validates the profile. It then fetches a config map
 * (from a local file, a remote service, or nothing) and copies every entry into System properties.
 * A StartBefore hook may veto startup; otherwise Spring Boot or an embedded Tomcat is launched,
 * followed by a StartAfter hook and, for some modes, a callback reporting product id, app name and
 * the version from version.txt.
 */
package com.brivinia.customer.product.start;

import com.brivinia.customer.product.start.utils.RestTemplateUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;

/**
 * starter
 */
public class Start {

    private static final Logger log = LoggerFactory.getLogger(Start.class);
    //获得项目的唯一标识
    public static final String SYS_CUSTOMER_PRODUCT_ID_KEY = "CUSTOMER_PRODUCT_ID";

    /**
     * Name of the system property that must carry the project name, e.g. -DappName=...
     */
    static final String projectEnNameKey = "appName";

    /**
     * Read only under the test profile, where it supplies the product id.
     */
    static final String productIdKey = "productId";

    /**
     * Filled from the profile's properties file by loadLocalProperties and shared by every Start
     * instance, so it is null until that method has run.
     */
    private static String appCheckUrl;
    private static String getConfigUrl;

    private static String callbackAfterStartup;

    private StartOption option;

    public Start() {
        this.option = new StartOption();
    }

    public Start(StartOption option) {
        this.option = option;
    }

    public void run(StartBefore startBefore, StartAfter startAfter) {
        this.run(startBefore, startAfter, null, null);
    }

    /**
     * Runs with no hooks, so startup always proceeds and no StartAfter work is done.
     */
    @Deprecated
    public void run(Class application, String[] args) {
        this.run(null, null, application, args);
    }

    /**
     * The steps must stay in this order: check, getSysConfig and the callback all read static URLs
     * that loadLocalProperties sets first, and the hooks see the config only after it is already
     * in System properties.
     */
    public void run(StartBefore startBefore, StartAfter startAfter, Class application, String[] args) {
        log.info("######StartOption:{}", this.option);
        //加载本地配置
        loadLocalProperties(option.getSpringProfile());
        //获取项目名
        String projectEnName = System.getProperty(projectEnNameKey);

        // An empty value counts as missing, just like an unset one.
        if (StringUtils.isEmpty(projectEnName)) {
            throw new RuntimeException("没有设置项目名称！！！");
        }
        //应用检验
        check();

        // Under test this was filled by checkWithTest from productId; under prod it must already
        // be set externally and may be null.
        String productId = System.getProperty(SYS_CUSTOMER_PRODUCT_ID_KEY);
        //获取系统配置
        Map<String, String> sysConfig = getSysConfig(option, productId, projectEnName);
        // Each fetched entry overwrites any System property with the same key before hooks or the
        // server see it.
        sysConfig.forEach((k, v) -> {
            log.info("{}={}", k, v);
            System.setProperty(k, v);
        });
        log.info("准备启动{}...", projectEnName);
        if (startBefore == null) startBefore = (productId1, projectEnName1, sysConfig1) -> true;
        // A false result ends run without starting anything, though the config is already written
        // to System properties.
        boolean doStart = startBefore.before(productId, projectEnName, sysConfig);
        if (doStart) {
            switch (option.getStartType()) {
                case LOCAL_SPRING_BOOT:
                case SPRING_BOOT:
                    // In both Spring Boot modes the callback is sent once the context starts,
                    // including LOCAL_SPRING_BOOT.
                    SpringApplication.run(application, args);
                    if (startAfter != null) startAfter.after(productId, projectEnName, sysConfig);
                    callbackCustomerCenter(productId, projectEnName);
                    return;
                case LOCAL:
                case ONLINE:
                    switch (option.getProtocol()) {
                        case HTTP:
                            // startAfter and the callback run inside this Callable handed to
                            // TomcatWeb; only ONLINE sends the callback, so a LOCAL start never
                            // contacts the customer center.
                            TomcatWeb.run(new Callable() {
                                @Override
                                public Object call() throws Exception {
                                    if (startAfter != null) {
                                        startAfter.after(productId, projectEnName, sysConfig);
                                    }
                                    if (StartType.ONLINE.equals(option.getStartType())) {
                                        callbackCustomerCenter(productId, projectEnName);
                                    }
                                    return null;
                                }
                            });
                            return;
                        // No Callable is passed here, so this branch itself invokes neither
                        // startAfter nor the callback.
                        case HTTPS:
                            TomcatWeb.runWithHttps();
                            return;
                        default:
                            throw new UnsupportedOperationException("不支持以协议:" + option.getProtocol() + " 启动");
                    }
            }
            // Reached when the start type matches none of the cases above; the message names the
            // protocol, not the start type.
            throw new UnsupportedOperationException("不支持以协议:" + option.getProtocol() + " 启动");
        }
    }

    /**
     * dev is always refused, test needs -DproductId, and prod validates the host only for online
     * modes.
     */
    private void check() {
        switch (option.getSpringProfile()) {
            case dev:
                throw new UnsupportedOperationException("不支持以dev启动");
            case test:
                checkWithTest();
                break;
            case prod:
                checkWithProd();
                break;
            default:
                throw new UnsupportedOperationException("未知springProfile:" + option.getSpringProfile());
        }
    }

    void checkWithTest() {
        String productIdString = System.getProperty(productIdKey);
        if (productIdString == null) {
            throw new RuntimeException("使用test启动项目，但System中确没有读取到productId!");
        }
        // run reads CUSTOMER_PRODUCT_ID right after check, so in test mode the product id comes
        // from -DproductId.
        System.setProperty(SYS_CUSTOMER_PRODUCT_ID_KEY, productIdString);

    }

    /**
     * Only ONLINE and SPRING_BOOT starts compare the machine's public IP against appCheckUrl;
     * LOCAL and LOCAL_SPRING_BOOT pass with no check.
     */
    void checkWithProd() {
        if ((StartType.ONLINE.equals(this.option.getStartType()) || StartType.SPRING_BOOT.equals(this.option.getStartType()))
                && !ProductValidation.checkIPisValid(appCheckUrl, ProductValidation.getPublicNetIP())) {
            log.info("应用校验失败！");
            throw new RuntimeException("应用校验失败！");
        }
    }

    /**
     * Public and static, yet the online cases depend on getConfigUrl having been loaded by
     * loadLocalProperties beforehand.
     */
    public final static Map<String, String> getSysConfig(StartOption option, String productId, String projectEnName) {
        switch (option.getStartType()) {
            case LOCAL:
                return new LocalObtainSysProperties().apply("systemProperty.properties");
            case ONLINE:
                return new OnlineObtainSysProperties(getConfigUrl).apply(productId, projectEnName);
            case SPRING_BOOT:
                return new OnlineObtainSysProperties(getConfigUrl).apply(productId, projectEnName);
            case LOCAL_SPRING_BOOT:
                // Local Spring Boot gets no extra properties, so nothing is copied into System
                // properties.
                return Collections.EMPTY_MAP;
        }
        return Collections.EMPTY_MAP;
    }

    final static void loadLocalProperties(SpringProfile profiles) {
        try {
            // For profile test, this reads test-appStart.properties from the classpath.
            String propertiesName = profiles + "-appStart.properties";
            Properties properties = PropertiesLoaderUtils.loadProperties(
                    new ClassPathResource(propertiesName));
            appCheckUrl = properties.getProperty("app.check.url");
            getConfigUrl = properties.getProperty("get.config.url");
            callbackAfterStartup = properties.getProperty("callback.after.startup");
            // Only under test does a -Dserver value replace the first occurrence of the configured
            // host in getConfigUrl; the regex escapes the dots so they match literally.
            if (SpringProfile.test.equals(profiles)) {
                String server = System.getProperty("server");
                if (server != null)
                    getConfigUrl = getConfigUrl.replaceFirst("config\\.vendor\\.example", server);

            }
        } catch (IOException e) {
            // A missing or unreadable file aborts startup as an unchecked exception.
            throw new RuntimeException(e);
        }
    }


    public static void callbackCustomerCenter(String productId, String projectEnName) {
        String version = getVersion();
        try {
            log.info("productId:{},projectEnName:{},version:{}", productId, projectEnName, version);
            // The three values fill the URL template's placeholders in order, so the template must
            // list product id, project name and version in that sequence.
            String callBackStr = RestTemplateUtils.rt.getForObject(callbackAfterStartup, String.class, productId, projectEnName, version);
            log.info("-->callBackStr:{}", callBackStr);
        } catch (RestClientException e) {
            // Failures are only logged, so a failed callback never aborts a start that has already
            // succeeded.
            log.warn("url:" + callbackAfterStartup + ",productId:" + productId + ",projectEnName:" + projectEnName + ",version:" + version, e);
        }
    }

    public static String getVersion() {
        String versionFilePath = System.getProperty("user.dir") + "/version.txt";
        log.info("版本信息目录:{}", versionFilePath);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(versionFilePath));
            StringBuilder version = new StringBuilder(reader.readLine());
            String line;
            while ((line = reader.readLine()) != null) {
                log.info("读取版本信息多行信息:{}", line);
                version.append(line);
            }
            reader.close();
            return version.toString();
        } catch (FileNotFoundException e) {
            log.warn("版本信息文件不存在:{}", versionFilePath);
            return null;
        } catch (IOException e) {
            log.warn("获取版本信息出错", e);
            return null;
        }
    }

    public static void startWithSpringBoot(Class application, String[] args) {
        // Passes no hooks, so the Spring Boot start always proceeds.
        startWithSpringBoot(null, null, application, args);
    }

    public static void startWithSpringBoot(StartBefore startBefore, StartAfter startAfter, Class application, String[] args) {
        // Both names must match enum constants exactly; valueOf throws IllegalArgumentException
        // otherwise, e.g. -DstartType=online fails on case.
        String configStartType = System.getProperty("startType", StartType.SPRING_BOOT.name());
        StartType startType = StartType.valueOf(configStartType);
        // Without -Dspring.profiles.active the profile is prod, which triggers the public IP check
        // for SPRING_BOOT.
        String configSpringProfile = System.getProperty("spring.profiles.active", "prod");
        SpringProfile springProfile = SpringProfile.valueOf(configSpringProfile);
        // This entry point always uses HTTP, although the start type decides whether the protocol
        // matters.
        StartOption option = new StartOption(springProfile, startType, StartProtocol.HTTP);
        Start start = new Start(option);
        start.run(startBefore, startAfter, application, args);
    }
}
