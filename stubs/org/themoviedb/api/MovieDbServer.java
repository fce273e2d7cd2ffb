// Stand-in for TheMovieDB's web API (https://api.themoviedb.org/3/, the address fixed in the
// themoviedbapi library) and its poster image server, which can't be had here. A JDK HttpsServer
// answers, from a JSON data file of movies (movies.json beside this file: release dates are
// "MM-dd" of the current year, texts may carry translations), the calls the cinema widget makes:
// configuration (its image base URL points back at this server, with TMDb's poster sizes),
// discover/movie (year, release_date.gte, sort_by popularity, language, pages of 20), movie/{id}
// (genres, imdb_id) and the posters, drawn as PNGs of the asked width (a movie without a "poster"
// colour has no poster path, as on TMDb). Any api_key is accepted.
// The library's fixed address reaches it through two JVM settings that start() makes: a
// ProxySelector that sends api.themoviedb.org through a local CONNECT tunnel to this server, and
// the default HttpsURLConnection socket factory, whose trust store holds this server's certificate
// (made once per run with the JDK's keytool). After stop() that route leads nowhere, as an
// unreachable server would.
package org.themoviedb.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MovieDbServer {

    public static final String HOST = "api.themoviedb.org";
    /** The data file that ships beside this stand-in, relative to the project's root. */
    public static final File MOVIES = new File("stubs/org/themoviedb/api/movies.json");

    private static final int PAGE_SIZE = 20;
    private static final String[] POSTER_SIZES = {"w92", "w154", "w185", "w342", "w500", "w780", "original"};
    private static final Pattern MOVIE = Pattern.compile("/3/movie/(\\d+)");
    private static final Pattern POSTER = Pattern.compile("/t/p/(w(\\d+)|original)/poster-(\\d+)\\.png");

    private static SSLContext tls;

    private final List<Map<String, Object>> movies;
    private final Map<Object, Map<String, Object>> genres = new HashMap<>();
    private final HttpsServer server;
    private final ServerSocket tunnel;
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

    /** Starts a server for the movies of the data file and routes the library's address to it. */
    public static synchronized MovieDbServer start(File data) throws IOException, GeneralSecurityException {
        if (tls == null) {
            tls = makeTls();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        final MovieDbServer server = new MovieDbServer(data);
        final Proxy route = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), server.tunnel.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(HOST.equalsIgnoreCase(uri.getHost()) ? route : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return server;
    }

    @SuppressWarnings("unchecked")
    private MovieDbServer(File data) throws IOException {
        Map<String, Object> root = (Map<String, Object>) new Json(
                new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).value();
        movies = (List<Map<String, Object>>) root.get("movies");
        for (Object genre : (List<Object>) root.get("genres")) {
            genres.put(((Map<String, Object>) genre).get("id"), (Map<String, Object>) genre);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, loopback);
        daemon(this::acceptTunnels);
    }

    public void stop() {
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        for (Socket socket : new ArrayList<>(sockets)) {
            close(socket);
        }
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String language = query.containsKey("language") ? query.get("language") : "en";
        Matcher movie = MOVIE.matcher(path);
        Matcher poster = POSTER.matcher(path);
        Object answer = null;
        byte[] body = null;
        if (path.equals("/3/configuration")) {
            answer = configuration(exchange.getLocalAddress().getPort());
        } else if (path.equals("/3/discover/movie")) {
            answer = discover(query, language);
        } else if (movie.matches() && find(movie.group(1)) != null) {
            answer = details(find(movie.group(1)), language);
        } else if (poster.matches() && find(poster.group(3)) != null) {
            // Any w-number is drawn at that width here and original at 600 wide, while TMDb's
            // original is the uploaded poster at its own size.
            body = poster(find(poster.group(3)), poster.group(2) == null ? 600 : Integer.parseInt(poster.group(2)));
        }
        int status = answer != null || body != null ? 200 : 404;
        if (status == 404) {
            answer = object("status_code", 34, "status_message", "The resource you requested could not be found.");
        }
        if (body == null) {
            StringBuilder json = new StringBuilder();
            Json.write(json, answer);
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", answer != null ? "application/json;charset=utf-8" : "image/png");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object configuration(int port) {
        String images = "https://127.0.0.1:" + port + "/t/p/";
        // Only poster and backdrop sizes are listed, and base_url is HTTPS like secure_base_url,
        // while TMDb's configuration also lists logo, profile and still sizes and gives a plain
        // HTTP base_url.
        return object("images", object("base_url", images, "secure_base_url", images,
                "poster_sizes", list((Object[]) POSTER_SIZES), "backdrop_sizes", list("w300", "w780", "w1280", "original")),
                "change_keys", list("overview", "release_dates", "title"));
    }

    /** This year's movies filtered by year and first release date, most popular first, a page of 20. */
    private Object discover(Map<String, String> query, String language) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> movie : movies) {
            String date = releaseDate(movie);
            // Only year and release_date.gte filter here; TMDb's other discover filters, such as
            // with_genres or region, are not read, so every movie passes them.
            if ((query.containsKey("year") && !date.startsWith(query.get("year") + "-"))
                    || (query.containsKey("release_date.gte") && date.compareTo(query.get("release_date.gte")) < 0)) {
                continue;
            }
            found.add(movie);
        }
        // Any sort_by but popularity.asc sorts by popularity, highest first, so TMDb's other
        // orders, such as by release date or votes, are not honoured here.
        final int order = "popularity.asc".equals(query.get("sort_by")) ? 1 : -1;
        Collections.sort(found, (a, b) -> order * Double.compare(number(a, "popularity"), number(b, "popularity")));
        // A page below 1 or past the last gives an empty results list here, while TMDb rejects a
        // page outside 1 to 500 with an error.
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        List<Object> results = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            results.add(summary(found.get(i), language));
        }
        return object("page", page, "results", results, "total_pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE,
                "total_results", found.size());
    }

    private Map<String, Object> summary(Map<String, Object> movie, String language) {
        // backdrop_path is always null and adult and video always false here, whatever TMDb holds
        // for the movie.
        return object("id", movie.get("id"), "title", text(movie, "title", language),
                "original_title", movie.get("title"), "original_language", movie.get("original_language"),
                "overview", text(movie, "overview", language), "release_date", releaseDate(movie),
                "poster_path", movie.get("poster") == null ? null : "/poster-" + Math.round(number(movie, "id")) + ".png", "backdrop_path", null,
                "popularity", movie.get("popularity"), "vote_average", movie.get("vote_average"),
                "vote_count", movie.get("vote_count"), "adult", false, "video", false, "genre_ids", movie.get("genre_ids"));
    }

    @SuppressWarnings("unchecked")
    private Object details(Map<String, Object> movie, String language) {
        Map<String, Object> details = summary(movie, language);
        details.remove("genre_ids");
        List<Object> named = new ArrayList<>();
        for (Object id : (List<Object>) movie.get("genre_ids")) {
            named.add(object("id", id, "name", text(genres.get(id), "name", language)));
        }
        details.put("genres", named);
        details.put("imdb_id", movie.get("imdb_id"));
        details.put("runtime", movie.get("runtime"));
        return details;
    }

    /** A poster of the asked width, 2:3, in the movie's colour with a darker band at the bottom. */
    private static byte[] poster(Map<String, Object> movie, int width) throws IOException {
        int height = width * 3 / 2;
        int colour = Integer.parseInt(((String) movie.get("poster")).substring(1), 16);
        int dark = (colour >> 1) & 0x7f7f7f;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, y > height * 3 / 4 ? dark : colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> movie : movies) {
            if (Math.round(number(movie, "id")) == Long.parseLong(id)) {
                return movie;
            }
        }
        return null;
    }

    private static String releaseDate(Map<String, Object> movie) {
        return Calendar.getInstance().get(Calendar.YEAR) + "-" + movie.get("release");
    }

    /** The text in the asked language where the data has it, else the data's own. */
    @SuppressWarnings("unchecked")
    private static Object text(Map<String, Object> item, String key, String language) {
        Map<String, Object> translations = (Map<String, Object>) item.get("translations");
        Map<String, Object> translated = translations == null ? null : (Map<String, Object>) translations.get(language);
        return translated != null && translated.containsKey(key) ? translated.get(key) : item.get(key);
    }

    private static double number(Map<String, Object> item, String key) {
        return ((Number) item.get(key)).doubleValue();
    }

    private static Map<String, Object> object(Object... pairs) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    // ---- the route to the fixed address: an HTTP CONNECT tunnel to the HTTPS server

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                final Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        sockets.add(client);
        try {
            InputStream in = client.getInputStream();
            for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0; ) {
                ends = c == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
            }
            final Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            sockets.add(target);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        sockets.remove(socket);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "tmdb-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- a certificate for the fixed host, and TLS on both ends that trusts only it

    private static SSLContext makeTls() throws IOException, GeneralSecurityException {
        File store = File.createTempFile("tmdb-stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String password = "stand-in";
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "7",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = keytool.getInputStream().read(buffer)) >= 0; ) {
            output.write(buffer, 0, n);
        }
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, keys.getCertificate(HOST));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    // ---- JSON: just what the data file and the answers need

    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{' || c == '[') {
                Map<String, Object> object = c == '{' ? new LinkedHashMap<String, Object>() : null;
                List<Object> array = c == '[' ? new ArrayList<>() : null;
                at++;
                skip();
                if (text.charAt(at) == (c == '{' ? '}' : ']')) {
                    at++;
                } else {
                    do {
                        if (object != null) {
                            String key = (String) value();
                            skip();
                            at++;
                            object.put(key, value());
                        } else {
                            array.add(value());
                        }
                        skip();
                    } while (text.charAt(at++) == ',');
                }
                return object != null ? object : array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; (c = text.charAt(at++)) != '"'; string.append(c)) {
                    if (c == '\\') {
                        c = text.charAt(at++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        }
                    }
                }
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false")
                    ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        private void skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static void write(StringBuilder out, Object value) {
            if (value instanceof Map) {
                String separator = "{";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(out, entry.getKey());
                    out.append(':');
                    write(out, entry.getValue());
                    separator = ",";
                }
                out.append(separator.equals("{") ? "{}" : "}");
            } else if (value instanceof List) {
                String separator = "[";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(out, item);
                    separator = ",";
                }
                out.append(separator.equals("[") ? "[]" : "]");
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < ' ') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                out.append(((Double) value).longValue());
            } else {
                out.append(value);
            }
        }
    }
}
