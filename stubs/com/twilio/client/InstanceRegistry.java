/*
 * Part of the Twilio Client stand-in (see Twilio.java): devices and connections cross intents as
 * Parcelables, so each parcels to an id that finds the live object again in this process.
 */
package com.twilio.client;

import android.util.SparseArray;

class InstanceRegistry<T> {
    private final SparseArray<T> mInstances = new SparseArray<T>();
    private int mNextId = 1;

    synchronized int add(T instance) {
        int id = mNextId++;
        mInstances.put(id, instance);
        return id;
    }

    synchronized T get(int id) {
        return mInstances.get(id);
    }
}
