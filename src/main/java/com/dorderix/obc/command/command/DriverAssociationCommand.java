package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.DriverAssociationResponse;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Command to set the driver association state on the ObcDevice.
 */
public class DriverAssociationCommand extends SimpleCommand {

    private final int mAssociationState;

    private final DTDateTime mAssociationTime;


    /**
     * Constructor.
     *
     * @param associationState the driver association state.
     * @param associationTime the driver association time.
     */
    public DriverAssociationCommand(int associationState, DTDateTime associationTime) {
        // Command type 8. A null time defaults to the moment of construction, not the moment of
        // sending.
        super(8);
        mAssociationState = associationState;
        mAssociationTime = (associationTime == null)
                ? DTDateTime.now()
                : associationTime;
    }


    /**
     * Returns DriverAssociationResponse which indicates the result of the status query response.
     *
     * @param status the status returned from the command.
     * @return DriverAssociationResponse.
     */
    @Override
    public DriverAssociationResponse processResponse(int status) {
        return new DriverAssociationResponse(status);
    }


    /**
     * Get the command's first value, which is the association state.
     *
     * @return the first value.
     */
    @Override
    public byte[] getValue1() {
        return BitConverter.getBytes2(mAssociationState).getBytes();
    }


    /**
     * Get the command's third value, which is the command payload.
     *
     * @return the third value.
     */
    @Override
    protected byte[] getText() {
        // The timestamp is sent only for state 1; other states use the parent's text.
        return (mAssociationState == 1)
                ? BitConverter.getBytes(mAssociationTime).getBytes()
                : super.getText();
    }

}
