/*
 * Page request: a nullable page number and a primitive page size, both passed to Dao.createPager.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 分页参数
 */
@Data
public class PageForm {
    private Integer pageNumber;
    private int pageSize;
}
