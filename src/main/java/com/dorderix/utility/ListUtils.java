package com.dorderix.utility;

import com.dorderix.utility.contract.func.IFunction1;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ListUtils {
    /**
     * Equal items go after existing equal ones, so insertion order is kept among ties. Each insert
     * scans from the end, so the list must already be sorted by the same comparator.
     */
    public static<T>  void insertSorted(List<T> list, Comparator<T> comparator, T newItem)
    {
        int i = list.size() - 1;

        // Slide back until item is found less than or equal to inserted item
        for (; i >= 0; i--) {
            T existingItem = list.get(i);

            if (comparator.compare(existingItem, newItem) <= 0) {
                // Move forward by one index to insert into proper position
                i++;

                break;
            }
        }

        // No smaller item found, insert at the front
        if (i < 0) {
            i = 0;
        }

        // Insert item into list at computed position
        list.add(i, newItem);
    }

    public static<T extends Comparable<T>> void insertSorted(List<T> list, T newItem)
    {
        int i = list.size() - 1;

        // Slide back until item is found less than inserted item
        for (; i >= 0; i--) {
            T existingItem = list.get(i);

            // Here equal items go before existing equal ones, unlike the comparator overload,
            // because the test is strictly greater than.
            if (newItem.compareTo(existingItem) > 0) {
                // Move forward by one index to insert into proper position
                i++;

                break;
            }
        }

        // No smaller item found, insert at the front
        if (i < 0) {
            i = 0;
        }

        // Insert item into list at computed position
        list.add(i, newItem);
    }

    /**
     * A null result from the predicate throws NullPointerException when unboxed.
     */
    public static <R1> List<R1> filter(List<R1> list, IFunction1<R1, Boolean> predicate)
    {
        List<R1> filteredList = new ArrayList<>();

        for (R1 iterationVar : list) {
            if (predicate.call(iterationVar)) {
                filteredList.add(iterationVar);
            }
        }

        return filteredList;
    }

    public static <R1, R2> List<R2> map(List<R1> list, IFunction1<R1, R2> function)
    {
        List<R2> mappedList = new ArrayList<>();

        for (R1 iterationVar : list) {
            R2 mappedValue = function.call(iterationVar);
            mappedList.add(mappedValue);
        }

        return mappedList;
    }
}
