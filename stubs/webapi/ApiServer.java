/*
 * Replacement for the app's web API server, which can't be had here. A small working server on
 * plain JDK HTTP: every call is a form POST with an "action" field, as Requester.doExecute sends it.
 * Users, contacts, messages and addresses live in memory. A contact switched on is sent facts of
 * its type, the first at once and the next each interval, until its total is reached.
 * Run on its own: java -cp <classes and jars> webapi.ApiServer <port>
 */
package webapi;

import co.rennozo.utils.Facts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves the app's form-POST calls from in-memory maps and schedules fact sending; every read or
 * change of that state, whether from a request, a scheduled send, receiveReply or setUp, holds
 * this object's lock.
 */
public class ApiServer {

    /**
     * Indexed by a contact's fact_type: 0 gives cat facts, 1 dog, 2 sloth and 3 xmas.
     */
    private static final String[][] FACTS = {Facts.cat_facts, Facts.dog_facts, Facts.sloth_facts, Facts.xmas_facts};

    private final HttpServer http;
    /**
     * A single thread runs all scheduled fact sends for every contact.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private final ObjectMapper json = new ObjectMapper();
    private final Random random = new Random();

    private final Map<String, User> users = new HashMap<>();
    /**
     * Insertion order keeps get_nums listing contacts in the order they were added.
     */
    private final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    /**
     * Maps each address id to the uid that created it, so a purchase can check that the address is
     * the caller's own.
     */
    private final Map<Integer, String> addressOwners = new HashMap<>();
    /**
     * One counter hands out contact, message and address ids alike, so no two of them share an id.
     */
    private int nextId = 1;
    private boolean up = true;

    static class User {
        String uid;
        String regId;
        String customerId;
        int totalMsgs;
        int isPaid;
        /**
         * Sorted and free of duplicates, so adding the same fact type twice keeps one entry.
         */
        final TreeSet<Integer> factTypes = new TreeSet<>();
    }

    static class Contact {
        int id;
        String uid;
        String name;
        String number;
        /**
         * Minutes between scheduled facts, used until update_contact sets it.
         */
        int interval = 30;
        int msgsSent;
        int msgsTotal;
        int active;
        int factType;
        boolean hidden;
        final List<Map<String, Object>> thread = new ArrayList<>();
        /**
         * Handle of the repeating send; null whenever the contact is switched off.
         */
        ScheduledFuture<?> sending;
    }

    public ApiServer(int port) throws IOException {
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context catches every path, so the "/webapi" path that url() gives is served
        // too.
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Web API replacement listening at " + server.url());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        // shutdownNow cancels every pending scheduled send as well.
        sender.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/webapi";
    }

    /**
     * Whether is_server_up answers that the servers work.
     */
    public synchronized void setUp(boolean up) {
        this.up = up;
    }

    /**
     * A text from a target: stored unread on the shown contact with that number.
     */
    public synchronized void receiveReply(String number, String text) {
        // Every user's shown contact with the number gets the reply; hidden ones are skipped.
        for (Contact c : contacts.values()) {
            if (c.number.equals(number) && !c.hidden) {
                // Direction 1 marks the message as received, and addMessage also stores it as
                // unread.
                addMessage(c, 1, text);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        // Pairs with no '=' or with an empty name are dropped; a repeated name keeps its last
        // value.
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        // Holding the lock here keeps the scheduler thread from changing a thread or counter while
        // an answer is built and written as JSON.
        synchronized (this) {
            try {
                Object result = answer(params.getOrDefault("action", ""), params);
                // String results such as "1" or an error code go out as they are; maps and lists
                // are written as JSON.
                answer = result instanceof String ? (String) result : json.writeValueAsString(result);
            } catch (RuntimeException e) {
                // Any runtime failure, such as a missing parameter, an unknown id or an unknown
                // uid that leaves user null, turns into "0".
                answer = "0";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The status is always 200; outcomes are told only by the body.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The answer to one call: a map or list written as JSON, or a one-character code that the
     * app reads as an error.
     */
    private Object answer(String action, Map<String, String> p) {
        User user = users.get(p.get("uid"));
        switch (action) {
            case "is_server_up":
                // Answers "1" or "0" as set through setUp.
                return up ? "1" : "0";
            case "create_user":
                if (user != null) {
                    // "3" means a user with this uid already exists.
                    return "3";
                }
                user = new User();
                user.uid = p.get("uid");
                user.totalMsgs = Integer.parseInt(p.getOrDefault("msgs_total", "0"));
                user.isPaid = Integer.parseInt(p.getOrDefault("is_paid", "0"));
                users.put(user.uid, user);
                return userJson(user);
            case "get_nums": {
                List<Object> shown = new ArrayList<>();
                List<Object> hidden = new ArrayList<>();
                for (Contact c : contacts.values()) {
                    if (c.uid.equals(user.uid)) {
                        (c.hidden ? hidden : shown).add(contactJson(c));
                    }
                }
                Map<String, Object> nums = new LinkedHashMap<>();
                nums.put("contacts", shown);
                nums.put("hidden_contacts", hidden);
                nums.put("fact_types", user.factTypes);
                nums.put("total_msgs", user.totalMsgs);
                nums.put("is_paid", user.isPaid);
                nums.put("servers_working", 1);
                return nums;
            }
            case "add_num":
                return addNumber(user, p.get("number"), p.get("name"));
            case "update_contact":
                // Validation, saving and scheduling for a contact are done in updateContact.
                return updateContact(user, contacts.get(Integer.parseInt(p.get("_id"))), p);
            case "hide_contact": {
                Contact c = contacts.get(Integer.parseInt(p.get("_id")));
                c.hidden = true;
                // Hiding also stops any scheduled sending.
                switchOff(c);
                return single("contact", contactJson(c));
            }
            case "get_message_thread":
                return contacts.get(Integer.parseInt(p.get("contact_id"))).thread;
            case "get_all_messages": {
                List<Object> threads = new ArrayList<>();
                // Each id gets one entry, in the order asked; an unknown id gives an empty list,
                // so "3,7" with 7 unknown gives the thread of 3 followed by [].
                for (String id : p.get("contact_id_list").split(",")) {
                    Contact c = contacts.get(Integer.parseInt(id.trim()));
                    threads.add(c == null ? new ArrayList<>() : c.thread);
                }
                return threads;
            }
            case "mark_messages_as_read": {
                String until = p.get("until_date");
                for (Map<String, Object> m : contacts.get(Integer.parseInt(p.get("contact_id"))).thread) {
                    // The fixed-width, zero-padded UTC format makes string order match time order,
                    // so every message stamped at or before until_date is marked read.
                    if (((String) m.get("created_on")).compareTo(until) <= 0) {
                        m.put("is_unread", 0);
                    }
                }
                return "1";
            }
            case "mark_as_paid":
                // The amount is added, not replaced: 10 messages plus an amount of 50 answers 60.
                user.totalMsgs += Integer.parseInt(p.get("amount"));
                user.isPaid = 1;
                return single("amount", user.totalMsgs);
            case "add_fact_type": {
                user.factTypes.add(Integer.parseInt(p.get("fact_type")));
                user.isPaid = 1;
                Map<String, Object> types = new LinkedHashMap<>();
                types.put("fact_types", user.factTypes);
                types.put("amount", user.totalMsgs);
                return types;
            }
            case "create_address": {
                int id = nextId++;
                addressOwners.put(id, user.uid);
                return single("address_id", id);
            }
            case "process_shirt_purchase": {
                // A missing address_id falls back to -1, which no address has, so the call answers
                // the "missing" error.
                String owner = addressOwners.get(Integer.parseInt(p.getOrDefault("address_id", "-1")));
                String cardId = p.get("card_id");
                if (owner == null || !owner.equals(user.uid)) {
                    return single("error", "missing");
                }
                if (cardId == null || cardId.isEmpty()) {
                    return single("error", "invalid_number");
                }
                if (user.customerId == null) {
                    // Made once and reused on every later purchase by the same user.
                    user.customerId = "cus_" + Integer.toHexString(random.nextInt());
                }
                return single("customer_id", user.customerId);
            }
            case "patch_user_reg_id":
                user.regId = p.get("reg_id");
                return userJson(user);
            default:
                return "0";
        }
    }

    private Object addNumber(User user, String number, String name) {
        // Scans every contact with the number across all users; the first match that decides
        // returns at once.
        for (Contact c : contacts.values()) {
            if (!c.number.equals(number)) {
                continue;
            }
            if (c.uid.equals(user.uid)) {
                if (!c.hidden) {
                    // "2" means the caller already shows this number.
                    return "2";
                }
                c.hidden = false;
                Map<String, Object> shownAgain = single("contact", contactJson(c));
                // The extra "hidden" flag tells the caller that a hidden contact was shown again
                // rather than created.
                shownAgain.put("hidden", 1);
                return shownAgain;
            }
            if (c.active == 1) {
                // "1" means another user's contact with this number is sending; another user's
                // inactive contact with the number does not block a new one.
                return "1";
            }
        }
        Contact c = new Contact();
        c.id = nextId++;
        c.uid = user.uid;
        c.name = name;
        c.number = number;
        contacts.put(c.id, c);
        return single("contact", contactJson(c));
    }

    private Object updateContact(User user, Contact c, Map<String, String> p) {
        int active = Integer.parseInt(p.get("active"));
        if (active == 1) {
            for (Contact other : contacts.values()) {
                // "4" refuses to switch on a number that another user's contact is already sending
                // to.
                if (other != c && other.number.equals(c.number) && !other.uid.equals(user.uid) && other.active == 1) {
                    return "4";
                }
            }
        }
        c.msgsTotal = Integer.parseInt(p.get("msgs_total"));
        c.interval = Integer.parseInt(p.get("interval"));
        c.factType = Integer.parseInt(p.get("fact_type"));
        // Clears any earlier schedule first, so an update never leaves two timers running for one
        // contact.
        switchOff(c);
        if (active == 1) {
            c.active = 1;
            // The first fact goes out at once; sendFact may switch the contact off straight away,
            // for example when msgs_total is 0 or msgsSent has already reached the new total, and
            // then no schedule is made.
            sendFact(c);
            if (c.active == 1) {
                final Contact sending = c;
                // With msgs_total 3 and interval 30, facts go out at once and then after 30 and 60
                // minutes; the third send reaches the total and cancels this schedule.
                c.sending = sender.scheduleAtFixedRate(() -> {
                    // Scheduled sends take the same lock as requests, so they never interleave
                    // with a call's changes.
                    synchronized (ApiServer.this) {
                        sendFact(sending);
                    }
                }, c.interval, c.interval, TimeUnit.MINUTES);
            }
        }
        return single("contact", contactJson(c));
    }

    /**
     * One fact of the contact's type, while its total is not reached; at the total it is switched
     * off.
     */
    private void sendFact(Contact c) {
        if (c.active == 1 && c.msgsSent < c.msgsTotal) {
            String[] facts = FACTS[c.factType];
            addMessage(c, 0, facts[random.nextInt(facts.length)]);
            // msgsSent is never reset, so raising msgs_total is what allows more facts for a
            // contact.
            c.msgsSent++;
        }
        // Checked after sending, so the send that reaches the total also switches the contact off.
        if (c.msgsSent >= c.msgsTotal) {
            switchOff(c);
        }
    }

    private void switchOff(Contact c) {
        c.active = 0;
        if (c.sending != null) {
            // cancel(false) lets a send already running finish rather than interrupting it.
            c.sending.cancel(false);
            c.sending = null;
        }
    }

    private void addMessage(Contact c, int sendReceive, String text) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", nextId++);
        m.put("contact_id", c.id);
        // Sent facts (0) start as read and received replies (1) as unread.
        m.put("is_unread", sendReceive);
        m.put("send_receive", sendReceive);
        m.put("msg", text);
        m.put("created_on", utc.format(new Date()));
        c.thread.add(m);
    }

    private static Map<String, Object> contactJson(Contact c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", c.id);
        m.put("name", c.name);
        m.put("number", c.number);
        m.put("interval", c.interval);
        m.put("msgs_sent", c.msgsSent);
        m.put("msgs_total", c.msgsTotal);
        m.put("active", c.active);
        m.put("fact_type", c.factType);
        // A copy of the thread, taken at the time of this answer.
        m.put("msg_thread", new ArrayList<>(c.thread));
        return m;
    }

    private static Map<String, Object> userJson(User user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", user.uid);
        m.put("reg_id", user.regId);
        m.put("customer_id", user.customerId);
        m.put("total_msgs", user.totalMsgs);
        m.put("is_paid", user.isPaid);
        return m;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }
}
