// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: the server itself (HTTP routes and the FTP server).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server the app talks to, on the loopback address:
 * <ul>
 * <li>configuration: GET /config/{companyId} (properties), GET /service-url?companyId=, and the company
 * service under /service/{companyId}/ (driverAuthentication, placeSearchKey, driverRegistration,
 * prefixPosition, paAreas, upload); POST /upload?dir=&amp;name= also at the root;</li>
 * <li>middleware: POST /middleware/{webAppName}/message ({@link Middleware});</li>
 * <li>push relay: GET /push/poll?token=&amp;waitMs= (long poll, JSON array of data maps);</li>
 * <li>dispatcher: POST /dispatch/job, /dispatch/jobUpdate, /dispatch/pendency, /dispatch/message ({@link Dispatcher});</li>
 * <li>address web service: /maps/api/place/autocomplete/json, /maps/api/geocode/json ({@link AddressService});</li>
 * <li>FTP: user taxifone/taxifone, home &lt;workDir&gt;/ftp, writable.</li>
 * </ul>
 * Every HTTP response carries the Date header, from which the app learns the server clock. Data comes
 * from the files under stubs/server/data (or the system property server.dataDir).
 */
public final class ReplacementServer {

    private static final Logger LOG = Logger.getLogger("ReplacementServer");

    public static final String FTP_USER = "taxifone";
    public static final String FTP_PASSWORD = "taxifone";

    private static final long MAX_POLL_MS = 60000;
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /** Billing: card payments are refused unless a test sets this. */
    public volatile boolean paid;

    private final File workDir;
    private final ServerData data;
    private final ServerState state;
    private final Middleware middleware;
    private final Dispatcher dispatcher;
    private final AddressService addressService;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer http;
    private FtpServer ftp;
    private int ftpPort;

    private ReplacementServer(File workDir, ServerData data) {
        this.workDir = workDir;
        this.data = data;
        this.state = new ServerState(data);
        this.middleware = new Middleware(this, data, state);
        this.dispatcher = new Dispatcher(middleware, state);
        this.addressService = new AddressService(data);
    }

    /** Starts HTTP and FTP on the loopback address (port 0 = any free port). */
    public static ReplacementServer start(int httpPort, int ftpPort, File workDir) {
        try {
            File dataDir = new File(System.getProperty("server.dataDir", "stubs/server/data"));
            ReplacementServer server = new ReplacementServer(workDir, ServerData.load(dataDir));
            server.startHttp(httpPort);
            server.startFtp(ftpPort);
            LOG.info("servidor em " + server.baseUrl() + ", FTP na porta " + server.ftpPort + ", dados em " + workDir);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (FtpException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public int ftpPort() {
        return ftpPort;
    }

    /** Where uploads and FTP files are kept. */
    public File workDir() {
        return workDir;
    }

    /** What the server kept (for tests). */
    public ServerState state() {
        return state;
    }

    public void stop() {
        if (ftp != null) {
            ftp.stop();
        }
        state.wakeAll();
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [httpPort [ftpPort [workDir]]], by default 8090, 2121, target/server-work. */
    public static void main(String[] args) {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
        File workDir = new File(args.length > 2 ? args[2] : "target/server-work");
        ReplacementServer server = start(httpPort, ftpPort, workDir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Servidor substituto em " + server.baseUrl() + " (FTP " + server.ftpPort() + ")");
    }

    // ---- HTTP ----

    private interface Route {
        void handle(HttpExchange exchange, String[] path) throws Exception;
    }

    private void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(executor);
        http.createContext("/config/", handler(this::config));
        http.createContext("/service-url", handler(this::serviceUrl));
        http.createContext("/service/", handler(this::service));
        http.createContext("/upload", handler((ex, path) -> upload(ex)));
        http.createContext("/middleware/", handler(this::middleware));
        http.createContext("/push/poll", handler(this::poll));
        http.createContext("/dispatch/", handler(this::dispatch));
        // The two address routes answer over plain HTTP on the loopback address, while the Google
        // Maps web services whose paths they copy are reached over HTTPS only.
        http.createContext("/maps/api/", handler(this::maps));
        http.start();
    }

    /** Splits the path, answers 500 with the error on an exception, and always closes the exchange. */
    private HttpHandler handler(Route route) {
        return exchange -> {
            try {
                String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
                route.handle(exchange, path);
            } catch (InterruptedException e) {
                // the server is stopping while a push poll waits
            } catch (IOException e) {
                LOG.fine("conexão encerrada pelo cliente em " + exchange.getRequestURI() + ": " + e);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "erro em " + exchange.getRequestURI(), e);
                send(exchange, 500, Json.error(String.valueOf(e)));
            } finally {
                exchange.close();
            }
        };
    }

    /** GET /config/{companyId}: the company's properties, with this server's middleware and FTP. */
    private void config(HttpExchange exchange, String[] path) throws IOException {
        Properties properties = path.length == 2 ? data.company(path[1]) : null;
        if (properties == null) {
            sendText(exchange, 404, "Empresa não encontrada");
            return;
        }
        properties.setProperty("middlewareUrlPref", baseUrl() + "/middleware");
        properties.setProperty("ftpHostPref", InetAddress.getLoopbackAddress().getHostAddress());
        properties.setProperty("ftpPortPref", String.valueOf(ftpPort));
        properties.setProperty("ftpUserPref", FTP_USER);
        properties.setProperty("ftpPasswordPref", FTP_PASSWORD);
        StringWriter writer = new StringWriter();
        properties.store(writer, "Empresa " + path[1]);
        sendText(exchange, 200, writer.toString());
    }

    /** GET /service-url?companyId=: the base URL of the company's service. */
    private void serviceUrl(HttpExchange exchange, String[] path) throws IOException {
        String companyId = query(exchange).get("companyId");
        if (data.company(companyId) == null) {
            sendText(exchange, 404, "Empresa não encontrada");
        } else {
            sendText(exchange, 200, baseUrl() + "/service/" + companyId);
        }
    }

    /** /service/{companyId}/{operation}. */
    private void service(HttpExchange exchange, String[] path) throws IOException {
        String companyId = path.length == 3 ? path[1] : null;
        if (data.company(companyId) == null) {
            send(exchange, 404, statusError("Empresa não encontrada"));
            return;
        }
        if ("upload".equals(path[2])) {
            upload(exchange);
            return;
        }
        Map<String, String> params = query(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        JsonObject answer;
        synchronized (state) {
            switch (path[2]) {
                case "driverAuthentication":
                    answer = driverAuthentication(companyId, params);
                    break;
                case "placeSearchKey":
                    String key = data.placeSearchKey(companyId);
                    answer = key == null ? statusError("Chave de busca não configurada") : statusOk();
                    answer.addProperty("key", key);
                    break;
                case "driverRegistration":
                    answer = driverRegistration(companyId, params);
                    break;
                case "prefixPosition":
                    answer = prefixPosition(companyId, params.get("prefix"));
                    break;
                case "paAreas":
                    answer = statusOk();
                    JsonArray areas = new JsonArray();
                    data.areas(companyId).forEach(area -> areas.add(ServerData.toJson(area)));
                    answer.add("areaList", areas);
                    break;
                default:
                    send(exchange, 404, statusError("Operação desconhecida: " + path[2]));
                    return;
            }
        }
        send(exchange, 200, answer);
    }

    private JsonObject driverAuthentication(String companyId, Map<String, String> params) {
        ServerData.Driver driver = data.driverByToken(companyId, String.valueOf(params.get("token")));
        if (driver == null || !driver.tokenPassword.equals(params.get("password"))) {
            return statusError("Token ou senha inválidos");
        }
        JsonObject answer = statusOk();
        answer.addProperty("prefixo", driver.prefix);
        return answer;
    }

    /** Keeps the registration; a CPF registered before is refused. */
    private JsonObject driverRegistration(String companyId, Map<String, String> params) {
        String cpf = String.valueOf(params.get("cpf")).replaceAll("\\D", "");
        if (params.get("name") == null || params.get("name").trim().isEmpty()) {
            return statusError("Nome não informado");
        }
        if (cpf.length() != 11) {
            return statusError("CPF inválido");
        }
        for (Map<String, String> registration : state.registrations) {
            if (registration.get("cpf").replaceAll("\\D", "").equals(cpf)) {
                return statusError("CPF já cadastrado");
            }
        }
        Map<String, String> registration = new LinkedHashMap<>(params);
        registration.put("companyId", companyId);
        state.registrations.add(Collections.unmodifiableMap(registration));
        JsonObject answer = statusOk();
        answer.addProperty("msg", "Cadastro recebido, " + params.get("name").trim() + ". A central entrará em contato.");
        return answer;
    }

    /** The prefix's last position (LocationMessage) and status; prefix "000" when there is none. */
    private JsonObject prefixPosition(String companyId, String prefix) {
        ServerState.DriverState driver = state.driver(companyId, prefix);
        JsonObject answer = new JsonObject();
        boolean known = driver != null && driver.latitude != null;
        answer.addProperty("prefix", known ? prefix : "000");
        answer.addProperty("carStatus", known ? driver.status : "");
        answer.addProperty("features", known ? driver.driver.features : "");
        answer.addProperty("latitude", known ? driver.latitude : 0D);
        answer.addProperty("longitude", known ? driver.longitude : 0D);
        return answer;
    }

    /** POST [/service/{id}]/upload?dir=&amp;name= (raw bytes): kept as &lt;workDir&gt;/&lt;dir&gt;/&lt;name&gt;. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String dir = params.getOrDefault("dir", "");
        String name = params.get("name");
        Path root = workDir.toPath().toAbsolutePath().normalize();
        Path target = root.resolve(dir).resolve(name == null ? "" : name).normalize();
        if (name == null || name.isEmpty() || name.contains("/") || !target.startsWith(root)
                || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 400, statusError("Diretório ou nome de arquivo inválido"));
            return;
        }
        Files.createDirectories(target.getParent());
        Files.write(target, exchange.getRequestBody().readAllBytes());
        LOG.info("arquivo recebido: " + target);
        send(exchange, 200, statusOk());
    }

    /** POST /middleware/{webAppName}/message. */
    private void middleware(HttpExchange exchange, String[] path) throws IOException {
        if (path.length != 3 || !"message".equals(path[2]) || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, Json.error("Endereço desconhecido"));
            return;
        }
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        try {
            answer = middleware.handle(path[1], json);
        } catch (RuntimeException e) {
            send(exchange, 400, Json.error("Mensagem inválida: " + e.getMessage()));
            return;
        }
        send(exchange, 200, answer);
    }

    /** GET /push/poll?token=&amp;waitMs=: the data maps queued for the token's device. */
    private void poll(HttpExchange exchange, String[] path) throws Exception {
        Map<String, String> params = query(exchange);
        String token = params.get("token");
        if (token == null || token.isEmpty()) {
            send(exchange, 400, Json.error("token ausente"));
            return;
        }
        long waitMs = Math.min(MAX_POLL_MS, Math.max(0, Long.parseLong(params.getOrDefault("waitMs", "0"))));
        send(exchange, 200, state.poll(token, waitMs));
    }

    /** POST /dispatch/{job|jobUpdate|pendency|message} with a JSON object. */
    private void dispatch(HttpExchange exchange, String[] path) throws IOException {
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer;
        switch (path.length == 2 ? path[1] : "") {
            case "job":
                answer = dispatcher.dispatchJob(request);
                break;
            case "jobUpdate":
                answer = dispatcher.dispatchJobUpdate(request);
                break;
            case "pendency":
                answer = dispatcher.dispatchPendency(request);
                break;
            case "message":
                answer = dispatcher.dispatchMessage(request);
                break;
            default:
                send(exchange, 404, Json.error("Endereço desconhecido"));
                return;
        }
        send(exchange, answer.get("success").getAsBoolean() ? 200 : 409, answer);
    }

    /** /maps/api/place/autocomplete/json and /maps/api/geocode/json. */
    private void maps(HttpExchange exchange, String[] path) throws IOException {
        String operation = String.join("/", path);
        if (operation.equals("maps/api/place/autocomplete/json")) {
            send(exchange, 200, addressService.autocomplete(query(exchange)));
        } else if (operation.equals("maps/api/geocode/json")) {
            send(exchange, 200, addressService.geocode(query(exchange)));
        } else {
            send(exchange, 404, Json.error("Endereço desconhecido"));
        }
    }

    // ---- FTP ----

    private void startFtp(int port) throws FtpException {
        File home = new File(workDir, "ftp");
        if (!home.mkdirs() && !home.isDirectory()) {
            throw new FtpException("não foi possível criar " + home);
        }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
        listener.setPort(port);
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();
    }

    // ---- helpers ----

    private static JsonObject statusOk() {
        JsonObject json = new JsonObject();
        json.addProperty("statusSuccess", true);
        return json;
    }

    private static JsonObject statusError(String error) {
        JsonObject json = new JsonObject();
        json.addProperty("statusSuccess", false);
        json.addProperty("error", error);
        return json;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString());
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=UTF-8", text);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
