package com.dorderix.portableioc;

import com.dorderix.portableioc.contract.ICallback;
import com.dorderix.portableioc.contract.IIoCRegistration;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;

/**
 * This is the default implementation of an {@link IIoCRegistration}
 *
 * @param <T> The class type being registered.
 */
class IoCRegistration<T> extends BaseIoCRegistration implements IIoCRegistration
{
    private final Class<T> classType;

    /**
     * Creates a new instance of {@link IoCRegistration}
     *
     * @param classType The specific class type of the registration.
     * @param create The creation callback for generating a new instance.
     */
    public IoCRegistration(Class<T> classType, final ICallback<IPortableIoC, T> create)
    {
        // Adapts the typed callback to the untyped one the base class stores. Because super must
        // come first, the type check below runs only after this wrapper is built.
        super(new ICallback<IPortableIoC, Object>()
        {
            @Override
            public Object call(IPortableIoC container)
            {
                return create.call(container);
            }
        });

        this.classType = classType;

        // The canonical name is the key the container stores registrations under. A null type, or
        // a local or anonymous class with no canonical name, is rejected.
        if (classType == null || StringUtils.isEmpty(classType.getCanonicalName()))
        {
            throw new IllegalStateException("Cannot create a non-typed registration.");
        }
    }

    /**
     * Gets a strongly-typed instance for this registration.
     *
     * @param container The {@link IPortableIoC} that owns this registration.
     * @param newInstance If true, a new instance of the registration will be returned; otherwise,
     *                    if an instance exists it will be returned; otherwise, if no instance
     *                    exists then a new instance is created, stored, and returned.
     * @return An instance of the registration.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T getTypedInstance(IPortableIoC container, boolean newInstance)
    {
        // Unchecked but consistent: the stored callback only returns what the typed create
        // callback produced.
        return (T) this.getInstance(container, newInstance);
    }

    /**
     * Gets the strongly-typed class reference for this registration.
     *
     * @return A strongly typed class reference for this registration.
     */
    @Override
    public Class<T> getClassType()
    {
        return this.classType;
    }
}
