package com.pelrarel.ignition.application.dvir;

final class CoDriverTrailerRemarkType {

    // post-trip inspection (2) maps to remark type 131, everything else to 130
    static int fromInspectionType(int inspectionType) {
        return inspectionType == 2 ?
                131 :
                130;
    }

    private CoDriverTrailerRemarkType() {
    }
}
