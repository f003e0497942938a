/*
 * Binds one driver log entry into the comments section of a log detail list, filling a set of
 * reusable label/value row views. setLogDetail blanks every row, sets the ID row from the symbol
 * table and the entry time, and shows the section header only on a group's first entry. For
 * entries that are both IInspectorDisplayInfo and IEldData, it reveals the sequence id and
 * type-specific comments. setRemarkAnnotationComment then runs last and may overwrite those rows
 * with length-filtered remarks and edit details. Row visibility carries over between bindings
 * unless a step sets it, and a click forwards the adapter position to every listener.
 */
package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.LogDetailItemRowView;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.DataElementDictionary;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The RecyclerView reuses one holder for many entries, so each binding must set every text and
 * visibility it depends on; views keep whatever state the previous binding left.
 */
public class SectionCommentsHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {

    /**
     * Held by reference and walked on every click, so listeners added to or removed from this list
     * later take effect on later clicks.
     */
    private final List<ILogDetailAdapter.OnItemClickListener> mListeners;
    private final Context mContext;
    /**
     * Labels for the ID row, indexed by the symbolPosition passed to setLogDetail; every position
     * the adapter passes needs an element.
     */
    private final String[] mSymbols;
    private final TextView mSectionHeaderTextView;
    private final LogDetailItemRowView mDateRowView;
    private final LogDetailItemRowView mSpaceRowView;
    private final LogDetailItemRowView mIdTimeRowView;
    private final LogDetailItemRowView mSequenceIdRowView;
    private final LogDetailItemRowView mCommentRowView;
    private final LogDetailItemRowView mCommentOneRowView;
    private final LogDetailItemRowView mCommentTwoRowView;
    private final LogDetailItemRowView mEditRejectRowView;
    private final LogDetailItemRowView mEditDateRowView;
    private final LogDetailItemRowView mEditTimeRowView;
    private final LogDetailItemRowView mEditUsernameRowView;

    /**
     * The nine rows whose value text is blanked on each binding; initializeNonEmptyRows replaces
     * this with a fixed-size Arrays.asList list, so adding or removing elements would throw.
     */
    private List<LogDetailItemRowView> mNonEmptyRows = new ArrayList<>();

    public SectionCommentsHolder(View itemView, List<ILogDetailAdapter.OnItemClickListener> listeners, Context context, String[] symbols) {
        super(itemView);
        mListeners = listeners;
        mContext = context;
        mSymbols = symbols;

        // Each cast needs the inflated layout to contain a view with that id of the cast type, or
        // the constructor fails.
        mSectionHeaderTextView = (TextView)itemView.findViewById(R.id.log_section_detail_id);
        mDateRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_date_row);
        mSpaceRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_space_id);
        mIdTimeRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_id_row);
        mSequenceIdRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_sequence_id_row);
        mCommentRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_comment_row);
        mCommentOneRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_comment_one);
        mCommentTwoRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_comment_two);
        mEditRejectRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_reject_row);
        mEditDateRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_edit_date_row);
        mEditTimeRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_edit_time_row);
        mEditUsernameRowView = (LogDetailItemRowView)itemView.findViewById(R.id.log_detail_edit_username_row);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the holder is being removed or is
                // not yet laid out, and no listener is told in that case.
                int clickedPosition = getAdapterPosition();

                if(clickedPosition != RecyclerView.NO_POSITION) {
                    for (ILogDetailAdapter.OnItemClickListener listener : mListeners) {
                        listener.onItemClick(v, clickedPosition);
                    }
                }
            }
        });

        // The list must exist before clearAllRows runs, because clearing walks it; a new holder
        // therefore starts with empty values in every row.
        initializeNonEmptyRows();
        clearAllRows();
    }

    /**
     * Rebuilt on every binding with the same nine rows; the date row is kept apart so clearAllRows
     * can add it in front.
     */
    private void initializeNonEmptyRows(){
        mNonEmptyRows = Arrays.asList(mIdTimeRowView, mSequenceIdRowView, mCommentRowView,
                mCommentOneRowView, mCommentTwoRowView, mEditRejectRowView, mEditDateRowView,
                mEditTimeRowView, mEditUsernameRowView);
    }

    /**
     * Clears only value text; labels, visibility, the header and the space row are left as they
     * were.
     */
    private void clearAllRows(){
        List<LogDetailItemRowView> allRows = new ArrayList<>();
        allRows.add(mDateRowView);
        allRows.addAll(mNonEmptyRows);

        for(LogDetailItemRowView row : allRows){
            row.setValueText("");
        }
    }

    /**
     * Text comes from a string resource, so it follows the device locale.
     */
    public final String getHeader()
    {
        return mContext.getString(R.string.hos_log_section_4_comments);
    }


    @Override
    public void setLogDetail(int symbolPosition, IDriverLogEntry entry, boolean isFirstGroupEntry, int sectionType, boolean usesKilometers) {

        initializeNonEmptyRows();

        // Clears ALL rows
        clearAllRows();

        // symbolPosition must be a valid index, for example position 2 needs at least three
        // symbols.
        String symbol = mSymbols[symbolPosition];
        mIdTimeRowView.setLabelText(symbol);
        // The ID row always shows the entry time, in local time on a 24-hour clock, for example
        // 13:05:09.
        mIdTimeRowView.setValueText(DTUtils.toLocal(entry.getTimestamp()).toString("hh:mm:ss"));

        // This section never shows a date row, whatever the previous binding did.
        mDateRowView.setVisibility(View.GONE);

        // Only the first entry of a group carries the heading and spacer, so one group shows one
        // heading.
        if(isFirstGroupEntry) {
            String header = getHeader();
            mSectionHeaderTextView.setText(header);
            mSectionHeaderTextView.setVisibility(View.VISIBLE);
            mSpaceRowView.setVisibility(View.VISIBLE);
        }else{
            mSectionHeaderTextView.setVisibility(View.GONE);
            mSpaceRowView.setVisibility(View.GONE);
        }

        hideOptionalRows();

        // Entries that fail either check get only the ID row and header; the comment rows keep
        // empty text with whatever visibility was left from before.
        if (entry instanceof IInspectorDisplayInfo) {

            // IEldData entries have a sequence id, so set that if included in entry.
            if (entry instanceof IEldData) {

                // Work time extensions show their comments only when they are off duty deferrals
                if(entry instanceof IWorkTimeExtDriverLogEntry && ((IWorkTimeExtDriverLogEntry) entry).isOffDutyDeferral() == false){
                    // Returning here skips the sequence id and every comment row, leaving them
                    // blank from the clearing above.
                    return;
                }

                IEldData eldData = (IEldData)entry;

                // The raw sequence id is formatted by DataElementDictionary before display.
                String sequenceId = DataElementDictionary.getSequenceId(eldData.getSequenceId());

                setTextAndReveal(mSequenceIdRowView, sequenceId );

                // setRemarkAnnotationComment runs later; when it takes the one-comment path for a
                // cycle change, comment one is hidden again and the comment shows in the main row
                // only if it has at least four characters.
                if(entry instanceof ICycleChangeDriverLogEntry){
                    ICycleChangeDriverLogEntry cycleChange = (ICycleChangeDriverLogEntry) entry;
                    setTextAndReveal(mCommentOneRowView, cycleChange.getCycleChangeComment());
                }


                // The general comment is shown first, then the first matching subtype's two
                // comments; the checks are ordered, so an entry implementing several types is
                // treated as a yard move first.
                if (eldData instanceof IEldDutyStatusData){

                    IEldDutyStatusData eldDutyStatusData = (IEldDutyStatusData)eldData;

                    setTextAndReveal(mCommentRowView, eldDutyStatusData.getComment());

                    if(eldData instanceof IYardMoveDriverLogEntry){
                        IYardMoveDriverLogEntry yardMoveEntry = (IYardMoveDriverLogEntry)entry;
                        setTextAndRevealMultipleComments(yardMoveEntry.getYardMoveCommentOne(), yardMoveEntry.getYardMoveCommentTwo());

                    }else if(eldData instanceof IPersonalConveyanceDriverLogEntry){
                        IPersonalConveyanceDriverLogEntry personalConveyanceEntry = (IPersonalConveyanceDriverLogEntry)entry;
                        setTextAndRevealMultipleComments(personalConveyanceEntry.getPersonalConveyanceCommentOne(), personalConveyanceEntry.getPersonalConveyanceCommentTwo());

                    }else if(eldData instanceof IDutyStatusDriverLogEntry){
                        IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry)entry;
                        setTextAndRevealMultipleComments(dutyStatusEntry.getDutyStatusChangeCommentOne(), dutyStatusEntry.getDutyStatusChangeCommentTwo());
                    }
                }

                // Runs last, so its values replace those set above; for example, a yard move
                // comment one of "ok" is shown here as text, then rewritten to an empty but
                // visible row.
                setRemarkAnnotationComment(eldData);
            }
        }
    }

    /**
     * For example "late" passes and "n/a" fails.
     */
    private boolean isValidComment(String comment){
        // Comments shorter than 4 characters are treated as empty
        return StringUtils.hasContent(comment) && comment.length() >= 4;
    }

    /**
     * One-comment entries put their remark in the main comment row and hide both numbered rows.
     */
    private void setOneRemarkAnnotationComment(String commentOne, String driverId, IDriverLogEntryEdit edit){

        if(isValidComment(commentOne)) {
            setTextAndReveal(mCommentRowView, commentOne);
        }else{
            setTextAndReveal(mCommentRowView, "");
        }

        mCommentOneRowView.setVisibility(View.GONE);
        mCommentTwoRowView.setVisibility(View.GONE);

        // Without an edit, every edit row is hidden so values from an earlier binding can't
        // appear.
        if(edit != null) {
            setRemarkAnnotationCommentEditInfo(edit, driverId);
        }else{
            mEditDateRowView.setVisibility(View.GONE);
            mEditRejectRowView.setVisibility(View.GONE);
            mEditTimeRowView.setVisibility(View.GONE);
            mEditUsernameRowView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the main comment row alone, so it keeps the general comment set earlier; invalid
     * comments become visible empty rows rather than hidden ones.
     */
    private void setTwoRemarkAnnotationComment(String commentOne, String commentTwo, String driverId, IDriverLogEntryEdit edit){

        if(isValidComment(commentOne)) {
            setTextAndReveal(mCommentOneRowView, commentOne);
        }else{
            setTextAndReveal(mCommentOneRowView, "");
        }

        if(isValidComment(commentTwo)) {
            setTextAndReveal(mCommentTwoRowView, commentTwo);
        }else{
            setTextAndReveal(mCommentTwoRowView, "");
        }

        if(edit != null) {
            setRemarkAnnotationCommentEditInfo(edit, driverId);
        }else{
            mEditDateRowView.setVisibility(View.GONE);
            mEditRejectRowView.setVisibility(View.GONE);
            mEditTimeRowView.setVisibility(View.GONE);
            mEditUsernameRowView.setVisibility(View.GONE);
        }
    }


    /**
     * The first matching type wins, so an entry implementing several interfaces uses the earliest
     * branch; types not listed keep the rows as setLogDetail left them.
     */
    private void setRemarkAnnotationComment(IEldData eldData){
        if(eldData instanceof IDutyStatusDriverLogEntry){
            IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry)eldData;
            setTwoRemarkAnnotationComment(dutyStatus.getDutyStatusChangeCommentOne(), dutyStatus.getDutyStatusChangeCommentTwo(), dutyStatus.getDriverId(), dutyStatus.getDriverLogEntryEdit());
        }else if(eldData instanceof IIntermediateDriverLogEntry){
            IIntermediateDriverLogEntry intermediate = (IIntermediateDriverLogEntry)eldData;
            setOneRemarkAnnotationComment(intermediate.getComment(), intermediate.getDriverId(), intermediate.getDriverLogEntryEdit());
        }else if(eldData instanceof IPersonalConveyanceDriverLogEntry){
            IPersonalConveyanceDriverLogEntry personalConveyance = (IPersonalConveyanceDriverLogEntry)eldData;
            setTwoRemarkAnnotationComment(personalConveyance.getPersonalConveyanceCommentOne(), personalConveyance.getPersonalConveyanceCommentTwo(), personalConveyance.getDriverId(), personalConveyance.getDriverLogEntryEdit());
        }else if(eldData instanceof IYardMoveDriverLogEntry){
            IYardMoveDriverLogEntry yardMove = (IYardMoveDriverLogEntry)eldData;
            setTwoRemarkAnnotationComment(yardMove.getYardMoveCommentOne(), yardMove.getYardMoveCommentTwo(), yardMove.getDriverId(), yardMove.getDriverLogEntryEdit());
        }else if(eldData instanceof ICertificationOfRecordsDriverLogEntry){
            ICertificationOfRecordsDriverLogEntry certification = (ICertificationOfRecordsDriverLogEntry)eldData;
            setOneRemarkAnnotationComment(certification.getComment(), certification.getDriverId(), certification.getDriverLogEntryEdit());
        }else if(eldData instanceof IDiagnosticMalfunctionDriverLogEntry) {
            IDiagnosticMalfunctionDriverLogEntry diagnostic = (IDiagnosticMalfunctionDriverLogEntry) eldData;
            setOneRemarkAnnotationComment(diagnostic.getComment(), diagnostic.getDriverId(), diagnostic.getDriverLogEntryEdit());
        }else if(eldData instanceof ICycleChangeDriverLogEntry){
            ICycleChangeDriverLogEntry cycleChange = (ICycleChangeDriverLogEntry)eldData;
            setOneRemarkAnnotationComment(cycleChange.getCycleChangeComment(), cycleChange.getDriverId(), cycleChange.getDriverLogEntryEdit());
        }else if(eldData instanceof IOperatingZoneChangeDriverLogEntry){
            IOperatingZoneChangeDriverLogEntry operatingZone = (IOperatingZoneChangeDriverLogEntry)eldData;
            setOneRemarkAnnotationComment(operatingZone.getOperatingZoneChangeComment(), operatingZone.getDriverId(), operatingZone.getDriverLogEntryEdit());
        }else if(eldData instanceof IWorkTimeExtDriverLogEntry){
            IWorkTimeExtDriverLogEntry workTimeExt = (IWorkTimeExtDriverLogEntry)eldData;
            setOneRemarkAnnotationComment(workTimeExt.getComment(), workTimeExt.getDriverId(), workTimeExt.getDriverLogEntryEdit());
        }
    }

    /**
     * A valid edit comment replaces the main comment row's text without changing its visibility,
     * so in the two-comment path it appears only if the general comment had already revealed that
     * row.
     */
    private void setRemarkAnnotationCommentEditInfo(IDriverLogEntryEdit edit, String entryDriverId){
        if(isValidComment(edit.getLogEditComment())){
            mCommentRowView.setValueText(edit.getLogEditComment());
        }
        // Date and time come from the same edit time, each converted to local time separately;
        // with no edit time both rows are hidden.
        if(edit.getEditedTime() != null) {
            // The date is shown as yyyy-MM-dd and the time on a 24-hour clock, both converted from
            // the same edit time.
            setTextAndReveal(mEditDateRowView, DTUtils.toLocal(edit.getEditedTime()).toString("yyyy-MM-dd"));
            setTextAndReveal(mEditTimeRowView, DTUtils.toLocal(edit.getEditedTime()).toString("hh:mm:ss"));

        }else{
            mEditDateRowView.setVisibility(View.GONE);
            mEditTimeRowView.setVisibility(View.GONE);
        }
        // The reject row is shown only when a reason is present.
        if(!edit.getRejectReason().isEmpty()){
            setTextAndReveal(mEditRejectRowView, edit.getRejectReason());
        }else{
            mEditRejectRowView.setVisibility(View.GONE);
        }

        // The driver id is shown as a fallback name; with a positive editor sid, the session
        // cache's editors for this driver are searched, and a user whose sid matches (for example
        // 42) replaces it with their username; if none match the driver id stays, and if several
        // match the last one wins.
        if(entryDriverId.isEmpty()){
            mEditUsernameRowView.setVisibility(View.GONE);
        }else{
            setTextAndReveal(mEditUsernameRowView, entryDriverId);
            if(edit.getEditedBySid() > 0) {
                for(IUser user : SessionCacheManager.getInstance().getEditors(entryDriverId)){
                    if(user.getUserSid() == edit.getEditedBySid()){
                        mEditUsernameRowView.setValueText(user.getUsername());
                    }
                }
            }
        }
    }

    /**
     * Applies only a content check, no four-character rule, and hides empty rows instead of
     * showing them blank.
     */
    private void setTextAndRevealMultipleComments(String commentOne, String commentTwo){
        if(StringUtils.hasContent(commentOne)){
            setTextAndReveal(mCommentOneRowView, commentOne);
        }else{
            mCommentOneRowView.setVisibility(View.GONE);
        }

        if(StringUtils.hasContent(commentTwo)){
            setTextAndReveal(mCommentTwoRowView, commentTwo);
        }else{
            mCommentTwoRowView.setVisibility(View.GONE);
        }
    }

    /**
     * Every row this holder fills is made visible through this helper, so text and visibility stay
     * in step.
     */
    private void setTextAndReveal(LogDetailItemRowView row, String text){
        row.setValueText(text);
        row.setVisibility(View.VISIBLE);
    }

    /**
     * Despite its name, this only blanks the comment and edit rows' text; visibility is decided by
     * the steps that follow.
     */
    private void hideOptionalRows(){
        mCommentRowView.setValueText("");
        mCommentOneRowView.setValueText("");
        mCommentTwoRowView.setValueText("");
        mEditRejectRowView.setValueText("");
        mEditDateRowView.setValueText("");
        mEditTimeRowView.setValueText("");
        mEditUsernameRowView.setValueText("");
    }

}
