package zalnovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

/**
 * Reads the server stream and traces the 3-byte frames it receives: one opcode byte followed by a
 * two-byte value.
 */
public class listeningThread extends Thread {
  private DataInputStream inStream = null;
  private JTextArea messagesTrace = null;
  private int delay = 0;
  private Socket clientSocket = null;
  private JCheckBox connectionStatus = null;
  private MonChat telec;

 public listeningThread(DataInputStream inStream, JTextArea messagesTrace, int delay, Socket clientSocket, JCheckBox connectionStatus, MonChat t){
   this.inStream=inStream;
   this.messagesTrace=messagesTrace;
   this.delay=delay;
   this.clientSocket=clientSocket;
   this.connectionStatus=connectionStatus;
   this.telec=t;
 }

/*
    Thread d'écoute du serveur, par ecoute sur le InputStream
*/
 public void run() {
   byte [] data=new byte[2048];
   byte codeOp;
   short param;   // pas de unsigned en java, on utilise les deux byte pour garder la continuité mémoire en gardant les valeurs signées


   // A read can end mid-frame. Up to 2 unprocessed bytes are kept here for the next read, and
   // their count is kept in nb_reste.
   byte [] reste=new byte[3];
   int nb_reste=0;

   int i=0;
   int size=0;

   for(;;) {
    // The loop is left once the socket is closed or either direction is shut down.
    try {
    // On check que la connexionStatus est active. Si non, alors les sockets ne sont pas dans les mêmes etats, et
    // la lecture est stoppée
     if (!clientSocket.isConnected() || clientSocket.isClosed() || clientSocket.isInputShutdown() || clientSocket.isOutputShutdown())  {
       connectionStatus.setSelected(false);
       connectionStatus.setText("TCP Closed");
       messagesTrace.append("[TCP closed] Stopping listening thread");
       messagesTrace.repaint();
       messagesTrace.revalidate();
       break;
     }

// On lit des paquets de 3 octets ( format )
// Lecture des informations

          // Waits for bytes. -1 means the server closed its end: the socket is closed and the
          // interface reset, so the check above stops the thread.
          size = inStream.read(data);
          if (size < 0) {
            clientSocket.close();
            telec.closeConnection();
          } else {
        messagesTrace.append("[In "+size+" bytes] \n");
        // Starting at minus the carried count lets negative indices reach the kept bytes. With 2
        // kept and 4 read, the first frame is reste[0], reste[1], data[0], the next is data[1..3],
        // and nothing is left over.
        i=0-nb_reste;
        while(i+2<size) {
          if (i==-2) {
            codeOp=reste[0];
            param=Convert.bytebyte2short(reste[1], data[0]);
          }else if (i==-1) {
            codeOp=reste[0];
            param=Convert.bytebyte2short(data[0],data[1]);
          } else {
            codeOp=data[i];
            param=Convert.bytebyte2short(data[i+1],data[i+2]);
          }
          messagesTrace.append("  [In] "+telec.byte2Hexa(codeOp)+" - "+telec.short2Hexa(param)+"("+param+")"+"\n");
          // Opcode 0x7D carries an error number in its value.
          if (codeOp == 0x7D) {
            String msg="";
            // Message d'erreur
            switch(param) {
              case -4 : msg=" // paquet de commandes trop long";break;
              case -3 : msg=" // timeout pression de consigne non atteinte";break;
              case -2 : msg=" // code inexistant";break;
              case -1 : msg=" // longueur de trame non multiple de 3";break;
              default : msg=" // Error message. Unrecognized error code";
            }
            messagesTrace.append("!!! "+msg+"\n");
          }
          else if(codeOp == ((byte) 0x80) && param== 0x00FF)
          {
            // Opcode 0x80 with value 0x00FF is the server's close command: the socket is closed,
            // the interface is reset and the thread ends.
            clientSocket.close();
            telec.closeConnection();
            return;
          }
          i=i+3;
        }

        // With one byte kept and one arriving, both are kept, reste[0] still holding the first.
        // Otherwise 1 or 2 bytes from data[i] onward are kept, or none.
        if (i==-1 && size==1) {
          // Un octet restant complété par le seul octet reçu
          reste[1]=data[0];
          nb_reste=2;
        }else if (i+1<size) {
          // Il reste 2 octets qui n'ont pas été traités
          reste[0]=data[i];
          reste[1]=data[i+1];
          nb_reste=2;
        }else if (i<size) {
          reste[0]=data[i];
          nb_reste=1;
        }else {
          nb_reste=0;
        }
          }
        } catch (IOException e) {
            // A read error ends the connection as the server's close does. Closing the socket, here
            // or from the interface, also ends a waiting read, and is no error.
            if (!clientSocket.isClosed()) {
              messagesTrace.append("[In Err] Getting error\n");
              try { clientSocket.close(); } catch (IOException f) { }
              telec.closeConnection();
            }
        }
        messagesTrace.repaint();
        messagesTrace.revalidate();
        try {
            // The delay is in milliseconds; MonChat passes 100.
            sleep(delay);                // Attends la réponse du serveur
        }
        catch(InterruptedException e) {
        }

    }

 }

 // Mise en pause du thread (non implémentée)
 public void pause() {
 }

 // Relance du thread (non implémentée)
public void restart() {
}

}
