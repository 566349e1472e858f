/*
 * Declares lookup, save, delete, existence and availability operations for AI result JSON objects
 * keyed by SOP instance UID, singly or in batches.
 */
package mview.plugin.ai.result;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface AiResultRepository {

    Optional<JsonObject> findBySopInstanceUid(String sopInstanceUid);

    Map<String, JsonObject> findBySopInstanceUids(List<String> sopInstanceUids);

    boolean save(String sopInstanceUid, JsonObject result);

    int saveBatch(Map<String, JsonObject> results);

    boolean delete(String sopInstanceUid);

    boolean exists(String sopInstanceUid);

    boolean isAvailable();
}
