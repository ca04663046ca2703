package org.greenrobot.eventbus.meta;

/**
 * Looks up the subscriber info for a class.
 */
public interface SubscriberInfoIndex {
    /**
     * Lookup is keyed by the Class object itself, not by an instance of it.
     */
    SubscriberInfo getSubscriberInfo(Class<?> subscriberClass);
}
