/*
 * Stand-in for the exchange-rate server (the GET .../latest that ExchangeRateUpdater reads): a
 * small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 answering GET /latest with the
 * JSON of a rates file, by default stubs/rates.json: {"base":"EUR","date":"YYYY-MM-DD","rates":{...}}.
 * The file is read at each request. Any other path answers 404.
 *
 * From a test:   ExchangeRateServer server = ExchangeRateServer.start(0);   // 0: any free port
 *                System.setProperty("exchange.rates.url", server.getUrl());
 *                ...  server.stop();
 * As a program:  java stubs/java/stubs/ExchangeRateServer.java [port (8080)] [rates file]
 *                then run the app with -Dexchange.rates.url=http://127.0.0.1:<port>/latest
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ExchangeRateServer {

    public static final String DEFAULT_RATES_FILE = "stubs/rates.json";

    private final HttpServer server;
    private final Path ratesFile;

    private ExchangeRateServer(HttpServer server, Path ratesFile) {
        this.server = server;
        this.ratesFile = ratesFile;
    }

    /** Starts serving DEFAULT_RATES_FILE (relative to the working directory) on the given port. */
    public static ExchangeRateServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_RATES_FILE));
    }

    /** Starts serving ratesFile on 127.0.0.1:port; port 0 takes any free port (see getPort). */
    public static ExchangeRateServer start(int port, Path ratesFile) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExchangeRateServer rateServer = new ExchangeRateServer(httpServer, ratesFile);
        httpServer.createContext("/latest", rateServer::serveLatest);
        httpServer.start();
        return rateServer;
    }

    private void serveLatest(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!"/latest".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(ratesFile);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give the app in the "exchange.rates.url" system property. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/latest";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path ratesFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_RATES_FILE);
        ExchangeRateServer rateServer = start(port, ratesFile);
        System.out.println("Serving " + ratesFile.toAbsolutePath() + " at " + rateServer.getUrl());
        System.out.println("Run the app with -Dexchange.rates.url=" + rateServer.getUrl());
    }
}
