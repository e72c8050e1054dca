/*
 * Starts the Spring Boot application, which scans and configures components in this package and
 * below.
 */
package com.syviren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RfnApplication {
	public static void main(String[] args) {
		SpringApplication.run(RfnApplication.class, args);
	}

}
