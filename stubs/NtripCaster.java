// Stand-in for an NTRIP caster, for tests and tries on this machine (loopback only).
// It is not the app: a single-file Java program that answers an NTRIP 1.0 request for its mountpoint
// with good Basic credentials with "ICY 200 OK", refuses any other with "401 Unauthorized" or
// "404 Not Found", streams the RTCM file's bytes in blocks, and prints each GGA sentence it receives.
// Start: java stubs/NtripCaster.java PORT MOUNTPOINT USER PASSWORD RTCMFILE
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Base64;

public class NtripCaster {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String mountpoint = args[1];
        String auth = Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        byte[] rtcm = Files.readAllBytes(Paths.get(args[4]));
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("NTRIP caster listening on " + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, mountpoint, auth, rtcm)).start();
            }
        }
    }

    static void serve(Socket client, String mountpoint, String auth, byte[] rtcm) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = client.getOutputStream();
            String request = in.readLine();
            boolean authorized = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // The whole line, credentials included, is compared ignoring case, so Base64
                // differing only in letter case passes, whereas Basic credentials are
                // case-sensitive.
                if (line.equalsIgnoreCase("Authorization: Basic " + auth)) authorized = true;
            }
            // Any other path, the bare root included, gets 404 here, whereas an NTRIP 1.0 caster
            // answers such requests with its sourcetable.
            if (request == null || !request.startsWith("GET /" + mountpoint + " ")) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (!authorized) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            System.out.println("client connected to " + mountpoint);
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.contains("GGA")) System.out.println("GGA " + line);
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            for (int i = 0; i < rtcm.length; i += 256) {
                out.write(rtcm, i, Math.min(256, rtcm.length - i));
                out.flush();
                Thread.sleep(200);
            }
            // Keep the link open after the file so the client sees a live stream.
            reader.join();
        } catch (Exception e) {
            System.out.println("client closed: " + e.getMessage());
        }
    }
}
