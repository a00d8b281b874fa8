/*
 * Marker annotation for a configuration class that brings SentinelRuleConfig into the Spring
 * context through @Import; it carries no attributes of its own.
 */
package cn.calrania.sentinel.jdbc;

import cn.calrania.sentinel.jdbc.config.SentinelRuleConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SentinelRuleConfig.class})
public @interface EnableSentinelJdbcRule {
}
