/*
 * Loads trip activity definitions from the app asset xml/trip_activity_definition.xml into a
 * static list and answers lookups against it. The first getInstance call creates the single
 * instance and then parses; the constructor only allocates the list, so parsing must come after
 * it. Parsing walks activities, then activity, then cargo_option, then fields, then field,
 * building one TripActivityXml per activity that holds its header and its cargo options, each with
 * its own field list. getFieldsForActivity turns the fields matching an activity type and a cargo
 * option type into FieldTypeValue pairs, and getActivityTypes lists the activity labels in file
 * order. A parse error is logged, and the list keeps any activities added before the error.
 */
package com.pelrarel.ignition.application.trip.utils;

import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The trip activity definition xml file parser
 */
public class TripActivityXmlParser
{
   /**
    * Set on the first getInstance call, and later calls reuse it without parsing again, even when
    * the first parse failed.
    */
   private static TripActivityXmlParser mTripActivityXmlParser = null;
   /**
    * Static so the static parse methods can fill it. It stays null until the constructor runs.
    */
   private static List<TripActivityXml> mActivities;

   /**
    * The instance is created before parse because parse adds to mActivities, which the constructor
    * allocates. With the order reversed, parse would hit a NullPointerException, which is caught
    * and logged, and would leave no activities.
    */
   public static TripActivityXmlParser getInstance()
   {
      if (mTripActivityXmlParser == null)
      {
         mTripActivityXmlParser = new TripActivityXmlParser();
         parse();
      }
      return mTripActivityXmlParser;
   }

   private TripActivityXmlParser()
   {
      if (mActivities == null)
      {
         mActivities = new ArrayList<TripActivityXml>();
      }
   }

   /**
    * Collects fields across every activity with the given type and, within it, every cargo option
    * with the given type, so duplicate entries in the file yield repeated fields in file order,
    * and no match yields an empty list. For example, activityType 3 and cargoOptionType 1 return
    * one FieldTypeValue(field type, defaultValue) per field under <activity type="3"><cargo_option
    * type="1">.
    */
   public List<IFieldTypeValue> getFieldsForActivity(byte activityType, byte cargoOptionType)
   {
      List<IFieldTypeValue> fieldList = new ArrayList<IFieldTypeValue>();
      for (int i = 0; i < mActivities.size(); i++)
      {
         TripActivityXml activity = mActivities.get(i);
         // The header's Byte type is unboxed for the comparison. It cannot be null here because
         // parseActivityXML stores only activities that have a header.
         if (activity.getHeader().getType() == activityType)
         {
            for (int j = 0; j < activity.getCargoOptions().size(); j++)
            {
               TripActivityCargoOption cargoOption = activity.getCargoOptions().get(j);
               if (cargoOption.getCargoOptionType() == cargoOptionType)
               {
                  for (int k = 0; k < cargoOption.getFields().size(); k++)
                  {
                     TripActivityFieldXml field = cargoOption.getFields().get(k);
                     IFieldTypeValue fieldTypeValue = new FieldTypeValue(field.getType(), field.getDefaultValue());
                     fieldList.add(fieldTypeValue);
                  }
               }
            }
         }
      }
      return fieldList;
   }

   public List<String> getActivityTypes()
   {
      List<String> typeLabelList = new ArrayList<String>();
      for (int i = 0; i < mActivities.size(); i++)
      {
         // One label per stored activity in file order, so the index of a label matches the index
         // of its activity in mActivities.
         typeLabelList.add(mActivities.get(i).getHeader().getLabel());
      }
      return typeLabelList;
   }

   /***    XMLPARSER     **/
   private static void parse()
   {
      try
      {
         // Any failure to open or parse the asset is caught below and only logged, so callers then
         // see an empty or partial list rather than an exception.
         InputStream activity = IgnitionApp.getContext().getResources().getAssets().open("xml/trip_activity_definition.xml");
         parseActivityXML(activity);
      }
      catch (Exception e)
      {
         SysLog.error(SysLog.SL_MODULE_TRIP, "TripActivityXmlParser", "Parse trip_activity_definition_1.xml error!", e);
         e.printStackTrace();
      }
   }

   private static void parseActivityXML(InputStream source) throws Exception
   {

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(source);

      Element docElement = doc.getDocumentElement();
      // Only the first <activities> element found anywhere under the root is read. item(0) is null
      // when there is none, and the next line then throws a NullPointerException, which parse
      // catches.
      NodeList tripActivitiesNodeList = docElement.getElementsByTagName("activities");
      Node activitiesNode = tripActivitiesNodeList.item(0);
      NodeList activityNodeList = activitiesNode.getChildNodes();

      // Child nodes include whitespace text and comments, which the name check skips.
      for (int i = 0; i < activityNodeList.getLength(); i++)
      {
         Node activityNode = activityNodeList.item(i);
         if (activityNode.getNodeName().equals("activity"))
         {
            // Load activity header info
            NamedNodeMap headerAttributes = activityNode.getAttributes();
            TripActivityHeaderXml header = null;
            if (headerAttributes != null)
            {
               // The type, name, label and category attributes are all required, because
               // getNamedItem returns null for a missing attribute and the chained call then
               // throws. type must parse as a byte, so "12" is accepted but "200" throws
               // NumberFormatException.
               Byte type = Byte.valueOf(headerAttributes.getNamedItem("type").getNodeValue());
               String name = headerAttributes.getNamedItem("name").getNodeValue();
               String label = headerAttributes.getNamedItem("label").getNodeValue();
               String category = headerAttributes.getNamedItem("category").getNodeValue();
               header = new TripActivityHeaderXml(type, name, label, category);
            }
            // Load activity cargo options
            NodeList cargoOptionNodeList = activityNode.getChildNodes();
            List<TripActivityCargoOption> cargoOptionList = new ArrayList<TripActivityCargoOption>();
            for (int j = 0; j < cargoOptionNodeList.getLength(); j++)
            {
               Node cargoOptionNode = cargoOptionNodeList.item(j);
               if (cargoOptionNode.getNodeName().equals("cargo_option"))
               {
                  NamedNodeMap cargoOptionAttributes = cargoOptionNode.getAttributes();
                  // A cargo_option without a type attribute throws on the null getNamedItem
                  // result, and a type outside the byte range throws NumberFormatException. Either
                  // error aborts the rest of the parse.
                  byte optionType = 0;
                  if (cargoOptionAttributes != null)
                  {
                     optionType = Byte.valueOf(cargoOptionAttributes.getNamedItem("type").getNodeValue());
                  }
                  List<TripActivityFieldXml> fieldList = getFieldListWithCargoOptionNote(cargoOptionNode);
                  TripActivityCargoOption cargoOption = new TripActivityCargoOption(optionType, fieldList);
                  cargoOptionList.add(cargoOption);
               }
            }
            // The cargo options are built before this check, so an activity that has no attribute
            // map is dropped along with them.
            if (header != null)
            {
               TripActivityXml activity = new TripActivityXml(header, cargoOptionList);
               mActivities.add(activity);
            }
         }
      }
   }

   /**
    * Get field info
    */
   private static List<TripActivityFieldXml> getFieldListWithCargoOptionNote(Node cargoOptionNode)
   {
      // Only the first direct <fields> child of the cargo option is read, and any later ones are
      // ignored. When there is none, the option gets an empty field list rather than null.
      NodeList optionNodeList = cargoOptionNode.getChildNodes();
      Node fieldsNode = null;
      for (int i = 0; i < optionNodeList.getLength(); i++)
      {
         if (optionNodeList.item(i).getNodeName().equals("fields"))
         {
            fieldsNode = optionNodeList.item(i);
            break;
         }
      }

      List<TripActivityFieldXml> fieldList = new ArrayList<TripActivityFieldXml>();
      if (fieldsNode != null)
      {
         NodeList fieldNodeList = fieldsNode.getChildNodes();
         for (int j = 0; j < fieldNodeList.getLength(); j++)
         {
            Node fieldNode = fieldNodeList.item(j);
            if (fieldNode.getNodeName().equals("field"))
            {
               NamedNodeMap fieldAttributes = fieldNode.getAttributes();
               if (fieldAttributes != null)
               {
                  // All five attributes are required, including defaultValue, which becomes the
                  // value paired with the field type in getFieldsForActivity.
                  Byte type = Byte.valueOf(fieldAttributes.getNamedItem("type").getNodeValue());
                  String name = fieldAttributes.getNamedItem("name").getNodeValue();
                  String label = fieldAttributes.getNamedItem("label").getNodeValue();
                  String dataType = fieldAttributes.getNamedItem("dataType").getNodeValue();
                  String defaultValue = fieldAttributes.getNamedItem("defaultValue").getNodeValue();
                  TripActivityFieldXml field = new TripActivityFieldXml(type, name, label, dataType, defaultValue);
                  fieldList.add(field);
               }
            }
         }
      }
      return fieldList;
   }

   /**
    * Holds an activity element's four attributes, set only in the constructor.
    * getFieldsForActivity matches on type, and getActivityTypes returns label.
    */
   public static class TripActivityHeaderXml
   {
      private Byte mType;
      private String mName;
      private String mLabel;
      private String mCategory;

      public TripActivityHeaderXml(Byte type, String name, String label, String category)
      {
         mType = type;
         mName = name;
         mLabel = label;
         mCategory = category;
      }

      public Byte getType()
      {
         return mType;
      }

      public String getName()
      {
         return mName;
      }

      public String getLabel()
      {
         return mLabel;
      }

      public String getCategory()
      {
         return mCategory;
      }
   }

   /**
    * Holds one field element's attributes, set only in the constructor. Of these,
    * getFieldsForActivity reads only type and defaultValue.
    */
   public static class TripActivityFieldXml
   {
      private Byte mType;
      private String mName;
      private String mLabel;
      private String mDataType;
      private String mDefaultValue;

      public TripActivityFieldXml(Byte type, String name, String label, String dataType, String defaultValue)
      {
         mType = type;
         mName = name;
         mLabel = label;
         mDataType = dataType;
         mDefaultValue = defaultValue;
      }

      public Byte getType()
      {
         return mType;
      }

      public String getName()
      {
         return mName;
      }

      public String getLabel()
      {
         return mLabel;
      }

      public String getDataType()
      {
         return mDataType;
      }

      public String getDefaultValue()
      {
         return mDefaultValue;
      }
   }

   /**
    * Pairs a cargo option type with its fields. The list is stored as passed and is never null
    * when built by the parser.
    */
   public static class TripActivityCargoOption
   {
      private byte mCargoOptionType;
      private List<TripActivityFieldXml> mFields;

      public TripActivityCargoOption(byte cargoOptionType, List<TripActivityFieldXml> field)
      {
         mCargoOptionType = cargoOptionType;
         mFields = field;
      }

      public List<TripActivityFieldXml> getFields()
      {
         return mFields;
      }

      public byte getCargoOptionType()
      {
         return mCargoOptionType;
      }
   }

   /**
    * One parsed activity. Its cargo options keep the order they have in the XML, which sets the
    * order of the fields returned by getFieldsForActivity.
    */
   public static class TripActivityXml
   {
      private TripActivityHeaderXml mHeader;
      private List<TripActivityCargoOption> mCargoOptions;

      public TripActivityXml(TripActivityHeaderXml header, List<TripActivityCargoOption> cargoOptions)
      {
         mHeader = header;
         mCargoOptions = cargoOptions;
      }

      public TripActivityHeaderXml getHeader()
      {
         return mHeader;
      }

      public List<TripActivityCargoOption> getCargoOptions()
      {
         return mCargoOptions;
      }
   }
}
