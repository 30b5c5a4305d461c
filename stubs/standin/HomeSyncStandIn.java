/*
 * STAND-IN for a HomeSync device of the account (a home storage box; not the real device): it registers itself
 * with the server stand-in as a device of the user (type "SPC", enabled, with a peer id) and comes up in the
 * peer-connection stand-in's rendezvous folder (<nts.stub.dir>/<group id>/<peer id>: its own loopback port, this
 * process's pid), so the app reaches it over a peer connection: a connection's first line is the caller's peer id,
 * then plain HTTP, one request a connection. It answers the private vault's password requests in the formats
 * HomeSyncVaultLoadingActivity and HomeSyncVaultLoginActivity parse, and keeps the vault password it is given
 * (none at first):
 *   GET  /api/pCloud/device/account/getPasswordReset  {"passwordReset":false} (its vault was never reset)
 *   GET  /api/pCloud/device/passwordInfo              {"uidPWPresent":..,"uidMKPresent":..} (the vault key is made
 *                                                     with the first password)
 *   PUT  /api/pCloud/device/password {"newPassword"[,"oldPassword"]}  {"result":..}: sets the first password;
 *                                                     a later one only with the current password as oldPassword
 *   POST /api/pCloud/device/password/verify {"password"}              {"result":..}: whether it is the password
 * Anything else is answered 404. Each request is printed with its answer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor binds a loopback server socket on a free port, and install must come after it:
 * it adds the device record, writes that port and this process's pid into the rendezvous file
 * (named by the peer id padded with zeros to 36 characters), and starts a daemon thread that runs
 * the accept loop. Each accepted connection gets its own thread. That thread skips the peer id
 * line, reads one request and its Content-Length body, and writes one answer. answer is
 * synchronized, so checking the current password and setting a new one happen as one step across
 * connections.
 */
public final class HomeSyncStandIn implements Runnable {

    /** The peer id it logs in with (the server stand-in lists a device's encrypted address, zero-padded to 36). */
    public static final String ADDRESS = "homesync0001";

    private final ServerSocket socket;
    /** The vault password; null until one is set. */
    private volatile String password;

    public HomeSyncStandIn() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Registers with the server stand-in as a device of the user, comes up in the rendezvous folder and serves. */
    public void install(FwkServerStandIn server, String userId) throws IOException {
        FwkServerStandIn.DeviceRecord device = server.addDevice(userId, ADDRESS, "HomeSync", "SPC", true);
        device.encryptedAddress = ADDRESS;
        device.modelId = "HomeSync";
        File dir = new File(System.getProperty("nts.stub.dir", new File(System.getProperty("java.io.tmpdir"), "nts-stub").getPath()), userId);
        dir.mkdirs();
        File registration = new File(dir, String.format("%-36s", ADDRESS).replace(' ', '0'));
        Files.write(registration.toPath(), (socket.getLocalPort() + " " + ProcessHandle.current().pid() + " homesync\n").getBytes(StandardCharsets.UTF_8));
        registration.deleteOnExit();
        Thread thread = new Thread(this, "HomeSyncStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                new Thread(() -> serve(connection), "HomeSyncStandIn-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: the caller's peer id line, then one HTTP request, answered and closed. */
    private void serve(Socket connection) {
        try (Socket s = connection) {
            InputStream in = s.getInputStream();
            line(in);
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header; !(header = line(in)).isEmpty();) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            String path = request[1].replaceFirst("^\\w+://[^/]*", "");
            String answer = answer(request[0], path, new String(body, StandardCharsets.UTF_8));
            System.out.println("HomeSync stand-in: " + request[0] + " " + path + " " + new String(body, StandardCharsets.UTF_8) + " -> "
                    + (answer == null ? "404" : answer));
            byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException | JSONException e) {
            System.out.println("HomeSync stand-in: " + e);
        }
    }

    private synchronized String answer(String method, String path, String body) throws JSONException {
        if ("GET".equals(method) && path.equals("/api/pCloud/device/account/getPasswordReset")) {
            return new JSONObject().put("passwordReset", false).toString();
        } else if ("GET".equals(method) && path.equals("/api/pCloud/device/passwordInfo")) {
            return new JSONObject().put("uidPWPresent", password != null).put("uidMKPresent", password != null).toString();
        } else if ("PUT".equals(method) && path.equals("/api/pCloud/device/password")) {
            JSONObject json = new JSONObject(body);
            boolean allowed = password == null || password.equals(json.optString("oldPassword", null));
            if (allowed) {
                password = json.getString("newPassword");
            }
            return new JSONObject().put("result", allowed).toString();
        } else if ("POST".equals(method) && path.equals("/api/pCloud/device/password/verify")) {
            return new JSONObject().put("result", password != null && password.equals(new JSONObject(body).optString("password", null))).toString();
        }
        return null;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1.name()).trim();
    }
}
