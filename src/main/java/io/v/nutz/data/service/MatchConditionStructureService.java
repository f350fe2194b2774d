/*
 * Condition structure service whose save stores a structure together with its full condition list.
 */
package io.v.nutz.data.service;

import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.service.ViService;

/**
 * 条件组合Service类
 */
public interface MatchConditionStructureService extends ViService<MatchConditionStructure> {
    MatchConditionStructure save(MatchConditionStructure structure);
}
