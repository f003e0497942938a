package com.dorderix.hos.ui.logview.presenter;

import androidx.annotation.IntDef;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.holder.EmptyDriverLogEntry;
import com.dorderix.hos.ui.logview.model.DriverLogEntrySection;
import com.dorderix.hos.ui.logview.model.IDriverLogEntrySection;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Splits a day's driver log entries into numbered display sections, gives each entry a display
 * symbol and flattens the sections into one ordered list. The sections come from the constructor
 * and stay fixed; each call only empties and refills their lists.
 */
public class LogDetailSectionPresenter {

    private final List<IDriverLogEntry> mDriverLogEntries = new ArrayList<>();
    /**
     * TreeMap keeps keys in ascending order, so sections always come out 1, 2, 3, 4, 6 however
     * they were put in. An entry whose section key is missing here is dropped without notice.
     */
    private final SortedMap<Integer, ArrayList<IDriverLogEntrySection>> mSectionMap = new TreeMap<>();
    private DTDateTime mLogDateTime;
    public static final int LOG_VIEW_MAIN_FRAGMENT = 0;
    public static final int LOG_VIEW_UNIDENTIFIED_FRAGMENT = 1;

    @IntDef({
            LOG_VIEW_MAIN_FRAGMENT,
            LOG_VIEW_UNIDENTIFIED_FRAGMENT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogDetailFragmentTypeLogDetail {
    }

    /**
     * Constructor
     *
     * @param sectionType Sections defined by sectionType
     */
    public LogDetailSectionPresenter(@LogDetailFragmentTypeLogDetail int sectionType) {

        // Initializing with the sections
        switch (sectionType) {
            case LOG_VIEW_MAIN_FRAGMENT:
                mSectionMap.put(1, new ArrayList<>());
                mSectionMap.put(2, new ArrayList<>());
                mSectionMap.put(3, new ArrayList<>());
                mSectionMap.put(4, new ArrayList<>());
                mSectionMap.put(6, new ArrayList<>());
                break;

            case LOG_VIEW_UNIDENTIFIED_FRAGMENT:
                // Insertion order has no effect: the TreeMap still yields 1, 2, 6. Entries for
                // sections 3 and 4 are not shown in this mode.
                mSectionMap.put(1, new ArrayList<>());
                mSectionMap.put(6, new ArrayList<>());
                mSectionMap.put(2, new ArrayList<>());
                break;
        }
    }

    /**
     * Get a list of IDriverLogEntrySection entries
     *
     * @param dlogs  list of IDriverLogEntry
     * @param populate Interface so that the entry ID symbols can be transferred back
     * @return List<IDriverLogEntrySection>
     */
    public List<IDriverLogEntrySection> getDriverLogEntriesOrderedBySections(List<IDriverLogEntry> dlogs, ILogDetailAdapter.OnPopulate populate) {
        // The returned map is mSectionMap itself, so the lists walked below belong to this
        // presenter and are refilled on the next call.
        SortedMap<Integer, ArrayList<IDriverLogEntrySection>> sections = setEntries(dlogs);
        Iterator iter = sections.entrySet().iterator();

        List<IDriverLogEntrySection> driverLogEntrySectionList = new ArrayList<>();
        List<String> symbols = new ArrayList<>();
        mDriverLogEntries.clear();

        int i = 0;
        while (iter.hasNext()) {
            // Running index i is shared by symbols, mDriverLogEntries and the returned list, so
            // all three stay lined up position by position.
            SortedMap.Entry sectionEntry = (SortedMap.Entry) iter.next();
            boolean isEmptyEntry = false;

            // If empty entries, then a dummy object  is added
            ArrayList<IDriverLogEntrySection> entries = (ArrayList) sectionEntry.getValue();
            // An empty section still takes one row holding a placeholder entry with an empty
            // symbol and index -1. With sections 1 and 2 empty and section 3 holding two entries,
            // the result has 4 rows.
            if (entries.isEmpty()) {
                symbols.add(i, "");
                IDriverLogEntrySection ds = new EmptyDriverLogEntry();
                ds.setSectionType((int) sectionEntry.getKey());
                ds.setIndex(-1);
                // mDriverLogEntries is emptied at the start of each call, so it holds only the
                // rows of the latest call.
                mDriverLogEntries.add(i, ds.getDriverLogEntry());
                driverLogEntrySectionList.add(i, ds);
                ++i;
                isEmptyEntry = true;
            }

            int count = 0;
            for (IDriverLogEntrySection entry : entries) {
                if (!isEmptyEntry) {
                    // Only the first real entry of each section is marked; the placeholder of an
                    // empty section is not.
                    if (count == 0) {
                        entry.setFirstElement(true);
                    }
                }

                symbols.add(i, entry.getSymbol());
                mDriverLogEntries.add(i, entry.getDriverLogEntry());
                driverLogEntrySectionList.add(i, entry);
                ++i;
                ++count;
            }
        }

        // The symbol list has the same length and order as the returned list, so the adapter can
        // look a symbol up by row position.
        populate.setLogDetailSymbolList(symbols);

        return driverLogEntrySectionList;
    }


    /**
     * Get Driver Log Entries Ordered by Section
     *
     * @return List of driver log entries
     */
    public List<IDriverLogEntry> getDriverLogEntriesOrderedBySection() {
        return mDriverLogEntries;
    }


    /**
     * Distribute a list of entries in sections
     *
     * @param dlogs list of IDriverLogEntry
     * @return SortedMap<Integer, ArrayList<IDriverLogEntrySection>>
     */
    public SortedMap<Integer, ArrayList<IDriverLogEntrySection>> setEntries(List<IDriverLogEntry> dlogs) {

        // Clean Section and its entries
        // Cannot use clear as it will remove the sections; instead just clear the array list of each section
        for (ArrayList<IDriverLogEntrySection> entries : mSectionMap.values()) {
            // Lists are emptied in place instead of calling clear() on the map, which would remove
            // the section keys and make addEntryInSection drop every entry.
            if (entries != null && !entries.isEmpty()) {
                entries.clear();
            }
        }

        // Generate Symbols
        List<String> symbols = generateSymbols(dlogs);

        // Distribute the entries per section in list of IDriverLogEntrySection
        for (int k = 0; k < dlogs.size(); k++) {
            IDriverLogEntry dLogEntry = dlogs.get(k);
            // Null entries get no section but still take a slot in symbols, so later indexes stay
            // aligned.
            if (dLogEntry != null) {

                IDriverLogEntrySection dLogEntrySection = new DriverLogEntrySection();
                // k is the position in the caller's list, so rows can be traced back to their
                // source entry.
                dLogEntrySection.setIndex(k);

                // Event types are grouped into sections by their number
                switch (dLogEntry.getEventType()) {

                    case 40:
                    case 64:
                    case 66:
                    case 69:
                    case 71:
                    case 72:
                        dLogEntrySection.setSectionType(2);
                        dLogEntrySection.setDriverLogEntry(dLogEntry);
                        dLogEntrySection.setSymbol(symbols.get(k));
                        addEntryInSection(dLogEntrySection, 2);
                        break;

                    case 47:
                        // Event type 47 gets a row in section 3 only when it is a work time
                        // extension marked as an off-duty deferral. Any other type 47 entry gets
                        // no comments row either, as its section holds no entry.
                        if (dLogEntry instanceof IWorkTimeExtDriverLogEntry && ((IWorkTimeExtDriverLogEntry) dLogEntry).isOffDutyDeferral()) {
                            dLogEntrySection.setSectionType(3);
                            dLogEntrySection.setDriverLogEntry(dLogEntry);
                            dLogEntrySection.setSymbol(symbols.get(k));
                            addEntryInSection(dLogEntrySection, 3);
                        }
                        break;

                    case 43:
                    case 46:
                    case 95:
                    case 105:
                    case 106:
                        dLogEntrySection.setSectionType(3);
                        dLogEntrySection.setDriverLogEntry(dLogEntry);
                        dLogEntrySection.setSymbol(symbols.get(k));
                        addEntryInSection(dLogEntrySection, 3);
                        break;

                    case 41:
                    case 49:
                    case 67:
                    case 68:
                        dLogEntrySection.setSectionType(1);
                        dLogEntrySection.setDriverLogEntry(dLogEntry);
                        dLogEntrySection.setSymbol(symbols.get(k));
                        addEntryInSection(dLogEntrySection, 1);
                        break;

                    case 65:
                        dLogEntrySection.setSectionType(6);
                        dLogEntrySection.setDriverLogEntry(dLogEntry);
                        dLogEntrySection.setSymbol(symbols.get(k));
                        addEntryInSection(dLogEntrySection, 6);
                        break;

                    default:
                        // Unlisted event types get no section row and, as their section holds no
                        // entry, no comments row either.
                        break;
                }

                // Comments section
                addEntryInCommentsAnnotationsRemarksSection(dLogEntrySection, dLogEntry, symbols.get(k));
            }
        }
        return mSectionMap;
    }


    /**
     * Generate symbols based on dLogEntries
     *
     * @param dLogEntries List of dLogEntries
     * @return List of symbols for each dLogEntries
     */
    private List<String> generateSymbols(List<IDriverLogEntry> dLogEntries) {

        // Generate Symbols
        List<String> symbols = new ArrayList<>();
        // generateSymbols is private and only called from setEntries, so setLogDateTime must be
        // called before setEntries; otherwise mLogDateTime is null and a certification entry
        // throws.
        ILogEntryIdGenerator entryIdGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);
        int count = 0;
        for (IDriverLogEntry dLogEntry : dLogEntries) {
            // Only entries with record status 1 receive a symbol and move the counter forward. All
            // other entries get "", so symbols stay consecutive over the entries that count.
            if (dLogEntry != null && dLogEntry.getRecordStatus() == 1) {
                // For Certification, add symbol only for certification belongs to current date
                if (dLogEntry instanceof ICertificationOfRecordsDriverLogEntry) {

                    DTDateTime date = DTUtils.toLocal(dLogEntry.getTimestamp());
                    // Compares calendar days as text: the log date against the local day of the
                    // certification timestamp.
                    if (mLogDateTime.toString("yyyy-MM-dd").equals(date.toString("yyyy-MM-dd"))) {
                        symbols.add(entryIdGenerator.generateLogEntryId(count));
                    } else {
                        symbols.add("");
                        // A certification from another day gets an empty symbol and does not move
                        // the counter, so the next entry reuses its id.
                        continue;
                    }
                } else {
                    symbols.add(entryIdGenerator.generateLogEntryId(count));
                }
                ++count;
            } else {
                symbols.add("");
            }
        }

        return symbols;
    }


    /**
     * Add entry in particular Section
     *
     * @param section     IDriverLogEntrySection containing one DriverLog Entry
     * @param sectionType Type of Section
     */
    private void addEntryInSection(IDriverLogEntrySection section, int sectionType) {
        ArrayList<IDriverLogEntrySection> map = mSectionMap.get(sectionType);
        if (map != null) {
            map.add(section);
        }
    }


    /**
     * Add entries having a comment into Comments, Annotations and Remarks section.
     *
     * @param section     IDriverLogEntrySection containing one DriverLog Entry
     * @param dLogEntry   Record of driver's log entry
     * @param symbolIndex index of symbol
     */
    private void addEntryInCommentsAnnotationsRemarksSection(IDriverLogEntrySection section,
                                                             IDriverLogEntry dLogEntry,
                                                             String symbolIndex) {


        // The first comment found wins. "" means none found yet, and a comment still empty at the
        // end adds no entry to section 4.
        String comment = "";

        // DutyStatus
        if (section.getDriverLogEntry() instanceof IDutyStatusDriverLogEntry) {

            IDutyStatusDriverLogEntry entry = (IDutyStatusDriverLogEntry) section.getDriverLogEntry();
            if (isValidComment(entry.getDutyStatusChangeCommentOne())) {
                comment = entry.getDutyStatusChangeCommentOne();
            }
            if (comment.isEmpty()) {
                if (isValidComment(entry.getDutyStatusChangeCommentTwo())) {
                    comment = entry.getDutyStatusChangeCommentTwo();
                }
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }


        // Intermediate
        else if (section.getDriverLogEntry() instanceof IIntermediateDriverLogEntry) {

            IIntermediateDriverLogEntry entry = (IIntermediateDriverLogEntry) section.getDriverLogEntry();
            if (isValidComment(entry.getComment())) {
                comment = entry.getComment();
            }

            // Get the comment from the log edit
            if (entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }


        // PersonalConveyance
        else if (section.getDriverLogEntry() instanceof IPersonalConveyanceDriverLogEntry) {

            IPersonalConveyanceDriverLogEntry entry = (IPersonalConveyanceDriverLogEntry) section.getDriverLogEntry();
            if (isValidComment(entry.getPersonalConveyanceCommentOne())) {
                comment = entry.getPersonalConveyanceCommentOne();
            }
            if (comment.isEmpty()) {
                if (isValidComment(entry.getPersonalConveyanceCommentTwo())) {
                    comment = entry.getPersonalConveyanceCommentTwo();
                }
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }


        // YardMove
        else if (section.getDriverLogEntry() instanceof IYardMoveDriverLogEntry) {

            IYardMoveDriverLogEntry entry = (IYardMoveDriverLogEntry) section.getDriverLogEntry();
            if (isValidComment(entry.getYardMoveCommentOne())) {
                comment = entry.getYardMoveCommentOne();
            }
            if (comment.isEmpty()) {
                if (isValidComment(entry.getYardMoveCommentTwo())) {
                    comment = entry.getYardMoveCommentTwo();
                }
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }

        // Certification
        else if (section.getDriverLogEntry() instanceof ICertificationOfRecordsDriverLogEntry) {

            ICertificationOfRecordsDriverLogEntry entry = (ICertificationOfRecordsDriverLogEntry) section.getDriverLogEntry();

            if (isValidComment(entry.getComment())) {
                comment = entry.getComment();
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }

        // DiagnosticMalfunction
        else if (section.getDriverLogEntry() instanceof IDiagnosticMalfunctionDriverLogEntry) {

            IDiagnosticMalfunctionDriverLogEntry entry = (IDiagnosticMalfunctionDriverLogEntry) section.getDriverLogEntry();

            if (isValidComment(entry.getComment())) {
                comment = entry.getComment();
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }

        // CycleChange
        else if (section.getDriverLogEntry() instanceof ICycleChangeDriverLogEntry) {

            ICycleChangeDriverLogEntry entry = (ICycleChangeDriverLogEntry) section.getDriverLogEntry();

            if (isValidComment(entry.getCycleChangeComment())) {
                comment = entry.getCycleChangeComment();
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }

        // OperatingZoneChange
        else if (section.getDriverLogEntry() instanceof IOperatingZoneChangeDriverLogEntry) {

            IOperatingZoneChangeDriverLogEntry entry = (IOperatingZoneChangeDriverLogEntry) section.getDriverLogEntry();

            if (isValidComment(entry.getOperatingZoneChangeComment())) {
                comment = entry.getOperatingZoneChangeComment();
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }

        // WorkTimeExtDriverLogEntry
        else if (section.getDriverLogEntry() instanceof IWorkTimeExtDriverLogEntry) {

            IWorkTimeExtDriverLogEntry entry = (IWorkTimeExtDriverLogEntry) section.getDriverLogEntry();

            if (isValidComment(entry.getComment())) {
                comment = entry.getComment();
            }

            // Get the comment from the log edit
            if (comment.isEmpty() && entry.getDriverLogEntryEdit() != null) {
                comment = getCommentEntry(comment, entry.getDriverLogEntryEdit());
            }
        }

        // Add the comment in string format to section entry in IDriverLogEntrySection structure
        if (isValidComment(comment)) {
            IDriverLogEntrySection sectionComment = new DriverLogEntrySection();
            sectionComment.setDriverLogEntry(dLogEntry.clone());
            sectionComment.setSectionType(4);
            sectionComment.setSymbol(symbolIndex);
            sectionComment.setIndex(section.getIndex());
            addEntryInSection(sectionComment, 4);
        }
    }


    /**
     * Check whether valid or not
     *
     * @param comment comment value
     * @return true if valid
     */
    private boolean isValidComment(String comment) {

        // Text shorter than 4 characters, or with no content, is not treated as a comment.
        int MINIMUM_VALID_COMMENT_LENGTH = 4;

        return StringUtils.hasContent(comment) && comment.length() >= MINIMUM_VALID_COMMENT_LENGTH;
    }

    /**
     * Get the valid comment entry
     *
     * @param dLogEntryComment comment value
     * @param dLogEntryEdit    DriverLog Entry Edit
     * @return valid comment entry
     */
    private String getCommentEntry(String dLogEntryComment, IDriverLogEntryEdit dLogEntryEdit) {

        String comment = dLogEntryComment;
        if (isValidComment(dLogEntryEdit.getLogEditComment())) {
            comment = dLogEntryEdit.getLogEditComment();
        }

        // A valid reject reason overrides a valid log edit comment, and either one overrides the
        // comment that was passed in.
        if (isValidComment(dLogEntryEdit.getRejectReason())) {
            comment = dLogEntryEdit.getRejectReason();
        }

        return comment;
    }


    /**
     * Set the log date
     *
     * @param logDateTime log date
     */
    public void setLogDateTime(DTDateTime logDateTime) {
        this.mLogDateTime = logDateTime;
    }
}
