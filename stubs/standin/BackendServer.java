// Stand-in for the app's own backend API (the server behind api_base_url): a small working server
// on this machine, with its data loaded from stubs/standin/seed.json and kept in memory.
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend API the app reaches through OkHttpListener, on the JDK's HTTP server. Paths are the
 * api_* formats of the app's strings, filled in OkHttpListener's argument order:
 * <pre>
 * GET  /api/languages
 * POST /api/login/{languageId}                                  body User (email, code)
 * POST /api/login/first-time/{languageId}                       body User (code, names, email)
 * POST /api/group-code/validate/{languageId}                    body User (code)
 * GET  /api/questions/52/{languageId}/{email}                   Bearer
 * GET  /api/questions/73/{languageId}/{email}                   Bearer
 * GET  /api/farmers/{languageId}                                Bearer
 * POST /api/farmers/create/{languageId}                         Bearer, body Farmer
 * GET  /api/farmers/exists/{registerNo}/{languageId}            Bearer
 * GET  /api/farmers/{farmerId}/delete/{languageId}              Bearer
 * GET  /api/farmers/{farmerId}/surveys/rejected/{languageId}?page=N    Bearer
 * GET  /api/farmers/{farmerId}/surveys/submitted/{languageId}?page=N   Bearer
 * POST /api/surveys/submit/{languageId}                         Bearer, body Survey
 * POST /api/surveys/{surveyId}/edit/{languageId}                Bearer, body Survey
 * GET  /api/surveys/detail/{surveyId}/{languageId}              Bearer
 * GET  /api/maps/{lat}/{lng}/{languageId}                       Bearer
 * GET  /api/aws                                                 Bearer
 * </pre>
 * Login checks the email and the group code and hands out a token; the calls marked Bearer need
 * "Authorization: Bearer {token}", else 401 {"error":"token_not_provided"|"token_invalid"|
 * "token_expired"} (or 404 {"error":"user_not_found"} when the token's data collector is gone).
 * Every 4xx/5xx body is a JSON object; app-level failures carry identifier, title and message.
 * An unknown language id falls back to English. No Authorization header is ever sent back.
 *
 * JSON keys: the app's models, i.e. the @SerializedName keys of Farmer, FieldSurvey, Survey,
 * ExpansionSlot, GroupCode and the snake_case keys of User, Question, ResponseMessage, ... .
 */
public class BackendServer {

    /**
     * Port that main uses when it gets no argument; the constructors take any port, and 0 makes
     * the JDK pick a free one, which getPort then reports.
     */
    public static final int DEFAULT_PORT = 8089;

    /**
     * Surveys per page of the rejected and submitted lists.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Half the side of the box around a point in which HCV maps count as near, in degrees.
     */
    public static final double NEAR_BOX_DEGREES = 0.5;

    /**
     * The only two values SurveyRecord.status takes here: a new survey is stored as submitted,
     * rejectSurvey alone turns it to rejected, and editSurvey turns it back to submitted.
     */
    private static final String STATUS_SUBMITTED = "submitted";
    private static final String STATUS_REJECTED = "rejected";
    /**
     * Values of type_of_survey and survey_identifier_id: 1 picks seed.questions52, 2 picks
     * seed.questions73, and fillSurvey refuses any other number with 422 survey_type_invalid.
     */
    private static final int SURVEY_52 = 1;
    private static final int SURVEY_73 = 2;
    /**
     * Every timestamp is a zero-padded UTC string in this fixed-width form, so plain string
     * comparison (farmerJson, surveyPage, farmersOf) orders them by time, e.g. 09:05:00 sorts
     * before 10:00:00.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * serializeNulls makes handle write null properties such as rejected_reason or next_page_url
     * as JSON null instead of leaving the keys out.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    /**
     * Kept in the order route() added them; dispatch takes the first one whose shape and method
     * fit, so when two patterns fit one path the earlier one wins.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Filled in handle before the lock on this is taken, from several worker threads at once,
     * hence its own synchronized wrapper.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Prefixes given to dropRequests; entries are never removed, so a prefix stays dropped for the
     * life of the server.
     */
    private final Set<String> droppedPaths = Collections.synchronizedSet(new HashSet<>());

    // Data, guarded by this
    private final Seed seed;
    /**
     * Every token issued, mapped to its data collector's id; nothing removes entries, so a token
     * of a removed collector still resolves and authenticate then answers 404 user_not_found.
     */
    private final Map<String, Integer> tokens = new HashMap<>();
    /**
     * Consulted only after tokens, so a token that was never issued answers token_invalid even if
     * it is listed here.
     */
    private final Set<String> expiredTokens = new HashSet<>();
    /**
     * Next ids to hand out, one above the largest id in the seed, so new records never reuse a
     * seeded id.
     */
    private int nextDataCollectorId;
    private int nextFarmerId;
    private int nextSurveyId;
    private int nextExpansionSlotId;
    /**
     * Starts as the seed's aws.endpoint; setS3Endpoint replaces it, and mapUrl and aws read it on
     * each request, so a change affects later answers only.
     */
    private String s3Endpoint;

    /**
     * Seeded from stubs/standin/seed.json.
     */
    public BackendServer(int port) throws IOException {
        // The seed file is whatever StandInServers.locateSeed returns for the name seed.json.
        this(port, StandInServers.locateSeed("seed.json"));
    }

    public BackendServer(int port, Path seedFile) throws IOException {
        // The snake_case naming policy maps seed keys onto the camelCase fields, e.g.
        // group_manager_id onto groupManagerId; the question sets use explicit @SerializedName
        // names because their keys end in digits.
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create().fromJson(reader, Seed.class);
        }
        // One above the largest seeded id, or 1 for an empty list: seeded farmer ids 3 and 7 give
        // nextFarmerId 8.
        nextDataCollectorId = 1 + seed.dataCollectors.stream().mapToInt(d -> d.id).max().orElse(0);
        nextFarmerId = 1 + seed.farmers.stream().mapToInt(f -> f.id).max().orElse(0);
        nextSurveyId = 1 + seed.surveys.stream().mapToInt(s -> s.id).max().orElse(0);
        // Seeded 5.2 surveys carry expansionSlotId 0, so only 7.3 surveys raise this counter.
        nextExpansionSlotId = 1 + seed.surveys.stream().mapToInt(s -> s.expansionSlotId).max().orElse(0);
        s3Endpoint = seed.aws.endpoint;

        // Bound to the loopback address only, so the server cannot be reached from other machines;
        // a backlog of 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Worker threads are daemons, so they alone do not keep the JVM running; each request runs
        // on one of them and then waits for the lock on this.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // A single context for the root sends every path to handle, which does all routing itself
        // through the routes list.
        server.createContext("/", this::handle);

        // Routes marked false need no token; every other route below requires a bearer token
        // before its handler runs.
        route("GET", "/api/languages", false, this::languages);
        route("POST", "/api/login/first-time/{languageId}", false, this::firstTimeLogin);
        route("POST", "/api/login/{languageId}", false, this::login);
        route("POST", "/api/group-code/validate/{languageId}", false, this::validateGroupCode);
        // Both question routes share one handler and differ only in the question set they pass.
        route("GET", "/api/questions/52/{languageId}/{email}", true, call -> questions(call, SURVEY_52));
        route("GET", "/api/questions/73/{languageId}/{email}", true, call -> questions(call, SURVEY_73));
        route("GET", "/api/farmers/{languageId}", true, this::farmers);
        route("POST", "/api/farmers/create/{languageId}", true, this::createFarmer);
        route("GET", "/api/farmers/exists/{registerNo}/{languageId}", true, this::farmerExists);
        route("GET", "/api/farmers/{farmerId}/delete/{languageId}", true, this::deleteFarmer);
        route("GET", "/api/farmers/{farmerId}/surveys/rejected/{languageId}", true, call -> surveyPage(call, STATUS_REJECTED));
        route("GET", "/api/farmers/{farmerId}/surveys/submitted/{languageId}", true, call -> surveyPage(call, STATUS_SUBMITTED));
        route("POST", "/api/surveys/submit/{languageId}", true, this::submitSurvey);
        route("POST", "/api/surveys/{surveyId}/edit/{languageId}", true, this::editSurvey);
        route("GET", "/api/surveys/detail/{surveyId}/{languageId}", true, this::surveyDetail);
        route("GET", "/api/maps/{lat}/{lng}/{languageId}", true, this::maps);
        route("GET", "/api/aws", true, this::aws);
    }

    public void start() {
        server.start();
    }

    /**
     * stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the worker
     * threads that are still running.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The port actually bound, which differs from the constructor's argument when that was 0.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The value api_base_url must have to reach this server, e.g. http://localhost:8089.
     */
    public String getBaseUrl() {
        // Uses localhost while the socket is bound to the loopback address returned by
        // InetAddress.
        return "http://localhost:" + getPort();
    }

    /**
     * Where the S3 stand-in runs; map URLs and the AWS details point there.
     */
    public synchronized void setS3Endpoint(String s3Endpoint) {
        // Synchronized because the endpoints read s3Endpoint while holding the same lock on this.
        this.s3Endpoint = s3Endpoint;
    }

    // ---------------------------------------------------------------------------------------------
    // Test hooks

    /**
     * A valid token for a data collector, as a login would give (to start the app logged in).
     */
    public synchronized String issueToken(String email) {
        // Throws for an unknown email; otherwise stores a fresh token exactly as loginAnswer does,
        // so the token works on every Bearer route.
        DataCollector dataCollector = dataCollectorByEmail(email);
        if (dataCollector == null) {
            throw new IllegalArgumentException("No data collector " + email);
        }
        return newToken(dataCollector);
    }

    /**
     * Later calls with this token get 401 {"error":"token_expired"}.
     */
    public synchronized void expireToken(String token) {
        // The token stays in tokens, which is why authenticate can tell an expired token from one
        // that was never issued.
        expiredTokens.add(token);
    }

    /**
     * Removes a data collector (and their farmers and surveys); their tokens then get
     * {"error":"user_not_found"}.
     */
    public synchronized void removeDataCollector(String email) {
        // An unknown email does nothing; the collector's tokens stay in tokens, so later calls
        // with them reach the user_not_found branch of authenticate.
        DataCollector dataCollector = dataCollectorByEmail(email);
        if (dataCollector != null) {
            seed.dataCollectors.remove(dataCollector);
            // removeFarmer also drops each farmer's surveys, so nothing remains that points at the
            // removed collector.
            for (FarmerRecord farmer : farmersOf(dataCollector)) {
                removeFarmer(farmer);
            }
        }
    }

    /**
     * All stored surveys as stored: id, farmer_id, type_of_survey, survey_title, status,
     * rejected_reason, survey_created_at, updated_at, start_date, size, survey_location, survey (the
     * "survey" array the app sent) and expansion_slot_id.
     */
    public synchronized List<JsonObject> getSurveys() {
        // Each entry is a fresh snake_case tree built by storedJson, so changing it does not touch
        // the stored record.
        List<JsonObject> list = new ArrayList<>();
        for (SurveyRecord survey : seed.surveys) {
            list.add(storedJson(survey));
        }
        return list;
    }

    /**
     * One stored survey (see getSurveys), or null.
     */
    public synchronized JsonObject getSurvey(int surveyId) {
        SurveyRecord survey = surveyById(surveyId);
        return survey == null ? null : storedJson(survey);
    }

    /**
     * The farmers of a data collector, as the farmer list answers them.
     */
    public synchronized List<JsonObject> getFarmers(String email) {
        // An unknown email gives an empty list rather than an error; the order is that of
        // farmersOf, most recently updated first.
        List<JsonObject> list = new ArrayList<>();
        DataCollector dataCollector = dataCollectorByEmail(email);
        if (dataCollector != null) {
            for (FarmerRecord farmer : farmersOf(dataCollector)) {
                list.add(farmerJson(farmer));
            }
        }
        return list;
    }

    /**
     * Rejects a survey with a reason, as the group manager's review would.
     */
    public synchronized void rejectSurvey(int surveyId, String reason) {
        // An unknown id throws instead of answering; a survey of any status can be rejected.
        SurveyRecord survey = surveyById(surveyId);
        if (survey == null) {
            throw new IllegalArgumentException("No survey " + surveyId);
        }
        survey.status = STATUS_REJECTED;
        survey.rejectedReason = reason;
        // updatedAt is set equal to rejectedAt, so the survey moves to the top of the rejected
        // list, which surveyPage sorts by updatedAt.
        survey.rejectedAt = now();
        survey.updatedAt = survey.rejectedAt;
    }

    /**
     * The requests received so far, as "METHOD /path?query".
     */
    public List<String> getRequests() {
        // The copy is made while holding the list's own lock, so requests added concurrently do
        // not disturb it.
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Later requests whose path starts with the prefix get no answer: the connection is closed, as
     * when the network drops.
     */
    public void dropRequests(String pathPrefix) {
        // Matched against the raw, still percent-encoded path; the request is still recorded in
        // requests before it is dropped.
        droppedPaths.add(pathPrefix);
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the port and the optional second one a seed file path; a port that
        // is not a number throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backendServer = args.length > 1 ? new BackendServer(port, Path.of(args[1])) : new BackendServer(port);
        backendServer.start();
        System.out.println("Backend stand-in on " + backendServer.getBaseUrl());
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints: accounts

    private JsonElement languages(Call call) {
        // Needs no token and ignores the call; languages appear in seed order.
        JsonArray list = new JsonArray();
        for (Language language : seed.languages) {
            JsonObject json = new JsonObject();
            json.addProperty("id", language.id);
            json.addProperty("language_code", language.code);
            json.addProperty("language_name", language.name);
            list.add(json);
        }
        return list;
    }

    private JsonElement login(Call call) throws ApiError {
        // bodyObject answers 400 bad_request for an empty body or one that is not a JSON object.
        JsonObject body = call.bodyObject();
        String email = string(body, "email");
        String code = string(body, "code");
        // The email lookup trims and ignores case, and the group code must be the collector's own
        // one, compared the same way, so "ABC " matches a stored "abc".
        DataCollector dataCollector = dataCollectorByEmail(email);
        GroupCode groupCode = dataCollector == null ? null : groupCodeById(dataCollector.groupCodeId);
        // An unknown email, a missing code and a wrong code all give the same 401 login_failed
        // answer.
        if (code == null || groupCode == null || !groupCode.code.equalsIgnoreCase(code.trim())) {
            throw fail(401, "login_failed", "Login failed", "The email or the group code is not correct.");
        }
        // Each login adds a new token; earlier tokens of the collector stay valid.
        return loginAnswer(dataCollector);
    }

    private JsonElement firstTimeLogin(Call call) throws ApiError {
        JsonObject body = call.bodyObject();
        // Checks run in this order: unknown group code (404), a missing name or email (422), a
        // badly formed email (422), then an email already registered (422).
        GroupCode groupCode = groupCodeByCode(string(body, "code"));
        if (groupCode == null) {
            throw groupCodeInvalid();
        }
        String firstName = string(body, "first_name");
        String lastName = string(body, "last_name");
        String email = string(body, "email");
        if (isBlank(firstName) || isBlank(lastName) || isBlank(email)) {
            throw fail(422, "profile_incomplete", "Profile incomplete", "First name, last name and email are required.");
        }
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw fail(422, "email_invalid", "Invalid email", "Please enter a valid email address.");
        }
        if (dataCollectorByEmail(email) != null) {
            throw fail(422, "email_taken", "Email already registered", "This email is already registered. Please log in instead.");
        }
        // The new collector takes its id from nextDataCollectorId and inherits has_communal_land
        // from the group code it signed up with.
        DataCollector dataCollector = new DataCollector();
        dataCollector.id = nextDataCollectorId++;
        dataCollector.email = email.trim();
        dataCollector.firstName = firstName.trim();
        dataCollector.lastName = lastName.trim();
        dataCollector.groupCodeId = groupCode.id;
        dataCollector.hasCommunalLand = groupCode.hasCommunalLand;
        // The collector lives only in memory: the seed file is not rewritten, so a restart forgets
        // it.
        seed.dataCollectors.add(dataCollector);
        return loginAnswer(dataCollector);
    }

    private JsonElement validateGroupCode(Call call) throws ApiError {
        // Needs no token; an unknown or missing code answers 404 group_code_invalid.
        GroupCode groupCode = groupCodeByCode(string(call.bodyObject(), "code"));
        if (groupCode == null) {
            throw groupCodeInvalid();
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", groupCode.id);
        json.addProperty("group_manager_id", groupCode.groupManagerId);
        json.addProperty("code", groupCode.code);
        json.add("group_manager", groupManagerJson(groupCode));
        return json;
    }

    private JsonObject loginAnswer(DataCollector dataCollector) {
        JsonObject dataCollectorJson = new JsonObject();
        dataCollectorJson.addProperty("email", dataCollector.email);
        dataCollectorJson.addProperty("first_name", dataCollector.firstName);
        dataCollectorJson.addProperty("last_name", dataCollector.lastName);
        // groupManagerJson gives an empty object when the group code or its manager cannot be
        // found, so group_manager is never null.
        dataCollectorJson.add("group_manager", groupManagerJson(groupCodeById(dataCollector.groupCodeId)));
        dataCollectorJson.addProperty("has_communal_land", dataCollector.hasCommunalLand);

        JsonObject json = new JsonObject();
        json.addProperty("token", newToken(dataCollector));
        json.add("data_collector", dataCollectorJson);
        return json;
    }

    /**
     * Scans all managers rather than stopping at the first match, so when ids repeat the last
     * matching manager's name and company win.
     */
    private JsonObject groupManagerJson(GroupCode groupCode) {
        JsonObject json = new JsonObject();
        for (GroupManager groupManager : seed.groupManagers) {
            if (groupCode != null && groupManager.id == groupCode.groupManagerId) {
                json.addProperty("name", groupManager.name);
                json.addProperty("company", groupManager.company);
            }
        }
        return json;
    }

    private static ApiError groupCodeInvalid() {
        return fail(404, "group_code_invalid", "Invalid group code",
                "This group code does not exist. Please check it with your group manager.");
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints: questions

    private JsonElement questions(Call call, int surveyIdentifierId) throws ApiError {
        // The email in the path must belong to the token's collector, ignoring case; asking for
        // another account's questions gives 403 email_mismatch.
        String email = call.param("email");
        if (email == null || !email.equalsIgnoreCase(call.user.email)) {
            throw fail(403, "email_mismatch", "Wrong account", "The questions were asked for another account.");
        }
        return questionList(surveyIdentifierId, call.language());
    }

    /**
     * The question set in a language: texts and tooltips fall back to English where the seed has
     * no translation.
     */
    private JsonArray questionList(int surveyIdentifierId, Language language) {
        // Built afresh from the seed on each call, so callers such as surveyDetail may add keys to
        // the result without changing the seed.
        JsonArray list = new JsonArray();
        for (JsonElement element : surveyIdentifierId == SURVEY_52 ? seed.questions52 : seed.questions73) {
            JsonObject source = element.getAsJsonObject();
            JsonObject json = new JsonObject();
            // The seed must give every question id, type and arrangement_order; a missing one
            // makes get return null and the request ends in the 500 branch of handle.
            json.addProperty("id", source.get("id").getAsInt());
            json.addProperty("type", source.get("type").getAsInt());
            json.addProperty("question", localized(source.get("question"), language));
            json.addProperty("identifier", string(source, "identifier"));
            json.addProperty("definition", string(source, "definition"));
            json.addProperty("title", string(source, "title"));
            json.addProperty("tooltip", localized(source.get("tooltip"), language));
            json.addProperty("arrangement_order", source.get("arrangement_order").getAsInt());
            json.addProperty("survey_identifier_id", surveyIdentifierId);
            JsonArray dropdownAnswerList = new JsonArray();
            // Each dropdown string becomes an {"answer": ...} object; a question without dropdown
            // gets an empty array, never a missing key.
            if (source.has("dropdown")) {
                for (JsonElement option : source.getAsJsonArray("dropdown")) {
                    JsonObject dropdownAnswer = new JsonObject();
                    dropdownAnswer.addProperty("answer", option.getAsString());
                    dropdownAnswerList.add(dropdownAnswer);
                }
            }
            json.add("dropdown_answer_list", dropdownAnswerList);
            list.add(json);
        }
        return list;
    }

    /**
     * A plain string is used for every language; an object keyed by language code falls back to
     * "en": {"en":"Size","fr":"Taille"} gives "Taille" for fr and "Size" for de; null or no
     * English text gives null.
     */
    private static String localized(JsonElement value, Language language) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        JsonObject texts = value.getAsJsonObject();
        JsonElement text = texts.has(language.code) ? texts.get(language.code) : texts.get("en");
        return text == null ? null : text.getAsString();
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints: farmers

    private JsonElement farmers(Call call) {
        // Only the token's own farmers, in farmersOf order, each with its survey totals computed
        // by farmerJson.
        JsonArray list = new JsonArray();
        for (FarmerRecord farmer : farmersOf(call.user)) {
            list.add(farmerJson(farmer));
        }
        return list;
    }

    private JsonElement createFarmer(Call call) throws ApiError {
        JsonObject body = call.bodyObject();
        String firstName = string(body, "first_name");
        String lastName = string(body, "last_name");
        String registerNo = string(body, "register_no");
        if (isBlank(firstName) || isBlank(lastName) || isBlank(registerNo)) {
            throw fail(422, "farmer_incomplete", "Farmer incomplete", "First name, last name and registration number are required.");
        }
        // The duplicate check is per collector and ignores case after trimming, so two collectors
        // may each have a farmer with the same register number.
        if (farmerByRegisterNo(call.user, registerNo.trim()) != null) {
            throw fail(422, "farmer_exists", "Duplicate registration number",
                    "A farmer with this registration number already exists.");
        }
        FarmerRecord farmer = new FarmerRecord();
        farmer.id = nextFarmerId++;
        farmer.dataCollectorId = call.user.id;
        farmer.firstName = firstName.trim();
        farmer.lastName = lastName.trim();
        farmer.registerNo = registerNo.trim();
        farmer.location = string(body, "location");
        // True only when communal_land is a JSON primitive reading as true; a missing key, null,
        // an object or an array gives false.
        farmer.communalLand = body.has("communal_land") && body.get("communal_land").isJsonPrimitive()
                && body.get("communal_land").getAsBoolean();
        farmer.updatedAt = now();
        seed.farmers.add(farmer);
        return farmerJson(farmer);
    }

    private JsonElement farmerExists(Call call) throws ApiError {
        // Looks only among the token's own farmers; the register number comes from the decoded
        // path and farmerByRegisterNo trims it.
        FarmerRecord farmer = farmerByRegisterNo(call.user, call.param("registerNo"));
        if (farmer == null) {
            throw farmerNotExist();
        }
        return farmerJson(farmer);
    }

    private JsonElement deleteFarmer(Call call) throws ApiError {
        // A farmer id that is not a number answers 404 via intParam, and a farmer of another
        // collector answers the same 404 as one that does not exist.
        FarmerRecord farmer = ownFarmer(call.user, call.intParam("farmerId"));
        if (farmer == null) {
            throw farmerNotExist();
        }
        // The farmer's surveys go too; the message is still built from the removed record, which
        // this method holds.
        removeFarmer(farmer);
        JsonObject json = new JsonObject();
        json.addProperty("identifier", "farmer_deleted");
        json.addProperty("title", "Farmer deleted");
        json.addProperty("message", farmer.firstName + " " + farmer.lastName + " has been deleted.");
        return json;
    }

    /**
     * The totals are derived on every call from all stored surveys, so they follow submissions,
     * edits and rejections without being stored.
     */
    private JsonObject farmerJson(FarmerRecord farmer) {
        int amountOfSurvey = 0;
        int numberOfRejectedSurvey = 0;
        float totalSizeOfField = 0;
        String recentSurveySubmittedAt = null;
        for (SurveyRecord survey : seed.surveys) {
            if (survey.farmerId == farmer.id) {
                amountOfSurvey++;
                totalSizeOfField += survey.size;
                if (STATUS_REJECTED.equals(survey.status)) {
                    numberOfRejectedSurvey++;
                }
                // Keeps the latest survey_created_at by string comparison, which matches time
                // order because of the fixed TIMESTAMP form; no surveys leaves null.
                if (recentSurveySubmittedAt == null || survey.surveyCreatedAt.compareTo(recentSurveySubmittedAt) > 0) {
                    recentSurveySubmittedAt = survey.surveyCreatedAt;
                }
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", farmer.id);
        json.addProperty("data_collector_id", farmer.dataCollectorId);
        json.addProperty("first_name", farmer.firstName);
        json.addProperty("last_name", farmer.lastName);
        json.addProperty("register_no", farmer.registerNo);
        json.addProperty("location", farmer.location);
        json.addProperty("updated_at", farmer.updatedAt);
        json.addProperty("amount_of_survey", amountOfSurvey);
        // Rounds to three decimals: 1.23456 gives Math.round(1234.56) = 1235, then 1.235.
        json.addProperty("total_size_of_field", Math.round(totalSizeOfField * 1000) / 1000f);
        // 1 as soon as any of the farmer's surveys is rejected, else 0.
        json.addProperty("is_flagged", numberOfRejectedSurvey > 0 ? 1 : 0);
        json.addProperty("recent_survey_submitted_at", recentSurveySubmittedAt);
        json.addProperty("number_of_rejected_survey", numberOfRejectedSurvey);
        json.addProperty("communal_land", farmer.communalLand);
        return json;
    }

    private static ApiError farmerNotExist() {
        return fail(404, "farmer_not_exist", "Farmer not found", "Farmer Not Exist");
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints: surveys

    private JsonElement submitSurvey(Call call) throws ApiError {
        JsonObject body = call.bodyObject();
        // A missing farmer_id reads as 0, and a farmer of another collector counts as missing;
        // both answer 422 farmer_not_exist.
        FarmerRecord farmer = ownFarmer(call.user, intValue(body, "farmer_id"));
        if (farmer == null) {
            throw fail(422, "farmer_not_exist", "Farmer not found", "The survey names no farmer of this account.");
        }
        SurveyRecord survey = new SurveyRecord();
        // The id is taken before fillSurvey checks the body, so a refused body still uses up an id
        // and later ids skip it.
        survey.id = nextSurveyId++;
        survey.farmerId = farmer.id;
        survey.surveyCreatedAt = now();
        survey.status = STATUS_SUBMITTED;
        // fillSurvey validates the body and sets type, title, sizes, location, answers and
        // updatedAt; it throws before the record is added to the seed.
        fillSurvey(survey, body, intValue(body, "type_of_survey"));
        // Only 7.3 surveys get an expansion slot id; 5.2 surveys keep 0.
        if (survey.typeOfSurvey == SURVEY_73) {
            survey.expansionSlotId = nextExpansionSlotId++;
        }
        seed.surveys.add(survey);
        // The farmer's updatedAt follows the survey's, so farmersOf lists this farmer first
        // afterwards.
        farmer.updatedAt = survey.updatedAt;
        return surveyJson(survey);
    }

    private JsonElement editSurvey(Call call) throws ApiError {
        // Only a survey whose farmer belongs to the token's collector is found; any other id
        // answers 404 survey_not_exist.
        SurveyRecord survey = ownSurvey(call.user, call.intParam("surveyId"));
        if (survey == null) {
            throw surveyNotExist();
        }
        if (!STATUS_REJECTED.equals(survey.status)) {
            throw fail(422, "survey_not_editable", "Survey cannot be edited", "Only rejected surveys can be edited.");
        }
        JsonObject body = call.bodyObject();
        // The stored type is passed, so the body's type_of_survey is not read on edit;
        // rejectedReason and rejectedAt are left as they were.
        fillSurvey(survey, body, survey.typeOfSurvey);
        survey.status = STATUS_SUBMITTED;
        FarmerRecord farmer = ownFarmer(call.user, survey.farmerId);
        if (farmer != null) {
            farmer.updatedAt = survey.updatedAt;
        }
        return surveyJson(survey);
    }

    /**
     * Checks a submitted survey body and copies it into the record: title, start date, sizes,
     * location and the answers ("survey") as sent.
     */
    private void fillSurvey(SurveyRecord survey, JsonObject body, int typeOfSurvey) throws ApiError {
        // Checks run in order: survey type, title, presence of the survey array, the 7.3
        // expansion, then every question id.
        if (typeOfSurvey != SURVEY_52 && typeOfSurvey != SURVEY_73) {
            throw fail(422, "survey_type_invalid", "Unknown survey type", "type_of_survey must be 1 (5.2) or 2 (7.3).");
        }
        String title = string(body, "survey_title");
        if (isBlank(title)) {
            throw fail(422, "survey_title_missing", "Survey title missing", "The survey has no title.");
        }
        if (!body.has("survey") || !body.get("survey").isJsonArray()) {
            throw fail(422, "survey_answers_missing", "Survey answers missing", "The survey has no answers.");
        }
        // A deep copy, so the stored answers form their own tree that later answers built from
        // them cannot reach back into.
        JsonArray answers = body.getAsJsonArray("survey").deepCopy();
        Set<Integer> knownIds = new HashSet<>();
        // The ids of the chosen question set; each answered question_id must be one of them.
        for (JsonElement question : typeOfSurvey == SURVEY_52 ? seed.questions52 : seed.questions73) {
            knownIds.add(question.getAsJsonObject().get("id").getAsInt());
        }

        float size;
        JsonArray location;
        List<JsonObject> questionAnswers = new ArrayList<>();
        // For 5.2 each element of survey is one answer, and size and location come from the
        // top-level size_of_plantation and survey_location.
        if (typeOfSurvey == SURVEY_52) {
            for (JsonElement element : answers) {
                questionAnswers.add(element.getAsJsonObject());
            }
            size = floatValue(body, "size_of_plantation");
            location = array(body, "survey_location");
        } else {
            // For 7.3 only the first element and its first expansion are read; size and location
            // come from that expansion's size_of_proposed and survey_location.
            JsonObject slot = answers.size() > 0 ? firstExpansion(answers.get(0).getAsJsonObject()) : null;
            if (slot == null) {
                throw fail(422, "expansion_missing", "Expansion missing", "A 7.3 survey needs one expansion.");
            }
            // Untitled questions sit at the top level, the steps' questions in the expansion.
            for (JsonObject holder : new JsonObject[]{answers.get(0).getAsJsonObject(), slot}) {
                for (JsonElement element : array(holder, "question")) {
                    questionAnswers.add(element.getAsJsonObject());
                }
            }
            size = floatValue(slot, "size_of_proposed");
            location = array(slot, "survey_location");
        }
        // A missing question_id reads as 0, so it is refused unless the set has a question with id
        // 0.
        for (JsonObject questionAnswer : questionAnswers) {
            if (!knownIds.contains(intValue(questionAnswer, "question_id"))) {
                throw fail(422, "question_unknown", "Unknown question",
                        "Question " + intValue(questionAnswer, "question_id") + " is not part of this survey.");
            }
        }

        // Nothing is assigned until every check has passed, so a refused edit leaves the stored
        // survey unchanged.
        survey.typeOfSurvey = typeOfSurvey;
        survey.surveyTitle = title.trim();
        survey.startDate = string(body, "start_date");
        // Read from the top level for both types; missing or not a number gives 0.
        survey.sizeOfCurrentPlantation = floatValue(body, "size_of_current_plantation");
        survey.size = size;
        survey.surveyLocation = location;
        survey.survey = answers;
        survey.updatedAt = now();
    }

    private JsonElement surveyPage(Call call, String status) throws ApiError {
        // Only the token's own farmers; another collector's farmer id answers 404
        // farmer_not_exist.
        FarmerRecord farmer = ownFarmer(call.user, call.intParam("farmerId"));
        if (farmer == null) {
            throw farmerNotExist();
        }
        List<SurveyRecord> matching = new ArrayList<>();
        for (SurveyRecord survey : seed.surveys) {
            if (survey.farmerId == farmer.id && status.equals(survey.status)) {
                matching.add(survey);
            }
        }
        // reversed() applies to the whole comparator: newest updatedAt first, and equal times put
        // the higher id first.
        matching.sort(Comparator.comparing((SurveyRecord survey) -> survey.updatedAt)
                .thenComparingInt(survey -> survey.id).reversed());

        int page = 1;
        try {
            // A page below 1 becomes 1, and a missing or non-numeric page reads as the first page.
            page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            // the first page
        }
        // Rounds up and is at least 1: 23 surveys give (23 + 9) / 10 = 3 pages, and no surveys
        // still give 1.
        int lastPage = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray list = new JsonArray();
        // Page 3 of 23 surveys covers indexes 20 to 22; a page past lastPage gives an empty list
        // while current_page still echoes the request.
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matching.size(), page * PAGE_SIZE); i++) {
            list.add(fieldSurveyJson(matching.get(i)));
        }

        JsonObject json = new JsonObject();
        json.addProperty("current_page", page);
        json.addProperty("last_page", lastPage);
        json.addProperty("per_page", PAGE_SIZE);
        json.addProperty("total", matching.size());
        // Built from the Host header the client sent, so the link points back at the address it
        // used; null on the last page or beyond.
        json.add("next_page_url", page < lastPage
                ? gson.toJsonTree(call.baseUrl() + call.path + "?page=" + (page + 1)) : JsonNull.INSTANCE);
        json.add("field_survey_list", list);
        return json;
    }

    /**
     * SurveyInfo: the survey row and its question set in the language, with the stored answers in
     * each question's answer_list. For 7.3 the questions sit in question_and_answer_list[0]
     * .expansion_question_answer_list, the entry standing for the expansion slot.
     */
    private JsonElement surveyDetail(Call call) throws ApiError {
        // Only own surveys; questions and answers come back in the language given in the path.
        SurveyRecord survey = ownSurvey(call.user, call.intParam("surveyId"));
        if (survey == null) {
            throw surveyNotExist();
        }
        Map<Integer, JsonArray> answersById = new HashMap<>();
        List<JsonObject> questionAnswers = new ArrayList<>();
        if (survey.typeOfSurvey == SURVEY_52) {
            for (JsonElement element : survey.survey) {
                questionAnswers.add(element.getAsJsonObject());
            }
        } else if (survey.survey.size() > 0) {
            JsonObject top = survey.survey.get(0).getAsJsonObject();
            JsonObject slot = firstExpansion(top);
            // Without an expansion only the top-level questions are read.
            for (JsonObject holder : slot == null ? new JsonObject[]{top} : new JsonObject[]{top, slot}) {
                for (JsonElement element : array(holder, "question")) {
                    questionAnswers.add(element.getAsJsonObject());
                }
            }
        }
        // Answers are keyed by question_id; a question answered twice keeps its last answerArray,
        // and entries whose answerArray is not an array are left out.
        for (JsonObject questionAnswer : questionAnswers) {
            JsonElement answerArray = questionAnswer.get("answerArray");
            if (answerArray != null && answerArray.isJsonArray()) {
                answersById.put(intValue(questionAnswer, "question_id"), answerArray.getAsJsonArray().deepCopy());
            }
        }

        // A fresh list, so adding answer_list or completed here does not touch the seed questions.
        JsonArray questionList = questionList(survey.typeOfSurvey, call.language());
        for (JsonElement element : questionList) {
            JsonObject question = element.getAsJsonObject();
            JsonArray answers = answersById.get(question.get("id").getAsInt());
            if (answers != null) {
                question.add("answer_list", answers);
            } else {
                // Left out of the survey as sent: hidden behind its gate question, so it was done
                question.addProperty("completed", true);
            }
        }

        JsonArray questionAndAnswerList;
        // A 5.2 survey returns the question list as it is; a 7.3 survey wraps it in one entry
        // whose id and expansion_id are the survey's expansion slot id and whose question text is
        // the survey title.
        if (survey.typeOfSurvey == SURVEY_52) {
            questionAndAnswerList = questionList;
        } else {
            JsonObject expansion = new JsonObject();
            expansion.addProperty("id", survey.expansionSlotId);
            expansion.addProperty("type", 0);
            expansion.addProperty("question", survey.surveyTitle);
            expansion.addProperty("survey_identifier_id", SURVEY_73);
            expansion.addProperty("expansion_id", survey.expansionSlotId);
            expansion.add("expansion_question_answer_list", questionList);
            questionAndAnswerList = new JsonArray();
            questionAndAnswerList.add(expansion);
        }

        JsonObject json = new JsonObject();
        json.add("survey", surveyJson(survey));
        json.add("question_and_answer_list", questionAndAnswerList);
        return json;
    }

    /**
     * The Survey row (Survey / ExpansionSlot keys).
     */
    private JsonObject surveyJson(SurveyRecord survey) {
        // Built from the record on each call; survey_location is deep-copied so the answer tree
        // never holds the stored array itself.
        JsonObject json = new JsonObject();
        json.addProperty("id", survey.id);
        json.addProperty("farmer_id", survey.farmerId);
        json.addProperty("survey_identifier_id", survey.typeOfSurvey);
        json.addProperty("title", survey.surveyTitle);
        json.addProperty("is_rejected", STATUS_REJECTED.equals(survey.status) ? 1 : 0);
        json.addProperty("rejected_reason", survey.rejectedReason);
        json.addProperty("survey_created_at", survey.surveyCreatedAt);
        json.addProperty("updated_at", survey.updatedAt);
        json.addProperty("rejected_at", survey.rejectedAt);
        json.addProperty("size_of_current_plantation", survey.sizeOfCurrentPlantation);
        json.addProperty("start_date", survey.startDate);
        json.add("survey_location", survey.surveyLocation == null ? new JsonArray() : survey.surveyLocation.deepCopy());
        // A 5.2 survey carries its size at the top level; a 7.3 survey carries it, with its
        // location, in a one-element expansion_slot array as size_of_proposed_expansion.
        if (survey.typeOfSurvey == SURVEY_52) {
            json.addProperty("size_of_plantation", survey.size);
        } else {
            JsonObject slot = new JsonObject();
            slot.addProperty("id", survey.expansionSlotId);
            slot.addProperty("survey_id", survey.id);
            slot.addProperty("title", survey.surveyTitle);
            slot.addProperty("is_rejected", STATUS_REJECTED.equals(survey.status) ? 1 : 0);
            slot.addProperty("rejected_reason", survey.rejectedReason);
            slot.addProperty("updated_at", survey.updatedAt);
            slot.addProperty("rejected_at", survey.rejectedAt);
            slot.addProperty("size_of_proposed_expansion", survey.size);
            slot.add("survey_location", survey.surveyLocation == null ? new JsonArray() : survey.surveyLocation.deepCopy());
            JsonArray slots = new JsonArray();
            slots.add(slot);
            json.add("expansion_slot", slots);
        }
        return json;
    }

    /**
     * A row of the rejected and submitted lists (FieldSurvey keys).
     */
    private JsonObject fieldSurveyJson(SurveyRecord survey) {
        // List rows drop the top-level sizes and location; for 7.3 the expansion_slot entry keeps
        // its own size and location.
        JsonObject json = surveyJson(survey);
        json.remove("size_of_current_plantation");
        json.remove("size_of_plantation");
        json.remove("survey_location");
        return json;
    }

    /**
     * Dumps every record field under snake_case names, e.g. typeOfSurvey as type_of_survey and
     * expansionSlotId as expansion_slot_id, with nulls kept; a new Gson is built on each call.
     */
    private JsonObject storedJson(SurveyRecord survey) {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls()
                .create().toJsonTree(survey).getAsJsonObject();
    }

    /**
     * Null when expansion is missing, empty or does not start with an object; otherwise only its
     * first element counts.
     */
    private static JsonObject firstExpansion(JsonObject top) {
        JsonArray expansions = array(top, "expansion");
        return expansions.size() > 0 && expansions.get(0).isJsonObject() ? expansions.get(0).getAsJsonObject() : null;
    }

    private static ApiError surveyNotExist() {
        return fail(404, "survey_not_exist", "Survey not found", "This survey does not exist.");
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints: maps and AWS details

    private JsonElement maps(Call call) throws ApiError {
        double lat;
        double lng;
        try {
            // Path values are already decoded; any value Double.parseDouble refuses answers 422
            // location_invalid.
            lat = Double.parseDouble(call.param("lat"));
            lng = Double.parseDouble(call.param("lng"));
        } catch (NumberFormatException e) {
            throw fail(422, "location_invalid", "Invalid location", "Latitude and longitude must be numbers.");
        }
        List<MapRecord> near = new ArrayList<>();
        for (MapRecord map : seed.maps) {
            // A square box, not a circle: around (10.0, 20.0) a map at (10.4, 19.6) counts, one at
            // (10.6, 20.0) does not.
            if (Math.abs(map.lat - lat) <= NEAR_BOX_DEGREES && Math.abs(map.lng - lng) <= NEAR_BOX_DEGREES) {
                near.add(map);
            }
        }
        // Nearest first by squared difference in degrees, which treats latitude and longitude as a
        // flat grid.
        near.sort(Comparator.comparingDouble(map -> (map.lat - lat) * (map.lat - lat) + (map.lng - lng) * (map.lng - lng)));
        JsonArray list = new JsonArray();
        for (MapRecord map : near) {
            JsonObject json = new JsonObject();
            json.addProperty("map_url", mapUrl(map));
            json.addProperty("filename", map.filename);
            json.addProperty("lat", map.lat);
            json.addProperty("lng", map.lng);
            list.add(json);
        }
        return list;
    }

    /**
     * {S3 endpoint}/{bucket}.s3.localhost.com/geojson/{file}: loads from the S3 stand-in as it is,
     * and the text after its last ".com/" is the S3 key geojson/{file}.
     */
    private String mapUrl(MapRecord map) {
        // Reads s3Endpoint and the seeded bucket at call time, so setS3Endpoint changes every
        // later map URL.
        return s3Endpoint + "/" + seed.aws.bucket + ".s3.localhost.com/" + S3Server.SEED_PREFIX + map.filename;
    }

    /**
     * Returns the seeded access and secret keys with the current S3 endpoint to any holder of a
     * valid token.
     */
    private JsonElement aws(Call call) {
        JsonObject json = new JsonObject();
        json.addProperty("access_key", seed.aws.accessKey);
        json.addProperty("secret_key", seed.aws.secretKey);
        json.addProperty("endpoint", s3Endpoint);
        return json;
    }

    // ---------------------------------------------------------------------------------------------
    // Data access (callers hold the lock)

    private DataCollector dataCollectorByEmail(String email) {
        // Trims the argument but not the stored email, ignores case, and returns the first match.
        if (email == null) {
            return null;
        }
        for (DataCollector dataCollector : seed.dataCollectors) {
            if (dataCollector.email.equalsIgnoreCase(email.trim())) {
                return dataCollector;
            }
        }
        return null;
    }

    private GroupCode groupCodeById(int id) {
        for (GroupCode groupCode : seed.groupCodes) {
            if (groupCode.id == id) {
                return groupCode;
            }
        }
        return null;
    }

    /**
     * Trims the argument and ignores case, so " abc " finds a stored "abc"; null gives null.
     */
    private GroupCode groupCodeByCode(String code) {
        if (code == null) {
            return null;
        }
        for (GroupCode groupCode : seed.groupCodes) {
            if (groupCode.code.equalsIgnoreCase(code.trim())) {
                return groupCode;
            }
        }
        return null;
    }

    /**
     * A data collector's farmers, most recently updated first.
     */
    private List<FarmerRecord> farmersOf(DataCollector dataCollector) {
        // Sorted by updatedAt string, then id, with reversed() applying to both: newest first, and
        // equal times put the higher id first.
        List<FarmerRecord> list = new ArrayList<>();
        for (FarmerRecord farmer : seed.farmers) {
            if (farmer.dataCollectorId == dataCollector.id) {
                list.add(farmer);
            }
        }
        list.sort(Comparator.comparing((FarmerRecord farmer) -> farmer.updatedAt)
                .thenComparingInt(farmer -> farmer.id).reversed());
        return list;
    }

    /**
     * Both the id and the owner must match, so another collector's farmer is treated as missing.
     */
    private FarmerRecord ownFarmer(DataCollector dataCollector, int farmerId) {
        for (FarmerRecord farmer : seed.farmers) {
            if (farmer.id == farmerId && farmer.dataCollectorId == dataCollector.id) {
                return farmer;
            }
        }
        return null;
    }

    private FarmerRecord farmerByRegisterNo(DataCollector dataCollector, String registerNo) {
        if (registerNo == null) {
            return null;
        }
        for (FarmerRecord farmer : seed.farmers) {
            if (farmer.dataCollectorId == dataCollector.id && farmer.registerNo.equalsIgnoreCase(registerNo.trim())) {
                return farmer;
            }
        }
        return null;
    }

    /**
     * Also removes every survey of the farmer; tokens and other collectors' data stay untouched.
     */
    private void removeFarmer(FarmerRecord farmer) {
        seed.farmers.remove(farmer);
        seed.surveys.removeIf(survey -> survey.farmerId == farmer.id);
    }

    private SurveyRecord surveyById(int surveyId) {
        for (SurveyRecord survey : seed.surveys) {
            if (survey.id == surveyId) {
                return survey;
            }
        }
        return null;
    }

    /**
     * Ownership goes through the survey's farmer: a survey whose farmer belongs to someone else,
     * or no longer exists, is treated as missing.
     */
    private SurveyRecord ownSurvey(DataCollector dataCollector, int surveyId) {
        SurveyRecord survey = surveyById(surveyId);
        return survey != null && ownFarmer(dataCollector, survey.farmerId) != null ? survey : null;
    }

    private String newToken(DataCollector dataCollector) {
        // 24 random bytes written as two lowercase hex digits each, giving a 48-character token
        // that loginAnswer and issueToken hand out.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), dataCollector.id);
        return token.toString();
    }

    /**
     * The data collector a request's bearer token stands for.
     */
    private DataCollector authenticate(HttpExchange exchange) throws ApiError {
        // The "Bearer " prefix is matched ignoring case and the rest is trimmed; a missing header,
        // another scheme or the literal text null all count as no token.
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
        // Checks run in order: no token, never issued, expired, then a collector that no longer
        // exists (404).
        if (token.isEmpty() || token.equals("null")) {
            throw tokenFail(401, "token_not_provided");
        }
        Integer dataCollectorId = tokens.get(token);
        if (dataCollectorId == null) {
            throw tokenFail(401, "token_invalid");
        }
        if (expiredTokens.contains(token)) {
            throw tokenFail(401, "token_expired");
        }
        for (DataCollector dataCollector : seed.dataCollectors) {
            if (dataCollector.id == dataCollectorId) {
                return dataCollector;
            }
        }
        throw tokenFail(404, "user_not_found");
    }

    /**
     * Compares the path value with each id as text, so "3" matches id 3 while "abc" or "03" fall
     * back to English, then to the first language; an empty languages list makes get(0) throw,
     * which handle answers with 500.
     */
    private Language language(String languageId) {
        for (Language language : seed.languages) {
            if (String.valueOf(language.id).equals(languageId)) {
                return language;
            }
        }
        for (Language language : seed.languages) {
            if (language.code.equals("en")) {
                return language;
            }
        }
        return seed.languages.get(0);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void route(String method, String pattern, boolean needsToken, Handler handler) {
        // Drops the leading slash before splitting, so "/api/aws" is stored as ["api", "aws"].
        routes.add(new Route(method, pattern.substring(1).split("/"), needsToken, handler));
    }

    /**
     * Every request is recorded before the drop check, so dropped requests still show in
     * getRequests.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + (rawQuery == null ? "" : "?" + rawQuery));
            synchronized (droppedPaths) {
                if (droppedPaths.stream().anyMatch(exchange.getRequestURI().getRawPath()::startsWith)) {
                    // Closing without sending headers leaves the client with no answer at all.
                    exchange.close();
                    return;
                }
            }
            // The body is read outside the lock; dispatch then runs under the lock on this, so
            // endpoints and the synchronized public methods never run at the same time.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = dispatch(exchange, body);
            }
        } catch (ApiError error) {
            status = error.status;
            answer = error.body;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            status = 400;
            answer = fail(400, "bad_request", "Bad request", "The request body is not valid.").body;
        } catch (RuntimeException e) {
            status = 500;
            JsonObject json = new JsonObject();
            json.addProperty("error", "server_error");
            json.addProperty("message", String.valueOf(e));
            answer = json;
        }
        // Every answer, errors included, is sent as JSON with its exact byte length.
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private JsonElement dispatch(HttpExchange exchange, String body) throws ApiError {
        String path = exchange.getRequestURI().getPath();
        // Splits the decoded path keeping trailing empty parts, so "/api/aws/" has three parts,
        // matches no route and answers 404.
        String[] parts = (path.startsWith("/") ? path.substring(1) : path).split("/", -1);
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(parts);
            if (params == null) {
                continue;
            }
            pathKnown = true;
            // A path that fits but with another method keeps the search going; if no route fits
            // both, the answer is 405 instead of 404.
            if (!route.method.equals(exchange.getRequestMethod())) {
                continue;
            }
            Call call = new Call(exchange, path, params, body);
            // The token is checked only after path and method match, so 404 and 405 answers never
            // depend on the token.
            if (route.needsToken) {
                call.user = authenticate(exchange);
            }
            return route.handler.handle(call);
        }
        if (pathKnown) {
            throw fail(405, "method_not_allowed", "Method not allowed", exchange.getRequestMethod() + " is not allowed here.");
        }
        throw fail(404, "not_found", "Not found", "There is no API at " + path + ".");
    }

    /**
     * Builds the identifier, title and message body that app-level failures carry; the caller
     * throws the result.
     */
    private static ApiError fail(int status, String identifier, String title, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("identifier", identifier);
        json.addProperty("title", title);
        json.addProperty("message", message);
        return new ApiError(status, json);
    }

    /**
     * Token failures carry only an error key, unlike fail's three keys.
     */
    private static ApiError tokenFail(int status, String error) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        return new ApiError(status, json);
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Missing, null, array or object values give null; numbers and booleans give their text, e.g.
     * 5 gives "5".
     */
    private static String string(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Goes through double and truncates, so 2.9 gives 2; a missing value, a non-primitive or
     * unparseable text gives 0.
     */
    private static int intValue(JsonObject json, String key) {
        JsonElement value = json.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? (int) value.getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A missing value, a non-primitive or unparseable text gives 0.
     */
    private static float floatValue(JsonObject json, String key) {
        JsonElement value = json.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsFloat() : 0f;
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * A missing or non-array value gives a new empty array that is not attached to the object.
     */
    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private interface Handler {
        JsonElement handle(Call call) throws ApiError;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String[] parts, boolean needsToken, Handler handler) {
            this.method = method;
            this.parts = parts;
            this.needsToken = needsToken;
            this.handler = handler;
        }

        /**
         * The placeholder values when the path has this route's shape, else null.
         */
        Map<String, String> match(String[] pathParts) {
            // Segment counts must be equal; each {name} segment captures any text, even an empty
            // one: "api/farmers/12/delete/1" against the delete route gives farmerId 12 and
            // languageId 1.
            if (pathParts.length != parts.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), pathParts[i]);
                } else if (!parts[i].equals(pathParts[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    /**
     * One request as the endpoints see it.
     */
    private final class Call {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params;
        final Map<String, String> query = new HashMap<>();
        final String body;
        DataCollector user;

        Call(HttpExchange exchange, String path, Map<String, String> params, String body) {
            this.exchange = exchange;
            this.path = path;
            this.params = params;
            this.body = body;
            // The query is decoded; pairs without "=" or with an empty name are skipped, and a
            // repeated name keeps its last value.
            String rawQuery = exchange.getRequestURI().getQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        query.put(pair.substring(0, equals), pair.substring(equals + 1));
                    }
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }

        /**
         * A non-numeric path segment answers 404 not_found, as an unknown path would.
         */
        int intParam(String name) throws ApiError {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                throw fail(404, "not_found", "Not found", name + " must be a number.");
            }
        }

        /**
         * Routes without a languageId get null here, which falls back to English.
         */
        Language language() {
            return BackendServer.this.language(params.get("languageId"));
        }

        /**
         * Parsed on each call from the raw body; invalid JSON throws JsonParseException, which
         * handle turns into 400.
         */
        JsonObject bodyObject() throws ApiError {
            JsonElement json = body.isBlank() ? null : JsonParser.parseString(body);
            if (json == null || !json.isJsonObject()) {
                throw fail(400, "bad_request", "Bad request", "A JSON object is expected.");
            }
            return json.getAsJsonObject();
        }

        /**
         * Falls back to localhost and the bound port when the client sent no Host header.
         */
        String baseUrl() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "localhost:" + getPort());
        }
    }

    private static final class ApiError extends Exception {
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            // No cause and no stack trace are recorded, since ApiError only carries a status and
            // body from an endpoint back to handle.
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Seed data (keys of seed.json in snake_case)

    private static final class Seed {
        /**
         * Filled by Gson from seed.json's snake_case keys; the endpoints add to and remove from
         * these lists in memory.
         */
        List<Language> languages;
        List<GroupManager> groupManagers;
        List<GroupCode> groupCodes;
        List<DataCollector> dataCollectors;
        List<FarmerRecord> farmers;
        /**
         * Kept as raw JSON, since questionList and fillSurvey read their keys directly.
         */
        @SerializedName("questions_52")
        JsonArray questions52;
        @SerializedName("questions_73")
        JsonArray questions73;
        List<SurveyRecord> surveys;
        List<MapRecord> maps;
        Aws aws;
    }

    private static final class Language {
        int id;
        String code;
        String name;
    }

    private static final class GroupManager {
        int id;
        String name;
        String company;
    }

    /**
     * A data collector signs up and logs in with code, which links them to groupManagerId and
     * passes on hasCommunalLand.
     */
    private static final class GroupCode {
        int id;
        int groupManagerId;
        String code;
        boolean hasCommunalLand;
    }

    private static final class DataCollector {
        int id;
        String email;
        String firstName;
        String lastName;
        int groupCodeId;
        boolean hasCommunalLand;
    }

    private static final class FarmerRecord {
        int id;
        int dataCollectorId;
        String firstName;
        String lastName;
        String registerNo;
        String location;
        boolean communalLand;
        String updatedAt;
    }

    private static final class SurveyRecord {
        int id;
        int farmerId;
        int typeOfSurvey;
        String surveyTitle;
        /**
         * Either STATUS_SUBMITTED or STATUS_REJECTED.
         */
        String status;
        String rejectedReason;
        String rejectedAt;
        String surveyCreatedAt;
        String updatedAt;
        String startDate;
        float sizeOfCurrentPlantation;
        /**
         * The 5.2 size_of_plantation, or for 7.3 the expansion's size_of_proposed.
         */
        float size;
        JsonArray surveyLocation;
        /**
         * The "survey" array of the request body: 5.2 [{question_id, answerArray}], 7.3
         * [{question: [...], expansion: [{..., question: [...]}]}].
         */
        JsonArray survey;
        /**
         * 0 for 5.2 surveys; for 7.3 the id shown as expansion_slot id and expansion_id in the
         * answers.
         */
        int expansionSlotId;
    }

    /**
     * An HCV map near a point; filename is appended to the S3 URL by mapUrl.
     */
    private static final class MapRecord {
        int id;
        String filename;
        double lat;
        double lng;
    }

    /**
     * endpoint is only the starting value of s3Endpoint; bucket forms part of each map URL.
     */
    private static final class Aws {
        String accessKey;
        String secretKey;
        String bucket;
        String endpoint;
    }
}
