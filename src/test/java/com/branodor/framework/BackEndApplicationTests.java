/*
 * Starts the whole application and checks three things. Start-up must hand one shared ObjectMapper
 * to four utility holders. Inside a demo-tenant request, the graph schema of Person, Company and
 * WorksAt must report the expected fields. The tenant filter must refuse requests that name no
 * configured tenant, with the exact messages it writes.
 */
package com.branodor.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branodor.framework.common.config.TenantFilter;
import com.branodor.framework.data.nebulagraph.graphentity.edge.WorksAt;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Company;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Person;
import com.branodor.framework.data.nebulagraph.repository.impl.NebulaGraphBaseRepositoryImpl;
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

    @Autowired
    private TenantFilter tenantFilter;

    @Autowired
    private NebulaGraphBaseRepositoryImpl<Person, String, WorksAt> baseRepository;

    @Autowired
    private NebulaGraphBaseRepositoryImpl<Company, String, WorksAt> companyRepository;

    @Test
    void startHandsTheObjectMapperToTheFourHoldersAndCreatesTheDemoTypes() throws Exception {
        // isSameAs compares identity, so a holder given its own mapper fails even if that mapper
        // is configured the same way.
        assertThat(NebulaGraphUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        assertThat(RedisUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        assertThat(OpenSearchUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        assertThat(PostgresUtil.OBJECT_MAPPER).isSameAs(objectMapper);
        // The schema reads run inside a demo-tenant request that passes through the real filter,
        // just as a controller call would.
        DemoTenant.request(tenantFilter, () -> {
            // Person must report 11 fields, including username and geographyText. Company must
            // report name only, and the WorksAt edge exactly role, startDatetime and global.
            assertThat(baseRepository.getExistingFieldsTag(Person.class)).hasSize(11).containsKeys("username", "geographyText");
            assertThat(companyRepository.getExistingFieldsTag(Company.class)).containsOnlyKeys("name");
            assertThat(baseRepository.getExistingFieldEdge(WorksAt.class)).containsOnlyKeys("role", "startDatetime", "global");
        });
    }

    @Test
    void requestWithoutTenantOrWithAnUnknownOneIsRefused() throws Exception {
        // With no header, the response is 400 "Missing header X-Tenant-Id". With "nobody", which
        // the tenants map lacks, it is 400 "Unknown tenant: nobody".
        mockMvc.perform(get("/api/person-company/personAll"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Missing header X-Tenant-Id"));
        mockMvc.perform(get("/api/person-company/personAll").header("X-Tenant-Id", "nobody"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Unknown tenant: nobody"));
    }
}
