/*
 * Drives the person-company and graph endpoints through MockMvc, sending the demo tenant header on
 * every call. It checks saves, lookups, listings, deletes and traversals against the JSON
 * returned. Ids carry a random per-test suffix so that tests and repeated runs against the same
 * graph keep apart. For the same reason, listing checks use hasItems and not(hasItem) instead of
 * exact sizes, since other runs' data may be present.
 */
package com.branodor.framework.data.nebulagraph.controller;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The Person, Company, WorksAt and traversal endpoints of the demo tenant, against the NebulaGraph
 * stand-in that stubs/start.sh runs; each test uses ids of its own.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PersonCompanyControllerTest {

    private static final String API = "/api/person-company";

    @Autowired
    private MockMvc mockMvc;

    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Every request carries X-Tenant-Id "demo". Without it, the tenant filter would answer 400
     * before any controller runs.
     */
    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.header("X-Tenant-Id", "demo"));
    }

    /**
     * Every save must answer 200, so a failing setup step stops the test right there.
     */
    private ResultActions save(String path, String json) throws Exception {
        return call(post(API + path).contentType(MediaType.APPLICATION_JSON).content(json)).andExpect(status().isOk());
    }

    /**
     * query is appended to /worksat as given, for example "?isUpdate=true". The body names the
     * edge's ends src_vid and dst_vid and sends the start time as ISO local date-time text.
     */
    private void worksAt(String src, String dst, String role, String query) throws Exception {
        save("/worksat" + query, "{\"src_vid\":\"" + src + "\",\"dst_vid\":\"" + dst + "\",\"role\":\"" + role
                + "\",\"startDatetime\":\"2024-01-01T09:00:00\",\"global\":\"yes\"}");
    }

    @Test
    void personsAreSavedWithOrWithoutIdFoundListedAndDeleted() throws Exception {
        String alice = "alice-" + run;
        save("/person", "{\"id\":\"" + alice + "\",\"name\":\"Alice " + run + "\",\"age\":30,\"birthDate\":\"1994-05-06\"}")
                .andExpect(jsonPath("$.id").value(alice))
                .andExpect(jsonPath("$.age").value(30));
        // Without an id, the server assigns one that starts with "Person_". The regex keeps only
        // the id value, so a body like {"id":"Person_x","name":...} yields Person_x, provided the
        // JSON is on one line.
        String bob = save("/person", "{\"name\":\"Bob " + run + "\",\"age\":41}")
                .andExpect(jsonPath("$.id").value(startsWith("Person_")))
                .andExpect(jsonPath("$.name").value("Bob " + run))
                .andReturn().getResponse().getContentAsString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        call(get(API + "/person/" + alice)).andExpect(jsonPath("$.birthDate").value("1994-05-06"));
        call(get(API + "/personAll")).andExpect(jsonPath("$[*].id", hasItems(alice, bob)));
        // The filter is given as name=value. value() on a one-element list compares that single
        // element, so exactly one person with this name must come back.
        call(get(API + "/person/properties").param("params", "name=Alice " + run))
                .andExpect(jsonPath("$[*].id").value(alice));

        call(delete(API + "/person/" + bob)).andExpect(status().isOk());
        // A person who is not found comes back as 200 with an empty body, not as an error status.
        call(get(API + "/person/" + bob)).andExpect(content().string(""));
    }

    @Test
    void deletingAPersonWithItsEdgesRemovesThemToo() throws Exception {
        String person = "p-" + run;
        String company = "c-" + run;
        save("/person", "{\"id\":\"" + person + "\",\"name\":\"P\"}");
        save("/company", "{\"id\":\"" + company + "\",\"name\":\"C\"}");
        worksAt(person, company, "dev", "");

        // With isEgdeRelated=true the person's WorksAt edge is removed as well, so the company's
        // incoming-edge list is empty.
        call(delete(API + "/person/" + person).param("isEgdeRelated", "true")).andExpect(status().isOk());
        call(get(API + "/worksat/" + company).param("isOutEdge", "false")).andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void companiesAreSavedFoundByIdIdsAndPropertiesListedAndDeleted() throws Exception {
        String acme = "acme-" + run;
        save("/company", "{\"id\":\"" + acme + "\",\"name\":\"Acme " + run + "\"}").andExpect(jsonPath("$.id").value(acme));
        String globex = save("/company", "{\"name\":\"Globex " + run + "\"}")
                .andReturn().getResponse().getContentAsString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        call(get(API + "/company/" + acme)).andExpect(jsonPath("$.name").value("Acme " + run));
        // Of three ids, one does not exist: the two found come back and the unknown one is left
        // out, giving size 2.
        call(get(API + "/companies").param("ids", acme + "," + globex + ",missing-" + run))
                .andExpect(jsonPath("$[*].name", hasItems("Acme " + run, "Globex " + run)))
                .andExpect(jsonPath("$", hasSize(2)));
        call(get(API + "/company/properties").param("params", "name=Globex " + run))
                .andExpect(jsonPath("$[*].id").value(globex));
        call(get(API + "/companyAll")).andExpect(jsonPath("$[*].id", hasItems(acme, globex)));

        call(delete(API + "/company/" + acme)).andExpect(status().isOk());
        // After the delete, acme must be absent from the list, whatever other companies it holds.
        call(get(API + "/companyAll")).andExpect(jsonPath("$[*].id", not(hasItem(acme))));
    }

    @Test
    void worksAtIsInsertedUpdatedFoundListedAndDeleted() throws Exception {
        String person = "p-" + run;
        String company = "c-" + run;
        worksAt(person, company, "dev", "");
        // The second call, with isUpdate=true, changes the role on the same person-to-company edge
        // from "dev" to "lead-" plus the run suffix.
        worksAt(person, company, "lead-" + run, "?isUpdate=true");

        call(get(API + "/worksat/" + person + "/" + company)).andExpect(jsonPath("$.dst_vid").value(company));
        call(get(API + "/worksat/properties").param("params", "role=lead-" + run))
                .andExpect(jsonPath("$[0].src_vid").value(person))
                .andExpect(jsonPath("$[0].startDatetime").value("2024-01-01T09:00:00"));
        call(get(API + "/worksatAll")).andExpect(jsonPath("$[*].role", hasItem("lead-" + run)));
        call(get(API + "/worksat/" + person).param("isOutEdge", "true")).andExpect(jsonPath("$[0].dst_vid").value(company));
        // For the company's incoming edges, the test expects dst_vid to hold the person, the far
        // end as seen from the company.
        call(get(API + "/worksat/" + company).param("isOutEdge", "false")).andExpect(jsonPath("$[0].dst_vid").value(person));

        call(delete(API + "/worksat/" + person + "/" + company)).andExpect(status().isOk());
        call(get(API + "/worksat/" + person + "/" + company)).andExpect(content().string(""));
    }

    @Test
    void traversalsReturnTheRowsThatTheStoredEdgesImply() throws Exception {
        String a = "a-" + run;
        String b = "b-" + run;
        String c = "c-" + run;
        save("/person", "{\"id\":\"" + a + "\",\"name\":\"A\"}");
        save("/person", "{\"id\":\"" + b + "\",\"name\":\"B\"}");
        worksAt(a, b, "first", "");
        worksAt(b, c, "second", "");

        // From a, two steps reach the b-to-c edge. The row gives the source vertex's Person name,
        // "B", and that edge's role, "second". c is never saved as a Person.
        call(get("/api/graph/k-hop").param("fromId", a).param("steps", "2"))
                .andExpect(jsonPath("$[*]['properties($^.Person).name']").value("B"))
                .andExpect(jsonPath("$[*]['properties(WorksAt).role']").value("second"));
        // The shortest path a, b, c yields the two edge roles in path order: "first", then
        // "second".
        call(get("/api/graph/shortest-path").param("fromId", a).param("toId", c))
                .andExpect(jsonPath("$[*]['properties(WorksAt).role']").value(org.hamcrest.Matchers.contains("first", "second")));
        // With reverse=true, one step backwards from c reaches only the b-to-c edge.
        call(get("/api/graph/subgraph").param("fromId", c).param("steps", "1").param("reverse", "true"))
                .andExpect(jsonPath("$[*]['properties(WorksAt).role']").value(org.hamcrest.Matchers.contains("second")));
    }

    @Test
    void unknownIdsAndMissingParametersAreAnsweredAsSuch() throws Exception {
        // An unknown person gets 200 with an empty body. /companies without ids, and /worksat/{id}
        // without isOutEdge, get 400. With isOutEdge given, an unknown id gets an empty list.
        call(get(API + "/person/nobody-" + run)).andExpect(status().isOk()).andExpect(content().string(""));
        call(get(API + "/companies")).andExpect(status().isBadRequest());
        call(get(API + "/worksat/nobody-" + run)).andExpect(status().isBadRequest());
        call(get(API + "/worksat/nobody-" + run).param("isOutEdge", "true")).andExpect(jsonPath("$", hasSize(0)));
    }
}
