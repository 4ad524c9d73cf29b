/*
 * Stand-in for the device's TCP server that MonChat drives (the device itself can't be had here).
 * It is no rebuild of the device: it writes back every byte it reads, so the codes MonChat sends
 * come back to it as frames. Each client is served on a thread of its own until it closes.
 * Start: java stubs/EchoServer.java [port]   (port 5000 when none is given)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
    try (ServerSocket listenSocket = new ServerSocket(port)) {
      System.out.println("[Echo server] listening on port " + port);
      for (;;) {
        Socket client = listenSocket.accept();
        new Thread(() -> echo(client)).start();
      }
    }
  }

  private static void echo(Socket client) {
    String who = client.getRemoteSocketAddress().toString();
    System.out.println("[Echo server] client connected: " + who);
    try (Socket s = client) {
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      byte[] data = new byte[2048];
      int size;
      while ((size = in.read(data)) > 0) {
        out.write(data, 0, size);
        out.flush();
      }
    } catch (IOException e) {
      System.out.println("[Echo server] " + who + ": " + e.getMessage());
    }
    System.out.println("[Echo server] client left: " + who);
  }
}
