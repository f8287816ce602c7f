/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Notifications between beans: subscribers of a notification class get each notification of it that is published. */
public class InterBeanNotificationSvc {

    /** Something that happened, published to the subscribers of its class. */
    public interface Notification {
    }

    /** Receives notifications. */
    public interface NotificationSubscriber {

        void onNotification(Notification notification);

        void onNotification(List<Notification> notifications);

        boolean isInterested(Notification notification);
    }

    /** When a subscriber is told. */
    public enum When {
        RIGHT_AWAY
    }

    /** Whether the publisher waits for the subscriber. */
    public enum PublisherWait {
        PUBLISHER_DOESNT_WAIT
    }

    private static final class Subscription {

        private final Class<? extends Notification> type;
        private final PublisherWait publisherWait;
        private final NotificationSubscriber subscriber;

        Subscription(Class<? extends Notification> type, PublisherWait publisherWait, NotificationSubscriber subscriber) {
            this.type = type;
            this.publisherWait = publisherWait;
            this.subscriber = subscriber;
        }
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public void subscribe(Class<? extends Notification> type, When when, PublisherWait publisherWait,
            NotificationSubscriber subscriber) {
        subscriptions.add(new Subscription(type, publisherWait, subscriber));
    }

    /** Tells the interested subscribers of the notification's class; a publisher that does not wait is not held up. */
    public void publish(final Notification notification) {
        List<Thread> started = new ArrayList<>();
        for (final Subscription s : subscriptions) {
            if (s.type.isInstance(notification) && s.subscriber.isInterested(notification)) {
                if (s.publisherWait == PublisherWait.PUBLISHER_DOESNT_WAIT) {
                    Thread t = new Thread(() -> s.subscriber.onNotification(notification), "notification-" + s.type.getSimpleName());
                    t.setDaemon(true);
                    started.add(t);
                } else {
                    s.subscriber.onNotification(Collections.singletonList(notification));
                }
            }
        }
        for (Thread t : started) {
            t.start();
        }
    }
}
