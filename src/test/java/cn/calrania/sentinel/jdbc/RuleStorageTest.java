/*
 * Runs integration tests of rule storage against the test app's database. Rows are saved through
 * the DAO, and the register then reloads them into Sentinel's static rule managers. The service's
 * newest-row lookup is checked, and so is the flow data source that the library puts in
 * WritableDataSourceRegistry. The rows are cleared before each test, but the static managers are
 * not, so each test resets them by reloading.
 */
package cn.calrania.sentinel.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.calrania.sentinel.jdbc.component.MinutesDegradeRule;
import cn.calrania.sentinel.jdbc.component.RuleDataSourceRegister;
import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;
import cn.calrania.sentinel.jdbc.dao.SentinelRuleDao;
import cn.calrania.sentinel.jdbc.domain.SentinelRule;
import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;
import cn.calrania.sentinel.jdbc.service.SentinelRuleService;

import com.alibaba.csp.sentinel.datasource.WritableDataSource;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRuleManager;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.system.SystemRuleManager;
import com.alibaba.csp.sentinel.transport.util.WritableDataSourceRegistry;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import testapp.TestApplication;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class RuleStorageTest {

    @Autowired
    SentinelRuleDao dao;

    @Autowired
    SentinelRuleService service;

    @Autowired
    RuleDataSourceRegister register;

    /**
     * Deleting every row makes dao.count() and findAll().get(0) see only the rows of the running
     * test.
     */
    @Before
    public void clear() {
        dao.deleteAll();
    }

    /**
     * Each stored row uses namespace "test-ns", so only the app id and the profile vary between
     * rows.
     */
    private SentinelRule store(SentinelRuleType type, String appId, String profile, String value) {
        return dao.save(SentinelRule.builder().ruleType(type).appId(appId).namespace("test-ns").profile(profile)
                .value(value).build());
    }

    /**
     * Builds its own properties rather than using the injected bean, so namespace and profile can
     * be null or empty. The lookup is always for FLOW rows of "test-app".
     */
    private SentinelRule find(String namespace, String profile) {
        SentinelJdbcProperties properties = new SentinelJdbcProperties();
        properties.setAppId("test-app");
        properties.setNamespace(namespace);
        properties.setProfile(profile);
        return service.findTopRuleTypeOrderByCreatedDateDesc(properties, SentinelRuleType.FLOW);
    }

    @Test
    public void storedRowsOfEachTypeReachTheRuleManagers() {
        store(SentinelRuleType.FLOW, "test-app", "test", "[{\"resource\":\"stored-flow\",\"count\":1}]");
        store(SentinelRuleType.DEGRADE, "test-app", "test", "[{\"resource\":\"stored-degrade\",\"count\":10,\"timeWindow\":1}]");
        store(SentinelRuleType.SYSTEM, "test-app", "test", "[{\"qps\":100}]");
        store(SentinelRuleType.AUTHORITY, "test-app", "test", "[{\"resource\":\"stored-authority\",\"limitApp\":\"a\"}]");
        // Rereads the stored rows and loads each type into its rule manager.
        register.registerJdbcRuleDataSource();

        assertEquals("stored-flow", FlowRuleManager.getRules().get(0).getResource());
        assertEquals("stored-degrade", DegradeRuleManager.getRules().get(0).getResource());
        // Stored degrade rows are parsed as MinutesDegradeRule, the same type the setRules handler
        // produces.
        assertTrue(DegradeRuleManager.getRules().get(0) instanceof MinutesDegradeRule);
        // The system row's qps of 100 comes back through SystemRuleManager.getQps, compared with a
        // delta of 0.
        assertEquals(100, SystemRuleManager.getQps(), 0);
        assertEquals("stored-authority", AuthorityRuleManager.getRules().get(0).getResource());

        dao.deleteAll();
        // With no rows, a reload empties every manager instead of keeping the rules loaded before.
        register.registerJdbcRuleDataSource();

        assertTrue(FlowRuleManager.getRules().isEmpty());
        assertTrue(DegradeRuleManager.getRules().isEmpty());
        assertTrue(SystemRuleManager.getRules().isEmpty());
        assertTrue(AuthorityRuleManager.getRules().isEmpty());
    }

    @Test
    public void newestRowOfTheAppWinsAndSetNamespaceOrProfileFilters() {
        SentinelRule newest = store(SentinelRuleType.FLOW, "test-app", "dev", "dev");
        store(SentinelRuleType.FLOW, "test-app", "prod", "prod");
        // This row is made newer than any other, but its app id differs, so no lookup for
        // "test-app" may return it.
        SentinelRule otherApp = store(SentinelRuleType.FLOW, "other-app", "dev", "other-app");
        // The first row inserted is made the newest, so the order of ids cannot decide.
        newest.setCreatedDate(new Date(System.currentTimeMillis() + 60_000));
        dao.save(newest);
        otherApp.setCreatedDate(new Date(System.currentTimeMillis() + 120_000));
        dao.save(otherApp);

        // A null namespace and an empty profile both count as unset. The newest "test-app" row,
        // "dev", therefore wins across profiles.
        assertEquals("dev", find(null, "").getValue());
        // With both set, the "prod" row is returned even though the "dev" row is newer.
        assertEquals("prod", find("test-ns", "prod").getValue());
        // No row has namespace "other-ns", so the lookup gives null.
        assertNull(find("other-ns", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void writeSourceInsertsARowThenOverwritesTheNewest() throws Exception {
        // The registry hands back the data source the library registered, so each write here goes
        // to the database.
        WritableDataSource<List<FlowRule>> source = WritableDataSourceRegistry.getFlowDataSource();

        // The table is empty, so the first write inserts a row keyed by the app id, namespace and
        // profile the test app is configured with.
        source.write(Collections.singletonList(new FlowRule("first")));
        SentinelRule row = dao.findAll().get(0);
        assertEquals("test-app", row.getAppId());
        assertEquals("test-ns", row.getNamespace());
        assertEquals("test", row.getProfile());
        assertEquals(SentinelRuleType.FLOW, row.getRuleType());

        // A second write updates the newest matching row instead of adding one: the count stays 1
        // and the value holds the new JSON.
        source.write(Collections.singletonList(new FlowRule("second")));
        assertEquals(1, dao.count());
        assertTrue(dao.findAll().get(0).getValue().contains("\"second\""));
    }

}
