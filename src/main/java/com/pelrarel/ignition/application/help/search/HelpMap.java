/*
 * Reads Search.xml for the device language and collects two things from its Url tags. A Url with
 * exactly one attribute names a keyword chunk file. A Url with at least two attributes gives a url
 * and title topic when Source and Title are both non-empty. getHelpMap parses lazily and fills the
 * chunk list as a side effect, so getChunkFiles has content only after a parse. The position of a
 * topic in the list is the index that keyword entries refer to.
 */
package com.pelrarel.ignition.application.help.search;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HelpMap {
    private final String CONFIG_XML_FOLDER_NAME = "help/%y/Data/";

    private final String CONFIG_XML_FILE_NAME_GLOBAL = "Search.xml";

    private final static String LOG_TAG = HelpMap.class.getSimpleName();

    private List<Map<String, String>> mHelpTopics;

    private List<String> mChunkFiles;

    /**
     * Both lists start empty, so the first getHelpMap call triggers a parse.
     */
    public HelpMap(){
        mChunkFiles = new ArrayList<String>();
        mHelpTopics = new ArrayList<Map<String, String>>();
    }

    /**
     * Only the chunk list is cleared here; getHelpMap replaces the topic list before calling this.
     */
    public void Parser(){
        mChunkFiles.clear();
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();

            // 小写
            String strLanguage = IgnitionApp.getContext().getResources().getConfiguration().locale.getLanguage();

            String strPath = "";
            if(StringUtils.isEmpty(strLanguage)){
                strPath = "help/en/Data/";
            }else{
                strPath = CONFIG_XML_FOLDER_NAME.replace("%y", strLanguage.toLowerCase());
            }

            StringBuilder sPath = new StringBuilder(strPath).append(CONFIG_XML_FILE_NAME_GLOBAL);

            //将XML中的内容设置为输入流
            xmlPullParser.setInput(
                    IgnitionApp.getContext().getResources().getAssets().open(sPath.toString()),
                    "utf-8");

            for (int eventType = xmlPullParser.getEventType();
                 eventType != xmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()) {
                //判断事件类型
                if (eventType == xmlPullParser.START_TAG) {
                    // Reset for each tag, so a Url with a single attribute never yields a topic.
                    String url = "";
                    String title = "";

                    String node = xmlPullParser.getName();
                    if("Url".equals(node)){
                        int iAttributeCount = xmlPullParser.getAttributeCount() ;

                        // The single value is taken as a chunk name whatever the attribute is
                        // called; an empty value is skipped.
                        if(1 == iAttributeCount){
                            String chunkFile = xmlPullParser.getAttributeValue(0);
                            Logger.get().v(LOG_TAG,"Find Chunk File : " + chunkFile);
                            if(!StringUtils.isEmpty(chunkFile)){
                                mChunkFiles.add(chunkFile);
                            }
                        }else if(2 <= iAttributeCount){
                            // Read by name with no namespace, so attribute order does not matter
                            // for topics.
                            url = xmlPullParser.getAttributeValue(null , "Source");
                            title = xmlPullParser.getAttributeValue(null , "Title");
                        }

                        if(!StringUtils.isEmpty(url) && !StringUtils.isEmpty(title)){
                            Map<String, String> helpTopic = new HashMap<String, String>();
                            helpTopic.put("url", url);
                            helpTopic.put("title", title);
                            // Topic indexes follow the order of qualifying Url tags: the third one
                            // sits at index 2, which an ent topic value of 2 selects.
                            mHelpTopics.add(helpTopic);
                        }
                    }
                }
            }

        } catch (XmlPullParserException e) {
            // On error, both lists keep whatever was collected before the failure.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<Map<String, String>> getHelpMap(){
       // If Search.xml yields no topics, every call parses the file again.
       if(mHelpTopics == null || mHelpTopics.isEmpty()){
           mHelpTopics = new ArrayList<Map<String, String>>();
           Parser();
       }
       return mHelpTopics;
    }

    /**
     * Returns the live list, which the next parse clears and refills.
     */
    public List<String> getChunkFiles(){
        return mChunkFiles;
    }
}
