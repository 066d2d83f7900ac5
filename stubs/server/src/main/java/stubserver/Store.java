package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;


/**
 * The stand-in backend's state and the 57 API operations (paths after /v1). Everything lives in
 * memory and is seeded from stubserver/seed.json; callers must hold the store's monitor
 * (StubServer does). Each operation returns the reply's "data" object or throws {@link ApiError}.
 */
final class Store {

    /** A failure: sent as HTTP 200 with this non-zero result and msg. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final int BAD_PARAM = 2, NOT_FOUND = 3, NOT_ALLOWED = 4, NEED_LOGIN = 5;

    /** One API call: query parameters, the JSON body (empty for GET) and the base URL the client used. */
    static final class Req {
        final Map<String, String> query;
        final JsonObject body;
        final String base;

        Req(Map<String, String> query, JsonObject body, String base) {
            this.query = query; this.body = body; this.base = base;
        }

        /** A parameter as text: from the body first, then the query; null if absent. */
        String s(String k) {
            JsonElement e = body.get(k);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
            return query.get(k);
        }

        int i(String k) {
            String v = s(k);
            if (v == null || v.isEmpty()) throw new ApiError(BAD_PARAM, "缺少参数 " + k);
            try { return (int) Double.parseDouble(v.trim()); }
            catch (NumberFormatException e) { throw new ApiError(BAD_PARAM, "参数 " + k + " 不是数字"); }
        }

        int i(String k, int def) {
            String v = s(k);
            return v == null || v.isEmpty() ? def : i(k);
        }

        String str(String k) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) throw new ApiError(BAD_PARAM, "缺少参数 " + k);
            return v.trim();
        }

        /** A list of strings from a JSON array in the body (a single value counts as one item). */
        List<String> strs(String k) {
            List<String> out = new ArrayList<>();
            JsonElement e = body.get(k);
            if (e != null && e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
            } else if (s(k) != null) out.add(s(k));
            return out;
        }

        /** The caller: the query's user_id (0 = anonymous). */
        int uid() {
            String v = query.get("user_id");
            try { return v == null ? 0 : (int) Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
        }
    }

    // ------------------------------------------------------------------ seed (read-only)

    private final JsonObject app, version;
    private final List<JsonObject> knowledge, doctors, parts, sicks, surveys, plans, postureTasks, medals, ads, goods;
    private final Random random = new SecureRandom();

    // ------------------------------------------------------------------ state

    static final class User { int id; String phone, name, hash, deviceId; }
    static final class Code { String code; long expires; }
    static final class Topic {
        int id, userId, groupId, type, age, doctorId; String title, content, remark, createTime;
        List<String> attachment = new ArrayList<>(); Set<String> codes = new LinkedHashSet<>();
        List<JsonObject> reverts = new ArrayList<>();
    }
    static final class Record { int id, userId, surveyId; Integer score; String time, desc; }
    static final class UserPlan {
        int id, userId, planId, status; LocalDate created; String createTime, finishTime, deleteTime;
        Map<Integer, JsonObject> done = new LinkedHashMap<>();   // task id -> {id, create_time}
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Code> regCodes = new HashMap<>(), resetCodes = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<Integer, LinkedHashSet<String>> favors = new HashMap<>();       // uid -> "type:id", oldest first
    private final Map<Integer, Topic> topics = new LinkedHashMap<>();
    private final Map<Integer, Integer> doctorReplies = new HashMap<>();              // doctor id -> replies given here
    private final Map<Integer, Record> records = new LinkedHashMap<>();
    private final Map<Integer, UserPlan> userPlans = new LinkedHashMap<>();
    private final Map<String, Integer> votes = new HashMap<>();                       // "uid:planId" -> 1 useful / 0 not
    private final Map<Integer, Map<Integer, int[]>> posture = new HashMap<>();       // uid -> task id -> {lock, status}
    private final Map<Integer, Map<Integer, String>> medalTimes = new HashMap<>();   // uid -> medal level -> time earned
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private int nextUserId, nextTopicId, nextRevertId = 1, nextRecordId = 1, nextUserPlanId = 1, nextDoneId = 1;

    final Map<String, Function<Req, JsonObject>> api = new HashMap<>();
    final ObjectStore objects;

    Store() {
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IllegalStateException("stubserver/seed.json is not on the class path");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        objects = new ObjectStore(seed);
        app = seed.getAsJsonObject("app");
        version = seed.getAsJsonObject("version");
        knowledge = objs(seed, "knowledge"); doctors = objs(seed, "doctors"); parts = objs(seed, "body_parts");
        sicks = objs(seed, "sicks"); surveys = objs(seed, "surveys"); plans = objs(seed, "plans");
        postureTasks = objs(seed, "posture_tasks"); medals = objs(seed, "posture_medals");
        ads = objs(seed, "ads"); goods = objs(seed, "goods");
        postureTasks.sort(Comparator.comparingInt(t -> n(t, "id")));

        for (JsonObject u : objs(seed, "users")) {
            User user = new User();
            user.id = n(u, "id"); user.phone = t(u, "phone"); user.name = t(u, "name");
            user.hash = md5(t(u, "password"));
            users.put(user.id, user);
        }
        nextUserId = users.keySet().stream().max(Integer::compare).orElse(10000) + 1;
        for (JsonObject s : objs(seed, "topics")) {
            Topic tp = new Topic();
            tp.id = n(s, "id"); tp.userId = n(s, "user_id"); tp.type = n(s, "type"); tp.groupId = n(s, "group_id");
            tp.age = n(s, "age"); tp.title = t(s, "title"); tp.content = t(s, "content"); tp.createTime = t(s, "create_time");
            tp.codes.addAll(symptomCodesIn(tp.content));
            for (JsonObject r : objs(s, "reverts")) {
                JsonObject d = byId(doctors, n(r, "doctor_id"));
                tp.reverts.add(doctorRevert(tp, d, t(r, "content"), tp.createTime));
            }
            topics.put(tp.id, tp);
        }
        nextTopicId = topics.keySet().stream().max(Integer::compare).orElse(0) + 1;
        routes();
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // system and version
        api.put("/system/time", r -> obj("time", System.currentTimeMillis() / 1000));
        api.put("/system/token/generate", this::generateToken);
        api.put("/system/oss/token/generate", this::ossToken);
        api.put("/ver/check", this::checkVersion);
        // account
        api.put("/acct/device/upload", this::deviceUpload);
        api.put("/acct/user/captcha", r -> issueCode(r, regCodes, true));
        api.put("/acct/user/passwd/forget/captcha", r -> issueCode(r, resetCodes, false));
        api.put("/acct/user/register", this::register);
        api.put("/acct/user/login", this::login);
        api.put("/acct/user/passwd/forget", this::resetPassword);
        api.put("/acct/user/passwd/change", this::changePassword);
        // favourites and strip
        api.put("/user/favor/add", this::favorAdd);
        api.put("/user/favor/delete", this::favorDelete);
        api.put("/user/favor/exist", this::favorExist);
        api.put("/user/favor/list", this::favorList);
        api.put("/user/strip", r -> strip());
        // surveys
        api.put("/qa/survey/list", this::surveyList);
        api.put("/qa/survey/popular/list", r -> surveyPopular());
        api.put("/qa/history/record/list", this::recordList);
        api.put("/qa/history/record/info", r -> obj("report", report(ownRecord(r, r.i("id")))));
        api.put("/qa/history/latest/report/new", this::latestReport);
        api.put("/qa/history/record/delete", r -> { records.remove(ownRecord(r, r.i("record_id")).id); return obj(); });
        // knowledge
        api.put("/k/content/list/new", this::knowledgeList);
        api.put("/k/content/info", r -> obj("knowledge", knowledgeJson(found(byId(knowledge, r.i("id")), "文章"), true)));
        // community
        api.put("/sns/topic/create", this::topicCreate);
        api.put("/sns/topic/list", this::topicList);
        api.put("/sns/topic/info", r -> obj("topic", topicJson(topic(r.i("topic_id")))));
        api.put("/sns/topic/reverts", this::revertList);
        api.put("/sns/topic/revert", this::revertSend);
        api.put("/sns/topic/similar", this::similarTopics);
        api.put("/sns/topic/delete", this::topicDelete);
        // medical
        api.put("/medical/sick/info", r -> obj("sick", sickJson(found(byId(sicks, r.i("sick_id")), "疾病"))));
        api.put("/medical/sick/list", r -> obj("sicks", page(sicks, r).stream().map(this::sickJson)));
        api.put("/medical/sick/medicine/list", r -> obj("medicines", sickByCode(r).getAsJsonArray("medicines")));
        api.put("/medical/sick/hospital/list", r -> obj("hospitals", sickByCode(r).getAsJsonArray("hospitals")));
        api.put("/medical/body/part", r -> obj("bodys", parts.stream().map(p -> pick(p, "id", "name", "intro"))));
        api.put("/medical/body/symptom", r -> obj("symptoms", found(byId(parts, r.i("body_id")), "部位").getAsJsonArray("symptoms")));
        api.put("/medical/body/symptom/all", r -> obj("bodys", parts.stream().map(p -> obj("part_id", n(p, "id"),
                "part_name", t(p, "name"), "part_intro", t(p, "intro"), "symptoms", p.getAsJsonArray("symptoms")))));
        api.put("/medical/sick/check", this::sickCheck);
        api.put("/medical/doctor/list", this::doctorList);
        api.put("/medical/doctor/info", r -> obj("doctor", doctorJson(found(byId(doctors, r.i("doctor_id")), "医生"))));
        // feedback
        api.put("/cust/user/feedback", this::feedback);
        // posture
        api.put("/user/posture/task/list", r -> obj("tasks", postureTasks.stream().map(tk -> postureJson(r.uid(), tk))));
        api.put("/user/posture/task/deal", this::postureDeal);
        api.put("/user/posture/medal/list", r -> obj("medals", medals.stream().map(m -> medalJson(r.uid(), m))));
        // home: ads and shop goods
        api.put("/ad/propagate", this::adList);
        api.put("/ad/shop_goods", r -> obj("goods", goods.stream().map(g -> obj("name", t(g, "name"),
                "link", r.base + "/shop/goods/" + n(g, "id") + ".html", "icon", imageUrl("ad", t(g, "icon"))))));
        // health plans
        api.put("/user/plan/list", r -> obj("plans", plans.stream().map(p -> planJson(p, r.uid()))));
        api.put("/user/plan/info", r -> obj("plan", planJson(found(byId(plans, r.i("plan_id")), "计划"), r.uid())));
        api.put("/user/plan/add", this::planAdd);
        api.put("/user/plan/delete", this::planDelete);
        api.put("/user/plan/today_list", this::planToday);
        api.put("/user/plan/task/info", this::planTaskInfo);
        api.put("/user/plan/task/finish", this::planTaskFinish);
        api.put("/user/plan/history/list", this::planHistory);
        api.put("/user/plan/history/task/list", this::planHistoryTasks);
        api.put("/user/plan/evaluate", this::planEvaluate);
    }

    // ------------------------------------------------------------------ system

    private JsonObject generateToken(Req r) {
        String time = r.str("time");
        if (r.i("app_id") != n(app, "app_id")) throw new ApiError(NOT_ALLOWED, "未知应用");
        if (!md5(t(app, "app_token") + time).equalsIgnoreCase(r.str("request_token")))
            throw new ApiError(NOT_ALLOWED, "request_token 校验失败");
        String token = hex(randomBytes(16));
        tokens.put(token, System.currentTimeMillis());
        return obj("token", token);
    }

    /** Signs each request of the body's "data" list the OSS V1 way; replies {"tokens":[{"<id>":"OSS key:signature"}]}. */
    private JsonObject ossToken(Req r) {
        JsonElement data = r.body.get("data");
        if (data == null || !data.isJsonArray()) throw new ApiError(BAD_PARAM, "缺少参数 data");
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject q = e.getAsJsonObject();
            out.add(obj(String.valueOf(n(q, "id")), objects.token(t(q, "method"), t(q, "md5"), t(q, "type"), t(q, "date"),
                    t(q, "headers"), t(q, "resource"))));
        }
        return obj("tokens", out);
    }

    private JsonObject checkVersion(Req r) {
        int clientCode = r.i("ver_code", 0);
        if (r.i("os_id", 0) != n(version, "os_id") || n(version, "ver_code") <= clientCode) return obj();
        JsonObject info = pick(version, "need_update", "app_id", "os_id", "ver_code", "ver_name", "ver_desc", "pkg_size");
        info.addProperty("pkg_url", imageUrl(null, t(version, "pkg_file")));
        return obj("ver_info", info);
    }

    // ------------------------------------------------------------------ account

    private JsonObject deviceUpload(Req r) {
        JsonObject d = r.body.deepCopy();
        String id = t(d, "device_id");
        d.addProperty("upload_time", now());
        devices.put(id.isEmpty() ? t(d, "model") + "|" + t(d, "extra") : id, d);
        return obj();
    }

    private static final java.util.regex.Pattern PHONE = java.util.regex.Pattern.compile("^1[0-9]{10}$");

    private JsonObject issueCode(Req r, Map<String, Code> codes, boolean forRegister) {
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) throw new ApiError(100100, "手机号格式不正确");
        boolean known = userByPhone(phone) != null;
        if (forRegister && known) throw new ApiError(100103, "该手机号已注册");
        if (!forRegister && !known) throw new ApiError(100101, "该手机号尚未注册");
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expires = System.currentTimeMillis() + n(app, "captcha_ttl_seconds") * 1000L;
        codes.put(phone, c);
        System.out.println("[stubserver] SMS to " + phone + ": " + (forRegister ? "注册" : "找回密码") + "验证码 " + c.code);
        return obj("captcha", c.code);   // the app ignores it; handy for tests
    }

    private void checkCode(Map<String, Code> codes, String phone, String given) {
        Code c = codes.get(phone);
        if (c == null || c.expires < System.currentTimeMillis() || !c.code.equals(given))
            throw new ApiError(100102, "验证码错误或已过期");
        codes.remove(phone);
    }

    private JsonObject register(Req r) {
        String phone = r.str("phone"), pwd = r.str("password");
        if (userByPhone(phone) != null) throw new ApiError(100103, "该手机号已注册");
        checkCode(regCodes, phone, r.str("captcha"));
        User u = new User();
        u.id = nextUserId++; u.phone = phone; u.hash = pwd.toLowerCase();
        u.name = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
        users.put(u.id, u);
        return obj("user_id", u.id);
    }

    private JsonObject login(Req r) {
        User u = userByPhone(r.str("phone"));
        if (u == null || !md5(u.hash + r.query.get("token")).equalsIgnoreCase(r.str("password")))
            throw new ApiError(100201, "手机号或密码错误");
        String device = r.s("device_id");
        if (device != null && !device.isEmpty()) u.deviceId = device;
        return obj("user_id", u.id);
    }

    private JsonObject resetPassword(Req r) {
        String phone = r.str("phone"), pwd = r.str("password");
        User u = userByPhone(phone);
        if (u == null) throw new ApiError(100101, "该手机号尚未注册");
        checkCode(resetCodes, phone, r.str("captcha"));
        u.hash = pwd.toLowerCase();
        return obj();
    }

    private JsonObject changePassword(Req r) {
        User u = user(r);
        if (!md5(u.hash + r.query.get("token")).equalsIgnoreCase(r.str("old_password")))
            throw new ApiError(100202, "原密码错误");
        u.hash = r.str("new_password").toLowerCase();
        return obj();
    }

    // ------------------------------------------------------------------ favourites and strip (type 0 = knowledge, 3 = doctor)

    private JsonObject favorTarget(int type, int id) {
        if (type == 0) return byId(knowledge, id);
        if (type == 3) return byId(doctors, id);
        throw new ApiError(BAD_PARAM, "不支持的收藏类型 " + type);
    }

    private JsonObject favorAdd(Req r) {
        int uid = user(r).id, type = r.i("type"), id = r.i("id");
        found(favorTarget(type, id), "内容");
        favors.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(type + ":" + id);
        return obj();
    }

    private JsonObject favorDelete(Req r) {
        int uid = user(r).id, type = r.i("type"), id = r.i("id");
        LinkedHashSet<String> set = favors.get(uid);
        if (set != null) set.remove(type + ":" + id);
        return obj();
    }

    private JsonObject favorExist(Req r) {
        LinkedHashSet<String> set = favors.getOrDefault(r.uid(), new LinkedHashSet<>());
        if (!set.contains(r.i("type") + ":" + r.i("id"))) throw new ApiError(NOT_FOUND, "未收藏");
        return obj();
    }

    private JsonObject favorList(Req r) {
        int type = r.i("type");
        List<String> keys = new ArrayList<>(favors.getOrDefault(r.uid(), new LinkedHashSet<>()));
        Collections.reverse(keys);
        JsonArray out = new JsonArray();
        for (String k : keys) {
            String[] p = k.split(":");
            if (Integer.parseInt(p[0]) != type) continue;
            JsonObject c = favorTarget(type, Integer.parseInt(p[1]));
            if (c != null) out.add(type == 0 ? knowledgeJson(c, false) : doctorJson(c));
        }
        return obj("favors", out);
    }

    private JsonObject strip() {
        List<JsonObject> pool = new ArrayList<>(surveys);
        pool.addAll(knowledge);
        JsonObject c = pool.get(random.nextInt(pool.size()));
        boolean survey = c.has("questions");
        return obj("strip", obj("id", n(c, "id"), "type", survey ? 0 : 1,
                "title", t(c, survey ? "name" : "title"), "desc", t(c, "desc"),
                "thumb_file_name", t(c, survey ? "icon_url" : "thumb_url")));
    }

    // ------------------------------------------------------------------ surveys

    private JsonObject surveyList(Req r) {
        String type = r.s("type");
        return obj("surveys", surveys.stream()
                .filter(s -> type == null || type.isEmpty() || type.equals(t(s, "type")))
                .map(s -> pick(s, "id", "name", "desc", "icon_url")));
    }

    private JsonObject surveyPopular() {
        Map<Integer, Long> taken = records.values().stream().collect(Collectors.groupingBy(x -> x.surveyId, Collectors.counting()));
        return obj("surveys", surveys.stream()
                .sorted(Comparator.comparingLong((JsonObject s) -> -taken.getOrDefault(n(s, "id"), 0L)))
                .map(s -> pick(s, "id", "name", "desc", "icon_url")));
    }

    private JsonObject recordList(Req r) {
        int uid = r.uid();
        List<Record> mine = records.values().stream().filter(x -> x.userId == uid).collect(Collectors.toList());
        Collections.reverse(mine);
        int offset = Math.max(0, r.i("offset", 0)), count = r.i("count", 20);
        return obj("records", mine.stream().skip(offset).limit(count > 0 ? count : Long.MAX_VALUE).map(x -> {
            JsonObject s = byId(surveys, x.surveyId);
            return obj("id", x.id, "survey_id", x.surveyId, "survey_name", t(s, "name"), "survey_time", x.time,
                    "icon_name", t(s, "icon_url"), "survey_desc", t(s, "desc"));
        }));
    }

    private JsonObject latestReport(Req r) {
        int uid = r.uid(), sid = r.i("survey_id");
        Record last = null;
        for (Record x : records.values()) if (x.userId == uid && x.surveyId == sid) last = x;
        if (last == null) throw new ApiError(NOT_FOUND, "还没有该测试的结果");
        return obj("report", report(last));
    }

    private Record ownRecord(Req r, int id) {
        Record x = records.get(id);
        if (x == null || x.userId != r.uid()) throw new ApiError(NOT_FOUND, "记录不存在");
        return x;
    }

    private JsonObject report(Record x) {
        return obj("score", x.score, "desc", x.desc);
    }

    JsonObject survey(int id) { return byId(surveys, id); }

    /** Scores the answers (option index per question, in order), stores the record and returns it. Null if any is missing. */
    Record submitSurvey(int uid, JsonObject s, List<Integer> answers) {
        JsonArray qs = s.getAsJsonArray("questions");
        if (answers.size() != qs.size()) return null;
        int score = 0;
        for (int q = 0; q < qs.size(); q++) {
            JsonArray opts = qs.get(q).getAsJsonObject().getAsJsonArray("options");
            Integer a = answers.get(q);
            if (a == null || a < 0 || a >= opts.size()) return null;
            score += n(opts.get(a).getAsJsonObject(), "score");
        }
        String desc = "";
        for (JsonObject res : objs(s, "results")) if (score >= n(res, "min")) desc = t(res, "desc");
        Record x = new Record();
        x.id = nextRecordId++; x.userId = uid; x.surveyId = n(s, "id"); x.time = now(); x.desc = desc;
        x.score = s.get("show_score").getAsBoolean() ? score : null;
        records.put(x.id, x);
        return x;
    }

    Record latestRecord(int uid, int surveyId) {
        Record last = null;
        for (Record x : records.values()) if (x.userId == uid && x.surveyId == surveyId) last = x;
        return last;
    }

    // ------------------------------------------------------------------ knowledge

    JsonObject knowledge(int id) { return byId(knowledge, id); }

    /** Newest first; max_id keeps ids below it, since_id ids from it on (inclusive: the first load sends since_id=1). */
    private JsonObject knowledgeList(Req r) {
        int cat = r.i("cat_id"), count = r.i("count", 20), maxId = r.i("max_id", 0), sinceId = r.i("since_id", 0);
        return obj("knowledges", knowledge.stream()
                .filter(k -> n(k, "cat_id") == cat)
                .filter(k -> maxId <= 0 || n(k, "id") < maxId)
                .filter(k -> sinceId <= 0 || n(k, "id") >= sinceId)
                .sorted(Comparator.comparingInt((JsonObject k) -> -n(k, "id")))
                .limit(count > 0 ? count : Long.MAX_VALUE)
                .map(k -> knowledgeJson(k, false)));
    }

    private JsonObject knowledgeJson(JsonObject k, boolean withContent) {
        JsonObject o = pick(k, "id", "title", "desc", "thumb_url", "cat_id");
        if (withContent) o.addProperty("content", String.join("\n", texts(k.getAsJsonArray("content"))));
        return o;
    }

    // ------------------------------------------------------------------ community

    private Topic topic(int id) {
        Topic tp = topics.get(id);
        if (tp == null) throw new ApiError(NOT_FOUND, "问题不存在");
        return tp;
    }

    private JsonObject topicJson(Topic tp) {
        return obj("id", tp.id, "user_id", tp.userId, "title", tp.title, "content", tp.content, "group_id", tp.groupId,
                "type", tp.type, "age", tp.age, "doctor_id", tp.doctorId, "remark", tp.remark,
                "attachment", tp.attachment, "create_time", tp.createTime);
    }

    /** The latest reply by someone other than the asker (the doctor), or null. */
    private JsonObject doctorReply(Topic tp) {
        JsonObject last = null;
        for (JsonObject rv : tp.reverts) if (n(rv, "user_id") != tp.userId) last = rv;
        return last;
    }

    private JsonObject doctorRevert(Topic tp, JsonObject d, String content, String time) {
        return obj("id", nextRevertId++, "topic_id", tp.id, "user_id", n(d, "user_id"), "user_name", t(d, "name"),
                "user_avatar", t(d, "avatar_url"), "doctor_id", n(d, "id"), "hospital", t(d, "hospital_name"),
                "content", content, "attachments", new JsonArray(), "create_time", time);
    }

    private JsonObject topicCreate(Req r) {
        User u = user(r);
        Topic tp = new Topic();
        tp.content = r.str("content");
        tp.id = nextTopicId++; tp.userId = u.id; tp.createTime = now();
        tp.title = r.s("title") != null && !r.s("title").isEmpty() ? r.s("title")
                : tp.content.substring(0, Math.min(20, tp.content.length()));
        tp.groupId = r.i("group_id", 0); tp.type = r.i("type", 1); tp.age = r.i("age", 0);
        tp.doctorId = r.i("doctor_id", 0); tp.remark = r.s("remark");
        tp.attachment.addAll(r.strs("attachment"));
        tp.codes.addAll(symptomCodesIn(tp.content));
        topics.put(tp.id, tp);

        // The answering doctor: the one asked for, else the best-recommended specialist of the likeliest sick.
        List<JsonObject> likely = rankSicks(tp.codes);
        JsonObject d = byId(doctors, tp.doctorId);
        if (d == null) {
            String code = likely.isEmpty() ? null : t(likely.get(0), "sick_code");
            d = doctors.stream().max(Comparator
                    .comparingInt((JsonObject x) -> code != null && texts(x.getAsJsonArray("sick_codes")).contains(code) ? 1 : 0)
                    .thenComparingInt(x -> n(x, "recommend"))).orElseThrow();
        }
        String answer;
        if (!likely.isEmpty()) {
            JsonObject s = likely.get(0);
            List<String> names = symptomNames(tp.codes);
            answer = "您好，我是" + t(d, "hospital_name") + "的" + t(d, "name") + "医生。根据您描述的" + String.join("、", names)
                    + "等症状，初步考虑" + t(s, "name") + "的可能。" + t(s, "treatment") + "如症状持续或加重，请及时到"
                    + t(s, "care_pathways").split("、")[0] + "就诊。";
        } else {
            answer = "您好，我是" + t(d, "hospital_name") + t(d, "title") + t(d, "name") + "。已收到您关于「" + tp.title
                    + "」的问题，请补充一下具体症状、持续时间和既往病史，方便我进一步判断。";
        }
        tp.reverts.add(doctorRevert(tp, d, answer, now()));
        doctorReplies.merge(n(d, "id"), 1, Integer::sum);
        return obj("topic_id", tp.id);
    }

    private JsonObject topicList(Req r) {
        int uid = r.uid(), offset = Math.max(0, r.i("offset", 0)), count = r.i("count", 20);
        String from = asTime(r.s("start_time")), to = asTime(r.s("end_time"));
        List<Topic> mine = topics.values().stream().filter(tp -> tp.userId == uid)
                .filter(tp -> from == null || tp.createTime.compareTo(from) >= 0)
                .filter(tp -> to == null || tp.createTime.compareTo(to) <= 0)
                .sorted(Comparator.comparingInt((Topic tp) -> -tp.id)).collect(Collectors.toList());
        return obj("topics", mine.stream().skip(offset).limit(count > 0 ? count : Long.MAX_VALUE)
                .map(tp -> obj("topic", topicJson(tp), "revert", doctorReply(tp))));
    }

    private JsonObject revertList(Req r) {
        Topic tp = topic(r.i("topic_id"));
        int count = r.i("count", 1000);
        List<JsonObject> rs = tp.reverts;
        return obj("reverts", rs.subList(Math.max(0, count > 0 ? rs.size() - count : 0), rs.size()));
    }

    private JsonObject revertSend(Req r) {
        User u = user(r);
        Topic tp = topic(r.i("topic_id"));
        JsonObject dr = doctorReply(tp);
        if (tp.userId != u.id && (dr == null || n(dr, "user_id") != u.id)) throw new ApiError(NOT_ALLOWED, "只能回复自己的问题");
        String content = r.s("content");
        List<String> att = r.strs("attachment");
        if ((content == null || content.isEmpty()) && att.isEmpty()) throw new ApiError(BAD_PARAM, "回复内容为空");
        JsonObject rv = obj("id", nextRevertId++, "topic_id", tp.id, "user_id", u.id, "user_name", u.name,
                "user_avatar", "", "doctor_id", 0, "hospital", "", "content", content, "attachments", att, "create_time", now());
        tp.reverts.add(rv);
        return obj("revert_id", n(rv, "id"));
    }

    /** Answered questions sharing symptom codes with the request, most shared codes first. */
    private JsonObject similarTopics(Req r) {
        Set<String> codes = new HashSet<>(r.strs("content"));
        int type = r.i("type", 0);
        return obj("topics", topics.values().stream()
                .filter(tp -> doctorReply(tp) != null && (type == 0 || tp.type == type))
                .filter(tp -> overlap(tp.codes, codes) > 0)
                .sorted(Comparator.comparingInt((Topic tp) -> -overlap(tp.codes, codes)).thenComparingInt(tp -> -tp.id))
                .limit(10)
                .map(tp -> obj("topic", topicJson(tp), "revert", doctorReply(tp))));
    }

    private JsonObject topicDelete(Req r) {
        Topic tp = topic(r.i("topic_id"));
        if (tp.userId != user(r).id) throw new ApiError(NOT_ALLOWED, "只能删除自己的问题");
        topics.remove(tp.id);
        return obj();
    }

    // ------------------------------------------------------------------ medical

    private JsonObject sickJson(JsonObject s) {
        return pick(s, "id", "sick_code", "name", "intro", "en_name", "for_short", "etiology", "symptom", "symptom_desc",
                "treatment", "prevention", "care_pathways", "remark");
    }

    private JsonObject sickByCode(Req r) {
        String code = r.str("sick_code");
        return found(sicks.stream().filter(s -> code.equals(t(s, "sick_code"))).findFirst().orElse(null), "疾病");
    }

    /** Sicks sharing at least one code, most matched codes first, then the larger share of the sick's own codes. */
    private List<JsonObject> rankSicks(Collection<String> codes) {
        Set<String> in = new HashSet<>(codes);
        return sicks.stream()
                .filter(s -> overlap(texts(s.getAsJsonArray("symptom_codes")), in) > 0)
                .sorted(Comparator.comparingInt((JsonObject s) -> -overlap(texts(s.getAsJsonArray("symptom_codes")), in))
                        .thenComparingDouble(s -> -(double) overlap(texts(s.getAsJsonArray("symptom_codes")), in)
                                / s.getAsJsonArray("symptom_codes").size())
                        .thenComparingInt(s -> n(s, "id")))
                .collect(Collectors.toList());
    }

    private JsonObject sickCheck(Req r) {
        List<String> codes = r.strs("symptoms");
        if (codes.isEmpty()) throw new ApiError(BAD_PARAM, "请选择症状");
        return obj("sicks", rankSicks(codes).stream().map(this::sickJson));
    }

    private List<String> symptomCodesIn(String text) {
        List<String> out = new ArrayList<>();
        for (JsonObject p : parts) for (JsonObject s : objs(p, "symptoms"))
            if (text != null && text.contains(t(s, "name"))) out.add(t(s, "std_code"));
        return out;
    }

    private List<String> symptomNames(Collection<String> codes) {
        List<String> out = new ArrayList<>();
        for (JsonObject p : parts) for (JsonObject s : objs(p, "symptoms"))
            if (codes.contains(t(s, "std_code"))) out.add(t(s, "name"));
        return out;
    }

    private JsonObject doctorJson(JsonObject d) {
        JsonObject o = pick(d, "id", "name", "title", "hospital_name", "expert", "intro", "avatar_url", "praise");
        o.addProperty("reverts", n(d, "reverts") + doctorReplies.getOrDefault(n(d, "id"), 0));
        return o;
    }

    /** type 0 = recommended (home), 1 = most answers, 2 = best praise. */
    private JsonObject doctorList(Req r) {
        int type = r.i("type", 0);
        Comparator<JsonObject> order = type == 1 ? Comparator.comparingInt(d -> -n(doctorJson(d), "reverts"))
                : type == 2 ? Comparator.comparingInt(d -> -n(d, "praise"))
                : Comparator.comparingInt(d -> -n(d, "recommend"));
        List<JsonObject> sorted = doctors.stream().sorted(order.thenComparingInt(d -> n(d, "id"))).collect(Collectors.toList());
        return obj("doctors", page(sorted, r).stream().map(this::doctorJson));
    }

    // ------------------------------------------------------------------ feedback, posture, ads

    private JsonObject feedback(Req r) {
        feedbacks.add(obj("user_id", r.uid(), "content", r.str("content"), "create_time", now()));
        return obj();
    }

    /** {lock, status} of a posture task for a user: only the first task starts unlocked. */
    private int[] postureState(int uid, int taskId) {
        Map<Integer, int[]> m = posture.computeIfAbsent(uid, k -> new HashMap<>());
        return m.computeIfAbsent(taskId, k -> new int[]{taskId == n(postureTasks.get(0), "id") ? 1 : 0, 0});
    }

    private JsonObject postureJson(int uid, JsonObject tk) {
        JsonObject o = pick(tk, "id", "name", "icon", "desc", "difficulty", "interest", "action_images");
        int[] st = postureState(uid, n(tk, "id"));
        o.addProperty("lock", st[0]);
        o.addProperty("status", st[1]);
        return o;
    }

    private JsonObject medalJson(int uid, JsonObject m) {
        JsonObject o = pick(m, "name", "count", "level");
        String at = medalTimes.getOrDefault(uid, Map.of()).get(n(m, "level"));
        if (at != null) o.addProperty("create_time", at);
        return o;
    }

    private JsonObject postureDeal(Req r) {
        int uid = user(r).id, taskId = r.i("task_id"), status = r.i("status");
        if (status < -1 || status > 1) throw new ApiError(BAD_PARAM, "status 只能是 -1、0 或 1");
        found(byId(postureTasks, taskId), "任务");
        int[] st = postureState(uid, taskId);
        if (st[0] != 1) throw new ApiError(NOT_ALLOWED, "任务尚未解锁");
        st[1] = status;
        int next = 0;
        if (byId(postureTasks, taskId + 1) != null) { postureState(uid, taskId + 1)[0] = 1; next = 1; }
        long finished = posture.get(uid).values().stream().filter(s -> s[1] == 1).count();
        Map<Integer, String> earned = medalTimes.computeIfAbsent(uid, k -> new HashMap<>());
        JsonObject medal = null;
        for (JsonObject m : medals) {
            if (finished >= n(m, "count") && !earned.containsKey(n(m, "level"))) {
                earned.put(n(m, "level"), now());
                medal = medalJson(uid, m);
            }
        }
        return obj("next_task", next, "medal", medal);
    }

    private JsonObject adList(Req r) {
        int cat = r.i("cat");
        return obj("ads", ads.stream().filter(a -> n(a, "cat") == cat).map(a -> {
            JsonObject o = pick(a, "type", "title", "desc", "icon", "content_id");
            String url = t(a, "url");
            o.addProperty("url", url.startsWith("/") ? r.base + url : url);
            return o;
        }));
    }

    JsonObject goods(int id) { return byId(goods, id); }

    // ------------------------------------------------------------------ health plans (user plan status 1 active, 2 deleted, 10 finished)

    private UserPlan activePlan(int uid, int planId) {
        for (UserPlan up : userPlans.values()) if (up.userId == uid && up.planId == planId && up.status == 1) return up;
        return null;
    }

    private UserPlan ownPlan(Req r, int userPlanId) {
        UserPlan up = userPlans.get(userPlanId);
        if (up == null || up.userId != r.uid()) throw new ApiError(NOT_FOUND, "计划不存在");
        return up;
    }

    private JsonObject planJson(JsonObject p, int uid) {
        int id = n(p, "id");
        JsonObject o = pick(p, "id", "name", "icon", "summary", "content", "period");
        long useful = votes.entrySet().stream().filter(e -> e.getKey().endsWith(":" + id) && e.getValue() == 1).count();
        long useless = votes.entrySet().stream().filter(e -> e.getKey().endsWith(":" + id) && e.getValue() == 0).count();
        o.addProperty("usable_count", n(p, "usable_count") + useful);
        o.addProperty("unusable_count", n(p, "unusable_count") + useless);
        UserPlan up = activePlan(uid, id);
        o.addProperty("user_plan_id", up == null ? 0 : up.id);
        o.addProperty("status", p.has("closed") && p.get("closed").getAsBoolean());
        return o;
    }

    private List<JsonObject> tasksOf(int planId) {
        List<JsonObject> ts = objs(byId(plans, planId), "tasks");
        ts.sort(Comparator.comparingInt(x -> n(x, "period")));
        return ts;
    }

    private JsonObject planTaskJson(UserPlan up, JsonObject p, JsonObject tk) {
        JsonObject d = up == null ? null : up.done.get(n(tk, "id"));
        return obj("user_task_id", d == null ? 0 : n(d, "id"), "user_plan_id", up == null ? 0 : up.id,
                "plan_icon", t(p, "icon"), "plan_id", n(p, "id"), "plan_name", t(p, "name"),
                "task_content", t(tk, "content"), "task_id", n(tk, "id"), "task_images", t(tk, "images"),
                "task_period", n(tk, "period"), "task_status", d != null, "task_title", t(tk, "title"));
    }

    private JsonObject planAdd(Req r) {
        int uid = user(r).id, planId = r.i("plan_id");
        found(byId(plans, planId), "计划");
        UserPlan up = activePlan(uid, planId);
        if (up == null) {
            up = new UserPlan();
            up.id = nextUserPlanId++; up.userId = uid; up.planId = planId; up.status = 1;
            up.created = LocalDate.now(); up.createTime = now();
            userPlans.put(up.id, up);
        }
        return obj("user_plan_id", up.id);
    }

    private JsonObject planDelete(Req r) {
        user(r);
        UserPlan up = ownPlan(r, r.i("user_plan_id"));
        if (up.status != 1) throw new ApiError(NOT_ALLOWED, "计划已结束");
        up.status = 2; up.deleteTime = now();
        return obj();
    }

    /** Each active plan's task of its current day (day 1 = the day it was added); plans past their last day are left out. */
    private JsonObject planToday(Req r) {
        JsonArray out = new JsonArray();
        for (UserPlan up : userPlans.values()) {
            if (up.userId != r.uid() || up.status != 1) continue;
            long day = ChronoUnit.DAYS.between(up.created, LocalDate.now()) + 1;
            JsonObject p = byId(plans, up.planId);
            for (JsonObject tk : tasksOf(up.planId)) if (n(tk, "period") == day) out.add(planTaskJson(up, p, tk));
        }
        return obj("plans", out);
    }

    private JsonObject planTaskInfo(Req r) {
        int taskId = r.i("task_id"), userPlanId = r.i("user_plan_id", 0);
        UserPlan up = userPlanId > 0 ? ownPlan(r, userPlanId) : null;
        for (JsonObject p : plans) {
            if (up != null && n(p, "id") != up.planId) continue;
            for (JsonObject tk : tasksOf(n(p, "id"))) if (n(tk, "id") == taskId) return obj("task", planTaskJson(up, p, tk));
        }
        throw new ApiError(NOT_FOUND, "任务不存在");
    }

    /** Marks the task done; finished is true once the plan's last task is done, which also ends the plan. */
    private JsonObject planTaskFinish(Req r) {
        user(r);
        UserPlan up = ownPlan(r, r.i("user_plan_id"));
        int taskId = r.i("task_id");
        if (up.status != 1) throw new ApiError(NOT_ALLOWED, "计划已结束");
        List<JsonObject> ts = tasksOf(up.planId);
        if (ts.stream().noneMatch(tk -> n(tk, "id") == taskId)) throw new ApiError(NOT_FOUND, "任务不属于该计划");
        up.done.computeIfAbsent(taskId, k -> obj("id", nextDoneId++, "create_time", now()));
        boolean finished = up.done.containsKey(n(ts.get(ts.size() - 1), "id"));
        if (finished) { up.status = 10; up.finishTime = now(); }
        return obj("finished", finished);
    }

    private JsonObject planHistory(Req r) {
        List<UserPlan> mine = userPlans.values().stream().filter(up -> up.userId == r.uid()).collect(Collectors.toList());
        Collections.reverse(mine);
        return obj("plans", mine.stream().map(up -> {
            JsonObject p = byId(plans, up.planId);
            return obj("create_time", up.createTime, "plan_id", up.planId, "user_plan_id", up.id,
                    "plan_period_unit", n(p, "period_unit"), "plan_period", n(p, "period"), "plan_icon", t(p, "icon"),
                    "plan_name", t(p, "name"), "plan_summary", t(p, "summary"), "status", up.status,
                    "finish_time", up.finishTime, "delete_time", up.deleteTime);
        }));
    }

    private JsonObject planHistoryTasks(Req r) {
        UserPlan up = ownPlan(r, r.i("user_plan_id"));
        return obj("tasks", tasksOf(up.planId).stream().filter(tk -> up.done.containsKey(n(tk, "id"))).map(tk -> obj(
                "create_time", t(up.done.get(n(tk, "id")), "create_time"), "plan_id", up.planId,
                "task_content", t(tk, "content"), "task_id", n(tk, "id"), "task_images", t(tk, "images"),
                "task_period", n(tk, "period"), "task_title", t(tk, "title"))));
    }

    /** One vote per user and plan (a later vote replaces it); the counts add the votes to the seeded ones. */
    private JsonObject planEvaluate(Req r) {
        int uid = user(r).id, planId = r.i("plan_id"), value = r.i("value");
        found(byId(plans, planId), "计划");
        if (value != 0 && value != 1) throw new ApiError(BAD_PARAM, "value 只能是 0 或 1");
        votes.put(uid + ":" + planId, value);
        return obj();
    }

    // ------------------------------------------------------------------ helpers

    /** The logged-in caller, or an error when user_id is 0 or unknown. */
    private User user(Req r) {
        User u = users.get(r.uid());
        if (u == null) throw new ApiError(NEED_LOGIN, "请先登录");
        return u;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    /** An object-store URL for a file name (folder optional); empty names stay empty. */
    String imageUrl(String folder, String name) {
        if (name == null || name.isEmpty()) return "";
        return t(app, "image_base") + "/" + (folder == null ? "" : folder + "/") + name;
    }

    private static List<JsonObject> page(List<JsonObject> all, Req r) {
        int offset = Math.max(0, r.i("offset", 0)), count = r.i("count", 20);
        return all.stream().skip(offset).limit(count > 0 ? count : Long.MAX_VALUE).collect(Collectors.toList());
    }

    private static <T> T found(T x, String what) {
        if (x == null) throw new ApiError(NOT_FOUND, what + "不存在");
        return x;
    }

    private static int overlap(Collection<String> a, Set<String> b) {
        int c = 0;
        for (String x : a) if (b.contains(x)) c++;
        return c;
    }

    /** "yyyy-MM-dd HH:mm:ss" from such a text or from epoch seconds / milliseconds; null if neither. */
    private static String asTime(String v) {
        if (v == null || v.isEmpty()) return null;
        if (v.matches("\\d{4}-\\d{2}-\\d{2}.*")) return v;
        if (v.matches("\\d+")) {
            long n = Long.parseLong(v);
            return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(n > 100_000_000_000L ? n : n * 1000),
                    ZoneId.systemDefault()).format(FMT);
        }
        return null;
    }

    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static String now() { return LocalDateTime.now().format(FMT); }

    static JsonObject byId(List<JsonObject> list, int id) {
        for (JsonObject o : list) if (n(o, "id") == id) return o;
        return null;
    }

    static List<JsonObject> objs(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    static List<String> texts(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    static int n(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String t(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    /** A JSON object from key/value pairs; null values are left out, streams and collections become arrays. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            JsonElement v = json(kv[i + 1]);
            if (v != null) o.add((String) kv[i], v);
        }
        return o;
    }

    private static JsonElement json(Object v) {
        if (v == null) return null;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        Iterable<?> items = v instanceof java.util.stream.Stream ? ((java.util.stream.Stream<?>) v).collect(Collectors.toList())
                : (Iterable<?>) v;
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(json(x));
        return a;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
