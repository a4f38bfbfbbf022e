/*
 * Stand-in for the coin node's ledger, written from the app's calls alone: creating an address,
 * a transfer, an account's balance and the wallet's transaction lists. One ledger serves both
 * node ports. Amounts are integer counts of 10^-8 XSC; timestamps are epoch seconds.
 */
package standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ledger {

    static final int TYPE_TRANSFER = 0, TYPE_REWARD = 8;
    private static final String[] WORDS = {"amber", "bridge", "cedar", "delta", "ember", "falcon", "garden",
            "harbor", "island", "jungle", "kernel", "lantern", "meadow", "nectar", "orbit", "pepper", "quartz",
            "river", "saddle", "timber", "umbra", "velvet", "willow", "yonder", "zephyr", "copper", "frost", "maple"};
    private static final SecureRandom RND = new SecureRandom();

    static final class Account {
        String address, first, second, privateKey;
        long balance, created;
    }

    static final class Tx {
        String id, senderId, recipientId, kind;
        long amount, timestamp;
        int type;

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("senderId", senderId).put("recipientId", recipientId)
                    .put("amount", Long.toString(amount)).put("fee", "0").put("timestamp", timestamp).put("type", type);
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Tx> txs = new ArrayList<>();
    String reserve = "";
    private long lastTs;

    Account add(String address, String first, String second, long balance) {
        Account a = new Account();
        a.address = address;
        a.first = first;
        a.second = second;
        a.privateKey = hex(sha256(first + " " + second));
        a.balance = balance;
        a.created = now();
        accounts.put(address, a);
        return a;
    }

    /** A new address with fresh passphrases: digits of the first passphrase's hash, then "L". */
    Account create() {
        String first, address;
        do {
            first = phrase();
            byte[] h = sha256(first);
            long v = 0;
            for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xff);
            address = Long.toUnsignedString(v) + "L";
        } while (accounts.containsKey(address));
        return add(address, first, phrase(), 0);
    }

    static boolean wellFormed(String address) {
        return address != null && address.matches("[0-9]{1,20}L");
    }

    /** Moves amount units; returns an error text, or null when the transaction was recorded. */
    String move(String from, String to, long amount, int type, String kind) {
        Account s = accounts.get(from), r = accounts.get(to);
        if (s == null) return "sender not found";
        if (r == null) return "recipient not found";
        if (amount <= 0) return "amount must be positive";
        if (s.balance < amount) return "insufficient balance";
        s.balance -= amount;
        r.balance += amount;
        Tx t = new Tx();
        t.senderId = from;
        t.recipientId = to;
        t.amount = amount;
        t.type = type;
        t.kind = kind;
        t.timestamp = now();
        byte[] h = sha256(from + to + amount + t.timestamp + txs.size());
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xff);
        t.id = Long.toUnsignedString(v);
        txs.add(t);
        return null;
    }

    /** Pays a reward from the reserve account as a type 8 transaction; false when it cannot pay. */
    boolean reward(String to, long amount, String kind) {
        return to != null && amount > 0 && move(reserve, to, amount, TYPE_REWARD, kind) == null;
    }

    /** Send's transfer: the typed decimal amount, checked against the sender's passphrases and balance. */
    JSONObject transfer(Map<String, String> f) throws Exception {
        String from = f.getOrDefault("senderId", ""), to = f.getOrDefault("recipientId", "");
        String typed = f.getOrDefault("amount", "");
        int code = 200;
        String context;
        Account s = accounts.get(from);
        long units = -1;
        try {
            BigDecimal d = new BigDecimal(typed.trim());
            if (d.signum() > 0 && d.stripTrailingZeros().scale() <= 8) units = d.movePointRight(8).longValueExact();
        } catch (RuntimeException e) {
            units = -1;
        }
        if (s == null) { code = 404; context = "sender address not found"; }
        else if (!s.first.equals(f.get("firstPassphrase")) || !s.second.equals(f.get("secondPassphrase"))) {
            code = 403; context = "passphrase does not match the sender";
        } else if (units <= 0) { code = 400; context = "invalid amount: " + typed; }
        else if (from.equals(to)) { code = 400; context = "sender and recipient are the same"; }
        else {
            context = move(from, to, units, TYPE_TRANSFER, "transfer");
            if (context != null) code = 400;
            else context = "transaction " + txs.get(txs.size() - 1).id + " accepted";
        }
        return new JSONObject().put("code", code).put("context", context).put("amount", typed).put("recipientId", to);
    }

    /** The wallet's transaction lists: filtered by senderId, recipientId or senderIdOrRecipientId, newest first, paged as asked. */
    JSONObject transactions(Map<String, String> q) throws Exception {
        String s = q.get("senderId"), r = q.get("recipientId"), either = q.get("senderIdOrRecipientId");
        List<Tx> hits = new ArrayList<>();
        for (Tx t : txs) {
            if (s != null && !s.equals(t.senderId)) continue;
            if (r != null && !r.equals(t.recipientId)) continue;
            if (either != null && !either.equals(t.senderId) && !either.equals(t.recipientId)) continue;
            hits.add(t);
        }
        hits.sort(Comparator.comparingLong((Tx t) -> t.timestamp).thenComparingInt(txs::indexOf).reversed());
        JSONArray data = new JSONArray();
        int off = num(q.get("offset"), 0), lim = num(q.get("limit"), 10);
        for (int i = Math.max(off, 0); i < hits.size() && data.length() < lim; i++) data.put(hits.get(i).json());
        return page(data, off, lim, hits.size());
    }

    static JSONObject page(JSONArray data, int off, int lim, int count) throws Exception {
        return new JSONObject().put("meta", new JSONObject().put("offset", off).put("limit", lim).put("count", count))
                .put("data", data).put("links", new JSONObject());
    }

    JSONObject account(String address) throws Exception {
        Account a = accounts.get(address);
        JSONArray data = new JSONArray();
        if (a != null) data.put(new JSONObject().put("address", a.address).put("balance", Long.toString(a.balance))
                .put("unconfirmedBalance", Long.toString(a.balance)));
        return page(data, 0, 1, data.length());
    }

    static int num(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    private synchronized long now() {
        lastTs = Math.max(lastTs + 1, System.currentTimeMillis() / 1000);
        return lastTs;
    }

    private static String phrase() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 12; i++) b.append(i == 0 ? "" : " ").append(WORDS[RND.nextInt(WORDS.length)]);
        return b.toString();
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
