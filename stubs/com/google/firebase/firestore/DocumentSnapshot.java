/* Stand-in for Firestore, which is not served (see FirebaseFirestore). */
package com.google.firebase.firestore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocumentSnapshot {
    private final JSONObject document;

    DocumentSnapshot(JSONObject document) {
        this.document = document;
    }

    public boolean exists() {
        return document != null;
    }

    /** The document's fields, with JSON arrays as ArrayList; null where the document does not exist. */
    public Map<String, Object> getData() {
        if (document == null)
            return null;
        Map<String, Object> data = new HashMap<>();
        for (Iterator<String> keys = document.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values keep their org.json types: nested objects stay JSONObject and whole numbers
            // may be Integer, where Firestore gives Map and Long.
            Object value = document.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                    list.add(array.opt(i));
                value = list;
            }
            data.put(key, value);
        }
        return data;
    }
}
