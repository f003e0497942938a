package com.dorderix.utility;

/**
 * utility used to manipulate arrays
 *
 */
public class ArrayUtils
{

    /**
     * constructor
     */
    public ArrayUtils()
    {
        super();
    }

    /**
     * contains - determines if the searchArray contains the findItem
     *
     * @param searchArray - the array to search
     * @param findItem    - the item to find
     * @return boolean - true if the searchArray contains the findItem
     */
    static public boolean contains(int[] searchArray, int findItem)
    {
        // Linear scan; an empty searchArray always gives false.
        for ( int i : searchArray )
        {
            if ( i == findItem )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * containsAny - determines if the searchArray contains any of the itemsToFind
     *
     * @param searchArray  - the array to search
     * @param itemsToFind - the items to find
     * @return boolean - true if the searchArray contains any of the itemsToFind
     */
    static public boolean containsAny(int[] searchArray, int[] itemsToFind)
    {
        // An empty itemsToFind gives false even when searchArray has items.
        for ( int i : itemsToFind )
        {
            if ( contains(searchArray, i) )
            {
                return true;
            }
        }
        return false;
    }

}
