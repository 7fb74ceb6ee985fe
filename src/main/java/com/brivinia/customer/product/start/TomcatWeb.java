/*
 * Serves the project's webapp from an embedded Tomcat and blocks the calling thread until the
 * server stops. Both entry points build a Connector, either plain or carrying a certificate from
 * the key-store system properties, and pass it to start. start sets the port, the base directory
 * and the root webapp, starts Tomcat, runs the optional callback and then waits. Failures reach
 * the caller as RuntimeException.
 */
package com.brivinia.customer.product.start;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * 以内嵌Tomcat启动项目的webapp
 */
public class TomcatWeb {

    public static void run(Callable afterStart) {
        start(new Connector(), afterStart);
    }

    public static void runWithHttps() {
        Connector connector = new Connector();
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        // An unset key-store property makes new File throw NullPointerException before Tomcat is
        // created.
        certificate.setCertificateKeystoreFile(new File(System.getProperty("server.ssl.key-store")).getAbsolutePath());
        certificate.setCertificateKeystorePassword(System.getProperty("server.ssl.key-store-password"));
        sslHostConfig.addCertificate(certificate);
        connector.addSslHostConfig(sslHostConfig);
        start(connector, null);
    }

    private static void start(Connector connector, Callable afterStart) {
        try {
            // Read only at this point, so a server.port set beforehand, for example 18083, is
            // used; if unset, the port is 8080.
            connector.setPort(Integer.getInteger("server.port", 8080));
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            tomcat.setConnector(connector);
            //webapp的类加载器以本项目的类路径为父（而非系统类加载器）
            tomcat.getServer().setParentClassLoader(TomcatWeb.class.getClassLoader());
            tomcat.addWebapp("", new File(System.getProperty("webapp.dir", "src/main/webapp")).getAbsolutePath());
            tomcat.start();
            if (afterStart != null) {
                afterStart.call();
            }
            // await returns only when the server shuts down, so the tests run Start on a separate
            // thread.
            tomcat.getServer().await();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
