package zalnovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to MonChat's static handler, together with the chat given at
 * construction.
 */
final class MonChatActionListener implements ActionListener {
    final MonChat chat;
    public void actionPerformed(ActionEvent e) {
         MonChat.mav$jButton1_actionPerformed(chat, e);
    }
    public MonChatActionListener(final MonChat chat) {
        this.chat = chat;
    }
}
