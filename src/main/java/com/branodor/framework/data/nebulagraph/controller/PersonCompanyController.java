/*
 * Provides create, read and delete endpoints under /api/person-company for Person and Company
 * vertices and WorksAt edges. The constructor builds two repositories over one shared nGQL client,
 * one per vertex type, and both use WorksAt as the edge type. Every WorksAt endpoint goes through
 * the Person repository. The property-search endpoints parse a query-string fragment into a
 * single-valued map before handing it to the repository.
 */
package com.branodor.framework.data.nebulagraph.controller;

import com.branodor.framework.data.nebulagraph.client.NebulaGraphNGQLClient;
import com.branodor.framework.data.nebulagraph.graphentity.edge.WorksAt;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Company;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Person;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphCRUDRepository;
import com.branodor.framework.data.nebulagraph.repository.impl.NebulaGraphCRUDRepositoryImpl;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/api/person-company")
public class PersonCompanyController {

  /**
   * Serves the Person vertex endpoints and also every WorksAt edge endpoint in this class.
   */
  private final NebulaGraphCRUDRepository<Person, String, WorksAt> personRepository;
  private final NebulaGraphCRUDRepository<Company, String, WorksAt> companyRepository;

  @Autowired
  public PersonCompanyController(
      NebulaGraphNGQLClient nebulaGraphClient) {
    // The repositories are constructed here rather than injected, so each one gets its own vertex
    // class while sharing the same client instance.
    this.personRepository = new NebulaGraphCRUDRepositoryImpl<>(nebulaGraphClient, Person.class, WorksAt.class);
    this.companyRepository = new NebulaGraphCRUDRepositoryImpl<>(nebulaGraphClient, Company.class, WorksAt.class);

  }

  /**
   * Swagger grouping only; it has no effect on routing.
   */
  @Tag(name = "Person")
  @PostMapping("/person")
  public ResponseEntity<?> savePerson(@RequestBody Person person) {
    return ResponseEntity.ok(personRepository.saveVertex(person));
  }

  @Tag(name = "Person")
  @GetMapping("/person/{id}")
  public Person getPerson(@PathVariable(value = "id") String id) {
    return personRepository.findVertexById(id);
  }

  @Tag(name = "Person")
  @GetMapping("/personAll")
  public List<Person> getPersonAll() {
    return personRepository.findVertexAll();
  }

  @Tag(name = "Person")
  @GetMapping("/person/properties")
  public List<Person> getPersonByProperties(@RequestParam("params") String params) {
    // Prefixing "?" lets UriComponentsBuilder parse the raw string as a query. For example,
    // "name=Ann&age=30" becomes "?name=Ann&age=30" and yields {name=Ann, age=30}. toSingleValueMap
    // keeps only the first value of a repeated key.
    params = "?" + params;
    Map<String, String> paramsMap = UriComponentsBuilder.fromUriString(params).build().getQueryParams()
        .toSingleValueMap();
    return personRepository.findVertexByProperties(paramsMap);
  }

  @Tag(name = "Person")
  @DeleteMapping("/person/{id}")
  public void deletePerson(@PathVariable(value = "id") String id,
      @RequestParam(value = "isEgdeRelated", required = true, defaultValue = "false") Boolean isEgdeRelated) {
    personRepository.deleteVertexById(id, isEgdeRelated);
  }

  @Tag(name = "Company")
  @PostMapping("/company")
  public ResponseEntity<?> saveCompany(@RequestBody Company company) {
    return ResponseEntity.ok(companyRepository.saveVertex(company));
  }

  @Tag(name = "Company")
  @GetMapping("/company/{id}")
  public Company getCompany(@PathVariable(value = "id") String id) {
    return companyRepository.findVertexById(id);
  }

  @Tag(name = "Company")
  @GetMapping("/companies")
  public List<Company> getCompanies(@RequestParam("ids") String ids) {
    // Splits on commas with no trimming. For example, "c1, c2" gives the ids "c1" and " c2", and
    // an empty string yields a single empty id.
    return companyRepository.findVertexByIds(Arrays.asList(ids.split(",")));
  }

  @Tag(name = "Company")
  @GetMapping("/company/properties")
  public List<Company> getCompanyByProperties(@RequestParam("params") String params) {
    params = "?" + params;
    Map<String, String> paramsMap = UriComponentsBuilder.fromUriString(params).build().getQueryParams()
        .toSingleValueMap();
    return companyRepository.findVertexByProperties(paramsMap);
  }

  @Tag(name = "Company")
  @GetMapping("/companyAll")
  public List<Company> getCompanyAll() {
    return companyRepository.findVertexAll();
  }

  @Tag(name = "Company")
  @DeleteMapping("/company/{id}")
  public void deleteCompany(@PathVariable(value = "id") String id,
      @RequestParam(value = "isEgdeRelated", required = false) Boolean isEgdeRelated) {
    // Boolean.TRUE.equals maps a null flag to false without unboxing, so an omitted flag does not
    // throw.
    companyRepository.deleteVertexById(id, Boolean.TRUE.equals(isEgdeRelated));
  }


  @Tag(name = "Worksat")
  @PostMapping("/worksat")
  public ResponseEntity<?> saveWorksAt(@RequestBody WorksAt worksAt,
      @RequestParam(value = "isUpdate", required = false) Boolean isUpdate) {
    return ResponseEntity.ok(personRepository.saveEdge(worksAt, Boolean.TRUE.equals(isUpdate)));
  }

  @Tag(name = "Worksat")
  @GetMapping("/worksat/{srcId}/{dstId}")
  public WorksAt getWorksAt(@PathVariable(value = "srcId") String srcId,
      @PathVariable(value = "dstId") String dstId) {
    // The edge is looked up by a WorksAt built from the two path ids.
    return personRepository.findEdgeById(new WorksAt(srcId, dstId));
  }

  @Tag(name = "Worksat")
  @GetMapping("/worksatAll")
  public List<WorksAt> getWorksAtAll() {
    return personRepository.findEdgeAll();
  }

  @Tag(name = "Worksat")
  @GetMapping("/worksat/properties")
  public List<WorksAt> getWorksAtProperties(@RequestParam("params") String params) {
    params = "?" + params;
    Map<String, String> paramsMap = UriComponentsBuilder.fromUriString(params).build().getQueryParams()
        .toSingleValueMap();
    return personRepository.findEdgesByProperties(paramsMap);
  }

  @Tag(name = "Worksat")
  @GetMapping("/worksat/{src_dst_Id}")
  public List<WorksAt> getWorksAts(@PathVariable(value = "src_dst_Id") String src_dst_Id,
      @RequestParam("isOutEdge") Boolean isOutEdge) {
    // isOutEdge is required and is passed as-is to the repository. A missing value makes Spring
    // reject the request.
    return personRepository.findEdgesByVertexId(src_dst_Id, isOutEdge);
  }

  @Tag(name = "Worksat")
  @DeleteMapping("/worksat/{srcId}/{dstId}")
  public void deleteWorksAt(@PathVariable(value = "srcId") String srcId,
      @PathVariable(value = "dstId") String dstId) {
    // The edge to delete is identified by a WorksAt built from the same two path ids used in
    // getWorksAt.
    personRepository.deleteEdge(new WorksAt(srcId, dstId));
  }

}
