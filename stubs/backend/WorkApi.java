// Endpoint group WorkApi of the backend stand-in (see Backend.java): check transfer, timecards with their
// location track, bid management list and edit form.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.Set;

import static backend.AuthApi.str;

class WorkApi {
    static void register(Backend b) {
        b.register("checkTransfer", r -> {
            JsonObject o = Backend.ok("");
            o.add("clist", b.table("companies").deepCopy());
            o.add("blist", b.table("check_from").deepCopy());
            return o;
        });

        b.register("saveCheck", r -> {
            if (b.find("companies", "id", r.param("Company_ID")) == null) return Backend.fail("Please choose a company");
            if (b.find("check_from", "id", r.param("Bidder_ID")) == null) return Backend.fail("Please choose who the check is from");
            try {
                LocalDate.parse(String.valueOf(r.param("Check_Date")));
                if (Double.parseDouble(r.param("Check_Amount")) <= 0) return Backend.fail("Please enter an amount above zero");
            } catch (DateTimeParseException | NumberFormatException | NullPointerException e) {
                return Backend.fail("Please enter a valid date and amount");
            }
            if (r.files("image").isEmpty()) return Backend.fail("Please attach the check image");
            JsonObject c = new JsonObject();
            c.addProperty("Check_ID", String.valueOf(b.nextId("checks")));
            for (String k : new String[]{"Company_ID", "Bidder_ID", "From_Bidder_ID", "Check_Date", "Check_Amount", "Process_Type", "Transcation_Type"})
                c.addProperty(k, r.param(k));
            c.addProperty("user_id", r.userId());
            c.addProperty("image", r.files("image").get(0).path());
            b.table("checks").add(c);
            return Backend.ok("Check transferred successfully");
        });

        b.register("timecardWorkCategory", r -> {
            JsonObject o = Backend.ok("");
            o.addProperty("interval", b.db.get("timecard_interval").getAsInt());
            o.add("list", b.table("work_categories").deepCopy());
            JsonObject last = null;
            for (JsonElement e : b.table("timecards"))
                if (str(e.getAsJsonObject(), "user_id").equals(r.userId())) last = e.getAsJsonObject();
            o.addProperty("clock_out", last != null && last.has("Clock_Out_Time"));
            if (last != null) o.addProperty("Timecard_ID", str(last, "Timecard_ID"));
            return o;
        });

        b.register("searchProperty", r -> {
            String q = r.param("keyword") == null ? "" : r.param("keyword").trim().toLowerCase();
            JsonArray list = new JsonArray();
            for (JsonElement e : b.table("properties")) {
                JsonObject p = e.getAsJsonObject();
                String me = r.userId(), address = str(p, "property_location_address") + ", " + str(p, "property_location_city");
                if (me == null || !me.equals(str(p, "user_id")) && !me.equals(str(p, "assigned_user_id"))
                        || !address.toLowerCase().contains(q)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", str(p, "property_id"));
                item.addProperty("address", address);
                list.add(item);
            }
            if (list.size() == 0) return Backend.fail("No property matches this address");
            JsonObject o = Backend.ok("");
            o.add("list", list);
            return o;
        });

        b.register("saveTimeCard", r -> {
            String purpose = String.valueOf(r.param("purpose"));
            if (purpose.equals("start")) {
                if (b.find("properties", "property_id", r.param("Property_ID")) == null) return Backend.fail("Please choose a property");
                if (b.find("work_categories", "id", r.param("Work_Category_ID")) == null) return Backend.fail("Please choose a work category");
                JsonObject t = new JsonObject();
                String id = String.valueOf(b.nextId("timecards"));
                t.addProperty("Timecard_ID", id);
                t.addProperty("user_id", r.userId());
                for (String k : new String[]{"Timecard_Entry_Time", "Property_ID", "Work_Category_ID", "Initiated_GPS_Lat", "Initiated_GPS_Lng"})
                    t.addProperty(k, r.param(k));
                t.addProperty("Mileage", 0f);
                t.add("track", new JsonArray());
                b.table("timecards").add(t);
                JsonObject o = Backend.ok("You are clocked in");
                o.addProperty("TimecardID", id);
                return o;
            }
            if (purpose.equals("tracking")) {
                JsonObject o = Backend.ok("");
                for (JsonElement e : JsonParser.parseString(String.valueOf(r.param("logs"))).getAsJsonArray()) {
                    JsonObject log = e.getAsJsonObject(), t = mine(b, r, str(log, "TimecardID"));
                    if (t == null) return Backend.fail("Timecard not found");
                    o.addProperty("clock_out", t.has("Clock_Out_Time"));
                    o.addProperty("Timecard_ID", str(t, "Timecard_ID"));
                    if (t.has("Clock_Out_Time")) continue;
                    t.getAsJsonArray("track").add(log);
                    t.addProperty("Mileage", t.get("Mileage").getAsFloat() + log.get("Distance").getAsFloat());
                }
                return o;
            }
            JsonObject t = mine(b, r, r.param("TimecardID"));
            if (t == null) return Backend.fail("Timecard not found");
            if (t.has("Clock_Out_Time")) return Backend.fail("You are already clocked out");
            if (r.param("Work_Description") == null) return Backend.fail("Please provide description first!");
            for (String k : new String[]{"Clock_Out_Time", "Total_Mileage", "Clock_Out_GPS_Lat", "Clock_Out_GPS_Long", "Work_Description"})
                t.addProperty(k, r.param(k));
            t.addProperty("Mileage", t.get("Mileage").getAsFloat() + Float.parseFloat(r.param("Distance")));
            return Backend.ok("You are clocked out");
        });
        bids(b);
    }

    static void bids(Backend b) {
        b.register("bidManagment", r -> {
            String type = r.param("type");
            JsonArray list = new JsonArray(), trustees = new JsonArray();
            Set<String> seen = new LinkedHashSet<>();
            trustees.add(BidApi.option("id", "", "All"));
            for (JsonElement e : b.table("bids")) {
                JsonObject bid = e.getAsJsonObject();
                if (!str(bid, "Auction_Date").equals(r.param("date"))) continue;
                if (seen.add(str(bid, "trustee"))) trustees.add(BidApi.option("id", BidApi.trusteeName(b, str(bid, "trustee")), BidApi.trusteeName(b, str(bid, "trustee"))));
                JsonObject st = b.find("bid_statuses", "id", str(bid, "status"));
                if (type != null && !type.equalsIgnoreCase(st == null ? str(bid, "status") : str(st, "type")) || !BidApi.trustee(b, bid, r.param("trustee"))) continue;
                JsonObject row = bid.deepCopy(), auction = b.find("auctions", "ID", str(bid, "Auction_ID")), auctioneer = b.find("auctioneers", "id", str(bid, "Auctioneer_ID"));
                row.addProperty("auctionAddress", auction == null ? "" : str(auction, "address"));
                row.addProperty("Auctioneer_Name", auctioneer == null ? "" : str(auctioneer, "name"));
                row.addProperty("trustee", BidApi.trusteeName(b, str(bid, "trustee")));
                list.add(row);
            }
            JsonObject o = list.size() > 0 ? Backend.ok("") : Backend.fail("No bids found");
            o.add("list", list);
            o.add("trustee", trustees);
            return o;
        });

        b.register("editBidManagement", r -> {
            JsonObject bid = b.find("bids", "ID", r.param("bid_id"));
            if (bid == null) return Backend.fail("Bid not found");
            JsonObject info = bid.deepCopy(), o = Backend.ok("");
            info.addProperty("address", str(bid, "House_Address"));
            info.addProperty("Status", str(bid, "status"));
            info.addProperty("images", "Not Exist");
            for (JsonElement e : b.table("pictures"))
                if (str(e.getAsJsonObject(), "bid_id").equals(str(bid, "ID")) && str(e.getAsJsonObject(), "Table_Name").equals(str(bid, "Table_Name")))
                    info.addProperty("images", "Exist");
            JsonArray drivers = new JsonArray(), places = new JsonArray();
            for (JsonElement e : b.table("users")) {
                JsonObject u = e.getAsJsonObject();
                drivers.add(BidApi.option("id", str(u, "user_id"), str(u, "first_name") + " " + str(u, "last_name")));
            }
            for (JsonElement e : b.table("auctions")) places.add(BidApi.option("id", str(e.getAsJsonObject(), "ID"), str(e.getAsJsonObject(), "Auction_Name")));
            o.add("list", info);
            o.add("driver", drivers);
            o.add("auction_palace", places);
            o.add("auctioneer", b.table("auctioneers").deepCopy());
            o.add("bid_status", b.table("bid_statuses").deepCopy());
            o.add("other", b.table("yes_no").deepCopy());
            o.add("drive_status", b.table("drive_statuses").deepCopy());
            return o;
        });
    }

    static JsonObject mine(Backend b, Backend.Request r, String timecardId) {
        JsonObject t = b.find("timecards", "Timecard_ID", timecardId);
        return t != null && str(t, "user_id").equals(r.userId()) ? t : null;
    }
}
