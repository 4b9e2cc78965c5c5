// Endpoint group InspectionApi of the backend stand-in (see Backend.java): inspection quote categories and forms,
// the walk-through checklist and its report, receipts, picture categories, property pictures and the pictures page.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import static backend.PropertyApi.blank;
import static backend.PropertyApi.s;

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
                if (s(f, "Cat_ID").equals(r.param("Cat_ID")) && s(f, "Sub_ID").equals(r.param("Sub_ID")) && s(f, "Subsub_ID").equals(r.param("Subsub_ID")))
                    form.add(f);
            }
            if (form.isEmpty()) return Backend.fail("No quote items for this category yet");
            if ("get".equals(purpose)) {
                JsonArray list = new JsonArray();
                for (JsonObject f : form) {
                    JsonObject o = f.deepCopy(), v = quoteValue(b, pid, s(f, "ID"));
                    o.addProperty("value", v == null ? "" : s(v, "value"));
                    o.addProperty("dropdown", f.has("dropdown_items"));
                    list.add(o);
                }
                JsonObject o = Backend.ok("");
                o.add("list", list);
                return o;
            }
            if ("Clear".equals(purpose)) {
                for (JsonObject f : form) b.table("quote_values").remove(quoteValue(b, pid, s(f, "ID")));
                return Backend.ok("Quote cleared");
            }
            if (!"Save".equals(purpose)) return Backend.fail("Unknown purpose");
            JsonArray values = JsonParser.parseString(String.valueOf(r.param("values"))).getAsJsonArray();
            for (JsonElement e : values) {
                JsonObject a = e.getAsJsonObject(), f = null;
                for (JsonObject x : form) if (s(x, "ID").equals(s(a, "Subsubsub_ID"))) f = x;
                if (f == null) return Backend.fail("Unknown quote item");
                boolean ok = !f.has("dropdown_items");
                for (JsonElement i : ok ? new JsonArray() : f.getAsJsonArray("dropdown_items")) ok |= s(i.getAsJsonObject(), "id").equals(s(a, "Value"));
                if (!ok) return Backend.fail("Please choose a valid " + s(f, "name"));
            }
            for (JsonElement e : values) {
                JsonObject a = e.getAsJsonObject(), v = quoteValue(b, pid, s(a, "Subsubsub_ID"));
                if (v == null) {
                    v = new JsonObject();
                    v.addProperty("property_id", pid);
                    v.addProperty("field_id", s(a, "Subsubsub_ID"));
                    b.table("quote_values").add(v);
                }
                v.addProperty("value", s(a, "Value").trim());
                v.addProperty("user_id", r.userId());
            }
            return Backend.ok("Quote saved");
        });

        b.register("getPropertyTechDetails", r -> {
            JsonObject p = b.find("properties", "property_id", r.seg(0)), last = null;
            if (p == null) return Backend.fail("Property not found");
            for (JsonElement e : b.table("checklists")) if (s(e.getAsJsonObject(), "property_id").equals(r.seg(0))) last = e.getAsJsonObject();
            JsonObject u = b.find("users", "user_id", s(p, "assigned_user_id")), o = Backend.ok("");
            if (last == null && u != null) {
                last = new JsonObject();
                last.addProperty("tech_name", (s(u, "first_name") + " " + s(u, "last_name")).trim());
                last.addProperty("tech_email", s(u, "email"));
            }
            for (String k : new String[]{"tech_name", "tech_email", "phone"}) o.addProperty(k, last == null ? "" : s(last, k));
            return o;
        });

        b.register("createPropertyCheckList", r -> {
            String pid = r.param("PropertyID"), email = r.param("ServiceTechEmail");
            if (b.find("properties", "property_id", pid) == null) return Backend.fail("Property not found");
            if (blank(r.param("ServiceTechName")) || blank(email) || blank(r.param("ServiceTechPhone"))) return Backend.fail("Please fill all fields info first");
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
            o.addProperty("checklist_id", s(c, "checklist_id"));
            o.add("questions", b.table("checklist_questions").deepCopy());
            return o;
        });

        b.register("savePropertyCheckListAnswer", r -> {
            JsonObject extra = JsonParser.parseString(String.valueOf(r.param("PropertyCheckList"))).getAsJsonObject();
            JsonObject c = b.find("checklists", "checklist_id", s(extra, "ChecklistID"));
            if (c == null) return Backend.fail("Checklist not found");
            if (!"open".equals(s(c, "status"))) return Backend.fail("This checklist was already submitted");
            JsonArray answers = JsonParser.parseString(String.valueOf(r.param("answer"))).getAsJsonArray();
            for (JsonElement e : answers) {
                JsonObject a = e.getAsJsonObject(), q = b.find("checklist_questions", "QuestionID", s(a, "QuestionID"));
                if (q == null || !s(a, "ChecklistID").equals(s(c, "checklist_id"))) return Backend.fail("Unknown question");
                if (s(q, "QuestionType").equals("YesNo") && !s(a, "YesNo").equals("Yes") && blank(s(a, "ReasonofNo")))
                    return Backend.fail("Please provide the reason of no for question \"" + s(q, "Question") + "\"");
            }
            for (JsonElement e : answers) {
                JsonObject a = e.getAsJsonObject(), q = b.find("checklist_questions", "QuestionID", s(a, "QuestionID"));
                boolean yesNo = s(q, "QuestionType").equals("YesNo"), yes = s(a, "YesNo").equals("Yes");
                c.addProperty(s(q, "Question"), yesNo && yes ? "Yes" : (yesNo ? "No - " : "") + s(a, "ReasonofNo").trim());
            }
            c.addProperty("Trades contacted", s(extra, "TradesContacted"));
            c.addProperty("Comments", s(extra, "Comments"));
            c.addProperty("status", "submitted");
            JsonObject o = Backend.ok("Checklist saved");
            o.addProperty("path", PropertyApi.base(b) + "pdf/checklists/" + s(c, "checklist_id") + ".pdf");
            return o;
        });

        b.register("savePropertyReceipt", r -> {
            String amount = String.valueOf(r.param("Amount")).trim();
            if (b.find("properties", "property_id", r.param("Property_ID")) == null) return Backend.fail("Property not found");
            if (!amount.matches("\\d+(\\.\\d*)?|\\.\\d+") || Double.parseDouble(amount) <= 0) return Backend.fail("Please enter a valid amount");
            if (blank(r.param("Location"))) return Backend.fail("Please enter the location");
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
            for (JsonObject p : pictures(b, bid, r.seg(0), table)) if (s(p, "user_id").equals(r.userId())) last = p;
            if (last != null) {
                JsonObject cat = b.find("picture_categories", "name", s(last, "category")), info = new JsonObject();
                info.addProperty("Description", s(last, "description"));
                info.addProperty("Category_ID", cat == null ? "" : s(cat, "id"));
                o.add("info", info);
            }
            if (bid) {
                JsonObject selected = new JsonObject();
                for (JsonElement e : b.table("picture_dropdowns")) selected.addProperty(s(e.getAsJsonObject(), "key"), s(target, s(e.getAsJsonObject(), "key")));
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
                p.addProperty("description", blank(r.param("Description")) ? "" : r.param("Description").trim());
                p.addProperty("category", blank(r.param("category")) ? "" : r.param("category").trim());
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
                o.addProperty("path", s(p, "path"));
                o.addProperty("description", s(p, "description"));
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
            if (cat != null && !s(c, "Cat_ID").equals(cat) || sub != null && !s(c, "Sub_ID").equals(sub)) continue;
            o.addProperty("ID", s(c, "ID"));
            o.addProperty("Name", s(c, "Name"));
            list.add(o);
        }
        JsonObject o = Backend.ok("");
        o.add("list", list);
        return o;
    }

    static JsonObject quoteValue(Backend b, String pid, String field) {
        for (JsonElement e : b.table("quote_values")) {
            JsonObject v = e.getAsJsonObject();
            if (s(v, "property_id").equals(pid) && s(v, "field_id").equals(field)) return v;
        }
        return null;
    }

    static JsonObject bid(Backend b, String id, String table) {
        if ("fls_auctions".equals(table)) return b.find("fls_properties", "id", id);
        JsonObject bid = b.find("bids", "ID", id);
        return bid != null && (blank(table) || table.equals(s(bid, "Table_Name"))) ? bid : null;
    }

    static List<JsonObject> pictures(Backend b, boolean bid, String id, String table) {
        String t = blank(table) ? "bids" : table;
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.table("pictures")) {
            JsonObject p = e.getAsJsonObject();
            if (bid ? s(p, "bid_id").equals(id) && (blank(s(p, "Table_Name")) ? "bids" : s(p, "Table_Name")).equals(t) : s(p, "property_id").equals(id))
                out.add(p);
        }
        return out;
    }
}
