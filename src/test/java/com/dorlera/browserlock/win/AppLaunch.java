package com.dorlera.browserlock.win;

import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.service.ConfigurationService;
import com.dorlera.browserlock.commons.service.DeliveryConfigurationService;
import com.dorlera.browserlock.commons.util.PropertyReader;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.Fx;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * What WinBrowserLockApplication.main leaves behind before launch (the SDS services and answers, valid arguments,
 * the facade), with the SDS at a server of the test on 127.0.0.1, and the views the program then shows.
 */
public final class AppLaunch {

    static final String APP = "BROWSERLOCKWIN";

    /** The paths the test SDS was asked, in order. */
    static final List<String> ASKED = new CopyOnWriteArrayList<>();

    private AppLaunch() {
    }

    /** Answers each path under /SecureDeliveryService with its text; /fetchPublicIP only after delayMillis. */
    static HttpServer sds(Map<String, String> answers, long delayMillis) throws Exception {
        // Port 0 takes any free port, which config reads back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the delayed /fetchPublicIP answer sleep without holding up the other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        answers.forEach((path, text) -> server.createContext("/SecureDeliveryService" + path, exchange -> {
            // Handlers add from pool threads while the test reads, so the list is copy-on-write.
            // It is never cleared and keeps the paths of earlier tests in the JVM.
            ASKED.add(path);
            if ("/fetchPublicIP".equals(path)) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the answer is still sent.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The length is declared up front, so the body must be exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }));
        server.start();
        return server;
    }

    static WinBrowserLockConfig config(HttpServer sds, String clientCode, Path dir) {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setUrl("https://exam.delivery.example/launch");
        config.setSecureDeliveryServiceUrl("http://127.0.0.1:" + sds.getAddress().getPort() + "/SecureDeliveryService");
        config.setClientCode(clientCode);
        config.setSkipLocalPal(true);
        config.setOperatingSystem("win");
        config.setExcludeProcessNames(List.of());
        // Each test's exit file lies in its own folder, so no test reads another's code.
        config.setOvexitFileLocation(dir.resolve("ovexit.dat").toString());
        return config;
    }

    /** As initializeObjects: services, SDS config values, the joined delivery config, valid arguments, the facade. */
    static WinBrowserLockApplication prepare(WinBrowserLockConfig config, String sdsConfig, String deliveryConfig)
            throws Exception {
        WinBrowserLockApplication application = Fx.call(WinBrowserLockApplication::new);
        ConfigurationService configService = new ConfigurationService(APP, PropertyReader.getSecretKey(), new HttpClientUtility());
        set("configService", configService);
        set("configValues", configService.getAllConfig(sdsConfig));
        set("deliveryConfigurationService",
                new DeliveryConfigurationService(APP, PropertyReader.getSecretKey(), new HttpClientUtility()));
        set("deliveryConfigFuture", CompletableFuture.completedFuture(deliveryConfig));
        set("isValidArgs", true);
        WinBrowserLockFacade.initialize(config);
        return application;
    }

    /**
     * The fields are static, hence the null target. Their values stay in place for later tests in
     * the JVM.
     */
    static void set(String field, Object value) throws Exception {
        Field declared = WinBrowserLockApplication.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(null, value);
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 50 ms for up to 20 s. nanoTime is used because it does not jump with the
        // wall clock.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Not within 20 s: " + what);
            }
        }
    }

    /** A condition on what the FX thread builds, read on that thread. */
    public static void awaitFx(Callable<Boolean> condition, String what) throws InterruptedException {
        await(() -> {
            try {
                return Fx.call(condition);
            } catch (Exception e) {
                // A failed read ends the wait at once instead of counting as false.
                throw new IllegalStateException(e);
            }
        }, what);
    }

    static void awaitLicenceView() throws InterruptedException {
        awaitFx(() -> WinBrowserLockApplication.licenseStage.isShowing(), "the licence view");
    }

    /** The first showing dialog that matches, waited for. */
    public static DialogPane dialog(Predicate<DialogPane> match) throws Exception {
        // The one-element array lets the lambda hand back the pane it found.
        DialogPane[] found = new DialogPane[1];
        // Only windows that are showing count, and a dialog's scene root is its DialogPane.
        awaitFx(() -> (found[0] = Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).filter(match).findFirst().orElse(null)) != null, "a matching dialog");
        return found[0];
    }

    public static void press(DialogPane pane, String button) throws Exception {
        // Throws on the FX thread if no button has that text.
        Fx.run(() -> pane.getButtonTypes().stream().filter(type -> type.getText().equals(button)).findFirst()
                .map(type -> (Button) pane.lookupButton(type)).orElseThrow().fire());
    }

    /** The exit file once the stop has written it. */
    static String exitFile(WinBrowserLockConfig config) throws Exception {
        Path file = Path.of(config.getOvexitFileLocation());
        // Waits for content, not just the file, because the file can exist before its code is
        // written.
        await(() -> Files.exists(file) && file.toFile().length() > 0, "the exit file");
        return Files.readString(file);
    }
}
