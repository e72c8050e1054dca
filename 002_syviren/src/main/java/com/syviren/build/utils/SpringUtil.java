/*
 * Lets code outside Spring look up beans by name through a context stored statically when Spring
 * creates this component.
 */
package com.syviren.build.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 按名称取Spring bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringUtil.applicationContext = context;
    }

    public static Object getBean(String name) {
        // Unknown names throw NoSuchBeanDefinitionException; calls before the context is set throw
        // NullPointerException.
        return applicationContext.getBean(name);
    }
}
