/*
 * Spring configuration that loads after Sentinel's auto-configuration, binds
 * SentinelJdbcProperties, scans the component and service packages, and imports a registrar so JPA
 * picks up the rule entity and repository. At startup it reaches into the command center and
 * replaces the handler stored under "setRules" with FixedModifyRulesCommandHandler. It also builds
 * a RuleDataSourceRegister bean from the bound properties.
 */
package cn.calrania.sentinel.jdbc.config;

import cn.calrania.sentinel.jdbc.component.FixedModifyRulesCommandHandler;
import cn.calrania.sentinel.jdbc.component.RuleDataSourceRegister;
import cn.calrania.sentinel.jdbc.dao.SentinelRuleDao;
import cn.calrania.sentinel.jdbc.domain.SentinelRule;

import com.alibaba.csp.sentinel.command.CommandHandler;
import com.alibaba.csp.sentinel.config.SentinelConfig;
import com.alibaba.csp.sentinel.transport.command.SimpleHttpCommandCenter;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.alibaba.sentinel.custom.SentinelAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * The ordering lets this class rely on the beans Sentinel's own auto-configuration has already set
 * up.
 */
@AutoConfigureAfter(SentinelAutoConfiguration.class)
@Configuration
@EnableConfigurationProperties(SentinelJdbcProperties.class)
@ComponentScan({"cn.calrania.sentinel.jdbc.component","cn.calrania.sentinel.jdbc.service"})
@Import(SentinelRuleConfig.JpaPackagesRegistrar.class)
public class SentinelRuleConfig {

    // The logger takes SentinelConfig's class, so these messages appear under that logger name
    // rather than this class's.
    private static final Logger LOGGER = LoggerFactory.getLogger(SentinelConfig.class);

    // Runs once after the bean is constructed, so the handler swap happens during context startup.
    @PostConstruct
    public void init() {
        try {
            // replace the built-in "setRules" handler of the command center via reflection
            Field field = SimpleHttpCommandCenter.class.getDeclaredField("handlerMap");

            // Allows the reflective read to succeed even when the field is not public; without it
            // field.get throws IllegalAccessException.
            field.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String,CommandHandler> handlerMap =  (Map<String,CommandHandler>) field.get(null);

            // Map.put overwrites any handler already registered under "setRules", so later lookups
            // of that command reach the replacement.
            handlerMap.put("setRules", new FixedModifyRulesCommandHandler());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A failure is only logged, and startup goes on with whatever handler the map already
            // held.
            LOGGER.warn(e.getMessage(),e);
        }

    }

    @Bean
    public RuleDataSourceRegister ruleDataSourceRegister(SentinelJdbcProperties sentinelJdbcProperties){
        // The register receives the same bound properties instance that Spring injects elsewhere.
        return new RuleDataSourceRegister(sentinelJdbcProperties);
    }

    /**
     * Adds the dao and domain packages to the app's auto-configuration packages, so Spring Boot's
     * JPA setup finds SentinelRuleDao and the SentinelRule entity beside the app's own.
     */
    static class JpaPackagesRegistrar implements ImportBeanDefinitionRegistrar {

        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            AutoConfigurationPackages.register(registry, SentinelRuleDao.class.getPackage().getName(),
                    SentinelRule.class.getPackage().getName());
        }
    }

}
