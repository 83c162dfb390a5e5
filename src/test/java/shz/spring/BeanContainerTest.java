/*
 * Exercises BeanContainer against one shared GenericApplicationContext, which is refreshed once
 * and handed to initialize before any test runs. The tests cover lookups by name and type,
 * registration by supplier and by class name, proxy unwrapping, parameter names and bean
 * definition registration. The nested types serve as annotation and subtype scan targets and as
 * constructor-argument holders. Because the context is static, beans registered by one test stay
 * visible to the others.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

class BeanContainerTest {
    /**
     * Runtime retention keeps the annotation readable through reflection on MarkedService.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Marked {
    }

    @Marked
    interface MarkedService {
    }

    interface Parent {
    }

    static class Child implements Parent {
    }

    static final class Made {
        /**
         * Even with a private constructor, getWithClassNameMakesAndRegisters expects an instance
         * to be made from the class name.
         */
        private Made() {
        }
    }

    public static final class Impl {
        final Object arg;

        public Impl(Object arg) {
            this.arg = arg;
        }
    }

    private static final GenericApplicationContext context = new GenericApplicationContext();

    @BeforeAll
    static void initialize() {
        // Added first so this value takes precedence, and initializeCapturesContextAndLogPath
        // expects initialize to copy log.path into a system property.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Collections.singletonMap("log.path", "/tmp/shz-logs")));
        context.registerBean("greeting", String.class, () -> "hello");
        // Refresh comes before initialize, so initialize receives a context whose beans, such as
        // greeting, already exist.
        context.refresh();
        new BeanContainer().initialize(context);
    }

    @Test
    void initializeCapturesContextAndLogPath() {
        assertSame(context, BeanContainer.getContext());
        assertSame(context.getDefaultListableBeanFactory(), BeanContainer.getBeanFactory());
        assertEquals("/tmp/shz-logs", System.getProperty("log.path"));
    }

    @Test
    void getFindsBeanOrNull() {
        assertEquals("hello", BeanContainer.get("greeting"));
        assertEquals("hello", BeanContainer.get(String.class));
        // Unknown names and types give null instead of throwing.
        assertNull(BeanContainer.get("missing"));
        assertNull(BeanContainer.get(Thread.class));
    }

    @Test
    void getWithSupplierRegistersSingleton() {
        StringBuilder made = BeanContainer.get("made", () -> new StringBuilder("x"));
        assertSame(made, BeanContainer.get("made"));
        // An existing bean wins: the second supplier's result is not taken, so the same builder
        // comes back.
        assertSame(made, BeanContainer.get("made", StringBuilder::new));
        assertSame(Locale.CHINA, BeanContainer.get(Locale.class, () -> Locale.CHINA));
        assertSame(Locale.CHINA, BeanContainer.get(Locale.class));
    }

    @Test
    void getWithClassNameMakesAndRegisters() {
        Made made = BeanContainer.get("made2", Made.class.getName());
        assertNotNull(made);
        assertSame(made, BeanContainer.get(Made.class));
        // A class name that cannot be loaded yields null.
        assertNull(BeanContainer.get("none", "shz.spring.NoSuchClass"));
    }

    @Test
    void getBeanClassSeesThroughProxy() {
        assertEquals(StringBuilder.class, BeanContainer.getBeanClass(new ProxyFactory(new StringBuilder()).getProxy()));
    }

    @Test
    void getParameterNames() throws NoSuchMethodException {
        assertArrayEquals(new String[] {"first", "second"},
            BeanContainer.getParameterNames(BeanContainerTest.class.getDeclaredMethod("sample", String.class, int.class)));
    }

    static void sample(String first, int second) {
    }

    @Test
    void registerBeanDefinitionUsesFinalClassAndArgs() {
        BeanContainer.registerBeanDefinition(Runnable.class, Impl.class, "arg");
        // The bean is named after the interface's simple name and built from Impl, with arg passed
        // to its constructor.
        assertEquals("arg", ((Impl)context.getBean("Runnable")).arg);
    }

    @Test
    void registerFoundClassesWithoutDefinition() {
        BeanContainer.registerBeanDefinitionAnnotatedWith(Marked.class, Impl.class, cls -> new Object[] {cls});
        assertEquals(MarkedService.class, ((Impl)context.getBean("MarkedService")).arg);

        // Child is defined in advance, so subtype registration must leave it alone, and the last
        // assertion checks that it still holds 7.
        context.registerBean("Child", Integer.class, () -> 7);
        BeanContainer.registerBeanDefinitionChildes(Parent.class, Impl.class, cls -> new Object[] {cls});
        assertEquals(Parent.class, ((Impl)context.getBean("Parent")).arg);
        assertEquals(7, context.getBean("Child"));
    }
}
