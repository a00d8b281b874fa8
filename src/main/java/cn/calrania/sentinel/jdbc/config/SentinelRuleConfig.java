package cn.calrania.sentinel.jdbc.config;

import cn.calrania.sentinel.jdbc.component.FixedModifyRulesCommandHandler;
import cn.calrania.sentinel.jdbc.component.RuleDataSourceRegister;

import com.alibaba.csp.sentinel.command.CommandHandler;
import com.alibaba.csp.sentinel.config.SentinelConfig;
import com.alibaba.csp.sentinel.transport.command.SimpleHttpCommandCenter;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.alibaba.sentinel.custom.SentinelAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Ordered after SentinelAutoConfiguration so the command center classes are set up before this
 * configuration replaces one of their handlers.
 */
@AutoConfigureAfter(SentinelAutoConfiguration.class)
@Configuration
@EnableConfigurationProperties(SentinelJdbcProperties.class)
@ComponentScan({"cn.calrania.sentinel.jdbc.component","cn.calrania.sentinel.jdbc.service"})
public class SentinelRuleConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SentinelConfig.class);

    // Runs once when this configuration bean is created, overriding how the "setRules" command is
    // handled.
    @PostConstruct
    public void init() {
        try {
            // replace the built-in "setRules" handler of the command center via reflection
            Field field = SimpleHttpCommandCenter.class.getDeclaredField("handlerMap");

            field.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String,CommandHandler> handlerMap =  (Map<String,CommandHandler>) field.get(null);

            // Overwrites any handler already registered under "setRules".
            handlerMap.put("setRules", new FixedModifyRulesCommandHandler());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Failure is only logged; the built-in handler then stays in place and startup
            // continues.
            LOGGER.warn(e.getMessage(),e);
        }

    }

    @Bean
    public RuleDataSourceRegister ruleDataSourceRegister(SentinelJdbcProperties sentinelJdbcProperties){
        return new RuleDataSourceRegister(sentinelJdbcProperties);
    }

}
