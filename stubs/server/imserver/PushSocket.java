package imserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push socket of the IM server replacement (stubs/server). Frames are the separator "ぼ∨"
 * and a 4-digit code with fixed-width fields. A client logs in with 0000 (its user id and token),
 * 0999 is answered with 1999, 0900 logs out, and every other 0xxx frame is handed on as 1xxx to
 * the logged-in users it addresses.
 */
class PushSocket {
    static final String SEPARATOR = "\u307c\u2228";

    private final ImServer server;
    private final Map<String, Set<Writer>> online = new ConcurrentHashMap<>();
    private ServerSocket listener;

    PushSocket(ImServer server) {
        this.server = server;
    }

    void start() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
    }

    /** Whether the user has a logged-in socket. */
    boolean isOnline(String userId) {
        return !online.getOrDefault(userId, new LinkedHashSet<>()).isEmpty();
    }

    private void serve(Socket client) {
        String user = null;
        Writer out = null;
        try {
            Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
            out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            char[] buffer = new char[20480];
            // the client flushes each frame whole, so a read holds whole frames
            for (int n; (n = in.read(buffer)) != -1; ) {
                for (String frame : new String(buffer, 0, n).split(SEPARATOR)) {
                    user = frame(frame, user, out);
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (user != null) {
                online.getOrDefault(user, new LinkedHashSet<>()).remove(out);
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Handles one frame from the client logged in as user; returns who is logged in after it. */
    private String frame(String frame, String user, Writer out) throws IOException {
        if (frame.length() < 4) {
            return user;
        }
        String code = frame.substring(0, 4);
        if (code.equals("0000")) {
            String id = field(frame, 4, 20);
            ImServer.User account;
            synchronized (server) {
                account = server.users.get(id);
            }
            if (account != null && frame.substring(Math.min(frame.length(), 24)).equals(account.token)) {
                online.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(out);
                return id;
            }
            return user;
        }
        if (code.equals("0999")) {
            send(out, "1999");
            return user;
        }
        if (code.equals("0900")) {
            if (user != null) {
                online.getOrDefault(user, new LinkedHashSet<>()).remove(out);
            }
            return null;
        }
        if (user == null || code.charAt(0) != '0') {
            return user;
        }
        String relayed = "1" + frame.substring(1);
        for (String to : recipients(code, frame, user)) {
            for (Writer writer : online.getOrDefault(to, new LinkedHashSet<>())) {
                send(writer, relayed);
            }
        }
        return user;
    }

    /** Who a frame goes to: the user at (24,20), or the ids listed after the fixed fields. */
    private Set<String> recipients(String code, String frame, String from) {
        Set<String> ids = new LinkedHashSet<>();
        String list;
        if (code.startsWith("02")) {
            // a group frame goes to the group's members, and to any users listed after its fixed fields
            int comma = frame.indexOf(',', 44);
            list = comma < 0 ? "" : frame.substring(comma + 1);
            synchronized (server) {
                ImServer.Group group = server.group(field(frame, 24, 20));
                list += group == null ? "" : "," + String.join(",", group.members);
            }
        } else if (code.startsWith("04")) {
            list = frame.length() > 76 ? frame.substring(76) : "";
        } else if (code.startsWith("05")) {
            list = frame.length() > 56 ? frame.substring(56) : "";
        } else {
            list = field(frame, 24, 20);
        }
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty() && !id.trim().equals(from)) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static String field(String frame, int offset, int width) {
        return frame.length() < offset ? "" : frame.substring(offset, Math.min(frame.length(), offset + width)).trim();
    }

    private static void send(Writer out, String frame) throws IOException {
        synchronized (out) {
            out.write(SEPARATOR + frame);
            out.flush();
        }
    }
}
