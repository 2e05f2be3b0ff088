/*
 * Turns each incoming Firebase data message into a PushMessage and passes it to PushHelper for
 * handling. Each message is logged in full first, then dropped when notifications are not allowed
 * or when PushHelper reports it as a duplicate. The fields are read from the data map by key, and
 * any parsing failure drops the message with only a stack trace.
 */
package com.solvodor.zrt.push.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.push.PushHelper;
import com.solvodor.zrt.push.PushMessage;

import java.util.Map;

public class MyMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Logger.debug("receive google messsage:\n" + describeMessage(message));

        // The check comes before parsing, so disallowed messages are still logged but never
        // parsed.
        if (!PushHelper.isNotificationAllowed()) {
            Logger.debug("not allow notification ");
            return;
        }

        try {
            Map<String, String> map = message.getData();
            PushMessage push = new PushMessage();
            push.setReceived_at(map.get("received_at"));
            push.setIp(map.get("ip"));
            push.setOs(map.get("os"));
            push.setUid(map.get("uid"));
            push.setUdid(map.get("udid"));
            push.setAlert(map.get("alert"));
            push.setSound(map.get("sound"));
            // A missing or non-numeric event_time or event_type throws NumberFormatException,
            // caught below, so the message is dropped; missing string fields just stay null.
            push.setEvent_time(Long.parseLong(map.get("event_time")));
            push.setEvent_type(Integer.parseInt(map.get("event_type")));

            Logger.debug("push object = \n" + push);

            if (PushHelper.isDuplicateMessage(push)) {
                return;
            }

            PushHelper.handleMessage(this, push);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a readable dump of the remote message for logging.
     */
    private String describeMessage(RemoteMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("getCollapseKey:   " + message.getCollapseKey() + "\n");
        sb.append("getFrom:  " + message.getFrom() + "\n");
        sb.append("getMessageId: " + message.getMessageId() + "\n");
        sb.append("getMessageType:   " + message.getMessageType() + "\n");
        sb.append("getTo:    " + message.getTo() + "\n");
        sb.append("getTtl:   " + message.getTtl() + "\n");
        sb.append("getSentTime:  " + message.getSentTime() + "\n");
        sb.append("getData:  " + message.getData() + "\n");
        sb.append("getNotification:" + "\n");
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            sb.append("\tgetTitle:   " + notification.getTitle() + "\n");
            sb.append("\tgetTag:     " + notification.getTag() + "\n");
            sb.append("\tgetBody:    " + notification.getBody() + "\n");
        }

        return sb.toString();
    }
}
