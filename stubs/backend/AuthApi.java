// Endpoint group AuthApi of the backend stand-in (see Backend.java): sign-in, registration, coupons, payment, profile, push token.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Iterator;

class AuthApi {
    static void register(Backend b) {
        b.register("login", r -> {
            String type = r.param("user_signin_type");
            JsonObject u;
            if ("google".equals(type) || "facebook".equals(type)) {
                String email = r.param("email");
                if (empty(email)) return Backend.fail("No e-mail was given by the sign-in");
                u = byEmail(b, email);
                if (u == null) u = newUser(b, email, email, "", r.param("first_name"), r.param("last_name"), type);
            } else {
                String name = r.param("username"), pass = r.param("password");
                u = empty(name) ? null : byEmail(b, name);
                if (u == null) u = b.find("users", "username", name);
                if (u == null || empty(pass) || !pass.equals(str(u, "password")))
                    return Backend.fail("Invalid username or password");
            }
            saveDevice(b, str(u, "user_id"), r);
            return signedIn(b, u, "Login successful");
        });

        b.register("registeruser", r -> {
            String email = r.param("email"), pass = r.param("password"), type = r.param("user_signin_type");
            String username = empty(r.param("username")) ? email : r.param("username");
            boolean social = "google".equals(type) || "facebook".equals(type);
            if (!validEmail(email)) return Backend.fail("Please provide a valid e-mail");
            if (empty(r.param("first_name")) || empty(r.param("last_name")))
                return Backend.fail("Please provide first and last name");
            if (!social && empty(pass)) return Backend.fail("Please provide a password");
            if (byEmail(b, email) != null) return Backend.fail("This e-mail is already registered");
            if (b.find("users", "username", username) != null) return Backend.fail("This username is already taken");
            JsonObject u = newUser(b, username, email, social ? "" : pass, r.param("first_name"), r.param("last_name"), social ? type : "email");
            saveDevice(b, str(u, "user_id"), r);
            return signedIn(b, u, "Registration successful");
        });

        b.register("forgotPassword", r -> {
            String email = r.param("Email");
            if (email == null || byEmail(b, email) == null) return Backend.fail("No account found with this e-mail");
            return Backend.ok("Password reset instructions have been sent to " + email);
        });

        b.register("validateoffer", r -> {
            if (b.find("users", "user_id", r.param("user_id")) == null) return Backend.fail("Unknown user");
            String code = r.param("offer_code") == null ? "" : r.param("offer_code").trim();
            for (JsonElement e : b.table("coupons")) {
                JsonObject c = e.getAsJsonObject();
                if (!str(c, "offer_code").equalsIgnoreCase(code)) continue;
                if (!empty(str(c, "expires")) && LocalDate.parse(str(c, "expires")).isBefore(LocalDate.now()))
                    return Backend.fail("This coupon has expired");
                JsonObject o = Backend.ok("Coupon applied");
                o.add("user", c.deepCopy());
                return o;
            }
            return Backend.fail("Invalid coupon code");
        });

        b.register("makePayment", r -> {
            JsonObject u = b.find("users", "user_id", r.param("user_id"));
            if (u == null) return Backend.fail("Unknown user");
            String tok = r.param("tok") == null ? "" : r.param("tok");
            if (tok.startsWith("cus_")) return Backend.fail("Charges to a saved customer are declined, please enter a card");
            if (!tok.startsWith("tok_")) return Backend.fail("Your card was declined");
            if (b.find("payments", "tok", tok) != null) return Backend.fail("This card token was already used");
            String planId = empty(r.param("Stripe_Plan_ID")) ? "0" : r.param("Stripe_Plan_ID");
            JsonObject plan = b.find("plans", "Stripe_Plan_ID", planId);
            if (plan == null) plan = b.find("coupons", "Stripe_Plan_ID", planId);
            if (plan == null) return Backend.fail("Unknown plan");
            JsonObject p = new JsonObject();
            p.addProperty("payment_id", String.valueOf(b.nextId("payments")));
            p.addProperty("user_id", str(u, "user_id"));
            p.addProperty("tok", tok);
            p.addProperty("Stripe_Plan_ID", planId);
            p.addProperty("amount", str(plan, "amount"));
            p.addProperty("date", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
            b.table("payments").add(p);
            u.addProperty("paid", true);
            return signedIn(b, u, "Payment successful");
        });

        b.register("updateGCM", r -> {
            if (empty(r.param("gcm_id"))) return Backend.fail("No device token");
            if (b.find("devices", "gcm_id", r.param("gcm_id")) == null) saveDevice(b, r.userId() == null ? "" : r.userId(), r);
            return Backend.ok("Device token saved");
        });

        b.register("logout", r -> {
            for (Iterator<JsonElement> it = b.table("devices").iterator(); it.hasNext(); )
                if (str(it.next().getAsJsonObject(), "user_id").equals(r.userId())) it.remove();
            return Backend.ok("Logged out");
        });

        b.register("updateProfile", r -> {
            JsonObject u = r.user();
            if (u == null) return Backend.fail("Please sign in again");
            String msg;
            if (r.param("opassword") != null) {
                if (!r.param("opassword").equals(str(u, "password"))) return Backend.fail("Old password is incorrect");
                if (empty(r.param("password"))) return Backend.fail("Please provide a new password");
                u.addProperty("password", r.param("password"));
                msg = "Password changed";
            } else {
                String email = r.param("email");
                if (empty(r.param("first_name")) || empty(r.param("last_name")) || !validEmail(email))
                    return Backend.fail("Please provide all fields info");
                JsonObject other = byEmail(b, email);
                if (other != null && other != u) return Backend.fail("This e-mail is already registered");
                u.addProperty("first_name", r.param("first_name"));
                u.addProperty("last_name", r.param("last_name"));
                u.addProperty("email", email);
                msg = "Profile updated";
            }
            JsonObject o = Backend.ok(msg);
            o.add("user", view(u));
            return o;
        });
    }

    static JsonObject signedIn(Backend b, JsonObject u, String msg) {
        JsonObject o = Backend.ok(msg);
        o.add("user", view(u));
        if (u.has("paid") && u.get("paid").getAsBoolean()) o.add("menu", b.table("menu").deepCopy());
        return o;
    }

    static JsonObject view(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        o.remove("paid");
        o.addProperty("payment_confirmation", u.has("paid") && u.get("paid").getAsBoolean() ? "Yes" : "No");
        return o;
    }

    static JsonObject newUser(Backend b, String username, String email, String pass, String first, String last, String type) {
        JsonObject u = new JsonObject();
        u.addProperty("user_id", String.valueOf(b.nextId("users")));
        u.addProperty("username", username);
        u.addProperty("email", email);
        u.addProperty("password", pass);
        u.addProperty("first_name", first == null ? "" : first);
        u.addProperty("last_name", last == null ? "" : last);
        u.addProperty("type", "user");
        u.addProperty("companies_list", "");
        u.addProperty("user_signin_type", type);
        u.addProperty("paid", false);
        b.table("users").add(u);
        return u;
    }

    static void saveDevice(Backend b, String userId, Backend.Request r) {
        String gcm = r.param("gcm_id");
        if (empty(gcm)) return;
        JsonObject d = b.find("devices", "gcm_id", gcm);
        if (d == null) b.table("devices").add(d = new JsonObject());
        d.addProperty("gcm_id", gcm);
        d.addProperty("user_id", userId);
        d.addProperty("device_type", r.param("device_type") == null ? "" : r.param("device_type"));
    }

    static JsonObject byEmail(Backend b, String email) {
        for (JsonElement e : b.table("users"))
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email.trim())) return e.getAsJsonObject();
        return null;
    }

    static boolean validEmail(String s) { return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }
}
