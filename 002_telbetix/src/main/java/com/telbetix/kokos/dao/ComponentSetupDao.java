/*
 * Stores, lists and deletes per-user component setups in the setups collection of the data_general
 * MongoDB database. Each public method opens its own client from the shared settings, builds an
 * equality filter on the identifying fields, and closes the client when it finishes. Every method
 * uppercases the user, so stored and queried values match whatever case the caller passes.
 * Failures inside the client block are rethrown as an Exception that wraps the cause.
 */
package com.telbetix.kokos.dao;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static org.bson.codecs.configuration.CodecRegistries.fromProviders;
import static org.bson.codecs.configuration.CodecRegistries.fromRegistries;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.telbetix.kokos.model.ComponentSetupDto;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class ComponentSetupDao {

	private static final String DATABASE_NAME="data_general";
	private static final String COLLECTION_SAVE_DATA="setups";
    /**
     * This must be declared before settings, because field initializers run in order and settings
     * reads this registry.
     */
    private final CodecRegistry codec = fromRegistries(MongoClientSettings.getDefaultCodecRegistry(), fromProviders(PojoCodecProvider.builder().automatic(true).build()));
    /**
     * Built once per instance from the configured URI, so the configuration singleton must be
     * loaded before the DAO is constructed.
     */
    private final MongoClientSettings settings = MongoClientSettings.builder().applyConnectionString(new ConnectionString(getUri())).codecRegistry(codec).build();
    
    
    private String getUri() {
		return MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri();
	}
    
	public List<ComponentSetupDto> list(String structure,String context,String user,String app) throws Exception {
		// The user is uppercased before the try, so a null user raises NullPointerException
		// without the listing-error wrapper.
		user=user.toUpperCase();
		List<ComponentSetupDto> list=new LinkedList<ComponentSetupDto>();
		 try ( MongoClient mongoClient = MongoClients.create(settings)) {
	            final MongoDatabase db = mongoClient.getDatabase(DATABASE_NAME).withCodecRegistry(codec);
	            final MongoCollection<Document> coll = db.getCollection(COLLECTION_SAVE_DATA);
	            // The filter leaves out name, so every setup the user saved for this structure,
	            // context and app comes back; no match gives an empty list.
	            Bson  filter=and(eq("structure", structure),eq("context", context),eq("user", user),eq("app", app));
	            FindIterable<Document> iterDoc = coll.find(filter);
	            Iterator<Document> it = iterDoc.iterator();
	            while (it.hasNext()) {
	                Document doc = it.next();
	                // Jackson maps each document into the DTO through its JSON text; one mapping
	                // failure aborts the whole call through the catch below.
	                list.add(new ObjectMapper().readValue(doc.toJson(), ComponentSetupDto.class));    
	            }
		 }catch(Exception e) {
			throw new Exception("Error while listing data",e);
		}
		return list;
	}
	
	public void save(ComponentSetupDto dto) throws Exception {
		String user=dto.getUser().toUpperCase();
		 try ( MongoClient mongoClient = MongoClients.create(settings)) {
	            final MongoDatabase db = mongoClient.getDatabase(DATABASE_NAME).withCodecRegistry(codec);
	            final MongoCollection<Document> coll = db.getCollection(COLLECTION_SAVE_DATA);
	            // A setup is identified by structure, context, user, name and app; with upsert
	            // set, updateOne updates the first match or inserts a new document.
	            Bson filter = and(eq("structure", dto.getStructure()),eq("context", dto.getContext()),eq("user", user),eq("name", dto.getName()),eq("app", dto.getApp()));
	            UpdateOptions options = new UpdateOptions().upsert(true);
	            Document payload = new Document();
	            payload.put("structure",dto.getStructure());
	            payload.put("context",dto.getContext());
	            payload.put("user",user);
	            payload.put("name",dto.getName());
	            payload.put("setup",dto.getSetup());
	            // $set writes only the payload fields; on insert MongoDB also copies the filter's
	            // equality fields, which is how app reaches a new document.
	            Document update = new Document("$set", payload);
	    		coll.updateOne(filter, update,options);
		}catch(Exception e) {
			throw new Exception("Error while saving data",e);
		}
	}
	
	public void delete(String structure,String context,String user,String name,String app) throws Exception {
		user=user.toUpperCase();
		 try ( MongoClient mongoClient = MongoClients.create(settings)) {
	            final MongoDatabase db = mongoClient.getDatabase(DATABASE_NAME).withCodecRegistry(codec);
	            final MongoCollection<Document> coll = db.getCollection(COLLECTION_SAVE_DATA);
	            Bson  filter=and(eq("structure", structure),eq("context", context),eq("user", user),eq("name", name),eq("app", app));
	            // deleteOne removes at most one matching document, and finding no match is not an
	            // error.
	            coll.deleteOne(filter);
		 }catch(Exception e) {
			throw new Exception("Error while deleting data",e);
		}
	}

	
}
