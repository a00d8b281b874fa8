/*
 * Degrade rule that judges each check from the resource's cluster node statistics. Once a
 * threshold is breached, it sets a cut flag that rejects every later check on this instance until
 * a pooled task clears it after the time window. For the RT grade, a per-second average of zero
 * falls back to the per-minute counter, which is read by reflection. The constructor reads
 * rtMaxExceed from SentinelJdbcProperties through the Spring context.
 */
package cn.calrania.sentinel.jdbc.component;

import cn.calrania.sentinel.jdbc.config.SentinelJdbcProperties;

import com.alibaba.csp.sentinel.concurrent.NamedThreadFactory;
import com.alibaba.csp.sentinel.context.Context;
import com.alibaba.csp.sentinel.node.ClusterNode;
import com.alibaba.csp.sentinel.node.DefaultNode;
import com.alibaba.csp.sentinel.node.StatisticNode;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;
import com.alibaba.csp.sentinel.slots.statistic.metric.Metric;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinutesDegradeRule extends DegradeRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinutesDegradeRule.class);

    /**
     * Volatile so that the reset task's write is seen by request threads.
     */
    private volatile boolean cut = false;
    protected int rtMaxExceed;

    private final Object lock = new Object();

    /**
     * Stays null when the field lookup fails; in that case only a warning is logged.
     */
    private static Field field;
    /**
     * Holds one daemon thread per processor and is shared by all instances to run reset tasks.
     */
    protected static ScheduledExecutorService pool;

    static {
        try {
            field = StatisticNode.class.getDeclaredField("rollingCounterInMinute");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        pool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(),
                new NamedThreadFactory("sentinel-degrade-reset-task", true));
    }

    public MinutesDegradeRule() {
        SentinelJdbcProperties sentinelJdbcProperties = ApplicationContextHolder.getContext().getBean(SentinelJdbcProperties.class);
        rtMaxExceed = sentinelJdbcProperties.getRtMaxExceed();
    }

    @Override
    public boolean passCheck(Context context, DefaultNode node, int acquireCount, Object... args) {
        if (cut) {
            return false;
        }
        ClusterNode clusterNode = ClusterBuilderSlot.getClusterNode(this.getResource());
        // No statistics exist for this resource yet, so the check passes.
        if (clusterNode == null) {
            return true;
        }
        if (getGrade() == RuleConstant.DEGRADE_GRADE_RT) {
            double rt = clusterNode.avgRt();
            if (rt == 0) {
                // fall back to the per-minute counter when the per-second average is empty
                try {
                    Metric metric = (Metric) field.get(clusterNode);
                    rt = metric.rt();
                    LOGGER.debug("rt in minutes:{}", rt);
                } catch (IllegalAccessException e) {
                    LOGGER.warn(e.getMessage(), e);
                }
            }
            if (rt < this.getCount()) {
                getPassCount().set(0);
                return true;
            }
            // Example: with rtMaxExceed 3, the first two consecutive slow checks pass and the
            // third falls through to the cut. Any fast check resets the count to zero.
            if (getPassCount().incrementAndGet() < rtMaxExceed) {
                return true;
            }
        } else if (getGrade() == RuleConstant.DEGRADE_GRADE_EXCEPTION_RATIO) {
            double exception = clusterNode.exceptionQps();
            double success = clusterNode.successQps();
            long total = clusterNode.totalQps();
            // Here rtMaxExceed also acts as the minimum total QPS; below it the exception ratio is
            // not judged.
            if (total < rtMaxExceed) {
                return true;
            }
            double realSuccess = success - exception;
            if (realSuccess <= 0 && exception < rtMaxExceed) {
                return true;
            }

            // Example: 2 exceptions over 10 successes gives 0.2, which passes only when count is
            // above 0.2.
            if (exception / success < getCount()) {
                return true;
            }
        } else if (getGrade() == RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT) {
            double exception = clusterNode.totalException();
            if (exception < getCount()) {
                return true;
            }
        }
        // The flag is checked again under the lock so that concurrent failing checks schedule only
        // one reset task per cut.
        synchronized (lock){
            if (!cut) {
                cut = true;
                ResetTask resetTask = new ResetTask(this);
                pool.schedule(resetTask, getTimeWindow(), TimeUnit.SECONDS);
            }
        }
        return false;
    }

    /**
     * Clears the slow-check counter and the cut flag once the time window has elapsed, which lets
     * checks pass again.
     */
    private static final class ResetTask implements Runnable {

        private MinutesDegradeRule rule;

        ResetTask(MinutesDegradeRule rule) {
            this.rule = rule;
        }

        @Override
        public void run() {
            rule.getPassCount().set(0);
            rule.setCut(false);
        }
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }
}
