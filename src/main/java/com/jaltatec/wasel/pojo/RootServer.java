package com.jaltatec.wasel.pojo;

/**
 * One row of the anchors table (database/ParentServerTable): an API host and whether it is the
 * primary one.
 */
public class RootServer {

    /**
     * All three fields are final and set only in the constructor; a changed row needs a new
     * instance.
     */
    private final long mId;
    private final String mAddress;
    private final boolean mPrimary;

    public RootServer(long id, String address, boolean primary) {
        mId = id;
        mAddress = address;
        mPrimary = primary;
    }

    public long getId() {
        return mId;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean isPrimary() {
        return mPrimary;
    }
}
