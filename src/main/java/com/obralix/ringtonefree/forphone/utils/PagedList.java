package com.obralix.ringtonefree.forphone.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList that hands out consecutive pages. Each loadNextPage call moves currentPage forward by
 * one.
 */
public class PagedList<E> extends ArrayList<E> {

    private int pageSize = AppUtils.DEFAULT_PAGE_SIZE;
    private int maxPage = -1;
    private int currentPage = 0;

    public PagedList(java.util.List<E> elements) {
        if (elements != null) {
            addAll(elements);
            // Ceiling division: 25 items with a page size of 10 give 3 pages.
            maxPage = size() / getPageSize();
            if (size() % getPageSize() > 0) {
                maxPage = maxPage + 1;
            }
        }
        // With null elements, maxPage stays -1, so hasNextPage is false until getMaxPage computes
        // it.
        AppUtils.logDebug("maxPage: " + maxPage);
    }

    @Override
    public boolean addAll(Collection c) {
        // Rounds up like the constructor, so a last partial page still counts.
        super.addAll(c);
        maxPage = size() / getPageSize();
        if (size() % getPageSize() > 0) {
            maxPage = maxPage + 1;
        }
        return true;
    }

    public int getMaxPage() {
        if (maxPage == -1) {
            maxPage = size() / getPageSize();
            if (size() % getPageSize() > 0) {
                maxPage = maxPage + 1;
            }
        }
        return maxPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * check is exists next page on all list
     *
     * @return true if current page less than max page
     */
    public boolean hasNextPage() {
        return currentPage < maxPage;
    }

    public boolean isPaged() {
        return !(pageSize <= 0);
    }

    /**
     * Get next page data of list
     *
     * @return a copy of the whole list if list is not paged. Return empty list if current page > maxPage
     */
    public java.util.List<E> loadNextPage() {
        if (!isPaged()) {
            // When not paged, every call returns a full copy and currentPage does not move.
            return new ArrayList<E>(this);
        } else {
            // One call is allowed at currentPage == maxPage. With 25 items and size 10, pages give
            // 10, 10, 5, then an empty list (from 30, to clamped to 25).
            if (currentPage <= getMaxPage()) {
                int from = currentPage * pageSize;
                int to = ((currentPage + 1) * pageSize);
                if (to > size()) {
                    to = size();
                }
                AppUtils.logDebug("load Next from: " + from + " to: " + to);
                currentPage = currentPage + 1;
                // to was exclusive up to here and becomes inclusive for the loop.
                to = to - 1;
                java.util.List<E> data = new ArrayList<>();
                for (int i = from; i <= to; i++) {
                    data.add(get(i));
                }
                return data;
            } else {
                return new ArrayList<E>();
            }
        }
    }

    /**
     * No range check; 0 restarts from the first page.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public java.util.List<E> subList(int fromIndex, int toIndex) {
        return super.subList(fromIndex, toIndex);
    }
}
