// Endpoint group FlsApi of the backend stand-in (see Backend.java): the FLS bid list (counties and months, paged,
// favourites, search), purchase analyses of FLS properties, title notes and paid title info orders.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static backend.AuthApi.empty;
import static backend.AuthApi.str;

class FlsApi {
    static final String[] ROW = {"id", "House_Address", "auctionAddress", "street_view", "bed", "apn", "trustee", "OwnerName", "TS",
            "bath", "OB", "MB", "rentalbid", "status", "Auctioneer_Name"};
    static final String[] FIGURES = {"Sales_Price", "Construction", "Liens", "Taxes", "Profit_Goal", "Commission"};

    static void register(Backend b) {
        b.register("flsbidlivenew", r -> {
            if (r.user() == null) return Backend.fail("Please sign in again");
            List<String> counties = DriveApi.array(r, "countycode"), months = DriveApi.array(r, "monthyear");
            boolean fav = "1".equals(r.param("favorite"));
            String q = empty(r.param("search_filter")) ? null : r.param("search_filter").trim().toLowerCase(Locale.US);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : b.table("fls_properties")) {
                JsonObject p = e.getAsJsonObject();
                boolean favorite = DriveApi.mine(b, "fls_favorites", r.userId(), str(p, "id")) != null;
                if (!counties.contains(str(p, "county")) || !months.contains(DriveApi.month(p)) || fav && !favorite) continue;
                if (q != null && !(str(p, "House_Address") + "\n" + str(p, "apn") + "\n" + str(p, "trustee") + "\n" + str(p, "OwnerName")
                        + "\n" + str(p, "TS") + "\n" + str(p, "Auctioneer_Name")).toLowerCase(Locale.US).contains(q)) continue;
                JsonObject row = new JsonObject();
                for (String k : ROW) if (p.has(k)) row.add(k, p.get(k));
                row.addProperty("favorite", favorite ? "1" : "0");
                rows.add(row);
            }
            int page = Math.max(1, Integer.parseInt(empty(r.param("page")) ? "1" : r.param("page")));
            rows = rows.subList(Math.min(rows.size(), (page - 1) * DriveApi.PAGE), Math.min(rows.size(), page * DriveApi.PAGE));
            return rows.isEmpty() ? Backend.fail(page == 1 ? "No properties found" : "No more properties") : DriveApi.listed(rows, "data", "Bid list");
        });

        b.register("getpurchaseanalysis", r -> {
            JsonObject p = DriveApi.FLS.equals(r.param("Table_Name")) ? b.find("fls_properties", "id", r.param("ID")) : null;
            JsonObject a = b.find("purchase_analyses", "id", r.param("ID"));
            if (r.user() == null || p == null) {
                JsonObject o = Backend.fail(r.user() == null ? "Please sign in again" : "Property not found");
                o.add("data", new JsonArray());
                return o;
            }
            if (!"updatedetails".equals(r.param("Type"))) {
                JsonObject o = Backend.ok("Purchase analysis");
                JsonArray data = new JsonArray();
                if (a != null) data.add(a);
                o.add("data", data);
                return o;
            }
            double[] v = new double[FIGURES.length];
            for (int i = 0; i < v.length; i++) {
                String s = r.param(FIGURES[i]);
                try {
                    v[i] = empty(s) && i > 0 ? 0 : Double.parseDouble(s.trim());
                } catch (RuntimeException ex) {
                    return Backend.fail("Please enter a valid " + FIGURES[i].replace('_', ' ').toLowerCase(Locale.US));
                }
                if (v[i] < 0) return Backend.fail("The " + FIGURES[i].replace('_', ' ').toLowerCase(Locale.US) + " can not be negative");
            }
            if (a == null) {
                b.table("purchase_analyses").add(a = new JsonObject());
                a.addProperty("id", str(p, "id"));
            }
            for (int i = 0; i < v.length; i++) a.addProperty(FIGURES[i], r.param(FIGURES[i]) == null ? "" : r.param(FIGURES[i]).trim());
            long max = Math.round(v[0] - v[1] - v[2] - v[3] - v[4] - v[0] * v[5] / 100);
            p.addProperty("OB", String.valueOf(Math.round(v[0])));
            p.addProperty("MB", String.valueOf(max));
            JsonObject data = new JsonObject();
            data.addProperty("sales_price", str(p, "OB"));
            data.addProperty("max_bid", str(p, "MB"));
            data.addProperty("rental_bid", str(p, "rentalbid"));
            JsonObject o = Backend.ok("Purchase analysis saved");
            o.add("data", data);
            return o;
        });

        b.register("getTitleInfo", r -> {
            JsonObject u = r.user(), p = b.find("fls_properties", "id", r.param("id"));
            if (u == null) return Backend.fail("Please sign in again");
            if (p == null) return Backend.fail("Property not found");
            JsonObject n = b.find("title_notes", "id", str(p, "id"));
            JsonObject o = Backend.ok("Title info");
            o.addProperty("title_color_notes", n == null ? "" : str(n, "title_color_notes"));
            o.addProperty("title_color", n == null ? "" : str(n, "title_color"));
            DriveApi.stripe(o, u, n == null && DriveApi.mine(b, "title_orders", r.userId(), str(p, "id")) == null);
            return o;
        });

        b.register("orderTitleInfo", r -> {
            String id = r.param("property_id"), tok = r.param("token");
            if (r.user() == null) return Backend.fail("Please sign in again");
            if (b.find("fls_properties", "id", id) == null) return Backend.fail("Property not found");
            if (DriveApi.mine(b, "title_orders", r.userId(), id) != null) return Backend.fail("You have already ordered title info for this property");
            if (!empty(r.param("stripe_customer_id"))) return Backend.fail("Your saved card was declined, please pay with a new card");
            if (tok == null || !tok.startsWith("tok_")) return Backend.fail("Your card was declined");
            if (b.find("title_orders", "tok", tok) != null || b.find("drive_orders", "tok", tok) != null)
                return Backend.fail("This card token was already used");
            JsonObject o = DriveApi.record(r.userId(), "property_id", id);
            o.addProperty("order_id", String.valueOf(b.nextId("title_orders")));
            o.addProperty("tok", tok);
            o.addProperty("amount", "50.00");
            b.table("title_orders").add(o);
            return Backend.ok("Thank you, your title info is ordered. The title notes will show here once researched.");
        });
    }
}
