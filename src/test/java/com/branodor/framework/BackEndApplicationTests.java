package com.branodor.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branodor.framework.data.nebulagraph.util.NebulaGraphUtil;
import com.branodor.framework.data.opensearch.util.OpenSearchUtil;
import com.branodor.framework.data.postgres.util.PostgresUtil;
import com.branodor.framework.data.redis.util.RedisUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class BackEndApplicationTests {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private MockMvc mockMvc;

    @Test
    void startHandsTheObjectMapperToTheFourHolders() {
        assertThat(NebulaGraphUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        assertThat(RedisUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        assertThat(OpenSearchUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        assertThat(PostgresUtil.OBJECT_MAPPER).isSameAs(objectMapper);
    }

    @Test
    void requestWithoutTenantOrWithAnUnknownOneIsRefused() throws Exception {
        mockMvc.perform(get("/api/person-company/personAll"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Missing header X-Tenant-Id"));
        mockMvc.perform(get("/api/person-company/personAll").header("X-Tenant-Id", "nobody"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Unknown tenant: nobody"));
    }
}
