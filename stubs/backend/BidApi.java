// Endpoint group BidApi of the backend stand-in (see Backend.java): auctions, bids by date and trustee,
// bid purposes (start/stop/comment/purchase), Auction Full list, row colours and bid updates.
// A seed bid's "date_offset" (days from today) becomes its "Auction_Date" at load.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.AuthApi.empty;
import static backend.AuthApi.str;

class BidApi {
    static void register(Backend b) {
        for (JsonElement e : b.table("bids")) {
            JsonObject bid = e.getAsJsonObject();
            if (bid.has("date_offset"))
                bid.addProperty("Auction_Date", LocalDate.now().plusDays(bid.remove("date_offset").getAsLong()).toString());
        }

        b.register("getauctionlist", r -> {
            JsonObject o = Backend.ok("Auctions");
            o.add("list", b.table("auctions").deepCopy());
            return o;
        });

        b.register("bidList", r -> {
            JsonArray list = new JsonArray();
            Set<String> trustees = new LinkedHashSet<>();
            for (JsonElement e : b.table("bids")) {
                JsonObject bid = e.getAsJsonObject();
                if (!matches(bid, "Auction_Date", r.param("date")) || !matches(bid, "Auction_ID", r.param("auction_type"))) continue;
                trustees.add(str(bid, "trustee"));
                if (!trustee(b, bid, r.param("trustee"))) continue;
                JsonObject row = bid.deepCopy();
                JsonObject auction = b.find("auctions", "ID", str(bid, "Auction_ID"));
                row.addProperty("auctionAddress", auction == null ? "" : str(auction, "address"));
                row.addProperty("trustee", trusteeName(b, str(bid, "trustee")));
                list.add(row);
            }
            JsonObject o = list.size() > 0 ? Backend.ok("Bids") : Backend.fail("No bids found");
            o.add("list", list);
            JsonArray t = new JsonArray();
            t.add(option("id", "", "All"));
            for (String id : trustees) t.add(option("id", trusteeName(b, id), trusteeName(b, id)));
            o.add("trustee", t);
            return o;
        });

        b.register("AuctionFull", r -> {
            JsonArray list = new JsonArray();
            Set<String> trustees = new LinkedHashSet<>(), places = new LinkedHashSet<>();
            for (JsonElement e : b.table("bids")) {
                JsonObject bid = e.getAsJsonObject();
                if (!matches(bid, "Auction_Date", r.param("date"))) continue;
                JsonObject auction = b.find("auctions", "ID", str(bid, "Auction_ID"));
                JsonObject row = bid.deepCopy();
                row.addProperty("PropId", str(bid, "ID"));
                row.addProperty("Apn", str(bid, "apn"));
                row.addProperty("Address", str(bid, "House_Address"));
                row.addProperty("Rent_bid", str(bid, "rentalbid"));
                row.addProperty("Trustee", trusteeName(b, str(bid, "trustee")));
                row.addProperty("Tsn", str(bid, "TS"));
                row.addProperty("Time", str(bid, "Auction_Time"));
                row.addProperty("Auction_place_time", auction == null ? "" : str(auction, "Auction_place_time"));
                trustees.add(str(row, "Trustee"));
                places.add(str(row, "Auction_place_time"));
                list.add(row);
            }
            if (list.size() == 0) return Backend.fail("No auctions found for " + r.param("date"));
            JsonObject o = Backend.ok("Auctions");
            o.add("list", list);
            JsonArray t = new JsonArray(), p = new JsonArray();
            t.add(option("name", "All", null));
            for (String n : trustees) t.add(option("name", n, null));
            p.add(option("Auction_place_time", "All", null));
            for (String n : places) p.add(option("Auction_place_time", n, null));
            o.add("trustee", t);
            o.add("auc_places", p);
            return o;
        });

        b.register("bidPurpose", r -> {
            String table = r.param("Table_Name");
            if (empty(table) || Arrays.asList("users", "payments", "devices").contains(table)) table = "bids";
            JsonObject bid = "fls_auctions".equals(table) ? b.find("fls_properties", "id", r.param("bid_id")) : b.find(table, "ID", r.param("bid_id"));
            if (bid == null) return Backend.fail("Bid not found");
            String purpose = String.valueOf(r.param("purpose")), now = LocalDateTime.now().withNano(0).toString().replace('T', ' ');
            switch (purpose) {
                case "start":
                    bid.addProperty("Bid_Start_Time", now);
                    bid.addProperty("propertyStatus", "2");
                    return Backend.ok("Bid start time recorded at " + now);
                case "stop":
                    bid.addProperty("Bid_Stop_Time", now);
                    bid.addProperty("propertyStatus", "3");
                    return Backend.ok("Bid stop time recorded at " + now);
                case "comment":
                    if (empty(r.param("comment"))) return Backend.fail("Please fill comment field first!");
                    bid.addProperty("Comments", r.param("comment"));
                    return Backend.ok("Comment saved");
                case "purchase":
                    boolean we = "on".equals(r.param("we_bought"));
                    String name = empty(r.param("Purchased_By")) ? "" : r.param("Purchased_By").trim();
                    if (!we && name.isEmpty()) return Backend.fail("Please fill purchaser name");
                    bid.addProperty("we_bought", we ? "on" : "off");
                    bid.addProperty("Purchased_By", we && name.isEmpty() ? "We bought" : name);
                    for (Backend.Upload u : r.files("image")) bid.addProperty("Purchased_ByPic", u.path());
                    return Backend.ok("Purchase recorded: " + str(bid, "Purchased_By"));
                default:
                    return Backend.fail("Unknown purpose");
            }
        });

        b.register("saveBidStatus", r -> {
            if (empty(r.param("propertyStatus"))) return Backend.fail("No bid status given");
            JsonArray items = JsonParser.parseString(String.valueOf(r.param("propertyStatus"))).getAsJsonArray();
            int saved = 0;
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject(), bid = b.find("bids", "ID", str(item, "prop_id"));
                if (bid == null || !Arrays.asList("4", "5", "6", "7").contains(str(item, "property_status"))) continue;
                bid.addProperty("propertyStatus", str(item, "property_status"));
                saved++;
            }
            return saved > 0 ? Backend.ok(saved + " bid status saved") : Backend.fail("No bid status saved");
        });

        b.register("updateBidManagement", r -> {
            JsonObject bid = b.find("bids", "ID", r.param("bid_id"));
            if (bid == null) return Backend.fail("Bid not found");
            for (Map.Entry<String, List<String>> p : r.params.entrySet()) {
                String key = p.getKey();
                if (key.equals("bid_id") || key.equals("ID")) continue;
                if (key.equals("soldprice")) {
                    if (!p.getValue().get(0).trim().matches("\\d+(\\.\\d*)?")) return Backend.fail("Please enter a valid sold price");
                    bid.addProperty("Sold_Price", String.format(Locale.ROOT, "%.2f", Double.parseDouble(p.getValue().get(0))));
                    continue;
                }
                if (key.equals("address")) key = "House_Address";
                if (key.equals("Status")) key = "status";
                bid.addProperty(key, p.getValue().get(0));
            }
            return Backend.ok("Bid updated");
        });
    }

    static boolean matches(JsonObject o, String key, String wanted) {
        return empty(wanted) || str(o, key).equals(wanted);
    }

    /** A bid row's "trustee" holds the trustee's name, and the app filters rows by the picked option's id, so
     *  trustee options carry the name as id too; a request's trustee filter takes the trustee's id or name. */
    static boolean trustee(Backend b, JsonObject bid, String wanted) {
        return matches(bid, "trustee", wanted) || trusteeName(b, str(bid, "trustee")).equals(wanted);
    }

    static String trusteeName(Backend b, String id) {
        JsonObject t = b.find("trustees", "id", id);
        return t == null ? id : str(t, "name");
    }

    static JsonObject option(String key, String value, String name) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        if (name != null) o.addProperty("name", name);
        return o;
    }
}
