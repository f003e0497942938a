/*
 * Declares the telematics device type constants and maps their text form to an enum. A string
 * matches only when it exactly equals one of the two constants, so case differences and "Unknown"
 * both map to Unknown.
 */
package com.dorderix.obc.contract.entry;

public interface ICompressedDataSetObcEntry extends IObcEntry
{
    enum TelematicsDeviceType
    {
        Unknown,
        XrsRelay,
        Amgc;

        /**
         * A switch on a String throws NullPointerException for null input, so callers must pass a
         * non-null value.
         */
        public static TelematicsDeviceType convertTelematicsDeviceTypeToEnum(String telematicsDeviceType) {

            TelematicsDeviceType val;
            switch (telematicsDeviceType) {
                case TELEMATICS_TYPE_RELAY:
                    val = XrsRelay;
                    break;
                case TELEMATICS_TYPE_AMGC:
                    val = Amgc;
                    break;
                default:
                    val = Unknown;
                    break;
            }
            return val;
        }

    };
    String TELEMATICS_TYPE_RELAY = "XRSRelay";
    String TELEMATICS_TYPE_AMGC = "AMGC";
    String TELEMATICS_TYPE_UNKNOWN = "Unknown";
}
