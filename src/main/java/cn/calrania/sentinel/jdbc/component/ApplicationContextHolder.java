/*
 * Keeps the Spring ApplicationContext in a static field so that objects built outside Spring can
 * look up beans.
 */
package cn.calrania.sentinel.jdbc.component;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextHolder implements ApplicationContextAware {

    /**
     * Null until Spring has called setApplicationContext, so getContext returns null to anyone who
     * asks earlier.
     */
    private static ApplicationContext ctx;

    public static ApplicationContext getContext() {
        return ctx;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }

}
