/*
 * Spring Data repository for SentinelRule rows keyed by Long ids, with JpaSpecificationExecutor
 * adding the paged specification queries the service runs.
 */
package cn.calrania.sentinel.jdbc.dao;

import cn.calrania.sentinel.jdbc.domain.SentinelRule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface SentinelRuleDao extends JpaRepository<SentinelRule,Long>,JpaSpecificationExecutor<SentinelRule> {
}
