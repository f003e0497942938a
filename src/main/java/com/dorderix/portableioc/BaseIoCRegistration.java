package com.dorderix.portableioc;

import com.dorderix.portableioc.contract.ICallback;
import com.dorderix.portableioc.contract.IIoCRegistration;
import com.dorderix.portableioc.contract.IPortableIoC;

/**
 * This base class provides support for instance creation, instance storage, and instance destruction
 * for all IIoCRegistrations.
 */
abstract class BaseIoCRegistration implements IIoCRegistration
{
    private final Object localMutex = new Object();
    private final ICallback<IPortableIoC, Object> creation;

    private volatile boolean hasInstance;
    private volatile Object instance;

    BaseIoCRegistration(ICallback<IPortableIoC, Object> creation)
    {
        super();

        this.creation = creation;
        this.hasInstance = false;
    }

    /**
     * Destroys the instance for this registration if it exists.
     *
     * @return true if an instance exists and it was destroyed; otherwise, false.
     */
    @Override
    public boolean destroyInstance()
    {
        //Check for instance before making thread safe.
        if (!this.hasInstance)
        {
            return false;
        }

        synchronized (this.localMutex)
        {
            //Double check to make sure that multiple threads aren't interfering.
            if (!this.hasInstance)
            {
                return false;
            }

            // Only the cached instance is dropped. The registration stays, and the next
            // getInstance without newInstance builds a fresh one.
            this.hasInstance = false;
            this.instance = null;

            return true;
        }
    }

    /**
     * Gets an indication of whether or not this instance currently has a cached instance for
     * this registration.
     */
    @Override
    public boolean hasInstance()
    {
        return this.hasInstance;
    }

    /**
     * Gets an instance for this registration.
     *
     * @param container The owning {@link IPortableIoC} for this registration.
     * @param newInstance If true, the container creates a new instance; otherwise, if an instance
     *                    exists the cached instance is returned; otherwise, if no instance exists a
     *                    new one is created and stored.
     * @return An instance.
     */
    @Override
    public Object getInstance(IPortableIoC container, boolean newInstance)
    {
        if (newInstance)
        {
            //Create and return but do not store.
            return this.creation.call(container);
        }

        //Check for instance before making thread safe
        Object current = this.instance;
        if (this.hasInstance && current != null)
        {
            return current;
        }

        synchronized (this.localMutex)
        {
            //Check if instance was created while waiting for the lock
            if (this.hasInstance)
            {
                return this.instance;
            }

            // The creation callback runs while localMutex is held. Other threads asking for the
            // cached instance wait until it finishes.
            this.instance = this.creation.call(container);
            this.hasInstance = true;

            return this.instance;
        }
    }

    /**
     * Gets a strongly typed class reference for this registration.
     *
     * @param <T> The class type for this registration.
     * @return A strongly typed class reference for this registration.
     */
    @Override
    abstract public <T> Class<T> getClassType();
}
