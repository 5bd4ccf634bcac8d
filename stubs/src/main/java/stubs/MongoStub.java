/*
 * Runs mongo-java-server's in-memory backend on the host and port given, and answers saslStart and
 * saslContinue itself by checking a SCRAM-SHA-1 proof for the one user and password given. Every
 * other command goes to the backend.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a MongoDB server: mongo-java-server with its in-memory backend, plus the
 * SCRAM-SHA-1 handshake (RFC 5802) that it lacks, for the one user and password it is started with.
 * Usage: MongoStub host port user password
 */
public class MongoStub extends MemoryBackend {

    private static final int ITERATIONS = 4096;

    private record Conversation(String clientFirstBare, String serverFirst, String nonce, byte[] salt) {
    }

    private final String user;
    private final String password;
    private final Map<Integer, Conversation> conversations = new ConcurrentHashMap<>();
    private final AtomicInteger conversationIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public MongoStub(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) {
        new MongoServer(new MongoStub(args[2], args[3])).bind(args[0], Integer.parseInt(args[1]));
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (command.equalsIgnoreCase("saslStart")) {
            return saslStart(query);
        }
        if (command.equalsIgnoreCase("saslContinue")) {
            return saslContinue(query);
        }
        return super.handleCommand(channel, database, command, query);
    }

    private Document saslStart(Document query) {
        String clientFirst = payload(query);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        Map<String, String> attributes = attributes(clientFirstBare);
        // Only SCRAM-SHA-1 and the single configured user pass, and the database argument is
        // ignored. A real MongoDB server also offers SCRAM-SHA-256 and looks users up per
        // authentication database.
        if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || !user.equals(attributes.get("n"))) {
            throw authenticationFailed();
        }
        // A fresh salt is drawn for every conversation, whereas MongoDB keeps one stored salt per
        // user. The client derives its keys from whichever salt the server sends.
        byte[] salt = randomBytes(16);
        String nonce = attributes.get("r") + Base64.getEncoder().encodeToString(randomBytes(18));
        String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        int conversationId = conversationIds.incrementAndGet();
        conversations.put(conversationId, new Conversation(clientFirstBare, serverFirst, nonce, salt));
        return reply(conversationId, false, serverFirst);
    }

    private Document saslContinue(Document query) {
        int conversationId = ((Number) query.get("conversationId")).intValue();
        Conversation conversation = conversations.remove(conversationId);
        String clientFinal = payload(query);
        int proofAt = clientFinal.lastIndexOf(",p=");
        if (conversation == null || proofAt < 0
                || !conversation.nonce().equals(attributes(clientFinal).get("r"))) {
            throw authenticationFailed();
        }
        String authMessage = conversation.clientFirstBare() + "," + conversation.serverFirst() + ","
                + clientFinal.substring(0, proofAt);
        try {
            String mongoPassword = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(mongoPassword.toCharArray(), conversation.salt(), ITERATIONS, 160))
                    .getEncoded();
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
            byte[] clientSignature = hmac(storedKey, authMessage);
            byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
            for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
                clientKey[i] ^= clientSignature[i];
            }
            if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(clientKey), storedKey)) {
                throw authenticationFailed();
            }
            byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
            return reply(conversationId, true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    /** The key=value attributes of a SCRAM message, such as n (user), r (nonce) and p (proof). */
    private static Map<String, String> attributes(String message) {
        Map<String, String> attributes = new HashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') {
                attributes.put(part.substring(0, 1), part.substring(2));
            }
        }
        return attributes;
    }

    private static Document reply(int conversationId, boolean done, String payload) {
        Document reply = new Document();
        reply.put("conversationId", conversationId);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }
}
