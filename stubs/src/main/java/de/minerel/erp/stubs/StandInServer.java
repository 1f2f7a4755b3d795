/*
 * Stands in for the outside hosts the service calls over HTTP and that can't be had here: the PSX REST API, the Q1
 * employee push and the Microsoft Entra sign-in (token endpoint and JWKS). JDK only, one class; it listens on
 * 127.0.0.1 and keeps everything in memory.
 *
 * Start: java -cp stubs/target/classes de.minerel.erp.stubs.StandInServer <port>
 *
 * PSX      POST /api/v1/psx/auth/_signin/ {username,password} -> {token, expiresIn}; every other /api/v1/psx/ call needs
 *          "Authorization: Bearer <token>". Credentials: -Dstandin.psx.username (erp) / -Dstandin.psx.password (erp).
 *          Data is loaded with POST /stub/psx/{releaseorders|constructionsites|groups|workspaces}/ (one JSON object or
 *          an array, in the shapes the service reads; no id = a new one) and read back with GET on the same path
 *          (also /stub/psx/notifications/). A release order's reference id is its id.
 * Q1       POST|DELETE /q1/api/employees/{personalNumber}/ keeps the last request; GET on it (or on /q1/api/employees/)
 *          reads it back.
 * Entra    GET  /{tenant}/oauth2/v2.0/authorize?client_id=..&login_hint=<e-mail>[&redirect_uri=..][&state=..]
 *               [&code_challenge=..&code_challenge_method=S256|plain] -> {code} (or a redirect to redirect_uri)
 *          POST /{tenant}/oauth2/v2.0/token (authorization_code) -> {id_token, access_token, ...}, signed RS256 with a
 *               key made at start, iss = http://<host>/{tenant}/v2.0, aud = client_id, preferred_username = login_hint
 *          GET  /{tenant}/discovery/v2.0/keys -> the JWKS of that key
 */
package de.minerel.erp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StandInServer {

    private static final String BASE = "id createdBy createdOn updatedBy updatedOn deletedBy deletedOn entityState rowVersion ";
    /** The fields the service's classes read (ExtPsxReleaseOrderCommon, ExtPsxConstructionSiteCommon, ExtGroupCommon, ExtPsxWorkSpaceCommon). */
    private static final Map<String, Set<String>> FIELDS = Map.of(
            "releaseorders", fields(BASE + "psxNumber releaseOrderType receiveDateTime endDateTime orderNumber orderValue remarks"
                    + " contactPersonOnSite stageId stageReferenceId stageNumber stageAlias entityId entityNumber entityAlias"
                    + " stageProjectId stageProjectName stageProjectReferenceId releaseOrderStateId releaseOrderStateName"
                    + " releaseOrderStateSince releaseOrderStateBy"),
            "constructionsites", fields(BASE + "referenceId psxNumber projectNumber generalDescription procedureDescription street"
                    + " streetNo zipCode city berlinDistrict startOfWorkPlannedDateTime endOfWorkPlannedDateTime startOfWorkAsIsDateTime"
                    + " endOfWorkAsIsDateTime workDuration customDateTime1 customDateTime2 contactPersonOnSite constructionSiteStateId"
                    + " constructionSiteStateName constructionSiteStateBy constructionSiteStateSince executingCompanyId"
                    + " executingCompanyName releaseOrderId releaseOrderPsxNumber releaseOrderType releaseOrderOrderNumber"
                    + " releaseOrderStateName stageGroupId stageReferenceId stageAlias stageText entityReferenceId entityNumber"
                    + " entityAlias projectTeamReferenceId projectTeamName projectTeamAlias customerId customerReferenceId customerName"
                    + " sharepointState sharepointUrl sharepointSiteId sharepointDriveId sharepointDriveItemId"),
            "groups", fields(BASE + "name groupStateId groupStateName groupStateSince groupStateBy type subType stageReferenceId"
                    + " stageNumber stageAlias entityReferenceId entityNumber entityAlias projectTeamReferenceId projectTeamName"
                    + " projectTeamAlias primaryReleaseOrderId"),
            "workspaces", fields(BASE + "name primarySpaceId"));
    private static final long PSX_TOKEN_SECONDS = 3600;
    private static final Set<String> NOTIFY_TYPES = Set.of("CUSTOMER", "PROJECT_TEAM", "ENTITY", "STAGE", "PROJECT", "USER");
    private static final Pattern EMPLOYEE = Pattern.compile("/q1/api/employees/([^/]+)/?");
    private static final Pattern STUB_PSX = Pattern.compile("/stub/psx/(releaseorders|constructionsites|groups|workspaces|notifications)/?");
    private static final Pattern PSX_BY_REF = Pattern.compile("/api/v1/psx/(releaseorders|constructionsites)/([^/=]+)/?");
    private static final Pattern PSX_BY_STAGE = Pattern.compile("/api/v1/psx/(releaseorders|groups)/stage_reference_id=([^/]+)/(_order_numbers/?|_budgets/?)?");
    private static final Pattern MS = Pattern.compile("/([^/]+)/(oauth2/v2\\.0/authorize|oauth2/v2\\.0/token|discovery/v2\\.0/keys)/?");

    private final String psxUsername = System.getProperty("standin.psx.username", "erp");
    private final String psxPassword = System.getProperty("standin.psx.password", "erp");
    private final Map<String, Instant> psxTokens = new HashMap<>();
    private final Map<String, Map<Long, Map<String, Object>>> psx = new HashMap<>();
    /** User ids sent with _saveall (release order: responsible, construction site: assigned and involved), by kind:id. */
    private final Map<String, Set<String>> psxUsers = new HashMap<>();
    private final Map<String, Map<String, Object>> notifications = new LinkedHashMap<>();
    private long nextId = 1;
    private final Map<String, Map<String, Object>> q1Requests = new TreeMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private final String keyId;

    private record Request(String method, String path, Map<String, String> query, String body, HttpExchange exchange) { }

    private record Reply(int status, Object json, String location) {
        static Reply ok(final Object json) {
            return new Reply(200, json, null);
        }
    }

    private record Code(String tenant, String clientId, String user, String redirectUri, String challenge, String challengeMethod,
                        String nonce, Instant expires) { }

    private static final class HttpError extends RuntimeException {
        final int status;
        final String error;

        HttpError(final int status, final String error, final String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port); stop it with stop(0). */
    public static HttpServer start(final int port) throws IOException, GeneralSecurityException {
        final StandInServer standIn = new StandInServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private StandInServer() throws GeneralSecurityException {
        for (final String kind : FIELDS.keySet()) {
            psx.put(kind, new TreeMap<>());
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        keyId = base64(sha256(((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray())).substring(0, 22);
    }

    // ===== HTTP

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    form(exchange.getRequestURI().getRawQuery()), body, exchange));
        } catch (HttpError e) {
            reply = new Reply(e.status, map("error", e.error, "error_description", e.getMessage()), null);
        } catch (RuntimeException e) {
            reply = new Reply(500, map("error", "server_error", "error_description", String.valueOf(e)), null);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        if (reply.location() != null) {
            exchange.getResponseHeaders().set("Location", reply.location());
            exchange.sendResponseHeaders(reply.status(), -1);
            exchange.close();
            return;
        }
        final byte[] bytes = Json.write(reply.json()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(final Request r) {
        final String path = r.path();
        final String method = r.method();
        Matcher m;
        if ((m = STUB_PSX.matcher(path)).matches()) {
            final String kind = m.group(1);
            if ("GET".equals(method)) {
                return Reply.ok(new ArrayList<>("notifications".equals(kind) ? notifications.values() : psx.get(kind).values()));
            }
            if ("POST".equals(method) && !"notifications".equals(kind)) {
                return Reply.ok(load(kind, Json.parse(r.body())));
            }
        } else if (path.startsWith("/api/v1/psx/")) {
            return psx(r);
        } else if ("/q1/api/employees/".equals(path) || "/q1/api/employees".equals(path)) {
            if ("GET".equals(method)) {
                return Reply.ok(new ArrayList<>(q1Requests.values()));
            }
        } else if ((m = EMPLOYEE.matcher(path)).matches()) {
            return q1(r, m.group(1));
        } else if ((m = MS.matcher(path)).matches()) {
            final String tenant = m.group(1);
            switch (m.group(2)) {
                case "oauth2/v2.0/authorize":
                    if ("GET".equals(method)) {
                        return authorize(tenant, r.query());
                    }
                    break;
                case "oauth2/v2.0/token":
                    if ("POST".equals(method)) {
                        return token(tenant, form(r.body()), "http://" + r.exchange().getRequestHeaders().getFirst("Host"));
                    }
                    break;
                default:
                    if ("GET".equals(method)) {
                        return Reply.ok(jwks());
                    }
            }
        }
        throw new HttpError(404, "not_found", "No " + method + " " + path);
    }

    // ===== PSX

    private Reply psx(final Request r) {
        final String path = r.path();
        final String method = r.method();
        if ("/api/v1/psx/auth/_signin/".equals(path) && "POST".equals(method)) {
            final Map<String, Object> credentials = object(Json.parse(r.body()));
            if (!psxUsername.equals(credentials.get("username")) || !psxPassword.equals(credentials.get("password"))) {
                throw new HttpError(401, "unauthorized", "Wrong username or password");
            }
            final String token = randomToken();
            psxTokens.put(token, Instant.now().plusSeconds(PSX_TOKEN_SECONDS));
            return Reply.ok(map("token", token, "expiresIn", PSX_TOKEN_SECONDS));
        }
        final String authorization = Objects.toString(r.exchange().getRequestHeaders().getFirst("Authorization"), "");
        final Instant expiresAt = psxTokens.get(authorization.replaceFirst("(?i)^Bearer\\s+", ""));
        if (expiresAt == null || expiresAt.isBefore(Instant.now())) {
            throw new HttpError(401, "unauthorized", "Sign in first (POST /api/v1/psx/auth/_signin/), the token is unknown or expired");
        }
        final Map<String, String> q = r.query();
        Matcher m;
        if ("GET".equals(method)) {
            if ("/api/v1/psx/releaseorders/".equals(path)) {
                return Reply.ok(list("releaseorders", q, "releaseOrderStateName", q.get("filter_release_order_state")));
            }
            if ("/api/v1/psx/constructionsites/".equals(path)) {
                return Reply.ok(list("constructionsites", q, "constructionSiteStateName", q.get("filter_construction_site_state")));
            }
            if ("/api/v1/psx/workspaces/".equals(path)) {
                return Reply.ok(list("workspaces", q, null, null));
            }
            if ("/api/v1/psx/search/_autocomplete/".equals(path)) {
                return Reply.ok(search(q));
            }
            if ((m = PSX_BY_STAGE.matcher(path)).matches()) {
                return Reply.ok(byStage(m.group(1), m.group(2), Objects.toString(m.group(3), "").replace("/", "")));
            }
            if ((m = PSX_BY_REF.matcher(path)).matches()) {
                final String kind = m.group(1);
                final String referenceId = m.group(2);
                return Reply.ok(psx.get(kind).values().stream()
                        .filter(e -> referenceId.equals(String.valueOf(e.get("id"))) || referenceId.equals(e.get("referenceId")))
                        .findFirst()
                        .orElseThrow(() -> new HttpError(404, "not_found", "No " + kind + " " + referenceId)));
            }
        } else if ("POST".equals(method)) {
            if ("/api/v1/psx/sync/_notify/".equals(path)) {
                return Reply.ok(notify(object(Json.parse(r.body()))));
            }
            if ("/api/v1/psx/_saveall/".equals(path)) {
                return Reply.ok(saveAll(object(Json.parse(r.body()))));
            }
        }
        throw new HttpError(404, "not_found", "No " + method + " " + path);
    }

    private List<Object> load(final String kind, final Object body) {
        final List<Object> records = body instanceof List<?> list ? new ArrayList<>(list) : List.of(body);
        for (final Object record : records) {
            final Set<String> unknown = new HashSet<>(object(record).keySet());
            unknown.removeAll(FIELDS.get(kind));
            if (!unknown.isEmpty()) {
                throw new HttpError(400, "bad_request", "Unknown fields for " + kind + ": " + unknown + "; known: " + FIELDS.get(kind));
            }
        }
        for (final Object record : records) {
            final Map<String, Object> entity = object(record);
            final Long id = toLong(entity.get("id"));
            entity.put("id", id == null ? nextId++ : id);
            nextId = Math.max(nextId, (Long) entity.get("id") + 1);
            psx.get(kind).put((Long) entity.get("id"), entity);
        }
        return records;
    }

    private Map<String, Object> list(final String kind, final Map<String, String> q, final String stateField, final String states) {
        final String text = q.getOrDefault("filter_text", "").toLowerCase(Locale.ROOT);
        final Set<String> users = csv(q.get("filter_user_reference_ids"));
        final List<Map<String, Object>> items = psx.get(kind).values().stream()
                .filter(e -> text.isEmpty() || e.values().stream().anyMatch(v -> v instanceof String s && s.toLowerCase(Locale.ROOT).contains(text)))
                .filter(e -> in(e.get("stageReferenceId"), q.get("filter_stage_reference_ids")))
                .filter(e -> stateField == null || in(e.get(stateField), states))
                .filter(e -> users.isEmpty() || psxUsers.getOrDefault(kind + ":" + e.get("id"), Set.of()).stream().anyMatch(users::contains))
                .collect(Collectors.toList());
        return page(items, Integer.parseInt(q.getOrDefault("page", "0")), Integer.parseInt(q.getOrDefault("size", "1000")));
    }

    private Object byStage(final String kind, final String stageReferenceId, final String what) {
        final List<Map<String, Object>> matches = psx.get(kind).values().stream()
                .filter(e -> stageReferenceId.equals(String.valueOf(e.get("stageReferenceId"))))
                .collect(Collectors.toList());
        if ("groups".equals(kind)) {
            if (!what.isEmpty() || matches.isEmpty()) {
                throw new HttpError(404, "not_found", "No group for stage " + stageReferenceId);
            }
            return matches.get(0);
        }
        if ("_order_numbers".equals(what)) {
            return page(matches.stream().map(e -> map("stageReferenceId", e.get("stageReferenceId"), "psxNumber", e.get("psxNumber"),
                    "orderNumber", e.get("orderNumber"))).collect(Collectors.toList()), 0, Math.max(1, matches.size()));
        }
        if ("_budgets".equals(what)) {
            return map("size", matches.size(), "items", matches.stream().map(e -> map("id", e.get("id"),
                    "stageReferenceId", e.get("stageReferenceId"), "psxNumber", e.get("psxNumber"), "orderNumber", e.get("orderNumber"),
                    "orderValue", e.get("orderValue"))).collect(Collectors.toList()));
        }
        throw new HttpError(404, "not_found", "No release order list " + what);
    }

    private Map<String, Object> notify(final Map<String, Object> request) {
        final Object type = request.get("entityType");
        final Object referenceId = request.get("entityReferenceId");
        if (!NOTIFY_TYPES.contains(type) || !(referenceId instanceof String s) || s.isBlank()) {
            throw new HttpError(400, "bad_request", "entityType must be one of " + NOTIFY_TYPES + " and entityReferenceId set");
        }
        final Map<String, Object> entry = notifications.computeIfAbsent(type + ":" + referenceId,
                k -> map("entityId", nextId++, "entityType", type, "entityReferenceId", referenceId, "count", 0L));
        entry.put("count", (Long) entry.get("count") + 1);
        entry.put("lastNotifiedOn", now());
        return map("success", true, "entityId", entry.get("entityId"), "entityType", type, "entityReferenceId", referenceId);
    }

    /** Creates (no id) or updates the release order and construction site; the site is tied to the order and both to the group. */
    private Map<String, Object> saveAll(final Map<String, Object> request) {
        final Map<String, Object> roRequest = request.get("releaseOrder") == null ? null : object(request.get("releaseOrder"));
        final Map<String, Object> csRequest = request.get("constructionSite") == null ? null : object(request.get("constructionSite"));
        final Map<String, Object> group = roRequest == null || roRequest.get("stageGroupId") == null ? null
                : psxEntity("groups", toLong(roRequest.get("stageGroupId")), 400);
        Map<String, Object> ro = null;
        if (roRequest != null) {
            ro = save("releaseorders", roRequest, "releaseOrderStateName", "RO-",
                    "releaseOrderType receiveDateTime endDateTime orderNumber orderValue remarks contactPersonOnSite", "responsibleUserIds");
            if (group != null) {
                copy(group, ro, "stageReferenceId stageNumber stageAlias entityNumber entityAlias");
                ro.put("stageProjectName", group.get("projectTeamName"));
                ro.put("stageProjectReferenceId", group.get("projectTeamReferenceId"));
            }
        }
        Map<String, Object> cs = null;
        if (csRequest != null) {
            cs = save("constructionsites", csRequest, "constructionSiteStateName", "CS-", "projectNumber generalDescription"
                    + " procedureDescription street streetNo zipCode city berlinDistrict startOfWorkPlannedDateTime endOfWorkPlannedDateTime"
                    + " startOfWorkAsIsDateTime endOfWorkAsIsDateTime customDateTime1 customDateTime2 contactPersonOnSite executingCompanyId",
                    "userAssignedIds userInvolvedIds");
            if (cs.get("referenceId") == null || "".equals(cs.get("referenceId"))) {
                cs.put("referenceId", String.valueOf(cs.get("id")));
            }
            final Long releaseOrderId = ro != null ? (Long) ro.get("id") : toLong(csRequest.get("releaseOrderId"));
            if (releaseOrderId != null) {
                final Map<String, Object> linked = psxEntity("releaseorders", releaseOrderId, 400);
                cs.put("releaseOrderId", releaseOrderId);
                cs.put("releaseOrderPsxNumber", linked.get("psxNumber"));
                cs.put("releaseOrderOrderNumber", linked.get("orderNumber"));
                copy(linked, cs, "releaseOrderType releaseOrderStateName stageReferenceId stageAlias entityNumber entityAlias");
            }
            if (group != null) {
                cs.put("stageGroupId", group.get("id"));
                copy(group, cs, "stageReferenceId stageAlias entityReferenceId entityNumber entityAlias projectTeamReferenceId"
                        + " projectTeamName projectTeamAlias");
            }
        }
        return map("releaseOrder", ro, "constructionSite", cs);
    }

    private Map<String, Object> save(final String kind, final Map<String, Object> request, final String stateField, final String numberPrefix,
                                     final String fields, final String userFields) {
        final Long id = toLong(request.get("id"));
        final Map<String, Object> entity;
        final String now = now();
        if (id == null) {
            entity = map("id", nextId++, "createdBy", psxUsername, "createdOn", now, "entityState", "ACTIVE", "rowVersion", 0L);
            entity.put("psxNumber", numberPrefix + entity.get("id"));
            psx.get(kind).put((Long) entity.get("id"), entity);
        } else {
            entity = psxEntity(kind, id, 404);
            final Long rowVersion = toLong(entity.get("rowVersion"));
            if (rowVersion != null && !rowVersion.equals(toLong(request.get("rowVersion")))) {
                throw new HttpError(409, "conflict", kind + " " + id + " has row version " + rowVersion);
            }
            entity.put("updatedBy", psxUsername);
            entity.put("updatedOn", now);
            entity.put("rowVersion", rowVersion == null ? 0L : rowVersion + 1);
        }
        copy(request, entity, fields);
        if (request.get(stateField) != null && !request.get(stateField).equals(entity.get(stateField))) {
            entity.put(stateField, request.get(stateField));
            entity.put(stateField.replace("Name", "Since"), now);
            entity.put(stateField.replace("Name", "By"), psxUsername);
        }
        final Set<String> users = new HashSet<>();
        for (final String field : userFields.split(" ")) {
            if (request.get(field) instanceof List<?> list) {
                list.forEach(u -> users.add(String.valueOf(u)));
            }
        }
        psxUsers.put(kind + ":" + entity.get("id"), users);
        return entity;
    }

    private Map<String, Object> search(final Map<String, String> q) {
        final String text = q.getOrDefault("q", "").trim();
        final int size = Integer.parseInt(q.getOrDefault("size", "10"));
        final Set<String> types = csv(q.get("entity_types"));
        final Map<String, Object> result = map("directAccess", false, "directAccessEntityId", null, "directAccessEntityClass", null);
        for (final String[] kind : new String[][] {{"constructionSites", "constructionsites", "CONSTRUCTION_SITE"}, {"releaseOrders", "releaseorders", "RELEASE_ORDER"}}) {
            final List<Object> items = new ArrayList<>();
            if (!text.isEmpty() && (types.isEmpty() || types.contains(kind[2]))) {
                for (final Map<String, Object> e : psx.get(kind[1]).values()) {
                    final String number = Objects.toString(e.get("psxNumber"), "");
                    if (number.equalsIgnoreCase(text) && !(Boolean) result.get("directAccess")) {
                        result.putAll(map("directAccess", true, "directAccessEntityId", e.get("id"), "directAccessEntityClass", kind[2]));
                    }
                    e.entrySet().stream()
                            .filter(f -> f.getValue() instanceof String s && s.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                            .findFirst()
                            .ifPresent(f -> items.add(map("id", e.get("id"), "text", number, "textHighlights", highlights(number, text),
                                    "details", f.getValue(), "field", f.getKey(), "fieldName", f.getKey(),
                                    "detailHighlights", highlights((String) f.getValue(), text))));
                }
            }
            result.put(kind[0], page(items, 0, size));
        }
        return result;
    }

    private static List<Object> highlights(final String value, final String text) {
        final List<Object> highlights = new ArrayList<>();
        final String lower = value.toLowerCase(Locale.ROOT);
        for (int from = lower.indexOf(text.toLowerCase(Locale.ROOT)); from >= 0 && !text.isEmpty();
             from = lower.indexOf(text.toLowerCase(Locale.ROOT), from + text.length())) {
            highlights.add(map("original", value.substring(from, from + text.length()), "from", from, "to", from + text.length()));
        }
        return highlights;
    }

    private Map<String, Object> psxEntity(final String kind, final Long id, final int status) {
        final Map<String, Object> entity = id == null ? null : psx.get(kind).get(id);
        if (entity == null) {
            throw new HttpError(status, "not_found", "No " + kind + " " + id);
        }
        return entity;
    }

    private static Map<String, Object> page(final List<?> items, final int page, final int size) {
        final int from = Math.min(items.size(), page * size);
        return map("page", page, "size", size, "totalPages", size <= 0 ? 0 : (items.size() + size - 1) / size,
                "totalElements", (long) items.size(), "items", new ArrayList<>(items.subList(from, Math.min(items.size(), from + size))));
    }

    // ===== Q1

    private Reply q1(final Request r, final String personalNumber) {
        switch (r.method()) {
            case "POST" -> {
                final Map<String, Object> body = object(Json.parse(r.body()));
                if (body.get("personalNumber") != null && !personalNumber.equals(String.valueOf(body.get("personalNumber")))) {
                    throw new HttpError(400, "bad_request", "personalNumber " + body.get("personalNumber") + " does not match the path");
                }
                q1Requests.put(personalNumber, map("method", "POST", "personalNumber", personalNumber, "receivedOn", now(), "body", body));
            }
            case "DELETE" -> q1Requests.put(personalNumber, map("method", "DELETE", "personalNumber", personalNumber, "receivedOn", now()));
            case "GET" -> {
                if (!q1Requests.containsKey(personalNumber)) {
                    throw new HttpError(404, "not_found", "Nothing received for " + personalNumber);
                }
            }
            default -> throw new HttpError(405, "method_not_allowed", r.method());
        }
        return Reply.ok(q1Requests.get(personalNumber));
    }

    // ===== Microsoft Entra

    private Reply authorize(final String tenant, final Map<String, String> q) {
        // Unlike Entra, this stub shows no sign-in page and asks for no password. The login_hint
        // alone names the user the code is made for. The tenant path segment is not checked
        // against any directory. response_type and scope are not read at this step.
        final String clientId = required(q, "client_id", "invalid_request");
        final String user = required(q, "login_hint", "invalid_request");
        final String challenge = q.get("code_challenge");
        final String challengeMethod = q.getOrDefault("code_challenge_method", "plain");
        if (challenge != null && !Set.of("S256", "plain").contains(challengeMethod)) {
            throw new HttpError(400, "invalid_request", "code_challenge_method must be S256 or plain");
        }
        final String code = randomToken();
        codes.put(code, new Code(tenant, clientId, user, q.get("redirect_uri"), challenge, challengeMethod, q.get("nonce"),
                Instant.now().plusSeconds(600)));
        final String redirectUri = q.get("redirect_uri");
        // Entra delivers the code to a reply URL registered for the app and never as a JSON body.
        // This stub accepts any redirect_uri, and when none is given it answers 200 with the code
        // and state as JSON.
        if (redirectUri == null || redirectUri.isBlank()) {
            return Reply.ok(map("code", code, "state", q.get("state")));
        }
        final String state = q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        // response_mode is not read, so the code always goes back in the query string of a 302.
        // Entra can also use fragment or form_post.
        return new Reply(302, null, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + state);
    }

    private Reply token(final String tenant, final Map<String, String> form, final String baseUrl) {
        // Only the authorization_code grant is served, and no refresh_token is ever returned.
        // Entra also takes refresh_token and client_credentials grants, among others.
        if (!"authorization_code".equals(form.get("grant_type"))) {
            throw new HttpError(400, "unsupported_grant_type", "Only authorization_code is supported");
        }
        final Code code = codes.remove(required(form, "code", "invalid_grant"));
        if (code == null || code.expires().isBefore(Instant.now()) || !code.tenant().equals(tenant)) {
            throw new HttpError(400, "invalid_grant", "The code is unknown, used, expired or of another tenant");
        }
        // The client is matched by client_id alone. Neither client_secret nor a client assertion
        // is checked, whereas Entra requires one of them from a confidential client.
        if (!code.clientId().equals(form.get("client_id"))) {
            throw new HttpError(400, "invalid_client", "client_id does not match the authorize request");
        }
        if (code.redirectUri() != null && !code.redirectUri().equals(form.get("redirect_uri"))) {
            throw new HttpError(400, "invalid_grant", "redirect_uri does not match the authorize request");
        }
        if (code.challenge() != null) {
            final String verifier = required(form, "code_verifier", "invalid_grant");
            final String expected = "S256".equals(code.challengeMethod()) ? base64(sha256(verifier.getBytes(StandardCharsets.US_ASCII))) : verifier;
            if (!expected.equals(code.challenge())) {
                throw new HttpError(400, "invalid_grant", "code_verifier does not match the code_challenge");
            }
        }
        final long now = Instant.now().getEpochSecond();
        // oid and sub are the same name-based UUID built from tenant and login_hint, so the same
        // hint in the same tenant path always gets the same ids. In Entra, oid is the id of the
        // user object, sub differs per application, and tid is the directory's GUID rather than
        // the path segment as given here.
        final String oid = UUID.nameUUIDFromBytes((tenant + "/" + code.user()).getBytes(StandardCharsets.UTF_8)).toString();
        // name is the login_hint cut at the first @, so a hint of the form name@domain gives name.
        // Entra takes the name from the user's directory entry instead.
        final Map<String, Object> claims = map("aud", code.clientId(), "iss", baseUrl + "/" + tenant + "/v2.0", "iat", now, "nbf", now,
                "exp", now + 3600, "name", code.user().replaceFirst("@.*", ""), "oid", oid, "preferred_username", code.user(),
                "sub", oid, "tid", tenant, "ver", "2.0");
        if (code.user().contains("@")) {
            claims.put("email", code.user());
        }
        if (code.nonce() != null) {
            claims.put("nonce", code.nonce());
        }
        final String scope = form.getOrDefault("scope", "openid");
        final Map<String, Object> accessClaims = new LinkedHashMap<>(claims);
        Arrays.stream(scope.split(" ")).filter(s -> s.endsWith(".default")).findFirst()
                .ifPresent(s -> accessClaims.put("aud", s.replaceFirst("/?\\.default$", "")));
        return Reply.ok(map("token_type", "Bearer", "scope", scope, "expires_in", 3600, "ext_expires_in", 3600,
                "access_token", jwt(accessClaims), "id_token", jwt(claims)));
    }

    private Map<String, Object> jwks() {
        final RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        // One key is published and it lives only as long as the process, so tokens signed before a
        // restart no longer verify. Entra's key set holds several rotating keys and lists x5t and
        // x5c certificate entries, which are left out here.
        return map("keys", List.of(map("kty", "RSA", "use", "sig", "alg", "RS256", "kid", keyId,
                "n", base64(unsigned(key.getModulus())), "e", base64(unsigned(key.getPublicExponent())))));
    }

    private String jwt(final Map<String, Object> claims) {
        final String content = base64(Json.write(map("alg", "RS256", "typ", "JWT", "kid", keyId)).getBytes(StandardCharsets.UTF_8))
                + "." + base64(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        try {
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + base64(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ===== helpers

    private static Set<String> fields(final String names) {
        return Set.of(names.trim().split("\\s+"));
    }

    private static void copy(final Map<String, Object> from, final Map<String, Object> to, final String fields) {
        for (final String field : fields.split(" ")) {
            to.put(field, from.get(field));
        }
    }

    private static boolean in(final Object value, final String csv) {
        final Set<String> allowed = csv(csv);
        return allowed.isEmpty() || allowed.contains(String.valueOf(value));
    }

    private static Set<String> csv(final String csv) {
        return csv == null ? Set.of() : Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    private static Map<String, String> form(final String encoded) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null) {
            for (final String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    final int eq = pair.indexOf('=');
                    values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String required(final Map<String, String> values, final String name, final String error) {
        final String value = values.get(name);
        if (value == null || value.isBlank()) {
            throw new HttpError(400, error, name + " is missing");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(final Object json) {
        if (!(json instanceof Map)) {
            throw new HttpError(400, "bad_request", "A JSON object is expected");
        }
        return (Map<String, Object>) json;
    }

    private static Long toLong(final Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        try {
            return value instanceof Number n ? n.longValue() : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad_request", "Not a number: " + value);
        }
    }

    private static Map<String, Object> map(final Object... keysAndValues) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String now() {
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now().withNano(0));
    }

    private String randomToken() {
        final byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static byte[] sha256(final byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned(final BigInteger value) {
        final byte[] bytes = value.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers BigDecimal. */
    private static final class Json {

        private final String s;
        private int i;

        private Json(final String s) {
            this.s = s;
        }

        static Object parse(final String text) {
            final Json json = new Json(text);
            try {
                final Object value = json.value();
                json.space();
                if (json.i != text.length()) {
                    throw json.error();
                }
                return value;
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw json.error();
            }
        }

        private HttpError error() {
            return new HttpError(400, "bad_request", "Invalid JSON at position " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(final char c) {
            space();
            if (s.charAt(i++) != c) {
                throw error();
            }
        }

        private Object value() {
            space();
            final char c = s.charAt(i);
            if (c == '{') {
                i++;
                final Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    final String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw error();
                }
                return map;
            }
            if (c == '[') {
                i++;
                final List<Object> list = new ArrayList<>();
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw error();
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (final String literal : new String[] {"true", "false", "null"}) {
                if (s.startsWith(literal, i)) {
                    i += literal.length();
                    return "null".equals(literal) ? null : Boolean.valueOf(literal);
                }
            }
            final int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            final String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw error();
            }
            final BigDecimal decimal = new BigDecimal(number);
            return number.matches("-?\\d{1,18}") ? (Object) decimal.longValueExact() : decimal;
        }

        private String string() {
            if (s.charAt(i++) != '"') {
                throw error();
            }
            final StringBuilder out = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                final char e = s.charAt(i++);
                switch (e) {
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    case '"', '\\', '/' -> out.append(e);
                    default -> throw error();
                }
            }
            return out.toString();
        }

        static String write(final Object value) {
            final StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(final Object value, final StringBuilder out) {
            if (value == null || value instanceof Boolean || value instanceof Number) {
                out.append(value);
            } else if (value instanceof Map<?, ?> map) {
                out.append('{');
                String separator = "";
                for (final Map.Entry<?, ?> entry : map.entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof Collection<?> list) {
                out.append('[');
                String separator = "";
                for (final Object item : list) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else {
                out.append('"');
                for (final char c : value.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            }
        }
    }
}
