/*
 * Read side of the rule store for Sentinel. readSource fetches the newest stored rule row of one
 * type for the configured app. The inherited loadConfig then passes that string through the parser
 * to get a rule list. Call loadInitialConfig once, before the property is bound to a rule manager,
 * so the manager starts with the stored rules.
 */
package cn.calrania.sentinel.jdbc.component;

import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;
import cn.calrania.sentinel.jdbc.domain.SentinelRule;
import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;
import cn.calrania.sentinel.jdbc.service.SentinelRuleService;

import com.alibaba.csp.sentinel.datasource.AbstractDataSource;
import com.alibaba.csp.sentinel.datasource.Converter;
import com.alibaba.csp.sentinel.log.RecordLog;

import java.util.List;

public class JdbcReadDataSource<T> extends AbstractDataSource<String, List<T>> {

    SentinelJdbcProperties properties;
    SentinelRuleService sentinelRuleService;
    SentinelRuleType ruleType;

    public JdbcReadDataSource(SentinelJdbcProperties properties, SentinelRuleType ruleType, Converter<String, List<T>> parser) {
        super(parser);
        this.properties = properties;
        this.ruleType = ruleType;
        // If ApplicationContextHolder has no context yet, getContext returns null and construction
        // fails here with a NullPointerException.
        sentinelRuleService = ApplicationContextHolder.getContext().getBean(SentinelRuleService.class);
    }

    @Override
    public String readSource() throws Exception {
        SentinelRule rule = sentinelRuleService.findTopRuleTypeOrderByCreatedDateDesc(properties, ruleType);
        // A missing row returns null, which JsonRuleConverter turns into an empty list.
        return rule == null ? null : rule.getValue();
    }

    @Override
    public void close() throws Exception {

    }

    /**
     * Load the initial config and first update it to property.
     */
    public void loadInitialConfig() {
        try {
            List<T> newValue = this.loadConfig();
            if (newValue == null) {
                RecordLog.warn("WARN: initial config is null, you may have to check your data source");
            }

            this.getProperty().updateValue(newValue);
        } catch (Exception ex) {
            RecordLog.warn("Error when loading initial config", ex);
        }

    }

}
