// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: the dispatch middleware (the messages the app sends).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import static server.Json.bool;
import static server.Json.dbl;
import static server.Json.error;
import static server.Json.integer;
import static server.Json.obj;
import static server.Json.ok;
import static server.Json.str;

/**
 * Handles each message the app POSTs ({"header":{...},"body":{...}}) and answers {"success":true} or
 * {"success":false,"errorMessage":...}. Replies (header messageOriginId = the request's messageId) and
 * server-initiated messages are queued for push to the device. The header's company and licence key
 * must match the company's properties; every message but registration, login and acknowledge needs a
 * logged-in driver on that device.
 */
final class Middleware {

    private static final Logger LOG = Logger.getLogger("Middleware");

    static final String FREE = "LIVRE";
    static final String RUNNING = "EM CORRIDA";
    private static final String AT_PA = "NO PA";

    private final ReplacementServer server;
    private final ServerData data;
    private final ServerState state;

    Middleware(ReplacementServer server, ServerData data, ServerState state) {
        this.server = server;
        this.data = data;
        this.state = state;
    }

    // ---- app messages ----

    JsonObject handle(String webApp, String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        JsonObject header = obj(message, "header");
        JsonObject body = obj(message, "body");
        String type = str(header, "messageType");
        String mobileId = str(header, "mobileId");
        if (type == null || mobileId == null) {
            return error("Mensagem sem tipo ou sem identificação do aparelho.");
        }
        String companyId = str(header, "company");
        Properties company = data.company(companyId);
        if (company == null) {
            return error("Empresa desconhecida: " + companyId);
        }
        if (!Objects.equals(company.getProperty("licenseKeyPref"), str(header, "taxifoneLicenseKey"))) {
            return error("Licença inválida.");
        }
        if (!webApp.equals(company.getProperty("webAppNamePref"))) {
            return error("Aplicação desconhecida: " + webApp);
        }
        LOG.fine(type + " de " + mobileId + ": " + body);

        synchronized (state) {
            switch (type) {
                case "RegistryMobileMessage":
                    return onRegistryMobile(mobileId, body);
                case "LoginMessage":
                    return onLogin(companyId, header, body);
                case "AcknowledgeMessage":
                    state.acknowledged.add(str(header, "messageOriginId"));
                    return ok();
                default:
                    break;
            }
            ServerState.DriverState driver = state.sessionDriver(mobileId);
            if (driver == null || !driver.driver.company.equals(companyId)) {
                return error("Motorista não está logado.");
            }
            switch (type) {
                case "LogoutMessage":
                    setStatus(driver, ServerState.OUT_OF_SERVICE, null);
                    state.logout(driver);
                    return ok();
                case "StatusMessage":
                    return onStatus(driver, header, body);
                case "LocationMessage":
                    return onLocation(driver, header, body);
                case "JobUpdateMessage":
                    return onJobUpdate(driver, header, body);
                case "MessageToBaseMessage":
                    return onMessageToBase(driver, body);
                case "SelectPendencyMessage":
                    return onSelectPendency(driver, body);
                case "CheckInMessage":
                    return onCheckIn(driver, body);
                case "CarQueueRemoveMessage":
                    return onCarQueueRemove(driver, body);
                case "CarQueueRequestMessage":
                    reply(header, "CarQueueMessage", carQueueBody(companyId));
                    return ok();
                case "RequestPaListMessage":
                    reply(header, "PaListMessage", paListBody(companyId));
                    return ok();
                case "ProfileMessage":
                    return onProfile(driver, body);
                case "PaymentOptionsMessage":
                    return onPaymentOptions(driver, header, body);
                case "PaymentMessage":
                    return onPayment(driver, header, body);
                case "DownstreamTestMessage":
                    reply(header, "DownstreamTestMessage", new JsonObject());
                    return ok();
                case "TextResponseMessage":
                    state.textResponses.put(str(header, "messageOriginId"), str(body, "response"));
                    return ok();
                case "LocationBufferMessage":
                case "ConfigRequestMessage":
                case "RequestJobMessage":
                case "RequestReportMessage":
                case "JobLogMessage":
                case "TaximeterLogMessage":
                case "ImageMessage":
                case "GenerateJobMessage":
                case "NetworkTrafficMessage":
                case "ApiErrorMessage":
                case "JobMessage":
                    return ok();
                default:
                    return error("Tipo de mensagem desconhecido: " + type);
            }
        }
    }

    private JsonObject onRegistryMobile(String mobileId, JsonObject body) {
        String token = str(body, "firebaseToken");
        if (token == null || token.isEmpty()) {
            return error("Token de push ausente.");
        }
        state.registerToken(mobileId, token);
        return ok();
    }

    private JsonObject onLogin(String companyId, JsonObject header, JsonObject body) {
        ServerData.Driver found = data.driverByUser(companyId, str(body, "username"));
        String password = str(body, "password");
        JsonObject response = new JsonObject();
        if (found == null || !(found.password.equals(password) || sha256Hex(found.password).equalsIgnoreCase(password))) {
            response.addProperty("responseError", "Usuário ou senha inválidos.");
            reply(header, "LoginResponseMessage", response);
            return ok();
        }
        ServerState.DriverState driver = state.driver(companyId, found.prefix);
        state.login(driver, str(header, "mobileId"));
        reply(header, "LoginResponseMessage", response);
        if (!pendenciesOf(companyId).isEmpty()) {
            send(driver, "PendenciesMessage", pendenciesBody(companyId));
        }
        return ok();
    }

    /**
     * Start of journey makes the driver free, end of journey puts him out of service, "ANOTA PA"
     * checks him in at the end of the PA queue he is in (by his last position); other statuses are
     * taken as asked.
     */
    private JsonObject onStatus(ServerState.DriverState driver, JsonObject header, JsonObject body) {
        String asked = str(body, "status");
        if (asked == null || asked.isEmpty()) {
            return error("Status ausente.");
        }
        String status = asked;
        if (asked.equals("INICIO DE JORNADA")) {
            status = FREE;
        } else if (asked.equals("FIM DE JORNADA")) {
            status = ServerState.OUT_OF_SERVICE;
        } else if (asked.equals("ANOTA PA")) {
            ServerData.PaArea area = driver.latitude == null ? null
                    : data.areaAt(driver.driver.company, driver.latitude, driver.longitude);
            if (area == null) {
                status = driver.status;
            } else {
                List<String> cars = state.carQueues(driver.driver.company).get(area.pa);
                if (!cars.contains(driver.driver.prefix)) {
                    state.removeFromQueues(driver.driver.company, driver.driver.prefix);
                    cars.add(driver.driver.prefix);
                }
                status = AT_PA;
            }
        }
        setStatus(driver, status, driver.statusQru);
        reply(header, "StatusMessage", statusBody(driver));
        return ok();
    }

    private JsonObject onLocation(ServerState.DriverState driver, JsonObject header, JsonObject body) {
        Double lat = dbl(header, "locationLatitude");
        Double lng = dbl(header, "locationLongitude");
        JsonObject input = obj(body, "inputLocation");
        if (lat == null || lng == null) {
            lat = dbl(input, "latitude");
            lng = dbl(input, "longitude");
        }
        if (lat != null && lng != null) {
            driver.latitude = lat;
            driver.longitude = lng;
            driver.locationTime = System.currentTimeMillis();
        }
        String status = str(body, "status");
        if (status != null && !status.isEmpty()) {
            driver.status = status;
        }
        return ok();
    }

    /**
     * A status change of the driver's ride, answered with a JobUpdateMessage reply. "Iniciada" puts the
     * driver in "EM CORRIDA"; "Finalizada" ends the ride with its total and frees the driver.
     */
    private JsonObject onJobUpdate(ServerState.DriverState driver, JsonObject header, JsonObject body) {
        String qru = str(body, "qru");
        String status = str(body, "status");
        ServerState.Ride ride = qru == null ? null : state.rides.get(qru);
        JsonObject answer = new JsonObject();
        answer.addProperty("qru", qru);
        if (ride == null || !ride.prefix.equals(driver.driver.prefix) || !ride.company.equals(driver.driver.company)) {
            answer.addProperty("success", false);
            answer.addProperty("message", "Corrida " + qru + " não encontrada.");
        } else if ("Finalizada".equals(ride.status) || "Cancelada".equals(ride.status)) {
            boolean sameFinish = "Finalizada".equals(ride.status) && "Finalizada".equals(status);
            answer.addProperty("success", sameFinish);
            if (sameFinish) {
                addFinish(answer, ride);
            } else {
                answer.addProperty("message", "Corrida " + qru + " já encerrada (" + ride.status + ").");
            }
        } else {
            if (status != null && !status.isEmpty()) {
                ride.status = status;
            }
            answer.addProperty("success", true);
            if ("Finalizada".equals(status)) {
                ride.price = dbl(body, "price");
                ride.total = Objects.requireNonNullElse(dbl(body, "totalPrice"), Objects.requireNonNullElse(ride.price, 0D));
                ride.finish = body.deepCopy();
                addFinish(answer, ride);
            } else {
                answer.addProperty("status", ride.status);
            }
        }
        reply(header, "JobUpdateMessage", answer);
        if (ride != null && answer.get("success").getAsBoolean()) {
            if ("Iniciada".equals(status)) {
                setStatus(driver, RUNNING, qru);
                send(driver, "StatusMessage", statusBody(driver));
            } else if ("Finalizada".equals(status) && qru.equals(driver.statusQru)) {
                setStatus(driver, FREE, null);
                send(driver, "StatusMessage", statusBody(driver));
            }
        }
        return ok();
    }

    private static void addFinish(JsonObject answer, ServerState.Ride ride) {
        answer.addProperty("status", "Finalizada");
        answer.addProperty("price", Objects.requireNonNullElse(ride.price, ride.total));
        answer.addProperty("totalPrice", ride.total);
        answer.addProperty("message", String.format(new Locale("pt", "BR"),
                "Corrida %s finalizada. Total: R$ %.2f", ride.qru, ride.total));
    }

    private JsonObject onMessageToBase(ServerState.DriverState driver, JsonObject body) {
        String text = str(body, "messageToBase");
        String userMessage = str(body, "userMessage");
        if (userMessage != null && !userMessage.isEmpty()) {
            text = text + ": " + userMessage;
        }
        driver.messagesToBase.add(text);
        return ok();
    }

    /** The driver takes an offered ride: it is his (a JobMessage follows) and leaves everyone's list. */
    private JsonObject onSelectPendency(ServerState.DriverState driver, JsonObject body) {
        String qru = str(body, "qru");
        JsonObject job = qru == null ? null : state.pendencies.get(qru);
        String company = job == null ? null : str(job, "company");
        if (job == null || (company != null && !company.equals(driver.driver.company))) {
            return error("A corrida " + qru + " não está mais disponível.");
        }
        state.pendencies.remove(qru);
        job = job.deepCopy();
        job.remove("company");
        assignRide(driver, job);
        pushPendencies(company);
        return ok();
    }

    /** Puts a car (the sender's, or "prefixo") at a position of a PA queue (the end when none). */
    private JsonObject onCheckIn(ServerState.DriverState driver, JsonObject body) {
        String companyId = driver.driver.company;
        List<String> cars = state.carQueues(companyId).get(str(body, "pa"));
        if (cars == null) {
            return error("PA desconhecido: " + str(body, "pa"));
        }
        String prefix = str(body, "prefixo");
        if (prefix == null || prefix.isEmpty()) {
            prefix = driver.driver.prefix;
        }
        if (data.driver(companyId, prefix) == null) {
            return error("Prefixo desconhecido: " + prefix);
        }
        Integer position = integer(body, "posicao");
        if (position != null && position <= 0) {
            return error("Posição inválida: " + position);
        }
        state.removeFromQueues(companyId, prefix);
        cars.add(position == null ? cars.size() : Math.min(position - 1, cars.size()), prefix);
        return ok();
    }

    private JsonObject onCarQueueRemove(ServerState.DriverState driver, JsonObject body) {
        List<String> cars = state.carQueues(driver.driver.company).get(str(body, "queue"));
        if (cars == null || !cars.remove(str(body, "car"))) {
            return error("O carro " + str(body, "car") + " não está na fila " + str(body, "queue") + ".");
        }
        return ok();
    }

    private JsonObject onProfile(ServerState.DriverState driver, JsonObject body) {
        JsonObject items = obj(body, "items");
        for (Map.Entry<String, JsonElement> item : items.entrySet()) {
            driver.profile.put(item.getKey(), item.getValue().isJsonNull() ? null : item.getValue().getAsString());
        }
        return ok();
    }

    /**
     * The driver's account: while the company asks km and none above the last one came, askKm with the
     * last km; otherwise the options to pay. Each answer opens a transaction.
     */
    private JsonObject onPaymentOptions(ServerState.DriverState driver, JsonObject header, JsonObject body) {
        ServerData.Billing billing = data.billing(driver.driver.company);
        if (billing == null) {
            return error("Conta do motorista indisponível.");
        }
        if (driver.lastKm == null) {
            driver.lastKm = billing.lastKm;
        }
        Integer currentKm = integer(body, "currentKm");
        boolean askKm = billing.askKm && (currentKm == null || currentKm <= driver.lastKm);
        long transactionId = state.nextId();
        ServerState.Transaction transaction = new ServerState.Transaction();
        transaction.driver = driver;
        transaction.currentKm = askKm ? null : currentKm;
        state.transactions.put(transactionId, transaction);

        JsonObject answer = new JsonObject();
        answer.addProperty("transactionId", transactionId);
        answer.addProperty("askKm", askKm);
        answer.addProperty("lastKm", driver.lastKm);
        answer.addProperty("showPix", billing.showPix);
        JsonArray options = new JsonArray();
        billing.options.forEach(options::add);
        answer.add("options", options);
        StringBuilder html = new StringBuilder("<html><body><h3>Minha conta</h3>")
                .append("<p>Motorista: ").append(driver.driver.prefix).append(" - ").append(driver.driver.name).append("</p>");
        if (billing.askKm) {
            html.append("<p>Km anterior: ").append(driver.lastKm);
            if (transaction.currentKm != null) {
                html.append(" &ndash; Km atual: ").append(transaction.currentKm);
            }
            html.append("</p>");
        }
        html.append("<p>Situa&ccedil;&atilde;o: ").append(server.paid ? "em dia" : "pagamento em aberto").append("</p></body></html>");
        answer.addProperty("html", html.toString());
        reply(header, "PaymentOptionsMessage", answer);
        return ok();
    }

    /**
     * Billing: a Pix payment answers the key to pay with (no payment is made); a card payment is
     * refused unless a test set {@link ReplacementServer#paid}.
     */
    private JsonObject onPayment(ServerState.DriverState driver, JsonObject header, JsonObject body) {
        ServerData.Billing billing = data.billing(driver.driver.company);
        Long transactionId = body.has("transactionId") && !body.get("transactionId").isJsonNull()
                ? body.get("transactionId").getAsLong() : null;
        ServerState.Transaction transaction = transactionId == null ? null : state.transactions.get(transactionId);
        String option = str(body, "option");
        JsonObject answer = new JsonObject();
        answer.addProperty("transactionId", transactionId);
        if (billing == null || transaction == null || transaction.driver != driver) {
            answer.addProperty("success", false);
            answer.addProperty("message", "Transação não encontrada.");
        } else if (option == null || !billing.options.contains(option)) {
            answer.addProperty("success", false);
            answer.addProperty("message", "Opção de pagamento inválida.");
        } else if (bool(body, "pix")) {
            answer.addProperty("success", false);
            if (billing.showPix) {
                answer.addProperty("pixKey", URLEncoder.encode(billing.pixKey, StandardCharsets.UTF_8));
                answer.addProperty("message", "Pague " + option + " por Pix com a chave abaixo. A central confirma o pagamento ao recebê-lo.");
            } else {
                answer.addProperty("message", "Pix não disponível.");
            }
        } else if (server.paid) {
            state.transactions.remove(transactionId);
            if (transaction.currentKm != null) {
                driver.lastKm = transaction.currentKm;
            }
            answer.addProperty("success", true);
            answer.addProperty("message", "Pagamento aprovado: " + option + ".");
        } else {
            answer.addProperty("success", false);
            answer.addProperty("message", "Pagamento não autorizado pela operadora do cartão.");
        }
        reply(header, "PaymentMessage", answer);
        return ok();
    }

    // ---- helpers ----

    /** Keeps the ride (status "Aceita") and sends it to the driver as a JobMessage. */
    ServerState.Ride assignRide(ServerState.DriverState driver, JsonObject job) {
        String qru = str(job, "qru");
        if (qru == null || qru.isEmpty()) {
            qru = String.valueOf(state.nextId());
            job.addProperty("qru", qru);
        }
        List<JsonObject> passengers = passengers(job);
        JsonArray array = new JsonArray();
        for (int i = 0; i < passengers.size(); i++) {
            if (str(passengers.get(i), "passengerId") == null) {
                passengers.get(i).addProperty("passengerId", String.valueOf(i + 1));
            }
            array.add(passengers.get(i));
        }
        job.add("passengers", array);
        // The app reads every ride's minimum price with discount as a number (JobService): 0 when none is given.
        if (!job.has("minPriceWithDiscount")) {
            job.addProperty("minPriceWithDiscount", 0);
        }
        // The price dialog reads the fixed discount as a number before the percent one: "0" when none.
        if (!job.has("discountValue")) {
            job.addProperty("discountValue", "0");
        }
        ServerState.Ride ride = new ServerState.Ride();
        ride.qru = qru;
        ride.company = driver.driver.company;
        ride.prefix = driver.driver.prefix;
        ride.status = "Aceita";
        ride.job = job;
        state.rides.put(qru, ride);
        send(driver, "JobMessage", job);
        return ride;
    }

    /** The offers a driver of the company sees: qru, title, origin and destination (of the first passenger). */
    private List<JsonObject> pendenciesOf(String companyId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject job : state.pendencies.values()) {
            String company = str(job, "company");
            if (company == null || company.equals(companyId)) {
                List<JsonObject> passengers = passengers(job);
                JsonObject first = passengers.isEmpty() ? new JsonObject() : passengers.get(0);
                JsonObject pendency = new JsonObject();
                pendency.addProperty("qru", str(job, "qru"));
                pendency.addProperty("title", str(job, "title"));
                for (String key : new String[]{"addressOrigin", "addressDestination"}) {
                    pendency.addProperty(key, job.has(key) ? str(job, key) : str(first, key));
                }
                list.add(pendency);
            }
        }
        return list;
    }

    private JsonObject pendenciesBody(String companyId) {
        JsonArray array = new JsonArray();
        pendenciesOf(companyId).forEach(array::add);
        JsonObject body = new JsonObject();
        body.add("pendencies", array);
        return body;
    }

    /** Sends the current pendency list to every logged-in driver of the company (null = all). */
    void pushPendencies(String companyId) {
        for (ServerState.DriverState driver : state.loggedIn()) {
            if (companyId == null || companyId.equals(driver.driver.company)) {
                send(driver, "PendenciesMessage", pendenciesBody(driver.driver.company));
            }
        }
    }

    /** The queues of the company's PAs: name, cars (prefixes) and a colour code per car's status. */
    private JsonObject carQueueBody(String companyId) {
        JsonArray queues = new JsonArray();
        for (Map.Entry<String, List<String>> entry : state.carQueues(companyId).entrySet()) {
            JsonObject queue = new JsonObject();
            queue.addProperty("name", entry.getKey());
            JsonArray cars = new JsonArray();
            JsonArray colors = new JsonArray();
            for (String prefix : entry.getValue()) {
                cars.add(prefix);
                colors.add(colorCode(state.driver(companyId, prefix).status));
            }
            queue.add("cars", cars);
            queue.add("colors", colors);
            queues.add(queue);
        }
        JsonObject body = new JsonObject();
        body.add("queues", queues);
        return body;
    }

    /** Colour codes of the queue screen: 4 green (free, at a PA), 2 blue (on a ride), 7 orange (busy), 3 red. */
    private static String colorCode(String status) {
        if (status.equals(FREE) || status.startsWith(AT_PA)) {
            return "4";
        } else if (status.equals(RUNNING)) {
            return "2";
        } else if (status.equals("OCUPADO")) {
            return "7";
        }
        return "3";
    }

    private JsonObject paListBody(String companyId) {
        JsonArray list = new JsonArray();
        for (ServerData.PaArea area : data.areas(companyId)) {
            list.add(area.pa);
        }
        JsonObject body = new JsonObject();
        body.add("paList", list);
        return body;
    }

    static JsonObject statusBody(ServerState.DriverState driver) {
        JsonObject body = new JsonObject();
        body.addProperty("status", driver.status);
        body.addProperty("qru", driver.statusQru);
        return body;
    }

    /** Sets the driver's status; a driver who is no longer at a PA leaves the car queues. */
    void setStatus(ServerState.DriverState driver, String status, String qru) {
        driver.status = status;
        driver.statusQru = RUNNING.equals(status) ? qru : null;
        if (!status.startsWith(AT_PA)) {
            state.removeFromQueues(driver.driver.company, driver.driver.prefix);
        }
    }

    /** Queues a reply to the request's device, with messageOriginId = the request's messageId. */
    private void reply(JsonObject requestHeader, String type, JsonObject body) {
        String mobileId = str(requestHeader, "mobileId");
        state.push(mobileId, header(type, str(requestHeader, "company"), mobileId, str(requestHeader, "messageId")), body);
    }

    /** Queues a server-initiated message for the driver's device (dropped when he is logged out). */
    void send(ServerState.DriverState driver, String type, JsonObject body) {
        if (driver.mobileId != null) {
            state.push(driver.mobileId, header(type, driver.driver.company, driver.mobileId, null), body);
        }
    }

    JsonObject header(String type, String company, String mobileId, String originId) {
        JsonObject header = new JsonObject();
        header.addProperty("messageType", type);
        header.addProperty("source", "SERVER");
        header.addProperty("messageId", String.valueOf(state.nextId()));
        header.addProperty("date", System.currentTimeMillis());
        header.addProperty("mobileId", mobileId);
        header.addProperty("messageOriginId", originId == null ? "" : originId);
        header.addProperty("company", company);
        return header;
    }

    static List<JsonObject> passengers(JsonObject job) {
        List<JsonObject> list = new ArrayList<>();
        if (job.has("passengers") && job.get("passengers").isJsonArray()) {
            for (JsonElement passenger : job.getAsJsonArray("passengers")) {
                list.add(passenger.getAsJsonObject());
            }
        }
        list.sort((a, b) -> String.valueOf(str(a, "passengerId")).compareTo(String.valueOf(str(b, "passengerId"))));
        return list;
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
