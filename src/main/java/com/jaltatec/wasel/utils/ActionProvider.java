/*
 * Process-wide mailbox that holds at most one pending DelayedAction for each string key. Producers
 * call push, which replaces any earlier action for that key and then notifies the single
 * registered ActionObserver. Consumers call poll with the same key, which hands the action over
 * once and removes it. The map itself has no locking; only the creation of the instance is
 * guarded.
 */
package com.jaltatec.wasel.utils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ActionProvider {
    /**
     * Description strings for DelayedAction; nothing in this class interprets them.
     */
    public static final String OPEN_LOGIN = "open_login";
    public static final String AFTER_BACK = "after_back";
    public static final String OPEN_SUBS = "open_subs";
    public static final String OPEN_REWARDED_ADS = "open_rewarded_ads";
    public static final String RE_CONNECT = "re_connect";
    public static final String SCROLL_TO_CURRENT = "scroll_to_current";

    private Map<String, DelayedAction> actionMap;
    private static ActionProvider INSTANCE;
    private ActionObserver actionObserver;

    private ActionProvider() {
        actionMap = new HashMap<>();
    }

    /**
     * Lazy creation with a double check: the outer test skips locking once the instance exists,
     * and the inner test stops two threads that both saw null from each creating one.
     */
    public static ActionProvider getInstance() {
        if (INSTANCE == null) {
            synchronized (ActionProvider.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ActionProvider();
                }
            }
        }

        return INSTANCE;
    }

    public void setActionObserver(ActionObserver actionObserver) {
        Timber.d("setActionObserver: %s", actionObserver);
        this.actionObserver = actionObserver;
    }

    public ActionObserver getActionObserver() {
        return actionObserver;
    }

    /**
     * The observer learns only that something arrived, not under which key, so it has to poll the
     * keys it cares about.
     */
    public void push(String activity, DelayedAction action) {
        actionMap.put(activity, action);
        if (getActionObserver() != null)
            getActionObserver().onNewAction();
    }

    /**
     * Returns null when nothing is pending for the key. A second poll for the same key also
     * returns null because the entry has been removed.
     */
    public DelayedAction poll(String activity) {
        if (actionMap.containsKey(activity)) {
            DelayedAction delayedAction = actionMap.get(activity);
            actionMap.remove(activity);
            return delayedAction;
        }

        return null;
    }

    public interface ActionObserver {
        void onNewAction();
    }

    public static class DelayedAction {
        public final String description;

        public DelayedAction(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "DelayedAction{" + "description='" + description + '\'' + '}';
        }
    }
}
