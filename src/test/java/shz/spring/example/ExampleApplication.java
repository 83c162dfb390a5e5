/*
 * Sample Spring Boot application that wires the library in. BeanContainer runs as an initializer
 * and the reusable-request filter is registered as a bean. Two endpoints exercise body reading, IP
 * lookup, and HTML and JSON responses.
 */
package shz.spring.example;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.spring.BeanContainer;
import shz.spring.ReusableRequestFilter;
import shz.spring.ServletHelp;

/**
 * 示例：以Spring Boot 2.7为宿主使用本库，端口由server.port设置
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
    public static void main(String[] args) {
        // Initializers run before the context is refreshed, so BeanContainer holds the context
        // from startup onward.
        new SpringApplicationBuilder(ExampleApplication.class).initializers(new BeanContainer()).run(args);
    }

    @Bean
    public ReusableRequestFilter reusableRequestFilter() {
        // Spring Boot adds a Filter bean to the servlet filter chain, which is what lets echo read
        // the body twice.
        return new ReusableRequestFilter();
    }

    // 读两次请求体，以视图返回
    @PostMapping("/echo")
    public void echo(HttpServletRequest request, HttpServletResponse response) {
        String first = ServletHelp.getRequestBody(request);
        String second = ServletHelp.getRequestBody(request);
        String html = "<p>" + first + "</p><p>" + second + "</p><p>" + ServletHelp.getIp(request) + "</p>";
        ServletHelp.responseView(response, null, html.getBytes(StandardCharsets.UTF_8));
    }

    // 以Json响应异常
    @GetMapping("/fail")
    public void fail(HttpServletResponse response) {
        // The reporter prints the failure line to standard error, while the client receives
        // INTERNAL_ERROR as JSON.
        ServletHelp.responseJson(response, null, new IllegalStateException("示例异常"), System.err::println);
    }
}
