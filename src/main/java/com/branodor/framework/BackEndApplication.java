/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the
 * framework's filters, configurations and beans.
 */
package com.branodor.framework;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BackEndApplication {
    public static void main(String[] args) {
        SpringApplication.run(BackEndApplication.class, args);
    }
}
