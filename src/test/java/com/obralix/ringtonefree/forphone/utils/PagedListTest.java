/*
 * Checks how PagedList pages a list of consecutive integers. Full pages of
 * AppUtils.DEFAULT_PAGE_SIZE come out in order, then a shorter last page, then empty pages. Items
 * added after paging has run out are expected to give one more page.
 */
package com.obralix.ringtonefree.forphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagedListTest {

    /**
     * Builds from, from+1, …, from+count-1, so numbers(5, 3) gives [5, 6, 7] and an expected page
     * can be written as a range.
     */
    private static List<Integer> numbers(int from, int count) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(from + i);
        return list;
    }

    @Test
    public void handsOutPagesInOrderThenAnEmptyOne() {
        int size = AppUtils.DEFAULT_PAGE_SIZE;
        PagedList<Integer> paged = new PagedList<>(numbers(0, size + 5));
        assertEquals(numbers(0, size), paged.loadNextPage());
        assertTrue(paged.hasNextPage());
        assertEquals(numbers(size, 5), paged.loadNextPage());
        assertFalse(paged.hasNextPage());
        assertTrue(paged.loadNextPage().isEmpty());
    }

    @Test
    public void addingItemsLaterCountsTheLastPartialPage() {
        int size = AppUtils.DEFAULT_PAGE_SIZE;
        PagedList<Integer> paged = new PagedList<>(numbers(0, size));
        paged.loadNextPage();
        // All size items were already paged out, so these three form a short page that the test
        // expects to come next.
        paged.addAll(numbers(size, 3));
        assertTrue(paged.hasNextPage());
        assertEquals(numbers(size, 3), paged.loadNextPage());
    }
}
