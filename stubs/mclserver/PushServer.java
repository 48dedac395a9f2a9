package mclserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the long-connection server, which can't be had here. It reads frames laid out as
 * Packet's comment says (marker byte 1, int length, int code, long sequence, content), with framing
 * code of its own, answers each request with the same code and sequence and the request's content
 * reversed, and pushes each line of its standard input to every client as a frame with code 9001.
 * Run: java -cp target/classes mclserver.PushServer PORT
 */
public class PushServer {
    final ServerSocket serverSocket;
    final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    public PushServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread("server-accept") {
            @Override
            public void run() {
                acceptClients();
            }
        }.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    void acceptClients() {
        try {
            while (true) {
                final Socket client = serverSocket.accept();
                clients.add(client);
                System.out.println("client connected " + client.getRemoteSocketAddress());
                Thread reader = new Thread("server-client") {
                    @Override
                    public void run() {
                        serve(client);
                    }
                };
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            System.out.println("server closed: " + e);
        }
    }

    void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            while (true) {
                if (in.readByte() != 1) {
                    continue;
                }
                int length = in.readInt();
                int code = in.readInt();
                long sequence = in.readLong();
                byte[] content = new byte[length];
                in.readFully(content);
                String text = new String(content, StandardCharsets.UTF_8);
                System.out.println("received code=" + code + " sequence=" + sequence + " content=" + text);
                send(client, code, sequence, new StringBuilder(text).reverse().toString());
            }
        } catch (IOException e) {
            clients.remove(client);
            System.out.println("client gone " + client.getRemoteSocketAddress() + ": " + e);
        }
    }

    void send(Socket client, int code, long sequence, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.writeByte(1);
        out.writeInt(bytes.length);
        out.writeInt(code);
        out.writeLong(sequence);
        out.write(bytes);
        synchronized (client) {
            client.getOutputStream().write(frame.toByteArray());
            client.getOutputStream().flush();
        }
        System.out.println("sent code=" + code + " sequence=" + sequence + " content=" + content);
    }

    public void push(String content) {
        for (Socket client : clients) {
            try {
                send(client, 9001, 0, content);
            } catch (IOException e) {
                System.out.println("push failed: " + e);
            }
        }
    }

    // Resets every client connection, as a server that drops its clients does.
    public void drop() throws IOException {
        for (Socket client : clients) {
            client.setSoLinger(true, 0);
            client.close();
            clients.remove(client);
        }
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            server.push(line);
        }
    }
}
