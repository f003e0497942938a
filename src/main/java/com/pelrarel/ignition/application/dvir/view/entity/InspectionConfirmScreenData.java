/*
 * Holds the texts for the inspection confirm screen: a certify line plus a label and value pair
 * for type and for condition. The constructor sets all five and no method changes them afterwards.
 */
package com.pelrarel.ignition.application.dvir.view.entity;

/**
 * Data used by inspection confirm screen
 */
public class InspectionConfirmScreenData {

    private String  mCertifyText;
    private String  mTypeText;
    private String  mTypeValueText;
    private String  mConditionText;
    private String  mConditionValueText;

    /**
     * Arguments are stored in the order given and none is checked, so a null passes straight
     * through to its getter.
     */
    public InspectionConfirmScreenData(String certifyText, String typeText, String typeValueText, String conditionText, String conditionValue){

        mCertifyText = certifyText;
        mTypeText = typeText;
        mTypeValueText = typeValueText;
        mConditionText = conditionText;
        mConditionValueText = conditionValue;
    }


    public String getCertifyText(){

        return mCertifyText;
    }

    public String getTypeText(){

        return mTypeText;
    }

    public String getTypeValueText(){

        return mTypeValueText;
    }

    public String getConditionText(){

        return mConditionText;
    }

    public String getConditionValueText(){

        return mConditionValueText;
    }
}
