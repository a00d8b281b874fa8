package com.example.rules;

import cn.calrania.sentinel.jdbc.EnableSentinelJdbcRule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * An app that keeps its Sentinel rules in its database. Sentinel's web filter makes GET /hello a
 * resource; its sleep parameter makes a call slow, for trying degrade rules.
 */
@SpringBootApplication
@EnableSentinelJdbcRule
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "0") long sleep) throws InterruptedException {
        Thread.sleep(sleep);
        return "hello\n";
    }

}
