package testapp;

import cn.calrania.sentinel.jdbc.EnableSentinelJdbcRule;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An app of its own package that turns the library on, as a user's app does.
 */
@SpringBootApplication
@EnableSentinelJdbcRule
public class TestApplication {
}
