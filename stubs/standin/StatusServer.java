// Stand-in for a Minecraft server answering status pings (not to be had here): compiled for the build and tests
// only, never part of the mod jar.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;

/**
 * Usage: StatusServer &lt;port&gt; &lt;motd&gt;. Listens on 127.0.0.1; for each connection reads the handshake and
 * the status request frames and answers one status response whose description is the MOTD.
 */
public final class StatusServer {
    private StatusServer() {
    }

    public static void main(String[] args) throws IOException {
        ServerSocket socket = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("[status] Answering status pings on 127.0.0.1:" + socket.getLocalPort());
    }

    /** Serves on a daemon thread until the socket is closed; port 0 picks a free one. */
    public static ServerSocket start(int port, String motd) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    answer(s, motd);
                } catch (IOException ignored) {
                }
            }
        }, "status-server");
        t.start();
        return server;
    }

    private static void answer(Socket s, String motd) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataInputStream handshake = frame(in);
        if (readVarInt(handshake) != 0x00) throw new IOException("Not a handshake");
        int protocol = readVarInt(handshake);
        handshake.skipBytes(readVarInt(handshake)); // server address
        handshake.readUnsignedShort();
        if (readVarInt(handshake) != 1) throw new IOException("Not a status handshake");
        if (readVarInt(frame(in)) != 0x00) throw new IOException("Not a status request");

        JsonObject version = new JsonObject();
        version.addProperty("name", "1.21.8");
        version.addProperty("protocol", protocol);
        JsonObject description = new JsonObject();
        description.addProperty("text", motd);
        JsonObject status = new JsonObject();
        status.add("version", version);
        status.add("description", description);
        byte[] json = status.toString().getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        writeVarInt(b, 0x00);
        writeVarInt(b, json.length);
        b.write(json);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        writeVarInt(out, body.size());
        body.writeTo(out);
        out.flush();
    }

    private static DataInputStream frame(DataInputStream in) throws IOException {
        byte[] data = new byte[readVarInt(in)];
        in.readFully(data);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
