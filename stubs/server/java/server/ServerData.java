// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: the server's data files (stubs/server/data), read once at start.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Companies with their properties (companies/&lt;id&gt;.properties), drivers (drivers.json), PA areas
 * (pa-areas.json), addresses (addresses.json), place-search keys (place-search-keys.properties) and the
 * drivers' account settings (billing.json). Nothing here changes after loading.
 */
final class ServerData {

    /** A driver of a company: login user/password, authentication token/password and prefix. */
    static final class Driver {
        String company;
        String prefix;
        String name;
        String user;
        String password;
        String token;
        String tokenPassword;
        String features;
    }

    /** A point of a PA polygon, in the JSON shape of the app's LatLng. */
    static final class Point {
        double latitude;
        double longitude;
    }

    /** A taxi rank (PA): its name, direction and polygon. Each PA is also a car queue. */
    static final class PaArea {
        String company;
        String pa;
        String direction;
        List<Point> latLngList;

        /** Ray casting: true when the point lies inside the polygon. */
        boolean contains(double lat, double lng) {
            boolean inside = false;
            for (int i = 0, j = latLngList.size() - 1; i < latLngList.size(); j = i++) {
                Point a = latLngList.get(i);
                Point b = latLngList.get(j);
                if ((a.latitude > lat) != (b.latitude > lat)
                        && lng < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }

    /** An address of the address web service. */
    static final class Address {
        String street;
        String number;
        String neighbourhood;
        String city;
        String state;
        String postalCode;
        double lat;
        double lng;
        transient String placeId;
    }

    /** The drivers' account (billing) settings of a company. */
    static final class Billing {
        boolean askKm;
        int lastKm;
        boolean showPix;
        String pixKey;
        List<String> options;
    }

    private static final class DriversFile {
        List<Driver> drivers;
    }

    private static final class AreasFile {
        List<PaArea> areas;
    }

    private static final class AddressesFile {
        List<Address> addresses;
    }

    private static final class BillingFile {
        Map<String, Billing> companies;
    }

    private final Map<String, Properties> companies = new LinkedHashMap<>();
    final List<Driver> drivers;
    final List<PaArea> areas;
    final List<Address> addresses;
    private final Properties placeSearchKeys;
    private final Map<String, Billing> billing;

    private ServerData(File dir) throws IOException {
        File[] files = new File(dir, "companies").listFiles((d, name) -> name.endsWith(".properties"));
        if (files == null) {
            throw new IOException("sem pasta de empresas em " + dir.getAbsolutePath());
        }
        Arrays.sort(files);
        for (File file : files) {
            companies.put(file.getName().replace(".properties", ""), properties(file));
        }
        drivers = read(new File(dir, "drivers.json"), DriversFile.class).drivers;
        areas = read(new File(dir, "pa-areas.json"), AreasFile.class).areas;
        addresses = read(new File(dir, "addresses.json"), AddressesFile.class).addresses;
        for (int i = 0; i < addresses.size(); i++) {
            addresses.get(i).placeId = "addr-" + (i + 1);
        }
        placeSearchKeys = properties(new File(dir, "place-search-keys.properties"));
        billing = read(new File(dir, "billing.json"), BillingFile.class).companies;
    }

    static ServerData load(File dir) throws IOException {
        return new ServerData(dir);
    }

    /** A copy of the company's properties, or null for an unknown company. */
    Properties company(String companyId) {
        Properties properties = companyId == null ? null : companies.get(companyId);
        if (properties == null) {
            return null;
        }
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    Driver driver(String companyId, String prefix) {
        for (Driver driver : drivers) {
            if (driver.company.equals(companyId) && driver.prefix.equals(prefix)) {
                return driver;
            }
        }
        return null;
    }

    Driver driverByUser(String companyId, String user) {
        for (Driver driver : drivers) {
            if (driver.company.equals(companyId) && driver.user.equals(user)) {
                return driver;
            }
        }
        return null;
    }

    Driver driverByToken(String companyId, String token) {
        for (Driver driver : drivers) {
            if (driver.company.equals(companyId) && driver.token.equals(token)) {
                return driver;
            }
        }
        return null;
    }

    List<PaArea> areas(String companyId) {
        List<PaArea> list = new ArrayList<>();
        for (PaArea area : areas) {
            if (area.company.equals(companyId)) {
                list.add(area);
            }
        }
        return list;
    }

    /** The first PA area of the company that contains the point, or null. */
    PaArea areaAt(String companyId, double lat, double lng) {
        for (PaArea area : areas(companyId)) {
            if (area.contains(lat, lng)) {
                return area;
            }
        }
        return null;
    }

    String placeSearchKey(String companyId) {
        return companyId == null ? null : placeSearchKeys.getProperty(companyId);
    }

    Billing billing(String companyId) {
        return companyId == null ? null : billing.get(companyId);
    }

    /** JSON copy of the PA area in the wire shape {pa, direction, latLngList}. */
    static JsonObject toJson(PaArea area) {
        JsonObject json = new Gson().toJsonTree(area).getAsJsonObject();
        json.remove("company");
        return json;
    }

    private static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static <T> T read(File file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
