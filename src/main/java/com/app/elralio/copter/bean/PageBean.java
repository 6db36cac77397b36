package com.app.elralio.copter.bean;

/**
 * Paging of a query: page numbers start at 1.
 */
public class PageBean {
    private int pageSize;
    private int currentPage;
    private int totalRows;

    public PageBean(int pageSize, int pageNum, int totalRows) {
        this.pageSize = pageSize;
        this.currentPage = pageNum;
        this.totalRows = totalRows;
    }

    public int getTotalPages() {
        // Rounds up: 25 rows at 10 per page give (25 + 9) / 10 = 3 pages. A page size of 0 or less
        // gives 0.
        return pageSize <= 0 ? 0 : (totalRows + pageSize - 1) / pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalRows() {
        return totalRows;
    }

    /**
     * Offset of the first row of the current page: 0 for page 1.
     */
    public int getStartNum() {
        // Page 3 at 10 per page starts at 20. Page 0 or a negative page counts as page 1.
        return Math.max(currentPage - 1, 0) * pageSize;
    }
}
