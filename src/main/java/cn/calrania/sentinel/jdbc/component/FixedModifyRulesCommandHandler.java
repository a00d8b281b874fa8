/*
 * Routes Sentinel "setRules" commands by their type parameter. Degrade pushes are URL-decoded and
 * parsed into MinutesDegradeRule objects. Those rules are loaded into DegradeRuleManager first and
 * then written through the degrade data source in WritableDataSourceRegistry, if one is
 * registered. Every other type is handed to the inherited handler.
 */
package cn.calrania.sentinel.jdbc.component;

import cn.calrania.sentinel.jdbc.domain.SentinelRuleType;

import com.alibaba.csp.sentinel.command.CommandRequest;
import com.alibaba.csp.sentinel.command.CommandResponse;
import com.alibaba.csp.sentinel.command.handler.ModifyRulesCommandHandler;
import com.alibaba.csp.sentinel.datasource.WritableDataSource;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.transport.util.WritableDataSourceRegistry;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSONArray;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sentinel's "setRules" handler, except that pushed degrade rules are parsed as MinutesDegradeRule,
 * as stored ones are, so they keep the per-minute RT behaviour. The other types go to Sentinel's
 * own handling.
 */
public class FixedModifyRulesCommandHandler extends ModifyRulesCommandHandler {

    @Override
    public CommandResponse<String> handle(CommandRequest request) {
        // The constant is the receiver, so a request with no type parameter compares as false and
        // goes to the inherited handler.
        if (!SentinelRuleType.DEGRADE.getId().equalsIgnoreCase(request.getParam("type"))) {
            return super.handle(request);
        }
        String data = request.getParam("data");
        if (StringUtil.isNotEmpty(data)) {
            try {
                // Callers URL-encode the JSON, as SetRulesCommandTest does. An empty value skips
                // decoding.
                data = URLDecoder.decode(data, "utf-8");
            } catch (Exception e) {
                RecordLog.info("Decode rule data error", e);
                return CommandResponse.ofFailure(e, "decode rule data error");
            }
        }
        RecordLog.info(String.format("Receiving rule change (type: %s): %s", request.getParam("type"), data));
        // Copying into an ArrayList<DegradeRule> gives the MinutesDegradeRule elements the
        // declared type that the manager and the data source take.
        List<DegradeRule> rules = new ArrayList<DegradeRule>(JSONArray.parseArray(data, MinutesDegradeRule.class));
        // Rules take effect in memory before the write is tried, so they stay active even when the
        // write fails.
        DegradeRuleManager.loadRules(rules);
        WritableDataSource<List<DegradeRule>> dataSource = WritableDataSourceRegistry.getDegradeDataSource();
        if (dataSource != null) {
            try {
                dataSource.write(rules);
            } catch (Exception e) {
                RecordLog.warn("Write data source failed", e);
                // A failed write still returns a success response. Only its text tells it apart
                // from full success.
                return CommandResponse.ofSuccess("partial success (write data source failed)");
            }
        }
        return CommandResponse.ofSuccess("success");
    }

}
