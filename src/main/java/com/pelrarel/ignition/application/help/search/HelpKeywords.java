/*
 * Builds a search index from the keyword chunk XML assets for the device language, mapping
 * lowercase words to lists of topic entries. setChunkFiles must be called before getAllKeys, which
 * parses every chunk file the first time it finds the map empty. Parser walks start tags in order:
 * a stem tag starts a new group of words, phr tags add more words to it, and ent tags add rank,
 * topic and word triples. After each event, every word of the current group is stored against the
 * current topic list.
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

public class HelpKeywords {
    /**
     * Holds the first three attributes of an ent tag in order; HelpSearch uses mTopic as an index
     * into the HelpMap topic list.
     */
    public class OneKeyTopic{
        public int mRank;
        public int mTopic;
        public int mWord;
        public OneKeyTopic(int rank, int topic, int word){
            mRank = rank;
            mTopic = topic;
            mWord = word;
        }
    }

    /**
     * %y becomes the lowercase language code, so "de" gives help/de/Data/.
     */
    private final String CONFIG_XML_FOLDER_NAME = "help/%y/Data/";

    private final String LOG_TAG = HelpKeywords.class.getSimpleName();

    /**
     * Words of one group share a single list object, so an entry added later appears under all of
     * them.
     */
    private Map<String, List<OneKeyTopic>> mKeyWords = new HashMap<String, List<OneKeyTopic>>();

    private List<String> mChunkFiles;

    /**
     * mChunkFiles must already be set, since size() is called on it; an empty list parses nothing.
     */
    private void ParserAllChunkFiles(){
       if(mChunkFiles.size() == 0){
           return;
       }

       for(int i = 0 ; i < mChunkFiles.size() ; i ++){
           Parser(mChunkFiles.get(i));
       }
    }

    /**
     * Adds to mKeyWords without clearing it, so a word met again in a later file replaces the
     * earlier topic list.
     */
    public void Parser(String chunkFile){
        Logger.get().v(LOG_TAG,"Parser ChunkFile : " + chunkFile);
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

            // The chunk name is appended as given, so "a.xml" with language "en" opens
            // help/en/Data/a.xml.
            StringBuilder sPath = new StringBuilder(strPath).append(chunkFile);

            //将XML中的内容设置为输入流
            xmlPullParser.setInput(
                    IgnitionApp.getContext().getResources().getAssets().open(sPath.toString()),
                    "utf-8");

            //开始循环
            String preNodeName = "";
            // True once a fresh topic list has been started for the current group; each stem
            // resets it.
            Boolean bUseTopics = false;
            List<String> stems = new ArrayList<String>();
            List<OneKeyTopic> oKeyTopics = new ArrayList<HelpKeywords.OneKeyTopic>();

            for (int eventType = xmlPullParser.getEventType();
                 eventType != xmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()) {
                //判断事件类型
                if (eventType == xmlPullParser.START_TAG) {
                    String node = xmlPullParser.getName();

                    if("ent".equals(node)){
                        // A new list is started only when an ent directly follows a phr. For stem
                        // "drive", phr "driving", ent 1 4 2, both words end up mapped to a new
                        // list holding rank 1, topic 4, word 2.
                        if("phr".equals(preNodeName) && bUseTopics == false){
                            oKeyTopics = new ArrayList<HelpKeywords.OneKeyTopic>();
                            bUseTopics = true;
                        }

                        // Tags with fewer than three attributes add nothing; a value that is not a
                        // number throws NumberFormatException, which neither catch below handles.
                        if (3 <= xmlPullParser.getAttributeCount()) {
                            oKeyTopics.add(
                                    new OneKeyTopic(
                                            Integer.parseInt(xmlPullParser.getAttributeValue(0)),
                                            Integer.parseInt(xmlPullParser.getAttributeValue(1)),
                                            Integer.parseInt(xmlPullParser.getAttributeValue(2))));
                        }
                    }


                    if("stem".equals(node)){
                        if("ent".equals(preNodeName) && stems.size() > 0
                                && oKeyTopics != null && !oKeyTopics.isEmpty()){

                            for(int i = 0 ; i < stems.size() ; i ++){
                                mKeyWords.put(stems.get(i), oKeyTopics);
                            }
                        }
                        // Clearing the word list leaves keys already stored intact, because the
                        // map holds the topic list, not this word list.
                        stems.clear();
                        bUseTopics = false;

                        if(1 <= xmlPullParser.getAttributeCount()){
                            // Lowercased so that the lowercased keys HelpSearch looks up can
                            // match.
                            stems.add(xmlPullParser.getAttributeValue(0).toLowerCase());
                        }
                    }

                    if("phr".equals(node)){
                        if(1 <= xmlPullParser.getAttributeCount()){
                            String phr;
                            phr = xmlPullParser.getAttributeValue(0).toLowerCase();
                            // Repeated phrases within a group are added only once.
                            if(!stems.contains(phr)){
                                stems.add(phr);
                            }
                        }
                    }
                    preNodeName = node;
                }

                // Runs after every event, not only start tags. Because each put stores the live
                // list, ent entries added later also show under words stored earlier.
                if(stems.size() > 0 && oKeyTopics != null && !oKeyTopics.isEmpty()){
                    for(int i = 0 ; i < stems.size() ; i ++){
                        mKeyWords.put(stems.get(i), oKeyTopics);
                    }
                }
            }

        } catch (XmlPullParserException e) {
            // A parse error or a missing asset ends this file early, and keys stored before the
            // failure stay in the map.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public  Map<String, List<OneKeyTopic>>  getAllKeys(){
        // A non-empty map is cached, so chunk files set later are not parsed until the map is
        // empty again.
        if(mKeyWords == null || mKeyWords.isEmpty()){
            mKeyWords = new HashMap<String, List<OneKeyTopic>>();
            ParserAllChunkFiles();
        }

        return mKeyWords;
    }

    public void setChunkFiles(List<String> chunkFiles){
        mChunkFiles = chunkFiles;
    }
}
