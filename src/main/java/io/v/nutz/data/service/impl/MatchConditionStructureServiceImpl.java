/*
 * Stores a structure by upserting its row, then swapping its stored conditions for the ones it
 * carries.
 */
package io.v.nutz.data.service.impl;

import io.v.nutz.data.model.MatchCondition;
import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.data.service.MatchConditionStructureService;
import io.v.nutz.service.impl.ViServiceImpl;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 条件组合服务实现类
 */
@IocBean(args = {"refer:dao"})
public class MatchConditionStructureServiceImpl extends ViServiceImpl<MatchConditionStructure> implements MatchConditionStructureService {
    public MatchConditionStructureServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public MatchConditionStructure save(MatchConditionStructure structure) {
        insertOrUpdate(structure);
        // 条件整体替换
        dao().clear(MatchCondition.class, Cnd.where("structureId", "=", structure.getId()));
        // The condition list must not be null; each condition gets the id the upsert produced,
        // since a new structure has its UUID only after that call.
        structure.getConditions().forEach(c -> c.setStructureId(structure.getId()));
        // An empty list leaves the structure with no conditions.
        dao().insert(structure.getConditions());
        return structure;
    }
}
