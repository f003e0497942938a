package com.dorderix.portableioc;

import com.dorderix.portableioc.contract.ICallback;
import com.dorderix.portableioc.contract.IIoCRegistration;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This is a thread-safe portable IoC (Inversion of Control) class that provides
 * dependency injection given safe examples of usage.  This is a heavy-weight object and should be
 * managed accordingly. It is meant to hold references on a global basis.
 */
public class PortableIoC implements IPortableIoC
{
    /**
     * An empty or null label is mapped to this random key. A caller's literal label is therefore
     * unlikely to clash with the default container, but the key differs on every process start.
     */
    private static final String DEFAULT_LABEL = UUID.randomUUID().toString();
    private static final String INVALID_REGISTRATION = "A definition for label %1$s and type %2$s already exists. Unregister the definition first.";
    private static final String INVALID_RESOLUTION = "Cannot resolve type %1$s for label %2$s.";

    /**
     * Outer key is the label, inner key is the class canonical name. Two classes that share a
     * canonical name would therefore share a slot.
     */
    private final Map<String, Map<String, IIoCRegistration>> containers;
    private final Object localMutex;

    /**
     * Initializes a new instance of the {@link PortableIoC} class.
     */
    public PortableIoC()
    {
        this.containers = new HashMap<>();
        this.localMutex = new Object();
    }

    /**
     * Registers the type in the container for resolution.
     *
     * @param classType The type to register.
     * @param creation A function to generate an instance of the registration.
     * @param <T> The class type being registered.
     */
    @Override
    public <T> void register(Class<T> classType, ICallback<IPortableIoC, T> creation)
    {
        this.register("", classType, creation);
    }

    /**
     * Registers the type in the container for resolution for the given label.
     *
     * @param label The label to associate with this registration.
     * @param classType The type to register.
     * @param creation A function to generate an instance of the registration.
     * @param <T> The class type being registered.
     */
    @Override
    public <T> void register(String label, Class<T> classType, ICallback<IPortableIoC, T> creation)
    {
        // Here empty and null labels both mean the default container, as in every other public
        // method.
        if (StringUtils.isEmpty(label))
        {
            label = PortableIoC.DEFAULT_LABEL;
        }

        RequireThat.isNotNull(creation, "creation");
        // The label container is created first. Every container already holds the IPortableIoC
        // self-registration, so registering IPortableIoC itself always throws.
        this.checkContainer(label);

        synchronized (this.localMutex)
        {
            // The duplicate check and the put share one lock, so two racing registrations of the
            // same type cannot both succeed. The second one throws.
            if (this.canResolve(label, classType))
            {
                throw new IllegalStateException(String.format(PortableIoC.INVALID_REGISTRATION, label,
                        classType.getCanonicalName()));
            }

            IoCRegistration<T> registration = new IoCRegistration<>(classType, creation);
            this.containers.get(label).put(classType.getCanonicalName(), registration);
        }
    }

    /**
     * Resolves the type from the container.
     *
     * @param classType The type of registration to resolve.
     * @param <T> The class type being resolved.
     * @return An instance of the resolved type.
     */
    @Override
    public <T> T resolve(Class<T> classType)
    {
        return this.resolve("", classType);
    }

    /**
     * Resolves the type from the container for the given label.
     *
     * @param label The label under which registration will be sought.
     * @param classType The type of registration to resolve.
     * @param <T> The class type being resolved.
     * @return An instance of the resolved type.
     */
    @Override
    public <T> T resolve(String label, Class<T> classType)
    {
        return this.resolve(label, classType, false);
    }

    /**
     * Resolves the type from the container.
     *
     * @param classType The type of registration to resolve.
     * @param newInstance If true, then a new instance is always provided.
     * @param <T> The class type being resolved.
     * @return An instance of the resolved type.
     */
    @Override
    public <T> T resolve(Class<T> classType, boolean newInstance)
    {
        return this.resolve("", classType, newInstance);
    }

    /**
     * Resolves the type from the container for the given label.
     *
     * @param label The label under which registration will be sought.
     * @param classType The type of registration to resolve.
     * @param newInstance If true, then a new instance is always provided.
     * @param <T> The class type being resolved.
     * @return An instance of the resolved type.
     */
    @Override
    public <T> T resolve(String label, Class<T> classType, boolean newInstance)
    {
        if (StringUtils.isEmpty(label))
        {
            label = PortableIoC.DEFAULT_LABEL;
        }

        this.checkContainer(label);

        // A null classType fails in getFirst with IllegalArgumentException, not with the
        // resolution IllegalStateException below.
        IIoCRegistration registry = this.getFirst(label, classType);

        if (registry == null)
        {
            throw new IllegalStateException(String.format(PortableIoC.INVALID_RESOLUTION, classType.getCanonicalName(), label));
        }

        // With newInstance false, the first resolve creates and caches the instance, and later
        // resolves return that same object.
        return registry.getTypedInstance(this, newInstance);
    }

    /**
     * Gets an indication of whether or not the type can be resolved out of the container.
     *
     * @param classType The type of registration to lookup.
     * @param <T> The class type to check.
     * @return True if the registration exists; otherwise, false.
     */
    @Override
    public <T> boolean canResolve(Class<T> classType)
    {
        return this.canResolve("", classType);
    }

    /**
     * Gets an indication of whether or not the type can be resolved out of the container for the
     * given label.
     *
     * @param label The label under which registration will be sought.
     * @param classType The type of registration to lookup.
     * @param <T> The class type to check.
     * @return True if the registration exists; otherwise, false.
     */
    @Override
    public <T> boolean canResolve(String label, Class<T> classType)
    {
        // Unlike resolve, this does not create the label container. An unknown label simply gives
        // false.
        return this.getFirst((StringUtils.isEmpty(label)) ? PortableIoC.DEFAULT_LABEL : label, classType) != null;
    }

    /**
     * Attempts to resolve the type from the container.
     *
     * @param classType The type of registration to resolve.
     * @param <T> The class type being resolved.
     * @return A result containing whether or not resolution was successful and, if successful, what
     * instance was generated.
     */
    @Override
    public <T> Tuple<Boolean, T> tryResolve(Class<T> classType)
    {
        return this.tryResolve("", classType, false);
    }

    /**
     * Attempts to resolve the type from the container.
     *
     * @param classType The type of registration to resolve.
     * @param newInstance If true, then a new instance will always be created.
     * @param <T> The class type being resolved.
     * @return A result containing whether or not resolution was successful and, if successful, what
     * instance was generated.
     */
    @Override
    public <T> Tuple<Boolean, T> tryResolve(Class<T> classType, boolean newInstance)
    {
        return this.tryResolve("", classType, newInstance);
    }

    /**
     * Attempts to resolve the type from the container.
     *
     * @param label The label under which registration will be sought.
     * @param classType The type of registration to resolve.
     * @param <T> The class type being resolved.
     * @return A result containing whether or not resolution was successful and, if successful, what
     * instance was generated.
     */
    @Override
    public <T> Tuple<Boolean, T> tryResolve(String label, Class<T> classType)
    {
        return this.tryResolve(label, classType, false);
    }

    /**
     * Attempts to resolve the type from the container.
     *
     * @param label The label under which registration will be sought.
     * @param classType The type of registration to resolve.
     * @param newInstance If true, then a new instance will always be created.
     * @param <T> The class type being resolved.
     * @return A result containing whether or not resolution was successful and, if successful, what
     * instance was generated.
     */
    @Override
    public <T> Tuple<Boolean, T> tryResolve(String label, Class<T> classType, boolean newInstance)
    {
        if (StringUtils.isEmpty(label))
        {
            label = PortableIoC.DEFAULT_LABEL;
        }

        this.checkContainer(label);

        IIoCRegistration registry = this.getFirst(label, classType);

        if (registry == null)
        {
            // A missing registration is reported through the tuple instead of an exception.
            // Failures inside the creation callback still propagate.
            return new Tuple<>(false, null);
        }

        return new Tuple<>(true, registry.<T>getTypedInstance(this, newInstance));
    }

    /**
     * Removes a registration from the container.
     *
     * @param classType The type of registration to remove.
     * @param <T> The class type being removed.
     * @return True if the registration was removed; otherwise, false.
     */
    @Override
    public <T> boolean unregister(Class<T> classType)
    {
        return this.unregister("", classType);
    }

    /**
     * Removes a registration from the container.
     *
     * @param label The label under which removal will be sought.
     * @param classType The type of registration to remove.
     * @param <T> The class type being removed.
     * @return True if the registration was removed; otherwise, false.
     */
    @Override
    public <T> boolean unregister(String label, Class<T> classType)
    {
        synchronized (this.localMutex)
        {
            if (StringUtils.isEmpty(label))
            {
                label = PortableIoC.DEFAULT_LABEL;
            }

            this.checkContainer(label);

            // Removing the registration also drops any cached instance it held. The label
            // container itself is kept, even when it becomes empty.
            return this.containers.get(label).remove(classType.getCanonicalName()) != null;
        }
    }

    /**
     * Destroys the instance stored inside the container.
     *
     * @param classType The type of registration to destroy.
     * @param <T> The class type being destroyed.
     * @return True if an instance was found and destroyed; otherwise, false.
     */
    @Override
    public <T> boolean destroy(Class<T> classType)
    {
        return this.destroy("", classType);
    }

    /**
     * Destroys the instance stored inside the container.
     *
     * @param label The label under which removal will be sought.
     * @param classType The type of registration to destroy.
     * @param <T> The class type being destroyed.
     * @return True if an instance was found and destroyed; otherwise, false.
     */
    @Override
    public <T> boolean destroy(String label, Class<T> classType)
    {
        synchronized (this.localMutex)
        {
            if (StringUtils.isEmpty(label))
            {
                label = PortableIoC.DEFAULT_LABEL;
            }

            this.checkContainer(label);

            // Only the cached instance is cleared and the registration is kept, so a later resolve
            // creates a new instance.
            IIoCRegistration registry = this.getFirst(label, classType);

            if (registry != null)
            {
                return registry.destroyInstance();
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Ensures that the container exists in storage.
     */
    @SuppressWarnings("unchecked")
    private void checkContainer(String label)
    {
        RequireThat.isNotNull(label, "label");

        if (this.containers.containsKey(label))
        {
            return;
        }

        // Double-checked creation: the unlocked containsKey is a fast path, and the locked
        // re-check stops two threads from each installing a container.
        synchronized (this.localMutex)
        {
            if (this.containers.containsKey(label))
            {
                return;
            }
            this.containers.put(label, new HashMap<String, IIoCRegistration>());

            PortableIoC iocParent = this;

            // Each new label container registers the container itself under IPortableIoC, so
            // creation callbacks and callers can resolve IPortableIoC from any label.
            IoCRegistration<IPortableIoC> ioc = new IoCRegistration<>(IPortableIoC.class,
                    new ICallback<IPortableIoC, IPortableIoC>()
                    {
                        @Override
                        public IPortableIoC call(IPortableIoC container)
                        {
                            return iocParent;
                        }
                    });

            this.containers.get(label).put(IPortableIoC.class.getCanonicalName(), ioc);
        }
    }

    private <T> IIoCRegistration getFirst(String label, Class<T> classType)
    {
        RequireThat.isNotNull(label, "label");
        RequireThat.isNotNull(classType, "classType");

        // A label that was never created gives null, so callers see it as "not registered" rather
        // than an error. The label check takes the lock too, as checkContainer may be adding a
        // label container at the same time.
        synchronized (this.localMutex)
        {
            if (!this.containers.containsKey(label))
            {
                return null;
            }

            return this.containers.get(label).get(classType.getCanonicalName());
        }
    }
}
