package com.pelrarel.ignition.lib.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Represents a Fragment we use to get around Android's annoying tendency to
 * destroy Activities on rotation.
 */
public class StateRetainFragment<T> extends Fragment {
    private T mRetainedState;
    
    /**
     * Sets the object this fragment is to return from get().
     */
    public void set(T item) {
        mRetainedState = item;
    }

    /**
     * Retrieve the retained state.
     */
    public T get() {
        return mRetainedState;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mRetainedState across configuration changes such as
        // rotation, as long as the fragment is re-found by tag or id.
        setRetainInstance(true);
    }
}
