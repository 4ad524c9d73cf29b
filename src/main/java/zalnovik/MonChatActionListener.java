package zalnovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the send handler of the chat given at construction.
 */
final class MonChatActionListener implements ActionListener {
    final MonChat chat;
    public void actionPerformed(ActionEvent e) {
         chat.send_actionPerformed(e);
    }
    public MonChatActionListener(final MonChat chat) {
        this.chat = chat;
    }
}
