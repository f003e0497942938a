package com.dorderix.messaging.view.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorderix.messaging.R;

import java.io.FileOutputStream;

/**
 * <s>custom view for draw signature and get output as Bitmap</s>
 */
public class FormSignatureView extends View 
{ 
    private static final float TOUCH_TOLERANCE = 4f;

	private Bitmap mBitmap;  
	private Canvas mCanvas;
	
	private final Paint mPaint;
	private Path mPath;
	
	private float mX;
	private float mY;
	
	private final int mBgColor;
	private final int mDrawColor;

    //-----------------------------------------------------------------------------------------
    // functions for constructor
    //-----------------------------------------------------------------------------------------
	/**
	 * <s>constructor</s>
	 * @param context
	 * @param attrs
	 */
    public FormSignatureView(Context context, AttributeSet attrs) 
    {    	
        // Only this two-argument constructor exists, so the view can be created from the layout
        // XML and not in code.
        super(context, attrs);
        
        mBgColor = ContextCompat.getColor(context, R.color.COMMON_FONT_COLOR_WHITE);
		mDrawColor = ContextCompat.getColor(context, R.color.COMMON_FONT_COLOR_BLACK);
        
		this.setFocusable(true);
		// Being focusable in touch mode lets the view take focus on touch, ahead of other
		// focusable widgets.
		this.setFocusableInTouchMode(true);
     
        mPaint = new Paint();  // line use paint to draw.  
        mPaint.setAntiAlias(true);  
        mPaint.setDither(true);  
        mPaint.setColor(mDrawColor);  
        mPaint.setStyle(Paint.Style.STROKE);  
        mPaint.setStrokeJoin(Paint.Join.ROUND);  
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4F);  
        
        mPath = new Path();
    }
     
   /**
    * initialize the drawing bitmap from the given bitmap
    * @param bitmap
    */
    public void setBitmap(Bitmap bitmap)
    {
    	// The activity only calls this with a non-null bitmap. The new canvas has exactly the
    	// source size.
    	int width = (null == bitmap) ? 0 : bitmap.getWidth();
    	int height = (null == bitmap) ? 0 : bitmap.getHeight();
    	
    	Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	// The bitmap is filled with the background colour first. isDraw() and clearAll() compare
    	// against this same colour.
    	newbmp.eraseColor(mBgColor); 
    	Canvas cnv = new Canvas();
    	cnv.setBitmap(newbmp);
    	
    	if(null != bitmap)
    	{
    		cnv.drawBitmap(bitmap, 0, 0, null);
    	}
        
        mBitmap = newbmp;
        mCanvas = cnv;
    }
       
    //-----------------------------------------------------------------------------------------
    // draw counter
    //-----------------------------------------------------------------------------------------
   /**
    * <p>used draw path to canvas</p>
    * @param canvas reference drawing canvas
    */
    @Override  
    protected void onDraw(Canvas canvas)
    {         
    	super.onDraw(canvas);  
    	
    	if(null != mBitmap)
    	{	     
            // Committed strokes come from mBitmap. The stroke still in progress is drawn on top
            // from mPath until the finger lifts.
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);   
            canvas.drawPath(mPath, mPaint);  
    	}
    }  
        
    @Override  
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight){  
        super.onSizeChanged(width,height, oldwidth, oldheight);  
        
        //get old image info
        int obmpx = (mBitmap == null) ? 0 : mBitmap.getWidth();  
        int obmpy = (mBitmap == null) ? 0 : mBitmap.getHeight();  
        
        // The bitmap only grows, never shrinks, so strokes outside a smaller view survive a later
        // size change.
        if((obmpx >= width) && (obmpy >= height))
        {
        	return;
        } 
        
        // image frame width and height
        int bmpx = (obmpx >= width) ? obmpx : width;
        // Each side takes the larger of the old and new size. For example, an old 300x200 bitmap
        // with a 400x150 view becomes 400x200.
        int bmpy = (obmpy >= height)? obmpy : height;
        
        //create new image
        Bitmap newbmp = Bitmap.createBitmap(bmpx, bmpy, Bitmap.Config.ARGB_8888); 
        newbmp.eraseColor(mBgColor);  
        Canvas cnv = new Canvas();  
        cnv.setBitmap(newbmp);  
        
        //copy old image to new image
        if(null != mBitmap)
        {
	        // The old image is copied to the top-left corner, so strokes keep their coordinates.
	        cnv.drawBitmap(mBitmap, 0, 0, null);  
        }
        
        //change image
        mBitmap = newbmp;  
        mCanvas = cnv;        
     }  
     
     
   /**
    * <p>Touch to start draw</p>
    * @param event Motion event type:
    * <ul>
    * 	<li>If {@link MotionEvent#getAction()} == {@link MotionEvent#ACTION_DOWN}, mouse press down, start path.</li>
    *   <li>If {@link MotionEvent#getAction()} == {@link MotionEvent#ACTION_MOVE}, mouse move, draw line in image.</li>
    *   <li>If {@link MotionEvent#getAction()} == {@link MotionEvent#ACTION_UP}, mouse release, end of path.</li>
    *   <li>If {@link MotionEvent#getAction()} == {@link MotionEvent#ACTION_CANCEL}, touch is cancel, do nothing.</li>
    * </ul>
    */
    @Override  
    public boolean onTouchEvent(MotionEvent event){  
        float x = event.getX();  
        float y = event.getY();  
        
        // ACTION_CANCEL and other actions are ignored. The event is still consumed.
        switch (event.getAction()) 
        {  
        case MotionEvent.ACTION_DOWN:  
            touchStart(x, y);  
            invalidate();  
            break;  
        case MotionEvent.ACTION_MOVE:  
            touchMove(x, y);              
            invalidate();  
            break;  
        case MotionEvent.ACTION_UP:  
            touchUp();              
            invalidate();  
            break;  
        }    
        
        // Returning true for ACTION_DOWN is what makes the later MOVE and UP events of the gesture
        // arrive here.
        return true;  
    }  
     
   /**
    * <p>when touch start, move to one point of screen.
    * <br>draw lines on the baseMap if more touch happened on the screen(touchMove)</p>
    * @param X
    * @param Y
    */
    private void touchStart(float X, float Y){  
        System.out.println("touch_start : x -> " + X);  
        System.out.println("touch_start : y -> " + Y);  
        
        // Each stroke starts a new path. Earlier strokes already live in mBitmap.
        mPath.reset();  
        mPath.moveTo(X, Y);  
        mX = X;  
        mY = Y;  
    }  
     
	/*
	* Useing from motionEvent.
	*/
    private void touchMove(float x, float y){  
        System.out.println("touch_move : x -> " + x);  
        System.out.println("touch_move : y -> " + y);  
        
        float dx = Math.abs(x - mX);  
        float dy = Math.abs(y - mY);  
        // Moves under 4 px on both axes are dropped. mX and mY stay put, so small moves add up
        // until one axis reaches 4.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE){  
            // The curve ends at the midpoint for smoothing. For example, from (10,10) to (16,11)
            // it curves to (13,10.5) with (10,10) as control.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);  
            mX = x;  
            mY = y;  
        }  
    } 
        
    private void touchUp(){  
        System.out.println("touch_up : mX -> " + mX);  
        System.out.println("touch_up : mY -> " + mY);  
        
        // The line closes the gap from the last midpoint to the last accepted point. A tap with no
        // move leaves a zero-length segment.
        mPath.lineTo(mX, mY);  
        // commit the path to our offscreen  
        mCanvas.drawPath(mPath, mPaint);  
        // kill this so we don't double draw  
        mPath.reset();  
    } 
          
    //----------------------------------------------------
    //  new interface
    //----------------------------------------------------
    /**
     * <p>save the signature bitmap to file</p>
     * @param path file path

     * @return if success 
     * <ul>
     * 	<li>true: save OK</li>
     *   <li>false: save failed</li>
     * </ul>
     */
    public boolean save(String path)
	{
		try
		{
			// Any failure, including a null mBitmap or a bad path, returns false. The stream is
			// not closed if compress throws.
			FileOutputStream pOut = new FileOutputStream(path);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, pOut);
			pOut.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * <p>get the signature bitmap.</p>
	 * @return the bitmap the signature is drawn on
	 */
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
	
	/**
	 * <p>check whether anything has been drawn, i.e. any pixel differs from the background color</p>
	 */
	public boolean isDraw()
	{
		// The loop stops at the first pixel that differs, but a blank canvas costs width*height
		// reads. For example, 800x400 is 320000 calls.
		for(int i = 0;i < mBitmap.getWidth();i++)
		{
			for(int j = 0;j < mBitmap.getHeight();j++)
			{
				if(mBitmap.getPixel(i,j) != mBgColor)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
     * <p>clear bitmap</p>
	 */
	public void clearAll()
	{
		// Only committed strokes are erased. The bitmap keeps its size, so isDraw() returns false
		// afterwards.
		mBitmap.eraseColor(mBgColor);
		invalidate();
	}
}
