/*
 * Stand-in for the host web framework's pager, which no package registry serves: one page of rows
 * with its page number, page size and total count, as ViServiceImpl fills it.
 */
package cn.wizzer.framework.page;

import java.util.List;

public class Pagination {
    private final int pageNo;
    private final int pageSize;
    private final long totalCount;
    private List<?> list;

    public Pagination(int pageNo, int pageSize, long totalCount, List<?> list) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        this.list = list;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotalCount() {
        return totalCount;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList() {
        return (List<T>) list;
    }

    public <T> List<T> getList(Class<T> type) {
        return getList();
    }

    public void setList(List<?> list) {
        this.list = list;
    }
}
