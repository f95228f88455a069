/*
 * Stand-in of the app's backend, for tests and local runs (the real one cannot be had): an in-memory
 * HTTP server on 127.0.0.1 serving the calls of shared/api.md, the directions XML, images and bill PDFs,
 * with its news, settings, places and cars read from stubs/backend-data.json (property mirotix.backend.data).
 * Start: java -cp <gson jar>:<classes> fr.mirotix.backend.MirotixBackend [port]
 */
package fr.mirotix.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every call from an in-memory HTTP server: serve parses the query string and any JSON
 * object body, match binds the {name} segments of the first route with the same method and segment
 * count, and the handler runs under the instance lock right after tick, which expires overdue
 * created or sent orders and offers created ones to the nearest free, available driver within 30
 * km. A Fail becomes its status code with an error object, other runtime exceptions 400, checked
 * ones 500. Orders move created, sent, started, waiting, running, arrived, owed, terminated, or
 * end canceled, expired or refused; an order's id is its list position plus one.
 */
public final class MirotixBackend {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final List<String> ACTIVE = Arrays.asList("sent", "started", "waiting", "running", "arrived", "owed");
    private static final Map<String, String> STEP_FROM = Map.of("waiting", "started", "running", "waiting", "arrived", "running");
    private static final List<String> FIELDS = Arrays.asList("first_name", "last_name", "email", "phone", "company", "address",
            "apc", "siret", "iban", "bic", "creditor_first_name", "creditor_last_name", "driving_licence");

    /** A push the real backend would send through GCM: its recipient and the payload extras, as JSON text. */
    public static final class Push {
        public final String profile, login, alert, other;

        Push(String profile, String login, String alert, String other) {
            this.profile = profile;
            this.login = login;
            this.alert = alert;
            this.other = other;
        }

        @Override
        public String toString() {
            return profile + ":" + login + " " + alert + " " + other;
        }
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        int id;
        String profile, password, token, code, resetToken, confirmedAt, createdAt, changedAt, avatar, registrationId;
        JsonObject p = new JsonObject();
        boolean available;
        double[] pos;
        JsonObject car;
        List<JsonObject> cars = new ArrayList<>();
        Account sponsor;
        int balance, purchased;
        List<Msg> support = new ArrayList<>();
        Map<Integer, JsonObject> favorites = new LinkedHashMap<>();

        String email() {
            return p.get("email").getAsString();
        }

        String name() {
            return str(p, "first_name") + " " + str(p, "last_name");
        }
    }

    static final class Msg {
        final Account from;
        final String content, at;

        Msg(Account from, String content, String at) {
            this.from = from;
            this.content = content;
            this.at = at;
        }
    }

    static final class Order {
        int id, price, ratingScore;
        Account client, driver;
        boolean accepted;
        String status, comment, ride, createdAt, startedAt, runningAt, terminatedAt, ratingComment;
        JsonObject start, finish, payment, bill;
        long expires;
        double km;
        Set<Account> declined = new HashSet<>();
        List<Msg> messages = new ArrayList<>();
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A raw answer (images, PDFs, XML); JSON answers are returned as JsonElement. */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    final class Req {
        final HttpExchange ex;
        final Map<String, String> path = new HashMap<>(), query = new HashMap<>();
        JsonObject body = new JsonObject();

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String s(String k) {
            return str(body, k);
        }

        String header(String k) {
            String v = ex.getRequestHeaders().getFirst(k);
            return v == null || v.isEmpty() ? null : v;
        }

        Account auth(String profile) {
            String login = header("X-Auth-Login"), token = header("X-Auth-Token");
            for (Account a : accounts) {
                if (token != null && token.equals(a.token) && a.email().equalsIgnoreCase(login)
                        && (profile == null || profile.equals(a.profile))) {
                    return a;
                }
            }
            throw new Fail(401, "Session expirée, merci de vous reconnecter.");
        }

        String profile() {
            String p = path.get("profile");
            fail(!"client".equals(p) && !"driver".equals(p), 404, "Introuvable");
            return p;
        }

        Order order() {
            try {
                return orders.get(Integer.parseInt(path.get("id")) - 1);
            } catch (RuntimeException e) {
                throw new Fail(404, "Commande introuvable");
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();
    private final List<JsonObject> invitations = new ArrayList<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int offerSeconds, nextId, bills;

    private MirotixBackend(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("mirotix.backend.data", "stubs/backend-data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        offerSeconds = data.get("offer_seconds").getAsInt();
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mirotix-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public static MirotixBackend start() {
        return start(0);
    }

    public static MirotixBackend start(int port) {
        try {
            return new MirotixBackend(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return root() + "/api";
    }

    public String directionsUrl() {
        return root() + "/maps/api/directions/xml";
    }

    public synchronized void setOfferSeconds(int seconds) {
        offerSeconds = seconds;
    }

    public synchronized String confirmationCode(String email) {
        Account a = find("client", email);
        return a == null ? null : a.code;
    }

    public synchronized String resetToken(String email) {
        for (Account a : accounts) {
            if (a.email().equalsIgnoreCase(email) && a.resetToken != null) {
                return a.resetToken;
            }
        }
        return null;
    }

    /** The back office's validation of a driver's registration. */
    public synchronized boolean validateDriver(String email) {
        Account d = find("driver", email);
        if (d != null && d.confirmedAt == null) {
            d.confirmedAt = now();
            System.out.println("[backend] driver validated: " + email);
        }
        return d != null;
    }

    /** A message from the support team to a user's support chat. */
    public synchronized void supportReply(String profile, String email, String content) {
        Account a = find(profile, email);
        a.support.add(new Msg(null, content, now()));
        chatPush(a, content, "/api/messages");
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    public synchronized List<JsonObject> invitations() {
        return new ArrayList<>(invitations);
    }

    public synchronized JsonObject order(String key) {
        tick();
        return order(orders.get(Integer.parseInt(key) - 1));
    }

    private void routes() {
        route("POST /admin/drivers/validation", r -> {
            fail(!validateDriver(r.s("email")), 404, "Chauffeur inconnu");
            return driver(find("driver", r.s("email")));
        });
        route("GET /images/{name}", r -> image(r.path.get("name")));
        route("GET /maps/api/directions/xml", r -> directions(r.query));
        route("POST /api/devices", r -> {
            JsonObject d = r.body.deepCopy();
            d.addProperty("outdated", false);
            devices.add(d);
            return d;
        });
        route("GET /api/settings", r -> data.get("settings"));
        route("GET /api/surroundings", this::surroundings);
        route("POST /api/{profile}/session", this::session);
        route("DELETE /api/{profile}/session", r -> {
            Account a = r.auth(r.profile());
            a.token = null;
            setAvailable(a, false);
            return new JsonObject();
        });
        route("POST /api/{profile}/registration", this::register);
        route("PUT /api/{profile}/registration", this::update);
        route("GET /api/{profile}/registration", r -> user(r.auth(r.profile())));
        route("DELETE /api/{profile}/registration", r -> {
            Account a = r.auth(r.profile());
            for (Order o : orders) {
                fail(o.client == a && ("created".equals(o.status) || ACTIVE.contains(o.status)), 409, "Une course est en cours");
            }
            accounts.remove(a);
            return new JsonObject();
        });
        route("POST /api/client/registration/confirmation", r -> {
            Account a = r.auth("client");
            fail(a.code == null || !a.code.equals(r.s("confirmation_token")), 422, "Code de confirmation incorrect");
            a.code = null;
            a.confirmedAt = now();
            return client(a);
        });
        route("POST /api/{profile}/password", r -> {
            Account a = find(r.profile(), r.s("login"));
            fail(a == null, 404, "Identifiant inconnu");
            a.resetToken = digits(6);
            System.out.println("[backend] password reset token for " + a.profile + ":" + a.email() + ": " + a.resetToken);
            return new JsonObject();
        });
        route("PUT /api/{profile}/password", r -> {
            Account a = find(r.profile(), r.s("login"));
            fail(a == null || a.resetToken == null || !a.resetToken.equals(r.s("reset_password_token")), 422, "Code de réinitialisation incorrect");
            a.password = password(r.s("password"), r.s("password_confirmation"));
            a.resetToken = null;
            return new JsonObject();
        });
        route("GET /api/{profile}/news", this::news);
        route("GET /api/{profile}/orders", r -> {
            Account a = r.auth(r.profile());
            JsonArray list = new JsonArray();
            for (Order o : history(a)) {
                list.add(order(o));
            }
            return obj("orders", list);
        });
        route("GET /api/{profile}/orders/current", r -> {
            Account a = r.auth(r.profile());
            Order last = null;
            for (Order o : orders) {
                if (a == o.client || a == o.driver) {
                    last = o;
                }
            }
            return last == null ? new JsonObject() : order(last);
        });
        route("POST /api/orders", this::createOrder);
        route("GET /api/orders/{id}", r -> order(r.order()));
        route("DELETE /api/orders/{id}", r -> {
            Order o = r.order();
            fail(r.auth("client") != o.client, 403, "Commande d'un autre client");
            fail(!Arrays.asList("created", "sent", "started", "waiting").contains(o.status), 409, "La course ne peut plus être annulée");
            o.status = "canceled";
            if (o.driver != null) {
                push(o.driver, "pn_order_canceled", o);
            }
            return new JsonObject();
        });
        route("POST /api/orders/{id}/ride", this::accept);
        route("DELETE /api/orders/{id}/ride", this::decline);
        route("PATCH /api/orders/{id}/ride", r -> {
            Order o = r.order();
            String to = r.s("status");
            fail(r.auth("driver") != o.driver || !o.accepted, 403, "Course d'un autre chauffeur");
            fail(!o.status.equals(STEP_FROM.getOrDefault(String.valueOf(to), "")), 409, "Étape impossible depuis le statut " + o.status);
            o.status = to;
            if ("running".equals(to)) {
                o.runningAt = now();
            }
            push(o.client, "pn_order_" + to, o);
            return new JsonObject();
        });
        route("POST /api/orders/{id}/price", r -> {
            Order o = r.order();
            fail(r.auth("driver") != o.driver || !o.accepted, 403, "Course d'un autre chauffeur");
            fail(!"arrived".equals(o.status) && !"owed".equals(o.status), 409, "La course n'est pas arrivée");
            int price = num(r.body, "price");
            fail(price <= 0, 422, "Montant incorrect");
            o.price = price;
            o.status = "owed";
            push(o.client, "pn_order_owed", o);
            return order(o);
        });
        route("POST /api/orders/{id}/payment", this::pay);
        route("POST /api/orders/{id}/rating", r -> {
            Order o = r.order();
            fail(r.auth("client") != o.client || !"terminated".equals(o.status), 409, "La course ne peut pas être notée");
            int score = num(r.body, "rating_score");
            fail(score < 0 || score > 5, 422, "Note incorrecte");
            o.ratingScore = score;
            o.ratingComment = r.s("ratingcomment");
            return order(o);
        });
        route("POST /api/orders/{id}/bill", r -> {
            Order o = r.order();
            fail(r.auth("client") != o.client || o.bill == null, 409, "Pas de facture pour cette course");
            for (String k : new String[] {"address", "company", "email"}) {
                if (r.body.has(k)) {
                    o.bill.add(k, r.body.get(k));
                }
            }
            System.out.println("[backend] bill " + str(o.bill, "number") + " sent to " + str(o.bill, "email"));
            return bill(o);
        });
        route("GET /api/orders/{id}/messages", r -> {
            Order o = r.order();
            return messages(o.messages, party(r, o));
        });
        route("POST /api/orders/{id}/messages", r -> {
            Order o = r.order();
            Account a = party(r, o);
            String content = required(r, "content");
            o.messages.add(new Msg(a, content, now()));
            chatPush(a == o.client ? o.driver : o.client, content, "/api/orders/" + o.id + "/messages");
            return messages(o.messages, a);
        });
        route("GET /api/messages", r -> {
            Account a = r.auth(null);
            return messages(a.support, a);
        });
        route("POST /api/messages", r -> {
            Account a = r.auth(null);
            String content = required(r, "content");
            a.support.add(new Msg(a, content, now()));
            System.out.println("[backend] support message from " + a.profile + ":" + a.email() + ": " + content);
            return messages(a.support, a);
        });
        route("POST /api/driver/availability", r -> {
            Account d = r.auth("driver");
            fail(d.confirmedAt == null, 403, "Compte en attente de validation");
            setAvailable(d, true);
            return new JsonObject();
        });
        route("DELETE /api/driver/availability", r -> {
            setAvailable(r.auth("driver"), false);
            return new JsonObject();
        });
        route("POST /api/driver/positions", r -> {
            Account d = r.auth("driver");
            double[] pos = position(r.body.getAsJsonObject("location"));
            fail(pos == null, 422, "Position manquante");
            for (Order o : orders) {
                if (o.driver == d && o.accepted && "running".equals(o.status) && d.pos != null) {
                    o.km += km(d.pos, pos);
                }
            }
            d.pos = pos;
            return new JsonObject();
        });
        route("GET /api/driver/cars", r -> {
            JsonArray list = new JsonArray();
            r.auth("driver").cars.forEach(list::add);
            return obj("cars", list);
        });
        route("POST /api/driver/car", r -> {
            Account d = r.auth("driver");
            String key = r.s("key"), plate = plate(r.s("licence_plate"));
            JsonArray cars = data.getAsJsonArray("cars");
            for (int i = 0; i < cars.size(); i++) {
                JsonObject c = cars.get(i).getAsJsonObject();
                if (("car-" + i).equals(key) || plate(str(c, "licence_plate")).equals(plate)) {
                    d.car = c.deepCopy();
                    d.car.addProperty("key", "car-" + i);
                    d.car.addProperty("title", str(c, "brand") + " " + str(c, "model") + " (" + str(c, "licence_plate") + ")");
                    d.cars.removeIf(x -> x.get("key").equals(d.car.get("key")));
                    d.cars.add(0, d.car);
                    return driver(d);
                }
            }
            throw new Fail(404, "Véhicule inconnu");
        });
        route("DELETE /api/driver/car", r -> {
            r.auth("driver").car = null;
            return new JsonObject();
        });
        route("POST /api/driver/invitation", r -> invite(r.auth("driver"), r.body.deepCopy()));
        route("POST /api/client/referees/{key}/invitation", r -> {
            Account c = r.auth("client");
            for (Account a : accounts) {
                if (a.sponsor == c && String.valueOf(a.id).equals(r.path.get("key"))) {
                    JsonObject to = new JsonObject();
                    for (String k : new String[] {"first_name", "last_name", "email"}) {
                        to.add(k, a.p.get(k));
                    }
                    return invite(c, to);
                }
            }
            throw new Fail(404, "Filleul inconnu");
        });
        route("POST /api/client/credits", r -> {
            Account c = r.auth("client");
            int amount = num(r.body, "amount");
            fail(amount <= 0, 422, "Montant incorrect");
            charge(r, str(r.body, "mode"));
            c.balance += amount;
            c.purchased += amount;
            return client(c);
        });
        route("GET /api/client/bills", r -> {
            Account c = r.auth("client");
            JsonArray list = new JsonArray();
            for (Order o : orders) {
                if (o.client == c && o.bill != null) {
                    list.add(bill(o));
                }
            }
            // With no bill, the answer has no body.
            return list.size() == 0 ? new Raw("application/json; charset=utf-8", new byte[0]) : obj("bills", list);
        });
        route("GET /api/client/bills/{file}", r -> {
            Account c = r.auth("client");
            for (Order o : orders) {
                if (o.client == c && o.bill != null && r.path.get("file").equals(o.bill.get("key").getAsString() + ".pdf")) {
                    return new Raw("application/pdf", Media.pdf(billLines(o)));
                }
            }
            throw new Fail(404, "Facture introuvable");
        });
        route("POST /api/client/favorites", r -> {
            Account c = r.auth("client");
            JsonObject loc = r.body.getAsJsonObject("location");
            fail(loc == null, 422, "Adresse manquante");
            int id = ++nextId;
            JsonObject f = obj("type", "favorite", "key", "favorite-" + id, "href", baseUrl() + "/client/favorites/" + id,
                    "title", r.s("title"), "subtitle", addressLine(loc.getAsJsonObject("address")),
                    "icon", imageUrl(data.get("favorite_icon").getAsString()), "available", true, "location", loc.deepCopy());
            c.favorites.put(id, f);
            return f;
        });
        route("PATCH /api/client/favorites/{fav}", r -> {
            JsonObject f = r.auth("client").favorites.get(Integer.valueOf(r.path.get("fav")));
            fail(f == null, 404, "Favori introuvable");
            if (r.body.has("title")) {
                f.addProperty("title", r.s("title"));
            }
            JsonObject loc = r.body.getAsJsonObject("location");
            if (loc != null) {
                f.add("location", loc.deepCopy());
                f.addProperty("subtitle", addressLine(loc.getAsJsonObject("address")));
            }
            return f;
        });
        route("DELETE /api/client/favorites/{fav}", r -> {
            fail(r.auth("client").favorites.remove(Integer.valueOf(r.path.get("fav"))) == null, 404, "Favori introuvable");
            return new JsonObject();
        });
    }

    private void route(String def, Handler h) {
        routes.put(def, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            Req r = new Req(ex);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        r.query.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                    }
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                r.body = JsonParser.parseString(text).getAsJsonObject();
            }
            Handler h = match(ex.getRequestMethod(), ex.getRequestURI().getPath(), r);
            synchronized (this) {
                tick();
                out = h.handle(r);
            }
        } catch (Fail f) {
            code = f.code;
            out = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = obj("error", "Requête invalide : " + e);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = obj("error", e.toString());
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw("application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(code, raw.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.bytes);
        }
    }

    private Handler match(String method, String path, Req r) {
        String[] segs = path.substring(1).split("/");
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] def = route.getKey().split(" "), pattern = def[1].substring(1).split("/");
            if (!def[0].equals(method) || pattern.length != segs.length) {
                continue;
            }
            Map<String, String> vars = new HashMap<>();
            boolean ok = true;
            for (int i = 0; ok && i < segs.length; i++) {
                String s = pattern[i];
                if (s.startsWith("{")) {
                    vars.put(s.substring(1, s.length() - 1), decode(segs[i]));
                } else {
                    ok = s.equals(segs[i]);
                }
            }
            if (ok) {
                r.path.putAll(vars);
                return route.getValue();
            }
        }
        throw new Fail(404, "Introuvable : " + method + " " + path);
    }

    /** How far from the pickup a driver may be offered an order, as far as the app's surroundings reach. */
    private static final double OFFER_KM = 30;

    /** Expires unaccepted orders past their time and offers waiting ones to the nearest free driver. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Order o : orders) {
            if (("created".equals(o.status) || "sent".equals(o.status)) && now >= o.expires / 1000 * 1000) {
                o.status = "expired";
                System.out.println("[backend] order " + o.id + " expired");
            } else if ("created".equals(o.status)) {
                offer(o);
            }
        }
    }

    private void offer(Order o) {
        Account best = null;
        double[] at = position(o.start.getAsJsonObject("location"));
        for (Account d : accounts) {
            if ("driver".equals(d.profile) && d.available && d.pos != null && !o.declined.contains(d) && !busy(d)
                    && km(at, d.pos) <= OFFER_KM && (best == null || km(at, d.pos) < km(at, best.pos))) {
                best = d;
            }
        }
        o.driver = best;
        if (best != null) {
            o.status = "sent";
            o.expires = System.currentTimeMillis() + offerSeconds * 1000L;
            push(best, "pn_order_sent", o);
        } else {
            o.status = "created";
        }
    }

    private boolean busy(Account d) {
        for (Order o : orders) {
            if (o.driver == d && ACTIVE.contains(o.status)) {
                return true;
            }
        }
        return false;
    }

    private Object createOrder(Req r) {
        Account c = r.auth("client");
        fail(c.confirmedAt == null, 403, "Compte non confirmé");
        for (Order o : orders) {
            fail(o.client == c && ("created".equals(o.status) || ACTIVE.contains(o.status)), 409, "Une course est déjà en cours");
        }
        JsonObject start = r.body.getAsJsonObject("start");
        fail(start == null || position(start.getAsJsonObject("location")) == null, 422, "Adresse de départ manquante");
        Order o = new Order();
        o.id = orders.size() + 1;
        o.client = c;
        o.comment = r.s("comment");
        o.start = start.deepCopy();
        o.finish = r.body.has("finish") ? r.body.getAsJsonObject("finish").deepCopy() : null;
        o.createdAt = now();
        o.expires = System.currentTimeMillis() + offerSeconds * 1000L;
        orders.add(o);
        offer(o);
        return order(o);
    }

    private Object accept(Req r) {
        Order o = r.order();
        Account d = r.auth("driver");
        fail("canceled".equals(o.status) || "expired".equals(o.status), 410, "Commande expirée ou annulée");
        fail(o.driver != d || !("sent".equals(o.status) || o.accepted), 409, "Commande prise par un autre chauffeur");
        if (!o.accepted) {
            o.accepted = true;
            o.status = "started";
            o.startedAt = now();
            o.ride = d.car == null ? null : str(d.car, "title");
            push(o.client, "pn_order_started", o);
        }
        return order(o);
    }

    private Object decline(Req r) {
        Order o = r.order();
        Account d = r.auth("driver");
        fail(o.driver != d, 409, "Commande d'un autre chauffeur");
        if ("sent".equals(o.status)) {
            o.declined.add(d);
            offer(o);
        } else if (o.accepted && Arrays.asList("started", "waiting", "running", "arrived").contains(o.status)) {
            o.status = "refused";
            push(o.client, "pn_order_refused", o);
        } else {
            throw new Fail(410, "Commande terminée");
        }
        return new JsonObject();
    }

    private Object pay(Req r) {
        Order o = r.order();
        String mode = r.s("mode");
        boolean cash = "cash".equals(mode);
        fail(r.auth(null) != (cash ? o.driver : o.client), 403, "Commande d'un autre utilisateur");
        fail(!"owed".equals(o.status), 409, "Aucun paiement attendu pour cette course");
        int amount = num(r.body, "amount");
        fail(amount != o.price, 422, "Montant incorrect");
        if ("credits".equals(mode)) {
            fail(o.client.balance < amount, 402, "Crédits insuffisants");
            o.client.balance -= amount;
        } else if (!cash) {
            charge(r, mode);
        }
        o.payment = obj("key", "payment-" + o.id, "mode", mode, "amount", amount, "transaction_id", r.s("transaction_id"));
        o.status = "terminated";
        o.terminatedAt = now();
        if (o.km == 0 && o.finish != null && position(o.finish.getAsJsonObject("location")) != null) {
            o.km = km(position(o.start.getAsJsonObject("location")), position(o.finish.getAsJsonObject("location")));
        }
        o.bill = obj("key", ++bills, "number", String.format("F%d-%05d", LocalDate.now().getYear(), bills), "price", amount,
                "created_at", o.terminatedAt, "email", o.client.email(),
                "address", o.client.p.has("address") ? o.client.p.get("address") : new JsonObject());
        if ("cash".equals(mode)) {
            push(o.client, "pn_order_terminated", o);
        } else {
            push(o.driver, "pn_order_terminated_" + mode, o);
        }
        return order(o);
    }

    /** Checks a card or PayPal payment the way a payment provider would refuse one. */
    private void charge(Req r, String mode) {
        if ("paypal".equals(mode)) {
            fail(r.s("transaction_id") == null, 422, "Transaction PayPal manquante");
        } else if ("credit_card".equals(mode)) {
            JsonObject card = r.body.getAsJsonObject("credit_card");
            fail(card == null || !luhn(str(card, "number")) || str(card, "month") == null || str(card, "year") == null, 422, "Carte refusée");
        } else {
            throw new Fail(422, "Mode de paiement inconnu");
        }
    }

    private static boolean luhn(String number) {
        String n = number == null ? "" : number.replace(" ", "");
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = (n.charAt(n.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        return n.matches("\\d{12,19}") && sum % 10 == 0;
    }

    private Object session(Req r) {
        Account a = find(r.profile(), r.s("login"));
        fail(a == null || !a.password.equals(r.s("password")), 403, "Identifiant ou mot de passe incorrect");
        if (a.token == null) {
            a.token = token();
        }
        device(a, r.body.getAsJsonObject("device"));
        return user(a);
    }

    private Object register(Req r) {
        String profile = r.profile();
        Account a = new Account();
        a.profile = profile;
        fill(a, r.body);
        for (String k : "client".equals(profile) ? new String[] {"email", "first_name", "last_name", "phone"}
                : new String[] {"email", "first_name", "last_name", "phone", "apc"}) {
            fail(str(a.p, k) == null || str(a.p, k).isEmpty(), 422, "Champ obligatoire manquant : " + k);
        }
        fail(!a.email().contains("@") || find(profile, a.email()) != null, 422, "Cet email est invalide ou déjà utilisé");
        a.password = password(r.s("password"), r.s("confirm_password"));
        String sponsor = r.s("sponsor_login");
        if ("client".equals(profile) && sponsor != null && !sponsor.isEmpty()) {
            a.sponsor = find("client", sponsor);
            fail(a.sponsor == null, 422, "Parrain inconnu");
        }
        a.id = ++nextId;
        a.token = token();
        a.createdAt = a.changedAt = now();
        accounts.add(a);
        device(a, r.body.getAsJsonObject("device"));
        if ("client".equals(profile)) {
            sendCode(a);
        }
        return user(a);
    }

    private Object update(Req r) {
        String profile = r.profile();
        if (r.header("X-Auth-Token") == null && "client".equals(profile)) {
            String phone = required(r, "phone");
            for (Account a : accounts) {
                if ("client".equals(a.profile) && a.confirmedAt == null && phone.equals(str(a.p, "phone"))) {
                    sendCode(a);
                    return client(a);
                }
            }
            throw new Fail(404, "Aucune inscription en attente pour ce numéro");
        }
        Account a = r.auth(profile);
        String email = r.s("email");
        fail(email != null && !email.equalsIgnoreCase(a.email()) && find(profile, email) != null, 422, "Cet email est déjà utilisé");
        if (r.s("password") != null && !r.s("password").isEmpty()) {
            a.password = password(r.s("password"), r.s("confirm_password"));
        }
        fill(a, r.body);
        return user(a);
    }

    private void fill(Account a, JsonObject b) {
        for (String k : FIELDS) {
            if (b.has(k) && !b.get(k).isJsonNull()) {
                a.p.add(k, b.get(k).deepCopy());
            }
        }
        for (String k : new String[] {"birth_date", "apc_date"}) {
            if (str(b, k) != null && !str(b, k).isEmpty()) {
                try {
                    a.p.addProperty(k, LocalDate.parse(str(b, k), DMY).toString());
                } catch (RuntimeException e) {
                    throw new Fail(422, "Date incorrecte : " + str(b, k));
                }
            }
        }
        String avatar = str(b, "avatar_encoded");
        if (avatar != null && !avatar.isEmpty()) {
            a.avatar = "upload-" + a.profile + "-" + (++nextId);
            uploads.put(a.avatar, Base64.getMimeDecoder().decode(avatar));
        }
    }

    private static String password(String password, String confirmation) {
        fail(password == null || password.length() < 4 || !password.equals(confirmation), 422, "Les mots de passe sont vides ou ne correspondent pas");
        return password;
    }

    private void sendCode(Account a) {
        a.code = digits(4);
        System.out.println("[backend] SMS to " + str(a.p, "phone") + " (" + a.email() + "): confirmation code " + a.code);
    }

    private void device(Account a, JsonObject device) {
        if (device != null && str(device, "registration_id") != null) {
            a.registrationId = str(device, "registration_id");
        }
    }

    private void setAvailable(Account d, boolean on) {
        if ("driver".equals(d.profile) && d.available != on) {
            d.available = on;
            d.changedAt = now();
        }
    }

    private Object invite(Account from, JsonObject to) {
        fail(str(to, "email") == null || !str(to, "email").contains("@"), 422, "Email incorrect");
        to.addProperty("from", from.profile + ":" + from.email());
        invitations.add(to);
        System.out.println("[backend] invitation email: " + to);
        return new JsonObject();
    }

    private Account party(Req r, Order o) {
        Account a = r.auth(null);
        fail(a != o.client && !(a == o.driver && o.accepted), 403, "Conversation d'une autre course");
        return a;
    }

    private Object surroundings(Req r) {
        Account me = r.header("X-Auth-Login") == null && r.header("X-Auth-Token") == null ? null : r.auth(null);
        double[] at = {Double.parseDouble(r.query.get("latitude")), Double.parseDouble(r.query.get("longitude"))};
        double radius = Double.parseDouble(r.query.get("radius"));
        List<JsonObject> drivers = new ArrayList<>(), pois = new ArrayList<>(), favorites = new ArrayList<>();
        for (Account d : accounts) {
            if (d != me && "driver".equals(d.profile) && d.available && d.pos != null && !busy(d)) {
                drivers.add(marker(d));
            }
        }
        JsonArray places = data.getAsJsonArray("pois");
        for (int i = 0; i < places.size(); i++) {
            JsonObject p = places.get(i).getAsJsonObject().deepCopy();
            p.addProperty("type", "poi");
            p.addProperty("key", "poi-" + i);
            p.addProperty("available", true);
            p.addProperty("icon", imageUrl(str(p, "icon")));
            pois.add(p);
        }
        if (me != null) {
            favorites.addAll(me.favorites.values());
        }
        JsonArray list = new JsonArray();
        for (List<JsonObject> group : Arrays.asList(drivers, pois, favorites)) {
            group.removeIf(m -> position(m.getAsJsonObject("location")) == null
                    || km(at, position(m.getAsJsonObject("location"))) > radius);
            group.sort(Comparator.comparingDouble(m -> km(at, position(m.getAsJsonObject("location")))));
            group.forEach(list::add);
        }
        return obj("markers", list);
    }

    private Object news(Req r) {
        String profile = r.profile();
        JsonArray list = new JsonArray(), items = data.getAsJsonArray("news");
        for (int i = 0; i < items.size(); i++) {
            JsonObject n = items.get(i).getAsJsonObject().deepCopy();
            if (n.remove("profiles").getAsJsonArray().contains(new JsonPrimitive(profile))) {
                n.addProperty("key", "news-" + i);
                n.addProperty("illustration_list", imageUrl(str(n, "illustration_list")));
                n.addProperty("illustration_detail", imageUrl(str(n, "illustration_detail")));
                list.add(n);
            }
        }
        return obj("news", list);
    }

    private Raw image(String file) {
        String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        byte[] upload = uploads.get(name);
        if (upload != null) {
            return new Raw(upload.length > 1 && upload[0] == (byte) 0xFF && upload[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", upload);
        }
        JsonObject colours = data.getAsJsonObject("images");
        fail(!file.endsWith(".png") || !colours.has(name), 404, "Image inconnue");
        return new Raw("image/png", Media.png(Integer.parseInt(colours.get(name).getAsString().substring(1), 16)));
    }

    private Raw directions(Map<String, String> q) {
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        int n = 4;
        double[][] points = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            points[i] = new double[] {from[0] + (to[0] - from[0]) * i / n, from[1] + (to[1] - from[1]) * i / n};
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status><route><leg><step>"
                + "<start_location><lat>" + from[0] + "</lat><lng>" + from[1] + "</lng></start_location>"
                + "<polyline><points>" + Media.polyline(points) + "</points></polyline>"
                + "<end_location><lat>" + to[0] + "</lat><lng>" + to[1] + "</lng></end_location>"
                + "<distance><value>" + Math.round(km(from, to) * 1000) + "</value></distance>"
                + "</step></leg></route></DirectionsResponse>";
        return new Raw("application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static double[] latLng(String s) {
        fail(s == null || s.split(",").length != 2, 400, "Paramètre origin/destination attendu sous la forme lat,lng");
        String[] p = s.split(",");
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private JsonObject user(Account a) {
        return "client".equals(a.profile) ? client(a) : driver(a);
    }

    private JsonObject common(Account a) {
        JsonObject j = a.p.deepCopy();
        j.addProperty("key", String.valueOf(a.id));
        j.addProperty("authentication_token", a.token);
        j.addProperty("confirmed_at", a.confirmedAt);
        j.addProperty("avatar", imageUrl(a.avatar != null ? a.avatar : data.get("default_avatar").getAsString()));
        j.addProperty("orders_count", history(a).size());
        if (!j.has("address")) {
            j.add("address", new JsonObject());
        }
        return j;
    }

    private JsonObject client(Account a) {
        JsonObject j = common(a);
        j.add("credit", obj("balance", a.balance, "loyalty", 0, "purchased", a.purchased, "sponsor", 0));
        int count = 0;
        for (Order o : orders) {
            count += o.client == a && o.bill != null ? 1 : 0;
        }
        j.addProperty("bills_count", count);
        JsonArray favorites = new JsonArray(), referees = new JsonArray();
        a.favorites.values().forEach(favorites::add);
        for (Account f : accounts) {
            if (f.sponsor == a) {
                referees.add(obj("key", String.valueOf(f.id), "first_name", f.p.get("first_name"), "last_name", f.p.get("last_name"),
                        "created_at", f.createdAt, "activated_at", f.confirmedAt, "href", baseUrl() + "/client/referees/" + f.id));
            }
        }
        j.add("favorites", favorites);
        j.add("referees", referees);
        if (a.sponsor != null) {
            j.addProperty("sponsor", a.sponsor.email());
        }
        return j;
    }

    private JsonObject driver(Account a) {
        JsonObject j = common(a);
        j.addProperty("available", a.available);
        j.addProperty("availability_changed_at", a.changedAt);
        j.add("car", a.car == null ? new JsonObject() : a.car);
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime day = now.toLocalDate().atStartOfDay(now.getZone());
        ZonedDateTime[] since = {day, day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), day.withDayOfMonth(1)};
        double km = 0;
        int[] sales = new int[3];
        for (Order o : history(a)) {
            if ("terminated".equals(o.status)) {
                km += o.km;
                ZonedDateTime at = ZonedDateTime.parse(o.terminatedAt, ISO);
                for (int i = 0; i < 3; i++) {
                    sales[i] += at.isBefore(since[i]) ? 0 : o.price;
                }
            }
        }
        j.add("statistics", obj("distance", km, "sales_day", sales[0], "sales_week", sales[1], "sales_month", sales[2]));
        return j;
    }

    private JsonObject marker(Account d) {
        return obj("type", "driver", "key", "driver-" + d.id, "title", str(d.p, "first_name"),
                "subtitle", d.car == null ? "" : str(d.car, "title"), "available", d.available,
                "location", d.pos == null ? new JsonObject() : obj("position", obj("latitude", d.pos[0], "longitude", d.pos[1])));
    }

    private JsonObject order(Order o) {
        String href = baseUrl() + "/orders/" + o.id;
        return obj("key", String.valueOf(o.id), "number", String.format("%06d", o.id), "href", href, "messages", href + "/messages",
                "status", o.status, "comment", o.comment, "start", o.start, "finish", o.finish,
                "driver", o.driver == null ? null : marker(o.driver), "ride", o.ride, "created_at", o.createdAt,
                "expires_at", ISO.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(o.expires), ZoneId.systemDefault())),
                "started_at", o.startedAt, "running_at", o.runningAt, "terminated_at", o.terminatedAt, "price", o.price,
                "distance", o.km, "payment", o.payment, "rating_score", o.ratingScore, "rating_comment", o.ratingComment,
                "bill", o.bill == null ? null : bill(o));
    }

    private JsonObject bill(Order o) {
        JsonObject b = o.bill.deepCopy();
        b.addProperty("href", baseUrl() + "/client/bills/" + b.get("key").getAsString() + ".pdf");
        if (str(b, "company") == null) {
            b.addProperty("company", "");
        }
        return b;
    }

    private List<String> billLines(Order o) {
        JsonObject b = o.bill;
        int price = b.get("price").getAsInt();
        return Arrays.asList("Facture " + str(b, "number"), "Date : " + str(b, "created_at"),
                "Course n° " + String.format("%06d", o.id) + " - " + o.client.name(),
                str(b, "company") == null ? "" : str(b, "company"), addressLine(b.getAsJsonObject("address")),
                "Email : " + str(b, "email"),
                String.format(Locale.FRANCE, "Montant TTC : %d,%02d EUR", price / 100, price % 100));
    }

    private JsonObject messages(List<Msg> list, Account reader) {
        JsonArray out = new JsonArray();
        JsonObject support = data.getAsJsonObject("support");
        for (Msg m : list) {
            JsonObject j = new JsonObject();
            j.addProperty("author", m.from == reader);
            j.addProperty("name", m.from == null ? str(support, "name") : m.from.name());
            j.addProperty("avatar", imageUrl(m.from == null ? str(support, "avatar")
                    : m.from.avatar != null ? m.from.avatar : data.get("default_avatar").getAsString()));
            j.addProperty("content", m.content);
            j.addProperty("created_at", m.at);
            out.add(j);
        }
        return obj("messages", out);
    }

    private List<Order> history(Account a) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.client == a || o.driver == a && o.accepted) {
                list.add(o);
            }
        }
        return list;
    }

    private void push(Account to, String locKey, Order o) {
        push(to, locKey, obj("mirotix", obj("order_url", "/api/orders/" + o.id)));
    }

    private void chatPush(Account to, String content, String url) {
        push(to, content, obj("mirotix", obj("messages_url", url)));
    }

    private void push(Account to, String locKey, JsonObject other) {
        Push p = new Push(to.profile, to.email(), obj("loc-key", locKey).toString(), other.toString());
        pushes.add(p);
        System.out.println("[backend] push " + p + " (registration id " + to.registrationId + ")");
    }

    private Account find(String profile, String email) {
        for (Account a : accounts) {
            if (a.profile.equals(profile) && email != null && a.email().equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private String imageUrl(String name) {
        return name == null ? null : root() + "/images/" + name + (name.startsWith("upload-") ? "" : ".png");
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private static String required(Req r, String k) {
        String v = r.s(k);
        fail(v == null || v.trim().isEmpty(), 422, "Champ obligatoire manquant : " + k);
        return v;
    }

    private static void fail(boolean when, int code, String message) {
        if (when) {
            throw new Fail(code, message);
        }
    }

    private static int num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    private static String now() {
        return ISO.format(ZonedDateTime.now());
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String plate(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    private static String addressLine(JsonObject a) {
        return a == null ? "" : ((str(a, "street") == null ? "" : str(a, "street")) + " "
                + (str(a, "zip_code") == null ? "" : str(a, "zip_code")) + " "
                + (str(a, "city") == null ? "" : str(a, "city"))).trim();
    }

    private static double[] position(JsonObject location) {
        JsonObject p = location == null ? null : location.getAsJsonObject("position");
        return p == null || !p.has("latitude") || !p.has("longitude") ? null
                : new double[] {p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()};
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return j;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
