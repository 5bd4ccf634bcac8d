/*
 * Holds one page of search results together with the page index, the page size and the totals over
 * all pages.
 */
package com.branodor.framework.common.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageResponse<T> {
    private List<T> results;
    private int totalPages;
    private long totalElements;
    private int size;
    private int page;
}
