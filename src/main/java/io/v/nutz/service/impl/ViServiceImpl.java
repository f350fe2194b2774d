/*
 * Generic entity service over NutzDao. It adds thin delegates for links, updates and upserts, and
 * pages results into Pagination in two ways: from a raw Sql read as NutMap rows, or from a Cnd on
 * the entity class. Each Pagination pairs one page of rows with the total count.
 */
package io.v.nutz.service.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.lang.util.NutMap;
import org.nutz.service.NameEntityService;

/**
 * 通用Service实现类
 */
public class ViServiceImpl<T> extends NameEntityService<T> implements ViService<T> {
    public ViServiceImpl(Dao dao) {
        super(dao);
    }

    public <E> E fetchLinks(E obj, String regex) {
        return dao().fetchLinks(obj, regex);
    }

    public int update(T obj) {
        return dao().update(obj);
    }

    public int updateIgnoreNull(T obj) {
        return dao().updateIgnoreNull(obj);
    }

    public <E> E insertOrUpdate(E obj) {
        return dao().insertOrUpdate(obj);
    }

    public List<NutMap> listMap(Sql sql) {
        // The callback decides what execute collects; setting it here replaces any callback
        // already on the Sql.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public int count(Sql sql) {
        sql.setCallback(Sqls.callback.integer());
        dao().execute(sql);
        return sql.getInt();
    }

    public Pagination list(PageForm pageForm, Sql sql) {
        Pager pager = dao().createPager(pageForm.getPageNumber(), pageForm.getPageSize());
        // The total is counted before the pager is attached, so it covers every matching row
        // rather than one page; listMap then reuses the same Sql with the pager.
        long total = Daos.queryCount(dao(), sql);
        sql.setPager(pager);
        return new Pagination(pager.getPageNumber(), pager.getPageSize(), total, listMap(sql));
    }

    public Pagination listPage(Integer pageNumber, int pageSize, Cnd cnd) {
        Pager pager = dao().createPager(pageNumber, pageSize);
        // Pages count from 1, so page 2 of size 10 holds rows 11 to 20; the total comes from a
        // separate count on the same condition.
        List<T> list = dao().query(getEntityClass(), cnd, pager);
        return new Pagination(pager.getPageNumber(), pageSize, dao().count(getEntityClass(), cnd), list);
    }

    public Pagination listPageLinks(Integer pageNumber, int pageSize, Cnd cnd, String regex) {
        Pagination pagination = listPage(pageNumber, pageSize, cnd);
        // Links matching regex are loaded in place into every row of the page list.
        dao().fetchLinks(pagination.getList(), regex);
        return pagination;
    }
}
