/*
 * Stores a stop area as an ordered list of GPS vertices together with a bounding box that widens
 * as each vertex is added. Every constructor first calls clear to reset the list and the box, then
 * loads vertices from a "lat,lon;lat,lon" string or a list of polygon points. Each addVertex
 * overload ends in addVertex(GpsLocation), the only place that appends to the list and updates the
 * four bounds. StopPolygonUtil reads the bounds and the vertex list to test whether a location
 * lies inside.
 */
package com.pelrarel.ignition.application.schedule;

import com.dorderix.messaging.contract.schedule.IStopPolygon;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;

import java.util.ArrayList;
import java.util.List;

public class StopPolygon implements IStopPolygon
{
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //=================================================
    // Public Members
    //=================================================
    //=================================================
    // Constructor
    //=================================================
    public StopPolygon()
    {
        clear();
    }

    public StopPolygon(String inputStr)
    {
        clear();
        fromString(inputStr);
    }

    public StopPolygon(List<IPolygonPoint> polygonPoints)
    {
        clear();
        addVertex(polygonPoints);
    }
    //=================================================
    // Methods
    //=================================================

    public void clear()
    {
        mStopPolygon = new ArrayList<GpsLocation>();

        // The bounds start inverted so that the first vertex sets all four. For example, a first
        // vertex at lat 10, lon 20 gives left = right = 20 and top = bottom = 10. With no
        // vertices, left is greater than right, so any bounding-box test fails.
        mBoundaryLeft = 100000;
        mBoundaryTop = -100000;
        mBoundaryRight = -100000;
        mBoundaryBottom = 100000;
    }
    //=================================================
    // Properties
    //=================================================

    public List<GpsLocation> getStopPolygon()
    {
        return mStopPolygon;
    }

    public void setStopPolygon(List<GpsLocation> value)
    {
        mStopPolygon = value;
    }


    //=================================================
    // Public Methods of Interface
    //=================================================

    public void addVertex(GpsLocation vertex)
    {
        if (vertex == null)
        {
            return;
        }

        // Appending comes before the bound checks, and only vertices that pass the null check
        // count toward the bounds.
        mStopPolygon.add(vertex);

        // Update boundaries
        if (vertex.getLongitude() < mBoundaryLeft)
        {
            mBoundaryLeft = vertex.getLongitude();
        }
        if (vertex.getLatitude() > mBoundaryTop)
        {
            mBoundaryTop = vertex.getLatitude();
        }
        if (vertex.getLongitude() > mBoundaryRight)
        {
            mBoundaryRight = vertex.getLongitude();
        }
        if (vertex.getLatitude() < mBoundaryBottom)
        {
            mBoundaryBottom = vertex.getLatitude();
        }
    }

    public void addVertex(String text)
    {
        if (StringUtils.isEmpty(text))
        {
            return;
        }
        GpsLocation newVertex = new GpsLocation();

        String[] splittedStr = StringUtils.split(text, ',');
        // Text that does not split into exactly two fields still reaches addVertex below, with the
        // GpsLocation left as its no-argument constructor built it. A non-numeric field makes
        // Float.parseFloat throw NumberFormatException.
        if (splittedStr.length == 2)
        {
            // The first field is latitude and the second is longitude, so "10.5,20.25" gives lat
            // 10.5 and lon 20.25.
            newVertex.setLatitude(Float.parseFloat(splittedStr[0]));
            newVertex.setLongitude(Float.parseFloat(splittedStr[1]));
        }
        addVertex(newVertex);
    }

    public void addVertex(IPolygonPoint vertex)
    {
        if (null == vertex)
        {
            return;
        }

        GpsLocation newV = new GpsLocation(vertex.getLatitude(), vertex.getLongitude());
        // Only points that pass isValidGps are kept on this path. The string path above does not
        // make this check.
        if (newV.isValidGps())
        {
            addVertex(newV);
        }
    }

    public void addVertex(List<IPolygonPoint> vertices)
    {
        // A null or empty list adds nothing. Each point in a non-empty list goes through the
        // single-point overload, which can skip it.
        if (null == vertices || vertices.size() <= 0)
        {
            return;
        }

        for(IPolygonPoint vertex : vertices)
        {
            addVertex(vertex);
        }
    }

    public float getBoundaryLeft()
    {
        return mBoundaryLeft;
    }

    public float getBoundaryTop()
    {
        return mBoundaryTop;
    }

    public float getBoundaryRight()
    {
        return mBoundaryRight;
    }

    public float getBoundaryBottom()
    {
        return mBoundaryBottom;
    }

    public int getNumOfVertices()
    {
        return mStopPolygon.size();
    }

    public boolean isPolygonAvailable()
    {
        // At least three vertices are needed to enclose an area. A null list, possible through
        // setStopPolygon, also counts as unavailable.
        return mStopPolygon != null && mStopPolygon.size() >= 3;
    }

    public GpsLocation getVertex(int index)
    {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >=  mStopPolygon.size())
        {
            return null;
        }
        return mStopPolygon.get(index);
    }
    //=================================================
    // Helpers, Overrides
    //=================================================

    public String toString()
    {
        StringBuilder strBuf = new StringBuilder();

        for (int i = 0; i < mStopPolygon.size(); i++)
        {
            strBuf.append(mStopPolygon.get(i).toString());
            // The separator goes only between entries, so three vertices give "a;b;c" and an empty
            // list gives an empty string.
            if (i + 1 != mStopPolygon.size())
            {
                strBuf.append(";");
            }
        }
        return strBuf.toString();
    }

    public void fromString(String inputStr)
    {
        if (StringUtils.isEmpty(inputStr))
        {
            return;
        }

        // Each piece is parsed by addVertex(String) and appended after any vertices already
        // present. The vertices are not replaced, so the constructor calls clear first.
        String[] splitStr = StringUtils.split(inputStr, ';');
        for(int i = 0; i < splitStr.length; i++)
        {
            addVertex(splitStr[i]);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //=================================================
    // Private Members
    //=================================================

    //=================================================
    // Properties Data
    //=================================================
    private List<GpsLocation> mStopPolygon;

    // Bounding box of the polygon vertices
    protected float mBoundaryLeft;
    protected float mBoundaryTop;
    protected float mBoundaryRight;
    protected float mBoundaryBottom;
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
