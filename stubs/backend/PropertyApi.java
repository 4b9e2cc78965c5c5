// Endpoint group PropertyApi of the backend stand-in (see Backend.java): a user's properties, their details,
// information pages, financial edit, utilities and lock boxes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.AuthApi.empty;
import static backend.AuthApi.str;

class PropertyApi {
    static final int PAGE = 10;
    static final String NA = "Not Available";
    static final String[][] PAGES = {
            {"getPropertyStatusInfo", "Status:status_name", "Purchase Date:purchase_date", "List Price:list_price", "List Date:list_date"},
            {"getPropertyFinancialInfo", "Purchase Price:price_purchase", "Sale Price:price_sale", "Hard Cost:hard_costs", "Concession:concession",
                    "Back Taxes:back_taxes", "Liens/NP Fees:leins_or_np_fees", "Sales Commission:real_estate_commission", "Estimate Profit:estProfit"},
            {"getPropertyConstructionInfo", "Contractor:contractor", "Start Date:construction_start", "Progress:construction_progress", "Hard Cost:hard_costs"},
            {"getPropertyEscrowInfo", "Title Company:escrow_company", "Escrow Officer:escrow_officer", "Escrow No:escrow_no", "Closing Date:closing_date"},
            {"getPropertyOccupancyInfo", "Occupancy:occupancy", "Square Feet:square_feet", "Bedrooms:bedrooms", "Bathrooms:bathrooms",
                    "Lot Size:lot_size", "Year Built:year_built"}};
    static final String[][] UTILITIES = {{"Electric", "Provider:electric_provider", "Account No:electric_account"},
            {"Water", "Provider:water_provider", "Account No:water_account"}, {"Lock Box", "Lock Box No:lock_box_no"}};

    static void register(Backend b) {
        b.register("getuserproperties", r -> {
            String me = r.userId(), status = r.param("status_filter"), q = r.param("property_address_filter");
            int page = Math.max(1, Integer.parseInt(r.param("page") == null ? "1" : r.param("page")));
            List<JsonObject> mine = new ArrayList<>(), hits = new ArrayList<>();
            for (JsonElement e : b.table("properties")) {
                JsonObject p = e.getAsJsonObject();
                if (me == null || !me.equals(str(p, "user_id")) && !me.equals(str(p, "assigned_user_id"))) continue;
                mine.add(p);
                String where = str(p, "property_location_address") + " " + str(p, "property_location_city") + " " + str(p, "property_location_zip");
                if ((status == null || status.equals(str(p, "status_id"))) && (q == null || where.toLowerCase().contains(q.toLowerCase().trim())))
                    hits.add(p);
            }
            if (mine.isEmpty()) return Backend.fail("You have no properties yet");
            hits.sort((x, y) -> Integer.parseInt(str(y, "property_id")) - Integer.parseInt(str(x, "property_id")));
            JsonArray info = new JsonArray();
            for (int i = (page - 1) * PAGE; i < Math.min(hits.size(), page * PAGE); i++) info.add(row(b, hits.get(i)));
            if (info.size() == 0 && page > 1) return Backend.fail("No more properties");
            JsonObject o = Backend.ok("");
            o.add("info", info);
            o.add("filter_status", b.table("property_statuses").deepCopy());
            return o;
        });

        b.register("addProperty", r -> {
            if (empty(r.param("property_location_address"))) return Backend.fail("Please enter the property address");
            JsonObject st = b.find("property_statuses", "id", r.param("status_id"));
            if (st == null) return Backend.fail("Please choose a valid status");
            JsonObject p = new JsonObject();
            for (String k : r.params.keySet()) p.addProperty(k, r.param(k).trim());
            p.addProperty("property_id", String.valueOf(b.nextId("properties")));
            p.addProperty("user_id", r.userId());
            p.addProperty("assigned_user_id", "");
            p.addProperty("status_name", str(st, "name"));
            String lat = "", lng = "";
            for (String k : new String[]{"property_location_zip", "property_location_city"})
                for (JsonElement e : b.table("properties")) {
                    JsonObject s = e.getAsJsonObject();
                    if (lat.isEmpty() && !empty(str(p, k)) && str(s, k).equalsIgnoreCase(str(p, k))) { lat = str(s, "lat"); lng = str(s, "lng"); }
                }
            p.addProperty("lat", lat);
            p.addProperty("lng", lng);
            b.table("properties").add(p);
            return Backend.ok("Property added");
        });

        b.register("property_details", r -> {
            JsonObject p = b.find("properties", "property_id", r.seg(0));
            if (p == null) return Backend.fail("Property not found");
            JsonObject o = Backend.ok("");
            o.add("info", row(b, p));
            return o;
        });

        for (String[] page : PAGES)
            b.register(page[0], r -> {
                JsonObject p = b.find("properties", "property_id", r.seg(0));
                if (p == null) return Backend.fail("Property not found");
                JsonObject v = view(p);
                JsonArray t = new JsonArray(), val = new JsonArray();
                for (int i = 1; i < page.length; i++) {
                    String[] f = page[i].split(":");
                    t.add(f[0]);
                    val.add(empty(str(v, f[1])) ? NA : str(v, f[1]));
                }
                return pageOf(t, val);
            });

        b.register("getPropertyFilesInfo", r -> {
            if (b.find("properties", "property_id", r.seg(0)) == null) return Backend.fail("Property not found");
            JsonArray t = new JsonArray(), val = new JsonArray();
            for (JsonElement e : b.table("property_files")) {
                JsonObject f = e.getAsJsonObject();
                if (!str(f, "property_id").equals(r.seg(0))) continue;
                t.add(str(f, "title"));
                val.add(base(b) + "pdf/property_files/" + str(f, "file_id") + ".pdf");
            }
            return pageOf(t, val);
        });

        b.register("editFinancialInfo", r -> {
            JsonObject p = b.find("properties", "property_id", r.param("property_id"));
            if (p == null) return Backend.fail("Property not found");
            String[] keys = {"price_sale", "hard_costs", "concession"};
            if ("Save".equals(r.param("purpose"))) {
                for (String k : keys)
                    if (r.param(k) == null || !r.param(k).trim().matches("\\d+(\\.\\d+)?")) return Backend.fail("Please provide numeric values");
                for (String k : keys) p.addProperty(k, r.param(k).trim());
            }
            JsonObject info = new JsonObject();
            for (String k : keys) info.addProperty(k, str(p, k));
            JsonObject o = Backend.ok("Saved");
            o.add("info", info);
            return o;
        });

        b.register("getPropertyUtilityInfo", r -> {
            JsonObject p = b.find("properties", "property_id", r.seg(0));
            if (p == null) return Backend.fail("Property not found");
            JsonArray titles = new JsonArray();
            JsonObject v = new JsonObject();
            for (String[] u : UTILITIES) {
                JsonObject t = new JsonObject();
                JsonArray sub = new JsonArray(), key = new JsonArray();
                for (int i = 1; i < u.length; i++) {
                    String[] f = u[i].split(":");
                    sub.add(f[0]);
                    key.add(f[1]);
                    v.addProperty(f[1], empty(str(p, f[1])) ? NA : str(p, f[1]));
                }
                t.addProperty("Title", u[0]);
                t.add("subTitle", sub);
                t.add("key", key);
                titles.add(t);
            }
            JsonObject box = lockbox(b, null, str(p, "property_id"));
            v.addProperty("lock_box_no", box == null ? NA : str(box, "serialnum"));
            JsonObject o = Backend.ok("");
            o.add("titles", titles);
            JsonArray values = new JsonArray();
            values.add(v);
            o.add("values", values);
            return o;
        });

        b.register("lockboxassignedtouser", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : b.table("lockboxes")) {
                JsonObject l = e.getAsJsonObject();
                if (!str(l, "user_id").equals(r.userId()) || !empty(str(l, "property_id"))) continue;
                JsonObject o = new JsonObject();
                o.addProperty("serialnum", str(l, "serialnum"));
                o.addProperty("rently_tracker_lockboxserial", str(l, "rently_tracker_lockboxserial"));
                out.add(o);
            }
            JsonObject o = Backend.ok("");
            o.add("lockboxes", out);
            return o;
        });

        b.register("updatelockbox", r -> {
            String pid = r.param("property_id");
            if (b.find("properties", "property_id", pid) == null) return Backend.fail("Property not found");
            JsonObject box = lockbox(b, r.param("serialnum"), null);
            if (box == null || !str(box, "user_id").equals(r.userId()) || !empty(str(box, "property_id")))
                return Backend.fail("This lock box is not available");
            JsonObject old = lockbox(b, null, pid);
            if (old != null) old.addProperty("property_id", "");
            box.addProperty("property_id", pid);
            return Backend.ok("Lock box " + str(box, "serialnum") + " assigned");
        });

        b.register("removelockbox", r -> {
            JsonObject box = lockbox(b, null, r.param("property_id"));
            if (box == null || !str(box, "serialnum").equals(r.param("existing_lockbox"))) return Backend.fail("No such lock box on this property");
            box.addProperty("property_id", "");
            return Backend.ok("Lock box " + str(box, "serialnum") + " removed");
        });
    }

    static JsonObject view(JsonObject p) {
        JsonObject v = p.deepCopy();
        double profit = 0;
        for (String k : new String[]{"price_sale", "price_purchase", "hard_costs", "concession", "back_taxes", "leins_or_np_fees"}) {
            double x = str(p, k).matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(str(p, k)) : 0;
            profit += k.equals("price_sale") ? x : -x;
        }
        v.addProperty("estProfit", empty(str(p, "price_sale")) || str(p, "price_sale").equals("0") ? "" : String.format("%.0f", profit));
        return v;
    }

    static JsonObject row(Backend b, JsonObject p) {
        JsonObject v = view(p), o = new JsonObject();
        for (String k : new String[]{"property_id", "property_location_address", "status_name", "estProfit", "hard_costs"}) o.addProperty(k, str(v, k));
        o.addProperty("az", str(p, "list_price"));
        o.addProperty("ac", str(p, "list_date"));
        List<JsonObject> pictures = InspectionApi.pictures(b, false, str(p, "property_id"), null);
        o.addProperty("propertyImage", base(b) + (pictures.isEmpty() ? "uploads/property.png" : str(pictures.get(pictures.size() - 1), "path")));
        return o;
    }

    static JsonObject pageOf(JsonArray t, JsonArray val) {
        JsonObject o = Backend.ok("");
        o.add("Title", t);
        o.add("Value", val);
        return o;
    }

    static JsonObject lockbox(Backend b, String serial, String propertyId) {
        for (JsonElement e : b.table("lockboxes")) {
            JsonObject l = e.getAsJsonObject();
            if (serial != null ? serial.equals(str(l, "serialnum")) : propertyId != null && propertyId.equals(str(l, "property_id"))) return l;
        }
        return null;
    }

    static String base(Backend b) {
        return "http://" + b.server.getAddress().getHostString() + ":" + b.server.getAddress().getPort() + "/";
    }

}
