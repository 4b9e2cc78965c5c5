// Endpoint group MapApi of the backend stand-in (see Backend.java): CRM property search, its picture upload (stored by
// InspectionApi's savePictureAPI), properties near a point for the map, and the map's place search.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.AuthApi.str;

class MapApi {
    static final double RADIUS_KM = 40;

    static void register(Backend b) {
        b.register("SearchPropertyCrm", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : matching(b, r.param("keyword"), false)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(p, "property_id"));
                o.addProperty("address", address(p));
                list.add(o);
            }
            return listed(list, "No properties match your search");
        });

        b.register("SavePictureCrm", b.handlers.get("savePictureAPI"));

        b.register("getPropertyList", r -> {
            double lat = Double.parseDouble(r.param("lat")), lng = Double.parseDouble(r.param("lng"));
            JsonArray list = new JsonArray();
            for (JsonObject p : matching(b, "", true)) {
                if (km(lat, lng, Double.parseDouble(str(p, "lat")), Double.parseDouble(str(p, "lng"))) > RADIUS_KM) continue;
                JsonObject o = new JsonObject();
                o.addProperty("ID", str(p, "property_id"));
                o.addProperty("Lat", str(p, "lat"));
                o.addProperty("Lng", str(p, "lng"));
                o.addProperty("Status", str(p, "status_id"));
                list.add(o);
            }
            return listed(list, "No properties found near this location");
        });

        b.register("searchPropertyMap", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : matching(b, r.param("keyword"), true)) {
                JsonObject o = new JsonObject();
                o.addProperty("address", address(p));
                o.addProperty("lat", str(p, "lat"));
                o.addProperty("lng", str(p, "lng"));
                o.addProperty("ID", str(p, "property_id"));
                list.add(o);
            }
            return listed(list, "No places match your search");
        });
    }

    static List<JsonObject> matching(Backend b, String keyword, boolean placed) {
        List<JsonObject> out = new ArrayList<>();
        if (keyword == null || (!placed && keyword.trim().isEmpty())) return out;
        for (JsonElement e : b.table("properties")) {
            JsonObject p = e.getAsJsonObject();
            if (placed && !(str(p, "lat").matches("-?\\d+(\\.\\d+)?") && str(p, "lng").matches("-?\\d+(\\.\\d+)?"))) continue;
            if (address(p).toLowerCase().contains(keyword.trim().toLowerCase())) out.add(p);
        }
        return out;
    }

    static JsonObject listed(JsonArray list, String none) {
        if (list.size() == 0) return Backend.fail(none);
        JsonObject o = Backend.ok("");
        o.add("list", list);
        return o;
    }

    static String address(JsonObject p) {
        return str(p, "property_location_address") + ", " + str(p, "property_location_city") + ", "
                + str(p, "property_location_state") + " " + str(p, "property_location_zip");
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

}
