/*
 * GETs facts for one entity and parses the JSON array response into EntityFact objects. Each entry
 * needs string fields FactType and Value.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.EntityFact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEntityFacts extends NetworkGetRequestAsync<Void, Void, ArrayList<EntityFact>> {

    private String entityId;

    public GetEntityFacts(String entityId, AsyncResponse delegate) {
        super(delegate);
        this.entityId = entityId;
    }

    @Override
    protected String getUrl() {
        return String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_ENTITY_FACTS, entityId);
    }

    @Override
    protected ArrayList<EntityFact> parseStream(String jsonString) {

        // Starts empty so the method never returns null; if the response isn't a JSON array, the
        // outer catch leaves it empty.
        ArrayList<EntityFact> factsList = new ArrayList<EntityFact>();

        try {
            JSONArray factsArray = new JSONArray(jsonString);
            for (int i = 0; i < factsArray.length(); i++) {
                try {
                    JSONObject factObject= factsArray.getJSONObject(i);
                    // An entry missing either field throws, is logged and skipped, so 3 entries
                    // with one malformed give a list of 2.
                    factsList.add(new EntityFact(factObject.getString("FactType"),
                            factObject.getString("Value")));
                } catch (Exception e) {
                    Instrumentation.LogException(e);
                }
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }

        return factsList;
    }
}
