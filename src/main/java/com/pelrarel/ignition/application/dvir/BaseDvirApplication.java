/*
 * Abstract base for the vehicle inspection application: it holds the session state of an
 * inspection (selected tractor, selected inspection item, acceptance, notes, last acknowledgement
 * and outstanding defects) for screens to read and write. On creation it resets that state after
 * the base class has set up. On setup it creates a periodic detector and registers it with the
 * shared task manager, and on destroy it unregisters that detector. Both launch paths open the
 * same DvirActivity.
 */
package com.pelrarel.ignition.application.dvir;

import android.content.Context;
import android.content.Intent;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.dvir.worker.DvirCanadaInspectionDetector;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.queue.PeriodicTaskManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDvirApplication extends BaseApplication
{
    private String mSelectedTractorName;
    private String mSelectedTractorAddress;
    protected InspectionItem mSelectedInspectItem;
    private boolean mIsAccepted;
    private boolean mIsTractorPreInspectionFailed;
    private String mInspectionNotes;
    private int mLastInspAck;
    private List<Defect> mOutstandingDefects;

    /**
     * Stays null until onSetup runs; onSetup and onDestroy register and unregister this same
     * instance with the singleton PeriodicTaskManager.
     */
    protected DvirCanadaInspectionDetector mDvirCanadaInspectionDetector;

    @Override
    public void onCreate(String strXMLConfig)
    {
        super.onCreate(strXMLConfig);

        // Runs after the base class has handled the XML config, so the session fields start from
        // their defaults; subclasses that override initialize change this reset.
        initialize();
    }

    @Override
    public void onSetup()
    {
        mDvirCanadaInspectionDetector = new DvirCanadaInspectionDetector();
        PeriodicTaskManager.getInstance().registerTask(mDvirCanadaInspectionDetector);
    }

    @Override
    public void onDestroy()
    {
        // Unregisters before base teardown, so the detector stops being scheduled before the
        // application is torn down.
        PeriodicTaskManager.getInstance().unregisterTask(mDvirCanadaInspectionDetector);
        super.onDestroy();
    }

    public abstract void startInspectionScreen(Context context, Integer appId);

    @Override
    public void startOptionListActivity(Context context)
    {
        startToDvirActivity(context);
    }

    private void startToDvirActivity(Context context)
    {
        Intent intent = new Intent(context, DvirActivity.class);
        context.startActivity(intent);
    }

    /**
     * With no item selected, the inspection is treated as a tractor inspection.
     */
    public boolean isTractor()
    {
        if (mSelectedInspectItem != null)
        {
            return mSelectedInspectItem.isTractor();
        }

        return true;
    }

    public boolean isPreInspection()
    {
        // No selection counts as a pre-inspection, which matches getInspectionType falling back to
        // 1.
        if (mSelectedInspectItem == null || mSelectedInspectItem.isPreInspection())
        {
            return true;
        }

        return false;
    }

    public boolean isMidInspection()
    {
        // Unlike isPreInspection, this returns false when nothing is selected, as does
        // isPostInspection.
        if (mSelectedInspectItem != null && mSelectedInspectItem.isMidInspection())
        {
            return true;
        }

        return false;
    }

    public boolean isPostInspection()
    {
        if (mSelectedInspectItem != null && mSelectedInspectItem.isPostInspection())
        {
            return true;
        }

        return false;
    }

    public int getInspectionType()
    {
        if (mSelectedInspectItem != null)
        {
            return mSelectedInspectItem.getInspectionType();
        }

        // default to pre-trip inspection type
        return 1;
    }

    public String getSelectedTractorName()
    {
        return mSelectedTractorName;
    }

    public void setSelectedTractorName(String selectedTractorName)
    {
        this.mSelectedTractorName = selectedTractorName;
    }

    public String getSelectedTractorAddress()
    {
        return mSelectedTractorAddress;
    }

    public void setSelectedTractorAddress(String selectedTractorAddress)
    {
        this.mSelectedTractorAddress = selectedTractorAddress;
    }

    public ITrailer getSelectedTrailer()
    {
        // Returns null both when no item is selected and when the item has no trailer.
        ITrailer trailer = null;

        if (mSelectedInspectItem != null && mSelectedInspectItem.getTrailer() != null)
        {
            trailer = mSelectedInspectItem.getTrailer();
        }

        return trailer;
    }

    public void setSelectedTrailer(ITrailer trailer)
    {
        // Does nothing when no item is selected. The trailer is stored on the item itself, so
        // calling setSelectedInspectItem afterwards replaces it along with the item.
        if (mSelectedInspectItem != null)
        {
            mSelectedInspectItem.setTrailer(trailer);
        }
    }

    public InspectionItem getSelectedInspectItem()
    {
        return mSelectedInspectItem;
    }

    public void setSelectedInspectItem(InspectionItem selectedInspectItem)
    {
        this.mSelectedInspectItem = selectedInspectItem;
    }

    public boolean isAccepted()
    {
        return mIsAccepted;
    }

    public void setAccepted(boolean accepted)
    {
        this.mIsAccepted = accepted;
    }

    public boolean isTractorPreInspFailed()
    {
        return mIsTractorPreInspectionFailed;
    }

    public void setTractorPreInspFailed(boolean isTractorPreInspectionFailed)
    {
        this.mIsTractorPreInspectionFailed = isTractorPreInspectionFailed;
    }

    public String getInspectionNotes()
    {
        return mInspectionNotes;
    }

    public void setInspectionNotes(String inspectionNotes)
    {
        this.mInspectionNotes = inspectionNotes;
    }

    public int getLastInspAck()
    {
        return mLastInspAck;
    }

    public void setLastInspAck(int lastInspAck)
    {
        this.mLastInspAck = lastInspAck;
    }

    public List<Defect> getOutstandingDefects()
    {
        // A null list gives a fresh empty list that is not stored, so anything added to it is
        // lost. Only setOutstandingDefects updates the field.
        if (mOutstandingDefects == null)
        {
            return new ArrayList<>();
        }

        return mOutstandingDefects;
    }

    public void setOutstandingDefects(List<Defect> outstandingDefects)
    {
        this.mOutstandingDefects = outstandingDefects;
    }

    @Override
    protected void startScreen(Context context)
    {
        // Uses the same launch path as startOptionListActivity.
        startToDvirActivity(context);
    }

    /**
     * Resets the per-inspection fields to empty strings, false, 0 and an empty defect list. It
     * leaves mSelectedInspectItem and the detector untouched.
     */
    protected void initialize()
    {
        mSelectedTractorName = "";
        mSelectedTractorAddress = "";
        mIsAccepted = false;
        mIsTractorPreInspectionFailed = false;
        mInspectionNotes = "";
        mLastInspAck = 0;
        mOutstandingDefects = new ArrayList<>();
    }
}
