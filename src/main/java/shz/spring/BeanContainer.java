/*
 * Holds the Spring application context in static fields so that plain static calls can look up
 * beans, register singletons made on demand, and add bean definitions for scanned classes.
 * initialize must run first: it stores the context once and copies the environment's log.path into
 * the system properties when the system property is blank. Lookups swallow any failure and return
 * null. The supplier overloads then build the object and register it as a singleton, so later
 * lookups find it. The bean factory is fetched from the context on first use and cached.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.env.Environment;

import shz.AccessibleHelp;
import shz.Validator;

/**
 * 对spring上下文及bean的静态访问入口
 */
@SuppressWarnings("unchecked")
public final class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    /**
     * Set only by the first initialize call, and later calls leave it unchanged; every static
     * method that uses it assumes that call has already happened.
     */
    private static ApplicationContext context;
    /**
     * Cached on first use by getBeanFactory; the cast assumes the context's autowire-capable
     * factory is a DefaultListableBeanFactory.
     */
    private static DefaultListableBeanFactory beanFactory;

    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        if (context == null) {
            context = configurableApplicationContext;
            Environment environment = context.getEnvironment();
            String logPath = environment.getProperty("log.path");
            if (Validator.nonBlank(logPath)) {
                Properties properties = System.getProperties();
                // A system property that is already non-blank wins, so the environment value never
                // overwrites it.
                if (Validator.isBlank(properties.getProperty("log.path")))
                    properties.setProperty("log.path", logPath);
            }
        }
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static DefaultListableBeanFactory getBeanFactory() {
        if (beanFactory == null)
            beanFactory = (DefaultListableBeanFactory)context.getAutowireCapableBeanFactory();
        return beanFactory;
    }

    /**
     * Any failure yields null instead of an exception, so an unknown name and a bean that failed
     * to create look the same to the caller.
     */
    public static <T> T get(String beanName) {
        try {
            return (T)context.getBean(beanName);
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static <T> T get(String beanName, Supplier<T> supplier) {
        T t = get(beanName);
        if (t != null)
            return t;
        if (supplier == null)
            return null;
        t = supplier.get();
        if (t != null) {
            try {
                // If registration throws, for example because the name is already registered, the
                // error is ignored and the freshly built object is still returned.
                getBeanFactory().registerSingleton(beanName, t);
            } catch (Throwable throwable) {
            }
        }
        return t;
    }

    public static <T> T get(Class<? extends T> clazz) {
        try {
            return context.getBean(clazz);
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static <T> T get(Class<? extends T> clazz, Supplier<T> supplier) {
        T t = get(clazz);
        if (t != null)
            return t;
        if (supplier == null)
            return null;
        t = supplier.get();
        if (t != null) {
            try {
                // The singleton is registered under the name AccessibleHelp.identify gives for the
                // class, and a registration failure is ignored.
                getBeanFactory().registerSingleton(AccessibleHelp.identify(clazz), t);
            } catch (Throwable throwable) {
            }
        }
        return t;
    }

    public static <T> T get(String beanName, String target) {
        T t = get(beanName);
        if (t != null)
            return t;
        // Falls back to loading the class named by target; if it loads, a class-based lookup is
        // tried, and failing that a new instance is made and registered.
        Class<T> beanClass = (Class<T>)AccessibleHelp.forName(target, true);
        if (beanClass == null)
            return null;
        return get(beanClass, () -> AccessibleHelp.newObject(beanClass));
    }

    public static <T> Class<T> getBeanClass(Object bean) {
        Objects.requireNonNull(bean);
        // For an AOP proxy this gives the proxied target class rather than the proxy's own class.
        return (Class<T>)(AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass());
    }

    /**
     * One shared discoverer; getParameterNames may return null when the names cannot be
     * determined.
     */
    private static final DefaultParameterNameDiscoverer PND = new DefaultParameterNameDiscoverer();

    public static String[] getParameterNames(Method method) {
        return PND.getParameterNames(method);
    }

    public static void registerBeanDefinition(Class<?> beanCls, Class<?> finalBeanCls, Object... args) {
        // The definition starts from beanCls and its constructor arguments are filled by position
        // from args, so two args become indexes 0 and 1. The bean class is then swapped to
        // finalBeanCls, which is what actually gets instantiated.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanCls);
        AbstractBeanDefinition rawBeanDefinition = builder.getRawBeanDefinition();
        ConstructorArgumentValues cav = rawBeanDefinition.getConstructorArgumentValues();
        for (int i = 0; i < args.length; i++)
            cav.addIndexedArgumentValue(i, args[i]);
        rawBeanDefinition.setBeanClass(finalBeanCls);
        // Properties of the created instance are autowired by type.
        rawBeanDefinition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
        // The bean name is the simple class name, e.g. Foo for a.b.Foo; the two scanning methods
        // below check this same name to skip classes that are already defined.
        getBeanFactory().registerBeanDefinition(beanCls.getSimpleName(), rawBeanDefinition);
    }

    public static <A extends Annotation> void registerBeanDefinitionAnnotatedWith(Class<A> annotationCls, Class<?>
        finalBeanCls, Function<Class<?>, Object[]> fn) {
        // Scans classes through AccessibleHelp for the annotation and skips any whose simple name
        // already has a definition. Each remaining class is registered with finalBeanCls as the
        // real class, and fn supplies its constructor arguments.
        AccessibleHelp.getClasses(cls -> cls.isAnnotationPresent(annotationCls)).stream().
            filter(beanCls -> !context.containsBeanDefinition(beanCls.getSimpleName())).forEach(beanCls -> registerBeanDefinition(beanCls, finalBeanCls, fn.apply(beanCls)));
    }

    public static void registerBeanDefinitionChildes(Class<?> parentCls, Class<?> finalBeanCls, Function<Class<?>, Object[]> fn) {
        // Works like the annotation variant but selects classes assignable to parentCls, which
        // includes parentCls itself if the scan returns it.
        AccessibleHelp.getClasses(parentCls::isAssignableFrom).stream().filter(beanCls -> !context.containsBeanDefinition(beanCls.getSimpleName())).forEach(beanCls -> registerBeanDefinition(beanCls, finalBeanCls, fn.apply(beanCls)));
    }
}
