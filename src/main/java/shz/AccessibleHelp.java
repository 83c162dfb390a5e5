/*
 * Reflection helpers built on Spring's class loader and resource utilities. forName loads a class
 * or yields null, and newObject instantiates a class through its no-arg constructor. getClasses
 * scans every class file on the classpath, reads each class name from its metadata, loads it
 * through forName without initialization, and then applies the caller's filter.
 */
package shz;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * 反射帮助类
 */
public final class AccessibleHelp {
    /**
     * @return 类的单例注册名，即其全名
     */
    public static String identify(Class<?> cls) {
        return cls.getName();
    }

    /**
     * @return 加载的类，无法加载时为null
     */
    public static Class<?> forName(String className, boolean initialize) {
        try {
            // A failed load returns null instead of propagating, and that includes linkage errors
            // such as a missing dependency.
            return Class.forName(className, initialize, ClassUtils.getDefaultClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * 通过无参构造器（可非public）创建实例
     */
    public static <T> T newObject(Class<T> cls) {
        return BeanUtils.instantiateClass(cls);
    }

    /**
     * 扫描类路径（目录及jar）上的类，跳过无法加载的类
     *
     * @return 通过filter的类
     */
    public static Set<Class<?>> getClasses(Predicate<Class<?>> filter) {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(ClassUtils.getDefaultClassLoader());
        MetadataReaderFactory readerFactory = new SimpleMetadataReaderFactory(resolver);
        Set<Class<?>> classes = new LinkedHashSet<>();
        try {
            // The classpath*: prefix searches all roots, directories and jars alike, and the
            // LinkedHashSet keeps scan order while dropping a class found under several roots.
            for (Resource resource : resolver.getResources("classpath*:**/*.class")) {
                Class<?> cls;
                try {
                    // Passing false keeps the static initializers of scanned classes from running,
                    // and unreadable class files are skipped just like unloadable ones.
                    cls = forName(readerFactory.getMetadataReader(resource).getClassMetadata().getClassName(), false);
                } catch (IOException | RuntimeException e) {
                    continue;
                }
                if (cls != null && filter.test(cls))
                    classes.add(cls);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return classes;
    }

    private AccessibleHelp() {
        throw new IllegalStateException();
    }
}
