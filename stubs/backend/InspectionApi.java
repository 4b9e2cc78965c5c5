// Endpoint group InspectionApi of the backend stand-in (see Backend.java): inspection quote categories and forms,
// the walk-through checklist and its report, receipts, picture categories, property pictures and the pictures page.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import static backend.AuthApi.empty;
import static backend.AuthApi.str;

class InspectionApi {
    static void register(Backend b) {
        b.register("getQuote", r -> grid(b, "quote_categories", null, null));
        b.register("getSubQuote", r -> grid(b, "quote_subcategories", r.seg(0), null));
        b.register("getSubSubQuote", r -> grid(b, "quote_subsubcategories", r.seg(0), r.seg(1)));

        b.register("quoteFill", r -> {
            String pid = r.param("Property_ID"), purpose = r.param("purpose");
            if (b.find("properties", "property_id", pid) == null) return Backend.fail("Property not found");
            List<JsonObject> form = new ArrayList<>();
            for (JsonElement e : b.table("quote_fields")) {
                JsonObject f = e.getAsJsonObject();
                if (str(f, "Cat_ID").equals(r.param("Cat_ID")) && str(f, "Sub_ID").equals(r.param("Sub_ID")) && str(f, "Subsub_ID").equals(r.param("Subsub_ID")))
                    form.add(f);
            }
            if (form.isEmpty()) return Backend.fail("No quote items for this category yet");
            if ("get".equals(purpose)) {
                JsonArray list = new JsonArray();
                for (JsonObject f : form) {
                    JsonObject o = f.deepCopy(), v = quoteValue(b, pid, str(f, "ID"));
                    o.addProperty("value", v == null ? "" : str(v, "value"));
                    o.addProperty("dropdown", f.has("dropdown_items"));
                    list.add(o);
                }
                JsonObject o = Backend.ok("");
                o.add("list", list);
                return o;
            }
            if ("Clear".equals(purpose)) {
                for (JsonObject f : form) b.table("quote_values").remove(quoteValue(b, pid, str(f, "ID")));
                return Backend.ok("Quote cleared");
            }
            if (!"Save".equals(purpose)) return Backend.fail("Unknown purpose");
            JsonArray values = JsonParser.parseString(String.valueOf(r.param("values"))).getAsJsonArray();
            for (JsonElement e : values) {
                JsonObject a = e.getAsJsonObject(), f = null;
                for (JsonObject x : form) if (str(x, "ID").equals(str(a, "Subsubsub_ID"))) f = x;
                if (f == null) return Backend.fail("Unknown quote item");
                boolean ok = !f.has("dropdown_items");
                for (JsonElement i : ok ? new JsonArray() : f.getAsJsonArray("dropdown_items")) ok |= str(i.getAsJsonObject(), "id").equals(str(a, "Value"));
                if (!ok) return Backend.fail("Please choose a valid " + str(f, "name"));
            }
            for (JsonElement e : values) {
                JsonObject a = e.getAsJsonObject(), v = quoteValue(b, pid, str(a, "Subsubsub_ID"));
                if (v == null) {
                    v = new JsonObject();
                    v.addProperty("property_id", pid);
                    v.addProperty("field_id", str(a, "Subsubsub_ID"));
                    b.table("quote_values").add(v);
                }
                v.addProperty("value", str(a, "Value").trim());
                v.addProperty("user_id", r.userId());
            }
            return Backend.ok("Quote saved");
        });

        b.register("getPropertyTechDetails", r -> {
            JsonObject p = b.find("properties", "property_id", r.seg(0)), last = null;
            if (p == null) return Backend.fail("Property not found");
            for (JsonElement e : b.table("checklists")) if (str(e.getAsJsonObject(), "property_id").equals(r.seg(0))) last = e.getAsJsonObject();
            JsonObject u = b.find("users", "user_id", str(p, "assigned_user_id")), o = Backend.ok("");
            if (last == null && u != null) {
                last = new JsonObject();
                last.addProperty("tech_name", (str(u, "first_name") + " " + str(u, "last_name")).trim());
                last.addProperty("tech_email", str(u, "email"));
            }
            for (String k : new String[]{"tech_name", "tech_email", "phone"}) o.addProperty(k, last == null ? "" : str(last, k));
            return o;
        });

        b.register("createPropertyCheckList", r -> {
            String pid = r.param("PropertyID"), email = r.param("ServiceTechEmail");
            if (b.find("properties", "property_id", pid) == null) return Backend.fail("Property not found");
            if (empty(r.param("ServiceTechName")) || empty(email) || empty(r.param("ServiceTechPhone"))) return Backend.fail("Please fill all fields info first");
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Backend.fail("Please enter a valid email address");
            JsonObject c = new JsonObject();
            c.addProperty("checklist_id", String.valueOf(b.nextId("checklists")));
            c.addProperty("property_id", pid);
            c.addProperty("user_id", r.userId());
            c.addProperty("tech_name", r.param("ServiceTechName").trim());
            c.addProperty("tech_email", email.trim());
            c.addProperty("phone", r.param("ServiceTechPhone").trim());
            c.addProperty("status", "open");
            b.table("checklists").add(c);
            JsonObject o = Backend.ok("Checklist created");
            o.addProperty("checklist_id", str(c, "checklist_id"));
            o.add("questions", b.table("checklist_questions").deepCopy());
            return o;
        });

        b.register("savePropertyCheckListAnswer", r -> {
            JsonObject extra = JsonParser.parseString(String.valueOf(r.param("PropertyCheckList"))).getAsJsonObject();
            JsonObject c = b.find("checklists", "checklist_id", str(extra, "ChecklistID"));
            if (c == null) return Backend.fail("Checklist not found");
            if (!"open".equals(str(c, "status"))) return Backend.fail("This checklist was already submitted");
            JsonArray answers = JsonParser.parseString(String.valueOf(r.param("answer"))).getAsJsonArray();
            for (JsonElement e : answers) {
                JsonObject a = e.getAsJsonObject(), q = b.find("checklist_questions", "QuestionID", str(a, "QuestionID"));
                if (q == null || !str(a, "ChecklistID").equals(str(c, "checklist_id"))) return Backend.fail("Unknown question");
                if (str(q, "QuestionType").equals("YesNo") && !str(a, "YesNo").equals("Yes") && empty(str(a, "ReasonofNo")))
                    return Backend.fail("Please provide the reason of no for question \"" + str(q, "Question") + "\"");
            }
            for (JsonElement e : answers) {
                JsonObject a = e.getAsJsonObject(), q = b.find("checklist_questions", "QuestionID", str(a, "QuestionID"));
                boolean yesNo = str(q, "QuestionType").equals("YesNo"), yes = str(a, "YesNo").equals("Yes");
                c.addProperty(str(q, "Question"), yesNo && yes ? "Yes" : (yesNo ? "No - " : "") + str(a, "ReasonofNo").trim());
            }
            c.addProperty("Trades contacted", str(extra, "TradesContacted"));
            c.addProperty("Comments", str(extra, "Comments"));
            c.addProperty("status", "submitted");
            JsonObject o = Backend.ok("Checklist saved");
            o.addProperty("path", PropertyApi.base(b) + "pdf/checklists/" + str(c, "checklist_id") + ".pdf");
            return o;
        });

        b.register("savePropertyReceipt", r -> {
            String amount = String.valueOf(r.param("Amount")).trim();
            if (b.find("properties", "property_id", r.param("Property_ID")) == null) return Backend.fail("Property not found");
            if (!amount.matches("\\d+(\\.\\d*)?|\\.\\d+") || Double.parseDouble(amount) <= 0) return Backend.fail("Please enter a valid amount");
            if (empty(r.param("Location"))) return Backend.fail("Please enter the location");
            if (r.uploads.isEmpty()) return Backend.fail("Please attach a photo of the receipt");
            JsonObject c = new JsonObject();
            c.addProperty("receipt_id", String.valueOf(b.nextId("receipts")));
            c.addProperty("property_id", r.param("Property_ID"));
            c.addProperty("user_id", r.userId());
            c.addProperty("amount", amount);
            c.addProperty("location", r.param("Location").trim());
            JsonArray images = new JsonArray();
            for (Backend.Upload f : r.uploads) images.add(f.path());
            c.add("images", images);
            b.table("receipts").add(c);
            return Backend.ok("Receipt saved with " + images.size() + (images.size() == 1 ? " photo" : " photos"));
        });

        b.register("getPictureCategory", r -> {
            boolean bid = "Bid".equals(r.param("type"));
            String table = r.param("Table_Name");
            JsonObject target = bid ? bid(b, r.seg(0), table) : b.find("properties", "property_id", r.seg(0)), last = null;
            if (target == null) return Backend.fail(bid ? "Bid not found" : "Property not found");
            JsonObject o = Backend.ok("");
            o.add("list", b.table("picture_categories").deepCopy());
            for (JsonObject p : pictures(b, bid, r.seg(0), table)) if (str(p, "user_id").equals(r.userId())) last = p;
            if (last != null) {
                JsonObject cat = b.find("picture_categories", "name", str(last, "category")), info = new JsonObject();
                info.addProperty("Description", str(last, "description"));
                info.addProperty("Category_ID", cat == null ? "" : str(cat, "id"));
                o.add("info", info);
            }
            if (bid) {
                JsonObject selected = new JsonObject();
                for (JsonElement e : b.table("picture_dropdowns")) selected.addProperty(str(e.getAsJsonObject(), "key"), str(target, str(e.getAsJsonObject(), "key")));
                o.add("dropdowns", b.table("picture_dropdowns").deepCopy());
                o.add("selected", selected);
            }
            return o;
        });

        b.register("savePictureAPI", r -> {
            String pid = r.param("Property_ID");
            if (b.find("properties", "property_id", pid) == null) return Backend.fail("Property not found");
            if (r.uploads.isEmpty()) return Backend.fail("Please choose images for upload");
            for (Backend.Upload f : r.uploads) {
                JsonObject p = new JsonObject();
                p.addProperty("id", String.valueOf(b.nextId("pictures")));
                p.addProperty("property_id", pid);
                p.addProperty("user_id", r.userId());
                p.addProperty("path", f.path());
                p.addProperty("description", empty(r.param("Description")) ? "" : r.param("Description").trim());
                p.addProperty("category", empty(r.param("category")) ? "" : r.param("category").trim());
                p.addProperty("Latitude", r.param("Latitude"));
                p.addProperty("Longitude", r.param("Longitude"));
                b.table("pictures").add(p);
            }
            return Backend.ok(r.uploads.size() + (r.uploads.size() == 1 ? " picture uploaded" : " pictures uploaded"));
        });

        b.register("getDriveReport", r -> {
            boolean bid = "Bid".equals(r.param("type"));
            String id = r.param("id"), table = r.param("Table_Name");
            if ((bid ? bid(b, id, table) : b.find("properties", "property_id", id)) == null) return Backend.fail(bid ? "Bid not found" : "Property not found");
            JsonArray list = new JsonArray();
            for (JsonObject p : pictures(b, bid, id, table)) {
                JsonObject o = new JsonObject();
                o.addProperty("path", str(p, "path"));
                o.addProperty("description", str(p, "description"));
                list.add(o);
            }
            JsonObject o = Backend.ok("");
            o.add("list", list);
            o.addProperty("desc", list.size() == 0 ? "No pictures have been uploaded yet" : list.size() + (list.size() == 1 ? " picture" : " pictures"));
            return o;
        });
    }

    static JsonObject grid(Backend b, String table, String cat, String sub) {
        JsonArray list = new JsonArray();
        for (JsonElement e : b.table(table)) {
            JsonObject c = e.getAsJsonObject(), o = new JsonObject();
            if (cat != null && !str(c, "Cat_ID").equals(cat) || sub != null && !str(c, "Sub_ID").equals(sub)) continue;
            o.addProperty("ID", str(c, "ID"));
            o.addProperty("Name", str(c, "Name"));
            list.add(o);
        }
        JsonObject o = Backend.ok("");
        o.add("list", list);
        return o;
    }

    static JsonObject quoteValue(Backend b, String pid, String field) {
        for (JsonElement e : b.table("quote_values")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "property_id").equals(pid) && str(v, "field_id").equals(field)) return v;
        }
        return null;
    }

    static JsonObject bid(Backend b, String id, String table) {
        if ("fls_auctions".equals(table)) return b.find("fls_properties", "id", id);
        JsonObject bid = b.find("bids", "ID", id);
        return bid != null && (empty(table) || table.equals(str(bid, "Table_Name"))) ? bid : null;
    }

    static List<JsonObject> pictures(Backend b, boolean bid, String id, String table) {
        String t = empty(table) ? "bids" : table;
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.table("pictures")) {
            JsonObject p = e.getAsJsonObject();
            if (bid ? str(p, "bid_id").equals(id) && (empty(str(p, "Table_Name")) ? "bids" : str(p, "Table_Name")).equals(t) : str(p, "property_id").equals(id))
                out.add(p);
        }
        return out;
    }
}
