// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: the dispatcher calls (what the company's dispatch desk does).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import static server.Json.error;
import static server.Json.integer;
import static server.Json.obj;
import static server.Json.ok;
import static server.Json.str;

/**
 * POST /dispatch/job, /dispatch/jobUpdate, /dispatch/pendency and /dispatch/message: rides sent to a
 * driver, changes to them, rides offered as pendencies and any message for a driver's device. Each
 * answers {"success":true,...} or {"success":false,"errorMessage":...}.
 */
final class Dispatcher {

    private final Middleware middleware;
    private final ServerState state;

    Dispatcher(Middleware middleware, ServerState state) {
        this.middleware = middleware;
        this.state = state;
    }

    /** POST /dispatch/job: {prefix, [company], JobMessage body fields} -> a JobMessage to the driver. */
    JsonObject dispatchJob(JsonObject request) {
        synchronized (state) {
            ServerState.DriverState driver = dispatchDriver(request);
            if (driver == null || driver.mobileId == null) {
                return error(driver == null ? "Motorista desconhecido." : "Motorista não está logado.");
            }
            JsonObject job = request.deepCopy();
            job.remove("prefix");
            job.remove("company");
            ServerState.Ride ride = middleware.assignRide(driver, job);
            JsonObject answer = ok();
            answer.addProperty("qru", ride.qru);
            return answer;
        }
    }

    /**
     * POST /dispatch/jobUpdate: {qru, JobUpdateMessage body fields} -> the ride changes (status,
     * destination of the first passenger, added or removed passenger) and a JobUpdateMessage goes to
     * its driver.
     */
    JsonObject dispatchJobUpdate(JsonObject request) {
        synchronized (state) {
            String qru = str(request, "qru");
            ServerState.Ride ride = qru == null ? null : state.rides.get(qru);
            if (ride == null) {
                return error("Corrida " + qru + " não encontrada.");
            }
            ServerState.DriverState driver = state.driver(ride.company, ride.prefix);
            List<JsonObject> passengers = Middleware.passengers(ride.job);
            String status = str(request, "status");
            if (status != null && !status.isEmpty()) {
                ride.status = status;
            }
            if (request.has("addressDestination") && !passengers.isEmpty()) {
                for (String key : new String[]{"addressDestination", "latitudeDestination", "longitudeDestination"}) {
                    if (request.has(key)) {
                        passengers.get(0).add(key, request.get(key));
                    }
                }
            }
            Integer remove = integer(request, "removePassenger");
            if (remove != null) {
                if (remove < 1 || remove > passengers.size()) {
                    return error("Passageiro " + remove + " não existe.");
                }
                passengers.remove(remove - 1);
            }
            JsonObject add = obj(request, "addPassenger");
            if (add.size() > 0) {
                int last = 0;
                for (JsonObject passenger : passengers) {
                    last = Math.max(last, Objects.requireNonNullElse(integer(passenger, "passengerId"), 0));
                }
                add.addProperty("passengerId", String.valueOf(last + 1));
                passengers.add(add);
            }
            JsonArray array = new JsonArray();
            passengers.forEach(array::add);
            ride.job.add("passengers", array);

            middleware.send(driver, "JobUpdateMessage", request);
            if ("Cancelada".equals(status) && qru.equals(driver.statusQru)) {
                middleware.setStatus(driver, Middleware.FREE, null);
                middleware.send(driver, "StatusMessage", Middleware.statusBody(driver));
            }
            return ok();
        }
    }

    /** POST /dispatch/pendency: a job body ([company] = offered to that company's drivers only). */
    JsonObject dispatchPendency(JsonObject job) {
        synchronized (state) {
            String qru = str(job, "qru");
            if (qru == null || qru.isEmpty()) {
                qru = String.valueOf(state.nextId());
                job.addProperty("qru", qru);
            }
            state.pendencies.put(qru, job);
            middleware.pushPendencies(str(job, "company"));
            JsonObject answer = ok();
            answer.addProperty("qru", qru);
            return answer;
        }
    }

    /**
     * POST /dispatch/message: {prefix, [company], header, body} -> any message queued for the driver;
     * {prefix or token, data} -> the data map queued as given (e.g. login details, which carry no
     * header, for a device that has only its push token).
     */
    JsonObject dispatchMessage(JsonObject request) {
        synchronized (state) {
            if (request.has("data")) {
                JsonObject data = new JsonObject();
                obj(request, "data").entrySet().forEach(e -> data.addProperty(e.getKey(),
                        e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
                String token = str(request, "token");
                ServerState.DriverState driver = token == null ? dispatchDriver(request) : null;
                if (token != null) {
                    state.pushToToken(token, data);
                } else if (driver != null && driver.mobileId != null) {
                    state.pushData(driver.mobileId, data);
                } else {
                    return error(driver == null ? "Destino desconhecido." : "Motorista não está logado.");
                }
                return ok();
            }
            ServerState.DriverState driver = dispatchDriver(request);
            JsonObject given = obj(request, "header");
            String type = str(given, "messageType");
            if (driver == null || driver.mobileId == null || type == null) {
                return error(driver == null ? "Motorista desconhecido." : type == null ? "messageType ausente." : "Motorista não está logado.");
            }
            JsonObject header = middleware.header(type, driver.driver.company, driver.mobileId, null);
            given.entrySet().forEach(e -> header.add(e.getKey(), e.getValue()));
            state.push(driver.mobileId, header, obj(request, "body"));
            return ok();
        }
    }

    private ServerState.DriverState dispatchDriver(JsonObject request) {
        String prefix = str(request, "prefix");
        String company = str(request, "company");
        return company == null ? state.driverByPrefix(prefix) : state.driver(company, prefix);
    }
}
