/*
 * Exercises MonChat through the Swing components that init builds, with the test's own
 * ServerSocket on the loopback address acting as the peer it connects to. setUp finds each widget
 * by its type and its text after init, then points the port field at the peer's free port. Each
 * test clicks Connect and accepts the peer socket, then either reads the bytes MonChat writes or
 * writes bytes and polls the trace area. Received data is traced by a listening thread, so
 * assertions about it go through waitFor rather than checking at once.
 */
package zalnovik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives MonChat as main builds it, against a peer ServerSocket of the test on 127.0.0.1.
 */
class MonChatTest {
  private ServerSocket peerListen;
  private Socket peer;
  private MonChat chat;
  private JTextField portField, toSend;
  private JButton connect, send;
  private JCheckBox status;
  private JTextArea trace;

  @BeforeEach
  void setUp() throws IOException {
    // Port 0 picks a free port, and a backlog of 1 is enough because each test has at most one
    // pending connection at a time.
    peerListen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    chat = new MonChat();
    chat.init();
    // Fields are told apart by their text after init: the one holding 5000 is the port field and
    // the empty one is the message field. If two fields matched, the later one would win.
    for (JTextField f : all(chat.getContentPane(), JTextField.class)) {
      if (f.getText().equals("5000")) portField = f;
      if (f.getText().isEmpty()) toSend = f;
    }
    connect = button("Connect Server");
    send = button("Envoyer");
    // Index 0 relies on the status box and the trace area being the first of their type in
    // depth-first order.
    status = all(chat.getContentPane(), JCheckBox.class).get(0);
    trace = all(chat.getContentPane(), JTextArea.class).get(0);
    portField.setText(Integer.toString(peerListen.getLocalPort()));
  }

  @AfterEach
  void tearDown() throws IOException {
    // peer stays null when a test never accepts, as in
    // failedConnectionLeavesInterfaceDisconnected.
    if (peer != null) peer.close();
    peerListen.close();
  }

  @Test
  void connectsAndSendsCodesAsFrames() throws IOException {
    connectPeer();
    assertTrue(status.isSelected());
    toSend.setText("1234 56 7");
    send.doClick();
    // readNBytes blocks until all six bytes arrive, or until the 5000 ms timeout set in
    // connectPeer throws.
    assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x00, 0x00, 0x07), peer.getInputStream().readNBytes(6));

    // Spaces only: nothing goes out, so the next bytes the peer reads are the next code's.
    toSend.setText("   ");
    send.doClick();
    assertTrue(trace.getText().contains("[out byte Err] No message to send"));
    toSend.setText("1");
    send.doClick();
    assertArrayEquals(bytes(0x00, 0x00, 0x01), peer.getInputStream().readNBytes(3));
  }

  @Test
  void failedConnectionLeavesInterfaceDisconnected() throws IOException {
    peerListen.close();
    connect.doClick();
    assertTrue(trace.getText().contains("[Client failed to start]"));
    assertFalse(status.isSelected());
    assertFalse(send.isEnabled());
  }

  @Test
  void tracesReceivedFramesAndObeysCloseCommand() throws IOException {
    connectPeer();
    OutputStream out = peer.getOutputStream();
    out.write(bytes(0x7D, 0xFF));
    // Waiting for this line before writing the rest splits the frame across two reads, so the test
    // checks that 0x7D 0xFF are kept. With 0xFE they then join as the short -2.
    waitFor(() -> trace.getText().contains("[In 2 bytes]"), "first part of the frame read");
    out.write(bytes(0xFE, 0x12, 0x34, 0x56));
    waitFor(() -> trace.getText().contains("[In] 0x12 - 0x3456(13398)"), "second frame traced");
    assertTrue(trace.getText().contains("[In] 0x7d - 0xfffe(-2)"));
    assertTrue(trace.getText().contains("code inexistant"));

    // These are the same three bytes the close button writes in
    // closeButtonSendsCloseCommandAndStopsThread.
    out.write(bytes(0x80, 0x00, 0xFF));
    // Envoyer is the last thing closeConnection resets.
    waitFor(() -> !send.isEnabled(), "interface reset");
    assertEquals("Connect to serveur", connect.getText());
    assertFalse(status.isSelected());

    // The server closing its end, with no close command, ends the connection the same way.
    peer.close();
    // Reconnects after the reset, then closes the peer side so MonChat reads end of stream.
    connectPeer();
    peer.close();
    waitFor(() -> trace.getText().contains("[TCP closed] Stopping listening thread"), "end of stream seen");
    assertFalse(send.isEnabled());
  }

  @Test
  void joinsFramesSplitAfterOneByte() throws IOException {
    connectPeer();
    OutputStream out = peer.getOutputStream();
    // One byte at a time: one kept, then two kept, then the frame completes.
    int[][] parts = {{0x7D}, {0xFF}, {0xFC}, {0x12}, {0x34, 0x56}};
    for (int k = 0; k < parts.length; k++) {
      out.write(bytes(parts[k]));
      // Copied into a final local so the lambda can capture it. split with limit -1 gives one more
      // piece than there are "[In n bytes]" markers, so length > reads means at least reads reads
      // were traced.
      int reads = k + 1;
      waitFor(() -> trace.getText().split("\\[In \\d+ bytes\\]", -1).length > reads, "read " + reads);
    }
    assertTrue(trace.getText().contains("[In] 0x7d - 0xfffc(-4)"));
    assertTrue(trace.getText().contains("paquet de commandes trop long"));
    waitFor(() -> trace.getText().contains("[In] 0x12 - 0x3456(13398)"), "last frame traced");
  }

  @Test
  void closeButtonSendsCloseCommandAndStopsThread() throws IOException {
    connectPeer();
    // A click while connected closes the connection. readAllBytes returns only at end of stream,
    // so the assertion also proves nothing follows the close command.
    connect.doClick();
    assertArrayEquals(bytes(0x80, 0x00, 0xFF), peer.getInputStream().readAllBytes());
    waitFor(() -> trace.getText().contains("[TCP closed] Stopping listening thread"), "thread stopped");
    assertFalse(status.isSelected());
  }

  @Test
  void actionListenerSendsFieldCode() throws IOException {
    connectPeer();
    toSend.setText("7DFFFE");
    // Calls the listener directly instead of going through doClick, with the send button as the
    // event source.
    new MonChatActionListener(chat).actionPerformed(new ActionEvent(send, ActionEvent.ACTION_PERFORMED, ""));
    assertArrayEquals(bytes(0x7D, 0xFF, 0xFE), peer.getInputStream().readNBytes(3));
  }

  private void connectPeer() throws IOException {
    connect.doClick();
    peer = peerListen.accept();
    peer.setSoTimeout(5000);
  }

  private JButton button(String text) {
    for (JButton b : all(chat.getContentPane(), JButton.class)) {
      if (b.getText().equals(text)) return b;
    }
    throw new AssertionError("no button " + text);
  }

  /**
   * Adds a match before searching inside it, so results come in depth-first pre-order.
   */
  private static <T> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(all((Container) child, type));
    }
    return found;
  }

  private static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    // The cast keeps the low eight bits: 0xFF becomes -1, which is written as the byte 0xFF.
    for (int k = 0; k < values.length; k++) b[k] = (byte) values[k];
    return b;
  }

  /**
   * Polls every 20 ms for up to 5000 ms. An interrupt becomes an assertion failure, so the test
   * stops instead of looping.
   */
  private static void waitFor(BooleanSupplier condition, String what) {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
