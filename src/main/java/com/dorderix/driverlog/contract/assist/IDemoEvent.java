package com.dorderix.driverlog.contract.assist;

/**
 * Represents an ELD demo event.
 *
 */
public interface IDemoEvent {

    /**
     * Returns the event for the supplied id.
     * @param id The event id.
     * @return The requested demo event.
     */
    String[] getDemoData(int id);

    /**
     * Data ID 0-12, ELD events entering On Duty.
     */
    int DATA_ID_0 = 0;
    /**
     * Each block of ids selects one group of demo events for getDemoData; gaps between the blocks,
     * such as 22 to 29, have no constant.
     */
    int DATA_ID_1 = 1;
    int DATA_ID_2 = 2;
    int DATA_ID_3 = 3;
    int DATA_ID_4 = 4;
    int DATA_ID_5 = 5;
    int DATA_ID_6 = 6;
    int DATA_ID_7 = 7;
    int DATA_ID_8 = 8;
    int DATA_ID_9 = 9;
    int DATA_ID_10 = 10;
    int DATA_ID_11 = 11;
    int DATA_ID_12 = 12;

    /**
     * Data ID 13-21,  ELD events entering Driving.
     */
    int DATA_ID_13 = 13;
    /**
     * Driving events occupy 13 to 21; ids 22 to 29 are unassigned.
     */
    int DATA_ID_14 = 14;
    int DATA_ID_15 = 15;
    int DATA_ID_16 = 16;
    int DATA_ID_17 = 17;
    int DATA_ID_18 = 18;
    int DATA_ID_19 = 19;
    int DATA_ID_20 = 20;
    int DATA_ID_21 = 21;

    /**
     * Data ID 30-34,  ELD events entering Sleeper Berth.
     */
    int DATA_ID_30 = 30;
    /**
     * Sleeper berth block is 30 to 34, right before the off duty block starting at 35.
     */
    int DATA_ID_31 = 31;
    int DATA_ID_32 = 32;
    int DATA_ID_33 = 33;
    int DATA_ID_34 = 34;

    /**
     * Data ID 35-47,  ELD events entering Off-Duty.
     */
    int DATA_ID_35 = 35;
    /**
     * Off duty ids skip 37 to 39 even though the block is described as 35 to 47.
     */
    int DATA_ID_36 = 36;
    int DATA_ID_40 = 40;
    int DATA_ID_41 = 41;
    int DATA_ID_42 = 42;
    int DATA_ID_43 = 43;
    int DATA_ID_44 = 44;
    int DATA_ID_45 = 45;
    int DATA_ID_46 = 46;
    int DATA_ID_47 = 47;

    /**
     * Data ID 50-60, ELD events entering Manual Driving.
     */
    int DATA_ID_50 = 50;
    /**
     * Manual driving block runs 50 to 60 with no gaps.
     */
    int DATA_ID_51 = 51;
    int DATA_ID_52 = 52;
    int DATA_ID_53 = 53;
    int DATA_ID_54 = 54;
    int DATA_ID_55 = 55;
    int DATA_ID_56 = 56;
    int DATA_ID_57 = 57;
    int DATA_ID_58 = 58;
    int DATA_ID_59 = 59;
    int DATA_ID_60 = 60;

    /**
     * Data ID 61-69,  ELD (compliance issues) Events.
     */
    int DATA_ID_61 = 61;
    /**
     * Compliance events 61 to 69 continue directly after the manual driving block.
     */
    int DATA_ID_62 = 62;
    int DATA_ID_63 = 63;
    int DATA_ID_64 = 64;
    int DATA_ID_65 = 65;
    int DATA_ID_66 = 66;
    int DATA_ID_67 = 67;
    int DATA_ID_68 = 68;
    int DATA_ID_69 = 69;

    /**
     * Data ID 70-76,  ELD (Malfunction/Diagnostic) Events.
     */
    int DATA_ID_70 = 70;
    /**
     * Malfunction and diagnostic events occupy 70 to 76; 77 to 79 are unassigned.
     */
    int DATA_ID_71 = 71;
    int DATA_ID_72 = 72;
    int DATA_ID_73 = 73;
    int DATA_ID_74 = 74;
    int DATA_ID_75 = 75;
    int DATA_ID_76 = 76;

    /**
     * Data ID 80-83,  ELD Shipping Isolated Events.
     */
    int DATA_ID_80 = 80;
    /**
     * Shipping events use 80 to 83 only.
     */
    int DATA_ID_81 = 81;
    int DATA_ID_82 = 82;
    int DATA_ID_83 = 83;

    /**
     * Data ID 90-95.
     */
    int DATA_ID_90 = 90;
    /**
     * Ids 90 to 95 carry no group description.
     */
    int DATA_ID_91 = 91;
    int DATA_ID_92 = 92;
    int DATA_ID_93 = 93;
    int DATA_ID_94 = 94;
    int DATA_ID_95 = 95;
}
