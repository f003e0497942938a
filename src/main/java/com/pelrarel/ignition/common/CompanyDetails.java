/*
 * Holds a company's name, address, time-zone offsets, day start and dotn value, and converts them
 * to and from three forms: an Android Parcel, a string of key=value pairs separated by semicolons,
 * and a Hashtable of named values. writeToParcel and the private Parcel constructor must keep the
 * same field order. toString and fromString carry only the name, offsets and address fields; day
 * start and dotn are not in the string. Offsets are stored in minutes, and getDiagStrings divides
 * them back into hours.
 */
package com.pelrarel.ignition.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CompanyDetails implements Parcelable
{
   /**
    * Fields start as empty strings or zero; only m_dotn starts as null.
    */
   private String m_name = "";
   private int m_gmtOffset = 0;
   private int m_dstOffset = 0;
   private String m_addr1 = "";
   private String m_addr2 = "";
   private String m_city = "";
   private String m_pcod = "";
   private String m_stat = "";
   private String m_ctry = "";
   private int m_daystart = 0;
   private String m_dotn;

   /**
    * Lets Android rebuild instances from a Parcel through the private constructor.
    */
   public static final Parcelable.Creator<CompanyDetails> CREATOR = new Parcelable.Creator<CompanyDetails>() {
      public CompanyDetails createFromParcel(Parcel in)
      {
         return new CompanyDetails(in);
      }


      public CompanyDetails[] newArray(int size)
      {
         return new CompanyDetails[size];
      }
   };


   @Override
   public int describeContents()
   {
      return 0;
   }


   /**
    * The order of fields here is the Parcel layout and must match the order in which the Parcel
    * constructor reads them.
    */
   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      out.writeString(m_name);
      out.writeInt(m_gmtOffset);
      out.writeInt(m_dstOffset);
      out.writeString(m_addr1);
      out.writeString(m_addr2);
      out.writeString(m_city);
      out.writeString(m_pcod);
      out.writeString(m_stat);
      out.writeString(m_ctry);
      out.writeInt(m_daystart);
      out.writeString(m_dotn);
   }


   /**
    * Reads in exactly the order writeToParcel wrote. Any mismatch would put values into the wrong
    * fields, for example the first address into the name.
    */
   private CompanyDetails(Parcel in)
   {
      m_name = in.readString();
      m_gmtOffset = in.readInt();
      m_dstOffset = in.readInt();
      m_addr1 = in.readString();
      m_addr2 = in.readString();
      m_city = in.readString();
      m_pcod = in.readString();
      m_stat = in.readString();
      m_ctry = in.readString();
      m_daystart = in.readInt();
      m_dotn = in.readString();
   }


   /**
    * Produces the format that fromString parses, for example "cmp=X;gmt=-300;dst=60;addr1=...",
    * with offsets in minutes.
    */
   @Override
   public String toString()
   {
      return "cmp=" + getName()
         + ";gmt=" + String.valueOf(getGmtOffset())
         + ";dst=" + String.valueOf(getDstOffset())
         + ";addr1=" + getAddr1()
         + ";addr2=" + getAddr2()
         + ";city=" + getCity()
         + ";pcod=" + getPCode()
         + ";stat=" + getState()
         + ";ctry=" + getCountry();
   }


   /**
    * Each key is looked up on its own, so the order of keys does not matter. A missing key gives
    * an empty string, or 0 for the offsets. A value that contains ';' is cut off at that
    * character. If an exception is thrown, it is logged and the fields already set keep their new
    * values.
    */
   public void fromString(String data)
   {
      try
      {
         setName(StringUtils.getValueStartingWith(data, "cmp=", ";", ""));
         setGmtOffset(StringUtils.toInt(StringUtils.getValueStartingWith(data, "gmt=", ";", "0"), 0));
         setDstOffset(StringUtils.toInt(StringUtils.getValueStartingWith(data, "dst=", ";", "0"), 0));
         setAddr1(StringUtils.getValueStartingWith(data, "addr1=", ";", ""));
         setAddr2(StringUtils.getValueStartingWith(data, "addr2=", ";", ""));
         setCity(StringUtils.getValueStartingWith(data, "city=", ";", ""));
         setPCode(StringUtils.getValueStartingWith(data, "pcod=", ";", ""));
         setState(StringUtils.getValueStartingWith(data, "stat=", ";", ""));
         setCountry(StringUtils.getValueStartingWith(data, "ctry=", ";", ""));
      }
      catch (Exception e)
      {
         SysLog.error(268439569, "CompanyDetails", "fromString() String: " + data, e);
      }
   }


   /**
    * Only keys that are present are applied; all other fields keep their current values. The key
    * names differ from the ones toString uses, for example cname, gmtoffs and postcode.
    */
   public void set(Hashtable<String, String> myCompanyDetailsValues)
   {
      if (myCompanyDetailsValues.containsKey("cname"))
      {
         setName(myCompanyDetailsValues.get("cname").toString());
      }

      // Offsets arrive in hours and are stored in minutes
      if (myCompanyDetailsValues.containsKey("gmtoffs"))
      {
         // For example, gmtoffs "-5.5" becomes (int)(60 * -5.5) = -330 minutes. Text that cannot
         // be parsed gives 0.
         setGmtOffset((int) (60 * StringUtils.toFloat(myCompanyDetailsValues.get("gmtoffs").toString(), 0)));
      }
      if (myCompanyDetailsValues.containsKey("dstoffs"))
      {
         float dstOffset = StringUtils.toFloat(myCompanyDetailsValues.get("dstoffs").toString(), 0);
         // In demo mode, the DST offset is set to zero whenever the key is present, whatever its
         // value.
         if (!IgnitionGlobals.isDemo())
         {
            setDstOffset((int) (60 * dstOffset));
         }
         else
         {
            setDstOffset(0);
         }
      }
      if (myCompanyDetailsValues.containsKey("addr1"))
      {
         setAddr1(myCompanyDetailsValues.get("addr1").toString());
      }
      if (myCompanyDetailsValues.containsKey("addr2"))
      {
         setAddr2(myCompanyDetailsValues.get("addr2").toString());
      }
      if (myCompanyDetailsValues.containsKey("city"))
      {
         setCity(myCompanyDetailsValues.get("city").toString());
      }
      if (myCompanyDetailsValues.containsKey("postcode"))
      {
         setPCode(myCompanyDetailsValues.get("postcode").toString());
      }
      if (myCompanyDetailsValues.containsKey("state"))
      {
         setState(myCompanyDetailsValues.get("state").toString());
      }
      if (myCompanyDetailsValues.containsKey("ctry"))
      {
         setCountry(myCompanyDetailsValues.get("ctry").toString());
      }
      if (myCompanyDetailsValues.containsKey("daystart"))
      {
         // daystart is parsed as an integer with a default of 0 and stored without any unit
         // conversion.
         setDayStart(StringUtils.toInt(myCompanyDetailsValues.get("daystart"), 0));
      }
      if (myCompanyDetailsValues.containsKey("dotn"))
      {
         setDotNumber(myCompanyDetailsValues.get("dotn").toString());
      }
   }


   public CompanyDetails()
   {
   }


   public List<String> getDiagStrings()
   {
      List<String> diag = new ArrayList<>();

      diag.add("Company: " + getName());
      diag.add("Addr1: " + getAddr1());
      diag.add("Addr2: " + getAddr2());
      diag.add("City: " + getCity());
      diag.add("PCode: " + getPCode());
      diag.add("State: " + getState());
      diag.add("Country: " + getCountry());
      // Integer division truncates toward zero, so -330 minutes is shown as -5.
      diag.add("GMT/DST offset: " + String.valueOf(getGmtOffset() / 60) + "/" + String.valueOf(getDstOffset() / 60));
      diag.add("Day start: " + String.valueOf(getDayStart()));

      return diag;
   }


   public int getDstOffset()
   {
      return m_dstOffset;
   }


   /**
    * The cast truncates toward zero, so 90.9 becomes 90 and -1.7 becomes -1.
    */
   public void setDstOffset(float value)
   {
      this.m_dstOffset = (int) value;
   }


   public void setDstOffset(int value)
   {
      this.m_dstOffset = value;
   }


   public int getGmtOffset()
   {
      return m_gmtOffset;
   }


   /**
    * Truncates toward zero in the same way as setDstOffset(float).
    */
   public void setGmtOffset(float value)
   {
      this.m_gmtOffset = (int) value;
   }


   public void setGmtOffset(int m_gmtOffset)
   {
      this.m_gmtOffset = m_gmtOffset;
   }


   public String getName()
   {
      return m_name;
   }


   public void setName(String value)
   {
      this.m_name = value;
   }


   public String getAddr1()
   {
      return m_addr1;
   }


   public void setAddr1(String value)
   {
      this.m_addr1 = value;
   }


   public String getAddr2()
   {
      return m_addr2;
   }


   public void setAddr2(String value)
   {
      this.m_addr2 = value;
   }


   public String getCity()
   {
      return m_city;
   }


   public void setCity(String value)
   {
      this.m_city = value;
   }


   public String getPCode()
   {
      return m_pcod;
   }


   public void setPCode(String value)
   {
      this.m_pcod = value;
   }


   public String getState()
   {
      return m_stat;
   }


   public void setState(String value)
   {
      this.m_stat = value;
   }


   public String getCountry()
   {
      return m_ctry;
   }


   public void setCountry(String value)
   {
      this.m_ctry = value;
   }


   public int getDayStart()
   {
      return m_daystart;
   }


   public void setDayStart(int value)
   {
      this.m_daystart = value;
   }


   public String getDotNumber()
   {
      return m_dotn;
   }


   public void setDotNumber(String value)
   {
      this.m_dotn = value;
   }
}
