package cn.calrania.sentinel.jdbc.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Picks the stored rule rows: by app id, and by namespace and profile when those are set.
 */
@Data
@ConfigurationProperties(prefix = "sentinel.jdbc")
public class SentinelJdbcProperties {

    private String appId;

    private String namespace;

    private String profile;

    /**
     * Consecutive slow checks before an RT degrade rule trips; also the minimum total QPS at which
     * an exception-ratio rule is judged.
     */
    private int rtMaxExceed = 5;

}
