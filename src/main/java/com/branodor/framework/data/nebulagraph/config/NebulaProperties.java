/*
 * Binds settings under the "nebula" prefix into two nested groups: options for connecting to the
 * graph service and running queries, and options for scanning a base package for entities. Lombok
 * generates the accessors that Spring's binder uses to fill each field.
 */
package com.branodor.framework.data.nebulagraph.config;

import com.branodor.framework.data.nebulagraph.enums.AutoScanMode;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "nebula")
public class NebulaProperties {
  private GraphProperties graph;
  private ScanProperties scan;

  @Data
  public static class GraphProperties {
    private String host;
    private int port;
    private String user;
    private String password;
    private boolean reconnect;
    private boolean useHttp2;
    private boolean useSsl;
    private int parallel;
    private int executeTimes;
    private String customHeaders;
    private String spaceNameDefault;
  }

  @Data
  public static class ScanProperties {
    private String basePackage;

    private AutoScanMode autoScan;

    private boolean reCreateIndex;
  }
}
