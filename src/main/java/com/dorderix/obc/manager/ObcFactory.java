/*
 * Maps a telematics device type to a concrete IObc built from the given context and device ID,
 * picking the class with a switch on the type.
 */
package com.dorderix.obc.manager;

import android.content.Context;

import com.dorderix.obc.contract.manager.IObcFactory;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.obc.type.ObcAmgc;
import com.dorderix.obc.type.ObcIvga;
import com.dorderix.obc.type.ObcRelay;

/**
 * Factory for creating IObc instances.
 *
 */
public class ObcFactory implements IObcFactory
{
    public IObc getInstance(IObc.TelematicsDeviceType deviceType, Context context, String deviceId)
    {
        // A null type makes this enum switch throw NullPointerException; AMGC, IVGB, SR4 and SR5
        // all share ObcAmgc, which is told which of these types it is.
        switch (deviceType)
        {
            case AMGC:
                return new ObcAmgc(context, deviceId, IObc.TelematicsDeviceType.AMGC);

            case IVGA:
                return new ObcIvga(context, deviceId);

            case IVGB:
                return new ObcAmgc(context, deviceId, IObc.TelematicsDeviceType.IVGB);

            case SR4:
                return new ObcAmgc(context, deviceId, IObc.TelematicsDeviceType.SR4);

            case SR5:
                return new ObcAmgc(context, deviceId, IObc.TelematicsDeviceType.SR5);

            default:
                // Any enum constant not listed above, IVGA aside, gets a relay OBC.
                return new ObcRelay(context, deviceId);
        }
    }
}
