/*
 * Looks up each space-separated word of the search text in the help keyword index and returns the
 * matching help topics, each once, in order of first match. Run loads the topic list first,
 * because that parse is what fills the chunk file list HelpKeywords needs.
 */
package com.pelrarel.ignition.application.help.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpSearch {
    private String mKeyWord;

    private HelpMap mHelpMap;

    private HelpKeywords mHelpKeywords;

    private List<String> mChunkFiles;

    private List<Map<String,String>> mResults;

    public HelpSearch(String key){
        mKeyWord = key;

        mHelpMap = new HelpMap();
        mHelpKeywords = new HelpKeywords();
        mResults = new ArrayList<Map<String,String>>();
    }

    public List<Map<String,String>> Run(){
        // The same list object is cleared and returned on every Run, so an earlier result changes
        // when Run is called again.
        mResults.clear();

        // Splits on single spaces only; two spaces in a row yield an empty word, which is trimmed
        // and looked up as "".
        String[] keys = mKeyWord.split(" ");
        List<Map<String, String>> oHelpTopics = mHelpMap.getHelpMap();
        // Must follow getHelpMap, since the chunk list is filled only by that parse.
        mChunkFiles = mHelpMap.getChunkFiles();

        mHelpKeywords.setChunkFiles(mChunkFiles);

        for(int j = 0 ; j < keys.length ; j ++){
            if(mHelpKeywords.getAllKeys().containsKey(keys[j].toLowerCase().trim())){
                List<HelpKeywords.OneKeyTopic> oOneKeyTopics = mHelpKeywords.getAllKeys().get(keys[j].toLowerCase().trim());

                for(int k = 0 ; k < oOneKeyTopics.size() ; k ++){
                    HelpKeywords.OneKeyTopic oOneKeyTopic = oOneKeyTopics.get(k);
                    Map<String, String> mapHelpMap;

                    // Topic indexes beyond the list are skipped: with three topics, an entry with
                    // topic 5 adds nothing.
                    if(oHelpTopics.size() > oOneKeyTopic.mTopic){
                        mapHelpMap = oHelpTopics.get(oOneKeyTopic.mTopic);
                        // contains compares maps by their contents, so a topic reached through
                        // several words or entries is added once.
                        if(!mResults.contains(mapHelpMap)){
                            mResults.add(mapHelpMap);
                        }
                    }
                }
            }
        }

        return mResults;
    }

    public void setKeyword(String key){
        mKeyWord = key;
    }
}
