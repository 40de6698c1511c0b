// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: what the server keeps in memory while it runs.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sessions, push tokens and the messages waiting for each device, the drivers' status and position,
 * rides, pendencies, car queues, registrations and payment transactions. Every member is guarded by
 * this object's monitor (the handlers synchronize on it); a poll waits on it for new messages.
 * The public getters let tests read what the server kept.
 */
public final class ServerState {

    public static final String OUT_OF_SERVICE = "FORA DE SERVICO";

    /** Outbox key prefix of the data maps addressed to a push token instead of a device. */
    private static final String TOKEN_QUEUE = "token:";

    /** What the server knows of one driver. */
    static final class DriverState {
        final ServerData.Driver driver;
        String status = OUT_OF_SERVICE;
        String statusQru;
        /** Device of the driver's session, null when logged out. */
        String mobileId;
        Double latitude;
        Double longitude;
        long locationTime;
        Integer lastKm;
        final Map<String, String> profile = new LinkedHashMap<>();
        final List<String> messagesToBase = new ArrayList<>();

        DriverState(ServerData.Driver driver) {
            this.driver = driver;
        }
    }

    /** A ride sent to a driver. */
    static final class Ride {
        String qru;
        String company;
        String prefix;
        String status;
        JsonObject job;
        Double price;
        Double total;
        /** Body of the finish message the driver sent, null until then. */
        JsonObject finish;
    }

    /** A payment transaction opened by a PaymentOptionsMessage. */
    static final class Transaction {
        DriverState driver;
        Integer currentKm;
    }

    private final ServerData data;
    private final Map<String, DriverState> drivers = new HashMap<>();
    private final Map<String, DriverState> sessions = new HashMap<>();
    private final Map<String, String> mobileByToken = new HashMap<>();
    private final Map<String, Deque<JsonObject>> outbox = new HashMap<>();
    final Map<String, Ride> rides = new LinkedHashMap<>();
    /** Offered rides by qru; each job may carry "company" (null = every company). */
    final Map<String, JsonObject> pendencies = new LinkedHashMap<>();
    private final Map<String, Map<String, List<String>>> carQueues = new HashMap<>();
    final List<Map<String, String>> registrations = new ArrayList<>();
    final Map<Long, Transaction> transactions = new HashMap<>();
    /** Ids of the pushed messages the devices acknowledged (messageOriginId of each AcknowledgeMessage). */
    final List<String> acknowledged = new ArrayList<>();
    /** The drivers' answers to the base's texts: response by the id of the TextMessage answered. */
    final Map<String, String> textResponses = new LinkedHashMap<>();
    private long lastId = System.currentTimeMillis();

    ServerState(ServerData data) {
        this.data = data;
    }

    synchronized long nextId() {
        return ++lastId;
    }

    /** The state of a driver of the data files (created on first use), or null for an unknown one. */
    synchronized DriverState driver(String companyId, String prefix) {
        ServerData.Driver driver = data.driver(companyId, prefix);
        if (driver == null) {
            return null;
        }
        return drivers.computeIfAbsent(companyId + "/" + prefix, k -> new DriverState(driver));
    }

    /** The first driver (of any company) with the prefix. */
    synchronized DriverState driverByPrefix(String prefix) {
        for (ServerData.Driver driver : data.drivers) {
            if (driver.prefix.equals(prefix)) {
                return driver(driver.company, prefix);
            }
        }
        return null;
    }

    synchronized DriverState sessionDriver(String mobileId) {
        return sessions.get(mobileId);
    }

    synchronized List<DriverState> loggedIn() {
        List<DriverState> list = new ArrayList<>();
        for (DriverState driver : drivers.values()) {
            if (driver.mobileId != null) {
                list.add(driver);
            }
        }
        return list;
    }

    synchronized void login(DriverState driver, String mobileId) {
        if (driver.mobileId != null) {
            sessions.remove(driver.mobileId);
        }
        DriverState previous = sessions.put(mobileId, driver);
        if (previous != null && previous != driver) {
            previous.mobileId = null;
        }
        driver.mobileId = mobileId;
    }

    synchronized void logout(DriverState driver) {
        if (driver.mobileId != null) {
            sessions.remove(driver.mobileId);
            driver.mobileId = null;
        }
    }

    /** Maps the device's push token; messages queued for the device before stay queued for it. */
    synchronized void registerToken(String mobileId, String token) {
        mobileByToken.values().removeIf(mobileId::equals);
        mobileByToken.put(token, mobileId);
    }

    /** Queues a data map {"header": "<json>", "body": "<json>"} for the device and wakes its poll. */
    synchronized void push(String mobileId, JsonObject header, JsonObject body) {
        JsonObject data = new JsonObject();
        data.addProperty("header", header.toString());
        data.addProperty("body", body.toString());
        pushData(mobileId, data);
    }

    /** Queues a data map as given under an outbox key: a device's mobile id, or TOKEN_QUEUE + a push token. */
    synchronized void pushData(String key, JsonObject data) {
        outbox.computeIfAbsent(key, k -> new ArrayDeque<>()).add(data);
        notifyAll();
    }

    /** Queues a data map as given for a push token (a device that may not have registered yet). */
    synchronized void pushToToken(String token, JsonObject data) {
        pushData(TOKEN_QUEUE + token, data);
    }

    /** Waits up to waitMs for messages of the token (or its device) and takes them all. */
    synchronized JsonArray poll(String token, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMs;
        JsonArray array = new JsonArray();
        while (true) {
            for (String key : new String[]{TOKEN_QUEUE + token, mobileByToken.get(token)}) {
                Deque<JsonObject> queue = key == null ? null : outbox.get(key);
                while (queue != null && !queue.isEmpty()) {
                    array.add(queue.poll());
                }
            }
            if (array.size() > 0) {
                return array;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return array;
            }
            wait(left);
        }
    }

    /** The car queues of the company: one per PA, in the data file's order. */
    synchronized Map<String, List<String>> carQueues(String companyId) {
        return carQueues.computeIfAbsent(companyId, k -> {
            Map<String, List<String>> queues = new LinkedHashMap<>();
            for (ServerData.PaArea area : data.areas(companyId)) {
                queues.put(area.pa, new ArrayList<>());
            }
            return queues;
        });
    }

    synchronized void removeFromQueues(String companyId, String prefix) {
        for (List<String> cars : carQueues(companyId).values()) {
            cars.remove(prefix);
        }
    }

    /** Wakes any poll (used when the server stops). */
    synchronized void wakeAll() {
        notifyAll();
    }

    // ---- read by tests ----

    public synchronized String driverStatus(String companyId, String prefix) {
        DriverState driver = driver(companyId, prefix);
        return driver == null ? null : driver.status;
    }

    public synchronized boolean isLoggedIn(String companyId, String prefix) {
        DriverState driver = driver(companyId, prefix);
        return driver != null && driver.mobileId != null;
    }

    public synchronized Map<String, String> profileItems(String companyId, String prefix) {
        DriverState driver = driver(companyId, prefix);
        return driver == null ? null : new LinkedHashMap<>(driver.profile);
    }

    public synchronized List<String> messagesToBase(String companyId, String prefix) {
        DriverState driver = driver(companyId, prefix);
        return driver == null ? null : new ArrayList<>(driver.messagesToBase);
    }

    public synchronized String rideStatus(String qru) {
        Ride ride = rides.get(qru);
        return ride == null ? null : ride.status;
    }

    public synchronized String ridePrefix(String qru) {
        Ride ride = rides.get(qru);
        return ride == null ? null : ride.prefix;
    }

    public synchronized List<String> carQueue(String companyId, String pa) {
        List<String> cars = carQueues(companyId).get(pa);
        return cars == null ? null : new ArrayList<>(cars);
    }

    /** The fields of the ride's finish message as received (values as text), or null before it came. */
    public synchronized Map<String, String> rideFinish(String qru) {
        Ride ride = rides.get(qru);
        if (ride == null || ride.finish == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        ride.finish.entrySet().forEach(e -> fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        return fields;
    }

    public synchronized List<String> acknowledged() {
        return new ArrayList<>(acknowledged);
    }

    public synchronized Map<String, String> textResponses() {
        return new LinkedHashMap<>(textResponses);
    }

    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }
}
