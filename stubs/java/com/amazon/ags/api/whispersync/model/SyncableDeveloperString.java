// Stand-in for Amazon GameCircle's com.amazon.ags.api.whispersync.model.SyncableDeveloperString:
// a local value and the cloud's; a cloud value that arrives while a local change is not yet
// uploaded puts the string in conflict until it is marked as resolved.
package com.amazon.ags.api.whispersync.model;

public class SyncableDeveloperString {

    private String value_ = null;
    private String cloudValue_ = null;
    private boolean changed_ = false;
    private boolean inConflict_ = false;

    public synchronized void setValue(String value) {
        value_ = value;
        changed_ = true;
    }

    public synchronized String getValue() {
        return value_;
    }

    public synchronized boolean isSet() {
        return value_ != null;
    }

    public synchronized String getCloudValue() {
        return cloudValue_;
    }

    public synchronized boolean inConflict() {
        return inConflict_;
    }

    public synchronized void markAsResolved() {
        inConflict_ = false;
    }

    /** Stand-in only: uploads a local change not in conflict; answers whether it did. */
    public synchronized boolean upload() {
        if (!changed_ || inConflict_)
            return false;
        cloudValue_ = value_;
        changed_ = false;
        return true;
    }

    /** Stand-in only: a value from the cloud. */
    public synchronized void receiveCloudValue(String value) {
        cloudValue_ = value;
        if (changed_)
            inConflict_ = true;
        else
            value_ = value;
    }
}
