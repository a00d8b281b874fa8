/*
 * Reads and saves SentinelRule rows through SentinelRuleDao. The lookup combines the rule type and
 * the bound properties into one JPA specification, then fetches a single-row page sorted by
 * createdDate descending, so it yields the newest matching rule or null.
 */
package cn.calrania.sentinel.jdbc.service;

import cn.calrania.helper.sql.builder.JpaSpecBuilder;
import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;
import cn.calrania.sentinel.jdbc.dao.SentinelRuleDao;
import cn.calrania.sentinel.jdbc.domain.SentinelRule;
import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SentinelRuleService {


    @Autowired
    SentinelRuleDao sentinelRuleDao;



    /**
     * Filters are joined with AND; the rule type and appId always apply, while namespace and
     * profile are added only when they hold non-whitespace text, so a blank value matches rows of
     * any namespace or profile.
     */
    public SentinelRule findTopRuleTypeOrderByCreatedDateDesc(SentinelJdbcProperties properties,SentinelRuleType ruleType){

        JpaSpecBuilder<SentinelRule> specBuilder = JpaSpecBuilder.newInstance();

        Specification<SentinelRule> ruleTypeSpecify = (root, query, cb) ->
                cb.equal(root.get("ruleType"), ruleType);

        specBuilder.and(ruleTypeSpecify);

        Specification<SentinelRule> appIdSpecify = (root, query, cb) ->
                cb.equal(root.get("appId"), properties.getAppId());

        specBuilder.and(appIdSpecify);

        if (StringUtils.hasText(properties.getNamespace())){
            specBuilder.and((root, query, cb) -> cb.equal(root.get("namespace"),
                    properties.getNamespace()));
        }

        if (StringUtils.hasText(properties.getProfile())){
            specBuilder.and((root, query, cb) -> cb.equal(root.get("profile"),
                    properties.getProfile()));
        }

        // Page 0 with size 1, sorted by createdDate descending, returns only the row with the
        // latest createdDate among the matches.
        Page<SentinelRule> page = sentinelRuleDao.findAll(specBuilder.build(), PageRequest.of(0, 1, Sort.Direction.DESC, "createdDate"));

        if (page.hasContent()){
            return page.getContent().get(0);
        }
        // No matching rows gives null, so callers must check before using the result.
        return null;
    }

    /**
     * Callers should use the returned entity, since Spring Data's save may return a different
     * instance than the one passed in.
     */
    public SentinelRule save(SentinelRule rule){
        return sentinelRuleDao.save(rule);
    }
}
