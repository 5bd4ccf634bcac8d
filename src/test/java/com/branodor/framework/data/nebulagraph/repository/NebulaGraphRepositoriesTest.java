/*
 * Integration tests that run the NebulaGraph repositories, the initializer and the nGQL client
 * inside a demo-tenant request and check what the graph then returns. Each test wraps its body in
 * inDemoRequest. Some tests build NebulaGraphCRUDRepositoryImpl instances over the injected
 * client, and others use the injected repository beans, casting test classes to their fixed type
 * parameters. Ids, names, roles, users and spaces carry the per-instance run prefix, so lookups by
 * them only match this run's data. The probe tests instead insert fixed ids into types that only
 * they use.
 */
package com.branodor.framework.data.nebulagraph.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branodor.framework.DemoTenant;
import com.branodor.framework.common.config.TenantFilter;
import com.branodor.framework.common.contants.StringUtils;
import com.branodor.framework.common.pojo.TenantContext;
import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.annotation.Indexed;
import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.config.NebulaGraphConfig;
import com.branodor.framework.data.nebulagraph.enums.AutoScanMode;
import com.branodor.framework.data.nebulagraph.exception.InvalidIdException;
import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;
import com.branodor.framework.data.nebulagraph.graphentity.edge.WorksAt;
import com.branodor.framework.data.nebulagraph.graphentity.edge.WorksFor;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Company;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Person;
import com.branodor.framework.data.nebulagraph.initials.NebulaInitializer;
import com.branodor.framework.data.nebulagraph.repository.impl.NebulaGraphBaseRepositoryImpl;
import com.branodor.framework.data.nebulagraph.repository.impl.NebulaGraphCRUDRepositoryImpl;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The NebulaGraph repositories as other code of the framework calls them, inside a request of the
 * demo tenant, against the NebulaGraph stand-in that stubs/start.sh runs.
 */
@SpringBootTest
class NebulaGraphRepositoriesTest {

    /** Tag and edge types of these tests alone, so that their counts are exact. */
    static class Probe {
    }

    /**
     * Second tag for the set-operation test. Of its vertices only probe-2 is also a Probe.
     */
    static class Sample {
    }

    /**
     * Edge type holding probe-1→probe-2 with 1 point and probe-2→probe-3 with 5 points.
     */
    static class Scored {
    }

    /**
     * Edge type whose single edge has the same endpoints as the first Scored edge but is of
     * another type.
     */
    static class Rated {
    }

    /**
     * Created with the same score column as Probe but never given vertices, so aggregating it
     * works on an empty set.
     */
    static class Unscored {
    }

    /** Counted by its label, not by its class name. */
    @GraphTag(label = "Probe")
    static class LabelledProbe {
    }

    /** A tag that no test creates, so that saving it fails. */
    @Data
    @GraphTag(label = "Unsaved")
    static class Unsaved {
        @GraphId
        private String id;
        @GraphProperty(name = "name", type = "string")
        private String name;
    }

    enum Mood { CALM, BUSY }

    /** Values kept as string properties and read back into their own types. */
    @Data
    @GraphTag(label = "Reading")
    public static class Reading {
        @GraphId
        private String id;
        @GraphProperty(name = "note", type = "string")
        private String note;
        @GraphProperty(name = "initial", type = "string")
        private Character initial;
        @GraphProperty(name = "serial", type = "string")
        private UUID serial;
        @GraphProperty(name = "mood", type = "string")
        private Mood mood;
        @GraphProperty(name = "amount", type = "string")
        private BigDecimal amount;
        @GraphProperty(name = "day", type = "string")
        private LocalDate day;
        @GraphProperty(name = "taken", type = "string")
        private Instant taken;
        /**
         * ZonedDateTime.equals compares offset and zone as well as the instant, so the +02:00
         * value only matches if its zone is kept.
         */
        @GraphProperty(name = "zoned", type = "string")
        private ZonedDateTime zoned;
    }

    @Data
    @GraphTag(label = "Gadget")
    static class Gadget {
        @GraphId
        private String id;
        @GraphProperty(name = "name", type = "string")
        private String name;
        @GraphProperty(name = "weight", type = "int")
        @Indexed(name = "gadget_by_weight")
        private Integer weight;
    }

    @Autowired
    private TenantFilter tenantFilter;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private NebulaGraphNGQLClient client;
    @Autowired
    private NebulaGraphTraversalRepository<Person, String, WorksAt> traversalRepository;
    /**
     * Typed on Probe and Scored, but the tests also pass Unscored and LabelledProbe through cast
     * to reach this same bean.
     */
    @Autowired
    private NebulaGraphAggregationRepository<Probe, String, Scored> aggregationRepository;
    /**
     * Object type arguments let the set-operation test hand it any class through cast.
     */
    @Autowired
    private NebulaGraphCompositeQueryRepository<Object, String, Object> compositeRepository;
    @Autowired
    private NebulaGraphAccessControlRepository accessControlRepository;
    @Autowired
    private NebulaGraphBaseRepositoryImpl<Object, String, Object> baseRepository;
    @Autowired
    private NebulaInitializer nebulaInitializer;

    /**
     * First eight characters of a random UUID, which are hex digits since its first hyphen sits at
     * index 8.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * The body runs through DemoTenant.request with the injected TenantFilter, so every repository
     * call happens inside a demo-tenant request.
     */
    private void inDemoRequest(DemoTenant.Body body) throws Exception {
        DemoTenant.request(tenantFilter, body);
    }

    private static Person person(String id, String name) {
        Person person = new Person();
        person.setId(id);
        person.setName(name);
        return person;
    }

    /**
     * Sets role, which tests use to find the edge again, plus global and a fixed start time.
     */
    private static WorksAt worksAt(String src, String dst, String role) {
        WorksAt worksAt = new WorksAt(src, dst);
        worksAt.setRole(role);
        worksAt.setGlobal("yes");
        worksAt.setStartDatetime(java.time.LocalDateTime.of(2024, 1, 1, 9, 0));
        return worksAt;
    }

    /**
     * IF NOT EXISTS lets both probe tests call this in any order and on every run. It must precede
     * their INSERT statements.
     */
    private void createProbeTypes() {
        client.executeMultiple(List.of("CREATE TAG IF NOT EXISTS Probe (score int)", "CREATE TAG IF NOT EXISTS Sample (kind string)",
                "CREATE EDGE IF NOT EXISTS Scored (points int)", "CREATE EDGE IF NOT EXISTS Rated (stars int)",
                "CREATE TAG IF NOT EXISTS Unscored (score int)"));
    }

    /**
     * Keeps row order. Stream.toList accepts nulls, so a row lacking the column gives null rather
     * than failing.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String column) {
        return rows.stream().map(row -> row.get(column)).toList();
    }

    @Test
    void patternAndRawTraversalQueriesAnswerFromTheStoredEdges() throws Exception {
        inDemoRequest(() -> {
            var persons = new NebulaGraphCRUDRepositoryImpl<>(client, Person.class, WorksAt.class);
            persons.saveVertex(person("a-" + run, "A " + run));
            persons.saveEdge(worksAt("a-" + run, "c-" + run, "pattern-" + run), false);

            // The role is unique to this run, so the pattern can only match the edge saved above.
            // Its source vertex name is read under the column properties($^.Person).name.
            List<Map<String, Object>> rows = traversalRepository.findByPattern(
                    "(v:Person)-[e:WorksAt{role: 'pattern-" + run + "'}]->(c)", Person.class, WorksAt.class);
            assertThat(column(rows, "properties($^.Person).name")).containsExactly("A " + run);

            // Raw nGQL, one step out of a-run over WorksAt, with the role yielded under the alias
            // role that column then reads.
            rows = traversalRepository.executeTraversalQuery(
                    "GO 1 STEPS FROM \"a-" + run + "\" OVER WorksAt YIELD properties(WorksAt).role AS role");
            assertThat(column(rows, "role")).containsExactly("pattern-" + run);
        });
    }

    @Test
    void aggregationsCountAndFoldVertexAndEdgeProperties() throws Exception {
        inDemoRequest(() -> {
            createProbeTypes();
            // Fixed ids mean a repeated INSERT writes over the same three vertices rather than
            // adding more, so the count stays 3.
            client.execute("INSERT VERTEX Probe (score) VALUES \"probe-1\": (10), \"probe-2\": (20), \"probe-3\": (60)");
            client.execute("INSERT EDGE Scored (points) VALUES 'probe-1' -> 'probe-2'@0 : (1), 'probe-2' -> 'probe-3'@0 : (5)");

            assertThat(aggregationRepository.countVertices(Probe.class)).isEqualTo(3);
            // Scores 10, 20 and 60 give a sum of 90, an average of 90 / 3 = 30, a min of 10 and a
            // max of 60. Points 1 and 5 give a sum of 6, an average of 3, a min of 1 and a max of
            // 5.
            assertThat(aggregationRepository.sumVertexProperty(Probe.class, "score")).isEqualTo(90.0);
            assertThat(aggregationRepository.avgVertexProperty(Probe.class, "score")).isEqualTo(30.0);
            assertThat(aggregationRepository.minVertexProperty(Probe.class, "score")).isEqualTo(10.0);
            assertThat(aggregationRepository.maxVertexProperty(Probe.class, "score")).isEqualTo(60.0);
            assertThat(aggregationRepository.countEdges(Scored.class)).isEqualTo(2);
            assertThat(aggregationRepository.sumEdgeProperty(Scored.class, "points")).isEqualTo(6.0);
            assertThat(aggregationRepository.avgEdgeProperty(Scored.class, "points")).isEqualTo(3.0);
            assertThat(aggregationRepository.minEdgeProperty(Scored.class, "points")).isEqualTo(1.0);
            assertThat(aggregationRepository.maxEdgeProperty(Scored.class, "points")).isEqualTo(5.0);
            // LabelledProbe is counted under its GraphTag label Probe, so it sees the same 3
            // vertices.
            assertThat(aggregationRepository.countVertices(cast(LabelledProbe.class))).isEqualTo(3);
            // Unscored has no vertices, so the maximum over nothing is expected as NaN rather than
            // 0 or an exception.
            assertThat(aggregationRepository.maxVertexProperty(cast(Unscored.class), "score")).isNaN();
        });
    }

    @Test
    void setOperationsCompareVerticesAndEdgesByIdentity() throws Exception {
        inDemoRequest(() -> {
            createProbeTypes();
            client.execute("INSERT VERTEX Sample (kind) VALUES \"probe-2\": ('both'), \"sample-only\": ('sample')");
            client.execute("INSERT VERTEX Probe (score) VALUES \"probe-1\": (10), \"probe-2\": (20), \"probe-3\": (60)");
            client.execute("INSERT EDGE Scored (points) VALUES 'probe-1' -> 'probe-2'@0 : (1), 'probe-2' -> 'probe-3'@0 : (5)");
            client.execute("INSERT EDGE Rated (stars) VALUES 'probe-1' -> 'probe-2'@0 : (4)");

            // Probe holds probe-1, probe-2 and probe-3, and Sample holds probe-2 and sample-only.
            // Their union is 4 ids, the intersection is probe-2 alone, and Probe minus Sample
            // leaves probe-1 and probe-3.
            assertThat(column(compositeRepository.union(cast(Probe.class), cast(Sample.class)), "v1")).hasSize(4);
            assertThat(column(compositeRepository.intersect(cast(Probe.class), cast(Sample.class)), "v1"))
                    .singleElement().asString().contains("probe-2");
            assertThat(column(compositeRepository.minus(cast(Probe.class), cast(Sample.class)), "v1"))
                    .hasSize(2).noneMatch(v -> v.toString().contains("probe-2"));
            // Edges are expected to be told apart by type. probe-1→probe-2 exists as both Scored
            // and Rated, yet the intersection is empty, the union holds all 3 edges and Scored
            // minus Rated keeps both Scored edges.
            assertThat(compositeRepository.unionEdges(cast(Scored.class), cast(Rated.class))).hasSize(3);
            assertThat(compositeRepository.intersectEdges(cast(Scored.class), cast(Rated.class))).isEmpty();
            assertThat(compositeRepository.minusEdges(cast(Scored.class), cast(Rated.class))).hasSize(2);
        });
    }

    /**
     * Unchecked cast that lets a Class be passed where a repository's type parameter is fixed,
     * such as Sample into the Probe-typed beans.
     */
    @SuppressWarnings("unchecked")
    private static <X> Class<X> cast(Class<?> type) {
        return (Class<X>) type;
    }

    @Test
    void usersAreCreatedGrantedRevokedAndDropped() throws Exception {
        inDemoRequest(() -> {
            String user = "user_" + run.replace('-', '_');
            // The password contains a single quote, so this call only passes if the quote is
            // carried into the statement correctly.
            accessControlRepository.createUser(user, "it's secret");
            accessControlRepository.grantRoleToUser("ADMIN", user);
            accessControlRepository.grantPermissionToRole("READ", "ADMIN");
            accessControlRepository.revokePermissionFromRole("READ", "ADMIN");
            accessControlRepository.revokeRoleFromUser("ADMIN", user);
            // Runs after the grants were revoked. The user still exists, so creating it again must
            // fail.
            assertThatThrownBy(() -> accessControlRepository.createUser(user, "again")).isInstanceOf(RuntimeException.class);

            accessControlRepository.dropUser(user);
            // Once dropped, the user can neither be granted a role nor dropped again.
            assertThatThrownBy(() -> accessControlRepository.grantRoleToUser("ADMIN", user)).isInstanceOf(RuntimeException.class);
            assertThatThrownBy(() -> accessControlRepository.dropUser(user)).isInstanceOf(RuntimeException.class);
            // A role name containing a semicolon is expected to fail as IllegalArgumentException,
            // a narrower type than the server failures above.
            assertThatThrownBy(() -> accessControlRepository.grantRoleToUser("ADMIN; DROP", "x"))
                    .isInstanceOf(IllegalArgumentException.class);
        });
    }

    @Test
    void scanCreatesThenAltersEveryTagAndEdgeTypeAndTheirIndexes() throws Exception {
        String entities = "com.branodor.framework.data.nebulagraph.graphentity";
        inDemoRequest(() -> {
            nebulaInitializer.scanAndCreateTypes(AutoScanMode.CREATE, entities, true);
            assertThat(baseRepository.isTagExist(cast(Person.class))).isTrue();
            assertThat(baseRepository.isEdgeTypeExist(cast(WorksAt.class))).isTrue();
            assertThat(baseRepository.getExistingFieldsTag(cast(Person.class)))
                    .containsKeys("username", "name", "age", "birthDate", "geographyText");
            assertThat(client.executeSupply("DESCRIBE TAG Company").isSucceeded()).isTrue();
            assertThat(client.executeSupply("DESCRIBE EDGE CreatedAt").isSucceeded()).isTrue();
            // This DROP only succeeds if the CREATE scan made Group_index_1, and it leaves that
            // index gone before the UPDATE scan.
            assertThat(client.executeSupply("DROP TAG INDEX Group_index_1").isSucceeded()).isTrue();

            nebulaInitializer.scanAndCreateTypes(AutoScanMode.UPDATE, entities, false);
            // After dropIndexes on Person, Person_index_1 no longer exists, so dropping it by hand
            // is expected to fail.
            baseRepository.dropIndexes(List.of(Person.class));
            assertThat(client.executeSupply("DROP TAG INDEX Person_index_1").isSucceeded()).isFalse();
        });
    }

    @Test
    void alterAddsWhatATypeLacksAndSkipsATypeWithNothingToChange() throws Exception {
        inDemoRequest(() -> {
            client.execute("CREATE TAG IF NOT EXISTS Gadget (name string)");
            // The tag already has name, so weight can only come from the alter, as the field check
            // below confirms.
            baseRepository.alterTag(cast(Gadget.class));
            assertThat(baseRepository.getExistingFieldsTag(cast(Gadget.class))).containsKeys("name", "weight");
            // The index is named after @Indexed on weight, so the DROP of gadget_by_weight
            // succeeds only if createIndexes made it.
            baseRepository.createIndexes(List.of(Gadget.class));
            assertThat(client.executeSupply("DROP TAG INDEX gadget_by_weight").isSucceeded()).isTrue();

            baseRepository.createEdgeType(cast(WorksFor.class));
            // WorksFor was just created from the same class, so this alter has nothing to add and
            // must still complete without error.
            baseRepository.alterEdgeType(cast(WorksFor.class));
            assertThat(baseRepository.isEdgeTypeExist(cast(WorksFor.class))).isTrue();
        });
    }

    @Test
    void spacesAreCreatedFoundAndRunFromAScript() throws Exception {
        String space = "space_" + run.replace('-', '_');
        inDemoRequest(() -> {
            // The space name is new each run, so it must be absent before createSpace.
            assertThat(baseRepository.isSpaceExist(space)).isFalse();
            assertThat(baseRepository.createSpace(space, 1, 1, "FIXED_STRING", 64)).isTrue();
            assertThat(baseRepository.isSpaceExist(space)).isTrue();

            // Runs the statements in nebula/script-space.ngql for the tenant-context bean. The
            // test expects them to create script_space.
            NebulaGraphConfig.initSpace(applicationContext.getBean(StringUtils.TENANT_CONTEXT, TenantContext.class),
                    "nebula/script-space.ngql", applicationContext);
            assertThat(baseRepository.isSpaceExist("script_space")).isTrue();
        });
    }

    @Test
    void crudRepositorySavesAndDeletesInBatchesAndInParallel() throws Exception {
        inDemoRequest(() -> {
            var persons = new NebulaGraphCRUDRepositoryImpl<>(client, Person.class, WorksAt.class);
            String name = "Batch " + run;
            // Both save methods are expected to return the entities in input order, which the
            // containsExactly checks rely on.
            List<Person> saved = persons.saveAllVertex(List.of(person("b1-" + run, name), person("b2-" + run, name)));
            List<Person> parallel = persons.saveAllVertexParallel(
                    List.of(person("b3-" + run, name), person("b4-" + run, name), person("b5-" + run, name)));
            assertThat(saved).extracting(Person::getId).containsExactly("b1-" + run, "b2-" + run);
            assertThat(parallel).extracting(Person::getId).containsExactly("b3-" + run, "b4-" + run, "b5-" + run);
            // No test creates the Unsaved tag, so the parallel save fails, and the failure is
            // expected to surface as NebulaGraphException.
            assertThatThrownBy(() -> new NebulaGraphCRUDRepositoryImpl<>(client, Unsaved.class, WorksAt.class)
                    .saveAllVertexParallel(List.of(new Unsaved()))).isInstanceOf(NebulaGraphException.class);
            // All five vertices share one name, so this run's name finds exactly 5.
            assertThat(persons.findVertexByProperty("name", name)).hasSize(5);

            List<WorksAt> edges = List.of(worksAt("b1-" + run, "b2-" + run, "batch-" + run),
                    worksAt("b1-" + run, "b3-" + run, "batch-" + run));
            // Both edges leave b1-run and carry this run's role, so each lookup below finds 2.
            assertThat(persons.saveEdges(edges, false)).hasSize(2);
            assertThat(persons.findEdgesByVertexId("b1-" + run, true)).hasSize(2);
            assertThat(persons.findEdgesByProperty("role", "batch-" + run)).hasSize(2);
            persons.deleteAllEdge(edges);
            assertThat(persons.findEdgesByVertexId("b1-" + run, true)).isEmpty();

            // b1-run is deleted as an entity and b2-run and b3-run by id. Of the five saved
            // vertices only b4-run and b5-run remain.
            persons.deleteVertex(person("b1-" + run, name), true);
            persons.deleteAllVertex(List.of("b2-" + run, "b3-" + run), false);
            assertThat(persons.findVertexByProperty("name", name)).extracting(Person::getId)
                    .containsExactlyInAnyOrder("b4-" + run, "b5-" + run);
            // An empty id list is refused with InvalidIdException instead of returning no
            // vertices.
            assertThatThrownBy(() -> persons.findVertexByIds(List.of())).isInstanceOf(InvalidIdException.class);

            // Removes Person vertices beyond this run's, since findVertexAll is then expected to
            // be empty.
            persons.deleteAllVertexEntities();
            assertThat(persons.findVertexAll()).isEmpty();
        });
    }

    @Test
    void valuesKeptAsStringsAreReadBackIntoTheirTypes() throws Exception {
        inDemoRequest(() -> {
            baseRepository.createTag(cast(Reading.class));
            Reading reading = new Reading();
            reading.setId("r-" + run);
            // Double quotes inside a string property, which must survive the save.
            reading.setNote("Say \"hi\"");
            reading.setInitial('R');
            reading.setSerial(UUID.randomUUID());
            reading.setMood(Mood.BUSY);
            reading.setAmount(new BigDecimal("12.50"));
            reading.setDay(LocalDate.of(2024, 3, 15));
            reading.setTaken(Instant.parse("2024-03-15T10:15:30Z"));
            reading.setZoned(ZonedDateTime.parse("2024-03-15T10:15:30+02:00"));
            // The check uses the field-by-field equals from @Data, covering every typed value held
            // in a string column.
            assertThat(new NebulaGraphCRUDRepositoryImpl<>(client, Reading.class, WorksAt.class).saveVertex(reading))
                    .isEqualTo(reading);
        });
    }

    @Test
    void vertexOnlyRepositorySavesFindsEdgesAndDeletes() throws Exception {
        inDemoRequest(() -> {
            // The repository from the simple package takes no edge type parameter. Edge lookups
            // pass the edge class with each call instead.
            var companies = new com.branodor.framework.data.nebulagraph.repository.simple.impl
                    .NebulaGraphCRUDRepositoryImpl<Company, String>(client, Company.class);
            Company first = new Company();
            first.setId("s1-" + run);
            first.setName("Simple " + run);
            Company second = new Company();
            // second has no id set, and after the parallel save only its name is checked.
            second.setName("Simple " + run);
            assertThat(companies.saveAllVertex(List.of(first))).extracting(Company::getId).containsExactly("s1-" + run);
            assertThat(companies.saveAllVertexParallel(List.of(second))).singleElement()
                    .extracting(Company::getName).isEqualTo("Simple " + run);
            assertThatThrownBy(() -> new com.branodor.framework.data.nebulagraph.repository.simple.impl
                    .NebulaGraphCRUDRepositoryImpl<Unsaved, String>(client, Unsaved.class).saveAllVertexParallel(List.of(new Unsaved())))
                    .isInstanceOf(NebulaGraphException.class);

            // The edge runs from p-run into s1-run. Looking up s1-run below is expected to give an
            // edge whose dst_vid is p-run.
            new NebulaGraphCRUDRepositoryImpl<>(client, Person.class, WorksAt.class)
                    .saveEdge(worksAt("p-" + run, "s1-" + run, "simple"), false);
            assertThat(companies.findEdgesByVertexId("s1-" + run, false, WorksAt.class))
                    .extracting(WorksAt::getDst_vid).containsExactly("p-" + run);

            // Deleting s1-run with true is expected to remove its edge too. Of the two companies
            // named for this run only second then remains.
            companies.deleteAllVertex(List.of("s1-" + run), true);
            assertThat(companies.findVertexByProperty("name", "Simple " + run)).hasSize(1);
            assertThat(companies.findEdgesByVertexId("s1-" + run, false, WorksAt.class)).isEmpty();
        });
    }
}
