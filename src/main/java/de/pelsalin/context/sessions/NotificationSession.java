/*
 * Reads a device's notifications aloud one at a time and asks after each whether it should be
 * deleted. InitSession reacts to a question about notifications and speaks the first one.
 * OnRecognized handles yes and no answers, moving through the list with offset and
 * current_message, and stops the context session when none remain. The list is fetched again from
 * UserNotification on every step.
 */
package de.pelsalin.context.sessions;

import de.pelsalin.ai.Parser;
import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.context.ContextSession;
import de.pelsalin.functions.UserNotification;
import de.pelsalin.plugins.CoraPlugin;

public class NotificationSession implements ContextSession {
    /**
     * Index into the freshly fetched list; it only grows on "nein", so after "ja" the next message
     * is read at the same index.
     */
    int offset = 0;
    /**
     * Set by InitSession before any answer is handled; getMessageText dereferences it without a
     * null check.
     */
    UserNotification.Message current_message;

    @Override
    public ReturnMessage InitSession(CoraPlugin.RecognizeEventArgs recognizeEventArgs) {
        String lower = recognizeEventArgs.GetRecognizedTextLower();
        // Both "benachrichtigung" and the plural "benachrichtigungen" contain this substring.
        if((lower.contains("welche") || lower.contains("für")) && lower.contains("benachrichtigung")) {
            UserNotification.Message[] notifications = UserNotification.GetNotifications(recognizeEventArgs.GetUserSession().getDeviceName());
            if (notifications.length > 0) {
                // Three notifications give "Du hast 3 Benachrichtigungen.", and one gives "Du hast
                // 1 Benachrichtigung.".
                String text = "Du hast " + notifications.length + " Benachrichtigung" + ((notifications.length != 1) ? "en" : "") + ".";
                if (notifications.length > 1)
                    text += "\nDie erste lautet: ";
                else
                    text += "\nSie lautet: ";

                current_message = notifications[0];
                text += "\n" + getMessageText();
                text += "\nMöchtest du sie löschen?";

                return new ReturnMessage(text);
            } else
                return new ReturnMessage("Du hast aktuell keine Benachrichtigungen.");
        }
        return null;
    }

    @Override
    public ReturnMessage OnRecognized(CoraPlugin.RecognizeEventArgs recognizeEventArgs) {
        String lower = recognizeEventArgs.GetRecognizedTextLower();
        if(Parser.CloseTo(lower, "ja")) {
            // Hands the current message to UserNotification.SendedMessage before fetching the next
            // one at the unchanged offset.
            UserNotification.SendedMessage(recognizeEventArgs.GetUserSession().getDeviceName(), current_message);
            current_message = nextMessage(recognizeEventArgs.GetUserSession().getDeviceName());
            if(current_message != null)
                return new ReturnMessage("Die nächste lautet:\n" + getMessageText() + "\nMöchtest du sie löschen?");
            else {
                Parser.StopContextSession(recognizeEventArgs);
                return new ReturnMessage("Okay, gelöscht. Du hast keine weiteren Benachrichtigungen.");
            }
        } else if(Parser.CloseTo(lower, "nein")) {
            // Skipping keeps the message and moves the index past it.
            offset++;
            current_message = nextMessage(recognizeEventArgs.GetUserSession().getDeviceName());
            if(current_message != null)
                return new ReturnMessage("Die nächste lautet:\n" + getMessageText() + "\nMöchtest du sie löschen?");
            else {
                Parser.StopContextSession(recognizeEventArgs);
                return new ReturnMessage("Okay. Du hast keine weiteren Benachrichtigungen.");
            }
        }

        return null;
    }

    public UserNotification.Message nextMessage(String deviceName) {
        UserNotification.Message[] notifications = UserNotification.GetNotifications(deviceName);
        // Once offset reaches the list length this returns null, which makes both answer branches
        // stop the session.
        if(notifications.length > offset)
            return notifications[offset];
        else
            return null;
    }

    public String getMessageText() {
        String text = current_message.GetTextToSpeak();
        // Ensures the spoken text ends with punctuation, so "Termin um 5" becomes "Termin um 5.".
        if(!text.endsWith(".") && !text.endsWith("!") && !text.endsWith("?"))
            text += ".";
        return text;
    }
}
