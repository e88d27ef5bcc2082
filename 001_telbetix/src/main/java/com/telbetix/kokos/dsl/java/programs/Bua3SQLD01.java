/*
 * Runs one step of a record-reading protocol against an external data store for each call and
 * returns all six parameters. £SQLD_FUNFU picks the step (OPEN, CLOSE, NXTREC, EXEC, RETINT), and
 * the DB_TYPE loaded at OPEN routes it to JDBC, MongoDB, Redis or an InfluxDB HTTP endpoint.
 * Connections, cursors and row counters live in instance fields between calls, so OPEN must come
 * first, then NXTREC returns one record per call in £SQLDString as "|"-joined values until
 * £SQLDCOD becomes "100". RETINT turns the column names of the last read into a Griglia XML
 * string. Any exception reaching execute yields £SQLD35 "1" and £SQLDCOD "-1".
 */
package com.telbetix.kokos.dsl.java.programs;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.serverless.config.KokosConfiguration;
import com.telbetix.kokos.util.SourceManager;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class Bua3SQLD01 implements Program {

	private static final Logger LOGGER = LoggerFactory.getLogger(Bua3SQLD01.class.getName());

	// - Parametri standard
	private String £SQLD_FUNFU;	// Funzione da svolgere
	private String £SQLD_FUNME; 	// Metodo
	private String £SQLDString; 	// Query SQL o dati
	private String £SQLDTable; 	// Nome Server
	/**
	 * execute writes "0" here after any step that returns normally, so a "1" set inside a read
	 * method does not reach the response; only a thrown exception leaves "1".
	 */
	private String £SQLD35;			// errore accesso
	/**
	 * "0" at the start of each call, "100" when a read finds no more data, "-1" when an exception
	 * reaches execute.
	 */
	private String £SQLDCOD = "";	// Codice errore


	// Variabili dati situazione
	private String DB_TYPE;
	/**
	 * These connection fields are filled by configuration() at OPEN; keys missing from the file
	 * become "", or "0" for PORT.
	 */
	private String DRIVER;
	private String SCHEME;
	private String HOST;
	private String PORT;
	private String CONNECTION_STRING;
	private String USR;
	private String PWD;
	private String PROPERTIES;
	/**
	 * Used only for db2, to read LIBL out of the PROPERTIES text.
	 */
	private Properties p;

	/**
	 * True after OPEN, so the next NXTREC runs the query or builds the key list before returning a
	 * record; cleared by that first read.
	 */
	private boolean start;
	/**
	 * Set again from £SQLDString on each NXTREC, so the JDBC query that runs is the text passed
	 * with the first NXTREC after OPEN.
	 */
	private String sql;

	// VARIABILI SQL
	private Connection connection = null;
	private ResultSet rs;
	private ResultSetMetaData rsmd;
	/**
	 * Filled by findData for JDBC or by mongoDocumentToExb for MongoDB, then read by getColumnEXB
	 * at RETINT.
	 */
	private String[] columnName;
	private int columnCount;

	// VARIABILI MONGODB
	private MongoClient mongoClient;
	private MongoCollection<Document> collection;
	private FindIterable<Document> iterable;
	private MongoCursor<Document> cursor;

	// VARIABILI REDIS
	private Jedis jedis;
	private String redisSql;
	/**
	 * keyCount is the index of the next key to return from keyList.
	 */
	private String[] keyList;
	private int keyCount;

	// VARIABILI INFLUX
	private JSONArray influxRows = null;
	private int influxRowCount;

	@Override
	public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> parms) {
		try {
			LOGGER.debug("Api £SQLD log start");
			// Each call reports its own error code, not the end of data or error of an earlier one.
			£SQLDCOD = "0";

			// A missing parameter gives a null here and the call fails into the catch block below.
			£SQLD_FUNFU = (((StringValue) parms.get("£SQLD_FUNFU")).getValue()).trim();
			£SQLD_FUNME = (((StringValue) parms.get("£SQLD_FUNME")).getValue()).trim();
			£SQLDTable = ((StringValue) parms.get("£SQLDTable")).getValue().trim();
			£SQLDString = ((StringValue) parms.get("£SQLDString")).getValue().trim();
			LOGGER.debug("Funzione: " + £SQLD_FUNFU + " | Metodo: " + £SQLD_FUNME + " | sql: " + £SQLDString);
			switch (£SQLD_FUNFU) {
				case "OPEN":
					sql = £SQLDString;
					// configuration must run before the DB_TYPE switch, because it is what sets
					// DB_TYPE.
					configuration();
					switch (DB_TYPE) {
						case "mongodb":
							openMongoDb();
							break;
						case "redis":
							openRedisDb();
							break;
						case "influx":
							openInflux();
							break;
						default:
							open();
					}
					break;
				case "CLOSE":
					// DB_TYPE is still null before the first OPEN, so switching on it throws and
					// the call ends in the catch block.
					switch (DB_TYPE) {
						case "mongodb":
							closeMongoDb();
							break;
						case "redis":
							closeRedisDb();
							break;
						case "influx":
							closeInflux();
							break;
						default:
							close();
					}
					break;
				case "NXTREC":
					sql = £SQLDString;
					switch (DB_TYPE) {
						case "mongodb":
							readMongoDb();
							break;
						case "redis":
							readRedisDb();
							break;
						case "influx":
							readInflux();
							break;
						default:
							read();
					}
					break;
				case "EXEC":
					// EXEC always goes through JDBC, whatever DB_TYPE is, and needs a connection
					// made by an earlier OPEN.
					execute();
					break;
				case "RETINT":
					switch (DB_TYPE) {
						case "redis":
							getColumnEXBRedis();
							break;
						default:
							getColumnEXB();
					}
					break;
				default:
					throw new IllegalArgumentException("£SQLD_FUNFU: " + £SQLD_FUNFU + " is not handled");
			}
			£SQLD35 = "0";
		} catch (Exception e) {
			£SQLD35 = "1";
			£SQLDCOD = "-1";
			LOGGER.error(e.getMessage(), e);
		}

		// The response order must match the order declared in params().
		ArrayList<Value> arrayListResponse = new ArrayList<>();
		arrayListResponse.add(new StringValue(£SQLD_FUNFU, false));
		arrayListResponse.add(new StringValue(£SQLD_FUNME, false));
		arrayListResponse.add(new StringValue(£SQLDString, false));
		arrayListResponse.add(new StringValue(£SQLDTable, false));
		arrayListResponse.add(new StringValue(£SQLD35, false));
		arrayListResponse.add(new StringValue(£SQLDCOD, false));
		return arrayListResponse;
	}

	@Override
	public List<ProgramParam> params() {

		// The order of these entries fixes the positions of the parameters, and each StringType
		// gives the field length, e.g. 90000 for the query or data text.
		return new ArrayList<ProgramParam>() {
			private static final long serialVersionUID = 1L;

			{
				add(new ProgramParam("£SQLD_FUNFU", new StringType(50, false))); //Funzione da svolgere
				add(new ProgramParam("£SQLD_FUNME", new StringType(50, false))); //Metodo
				add(new ProgramParam("£SQLDString", new StringType(90000, false)));	//Query SQL o dati
				add(new ProgramParam("£SQLDTable", new StringType(100, false)));//Nome Server
				add(new ProgramParam("£SQLD35", new StringType(1, false)));
				add(new ProgramParam("£SQLDCOD", new StringType(4, false)));

			}
		};
	}

	/**
	 * The context is not kept; all state lives in this instance's fields.
	 */
	public Bua3SQLD01(ExecutionContext context) {
	}

	/**
	 * SourceManager looks up a file named after £SQLDTable with the ".properties" suffix in the
	 * configured SQLD paths; a null result becomes an IOException.
	 */
	public void configuration() throws FileNotFoundException, IOException, KokosException {

		Properties properties = new Properties();
		File propFile = SourceManager.get(KokosConfiguration.getInstance().getSqldConfigPaths(),
				£SQLDTable, ".properties");
		if (propFile == null) {
			throw new IOException("Missing SQLD configuration for table " + £SQLDTable);
		}
		properties.load(new FileInputStream(propFile));

		HOST = properties.getProperty("HOST") != null ? properties.getProperty("HOST") : "";
		PORT = properties.getProperty("PORT") != null ? properties.getProperty("PORT") : "0";
		DB_TYPE = properties.getProperty("DB_TYPE") != null ? properties.getProperty("DB_TYPE") : "";
		USR = properties.getProperty("USER") != null ? properties.getProperty("USER") : "";
		PWD = properties.getProperty("PASSWORD") != null ? properties.getProperty("PASSWORD") : "";
		PROPERTIES = properties.getProperty("PROPERTIES") != null ? properties.getProperty("PROPERTIES") : "";
		SCHEME = properties.getProperty("SCHEME") != null ? properties.getProperty("SCHEME") : "";

		switch (DB_TYPE) {
			case "mssqlserver":
				CONNECTION_STRING = "jdbc:sqlserver://" +
									HOST + ":" + PORT + ";databaseName=" + SCHEME + ";" + PROPERTIES + ";";
				DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				break;
			case "mysql":
				CONNECTION_STRING = "jdbc:mysql://" + HOST + ":" + PORT + "/" + SCHEME + "?";
				DRIVER = "com.mysql.cj.jdbc.Driver";
				break;
			case "db2":
				// For db2, PROPERTIES is parsed as properties-file text: "LIBL=A,B" gives
				// "libraries=A,B". PORT is not part of this URL.
				p = new Properties();
				p.load(new StringReader(PROPERTIES));
				String LIBL = p.getProperty("LIBL");
				CONNECTION_STRING = "jdbc:as400://" + HOST + ";libraries=" + LIBL + ";naming=system;";
				DRIVER = "com.ibm.as400.access.AS400JDBCDriver";
				break;
		}
	}

	// ---OPEN
	// --SQL
	// --apertura
	private void open() throws ClassNotFoundException, SQLException {
		// Cursor state is cleared and the next NXTREC runs its query on every OPEN, but the
		// connection is made only when none is open yet.
		rs = null;
		rsmd = null;
		columnName = null;
		columnCount = 0;
		start = true;

		// An open connection is reused across OPENs; only CLOSE clears it and forces a new one.
		if (connection == null) {
			Class.forName(DRIVER);
			connection = DriverManager.getConnection(CONNECTION_STRING, USR, PWD);
		}
	}


	// ---CLOSE
	// --SQL
	// --chiusura
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Clearing the field lets the next OPEN connect again.
			connection = null;
		}
	}


	// ---NXTREC
	// --SQL
	// --lettura
	private void read() throws SQLException {
		// Only method MAT is read; any other method fails the call.
		switch (£SQLD_FUNME) {
			case "MAT":
				// The first NXTREC after OPEN runs the query and returns its first row straight
				// away, so that row is not lost.
				if (start) {
					£SQLDCOD = "0";
					Statement statement = connection.createStatement();
					rs = statement.executeQuery(sql);
					rsmd = rs.getMetaData();
					findData();
					start = false;
					// Each value is trimmed, a null becomes "", and values are joined with "|".
					// Columns "A ", null and "7" give "A||7".
					if (rs.next()) {
						£SQLDString = rs.getString(1) != null ? rs.getString(1).trim() : "";
						for (int i = 2; i < columnCount + 1; i++) {
							String cmp = rs.getString(i) != null ? rs.getString(i).trim() : "";
							£SQLDString = £SQLDString + "|" + cmp;
						}
					} else {
						£SQLDString = "";
						// An empty result reports end of data on the very first read.
						£SQLDCOD = "100";
					}

				} else if (rs.next()) {
					£SQLDString = rs.getString(1) != null ? rs.getString(1).trim() : "";
					for (int i = 2; i < columnCount + 1; i++) {
						String cmp = rs.getString(i) != null ? rs.getString(i).trim() : "";
						£SQLDString = £SQLDString + "|" + cmp;
					}
				} else {
					£SQLDString = "";
					£SQLDCOD = "100";
				}
				break;
			default:
				throw new IllegalArgumentException("£SQLD_FUNME: " + £SQLD_FUNME + " is not handled");
		}
	}


	// ---EXEC
	// --SQL
	// --aggiornamento
	private void execute() throws SQLException {
		// The statement is closed when the update ends, whatever the outcome.
		try (Statement statement = connection.createStatement() ) {
			statement.executeUpdate(£SQLDString) ;
		}
	} 
	

	// ---SUPPORT
	// --Ricerca informazioni
	private void findData() {
		// JDBC column numbers start at 1, so column i+1 goes into slot i.
		try {
			this.columnCount = rsmd.getColumnCount();
			this.columnName = new String[columnCount];
			for (int i = 0; i < this.columnCount; i++) {
				this.columnName[i] = rsmd.getColumnName(i + 1);
			}
		} catch (SQLException e) {
			// £SQLDCOD keeps "-1" in the response; £SQLD35 is set again by execute.
			£SQLD35 = "1";
			£SQLDCOD = "-1";
			e.printStackTrace();
		}
	}
	public String[] getColumnName() {
		return columnName;
	}
	public boolean isStart() {
		return start;
	}
	public void setStart(boolean start) {
		this.start = start;
	}

	// ---RETINT
	// --exb
	public void getColumnEXB() {
		// Only MAT1 builds a grid; other methods leave £SQLDString as it was. Columns ID and NAME
		// give two Colonna elements with Cod and Txt both equal to the name, XML-escaped.
		switch (£SQLD_FUNME) {
			case "MAT1":
				£SQLDString = "<Griglia>";
				for (int i = 0; i < this.columnCount; i++) {
					£SQLDString = £SQLDString + "<Colonna Cod=\"" + StringEscapeUtils.escapeXml(this.columnName[i])
							+ "\" Txt=\"" + StringEscapeUtils.escapeXml(this.columnName[i]) + "\" Lun=\"99\" IO=\"O\" />";
				}
				£SQLDString = £SQLDString + "</Griglia>";
				break;
			default:
				£SQLD35 = "1";
		}
	}


	// ---OPEN
	// --Mongodb
	// --apertura connessione
	private void openMongoDb() {
		// With no user and no password the client connects without credentials. Otherwise SCHEME
		// serves both as the database that holds the credential and as the database that is read.
		if (USR.isEmpty() && PWD.isEmpty()) {
			mongoClient = new MongoClient(HOST, Integer.parseInt(PORT));
		} else {
			MongoCredential credential;
			credential = MongoCredential.createCredential(USR, SCHEME, PWD.toCharArray());
			mongoClient = new MongoClient(new ServerAddress(HOST, Integer.parseInt(PORT)), Arrays.asList(credential));
		}
		MongoDatabase mongoDatabase = mongoClient.getDatabase(SCHEME);
		// £SQLDTable names the MongoDB collection as well as the configuration file.
		collection = mongoDatabase.getCollection(£SQLDTable);
		start = true;
		£SQLD35 = "0";
	}


	// ---CLOSE
	// --Mongodb
	// --chiusura connessione
	private void closeMongoDb() {
		mongoClient.close();
	}

	// ---NXTREC
	// --mongodb
	// --Legge documento
	private void readMongoDb() {

		// The first read builds the filter and projection from £SQLDString and opens the cursor;
		// later reads only advance it.
		if (start) {
			BasicDBObject query = createMongoQuery();
			BasicDBObject fields = createMongoQueryFields();
			iterable = collection.find(query).projection(fields);
			cursor = iterable.iterator();
			if (cursor.hasNext()) {
				mongoDocumentToExb(cursor.next());
			} else {
				£SQLDCOD = "100";
				£SQLD35 = "1";
			}
			start = false;
		} else {
			if (cursor.hasNext()) {
				mongoDocumentToExb(cursor.next());
			} else {
				£SQLDCOD = "100";
				£SQLD35 = "1";
			}
		}
	}
	/**
	 * The filter is the text after "find(" up to the first "|", or up to the end. For
	 * find({"age":30}|{"name":1} it is {"age":30}. Without "find(", indexOf gives -1 and the text
	 * starts at index 4.
	 */
	private BasicDBObject createMongoQuery() {
		if (£SQLDString.isEmpty()) {
			return new BasicDBObject();
		}
		String query;
		if (£SQLDString.contains("|"))
			query = £SQLDString.substring(£SQLDString.indexOf("find(") + 5, £SQLDString.indexOf("|"));
		else
			query = £SQLDString.substring(£SQLDString.indexOf("find(") + 5);
		return BasicDBObject.parse(query);
	}
	/**
	 * The projection is everything after the first "|".
	 */
	private BasicDBObject createMongoQueryFields() {
		if (£SQLDString.contains("|")) {
			String query = £SQLDString.substring(£SQLDString.indexOf("|") + 1).trim();
			if (£SQLDString.isEmpty()) {
				return new BasicDBObject();
			} else {
				return BasicDBObject.parse(query);
			}
		} else {
			return new BasicDBObject();
		}
	}
	/**
	 * The column names come from the key set's toString, with the brackets stripped and the text
	 * split on ",". Keys _id and name give "_id" and " name", trimmed only for the lookup. The
	 * values are joined with "|" in document order.
	 */
	private void mongoDocumentToExb(Document document) {
		try {
			LinkedHashMap<String, Object> result = new LinkedHashMap<>();
			Object o;
			for (String key : document.keySet()) {
				o = document.get(key);
				result.put(key, o);
			}
			columnName = result.keySet().toString().substring(1, result.keySet().toString().length() - 1).split(",");
			columnCount = columnName.length;
			£SQLDString = result.get(columnName[0].trim()).toString();
			for (int i = 1; i < columnName.length; i++) {
				£SQLDString = £SQLDString + "|" + result.get(columnName[i].trim());

			}
		} catch (Exception e) {
			£SQLD35 = "1";
			e.printStackTrace();
		}
	}


	// ---OPEN
	// --Redis
	// --apertura connessione
	private void openRedisDb() {
		// A user and a password use both; a password alone uses the password-only form. SCHEME
		// must be the numeric database index.
		jedis = new Jedis(HOST, Integer.parseInt(PORT));
		jedis.connect();
		if (!USR.isEmpty() && !PWD.isEmpty()) {
			jedis.auth(USR, PWD);
		} else if (USR.isEmpty() && !PWD.isEmpty()) {
			jedis.auth(PWD);
		}
		jedis.select(Integer.parseInt(SCHEME));
		start = true;
		// The OPEN text is kept here and decides the read mode at every NXTREC.
		redisSql = £SQLDString;
	}


	// ---CLOSE
	// --Redis
	private void closeRedisDb() {
		jedis.close();
		£SQLD35 = "0";
	}


	// ---NXTREC
	// --REDIS
	// --lettura
	private void readRedisDb() {
		// In GETALL mode the first read fetches every key, and each NXTREC returns one key|value
		// pair with double quotes turned into single quotes.
		if (redisSql.contains("GETALL") || redisSql.contains("getall")) {
			if (start) {
				// The key set's toString is stripped of its brackets and split on ",", so every
				// key after the first keeps a leading space, which is trimmed only for the lookup.
				keyList = jedis.keys("*").toString().substring(1, jedis.keys("*").toString().length() - 1).split(",");
				if (keyList.length > 0) {
					keyCount = 1;
					// keyCount 1 means keyList[1] is returned next.
					£SQLDString = keyList[0] + "|" + jedis.get(keyList[0].trim()).toString();
					£SQLDString = £SQLDString.replace("\"", "'");
				} else
					£SQLDCOD = "100";
				start = false;
			} else {
				if (keyCount < keyList.length) {
					£SQLDString = (keyList[keyCount] + "|" + jedis.get(keyList[keyCount].trim()).toString()).replace("\"",
							"'");
					keyCount++;
				} else {
					£SQLDCOD = "100";
					£SQLD35 = "1";
				}
			}
		} else if (redisSql.contains("GET ") || redisSql.contains("get ")) {
			if (start) {
				// In GET mode the key is whatever follows the first four characters of the NXTREC
				// text: "GET user:1" reads "user:1". Only one record is returned, and a second
				// read reports "100".
				String key = £SQLDString.substring(4).trim();
				String value = jedis.get(key);
				£SQLDString = key + "|" + value;
				£SQLDString = £SQLDString.replace("\"", "'");
				// Jedis returns null for a missing key
				if (value == null || value.isEmpty()) {
					£SQLD35 = "1";
					£SQLDCOD = "100";
				}
				start = false;
			} else {
				£SQLDCOD = "100";
			}
		} else {
			throw new RuntimeException("incorrect redis syntax");
		}
	}


	// ---RETINT
	// --exb
	private void getColumnEXBRedis() {
		// Redis records always have two columns, KEY and VALUE, so the grid is fixed.
		£SQLDString = "<Griglia><Colonna Cod=\"KEY\" Txt=\"KEY\" Lun=\"99\" IO=\"O\" /><Colonna Cod=\"VALUE\" Txt=\"VALUE\" Lun=\"99\" IO=\"O\" /></Griglia>";
	}


	// ---OPEN
	// --INFLUX
	// --apertura connessione
	private void openInflux() throws IOException, InterruptedException {
		// The /health response is not inspected; only a failure to send makes OPEN fail. HOST must
		// carry the http or https scheme for the URI to be usable.
		HttpClient client = HttpClient.newHttpClient();

		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(HOST + ":" + PORT + "/health"))
				.timeout(Duration.ofMinutes(1))
				.header("Content-Type", "application/json")
				.GET()
				.build();

		client.send(request, HttpResponse.BodyHandlers.ofString());
	}


	// ---NXTREC
	// --INFLUX
	private void readInflux() throws IOException, InterruptedException, KokosException {
		// The first read POSTs a form with db=SCHEME and q set to the URL-encoded query, and keeps
		// the rows for later calls.
		if (influxRows == null) {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("db", SCHEME);
			parameters.put("q", £SQLDString);
			String form = parameters.entrySet().stream()
					.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));

			HttpClient client = HttpClient.newHttpClient();

			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(HOST + ":" + PORT + "/query"))
					.timeout(Duration.ofMinutes(1))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form))
					.build();
			HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());
			int code = httpResponse.statusCode();
			// A status outside 200 to 300 fails the call with the response body as the message.
			if(code < 200 || code > 300) {
				throw new KokosException(httpResponse.body());
			}
			JSONObject influxResult = new JSONObject(httpResponse.body());
			// Only the first result's first series is used; its values array holds one JSON array
			// per row.
			JSONObject serie = (JSONObject) influxResult.getJSONArray("results").get(0);
			serie = (JSONObject) serie.getJSONArray("series").get(0);
			influxRows = serie.getJSONArray("values");
			influxRowCount = 0;
			if (influxRows.length() > 0) {
				StringBuilder row = new StringBuilder();
				JSONArray fields = influxRows.getJSONArray(0);
				boolean isFirstField = true;
				// Fields are joined with "|" using their toString, so the row [1,"a",2.5] gives
				// "1|a|2.5".
				for (int i = 0; i < fields.length(); i++) {
					if (isFirstField) {
						row.append(fields.get(i).toString());
						isFirstField = false;
					} else {
						row.append("|").append(fields.get(i).toString());
					}
				}
				// influxRowCount is the index of the next row to return.
				influxRowCount = 1;
				£SQLDString = row.toString();
			} else {
				£SQLDString = "";
				£SQLDCOD = "100";
				£SQLD35 = "1";
			}
		} else {
			// Later reads return stored rows without querying again, until the rows run out.
			if (influxRows.length() > influxRowCount) {
				StringBuilder row = new StringBuilder();
				JSONArray fields = influxRows.getJSONArray(influxRowCount);
				boolean isFirstField = true;
				for (int i = 0; i < fields.length(); i++) {
					if (isFirstField) {
						row.append(fields.get(i).toString());
						isFirstField = false;
					} else {
						row.append("|").append(fields.get(i).toString());
					}
				}
				influxRowCount++;
				£SQLDString = row.toString();
			} else {
				£SQLDString = "";
				£SQLDCOD = "100";
				£SQLD35 = "1";
			}
		}
	}


	// ---CLOSE
	// --INFLUX
	private void closeInflux() {
		// No connection is held, so closing only discards the rows; the next NXTREC runs its query
		// again.
		influxRows = null;
		influxRowCount = 0;
	}
}
