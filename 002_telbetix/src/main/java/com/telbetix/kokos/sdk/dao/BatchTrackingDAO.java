/*
 * Records the states of batch FUNs in a MongoDB collection. probe opens a client, pings the
 * database and keeps the collection only if the ping succeeds. trackFun then upserts one document
 * per batch job id. Each call overwrites meId, fun and status with the latest values and appends
 * the state to a history array.
 */
package com.telbetix.kokos.sdk.dao;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Tracking of batch FUNs in the standard document database of the ME: one document per batch job id
 * (collection batch_tracking) with the last status and the history of states.
 */
public class BatchTrackingDAO implements TrackingDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchTrackingDAO.class);

    /**
     * Set only by a probe that succeeds; null before that and after a failed probe.
     */
    private MongoCollection<Document> collection;

    /**
     * Whether the document database answers; only then may trackFun be called.
     */
    public boolean probe(ExecutionContext context) {
        try {
            DocumentDatabaseDataSource ds = DataSourceConfigurationManager.getStandardDocumentDBDataSource();
            // The three-second server selection timeout makes a database that does not answer fail
            // the ping after about three seconds, not after the driver default.
            MongoDatabase database = MongoClients.create(MongoClientSettings.builder()
                    .applyConnectionString(new ConnectionString(ds.getUri()))
                    .applyToClusterSettings(b -> b.serverSelectionTimeout(3, TimeUnit.SECONDS))
                    .build()).getDatabase(ds.getDatabase());
            // getDatabase does not contact the server, so this ping is what shows that it answers;
            // any failure goes to the catch.
            database.runCommand(new Document("ping", 1));
            // Assigned after the ping, so the field is set only when the ping succeeded.
            collection = database.getCollection("batch_tracking");
            return true;
        } catch (Exception e) {
            // Any exception, including a malformed URI, becomes a warning with its message and a
            // false result.
            LOGGER.warn("Batch tracking falls back to the log: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status, Throwable e) {
        // The error holds all the causes of e joined by ExceptionUtils, or null when the state is
        // not a failure.
        Document state = new Document("status", status.name()).append("time", new Date())
                .append("error", e != null ? ExceptionUtils.concatenateAllCause(e) : null);
        // With upsert, the first state of a job creates the document with _id set to the batch job
        // id, and the push creates the history array. The context must carry a batch context for
        // its job id to be read.
        collection.updateOne(Filters.eq("_id", context.getBatchContext().getBatchJobId()),
                Updates.combine(Updates.set("meId", meId), Updates.set("fun", fun.toString()),
                        Updates.set("status", status.name()), Updates.push("history", state)),
                new UpdateOptions().upsert(true));
    }
}
