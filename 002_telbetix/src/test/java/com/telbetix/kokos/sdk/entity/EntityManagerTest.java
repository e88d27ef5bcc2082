package com.telbetix.kokos.sdk.entity;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.RedisDataSourceProvider;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileDataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.fs.FileEntitySliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.entity.annotations.Action;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.model.query.enums.PaginationDirection;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityMerger;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.repository.UpdateOptions;
import com.telbetix.kokos.sdk.entity.repository.UpdateStrategy;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.documentdb.WanderlustDocumentDbBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.relationaldb.WanderlustRelationalDbBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.service.WanderlustServiceBootstrap;
import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.dsl.scpsch.ScpSchInterpreter;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.variable.VariableManager;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.util.RegexManager;
import java.util.LinkedHashMap;
import java.util.Map;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Entities through EntityManager: the YAML entities of examples/ on files, on PostgreSQL with a
 * secondary slice on a document database, and an annotated entity with its own repository.
 */
class EntityManagerTest {
    /**
     * "jdbc:" is prefixed to this URI for the direct JDBC connection that rebuilds the table.
     */
    private static final String PG_URI = "postgresql://127.0.0.1:5432/telbetix";
    /**
     * Shared by every test in the class. Tests drop the collections they use before writing.
     */
    private static MongoServer mongo;
    private static String mongoUri;

    /**
     * A new folder for each test, so file writes from one test are not seen by the next.
     */
    @TempDir
    Path library;
    private ExecutionContext context;

    @BeforeAll
    static void startHosts() {
        // Binding port 0 picks a free port, read back to build mongoUri.
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 0);
        mongoUri = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
        // Reset before registering, so registrations left by other classes don't remain.
        EntityRegistry.reset();
        // CNCLI, CNART, CNAGE and CNMAG have no registration of their own, so these tests rely on
        // this "*" entry to reach WanderlustRepository.
        EntityRegistry.getInstance().register("*", new Entity(), new WanderlustRepository());
        EntityRegistry.getInstance().register("CNPER", new Person(), new PersonRepository());
        WanderlustRelationalDbBootstrap.register();
        WanderlustDocumentDbBootstrap.register();
        WanderlustServiceBootstrap.register();
    }

    @AfterAll
    static void stopHosts() {
        mongo.shutdownNow();
        EntityRegistry.reset();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Files.walk also yields folders, which are filtered out. Their paths are rebuilt by
        // createDirectories on each target's parent.
        Path examples = Path.of("../examples/me-std/library");
        try (Stream<Path> files = Files.walk(examples)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path target = library.resolve(examples.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }
        App app = new App();
        SourceLibrary source = new SourceLibrary();
        source.setPath(library);
        app.getLibraries().put("ENT", source);
        // CNMAG below refers to the document data source by the key STOCK given here.
        RelationalDatabaseDataSource articles = new RelationalDatabaseDataSource();
        articles.setId("ARTICLES");
        articles.setUri(PG_URI);
        articles.setUsername("telbetix");
        articles.setPassword("telbetix");
        app.getDataSources().put("ARTICLES", articles);
        DocumentDatabaseDataSource stock = new DocumentDatabaseDataSource();
        stock.setId("STOCK");
        stock.setUri(mongoUri);
        stock.setDatabase("telbetix");
        app.getDataSources().put("STOCK", stock);
        context = new ExecutionContext();
        context.setApp(app);
        context.setUser(new KokosUser());
    }

    /**
     * Reads the arguments as name/value pairs: entity("COD", "C04", "NAM", "Neri") sets COD=C04
     * and NAM=Neri. An odd count fails on oavs[i + 1], and a non-String name fails the cast.
     */
    private static Entity entity(Object... oavs) {
        Entity entity = new Entity();
        for (int i = 0; i < oavs.length; i += 2) {
            entity.setOavValue((String) oavs[i], oavs[i + 1]);
        }
        return entity;
    }

    @Test
    void yamlEntityOnFilesWithSecondarySlice() throws Exception {
        try (EntityManager<Entity> customers = new EntityManager<>("CNCLI", context)) {
            // CNT is expected to come with the customer even though, per the class comment, it
            // lives on a secondary slice.
            Entity rossi = customers.findById("C01");
            assertEquals("Rossi", rossi.getOavs().get("NAM"));
            assertEquals("Brescia", rossi.getOavs().get("CIT"));
            assertEquals(4, rossi.getOavs().get("CNT"));

            // Filters CIT=Brescia, orders by NAM descending and takes one row at a time. Pages
            // give C03, then C01, then nothing, so C03's name sorts after "Rossi".
            EntityQuery query = EntityQuery.fromFun(Fun.fromString(
                    "F(EXB;X;) INPUT(FILTER(OAV(CIT) OPE(EQ) VAL(Brescia)) ORDER_BY(OAV(NAM) ORDER(DESC)) PAGINATION(LIMIT(1)))"));
            FindResult<Entity> page = customers.find(query);
            assertEquals(List.of("C03"), page.getElements().stream().map(e -> e.getOavs().get("COD")).toList());
            // The cursor of the page just read is passed back with NEXT and a size of 1 to fetch
            // the following page.
            query.setPagination(new PaginationModel(page.getNextCursor(), PaginationDirection.NEXT, 1));
            page = customers.find(query);
            assertEquals(List.of("C01"), page.getElements().stream().map(e -> e.getOavs().get("COD")).toList());
            assertEquals(4, page.getElements().getFirst().getOavs().get("CNT"));
            query.setPagination(new PaginationModel(page.getNextCursor(), PaginationDirection.NEXT, 1));
            assertTrue(customers.find(query).getElements().isEmpty());

            // Creating writes both slices: the name and city to customers.json and the CNT slice
            // to visits.json, where C04 then appears.
            Entity created = customers.create(entity("COD", "C04", "NAM", "Neri", "CIT", "Roma", "CNT", 2));
            assertEquals(2, created.getOavs().get("CNT"));
            assertTrue(Files.readString(library.resolve("data/customers.json")).contains("Roma"));
            assertTrue(Files.readString(library.resolve("data/visits.json")).contains("C04"));

            // Only CNT is given, yet NAM stays "Bianchi", so an update merges into the stored
            // entity rather than replacing it.
            Entity updated = customers.updateById("C02", entity("CNT", 7));
            assertEquals("Bianchi", updated.getOavs().get("NAM"));
            assertEquals(7, customers.findById("C02").getOavs().get("CNT"));

            // Deletion must also remove C01 from the secondary slice's file.
            customers.deleteById("C01");
            assertThrows(EntityNotFoundException.class, () -> customers.findById("C01"));
            assertFalse(Files.readString(library.resolve("data/visits.json")).contains("C01"));

            // The first action's FUN carries the entity as object 1, with CNCLI split into CN and
            // CLI and the code C03.
            List<TelbetixDataNode> actions = customers.resolveActions(customers.findById("C03"));
            assertEquals("F(EXD;*SCO;) 1(CN;CLI;C03)", actions.getFirst().getFun());
            assertEquals("Show", actions.getFirst().getDecode());
        }
    }

    @Test
    void yamlEntityOnPostgresqlWithDocumentDatabaseSecondary() throws Exception {
        // Dropping and recreating cnart makes each run start from an empty table.
        try (Connection connection = DriverManager.getConnection("jdbc:" + PG_URI, "telbetix", "telbetix")) {
            connection.createStatement().execute("DROP TABLE IF EXISTS cnart");
            connection.createStatement().execute("CREATE TABLE cnart (code varchar(10) PRIMARY KEY, description varchar(40), price numeric(9,2))");
        }
        try (EntityManager<Entity> articles = new EntityManager<>("CNART", context);
             MongoClient client = MongoClients.create(mongoUri)) {
            client.getDatabase("telbetix").getCollection("stock").drop();
            // A2 has no QTY, so it gets no stock document at creation, unlike A1 and A3.
            articles.create(entity("COD", "A1", "DES", "Bolt", "PRC", 0.5, "QTY", 100));
            articles.create(entity("COD", "A2", "DES", "Nut", "PRC", 0.2));
            articles.create(entity("COD", "A3", "DES", "Screw", "PRC", 1.5, "QTY", 10));

            assertEquals(100, articles.findById("A1").getOavs().get("QTY"));
            // QTY is stored in a separate collection, keyed by "article", under the nested field
            // stock.quantity.
            Document stock = client.getDatabase("telbetix").getCollection("stock").find(Filters.eq("article", "A1")).first();
            assertEquals(100, ((Document) stock.get("stock")).get("quantity"));

            // PRC < 1 keeps Bolt (0.5) and Nut (0.2) and drops Screw (1.5). DES descending then
            // gives Nut before Bolt.
            EntityQuery query = EntityQuery.fromFun(Fun.fromString(
                    "F(EXB;X;) INPUT(FILTER(OAV(PRC) OPE(LT) VAL(1)) ORDER_BY(OAV(DES) ORDER(DESC)) PAGINATION(LIMIT(5)))"));
            FindResult<Entity> cheap = articles.find(query);
            assertEquals(List.of("Nut", "Bolt"), cheap.getElements().stream().map(e -> e.getOavs().get("DES")).toList());
            assertEquals(0.5, cheap.getElements().get(1).getOavs().get("PRC"));

            // One update touches both stores. A2's QTY of 5 is read back afterwards, although A2
            // had no stock document before.
            articles.updateById("A2", entity("QTY", 5, "PRC", 0.3));
            Entity nut = articles.findById("A2");
            assertEquals(5, nut.getOavs().get("QTY"));
            assertEquals(0.3, nut.getOavs().get("PRC"));

            articles.deleteById("A1");
            assertThrows(EntityNotFoundException.class, () -> articles.findById("A1"));
            // Deleting A1 must remove its stock document as well as its table row.
            assertEquals(0, client.getDatabase("telbetix").getCollection("stock").countDocuments(Filters.eq("article", "A1")));
            assertEquals(Set.of("A2", "A3"), articles.find().getElements().stream().map(e -> e.getOavs().get("COD")).collect(java.util.stream.Collectors.toSet()));
        }
    }

    @Test
    void yamlEntityOnAService() throws Exception {
        // CNAGE reads and writes through the service KS_AGE, mapping COD to the field CODE and NAM
        // to NAME.
        Files.writeString(library.resolve("ENTITIES/CNAGE.yaml"), """
                entityClass: CNAGE
                idOav: COD
                oavs: {COD: {description: Code}, NAM: {description: Name}}
                dataDefinition:
                  dataSourceDefinitions:
                    agents: {type: SERVICE, service: KS_AGE}
                  oavs:
                    COD: {mappings: [{defId: agents, field: CODE}]}
                    NAM: {mappings: [{defId: agents, field: NAME}]}
                """);
        Map<String, Map<String, String>> agents = new LinkedHashMap<>();
        List<String> funs = new ArrayList<>();
        // Keeps agents in a map keyed by object 1's code and records "service function" for each
        // call. INS.NEW and UPD.BID merge the OAVS of INPUT into the agent, DEL.BID removes it,
        // and any other function changes nothing. Every call answers with a table of all agents,
        // except FND.BID, which answers only with the matching one.
        context.setServiceCaller(new IServiceCaller() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends TelbetixDataStructure> T executeFun(ExecutionContext ctx, Fun fun, Class<T> type) {
                funs.add(fun.getService() + " " + fun.getFunction());
                String id = fun.getObj1().getK();
                switch (fun.getFunction()) {
                    // computeIfAbsent seeds a new agent with CODE equal to its id, so creation and
                    // update share one path.
                    case "INS.NEW", "UPD.BID" -> agents.computeIfAbsent(id, k -> new LinkedHashMap<>(Map.of("CODE", k)))
                            .putAll(RegexManager.parseKeyValueBetweenBrackets(RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS")));
                    case "DEL.BID" -> agents.remove(id);
                    default -> {
                    }
                }
                TelbetixDataTable table = new TelbetixDataTable();
                agents.forEach((code, fields) -> {
                    if (!fun.getFunction().equals("FND.BID") || code.equals(id)) {
                        TelbetixDataRow row = new TelbetixDataRow();
                        fields.forEach((name, value) -> {
                            TelbetixDataCell cell = new TelbetixDataCell();
                            cell.setValue(value);
                            row.getCells().put(name, cell);
                        });
                        table.getRows().add(row);
                    }
                });
                // The unchecked cast holds because the calls here are answered with
                // TelbetixDataTable.
                return (T) table;
            }
        });
        try (EntityManager<Entity> manager = new EntityManager<>("CNAGE", context)) {
            manager.create(entity("COD", "A1", "NAM", "Ann"));
            manager.create(entity("COD", "A2", "NAM", "Bob"));
            manager.updateById("A2", entity("NAM", "Bea"));
            assertEquals("Bea", manager.findById("A2").getOavs().get("NAM"));
            manager.deleteById("A1");
            assertEquals(List.of("A2"), manager.find().getElements().stream().map(e -> e.getOavs().get("COD")).toList());
            // containsAll checks only that each function was called, not the order or how many
            // times.
            assertTrue(funs.containsAll(List.of("KS_AGE INS.NEW", "KS_AGE UPD.BID", "KS_AGE DEL.BID", "KS_AGE FND.ALL")), funs.toString());
        }
    }

    @Test
    void annotatedEntityWithItsRepository() throws Exception {
        try (EntityManager<Person> people = new EntityManager<>("CNPER", context)) {
            // The id OAV is taken from the field annotated both @Id and @TelbetixOav(id = "COD").
            assertEquals("COD", people.getDefinition().getIdOav());
            // Ids 1 to 3 get names P3, P2 and P1, reversed so that ordering by NAM differs from
            // ordering by id.
            for (long id = 1; id <= 3; id++) {
                Person person = people.newInstance();
                person.code = id;
                person.name = "P" + (4 - id);
                people.create(person);
            }
            assertEquals("P2", people.findById(2L).name);
            // COD > 1 keeps ids 2 (P2) and 3 (P1). NAM ascending puts P1 first, and a limit of 1
            // leaves only id 3.
            EntityQuery query = new EntityQuery()
                    .setFilters(List.of(new FilterModel("COD", Operator.greaterThan, "1")))
                    .setOrderBy(OrderByModel.parse("OAV(NAM) ORDER(ASC)"))
                    .setPagination(new PaginationModel(null, PaginationDirection.NEXT, 1));
            FindResult<Person> page = people.find(query);
            assertEquals(List.of(3L), page.getElements().stream().map(p -> p.code).toList());

            // Only the name is set, and code stays null, so the default strategy merges the name
            // into the stored person.
            Person change = new Person();
            change.name = "Renamed";
            assertEquals("Renamed", people.updateById(2L, change).name);
            // The same change is expected to be rejected when REPLACE is asked for.
            assertThrows(RepositoryException.class, () -> people.updateById(2L, change, UpdateOptions.of(UpdateStrategy.REPLACE, null)));
            people.deleteById(1L);
            assertThrows(EntityNotFoundException.class, () -> people.findById(1L));
            // The OPEN action's "[T1];[P1];[K1]" is expected to become CN;PER;3 for the person
            // with code 3.
            assertEquals("F(EXB;KS_1;) 1(CN;PER;3)", people.resolveActions(people.findById(3L)).getFirst().getFun());
        }
    }

    @Test
    void schedaResolvesAnOavOfItsEntity() throws Exception {
        // Sets the global callback, so the scheda's [I/NAM] goes to VariableManager. That class
        // opens an EntityManager over "CN"+"CLI" and reads C02's NAM, which is "Bianchi".
        KokosScpConfiguration.getInstance().setVariableCallback(new VariableManager());
        TelbetixSch sch = new ScpSchInterpreter().buildSchedaFromText("::G.SEZ Pos(A) Tit([I/NAM])",
                Fun.fromString("F(EXD;*SCO;) 1(CN;CLI;C02)"), context);
        assertEquals("Bianchi", sch.getSections().getFirst().getTitle());
    }

    @Test
    void rowsEqualOnTheSortKeysArePagedOnce() throws Exception {
        try (EntityManager<Entity> customers = new EntityManager<>("CNCLI", context)) {
            // Orders by CIT only, one row per page, until a page comes back empty. C01 and C03
            // share Brescia and must each appear once, before C02's city.
            EntityQuery query = EntityQuery.fromFun(Fun.fromString("F(EXB;X;) INPUT(ORDER_BY(OAV(CIT) ORDER(ASC)) PAGINATION(LIMIT(1)))"));
            List<Object> codes = new ArrayList<>();
            // The first find runs once. Each later one uses the cursor set at the end of the
            // previous pass.
            for (FindResult<Entity> page = customers.find(query); !page.getElements().isEmpty(); page = customers.find(query)) {
                codes.add(page.getElements().getFirst().getOavs().get("COD"));
                query.setPagination(new PaginationModel(page.getNextCursor(), PaginationDirection.NEXT, 1));
            }
            assertEquals(List.of("C01", "C03", "C02"), codes);
        }
    }

    @Test
    void queryPartsSurviveTheirFunForm() throws Exception {
        // The filters written as FUN syntax must parse back with their OAVs in the same order.
        String fun = FilterModel.toFunSyntax(List.of(new FilterModel("A", Operator.equals, "1"), new FilterModel("B", Operator.inlist, "2")));
        assertEquals(List.of("A", "B"), FilterModel.parse(fun).stream().map(FilterModel::getOav).toList());
        // B is projected out, so A stays included and B does not.
        String projections = ProjectionModel.toFunSyntax(List.of(new ProjectionModel("B", false)));
        List<ProjectionModel> parsed = ProjectionModel.parse(RegexManager.parseKeyValueBetweenBrackets(projections).get("PROJECTIONS"));
        assertTrue(ProjectionModel.shouldIncludeOav(parsed, "A"));
        assertFalse(ProjectionModel.shouldIncludeOav(parsed, "B"));
        // The order keyword is read regardless of case: "desc" gives DESC.
        assertEquals(Order.DESC, OrderByModel.parse("OAV(A) ORDER(desc)").getFirst().getOrder());
    }

    @Test
    void yamlEntityOnADocumentDatabase() throws Exception {
        // COD is an ObjectId generated on insert, and ARE is read from the nested size.area. The
        // query hides documents whose active is false.
        Files.writeString(library.resolve("ENTITIES/CNMAG.yaml"), """
                entityClass: CNMAG
                idOav: COD
                idOavAutogenerated: true
                oavs: {COD: {dataType: OBJECT_ID}, NAM: {}, ARE: {dataType: INTEGER}}
                dataDefinition:
                  dataSourceDefinitions:
                    STOCK: {type: DOCUMENT_DB, collection: warehouses, query: '{"active": {"$ne": false}}'}
                  oavs:
                    COD: {mappings: [{defId: STOCK, documentKey: _id}]}
                    NAM: {mappings: [{defId: STOCK, documentKey: name}]}
                    ARE: {mappings: [{defId: STOCK, documentKey: size.area}]}
                """);
        try (EntityManager<Entity> warehouses = new EntityManager<>("CNMAG", context);
             MongoClient client = MongoClients.create(mongoUri)) {
            client.getDatabase("telbetix").getCollection("warehouses").drop();
            // This document has active=false, so the query excludes it, and find() returns the
            // three created warehouses, not four.
            client.getDatabase("telbetix").getCollection("warehouses").insertOne(new Document("name", "Old").append("active", false));
            Object north = warehouses.create(entity("NAM", "North", "ARE", 500)).getOavs().get("COD");
            warehouses.create(entity("NAM", "South", "ARE", 90));
            warehouses.create(entity("NAM", "East", "ARE", 300));
            assertInstanceOf(org.bson.types.ObjectId.class, north);
            assertEquals("North", warehouses.findById(north.toString()).getOavs().get("NAM"));
            // ARE >= 100 drops South (90). East (300) is then dropped by the NAM condition with
            // VAL(o), which leaves North (500).
            EntityQuery query = EntityQuery.fromFun(Fun.fromString(
                    "F(EXB;X;) INPUT(FILTER(OAV(ARE) OPE(GE) VAL(100);OAV(NAM) OPE(SC) VAL(o)) ORDER_BY(OAV(ARE) ORDER(ASC)))"));
            assertEquals(List.of("North"), warehouses.find(query).getElements().stream().map(e -> e.getOavs().get("NAM")).toList());
            assertEquals(3, warehouses.find().getElements().size());
        }
    }

    @Test
    void unknownEntityAndBadDefinitionAreReported() throws Exception {
        // The mapping refers to defId "other", which is not among the dataSourceDefinitions.
        // EntityManager's constructor must fail and name it.
        Files.writeString(library.resolve("ENTITIES/CNBAD.yaml"), """
                entityClass: CNBAD
                idOav: COD
                oavs: {COD: {description: Code}}
                dataDefinition:
                  dataSourceDefinitions:
                    main: {type: FS, filePath: bad.json}
                  oavs:
                    COD: {mappings: [{defId: other, documentKey: code}]}
                """);
        RepositoryException bad = assertThrows(RepositoryException.class, () -> new EntityManager<Entity>("CNBAD", context));
        assertTrue(bad.getMessage().contains("other"), bad.getMessage());
        // CNNONE has no YAML, and the constructor must also throw.
        assertThrows(RepositoryException.class, () -> new EntityManager<Entity>("CNNONE", context));
    }

    @Test
    void convertersReadBackTheDatesAndStringListsTheyWrite() throws Exception {
        // SimpleDateFormat parses in the JVM's default time zone. The round trip only needs the
        // same Date back.
        Date day = new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2024");
        EntityOavDefinition date = new EntityOavDefinition();
        date.setDataType(DataTypeDefinition.DATE);
        EntityOavDefinition strings = new EntityOavDefinition();
        strings.setDataType(DataTypeDefinition.ARRAY);
        strings.setItems(new EntityOavDefinition());
        EntityOavDefinition dates = new EntityOavDefinition();
        dates.setEntityClass("JL");
        dates.setDataType(DataTypeDefinition.ARRAY);
        dates.setItems(date);
        assertEquals(day, roundTrip(date, day));
        assertEquals(List.of("a", "b"), roundTrip(strings, List.of("a", "b")));
        assertEquals(List.of(day, day), roundTrip(dates, List.of(day, day)));
    }

    /**
     * Converts a value to its cell form and back through the same OAV definition, so a lossless
     * converter returns an equal value.
     */
    private static Object roundTrip(EntityOavDefinition oav, Object value) throws Exception {
        return EntityConverterManager.cellValueToValue(oav, EntityConverterManager.valueToCellValue(oav, value));
    }

    @Test
    void redisProviderFindsASliceWhoseKeyEndsInBlanks() throws Exception {
        MicroExecutorBaseConfiguration previous = MicroExecutorBaseConfiguration.getInstance();
        MicroExecutorBaseConfiguration configuration = new MicroExecutorBaseConfiguration();
        configuration.getKeyValueDBDataSource().setHost("127.0.0.1");
        MicroExecutorBaseConfiguration.setInstance(configuration);
        WanderlustEntitySliceDefinition visits = new WanderlustEntitySliceDefinition();
        visits.setDataSourceDefinition(new FileDataSourceDefinition());
        visits.getDataSourceDefinition().setId("VISITS");
        visits.getOavs().put("COD", new WanderlustEntitySliceOavDefinition(new EntityOavDefinition(), null));
        EntitySlice slice = new EntitySlice();
        // The slice's key is "C01" followed by two blanks, and the provider must still find it
        // under "C01".
        slice.getOavs().put("COD", "C01  ");
        try (RedisDataSourceProvider provider = new RedisDataSourceProvider(context, visits, List.of(slice).iterator(), "COD", new FileEntitySliceRepository())) {
            assertNotNull(provider.get("C01"));
        } finally {
            MicroExecutorBaseConfiguration.setInstance(previous);
        }
    }

    @TelbetixObj(type = "CNPER", description = "People")
    public static class Person extends AbstractEntity {
        @Id
        @TelbetixOav(id = "COD", type = "", description = "Code")
        private Long code;
        @TelbetixOav(id = "NAM", type = "", description = "Name")
        private String name;

        @Action(id = "OPEN", description = "Open", exec = "F(EXB;KS_1;) 1([T1];[P1];[K1])", icon = "")
        public void open() {
        }
    }

    /**
     * A user's repository for Person, kept in memory.
     */
    public static class PersonRepository implements EntityRepository<Person> {
        /**
         * The instance is registered once in startHosts, so this list persists for the whole
         * class.
         */
        private final List<Person> people = new ArrayList<>();

        @Override
        public Iterable<Person> find(EntityRepositoryContext context) {
            return people;
        }

        @Override
        public FindResult<Person> find(EntityRepositoryContext context, EntityQuery query) {
            // The query is applied in memory. The empty capability set leaves filtering, ordering
            // and paging to FindResult.process.
            return FindResult.process(people, query.applyTo(context), getSupportedCapabilities());
        }

        @Override
        public Person findById(EntityRepositoryContext context, Object id) throws RepositoryException {
            // Long.equals matches only another Long with the same value, so an id of any other
            // type throws EntityNotFoundException.
            return people.stream().filter(p -> p.code.equals(id)).findFirst().orElseThrow(() -> new EntityNotFoundException(String.valueOf(id)));
        }

        @Override
        public Person save(EntityRepositoryContext context, Person entity) {
            // Appends without checking for an existing code, so a repeated id gives two entries,
            // and findById returns the first.
            people.add(entity);
            return entity;
        }

        @Override
        public Person updateById(EntityRepositoryContext context, Object id, Person entity) throws RepositoryException {
            // The stored object is changed in place by the merge and returned, so the list needs
            // no write-back.
            Person stored = findById(context, id);
            EntityMerger.mergeForUpdate(context, id, stored, entity, resolveUpdateStrategy(context));
            return stored;
        }

        @Override
        public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
            // Finding first makes deletion of an unknown id throw EntityNotFoundException instead
            // of doing nothing.
            people.remove(findById(context, id));
        }

        @Override
        public Set<EntityRepositoryCapability> getSupportedCapabilities() {
            return Set.of();
        }

        @Override
        public void close() {
        }
    }
}
