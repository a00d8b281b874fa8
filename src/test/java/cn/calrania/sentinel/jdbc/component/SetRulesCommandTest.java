/*
 * Drives the "setRules" handler straight from SimpleHttpCommandCenter, without HTTP, and checks
 * what reaches the rule managers and the stored rows. It then makes real Sentinel entries on
 * resources with degrade rules to watch when calls are blocked. Rules live in static managers
 * shared by all tests, so each case uses its own resource names.
 */
package cn.calrania.sentinel.jdbc.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;
import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;
import cn.calrania.sentinel.jdbc.service.SentinelRuleService;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.command.CommandRequest;
import com.alibaba.csp.sentinel.command.CommandResponse;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.transport.command.SimpleHttpCommandCenter;

import java.net.URLEncoder;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import testapp.TestApplication;

/**
 * Rules pushed through the "setRules" command, and how the degrade rules it loads behave. The test
 * app sets rt-max-exceed to 3.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class SetRulesCommandTest {

    @Autowired
    SentinelRuleService service;

    @Autowired
    SentinelJdbcProperties properties;

    /**
     * The handler comes back untyped, so the response is cast unchecked.
     */
    @SuppressWarnings("unchecked")
    private CommandResponse<String> setRules(String type, String json) throws Exception {
        CommandRequest request = new CommandRequest().addParam("type", type)
                .addParam("data", URLEncoder.encode(json, "utf-8"));
        return SimpleHttpCommandCenter.getHandler("setRules").handle(request);
    }

    /**
     * Returns the newest stored row of the given type for the injected properties.
     */
    private String stored(SentinelRuleType type) {
        return service.findTopRuleTypeOrderByCreatedDateDesc(properties, type).getValue();
    }

    /**
     * Builds a one-rule degrade array with a one-second time window. The result must be exactly
     * "success", so a "partial success" from a failed store write fails the test.
     */
    private void pushDegrade(String resource, int grade, double count) throws Exception {
        String json = "[{\"resource\":\"" + resource + "\",\"grade\":" + grade + ",\"count\":" + count
                + ",\"timeWindow\":1}]";
        assertEquals("success", setRules("degrade", json).getResult());
    }

    /**
     * Makes one call on the resource that lasts the given time; false when the call is blocked.
     */
    private boolean call(String resource, long millis, boolean fail) throws InterruptedException {
        // A blocked entry returns false before anything is entered, so there is nothing to exit.
        Entry entry;
        try {
            entry = SphU.entry(resource);
        } catch (BlockException e) {
            return false;
        }
        // Sleeping before exit makes the slept time count in the resource's recorded RT.
        Thread.sleep(millis);
        if (fail) {
            // Tracing before exit counts the exception against the current entry.
            Tracer.trace(new IllegalStateException());
        }
        entry.exit();
        return true;
    }

    @Test
    public void pushedRulesAreLoadedAndStored() throws Exception {
        assertEquals("success", setRules("flow", "[{\"resource\":\"pushed-flow\",\"count\":1}]").getResult());
        assertEquals("pushed-flow", FlowRuleManager.getRules().get(0).getResource());
        assertTrue(stored(SentinelRuleType.FLOW).contains("\"pushed-flow\""));

        pushDegrade("pushed-degrade", RuleConstant.DEGRADE_GRADE_RT, 10);
        DegradeRule rule = DegradeRuleManager.getRules().get(0);
        assertTrue(rule instanceof MinutesDegradeRule);
        assertEquals("pushed-degrade", rule.getResource());
        assertTrue(stored(SentinelRuleType.DEGRADE).contains("\"pushed-degrade\""));

        // An unknown type falls through to the inherited handler, which reports failure.
        assertFalse(setRules("unknown", "[]").isSuccess());
    }

    @Test
    public void rtGradeTripsOnTheThirdSlowCheckAndAFastOneResetsTheStreak() throws Exception {
        // One 300 ms call, then fast ones: their checks see an average RT of 300, 150 and 100 ms,
        // so the streak is reset on the third. After a 600 ms call the next check is slow again,
        // but only the first of a new streak.
        pushDegrade("rt-reset", RuleConstant.DEGRADE_GRADE_RT, 125);
        assertTrue(call("rt-reset", 300, false));
        assertTrue(call("rt-reset", 0, false));
        assertTrue(call("rt-reset", 0, false));
        assertTrue(call("rt-reset", 600, false));
        assertTrue(call("rt-reset", 0, false));

        // With a limit of 50, the checks on the second, third and fourth entries see averages of
        // 300, 150 and 100 ms. All three are slow, so the fourth entry is blocked, and the fifth
        // is too while the window lasts.
        pushDegrade("rt-trip", RuleConstant.DEGRADE_GRADE_RT, 50);
        assertTrue(call("rt-trip", 300, false));
        assertTrue(call("rt-trip", 0, false));
        assertTrue(call("rt-trip", 0, false));
        assertFalse(call("rt-trip", 0, false));
        assertFalse(call("rt-trip", 0, false));

        // Waiting 1.5 seconds outlasts the one-second window, so the next entry passes again.
        Thread.sleep(1500);
        assertTrue(call("rt-trip", 0, false));
    }

    @Test
    public void exceptionGradesTripAtTheirCountAndRatioWaitsForTraffic() throws Exception {
        pushDegrade("exception-count", RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT, 2);
        // After two traced exceptions, the third entry is blocked at a count of 2.
        assertTrue(call("exception-count", 0, true));
        assertTrue(call("exception-count", 0, true));
        assertFalse(call("exception-count", 0, false));

        // The third check sees half the calls failed, yet passes: the total QPS is still below 3.
        pushDegrade("exception-ratio", RuleConstant.DEGRADE_GRADE_EXCEPTION_RATIO, 0.5);
        assertTrue(call("exception-ratio", 0, false));
        assertTrue(call("exception-ratio", 0, true));
        assertTrue(call("exception-ratio", 0, true));
        // This fourth check sees 2 failures out of 3 calls, a ratio of about 0.67, with total QPS
        // now at 3, so the call is blocked.
        assertFalse(call("exception-ratio", 0, true));
    }

}
