/*
 * Connects the JDBC rule store to Sentinel once Spring has constructed this bean. For each of four
 * rule types, it builds a reader with a JSON converter, loads the stored rules, and binds the
 * reader's property to the matching rule manager. It then registers one writer per type, so rules
 * changed through Sentinel are saved back. Every data source pulls SentinelRuleService from
 * ApplicationContextHolder, so the holder must already have the context when init runs.
 */
package cn.calrania.sentinel.jdbc.component;

import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;
import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;

import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRule;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRuleManager;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.system.SystemRule;
import com.alibaba.csp.sentinel.slots.system.SystemRuleManager;
import com.alibaba.csp.sentinel.transport.util.WritableDataSourceRegistry;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import javax.annotation.PostConstruct;

public class RuleDataSourceRegister {

    private SentinelJdbcProperties properties;

    public RuleDataSourceRegister(SentinelJdbcProperties properties) {
        this.properties = properties;
    }

    @PostConstruct
    public void init() {
        registerJdbcRuleDataSource();
    }

    public void registerJdbcRuleDataSource() {
        JdbcReadDataSource<FlowRule> flowRuleDataSource = new JdbcReadDataSource(properties, SentinelRuleType.FLOW,
                new JsonRuleConverter<FlowRule>(new TypeReference<List<FlowRule>>() {
        }));
        // Loading first means the property already holds the stored flow rules when the manager is
        // bound to it.
        flowRuleDataSource.loadInitialConfig();
        FlowRuleManager.register2Property(flowRuleDataSource.getProperty());

        JdbcReadDataSource<DegradeRule> degradeRuleDataSource = new JdbcReadDataSource(properties, SentinelRuleType.DEGRADE,
                new JsonRuleConverter<DegradeRule>(new TypeReference<List<MinutesDegradeRule>>() {
        }));
        degradeRuleDataSource.loadInitialConfig();
        DegradeRuleManager.register2Property(degradeRuleDataSource.getProperty());

        JdbcReadDataSource<SystemRule> systemRuleDataSource = new JdbcReadDataSource(properties, SentinelRuleType.SYSTEM,
                new JsonRuleConverter<SystemRule>(new TypeReference<List<SystemRule>>() {
        }));
        systemRuleDataSource.loadInitialConfig();
        SystemRuleManager.register2Property(systemRuleDataSource.getProperty());

        JdbcReadDataSource<AuthorityRule> authorityRuleDataSource = new JdbcReadDataSource(properties, SentinelRuleType.AUTHORITY,
                new JsonRuleConverter<AuthorityRule>(new TypeReference<List<AuthorityRule>>() {
        }));
        authorityRuleDataSource.loadInitialConfig();
        AuthorityRuleManager.register2Property(authorityRuleDataSource.getProperty());

        // Each writer is paired by rule type with a reader above; Sentinel's transport handlers
        // call the writer when rules are modified remotely.
        WritableDataSourceRegistry.registerFlowDataSource(new JdbcWriteDataSource(properties, SentinelRuleType.FLOW));
        WritableDataSourceRegistry.registerDegradeDataSource(new JdbcWriteDataSource(properties, SentinelRuleType.DEGRADE));
        WritableDataSourceRegistry.registerSystemDataSource(new JdbcWriteDataSource(properties, SentinelRuleType.SYSTEM));
        WritableDataSourceRegistry.registerAuthorityDataSource(new JdbcWriteDataSource(properties, SentinelRuleType.AUTHORITY));

    }
}
