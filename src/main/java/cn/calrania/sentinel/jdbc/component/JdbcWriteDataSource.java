/*
 * Write side registered with Sentinel's WritableDataSourceRegistry. write serializes the rule list
 * to JSON with fastjson and stores it through SentinelRuleService. It uses the same newest-row
 * lookup as JdbcReadDataSource, keyed by rule type and the configured properties.
 */
package cn.calrania.sentinel.jdbc.component;

import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;
import cn.calrania.sentinel.jdbc.domain.SentinelRule;
import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;
import cn.calrania.sentinel.jdbc.service.SentinelRuleService;

import com.alibaba.csp.sentinel.datasource.WritableDataSource;
import com.alibaba.fastjson.JSON;

import java.util.List;

public class JdbcWriteDataSource<T> implements WritableDataSource<List<T>> {

    SentinelJdbcProperties properties;
    SentinelRuleService sentinelRuleService;
    SentinelRuleType ruleType;

    public JdbcWriteDataSource(SentinelJdbcProperties properties, SentinelRuleType ruleType) {
        this.properties = properties;
        this.ruleType = ruleType;
        sentinelRuleService = ApplicationContextHolder.getContext().getBean(SentinelRuleService.class);
    }

    @Override
    public void write(List<T> value) throws Exception {
        SentinelRule rule = sentinelRuleService.findTopRuleTypeOrderByCreatedDateDesc(properties, ruleType);
        String json = JSON.toJSONString(value);
        // With no existing row, a new one is built from the configured app id, namespace and
        // profile. Otherwise only the newest row's value is overwritten, and older rows stay as
        // they are.
        if (rule == null) {
            rule = SentinelRule.builder()
                    .ruleType(ruleType)
                    .appId(properties.getAppId())
                    .namespace(properties.getNamespace())
                    .profile(properties.getProfile())
                    .value(json)
                    .build();
        } else {
            rule.setValue(json);
        }
        sentinelRuleService.save(rule);
    }

    @Override
    public void close() throws Exception {

    }

}
