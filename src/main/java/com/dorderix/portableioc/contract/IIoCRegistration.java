package com.dorderix.portableioc.contract;

/**
 * Represents one registration.
 */
public interface IIoCRegistration {

    /**
     * Returns the <see cref="Type"/> to register.
     *
     * @return the type.
     */
    public <T> Class<T> getClassType();

    /**
     * Returns the instance of the service.
     *
     * @param ioc
     *            An instance of an <see cref="IPortableIoC"/>. This is used when executing the callback to resolve other
     *            dependencies.
     * @return An instance of the type registered.
     */
    public <T> T getTypedInstance(IPortableIoC ioc, boolean newInstance);

    /**
     * Same as getTypedInstance but untyped; newInstance asks the callback for a fresh instance
     * rather than the one the registration holds.
     */
    public Object getInstance(IPortableIoC ioc, boolean newInstance);

    /**
     * Indicates if this service registration has an instance, which allows to execute destroy.
     *
     * @return A value indicating if this service registration holds an instance.
     */
    public boolean hasInstance();

    /**
     * Invoke this method to destroy the instance of the service.
     *
     * @return Value indicating if the instance was successfully released.
     */
    public boolean destroyInstance();
}
