/*
 * REST endpoints under /api/histdb list buckets, list the measurements in a bucket, and return
 * historical tag values for a query. Each one goes through getClient, which caches one query
 * client per bucket name (upper-cased). A cache hit refreshes the client's last-use time, and
 * after an insert the least recently used client is evicted once more than 20 are held. Any
 * exception from these endpoints becomes a 400 response carrying its message.
 */
package com.norsavia.web.dashboard.histdb;

import com.norsavia.histdb.client.HistoricalTagValues;
import com.norsavia.histdb.client.InfluxDbQueryClient;
import com.norsavia.web.dashboard.common.MessageResponse;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping({ "/api/histdb" })
public class HistDbController {

	@GetMapping("/buckets")
	public String[] getBuckets() throws Exception {
		getClient("");
		String[] buckets = InfluxDbQueryClient.getBucketNames();
		ArrayList<String> validBuckets = new ArrayList<String>();
		// Each listed bucket gets its own cached client, and only buckets with at least one
		// measurement are returned. With many buckets, this loop can evict clients cached earlier.
		for(String b:buckets) {
			if(getClient(b).getMeasurements().length>0) {
				validBuckets.add(b);
			}
		}
		return validBuckets.toArray(new String[0]);
	}
	
	@GetMapping("/measurements/{bucket}")
	public String[] getMeasurements(@PathVariable String bucket) throws Exception {
		return getClient(bucket).getMeasurements();
	}
	
	@PostMapping("/values")
	public HistoricalTagValues[] historicalValuesQuery(@Valid @RequestBody HistoricalValuesQuery queryParams) throws Exception {
		// Passes the request fields to the client unchanged.
		return getClient(queryParams.getBucket()).readHistTags(queryParams.getMeasurements(), queryParams.getStartTime(), queryParams.getEndTime(), queryParams.getSamplePeriod(), queryParams.getSampleAggregateFunction());
	}
	
	@ExceptionHandler(Exception.class)
	  public ResponseEntity<Object> handleAllExceptions(Exception ex) {
	    return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
	  }
	
	class InfluxDbClientInfo {
		public InfluxDbQueryClient client;
		public long lastUsage;
	}
	
	// Read and written only inside the synchronized getClient.
	HashMap<String, InfluxDbClientInfo> clients = new HashMap<String, InfluxDbClientInfo>();
	
	synchronized InfluxDbQueryClient getClient(String bucket) throws Exception {
		// Upper-casing makes "Plant" and "plant" share one client, which is built with the
		// spelling of the first request.
		InfluxDbClientInfo cl = clients.get(bucket.toUpperCase());
		if(cl != null) {
			cl.lastUsage = System.currentTimeMillis();
			return cl.client;
		}
		cl = new InfluxDbClientInfo();
		cl.client = new InfluxDbQueryClient(bucket);
		cl.lastUsage = System.currentTimeMillis();
		clients.put(bucket.toUpperCase(), cl);
		
		// Keep the cache bounded by evicting the least recently used client
		if(clients.size() > 20) {
			Map.Entry<String, InfluxDbClientInfo> oldest = null;
			
			for(Map.Entry<String, InfluxDbClientInfo> entry:clients.entrySet()) {
				// Strict ">" keeps the first entry found among equal times. The entry just
				// inserted carries the newest time, so it is normally not the one removed.
				if(oldest == null || oldest.getValue().lastUsage > entry.getValue().lastUsage) {
					oldest = entry;
				}
			}
			clients.remove(oldest.getKey());
		}
		
		return cl.client;
	}
}
