// Endpoint group DriveApi of the backend stand-in (see Backend.java): the auction drive list, the FLS drive lists
// (counties and months, paged, per-user favourites and completion, admin list of ordered drives), skip/complete,
// bid picture uploads, the FLS drive report and paid drive orders. A seed FLS property's "month_offset" becomes its
// "auction_date" (the first Tuesday of that month from now) at load; the table is also served as "fls_auctions",
// the app's name for it (profile sheets).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import static backend.AuthApi.empty;
import static backend.AuthApi.str;

class DriveApi {
    static final String STRIPE_KEY = "pk_test_prophawk_drive";
    static final String FLS = "fls_auctions";
    static final int PAGE = 20;

    static void register(Backend b) {
        b.db.add(FLS, b.table("fls_properties"));
        for (JsonElement e : b.table("fls_properties")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("month_offset")) p.addProperty("auction_date", YearMonth.now().plusMonths(p.remove("month_offset").getAsLong())
                    .atDay(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.TUESDAY)).toString());
        }
        b.register("getDriveList", r -> {
            JsonObject auction = b.find("auctions", "ID", r.param("auction_type"));
            if (auction == null || !str(auction, "Table_Name").equals(r.param("Table_Name")))
                return Backend.fail("Please choose an auction");
            String from = r.param("start_date"), to = r.param("end_date");
            boolean done = "completed".equals(r.param("completed"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : b.table("bids")) {
                JsonObject bid = e.getAsJsonObject();
                String date = str(bid, "Auction_Date"), status = str(bid, "Drive_Status");
                if (!str(bid, "Auction_ID").equals(str(auction, "ID")) || done == (status.isEmpty() || status.equals("current"))) continue;
                if (!empty(from) && date.compareTo(from) < 0 || !empty(to) && date.compareTo(to) > 0) continue;
                JsonObject row = new JsonObject();
                for (String k : new String[]{"ID", "House_Address", "Auction_Date", "Bidder_Lat", "Bidder_Long"})
                    row.addProperty(k, str(bid, k));
                row.addProperty("address", str(auction, "address"));
                row.addProperty("auction_date", str(bid, "Auction_Time"));
                row.addProperty("distance", miles(r, str(bid, "Bidder_Lat"), str(bid, "Bidder_Long")));
                rows.add(row);
            }
            if (rows.isEmpty()) return Backend.fail("No bids found for this auction and dates");
            return listed(nearest(r, rows), "list", "Bids");
        });

        b.register("auctionUpdate", r -> {
            String purpose = r.param("purpose"), id = r.param("ID");
            if (r.user() == null) return Backend.fail("Please sign in again");
            if (!"skip".equals(purpose) && !"complete".equals(purpose)) return Backend.fail("Unknown purpose");
            String status = purpose.equals("skip") ? "skipped" : "completed";
            if (FLS.equals(r.param("Table_Name"))) {
                if (b.find("fls_properties", "id", id) == null) return Backend.fail("Property not found");
                JsonObject u = mine(b, "fls_drive_updates", r.userId(), id);
                if (u == null) b.table("fls_drive_updates").add(u = record(r.userId(), "id", id));
                u.addProperty("Drive_Status", status);
            } else {
                JsonObject bid = b.find("bids", "ID", id);
                if (bid == null || !str(bid, "Table_Name").equals(r.param("Table_Name"))) return Backend.fail("Bid not found");
                bid.addProperty("Drive_Status", status);
            }
            return Backend.ok(status.equals("skipped") ? "Bid skipped" : "Bid marked as complete");
        });

        b.register("savePictureAuctionAPI", r -> {
            String table = r.param("Table_Name"), id = r.param("Property_ID");
            JsonObject target = InspectionApi.bid(b, id, table);
            if (r.user() == null) return Backend.fail("Please sign in again");
            if (target == null) return Backend.fail("Bid not found");
            int set = 0;
            for (JsonElement e : b.table("picture_dropdowns")) {
                String key = str(e.getAsJsonObject(), "key");
                if (empty(r.param(key))) continue;
                target.addProperty(key, r.param(key));
                set++;
            }
            if (r.uploads.isEmpty()) return set > 0 ? Backend.ok("Bid details saved") : Backend.fail("Please choose images for upload");
            for (Backend.Upload f : r.uploads) {
                JsonObject p = record(r.userId(), "bid_id", id);
                p.addProperty("id", String.valueOf(b.nextId("pictures")));
                p.addProperty("Table_Name", empty(table) ? "bids" : table);
                p.addProperty("path", f.path());
                p.addProperty("description", r.param("Description") == null ? "" : r.param("Description"));
                p.addProperty("category", r.param("category") == null ? "" : r.param("category"));
                p.addProperty("Latitude", r.param("Latitude"));
                p.addProperty("Longitude", r.param("Longitude"));
                b.table("pictures").add(p);
            }
            return Backend.ok(r.uploads.size() + (r.uploads.size() == 1 ? " picture uploaded" : " pictures uploaded"));
        });

        b.register("getflscounty", r -> {
            TreeSet<String> months = new TreeSet<>();
            for (JsonElement e : b.table("fls_properties")) months.add(month(e.getAsJsonObject()));
            JsonArray monthdate = new JsonArray();
            for (String m : months) {
                JsonObject o = new JsonObject();
                o.addProperty("Display", YearMonth.parse(m).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)));
                o.addProperty("Value", m);
                monthdate.add(o);
            }
            JsonObject o = Backend.ok("Counties");
            o.add("data", b.table("counties").deepCopy());
            o.add("monthdate", monthdate);
            return o;
        });

        b.register("getDriveListflsauctionsnew", r -> flsList(b, r, false));
        b.register("getadminDriveListflsauctions", r -> flsList(b, r, true));

        b.register("favoritefls", r -> {
            String id = r.param("id");
            if (r.user() == null) return Backend.fail("Please sign in again");
            if (b.find("fls_properties", "id", id) == null) return Backend.fail("Property not found");
            JsonObject f = mine(b, "fls_favorites", r.userId(), id);
            if ("add".equals(r.param("type"))) {
                if (f == null) b.table("fls_favorites").add(record(r.userId(), "id", id));
                return Backend.ok("Added to favorites");
            }
            b.table("fls_favorites").remove(f);
            return Backend.ok("Removed from favorites");
        });

        b.register("getDriveReportnew", r -> {
            JsonObject u = r.user();
            String id = r.param("id");
            if (u == null) return Backend.fail("Please sign in again");
            if (b.find("fls_properties", "id", id) == null) return Backend.fail("Property not found");
            boolean ordered = mine(b, "drive_orders", r.userId(), id) != null;
            JsonArray my = new JsonArray(), drive = new JsonArray();
            for (JsonObject p : pictures(b, id)) {
                if (str(p, "user_id").equals(r.userId())) my.add(p);
                else if (ordered && byAdmin(b, p)) drive.add(p);
            }
            JsonObject o = Backend.ok("Drive report");
            o.add("mypics", my);
            o.add("ordered_pics", drive);
            o.addProperty("desc", my.size() == 0 ? "You have not taken pictures of this property yet" : my.size() + " pictures taken by you");
            o.addProperty("desc_order_pics", !ordered ? "No drive ordered for this property"
                    : drive.size() == 0 ? "The pictures of your drive order will show here once taken" : drive.size() + " pictures from your drive order");
            stripe(o, u, !ordered);
            return o;
        });

        b.register("orderpicspayment", r -> {
            String id = r.param("property_id"), tok = r.param("token");
            if (r.user() == null) return Backend.fail("Please sign in again");
            if (b.find("fls_properties", "id", id) == null) return Backend.fail("Property not found");
            if (mine(b, "drive_orders", r.userId(), id) != null) return Backend.fail("You have already ordered a drive for this property");
            if (!empty(r.param("stripe_customer_id"))) return Backend.fail("Your saved card was declined, please pay with a new card");
            if (tok == null || !tok.startsWith("tok_")) return Backend.fail("Your card was declined");
            if (b.find("drive_orders", "tok", tok) != null) return Backend.fail("This card token was already used");
            JsonObject o = record(r.userId(), "property_id", id);
            o.addProperty("order_id", String.valueOf(b.nextId("drive_orders")));
            o.addProperty("tok", tok);
            o.addProperty("amount", "15.00");
            b.table("drive_orders").add(o);
            return Backend.ok("Thank you, your drive is ordered. Our experts will visit the property soon.");
        });
    }

    static Object flsList(Backend b, Backend.Request r, boolean admin) {
        JsonObject u = r.user();
        if (u == null) return Backend.fail("Please sign in again");
        if (admin && !"admin".equals(str(u, "type"))) return Backend.fail("Only admins can see the admin drive list");
        List<String> counties = array(r, "countycode"), months = array(r, "monthyear");
        boolean done = "completed".equals(r.param("completed")), fav = "1".equals(r.param("favorite"));
        String q = empty(r.param("search_filter")) ? null : r.param("search_filter").trim().toLowerCase(Locale.US);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : b.table("fls_properties")) {
            JsonObject p = e.getAsJsonObject();
            String id = str(p, "id");
            boolean favorite = mine(b, "fls_favorites", r.userId(), id) != null, ordered = false;
            for (JsonElement o : b.table("drive_orders"))
                if (str(o.getAsJsonObject(), "property_id").equals(id) && (admin || str(o.getAsJsonObject(), "user_id").equals(r.userId()))) ordered = true;
            if (!counties.contains(str(p, "county")) || !months.contains(month(p)) || fav && !favorite || admin && !ordered
                    || done != (mine(b, "fls_drive_updates", r.userId(), id) != null)) continue;
            if (q != null && !(str(p, "property_address") + "\n" + str(p, "apn") + "\n" + str(p, "OwnerName") + "\n" + str(p, "TS")
                    + "\n" + str(p, "trustee")).toLowerCase(Locale.US).contains(q)) continue;
            JsonObject row = new JsonObject();
            for (String k : new String[]{"id", "property_address", "lat", "lng"}) row.addProperty(k, str(p, k));
            row.addProperty("distance", miles(r, str(p, "lat"), str(p, "lng")));
            row.addProperty("favorite", favorite ? "1" : "0");
            if (ordered) {
                boolean taken = false;
                for (JsonObject pic : pictures(b, id)) taken |= byAdmin(b, pic);
                row.addProperty("drive_ordered", taken ? "1" : "0");
            }
            stripe(row, null, !admin && !ordered);
            rows.add(row);
        }
        int page = Math.max(1, Integer.parseInt(empty(r.param("page")) ? "1" : r.param("page")));
        rows = nearest(r, rows).subList(Math.min(rows.size(), (page - 1) * PAGE), Math.min(rows.size(), page * PAGE));
        JsonObject o = rows.isEmpty() ? Backend.fail(page == 1 ? "No properties found" : "No more properties") : listed(rows, "data", "Drive list");
        o.addProperty("stripe_customer_id", str(u, "stripe_customer_id"));
        o.addProperty("card_number", str(u, "card_number"));
        return o;
    }

    static List<JsonObject> nearest(Backend.Request r, List<JsonObject> rows) {
        if (!empty(r.param("ulat"))) rows.sort(Comparator.comparingDouble(o -> Double.parseDouble(str(o, "distance"))));
        return rows;
    }

    static JsonObject listed(List<JsonObject> rows, String key, String msg) {
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject o = Backend.ok(msg);
        o.add(key, list);
        return o;
    }

    static void stripe(JsonObject o, JsonObject user, boolean offer) {
        o.addProperty("Show_Stripe_Checkout", offer ? "Yes" : "No");
        o.addProperty("Stripe_key", STRIPE_KEY);
        if (user == null) return;
        o.addProperty("stripe_customer_id", str(user, "stripe_customer_id"));
        o.addProperty("card_number", str(user, "card_number"));
    }

    static List<JsonObject> pictures(Backend b, String id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.table("pictures")) {
            JsonObject p = e.getAsJsonObject();
            if (FLS.equals(str(p, "Table_Name")) && str(p, "bid_id").equals(id)) out.add(p);
        }
        return out;
    }

    static boolean byAdmin(Backend b, JsonObject picture) {
        JsonObject u = b.find("users", "user_id", str(picture, "user_id"));
        return u != null && "admin".equals(str(u, "type"));
    }

    static JsonObject mine(Backend b, String table, String user, String id) {
        for (JsonElement e : b.table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "user_id").equals(user) && (str(o, "id").equals(id) || str(o, "property_id").equals(id))) return o;
        }
        return null;
    }

    static JsonObject record(String user, String key, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user);
        o.addProperty(key, id);
        return o;
    }

    static List<String> array(Backend.Request r, String name) {
        List<String> out = new ArrayList<>();
        r.params.forEach((k, v) -> { if (k.startsWith(name + "[")) out.addAll(v); });
        return out;
    }

    static String month(JsonObject p) {
        return str(p, "auction_date").substring(0, 7);
    }

    static String miles(Backend.Request r, String lat, String lng) {
        if (empty(r.param("ulat")) || empty(r.param("ulng"))) return "--";
        double la1 = Math.toRadians(Double.parseDouble(r.param("ulat"))), la2 = Math.toRadians(Double.parseDouble(lat));
        double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(lng) - Double.parseDouble(r.param("ulng")));
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return String.format(Locale.US, "%.1f", 7917.5 * Math.asin(Math.sqrt(h)));
    }
}
