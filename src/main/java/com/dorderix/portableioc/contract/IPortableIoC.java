package com.dorderix.portableioc.contract;

import com.dorderix.utility.Tuple;

/**
 * Service container keyed by type, optionally with a name, where each registration is a callback
 * that receives this container so factories can resolve their own dependencies. Unnamed and named
 * overloads address separate registrations of one type.
 */
public interface IPortableIoC {

    /**
     * Checks if there is a service registered for this type.
     *
     * @param type
     *            Class to check.
     * @return True if there is a service registered, false otherwise.
     */
    public <T> boolean canResolve(Class<T> type);

    /**
     * Checks if there is a service registered for this type.
     *
     * @param name
     *            Name of the service to check.
     * @param type
     *            Class to check.
     * @return True if there is a service registered, false otherwise.
     */
    public <T> boolean canResolve(String name, Class<T> type);

    /**
     * Registers a type statically to be inflated in the future.
     *
     * @param type
     *            Type to be inflated.
     * @param callback
     *            A strongly typed callback method invoked when a new instance of the type is needed
     */
    public <T> void register(Class<T> type, ICallback<IPortableIoC, T> callback);

    /**
     * Registers a named type with the container to be resolved in the future.
     *
     * @param name
     *            Name of the service to register.
     * @param type
     *            Type to be inflated.
     * @param serviceFactory
     *            A strongly typed callback method invoked when a new instance of the type is needed
     */
    public <T> void register(String name,
                             Class<T> type,
                             ICallback<IPortableIoC, T> serviceFactory);

    /**
     * Attempts to instantiates or retrieve an existing instance of the type and returns a tuple {True|False, T}
     * indicating if the value was resolved or not and if so, returning the resolved object.
     *
     * @param type
     *            Type to be inflated.
     * @return Returns a <see cref="Tuple{T1,T2}"/> indicating if the service was resolved and including an
     *         instance of it if it was found.
     */
    public <T> Tuple<Boolean, T> tryResolve(Class<T> type);

    /**
     * Attempts to instantiates or retrieve an existing instance of the type and returns a tuple {True|False, T}
     * indicating if the value was resolved or not and if so, returning the resolved object.
     *
     * @param name
     *            Name of the service to resolve.
     * @param type
     *            Type to be inflated.
     * @return Returns a <see cref="Tuple&lt;T1,T2&gt;"/> indicating if the service was resolved and including an
     *         instance of it if it was found.
     */
    public <T> Tuple<Boolean, T> tryResolve(String name, Class<T> type);

    /**
     * Attempts to instantiates or retrieve an existing instance of the type and returns a tuple {True|False, T}
     * indicating if the value was resolved or not and if so, returning the resolved object.
     *
     * @param type
     *            Type to be inflated.
     * @param newInstance
     *            Indicates if the container should inflate a new instance of the type rather than return an
     *            existing one. When false, the existing instance is returned if the type registration has one.
     * @return Returns a <see cref="Tuple&lt;T1,T2&gt;"/> indicating if the service was resolved and including an
     *         instance of it if it was found.
     */
    public <T> Tuple<Boolean, T> tryResolve(Class<T> type, boolean newInstance);

    /**
     * Attempts to instantiates or retrieve an existing instance of the type and returns a tuple {True|False, T}
     * indicating if the value was resolved or not and if so, returning the resolved object.
     *
     * @param name
     *            Name of the service to resolve.
     * @param type
     *            Type to be inflated.
     * @param newInstance
     *            Indicates if the container should inflate a new instance of the type rather than return an
     *            existing one. When false, the existing instance is returned if the type registration has one.
     * @return Returns a <see cref="Tuple&lt;T1,T2&gt;"/> indicating if the service was resolved and including an
     *         instance of it if it was found.
     */
    public <T> Tuple<Boolean, T> tryResolve(String name, Class<T> type, boolean newInstance);

    /**
     * Important when the <typeparamref name="T"/> corresponds to an interface or abstract class.
     *
     * @param type
     *            The <see cref="Type"/> associated to the interface required.
     * @return An instance of <typeparamref name="T"/> that can be used as a dependency on containing objects.
     */
    public <T> T resolve(Class<T> type);

    /**
     * Important when the <typeparamref name="T"/> corresponds to an interface or abstract class.
     *
     * @param name
     *            Name of the service you want to resolve.
     * @param type
     *            The <see cref="Type"/> associated to the interface required.
     * @return An instance of <typeparamref name="T"/> that can be used as a dependency on containing objects.
     */
    public <T> T resolve(String name, Class<T> type);

    /**
     * Important when the <typeparamref name="T"/> corresponds to an interface or abstract class.
     *
     * @param type
     *            The <see cref="Type"/> associated to the interface required.
     * @param newInstance
     *            Indicates if the container should inflate a new instance of the type rather than return an
     *            existing one. When false, the existing instance is returned if the type registration has one.
     * @return An instance of <typeparamref name="T"/> that can be used as a dependency on containing objects.
     */
    public <T> T resolve(Class<T> type, boolean newInstance);

    /**
     * Important when the <typeparamref name="T"/> corresponds to an interface or abstract class.
     *
     * @param name
     *            Name of the service you want to resolve.
     * @param type
     *            The <see cref="Type"/> associated to the interface required.
     * @param newInstance
     *            Indicates if the container should inflate a new instance of the type rather than return an
     *            existing one. When false, the existing instance is returned if the type registration has one.
     * @return An instance of <typeparamref name="T"/> that can be used as a dependency on containing objects.
     */
    public <T> T resolve(String name, Class<T> type, boolean newInstance);

    /**
     * Destroys an existing instance of the type.
     *
     * @param type
     *            Type targetted for destruction.
     * @return Value indicating if the instance was successfully released.
     */
    public <T> boolean destroy(Class<T> type);

    /**
     * Destroys an existing instance of the type.
     *
     * @param name
     *            Name of the object to destroy.
     * @param type
     *            Type targetted for destruction.
     * @return Value indicating if the instance was successfully released.
     */
    public <T> boolean destroy(String name, Class<T> type);

    /**
     * Removes the type for the registrations. Any existing references created by this service will still be valid, but
     * if any other object needs it in the future it won't be resolved.
     *
     * @param type
     *            Type targetted for unregistration.
     * @return True if the service was released, false otherwise.
     */
    public <T> boolean unregister(Class<T> type);

    /**
     * Removes the type for the registrations. Any existing references created by this service will still be valid, but
     * if any other object needs it in the future it won't be resolved.
     *
     * @param key
     *            Key targeted for unregistration.
     * @return True if the service was released, false otherwise.
     */
    public <T> boolean unregister(String key, Class<T> type);
}
