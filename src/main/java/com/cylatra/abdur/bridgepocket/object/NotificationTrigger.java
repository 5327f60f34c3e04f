package com.cylatra.abdur.bridgepocket.object;

/**
 * Created where a team request is accepted or rejected. It holds no state and does nothing; the
 * players are told through NotifSender.
 */
public class NotificationTrigger {

    public NotificationTrigger() {
    }
}
