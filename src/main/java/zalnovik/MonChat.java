package zalnovik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Applet client that sends hexadecimal codes to a TCP server as 3-byte frames (one opcode byte,
 * then a 16-bit value) and shows all traffic in messagesTrace.
 */
public class MonChat extends JApplet {
  private JPanel jPanel1 = new JPanel();
  private JPanel jPanel3 = new JPanel();
  private JTextField ipField = new JTextField();
  private JTextField portDestField = new JTextField();
  private JButton send = new JButton();
  private JTextField toSend = new JTextField();
  private JTextArea messagesTrace = new JTextArea();
  private JButton connectServeur = new JButton();

  /* Sockets */
  private ServerSocket listenSocket = null;   // Socket d'écoute (coté serveur)
  private Socket serverSocket = null; // Socket connectée au serveur
  private Socket clientSocket = null;  // Socket du client
  private DataInputStream inStream = null;    // Pour recevoir des données
  private DataOutputStream outStream = null;    // Pour envoyer des données
  private JCheckBox connectionStatus = new JCheckBox();

  /**
   * A new one is started on each successful connection; it reads and traces the frames coming back
   * from the server.
   */
  private listeningThread theThread;


  /* l'applet a besoin d'un scroll pour les messages */
  private JScrollPane jScrollBar1;

  private JPanel jPanel5 = new JPanel();

  private BorderLayout borderLayout1 = new BorderLayout();

 //Component initialization
  private void jbInit() throws Exception  {
    getContentPane().setLayout(new BorderLayout());
    setSize(new Dimension(670, 400));
    jPanel1.setLayout(new BorderLayout());
    jPanel1.add(jPanel3, java.awt.BorderLayout.SOUTH);
      /* Panneau pour entrer le message à envoyer */
      JPanel jp=new JPanel();
      JLabel jl=new JLabel("Valeur à envoyer (en hexadécial)");
      jp.setLayout(borderLayout1);
      jp.add(jl,BorderLayout.WEST);
      jp.add(toSend,BorderLayout.CENTER);
      jp.add(send,BorderLayout.EAST);
    jPanel1.add(jp,java.awt.BorderLayout.NORTH);

    jScrollBar1 = new JScrollPane(messagesTrace);     // Pour scroller sur les messages
    jPanel1.add(jScrollBar1, java.awt.BorderLayout.CENTER);
    jPanel3.add(ipField, null);
    jPanel3.add(portDestField, null);
    jPanel3.add(connectServeur, null);
    jPanel3.add(connectionStatus, null);

    ipField.setText("127.0.0.1");
    portDestField.setText("5000");
    send.setText("Envoyer");
    // Stays disabled until a connection succeeds; closeConnection disables it again.
    send.setEnabled(false);
    connectServeur.setText("Connect Server");
    connectServeur.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        connectServeur_actionPerformed(e);
      }
    });


    send.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        send_actionPerformed(e);
      }
    });



    toSend.setColumns(20);
    // Pressing Enter in the field sends the same way as the button does.
    toSend.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        send_actionPerformed(e);
      }
    });

    getContentPane().add(jPanel1, BorderLayout.CENTER);

    connectionStatus.setText("Connection status");
    // Disabled so the user cannot tick it: it only shows state. Its selected flag is what the
    // connect button reads to choose between connecting and closing.
    connectionStatus.setEnabled(false);
    jl.setText("Code hexadécial à envoyer");
  }
  //Initialize the applet
  public void init() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    MonChat applet = new MonChat();
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(applet, BorderLayout.CENTER);
    frame.setTitle("Applet Frame");
    // Outside a browser nothing calls init and start, so they are called here before the frame is
    // shown.
    applet.init();
    applet.start();
    frame.setSize(500,400);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // Centres the frame: with a 1920x1080 screen and a 500x400 frame, the corner goes to (710,
    // 340).
    frame.setLocation((d.width - frameSize.width) / 2, (d.height - frameSize.height) / 2);
    frame.setVisible(true);
  }

  //Start the applet
  public void start() {
  }
  //Stop the applet
  public void stop() {
  }
  //Destroy the applet
  public void destroy() {
  }

  /* Methode de conversion */
    public String byte2Hexa(byte b) {
     // Masking with 0xff prints the byte unsigned: (byte)0x80 gives "0x80", not "0x-80". There is
     // no zero padding, so 5 gives "0x5".
     return "0x"+Integer.toString(b & 0xff,16);
  }

  /* Methode de conversion */
    public String short2Hexa(short b) {
     // Same masking for 16 bits: (short)-1 gives "0xffff".
     return "0x"+Integer.toString(b & 0xffff,16);
  }

  /*
     envoit un code ( 3 octets )
  */
  private void sendOneCode(String message) {

    // Up to 6 hex digits make one frame: "7D0001" splits into opcode 0x7D and value 0x0001; "12"
    // gives opcode 0x00 and value 0x0012.
    // A code that is not hexadecimal is traced and skipped; the other codes still go out.
    int intMessage;
    try {
      intMessage=Integer.parseInt(message, 16);
    }
    catch(NumberFormatException f) {
      messagesTrace.append("[out byte Err] Not a hexadecimal code: "+message+"\n");
      return;
    }

    byte codeOp=(byte) (intMessage / 65536);
    short data=(short) (intMessage % 65536);

    messagesTrace.append("[out 3 bytes] "+message
                         +" ( "+byte2Hexa(codeOp)+" - "+short2Hexa(data)+")\n");
    try {
      // Three bytes go out: the opcode, then the value high byte first, as writeShort does.
      outStream.writeByte(codeOp);
      outStream.writeShort(data);
      outStream.flush();
    }
    catch(IOException f) {
      messagesTrace.append("[out byte Err] Sending error\n");
    }
  }

  void send_actionPerformed(ActionEvent e) {

    String message;
    String[] messages;
    // Splits on single spaces. Only all-space text gives an empty array; empty text gives one
    // empty token, which the chunk loop below skips.
    messages=toSend.getText().split(" ");
    if (messages.length == 0) {
      messagesTrace.append("[out byte Err] No message to send\n");
      return;
    }
    message="";
    for (int i=0; i<messages.length; i++){
      message=messages[i];
      // Joins neighbouring tokens while they fit in 6 digits: "1234 56 7" sends "123456" and then
      // "7".
      while (message.length()<6 && messages.length>i+1 && message.length()+messages[i+1].length()<=6) {
        i++;
        message=message+messages[i];
      }

      // A token longer than 6 digits is cut into 6-digit codes: "1234567" sends "123456" and then
      // "7".
      while (message.length()>0){
        if (message.length()<=6) {
          sendOneCode(message.substring(0,message.length()));
          message="";
        }
        else
        {
          sendOneCode(message.substring(0,6));
          message=message.substring(6);
        }
      }
    }


    toSend.setText("");
    repaint();
  }

  /**
   * Puts the interface back in its disconnected state without closing the socket; also called by
   * the listening thread when the server sends its close command or closes its end.
   */
  public void closeConnection() {
    connectServeur.setText("Connect to serveur");
    connectionStatus.setSelected(false);
    connectionStatus.setText("TCP NOT connected");
    send.setEnabled(false);
  }



  // Creation de la socket
  private void connectServeur_actionPerformed(ActionEvent e) {
    // A ticked status box means connected, so this click closes the connection.
    if (connectionStatus.isSelected()) {
      // On s'occupe de tout fermer, et de mettre à niveau les éléments d'interface
      try {
        messagesTrace.append("[out codeOp] -128\n"); // Close connection command
        messagesTrace.append("[out data  ] 255  // Close connection command\n"); // Close connection command
        // The close command, a 3-byte frame like the server's, is written before the socket is
        // closed. Write and close errors are ignored, so the interface is reset in every case.
        outStream.writeByte(0x80); // Close connection command
        outStream.writeShort(255); // Close connection command
        outStream.flush();
        serverSocket.close();
      }
      catch(IOException f) {
      }
      closeConnection();
    } else {
      messagesTrace.append("[Starting client]\n");
      messagesTrace.repaint();
      messagesTrace.revalidate();

      connectionStatus.setEnabled(false);
      int port = Integer.parseInt(portDestField.getText());
      try {
        // Connexion to the server
        messagesTrace.append("[Connecting client socket]\n");
        messagesTrace.repaint();
        messagesTrace.revalidate();
        // Returns only once connected or failed. The flags below are set only after the socket,
        // streams and thread are all up, so a failure leaves the box cleared.
        serverSocket = new Socket(ipField.getText(), port);

        // Initialisation des flux en entrée et sortie
        inStream = new DataInputStream(serverSocket.getInputStream());
        outStream = new DataOutputStream(serverSocket.getOutputStream());

        // Démarrage d'un thread d'écoute du serveur
        messagesTrace.append("[Starting listening thread]\n");
        messagesTrace.repaint();
        messagesTrace.revalidate();
        // constructeur : nom de l'inStream, comptes-rendus, délais , serverSocket, etat courant de la connexionStatus
        theThread = new listeningThread(inStream, messagesTrace, 100, serverSocket, connectionStatus, this);
        theThread.start();

        // On s'occupe d'afficher l'état correct des éléments d'interface
        connectionStatus.setSelected(true);
        connectionStatus.setText("TCP Connected");
        connectServeur.setText("Close connection");
        send.setEnabled(true);
      }
      catch(UnknownHostException f) {
        messagesTrace.append("[Client failed to start]\n");
        messagesTrace.repaint();
        messagesTrace.revalidate();
        connectionStatus.setSelected(false);
      }
      catch(IOException f) {
        messagesTrace.append("[Client failed to start]\n");
        messagesTrace.repaint();
        messagesTrace.revalidate();
        connectionStatus.setSelected(false);
      }
    }
    connectionStatus.repaint();
    connectionStatus.revalidate();
    connectServeur.repaint();
    connectServeur.revalidate();
  }
}
